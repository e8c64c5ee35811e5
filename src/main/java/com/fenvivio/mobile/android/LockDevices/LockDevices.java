/*
 * Keeps a static registry of initialized locks and routes JSON commands to them. InitNewDevice
 * builds and inits a device from its lockDeviceType and deviceId fields. OpenDevice and
 * CleanupDevice find a registered device by the same two fields, and CleanupDevices empties the
 * registry. State changes flow back through sendLockDeviceStateUpdate, which calls a JavaScript
 * bridge in the web view. Parse failures and unknown devices are recorded to Crashlytics instead
 * of being thrown.
 */
package com.fenvivio.mobile.android.LockDevices;

import android.content.Context;

import androidx.annotation.IntDef;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenvivio.mobile.android.DataUtils;
import com.fenvivio.mobile.android.WebViewActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LockDevices {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LockDeviceType.EvveLixBluetooth})
        @interface LockDeviceType {
        // Sent to the web view as the deviceType argument of every state callback.
        int EvveLixBluetooth = 12;
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            LockDeviceStateEnum.Open,
            LockDeviceStateEnum.Unlocked,
            LockDeviceStateEnum.Locked,
            LockDeviceStateEnum.Connected,
            LockDeviceStateEnum.Disconnected,
            LockDeviceStateEnum.ConnectionError,
            LockDeviceStateEnum.Awake,
            LockDeviceStateEnum.Asleep,
    })
        @interface LockDeviceStateEnum {
        // Values are grouped by tens: lock position 0 to 2, connection 10 to 12, power state 20
        // and 21, and they reach the web view as plain numbers.
        int Open = 0;
        int Unlocked = 1;
        int Locked = 2;
        int Connected = 10;
        int Disconnected = 11;
        int ConnectionError = 12;
        int Awake = 20;
        int Asleep = 21;
    }

    /**
     * Duplicates are not rejected: initializing the same id twice adds a second entry, and
     * DeviceForId returns the earlier one.
     */
    private static List<ILockDevice> devices = new ArrayList<>();

    public static void InitNewDevice(Context context, String deviceData) {
        JSONObject jsonData = DataUtils.parseStringToJsonObject(deviceData);

        int deviceType = parseLockDeviceTypeValue(jsonData);
        // -1 means lockDeviceType was missing or not an int; the parse error is already recorded.
        if (deviceType == -1) {
            return;
        }

        ILockDevice lockDevice = null;

        switch (deviceType) {
            case LockDeviceType.EvveLixBluetooth:
                lockDevice = new EvveLixBluetooth(context, parseDeviceId(jsonData), jsonData);
                lockDevice.init();
                break;
            default:
                FirebaseCrashlytics.getInstance().recordException(new Exception(
                        "W/" + LockDevices.class.getSimpleName() + ": Initializing not implemented lock device"));
                break;
        }

        if (lockDevice != null) {
            devices.add(lockDevice);
        }
    }

    public static void OpenDevice(String deviceData) {
        JSONObject json = DataUtils.parseStringToJsonObject(deviceData);
        // A type of -1 or a missing id matches nothing and ends in the recorded warning below.
        ILockDevice lockDevice = DeviceForId(parseLockDeviceTypeValue(json), parseDeviceId(json));
        if (lockDevice != null) {
            lockDevice.open();
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception(
                    "W/" + LockDevices.class.getSimpleName() + ": Opening not initialized lock device"));
        }
    }

    public static void CleanupDevice(String deviceData) {
        JSONObject json = DataUtils.parseStringToJsonObject(deviceData);
        ILockDevice lockDevice = DeviceForId(parseLockDeviceTypeValue(json), parseDeviceId(json));
        if (lockDevice != null) {
            // cleanup stops the static SDK shared by all EvveLixBluetooth devices, so devices
            // still registered lose it too.
            lockDevice.cleanup();
            devices.remove(lockDevice);
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception(
                    "W/" + LockDevices.class.getSimpleName() + ": Cleaning not initialized lock device"));
        }
    }

    public static void CleanupDevices() {
        // Only the first EvveLixBluetooth cleanup stops the shared SDK; the later ones find it
        // null.
        for (ILockDevice device : devices) {
            device.cleanup();
        }
        devices.clear();
    }

    public static ILockDevice DeviceForId(int deviceType, String id) {
        for (ILockDevice device : devices) {
            // Both id and type must match; the first match in registration order is returned, or
            // null if none matches, including when id is null.
            if (device.getDeviceId().equals(id) && device.getDeviceType() == deviceType) {
                return device;
            }
        }
        return null;
    }

    public static void sendLockDeviceStateUpdate(int deviceType, String deviceId, @LockDeviceStateEnum int deviceState) {
        // post runs the script on the UI thread, which loadUrl needs, since callers include SDK
        // callbacks. Example: state Unlocked, type 12 and id abc give lockDeviceStateCallback(1,
        // 12, "abc"), while a null id becomes the quoted string "null".
        WebViewActivity.webView.post(() -> {
            String javascript = "javascript:webViewJavaScriptBridge.lockDeviceStateCallback(" + deviceState + ", " + deviceType + ", " + JSONObject.quote(String.valueOf(deviceId)) + ");";
            WebViewActivity.webView.loadUrl(javascript);
        });
    }

    private static int parseLockDeviceTypeValue(JSONObject data) {
        // -1 is the value InitNewDevice checks for when the field is missing or not an integer.
        int value = -1;

        try {
            value = data.getInt("lockDeviceType");
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return value;
    }

    private static String parseDeviceId(JSONObject data) {
        // Stays null when deviceId is missing or not a string.
        String value = null;

        try {
            value = data.getString("deviceId");
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return value;
    }
}
