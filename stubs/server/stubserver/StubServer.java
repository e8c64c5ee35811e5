/*
 * Stand-in for the back ends this app talks to, which can't be had here: the app's web origin and
 * API, and (added by their areas) the meeting API, the lock maker's web API and telemetry, and the
 * AWS services of the voice assistant. One small local server on this machine, doing the real work
 * from stubs/server/data.json. Ports: 8642 (web origin and API), 8643 (the short-link origin).
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StubServer
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {
    public static final int PORT = 8642, TINY_PORT = 8643;

    public interface Handler { Reply handle(Req req) throws Exception; }

    public static class Req {
        public String method, path, body;
        public byte[] bytes;
        public Map<String, String> query = new HashMap<>(), form = new HashMap<>(), cookies = new HashMap<>();
        public Map<String, List<String>> headers;
        public int port;
        public String header(String name) { List<String> v = headers.get(name); return v == null ? null : v.get(0); }
        /** A query or form field. */
        public String param(String name) { return query.containsKey(name) ? query.get(name) : form.get(name); }
    }

    public static class Reply {
        public int status; public byte[] body; public String type;
        public final Map<String, String> headers = new HashMap<>();
        public Reply(int status, String body, String type) { this(status, body.getBytes(StandardCharsets.UTF_8), type); }
        public Reply(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }
        public static Reply json(int status, Object json) { return new Reply(status, json.toString(), "application/json"); }
        public static Reply text(int status, String text) { return new Reply(status, text, "text/plain"); }
        public Reply header(String k, String v) { headers.put(k, v); return this; }
    }

    public final JsonObject data;
    /** Every request that reached the server, for tries and tests to read. */
    public final List<Req> requests = new CopyOnWriteArrayList<>();
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();

    public StubServer(JsonObject data) { this.data = data; }

    public static StubServer start() throws IOException {
        StubServer s = new StubServer(load("data.json"));
        s.route("/token", s::token);
        // each area adds its routes here
        AppApi.register(s);
        NotifyApi.register(s);
        MapApi.register(s);
        MeetingApi.register(s);
        AwsApi.register(s);
        s.listen(PORT);
        s.listen(TINY_PORT);
        return s;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stand-in server on http://localhost:" + PORT + " and :" + TINY_PORT);
    }

    /** A data file of this folder, stubs/server. */
    public static JsonObject load(String name) throws IOException {
        return JsonParser.parseString(Files.readString(new File("stubs/server", name).toPath())).getAsJsonObject();
    }

    public void route(String path, Handler h) { routes.put(path.toLowerCase(), h); }

    public void stop() { for (HttpServer h : servers) h.stop(0); }

    public String newToken() { String t = UUID.randomUUID().toString(); tokens.add(t); return t; }

    /** The token given as ?access_token= or as an "Authorization: Bearer" header, if it was issued here. */
    public boolean authorized(Req r) {
        String t = r.param("access_token"), auth = r.header("Authorization");
        if (t == null && auth != null && auth.startsWith("Bearer ")) t = auth.substring(7);
        return t != null && tokens.contains(t);
    }

    /** OAuth client credentials, checked against data.json's apiClient. */
    private Reply token(Req r) {
        JsonObject c = data.getAsJsonObject("apiClient");
        if (!"client_credentials".equals(r.param("grant_type")) || !c.get("id").getAsString().equals(r.param("client_id"))
                || !c.get("secret").getAsString().equals(r.param("client_secret"))) {
            return Reply.json(400, "{\"error\":\"invalid_client\"}");
        }
        JsonObject o = new JsonObject();
        o.addProperty("access_token", newToken());
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", 86399);
        return Reply.json(200, o);
    }

    private void listen(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", ex -> serve(ex, port));
        http.start();
        servers.add(http);
    }

    private void serve(HttpExchange ex, int port) throws IOException {
        Reply reply;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            r.port = port;
            r.headers = ex.getRequestHeaders();
            r.bytes = readAll(ex.getRequestBody());
            r.body = new String(r.bytes, StandardCharsets.UTF_8);
            parse(ex.getRequestURI().getRawQuery(), r.query);
            String type = r.header("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) parse(r.body, r.form);
            String cookie = r.header("Cookie");
            if (cookie != null) for (String c : cookie.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) r.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
            }
            requests.add(r);
            Handler h = routes.get(r.path.toLowerCase());
            reply = h == null ? Reply.text(404, "no such path: " + r.path) : h.handle(r);
        } catch (Exception e) {
            reply = Reply.text(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) addHeader(ex.getResponseHeaders(), h.getKey(), h.getValue());
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(reply.body); }
    }

    /**
     * Adds a reply header in the spelling given. HttpServer's Headers would write "Set-cookie", which the
     * JVM's HttpURLConnection (unlike Android's) does not find under "Set-Cookie".
     */
    @SuppressWarnings("unchecked")
    private static void addHeader(com.sun.net.httpserver.Headers headers, String name, String value) {
        try {
            java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            sun.misc.Unsafe u = (sun.misc.Unsafe) f.get(null);
            Map<String, List<String>> map = (Map<String, List<String>>) u.getObject(headers, u.objectFieldOffset(com.sun.net.httpserver.Headers.class.getDeclaredField("map")));
            map.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        } catch (ReflectiveOperationException e) {
            headers.add(name, value);
        }
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
