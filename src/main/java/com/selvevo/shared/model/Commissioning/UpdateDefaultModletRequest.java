/*
 * Gson payload pairing a modlet update with one location and the list of its channels.
 */
package com.selvevo.shared.model.Commissioning;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UpdateDefaultModletRequest {
    @SerializedName("ResponseModlet")
    public UpdateDefaultModlet ResponseModlet;
    @SerializedName("ResponseLocation")
    public ResponseLocation ResponseLocation;
    @SerializedName("ClientModletChannels")
    public List<ClientModletChannel> ClientModletChannels;

    /**
     * Creates each nested part up front so callers can set fields without null checks; the
     * location starts with ResponseLocation's placeholder values and the channel list starts
     * empty.
     */
    public UpdateDefaultModletRequest(){
        super();
        ResponseModlet = new UpdateDefaultModlet();
        ResponseLocation = new ResponseLocation();
        ClientModletChannels = new ArrayList<ClientModletChannel>();
    }
}
