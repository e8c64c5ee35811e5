package com.fenvivio.mobile.android.Permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvivio.mobile.android.R;
import com.fenvivio.mobile.android.WebViewActivity;

/**
 * Another activity of permission wizard in onboarding, asks for background permission
 */
public class PermissionLocationBackgroundActivity extends Activity implements View.OnClickListener {
    private Button turnOnLocationBtn;
    private TextView skipBtn;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Matched in onRequestPermissionsResult; the value is local to this activity.
     */
    private final static int LOCATION_PERMISSIONS_REQUEST_CODE = 1;

    /**
     * Sets up UI for background location permission, naming the option the user has to choose
     * and labelling the button for a permission prompt (Q) or the settings page (newer OSes)
     * @param savedInstanceState passed in from OS when built
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_location_background_activity);

        TextView text = findViewById(R.id.text_location);
        turnOnLocationBtn = findViewById(R.id.btn_location);

        String preference;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
        {
            // On Q the label is a fixed string; the system label getter used below needs API 30.
            preference = "Allow all the time";
            turnOnLocationBtn.setText(getString(R.string.button_location_permission));
        }
        else
        {
            // Calls an API 30 method; PermissionLocationActivity reaches this screen from its
            // Q-and-up next button.
            preference = getPackageManager().getBackgroundPermissionOptionLabel().toString();
            turnOnLocationBtn.setText(getString(R.string.button_location_settings));
        }

        // Bolds permission name
        text.setText(Html.fromHtml(getString(R.string.text_location_permission_background, "<b>" + preference + "</b>")));
        turnOnLocationBtn.setOnClickListener(this);

        skipBtn = findViewById(R.id.text_skip_location);
        skipBtn.setOnClickListener(this);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Opens WebViewActivity anew
     */
    private void goToWebView()
    {
        Intent intent = new Intent(this, WebViewActivity.class);
        // Clearing the task ends onboarding so back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Takes user to either the permission prompt (Q) or the app settings page (newer versions)
     * @param view button pressed by user
     */
    @Override
    public void onClick(View view) {

        if (view == turnOnLocationBtn)
        {
            // Q is the one version taking foreground and background in a single request; later
            // versions require background on its own, after foreground is granted.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
            {
                //On Q foreground and background location can be requested together
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, LOCATION_PERMISSIONS_REQUEST_CODE);
            }

            //On newer versions the request leads to settings
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, LOCATION_PERMISSIONS_REQUEST_CODE);
            }
        }
        else if (view == skipBtn)
        {
            goToWebView();
        }
    }

    /**
     * Regardless of the user's selection, moves on and opens web view
     * @param requestCode code used to see what callback this is from
     * @param permissions permissions that were requested
     * @param grantResults permissions user gave us
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any outcome, including a cancelled prompt, moves on to the web view.
        if (requestCode == LOCATION_PERMISSIONS_REQUEST_CODE)
        {
            goToWebView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, this.getClass().getSimpleName());
        // Logged on every resume, so coming back from the settings page counts as another view.
        if (firebaseAnalytics != null)
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }
}
