/*
 * Stand-in for the app back end's geofence and notification-action API: geofences per device and
 * the geofence log (GeofenceRequester, GeofenceTransitionsBroadcastReceiver), and the answers to
 * notification buttons (FCM/FcmActionService). Data: stubs/server/notify.json.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class NotifyApi {
    static void register(StubServer s) throws java.io.IOException {
        JsonObject data = StubServer.load("notify.json");
        JsonObject fences = data.getAsJsonObject("geofences"), actions = data.getAsJsonObject("actions");
        JsonArray log = new JsonArray();

        // This device's geofences, at most numberOfGeofences of them.
        s.route("/api/geofence/getgeofences", r -> {
            if (!s.authorized(r)) return unauthorized();
            String device = r.param("deviceId"), max = r.param("numberOfGeofences");
            if (device == null || max == null || !max.matches("\\d+")) return StubServer.Reply.text(400, "deviceId and numberOfGeofences are required");
            JsonArray all = fences.has(device) ? fences.getAsJsonArray(device) : new JsonArray(), out = new JsonArray();
            for (int i = 0; i < all.size() && i < Integer.parseInt(max); i++) out.add(all.get(i));
            return StubServer.Reply.json(200, out);
        });

        // POST logs one transition of a known geofence; GET reads the log.
        s.route("/api/geofence/geofencelog", r -> {
            if (!s.authorized(r)) return unauthorized();
            synchronized (log) {
                if (r.method.equals("GET")) return StubServer.Reply.json(200, log);
                String id = r.param("geofenceId"), transition = r.param("transition"), time = r.param("timestamp");
                if (id == null || time == null || !("1".equals(transition) || "2".equals(transition))) return StubServer.Reply.text(400, "geofenceId, transition (1 or 2) and timestamp are required");
                if (!known(fences, id)) return StubServer.Reply.text(404, "no such geofence: " + id);
                JsonObject entry = new JsonObject();
                entry.addProperty("geofenceId", id);
                entry.addProperty("transition", Integer.parseInt(transition));
                entry.addProperty("timestamp", time);
                log.add(entry);
                return StubServer.Reply.text(200, "");
            }
        });

        // A notification button: the reply is the action's text with {name} filled from the URL's
        // query; an empty text tells the app to cancel the notification.
        s.route("/api/notification/action", r -> {
            if (!s.authorized(r)) return unauthorized();
            String action = r.param("action");
            if (action == null || !actions.has(action)) return StubServer.Reply.text(404, "no such action: " + action);
            String text = actions.get(action).getAsString();
            for (Map.Entry<String, String> q : r.query.entrySet()) text = text.replace("{" + q.getKey() + "}", q.getValue());
            return StubServer.Reply.text(200, text);
        });
    }

    private static boolean known(JsonObject fences, String id) {
        for (Map.Entry<String, JsonElement> device : fences.entrySet())
            for (JsonElement f : device.getValue().getAsJsonArray())
                if (f.getAsJsonObject().get("id").getAsString().equals(id)) return true;
        return false;
    }

    private static StubServer.Reply unauthorized() { return StubServer.Reply.text(401, "invalid token"); }
}
