/*
 * Names the six kinds of product the SDK tells apart, padlocks through relay.
 */
package com.evvelix.mlbluetoothsdk.enums;

public enum ProductType {
    indoorPadlock,
    outdoorPadlock,
    wallMountLockBox,
    portableLockBox,
    relay,
    highSecurityPadlock
}
