/*
 * Credentials posted to authenticate on both the web and telemetry APIs.
 */
package com.evvelix.mlbluetoothsdk.online.models;

public class AuthRequest {
	public String license;
	public String password;
}
