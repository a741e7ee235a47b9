/*
 * STAND-IN, not product code: the plan calls of the stand-in for the SelveVo API (see
 * StandInServer): list, edit (plan/Set) and create (plans/). Plans keep their appliances as ids
 * and are sent with the full appliance records.
 */
package com.selvevo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.selvevo.standin.StandInServer.Fail;
import com.selvevo.standin.StandInServer.Reply;
import com.selvevo.standin.StandInServer.Request;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static com.selvevo.standin.State.arr;
import static com.selvevo.standin.State.byId;
import static com.selvevo.standin.State.num;
import static com.selvevo.standin.State.str;

class Plans {

    static JsonObject view(State s, JsonObject acc, JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", num(p, "id", 0));
        o.addProperty("name", str(p, "name"));
        o.addProperty("description", str(p, "description"));
        o.addProperty("priority", num(p, "priority", 0));
        o.addProperty("startDate", str(p, "startDate"));
        o.addProperty("endDate", str(p, "endDate"));
        o.add("scheduleEvents", arr(p, "scheduleEvents").deepCopy());
        JsonArray apps = new JsonArray();
        for (JsonElement id : arr(p, "applianceIds")) {
            JsonObject a = byId(arr(acc, "appliances"), "id", id.getAsInt());
            if (a != null) apps.add(MainApi.applianceView(s, acc, a));
        }
        o.add("appliances", apps);
        return o;
    }

    static Reply retrieve(State s, JsonObject acc, Request r) throws Fail {
        JsonArray all = arr(acc, "plans");
        JsonArray out = new JsonArray();
        for (int id : MainApi.ids(r.param("plan_ids") == null ? "all" : r.param("plan_ids"), all, "plan_ids")) {
            JsonObject p = byId(all, "id", id);
            if (p != null) out.add(view(s, acc, p));
        }
        JsonObject res = new JsonObject();
        res.add("plans", out);
        return Reply.json(res);
    }

    static Reply edit(State s, JsonObject acc, Request r) throws Fail {
        JsonObject body = body(r);
        String idText = r.param("plan_id") != null ? r.param("plan_id") : String.valueOf(num(body, "id", -1));
        int id = MainApi.parseInt(idText, "plan_id");
        JsonObject plan = byId(arr(acc, "plans"), "id", id);
        if (plan == null) throw new Fail(404, "Unknown plan: " + id);
        JsonObject checked = check(acc, body);
        checked.addProperty("id", id);
        JsonArray plans = arr(acc, "plans");
        plans.set(plans.asList().indexOf(plan), checked);
        return Reply.json(view(s, acc, checked));
    }

    static Reply create(State s, JsonObject acc, Request r) throws Fail {
        JsonObject checked = check(acc, body(r));
        checked.addProperty("id", s.nextId("plans", "id"));
        arr(acc, "plans").add(checked);
        return Reply.json(view(s, acc, checked));
    }

    private static JsonObject body(Request r) throws Fail {
        if (r.json == null || !r.json.isJsonObject()) throw new Fail(400, "Expected the plan as a JSON body");
        return r.json.getAsJsonObject();
    }

    /** Checks a plan sent by the app and returns the record to store. */
    private static JsonObject check(JsonObject acc, JsonObject in) throws Fail {
        String name = str(in, "name");
        if (name == null || name.trim().isEmpty()) throw new Fail(400, "The plan needs a name");
        Date start = date(str(in, "startDate"), "startDate");
        Date end = date(str(in, "endDate"), "endDate");
        if (end.before(start)) throw new Fail(400, "endDate is before startDate");

        JsonArray events = new JsonArray();
        for (JsonElement e : arr(in, "scheduleEvents")) {
            JsonObject ev = e.getAsJsonObject();
            String day = str(ev, "dayOfWeek");
            String time = str(ev, "timeOfDay");
            if (day == null || day.trim().isEmpty()) throw new Fail(400, "A schedule event has no dayOfWeek");
            if (!MainApi.isTimeOfDay(time)) throw new Fail(400, "Bad timeOfDay: " + time);
            JsonObject o = new JsonObject();
            o.addProperty("isPoweredOn", ev.has("isPoweredOn") && ev.get("isPoweredOn").getAsBoolean());
            o.addProperty("dayOfWeek", day.trim());
            o.addProperty("timeOfDay", time);
            events.add(o);
        }

        JsonArray ids = new JsonArray();
        JsonArray apps = in.has("appliances") && in.get("appliances").isJsonArray() ? in.getAsJsonArray("appliances") : new JsonArray();
        for (JsonElement e : apps) {
            int id = num(e.getAsJsonObject(), "id", -1);
            if (byId(arr(acc, "appliances"), "id", id) == null) throw new Fail(400, "Unknown appliance: " + id);
            ids.add(id);
        }
        if (in.has("applianceIds") && in.get("applianceIds").isJsonArray()) {
            for (JsonElement e : in.getAsJsonArray("applianceIds")) {
                if (byId(arr(acc, "appliances"), "id", e.getAsInt()) == null) throw new Fail(400, "Unknown appliance: " + e);
                if (!ids.contains(e)) ids.add(e.getAsInt());
            }
        }

        JsonObject p = new JsonObject();
        p.addProperty("name", name.trim());
        p.addProperty("description", str(in, "description") == null ? "" : str(in, "description"));
        p.addProperty("priority", num(in, "priority", 0));
        p.addProperty("startDate", str(in, "startDate"));
        p.addProperty("endDate", str(in, "endDate"));
        p.add("applianceIds", ids);
        p.add("scheduleEvents", events);
        return p;
    }

    private static Date date(String s, String what) throws Fail {
        if (s == null || !s.matches("\\d{4}-\\d{2}-\\d{2}")) throw new Fail(400, what + " must be yyyy-MM-dd");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        f.setLenient(false);
        try {
            return f.parse(s);
        } catch (ParseException e) {
            throw new Fail(400, what + " is not a valid date: " + s);
        }
    }
}
