/*
 * Lists the three broadcast states: awake, asleep and firmware update.
 */
package com.evvelix.mlbluetoothsdk.enums;

public enum MLBroadcastState {
    awake,
    asleep,
    firmwareUpdate
}
