/*
 * STAND-IN, not product code. A small local HTTP server standing in for three peers the app talks
 * to that can't be had here: the SelveVo API (SelveVoClient, served under /restapi2012 and
 * /restapi), the rewards API (SelveVoClient2, under /rewards) and a modlet's own Wi-Fi access point
 * (ModletApClient, under /ap). Its state lives in memory, loaded from a seed JSON file
 * (stubs/standin-seed.json); every reply is computed from that state and the request.
 *
 * Start:  java -cp <classes>:<gson.jar> com.selvevo.standin.StandInServer PORT SEEDFILE
 * Tests:  StandInServer.startOrReset(port, seedPath)
 * Reset:  POST /standin/reset (reloads the seed into fresh state); GET /standin/ping answers "ok".
 */
package com.selvevo.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    private static StandInServer running;

    private final HttpServer http;
    private final ExecutorService pool;
    private final int port;
    private String seedPath;
    private State state;

    private StandInServer(int port, String seedPath) throws IOException {
        this.port = port;
        this.seedPath = seedPath;
        this.state = State.load(seedPath);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-" + port);
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
    }

    // ---------------------------------------------------------------- start, reset, stop

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StandInServer PORT SEEDFILE");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("stand-in listening on http://localhost:" + args[0]
                + " (/restapi2012, /restapi, /rewards, /ap), seed " + args[1]);
        Thread.currentThread().join();
    }

    /** Starts a server in this process. Throws BindException when the port is taken. */
    public static synchronized StandInServer start(int port, String seedPath) throws IOException {
        StandInServer s = new StandInServer(port, seedPath);
        s.http.start();
        running = s;
        return s;
    }

    /**
     * Starts a server, or, when the port is already taken (a server started by another class
     * loader or process), asks that one to reload its seed through POST /standin/reset. Returns
     * the server started here, or null when an existing one was reset.
     */
    public static synchronized StandInServer startOrReset(int port, String seedPath) throws IOException {
        if (running != null && running.port == port) {
            running.reset(seedPath);
            return running;
        }
        try {
            return start(port, seedPath);
        } catch (BindException taken) {
            String q = seedPath == null ? "" : "?seed=" + URLEncoder.encode(seedPath, "UTF-8");
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/standin/reset" + q).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            int code = c.getResponseCode();
            c.disconnect();
            if (code != 200) throw new IOException("port " + port + " is taken and its reset answered " + code);
            return null;
        }
    }

    /** Reloads the seed (the given file, or the one this server was started with) into fresh state. */
    public synchronized void reset(String newSeedPath) throws IOException {
        if (newSeedPath != null && !newSeedPath.isEmpty()) seedPath = newSeedPath;
        state = State.load(seedPath);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        synchronized (StandInServer.class) {
            if (running == this) running = null;
        }
    }

    public int getPort() {
        return port;
    }

    // ---------------------------------------------------------------- request plumbing

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request req = Request.read(ex);
            reply = route(req);
        } catch (Fail f) {
            reply = Reply.text(f.status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "Stand-in error: " + e);
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    private Reply route(Request req) throws Exception {
        String p = req.path;
        if (p.startsWith("/standin/")) {
            if (p.equals("/standin/reset")) {
                reset(req.param("seed"));
                return Reply.text(200, "reset");
            }
            if (p.equals("/standin/ping")) return Reply.text(200, "ok");
            throw new Fail(404, "Unknown stand-in call: " + req.rawPath);
        }
        State s;
        synchronized (this) {
            s = state;
        }
        synchronized (s) {
            // the longer prefix first: /restapi2012 also starts with /restapi
            String[] prefixes = {"/restapi2012", "/restapi", "/rewards", "/ap"};
            for (String prefix : prefixes) {
                if (p.equals(prefix) || p.startsWith(prefix + "/")) {
                    String rest = p.substring(prefix.length());
                    switch (prefix) {
                        case "/rewards": return RewardsApi.handle(s, req, rest);
                        case "/ap": return AccessPoint.handle(s, req, rest);
                        default: return MainApi.handle(s, req, rest);
                    }
                }
            }
        }
        throw new Fail(404, "Unknown path: " + req.rawPath);
    }

    // ---------------------------------------------------------------- small types

    /** A failed call: the status and the short text body sent back. */
    static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Reply {
        final int status;
        final String contentType;
        final String body;

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body == null ? "" : body;
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text);
        }

        static Reply json(JsonElement e) {
            return new Reply(200, "application/json; charset=utf-8", State.GSON.toJson(e));
        }

        static Reply xml(int status, String xml) {
            return new Reply(status, "application/xml; charset=utf-8", xml);
        }
    }

    /**
     * One request: method, the lower-cased path without trailing slashes, the parameters from the
     * query, the OAuth Authorization header and a form body, and the body as text (and as JSON
     * when it looks like JSON, whatever its content type).
     */
    static class Request {
        String method;
        String rawPath;
        String path;
        String body;
        JsonElement json;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, List<String>> headers = new LinkedHashMap<>();

        private static final Pattern OAUTH_PARAM = Pattern.compile("([A-Za-z_]+)\\s*=\\s*\"([^\"]*)\"");

        static Request read(HttpExchange ex) throws IOException, Fail {
            Request r = new Request();
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            r.rawPath = ex.getRequestURI().getRawPath();
            String p = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
            r.path = p;
            ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(Locale.ROOT), v));

            addForm(r.params, ex.getRequestURI().getRawQuery());

            String auth = r.header("authorization");
            if (auth != null && auth.regionMatches(true, 0, "OAuth ", 0, 6)) {
                Matcher m = OAUTH_PARAM.matcher(auth.substring(6));
                while (m.find()) {
                    if (!m.group(1).equalsIgnoreCase("realm")) r.params.putIfAbsent(m.group(1), decode(m.group(2)));
                }
            }

            r.body = readAll(ex.getRequestBody());
            String trimmed = r.body.trim();
            String type = r.header("content-type");
            if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                try {
                    r.json = JsonParser.parseString(trimmed);
                } catch (Exception e) {
                    throw new Fail(400, "Malformed JSON body");
                }
            } else if ((type != null && type.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded"))
                    || (!trimmed.isEmpty() && !trimmed.startsWith("<") && trimmed.contains("="))) {
                addForm(r.params, trimmed);
            }
            return r;
        }

        String header(String name) {
            List<String> v = headers.get(name.toLowerCase(Locale.ROOT));
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String param(String name) {
            return params.get(name);
        }

        /** A required parameter; 400 with a short text when missing or blank. */
        String need(String name) throws Fail {
            String v = params.get(name);
            if (v == null || v.trim().isEmpty()) throw new Fail(400, "Missing parameter: " + name);
            return v.trim();
        }

        private static void addForm(Map<String, String> into, String form) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                into.putIfAbsent(k, v);
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
