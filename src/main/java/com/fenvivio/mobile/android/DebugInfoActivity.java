/*
 * Debug screen that fills 22 text views, once in onCreate, with labeled values: server endpoint
 * settings from string resources, device and app details from the "STAppData" preferences, the
 * ringtone setting from the default preferences, and geofence results from "STAppDebug", which
 * DebugService.addToDebugPage writes. Values that change while the screen is open show only after
 * it is created again.
 */
package com.fenvivio.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

public class DebugInfoActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, which returns null for ids it cannot find in
        // the current view tree.
        setContentView(R.layout.debug_info);
        TextView textView01 = findViewById(R.id.textView01);
        TextView textView02 = findViewById(R.id.textView02);
        TextView textView03 = findViewById(R.id.textView03);
        TextView textView04 = findViewById(R.id.textView04);
        TextView textView05 = findViewById(R.id.textView05);
        TextView textView06 = findViewById(R.id.textView06);
        TextView textView07 = findViewById(R.id.textView07);
        TextView textView08 = findViewById(R.id.textView08);
        TextView textView09 = findViewById(R.id.textView09);
        TextView textView10 = findViewById(R.id.textView10);
        TextView textView11 = findViewById(R.id.textView11);
        TextView textView12 = findViewById(R.id.textView12);
        TextView textView13 = findViewById(R.id.textView13);
        TextView textView14 = findViewById(R.id.textView14);
        TextView textView15 = findViewById(R.id.textView15);
        TextView textView16 = findViewById(R.id.textView16);
        TextView textView17 = findViewById(R.id.textView17);
        TextView textView18 = findViewById(R.id.textView18);
        TextView textView19 = findViewById(R.id.textView19);
        TextView textView20 = findViewById(R.id.textView20);
        TextView textView21 = findViewById(R.id.textView21);
        TextView textView22 = findViewById(R.id.textView22);
        SharedPreferences thisPreferences;
        SharedPreferences debugPreferences;
        // The same file GeofenceRequester reads DeviceId from.
        thisPreferences = getSharedPreferences("STAppData", Context.MODE_PRIVATE);
        // The file DebugService.addToDebugPage writes; GeofenceRequester stores its removal and
        // request results and the registered fence ids here.
        debugPreferences = getSharedPreferences("STAppDebug", Context.MODE_PRIVATE);
        // The app's default preferences, read here only for ringtone_prefs.
        SharedPreferences mainPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Each line is the key name followed by its raw value, with no conversion or formatting of
        // the value itself.
        textView01.setText(String.format("ST_PROTOCOL: %s", getString(R.string.ST_PROTOCOL)));
        textView02.setText(String.format("ST_DOMAIN: %s", getString(R.string.ST_DOMAIN)));
        textView03.setText(String.format("ST_PORT: %s", getString(R.string.ST_PORT)));
        textView04.setText(String.format("ST_TINY_PROTOCOL: %s", getString(R.string.ST_TINY_PROTOCOL)));
        textView05.setText(String.format("ST_TINY_DOMAIN: %s", getString(R.string.ST_TINY_DOMAIN)));
        textView06.setText(String.format("ST_TINY_PORT: %s", getString(R.string.ST_TINY_PORT)));
        textView07.setText(String.format("API_PROTOCOL: %s", getString(R.string.API_PROTOCOL)));
        textView08.setText(String.format("API_DOMAIN: %s", getString(R.string.API_DOMAIN)));
        textView09.setText(String.format("API_PORT: %s", getString(R.string.API_PORT)));
        // Keys never written show as the label with an empty value.
        textView10.setText(String.format("DeviceId: %s", thisPreferences.getString("DeviceId", "")));
        textView11.setText(String.format("OSVersion: %s", thisPreferences.getString("OSVersion", "")));
        textView12.setText(String.format("APILevel: %s", thisPreferences.getString("APILevel", "")));
        textView13.setText(String.format("Manufacturer: %s", thisPreferences.getString("Manufacturer", "")));
        textView14.setText(String.format("Model: %s", thisPreferences.getString("Model", "")));
        textView15.setText(String.format("AppBuild: %s", thisPreferences.getString("AppBuild", "")));
        textView16.setText(String.format("codeBaseVersion: %s", thisPreferences.getString("codeBaseVersion", "")));
        textView17.setText(String.format("username: %s", thisPreferences.getString("username", "")));
        // Unlike the other lines, an unset ringtone shows the fallback text ST_RINGTONE rather
        // than an empty value.
        textView18.setText(String.format("ringtone_prefs: %s", mainPreferences.getString("ringtone_prefs", "ST_RINGTONE")));
        textView19.setText(String.format("FCMLastURL: %s", debugPreferences.getString("FCMLastURL", "")));
        // Holds the latest removal outcome: either the success text or "Error: " followed by the
        // exception message.
        textView20.setText(String.format("GeofenceRemoverResult: %s", debugPreferences.getString("GeofenceRemoverResult", "")));
        textView21.setText(String.format("GeofenceRequestResult: %s", debugPreferences.getString("GeofenceRequestResult", "")));
        // Ids of the last registered fences joined with ", ", or empty after a successful removal
        // that has not yet been followed by a successful add.
        textView22.setText(String.format("GeofenceIds: %s", debugPreferences.getString("GeofenceIds", "")));
    }

}
