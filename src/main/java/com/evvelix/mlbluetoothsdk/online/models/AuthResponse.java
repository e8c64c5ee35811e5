/*
 * Reply to authenticate; apiToken feeds later X-APIToken headers, and the expiry is kept as text.
 */
package com.evvelix.mlbluetoothsdk.online.models;

public class AuthResponse {
	public String apiToken;
	public String tokenExpires;
}
