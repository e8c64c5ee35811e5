/*
 * Checked exception whose fixed message says the SDK license has expired.
 */
package com.evvelix.mlbluetoothsdk.errors;

public class MLLicenceExpiredException extends Exception {
    @Override
    public String getMessage() {
        return "Your SDK license has expired, contact Example Vendor for a new string.";
    }
}
