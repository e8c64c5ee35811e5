package com.fenvivio.mobile.android.MeetingServices;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenvivio.mobile.android.ShowingTime;

import org.json.JSONObject;

import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.StartMeetingOptions;
import us.zoom.sdk.StartMeetingParamsWithoutLogin;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKInitParams;
import us.zoom.sdk.ZoomSDKInitializeListener;
import us.zoom.sdk.ZoomSDKRawDataMemoryMode;

/**
 * An implementation of IMeetingProvider for Zoom
 */
public class ZoomProvider implements IMeetingProvider, ZoomSDKInitializeListener, MeetingServiceListener
{
	private ZoomSDK sdk;
	private boolean isSdkInitialized = false;
	private boolean waitingForInit = false;
	private JSONObject meetingData;
	private boolean isHost;
	private String displayName;

	/**
	 * Initialization starts here, so the credentials fetch blocks whoever creates the provider. If
	 * credentials come back null, sdk stays null and a later start initializes again.
	 */
	ZoomProvider()
	{
		initializeSdk();
	}

	@Override
	public String getName()
	{
		return "ZOOM";
	}

	@Override
	public void start(JSONObject data, boolean isHost, String displayName)
	{
		// The startMeeting method will be called once the SDK is initialized, either immediately at the end of this method or from the onZoomSDKInitializeResult callback
		this.meetingData = data;
		this.isHost = isHost;
		this.displayName = displayName;
		if (isSdkInitialized)
			startMeeting();
		else
		{
			// A meeting still waiting after an earlier initialization failed (sdk is null) tries
			// the initialization again.
			boolean initFailed = waitingForInit && sdk == null;
			waitingForInit = true;
			if (initFailed)
				initializeSdk();
		}
	}

	private void initializeSdk()
	{
		try
		{
			// Get credentials from API
			JSONObject sdkCredentials = MeetingsApiService.getSdkCredentials(getName());

			if (sdkCredentials != null)
			{
				ZoomSDKInitParams params = new ZoomSDKInitParams();
				// A non-empty JWT token wins and requires ZoomDomain; otherwise key and secret are
				// used. A missing key throws JSONException, which is recorded and leaves the SDK
				// uninitialized.
				if (sdkCredentials.has("JwtSdkToken") && !sdkCredentials.getString("JwtSdkToken").equals(""))
				{
					params.jwtToken = sdkCredentials.getString("JwtSdkToken");
					params.domain = sdkCredentials.getString("ZoomDomain");
				}
				else
				{
					params.appKey = sdkCredentials.getString("ZoomSdkKey");
					params.appSecret = sdkCredentials.getString("ZoomSdkSecret");
				}

				params.videoRawDataMemoryMode = ZoomSDKRawDataMemoryMode.ZoomSDKRawDataMemoryModeStack;

				sdk = ZoomSDK.getInstance();
				// The result arrives in onZoomSDKInitializeResult; until then isSdkInitialized
				// stays false.
				sdk.initialize(ShowingTime.getInstance(), this, params);
			}
		}
		catch (Exception ex)
		{
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}

	private void startMeeting()
	{
		try
		{
			MeetingService meetingService = sdk.getMeetingService();
			if (meetingService == null)
			{
				FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + ZoomProvider.this.getClass().getSimpleName() + ": Could not get MeetingService"));
			}
			else
			{
				meetingService.addListener(this);

				if (isHost)
				{
					StartMeetingParamsWithoutLogin par = new StartMeetingParamsWithoutLogin();
					par.meetingNo = meetingData.getString("MeetingId");
					par.displayName = displayName;
					par.userId = meetingData.getJSONObject("Presenter").getString("UserId");
					par.userType = 100;
					par.zoomAccessToken = meetingData.getJSONObject("Presenter").getString("AccessToken");
					par.zoomToken = meetingData.getJSONObject("Presenter").getString("UserToken");
					StartMeetingOptions option = new StartMeetingOptions();
					option.no_invite = true;
					option.no_share = true;
					option.meeting_views_options = 68;
					option.custom_meeting_id = meetingData.getString("MeetingTopic");
					option.no_dial_in_via_phone = true;
					option.no_dial_out_to_phone = true;
					meetingService.startMeetingWithParams(ShowingTime.getInstance(), par, option);
				}
				else
				{
					JoinMeetingParams par = new JoinMeetingParams();
					par.displayName = displayName;
					par.meetingNo = meetingData.getString("MeetingId");
					par.password = meetingData.getString("MeetingPassword");
					JoinMeetingOptions option = new JoinMeetingOptions();
					option.no_invite = true;
					option.no_share = true;
					option.meeting_views_options = 68;
					option.custom_meeting_id = meetingData.getString("MeetingTopic");
					option.no_dial_in_via_phone = true;
					option.no_dial_out_to_phone = true;
					meetingService.joinMeetingWithParams(ShowingTime.getInstance(), par, option);
				}
			}

			// Also reached when no MeetingService was found. A missing JSON key throws before
			// this, leaving waitingForInit and the stored data in place. isHost is not reset.
			waitingForInit = false;
			meetingData = null;
			displayName = null;
		}
		catch (Exception ex)
		{
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}

	@Override
	public void onZoomSDKInitializeResult(int errorCode, int internalErrorCode)
	{
		// Methods in this class must not be called until after this callback.

		if (errorCode > 0)
		{
			// On error isSdkInitialized stays false and a waiting request is not started; sdk is
			// cleared so that a later start call initializes again.
			sdk = null;
			FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + ZoomProvider.this.getClass().getSimpleName() + ": Zoom SDK initialization error: " + errorCode + ": " + internalErrorCode));
		}
		else
		{
			isSdkInitialized = true;

			if (waitingForInit)
				startMeeting();
		}
	}

	@Override
	public void onZoomAuthIdentityExpired()
	{
		// Re-initialize the sdk with new credentials
		initializeSdk();
	}

	@Override
	public void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode, int internalErrorCode)
	{
		// Only non-zero error codes are recorded; ordinary status changes are ignored.
		if (errorCode != 0)
			FirebaseCrashlytics.getInstance().recordException(new Exception("D/" + ZoomProvider.this.getClass().getSimpleName() + ": onMeetingStatusChanged, meetingStatus: " + meetingStatus + ", errorCode: " + errorCode + ", internalErrorCode: " + internalErrorCode));
	}
}
