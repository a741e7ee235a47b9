/*
 * Gson-mapped id, name and location id for a modlet update; LocationId starts null until set.
 */
package com.selvevo.shared.model.Commissioning;

import com.google.gson.annotations.SerializedName;

public class UpdateDefaultModlet {
    @SerializedName("Id")
    public int Id;
    @SerializedName("LocationId")
    public Integer LocationId;
    @SerializedName("Name")
    public String Name;
}
