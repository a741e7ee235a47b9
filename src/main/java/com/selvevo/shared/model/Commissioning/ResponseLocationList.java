/*
 * Gson wrapper holding an array of locations under the key ResponseLocations.
 */
package com.selvevo.shared.model.Commissioning;

import com.google.gson.annotations.SerializedName;

public class ResponseLocationList {
    @SerializedName("ResponseLocations")
    public ResponseLocation[] ResponseLocations;
}
