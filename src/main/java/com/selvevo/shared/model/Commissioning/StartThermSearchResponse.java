/*
 * Gson-mapped reply saying whether a thermostat search started, with error text carried alongside.
 */
package com.selvevo.shared.model.Commissioning;

import com.google.gson.annotations.SerializedName;

public class StartThermSearchResponse {
    @SerializedName("SearchStarted")
    public boolean SearchStarted;
    @SerializedName("ErrorMessage")
    public String ErrorMessage;
}
