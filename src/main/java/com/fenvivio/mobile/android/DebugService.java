/*
 * Writes key and value strings to the "STAppDebug" preferences that the debug screen displays; the
 * notification method has an empty body.
 */
package com.fenvivio.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;

public class DebugService {

    private static final int debugNotificationCount = 15000;

    public static void sendDebugNotification(Context context, String title, String body) {
        // currently does nothing
    }

    public static void addToDebugPage(Context context, String key, String value) {
        SharedPreferences debugPreferences = context.getSharedPreferences("STAppDebug", Context.MODE_PRIVATE);
        SharedPreferences.Editor debugEditor = debugPreferences.edit();
        debugEditor.putString(key, value);
        // apply saves asynchronously, and a later put for the same key replaces the earlier value.
        debugEditor.apply();
    }

}
