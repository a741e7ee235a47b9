/*
 * Gson-mapped address record; each public field binds to the JSON key named in its SerializedName
 * annotation, so renaming a field leaves the wire format unchanged.
 */
package com.selvevo.shared.model;

import com.google.gson.annotations.SerializedName;

	public class MobileRegAddress {
    	
		/**
		 * Boxed Integer ids stay null when the key is absent, where an int would read as zero.
		 */
		@SerializedName("AddressId")
        public Integer AddressId;
    	@SerializedName("AddressOne")
        public String AddressOne;
    	@SerializedName("AddressTwo")
        public String AddressTwo;
    	@SerializedName("City")
        public String City;
        @SerializedName("CompanyId")
        public Integer CompanyId;
        @SerializedName("CompanyName")
        public String CompanyName;
        @SerializedName("Name")
        public String Name;
        @SerializedName("State")
        public String State;
        @SerializedName("ZipCode")
        public String ZipCode;
	}
