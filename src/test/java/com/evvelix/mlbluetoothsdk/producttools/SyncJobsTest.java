/*
 * Drives the Bluetooth SDK's sync paths end to end under Robolectric. A simulated lock from
 * LockRig connects, and its audit trail, encounters and firmware steps go to a local HTTP service,
 * while the SDK's own database caches whatever cannot be sent. setUp grants licence commands by
 * reflection, points the web and region accounts at that service, clears the client singletons and
 * marks mobile data connected. It then writes four door events into the lock. Tests wait with
 * until(), which sleeps real time and advances the main looper together, since the SDK works both
 * on its own threads and through main-thread callbacks. tearDown makes shouldConnect refuse the
 * lock and drains pending work before stopping the server.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evvelix.mlbluetoothsdk.LockRig;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.SdkTestSupport;
import com.evvelix.mlbluetoothsdk.database.AuditEntryData;
import com.evvelix.mlbluetoothsdk.database.EncounterData;
import com.evvelix.mlbluetoothsdk.database.LockCounterData;
import com.evvelix.mlbluetoothsdk.database.entities.AuditEntry;
import com.evvelix.mlbluetoothsdk.database.entities.Encounter;
import com.evvelix.mlbluetoothsdk.database.entities.LockCounter;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.MLRegion;
import com.evvelix.mlbluetoothsdk.license.ApiAuthModel;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.license.LicenseModel;
import com.evvelix.mlbluetoothsdk.models.MLFirmwareUpdateStatus;
import com.evvelix.mlbluetoothsdk.models.audittrail.BasicEntry;
import com.evvelix.mlbluetoothsdk.models.audittrail.FirmwareUpdateInitiated;
import com.evvelix.mlbluetoothsdk.models.audittrail.PasscodeUnlockShackle;
import com.evvelix.mlbluetoothsdk.online.VESdkWebClient;
import com.evvelix.mlbluetoothsdk.online.VETelemetryClient;
import com.evvelix.mlbluetoothsdk.online.models.AuthResponse;
import com.evvelix.mlbluetoothsdk.online.models.EncounterAuditTrail;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubserver.LockMakerApi;
import stubserver.StubServer;

/**
 * Jobs 19-20 from the SDK's own entry points (connection state checks, timer poll, network
 * callback, public calls) against the lock stand-in and the lock maker's stand-in service.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /**
     * Reassigned by the offline test when it restarts the service, so tearDown always stops the
     * instance that is running.
     */
    private StubServer server;
    private LockRig rig;
    /**
     * Read by the shouldConnect override; once tearDown sets it, scan results that arrive late can
     * no longer reconnect the lock.
     */
    private boolean done;
    /**
     * Each firmware status callback appends "state percent", for example "Applying 25", so tests
     * can compare the whole sequence as one list.
     */
    private final List<String> firmware = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        RuntimeEnvironment.getApplication().deleteDatabase("dataML.zad"); // no rows of an earlier test
        rig = new LockRig() {
            @Override public void firmwareUpdateStatusUpdate(MLProduct p, MLFirmwareUpdateStatus s) {
                firmware.add(s.state + " " + s.percentComplete);
            }
            @Override public boolean shouldConnect(String id, int rssi) {
                return !done;
            }
        };
        // Behind the licence check: telemetry, audit events, firmware updates, no GPS (Play
        // services can't locate here), and the lock maker's accounts on this machine.
        LicenseModel model = field(LicenseManager.getInstance(), "license");
        for (CommandType c : new CommandType[]{CommandType.EnableTelemetry, CommandType.ReceiveAuditEvents,
                CommandType.FWUpdate, CommandType.DisableGPS}) {
            model.Cmd.add(c.getValue());
        }
        // Both accounts come from account(), so web calls and NorthAmerica telemetry both reach
        // /lockmaker/ on the local port.
        SdkTestSupport.set(LicenseManager.getInstance(), "webApiLicense", account("WEB-0042-FENVIVIO", "web-pass-0042"));
        SdkTestSupport.set(LicenseManager.getInstance(), "regionModels",
                Collections.singletonMap(MLRegion.NorthAmerica, account("TEL-NA-0042-FENVIVIO", "tel-pass-0042")));
        // Both client instances are cleared because they may still hold accounts, tokens or a base
        // URL from an earlier test. The region test later clears the telemetry instance again for
        // the same reason.
        SdkTestSupport.set(VESdkWebClient.class, "instance", null);
        SdkTestSupport.set(VETelemetryClient.class, "instance", null);
        ConnectivityManager cm = (ConnectivityManager) rig.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the mobile network marked CONNECTED, the SDK's connectivity check lets uploads go
        // out straight away instead of caching them.
        shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)).setConnectionStatus(NetworkInfo.State.CONNECTED);
        // Someone opened and closed the door twice before the phone came by.
        for (int i = 0; i < 4; i++) {
            // With i from 0 to 3, the second argument is true, false, true, false, which gives two
            // open and close pairs. That makes four trail entries, which the upload test later
            // sees stored as [9, 10, 9, 10].
            rig.lock.setOpen(true, i % 2 == 0);
        }
    }

    @Test
    public void parsedEntriesKeepUserIdAndUnlockTime() {
        BasicEntry entry = new BasicEntry();
        // The buffer holds three little-endian ints, 1000, 42 and 5; the test expects userId to be
        // 42, the second of them.
        entry.data = java.nio.ByteBuffer.allocate(12).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(42).putInt(5).array();
        FirmwareUpdateInitiated initiated = new FirmwareUpdateInitiated();
        initiated.parse(entry);
        assertEquals(Integer.valueOf(42), initiated.userId);

        // The six bytes end in 7, which the shackle entry must report as unlockTime; dataLength is
        // set to match the shorter buffer.
        entry.data = new byte[]{0, 0, 0, 0, 1, 7};
        entry.dataLength = 6;
        PasscodeUnlockShackle shackle = new PasscodeUnlockShackle();
        shackle.parse(entry);
        assertEquals(Integer.valueOf(7), shackle.unlockTime);
    }

    @After
    public void tearDown() throws InterruptedException {
        // The app lets the lock go; the SDK's work in flight (uploads, token retries, the state
        // timer) ends before the next test, whose lock has the same address.
        done = true;
        // Scanning stops first, then 60 passes of 50 ms real sleep and 200 ms looper time follow:
        // about 3 s of wall time and 12 s of main-looper time for timers and retries to settle.
        rig.sdk.stopScanning();
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        server.stop();
    }

    private static ApiAuthModel account(String li, String pw) {
        ApiAuthModel m = new ApiAuthModel();
        // The trailing slash matters because request paths are matched by their ending, such as
        // "uploadAuditEvents".
        m.Url = "http://localhost:" + StubServer.PORT + "/lockmaker/";
        m.Li = li;
        m.Pw = pw;
        return m;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass
        // would throw NoSuchFieldException.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target);
    }

    /** Lets air time pass about as fast as the service answers, until the condition holds. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        // At most 600 passes of 50 ms each, about 30 s. The loop exits early as soon as the
        // condition holds.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The condition is checked once more after the loop, so a timeout fails with a dump of
        // lock events, firmware states, the cache summary and every request path.
        assertTrue("not reached; lock " + rig.events + ", firmware " + firmware + ", db " + cached()
                + ", service " + server.requests.stream().map(r -> r.path).collect(Collectors.toList()), condition.getAsBoolean());
    }

    private Object[] stored(String device) {
        // An unknown device maps to an empty map, so the result is a zero-length array and not a
        // null dereference; each stored JSON event becomes its auditEventType int.
        return LockMakerApi.current.auditEvents.getOrDefault(device, new java.util.concurrent.ConcurrentSkipListMap<>())
                .values().stream().map(e -> e.get("auditEventType").getAsInt()).toArray();
    }

    /** What the SDK's database holds for the lock. */
    private String cached() {
        try {
            // The exact "N entries, M encounters" text is compared by the offline test, so its
            // format is part of the assertions.
            return cachedEntries().size() + " entries, " + cachedEncounters().size() + " encounters";
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private List<AuditEntry> cachedEntries() throws InterruptedException {
        // The predicate accepts any list, so poll returns the first answer the database callback
        // delivers, even an empty list.
        return SdkTestSupport.poll(cb -> AuditEntryData.getEntriesForDevice(rig.product.deviceId, cb), (List<AuditEntry> l) -> true);
    }

    private List<Encounter> cachedEncounters() throws InterruptedException {
        return SdkTestSupport.poll(EncounterData::getEncounters, (List<Encounter> l) -> true);
    }

    @Test
    public void timerPollUploadsTheTrailOnceAndKeepsTheLockCounter() throws Exception {
        // The web client holds a token the service has since forgotten: the index query fails and
        // the poll goes on from the local counter, once.
        VESdkWebClient web = VESdkWebClient.getClient();
        AuthResponse revoked = new AuthResponse();
        revoked.apiToken = "revoked";
        // The expiry is far in the future, so the token looks current and is used as-is; only the
        // service's rejection makes the index query fail.
        revoked.tokenExpires = "2099-01-01T00:00:00Z";
        SdkTestSupport.set(web, "authResponse", revoked);

        rig.connect();
        String id = rig.product.deviceId;
        // Four events were written in setUp, so the service must hold all four.
        until(() -> stored(id).length == 4);
        // The lock counter keeps the last index sent, so the next poll finds nothing new.
        SdkTestSupport.poll(cb -> LockCounterData.getLockCounter(id, cb), (LockCounter c) -> c.auditTrailCounter == 3);
        // Letting air time pass and then waiting a real second gives the state timer room to poll
        // again; the single uploadAuditEvents request checked below shows that the second poll
        // sent nothing.
        rig.air(6);
        Thread.sleep(1000);

        assertEquals("[9, 10, 9, 10]", java.util.Arrays.toString(stored(id)));
        assertEquals(1, server.requests.stream().filter(r -> r.path.endsWith("uploadAuditEvents")).count());
        // Entries the service accepted are not left in the local cache.
        assertTrue(cachedEntries().isEmpty());
    }

    @Test
    public void theTrailIsReadToItsNewestEventAndEveryReadCallsBack() throws Exception {
        // 82 events: one read brings 81, so the newest comes in a second read.
        for (int i = 4; i < 82; i++) {
            rig.lock.setOpen(true, i % 2 == 0);
        }
        rig.connect();
        String id = rig.product.deviceId;
        until(() -> stored(id).length == 82);

        // Nothing new since the last sync; a failed count read; a failed batch read.
        ProductAuditTrailManager trail = rig.product.getManager().auditTrailManager;
        Exception failed = new Exception("read failed");
        // The "nothing new" callback is expected to receive 81.
        trail.readAndSendTrail(0, 81, rig.as("nothing new"));
        // The callbacks are built directly so their failure paths run without a lock. Each must
        // pass the very same exception object on to the app's callback.
        new ProductAuditTrailManager.EventCountCallback(trail, 0, 0, rig.as("no count")).result(null, failed);
        new ProductAuditTrailManager.BatchReadCallback(trail, 0, rig.as("no batch")).result(null, failed);
        until(() -> rig.got.containsKey("nothing new"));
        assertEquals(81, rig.got.get("nothing new"));
        assertEquals(failed, rig.got.get("no count"));
        assertEquals(failed, rig.got.get("no batch"));
    }

    @Test
    public void theStateTimerKeepsOneThreadAcrossSleeps() throws Exception {
        rig.connect();
        // This is the count of MLSDKCount threads after the first connect; it must be the same
        // after three more connections.
        long threads = stateThreads();
        // Each idle pass lets the lock go (the state timer stops) and the app connects again.
        rig.product.autoDisconnect = true;
        for (int i = 1; i <= 3; i++) {
            int n = i;
            until(() -> Collections.frequency(rig.events, "disconnected") >= n);
            rig.sdk.startScanning();
        }
        // One first connection plus three reconnects makes four connected events.
        until(() -> Collections.frequency(rig.events, "connected") >= 4);
        assertEquals(threads, stateThreads());
    }

    private static long stateThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("MLSDKCount")).count();
    }

    @Test
    public void encountersCallBackWhenTheLocationOrTheRegionsServiceIsMissing() throws Exception {
        // Location allowed: Play services can't locate here, so the lookup fails.
        LicenseModel model = field(LicenseManager.getInstance(), "license");
        // Boxing the value makes this remove by value, not by position, so only DisableGPS leaves
        // the command list and location lookup is attempted.
        model.Cmd.remove(Integer.valueOf(CommandType.DisableGPS.getValue()));
        rig.connect();
        until(() -> !LockMakerApi.current.encounters.isEmpty());
        // The failed lookup still lets the encounter go out, just without a latitude.
        assertNull(LockMakerApi.current.encounters.get(0).get("latitude"));

        // A region whose account has no URL gets no API client.
        ApiAuthModel noUrl = account("TEL-NA-0042-FENVIVIO", "tel-pass-0042");
        // The same account without a URL; the client rebuilt below must report failure through the
        // callback and not throw.
        noUrl.Url = null;
        SdkTestSupport.set(LicenseManager.getInstance(), "regionModels", Collections.singletonMap(MLRegion.NorthAmerica, noUrl));
        SdkTestSupport.set(VETelemetryClient.class, "instance", null);
        VETelemetryClient.getClient().sendEncounterEvents(MLRegion.NorthAmerica, new EncounterAuditTrail(), rig.as("upload"));
        // An Exception as the callback's value is the expected outcome for the missing client.
        until(() -> rig.got.get("upload") instanceof Exception);
    }

    @Test
    public void connectCorrectsTheLockTimeAndUploadsAnEncounter() throws Exception {
        // The lock's clock starts an hour ahead; connecting must bring it within 5 seconds of the
        // phone's.
        rig.lock.clockOffset = 3600;
        rig.connect();
        until(() -> !LockMakerApi.current.encounters.isEmpty());

        assertTrue("lock clock off by " + rig.lock.clockOffset, Math.abs(rig.lock.clockOffset) < 5);
        // Index 4 is the first entry after setUp's four door events.
        assertEquals(4, rig.lock.auditTrail.get(4)[0]); // the lock logged the time written
        JsonObject encounter = LockMakerApi.current.encounters.get(0);
        assertEquals(rig.product.deviceId, encounter.get("deviceIdentifier").getAsString());
        assertEquals(rig.lock.battery, encounter.get("batteryLevel").getAsInt());
        assertNull(encounter.get("latitude"));
        // A successful upload leaves no encounter in the local database.
        assertTrue(cachedEncounters().isEmpty());
    }

    @Test
    public void offlineUploadsAreCachedThenSentAndDeletedWhenTheNetworkReturns() throws Exception {
        // Stopping the service before connecting makes every upload fail. The data is then cached:
        // 4 door events plus the time-write entry make 5 entries, with 1 encounter.
        server.stop();
        rig.lock.clockOffset = 3600;
        rig.connect();
        until(() -> cached().equals("5 entries, 1 encounters"));

        // A new server; assigning the field keeps tearDown stopping the live one.
        server = StubServer.start();
        ConnectivityManager cm = (ConnectivityManager) rig.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every callback the SDK registered is told a network is available; this is the only
        // trigger for sending the cache in this test.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        String id = rig.product.deviceId;
        until(() -> stored(id).length == 5 && LockMakerApi.current.encounters.size() == 1);
        // The fifth stored event comes from the clock write made on connecting.
        assertEquals(4, stored(id)[4]); // the time written on connecting
        assertEquals(rig.lock.battery, LockMakerApi.current.encounters.get(0).get("batteryLevel").getAsInt());
        // Once sent, cached rows are deleted, so the summary reaches zero for both kinds.
        until(() -> cached().equals("0 entries, 0 encounters"));
    }

    @Test
    public void firmwareCommandsRunInSequenceThenTheUpdateIsValidated() throws Exception {
        // The 5 passed here comes back in the validation key checked at the end, deviceId + "/5".
        rig.connect().product.updateFirmware(5);
        // Sequence 0 ends with a disconnect; the app scans again and the rest follows.
        until(() -> rig.events.contains("disconnected"));
        rig.sdk.startScanning();
        until(() -> firmware.contains("Complete 100"));

        // The list is compared in full, so both the order of states and each percentage are fixed.
        assertEquals("[Downloading 0, Applying 0, Applying 25, Applying 50, Applying 75, Complete 100]", firmware.toString());
        assertEquals(3, rig.lock.memory[0x1C]); // the three commands' writes, in commandSequence order
        // An empty queue is passed; the service must then record deviceId/5 as validated.
        rig.product.getManager().ackFWUpdates(new ArrayList<>());
        until(() -> LockMakerApi.current.validated.contains(rig.product.deviceId + "/5"));
    }

    @Test
    public void firmwareCallsReportFailureWhenTheServiceIsUnreachable() throws Exception {
        server.stop();
        rig.connect();
        List<String> queue = new ArrayList<>();
        // With the service stopped, the device id goes into the caller's queue and the status goes
        // Validating then Error.
        rig.product.getManager().ackFWUpdates(queue);
        assertEquals(Collections.singletonList(rig.product.deviceId), queue);
        until(() -> firmware.equals(Arrays.asList("Validating 0", "Error 0")));
        rig.product.updateFirmware(5);

        // The firmware update also ends in "Error 0", bringing the count to two.
        until(() -> Collections.frequency(firmware, "Error 0") == 2);
        // The queue empties after the failure.
        until(queue::isEmpty); // a failed validation may be tried again
    }
}
