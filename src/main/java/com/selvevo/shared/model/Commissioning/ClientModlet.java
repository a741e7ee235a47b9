/*
 * Gson-mapped device record whose JSON keys match the field names exactly through @SerializedName;
 * its channels arrive nested as an array of ClientModletChannel entries.
 */
package com.selvevo.shared.model.Commissioning;

import com.google.gson.annotations.SerializedName;

public class ClientModlet {
    @SerializedName("FWVersion")
    public String FWVersion;
    @SerializedName("UserId")
    public int UserId;
    @SerializedName("IsOTA")
    public boolean IsOTA;
    @SerializedName("DongleMac")
    public String DongleMac;
    @SerializedName("LocationName")
    public String LocationName;
    @SerializedName("NwkAdr")
    public String NwkAdr;
    @SerializedName("HWVersion")
    public String HWVersion;
    /**
     * Id and LocationId are boxed, so a key missing from the JSON leaves them null rather than 0,
     * unlike the primitive UserId.
     */
    @SerializedName("Id")
    public Integer Id;
    @SerializedName("RemoteMac")
    public String RemoteMac;
    @SerializedName("Name")
    public String Name;
    @SerializedName("MacAddress")
    public String MacAddress;
    @SerializedName("ModletChannels")
    public ClientModletChannel[] ModletChannels;
    @SerializedName("LocationId")
    public Integer LocationId;
}
