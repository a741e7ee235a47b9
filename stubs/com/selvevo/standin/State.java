/*
 * STAND-IN, not product code: the in-memory state of the stand-in server that replaces the SelveVo
 * API, the rewards API and a modlet's Wi-Fi access point (see StandInServer). Loaded from the seed
 * JSON file; requests read and change it; POST /standin/reset loads the seed again.
 */
package com.selvevo.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class State {
    /** No HTML escaping: the rewards client strips backslashes, so \u003d-style escapes must not appear. */
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final SecureRandom RANDOM = new SecureRandom();

    final JsonObject root;
    /** OAuth 1.0 access token -> account e-mail, and token -> secret. */
    final Map<String, String> oauthTokens = new HashMap<>();
    final Map<String, String> oauthSecrets = new HashMap<>();
    /** Rewards bearer token -> account e-mail. */
    final Map<String, String> rewardsTokens = new HashMap<>();
    /** Upper-case modlet MAC -> checks of a running thermostat search. */
    final Map<String, Integer> thermostatSearches = new HashMap<>();
    /** Password reset links "sent", per upper-case e-mail. */
    final Map<String, Integer> resetLinksSent = new HashMap<>();

    private State(JsonObject root) {
        this.root = root;
    }

    static State load(String seedPath) throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(seedPath), StandardCharsets.UTF_8)) {
            return new State(JsonParser.parseReader(r).getAsJsonObject());
        }
    }

    static String newToken() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---------------------------------------------------------------- accessors

    JsonObject settings() {
        return obj(root, "settings");
    }

    JsonArray accounts() {
        return arr(root, "accounts");
    }

    /** The account with this e-mail, compared case-insensitively, or null. */
    JsonObject account(String email) {
        if (email == null) return null;
        for (JsonElement e : accounts()) {
            JsonObject a = e.getAsJsonObject();
            if (email.trim().equalsIgnoreCase(str(a, "email"))) return a;
        }
        return null;
    }

    JsonObject registrationKey(String fullKey) {
        if (fullKey == null) return null;
        for (JsonElement e : arr(root, "registrationKeys")) {
            JsonObject k = e.getAsJsonObject();
            if (fullKey.trim().equalsIgnoreCase(str(k, "fullRegKey"))) return k;
        }
        return null;
    }

    JsonObject applianceType(int id) {
        return byId(arr(root, "applianceTypes"), "Id", id);
    }

    /** Next free id for a kind of record, over every account (ids are unique server-wide). */
    int nextId(String listName, String idKey) {
        int max = 0;
        for (JsonElement e : accounts()) {
            for (JsonElement x : arr(e.getAsJsonObject(), listName)) {
                max = Math.max(max, num(x.getAsJsonObject(), idKey, 0));
            }
        }
        if (listName.equals("addresses")) {
            for (JsonElement k : arr(root, "registrationKeys")) {
                for (JsonElement x : arr(k.getAsJsonObject(), "addresses")) {
                    max = Math.max(max, num(x.getAsJsonObject(), idKey, 0));
                }
            }
        }
        return max + 1;
    }

    // ---------------------------------------------------------------- small JSON helpers

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray()) {
            JsonArray a = new JsonArray();
            o.add(key, a);
            return a;
        }
        return e.getAsJsonArray();
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonObject()) {
            JsonObject n = new JsonObject();
            o.add(key, n);
            return n;
        }
        return e.getAsJsonObject();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int num(JsonObject o, String key, int dflt) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? dflt : e.getAsInt();
    }

    static double dbl(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0.0 : e.getAsDouble();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static JsonObject byId(JsonArray a, String idKey, int id) {
        for (JsonElement e : a) {
            JsonObject o = e.getAsJsonObject();
            if (num(o, idKey, Integer.MIN_VALUE) == id) return o;
        }
        return null;
    }

    static String upper(String s) {
        return s == null ? null : s.trim().toUpperCase(Locale.ROOT);
    }
}
