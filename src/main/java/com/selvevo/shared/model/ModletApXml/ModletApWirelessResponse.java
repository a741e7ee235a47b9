/*
 * Plain holder of wireless client settings, covering security mode, password, channel, SSID and
 * EAP credentials; only channel is an int.
 */
package com.selvevo.shared.model.ModletApXml;

public class ModletApWirelessResponse {
    /* Security Parameters */
    public String security;
    public String password;
    public int    channel;
    public String ssid;

    /* EAP Parameters */
    public String eap_password;
    public String eap_type;
    public String eap_username;

    public String wepauth;
}
