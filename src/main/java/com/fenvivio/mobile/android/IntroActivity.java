/*
 * Splash screen that decides where the app starts. onCreate fixes a one-second splash deadline and
 * runs doIntroTask off the main thread. Without a stored mobile cookie, doIntroTask flags the
 * cache for clearing, waits out the deadline and opens the user-type selection or login screen.
 * With a cookie, it first starts geofence registration on a thread of its own. It then opens the
 * web view directly when offline, or runs CheckExistingCookie when connected. That task waits for
 * the FCM token, posts device data with the cookie to the authentication-verification endpoint,
 * and routes on the reply's validation field: to the location permission flow, back to selection
 * or login, or to a tap-to-retry state.
 */
package com.fenvivio.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenvivio.mobile.android.FCM.NotificationChannelsHelper;
import com.fenvivio.mobile.android.Permissions.PermissionLocationUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroActivity extends Activity implements View.OnClickListener {

    /**
     * Minimum time the splash stays up. Every route out of this screen waits until splashEndTime
     * before it starts the next activity.
     */
    private final int SPLASH_TIME = DataUtils.ONE_SECOND; // This is 1 second
    private View introLayout;
    /**
     * Set once in onCreate and never moved, so by the time of a retry tap the deadline has passed
     * and the splash waits return at once.
     */
    private Calendar splashEndTime;
    private Context currentContext;
    private Toast toast1;
    private Toast toast2;
    /**
     * volatile because doIntroTask writes it on a background thread, while onClick and
     * dispatchKeyEvent read it on the main thread.
     */
    private volatile CheckExistingCookie introTask;
    private ProgressBar introProgressBar;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Checks the stored mobile cookie with the server. Its result is the raw ServerReturnData, and
     * onPostExecute does all the parsing, preference updates and navigation.
     */
    private class CheckExistingCookie extends AsyncTask<Void, Void, ServerReturnData> {
        // Cancelled once the task ends, so the bar never shows after the reply.
        private Timer waitProgressBarTimer;

        @Override
        protected void onPreExecute() {
            waitProgressBarTimer = new Timer();
            TimerTask waitProgressBarTimerTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() { //Modify layout here
                        @Override
                        public void run() {
                            introProgressBar.setVisibility(View.VISIBLE);
                        }
                    });
                }
            };
            // The progress bar appears only when the check runs longer than eight seconds. The
            // view is changed through runOnUiThread because the timer fires on its own thread.
            waitProgressBarTimer.schedule(waitProgressBarTimerTask, DataUtils.ONE_SECOND * 8);
        }

        @Override
        protected ServerReturnData doInBackground(Void... arg0) {
            String gcmToken;
            // The same preferences file as doIntroTask, which is where the cookie, the token and
            // the routing flags are kept.
            SharedPreferences sharedPreferences = getSharedPreferences("STAppData", Context.MODE_PRIVATE);

            // Wait for device token
            gcmToken = sharedPreferences.getString("GCMToken", "");
            int tries = 0;

            // Polls the stored token once a second for at most 20 tries, about 20 seconds in all.
            // It is re-read from preferences each round, since nothing in this loop sets it.
            while (gcmToken.equals("") && tries < 20) {
                // The notice is queued once, when tries reaches 5, about five seconds into the
                // wait.
                if (tries == 5) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Waiting for FCM token for longer than expected, inform to user
                            toast1.cancel();
                            toast1 = Toast.makeText(getBaseContext(), "Waiting for FCM registration id.", Toast.LENGTH_LONG);
                            toast1.show();
                        }
                    });
                }

                try {
                    Thread.sleep(DataUtils.ONE_SECOND);
                } catch (Exception exception) {
                    if (!(exception instanceof InterruptedException)) {
                        FirebaseCrashlytics.getInstance().recordException(exception);
                    }
                }

                gcmToken = sharedPreferences.getString("GCMToken", "");
                tries++;
            }

            // A missing token is only recorded, and the check goes ahead anyway.
            if (gcmToken.equals("")) {
                // GCM Token was not received
                FirebaseCrashlytics.getInstance().recordException(new Exception("W/" + getClass().getSimpleName() + ": FCM Token was not received"));
            }

            String url = getString(R.string.ST_PROTOCOL) +
                    getString(R.string.ST_DOMAIN) +
                    getString(R.string.ST_PORT) +
                    getString(R.string.ST_MOBILE_LOGIN_AUTHENTICATIONVERIFICATION_PATH);

            String UA = getString(R.string.ST_USER_AGENT);

            String cookieName = getString(R.string.ST_MOBILE_COOKIE_NAME);

            // doIntroTask starts this task only when it found a stored value, so this pair carries
            // that value.
            String cookieValue = cookieName + "=" + sharedPreferences.getString("mobileCookieValue", "");

            HashMap<String, String> postData = new HashMap<>(NetworkUtils.GetDeviceData(currentContext, getBaseContext().getContentResolver(), getWindowManager()));

            ServerReturnData data = NetworkUtils.HttpRequest(url, "POST", UA, postData, cookieValue);

            // Holds the reply until the splash deadline, so even a fast check keeps the splash up
            // for its full second.
            while (Calendar.getInstance().getTimeInMillis() < splashEndTime.getTimeInMillis()) {
                try {
                    Thread.sleep(100);
                } catch (Exception exception) {
                    if (!(exception instanceof InterruptedException)) {
                        FirebaseCrashlytics.getInstance().recordException(exception);
                    }
                }
            }

            return data;
        }

        @Override
        protected void onPostExecute(ServerReturnData data) {
            // The timer is cancelled first, so the bar cannot appear after the routing below has
            // started.
            waitProgressBarTimer.cancel();
            String validation = "";
            String codeVersion = "";
            // Starting at 1 means that a failed request, or an empty or unparseable body where
            // error cannot be read, never passes the check below.
            int errors = 1; //Initially, error is set to 1.

            // The JSON is read only when the request itself reported no errors. A pass needs both
            // that transport-level count and the server's own error field to be zero.
            if (!data.getServerResponse().equals("") && data.getErrors() == 0) {
                try {
                    JSONObject serverReturned = new JSONObject(data.getServerResponse());

                    errors = serverReturned.getInt("error");    //The server responded, loading completes...
                    validation = serverReturned.getString("validation");
                    codeVersion = serverReturned.getString("codeVersion");
                } catch (JSONException exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            }

            SharedPreferences sharedPreferences = getSharedPreferences("STAppData", Context.MODE_PRIVATE);
            String oldDefaultVersion = sharedPreferences.getString("codeBaseVersion", "");
            SharedPreferences.Editor editorSharedPreferences = sharedPreferences.edit();

            // A failed request leaves codeVersion empty, which keeps the stored version and
            // clearCache as they are.
            if (!codeVersion.equals("") && !codeVersion.equals(oldDefaultVersion)) {
                editorSharedPreferences.putBoolean("clearCache", true);
                editorSharedPreferences.putString("codeBaseVersion", codeVersion);
                editorSharedPreferences.commit();
            }

            // Example: a reply with error 0 and validation license sets goToTerms, then takes the
            // same route as valid, using the intent chosen by the location permission check.
            if ((validation.equals("valid") || validation.equals("license")) && data.getErrors() == 0 && errors == 0) {
                if (validation.equals("license")) {
                    // License terms have to be accepted
                    editorSharedPreferences.putBoolean("goToTerms", true);
                    editorSharedPreferences.commit();
                }

                // The next screen depends on the location permission state, and this screen closes
                // so that back does not return to it.
                Intent intent = PermissionLocationUtils.locationPermissionCheck(IntroActivity.this);
                startActivity(intent);
                finish();
            } else if (validation.equals("invalid")) {
                // Invalid authentication cookie
                editorSharedPreferences.putString("mobileCookieValue", "");
                // The cookie is cleared only on an explicit invalid answer. Any other failure
                // keeps it for the retry, and the next launch takes the no-cookie route.
                editorSharedPreferences.commit();
                boolean displaySelectionScreen = sharedPreferences.getBoolean("displaySelectionScreen", true);

                if (displaySelectionScreen) {
                    Intent intent = new Intent(IntroActivity.this, UserTypeSelectionActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(IntroActivity.this, LoginScreenActivity.class);
                    startActivity(intent);
                }
                finish();
            } else {
                // Display connection error and allow tapping the screen to retry.
                toast1.setText(data.getErrorMessage());
                // This branch leaves the activity open with introTask finished, which is the state
                // onClick needs before it starts a retry.
                toast1.show();
                toast2.setText("Tap the screen to retry.");
                toast2.show();
            }
            // The bar is hidden in every branch, including when the eight-second timer has already
            // shown it.
            introProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onCancelled() {
            // Reached when the back key cancels a running check. The timer is stopped and the
            // splash closes without opening another screen.
            waitProgressBarTimer.cancel();
            finish();
            super.onCancelled();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);

        Window window = getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.st_blue));

        currentContext = this;
        new NotificationChannelsHelper(currentContext);
        toast1 = Toast.makeText(this, "", Toast.LENGTH_LONG);
        toast2 = Toast.makeText(this, "", Toast.LENGTH_LONG);

        introLayout = findViewById(R.id.intro);
        introLayout.setOnClickListener(this);

        introProgressBar = findViewById(R.id.intro_progress_bar);
        introProgressBar.setVisibility(View.INVISIBLE);

        // The deadline is set before any background work starts, so the one-second minimum counts
        // from creation, not from when each route begins to wait.
        splashEndTime = Calendar.getInstance();
        splashEndTime.add(Calendar.MILLISECOND, SPLASH_TIME);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        startIntroTask();
    }

    /**
     * Runs doIntroTask on an AsyncTask background thread, which keeps its sleeps and its
     * synchronous preference commits off the main thread. onClick calls it again for a retry.
     */
    private void startIntroTask() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                doIntroTask();
                return null;
            }
        }.execute();
    }

    private void doIntroTask() {
        SharedPreferences sharedPreferences = currentContext.getSharedPreferences("STAppData", Context.MODE_PRIVATE);
        String existingCookieValue = sharedPreferences.getString("mobileCookieValue", "");

        // Runs whenever a cookie exists, including on retry taps, so each retry starts another
        // registration thread.
        if (!(existingCookieValue.equals(""))) {
            GeofenceRequester geofenceRequester = new GeofenceRequester(currentContext);
            // On a thread of its own: offline, its retries wait for minutes, which would hold the
            // splash.
            new Thread(geofenceRequester::SetGeofences).start();
        }

        if (existingCookieValue.equals("")) {
            //cookie is not saved, display splash screen.
            boolean displaySelectionScreen = sharedPreferences.getBoolean("displaySelectionScreen", true);

            // Without a cookie, the cache is flagged for clearing whatever code version is stored.
            SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
            sharedPrefEditor.putBoolean("clearCache", true);
            sharedPrefEditor.commit();

            while (Calendar.getInstance().getTimeInMillis() < splashEndTime.getTimeInMillis()) {
                try {
                    Thread.sleep(100);
                } catch (Exception exception) {
                    if (!(exception instanceof InterruptedException)) {
                        FirebaseCrashlytics.getInstance().recordException(exception);
                    }
                }
            }

            // The stored flag picks the first screen, and the selection screen is the default when
            // the flag was never written.
            if (displaySelectionScreen) {
                Intent intent = new Intent(this, UserTypeSelectionActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, LoginScreenActivity.class);
                startActivity(intent);
            }
            finish();
        } else {
            // Connectivity is checked once here. When offline, the stored cookie is kept without a
            // server check, and the web view opens after the splash deadline.
            if (NetworkUtils.IsConnected(currentContext)) {
                //Go through the login/validation process
                introTask = new CheckExistingCookie();
                introTask.execute();
            } else {
                // Device not connected, go to WebView as ST has generated a mobileCookieValue previously

                while (Calendar.getInstance().getTimeInMillis() < splashEndTime.getTimeInMillis()) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception exception) {
                        if (!(exception instanceof InterruptedException)) {
                            FirebaseCrashlytics.getInstance().recordException(exception);
                        }
                    }
                }

                // This route never calls the server, so codeBaseVersion and clearCache stay as
                // they were.
                Intent intent = new Intent(this, WebViewActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Firebase Analytics set current Screen
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getClass().getSimpleName());
        // Logs each resume as a view_item event carrying the class name.
        if (firebaseAnalytics != null) firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    @Override
    public void onClick(View v) {
        if (v == introLayout) {
            // A retry starts only once a validation task has finished (the retry toast), off the
            // main thread as the first run. Clearing introTask stops a second tap from starting
            // another run before this one has made its task.
            if (introTask != null && introTask.getStatus() == AsyncTask.Status.FINISHED) {
                introTask = null;
                startIntroTask();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and up events of the back key reach this point. While the check is still
        // running, cancel(true) may interrupt its thread, and cancellation leads to onCancelled,
        // which finishes the activity. The key event is always passed on.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (introTask != null) {
                introTask.cancel(true);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending toasts are cancelled when the screen leaves view, so retry or error messages do
        // not linger over the next activity.
        toast1.cancel();
        toast2.cancel();
    }

}
