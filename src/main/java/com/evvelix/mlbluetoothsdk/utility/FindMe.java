package com.evvelix.mlbluetoothsdk.utility;

import android.content.Context;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.Collections;

/**
 * One current location through the fused location provider. A missing fix gives a null result; a
 * failure (no permission, no Play services) gives the error.
 */
public class FindMe {

    public static void now(Context context, final MLCommandCallback<LocationResult> callback) {
        try {
            LocationServices.getFusedLocationProviderClient(context)
                    .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener(location -> callback.result(location == null ? null
                            : LocationResult.create(Collections.singletonList(location)), null))
                    .addOnFailureListener(e -> callback.result(null, e));
        } catch (SecurityException e) {
            callback.result(null, e);
        }
    }
}
