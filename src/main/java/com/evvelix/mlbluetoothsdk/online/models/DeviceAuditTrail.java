/*
 * Batch of device audit events for one device, posted by uploadEvents.
 */
package com.evvelix.mlbluetoothsdk.online.models;

public class DeviceAuditTrail {
	public DeviceAuditEvent[] deviceAuditEvents;
	public String deviceIdentifier;
	public int firstEventIndex;
}
