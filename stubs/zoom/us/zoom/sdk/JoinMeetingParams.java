// Stand-in for the meeting SDK's JoinMeetingParams (the SDK is not served here).
package us.zoom.sdk;

public class JoinMeetingParams
{
	public String displayName;
	public String meetingNo;
	public String password;
}
