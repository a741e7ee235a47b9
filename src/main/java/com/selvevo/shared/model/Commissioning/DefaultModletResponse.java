/*
 * Gson-mapped reply bundling one ClientModlet with the location, appliance-type and address
 * choices offered with it, plus two flags.
 */
package com.selvevo.shared.model.Commissioning;

import com.google.gson.annotations.SerializedName;
import com.selvevo.shared.model.MobileRegAddress;

public class DefaultModletResponse {
    @SerializedName("ClientModlet")
    public ClientModlet ClientModlet;
    /**
     * An absent array key leaves the field null rather than an empty array.
     */
    @SerializedName("ResponseLocations")
    public ResponseLocation[] ResponseLocations;
    @SerializedName("HideLocation")
    public boolean HideLocation;
    @SerializedName("ResponseApplianceTypes")
    public ResponseApplianceType[] ResponseApplianceTypes;
    @SerializedName("IsRejoin")
    public boolean IsRejoin;
    @SerializedName("ResponseAddresses")
    public MobileRegAddress[] ResponseAddresses;
}
