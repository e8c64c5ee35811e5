/*
 * Follows video meetings from the page's meeting bridge to the meeting SDK. startMeeting builds a
 * WebViewActivity and calls its meetingServiceAndroidJSInterface. The app then asks the test
 * server for meeting data and SDK credentials, and the tests read the params object left in
 * MeetingService.current. Hosts must get start params with user id and tokens, and guests join
 * params with a password. An activity of another vendor, an unknown activity and credentials the
 * SDK rejects must start nothing. setUp resets static state so each test begins with no params, no
 * cached providers and the service bound to the current Application.
 */
package com.fenvivio.mobile.android.MeetingServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.fenvivio.mobile.android.ShowingTime;
import com.fenvivio.mobile.android.WebViewActivity;
import com.fenvivio.mobile.android.R;
import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import apphost.AppStart;
import stubserver.StubServer;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.StartMeetingParamsWithoutLogin;
import us.zoom.sdk.ZoomSDK;

/** Video meetings as the page starts them: meeting data and SDK credentials from the API, then the meeting SDK. */
@RunWith(RobolectricTestRunner.class)
public class MeetingServicesTest
{
	/**
	 * New per test; tests read its requests to see which API paths were called, and edit its data
	 * to change the replies.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception
	{
		AppStart.startFirebase();
		server = StubServer.start();
		// Statics of the app and of the SDK stand-in outlive a test under Robolectric: start each test
		// as a fresh process would, with no cached provider and this test's Application.
		MeetingService.current = null;
		((Map<?, ?>) field(MeetingDispatcher.class, "providers", field(MeetingDispatcher.class, "instance", null))).clear();
		// Both instance fields are read with a null target, so they are static; the context is
		// replaced on the existing MeetingsApiService instance rather than by making a new one.
		Field context = MeetingsApiService.class.getDeclaredField("context");
		context.setAccessible(true);
		context.set(field(MeetingsApiService.class, "instance", null), ShowingTime.getInstance());
	}

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop();
		// Clears the Firebase apps, so the next setUp's startFirebase can initialize the default
		// app again instead of finding it already present.
		FirebaseApp.clearInstancesForTest();
	}

	@Test
	public void hostStartsWithPresenterUserIdAndTokens()
	{
		startMeeting(52017, true, "Dana Reyes");
		assertTrue(waitFor(() -> MeetingService.current != null));
		// A host start leaves StartMeetingParamsWithoutLogin in MeetingService.current, and the
		// cast fails if a join was made instead; the expected tokens end in the activity id passed
		// in, 52017.
		StartMeetingParamsWithoutLogin p = (StartMeetingParamsWithoutLogin) MeetingService.current;
		assertEquals("84512093376", p.meetingNo);
		assertEquals("Dana Reyes", p.displayName);
		assertEquals("agt-3381", p.userId);
		assertEquals("pat-3381-52017", p.zoomAccessToken);
		assertEquals("put-3381-52017", p.zoomToken);
	}

	@Test
	public void guestJoinsWithDisplayNameAndPassword()
	{
		startMeeting(52018, false, "Sam Ortiz");
		assertTrue(waitFor(() -> MeetingService.current != null));
		// A guest, with isHost false, leaves JoinMeetingParams instead, carrying the meeting
		// password.
		JoinMeetingParams p = (JoinMeetingParams) MeetingService.current;
		assertEquals("84512093391", p.meetingNo);
		assertEquals("Sam Ortiz", p.displayName);
		assertEquals("birch18", p.password);
	}

	@Test
	public void otherVendorIsDropped()
	{
		startMeeting(52030, true, "Dana Reyes");
		// Waits only until meeting data was asked for, then runs the looper once more so the reply
		// is handled before checking that nothing started and no SDK data was requested.
		assertTrue(waitFor(() -> requested(R.string.API_MEETINGSERVICE_GETMEETINGDATA_PATH)));
		ShadowLooper.idleMainLooper();
		assertNull(MeetingService.current);
		assertFalse(requested(R.string.API_MEETINGSERVICE_GETSDKDATA_PATH));
	}

	@Test
	public void noMeetingDataNoMeeting()
	{
		// 99999 has no meeting data on the server, so the flow must stop after the first request.
		startMeeting(99999, true, "Dana Reyes");
		assertTrue(waitFor(() -> requested(R.string.API_MEETINGSERVICE_GETMEETINGDATA_PATH)));
		ShadowLooper.idleMainLooper();
		assertNull(MeetingService.current);
		assertFalse(requested(R.string.API_MEETINGSERVICE_GETSDKDATA_PATH));
	}

	@Test
	public void sdkInitFailsNoMeeting()
	{
		// The credentials come as a JWT without the domain it is for
		JsonObject zoom = server.data.getAsJsonObject("meetings").getAsJsonObject("sdk").getAsJsonObject("ZOOM");
		// Editing server.data changes what later SDK-data replies carry; with an empty domain the
		// SDK initialization fails.
		zoom.addProperty("domain", "");
		startMeeting(52017, true, "Dana Reyes");
		assertTrue(waitFor(() -> requested(R.string.API_MEETINGSERVICE_GETSDKDATA_PATH)));
		ShadowLooper.idleMainLooper();
		// getMeetingService is null while the SDK is not initialized.
		assertNull(ZoomSDK.getInstance().getMeetingService());
		assertNull(MeetingService.current);

		// The credentials are put right: the next meeting initializes the SDK again and starts
		zoom.addProperty("domain", "zoom.us");
		// A new activity and call must retry initialization rather than keep the failed state.
		startMeeting(52017, true, "Dana Reyes");
		assertTrue(waitFor(() -> MeetingService.current != null));
		assertEquals("84512093376", ((StartMeetingParamsWithoutLogin) MeetingService.current).meetingNo);
	}

	/** As the page does: through the bridge object a running WebViewActivity registers on its WebView. */
	private void startMeeting(int activityId, boolean isHost, String displayName)
	{
		// Each call builds a new WebViewActivity, so the bridge called belongs to a freshly set-up
		// page.
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.webview);
		Object bridge = shadowOf(webView).getJavascriptInterface("meetingServiceAndroidJSInterface");
		((WebViewActivity.MeetingServiceInterface) bridge).startMeeting(activityId, isHost, displayName);
	}

	private boolean requested(int path)
	{
		// The path comes from a string resource, so the check follows whatever the app itself
		// uses; it needs an exact path match.
		String p = RuntimeEnvironment.getApplication().getString(path);
		return server.requests.stream().anyMatch(r -> r.path.equals(p));
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	private static boolean waitFor(BooleanSupplier condition)
	{
		// Checks the condition, then idles the main looper and sleeps 20 ms, until the condition
		// holds or 10 s pass. A final check gives the result, so a condition met on the last pass
		// still returns true.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			ShadowLooper.idleMainLooper();
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				// Rethrown unchecked, because waitFor declares no exceptions.
				throw new RuntimeException(e);
			}
		}
		return condition.getAsBoolean();
	}

	/**
	 * Reads a declared field of c, private ones included; pass null as target for a static field.
	 */
	private static Object field(Class<?> c, String name, Object target) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}
}
