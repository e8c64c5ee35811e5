/*
 * Checked exception whose fixed message says the product must first go through
 * IMLockScannerDelegate.productFor.
 */
package com.evvelix.mlbluetoothsdk.errors;

public class MLNotAnSDKManagedProductException extends Exception {
    @Override
    public String getMessage() {
        return "Unable to send this command to this product until passed to SDK via IMLockScannerDelegate.productFor";
    }
}
