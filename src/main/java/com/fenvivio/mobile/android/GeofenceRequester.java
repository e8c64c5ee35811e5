/*
 * Fetches this device's geofences from the API and registers them with Play services location,
 * replacing those registered earlier through the same broadcast PendingIntent. SetGeofences checks
 * the location permission and waits between attempts while offline; getGeofences posts the request
 * on its own thread, stores the response in httpResponseString and calls removeGeofences, whose
 * success callback calls addGeofences to parse the JSON array and register the fences. Outcomes
 * are recorded to Crashlytics or the debug preferences. A server error calls SetGeofences again
 * from the request thread, drawing on the same retriesLeft counter.
 */
package com.fenvivio.mobile.android;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceRequester {

    /**
     * Read once in the constructor from "STAppData"; empty when the key is unset, and sent to the
     * server as is.
     */
    private final String deviceId;
    /**
     * Assigned in SetGeofences after the permission check; removeGeofences and addGeofences use
     * it, so they run only after that assignment.
     */
    private GeofencingClient geofencingClient;
    /**
     * Holds the request just built by addGeofences so its success callback can list the fence ids;
     * both callbacks set it back to null.
     */
    private GeofencingRequest geofencingRequest;
    private final Context currentContext;
    /**
     * Shared by every SetGeofences call on this instance, including the call made from the request
     * thread after a server error. It is never reset, so the attempts of all calls add up to 4.
     */
    private int retriesLeft = 4;
    /**
     * Holds the body of the latest successful fetch; each successful fetch overwrites it.
     */
    private String httpResponseString;

    /**
     * Keeps the context for preferences, resources, the geofencing client and the PendingIntent.
     */
    public GeofenceRequester(Context context) {
        currentContext = context;
        SharedPreferences preferences = currentContext.getSharedPreferences("STAppData", Context.MODE_PRIVATE);
        deviceId = preferences.getString("DeviceId","");
    }

    /**
     * Blocks the calling thread while offline: with all four attempts offline it sleeps 10 s, then
     * 60 s, then 300 s, 370 s in all, and makes the fourth check with no sleep after it. An online
     * attempt starts the fetch and returns without waiting for its result.
     */
    public void SetGeofences() {
        // Without fine location permission nothing is fetched and no attempt is used.
        if (ContextCompat.checkSelfPermission(this.currentContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            return;
        }
        geofencingClient = LocationServices.getGeofencingClient(currentContext);
        boolean needRetry = false;
        int sleepTimeInMilliSeconds = 10 * DataUtils.ONE_SECOND;
        while (retriesLeft > 0) {
            // Online, getGeofences only starts a thread, so needRetry stays false and the loop
            // breaks below.
            if (NetworkUtils.IsConnected(currentContext)) {
                needRetry = false;
                getGeofences();
            } else {
                needRetry = true;
            }
            // Counts the attempt whether online or not; once the counter reaches 0, later calls
            // return at once without fetching.
            retriesLeft--;
            if ( (needRetry) && (retriesLeft > 0) ) {
                try {
                    Thread.sleep(sleepTimeInMilliSeconds);
                }
                catch (Exception e) {
                    // An interrupt just ends the sleep early and is not recorded; the loop goes on
                    // to the next attempt.
                    if ( !(e instanceof InterruptedException) ) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                // retriesLeft is 3 only after the first attempt, so the waits are 10 s, then one
                // minute, then five minutes for each later wait.
                if (retriesLeft == 3) {
                    sleepTimeInMilliSeconds = DataUtils.ONE_MINUTE;
                } else {
                    sleepTimeInMilliSeconds = 5 * DataUtils.ONE_MINUTE;
                }
            } else {
                // Ends the loop when no retry is pending or the attempts have run out, keeping the
                // attempts left for a retry after a server error.
                break;
            }
        }
    }

    /**
     * Runs the token lookup and HTTP request on a new thread and returns at once; the outcome
     * reaches others only through fields, preferences and logs.
     */
    private void getGeofences() {
        final Thread getGeofencesThread = new Thread() {
            @Override
            public void run() {
                // With no token the thread ends with no retry, no log entry and no debug entry.
                String apiToken = NetworkUtils.GetApiAccessToken(currentContext);
                if (apiToken != null) {
                    // The access token travels as a query parameter; deviceId and the fence count
                    // go in the POST data.
                    String getGeofencesURL = currentContext.getString(R.string.API_PROTOCOL) + currentContext.getString(R.string.API_DOMAIN) + currentContext.getString(R.string.API_PORT) +
                            currentContext.getString(R.string.API_GEOFENCE_GETGEOFENCE_PATH) + "?access_token=" + apiToken;
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("deviceId", deviceId);
                    data.put("numberOfGeofences", currentContext.getString(R.string.NUMBER_OF_GEOFENCES_TO_PULL));

                    ServerReturnData serverReturnData = NetworkUtils.HttpRequest(getGeofencesURL, "POST", null, data, null);
                    // A zero error count means success; the body is then expected to be a JSON
                    // array of fences.
                    if (serverReturnData.getErrors() == 0) {
                        // Set before removal starts. addGeofences reads it only from the removal
                        // success callback.
                        httpResponseString = serverReturnData.getServerResponse();
                        removeGeofences();
                        // sendDebugNotification has an empty body, so this and each other such
                        // call has no effect.
                        DebugService.sendDebugNotification(currentContext, "ShowingTime Geofence Debug", "Successfully requested geofences: " + serverReturnData.getServerResponse());
                    } else {
                        // Runs SetGeofences on this worker thread, so any offline waits happen
                        // here and the error below is recorded only after it returns. Since each
                        // call spends one shared attempt, at most four requests go out, one per
                        // value of retriesLeft from 4 down to 1.
                        SetGeofences();        // try again
                        FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + getClass().getSimpleName() + ": getGeofences code " + serverReturnData.getServerStatusCode() + ": " + serverReturnData.getErrorMessage()));
                        DebugService.addToDebugPage(currentContext, "GeofenceRequestResult", serverReturnData.getServerStatusCode() + ": " + serverReturnData.getErrorMessage());
                        DebugService.sendDebugNotification(currentContext, "ShowingTime Geofence Debug", serverReturnData.getServerStatusCode() + ": " + serverReturnData.getErrorMessage());
                    }
                }
            }
        };

        getGeofencesThread.start();
    }

    /**
     * Removes the fences registered through the PendingIntent from getGeofencePendingIntent. Only
     * on success are the stored ids cleared and addGeofences called, so after a failed removal the
     * fetched fences are not registered.
     */
    private void removeGeofences(){
        geofencingClient.removeGeofences(getGeofencePendingIntent())
            .addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                DebugService.addToDebugPage(currentContext, "GeofenceRemoverResult", "Successfully removed all geofences.");
                DebugService.addToDebugPage(currentContext, "GeofenceIds", "");
                DebugService.sendDebugNotification(currentContext, "ShowingTime Geofence Debug", "Successfully removed all geofences.");
                addGeofences();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                DebugService.addToDebugPage(currentContext, "GeofenceRemoverResult", "Error: " + e.getMessage());
                DebugService.sendDebugNotification(currentContext, "ShowingTime Geofence Debug", "Error while removing geofences: " + e.getMessage());
            }
        });

    }
    private void addGeofences() {
        try {
            // A null or empty body is recorded as a warning and nothing is registered.
            if (httpResponseString == null || httpResponseString.equals("")) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("W/" + getClass().getSimpleName() + ": No data received from the server."));
                DebugService.addToDebugPage(currentContext, "GeofenceRequestResult", "No data received from the server.");
                DebugService.sendDebugNotification(currentContext, "ShowingTime Geofence Debug", "No data received from the server.");
                return;
            }
            // The body must be a top-level JSON array; any other text throws JSONException,
            // handled at the end.
            JSONArray serverData = new JSONArray(httpResponseString);
            if (serverData.length() > 0) {
                List<Geofence> geofenceList = new ArrayList<>();
                for (int i = 0; i < serverData.length(); i++) {
                    JSONObject obj = serverData.getJSONObject(i);
                    // trans 1 gives enter only, 2 exit only, and any other number both enter and
                    // exit.
                    int transition = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
                    if (obj.getInt("trans") == 1) {
                        transition = Geofence.GEOFENCE_TRANSITION_ENTER;
                    } else if (obj.getInt("trans") == 2) {
                        transition = Geofence.GEOFENCE_TRANSITION_EXIT;
                    }
                    // Each entry needs id, lat, lan, rad and exp; a missing field, or one that
                    // can't be read as its type, throws JSONException, so no fence from this
                    // response is registered.
                    geofenceList.add(new Geofence.Builder()
                            .setRequestId(Integer.toString(obj.getInt("id")))
                            .setTransitionTypes(transition)
                            .setCircularRegion(obj.getDouble("lat"), obj.getDouble("lan"), (float) obj.getDouble("rad"))
                            .setExpirationDuration(getGeofenceExpirationDuration(obj.getString("exp")))
                            .setNotificationResponsiveness(2* DataUtils.ONE_MINUTE)
                            .build());
                }
                GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);
                builder.addGeofences(geofenceList);
                geofencingRequest = builder.build();
                geofencingClient.addGeofences(geofencingRequest, getGeofencePendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (geofencingRequest != null) {
                            StringBuilder strBuilder = new StringBuilder();
                            for (Geofence fence : geofencingRequest.getGeofences()) {
                                // Ids are joined with a trailing separator: fences 7 and 12 give
                                // "7, 12, ", which is also what the debug screen shows.
                                strBuilder.append(fence.getRequestId()).append(", ");
                            }
                            DebugService.addToDebugPage(currentContext, "GeofenceRequestResult", "Successfully added geofence(s): " + strBuilder.toString());
                            DebugService.addToDebugPage(currentContext, "GeofenceIds", strBuilder.toString());
                            DebugService.sendDebugNotification(currentContext, "ShowingTime Geofence Debug", "Successfully added geofence(s): " + strBuilder.toString());
                        }
                        geofencingRequest = null;
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        DebugService.addToDebugPage(currentContext, "GeofenceRequestResult", "Error while adding geofence(s): " + e.getMessage());
                        DebugService.sendDebugNotification(currentContext, "ShowingTime Geofence Debug", "Error while adding geofence(s): " + e.getMessage());
                        geofencingRequest = null;
                    }
                });
            } else {
                // An empty array is recorded as a warning with the device id, and the fences
                // removed just before stay removed.
                FirebaseCrashlytics.getInstance().recordException(new Exception("W/" + getClass().getSimpleName() + ": No data received from the server, device id: " + deviceId));
                DebugService.addToDebugPage(currentContext, "GeofenceRequestResult", "No geofences received from the server.");
                DebugService.sendDebugNotification(currentContext, "ShowingTime Geofence Debug", "No geofences received from the server.");

            }
        } catch (JSONException err) {
            // Errors go to GeofenceRequestResult, the same key the success path writes, so the
            // debug screen shows only the latest outcome.
            FirebaseCrashlytics.getInstance().recordException(err);
            DebugService.addToDebugPage(currentContext, "GeofenceRequestResult", "Error while adding geofence(s): " + err.getMessage());
            DebugService.sendDebugNotification(currentContext, "ShowingTime Geofence Debug", "Error while adding geofence(s): " + err.getMessage());
        }
    }

    /**
     * Milliseconds from now until exp, read as "MM/dd/yyyy HH:mm" in the device's default time
     * zone. An exp two hours ahead gives 7,200,000. A past date gives 0, so the fence expires at
     * once rather than never, as a negative duration would.
     * Unparseable text gives one week, 604,800,000.
     */
    private long getGeofenceExpirationDuration(String dateString) {
        Date expiryDate;
        long expiryDateMillis;
        try {
            // The pattern uses the default locale and lenient parsing, so a month value of 13
            // rolls into the next year instead of failing.
            expiryDate = new SimpleDateFormat("MM/dd/yyyy HH:mm").parse(dateString);
            expiryDateMillis = expiryDate.getTime();
            Date currentDate = Calendar.getInstance().getTime();
            return Math.max(0, expiryDateMillis - currentDate.getTime());
        } catch (ParseException err) {
            FirebaseCrashlytics.getInstance().recordException(err);
            return DataUtils.ONE_WEEK;
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT gives an equal PendingIntent on each call, which
     * lets removeGeofences clear fences that an earlier addGeofences registered.
     */
    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(currentContext, GeofenceTransitionsBroadcastReceiver.class);
        return PendingIntent.getBroadcast(currentContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
