/*
 * Receives Firebase Cloud Messaging events: it stores each new registration token and turns data
 * messages into notifications. onMessageReceived sends messages through the type switch here on
 * Android 8 and later, and hands them to NotificationHandlerPreO on older versions. Type 0 posts a
 * standalone notification under a fresh id. Type 1 posts under the payload id inside a group and
 * reposts the group summary, and type 3 asks GeofenceRequester to set geofences. Notifications go
 * on the default channel of NotificationChannelsHelper, with buttons parsed from numbered btn
 * keys, and non-GET buttons start FcmActionService; ids and button request codes come from two
 * static counters shared by every call in the process.
 */
package com.fenvivio.mobile.android.FCM;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenvivio.mobile.android.DataUtils;
import com.fenvivio.mobile.android.DebugService;
import com.fenvivio.mobile.android.GeofenceRequester;
import com.fenvivio.mobile.android.R;
import com.fenvivio.mobile.android.WebViewActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * Handles FCM events
 */
public class FcmService extends FirebaseMessagingService {

    /**
     * Group key shared by default notifications and their summary, so the system bundles them
     * under the summary.
     */
    private static final String DEFAULT_NOTIFICATION_GROUP_NAME = "com.fenvivio.mobile.android.DEFAULT_GROUP";
    /**
     * Serves both as the summary's PendingIntent request code and as its notification id; a
     * default notification never takes id 0, because a payload id of 0 is swapped for a counter
     * value.
     */
    private static final int DEFAULT_NOTIFICATION_GROUP_REQUEST_CODE = 0;
    /**
     * Set on the intents of GET buttons, so that they never match a notification's tap intent.
     */
    static final String BUTTON_ACTION = "com.fenvivio.mobile.android.NOTIFICATION_BUTTON";

    /**
     * Holds the last id handed out; being static, it restarts at 100 in each new process, so the
     * first id issued is 101. It is shared by default notifications without an id and by
     * incremental ones.
     */
    private static int notificationCount = 100;
    /**
     * Source of request codes for button PendingIntents, advanced once per button.
     */
    private static int notificationActionCount = 100;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Update shared preferences with new token
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("STAppData", Context.MODE_PRIVATE).edit();
        // The token is kept under GCMToken in the STAppData preferences, and apply writes it
        // asynchronously.
        editor.putString("GCMToken", token);
        editor.apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> messageData = remoteMessage.getData();

        // Below Android 8 there are no channels, so older devices use the framework builder in
        // NotificationHandlerPreO instead.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            this.sendNotification(messageData, this);
        } else {
            NotificationHandlerPreO.sendNotification(messageData, this);
        }
    }

    private void sendNotification(Map fcmData, Context context){
        // Only types 0, 1 and 3 lead to work; type 2 and any other value are just logged to
        // Crashlytics.
        int notificationType = DataUtils.getIntMapValue(fcmData,"type", 1);

        switch (notificationType) {
            case 0:
                sendIncrementalNotification(fcmData, context);
                break;
            case 1:
                sendDefaultNotification(fcmData, context);
                break;
            case 3:
                sendGeofenceNotification(context);
                break;
            default:
                FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + getClass().getSimpleName() + ": Received undefined notification type"));
                break;
        }
    }

    private void sendDefaultNotification(Map fcmData, Context context) {
        String defaultURL = getString(R.string.ST_PROTOCOL) +
                getString(R.string.ST_DOMAIN) +
                getString(R.string.ST_PORT) +
                getString(R.string.ST_REPORTS_NOTIFICATIONCENTER_PATH);

        // A later message with the same payload id replaces the earlier notification, while id 0
        // takes the next counter value instead, for example 101 and then 102.
        int notificationId = DataUtils.getIntMapValue(fcmData, "id", 0);
        String title = DataUtils.getMapValue(fcmData, "title", "");
        String message = DataUtils.getMapValue(fcmData, "message", "");
        String url = DataUtils.getMapValue(fcmData, "url", defaultURL);
        // The URL is recorded for the debug page even when the message turns out empty and nothing
        // is posted.
        DebugService.addToDebugPage(context, "FCMLastURL", url);

        if (message.equals("")) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("I/" + getClass().getSimpleName() + ": Empty message"));
            return;
        }

        NotificationCompat.Builder notificationBuilder;

        if (notificationId == 0) {
            notificationId = ++FcmService.notificationCount;
        }

        notificationBuilder = this.getNotificationBuilder(context, title, message, fcmData, this.getPendingIntent(context, notificationId, url), notificationId);
        notificationBuilder.setGroup(DEFAULT_NOTIFICATION_GROUP_NAME);
        NotificationManagerCompat.from(context).notify(notificationId, notificationBuilder.build());

        // The summary is reposted after every default notification under id 0, and its tap opens
        // the notification-center URL rather than the latest message's URL.
        NotificationCompat.Builder summaryNotificationBuilder = this.getSummaryNotificationBuilder(context, this.getPendingIntent(context, DEFAULT_NOTIFICATION_GROUP_REQUEST_CODE, defaultURL));
        NotificationManagerCompat.from(context).notify(DEFAULT_NOTIFICATION_GROUP_REQUEST_CODE, summaryNotificationBuilder.build());
    }

    private void sendIncrementalNotification(Map fcmData, Context context) {
        String defaultURL = getString(R.string.ST_PROTOCOL) +
                getString(R.string.ST_DOMAIN) +
                getString(R.string.ST_PORT) +
                getString(R.string.ST_REPORTS_NOTIFICATIONCENTER_PATH);

        String title = DataUtils.getMapValue(fcmData, "title", "");
        String message = DataUtils.getMapValue(fcmData, "message", "");
        String url = DataUtils.getMapValue(fcmData, "url", defaultURL);
        DebugService.addToDebugPage(context, "FCMLastURL", url);

        // The id is drawn before the empty-message check, so an empty message still uses up a
        // counter value. Incremental notifications get no group, so each one stands on its own.
        int notificationId = ++FcmService.notificationCount;

        if (message.equals("")) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("I/" + getClass().getSimpleName() + ": Empty message"));
            return;
        }

        NotificationCompat.Builder notificationBuilder = this.getNotificationBuilder(context, title, message, fcmData, this.getPendingIntent(context, notificationId, url), notificationId);
        NotificationManagerCompat.from(context).notify(notificationId, notificationBuilder.build());
    }

    private void sendGeofenceNotification(Context context){
        SharedPreferences preferences = context.getSharedPreferences("STAppData", Context.MODE_PRIVATE);
        String mobileCookie = preferences.getString("mobileCookieValue", "");

        // Geofences are set only when a mobile cookie is stored; an empty value is logged instead.
        if (!mobileCookie.equals("")) {
            GeofenceRequester requester = new GeofenceRequester(context);
            requester.SetGeofences();
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("I/" + getClass().getSimpleName() + ": Geofence silent notification received when empty mobile cookie"));
        }
    }

    /**
     * Intent extras do not count when PendingIntents are matched, so the request code is what
     * keeps tap intents apart. FLAG_CANCEL_CURRENT drops an earlier PendingIntent with the same
     * code and intent, so its old URL can no longer fire.
     */
    private PendingIntent getPendingIntent(Context context, int requestCode, String url) {
        Intent notificationIntent = new Intent(context, WebViewActivity.class);
        notificationIntent.putExtra("url", url);
        return PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private NotificationCompat.Builder getNotificationBuilder(Context context, String title, String message, Map fcmData, PendingIntent pendingIntent, int notificationId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelsHelper.DEFAULT_CHANNEL_ID)
                .setTicker(message)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setSmallIcon(R.drawable.st_notification)
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(context, R.color.st_blue))
                .setAutoCancel(true);

        if (!title.equals("")) {
            builder.setContentTitle(title);
        }

        // Buttons get this notification's id, so an action request can later cancel or replace
        // this very notification.
        for (NotificationCompat.Action action: parseActions(fcmData, notificationId)) {
            builder.addAction(action);
        }

        return builder;
    }

    /**
     * Being public and static, it needs no service instance. It marks itself as summary of
     * DEFAULT_NOTIFICATION_GROUP_NAME so the grouped notifications fold under it.
     */
    public static NotificationCompat.Builder getSummaryNotificationBuilder(Context context, PendingIntent pendingIntent) {
        return new NotificationCompat.Builder(context, NotificationChannelsHelper.DEFAULT_CHANNEL_ID)
                .setTicker("There are new ShowingTime notifications.")
                .setContentTitle("New Notifications")
                .setContentText("There are new ShowingTime notifications.")
                .setSmallIcon(R.drawable.st_notification)
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(context, R.color.st_blue))
                .setGroup(DEFAULT_NOTIFICATION_GROUP_NAME)
                .setGroupSummary(true)
                .setAutoCancel(true);
    }

    private ArrayList<NotificationCompat.Action> parseActions(Map fcmData, int notificationId) {
        boolean moreActions = true;
        int actionNumber = 0;
        String actionKey;
        String labelKey;
        String urlKey;

        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();

        while (moreActions) {

            // Reads btn0Action, btn0Label and btn0Url, then btn1 and so on, and stops at the first
            // index missing any of the three keys. With keys only for btn0 and btn2, btn2 is never
            // read and one button results; an incomplete btn0 gives an empty list.
            actionKey = String.format("btn%dAction", actionNumber);
            labelKey = String.format("btn%dLabel", actionNumber);
            urlKey = String.format("btn%dUrl", actionNumber);

            if (!fcmData.containsKey(actionKey) || !fcmData.containsKey(labelKey) || !fcmData.containsKey(urlKey)) {
                moreActions = false;
                continue;
            }

            actions.add(createButtonAction((String) fcmData.get(actionKey), (String) fcmData.get(labelKey), (String) fcmData.get(urlKey), notificationId));
            actionNumber++;
        }

        return actions;
    }

    private NotificationCompat.Action createButtonAction(String action, String label, String url, int notificationId) {
        NotificationCompat.Action btnAction;

        // GET matches in any letter case and opens the URL straight in WebViewActivity. Any other
        // action starts FcmActionService, which prefixes the API host and POSTs the URL.
        if(action.toUpperCase().equals("GET")) {
            Intent notificationIntent = new Intent(this, WebViewActivity.class);
            notificationIntent.setAction(BUTTON_ACTION);
            notificationIntent.putExtra("url", url);

            // Each button takes its own request code, so the next button's PendingIntent does not
            // overwrite this one's URL. The action keeps it apart from the tap intents, whose
            // request codes are notification ids that this counter can reach too.
            PendingIntent backIntent = PendingIntent.getActivity(this, FcmService.notificationActionCount++, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            btnAction = new NotificationCompat.Action.Builder(R.drawable.ic_empty, label, backIntent).build();
        } else {
            Intent notificationIntent = new Intent(this, FcmActionService.class);
            notificationIntent.putExtra("url", url);
            // The id lets FcmActionService cancel or replace the notification that carries this
            // button.
            notificationIntent.putExtra("notificationId", notificationId);

            PendingIntent backIntent = PendingIntent.getService(this, FcmService.notificationActionCount++, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            btnAction = new NotificationCompat.Action.Builder(R.drawable.ic_empty, label, backIntent).build();
        }

        return btnAction;
    }
}
