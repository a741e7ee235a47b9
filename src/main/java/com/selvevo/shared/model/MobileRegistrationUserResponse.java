/*
 * Gson-mapped reply carrying a nested MobileRegistrationUser and two flags; the primitive booleans
 * read false when their keys are missing.
 */
package com.selvevo.shared.model;

import com.google.gson.annotations.SerializedName;

	public class MobileRegistrationUserResponse{
	     @SerializedName("MobileRegistrationUserObject")
		 public MobileRegistrationUser MobileRegistrationUserObject;
	     @SerializedName("RegKeyIsValid")
		 public boolean RegKeyIsValid;
	     @SerializedName("UserFound")
		 public boolean UserFound;
	}
