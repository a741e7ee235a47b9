/*
 * Gson-mapped appliance type as an id and a name.
 */
package com.selvevo.shared.model.Commissioning;

import com.google.gson.annotations.SerializedName;

public class ResponseApplianceType {
    @SerializedName("Id")
    public int Id;
    @SerializedName("Name")
    public String Name;

    /**
     * Gson uses this constructor, so these placeholder values remain for any key the JSON omits.
     */
    public ResponseApplianceType(){
        Id = 1;
        Name = "name";
    }
}
