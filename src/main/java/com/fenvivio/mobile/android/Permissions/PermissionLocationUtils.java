package com.fenvivio.mobile.android.Permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenvivio.mobile.android.DataUtils;
import com.fenvivio.mobile.android.WebViewActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Decides on entry between the location onboarding screen and the web view, keeping a show count
 * and last-shown date in STAppData.
 */
public class PermissionLocationUtils {

    /**
     * Decides whether location permissions should be checked / popped up again (first check, at least a week, at least a month since the second).
     * In the scenario that it needs to be checked, it validates that the user has not granted the needed permissions to proceed to site
     * @param activity activity used for the permission checks
     * @return intent to go to location permission activity, if the user needs it, and otherwise to the webview
     */
    public static Intent locationPermissionCheck(Activity activity)
    {
        Context context = activity.getApplicationContext();
        Intent intent = new Intent(activity, WebViewActivity.class);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DataUtils.DATE_PATTERN);
        boolean showLocationPermissionActivity = true;
        boolean firstCheck = false;

        SharedPreferences sharedPreferences = context.getSharedPreferences("STAppData", Context.MODE_PRIVATE);
        int howManyTimesChecked = sharedPreferences.getInt("howManyTimesChecked", 0);
        // Empty until the screen has been shown once.
        String lastChecked = sharedPreferences.getString("lastChecked", "");

        //Determine whether we should check if user enabled permissions
        if (howManyTimesChecked <= 0) //first check is true if user has not seen any location permission page previously
        {
            firstCheck = true;
            showLocationPermissionActivity = true;
        }
        else //subsequent checks must be at least a week apart, later ones a month
        {
            Date dateLastChecked = null;
            try {
                dateLastChecked = simpleDateFormat.parse(lastChecked);
            }
            catch (ParseException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            // The interval is DataUtils.ONE_WEEK while the count is 1 and DataUtils.ONE_MONTH from
            // 2 on; e.g. count 3 needs lastChecked at or before now minus ONE_MONTH. An unreadable
            // date counts as due.
            if (dateLastChecked == null || dateLastChecked.compareTo(new Date(System.currentTimeMillis() - (howManyTimesChecked < 2 ? DataUtils.ONE_WEEK : DataUtils.ONE_MONTH))) <= 0)
                showLocationPermissionActivity = true;
            else
                showLocationPermissionActivity = false;
        }

        //Verify that user has indeed not enabled permissions
        if (showLocationPermissionActivity)
        {
            // The first check shows the screen whatever the permission state.
            if (!firstCheck) {
                // shouldShowRequestPermissionRationale is true only after an earlier denial
                // without "don't ask again", so a granted or permanently denied permission does
                // not re-show the screen. Background location exists from Q on.
                boolean backgroundRequested = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

                boolean foregroundRequested = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);

                if (!backgroundRequested && !foregroundRequested) {
                    showLocationPermissionActivity = false;
                }
            }

            if (showLocationPermissionActivity) {
                // Count and date advance only when the screen is actually shown.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("howManyTimesChecked", ++howManyTimesChecked);
                editor.putString("lastChecked", simpleDateFormat.format(new Date()));
                editor.apply();
                // This intent carries no task flags, unlike the web view ones.
                intent = new Intent(context, PermissionLocationActivity.class);
            } else
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }
}
