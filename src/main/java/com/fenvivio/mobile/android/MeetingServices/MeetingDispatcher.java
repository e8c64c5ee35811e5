/*
 * Starts a meeting for an activity by fetching its meeting data, reading the "Vendor" field and
 * handing the data to the matching provider. Providers are kept in a map on a static instance, so
 * a provider and its state last across calls. Every failure, including unknown vendors and null
 * data when offline (the getString call then throws), is recorded to Crashlytics rather than
 * thrown to the caller.
 */
package com.fenvivio.mobile.android.MeetingServices;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Allows initiating a meeting.
 */
public class MeetingDispatcher
{
	private static MeetingDispatcher instance = new MeetingDispatcher();
	private Map<String, IMeetingProvider> providers = new HashMap<>();

	public static void startMeeting(int activityId, boolean isHost, String displayName)
	{
		try
		{
			JSONObject data = MeetingsApiService.getMeetingData(activityId, isHost);
			final String meetingProviderType = data.getString("Vendor");

			// Providers are created on first use and cached by vendor name
			IMeetingProvider provider = instance.providers.get(meetingProviderType);
			if (provider == null)
			{
				// The match is exact and case-sensitive, so only "ZOOM" creates a provider.
				if (meetingProviderType.equals("ZOOM"))
				{
					provider = new ZoomProvider();
					instance.providers.put(meetingProviderType, provider);
				}
				else
				{
					FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + MeetingDispatcher.class.getSimpleName() + ": Provider not implemented: " + meetingProviderType));
					return;
				}

			}

			provider.start(data, isHost, displayName);
		}
		catch (Exception ex)
		{
			// The caller gets no sign of failure; the exception only goes to Crashlytics.
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}
}
