/*
 * Asks the firmware endpoint for the update commands for a device and firmware version.
 */
package com.evvelix.mlbluetoothsdk.online.models;

public class FirmwareUpdateGetRequest {
	public String deviceIdentifier;
	public int firmwareVersion;
	public boolean returnMemoryMap;
}
