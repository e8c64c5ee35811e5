/*
 * Receives geofence events from Location Services and posts enter and exit transitions to the
 * API's geofence log. For each geofence that triggered the event, it builds a record holding the
 * geofence id, the transition code and one UTC timestamp shared by the whole event. The whole
 * batch goes to a background task, which posts the records one by one. onReceive stores the
 * context in a field before starting the task, because the task reads it later for the
 * connectivity check, the access token, the URL resources and the debug notifications. Events with
 * an error code or any other transition type are only reported to Crashlytics and a debug
 * notification, and nothing is posted for them.
 */
package com.fenvivio.mobile.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * {@link BroadcastReceiver} for handling geofence transition events that have been sent from
 * Location Services.
 * <p>
 * When the app enters or exits a geofence, this BroadcastReceiver receives an Intent that is
 * broadcast by Location Services and posts the transitions to the server.
 */
public class GeofenceTransitionsBroadcastReceiver extends BroadcastReceiver  {

    /**
     * Both fields are written by onReceive, and the task reads currentContext from its background
     * thread, so the context must be set before execute is called.
     */
    protected GeofenceToServer geofenceToServerTask;
    protected Context currentContext;

    /**
     * Holds the data for one post. Its setters are called only by its constructor, and the task
     * reads its three fields into the form data.
     */
    private class GeofenceTransition {
        private String geofenceId;
        private int transition;
        private String timestamp;

        GeofenceTransition(String geofenceId, int transition, String timestamp) {
            setGeofenceId(geofenceId);
            setTransition(transition);
            setTimestamp(timestamp);
        }

        String getGeofenceId() {
            return geofenceId;
        }

        void setGeofenceId(String geofenceId) {
            this.geofenceId = geofenceId;
        }

        int getTransition() {
            return transition;
        }

        void setTransition(int transition) {
            this.transition = transition;
        }

        String getTimestamp() {
            return timestamp;
        }

        void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * Posts the records one after another on the AsyncTask background thread, so the retries of
     * one record delay every record after it.
     */
    private class GeofenceToServer extends AsyncTask<GeofenceTransition, Void, Void> {
        @Override
        protected Void doInBackground(GeofenceTransition... geofenceTransitions) {
            GeofenceTransition geofenceTransition;
            for (int index = 0; index < geofenceTransitions.length; index++) {
                geofenceTransition = geofenceTransitions[index];
                boolean shouldWork = true, needRetry = true;
                // Six attempts, with a wait after every failed one except the last, give at most
                // five waits per record before it is dropped: 25 minutes in all.
                int tries = 6, waitTime = DataUtils.ONE_MINUTE * 5; //Wait 5 minutes between tries

                // tries is decremented only inside the connected branch, so time spent offline
                // uses up no attempts.
                while (tries > 0) { // This loop handles failures for multiple tries and keeps polling until the device is connected.
                    if (NetworkUtils.IsConnected(currentContext)) {
                        // Get access token for generating ST API URL
                        String accessToken = NetworkUtils.GetApiAccessToken(currentContext);

                        // A missing token skips the post but still counts as an attempt, and the
                        // normal wait follows it.
                        if (accessToken != null) {
                            // Compose ST API URL for posting geofence information to the server.
                            String url = currentContext.getString(R.string.API_PROTOCOL) +
                                    currentContext.getString(R.string.API_DOMAIN) +
                                    currentContext.getString(R.string.API_PORT) +
                                    currentContext.getString(R.string.API_GEOFENCE_GEOFENCELOG_PATH) +
                                    "?access_token=" + accessToken;

                            HashMap<String, String> postData = new HashMap<>();

                            postData.put("geofenceId", geofenceTransition.getGeofenceId());
                            postData.put("transition", Integer.toString(geofenceTransition.getTransition()));
                            postData.put("timestamp", geofenceTransition.getTimestamp());

                            // Attempt to post transition
                            ServerReturnData serverReturnData = NetworkUtils.HttpRequest(url, "POST", null, postData, null);

                            // Only a reply with zero errors ends the retries for this record. Any
                            // other reply is recorded and the loop tries again.
                            if (serverReturnData.getErrors() == 0) {
                                shouldWork = false;
                                DebugService.sendDebugNotification(currentContext, "ShowingTime Geofence Service Debug", "Successfully sent transition data to the server.");
                            } else {
                                FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + getClass().getSimpleName() + ": Error while sending transitions to the server: " + serverReturnData.getErrorMessage()));
                                DebugService.sendDebugNotification(currentContext, "ShowingTime Geofence Service Debug", "Error while sending transitions to the server: " + serverReturnData.getErrorMessage());
                            }
                        }

                        tries--;    // Decrement tries
                        // Example: on the sixth failure tries becomes 0, so needRetry turns false
                        // and no wait follows. A success on the second attempt leaves tries at 4,
                        // and it is forced to 0 so the loop ends.
                        if (!shouldWork || tries <= 0) {
                            needRetry = false;
                            tries = 0;  // Error-free, or out of tries
                        }
                        if (needRetry) {
                            try {
                                // Wait before the next try
                                Thread.sleep(waitTime);
                            } catch (Exception exception) {
                                // An interrupted wait is ignored, which only shortens the pause
                                // before the next attempt. Any other exception is recorded.
                                if (!(exception instanceof InterruptedException)) {
                                    FirebaseCrashlytics.getInstance().recordException(exception);
                                }
                            }
                        }
                    }
                }
            }

            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        currentContext = context;

        DebugService.sendDebugNotification(context, "ShowingTime Geofence Service Debug", "Transition received.");

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // A failed event carries no usable transition or geofence list, so processing stops once
        // the error code has been reported.
        if (geofencingEvent.hasError()) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + getClass().getSimpleName() + ": Geofencing event error: " + geofencingEvent.getErrorCode()));
            DebugService.sendDebugNotification(currentContext, "ShowingTime Geofence Service Debug", "Geofencing event error: " + geofencingEvent.getErrorCode());
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        String transitionType, timestamp;

        // Format and set date to task
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Taken once when the broadcast arrives, in UTC and month-day-year order. Every geofence
        // of this event shares it, so a post sent after several retries still carries the time the
        // transition arrived, not the time it was sent.
        timestamp = simpleDateFormat.format(new Date());

        // We're interested in entering and exiting transitions if it is valid.
        // Create server call to handle transition.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            // Get the geofences that were triggered. A single event can trigger multiple geofences.
            List<Geofence> triggeredGeofences = geofencingEvent.getTriggeringGeofences();

            // Both arrays are sized to the triggered list, and the ids array also feeds the debug
            // message below.
            String[] geofenceIds = new String[triggeredGeofences.size()];
            GeofenceTransition[] geofenceTransitions = new GeofenceTransition[triggeredGeofences.size()];

            for (int x = 0; x < triggeredGeofences.size(); x++) {
                geofenceIds[x] = triggeredGeofences.get(x).getRequestId();
                geofenceTransitions[x] = new GeofenceTransition(geofenceIds[x], geofenceTransition, timestamp);
            }

            // Only enter and exit reach this point, so anything that is not ENTER is reported as
            // Left.
            transitionType = geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ? "Entered" : "Left";
            DebugService.sendDebugNotification(currentContext, "ShowingTime Geofence Service Debug", transitionType + " geofence(s): " + TextUtils.join(", ", geofenceIds));

            // Send the transition to ST.
            geofenceToServerTask = new GeofenceToServer();
            // All records of the event go to one task. AsyncTask runs an instance only once, so a
            // new one is created for each event.
            geofenceToServerTask.execute(geofenceTransitions);
        }
        else {
            // Any other transition code is recorded as an error and never posted.
            FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + getClass().getSimpleName() + ": An invalid transition was reported: " + geofenceTransition));
            DebugService.sendDebugNotification(currentContext, "ShowingTime Geofence Service Debug", "An invalid transition was reported: " + geofenceTransition);
        }
    }
}
