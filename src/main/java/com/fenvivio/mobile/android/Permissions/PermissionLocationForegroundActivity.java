package com.fenvivio.mobile.android.Permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvivio.mobile.android.R;
import com.fenvivio.mobile.android.WebViewActivity;

/**
 * Helps the user set permissions through the new wizard/settings page on newer phones
 */
public class PermissionLocationForegroundActivity extends Activity implements View.OnClickListener {

    private Button turnOnLocationBtn;
    private Button nextBtn;
    private TextView skipBtn;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Matched in onRequestPermissionsResult; the value is local to this activity.
     */
    private final static int LOCATION_PERMISSIONS_REQUEST_CODE = 1;

    /**
     * Shows the next button on Q, otherwise the turn on and skip buttons. Also sets up the onClick for the buttons
     * @param savedInstanceState passed in from OS when built
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_location_foreground_activity);

        // Listeners are attached before the version branch; on Q these two views keep whatever
        // visibility the layout gives them.
        turnOnLocationBtn = findViewById(R.id.btn_location);
        turnOnLocationBtn.setOnClickListener(this);

        skipBtn = findViewById(R.id.text_skip_location);
        skipBtn.setOnClickListener(this);

        // Only Q shows the next button; other versions use the turn-on and skip buttons, fetched
        // again below.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
        {
            nextBtn = findViewById(R.id.btn_next);
            nextBtn.setVisibility(View.VISIBLE);
            nextBtn.setOnClickListener(this);
        }
        else
        {
            turnOnLocationBtn = findViewById(R.id.btn_location);
            turnOnLocationBtn.setVisibility(View.VISIBLE);
            turnOnLocationBtn.setOnClickListener(this);

            skipBtn = findViewById(R.id.text_skip_location);
            skipBtn.setVisibility(View.VISIBLE);
            skipBtn.setOnClickListener(this);
        }

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Opens WebViewActivity anew
     */
    private void goToWebView()
    {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Opens the onboarding activity for background permissions
     */
    private void goToPermissionBackgroundActivity()
    {
        Intent intent = new Intent(this, PermissionLocationBackgroundActivity.class);
        // A fresh task removes this screen from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Continues in the wizard (next), requests foreground location (turn on) or goes to the web view (skip)
     * @param view passed in from system when user clicks button
     */
    @Override
    public void onClick(View view) {

        // On versions other than Q nextBtn stays null and never matches.
        if (view == nextBtn)
        {
            goToPermissionBackgroundActivity();
        }
        else if (view == turnOnLocationBtn)
        {
            // Only fine location is requested here; background comes on the next screen.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSIONS_REQUEST_CODE);
        }
        else if (view == skipBtn)
        {
            goToWebView();
        }
    }

    /**
     * Goes to the web view if a permission was denied, otherwise on to the background permission activity
     * @param requestCode determines which request we are attending to
     * @param permissions what permissions were requested
     * @param grantResults the users response to the permission request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSIONS_REQUEST_CODE)
        {
            // An empty grantResults, as when the request is cancelled, finds no denial and
            // proceeds to the background screen.
            for (int result : grantResults)
                if(result == PackageManager.PERMISSION_DENIED)
                {
                    // One denied permission is enough to leave the wizard.
                    goToWebView();
                    return;
                }

            //For foreground, proceed to background only after getting initial permissions
            goToPermissionBackgroundActivity();
        }
    }

    /**
     * Report to analytics for viewing item
     */
    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, this.getClass().getSimpleName());
        if (firebaseAnalytics != null)
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }
}
