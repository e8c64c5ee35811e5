// Stand-in for the meeting SDK's StartMeetingParamsWithoutLogin (the SDK is not served here).
package us.zoom.sdk;

public class StartMeetingParamsWithoutLogin
{
	public String meetingNo;
	public String displayName;
	public String userId;
	public int userType;
	public String zoomAccessToken;
	public String zoomToken;
}
