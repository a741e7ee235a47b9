/*
 * Gson wrapper whose ResponseAddresses key holds an array of MobileRegAddress records.
 */
package com.selvevo.shared.model;

import com.google.gson.annotations.SerializedName;

	public class MobileRegAddressList {
        @SerializedName("ResponseAddresses")
        public MobileRegAddress[] ResponseAddresses;
	}
