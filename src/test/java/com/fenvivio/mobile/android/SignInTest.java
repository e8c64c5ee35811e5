/*
 * Runs the sign-in flows end to end against the local test server: the launcher's splash,
 * user-type selection, password login, sign-in from a link hash, the WebViewActivity session, and
 * the hidden preferences and debug screens. setUp stores a messaging token and a location check
 * dated today, so onboarding is not due and sign-in routes straight on. Screens are chained by
 * start(), which builds whatever activity an intent names, and next(), which takes the next
 * started intent from AppStart and checks its class. request() and loadedUrl() show what reached
 * the server and what the WebView loaded.
 */
package com.fenvivio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import apphost.AppStart;
import stubserver.StubServer;

/** Jobs 1-5 and 14: splash, user-type selection, login, hash login, WebView session, hidden screens. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * WEB is the base the app's pages and links are expected to use. SESSION is a 36-character
     * value the server accepts as a valid session cookie.
     */
    private static final String WEB = "http://localhost:8642", SESSION = "c0ffee00-aaaa-4bbb-8ccc-000000000001";
    /**
     * serverDownShowsRetryToastAndTapRetries stops this server and starts a new one in this field,
     * so tearDown stops whichever is current.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AppStart.startFirebase();
        // What Android would have given: an FCM token, and location onboarding already seen today.
        prefs().edit().putString("GCMToken", "fcm-token").putInt("howManyTimesChecked", 1)
                .putString("lastChecked", new SimpleDateFormat(DataUtils.DATE_PATTERN).format(new Date())).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The same preferences file the app reads; mode 0 is MODE_PRIVATE.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("STAppData", 0);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) throws Exception {
        // Loads the class the intent names and builds it with that intent, so any screen handed on
        // by next() can be brought up. The unchecked cast lets callers assign the result to the
        // type they expect, and a mismatch fails at that assignment.
        return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static IntroActivity launcher() throws Exception {
        // The cast to IntroActivity fails if the launch intent names another screen.
        return start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    private static Intent next(Class<?> expected) throws Exception {
        // 15000 is far longer than the 2000 used where a test expects nothing to start, leaving
        // time for server replies before the screen starts.
        Intent intent = AppStart.nextStarted(15000);
        assertNotNull("no screen started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static boolean waitForToast(String text) throws Exception {
        // Checks up to 100 times, 100 ms apart, running the main looper after each sleep so toasts
        // posted from background replies get shown. That is about 10 s at most, and a final check
        // gives the result.
        for (int i = 0; i < 100 && !ShadowToast.showedToast(text); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.showedToast(text);
    }

    private static String loadedUrl() {
        // Read through WebViewActivity's static webView field rather than through an activity
        // instance.
        return shadowOf(WebViewActivity.webView).getLastLoadedUrl();
    }

    private static LoginScreenActivity login(String username, String password) throws Exception {
        // Fills both fields on a new login screen and taps login. The screen is returned so tests
        // can check the empty-field flags, and any screen it leads to is read with next().
        LoginScreenActivity login = Robolectric.buildActivity(LoginScreenActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_username)).setText(username);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    private StubServer.Req request(String path) {
        // The first recorded request with exactly this path, or null when none was made.
        for (StubServer.Req r : server.requests) if (r.path.equals(path)) return r;
        return null;
    }

    @Test
    public void newUserGoesToSelectionThenLogin() throws Exception {
        // With no stored cookie, the splash routes to selection, and "yes" leads to login.
        launcher();
        UserTypeSelectionActivity selection = start(next(UserTypeSelectionActivity.class));
        selection.findViewById(R.id.login_selection_yes).performClick();
        next(LoginScreenActivity.class);
    }

    @Test
    public void tapDuringTheSplashStartsNoSecondRun() throws Exception {
        // A tap during the splash must start no second run: one selection screen, then nothing
        // more within 2 s.
        launcher().findViewById(R.id.intro).performClick();
        next(UserTypeSelectionActivity.class);
        assertNull(AppStart.nextStarted(2000));
    }

    /** A reply cut off part way through its body is an error, not a short success. */
    @Test
    public void replyCutOffMidBodyIsAnError() throws Exception {
        // A one-connection server on a free loopback port. Its thread reads the request once and
        // writes a chunked 200 reply. The reply's first chunk announces hex 40, which is 64 bytes,
        // but carries only 11 before the socket closes.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = socket.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n40\r\n{\"error\":0,".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            // HttpRequest must report one error with an empty response instead of returning the
            // partial body.
            ServerReturnData data = NetworkUtils.HttpRequest("http://127.0.0.1:" + socket.getLocalPort() + "/", "GET", null, null, null);
            assertEquals(1, data.getErrors());
            assertEquals("", data.getServerResponse());
        }
    }

    @Test
    public void selectionTermsAndPrivacyLinksOpenOutside() throws Exception {
        UserTypeSelectionActivity selection = Robolectric.buildActivity(UserTypeSelectionActivity.class).setup().get();
        TextView text = selection.findViewById(R.id.acknowledgements_text_view);
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // There are exactly two links, and each click must open the page matching its words.
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            link.onClick(text);
            String words = spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString();
            Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(words, WEB + (words.equals("Terms of Service") ? "/legal/terms" : "/legal/privacy"), view.getDataString());
            // The words must also be one of the two labels, since any other label would still pass
            // the privacy-URL check.
            assertTrue(words, words.equals("Terms of Service") || words.equals("Privacy Statement"));
        }
    }

    @Test
    public void goodLoginOpensWebRootWithCookieForBothOrigins() throws Exception {
        // Spaces around the username are trimmed before sending, and the password is sent as
        // typed.
        login(" agent.smith ", "Sh0wings!");
        start(next(WebViewActivity.class));
        StubServer.Req sent = request("/mobile/login/android");
        assertEquals("agent.smith", sent.form.get("username"));
        assertEquals("Sh0wings!", sent.form.get("password"));
        String cookie = prefs().getString("mobileCookieValue", "");
        // A fresh login stores a 36-character session cookie and the server's code base version,
        // then loads the web root with clearCache=true.
        assertEquals(36, cookie.length());
        assertEquals("2026.12.1", prefs().getString("codeBaseVersion", ""));
        assertEquals(WEB + "/?clearCache=true", loadedUrl());
        // The same cookie must be set for the web origin and for the link origin on the next port.
        assertTrue(CookieManager.getInstance().getCookie(WEB).contains("FvMobileAuth=" + cookie));
        assertTrue(CookieManager.getInstance().getCookie("http://localhost:8643").contains("FvMobileAuth=" + cookie));
    }

    @Test
    public void wrongPasswordShowsServerText() throws Exception {
        login("agent.smith", "nope");
        // The toast shows the server's own text, no screen starts and no cookie is stored.
        assertTrue(waitForToast("Incorrect username or password."));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("", prefs().getString("mobileCookieValue", ""));
    }

    @Test
    public void emptyUsernameIsFlagged() throws Exception {
        // A username of spaces counts as empty once trimmed: only its flag shows and no login
        // request is sent.
        LoginScreenActivity login = login("  ", "Sh0wings!");
        assertEquals(View.VISIBLE, login.findViewById(R.id.img_flag_empty_un).getVisibility());
        assertTrue(login.findViewById(R.id.img_flag_empty_pw).getVisibility() != View.VISIBLE);
        assertNull(request("/mobile/login/android"));
    }

    @Test
    public void userWhoMustAcceptTermsGetsTermsPage() throws Exception {
        // This user's login reply sends the web view to the terms page instead of the root.
        login("new.agent", "Welcome1");
        start(next(WebViewActivity.class));
        assertTrue(loadedUrl(), loadedUrl().startsWith(WEB + "/account/agreetoterms"));
    }

    @Test
    public void storedValidCookieOpensWebView() throws Exception {
        // With a stored cookie, the splash first verifies it with the server, sent as the
        // FvMobileAuth cookie, then opens the web view with it set.
        prefs().edit().putString("mobileCookieValue", SESSION).commit();
        launcher();
        start(next(WebViewActivity.class));
        assertEquals(SESSION, request("/mobile/login/authenticationverification").cookies.get("FvMobileAuth"));
        assertTrue(CookieManager.getInstance().getCookie(WEB).contains("FvMobileAuth=" + SESSION));
    }

    @Test
    public void storedCookieOfUserWhoMustAcceptTermsOpensTermsPage() throws Exception {
        prefs().edit().putString("mobileCookieValue", "c0ffee00-aaaa-4bbb-8ccc-000000000002").commit();
        launcher();
        start(next(WebViewActivity.class));
        assertTrue(loadedUrl(), loadedUrl().startsWith(WEB + "/account/agreetoterms"));
    }

    @Test
    public void offlineWithStoredCookieGoesStraightToWebView() throws Exception {
        prefs().edit().putString("mobileCookieValue", SESSION).commit();
        // No active network: the splash skips verification and opens the web view on the stored
        // cookie.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // geofences wait for the network
        launcher();
        next(WebViewActivity.class);
        assertNull(request("/mobile/login/authenticationverification"));
    }

    @Test
    public void storedInvalidCookieReturnsToLogin() throws Exception {
        // With displaySelectionScreen false, a rejected cookie leads back to login rather than
        // selection, and the stored cookie is emptied.
        prefs().edit().putString("mobileCookieValue", "expired").putBoolean("displaySelectionScreen", false).commit();
        launcher();
        next(LoginScreenActivity.class);
        assertEquals("", prefs().getString("mobileCookieValue", null));
    }

    @Test
    public void serverDownShowsRetryToastAndTapRetries() throws Exception {
        prefs().edit().putString("mobileCookieValue", SESSION).commit();
        // With the server down, the splash shows a retry toast and starts nothing.
        server.stop();
        IntroActivity intro = launcher();
        assertTrue(waitForToast("Tap the screen to retry."));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Started again and kept in the field, so tearDown stops this one; the tap then retries
        // and reaches the web view.
        server = StubServer.start();
        intro.findViewById(R.id.intro).performClick();
        next(WebViewActivity.class);
    }

    @Test
    public void hashDeepLinkOpensWebView() throws Exception {
        // Resolved through the manifest's intent filters, which must pick LoginFromHashActivity
        // for a browsable view of this path.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8643/link/stl7f3a9c21e4b8"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(LoginFromHashActivity.class.getName(), handler.activityInfo.name);
        // setClassName makes the intent explicit, so start() can build that class.
        start(link.setClassName(handler.activityInfo.packageName, handler.activityInfo.name));
        start(next(WebViewActivity.class));
        // The hash is the link's last path segment, sent as the form field Hash.
        assertEquals("stl7f3a9c21e4b8", request("/mobile/loginfromhash/android").form.get("Hash"));
        assertEquals(36, prefs().getString("mobileCookieValue", "").length());
        assertEquals(WEB + "/?clearCache=true", loadedUrl());
    }

    @Test
    public void unknownHashShowsServerText() throws Exception {
        // An explicit intent to the hash screen, with a hash the server does not know.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8643/link/stl00000000000")).setClass(RuntimeEnvironment.getApplication(), LoginFromHashActivity.class));
        assertTrue(waitForToast("This sign-in link is not valid."));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void logoutUrlReturnsToSignIn() throws Exception {
        prefs().edit().putString("mobileCookieValue", SESSION).commit();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // The client takes the back-to-native URL itself, returns to selection, clears the cookie
        // and finishes the web view.
        assertTrue(shadowOf(WebViewActivity.webView).getWebViewClient().shouldOverrideUrlLoading(WebViewActivity.webView, WEB + "/mobile/backtonative"));
        next(UserTypeSelectionActivity.class);
        assertEquals("", prefs().getString("mobileCookieValue", null));
        assertTrue(web.isFinishing());
    }

    @Test
    public void pageThatNeverLoadsOffersRetry() throws Exception {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // 61 s of main-looper time without a page load shows retry and hides the web view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, web.findViewById(R.id.webview_retry_btn).getVisibility());
        assertEquals(View.GONE, WebViewActivity.webView.getVisibility());
        shadowOf(WebViewActivity.webView).performSuccessfulPageLoadClientCallbacks(); // the page loads this time
        // Retry reloads the web root; with the load now reported as successful, retry hides and
        // the web view shows again.
        web.findViewById(R.id.webview_retry_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(WEB, loadedUrl());
        assertEquals(View.GONE, web.findViewById(R.id.webview_retry_btn).getVisibility());
        assertEquals(View.VISIBLE, WebViewActivity.webView.getVisibility());
    }

    @Test
    public void backKeyGoesBackAPageThenLeavesAtTheRoot() throws Exception {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("goToHelp", true)).setup().get();
        shadowOf(WebViewActivity.webView).setCanGoBack(true); // the page has history
        // With history, back goes back one page and keeps the activity; once the root is loaded,
        // back finishes it.
        web.onBackPressed();
        assertEquals(1, shadowOf(WebViewActivity.webView).getGoBackInvocations());
        assertFalse(web.isFinishing());
        WebViewActivity.webView.loadUrl(WEB + "/");
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void telLinkGoesOutsideTheWebView() throws Exception {
        Robolectric.buildActivity(WebViewActivity.class).setup();
        // tel: links are taken out of the WebView for an outside app; with none installed here, a
        // toast asks for one.
        assertTrue(shadowOf(WebViewActivity.webView).getWebViewClient().shouldOverrideUrlLoading(WebViewActivity.webView, "tel:5550100"));
        assertTrue(ShadowToast.showedToast("Please install appropriate application."));
    }

    @Test
    public void goToExtrasChooseTheirPages() throws Exception {
        // links and pages are parallel arrays: each tap must load the page at the same index.
        int[] links = {R.id.btn_forgot, R.id.btn_register, R.id.btn_help, R.id.btn_seller};
        String[] pages = {"/account/forgot", "/login/register", "/login/help", "/login/register/seller"};
        LoginScreenActivity login = Robolectric.buildActivity(LoginScreenActivity.class).setup().get();
        for (int i = 0; i < links.length; i++) {
            login.findViewById(links[i]).performClick();
            start(next(WebViewActivity.class));
            assertEquals(WEB + pages[i], loadedUrl());
        }
        UserTypeSelectionActivity selection = Robolectric.buildActivity(UserTypeSelectionActivity.class).setup().get();
        // "No" on selection leads to agent registration.
        selection.findViewById(R.id.login_selection_no).performClick();
        start(next(WebViewActivity.class));
        assertEquals(WEB + "/login/register/agent", loadedUrl());
    }

    @Test
    public void hiddenTapsOpenPreferencesAndDebugInfo() throws Exception {
        prefs().edit().putString("username", "agent.smith").commit();
        LoginScreenActivity login = Robolectric.buildActivity(LoginScreenActivity.class).setup().get();
        // Ten taps on left_pipe open preferences; the same login screen then takes fifty taps on
        // st_logo to open debug info.
        for (int i = 0; i < 10; i++) login.findViewById(R.id.left_pipe).performClick();
        PreferencesActivity preferences = start(next(PreferencesActivity.class));
        ListPreference ringtone = (ListPreference) preferences.findPreference("ringtone_prefs");
        assertEquals("Notification sound", ringtone.getTitle().toString());
        // Setting the value shows its entry label as the summary, and the debug screen later lists
        // the stored value.
        ringtone.setValue("VIBRATE_ONLY");
        assertEquals("Vibrate only", ringtone.getSummary().toString());
        for (int i = 0; i < 50; i++) login.findViewById(R.id.st_logo).performClick();
        DebugInfoActivity debug = start(next(DebugInfoActivity.class));
        assertEquals("ST_DOMAIN: localhost", ((TextView) debug.findViewById(R.id.textView02)).getText().toString());
        assertEquals("username: agent.smith", ((TextView) debug.findViewById(R.id.textView17)).getText().toString());
        assertEquals("ringtone_prefs: VIBRATE_ONLY", ((TextView) debug.findViewById(R.id.textView18)).getText().toString());
    }
}
