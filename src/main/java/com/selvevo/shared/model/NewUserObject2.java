/*
 * Gson-mapped body carrying only an Email value under the Email key.
 */
package com.selvevo.shared.model;

import com.google.gson.annotations.SerializedName;

public class NewUserObject2 {
	@SerializedName("Email")
	public String Email;
}
