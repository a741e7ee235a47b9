/*
 * Gson-mapped payload describing one appliance on a channel of a modlet; the single constructor
 * sets every field in one call.
 */
package com.selvevo.shared.model.Commissioning;

import com.google.gson.annotations.SerializedName;

public class UpdateDefaultApplianceModel {
    @SerializedName("Id")
    public int Id;
    @SerializedName("ApplianceTypeId")
    public Integer ApplianceTypeId;
    @SerializedName("BrandName")
    public String BrandName;
    @SerializedName("Name")
    public String Name;
    @SerializedName("ChannelPosition")
    public Integer ChannelPosition;
    @SerializedName("ModelName")
    public String ModelName;
    @SerializedName("ModletId")
    public Integer ModletId;

    /**
     * The int arguments autobox into the Integer fields, so an object built here never has a null
     * ApplianceTypeId, ChannelPosition or ModletId; for example, a _channelPosition of 2 becomes
     * Integer 2.
     */
    public UpdateDefaultApplianceModel(int _id, String _name, String _brand, String _model,
                                       int _apptype, int _channelPosition, int _modletId) {
        Id = _id;
        Name = _name;
        BrandName = _brand;
        ModelName = _model;
        ApplianceTypeId = _apptype;
        ChannelPosition = _channelPosition;
        ModletId = _modletId;
    }
}
