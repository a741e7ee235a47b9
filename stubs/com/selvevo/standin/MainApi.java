/*
 * STAND-IN, not product code: the SelveVo API part of the stand-in server (see StandInServer),
 * standing in for the OAuth 1.0 API that SelveVoClient calls under /restapi2012 and /restapi,
 * which can't be had here. Signatures and nonces are not checked; tokens are.
 */
package com.selvevo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.selvevo.standin.StandInServer.Fail;
import com.selvevo.standin.StandInServer.Reply;
import com.selvevo.standin.StandInServer.Request;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import static com.selvevo.standin.State.arr;
import static com.selvevo.standin.State.bool;
import static com.selvevo.standin.State.byId;
import static com.selvevo.standin.State.dbl;
import static com.selvevo.standin.State.num;
import static com.selvevo.standin.State.obj;
import static com.selvevo.standin.State.str;
import static com.selvevo.standin.State.upper;

class MainApi {
    private static final Pattern FULL_KEY = Pattern.compile("[0-9A-Fa-f]{5}(-[0-9A-Fa-f]{5}){4}");
    private static final Pattern STAMP = Pattern.compile("\\d{14}");
    private static final Pattern TIME_OF_DAY = Pattern.compile("([01]\\d|2[0-3])[0-5]\\d|2400");

    static Reply handle(State s, Request r, String path) throws Exception {
        // An older client than the server speaks: every call, sign-in included, asks for an update.
        String version = r.param("apiversion");
        String wanted = str(s.root, "apiVersion");
        if (version != null && wanted != null && !version.equals(wanted)) {
            throw new Fail(501, "API version " + version + " is no longer supported; please update the app");
        }

        // Calls sent before sign-in need no token.
        if (path.equals("/oauth/tauthaccesstoken/retrieve")) return login(s, r);
        if (path.equals("/oauth/sendpasswordresetlink")) return resetLink(s, r);
        if (path.startsWith("/mobileregistration/")) return Registration.handle(s, r, path);

        JsonObject acc = signedInAccount(s, r);

        switch (path) {
            case "/user/url": {
                String host = r.header("host");
                // Reports the Host header the request came in on, or localhost without one, rather
                // than any configured address.
                return Reply.json(new JsonPrimitive(host == null ? "localhost" : host));
            }
            case "/wificommissioning/checkiswifi":
                return Reply.json(new JsonPrimitive(bool(acc, "isWifi")));
            case "/wificommissioning/getwifimodletcount":
                return Reply.json(new JsonPrimitive(countModlets(acc, "wifi")));
            case "/wificommissioning/getzigbeemodletcount":
                return Reply.json(new JsonPrimitive(countModlets(acc, "zigbee")));
            case "/wificommissioning/mymodletisreachable":
            case "/wificommissioning/discoveredwifimodletexists":
            case "/wificommissioning/addmodletanddefaults":
            case "/wificommissioning/updatedefaultmodlet":
            case "/wificommissioning/startsearchforthermostat":
            case "/wificommissioning/checkforjoinedthermostat":
                return Commissioning.handle(s, acc, r, path);
            case "/gamification/isgamer":
                return Reply.json(new JsonPrimitive(bool(obj(acc, "game"), "isGamer")));
            case "/gamification/nextraffledate": {
                String d = str(obj(acc, "game"), "nextRaffleDate");
                return Reply.json(new JsonPrimitive(d == null ? "" : d));
            }
            case "/gamification/getmyeligibleprizes":
                return prizes(acc);
            case "/gamification/getmyboostpoints":
                return Reply.json(new JsonPrimitive(num(obj(acc, "game"), "boostPoints", 0)));
            case "/gamification/setgamescore":
                return setGameScore(acc, r);
            case "/modlet/retrieve":
                return modlets(acc, r);
            case "/appliance/retrieve":
                return appliances(s, acc, r);
            case "/appliance/powerstate/retrieve":
                return powerStates(acc, r);
            case "/appliance/powerstate/set":
                return setPower(acc, r);
            case "/thermostat/retrieve":
                return thermostats(acc, r);
            case "/thermostat/targettemperature/set":
                return setTargetTemperature(s, acc, r);
            case "/thermostat/drenabledstate/set":
                return setDr(acc, r);
            case "/reading/retrieve":
                return Readings.retrieve(acc, r);
            case "/energysummary/retrieve":
                return savings(acc, r);
            case "/alert/retrieve":
                return alerts(acc);
            case "/plan/retrieve":
                return Plans.retrieve(s, acc, r);
            case "/plan/set":
                return Plans.edit(s, acc, r);
            case "/plans":
                return Plans.create(s, acc, r);
            default:
                if (path.matches("/alerts/\\d+/status")) return setAlertStatus(acc, r, path);
                throw new Fail(404, "Unknown call: " + r.rawPath);
        }
    }

    // ---------------------------------------------------------------- sign-in

    private static Reply login(State s, Request r) throws Fail {
        String user = r.need("username");
        String password = r.param("password");
        JsonObject acc = s.account(user);
        // The password is compared as plain text with the seeded account's password.
        if (acc == null || password == null || !password.equals(str(acc, "password"))) {
            throw new Fail(401, "Wrong username or password");
        }
        String token = State.newToken();
        String secret = State.newToken();
        s.oauthTokens.put(token, str(acc, "email"));
        s.oauthSecrets.put(token, secret);
        return new Reply(200, "application/x-www-form-urlencoded",
                "oauth_token=" + token + "&oauth_token_secret=" + secret);
    }

    private static Reply resetLink(State s, Request r) throws Fail {
        String user = r.need("username");
        JsonObject acc = s.account(user);
        if (acc == null) return Reply.json(new JsonPrimitive(false));
        // No mail is sent; the count per upper-cased username in resetLinksSent is all that
        // records the request.
        s.resetLinksSent.merge(upper(user), 1, Integer::sum);
        return Reply.json(new JsonPrimitive(true));
    }

    private static JsonObject signedInAccount(State s, Request r) throws Fail {
        String token = r.param("oauth_token");
        if (token == null || token.isEmpty()) throw new Fail(401, "Please sign in");
        String email = s.oauthTokens.get(token);
        JsonObject acc = email == null ? null : s.account(email);
        if (acc == null) throw new Fail(401, "Your session has expired; please sign in again");
        if (bool(acc, "updateRequired")) {
            throw new Fail(501, "This version of the app is no longer supported; please update");
        }
        return acc;
    }

    // ---------------------------------------------------------------- devices

    private static int countModlets(JsonObject acc, String kind) {
        int n = 0;
        for (JsonElement e : arr(acc, "modlets")) {
            if (kind.equalsIgnoreCase(str(e.getAsJsonObject(), "kind"))) n++;
        }
        return n;
    }

    /** Ids from "all", "3,7", "4,,7" or "" (empty parts are skipped). */
    static List<Integer> ids(String list, JsonArray all, String what) throws Fail {
        List<Integer> out = new ArrayList<>();
        if (list == null) throw new Fail(400, "Missing parameter: " + what);
        if (list.trim().equalsIgnoreCase("all")) {
            for (JsonElement e : all) out.add(num(e.getAsJsonObject(), "id", 0));
            return out;
        }
        for (String part : list.split(",")) {
            String p = part.trim();
            // Parts that are empty or the text null are skipped, so "4,,7" and "4,null,7" both
            // give [4, 7].
            if (p.isEmpty() || p.equals("null")) continue;
            try {
                out.add(Integer.parseInt(p));
            } catch (NumberFormatException e) {
                throw new Fail(400, "Bad id in " + what + ": " + p);
            }
        }
        return out;
    }

    static JsonObject modletView(JsonObject acc, JsonObject m) {
        JsonObject o = new JsonObject();
        int id = num(m, "id", 0);
        o.addProperty("id", id);
        o.addProperty("name", str(m, "name"));
        int thermostatId = -1;
        for (JsonElement e : arr(acc, "appliances")) {
            JsonObject a = e.getAsJsonObject();
            if (num(a, "modletId", -1) == id && num(a, "thermostatId", -1) >= 0) {
                thermostatId = num(a, "thermostatId", -1);
                break;
            }
        }
        o.addProperty("thermostatId", thermostatId);
        o.addProperty("macAddress", str(m, "macAddress"));
        o.addProperty("isModletBN", bool(m, "isModletBN"));
        return o;
    }

    private static Reply modlets(JsonObject acc, Request r) throws Fail {
        // a test can mark an account so that its modlets can't be fetched
        if (bool(acc, "failModlets")) throw new Fail(503, "Modlets unavailable");
        JsonArray all = arr(acc, "modlets");
        JsonArray out = new JsonArray();
        for (int id : ids(r.param("modlet_ids"), all, "modlet_ids")) {
            JsonObject m = byId(all, "id", id);
            if (m != null) out.add(modletView(acc, m));
        }
        JsonObject res = new JsonObject();
        res.add("modlets", out);
        return Reply.json(res);
    }

    static JsonObject applianceView(State s, JsonObject acc, JsonObject a) {
        JsonObject o = new JsonObject();
        int id = num(a, "id", 0);
        o.addProperty("id", id);
        o.addProperty("name", str(a, "name"));
        int modletId = num(a, "modletId", -1);
        int thermostatId = num(a, "thermostatId", -1);
        o.addProperty("modletId", modletId);
        o.addProperty("thermostatId", thermostatId);

        JsonObject loc = byId(arr(acc, "locations"), "Id", num(a, "locationId", -1));
        JsonObject location = new JsonObject();
        location.addProperty("id", loc == null ? 0 : num(loc, "Id", 0));
        location.addProperty("name", loc == null ? "" : str(loc, "Nickname"));
        o.add("location", location);

        JsonObject type = s.applianceType(num(a, "applianceTypeId", 0));
        JsonObject applianceType = new JsonObject();
        applianceType.addProperty("id", type == null ? 0 : num(type, "Id", 0));
        applianceType.addProperty("name", type == null ? "" : str(type, "Name"));
        o.add("applianceType", applianceType);

        JsonObject modlet = byId(arr(acc, "modlets"), "id", modletId);
        JsonObject therm = thermostatId < 0 ? null : byId(arr(acc, "thermostats"), "id", thermostatId);
        if (modlet != null) {
            o.addProperty("isModletBN", bool(modlet, "isModletBN"));
            o.addProperty("modletMacAddress", str(modlet, "macAddress"));
        }
        o.addProperty("isPluggedIn", bool(a, "isPluggedIn"));
        o.addProperty("isPoweredOn", bool(a, "isPoweredOn"));
        int dr = therm == null ? 0 : num(therm, "drStatus", 0);
        o.addProperty("hasAnyCurrentOrFutureDrEvents", dr != 0);
        o.addProperty("hasEnabledCurrentOrFutureDrEvents", dr == 2);
        // These three health flags only reflect whether the appliance's modlet still exists in the
        // account; nothing tracks device connectivity.
        o.addProperty("dongleIsOK", modlet != null);
        o.addProperty("modletIsOK", modlet != null);
        o.addProperty("remoteIsOK", modlet != null);
        o.addProperty("isThermostatted", therm != null);
        if (therm != null) {
            o.addProperty("temperature", num(therm, "currentT", 0));
            o.addProperty("targetTemperature", num(therm, "targetT", 0));
        }
        o.add("averagePower", Readings.averagePower(a));
        return o;
    }

    private static Reply appliances(State s, JsonObject acc, Request r) throws Fail {
        JsonArray all = arr(acc, "appliances");
        JsonArray out = new JsonArray();
        for (int id : ids(r.param("appliance_ids"), all, "appliance_ids")) {
            JsonObject a = byId(all, "id", id);
            if (a != null) out.add(applianceView(s, acc, a));
        }
        JsonObject res = new JsonObject();
        res.add("appliances", out);
        return Reply.json(res);
    }

    private static Reply powerStates(JsonObject acc, Request r) throws Fail {
        JsonArray all = arr(acc, "appliances");
        JsonArray out = new JsonArray();
        for (int id : ids(r.param("appliance_ids"), all, "appliance_ids")) {
            JsonObject a = byId(all, "id", id);
            if (a == null) continue;
            JsonObject ps = new JsonObject();
            ps.addProperty("id", id);
            ps.addProperty("isPoweredOn", bool(a, "isPoweredOn"));
            out.add(ps);
        }
        JsonObject res = new JsonObject();
        res.add("appliancePowerStates", out);
        return Reply.json(res);
    }

    /** "id,0|1" pairs, e.g. "42,1" or "42,1,43,0". */
    private static Reply setPower(JsonObject acc, Request r) throws Fail {
        String[] parts = r.need("appliance_power_states").split(",");
        if (parts.length % 2 != 0) throw new Fail(400, "appliance_power_states must be id,state pairs");
        JsonArray done = new JsonArray();
        for (int i = 0; i < parts.length; i += 2) {
            JsonObject a = byId(arr(acc, "appliances"), "id", parseInt(parts[i], "appliance id"));
            if (a == null) throw new Fail(404, "Unknown appliance: " + parts[i].trim());
            String v = parts[i + 1].trim();
            boolean on;
            if (v.equals("1") || v.equalsIgnoreCase("true")) on = true;
            else if (v.equals("0") || v.equalsIgnoreCase("false")) on = false;
            else throw new Fail(400, "Bad power state: " + v);
            if (!bool(a, "isPluggedIn")) throw new Fail(409, "Appliance " + parts[i].trim() + " is not plugged in");
            // powerChangedAt is written only when the state actually flips, in epoch seconds.
            if (bool(a, "isPoweredOn") != on) a.addProperty("powerChangedAt", System.currentTimeMillis() / 1000);
            a.addProperty("isPoweredOn", on);
            JsonObject ps = new JsonObject();
            ps.addProperty("id", num(a, "id", 0));
            ps.addProperty("isPoweredOn", on);
            done.add(ps);
        }
        JsonObject res = new JsonObject();
        res.add("appliancePowerStates", done);
        return Reply.json(res);
    }

    static JsonObject thermostatView(JsonObject acc, JsonObject t) {
        JsonObject o = new JsonObject();
        JsonObject app = byId(arr(acc, "appliances"), "id", num(t, "applianceId", -1));
        boolean on = bool(app, "isPoweredOn");
        o.addProperty("id", num(t, "id", 0));
        o.addProperty("applianceId", num(t, "applianceId", 0));
        o.addProperty("appName", app == null ? "" : str(app, "name"));
        o.addProperty("macAddress", str(t, "macAddress"));
        o.addProperty("drStatus", num(t, "drStatus", 0));
        o.addProperty("thermState", on);
        o.addProperty("thermStateString", on ? "On" : "Off");
        // Pending flags are always false and the dongle, modlet and remote flags always true:
        // changes here take effect at once, with no device in between.
        o.addProperty("thermPending", false);
        o.addProperty("targPending", false);
        o.addProperty("currentT", num(t, "currentT", 0));
        o.addProperty("targetT", num(t, "targetT", 0));
        o.addProperty("heatingEnabled", bool(t, "heatingEnabled"));
        o.addProperty("dongleIsOK", true);
        o.addProperty("modletBNIsOK", true);
        o.addProperty("remoteIsOK", true);
        o.addProperty("lastTempReading", num(t, "lastTempReading", num(t, "currentT", 0)));
        o.addProperty("lastMinReading", num(t, "lastMinReading", 0));
        return o;
    }

    private static Reply thermostats(JsonObject acc, Request r) throws Fail {
        JsonArray all = arr(acc, "thermostats");
        JsonArray out = new JsonArray();
        for (int id : ids(r.param("thermostat_ids"), all, "thermostat_ids")) {
            JsonObject t = byId(all, "id", id);
            if (t != null) out.add(thermostatView(acc, t));
        }
        JsonObject res = new JsonObject();
        res.add("thermostats", out);
        return Reply.json(res);
    }

    private static JsonObject thermostatOf(JsonObject acc, String idText) throws Fail {
        JsonObject t = byId(arr(acc, "thermostats"), "id", parseInt(idText, "thermostat id"));
        if (t == null) throw new Fail(404, "Unknown thermostat: " + idText.trim());
        return t;
    }

    private static Reply setTargetTemperature(State s, JsonObject acc, Request r) throws Fail {
        String[] p = r.need("thermostat_target_temperatures").split(",");
        if (p.length != 2) throw new Fail(400, "thermostat_target_temperatures must be id,temperature");
        JsonObject t = thermostatOf(acc, p[0]);
        int temp = parseInt(p[1], "temperature");
        int min = num(s.settings(), "targetTemperatureMin", 45);
        int max = num(s.settings(), "targetTemperatureMax", 90);
        if (temp < min || temp > max) {
            throw new Fail(400, "Target temperature must be between " + min + " and " + max + " F");
        }
        t.addProperty("targetT", temp);
        JsonObject res = new JsonObject();
        res.addProperty("targetTemperature", temp);
        return Reply.json(res);
    }

    private static Reply setDr(JsonObject acc, Request r) throws Fail {
        String[] p = r.need("thermostat_dr_states").split(",");
        if (p.length != 2) throw new Fail(400, "thermostat_dr_states must be id,true|false");
        JsonObject t = thermostatOf(acc, p[0]);
        String v = p[1].trim();
        if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) throw new Fail(400, "Bad DR state: " + v);
        // drStatus 2 means enabled and 1 disabled. applianceView reads 2 as an enabled event and
        // any non-zero value as an event, so a new thermostat with 0 has none.
        t.addProperty("drStatus", v.equalsIgnoreCase("true") ? 2 : 1);
        JsonObject res = new JsonObject();
        res.addProperty("enabled", v.equalsIgnoreCase("true"));
        return Reply.json(res);
    }

    // ---------------------------------------------------------------- summary, alerts, game

    private static Reply savings(JsonObject acc, Request r) throws Fail {
        String period = r.need("periodType").toLowerCase(Locale.ROOT);
        if (!Set.of("last24hrs", "lastweek", "lastmonth", "yeartodate").contains(period)) {
            throw new Fail(400, "Unknown periodType: " + period);
        }
        JsonObject seed = obj(acc, "savings").has(period) ? obj(obj(acc, "savings"), period) : new JsonObject();
        JsonObject o = new JsonObject();
        for (String k : new String[]{"energySaved", "energyUsed", "energyCost", "energyCostSaved"}) {
            o.addProperty(k, dbl(seed, k));
        }
        JsonObject metrics = new JsonObject();
        JsonObject m = seed.has("metrics") ? obj(seed, "metrics") : new JsonObject();
        for (String k : new String[]{"treesPlanted", "gasolineSaved", "CO2Removed"}) metrics.addProperty(k, dbl(m, k));
        o.add("metrics", metrics);

        // device counts come from the account's appliances and plans
        Set<Integer> scheduled = new LinkedHashSet<>();
        for (JsonElement e : arr(acc, "plans")) {
            for (JsonElement id : arr(e.getAsJsonObject(), "applianceIds")) scheduled.add(id.getAsInt());
        }
        int total = 0;
        for (JsonElement e : arr(acc, "appliances")) {
            if (num(e.getAsJsonObject(), "modletId", -1) != -1) total++;
        }
        o.addProperty("devicesScheduled", scheduled.size());
        o.addProperty("totalDevices", total);
        return Reply.json(o);
    }

    private static Reply alerts(JsonObject acc) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : arr(acc, "alerts")) list.add(e.getAsJsonObject());
        list.sort((a, b) -> String.valueOf(str(b, "publishDate")).compareTo(String.valueOf(str(a, "publishDate"))));
        JsonArray out = new JsonArray();
        for (JsonObject a : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", num(a, "id", 0));
            o.addProperty("subject", str(a, "subject"));
            o.addProperty("message", str(a, "message"));
            o.addProperty("publishDate", str(a, "publishDate"));
            o.addProperty("status", str(a, "status") == null ? "unread" : str(a, "status"));
            out.add(o);
        }
        JsonObject res = new JsonObject();
        res.add("alerts", out);
        return Reply.json(res);
    }

    private static Reply setAlertStatus(JsonObject acc, Request r, String path) throws Fail {
        int id = Integer.parseInt(path.split("/")[2]);
        JsonObject a = byId(arr(acc, "alerts"), "id", id);
        if (a == null) throw new Fail(404, "Unknown alert: " + id);
        String status = r.json != null && r.json.isJsonObject() ? str(r.json.getAsJsonObject(), "status") : r.param("status");
        if (status == null || !(status.equalsIgnoreCase("read") || status.equalsIgnoreCase("unread"))) {
            throw new Fail(400, "status must be read or unread");
        }
        a.addProperty("status", status.toLowerCase(Locale.ROOT));
        JsonObject res = new JsonObject();
        res.addProperty("status", str(a, "status"));
        return Reply.json(res);
    }

    private static Reply prizes(JsonObject acc) {
        JsonObject game = obj(acc, "game");
        int boost = num(game, "boostPoints", 0);
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(game, "prizes")) {
            JsonObject p = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("tierLevel", num(p, "tierLevel", 0));
            o.addProperty("prizeAmount", num(p, "prizeAmount", 0));
            // a tier is eligible (multiplier above 0) once the boost points reach its threshold
            o.addProperty("eventMultiplier", boost >= num(p, "minBoostPoints", 0) ? num(p, "eventMultiplier", 0) : 0);
            out.add(o);
        }
        return Reply.json(out);
    }

    private static Reply setGameScore(JsonObject acc, Request r) throws Fail {
        int score = parseInt(r.need("score"), "score");
        if (score < 0) throw new Fail(400, "score must not be negative");
        String date = r.need("dateAchieved");
        if (!STAMP.matcher(date).matches()) throw new Fail(400, "dateAchieved must be yyyyMMddHHmmss");
        stamp(date, "dateAchieved");
        JsonObject game = obj(acc, "game");
        if (!bool(game, "isGamer")) return Reply.json(new JsonPrimitive(false));
        JsonObject entry = new JsonObject();
        entry.addProperty("score", score);
        entry.addProperty("dateAchieved", date);
        arr(game, "scores").add(entry);
        // boostPoints is raised to a new score only when the score is higher, so it holds the best
        // score reported (or the seed value if larger), not a sum.
        if (score > num(game, "boostPoints", 0)) game.addProperty("boostPoints", score);
        return Reply.json(new JsonPrimitive(true));
    }

    // ---------------------------------------------------------------- parsing helpers

    static int parseInt(String s, String what) throws Fail {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            throw new Fail(400, "Bad " + what + ": " + s);
        }
    }

    /** yyyyMMddHHmmss UTC to epoch seconds. */
    static long stamp(String s, String what) throws Fail {
        if (s == null || !STAMP.matcher(s).matches()) throw new Fail(400, what + " must be yyyyMMddHHmmss");
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        try {
            return f.parse(s).getTime() / 1000;
        } catch (ParseException e) {
            throw new Fail(400, what + " is not a valid date: " + s);
        }
    }

    static boolean isFullKey(String key) {
        return key != null && FULL_KEY.matcher(key.trim()).matches();
    }

    static boolean isTimeOfDay(String t) {
        return t != null && TIME_OF_DAY.matcher(t).matches();
    }

    static JsonElement orNull(JsonElement e) {
        return e == null ? JsonNull.INSTANCE : e;
    }
}
