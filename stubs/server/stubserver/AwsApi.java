/*
 * Stand-in for the AWS cloud of the voice assistant (unreachable here): Cognito identities and credentials,
 * the Lex runtime (PostContent, a scripted dialog per bot from stubs/server/lex.json) and Polly voices and speech.
 */
package stubserver;

import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.handlers.RequestHandler2;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AwsApi {
    private final StubServer server;
    private final JsonObject data;
    private final Set<String> identities = ConcurrentHashMap.newKeySet();
    /** Access key id -> session token, as handed out by GetCredentialsForIdentity. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private AwsApi(StubServer server, JsonObject data) {
        this.server = server;
        this.data = data;
    }

    static void register(StubServer s) throws java.io.IOException {
        AwsApi api = new AwsApi(s, StubServer.load("lex.json"));
        s.route("/aws/cognito-identity/", api::cognito);
        s.route("/aws/polly/v1/voices", api::voices);
        s.route("/aws/polly/v1/speech", api::speech);
    }

    /**
     * The AWS SDK's request handler hook (named in the test class path's com/amazonaws/services/{polly,cognitoidentity}/
     * request.handler2s): sends the SDK's calls to *.amazonaws.com to this server, under /aws/{service}.
     */
    public static class ToLocal extends RequestHandler2 {
        @Override
        public void beforeRequest(Request<?> request) {
            String host = request.getEndpoint().getHost();
            if (host.endsWith(".amazonaws.com")) {
                request.setEndpoint(URI.create("http://localhost:" + StubServer.PORT + "/aws/" + host.substring(0, host.indexOf('.'))));
            }
        }

        @Override
        public void afterResponse(Request<?> request, Response<?> response) { }

        @Override
        public void afterError(Request<?> request, Response<?> response, Exception e) { }
    }

    /** Cognito identity (JSON protocol, action in X-Amz-Target): GetId and GetCredentialsForIdentity. */
    private StubServer.Reply cognito(StubServer.Req r) {
        JsonObject in = JsonParser.parseString(r.body).getAsJsonObject();
        String target = String.valueOf(r.header("X-Amz-Target"));
        JsonObject out = new JsonObject();
        if (target.endsWith(".GetId")) {
            String pool = in.get("IdentityPoolId").getAsString();
            if (!contains(data.getAsJsonArray("identityPools"), pool)) {
                return error(400, "ResourceNotFoundException", "IdentityPool '" + pool + "' not found.");
            }
            String id = pool.substring(0, pool.indexOf(':')) + ":" + UUID.randomUUID();
            identities.add(id);
            // Lex answers only identities given out here, on their own PostContent path.
            for (Map.Entry<String, JsonElement> bot : data.getAsJsonObject("bots").entrySet()) {
                for (JsonElement alias : bot.getValue().getAsJsonObject().getAsJsonArray("aliases")) {
                    String bn = bot.getKey(), an = alias.getAsString();
                    server.route("/bot/" + bn + "/alias/" + an + "/user/" + id + "/content", q -> postContent(q, bn));
                }
            }
            out.addProperty("IdentityId", id);
        } else if (target.endsWith(".GetCredentialsForIdentity")) {
            String id = in.get("IdentityId").getAsString();
            if (!identities.contains(id)) {
                return error(400, "ResourceNotFoundException", "Identity '" + id + "' not found.");
            }
            String key = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
            String token = UUID.randomUUID().toString();
            sessions.put(key, token);
            JsonObject creds = new JsonObject();
            creds.addProperty("AccessKeyId", key);
            creds.addProperty("SecretKey", UUID.randomUUID().toString());
            creds.addProperty("SessionToken", token);
            creds.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
            out.addProperty("IdentityId", id);
            out.add("Credentials", creds);
        } else {
            return error(400, "UnknownOperationException", target);
        }
        return new StubServer.Reply(200, out.toString(), "application/x-amz-json-1.1");
    }

    /** Polly DescribeVoices, filtered by LanguageCode and Engine. */
    private StubServer.Reply voices(StubServer.Req r) {
        if (!signed(r)) {
            return error(403, "UnrecognizedClientException", "The security token included in the request is invalid.");
        }
        JsonArray voices = new JsonArray();
        for (JsonElement v : data.getAsJsonArray("voices")) {
            JsonObject voice = v.getAsJsonObject();
            String lang = r.param("LanguageCode"), engine = r.param("Engine");
            if ((lang == null || lang.equals(voice.get("LanguageCode").getAsString()))
                    && (engine == null || contains(voice.getAsJsonArray("SupportedEngines"), engine))) {
                voices.add(voice);
            }
        }
        JsonObject out = new JsonObject();
        out.add("Voices", voices);
        return StubServer.Reply.json(200, out);
    }

    /** Polly SynthesizeSpeech, as a JSON POST or a presigned GET: MP3 as long as the text takes to say. */
    private StubServer.Reply speech(StubServer.Req r) {
        if (!signed(r)) {
            return error(403, "UnrecognizedClientException", "The security token included in the request is invalid.");
        }
        JsonObject in = "POST".equals(r.method) ? JsonParser.parseString(r.body).getAsJsonObject() : new JsonObject();
        String text = in.has("Text") ? in.get("Text").getAsString() : r.param("Text");
        String voice = in.has("VoiceId") ? in.get("VoiceId").getAsString() : r.param("VoiceId");
        boolean known = false;
        for (JsonElement v : data.getAsJsonArray("voices")) {
            known |= v.getAsJsonObject().get("Id").getAsString().equals(voice);
        }
        if (!known || text == null || text.isEmpty()) {
            return error(400, "ValidationException", "Text and a known VoiceId are required.");
        }
        // Polly requires an OutputFormat and answers in that format, but this stub ignores
        // OutputFormat and always returns MP3.
        return new StubServer.Reply(200, mp3(text), "audio/mpeg");
    }

    /**
     * Lex runtime PostContent. The bot does not understand speech: the turn number kept in the session
     * attributes picks the step of the bot's script; the slot asked for on the step before is filled.
     */
    private StubServer.Reply postContent(StubServer.Req r, String botName) {
        if (!signed(r)) {
            return error(403, "UnrecognizedClientException", "The security token included in the request is invalid.");
        }
        String type = String.valueOf(r.header("Content-Type"));
        if (!type.startsWith("audio/l16") && !type.startsWith("text/plain") || r.bytes.length == 0) {
            return error(400, "BadRequestException", "Expected audio/l16 or text/plain input.");
        }
        String attributesHeader = r.header("x-amz-lex-session-attributes");
        JsonObject attributes = attributesHeader == null ? new JsonObject()
                : JsonParser.parseString(new String(Base64.getDecoder().decode(attributesHeader), StandardCharsets.UTF_8)).getAsJsonObject();
        int turn = attributes.has("turn") ? attributes.get("turn").getAsInt() : 0;
        JsonArray script = data.getAsJsonObject("bots").getAsJsonObject(botName).getAsJsonArray("turns");
        JsonObject slots = attributes.has("slots") ? JsonParser.parseString(attributes.get("slots").getAsString()).getAsJsonObject() : new JsonObject();
        if (turn > 0 && turn <= script.size() && script.get(turn - 1).getAsJsonObject().has("slotToElicit")) {
            JsonObject asked = script.get(turn - 1).getAsJsonObject();
            slots.addProperty(asked.get("slotToElicit").getAsString(), asked.get("heard").getAsString());
        }
        JsonObject step = turn < script.size() ? script.get(turn).getAsJsonObject() : data.getAsJsonObject("failed");
        String message = step.has("message") ? step.get("message").getAsString() : null;
        // The turn and slots keys are the stub's own state, added to the session attributes it
        // returns, so the script only advances when the client sends those attributes back; Lex
        // keeps dialog state on its own side.
        attributes.addProperty("turn", turn + 1);
        attributes.addProperty("slots", slots.toString());

        // Lex puts the recognized words in x-amz-lex-input-transcript, but this stub puts only a
        // length at 32 bytes per millisecond, so 32000 input bytes give "(1000 ms of speech)", and
        // it does this for text/plain input too.
        StubServer.Reply reply = new StubServer.Reply(200, message == null ? new byte[0] : mp3(message), "audio/mpeg")
                .header("x-amz-lex-dialog-state", step.get("dialogState").getAsString())
                .header("x-amz-lex-intent-name", step.get("intent").getAsString())
                .header("x-amz-lex-input-transcript", "(" + r.bytes.length / 32 + " ms of speech)")
                .header("x-amz-lex-slots", b64(slots.toString()))
                .header("x-amz-lex-session-attributes", b64(attributes.toString()));
        if (message != null) {
            reply.header("x-amz-lex-message", message);
        }
        if (step.has("slotToElicit")) {
            reply.header("x-amz-lex-slot-to-elicit", step.get("slotToElicit").getAsString());
        }
        return reply;
    }

    /** A SigV4 Authorization with an access key given out here, and its session token. */
    private boolean signed(StubServer.Req r) {
        String auth = r.header("Authorization");
        String token = r.header("X-Amz-Security-Token");
        String credential = r.param("X-Amz-Credential");
        if (auth != null && auth.startsWith("AWS4-HMAC-SHA256 Credential=")) {
            credential = auth.substring(28);
        }
        if (token == null) {
            token = r.param("X-Amz-Security-Token");
        }
        // Real AWS checks the SigV4 signature against the secret key, but this stub never computes
        // it: it accepts any request whose access key id (the Credential text up to the first '/')
        // was handed out by GetCredentialsForIdentity, with that key's session token sent in the
        // header or, for presigned URLs, in the query.
        return credential != null && token != null && token.equals(sessions.get(credential.substring(0, credential.indexOf('/'))));
    }

    /** Silent MPEG-1 layer III (128 kbit/s, 44.1 kHz, mono) frames, about 60 ms per character of the text. */
    static byte[] mp3(String text) {
        int frames = Math.max(1, text.length() * 60 / 26);
        byte[] out = new byte[frames * 417];
        for (int f = 0; f < frames; f++) {
            out[f * 417] = (byte) 0xFF;
            out[f * 417 + 1] = (byte) 0xFB;
            out[f * 417 + 2] = (byte) 0x90;
            out[f * 417 + 3] = (byte) 0xC4;
        }
        return out;
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static StubServer.Reply error(int status, String type, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("__type", type);
        o.addProperty("message", message);
        return new StubServer.Reply(status, o.toString(), "application/x-amz-json-1.1").header("x-amzn-ErrorType", type);
    }
}
