/*
 * Logs the user in from a link. onCreate takes the launching intent's URI and accepts it only when
 * it is longer than 30 characters and has stl at offset 27; everything from that offset on becomes
 * the hash. When the device is connected, UserLogInFromHash waits for the FCM token and posts the
 * hash, device data and any stored cookie to the login-from-file endpoint. In onPostExecute it
 * stores a changed code version, saves the mobile cookie from the reply and opens the web view as
 * a new task. Rejected links and failed logins only show a toast and record an exception, leaving
 * this screen open.
 */
package com.fenvivio.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.HttpCookie;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFromHashActivity extends Activity {
	private String hash;
	private Context context;
	private Toast toast;
	private FirebaseAnalytics firebaseAnalytics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro);
        Window window = getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(LoginFromHashActivity.this, R.color.st_blue));

        this.context = getApplicationContext();
        // A placeholder, so the first cancel calls have an object to act on. Each message replaces
        // it with a new Toast from makeText.
        toast = new Toast(LoginFromHashActivity.this);

		Intent intent = getIntent();
		
		Uri data = intent.getData();
		String urlEncoded;

	    if (data != null) {
	        urlEncoded = data.toString();   //The string is the URL in the browser
	    }
	    else {
	        urlEncoded = null;
        }

		// Example: for a 40-character URI with stl at offsets 27 to 29, the check passes and the
		// hash is the last 13 characters, starting with stl.
		if (urlEncoded != null && !(urlEncoded.equals("")) && urlEncoded.length() > 30 && urlEncoded.startsWith("stl", 27)) { //Basic check to see if the URL was correctly captured.
			hash = urlEncoded.substring(27);

            if (!NetworkUtils.IsConnected(context)) {
                toast.cancel();
                toast = Toast.makeText(context, "Unable to connect to the internet.", Toast.LENGTH_LONG);
                toast.show();
            }

			// Analytics is set up only for accepted links, so onResume logs no screen event for a
			// rejected one.
			firebaseAnalytics = FirebaseAnalytics.getInstance(this);

			postLoginFromHashData();
		} else { //URL does not contain st linking data, send an error and keep the user in native app
            String information = "Incorrect hash";

			toast.cancel();
            toast = Toast.makeText(getBaseContext(), "Login error: incorrect hash", Toast.LENGTH_LONG);
            toast.show();
            FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + getClass().getSimpleName() + ": " + information + ": " + urlEncoded));
        }
	}

	@Override
    protected void onResume() {
        super.onResume();

        // Firebase Analytics set current Screen
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getClass().getSimpleName());
        if (firebaseAnalytics != null) firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    /**
     * Uses the same token wait as the splash check: up to 20 polls one second apart, with a notice
     * after five.
     */
    private class UserLogInFromHash extends AsyncTask<Void, Void, ServerReturnData> {
		@Override
		protected ServerReturnData doInBackground(Void... arg0) {
			String gcmToken;
            SharedPreferences sharedPreferences = getSharedPreferences("STAppData", Context.MODE_PRIVATE);

			// Wait for device token
			gcmToken = sharedPreferences.getString("GCMToken", "");
            int tries = 0;

            while (gcmToken.equals("") && tries < 20) {
                if (tries == 5) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Waiting for FCM token for longer than expected, inform user
                            toast.cancel();
                            toast = Toast.makeText(getBaseContext(), "Waiting for FCM registration id.", Toast.LENGTH_LONG);
                            toast.show();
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

			if (gcmToken.equals("")) {
				// GCM token was not received
                FirebaseCrashlytics.getInstance().recordException(new Exception("W/" + getClass().getSimpleName() + ": FCM Token was not received"));
            }

			String url = getString(R.string.ST_PROTOCOL) +
					getString(R.string.ST_DOMAIN) +
					getString(R.string.ST_PORT) +
					getString(R.string.ST_MOBILE_LOGIN_FROM_FILE_ANDROID_PATH);

			String UA = getString(R.string.ST_USER_AGENT);
			String cookieName = getString(R.string.ST_MOBILE_COOKIE_NAME);
			// Any cookie stored earlier is sent along with the hash.
			String cookieValue = cookieName + "=" + sharedPreferences.getString("mobileCookieValue", "");

			HashMap<String, String> postData = new HashMap<>();
			postData.put("Hash", hash);
			// Device data is added after the hash, so a device field named Hash would replace it.
			postData.putAll(NetworkUtils.GetDeviceData(context, getBaseContext().getContentResolver(), getWindowManager()));
			return NetworkUtils.HttpRequest(url, "POST", UA, postData, cookieValue);
		}

		@Override
		protected void onPostExecute(ServerReturnData data) {
			SharedPreferences sharedPreferences = getSharedPreferences("STAppData", Context.MODE_PRIVATE);
			SharedPreferences.Editor editorSharedPreferences = sharedPreferences.edit();

			String codeVersion = "";
			JSONObject serverReturned;

			// Error code -1 counts as success here, as does 0. In this class, -1 also means the
			// terms must be accepted; see goToTerms below.
			if (!data.getServerResponse().equals("") && (data.getErrors() == 0 || data.getErrors() == -1)) {
				try {
					serverReturned = new JSONObject(data.getServerResponse());
					codeVersion = serverReturned.getString("codeVersion");
				} catch (JSONException exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
				}
			}

			String oldDefaultVersion = sharedPreferences.getString("codeBaseVersion", "");

			// A failed reply leaves codeVersion empty, which keeps the stored version and clearCache.
			if (!codeVersion.equals("") && !codeVersion.equals(oldDefaultVersion)) {
				editorSharedPreferences.putBoolean("clearCache", true);
				editorSharedPreferences.putString("codeBaseVersion", codeVersion);
				editorSharedPreferences.commit();
			}

			// Success also needs at least one cookie in the reply. A success code without cookies
			// falls through to the error branch.
			if ((data.getErrors() == 0 || data.getErrors() == -1) && data.getNumberOfCookies() > 0) {
				List<HttpCookie> cookies = data.getCookies();

				for (HttpCookie cookie : cookies) {
					//Separate the name and value from the whole string
					if (cookie.getValue().startsWith(getString(R.string.ST_MOBILE_COOKIE_NAME))) {
						String auxString = cookie.getValue(); //Bring all cookie info into a string
						// Example: a value of name=abc; path=/ yields abc, the text after the
						// first = and before the first ;.
						auxString = auxString.substring(auxString.indexOf("=") + 1);  //Leave only the cookie value
						auxString = auxString.substring(0, auxString.indexOf(";")); //Leave the cookie value only

						editorSharedPreferences.putString("mobileCookieValue", auxString);
						editorSharedPreferences.commit();
					}
				}

				// -1 sets goToTerms, the same flag the splash check sets for a license answer.
				if (data.getErrors() == -1) {
					editorSharedPreferences.putBoolean("goToTerms", true);
					editorSharedPreferences.commit();
				}

				// Setting displaySelectionScreen to true makes a later launch without a cookie
				// show the user-type selection again.
				editorSharedPreferences.putBoolean("displaySelectionScreen", true);
				editorSharedPreferences.commit();

				Intent intent = new Intent(LoginFromHashActivity.this, WebViewActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); //Flag to clear the intent stack for return button
				startActivity(intent);
				finish();
			} else { // Error handling
                // After an error the screen stays open with no retry, showing the message taken
                // from the ServerReturnData.
                String information = data.getErrorMessage();

    			toast.cancel();
                toast = Toast.makeText(getBaseContext(), information, Toast.LENGTH_LONG);
                toast.show();
                FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + getClass().getSimpleName() + ": " + information));
            }
		}
	}

	public void postLoginFromHashData() {
		// Re-checks connectivity. When offline, no task is started and nothing retries later.
		if (!NetworkUtils.IsConnected(this)) {
            toast.cancel();
            toast = Toast.makeText(getBaseContext(), "Unable to connect to the internet.", Toast.LENGTH_LONG);
            toast.show();
		} else {
			UserLogInFromHash logInFromHashTask = new UserLogInFromHash();
			logInFromHashTask.execute();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only the latest toast needs cancelling, because each earlier one was cancelled when it
		// was replaced.
		toast.cancel();
	}
}
