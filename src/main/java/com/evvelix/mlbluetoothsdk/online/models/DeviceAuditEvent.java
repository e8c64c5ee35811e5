/*
 * One device audit record, sent inside a DeviceAuditTrail upload with its counters.
 */
package com.evvelix.mlbluetoothsdk.online.models;

public class DeviceAuditEvent {
	public String auditEventData;
	public int auditEventDataLength;
	public int auditEventType;
	public int deviceLogCounter;
	public int firmwareCounter;
}
