// Stand-in for the meeting SDK's MeetingService (the SDK is not served here): it checks what a meeting is started
// or joined with, keeps that as the current meeting and reports the meeting's status changes to its listeners.
package us.zoom.sdk;

import android.content.Context;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MeetingService
{
	private static final int SUCCESS = 0, ERROR_INVALID_ARGUMENTS = 1;

	/**
	 * The params of the meeting last started or joined (StartMeetingParamsWithoutLogin or
	 * JoinMeetingParams); the stand-in's record, for tests to read.
	 */
	public static Object current;

	private final List<MeetingServiceListener> listeners = new CopyOnWriteArrayList<>();

	public void addListener(MeetingServiceListener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * A host needs the meeting number, its user id and both of its tokens.
	 */
	public int startMeetingWithParams(Context context, StartMeetingParamsWithoutLogin params, StartMeetingOptions options)
	{
		boolean valid = ZoomSDK.given(params.userId) && ZoomSDK.given(params.zoomAccessToken) && ZoomSDK.given(params.zoomToken);
		return enter(context, params.meetingNo, valid, params);
	}

	/**
	 * A guest needs the meeting number and a display name.
	 */
	public int joinMeetingWithParams(Context context, JoinMeetingParams params, JoinMeetingOptions options)
	{
		return enter(context, params.meetingNo, ZoomSDK.given(params.displayName), params);
	}

	private int enter(Context context, String meetingNo, boolean valid, Object params)
	{
		Handler main = new Handler(context.getMainLooper());
		if (!valid || meetingNo == null || !meetingNo.matches("\\d{9,11}"))
		{
			main.post(() -> report(MeetingStatus.MEETING_STATUS_FAILED, ERROR_INVALID_ARGUMENTS));
			return ERROR_INVALID_ARGUMENTS;
		}
		current = params;
		main.post(() -> report(MeetingStatus.MEETING_STATUS_CONNECTING, SUCCESS));
		main.post(() -> report(MeetingStatus.MEETING_STATUS_INMEETING, SUCCESS));
		return SUCCESS;
	}

	private void report(MeetingStatus status, int errorCode)
	{
		for (MeetingServiceListener l : listeners)
			l.onMeetingStatusChanged(status, errorCode, 0);
	}
}
