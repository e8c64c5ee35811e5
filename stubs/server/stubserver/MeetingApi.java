/*
 * Stand-in for the meeting API of the app's back end (which can't be had here): meeting data per activity id and
 * the meeting SDK's credentials per provider type, from stubs/server/meetings.json (also kept as data.meetings).
 */
package stubserver;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class MeetingApi {
    static void register(StubServer s) throws IOException {
        JsonObject data = StubServer.load("meetings.json");
        s.data.add("meetings", data);
        s.route("/api/meetingservice/getmeetingdata", r -> meetingData(s, data, r));
        s.route("/api/meetingservice/getsdkdata", r -> sdkCredentials(s, data, r));
    }

    /** The meeting of ?activityId=; the presenter's user id and tokens go to the host (?isHost=true) alone. */
    private static StubServer.Reply meetingData(StubServer s, JsonObject data, StubServer.Req r) {
        if (!s.authorized(r)) return StubServer.Reply.json(401, "{\"error\":\"invalid_token\"}");
        JsonObject m = data.getAsJsonObject("activities").getAsJsonObject(String.valueOf(r.param("activityId")));
        if (m == null) return StubServer.Reply.json(404, "{\"error\":\"no meeting for this activity\"}");
        JsonObject out = m.deepCopy();
        if (!Boolean.parseBoolean(r.param("isHost"))) out.remove("Presenter");
        return StubServer.Reply.json(200, out);
    }

    /** SDK credentials of ?meetingProviderType=: a JWT signed with the secret plus the domain when the data names a domain, else key and secret. */
    private static StubServer.Reply sdkCredentials(StubServer s, JsonObject data, StubServer.Req r) throws Exception {
        if (!s.authorized(r)) return StubServer.Reply.json(401, "{\"error\":\"invalid_token\"}");
        JsonObject c = data.getAsJsonObject("sdk").getAsJsonObject(String.valueOf(r.param("meetingProviderType")));
        if (c == null) return StubServer.Reply.json(404, "{\"error\":\"unknown meeting provider\"}");
        String key = c.get("key").getAsString(), secret = c.get("secret").getAsString();
        JsonObject out = new JsonObject();
        if (c.has("domain")) {
            out.addProperty("JwtSdkToken", jwt(key, secret, c.get("tokenSeconds").getAsLong()));
            out.addProperty("ZoomDomain", c.get("domain").getAsString());
        } else {
            out.addProperty("ZoomSdkKey", key);
            out.addProperty("ZoomSdkSecret", secret);
        }
        return StubServer.Reply.json(200, out);
    }

    /** An HS256 JWT for the SDK key, signed with its secret. */
    private static String jwt(String key, String secret, long seconds) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty("appKey", key);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + seconds);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String body = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return body + "." + b64.encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    }
}
