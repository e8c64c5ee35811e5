/*
 * Walks the location-permission onboarding that PermissionLocationUtils.locationPermissionCheck
 * starts from a sign-in activity. The onboarding runs through an explanation screen, a
 * foreground-location screen and a background-location screen, and each leads on by a started
 * intent ending at WebViewActivity. The check keeps a showing count and a last-checked date in the
 * STAppData preferences. check() backdates that date by a number of days to find when the wizard
 * is due again and when it goes straight to the web view. Grants, denials and the rationale flag
 * are set on Robolectric shadows, and permission results are fed by calling
 * onRequestPermissionsResult directly.
 */
package com.fenvivio.mobile.android.Permissions;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import com.fenvivio.mobile.android.DataUtils;
import com.fenvivio.mobile.android.R;
import com.fenvivio.mobile.android.WebViewActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apphost.AppStart;

/** Job 7: the location onboarding after sign-in, on Android Q and up (the SDK these tests run on). */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private Application app;
    /**
     * A bare Activity used only as the context passed to locationPermissionCheck.
     */
    private Activity signIn;
    /**
     * The preferences the check reads and writes: howManyTimesChecked and lastChecked.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppStart.startFirebase();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("STAppData", 0);
        signIn = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String daysAgo(int days) {
        // Formats now minus days whole days in DataUtils.DATE_PATTERN, the form lastChecked is
        // stored in; 0 gives today and 7 a week back.
        return new SimpleDateFormat(DataUtils.DATE_PATTERN).format(new Date(System.currentTimeMillis() - days * DataUtils.ONE_DAY));
    }

    private Intent check(int lastCheckedDaysAgo) {
        // commit writes synchronously, so the check run next sees this date.
        prefs.edit().putString("lastChecked", daysAgo(lastCheckedDaysAgo)).commit();
        return PermissionLocationUtils.locationPermissionCheck(signIn);
    }

    private <T extends Activity> T open(Intent intent, Class<T> screen) {
        // Asserts the route before building, so a wrong screen fails here with both class names.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private Intent next() {
        // Takes the oldest started-activity intent off the queue, or null if none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertWebView(Intent intent) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // Both flags and no others: the web view opens as a new task that clears the one below it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }

    @Test
    public void firstRunWalksTheWizardAndGrants() {
        PermissionLocationActivity first = open(PermissionLocationUtils.locationPermissionCheck(signIn), PermissionLocationActivity.class);
        // The first check shows the wizard, counts one showing and records today.
        assertEquals(1, prefs.getInt("howManyTimesChecked", 0));
        assertEquals(daysAgo(0), prefs.getString("lastChecked", ""));
        first.findViewById(R.id.text_location_explanation_details_link).performClick();
        // The details link reveals the details text.
        assertEquals(View.VISIBLE, first.findViewById(R.id.text_location_explanation_details).getVisibility());
        first.findViewById(R.id.btn_next).performClick();

        PermissionLocationForegroundActivity foreground = open(next(), PermissionLocationForegroundActivity.class);
        foreground.findViewById(R.id.btn_location).performClick();
        // The foreground screen asks only for fine location.
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, shadowOf(foreground).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // The grant is recorded on the shadow before the callback, so later permission checks,
        // including the one a week on, see it granted.
        foreground.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PERMISSION_GRANTED});

        PermissionLocationBackgroundActivity background = open(next(), PermissionLocationBackgroundActivity.class);
        // On this SDK the background button reads "Open settings", yet a tap still requests the
        // permission from the app.
        assertEquals("Open settings", ((Button) background.findViewById(R.id.btn_location)).getText().toString());
        background.findViewById(R.id.btn_location).performClick();
        assertArrayEquals(new String[]{ACCESS_BACKGROUND_LOCATION}, shadowOf(background).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION);
        background.onRequestPermissionsResult(1, new String[]{ACCESS_BACKGROUND_LOCATION}, new int[]{PERMISSION_GRANTED});
        assertWebView(next());

        // due again a week later, but all is granted: straight to the web view, count unchanged
        assertWebView(check(7));
        assertEquals(1, prefs.getInt("howManyTimesChecked", 0));
    }

    @Test
    public void deniedIsAskedAgainAfterAWeekThenMonthly() {
        // The first showing counts 1 and leads to the foreground screen, where fine location is
        // denied; the denial then leads to the web view.
        open(PermissionLocationUtils.locationPermissionCheck(signIn), PermissionLocationActivity.class).findViewById(R.id.btn_next).performClick();
        PermissionLocationForegroundActivity foreground = open(next(), PermissionLocationForegroundActivity.class);
        foreground.findViewById(R.id.btn_location).performClick();
        foreground.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PERMISSION_DENIED});
        assertWebView(next());
        // denied without "don't ask again"
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);

        // 6 days is not yet due; 7 is due, shows the wizard again and raises the count to 2.
        assertWebView(check(6));
        assertEquals(PermissionLocationActivity.class.getName(), check(7).getComponent().getClassName());
        assertEquals(2, prefs.getInt("howManyTimesChecked", 0));
        // from the second showing on, a month apart
        assertWebView(check(29));
        // 29 days is not due but 30 is, and the count reaches 3.
        assertEquals(PermissionLocationActivity.class.getName(), check(30).getComponent().getClassName());
        assertEquals(3, prefs.getInt("howManyTimesChecked", 0));

        // "don't ask again": no more screens, even when due
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false);
        // With the rationale flag false, even 60 days back goes to the web view and leaves the
        // count at 3.
        assertWebView(check(60));
        assertEquals(3, prefs.getInt("howManyTimesChecked", 0));
        // the skip link of the wizard leaves it for the web view too
        open(new Intent(app, PermissionLocationForegroundActivity.class), PermissionLocationForegroundActivity.class).findViewById(R.id.text_skip_location).performClick();
        assertWebView(next());
    }
}
