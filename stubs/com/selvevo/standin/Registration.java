/*
 * STAND-IN, not product code: the sign-up calls (/mobileregistration/...) of the stand-in for the
 * SelveVo API (see StandInServer). They need no token. Registration keys, states, time zones and
 * accounts come from the seed; adduser creates an account that can then sign in.
 */
package com.selvevo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.selvevo.standin.StandInServer.Fail;
import com.selvevo.standin.StandInServer.Reply;
import com.selvevo.standin.StandInServer.Request;

import java.util.TimeZone;

import static com.selvevo.standin.State.arr;
import static com.selvevo.standin.State.bool;
import static com.selvevo.standin.State.num;
import static com.selvevo.standin.State.obj;
import static com.selvevo.standin.State.str;

class Registration {

    static Reply handle(State s, Request r, String path) throws Fail {
        switch (path) {
            case "/mobileregistration/crosscheckpreregkey":
                return quickKey(s, r);
            case "/mobileregistration/crosscheckfullregkey":
                return fullKey(s, r);
            case "/mobileregistration/checkshowcompanyname":
                return Reply.json(new JsonPrimitive(bool(key(s, r), "showCompanyName")));
            case "/mobileregistration/getmymodletcompanyaddresses": {
                JsonObject res = new JsonObject();
                res.add("ResponseAddresses", arr(key(s, r), "addresses").deepCopy());
                return Reply.json(res);
            }
            case "/mobileregistration/getstatedropdown":
                key(s, r);
                return Reply.json(arr(s.root, "states").deepCopy());
            case "/mobileregistration/getkeyiswifi":
                return Reply.json(new JsonPrimitive(bool(key(s, r), "isWifi")));
            case "/mobileregistration/gettimezonedropdown": {
                JsonArray out = new JsonArray();
                for (JsonElement e : arr(s.root, "timeZones")) out.add(str(e.getAsJsonObject(), "id"));
                return Reply.json(out);
            }
            case "/mobileregistration/converttimezonefromolsontotimezoneinfoid":
                return convertTimeZone(s, r);
            case "/mobileregistration/adduser":
                return addUser(s, r);
            default:
                throw new Fail(404, "Unknown call: " + r.rawPath);
        }
    }

    /** The registration key named by fullRegKey; 400 when malformed, 404 when unknown. */
    private static JsonObject key(State s, Request r) throws Fail {
        String k = r.need("fullRegKey");
        if (!MainApi.isFullKey(k)) throw new Fail(400, "Malformed registration key: " + k);
        JsonObject key = s.registrationKey(k);
        if (key == null) throw new Fail(404, "Unknown registration key: " + k);
        return key;
    }

    private static JsonObject userObject(JsonObject key) {
        JsonObject u = new JsonObject();
        JsonObject pre = key.get("preRegisteredUser") != null && key.get("preRegisteredUser").isJsonObject()
                ? key.getAsJsonObject("preRegisteredUser") : null;
        if (pre != null) {
            u.addProperty("FirstName", str(pre, "FirstName"));
            u.addProperty("LastName", str(pre, "LastName"));
            if (pre.has("SalesforceAddress")) u.add("SalesforceAddress", pre.get("SalesforceAddress").deepCopy());
        }
        u.addProperty("RegKey", str(key, "fullRegKey"));
        return u;
    }

    /** The quick key is the first group of a full key, checked together with the pre-registered e-mail. */
    private static Reply quickKey(State s, Request r) throws Fail {
        String email = r.need("email");
        String quick = r.need("preRegKey");
        for (JsonElement e : arr(s.root, "registrationKeys")) {
            JsonObject key = e.getAsJsonObject();
            JsonElement pre = key.get("preRegisteredUser");
            String full = str(key, "fullRegKey");
            if (pre == null || !pre.isJsonObject() || full == null) continue;
            if (full.split("-")[0].equalsIgnoreCase(quick) && email.equalsIgnoreCase(str(pre.getAsJsonObject(), "email"))) {
                JsonObject res = new JsonObject();
                res.add("MobileRegistrationUserObject", userObject(key));
                res.addProperty("RegKeyIsValid", true);
                res.addProperty("UserFound", true);
                return Reply.json(res);
            }
        }
        // the app opens the full-key form on exactly this text
        throw new Fail(404, "User not found");
    }

    private static Reply fullKey(State s, Request r) throws Fail {
        String k = r.need("fullRegKey");
        if (!MainApi.isFullKey(k)) throw new Fail(400, "Malformed registration key: " + k);
        JsonObject key = s.registrationKey(k);
        JsonObject res = new JsonObject();
        if (key == null) {
            res.addProperty("RegKeyIsValid", false);
            res.addProperty("UserFound", false);
        } else {
            res.add("MobileRegistrationUserObject", userObject(key));
            res.addProperty("RegKeyIsValid", true);
            res.addProperty("UserFound", key.get("preRegisteredUser") != null && key.get("preRegisteredUser").isJsonObject());
        }
        return Reply.json(res);
    }

    /** By the Olson id's list in the seed, else by the zone's standard offset, else UTC. */
    private static Reply convertTimeZone(State s, Request r) throws Fail {
        String olson = r.need("olsonTimeZone");
        String found = null;
        for (JsonElement e : arr(s.root, "timeZones")) {
            for (JsonElement o : arr(e.getAsJsonObject(), "olson")) {
                if (o.getAsString().equalsIgnoreCase(olson)) found = str(e.getAsJsonObject(), "id");
            }
        }
        if (found == null) {
            int offsetMinutes = TimeZone.getTimeZone(olson).getRawOffset() / 60000;
            for (JsonElement e : arr(s.root, "timeZones")) {
                if (num(e.getAsJsonObject(), "offsetMinutes", Integer.MIN_VALUE) == offsetMinutes && found == null) {
                    found = str(e.getAsJsonObject(), "id");
                }
            }
        }
        JsonObject res = new JsonObject();
        res.addProperty("ConvertedTimeZoneString", found == null ? "UTC" : found);
        return Reply.json(res);
    }

    private static Reply addUser(State s, Request r) throws Fail {
        if (r.json == null || !r.json.isJsonObject()) throw new Fail(400, "Expected a JSON body with newUser");
        JsonObject body = r.json.getAsJsonObject();
        JsonObject u = body.has("newUser") && body.get("newUser").isJsonObject() ? body.getAsJsonObject("newUser") : body;

        String email = str(u, "Email");
        if (email == null || !email.contains("@") || !email.contains(".")) throw new Fail(400, "A valid Email is required");
        String password = str(u, "Password");
        if (password == null || password.length() < 6) throw new Fail(400, "The password must have at least 6 characters");
        if (s.account(email) != null) return Reply.json(new JsonPrimitive(false));

        String companyKey = str(u, "CompanyKey");
        JsonObject key = null;
        if (companyKey != null) {
            key = s.registrationKey(companyKey);
            if (key == null) throw new Fail(400, "Unknown registration key: " + companyKey);
        }

        JsonObject acc = new JsonObject();
        acc.addProperty("email", email.trim());
        acc.addProperty("password", password);
        for (String f : new String[]{"FirstName", "LastName", "CompanyName", "CompanyKey", "PasswordQuestion", "PasswordAnswer", "TimeZoneId"}) {
            if (u.has(f)) acc.add(f, u.get(f).deepCopy());
        }
        acc.addProperty("isWifi", key != null && bool(key, "isWifi"));
        acc.addProperty("updateRequired", false);

        JsonArray addresses = new JsonArray();
        JsonArray locations = new JsonArray();
        if (u.has("Address") && u.get("Address").isJsonObject()) {
            JsonObject a = u.getAsJsonObject("Address").deepCopy();
            if (!a.has("AddressId") || a.get("AddressId").isJsonNull()) a.addProperty("AddressId", s.nextId("addresses", "AddressId"));
            if (str(a, "Name") == null) a.addProperty("Name", str(a, "AddressOne") == null ? "Home" : str(a, "AddressOne"));
            addresses.add(a);
            JsonObject loc = new JsonObject();
            loc.addProperty("Id", s.nextId("locations", "Id"));
            loc.addProperty("Nickname", "Home");
            loc.addProperty("AddressId", num(a, "AddressId", 0));
            locations.add(loc);
        }
        acc.add("addresses", addresses);
        acc.add("locations", locations);
        for (String list : new String[]{"modlets", "appliances", "thermostats", "plans", "alerts"}) acc.add(list, new JsonArray());
        acc.add("savings", new JsonObject());
        JsonObject game = obj(acc, "game");
        game.addProperty("isGamer", false);
        game.addProperty("nextRaffleDate", "");
        game.addProperty("boostPoints", 0);
        JsonObject rewards = obj(acc, "rewards");
        rewards.addProperty("totalPoints", 0);
        rewards.add("activity", new JsonArray());
        s.accounts().add(acc);
        return Reply.json(new JsonPrimitive(true));
    }
}
