package com.fenvivio.mobile.android.LockDevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evvelix.mlbluetoothsdk.LockRig;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.fenvivio.mobile.android.R;
import com.fenvivio.mobile.android.WebViewActivity;
import com.google.firebase.FirebaseApp;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import apphost.AppStart;

/** Lock boxes as the page drives them through lockDeviceAndroidJSInterface. */
@RunWith(RobolectricTestRunner.class)
public class LockDevicesTest {

    private static final String ID = LockRig.deviceId();
    private WebViewActivity activity;
    private WebViewActivity.LockDevicesInterface bridge;
    /** The lockDeviceStateCallback calls the page got, in order. */
    private final List<String> page = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppStart.startFirebase();
        // The registry and the SDK are static: start as a fresh process would.
        EvveLixBluetooth.mlbSdk = null;
        LockDevices.CleanupDevices();
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        bridge = (WebViewActivity.LockDevicesInterface) shadowOf(webView).getJavascriptInterface("lockDeviceAndroidJSInterface");
        // The page's view, noting every call sent to it (several may come in one turn of the looper).
        WebViewActivity.webView = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                page.add(url);
                super.loadUrl(url);
            }
        };
        ((ViewGroup) webView.getParent()).addView(WebViewActivity.webView);
    }

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void initLockIsRefusedByTheSdkAndTheAppGoesOn() throws Exception {
        LockRig rig = new LockRig();
        bridge.initLock(args());
        air(2);
        assertTrue(recorded("MLInvalidLicenseException"));
        assertNull(EvveLixBluetooth.mlbSdk);
        assertFalse(activity.isFinishing());
        assertTrue(page.isEmpty());
        assertFalse(rig.lock.connected);
    }

    @Test
    public void behindTheCheckInitConnectsAndOpenUnlocksThenDisconnects() throws Exception {
        LockRig rig = new LockRig();
        bridge.initLock(args());
        behindTheCheck(rig);
        air(2);
        assertTrue(rig.lock.connected);
        assertEquals(callback(LockDevices.LockDeviceStateEnum.Connected), page.get(0));
        assertTrue(page.toString(), page.contains(callback(LockDevices.LockDeviceStateEnum.Locked))); // the keep-alive's read

        bridge.openLock(args());
        air(2);
        assertTrue(rig.lock.primaryUnlocked);
        assertFalse(rig.lock.connected);
        assertTrue(page.toString(), page.contains(callback(LockDevices.LockDeviceStateEnum.Unlocked)));
        assertTrue(page.contains(callback(LockDevices.LockDeviceStateEnum.Disconnected)));
    }

    @Test
    public void cleanupLocksStopsTheSdk() throws Exception {
        LockRig rig = new LockRig();
        bridge.initLock(args());
        behindTheCheck(rig);
        air(2);
        bridge.cleanupLocks();
        air(1);
        assertNull(EvveLixBluetooth.mlbSdk);
        assertFalse(rig.sdk.scanner.isScanning || rig.lock.connected);
        assertTrue(page.contains(callback(LockDevices.LockDeviceStateEnum.Disconnected)));
        assertNull(LockDevices.DeviceForId(12, ID));
    }

    @Test
    public void openOrCleanupOfALockNeverInitialisedIsRecordedOnly() throws Exception {
        LockRig rig = new LockRig();
        assertFalse(recorded("Opening not initialized lock device"));
        bridge.openLock(args());
        bridge.cleanupLock(args());
        air(2);
        assertTrue(recorded("Opening not initialized lock device"));
        assertTrue(recorded("Cleaning not initialized lock device"));
        assertTrue(page.isEmpty());
        assertFalse(rig.lock.connected || rig.lock.primaryUnlocked);
    }

    @Test
    public void aLockThatRefusesTheSessionIsAConnectionErrorOnThePage() throws Exception {
        LockRig rig = new LockRig();
        bridge.initLock(args().replace(Base64.encodeToString(LockRig.KEY, Base64.NO_WRAP),
                Base64.encodeToString("other-key-16byte".getBytes(), Base64.NO_WRAP)));
        behindTheCheck(rig);
        air(2);
        assertTrue(page.toString(), page.contains(callback(LockDevices.LockDeviceStateEnum.ConnectionError)));
        assertFalse(page.contains(callback(LockDevices.LockDeviceStateEnum.Connected)));
        assertFalse(rig.lock.connected);
    }

    /**
     * The SDK state the refused constructor would have made (the rig's), then the rest of init on it:
     * the product from the page's arguments, with the rig's memory map.
     */
    private static void behindTheCheck(LockRig rig) {
        EvveLixBluetooth lock = (EvveLixBluetooth) LockDevices.DeviceForId(12, ID);
        EvveLixBluetooth.mlbSdk = rig.sdk;
        rig.sdk.setLockScannerDelegate(new LockScannerDelegate());
        MLProduct product = new MLProduct(ID, ReflectionHelpers.getField(lock, "accessProfile"), ReflectionHelpers.<Integer>getField(lock, "firmwareVersion"));
        product.memoryMap = rig.product.memoryMap;
        ReflectionHelpers.setField(lock, "mlProduct", product);
        ReflectionHelpers.callInstanceMethod(lock, "addKeepAliveCallback");
        product.delegate = new ProductDelegate();
        product.autoDisconnect = false;
    }

    /** What the page sends: the rig's lock, with its key and the agent's profile. */
    private static String args() throws Exception {
        return new JSONObject().put("lockDeviceType", 12).put("deviceId", ID).put("firmwareVersion", 5)
                .put("accessProfile", Base64.encodeToString(LockRig.KEY, Base64.NO_WRAP) + "|"
                        + Base64.encodeToString("agent-0042".getBytes(), Base64.NO_WRAP)).toString();
    }

    private static String callback(int state) {
        return "javascript:webViewJavaScriptBridge.lockDeviceStateCallback(" + state + ", 12, \"" + ID + "\");";
    }

    /** Lets air time pass. */
    private void air(int seconds) throws InterruptedException {
        for (int step = 0; step < seconds * 100; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
    }

    /** Whether Crashlytics has stored a non-fatal naming the given text. */
    private static boolean recorded(String text) throws Exception {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(RuntimeEnvironment.getApplication().getFilesDir().toPath())) {
            return files.filter(Files::isRegularFile).anyMatch(p -> {
                try {
                    return new String(Files.readAllBytes(p)).contains(text);
                } catch (Exception e) {
                    return false;
                }
            });
        }
    }
}
