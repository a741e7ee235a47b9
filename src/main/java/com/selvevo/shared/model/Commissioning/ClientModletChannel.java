/*
 * Gson-mapped channel entry, one per element of ClientModlet.ModletChannels.
 */
package com.selvevo.shared.model.Commissioning;

import com.google.gson.annotations.SerializedName;

public class ClientModletChannel {
    @SerializedName("ApplianceId")
    public Integer ApplianceId;
    @SerializedName("ApplianceBrandName")
    public String ApplianceBrandName;
    @SerializedName("ApplianceModelName")
    public String ApplianceModelName;
    @SerializedName("ApplianceName")
    public String ApplianceName;
    /**
     * ChannelPosition is a primitive int, so it reads 0 when the key is absent, while the Integer
     * fields stay null.
     */
    @SerializedName("ChannelPosition")
    public int ChannelPosition;
    @SerializedName("ApplianceTypeId")
    public Integer ApplianceTypeId;
}
