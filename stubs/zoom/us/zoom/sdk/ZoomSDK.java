// Stand-in for the meeting SDK's entry point, ZoomSDK (the SDK is not served here): it checks the credentials
// it is initialised with and then hands out the meeting service; no meeting servers are reached.
package us.zoom.sdk;

import android.content.Context;
import android.os.Handler;

public class ZoomSDK
{
	private static final int SUCCESS = 0, ERROR_INVALID_ARGUMENTS = 1;
	private static ZoomSDK instance;
	private MeetingService meetingService;

	public static synchronized ZoomSDK getInstance()
	{
		if (instance == null)
			instance = new ZoomSDK();
		return instance;
	}

	/**
	 * Succeeds with a JWT and its domain, or with an app key and secret; the result reaches the
	 * listener on the main thread, as the SDK's does.
	 */
	public void initialize(Context context, ZoomSDKInitializeListener listener, ZoomSDKInitParams params)
	{
		boolean valid = given(params.jwtToken) && given(params.domain) || given(params.appKey) && given(params.appSecret);
		meetingService = null;
		new Handler(context.getMainLooper()).post(() ->
		{
			if (valid)
				meetingService = new MeetingService();
			listener.onZoomSDKInitializeResult(valid ? SUCCESS : ERROR_INVALID_ARGUMENTS, 0);
		});
	}

	/**
	 * Null until the SDK is initialised.
	 */
	public MeetingService getMeetingService()
	{
		return meetingService;
	}

	static boolean given(String s)
	{
		return s != null && !s.isEmpty();
	}
}
