package com.selvevo.shared.model.ModletApXml;

/**
 * Root Client network information response
 */
public class ModletApClientResponse {
    /**
     * Client-mode settings: wireless link parameters plus IP parameters.
     */
    public ModletApWirelessResponse wireless;

    /* IP Parameters */
    public ModletApIpResponse ip;
}
