/*
 * Stand-in for the app's own back end, sign-in part: cookie validation, login, login from a link's
 * hash, and the web pages the WebView opens; from stubs/server/app.json (accounts, hashes, sessions, pages).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AppApi {
    public static final String COOKIE = "FvMobileAuth";
    private final JsonObject data;
    /** Session cookie value -> username. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private AppApi(JsonObject data) {
        this.data = data;
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("sessions").entrySet()) sessions.put(e.getKey(), e.getValue().getAsString());
    }

    static void register(StubServer s) throws IOException {
        AppApi a = new AppApi(StubServer.load("app.json"));
        s.route("/mobile/login/authenticationverification", a::verify);
        s.route("/mobile/login/android", a::login);
        s.route("/mobile/loginfromhash/android", a::loginFromHash);
        for (String page : a.data.getAsJsonObject("pages").keySet()) {
            s.route(page, a::page);
            s.route(page.replaceAll("/?$", "/"), a::page); // the app adds "/?clearCache=true" after a page's path
        }
    }

    private JsonObject account(String username) {
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("username").getAsString().equalsIgnoreCase(username)) return a;
        }
        return null;
    }

    private static boolean mustAcceptTerms(JsonObject account) {
        return account.has("mustAcceptTerms") && account.get("mustAcceptTerms").getAsBoolean();
    }

    /** The account of the request's session cookie, or null. */
    private JsonObject sessionAccount(StubServer.Req r) {
        String user = r.cookies.get(COOKIE) == null ? null : sessions.get(r.cookies.get(COOKIE));
        return user == null ? null : account(user);
    }

    /** Checks the stored cookie: valid, license (terms to accept) or invalid. */
    private StubServer.Reply verify(StubServer.Req r) {
        JsonObject account = sessionAccount(r), o = new JsonObject();
        o.addProperty("error", 0);
        o.addProperty("validation", account == null ? "invalid" : mustAcceptTerms(account) ? "license" : "valid");
        o.addProperty("codeVersion", data.get("codeVersion").getAsString());
        return StubServer.Reply.json(200, o);
    }

    private StubServer.Reply login(StubServer.Req r) {
        JsonObject account = account(String.valueOf(r.param("username")));
        if (account == null || !account.get("password").getAsString().equals(r.param("password"))) {
            return StubServer.Reply.text(403, "Incorrect username or password.");
        }
        return signIn(account);
    }

    private StubServer.Reply loginFromHash(StubServer.Req r) {
        String user = r.param("Hash") == null ? null : data.getAsJsonObject("hashes").has(r.param("Hash"))
                ? data.getAsJsonObject("hashes").get(r.param("Hash")).getAsString() : null;
        JsonObject account = user == null ? null : account(user);
        return account == null ? StubServer.Reply.text(403, "This sign-in link is not valid.") : signIn(account);
    }

    /** A new session: the cookie in Set-Cookie, the code version in the body; 402 while terms wait to be accepted. */
    private StubServer.Reply signIn(JsonObject account) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, account.get("username").getAsString());
        JsonObject o = new JsonObject();
        o.addProperty("codeVersion", data.get("codeVersion").getAsString());
        return StubServer.Reply.json(mustAcceptTerms(account) ? 402 : 200, o).header("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly");
    }

    /** A plain web page, naming the signed-in user when the session cookie is valid. */
    private StubServer.Reply page(StubServer.Req r) {
        JsonObject account = sessionAccount(r);
        String title = data.getAsJsonObject("pages").get(r.path.toLowerCase().replaceAll("(.)/$", "$1")).getAsString();
        String who = account == null ? "Not signed in" : "Signed in as " + account.get("name").getAsString();
        return new StubServer.Reply(200, "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + who + "</p></body></html>", "text/html");
    }
}
