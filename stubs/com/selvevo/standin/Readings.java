/*
 * STAND-IN, not product code: power readings of the stand-in for the SelveVo API (see
 * StandInServer). Each appliance in the seed has a daily power profile ("watts": base, peak and
 * the peak hours in UTC); readings are worked out from it for the asked time span and resolution,
 * up to now, and read 0 after the appliance was switched off here.
 */
package com.selvevo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.selvevo.standin.StandInServer.Fail;
import com.selvevo.standin.StandInServer.Reply;
import com.selvevo.standin.StandInServer.Request;

import java.util.Locale;

import static com.selvevo.standin.State.arr;
import static com.selvevo.standin.State.bool;
import static com.selvevo.standin.State.byId;
import static com.selvevo.standin.State.num;
import static com.selvevo.standin.State.obj;

class Readings {
    private static final int MAX_POINTS = 100000;

    static Reply retrieve(JsonObject acc, Request r) throws Fail {
        long start = MainApi.stamp(r.need("start_date"), "start_date");
        long end = MainApi.stamp(r.need("end_date"), "end_date");
        if (end <= start) throw new Fail(400, "end_date must be after start_date");
        String resolution = r.param("resolution") == null ? "day" : r.param("resolution").toLowerCase(Locale.ROOT);
        long step;
        switch (resolution) {
            case "minute": step = 60; break;
            case "hour": step = 3600; break;
            case "day": step = 86400; break;
            default: throw new Fail(400, "Unknown resolution: " + resolution);
        }
        if ((end - start) / step > MAX_POINTS) throw new Fail(400, "Too many readings asked for; use a coarser resolution");

        JsonArray all = new JsonArray();
        for (JsonElement e : arr(acc, "appliances")) {
            if (num(e.getAsJsonObject(), "modletId", -1) != -1) all.add(e);
        }
        long now = System.currentTimeMillis() / 1000;
        JsonArray data = new JsonArray();
        for (int id : MainApi.ids(r.param("appliance_ids"), all, "appliance_ids")) {
            JsonObject a = byId(arr(acc, "appliances"), "id", id);
            if (a == null) throw new Fail(404, "Unknown appliance: " + id);
            JsonArray readings = new JsonArray();
            for (long t = (start + step - 1) / step * step; t < end && t <= now; t += step) {
                JsonObject rd = new JsonObject();
                rd.addProperty("epochSeconds", t);
                rd.addProperty("power", power(a, t, step));
                readings.add(rd);
            }
            JsonObject d = new JsonObject();
            d.addProperty("applianceId", id);
            d.add("readings", readings);
            data.add(d);
        }
        JsonObject res = new JsonObject();
        res.add("readingData", data);
        return Reply.json(res);
    }

    /** Watts at time t (epoch seconds), averaged over a day when step is a day. */
    static long power(JsonObject a, long t, long step) {
        if (!bool(a, "isPoweredOn") && a.has("powerChangedAt") && t >= a.get("powerChangedAt").getAsLong()) return 0;
        JsonObject w = obj(a, "watts");
        int base = num(w, "base", 5);
        int peak = num(w, "peak", base);
        int from = num(w, "peakFrom", 0);
        int to = num(w, "peakTo", 0);
        long value;
        if (step >= 86400) {
            int peakHours = Math.max(0, to - from);
            value = (base * (24L - peakHours) + (long) peak * peakHours) / 24;
        } else {
            long hour = (t % 86400) / 3600;
            value = hour >= from && hour < to ? peak : base;
        }
        if (value == 0) return 0;
        // a small repeatable wobble so the chart isn't flat
        long wobble = ((t / step) + num(a, "id", 0) * 7L) % 5;
        return value + wobble * Math.max(1, value / 50);
    }

    /** Average watts over the last day, week and month, from the same profile. */
    static JsonObject averagePower(JsonObject a) {
        long now = System.currentTimeMillis() / 1000 / 3600 * 3600;
        JsonObject o = new JsonObject();
        o.addProperty("last24hrs", average(a, now, 24));
        o.addProperty("lastWeek", average(a, now, 24 * 7));
        o.addProperty("lastMonth", average(a, now, 24 * 30));
        return o;
    }

    private static double average(JsonObject a, long now, int hours) {
        long sum = 0;
        for (int h = 1; h <= hours; h++) sum += power(a, now - h * 3600L, 3600);
        return Math.round(sum * 10.0 / hours) / 10.0;
    }
}
