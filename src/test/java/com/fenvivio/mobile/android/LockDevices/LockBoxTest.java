package com.fenvivio.mobile.android.LockDevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvelix.mlbluetoothsdk.LockRig;
import com.evvelix.mlbluetoothsdk.MLBluetoothSDK;
import com.fenvivio.mobile.android.WebViewActivity;
import com.google.firebase.FirebaseApp;

import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import apphost.AppStart;

/** Lock boxes driven by the page through the WebView's lockDeviceAndroidJSInterface. */
@RunWith(RobolectricTestRunner.class)
public class LockBoxTest {

    private static final String ID = LockRig.deviceId();
    private WebViewActivity.LockDevicesInterface page;
    /** Each lockDeviceStateCallback state the page was sent, in order. */
    private final List<Integer> heard = new ArrayList<>();

    /**
     * Test-only: what the SDK constructor does once the licence check has passed (the app's licence
     * resource holds no key, so the real constructor always refuses). The licence state itself is
     * the rig's.
     */
    @Implements(MLBluetoothSDK.class)
    public static class SdkBehindCheck {
        @RealObject MLBluetoothSDK sdk;

        @Implementation
        protected void __constructor__(String key, Context context) throws Exception {
            MLBluetoothSDK.context = new WeakReference<>(context);
            for (String[] inner : new String[][]{{"serviceConnection", "$1"}, {"broadcastReceiver", "$2"}}) {
                java.lang.reflect.Constructor<?> c = Class.forName(MLBluetoothSDK.class.getName() + inner[1]).getDeclaredConstructor(MLBluetoothSDK.class);
                c.setAccessible(true);
                ReflectionHelpers.setField(sdk, inner[0], c.newInstance(sdk));
            }
            IntentFilter filter = new IntentFilter("ML_BLUETOOTH_READY");
            filter.addAction("ML_NO_BLUETOOTH_ADAPTER");
            LocalBroadcastManager.getInstance(context).registerReceiver(ReflectionHelpers.<BroadcastReceiver>getField(sdk, "broadcastReceiver"), filter);
        }
    }

    @Before
    public void setUp() throws Exception {
        AppStart.startFirebase();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        page = (WebViewActivity.LockDevicesInterface) shadowOf(WebViewActivity.webView).getJavascriptInterface("lockDeviceAndroidJSInterface");
    }

    @After
    public void tearDown() {
        LockDevices.CleanupDevices();
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void initLockIsRefusedByTheLicenceRecordedAndTheAppGoesOn() throws Exception {
        LockRig rig = new LockRig();
        page.initLock(args(LockRig.KEY));
        air(3000);
        assertTrue(recorded("MLInvalidLicenseException"));
        assertNull(EvveLixBluetooth.mlbSdk);
        assertFalse(rig.lock.connected);
        assertTrue(heard.isEmpty());
    }

    @Test
    @Config(shadows = SdkBehindCheck.class, instrumentedPackages = "com.evvelix.mlbluetoothsdk.MLBluetoothSDK")
    public void initConnectsKeepAliveReportsOpenLockUnlocksThenDisconnects() throws Exception {
        LockRig rig = new LockRig();
        initLock(rig, LockRig.KEY);
        assertTrue(rig.lock.connected);
        assertEquals(LockDevices.LockDeviceStateEnum.Connected, (int) heard.get(0));
        assertTrue(heard.toString(), heard.contains(LockDevices.LockDeviceStateEnum.Locked));

        rig.lock.setOpen(true, true);
        air(15000);
        assertTrue(heard.toString(), heard.contains(LockDevices.LockDeviceStateEnum.Open));

        heard.clear();
        page.openLock(args(LockRig.KEY));
        air(3000);
        assertTrue(rig.lock.primaryUnlocked);
        assertFalse(rig.lock.connected);
        assertTrue(heard.toString(), heard.contains(LockDevices.LockDeviceStateEnum.Unlocked));
        assertTrue(heard.contains(LockDevices.LockDeviceStateEnum.Disconnected));
    }

    @Test
    @Config(shadows = SdkBehindCheck.class, instrumentedPackages = "com.evvelix.mlbluetoothsdk.MLBluetoothSDK")
    public void cleanupLockThenCleanupLocksStopTheSdk() throws Exception {
        LockRig rig = new LockRig();
        initLock(rig, LockRig.KEY);
        MLBluetoothSDK sdk = EvveLixBluetooth.mlbSdk;
        page.cleanupLock(args(LockRig.KEY));
        air(2000);
        assertNull(EvveLixBluetooth.mlbSdk);
        assertFalse(sdk.scanner.isScanning || rig.lock.connected);
        assertTrue(heard.toString(), heard.contains(LockDevices.LockDeviceStateEnum.Disconnected));
        assertNull(LockDevices.DeviceForId(LockDevices.LockDeviceType.EvveLixBluetooth, ID));

        initLock(rig, LockRig.KEY);
        page.cleanupLocks();
        air(2000);
        assertNull(EvveLixBluetooth.mlbSdk);
        assertFalse(rig.lock.connected);
    }

    @Test
    @Config(shadows = SdkBehindCheck.class, instrumentedPackages = "com.evvelix.mlbluetoothsdk.MLBluetoothSDK")
    public void aSecondLockStopsTheEarlierSdkSoCleanupReleasesEverySdk() throws Exception {
        LockRig rig = new LockRig();
        initLock(rig, LockRig.KEY);
        page.initLock(args(LockRig.KEY).replace(ID, "0SECND"));
        air(3000);
        page.cleanupLocks();
        air(1000);
        assertNull(EvveLixBluetooth.mlbSdk);
        // no SDK is left bound to the scanner service
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
                .noneMatch(c -> c.getClass().getName().startsWith(MLBluetoothSDK.class.getName())));
    }

    @Test
    @Config(shadows = SdkBehindCheck.class, instrumentedPackages = "com.evvelix.mlbluetoothsdk.MLBluetoothSDK")
    public void aLockThatDoesNotAnswerIsAConnectionErrorOnThePage() throws Exception {
        LockRig rig = new LockRig();
        // Nothing answers the connection: Android gives up after its timeout with GATT_ERROR (133).
        ((ShadowBluetoothDevice) Shadow.extract(rig.lock.device)).setGattConnectionInterceptor(gatt ->
                new Handler(Looper.getMainLooper()).postDelayed(() -> ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback()
                        .onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED), 30000));
        page.initLock(args(LockRig.KEY));
        air(31000);
        assertTrue(heard.toString(), heard.contains(LockDevices.LockDeviceStateEnum.ConnectionError));
        assertFalse(heard.contains(LockDevices.LockDeviceStateEnum.Connected));
        assertTrue(recorded("didFailToConnect"));
    }

    @Test
    public void openLockOnADeviceNeverInitialisedIsRecordedOnly() throws Exception {
        LockRig rig = new LockRig();
        page.openLock(args(LockRig.KEY));
        air(3000);
        assertTrue(recorded("Opening not initialized lock device"));
        assertTrue(heard.isEmpty());
        assertFalse(rig.lock.connected || rig.lock.primaryUnlocked);
    }

    /** The page's initLock, with the product's memory map from the rig's test data, then air time to connect. */
    private void initLock(LockRig rig, byte[] key) throws Exception {
        page.initLock(args(key));
        EvveLixBluetooth lock = (EvveLixBluetooth) LockDevices.DeviceForId(LockDevices.LockDeviceType.EvveLixBluetooth, ID);
        lock.getMlProduct().memoryMap = rig.product.memoryMap;
        air(3000);
    }

    /** What the page sends for the rig's lock: its key and the agent's profile. */
    private static String args(byte[] key) throws Exception {
        return new JSONObject().put("lockDeviceType", LockDevices.LockDeviceType.EvveLixBluetooth).put("deviceId", ID)
                .put("firmwareVersion", 5).put("accessProfile", Base64.encodeToString(key, Base64.NO_WRAP) + "|"
                        + Base64.encodeToString("agent-0042".getBytes(), Base64.NO_WRAP)).toString();
    }

    /** Runs the main looper task by task for the given air time, noting each call the page gets. */
    private void air(long millis) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        String last = shadowOf(WebViewActivity.webView).getLastLoadedUrl();
        while (SystemClock.uptimeMillis() < end) {
            Duration next = looper.getNextScheduledTaskTime();
            if (next.isZero() || next.toMillis() > end) {
                Thread.sleep(2); // background work may still post
                looper.idleFor(Duration.ofMillis(Math.min(10, end - SystemClock.uptimeMillis())));
            } else {
                looper.runOneTask();
            }
            String url = shadowOf(WebViewActivity.webView).getLastLoadedUrl();
            // Each call is a new string, so even a repeated state shows as a new load.
            if (url != last && url != null && url.contains("lockDeviceStateCallback(")) {
                assertTrue(url, url.endsWith(", " + LockDevices.LockDeviceType.EvveLixBluetooth + ", \"" + ID + "\");"));
                heard.add(Integer.parseInt(url.replaceAll(".*lockDeviceStateCallback\\((\\d+),.*", "$1")));
            }
            last = url;
        }
    }

    /** Whether Crashlytics has stored a non-fatal naming the text (it writes on its own thread). */
    private static boolean recorded(String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            try (Stream<Path> files = Files.walk(RuntimeEnvironment.getApplication().getFilesDir().toPath())) {
                if (files.filter(Files::isRegularFile).anyMatch(p -> {
                    try {
                        return new String(Files.readAllBytes(p), "ISO-8859-1").contains(text);
                    } catch (Exception e) {
                        return false;
                    }
                })) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }
}
