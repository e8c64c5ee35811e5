/*
 * Response body of getLatestAuditEventIndex, holding a single integer index.
 */
package com.evvelix.mlbluetoothsdk.online.models;

public class AuditEventIndexResponse {
	public int auditEventIndex;
}
