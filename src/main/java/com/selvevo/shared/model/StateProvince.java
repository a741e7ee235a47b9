/*
 * Gson-mapped state or province entry; the CountrySelection field reads from the
 * CountrySelectionEnum key, not from its own name.
 */
package com.selvevo.shared.model;

import com.google.gson.annotations.SerializedName;

	public class StateProvince {
	    @SerializedName("CountrySelectionEnum")
	    public CountrySelectionEnum CountrySelection;
	    @SerializedName("Name")
	    public String Name;
	    @SerializedName("Value")
	    public String Value;
	}
