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
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvivio.mobile.android.R;
import com.fenvivio.mobile.android.WebViewActivity;

/**
 * The first activity of permission toolkit in onboarding, has 2 options: grant or skip for now (Skip not available for Q and up)
 */
public class PermissionLocationActivity extends Activity implements View.OnClickListener {
    private Button turnOnLocationBtn;
    private Button nextBtn;
    private TextView skipBtn;
    private TextView explanationLink;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Matched in onRequestPermissionsResult to recognise this screen's own request.
     */
    private final static int LOCATION_PERMISSIONS_REQUEST_CODE = 1;

    /**
     * Sets up the onClick for the buttons
     * @param savedInstanceState passed in from OS when built
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_location_activity);

        explanationLink = findViewById(R.id.text_location_explanation_details_link);
        explanationLink.setOnClickListener(this);

        // The two button sets are exclusive, so onClick compares against fields that stay null in
        // the other branch.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q) {
            //If Android Q or up, show wizard starter buttons
            nextBtn = findViewById(R.id.btn_next);
            nextBtn.setVisibility(View.VISIBLE);
            nextBtn.setOnClickListener(this);
        }
        else {
            //If below Android Q, show turn on and skip buttons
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
        // Clearing the task keeps back navigation from returning to onboarding.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Shows the explanation about these permissions and/or goes to the permission wizard or web view
     * @param view button pressed by user
     */
    @Override
    public void onClick(View view) {
        //Hides the link and shows the explanatory text
        if(view == explanationLink) {
            // INVISIBLE keeps the link's space in the layout, unlike GONE.
            explanationLink.setVisibility(View.INVISIBLE);
            View details = findViewById(R.id.text_location_explanation_details);
            details.setVisibility(View.VISIBLE);
        }

        // In Android Q and up, next button takes you to the permission wizard instead of asking for permissions
        else if (view == nextBtn)
        {
            Intent intent;
            // Fine location already granted skips straight to the background step.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                intent = new Intent(this, PermissionLocationForegroundActivity.class);
            else
                intent = new Intent(this, PermissionLocationBackgroundActivity.class);

            // A fresh task takes this screen off the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        // In lesser Android versions, this is the same as foreground prompt / button
        else if (view == turnOnLocationBtn)
        {
            // Only fine location is requested; before Q there is no separate background location
            // permission.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSIONS_REQUEST_CODE);
        }

        else if (view == skipBtn)
        {
            goToWebView();
        }
    }

    /**
     * Moves on to the web view once the location permission request is answered, regardless of the answer
     * @param requestCode to see what type of request we did
     * @param permissions permissions that were requested
     * @param grantResults what the user selected
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored and the screen stays open.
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
        // Logged on every resume, so returning to the screen counts as another view.
        if (firebaseAnalytics != null)
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }
}
