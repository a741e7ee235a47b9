package com.selvevo.shared.model.ModletApXml;

/**
 * Root Network information response
 */
public class ModletApNetworkResponse {

    /**
     * An ip block sits both here and inside client, and the two can hold different values.
     */
    public String mode;

    public String reg_domain;

    public String mac_addr;

    /* Client parameters */
    public ModletApClientResponse client;

    /* AP parameters */
    public ModletApApResponse ap;

    /* IP parameters */
    public ModletApIpResponse ip;
}
