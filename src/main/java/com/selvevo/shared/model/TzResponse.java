/*
 * Gson wrapper that reads a single converted time zone string from the response.
 */
package com.selvevo.shared.model;

import com.google.gson.annotations.SerializedName;

	public class TzResponse {
	    @SerializedName("ConvertedTimeZoneString")
		public String ConvertedTimeZoneString;
	}
