// Stand-in for the meeting SDK's StartMeetingOptions (the SDK is not served here).
package us.zoom.sdk;

public class StartMeetingOptions
{
	public boolean no_invite;
	public boolean no_share;
	public int meeting_views_options;
	public String custom_meeting_id;
	public boolean no_dial_in_via_phone;
	public boolean no_dial_out_to_phone;
}
