// Stand-in for the meeting SDK's ZoomSDKInitParams (the SDK is not served here).
package us.zoom.sdk;

public class ZoomSDKInitParams
{
	public String jwtToken;
	public String domain;
	public String appKey;
	public String appSecret;
	public ZoomSDKRawDataMemoryMode videoRawDataMemoryMode;
}
