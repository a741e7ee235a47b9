/*
 * Gson-mapped reply saying whether a thermostat joined, with error text carried alongside.
 */
package com.selvevo.shared.model.Commissioning;

import com.google.gson.annotations.SerializedName;

public class CheckThermostatJoinedResponse {
    @SerializedName("ThermostatJoined")
    public boolean ThermostatJoined;
    @SerializedName("ErrorMessage")
    public String ErrorMessage;
}
