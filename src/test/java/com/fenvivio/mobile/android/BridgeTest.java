/*
 * Exercises the JavaScript bridges that WebViewActivity registers on its WebView. Each interface
 * object is called directly, as page script would call it, and the test checks what the activity
 * does: permission requests, started intents, the clipboard, toasts, vibration and the
 * deviceStatusCallback URL it loads back into the page. setUp starts the local HTTP server and
 * Firebase, seeds a stored cookie value and a fixed ANDROID_ID, and brings the activity up to
 * resumed. page() runs pending main-looper work before reading the last loaded URL, so that URL is
 * the newest status push. tearDown waits up to 5 s for the voices request before stopping the
 * server.
 */
package com.fenvivio.mobile.android;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.OnSuccessListener;

import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import apphost.AppStart;
import stubserver.StubServer;

/** Job 6: the page's bridges, called on the running WebViewActivity as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private Application app;
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView webView;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AppStart.startFirebase();
        app = RuntimeEnvironment.getApplication();
        // The preference is written before the activity is built, so its startup can read it.
        app.getSharedPreferences("STAppData", 0).edit().putString("mobileCookieValue", "c0ffee").commit();
        // The support test expects this ID back both as deviceId and as the first part of the
        // token key.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // as PermissionLocationUtils starts it
        Intent intent = new Intent(app, WebViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // setup() runs the activity through create, start, resume and visible, so bridges and
        // receivers are registered before any test body runs.
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
    }

    @After
    public void tearDown() throws InterruptedException {
        // The voice bridge asks Polly for its voice as the activity starts: let that be answered first.
        for (int i = 0; i < 500 && server.requests.stream().noneMatch(r -> r.path.endsWith("/v1/voices")); i++) Thread.sleep(10);
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private <T> T bridge(String name) {
        // This is the object registered under that name on the WebView. The unchecked cast lets
        // the caller's variable type choose the interface class.
        return (T) shadowOf(webView).getJavascriptInterface(name);
    }

    private static String callback(String statuses) {
        return "javascript:webViewJavaScriptBridge.deviceStatusCallback('" + statuses + "');";
    }

    private String page() {
        ShadowLooper.idleMainLooper();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void locaterWaitsForTheAnswerAndGivesTheLocation() throws Exception {
        WebViewActivity.Locater locater = bridge("locater");
        // Robolectric grants nothing by default, so fine location starts out denied.
        assertFalse(locater.hasLocationPermission());

        // The page calls from its own thread, which waits for the permission answer.
        FutureTask<String> call = new FutureTask<>(locater::getLocation);
        // getLocation blocks until the permission answer, and that answer comes from this test
        // thread, so the call must run on another thread or it would never return.
        Thread js = new Thread(call);
        js.start();
        while (shadowOf(activity).getLastRequestedPermission() == null || js.getState() != Thread.State.WAITING) Thread.sleep(10);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Request code 1 with a denial returns "{}" to the page thread and pushes
        // locationPermissionStatus 0.
        activity.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PERMISSION_DENIED});
        assertEquals("{}", call.get(5, TimeUnit.SECONDS));
        assertEquals(callback("{\"locationPermissionStatus\":0}"), page());

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Pausing and resuming makes the activity run its resume path again, now with the
        // permission granted.
        controller.pause().resume();
        // Play services can't deliver here (no Google Play app); hand its result to the activity's own callback.
        Location fix = new Location("fused");
        fix.setLatitude(44.9778);
        fix.setLongitude(-93.265);
        // The callback is read from the activity's private field and fed a fix for 44.9778,
        // -93.265.
        LocationCallback callback = ReflectionHelpers.getField(activity, "locationCallback");
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        // With a fix delivered, this second call returns at once, as JSON with lat and lon.
        assertEquals("{\"lat\":44.9778,\"lon\":-93.265}", locater.getLocation());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void locaterAnswersWhenGrantedWithNoLastLocation() throws Exception {
        FutureTask<String> call = new FutureTask<>(((WebViewActivity.Locater) bridge("locater"))::getLocation);
        Thread js = new Thread(call);
        // As a daemon, a call that never returns cannot keep the JVM alive after the test.
        js.setDaemon(true);
        js.start();
        while (shadowOf(activity).getLastRequestedPermission() == null || js.getState() != Thread.State.WAITING) Thread.sleep(10);
        // granted with location services on: the activity resumes and reads the last location
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PERMISSION_GRANTED});
        controller.pause().resume();
        // Play services can't answer here: hand the activity's own listener its answer, no last location.
        for (int i = 1; ; i++) {
            Class<?> c = Class.forName(WebViewActivity.class.getName() + "$" + i);
            if (OnSuccessListener.class.isAssignableFrom(c)) {
                // The anonymous listener's constructor takes the enclosing activity as its outer
                // instance.
                Constructor<?> listener = c.getDeclaredConstructor(WebViewActivity.class);
                listener.setAccessible(true);
                ((OnSuccessListener<Location>) listener.newInstance(activity)).onSuccess(null);
                break;
            }
        }
        // With no location, the page receives an empty JSON object and not a hang.
        assertEquals("{}", call.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void mapDataClipboardAndExit() {
        String tour = "{\"description\":\"Saturday\",\"nodes\":[]}";
        ((WebViewActivity.MapData) bridge("mapDataAndroidJSInterface")).setMapData(tour);
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The tour JSON reaches MapActivity unchanged in the mapDataJson extra.
        assertEquals(tour, map.getStringExtra("mapDataJson"));

        ((WebViewActivity.CopyPaste) bridge("copyPasteAndroidJSInterface")).setClipboardText("12 Elm St, Minneapolis");
        assertEquals("12 Elm St, Minneapolis", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Text Copied", ShadowToast.getTextOfLatestToast());

        ((WebViewActivity.ExitApp) bridge("exitAppAndroidJSInterface")).exitApp();
        // exitApp finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void supportInfoCarriesTheDeviceToken() throws Exception {
        JSONObject info = new JSONObject(((WebViewActivity.Support) bridge("supportAndroidJSInterface")).messageSupport());
        assertEquals("9774d56d682e549c", info.getString("deviceId"));
        assertEquals(Build.MODEL, info.getString("model"));
        // Key layout: ANDROID_ID, client ID, client secret and "DeviceAuth", joined by "|".
        String key = "9774d56d682e549c|" + app.getString(R.string.ApiClientID) + "|" + app.getString(R.string.ApiClientSecret) + "|DeviceAuth";
        // %040X pads to 40 uppercase hex digits, because BigInteger drops leading zero bytes of
        // the SHA-1 digest.
        String sha1 = String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(key.getBytes("ISO-8859-1"))));
        assertEquals(sha1, info.getString("token"));
        // a secure page loads no plain-HTTP script that could call this bridge
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void bluetoothAndLocationStatusAndRequests() {
        // Bluetooth starts off so that the request path runs.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        WebViewActivity.BluetoothAccess bluetooth = bridge("bluetoothAndroidJSInterface");
        assertFalse(bluetooth.isBluetoothEnabled());
        bluetooth.checkAndRequestBluetooth();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // RESULT_OK from the enable request pushes bluetoothStatus 1 to the page.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(callback("{\"bluetoothStatus\":1}"), page());

        WebViewActivity.LocationAccess location = bridge("locationAndroidJSInterface");
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        // Looper idling lets the location-mode change be handled before the status is read.
        ShadowLooper.idleMainLooper();
        assertFalse(location.isLocationServicesEnabled());
        location.checkAndRequestLocationPermission();
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // granted, but location services are off: the page hears of the grant
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // 0 is PERMISSION_GRANTED, matching the grant just above.
        activity.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{0});
        assertEquals(callback("{\"locationPermissionStatus\":1}"), page());
    }

    @Test
    public void appLoadedStopsRetriesAndStatusesFollowEachResume() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ((WebViewActivity.AppLoaded) bridge("appLoadedAndroidJSInterface")).appLoadedEvent();
        // 61 seconds of main-looper time pass; the retry button must still be GONE after them.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // no retry screen: the reload timer was stopped
        assertEquals(View.GONE, activity.findViewById(R.id.webview_retry_btn).getVisibility());

        controller.pause().resume();
        // Each resume pushes all four statuses. Both permissions are 0 because neither was
        // granted, while Bluetooth and location services are 1.
        assertEquals(callback("{\"bluetoothStatus\":1,\"locationPermissionStatus\":0,"
                + "\"locationServicesStatus\":1,\"audioRecordingPermissionStatus\":0}"), page());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ((WebViewActivity.DeviceStatus) bridge("deviceStatusAndroidJSInterface")).updateAllDeviceStatus();
        assertTrue(page().contains("{\"bluetoothStatus\":0,"));
    }

    @Test
    public void vibrationAndAudioPermission() {
        ((WebViewActivity.VibrationInterface) bridge("vibrationAndroidJSInterface")).vibrate();
        // The bridge vibrates for 500 ms.
        assertEquals(500, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

        WebViewActivity.AudioRecordingPermissionInterface audio = bridge("audioRecordingInterface");
        // Both fields are false: RECORD_AUDIO is not granted and no rationale is due.
        assertEquals("{\"permission\":false,\"shouldShowPermissionDialog\":false}", audio.checkMicrophonePermission());
        // With false, the bridge asks through the permission dialog; with true, it opens the app's
        // settings page instead.
        audio.requestAudioRecordPermission(false);
        assertArrayEquals(new String[]{RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // never asked, or "don't ask again": the settings page instead
        audio.requestAudioRecordPermission(true);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Coming back from the settings page pushes audioRecordingPermissionStatus 1.
        assertEquals(callback("{\"audioRecordingPermissionStatus\":1}"), page());
    }

    @Test
    public void systemChangesArePushedToThePage() {
        // STATE_TURNING_OFF is already reported as 0, before the adapter is fully off.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        assertEquals(callback("{\"bluetoothStatus\":0}"), page());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(callback("{\"bluetoothStatus\":1}"), page());

        // the switch in quick settings: MODE_CHANGED is broadcast
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        assertEquals(callback("{\"locationServicesStatus\":0}"), page());
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        assertEquals(callback("{\"locationServicesStatus\":1}"), page());

        // not listened to once the activity is paused
        controller.pause();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // After the pause, the last URL is still the location push, so the STATE_OFF broadcast
        // reached no receiver.
        assertEquals(callback("{\"locationServicesStatus\":1}"), page());
    }
}
