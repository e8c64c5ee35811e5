/*
 * Stand-in for the lock maker's web API and telemetry service, which can't be had here: API tokens
 * for the licence's accounts, firmware commands, audit events and encounters, from lockmaker.json.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LockMakerApi {
    /** The last one registered, for tests to read what was stored. */
    public static volatile LockMakerApi current;

    private final StubServer server;
    private final JsonObject data;
    /** Audit events per device, by the lock's log counter; a resent event replaces the stored one. */
    public final Map<String, ConcurrentSkipListMap<Integer, JsonObject>> auditEvents = new ConcurrentHashMap<>();
    public final List<JsonObject> encounters = new CopyOnWriteArrayList<>();
    /** "device/version" pairs served firmware, and those validated after it was applied. */
    public final Set<String> issued = ConcurrentHashMap.newKeySet(), validated = ConcurrentHashMap.newKeySet();

    private LockMakerApi(StubServer server, JsonObject data) {
        this.server = server;
        this.data = data;
    }

    public static void register(StubServer s) throws IOException {
        LockMakerApi api = new LockMakerApi(s, StubServer.load("lockmaker.json"));
        String p = api.data.get("prefix").getAsString();
        s.route(p + "authentication", api::authenticate);
        s.route(p + "device/firmware", r -> api.withToken(r, api::firmware));
        s.route(p + "device/firmware/validate", r -> api.withToken(r, api::validate));
        s.route(p + "device/getLatestAuditEventIndex", r -> api.withToken(r, api::latestIndex));
        s.route(p + "deviceAuditTrail/uploadAuditEvents", r -> api.withToken(r, api::uploadAuditEvents));
        s.route(p + "deviceEncounter/uploadEncounterEvents", r -> api.withToken(r, api::uploadEncounters));
        current = api;
    }

    /** A token for a known licence and password, valid for tokenLifetimeSeconds. */
    private StubServer.Reply authenticate(StubServer.Req r) {
        JsonObject in = JsonParser.parseString(r.body).getAsJsonObject();
        for (JsonElement a : data.getAsJsonArray("accounts")) {
            JsonObject account = a.getAsJsonObject();
            if (account.get("license").equals(in.get("license")) && account.get("password").equals(in.get("password"))) {
                JsonObject o = new JsonObject();
                o.addProperty("apiToken", server.newToken());
                o.addProperty("tokenExpires", Instant.now().plusSeconds(data.get("tokenLifetimeSeconds").getAsLong())
                        .truncatedTo(ChronoUnit.SECONDS).toString());
                return StubServer.Reply.json(200, o);
            }
        }
        return StubServer.Reply.json(401, "{\"error\":\"unknown licence or password\"}");
    }

    private interface Call { StubServer.Reply handle(JsonObject body); }

    private StubServer.Reply withToken(StubServer.Req r, Call call) {
        if (!"POST".equals(r.method)) return StubServer.Reply.text(405, "POST only");
        String token = r.header("X-APIToken");
        if (token == null || !server.tokens.contains(token)) return StubServer.Reply.json(401, "{\"error\":\"bad token\"}");
        return call.handle(JsonParser.parseString(r.body).getAsJsonObject());
    }

    private StubServer.Reply firmware(JsonObject in) {
        int version = in.get("firmwareVersion").getAsInt();
        for (JsonElement f : data.getAsJsonArray("firmware")) {
            if (f.getAsJsonObject().get("version").getAsInt() == version) {
                issued.add(in.get("deviceIdentifier").getAsString() + "/" + version);
                JsonObject o = new JsonObject();
                o.add("commands", f.getAsJsonObject().get("commands"));
                return StubServer.Reply.json(200, o);
            }
        }
        return StubServer.Reply.json(404, "{\"error\":\"no firmware " + version + "\"}");
    }

    /** Only a version this device was served can be validated. */
    private StubServer.Reply validate(JsonObject in) {
        String key = in.get("deviceIdentifier").getAsString() + "/" + in.get("firmwareVersion").getAsInt();
        if (!issued.contains(key)) return StubServer.Reply.json(409, "{\"error\":\"firmware not issued to device\"}");
        validated.add(key);
        return StubServer.Reply.json(200, in);
    }

    /** The highest log counter stored for the device, 0 when none. */
    private StubServer.Reply latestIndex(JsonObject in) {
        ConcurrentSkipListMap<Integer, JsonObject> events = auditEvents.get(in.get("deviceIdentifier").getAsString());
        JsonObject o = new JsonObject();
        o.addProperty("auditEventIndex", events == null || events.isEmpty() ? 0 : events.lastKey());
        return StubServer.Reply.json(200, o);
    }

    private StubServer.Reply uploadAuditEvents(JsonObject in) {
        JsonArray events = in.getAsJsonArray("deviceAuditEvents");
        if (events == null || !in.has("deviceIdentifier")) return StubServer.Reply.json(400, "{\"error\":\"no events\"}");
        ConcurrentSkipListMap<Integer, JsonObject> stored = auditEvents.computeIfAbsent(in.get("deviceIdentifier").getAsString(), k -> new ConcurrentSkipListMap<>());
        for (JsonElement e : events) stored.put(e.getAsJsonObject().get("deviceLogCounter").getAsInt(), e.getAsJsonObject());
        return new StubServer.Reply(204, new byte[0], "application/json");
    }

    private StubServer.Reply uploadEncounters(JsonObject in) {
        JsonArray events = in.getAsJsonArray("events");
        if (events == null) return StubServer.Reply.json(400, "{\"error\":\"no events\"}");
        for (JsonElement e : events) encounters.add(e.getAsJsonObject());
        return new StubServer.Reply(204, new byte[0], "application/json");
    }
}
