/*
 * STAND-IN, not product code: the Wi-Fi modlet setup calls (/wificommissioning/...) of the stand-in
 * for the SelveVo API (see StandInServer). A modlet is "discovered" once its access point (the /ap
 * part of the stand-in) was given a network and switched to client mode, or when the seed lists
 * it; adding it creates the modlet and its appliances; a thermostat search joins a thermostat
 * after a few checks.
 */
package com.selvevo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.selvevo.standin.StandInServer.Fail;
import com.selvevo.standin.StandInServer.Reply;
import com.selvevo.standin.StandInServer.Request;

import static com.selvevo.standin.State.arr;
import static com.selvevo.standin.State.bool;
import static com.selvevo.standin.State.byId;
import static com.selvevo.standin.State.num;
import static com.selvevo.standin.State.obj;
import static com.selvevo.standin.State.str;
import static com.selvevo.standin.State.upper;

/**
 * Serves the /wificommissioning calls that MainApi passes on after sign-in, changing the signed-in
 * account object and the shared State. discovered looks a modlet up among the discoveredModlets
 * that AccessPoint adds on a switch to client mode. add turns it into an account modlet with one
 * appliance per channel, creating a first location if the account has none. update renames the
 * modlet and its appliances and moves them to a location, checking the listed channels before it
 * renames anything. For a single-channel (isModletBN) modlet, startSearch sets a counter in
 * thermostatSearches. Each checkJoined call raises that counter until it reaches the
 * thermostatJoinAfterChecks setting, and then a thermostat is created.
 */
class Commissioning {

    static Reply handle(State s, JsonObject acc, Request r, String path) throws Fail {
        switch (path) {
            case "/wificommissioning/mymodletisreachable":
                // the web app answered, so it is reachable
                return Reply.json(new JsonPrimitive(true));
            case "/wificommissioning/discoveredwifimodletexists":
                return Reply.json(new JsonPrimitive(discovered(s, r.need("macAddress")) != null));
            case "/wificommissioning/addmodletanddefaults":
                return add(s, acc, r.need("macAddress"));
            case "/wificommissioning/updatedefaultmodlet":
                return update(s, acc, r);
            case "/wificommissioning/startsearchforthermostat":
                return startSearch(s, acc, r.need("macAddress"));
            default:
                return checkJoined(s, acc, r.need("macAddress"));
        }
    }

    static JsonObject discovered(State s, String mac) {
        for (JsonElement e : arr(s.root, "discoveredModlets")) {
            if (upper(mac).equals(upper(str(e.getAsJsonObject(), "macAddress")))) return e.getAsJsonObject();
        }
        return null;
    }

    static JsonObject modletByMac(JsonObject acc, String mac) {
        for (JsonElement e : arr(acc, "modlets")) {
            if (upper(mac).equals(upper(str(e.getAsJsonObject(), "macAddress")))) return e.getAsJsonObject();
        }
        return null;
    }

    private static Reply add(State s, JsonObject acc, String mac) throws Fail {
        JsonObject modlet = modletByMac(acc, mac);
        boolean rejoin = modlet != null;
        if (modlet == null) {
            JsonObject found = discovered(s, mac);
            if (found == null) throw new Fail(404, "No modlet with MAC " + mac + " has reported to the server yet");
            JsonArray locations = arr(acc, "locations");
            if (locations.size() == 0) {
                JsonArray addresses = arr(acc, "addresses");
                if (addresses.size() == 0) throw new Fail(409, "The account has no address to place the modlet at");
                JsonObject loc = new JsonObject();
                loc.addProperty("Id", s.nextId("locations", "Id"));
                loc.addProperty("Nickname", "Home");
                loc.addProperty("AddressId", num(addresses.get(0).getAsJsonObject(), "AddressId", 0));
                locations.add(loc);
            }
            int locationId = num(locations.get(0).getAsJsonObject(), "Id", 0);
            int channels = Math.max(1, num(found, "channels", 1));
            modlet = new JsonObject();
            int modletId = s.nextId("modlets", "id");
            modlet.addProperty("id", modletId);
            modlet.addProperty("name", "Modlet " + mac.substring(Math.max(0, mac.length() - 4)).toUpperCase());
            modlet.addProperty("macAddress", mac);
            modlet.addProperty("isModletBN", channels == 1);
            modlet.addProperty("kind", "wifi");
            modlet.addProperty("locationId", locationId);
            arr(acc, "modlets").add(modlet);
            int typeId = num(s.settings(), "newModletApplianceTypeId", 1);
            for (int c = 1; c <= channels; c++) {
                JsonObject a = new JsonObject();
                a.addProperty("id", s.nextId("appliances", "id"));
                a.addProperty("name", "Appliance " + c);
                a.addProperty("modletId", modletId);
                a.addProperty("channelPosition", c);
                a.addProperty("thermostatId", -1);
                a.addProperty("locationId", locationId);
                a.addProperty("applianceTypeId", typeId);
                a.addProperty("brand", "");
                a.addProperty("model", "");
                a.addProperty("isPoweredOn", true);
                a.addProperty("isPluggedIn", true);
                arr(acc, "appliances").add(a);
            }
        }
        return Reply.json(defaultModletResponse(s, acc, modlet, rejoin));
    }

    private static JsonObject defaultModletResponse(State s, JsonObject acc, JsonObject modlet, boolean rejoin) {
        int modletId = num(modlet, "id", 0);
        JsonObject loc = byId(arr(acc, "locations"), "Id", num(modlet, "locationId", -1));
        JsonObject cm = new JsonObject();
        cm.addProperty("Id", modletId);
        cm.addProperty("Name", str(modlet, "name"));
        cm.addProperty("MacAddress", str(modlet, "macAddress"));
        cm.addProperty("LocationId", loc == null ? num(arr(acc, "locations").get(0).getAsJsonObject(), "Id", 0) : num(loc, "Id", 0));
        cm.addProperty("LocationName", loc == null ? "" : str(loc, "Nickname"));
        cm.addProperty("UserId", s.accounts().asList().indexOf(acc) + 1);
        // Firmware, hardware and OTA fields are fixed values, the same for every modlet. NwkAdr is
        // only the modlet id in four hex digits, e.g. id 26 gives 001A.
        cm.addProperty("FWVersion", "2.4.1");
        cm.addProperty("HWVersion", "C");
        cm.addProperty("IsOTA", false);
        cm.addProperty("DongleMac", str(modlet, "macAddress"));
        cm.addProperty("NwkAdr", String.format("%04X", modletId));
        cm.addProperty("RemoteMac", "");
        JsonArray channels = new JsonArray();
        for (JsonElement e : arr(acc, "appliances")) {
            JsonObject a = e.getAsJsonObject();
            if (num(a, "modletId", -1) != modletId) continue;
            JsonObject ch = new JsonObject();
            ch.addProperty("ChannelPosition", num(a, "channelPosition", 1));
            ch.addProperty("ApplianceId", num(a, "id", 0));
            ch.addProperty("ApplianceName", str(a, "name"));
            ch.addProperty("ApplianceBrandName", str(a, "brand") == null ? "" : str(a, "brand"));
            ch.addProperty("ApplianceModelName", str(a, "model") == null ? "" : str(a, "model"));
            ch.addProperty("ApplianceTypeId", num(a, "applianceTypeId", 1));
            channels.add(ch);
        }
        cm.add("ModletChannels", channels);

        JsonObject res = new JsonObject();
        res.add("ClientModlet", cm);
        res.add("ResponseLocations", arr(acc, "locations").deepCopy());
        res.addProperty("HideLocation", false);
        res.add("ResponseApplianceTypes", arr(s.root, "applianceTypes").deepCopy());
        res.addProperty("IsRejoin", rejoin);
        res.add("ResponseAddresses", arr(acc, "addresses").deepCopy());
        return res;
    }

    private static Reply update(State s, JsonObject acc, Request r) throws Fail {
        if (r.json == null || !r.json.isJsonObject()) throw new Fail(400, "Expected a JSON body with requestModel");
        JsonObject body = r.json.getAsJsonObject();
        JsonObject req = body.has("requestModel") && body.get("requestModel").isJsonObject() ? body.getAsJsonObject("requestModel") : body;
        JsonObject rm = req.has("ResponseModlet") && req.get("ResponseModlet").isJsonObject() ? req.getAsJsonObject("ResponseModlet") : null;
        if (rm == null) throw new Fail(400, "ResponseModlet is required");
        JsonObject modlet = byId(arr(acc, "modlets"), "id", num(rm, "Id", -1));
        if (modlet == null) throw new Fail(404, "Unknown modlet: " + num(rm, "Id", -1));
        String name = str(rm, "Name");
        if (name == null || name.trim().isEmpty()) throw new Fail(400, "The modlet needs a name");

        // The location: an existing one when Id and Nickname match it, else a new one at its address.
        JsonArray locations = arr(acc, "locations");
        JsonObject location = null;
        JsonObject rl = req.has("ResponseLocation") && req.get("ResponseLocation").isJsonObject() ? req.getAsJsonObject("ResponseLocation") : null;
        if (rl != null) {
            JsonObject existing = byId(locations, "Id", num(rl, "Id", -1));
            String nick = str(rl, "Nickname");
            if (existing != null && (nick == null || nick.equalsIgnoreCase(str(existing, "Nickname")))) {
                location = existing;
            } else {
                if (nick == null || nick.trim().isEmpty()) throw new Fail(400, "A new location needs a nickname");
                int addressId = num(rl, "AddressId", -1);
                if (byId(arr(acc, "addresses"), "AddressId", addressId) == null) throw new Fail(400, "Unknown address: " + addressId);
                location = new JsonObject();
                location.addProperty("Id", s.nextId("locations", "Id"));
                location.addProperty("Nickname", nick.trim());
                location.addProperty("AddressId", addressId);
                locations.add(location);
            }
        } else if (rm.has("LocationId") && !rm.get("LocationId").isJsonNull()) {
            location = byId(locations, "Id", num(rm, "LocationId", -1));
            if (location == null) throw new Fail(400, "Unknown location: " + num(rm, "LocationId", -1));
        }

        // check the channels before changing anything
        int modletId = num(modlet, "id", 0);
        JsonArray channels = req.has("ClientModletChannels") && req.get("ClientModletChannels").isJsonArray() ? req.getAsJsonArray("ClientModletChannels") : new JsonArray();
        for (JsonElement e : channels) {
            JsonObject ch = e.getAsJsonObject();
            JsonObject a = byId(arr(acc, "appliances"), "id", num(ch, "ApplianceId", -1));
            if (a == null || num(a, "modletId", -1) != modletId) throw new Fail(400, "Appliance " + num(ch, "ApplianceId", -1) + " is not on this modlet");
            if (ch.has("ApplianceTypeId") && !ch.get("ApplianceTypeId").isJsonNull() && s.applianceType(num(ch, "ApplianceTypeId", -1)) == null) {
                throw new Fail(400, "Unknown appliance type: " + num(ch, "ApplianceTypeId", -1));
            }
        }

        modlet.addProperty("name", name.trim());
        if (location != null) modlet.addProperty("locationId", num(location, "Id", 0));
        for (JsonElement e : arr(acc, "appliances")) {
            JsonObject a = e.getAsJsonObject();
            if (num(a, "modletId", -1) == modletId && location != null) a.addProperty("locationId", num(location, "Id", 0));
        }
        for (JsonElement e : channels) {
            JsonObject ch = e.getAsJsonObject();
            JsonObject a = byId(arr(acc, "appliances"), "id", num(ch, "ApplianceId", -1));
            String n = str(ch, "ApplianceName");
            if (n != null && !n.trim().isEmpty()) a.addProperty("name", n.trim());
            if (str(ch, "ApplianceBrandName") != null) a.addProperty("brand", str(ch, "ApplianceBrandName"));
            if (str(ch, "ApplianceModelName") != null) a.addProperty("model", str(ch, "ApplianceModelName"));
            if (ch.has("ApplianceTypeId") && !ch.get("ApplianceTypeId").isJsonNull()) a.addProperty("applianceTypeId", num(ch, "ApplianceTypeId", 1));
        }
        return Reply.json(new JsonPrimitive(true));
    }

    private static Reply startSearch(State s, JsonObject acc, String mac) {
        JsonObject res = new JsonObject();
        JsonObject modlet = modletByMac(acc, mac);
        if (modlet == null) {
            res.addProperty("SearchStarted", false);
            res.addProperty("ErrorMessage", "No modlet with MAC " + mac + " on this account");
        } else if (!bool(modlet, "isModletBN")) {
            res.addProperty("SearchStarted", false);
            res.addProperty("ErrorMessage", "This modlet can't connect a thermostat");
        } else {
            s.thermostatSearches.put(upper(mac), 0);
            res.addProperty("SearchStarted", true);
        }
        return Reply.json(res);
    }

    private static Reply checkJoined(State s, JsonObject acc, String mac) {
        JsonObject res = new JsonObject();
        JsonObject modlet = modletByMac(acc, mac);
        JsonObject appliance = null;
        if (modlet != null) {
            for (JsonElement e : arr(acc, "appliances")) {
                JsonObject a = e.getAsJsonObject();
                if (num(a, "modletId", -1) == num(modlet, "id", 0) && (appliance == null || num(a, "channelPosition", 1) < num(appliance, "channelPosition", 1))) appliance = a;
            }
        }
        if (appliance != null && num(appliance, "thermostatId", -1) >= 0) {
            res.addProperty("ThermostatJoined", true);
            return Reply.json(res);
        }
        Integer checks = s.thermostatSearches.get(upper(mac));
        if (modlet == null || appliance == null || checks == null) {
            res.addProperty("ThermostatJoined", false);
            res.addProperty("ErrorMessage", "No thermostat search is running for " + mac);
            return Reply.json(res);
        }
        checks++;
        s.thermostatSearches.put(upper(mac), checks);
        // With the default of 3, the first two checks after startSearch answer false and the third
        // creates the thermostat; a new search restarts the count at 0.
        if (checks < num(s.settings(), "thermostatJoinAfterChecks", 3)) {
            res.addProperty("ThermostatJoined", false);
            return Reply.json(res);
        }
        // the thermostat joins: it belongs to the modlet's first-channel appliance
        JsonObject defaults = obj(s.settings(), "newThermostat");
        JsonObject t = new JsonObject();
        int id = s.nextId("thermostats", "id");
        t.addProperty("id", id);
        t.addProperty("applianceId", num(appliance, "id", 0));
        t.addProperty("macAddress", str(modlet, "macAddress"));
        t.addProperty("currentT", num(defaults, "currentT", 76));
        t.addProperty("targetT", num(defaults, "targetT", 74));
        t.addProperty("drStatus", 0);
        t.addProperty("heatingEnabled", false);
        arr(acc, "thermostats").add(t);
        appliance.addProperty("thermostatId", id);
        s.thermostatSearches.remove(upper(mac));
        res.addProperty("ThermostatJoined", true);
        return Reply.json(res);
    }
}
