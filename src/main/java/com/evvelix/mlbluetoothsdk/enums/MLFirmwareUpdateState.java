/*
 * Names the stages of a firmware update, declared from Downloading to Done, with Error among them.
 */
package com.evvelix.mlbluetoothsdk.enums;

public enum MLFirmwareUpdateState {

    Downloading,
    DownloadComplete,
    Applying,
    Validating,
    Complete,
    Error,
    Done

}
