// Stand-in for the meeting SDK's MeetingStatus (the SDK is not served here).
package us.zoom.sdk;

public enum MeetingStatus
{
	MEETING_STATUS_CONNECTING,
	MEETING_STATUS_INMEETING,
	MEETING_STATUS_FAILED
}
