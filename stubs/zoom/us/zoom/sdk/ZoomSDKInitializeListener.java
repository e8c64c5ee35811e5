// Stand-in for the meeting SDK's ZoomSDKInitializeListener (the SDK is not served here).
package us.zoom.sdk;

public interface ZoomSDKInitializeListener
{
	void onZoomSDKInitializeResult(int errorCode, int internalErrorCode);

	void onZoomAuthIdentityExpired();
}
