/*
 * Gives the tests reflection helpers to put licence data into the LicenseManager singleton and to
 * write private or static fields. It also has a polling helper that turns the SDK's callback-based
 * queries into a blocking call: it idles the Robolectric main looper until an answer arrives and
 * passes a test.
 */
package com.evvelix.mlbluetoothsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evvelix.mlbluetoothsdk.enums.MLRegion;
import com.evvelix.mlbluetoothsdk.license.ApiAuthModel;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.license.LicenseModel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Test-only: sets the licence state behind the SDK's check, and waits for background jobs. */
public class SdkTestSupport {

    /**
     * Unlike LockRig.license, this sets the region models and leaves the expiry unset; the given
     * arrays are copied into new lists.
     */
    public static void license(Integer[] commands, Integer[] settings, Map<MLRegion, ApiAuthModel> regions) throws Exception {
        LicenseModel model = new LicenseModel();
        model.Cmd = new ArrayList<>(Arrays.asList(commands));
        model.Set = new ArrayList<>(Arrays.asList(settings));
        set(LicenseManager.getInstance(), "license", model);
        set(LicenseManager.getInstance(), "regionModels", regions);
        LicenseManager.getInstance().isValid = true;
    }

    /**
     * A Class target writes a static field of that class; any other target writes an instance
     * field declared on its own runtime class, since getDeclaredField does not search
     * superclasses.
     */
    public static void set(Object target, String name, Object value) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target instanceof Class ? null : target, value);
    }

    /** Runs the query until its result passes, idling the main looper where results arrive. */
    public static <T> T poll(Consumer<MLCommandCallback<T>> query, Predicate<T> until) throws InterruptedException {
        // Up to 100 rounds. Each sends a new query and waits up to 200 × 5 ms for its answer, then
        // pauses 20 ms, so a call that never succeeds sleeps about 102 s before failing.
        for (int i = 0; i < 100; i++) {
            // A new box each round means a late answer to an earlier query lands in the old box,
            // and the array wrapper tells a null result apart from no answer yet.
            AtomicReference<Object[]> box = new AtomicReference<>();
            // Only the result is kept; an error is dropped, so a failing query reads as a null
            // result.
            query.accept((r, e) -> box.set(new Object[]{r}));
            for (int j = 0; j < 200 && box.get() == null; j++) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
            @SuppressWarnings("unchecked") T result = box.get() == null ? null : (T) box.get()[0];
            if (box.get() != null && until.test(result)) {
                return result;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Condition not reached");
    }
}
