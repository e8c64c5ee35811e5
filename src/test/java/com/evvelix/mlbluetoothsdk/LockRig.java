/*
 * Builds a Robolectric test fixture around one simulated lock. It writes licence state into the
 * LicenseManager singleton, marks Bluetooth enabled and every network disconnected, advertises a
 * StubLock, and creates an MLProduct for it from the shared key and a memory map resource. The SDK
 * object is allocated without its constructor and given the pieces that constructor would set, and
 * the Scanner service binder is registered so that binding to it succeeds. connect() comes after
 * construction: it makes the rig the scanner delegate. Delegate callbacks then record into events,
 * callbacks from as(name) record into got, and tests and toString read both.
 */
package com.evvelix.mlbluetoothsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvelix.mlbluetoothsdk.Interfaces.IMLLockScannerDelegate;
import com.evvelix.mlbluetoothsdk.Interfaces.IMLProductDelegate;
import com.evvelix.mlbluetoothsdk.bluetoothscanner.Scanner;
import com.evvelix.mlbluetoothsdk.database.DatabaseML;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.MLBroadcastState;
import com.evvelix.mlbluetoothsdk.enums.SettingType;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.license.LicenseModel;
import com.evvelix.mlbluetoothsdk.models.MLFirmwareUpdateStatus;
import com.evvelix.mlbluetoothsdk.models.MemoryMap;
import com.evvelix.mlbluetoothsdk.models.audittrail.MLAuditTrailEntry;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stublock.StubLock;

/**
 * Test-only rig for SDK jobs behind the licence check, which refuses every key here: the licence
 * state and the product's memory map come from test data, the SDK instance is made as its
 * constructor would after the check, and one lock stand-in is scanned and connected.
 */
public class LockRig implements IMLLockScannerDelegate, IMLProductDelegate {

    /**
     * Sixteen ASCII bytes; the same bytes go to the stub lock and, Base64-encoded, to the product,
     * so both sides share one key.
     */
    public static final byte[] KEY = "lock-key-16bytes".getBytes();
    /**
     * The stub lock's ID and, through deviceId(), the product's device ID both come from this
     * value, which is how productForDevice matches the discovered lock.
     */
    public static final long LOCK_ID = 1_234_567_890L;

    public final Application app = RuntimeEnvironment.getApplication();
    public final StubLock lock;
    public final MLProduct product;
    public final MLBluetoothSDK sdk;
    /** Delegate events in order, and each named callback's result or error. */
    public final List<String> events = new ArrayList<>();
    /**
     * Keyed by callback name; a repeated name overwrites its value but keeps its first position,
     * since LinkedHashMap keeps insertion order.
     */
    public final Map<String, Object> got = new LinkedHashMap<>();

    /** A licence with every lock command and setting but the denied ones, and a lock in range. */
    public LockRig(CommandType... denied) throws Exception {
        // Licence state is written first, so it is already in place when the SDK object is created
        // below.
        license(denied);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Offline (Wi-Fi and mobile known but not connected), so no telemetry or web call is made.
        ConnectivityManager networks = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both network types get a NetworkInfo that is available but not connected; the type name
        // field is written by reflection so each info reports WIFI or MOBILE.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, false);
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(networks).setNetworkInfo(type, info);
        }
        // The stub gets the same KEY and LOCK_ID as the product below; advertise() makes it
        // visible to the scan that bluetoothReady starts.
        lock = new StubLock("C0:FF:EE:00:00:01", KEY, 42740, LOCK_ID, 5);
        lock.advertise();
        // The product's credential string is the Base64 key and a Base64 agent string joined by a
        // bar.
        product = new MLProduct(deviceId(), Base64.encodeToString(KEY, Base64.NO_WRAP) + "|"
                + Base64.encodeToString("agent-0042".getBytes(), Base64.NO_WRAP), 5);
        // memorymap.json is loaded from the test resources beside this class and parsed by Gson
        // into the product's memory map.
        product.memoryMap = new Gson().fromJson(new InputStreamReader(
                LockRig.class.getResourceAsStream("memorymap.json")), MemoryMap.class);
        product.delegate = this;
        sdk = sdkBehindCheck();
        // Robolectric creates the Scanner service, and its binder is registered for the Scanner
        // component, so the shadow application connects any bind to Scanner with this binder.
        Scanner scanner = Robolectric.buildService(Scanner.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Scanner.class), scanner.onBind(null));
    }

    /**
     * Builds a licence that expires one day (86,400,000 ms) from now. It lists every command whose
     * value is below DisableGPS's value, except the denied ones, and every setting. It stores the
     * licence in the LicenseManager singleton and marks it valid.
     */
    public static void license(CommandType... denied) throws Exception {
        LicenseModel model = new LicenseModel();
        model.Exp = new Date(System.currentTimeMillis() + 86_400_000L);
        model.Cmd = new ArrayList<>();
        model.Set = new ArrayList<>();
        for (CommandType command : CommandType.values()) {
            // Values from DisableGPS upward are left out even when not denied; with no arguments,
            // Arrays.asList(denied) is empty and removes nothing else.
            if (command.getValue() < CommandType.DisableGPS.getValue() && !Arrays.asList(denied).contains(command)) {
                model.Cmd.add(command.getValue());
            }
        }
        for (SettingType setting : SettingType.values()) {
            model.Set.add(setting.getValue());
        }
        SdkTestSupport.set(LicenseManager.getInstance(), "license", model);
        LicenseManager.getInstance().isValid = true;
    }

    /** What the constructor does once the licence check has passed. */
    private MLBluetoothSDK sdkBehindCheck() throws Exception {
        // Unsafe.allocateInstance makes the object without running any constructor or field
        // initialiser, so every field the SDK needs later has to be set here by hand.
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object u = unsafe.get(null);
        MLBluetoothSDK made = (MLBluetoothSDK) u.getClass().getMethod("allocateInstance", Class.class)
                .invoke(u, MLBluetoothSDK.class);
        // The receiver is kept in a local because it is both stored on the SDK and registered for
        // broadcasts below; the service connection is only stored.
        Object receiver = inner(made, "$2");
        SdkTestSupport.set(made, "serviceConnection", inner(made, "$1"));
        SdkTestSupport.set(made, "broadcastReceiver", receiver);
        // The static context is a weak reference; the Application held in this rig's app field
        // keeps it reachable.
        MLBluetoothSDK.context = new WeakReference<>(app);
        DatabaseML.destroyInstance(); // the one from an earlier test's application
        // After destroyInstance, getDb creates a new database bound to this test's application.
        DatabaseML.getDb(app);
        // The receiver is registered through LocalBroadcastManager and hears only these two
        // actions.
        IntentFilter filter = new IntentFilter("ML_BLUETOOTH_READY");
        filter.addAction("ML_NO_BLUETOOTH_ADAPTER");
        LocalBroadcastManager.getInstance(app).registerReceiver((BroadcastReceiver) receiver, filter);
        return made;
    }

    /**
     * Creates the MLBluetoothSDK nested class named by the suffix through its constructor that
     * takes an SDK instance, so the new object is tied to the given SDK.
     */
    private static Object inner(MLBluetoothSDK sdk, String suffix) throws Exception {
        java.lang.reflect.Constructor<?> c = Class.forName(MLBluetoothSDK.class.getName() + suffix)
                .getDeclaredConstructor(MLBluetoothSDK.class);
        c.setAccessible(true);
        return c.newInstance(sdk);
    }

    /**
     * Writes LOCK_ID in base 36, left-pads it to six characters with zeros and upper-cases it:
     * 1,234,567,890 gives kf12oi, so the result is KF12OI, already six long.
     */
    public static String deviceId() {
        return String.format("%6s", Long.toString(LOCK_ID, 36)).replace(' ', '0').toUpperCase();
    }

    /** Binds the scanner, scans and connects; the link is then kept up, as the app keeps it. */
    public LockRig connect() throws InterruptedException {
        // Turned off before the delegate is set; one second of air time is then given for the
        // ready event, the scan and the connection to come through the delegate methods below.
        product.autoDisconnect = false;
        sdk.setLockScannerDelegate(this);
        return air(1);
    }

    /** Lets the given seconds of air time pass, in steps that give the SDK's own threads their turn. */
    public LockRig air(int seconds) throws InterruptedException {
        // Each step moves the main looper's clock 10 ms and runs what became due, then sleeps 1 ms
        // of real time: air(1) is 100 steps, one second of looper time and at least 100 ms of real
        // time.
        for (int step = 0; step < seconds * 100; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        return this;
    }

    /** A callback that keeps its result, or its error, under the given name. */
    public <T> MLCommandCallback<T> as(String name) {
        // Stores the error when there is one and otherwise the result, so a null result with no
        // error stores null under the name.
        return (result, error) -> got.put(name, error != null ? error : result);
    }

    /**
     * Scanning starts only once the SDK reports that Bluetooth is ready.
     */
    @Override public void bluetoothReady() { events.add("ready"); sdk.startScanning(); }
    @Override public void bluetoothFailedWithDisconnectCode(String id, int code) { events.add("failed " + code); }
    @Override public void didDiscoverDevice(String id) { events.add("found " + id); }
    @Override public void onScanFailed(int code) { events.add("scan failed " + code); }
    /**
     * Only the lock whose ID equals the product's device ID gets a product; every other device
     * gets null.
     */
    @Override public MLProduct productForDevice(String id) { return id.equals(product.deviceId) ? product : null; }
    /**
     * Accepts every device at any signal strength.
     */
    @Override public boolean shouldConnect(String id, int rssi) { return true; }
    @Override public void didConnect(MLProduct p) { events.add("connected"); }
    /**
     * Prints both records, so an assertion message that includes the rig shows what happened.
     */
    @Override public String toString() { return events + " " + got; }
    @Override public void didDisconnect(MLProduct p) { events.add("disconnected"); }
    @Override public void didFailToConnect(MLProduct p, Exception e) { events.add("not connected: " + e); }
    @Override public void didChangeState(MLProduct p, MLBroadcastState state) { }
    @Override public void firmwareUpdateStatusUpdate(MLProduct p, MLFirmwareUpdateStatus status) { }
    @Override public void shouldUpdateProductData(MLProduct p) { }
    @Override public void didUploadAuditEntries(MLProduct p, MLAuditTrailEntry[] entries) { }
}
