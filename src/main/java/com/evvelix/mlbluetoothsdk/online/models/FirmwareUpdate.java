/*
 * Server's firmware update: its command steps, which may arrive in any array order.
 */
package com.evvelix.mlbluetoothsdk.online.models;

public class FirmwareUpdate {
	public FirmwareCommand[] commands;
}
