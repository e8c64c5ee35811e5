// Stand-in for the meeting SDK's MeetingServiceListener (the SDK is not served here).
package us.zoom.sdk;

public interface MeetingServiceListener
{
	void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode, int internalErrorCode);
}
