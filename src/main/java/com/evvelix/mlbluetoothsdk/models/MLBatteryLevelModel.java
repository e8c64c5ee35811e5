package com.evvelix.mlbluetoothsdk.models;

/**
 * MLBatteryLevelModel class including batteryLevel int, timeMeasured int, and index int
 */

public class MLBatteryLevelModel {
    /**
     * Plain public holder. Every field is 0 until the caller assigns it.
     */
    public int batteryLevel;
    public int timeMeasured;
    public int index;
}
