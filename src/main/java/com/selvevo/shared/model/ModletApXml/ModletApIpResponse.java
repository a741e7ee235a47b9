/*
 * Plain holder of DNS, DHCP and IP addressing settings; every value is a String except
 * dhcp_num_addrs, which is an int.
 */
package com.selvevo.shared.model.ModletApXml;

public class ModletApIpResponse {
    /* DNS Parameters */
    public String dns_domain;
    public String dns_server_enable;
    public String dns_addr;

    /* DHCP Parameters */
    public String dhcp_server_enable;
    public String dhcp_start_addr;
    public int dhcp_num_addrs;

    /* IP Parameters */
    public String ip_type;
    public String ip_addr;
    public String gateway;
    public String subnetmask;
}
