package com.selvevo.shared.controller;

/**
 * Where the app's servers are. Each address can be changed by the Java system property named
 * beside it (the tests and the README's start point them at the stand-in on this machine).
 */
public class ProjectSettings {

    /** The REST base the client starts with, no trailing slash. */
    public static final String SERVER_URL_2012 = System.getProperty("selvevo.server.url2012", "https://primary.example/restapi2012");

    /** The REST base after a sign-in. */
    public static String SERVER_URL = System.getProperty("selvevo.server.url", "https://primary.example/restapi");

    /** Connect and read timeout of an API call, in milliseconds. */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 30000;

    /** The HTTP server of a modlet's own Wi-Fi access point, no trailing slash. */
    public static final String WIFI_MODLET_AP_URL = System.getProperty("selvevo.modletap.url", "http://modlet-ap.example");

    /** The rewards API of SelveVoClient2, no trailing slash. */
    public static final String REWARDS_ENDPOINT = System.getProperty("selvevo.rewards.url", "https://rewards.vendor.example");

    /** The shop page where a modlet can be bought. */
    public static final String SHOP_URL = System.getProperty("selvevo.shop.url", "https://shop.example");
}
