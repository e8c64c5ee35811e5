package com.evvelix.mlbluetoothsdk.errors;

/**
 * Fixed message only; the constructor takes no detail.
 */
public class MLInvalidLicenseException extends Exception {
    @Override
    public String getMessage() {
        return "Your license key is invalid";
    }
}
