/*
 * One encounter sighting; latitude and longitude are boxed, so they may be null.
 */
package com.evvelix.mlbluetoothsdk.online.models;

public class EncounterEvent {
	public String deviceIdentifier;
	public int batteryLevel;
	public Double latitude;
	public Double longitude;
	public String encounteredOn;
}
