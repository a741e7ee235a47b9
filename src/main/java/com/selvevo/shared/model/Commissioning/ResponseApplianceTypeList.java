/*
 * Gson wrapper holding an array of appliance types under the key ResponseApplianceTypes.
 */
package com.selvevo.shared.model.Commissioning;

import com.google.gson.annotations.SerializedName;

public class ResponseApplianceTypeList {
    @SerializedName("ResponseApplianceTypes")
    public ResponseApplianceType[] ResponseApplianceTypes;
}
