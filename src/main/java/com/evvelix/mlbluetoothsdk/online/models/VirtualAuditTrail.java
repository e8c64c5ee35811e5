package com.evvelix.mlbluetoothsdk.online.models;

/**
 * Virtual audit events for one device, posted by uploadVirtualAuditEvents.
 */
public class VirtualAuditTrail {
	public String deviceIdentifier;
	public VirtualAuditEvent[] virtualAuditEvents;
}
