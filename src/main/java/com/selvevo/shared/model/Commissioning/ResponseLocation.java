/*
 * Gson-mapped location linking a nickname to an address id.
 */
package com.selvevo.shared.model.Commissioning;

import com.google.gson.annotations.SerializedName;

public class ResponseLocation {
    @SerializedName("AddressId")
    public int AddressId;
    @SerializedName("Nickname")
    public String Nickname;
    @SerializedName("Id")
    public Integer Id;

    /**
     * Gson uses this constructor, so Id 1, AddressId 1 and the placeholder nickname remain
     * whenever the JSON omits those keys.
     */
    public ResponseLocation(){
        Id = 1;
        Nickname = "nickname";
        AddressId = 1;
    }
}
