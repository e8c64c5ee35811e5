// Stand-in for the meeting SDK's ZoomSDKRawDataMemoryMode (the SDK is not served here).
package us.zoom.sdk;

public enum ZoomSDKRawDataMemoryMode
{
	ZoomSDKRawDataMemoryModeStack
}
