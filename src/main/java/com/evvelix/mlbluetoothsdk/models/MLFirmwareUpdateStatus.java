/*
 * Holds one firmware update progress report: how far it has got, any error, and its state.
 */
package com.evvelix.mlbluetoothsdk.models;

import com.evvelix.mlbluetoothsdk.enums.MLFirmwareUpdateState;

/**
 * Status of lock FW update
 */

public class MLFirmwareUpdateStatus {
    public int percentComplete;
    public Exception error;
    public MLFirmwareUpdateState state;
}
