/*
 * Hosts the app's web interface in a single WebView and bridges it to native device features.
 * onCreate sets up the chrome and page clients, registers the JavaScript interface objects that
 * page scripts call by name, and then calls openUrl. openUrl restores the session cookie and picks
 * the start URL from the launching intent, from stored flags or from the configured root. Native
 * state flows back to the page through sendDeviceStatusUpdate, which runs a javascript: call on
 * the shared static webView. Permission, Bluetooth, location-settings and file-chooser requests
 * leave through requestPermissions or startActivityForResult and return through
 * onRequestPermissionsResult or onActivityResult, routed by the request-code constants.
 */
package com.fenvivio.mobile.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenvivio.mobile.android.LockDevices.LockDevices;
import com.fenvivio.mobile.android.MeetingServices.MeetingDispatcher;
import com.fenvivio.mobile.android.lex.LexWebViewInterface;

import java.lang.annotation.Retention;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import static java.lang.annotation.RetentionPolicy.SOURCE;

/**
 * The inner interface classes are non-static, so each one can reach the activity's fields (toast,
 * vibrator, latch, location) and call its methods, such as startActivityForResult and finish.
 */
public class WebViewActivity extends Activity {
    /**
     * Holds the activity itself, so anonymous clients and inner classes can pass it wherever a
     * Context is needed without writing WebViewActivity.this.
     */
    private final Context context = this;
    /**
     * Public and static so the static sendDeviceStatusUpdate helpers can reach it without an
     * instance; it is assigned in onCreate, so those helpers need onCreate to have run first.
     */
    public static WebView webView;
    /**
     * The request codes are distinct so result callbacks can tell which bridge call a result
     * answers. JS_LOCATION_REQUEST is the permission dialog and JS_LOCATION_SERVICES_REQUEST is
     * the settings-resolution dialog. JS_BLUETOOTH_REQUEST is the enable-Bluetooth prompt.
     * JS_AUDIO_RECORD_REQUEST covers both the microphone permission dialog and the app-settings
     * screen.
     */
    private static final int JS_LOCATION_REQUEST = 1;
    private static final int JS_LOCATION_SERVICES_REQUEST = 2;
    private static final int JS_BLUETOOTH_REQUEST = 3;
    private static final int JS_AUDIO_RECORD_REQUEST = 4;
    /**
     * Created in setLocationServicesAndGetLocation and reset to null by stopLocationUpdates;
     * startLocationUpdates treats null as the cue to rebuild the whole location setup.
     */
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * The most recent reading from either the last-location query or the periodic updates; it
     * stays null until one arrives, and getLocation then returns an empty JSON object.
     */
    private Location location;
    private LocationCallback locationCallback;
    /**
     * Handler and runnable for the default-URL retry loop built in openUrl; appLoadedEvent removes
     * the runnable's pending posts once the page reports it is ready.
     */
    private Handler webViewHandler;
    private Runnable webViewRunnable;
    /**
     * A fresh receiver is created and registered on each onResume and unregistered in onPause.
     */
    private SystemBroadcastReceiver broadcastReceiver;
    /**
     * Fetched lazily by either VibrationInterface's constructor or openLock, whichever runs first.
     */
    private Vibrator vibrator;
    /**
     * Built once in onCreate from the protocol, domain and port strings, with the cache-clearing
     * suffix added if clearCache was set at that moment.
     */
    private String defaultAppRootUrl;
    /**
     * Update settings shared by startLocationUpdates and displayLocationSettingsRequest; assigned
     * in setLocationServicesAndGetLocation.
     */
    private LocationRequest locationRequest;
    private ImageView webViewIntro;
    private ProgressBar webViewProgressBar;
    private ImageButton webViewRetryBtn;
    /**
     * Set by appLoadedEvent; until it is set, onResume does not push the full device status to the
     * page.
     */
    private boolean isAppLoaded;
    private FirebaseAnalytics firebaseAnalytics;
    private LexWebViewInterface lexWebViewInterface;
    /**
     * Every toast shown from this class first cancels this one and then replaces it, so at most
     * one of these messages is on screen at a time.
     */
    private Toast toast;
    /**
     * This code only needs to differ from the other request codes; 100 stays clear of 1 through 4.
     */
    public final static int REQUEST_SELECT_FILE = 100;
    /**
     * Callback for the file chooser that is currently open; it is answered once, either in
     * onActivityResult or when a newer chooser replaces it.
     */
    public ValueCallback<Uri[]> uploadMessage;

    /**
     * A bridge thread blocks on this latch in runCountDown, and permission, settings and
     * last-location callbacks count it down. Each wait creates a new latch, so only the latest
     * waiter can be released.
     */
    private CountDownLatch latch;


    /**
     * Finishes every client, setting and interface before calling openUrl, so nothing is missing
     * when the first load starts. The clearCache value read here only shapes defaultAppRootUrl;
     * openUrl reads the flag again and resets it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);

        // Set screen color
        Window window = getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.st_blue));

        // Placeholder so the first toast.cancel() in any handler never runs on null.
        toast = new Toast(this);

        webView = findViewById(R.id.webview);
        webViewIntro = findViewById(R.id.webview_intro);
        webViewProgressBar = findViewById(R.id.webview_progress_bar);
        webViewRetryBtn = findViewById(R.id.webview_retry_btn);

        // Every preference read and write in this class uses the STAppData store; the keys used
        // include DeviceId, mobileCookieValue, clearCache, goToTerms and displaySelectionScreen.
        SharedPreferences appSettings = getSharedPreferences("STAppData", MODE_PRIVATE);
        boolean clearCache = appSettings.getBoolean("clearCache", false);

        // The root URL is the protocol, domain and port strings joined in that order;
        // ST_MOBILE_HOME_CLEAR_CACHE is appended only when clearCache is true.
        defaultAppRootUrl = getString(R.string.ST_PROTOCOL) + getString(R.string.ST_DOMAIN)
                + (getString(R.string.ST_PORT)) + (clearCache ? getString(R.string.ST_MOBILE_HOME_CLEAR_CACHE) : "");

        lexWebViewInterface = new LexWebViewInterface(this);

        // The retry button re-runs openUrl. When the intent carries no URL, this starts a new
        // retry loop with its count back at zero.
        webViewRetryBtn.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        openUrl();
                    }
                }
        );

        // Replaces WebView's built-in alert with an app dialog and supplies a file chooser;
        // without onShowFileChooser, page file inputs would get no picker.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                // Because the dialog cannot be cancelled, result.confirm() is always reached,
                // which releases the page's blocked alert() call. Returning true tells WebView the
                // app is handling the alert itself.
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("ShowingTime")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create();

                dialog.show();

                return true;
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // A previous chooser callback that is still pending is answered with null first,
                // because WebView expects each callback to be answered once.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                // Starts from WebView's own chooser intent, then forces ACTION_GET_CONTENT and
                // passes the page's accept types as EXTRA_MIME_TYPES.
                Intent intent = fileChooserParams.createIntent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.putExtra(Intent.EXTRA_MIME_TYPES,
                        fileChooserParams.getAcceptTypes());

                // If starting the chooser fails, the callback is dropped and false tells WebView
                // that no chooser opened.
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);

                    uploadMessage = null;
                    return false;
                }
                return true;
            }
        });

        // Decides which navigations leave the WebView, hands login pages back to the native
        // screens, and reports load errors.
        webView.setWebViewClient(new WebViewClient() {
            // Branches are tested in order and the first match wins. Returning true cancels the
            // WebView load after the URL has been handed elsewhere; falling through to super lets
            // WebView load it. The maps test must come before the broader "google" test, which
            // would also match maps.google.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is logged to analytics with the stored DeviceId, or with an
                // empty string when none is stored.
                SharedPreferences appSettings = getSharedPreferences("STAppData", MODE_PRIVATE);
                String firebaseAppInstanceId = appSettings.getString("DeviceId", "");

                // log every url load request
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, firebaseAppInstanceId);
                bundle.putString(FirebaseAnalytics.Param.VALUE, url);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "url");
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent("UrlLoading", bundle);
                }

                // OpenURL links carry their target after the path= marker. lastIndexOf plus 13,
                // the length of "OpenURL?path=", skips past the marker. For a URL ending in
                // OpenURL?path=geo:0,0 the target is geo:0,0; if the target itself contains the
                // marker, only the text after its last copy is used.
                if (url.startsWith("showingtime://OpenURL?path=")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            url.substring(url.lastIndexOf("OpenURL?path=") + 13)));

                    // resolveActivity returns null when no installed app can take the intent; the
                    // toast and the Crashlytics record take the place of a startActivity call that
                    // would throw ActivityNotFoundException.
                    if (browserIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(browserIntent);
                    } else {
                        toast.cancel();
                        toast = Toast.makeText(getBaseContext(), "Unable to initiate external app.", Toast.LENGTH_LONG);
                        toast.show();

                        FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + getClass().getSimpleName() + ": showingtime OpenURL failed: " + url));
                    }

                    return true;
                }
                else if (url.startsWith("tel:") || url.startsWith("mailto:") ||
                        url.startsWith("sms:") || url.startsWith("webcal:")
                ) {
                    // Phone, email, SMS and calendar schemes go to whichever app handles them,
                    // because WebView cannot load these schemes itself.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    if (browserIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(browserIntent);
                    } else {
                        toast.cancel();
                        toast = Toast.makeText(getBaseContext(), "Please install appropriate application.", Toast.LENGTH_LONG);
                        toast.show();

                        FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + getClass().getSimpleName() + ": tel/mail/sms/webcal URL failed: " + url));
                    }

                    return true;
                } else if (
                        url.contains(getString(R.string.ST_ACCOUNT_LOGIN_PATH_PART))
                ) {
                    // Any URL containing the login path part returns control to the native login
                    // flow through loginHandle instead of loading the web login page.
                    loginHandle();

                    return true;
                }
                else if(
                        url.toLowerCase().contains(getString(R.string.ST_BACK_TO_NATIVE_ROOT_PATH_PART).toLowerCase())
                ) {
                    // A case-insensitive match on the back-to-native path part takes the same
                    // route through loginHandle.
                    loginHandle();

                    return true;
                } else if (url.contains("geo:") || url.contains("maps.google")) {
                    // Map links are restricted to the single package set below; if that package is
                    // missing, the intent does not resolve and a toast asks for a map application.
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mapIntent.setPackage("com.google.android.apps.maps");

                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(mapIntent);
                    } else {
                        toast.cancel();
                        toast = Toast.makeText(getBaseContext(), "Please install map application.", Toast.LENGTH_LONG);
                        toast.show();

                        FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + getClass().getSimpleName() + ": geo URL failed: " + url));
                    }

                    return true;
                } else if (url.contains("google")) {
                    // Any other URL containing "google" opens outside the WebView.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    if (browserIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(browserIntent);
                    } else {
                        toast.cancel();
                        toast = Toast.makeText(getBaseContext(), "Please install appropriate application.", Toast.LENGTH_LONG);
                        toast.show();

                        FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + getClass().getSimpleName() + ": google URL failed: " + url));
                    }

                    return true;
                } else if (url.contains("SingleSignOn")) {
                    // After the sign-on URL is handed to an external app, the WebView is set to
                    // about:blank. If nothing can open the URL, the WebView is left as it is and
                    // only the failure is recorded.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    if (browserIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(browserIntent);
                        webView.loadUrl("about:blank");
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + getClass().getSimpleName() + ": SingleSignOn URL failed: " + url));
                    }

                    return true;
                } else if (url.contains("GetSingleEventCalendarFile")) {
                    // Calendar-file links are rewritten before opening: every occurrence of the
                    // ST_TINY protocol, domain and port prefix is replaced with the main protocol,
                    // domain and port.
                    String calendarUrl = url.replace(getString(R.string.ST_TINY_PROTOCOL) + getString(R.string.ST_TINY_DOMAIN) + getString(R.string.ST_TINY_PORT),
                            getString(R.string.ST_PROTOCOL) + getString(R.string.ST_DOMAIN) + getString(R.string.ST_PORT));

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(calendarUrl));

                    if (browserIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(browserIntent);
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + getClass().getSimpleName() + ": SingleSignOn URL failed: " + url));
                    }

                    return true;
                }

                // Unmatched URLs, including ordinary app pages, load inside the WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Clears the mobile cookie, the API token and its expiry, then opens either the
            // user-type selection screen or the login screen and finishes this activity. commit()
            // writes synchronously, so the cleared values are stored before the next screen
            // starts. FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance of
            // the target.
            private void loginHandle() {
                SharedPreferences appSettings = getSharedPreferences("STAppData", MODE_PRIVATE);
                SharedPreferences.Editor appSettingsEditor = appSettings.edit();

                appSettingsEditor.putString("mobileCookieValue", "");
                appSettingsEditor.putString("apiTokenValue", null);
                appSettingsEditor.putLong("apiTokenExpiration", 0);
                appSettingsEditor.commit();

                // A missing flag defaults to true, which chooses the selection screen.
                boolean displaySelectionScreen = appSettings.getBoolean("displaySelectionScreen", true);

                if (displaySelectionScreen) {
                    Intent mainIntent = new Intent(WebViewActivity.this, UserTypeSelectionActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(mainIntent);
                } else {
                    Intent mainIntent = new Intent(WebViewActivity.this, LoginScreenActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(mainIntent);
                }

                finish();
            }

            // A finished login page also triggers loginHandle, which covers loads that never
            // passed through shouldOverrideUrlLoading, such as a direct loadUrl.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (url.contains(getString(R.string.ST_ACCOUNT_LOGIN_PATH_PART))) {
                    loginHandle();
                }

                // Only when the device is online are the intro, spinner and retry button swapped
                // for the WebView; offline, the current views stay as they are.
                if (NetworkUtils.IsConnected(context)) {
                    webView.setVisibility(View.VISIBLE);
                    webViewIntro.setVisibility(View.GONE);
                    webViewProgressBar.setVisibility(View.GONE);
                    webViewRetryBtn.setVisibility(View.GONE);
                }
            }

            // Stops loading, then shows WebView's error description when the device is online or a
            // connectivity message when it is offline. The code, description and URL are recorded
            // in Crashlytics in both cases.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Stop any future page load requests.
                view.stopLoading();

                if (NetworkUtils.IsConnected(context)) {
                    toast.cancel();
                    toast = Toast.makeText(getBaseContext(), description, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    toast.cancel();
                    toast = Toast.makeText(getBaseContext(), "Unable to connect to the internet.", Toast.LENGTH_LONG);
                    toast.show();
                }

                FirebaseCrashlytics.getInstance().recordException(
                        new Exception("E/" + getClass().getSimpleName() + ": " + String.format("onReceivedError: %s (%d), url: %s", description, errorCode, failingUrl))
                );
            }
        });

        // JavaScript must be enabled for the bridge interfaces below to be callable. Geolocation
        // lets page scripts request a position. Because mixed content is never allowed, HTTP
        // subresources on HTTPS pages are blocked.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Each object becomes a window property under the given name, and only its
        // @JavascriptInterface methods are callable. Those methods run on a WebView background
        // thread, not the UI thread.
        webView.addJavascriptInterface(new Locater(), "locater");
        webView.addJavascriptInterface(new MapData(), "mapDataAndroidJSInterface");
        webView.addJavascriptInterface(new CopyPaste(), "copyPasteAndroidJSInterface");
        webView.addJavascriptInterface(new ExitApp(), "exitAppAndroidJSInterface");
        webView.addJavascriptInterface(new AppLoaded(), "appLoadedAndroidJSInterface");
        webView.addJavascriptInterface(new Support(), "supportAndroidJSInterface");
        webView.addJavascriptInterface(new LocationAccess(), "locationAndroidJSInterface");
        webView.addJavascriptInterface(new BluetoothAccess(), "bluetoothAndroidJSInterface");
        webView.addJavascriptInterface(new DeviceStatus(), "deviceStatusAndroidJSInterface");
        webView.addJavascriptInterface(new LockDevicesInterface(), "lockDeviceAndroidJSInterface");
        webView.addJavascriptInterface(lexWebViewInterface, "lexAndroidJSInterface");
        webView.addJavascriptInterface(new VibrationInterface(), "vibrationAndroidJSInterface");
        webView.addJavascriptInterface(new AudioRecordingPermissionInterface(), "audioRecordingInterface");
        webView.addJavascriptInterface(new MeetingServiceInterface(), "meetingServiceAndroidJSInterface");

        // User agent
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // screenLayout masked with SCREENLAYOUT_SIZE_MASK isolates the size class; only XLARGE
        // screens get the tablet user agent, and every other size gets the phone one.
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
             settings.setUserAgentString(getString(R.string.ST_USER_AGENT_TABLET));
        } else {
            settings.setUserAgentString(getString(R.string.ST_USER_AGENT));
        }

        webView.setBackgroundColor(Color.TRANSPARENT);
        // Analytics is assigned only after the clients are installed, which is why
        // shouldOverrideUrlLoading checks it for null before logging.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The first load runs last, once every setting and interface is in place.
        openUrl();
    }

    /**
     * Prepares cookies and chooses the start URL. The order of precedence is the intent's data
     * URI, then the stored goToTerms flag, then the extras (where a goTo* flag beats the url
     * extra), then empty, which means the configured root with retries. A chosen URL outside the
     * two app origins is recorded and treated as empty. Called from onCreate, onNewIntent and the
     * retry button.
     */
    private void openUrl() {
        SharedPreferences appSettings = getSharedPreferences("STAppData", MODE_PRIVATE);
        boolean clearCache = appSettings.getBoolean("clearCache", false);

        // clearCache(true) also removes cached disk files. The flag is reset in the preferences
        // below, but this local copy still adds the cache-clearing suffix to an explicit URL at
        // the end.
        if (clearCache) {
            webView.clearCache(true);
        }

        // Third-party cookies are accepted for this WebView only.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        // removeAllCookies finishes asynchronously. The stored mobile cookie is set right away
        // below, and set again in this callback once the wipe completes, so the removal cannot
        // leave it absent.
        cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                SharedPreferences appSettings = getSharedPreferences("STAppData", MODE_PRIVATE);
                String mobileCookieValue = appSettings.getString("mobileCookieValue", "");

                if (!mobileCookieValue.equals("")) {
                    CookieManager cookieManager = CookieManager.getInstance();

                    // The same cookie value is set for the main origin and for the ST_TINY origin,
                    // each with its own domain attribute; an empty stored value sets nothing.
                    cookieManager.setCookie(getString(R.string.ST_PROTOCOL) + getString(R.string.ST_DOMAIN) + getString(R.string.ST_PORT),
                            getString(R.string.ST_MOBILE_COOKIE_NAME) + "=" + mobileCookieValue + "; domain=" + getString(R.string.ST_DOMAIN) + "; expiry=");

                    cookieManager.setCookie(getString(R.string.ST_TINY_PROTOCOL) + getString(R.string.ST_TINY_DOMAIN) + getString(R.string.ST_TINY_PORT),
                            getString(R.string.ST_MOBILE_COOKIE_NAME) + "=" + mobileCookieValue + "; domain=" + getString(R.string.ST_TINY_DOMAIN) + "; expiry=");
                }

            }
        });

        String mobileCookieValue = appSettings.getString("mobileCookieValue", "");

        if (!mobileCookieValue.equals("")) {
            cookieManager.setCookie(getString(R.string.ST_PROTOCOL) + getString(R.string.ST_DOMAIN) + getString(R.string.ST_PORT),
                    getString(R.string.ST_MOBILE_COOKIE_NAME) + "=" + mobileCookieValue + "; domain=" + getString(R.string.ST_DOMAIN) + "; expiry=");

            cookieManager.setCookie(getString(R.string.ST_TINY_PROTOCOL) + getString(R.string.ST_TINY_DOMAIN) + getString(R.string.ST_TINY_PORT),
                    getString(R.string.ST_MOBILE_COOKIE_NAME) + "=" + mobileCookieValue + "; domain=" + getString(R.string.ST_TINY_DOMAIN) + "; expiry=");
        }

        // goToTerms and clearCache are one-shot flags: they are read and then reset with a
        // synchronous commit, so a later openUrl does not act on them again.
        boolean goToTerms = appSettings.getBoolean("goToTerms", false);
        SharedPreferences.Editor appSettingsEditor = appSettings.edit();
        appSettingsEditor.putBoolean("clearCache", false);
        appSettingsEditor.putBoolean("goToTerms", false);
        appSettingsEditor.commit();

        String url = "";

        Intent receivedIntent = getIntent();
        Uri data = receivedIntent.getData();

        // A data URI on the intent takes precedence over every other source.
        if (data != null) {
            url = data.toString();
        } else {
            if (goToTerms) {
                url = getString(R.string.ST_PROTOCOL) + getString(R.string.ST_DOMAIN) + (getString(R.string.ST_PORT))  + getString(R.string.ST_ACCOUNT_AGREETOTERMS_PATH);
            } else {
                Bundle extras = getIntent().getExtras();

                if (extras != null) {
                    url = extras.getString("url");

                    // remove notification
                    int notificationId = extras.getInt("notificationId", -1);

                    // Only positive ids cancel a notification; both the -1 default and 0 are
                    // skipped.
                    if (notificationId > 0) {
                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        if (notificationManager != null) {
                            notificationManager.cancel(notificationId);
                        }
                    }

                    // A missing url extra becomes empty. When one is present, the WebView is first
                    // set to about:blank, clearing the previous page before the new load.
                    if (url == null) {
                        url = "";
                    } else {
                        webView.loadUrl("about:blank");
                    }

                    boolean goToForgot = extras.getBoolean("goToForgot", false);
                    boolean goToRegister = extras.getBoolean("goToRegister", false);
                    boolean goToHelp = extras.getBoolean("goToHelp", false);
                    boolean goToMyHomeInfoPage = extras.getBoolean("goToMyHomeInfoPage", false);
                    boolean goToAgentRegister = extras.getBoolean("goToAgentRegister", false);

                    // The first true flag, checked in this order, replaces the url extra: forgot,
                    // register, help, seller register, agent register.
                    if (goToForgot) {
                        url = getString(R.string.ST_PROTOCOL) + getString(R.string.ST_DOMAIN) + (getString(R.string.ST_PORT)) +
                                getString(R.string.ST_ACCOUNT_FORGOT_PATH);
                    } else if (goToRegister) {
                        url = getString(R.string.ST_PROTOCOL) + getString(R.string.ST_DOMAIN) + (getString(R.string.ST_PORT)) +
                                getString(R.string.ST_LOGIN_REGISTER_PATH);
                    } else if (goToHelp) {
                        url = getString(R.string.ST_PROTOCOL) + getString(R.string.ST_DOMAIN) + (getString(R.string.ST_PORT)) +
                                getString(R.string.ST_LOGIN_HELP_PATH);
                    } else if (goToMyHomeInfoPage) {
                        url = getString(R.string.ST_PROTOCOL) + getString(R.string.ST_DOMAIN) + (getString(R.string.ST_PORT)) +
                                getString(R.string.ST_LOGIN_REGISTER_SELLER_PATH);
                    } else if (goToAgentRegister) {
                        url = getString(R.string.ST_PROTOCOL) + getString(R.string.ST_DOMAIN) + (getString(R.string.ST_PORT)) +
                                getString(R.string.ST_LOGIN_REGISTER_AGENT_PATH);
                    }
                }
            }
        }

        // Only URLs whose scheme, host and port match the main origin or the ST_TINY origin are
        // loaded. Anything else, such as an intent URL on another host, is recorded and falls back
        // to the default root.
        if (!url.equals("") && !isAppUrl(url)) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + getClass().getSimpleName() + ": unexpected intent URL host: " + url));

            url = "";
        }

        if (url.equals("")) {
            // An empty URL loads the default root under a retry loop. Each run() loads the root,
            // reposts itself after a delay of 30 × DataUtils.ONE_SECOND, and increments the count.
            // Trace: the load at count 0, a second load at count 1, then the third run at count 2
            // shows the intro and the retry button. appLoadedEvent removes the pending post, which
            // ends the loop early.
            webViewHandler = new Handler();
            webViewRunnable = new Runnable() {
                int retriesCount = 0;

                @Override
                public void run() {
                    if (retriesCount < 2) {
                        webView.loadUrl(defaultAppRootUrl);

                        webViewHandler.postDelayed(webViewRunnable, DataUtils.ONE_SECOND * 30);

                        retriesCount++;
                    } else {
                        webViewHandler.removeCallbacks(webViewRunnable); // clear Handler

                        // display intro layout and retry button
                        webView.setVisibility(View.GONE);
                        webViewIntro.setVisibility(View.VISIBLE);
                        webViewProgressBar.setVisibility(View.GONE);
                        webViewRetryBtn.setVisibility(View.VISIBLE);
                    }
                }
            };

            // The first attempt runs immediately on the calling thread rather than waiting for a
            // post.
            webViewRunnable.run();

        } else {
            // An explicit URL loads once with no retry, and the cache-clearing suffix is appended
            // only when the flag was set on this call.
            webView.loadUrl(url + (clearCache ? getString(R.string.ST_MOBILE_HOME_CLEAR_CACHE) : ""));
        }
    }

    /**
     * True when the URL matches either the main origin or the ST_TINY origin, each built from its
     * own protocol, domain and port strings.
     */
    private boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);

        return hasSameOrigin(uri, getString(R.string.ST_PROTOCOL) + getString(R.string.ST_DOMAIN) + getString(R.string.ST_PORT))
                || hasSameOrigin(uri, getString(R.string.ST_TINY_PROTOCOL) + getString(R.string.ST_TINY_DOMAIN) + getString(R.string.ST_TINY_PORT));
    }

    /**
     * Compares scheme and host case-insensitively and the port exactly; paths and queries are
     * ignored. Uri.getPort returns -1 when no port is written, so a base without a port matches
     * only URLs that also omit one. A URL that spells out its default port compares that number
     * with -1 and fails. A base with no scheme or host never matches.
     */
    private static boolean hasSameOrigin(Uri uri, String base) {
        Uri baseUri = Uri.parse(base);

        return baseUri.getScheme() != null && baseUri.getScheme().equalsIgnoreCase(uri.getScheme())
                && baseUri.getHost() != null && baseUri.getHost().equalsIgnoreCase(uri.getHost())
                && baseUri.getPort() == uri.getPort();
    }

    /**
     * Blocks the calling thread, with no timeout, until a callback calls latch.countDown(). It
     * must not run on the UI thread, because the permission, settings and last-location callbacks
     * that release it are delivered there; getLocation calls it from a bridge thread.
     */
    public void runCountDown() {
        try {
            latch = new CountDownLatch(1);
            latch.await();
        } catch (InterruptedException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Only JS_LOCATION_REQUEST is handled here. An empty grantResults array means the dialog was
     * cancelled, and that counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case JS_LOCATION_REQUEST: {
                // If request is cancelled, the result arrays are empty
                boolean isDenied = grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED;

                // On denial, or on a grant while location services are off, the page receives the
                // permission status and the waiting getLocation is released with no new reading.
                // On a grant with services on, the latch is left for the last-location success
                // listener in setLocationServicesAndGetLocation to release.
                if (isDenied || !new LocationAccess().isLocationServicesEnabled()) {
                    // send deviceStatus updates
                    sendDeviceStatusUpdate(DeviceStatusType.LOCATION_PERMISSION_STATUS,
                            isDenied ? LocationPermissionStatus.LOCATION_PERMISSION_DENIED :
                                    LocationPermissionStatus.LOCATION_PERMISSION_ALLOWED);

                    // unlock latch
                    if (latch != null) {
                        latch.countDown();
                    }
                }

                break;
            }
        }
    }

    /**
     * Routes results by request code; any code not listed here is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // The settings-resolution dialog releases the latch whatever the user chose.
            case JS_LOCATION_SERVICES_REQUEST: {
                // unlock latch
                if (latch != null) {
                    latch.countDown();
                }

                break;
            }
            // RESULT_CANCELED reports Bluetooth off and RESULT_OK reports it on; any other result
            // code reports nothing.
            case JS_BLUETOOTH_REQUEST: {
                // User chose not to enable Bluetooth.
                if (resultCode == RESULT_CANCELED) {
                    sendDeviceStatusUpdate(DeviceStatusType.BLUETOOTH_STATUS, BluetoothStatus.BLUETOOTH_OFF);

                    return;
                } else if (resultCode != RESULT_OK) {
                    return;
                }

                sendDeviceStatusUpdate(DeviceStatusType.BLUETOOTH_STATUS, BluetoothStatus.BLUETOOTH_ON);

                break;
            }
            // Microphone status is taken from resultCode alone: canceled sends denied, OK sends
            // allowed, and other codes send nothing. Returning from the app-settings screen also
            // arrives under this code.
            case (JS_AUDIO_RECORD_REQUEST):
                switch (resultCode) {
                    case Activity.RESULT_CANCELED: {
                        sendDeviceStatusUpdate(DeviceStatusType.AUDIO_RECORDING_PERMISSION_STATUS, AudioRecordingPermissionStatus.AUDIO_RECORDING_PERMISSION_DENIED);

                        break;
                    }
                    case Activity.RESULT_OK: {
                        sendDeviceStatusUpdate(DeviceStatusType.AUDIO_RECORDING_PERMISSION_STATUS, AudioRecordingPermissionStatus.AUDIO_RECORDING_PERMISSION_ALLOWED);

                        break;
                    }
                }

                break;
            // parseResult turns the chooser result into URIs, or null on cancel. The callback is
            // then cleared so a later onShowFileChooser does not answer it a second time.
            case REQUEST_SELECT_FILE: {
                if (uploadMessage == null) return;

                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));

                uploadMessage = null;
            }
        }
    }

    /**
     * Goes back in WebView history unless the current page is a root page, a MobileV2 page or a
     * native-root page. MobileV2 pages instead get a javascript: call to the page's own goBack.
     * Every other case, including a null URL, falls to the default back behavior, which finishes
     * the activity.
     */
    @Override
    public void onBackPressed() {
        String url = webView.getUrl();

        if (url != null) {
            // Root pages are those tagged ref=logo or ref=home, or the configured root followed by
            // exactly one slash.
            boolean isRootPage = url.contains("/?ref=logo") || url.contains("/?ref=home") || url.equals(getString(R.string.ST_PROTOCOL) + getString(R.string.ST_DOMAIN) + (getString(R.string.ST_PORT)) + "/");
            boolean isMobileV2 = url.contains("MobileV2");
            boolean isIOSNativeNav =  url.toLowerCase().contains(getString(R.string.ST_NATIVE_ROOT_PATH_PART).toLowerCase());

            //Check if isIOSNativeNavigation
            if (webView.canGoBack() && !isRootPage && !isMobileV2 && !isIOSNativeNav) {
                webView.goBack();
            } else {
                if (isMobileV2) {
                    webView.loadUrl("javascript:webViewJavaScriptBridge.goBack();");
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns at once without fine-location permission. Otherwise it creates the fused client,
     * asks for the last known location, and builds the periodic request. That request uses an
     * interval of 30 × DataUtils.ONE_MINUTE, a fastest interval of 5 × DataUtils.ONE_MINUTE, and
     * balanced power. It then starts updates.
     */
    private void setLocationServicesAndGetLocation() {
        // Check location service permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location locationResult) {
                        // Got last known location. In some rare situations this can be null.
                        if (locationResult != null) {
                            location = locationResult;

                            DebugService.sendDebugNotification(context, "Location Services Debug", "Latest location read.");
                        }

                        // release current thread, with or without a location
                        if (latch != null) {
                            latch.countDown();
                        }
                    }
                });

        // Each periodic result overwrites location, so getLocation always reads the newest value.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                location = locationResult.getLastLocation();

                DebugService.sendDebugNotification(context, "Location Services Debug", "Successfully updated location.");
            }
        };

        locationRequest = LocationRequest.create();
        locationRequest.setInterval(DataUtils.ONE_MINUTE * 30);
        locationRequest.setFastestInterval(DataUtils.ONE_MINUTE * 5);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // fusedLocationClient is non-null by now, so startLocationUpdates goes straight to
        // requestLocationUpdates instead of calling back into this method.
        startLocationUpdates();
    }

    /**
     * Does nothing without permission. With permission but no client it runs the full setup, which
     * calls back here once the client exists. The null Looper delivers updates on the calling
     * thread's looper, which is the main thread when called from onResume.
     */
    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            if (fusedLocationClient == null) {
                setLocationServicesAndGetLocation();
            } else {
                fusedLocationClient.requestLocationUpdates(locationRequest,
                        locationCallback,
                        null /* Looper */);
            }
        }
    }

    /**
     * Nulling the client makes the next startLocationUpdates rebuild everything, including a fresh
     * last-location query.
     */
    private void stopLocationUpdates() {
        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);

            fusedLocationClient = null;
        }
    }

    /**
     * Listens for Bluetooth adapter state changes and location mode changes; the instance is kept
     * in broadcastReceiver so onPause unregisters the same object.
     */
    private void createSystemBroadcastReceiver() {
        broadcastReceiver = new SystemBroadcastReceiver();
        IntentFilter systemBroadcastIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        systemBroadcastIntentFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
        registerReceiver(broadcastReceiver, systemBroadcastIntentFilter);
    }

    /**
     * Sends a prebuilt status object, such as the four-key object built by updateAllDeviceStatus.
     */
    public static void sendDeviceStatusUpdate(JSONObject deviceStatuses) {
        sendDeviceStatusUpdateHelper(deviceStatuses);
    }

    /**
     * Wraps one status as a one-key object; for example, BLUETOOTH_STATUS with BLUETOOTH_OFF sends
     * {"bluetoothStatus":0}.
     */
    public static void sendDeviceStatusUpdate(String deviceStatusType, int deviceStatusValue) {
        JSONObject deviceStatus = new JSONObject();

        try {
            deviceStatus.put(deviceStatusType, deviceStatusValue);

            sendDeviceStatusUpdateHelper(deviceStatus);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Posts to the WebView's thread, so callers may be on any thread, and calls the page's
     * deviceStatusCallback with the JSON text inside single quotes. Example: {"bluetoothStatus":1}
     * becomes javascript:webViewJavaScriptBridge.deviceStatusCallback('{"bluetoothStatus":1}');
     */
    private static void sendDeviceStatusUpdateHelper(JSONObject deviceStatuses) {
        webView.post(() -> {
            String statement = "javascript:webViewJavaScriptBridge.deviceStatusCallback('" + deviceStatuses.toString() + "');";

            webView.loadUrl(statement);
        });
    }

    /**
     * Timers are resumed here and paused in onStop. pauseTimers affects every WebView in the
     * process, so this pair has to stay balanced.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (webView != null) {
            webView.resumeTimers();
        }
    }

    /**
     * Restarts the location updates and the receiver that onPause stopped. Once the page has
     * loaded, it also pushes the current device status, so changes made while paused reach the
     * page.
     */
    @Override
    protected void onResume() {
        super.onResume();

        startLocationUpdates();
        createSystemBroadcastReceiver();

        if (isAppLoaded) {
            new DeviceStatus().updateAllDeviceStatus();
        }

        Resources res = this.context.getResources();
        Configuration config =res.getConfiguration();

        // Any system font scale other than 1.0 pins text zoom at 100%, so the page ignores the
        // system font size.
        if (config.fontScale != 1.0f) {
            webView.getSettings().setTextZoom(100);
        }

        // Logs a screen view with the class name on every resume.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getClass().getSimpleName());

        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        }
    }

    /**
     * The newer intent replaces getIntent() before openUrl reads it, so the URL is chosen from the
     * newer intent rather than the original launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // replace the current intent with the new one
        setIntent(intent);

        openUrl();
    }

    /**
     * Mirrors onResume: the receiver registered there is the one unregistered here, and
     * unregisterReceiver throws if that receiver is not registered.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Removes location updates from the FusedLocationApi.
        stopLocationUpdates();

        unregisterReceiver(broadcastReceiver);

        lexWebViewInterface.deviceSleep();
    }

    /**
     * Pauses WebView timers and cancels any toast still showing from this activity.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (webView != null) {
            webView.pauseTimers();
        }

        toast.cancel();
    }

    /**
     * Exposed to the page as locater: a permission check and a blocking location read.
     */
    public class Locater{
        /**
         * Checks the fine-location grant only; coarse location alone counts as no permission.
         */
        @JavascriptInterface
        public boolean hasLocationPermission(){
            if (ContextCompat.checkSelfPermission( WebViewActivity.this,Manifest.permission.ACCESS_FINE_LOCATION )
                    != PackageManager.PERMISSION_GRANTED ){
                return false;
            }else{
                return true;
            }
        }

        /**
         * Returns the stored reading as JSON, such as {"lat":12.5,"lon":-3.25}, or {} when none is
         * stored. Without permission it requests it and blocks this bridge thread in runCountDown
         * until a permission, settings or last-location callback releases the latch. With
         * permission already granted it returns at once with whatever value is stored.
         */
        @JavascriptInterface
        public String getLocation() throws JSONException {
            JSONObject locationJSON = new JSONObject();
            if(!hasLocationPermission() ) {
                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]
                        {Manifest.permission.ACCESS_FINE_LOCATION}, JS_LOCATION_REQUEST);

                // wait until permission is granted (or denied)
                runCountDown();
            }

            if (location != null) {
                locationJSON.put("lat", location.getLatitude());
                locationJSON.put("lon", location.getLongitude());
            }

            return locationJSON.toString();
        }

    }

    /**
     * Passes the page's map JSON string, unchanged, to MapActivity in the mapDataJson extra.
     */
    public class MapData {
        @JavascriptInterface
        public void setMapData(String data) {
            Intent intent = new Intent(getBaseContext(), MapActivity.class);
            intent.putExtra("mapDataJson", data);
            startActivity(intent);
        }
    }

    /**
     * Puts plain text on the clipboard under a fixed label; the confirmation toast is shown even
     * when the clipboard service is unavailable.
     */
    public class CopyPaste {
        @JavascriptInterface
        public void setClipboardText(String text) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("ShowingTime Messenger", text);

            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }

            toast.cancel();
            toast = Toast.makeText(getBaseContext(), "Text Copied", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * finish() closes only this activity.
     */
    public class ExitApp {
        @JavascriptInterface
        public void exitApp() {
            finish();
        }
    }

    /**
     * Returns a JSON device summary to the page. token is DataUtils.SHA1 over the device id, the
     * API client id, the client secret and the literal DeviceAuth, joined with '|'. deviceName and
     * model both carry the Model value.
     */
    public class Support {
        @JavascriptInterface
        public String messageSupport() throws JSONException {
            Context context = getApplicationContext();

            HashMap userData = new HashMap();
            userData.putAll(NetworkUtils.GetDeviceData(context, getBaseContext().getContentResolver(), getWindowManager()));

            String deviceId = (String)userData.get("DeviceId");
            String token = DataUtils.SHA1(deviceId + "|" + context.getString(R.string.ApiClientID) + "|" + context.getString(R.string.ApiClientSecret) + "|DeviceAuth");

            JSONObject dataJson = new JSONObject();
            dataJson.put("deviceId", deviceId);
            dataJson.put("deviceName", userData.get("Model"));
            dataJson.put("model", userData.get("Model"));
            dataJson.put("osVersion", userData.get("OSVersion"));
            dataJson.put("appBuild", userData.get("AppBuild"));
            dataJson.put("token", token);

            return dataJson.toString();
        }
    }

    /**
     * A null default adapter, meaning the device has no Bluetooth, is reported as disabled.
     */
    public class BluetoothAccess {
        @JavascriptInterface
        public boolean isBluetoothEnabled() {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
        }

        /**
         * Opens the system enable-Bluetooth prompt only when Bluetooth is off, and the answer
         * returns through onActivityResult under JS_BLUETOOTH_REQUEST. When Bluetooth is already
         * on, nothing is sent to the page.
         */
        @JavascriptInterface
        public void checkAndRequestBluetooth() {
            if (!isBluetoothEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                startActivityForResult(enableBtIntent, JS_BLUETOOTH_REQUEST);
            }
        }
    }

    /**
     * Exposed as locationAndroidJSInterface; also used internally by onRequestPermissionsResult
     * and updateAllDeviceStatus.
     */
    public class LocationAccess {
        @JavascriptInterface
        public boolean isLocationPermissionGranted() {
            return ContextCompat.checkSelfPermission(WebViewActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Unlike getLocation, this requests without waiting. The outcome reaches the page through
         * onRequestPermissionsResult only when permission is denied or services are off.
         */
        @JavascriptInterface
        public void checkAndRequestLocationPermission() {
            if (!isLocationPermissionGranted()) {
                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]
                        {Manifest.permission.ACCESS_FINE_LOCATION}, JS_LOCATION_REQUEST);
            }
        }

        /**
         * Below API 28 it reads the LOCATION_MODE secure setting, and any mode other than off
         * counts as enabled. From API 28 it asks LocationManager.isLocationEnabled. A missing
         * setting or service counts as disabled.
         */
        @JavascriptInterface
        public boolean isLocationServicesEnabled() {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
                }

                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                if (locationManager != null) {
                    return locationManager.isLocationEnabled();
                }

            } catch (Settings.SettingNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                return false;
            }

            return false;
        }

        @JavascriptInterface
        public void checkAndRequestLocationServices() {
            if (!isLocationServicesEnabled()) {
                displayLocationSettingsRequest();
            }
        }

        /**
         * Checks the device settings against locationRequest with setAlwaysShow(true). When
         * resolution is required, the system dialog opens and its result arrives in
         * onActivityResult as JS_LOCATION_SERVICES_REQUEST, which releases the latch. Success and
         * every other status code lead to nothing further.
         */
        private void displayLocationSettingsRequest() {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);

            builder.setAlwaysShow(true);

            SettingsClient settingsClient = LocationServices.getSettingsClient(WebViewActivity.this);

            Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

            task.addOnCompleteListener(completedTask -> {
                try {
                    completedTask.getResult(ApiException.class);
                    // All location settings are satisfied.
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            try {
                                // Cast to a resolvable exception.
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                resolvable.startResolutionForResult(
                                        WebViewActivity.this,
                                        JS_LOCATION_SERVICES_REQUEST);
                            } catch (IntentSender.SendIntentException | ClassCastException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Collects all four statuses into one object and pushes it in a single callback. Example with
     * Bluetooth on, location permission denied, services on and microphone denied: bluetoothStatus
     * 1, locationPermissionStatus 0, locationServicesStatus 1, audioRecordingPermissionStatus 0.
     * Called by the page, and by onResume once the app has loaded.
     */
    public class DeviceStatus {

        @JavascriptInterface
        public void updateAllDeviceStatus() {
            BluetoothAccess bluetoothAccess = new BluetoothAccess();
            LocationAccess locationAccess = new LocationAccess();
            AudioRecordingPermissionInterface audioRecordingPermissionInterface = new AudioRecordingPermissionInterface();

            JSONObject deviceStatuses = new JSONObject();

            try {
                deviceStatuses.put(DeviceStatusType.BLUETOOTH_STATUS, bluetoothAccess.isBluetoothEnabled() ?
                        BluetoothStatus.BLUETOOTH_ON : BluetoothStatus.BLUETOOTH_OFF)
                        .put(DeviceStatusType.LOCATION_PERMISSION_STATUS, locationAccess.isLocationPermissionGranted() ?
                                LocationPermissionStatus.LOCATION_PERMISSION_ALLOWED
                                : LocationPermissionStatus.LOCATION_PERMISSION_DENIED)
                        .put(DeviceStatusType.LOCATION_SERVICES_STATUS, locationAccess.isLocationServicesEnabled() ?
                                LocationServicesStatus.LOCATION_SERVICES_ON
                                : LocationServicesStatus.LOCATION_SERVICES_OFF)
                        .put(DeviceStatusType.AUDIO_RECORDING_PERMISSION_STATUS, audioRecordingPermissionInterface.isMicrophoneEnabled() ?
                                AudioRecordingPermissionStatus.AUDIO_RECORDING_PERMISSION_ALLOWED
                                : AudioRecordingPermissionStatus.AUDIO_RECORDING_PERMISSION_DENIED);

                WebViewActivity.sendDeviceStatusUpdate(deviceStatuses);
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * The constructor fetches the vibrator only if openLock has not already done so. vibrate()
     * gives a 500 ms pulse, using VibrationEffect from API 26 and the older millisecond overload
     * below that.
     */
    public class VibrationInterface {

        public VibrationInterface() {
            if (vibrator == null) {
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            }
        }

        @JavascriptInterface
        public void vibrate() {
            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(500);
                }
            }
        }
    }

    /**
     * The page calls this once it has loaded. It removes any pending retry post so the root URL is
     * not loaded again, and sets isAppLoaded so later resumes push device status.
     */
    public class AppLoaded {
        @JavascriptInterface
        public void appLoadedEvent() {
            // remove handler callbacks
            if (webViewHandler != null && webViewRunnable != null) {
                webViewHandler.removeCallbacks(webViewRunnable);
            }

            isAppLoaded = true;
        }
    }

    /**
     * Passes the page's device strings straight to LockDevices. openLock adds a 50 ms vibration
     * first, fetching the vibrator itself if no other path has done so.
     */
    public class LockDevicesInterface {
        public LockDevicesInterface() {
        }

        @JavascriptInterface
        public void initLock(String deviceData) {
            LockDevices.InitNewDevice(context, deviceData);
        }

        @JavascriptInterface
        public void openLock(String deviceData) {
            if (vibrator == null) {
                vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
            }

            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(50);
                }
            }

            LockDevices.OpenDevice(deviceData);
        }

        @JavascriptInterface
        public void cleanupLock(String deviceData) {
            LockDevices.CleanupDevice(deviceData);
        }

        @JavascriptInterface
        public void cleanupLocks() {
            LockDevices.CleanupDevices();
        }
    }

    /**
     * checkMicrophonePermission returns
     * {"permission":true|false,"shouldShowPermissionDialog":true|false} for the page to decide how
     * to ask.
     */
    public class AudioRecordingPermissionInterface {

        @JavascriptInterface
        public String checkMicrophonePermission() {
            JSONObject deviceStatuses = new JSONObject();

            try {
                deviceStatuses
                        .put("permission", isMicrophoneEnabled())
                        .put("shouldShowPermissionDialog", shouldShow(Manifest.permission.RECORD_AUDIO));
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            return deviceStatuses.toString();
        }

        /**
         * Does nothing when permission is already granted. With allowGoToSettings set and no
         * rationale to show, it opens the app settings page instead of the system dialog. Because
         * shouldShow is also false before the first request, that branch is taken on a first
         * request too when allowGoToSettings is true. Otherwise it shows the permission dialog
         * under JS_AUDIO_RECORD_REQUEST.
         */
        @JavascriptInterface
        public void requestAudioRecordPermission(boolean allowGoToSettings) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (allowGoToSettings && !shouldShow(Manifest.permission.RECORD_AUDIO)) {
                    goToSettings();
                } else {
                    ActivityCompat.requestPermissions(WebViewActivity.this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            JS_AUDIO_RECORD_REQUEST);
                }
            }
        }

        /**
         * Not exposed to the page; used by checkMicrophonePermission and updateAllDeviceStatus.
         */
        public boolean isMicrophoneEnabled() {
            return ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }

        // Method to check whether user's choice is to "NOT Allow" the permission.
        // This will return false if user chooses "Deny" and "Don't ask again" when the app requests a permission.
        // On first launch this will return false since no request has been done to the checked permission
        // in order to determine if "Don't Ask Again" has been checked.
        private boolean shouldShow(String permission) {
            // Runtime permissions and the rationale call exist only from API 23, so older versions
            // always report false.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(permission);
        }

        /**
         * Opens this app's details page in system settings. Coming back lands in onActivityResult
         * under JS_AUDIO_RECORD_REQUEST, which reports status from the result code.
         */
        private void goToSettings() {
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivityForResult(settingsIntent, JS_AUDIO_RECORD_REQUEST);
        }
    }

    /**
     * Bridge methods run off the UI thread, so the meeting start is posted to it with
     * runOnUiThread.
     */
    public class MeetingServiceInterface {
        @JavascriptInterface
        public void startMeeting(int activityId, boolean isHost, String displayName) {
            runOnUiThread(() -> MeetingDispatcher.startMeeting(activityId, isHost, displayName));
        }
    }

    /**
     * Source-only string definition that lets lint check that status keys are one of these four
     * JSON key names; it leaves nothing at runtime.
     */
    @Retention(SOURCE)
    @StringDef({
            DeviceStatusType.BLUETOOTH_STATUS,
            DeviceStatusType.LOCATION_PERMISSION_STATUS,
            DeviceStatusType.LOCATION_SERVICES_STATUS,
            DeviceStatusType.AUDIO_RECORDING_PERMISSION_STATUS
    })
    @interface DeviceStatusType {
        String LOCATION_SERVICES_STATUS = "locationServicesStatus";
        String LOCATION_PERMISSION_STATUS = "locationPermissionStatus";
        String BLUETOOTH_STATUS = "bluetoothStatus";
        String AUDIO_RECORDING_PERMISSION_STATUS = "audioRecordingPermissionStatus";
    }

    /**
     * Location permission status values sent to the page: 1 for allowed, 0 for denied.
     */
    @Retention(SOURCE)
    @IntDef({
            LocationPermissionStatus.LOCATION_PERMISSION_ALLOWED,
            LocationPermissionStatus.LOCATION_PERMISSION_DENIED
    })
    @interface LocationPermissionStatus {
        int LOCATION_PERMISSION_ALLOWED = 1;
        int LOCATION_PERMISSION_DENIED = 0;
    }

    /**
     * Bluetooth status values sent to the page: 1 for on, 0 for off.
     */
    @Retention(SOURCE)
    @IntDef({
            BluetoothStatus.BLUETOOTH_ON,
            BluetoothStatus.BLUETOOTH_OFF
    })
    @interface BluetoothStatus {
        int BLUETOOTH_ON = 1;
        int BLUETOOTH_OFF = 0;
    }

    /**
     * Location services status values sent to the page: 1 for on, 0 for off.
     */
    @Retention(SOURCE)
    @IntDef({
            LocationServicesStatus.LOCATION_SERVICES_ON,
            LocationServicesStatus.LOCATION_SERVICES_OFF
    })
    @interface LocationServicesStatus {
        int LOCATION_SERVICES_ON = 1;
        int LOCATION_SERVICES_OFF = 0;
    }

    /**
     * Microphone permission status values sent to the page: 1 for allowed, 0 for denied.
     */
    @Retention(SOURCE)
    @IntDef({
            AudioRecordingPermissionStatus.AUDIO_RECORDING_PERMISSION_ALLOWED,
            AudioRecordingPermissionStatus.AUDIO_RECORDING_PERMISSION_DENIED
    })
    @interface AudioRecordingPermissionStatus {
        int AUDIO_RECORDING_PERMISSION_ALLOWED = 1;
        int AUDIO_RECORDING_PERMISSION_DENIED = 0;
    }
}
