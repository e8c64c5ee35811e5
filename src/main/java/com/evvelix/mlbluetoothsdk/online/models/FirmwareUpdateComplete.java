/*
 * Sent to validate a finished update, and also read back as the reply.
 */
package com.evvelix.mlbluetoothsdk.online.models;

public class FirmwareUpdateComplete {
	public String deviceIdentifier;
	public int firmwareVersion;
}
