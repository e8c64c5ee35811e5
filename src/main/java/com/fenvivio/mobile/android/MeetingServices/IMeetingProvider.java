package com.fenvivio.mobile.android.MeetingServices;

import org.json.JSONObject;

/**
 * An interface to be implemented by providers of a "meeting service", e.g., Zoom
 */
public interface IMeetingProvider
{
	/**
	 * The name of the provider.
	 *
	 * @return Name as a string.
	 */
	String getName();

	/**
	 * Starts meeting with given vendor-specific parameters
	 *
	 * @param data        An object representing the meeting parameters, intended to be provider-specific and will be entirely consumed by the implementing class
	 * @param isHost      Set to true if user is the host. False if they are a guest.
	 * @param displayName User-facing name for the user
	 */
	void start(JSONObject data, boolean isHost, String displayName);
}
