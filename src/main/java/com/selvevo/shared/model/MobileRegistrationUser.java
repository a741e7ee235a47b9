/*
 * Gson-mapped registration user matched by JSON keys; the address key nests a full
 * MobileRegAddress object rather than flat address fields.
 */
package com.selvevo.shared.model;

import com.google.gson.annotations.SerializedName;

	public class MobileRegistrationUser{
		@SerializedName("FirstName")
		public String FirstName;
		@SerializedName("LastName")
		public String LastName;
		@SerializedName("RegKey")
		public String RegKey;
		@SerializedName("SalesforceAddress")
		public MobileRegAddress SalesforceAddress;
	}
