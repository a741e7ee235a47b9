/*
 * Gson-mapped body for the new user post; each field is written and read under the key in its
 * SerializedName annotation, so field names can change without changing the JSON.
 */
package com.selvevo.shared.model;

import com.google.gson.annotations.SerializedName;

/**
 * 
 * @NewUserObject
 * Data format, used for the new user post.
 * 
 *
 */
public class NewUserObject {
		
		@SerializedName("FirstName")
	    public String FirstName;
		@SerializedName("LastName")
	    public String LastName;
		@SerializedName("CompanyName")
	    public String CompanyName;
		@SerializedName("CompanyKey")
	    public String CompanyKey;
		@SerializedName("Email")
	    public String Email;
		@SerializedName("Password")
	    public String Password;
		@SerializedName("PasswordQuestion")
	    public String PasswordQuestion;
		@SerializedName("PasswordAnswer")
	    public String PasswordAnswer;
		@SerializedName("TimeZoneId")
	    public String TimeZoneId;
		/**
		 * Nests a full MobileRegAddress, so the address travels as a JSON object under the Address
		 * key rather than as flat fields.
		 */
		@SerializedName("Address")
	    public MobileRegAddress Address;
}
