/*
 * One access point from a scan list, which ApListItemRssiComparator can order by rssi.
 */
package com.selvevo.shared.model.ModletApXml;

/**
 * Modlet AP scan list response item
 */
public class ModletApListItem {
    public String ssid;
    public int    rssi;
    public String nw_type;
    public String security;
    public String channel;

    /**
     * Stores each argument as given, with no checks, so null strings pass straight through.
     */
    public ModletApListItem(String _ssid, int _rssi, String _nw_type, String _security, String _channel) {
        ssid = _ssid;
        rssi = _rssi;
        nw_type = _nw_type;
        security = _security;
        channel = _channel;
    }

    /**
     * The no-arg form fills empty strings and rssi 0, so no field is ever null.
     */
    public ModletApListItem() {
        ssid = "";
        rssi = 0;
        nw_type = "";
        security = "";
        channel = "";
    }
}
