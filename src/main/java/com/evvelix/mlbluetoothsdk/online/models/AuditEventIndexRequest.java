/*
 * Request body naming the device whose latest audit event index is wanted.
 */
package com.evvelix.mlbluetoothsdk.online.models;

public class AuditEventIndexRequest {
	public String deviceIdentifier;
}
