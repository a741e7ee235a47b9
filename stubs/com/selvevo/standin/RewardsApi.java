/*
 * STAND-IN, not product code: the rewards part of the stand-in server (see StandInServer),
 * standing in for the rewards API that SelveVoClient2 calls under /rewards, which can't be had
 * here. Bearer tokens by password grant for the seed's accounts; summary and activity of the
 * token's account.
 */
package com.selvevo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import com.selvevo.standin.StandInServer.Reply;
import com.selvevo.standin.StandInServer.Request;

import java.util.ArrayList;
import java.util.List;

import static com.selvevo.standin.State.arr;
import static com.selvevo.standin.State.num;
import static com.selvevo.standin.State.obj;
import static com.selvevo.standin.State.str;

class RewardsApi {

    static Reply handle(State s, Request r, String path) {
        if (path.equals("/token")) return token(s, r);
        JsonObject acc = bearerAccount(s, r);
        if (acc == null) return error(401, "Message", "Authorization has been denied for this request.");
        switch (path) {
            case "/api/summary": {
                JsonObject res = new JsonObject();
                res.addProperty("totalPoints", num(obj(acc, "rewards"), "totalPoints", 0));
                List<JsonObject> list = newestFirst(acc);
                res.add("latestActivity", list.isEmpty() ? JsonNull.INSTANCE : list.get(0));
                return Reply.json(res);
            }
            case "/api/activity/getall": {
                JsonArray out = new JsonArray();
                for (JsonObject a : newestFirst(acc)) out.add(a);
                return Reply.json(out);
            }
            default:
                return error(404, "Message", "No HTTP resource was found that matches " + r.rawPath);
        }
    }

    private static Reply token(State s, Request r) {
        if (!"password".equals(r.param("grant_type"))) return error(400, "error", "unsupported_grant_type");
        JsonObject acc = s.account(r.param("username"));
        String password = r.param("password");
        if (acc == null || password == null || !password.equals(str(acc, "password"))) {
            JsonObject e = new JsonObject();
            e.addProperty("error", "invalid_grant");
            e.addProperty("error_description", "The user name or password is incorrect.");
            return new Reply(400, "application/json; charset=utf-8", State.GSON.toJson(e));
        }
        String token = State.newToken();
        s.rewardsTokens.put(token, str(acc, "email"));
        JsonObject res = new JsonObject();
        res.addProperty("access_token", token);
        res.addProperty("token_type", "bearer");
        res.addProperty("expires_in", 1209599);
        res.addProperty("userName", str(acc, "email"));
        return Reply.json(res);
    }

    private static JsonObject bearerAccount(State s, Request r) {
        String auth = r.header("authorization");
        if (auth == null || !auth.regionMatches(true, 0, "bearer ", 0, 7)) return null;
        String email = s.rewardsTokens.get(auth.substring(7).trim());
        return email == null ? null : s.account(email);
    }

    private static List<JsonObject> newestFirst(JsonObject acc) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : arr(obj(acc, "rewards"), "activity")) list.add(e.getAsJsonObject().deepCopy());
        list.sort((a, b) -> String.valueOf(str(b, "date")).compareTo(String.valueOf(str(a, "date"))));
        return list;
    }

    private static Reply error(int status, String key, String text) {
        JsonObject e = new JsonObject();
        e.addProperty(key, text);
        return new Reply(status, "application/json; charset=utf-8", State.GSON.toJson(e));
    }
}
