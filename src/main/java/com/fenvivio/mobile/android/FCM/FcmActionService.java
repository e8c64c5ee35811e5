/*
 * Runs the request behind a notification's non-GET button and updates that notification from the
 * reply. onHandleIntent builds the full API URL from string resources, the intent's url extra and
 * the stored access token, then POSTs it. An empty reply cancels the notification whose id came in
 * the intent, and any other reply replaces it with the reply text. Failures are logged to
 * Crashlytics and retried, for up to four attempts in all, with the notification removed during
 * each wait. As an IntentService it handles one intent at a time on a worker thread, so the waits
 * between retries also delay any later queued intent.
 */
package com.fenvivio.mobile.android.FCM;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenvivio.mobile.android.DataUtils;
import com.fenvivio.mobile.android.NetworkUtils;
import com.fenvivio.mobile.android.R;
import com.fenvivio.mobile.android.ServerReturnData;

/**
 * Handles notification action requests
 */
public class FcmActionService extends IntentService {

    /**
     * Holds data for a request made through a notification action
     */
    private class RequestData
    {
        /**
         * Full request URL, with the access token already appended.
         */
        private String url;
        /**
         * Notification to cancel or replace; -1 when the intent carried no notificationId extra.
         */
        private int notificationId;

        RequestData(String url, int notificationId) {
            this.setUrl(url);
            this.setNotificationId(notificationId);
        }

        String getUrl() {
            return url;
        }

        void setUrl(String url) {
            this.url = url;
        }

        int getNotificationId() {
            return notificationId;
        }

        void setNotificationId(int notificationId) {
            this.notificationId = notificationId;
        }
    }

    public FcmActionService() {
        super("FcmActionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ServerReturnData result = null;
        String apiToken = NetworkUtils.GetApiAccessToken(this);
        // The url extra must already hold a query string, because the token is joined with '&'; a
        // missing extra is concatenated as the text null.
        String url = getString(R.string.API_PROTOCOL) +
                getString(R.string.API_DOMAIN) +
                getString(R.string.API_PORT) + intent.getStringExtra("url") + "&access_token=" + apiToken;
        int notificationId = intent.getIntExtra("notificationId", -1);

        RequestData requestData = new RequestData(url, notificationId);
        boolean makeAnotherRequest;
        // With four tries, the loop waits ONE_SECOND * 10 after the first failure, ONE_MINUTE
        // after the second and ONE_MINUTE * 5 after the third; a fourth failure ends the loop
        // without waiting.
        int maxTries = 4;
        int tryCount = 0;
        int msSleep = DataUtils.ONE_SECOND * 10;
        boolean keepTrying = true;

        while (keepTrying) {
            tryCount++;
            makeAnotherRequest = false;
            try {
                // A null result fails at getErrors and is caught below, so it counts as a failed
                // try just like a thrown exception.
                result = NetworkUtils.HttpRequest(requestData.getUrl(), "POST", null, null, null);

                if (result.getErrors() == 0) {
                    String message = result.getServerResponse();

                    //If message is null or empty string then cancel any existing notifications
                    if (message == null || message.equals("")) {

                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        if (notificationManager != null) {
                            notificationManager.cancel(requestData.notificationId);
                        }

                    //If message is not null and not empty then update the notification
                    } else {

                        // Posting under the same id replaces the notification that held the
                        // button, now showing only the reply text.
                        Notification.Builder builder = new Notification.Builder(getBaseContext())
                                .setTicker(message)
                                .setContentText(message)
                                .setStyle(new Notification.BigTextStyle()
                                        .bigText(message))
                                .setSmallIcon(R.drawable.st_notification)
                                .setLights(0xFF0066CC, 1000, 4000)
                                .setDefaults(Notification.DEFAULT_VIBRATE)
                                .setPriority(Notification.PRIORITY_DEFAULT)
                                .setAutoCancel(true)
                                .setOnlyAlertOnce(true);
                        // Android 8 and later post no notification without a channel.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            builder.setChannelId(NotificationChannelsHelper.DEFAULT_CHANNEL_ID);
                        }

                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        if (notificationManager != null) {
                            notificationManager.notify(requestData.getNotificationId(), builder.build());
                        }
                    }

                } else {
                    // A non-zero error count is logged with the status code and message, and is
                    // treated as retryable.
                    FirebaseCrashlytics.getInstance().recordException(new Exception("W/" + getClass().getSimpleName() + ": " + result.getServerStatusCode() + ": " + result.getErrorMessage()));
                    makeAnotherRequest = true;
                }

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                makeAnotherRequest = true;
            }

            //If we should attempt another request and we haven't exceeded the max amount we clear the notification and then wait a bit until trying again
            if (makeAnotherRequest && tryCount < maxTries) {
                // The notification is removed before every wait, so a request that needed a retry
                // leaves no notification unless a later try succeeds with a non-empty reply.
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null) {
                    notificationManager.cancel(requestData.notificationId);
                }

                try {
                    // An interrupt ends this wait early and is not logged; the loop then goes on
                    // to the next try.
                    Thread.sleep(msSleep);
                } catch (Exception ex) {
                    if (!(ex instanceof InterruptedException)) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }

                if (tryCount == 1) {
                    msSleep = DataUtils.ONE_MINUTE;
                } else {
                    msSleep = DataUtils.ONE_MINUTE * 5;
                }

            //If we can't attempt another request or we shouldn't then end the while loop
            } else {
                keepTrying = false;
            }
        }
    }
}
