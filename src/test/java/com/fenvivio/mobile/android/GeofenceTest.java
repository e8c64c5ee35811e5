package com.fenvivio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import apphost.AppStart;
import stubserver.StubServer;

/** Job 10: geofences from the stand-in server to the GeofencingClient, and transitions logged back. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private static StubServer server;
    private Context app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppStart.startFirebase();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.getSharedPreferences("STAppData", 0).edit().putString("DeviceId", "dev-agent-1").commit();
    }

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Play services can't run here: the real client fails the removal with ApiException 17, so its
     * success callback (which calls addGeofences) is stood in for by calling addGeofences on the same
     * requester; the request it hands to the real client is read before that call fails too.
     */
    @Test
    public void serverGeofencesBecomeTheRequestGivenToTheClient() throws Exception {
        GeofenceRequester requester = new GeofenceRequester(app);
        requester.SetGeofences();
        await(() -> debug("GeofenceRemoverResult").startsWith("Error: 17: "));

        ReflectionHelpers.callInstanceMethod(requester, "addGeofences");
        GeofencingRequest request = ReflectionHelpers.getField(requester, "geofencingRequest");
        assertEquals(GeofencingRequest.INITIAL_TRIGGER_DWELL, request.getInitialTrigger());
        List<Geofence> fences = request.getGeofences();
        assertEquals(3, fences.size());
        String[] ids = {"42", "43", "44"}, exps = {"12/31/2030 18:00", "06/30/2031 09:30", "01/15/2031 12:00"};
        int[] transitions = {Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_EXIT, Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT};
        float[] radii = {150, 200, 100.5f};
        for (int i = 0; i < 3; i++) {
            Geofence f = fences.get(i);
            assertEquals(ids[i], f.getRequestId());
            assertEquals(transitions[i], f.getTransitionTypes());
            assertEquals(radii[i], f.getRadius(), 0);
            long expected = SystemClock.elapsedRealtime() + new SimpleDateFormat("MM/dd/yyyy HH:mm").parse(exps[i]).getTime() - System.currentTimeMillis();
            assertEquals(expected, f.getExpirationTime(), 60_000);
        }
        assertEquals(41.8781, fences.get(0).getLatitude(), 1e-6);
        assertEquals(-87.6298, fences.get(0).getLongitude(), 1e-6);
        assertNotNull(PendingIntent.getBroadcast(app, 0, new Intent(app, GeofenceTransitionsBroadcastReceiver.class), PendingIntent.FLAG_NO_CREATE));
        await(() -> debug("GeofenceRequestResult").startsWith("Error while adding geofence(s): 17: "));
    }

    /** A fetch the server refuses (a stored token it never issued) is tried again, 4 times in all. */
    @Test
    public void refusedFetchIsRetried() throws Exception {
        app.getSharedPreferences("STAppData", 0).edit().putString("apiTokenValue", "stale")
                .putLong("apiTokenExpiration", System.currentTimeMillis() + 3_600_000).commit();
        int before = fetches();
        new GeofenceRequester(app).SetGeofences();
        await(() -> fetches() == before + 4);
        Thread.sleep(500);
        assertEquals(before + 4, fetches());
    }

    /** Offline at first: the wait is cut short once the network is back, and that one fetch ends the loop. */
    @Test
    public void oneFetchOnceTheNetworkIsBack() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        int before = fetches();
        Thread t = new Thread(new GeofenceRequester(app)::SetGeofences);
        t.start();
        Thread.sleep(300);
        shadowOf(cm).setActiveNetworkInfo(up);
        t.interrupt();
        t.join(3000);
        boolean ended = !t.isAlive();
        while (t.isAlive()) { t.interrupt(); t.join(100); }
        assertTrue(ended);
        await(() -> fetches() == before + 1);
    }

    private int fetches() {
        return (int) server.requests.stream().filter(r -> r.path.equals("/api/geofence/getgeofences")).count();
    }

    /** An event intent shaped as Play services builds one, sent to the manifest's receiver. */
    @Test
    public void enterEventIsLoggedOnTheServer() throws Exception {
        Geofence g = new Geofence.Builder().setRequestId("42").setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setCircularRegion(41.8781, -87.6298, 150).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        Parcel p = Parcel.obtain();
        ((Parcelable) g).writeToParcel(p, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(p.marshall());
        app.sendBroadcast(new Intent(app, GeofenceTransitionsBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", new Location("fused")));
        await(() -> get("/api/geofence/geofencelog").contains("{\"geofenceId\":\"42\",\"transition\":1,"));
    }

    private String debug(String key) {
        return app.getSharedPreferences("STAppDebug", 0).getString(key, "");
    }

    /** A GET on the stand-in server with the token the app stored. */
    private String get(String path) {
        String token = app.getSharedPreferences("STAppData", 0).getString("apiTokenValue", "");
        try (InputStream in = new URL("http://localhost:8642" + path + "?access_token=" + token).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
