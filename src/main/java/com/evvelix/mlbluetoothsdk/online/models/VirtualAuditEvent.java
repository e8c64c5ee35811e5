/*
 * An audit event carrying its own timestamp rather than device counters.
 */
package com.evvelix.mlbluetoothsdk.online.models;

import java.util.Date;

public class VirtualAuditEvent {
	public String auditEventData;
	public int auditEventType;
	public Date occuredOn;
}
