/*
 * Fetches meeting data and SDK credentials from the Meetings API and returns them as JSON. Each
 * public method runs a requester on a new thread and joins it, so the caller blocks until the HTTP
 * GET finishes. The requester stores the response in a volatile field, and the caller reads it
 * only after join and parses it. The result is null when there is no network connection.
 */
package com.fenvivio.mobile.android.MeetingServices;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenvivio.mobile.android.DataUtils;
import com.fenvivio.mobile.android.NetworkUtils;
import com.fenvivio.mobile.android.R;
import com.fenvivio.mobile.android.ServerReturnData;
import com.fenvivio.mobile.android.ShowingTime;

import org.json.JSONObject;

/**
 * Contains method to interact with the Meetings API
 */
class MeetingsApiService
{
	private static MeetingsApiService instance = new MeetingsApiService();
	/**
	 * The context is taken once, when the class is initialized, and used for the connectivity
	 * check, the access token and the URL resource strings.
	 */
	private Context context = ShowingTime.getInstance();

	private MeetingsApiService()
	{
	}

	/**
	 * Called by ZoomProvider with "ZOOM" while it initializes the SDK, so that caller blocks on
	 * the network too.
	 */
	static JSONObject getSdkCredentials(String meetingProviderType) throws InterruptedException
	{
		JSONObject sdkCredentials = null;

		if (NetworkUtils.IsConnected(instance.context))
		{
			MeetingProviderSdkCredentialsRequester requester = new MeetingProviderSdkCredentialsRequester(meetingProviderType);
			Thread t = new Thread(requester);
			t.start();
			// The response field must be read only after join returns, since before that run may
			// not have written it yet; an interrupt while waiting throws InterruptedException to
			// the caller.
			t.join();

			String httpResponseString = requester.getHttpResponseStringValue();
			sdkCredentials = DataUtils.parseStringToJsonObject(httpResponseString);
		}

		return sdkCredentials;
	}

	static JSONObject getMeetingData(int activityId, boolean isHost) throws InterruptedException
	{
		JSONObject meetingData = null;

		if (NetworkUtils.IsConnected(instance.context))
		{
			MeetingDataRequester requester = new MeetingDataRequester(activityId, isHost);
			Thread t = new Thread(requester);
			t.start();
			t.join();

			String httpResponseString = requester.getHttpResponseStringValue();
			meetingData = DataUtils.parseStringToJsonObject(httpResponseString);
		}

		return meetingData;
	}

	private static class MeetingDataRequester implements Runnable
	{
		/**
		 * Stays null unless the token is present and the request reports no errors.
		 */
		private volatile String httpResponseString;
		private int activityId;
		private boolean isHost;

		MeetingDataRequester(int activityId, boolean isHost)
		{
			this.activityId = activityId;
			this.isHost = isHost;
		}

		@Override
		public void run()
		{
			String token = NetworkUtils.GetApiAccessToken(instance.context);
			if (token != null)
			{
				// The URL is four resource strings joined, then the query; activityId 42 as host
				// gives "...?activityId=42&isHost=true&access_token=<token>".
				String url = instance.context.getString(R.string.API_PROTOCOL) + instance.context.getString(R.string.API_DOMAIN) + instance.context.getString(R.string.API_PORT) + instance.context.getString(R.string.API_MEETINGSERVICE_GETMEETINGDATA_PATH)
					+ "?activityId=" + this.activityId + "&isHost=" + this.isHost + "&access_token=" + token;
				ServerReturnData serverResult = NetworkUtils.HttpRequest(url, "GET", null, null, null);
				// Zero errors means success; otherwise the status code and message are recorded
				// and the field stays null.
				if (serverResult.getErrors() == 0)
				{
					httpResponseString = serverResult.getServerResponse();
				}
				else
					FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + getClass().getSimpleName() + ": " + serverResult.getServerStatusCode() + ": " + serverResult.getErrorMessage()));
			}
		}

		/**
		 * Returns null if the request failed, was skipped for lack of a token, or has not
		 * finished.
		 */
		String getHttpResponseStringValue()
		{
			return httpResponseString;
		}
	}

	private static class MeetingProviderSdkCredentialsRequester implements Runnable
	{
		private volatile String httpResponseString;
		private String meetingProviderType;

		MeetingProviderSdkCredentialsRequester(String meetingProviderType)
		{
			this.meetingProviderType = meetingProviderType;
		}

		@Override
		public void run()
		{
			String token = NetworkUtils.GetApiAccessToken(instance.context);
			if (token != null)
			{
				// For ZoomProvider this query is "?meetingProviderType=ZOOM&access_token=<token>".
				String url = instance.context.getString(R.string.API_PROTOCOL) + instance.context.getString(R.string.API_DOMAIN) + instance.context.getString(R.string.API_PORT) + instance.context.getString(R.string.API_MEETINGSERVICE_GETSDKDATA_PATH)
					+ "?meetingProviderType=" + this.meetingProviderType + "&access_token=" + token;
				ServerReturnData serverResult = NetworkUtils.HttpRequest(url, "GET", null, null, null);
				if (serverResult.getErrors() == 0)
				{
					httpResponseString = serverResult.getServerResponse();
				}
				else
					FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + getClass().getSimpleName() + ": " + serverResult.getServerStatusCode() + ": " + serverResult.getErrorMessage()));
			}
		}

		String getHttpResponseStringValue()
		{
			return httpResponseString;
		}
	}
}
