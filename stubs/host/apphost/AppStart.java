/*
 * The host's part, standing in for Android: starts the stand-in server, installs the manifest's
 * FirebaseInitProvider (Robolectric runs no manifest providers), creates the manifest's Application and
 * launcher activity, and follows the screens they start, printing each screen's activity and visible text.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.AsyncTask;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.sessions.SessionLifecycleService;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Installs the manifest's FirebaseInitProvider, as Android does before the app's code runs, and lets Firebase
     * Sessions bind its manifest service (Robolectric hands a bound client a null binder unless told otherwise).
     * Android always has a default handler for uncaught exceptions (Crashlytics hands on to it, else calls
     * System.exit); here it reports them.
     */
    public static void startFirebase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.err.println("FATAL EXCEPTION: " + t.getName()); e.printStackTrace(); });
        }
        FirebaseApp.clearInstancesForTest();
        Intent sessions = new Intent(app, SessionLifecycleService.class).setAction(String.valueOf(Process.myPid())).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(sessions, new ComponentName(app, SessionLifecycleService.class),
                Robolectric.setupService(SessionLifecycleService.class).onBind(sessions));
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo p : providers == null ? new ProviderInfo[0] : providers) {
            if (p.name.equals(FirebaseInitProvider.class.getName())) Robolectric.setupContentProvider(FirebaseInitProvider.class, p.authority);
        }
    }

    /** Runs the main looper until an activity is started or the app's background work is done; the intent, or null. */
    public static Intent nextStarted(long maxMillis) throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int idle = 0;
        for (long end = System.currentTimeMillis() + maxMillis; System.currentTimeMillis() < end && idle < 20; ) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idle + 1 : 0;
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            startFirebase();
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Application: " + app.getClass().getName());
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            int toasts = 0;
            while (intent != null) {
                if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    System.out.println("== outside the app: " + intent);
                    break;
                }
                Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                System.out.println("== " + activity.getClass().getName());
                print(activity.getWindow().getDecorView());
                intent = nextStarted(40000);
                for (List<Toast> shown = shadowOf(app).getShownToasts(); toasts < shown.size(); toasts++) {
                    System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
                }
            }
            if (intent == null) System.out.println("== no further screen; the app waits for input");
        } finally {
            server.stop();
        }
    }

    /** The visible text of a view tree; for a WebView, the page it loads. */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView) {
            System.out.println("  web page: " + shadowOf((WebView) v).getLastLoadedUrl());
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
