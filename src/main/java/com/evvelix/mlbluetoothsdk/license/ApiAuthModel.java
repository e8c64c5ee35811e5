/*
 * Holds one API endpoint's URL, credential strings and region value, with the region defaulting to
 * North America.
 */
package com.evvelix.mlbluetoothsdk.license;

import com.evvelix.mlbluetoothsdk.enums.MLRegion;

public class ApiAuthModel {
    // API
    public String Url;

    // API Credentials
    public String Li;
    public String Pw;

    // Region
    public String R = MLRegion.NorthAmerica.getValue();
}
