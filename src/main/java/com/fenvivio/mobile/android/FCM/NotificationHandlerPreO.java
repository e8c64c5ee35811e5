/*
 * Builds and posts notifications for data messages on devices below Android 8, where FcmService
 * hands over instead of using its own builders. sendNotification maps the text type to a
 * notification id, builds the notification with the framework builder, adds buttons from the
 * numbered btn keys, sets sound from the ringtone preference and posts it. Type 3 sets geofences
 * instead and posts nothing. All state is static: a cached NotificationManager and two counters,
 * for notification ids and for button request codes, kept apart from the counters in FcmService.
 */
package com.fenvivio.mobile.android.FCM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenvivio.mobile.android.DataUtils;
import com.fenvivio.mobile.android.DebugService;
import com.fenvivio.mobile.android.GeofenceRequester;
import com.fenvivio.mobile.android.R;
import com.fenvivio.mobile.android.WebViewActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * Handles the display of FCM notifications for devices running OS lower than Android 8 (Oreo)
 */
public class NotificationHandlerPreO {
    /**
     * Taken from the first context passed in and reused by every later call.
     */
    private static NotificationManager notificationManager;
    /**
     * Holds the last incremental id; it restarts at 100 in each process, so type 0 ids start at
     * 101 and never meet the fixed id 1 of type 1.
     */
    private static int notificationCount = 100;
    /**
     * Source of request codes for button PendingIntents, advanced once per button.
     */
    private static int notificationActionCount = 100;

    public static void sendNotification(Map fcmData, Context context) {
        String defaultURL = context.getString(R.string.ST_PROTOCOL) +
                context.getString(R.string.ST_DOMAIN) +
                context.getString(R.string.ST_PORT) +
                context.getString(R.string.ST_REPORTS_NOTIFICATIONCENTER_PATH);

        int notificationId = 0;
        String notificationType = DataUtils.getMapValue(fcmData,"type", "1");
        String title = DataUtils.getMapValue(fcmData,"title", "");
        String message = DataUtils.getMapValue(fcmData,"message", "");
        String url = DataUtils.getMapValue(fcmData,"url", defaultURL);

        switch (notificationType) {
            case "0":
                // Each type 0 message gets a new id and stays beside the earlier ones.
                notificationId = ++notificationCount;
                break;
            case "1":
                // Every type 1 message uses id 1, so it replaces the previous one; the payload's
                // id key is not read here.
                notificationId = 1;
                break;
            case "3":
                SharedPreferences preferences = context.getSharedPreferences("STAppData", Context.MODE_PRIVATE);
                String mobileCookie = preferences.getString("mobileCookieValue", "");

                // With no stored mobile cookie, this type returns without doing or logging
                // anything.
                if (!mobileCookie.equals("")) {
                    GeofenceRequester requester = new GeofenceRequester(context);
                    requester.SetGeofences();
                }

                return;
            default:
                FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + NotificationHandlerPreO.class.getSimpleName() + ": Received undefined notification type"));
                return;
        }

        // Only types 0 and 1 reach this point, so only they record the URL for the debug page.
        DebugService.addToDebugPage(context, "FCMLastURL", url);

        if (message.equals("")) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("I/" + NotificationHandlerPreO.class.getSimpleName() + ": Empty message"));
            return;
        }

        Intent notificationIntent = new Intent(context, WebViewActivity.class);
        notificationIntent.putExtra("url", url);

        // The notification id as request code keeps each notification's tap intent and URL.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Builder builder = new Notification.Builder(context)
                .setTicker(message)
                .setContentTitle(title.equals("") ? "ShowingTime" : title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(message))
                .setSmallIcon(R.drawable.st_notification)
                .setContentIntent(contentIntent)
                .setLights(0xFF0066CC, 1000, 4000)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setPriority(Notification.PRIORITY_DEFAULT);

        for (Notification.Action action: parseActions(fcmData, context, notificationId)) {
            builder.addAction(action);
        }

        // Sound, defaults and flags are then set on public fields of the built Notification.
        Notification notification = builder.build();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String ringtonePref = sharedPref.getString("ringtone_prefs", "ST_RINGTONE");

        // ST_RINGTONE plays the bundled raw sound and SYSTEM_DEFAULT_RINGTONE adds the default
        // sound; any other value gives no sound, leaving only the vibration default.
        if (ringtonePref.equals("ST_RINGTONE")) {
            notification.sound = Uri.parse("android.resource://com.fenvivio.mobile.android/" + R.raw.st_ringtone);
        } else if (ringtonePref.equals("SYSTEM_DEFAULT_RINGTONE")) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        // Lights use the color and on/off timing passed to setLights, and auto cancel removes the
        // notification once it is tapped.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        if (NotificationHandlerPreO.notificationManager == null) {
            NotificationHandlerPreO.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // When no manager can be obtained, the notification is dropped without any log.
        if (NotificationHandlerPreO.notificationManager != null) {
            NotificationHandlerPreO.notificationManager.notify(notificationId, notification);
        }
    }

    private static ArrayList<Notification.Action> parseActions(Map fcmData, Context context, int notificationId) {
        boolean moreActions = true;
        int actionNumber = 0;
        String actionKey;
        String labelKey;
        String urlKey;

        ArrayList<Notification.Action> actions = new ArrayList<>();

        while (moreActions) {

            // Reads btn0Action, btn0Label and btn0Url, then btn1 and so on, and stops at the first
            // index missing any of the three keys, so a gap ends the list.
            actionKey = String.format("btn%dAction", actionNumber);
            labelKey = String.format("btn%dLabel", actionNumber);
            urlKey = String.format("btn%dUrl", actionNumber);

            if (!fcmData.containsKey(actionKey) || !fcmData.containsKey(labelKey) || !fcmData.containsKey(urlKey)) {
                moreActions = false;
                continue;
            }

            actions.add(createButtonAction((String) fcmData.get(actionKey), (String) fcmData.get(labelKey), (String) fcmData.get(urlKey), context, notificationId));
            actionNumber++;
        }

        return actions;
    }

    private static Notification.Action createButtonAction(String action, String label, String url, Context context, int notificationId) {
        Notification.Action btnAction;

        // GET in any letter case opens the URL in WebViewActivity. Other actions go to
        // FcmActionService, which prefixes the API host, POSTs the URL and then cancels or
        // replaces the notification with this id.
        if(action.toUpperCase().equals("GET")) {
            Intent notificationIntent = new Intent(context, WebViewActivity.class);
            notificationIntent.setAction(FcmService.BUTTON_ACTION);
            notificationIntent.putExtra("url", url);

            // A fresh request code per button keeps each PendingIntent and its URL distinct, and
            // the action keeps it apart from the tap intents, whose request codes are ids.
            PendingIntent backIntent = PendingIntent.getActivity(context, NotificationHandlerPreO.notificationActionCount++, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            btnAction = new Notification.Action.Builder(R.drawable.ic_empty, label, backIntent).build();
        } else {
            Intent notificationIntent = new Intent(context, FcmActionService.class);
            notificationIntent.putExtra("url", url);
            notificationIntent.putExtra("notificationId", notificationId);

            PendingIntent backIntent = PendingIntent.getService(context, NotificationHandlerPreO.notificationActionCount++, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            btnAction = new Notification.Action.Builder(R.drawable.ic_empty, label, backIntent).build();
        }

        return btnAction;
    }
}
