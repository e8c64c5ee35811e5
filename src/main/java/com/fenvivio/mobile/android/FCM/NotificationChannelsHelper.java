/*
 * Registers the single default channel that notifications on Android 8 and later are posted to.
 * Construction does the work, so a helper must have been built before FcmService or
 * FcmActionService posts on DEFAULT_CHANNEL_ID. On older versions it only wraps the context.
 */
package com.fenvivio.mobile.android.FCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.RequiresApi;

import com.fenvivio.mobile.android.R;

/**
 * Responsible for managing notification channels
 */
public class NotificationChannelsHelper extends ContextWrapper {

    public static final String DEFAULT_CHANNEL_ID = "com.fenvivio.mobile.android.DEFAULT";
    public static final String DEFAULT_CHANNEL_NAME = "ShowingTime notifications";

    private NotificationManager notificationManager;

    public NotificationChannelsHelper(Context base) {
        super(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannels() {

        final NotificationChannel defaultChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

        defaultChannel.enableLights(true);
        defaultChannel.enableVibration(true);
        defaultChannel.setLightColor(0xFF0066CC);
        // Private visibility hides the notification content on a secure lock screen.
        defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Sound follows the ringtone_prefs preference; ST_RINGTONE selects the bundled sound, and
        // any other value leaves the channel's default sound. Android keeps a channel's sound once
        // the channel exists, so this choice only counts when the channel is first created.
        String ringtonePref = sharedPref.getString("ringtone_prefs", "ST_RINGTONE");

        if (ringtonePref.equals("ST_RINGTONE")) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

            // The raw resource is addressed by package name and resource id.
            defaultChannel.setSound(Uri.parse("android.resource://com.fenvivio.mobile.android/" + R.raw.st_ringtone), audioAttributes);
        }

        // Registering the same id again does not create a second channel.
        getNotificationManager().createNotificationChannel(defaultChannel);
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return notificationManager;
    }
}
