package com.fenvivio.mobile.android.FCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.fenvivio.mobile.android.R;
import com.fenvivio.mobile.android.WebViewActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import apphost.AppStart;
import stubserver.StubServer;

/** Job 9: push messages and notification actions, from FcmService and FcmActionService, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {
    private static StubServer server;
    private Context app;
    private NotificationManager nm;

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
        app.getSharedPreferences("STAppData", 0).edit().putString("DeviceId", "dev-agent-1").putString("mobileCookieValue", "cookie-1").commit();
        new NotificationChannelsHelper(app); // as IntroActivity does when the app starts
        nm = app.getSystemService(NotificationManager.class);
        server.requests.clear();
    }

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void newTokenIsStoredForIntroActivity() {
        Robolectric.buildService(FcmService.class).create().get().onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", app.getSharedPreferences("STAppData", 0).getString("GCMToken", ""));
    }

    @Test
    public void type0PostsOnTheChannelWithTheCustomSoundAndOpensTheUrl() {
        receive("type", "0", "title", "Showing request", "message", "12 Elm St at 3 pm", "url", "http://localhost:8642/showings/31");
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(NotificationChannelsHelper.DEFAULT_CHANNEL_ID, n.getChannelId());
        Uri sound = nm.getNotificationChannel(n.getChannelId()).getSound();
        assertEquals("st_ringtone", app.getResources().getResourceEntryName(Integer.parseInt(sound.getLastPathSegment())));
        assertEquals("12 Elm St at 3 pm", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(n.getGroup());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("http://localhost:8642/showings/31", tap.getStringExtra("url"));
    }

    @Test
    public void type1IsGroupedUnderASummaryAndItsButtonsPostAndUpdateThenCancel() throws Exception {
        receive("type", "1", "id", "7", "message", "Showing 31 requested", "btn0Action", "GET", "btn0Label", "View",
                "btn0Url", "http://localhost:8642/showings/31", "btn1Action", "POST", "btn1Label", "Confirm",
                "btn1Url", "/api/notification/action?action=confirm&showingId=31", "btn2Action", "POST", "btn2Label", "Dismiss",
                "btn2Url", "/api/notification/action?action=dismiss&showingId=31");
        Notification n = shadowOf(nm).getNotification(7), summary = shadowOf(nm).getNotification(0);
        assertEquals("com.fenvivio.mobile.android.DEFAULT_GROUP", n.getGroup());
        assertEquals(n.getGroup(), summary.getGroup());
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals(3, n.actions.length);
        Intent view = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("http://localhost:8642/showings/31", view.getStringExtra("url"));

        press(n.actions[1].actionIntent);
        await(() -> server.requests.stream().anyMatch(r -> r.method.equals("POST") && "confirm".equals(r.query.get("action"))));
        await(() -> shadowOf(nm).getNotification(7) != n);
        assertEquals("Showing 31 confirmed.", shadowOf(nm).getNotification(7).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(NotificationChannelsHelper.DEFAULT_CHANNEL_ID, shadowOf(nm).getNotification(7).getChannelId());

        press(n.actions[2].actionIntent);
        await(() -> shadowOf(nm).getNotification(7) == null);
        assertNotNull(shadowOf(nm).getNotification(0));
    }

    @Test
    public void type3RefreshesGeofencesOnlyWhenACookieIsStored() throws Exception {
        app.getSharedPreferences("STAppData", 0).edit().remove("mobileCookieValue").commit();
        receive("type", "3");
        Thread.sleep(500);
        assertTrue(server.requests.stream().noneMatch(r -> r.path.contains("geofence")));

        app.getSharedPreferences("STAppData", 0).edit().putString("mobileCookieValue", "cookie-1").commit();
        receive("type", "3");
        await(() -> server.requests.stream().anyMatch(r -> r.path.equals("/api/geofence/getgeofences")
                && "dev-agent-1".equals(r.form.get("deviceId")) && "20".equals(r.form.get("numberOfGeofences"))));
        // the list went on to the real GeofencingClient, whose removal fails here (no Play services)
        await(() -> app.getSharedPreferences("STAppDebug", 0).getString("GeofenceRemoverResult", "").startsWith("Error: 17: "));
    }

    /** Pre-O devices: FcmService hands the message to NotificationHandlerPreO (SDK_INT reads 25 for this test). */
    @Test
    public void preOHandlerPostsWithTheSoundAndButtonsForTheSameId() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            receive("type", "1", "message", "Showing 32 requested", "btn0Action", "POST", "btn0Label", "Confirm",
                    "btn0Url", "/api/notification/action?action=confirm&showingId=32");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("android.resource://com.fenvivio.mobile.android/" + R.raw.st_ringtone, n.sound.toString());
        Intent action = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(FcmActionService.class.getName(), action.getComponent().getClassName());
        assertNotNull(shadowOf(nm).getNotification(action.getIntExtra("notificationId", -1)));
    }

    /** A tap opens the notification's own URL after its GET buttons (8+) and after a later message (pre-O). */
    @Test
    public void tapIntentsOutliveButtonsAndLaterMessages() {
        ReflectionHelpers.setStaticField(FcmService.class, "notificationCount", 100);
        ReflectionHelpers.setStaticField(FcmService.class, "notificationActionCount", 100);
        receive("type", "0", "message", "Showing 33 requested", "url", "http://localhost:8642/showings/33", "btn0Action", "GET",
                "btn0Label", "View", "btn0Url", "http://localhost:8642/listings/33", "btn1Action", "GET", "btn1Label", "Map", "btn1Url", "http://localhost:8642/tours/33");
        assertTap(101, "http://localhost:8642/showings/33");
        ReflectionHelpers.setStaticField(NotificationHandlerPreO.class, "notificationCount", 200);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            receive("type", "0", "message", "Showing 34 requested", "url", "http://localhost:8642/showings/34");
            receive("type", "0", "message", "Showing 35 requested", "url", "http://localhost:8642/showings/35");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertTap(201, "http://localhost:8642/showings/34");
        assertTap(202, "http://localhost:8642/showings/35");
    }

    private void assertTap(int id, String url) {
        PendingIntent tap = shadowOf(nm).getNotification(id).contentIntent;
        assertFalse(shadowOf(tap).isCanceled());
        assertEquals(url, shadowOf(tap).getSavedIntent().getStringExtra("url"));
    }

    private void receive(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage(b));
    }

    /** What Android does when a button's PendingIntent is sent: start FcmActionService with its intent. */
    private static void press(PendingIntent button) {
        Intent start = shadowOf(button).getSavedIntent();
        assertEquals(FcmActionService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(FcmActionService.class, start).create().startCommand(0, 1);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
