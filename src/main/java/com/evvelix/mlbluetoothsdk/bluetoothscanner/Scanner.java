/*
 * A bound Android service that owns the Bluetooth LE scan and the table of client devices being
 * tracked. onCreate resolves the adapter through the system BluetoothManager, builds low-latency
 * scan settings and registers a receiver for adapter state changes. In-process callers reach the
 * instance through LocalBinder.getService. startScan and stopScan drive the platform LE scanner
 * with the public scanCallback, which must be set before scanning, and keep isScanning in step.
 * Adapter loss and readiness are announced as local broadcasts, and onDestroy stops scanning,
 * disconnects every tracked device and drops the table.
 */
package com.evvelix.mlbluetoothsdk.bluetoothscanner;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLBluetoothSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Scanner extends Service {

    private static final String               logTag                   = "Scanner";
    private final       IBinder              binder                   = new LocalBinder();
    private             BluetoothStateReceiver mBluetoothStateReceiver;

    public BluetoothAdapter bluetoothAdapter;
    public BluetoothManager bluetoothManager;
    public ScanCallback scanCallback;
    public boolean isScanning = false;

    private ScanSettings scanSettings;

    /**
     * currentDevices has no initializer, so it is still null when this runs, and each instance
     * gets a fresh ConcurrentHashMap, which can be read and written from several threads without
     * outside locking.
     */
    public Scanner() {
        isScanning = false;
        if(currentDevices == null){
            currentDevices = new ConcurrentHashMap<Long, ClientDevice>();
        }
    }

    /**
     * Checks only that the device has a default adapter, not that Bluetooth is turned on;
     * setBluetoothAdapter reports the enabled state.
     */
    public boolean isReady(){
        return (BluetoothAdapter.getDefaultAdapter() != null);
    }


    /**
     * Keyed by ClientDevice.deviceId. onDestroy sets it to null, so any use after that must check
     * for null.
     */
    public Map<Long, ClientDevice> currentDevices;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Check to see that the BluetoothAdapter is available and turned on.
        Log.d(logTag, "Scanner initialize");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        // On this first call setBluetoothAdapter fails only when no BluetoothManager could be
        // obtained; listeners are told there is no adapter, but the rest of onCreate still runs.
        if(!setBluetoothAdapter()){
            broadcastManager.sendBroadcast(new Intent("ML_NO_BLUETOOTH_ADAPTER"));
            isScanning = false;
        }


        // A report delay of 0 makes the scanner deliver each result as it arrives instead of in
        // batches.
        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();

        mBluetoothStateReceiver = new BluetoothStateReceiver();
        // This registration is undone by unregisterReceiver in onDestroy, and the two must stay
        // paired.
        registerReceiver(mBluetoothStateReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Returned from onBind so that clients in the same process can get this service object
     * directly.
     */
    public class LocalBinder extends Binder {
        private Scanner scanner = Scanner.this;
        public Scanner getService(){
            return scanner;
        }
    }

    /**
     * Asks for networks that use Wi-Fi or cellular transport, with the SDK-wide context rather
     * than this service. Any exception during the lookup or the registration is swallowed, and
     * then nothing is registered.
     */
    public void setNetworkCallback(ConnectivityManager.NetworkCallback networkCallback){
        NetworkRequest.Builder builder;
        try{
            ConnectivityManager connectivityManager = (ConnectivityManager) MLBluetoothSDK.context.get().getSystemService(Context.CONNECTIVITY_SERVICE);
            builder = new NetworkRequest.Builder();
            //set the transport types to WIFI and cellular
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            if(connectivityManager != null) {
                connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
            }
        }catch (Exception e){

        }
    }

    /**
     * Turns adapter state changes into local broadcasts: ML_BLUETOOTH_READY when the state is on,
     * ML_NO_BLUETOOTH_ADAPTER while turning off or off. The turning-on state sends nothing.
     */
    private final class BluetoothStateReceiver extends BroadcastReceiver {
        private Scanner scanner =   Scanner.this;
        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // state will be one of STATE_OFF, STATE_ON, STATE_TURNING_ON or STATE_TURNING_OFF
                int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // A missing extra gives ERROR, which matches neither branch, so no broadcast is
                // sent.
                if (currentState == BluetoothAdapter.STATE_ON) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ML_BLUETOOTH_READY"));
                }
                if (currentState == BluetoothAdapter.STATE_OFF ||
                        currentState == BluetoothAdapter.STATE_TURNING_OFF) {
                    // Only the flag is cleared here; stopScan is not called.
                    scanner.isScanning = false;
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ML_NO_BLUETOOTH_ADAPTER"));
                }
            }
        }
    }

    /**
     * The two branches answer different questions. The first successful call reports only that an
     * adapter lookup ran, and it returns true even when Bluetooth is off or getAdapter gave null,
     * in which case the field stays null and the next call tries again. Later calls report
     * isEnabled.
     */
    public Boolean setBluetoothAdapter() {
        // Initializes the Bluetooth adapter through BluetoothManager if not set yet;
        // otherwise reports whether it is enabled.
        if(this.bluetoothAdapter == null) {
            if (bluetoothManager == null)
                bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            try{
                this.bluetoothAdapter = bluetoothManager.getAdapter();
                return Boolean.TRUE;
            }catch(NullPointerException e){
                return Boolean.FALSE;
            }
        } else {
            return this.bluetoothAdapter.isEnabled();
        }
    }

    /**
     * Any scan already running on scanCallback is stopped first, so calling this again restarts
     * the scan instead of getting an already-started error.
     */
    public void startScan() {
        setBluetoothAdapter();
        try {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }catch (Exception e){
            //Scan was already stopped
        }
        // Set before the start attempt and reset in the catch when the scanner or the adapter is
        // missing.
        isScanning = true;
        try{
            List<ScanFilter> scanFilters = new ArrayList<>();
            // The filter passes only advertisers whose service UUID matches serviceUuid on the
            // bits set in serviceUuidMask; bits that are clear in the mask are ignored.
            ParcelUuid serviceUuid = ParcelUuid.fromString("94e00001-5d5b-11e4-846f-4437e6b36dfb");
            ParcelUuid serviceUuidMask = ParcelUuid.fromString("11111110-1111-1111-1111-111111111111");
            scanFilters.add(new ScanFilter.Builder().setServiceUuid(serviceUuid, serviceUuidMask).build());
            //Start Scanning
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, scanCallback);
        }catch (NullPointerException e){
            //Bluetooth is powered off.
            isScanning = false;
            // getBluetoothLeScanner() returns null while Bluetooth is off. In that case, or with no
            // adapter at all, -1 is reported to scanCallback, which must be non-null.
            if (bluetoothAdapter == null || bluetoothAdapter.getBluetoothLeScanner() == null)
                scanCallback.onScanFailed(-1);
        }
    }

    /**
     * The flag is cleared first, so it reads false even if the stop call fails. Flushing hands any
     * queued results to scanCallback; exceptions here are only logged.
     */
    public void stopScan() {
        this.isScanning = false;
        try {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            bluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(scanCallback);
        }catch (Exception e){
            Log.d("MLBLuetoothSDK","Stop Scan Failed: Scan is already stopped, or Bluetooth Adapter is Off");
        }
    }

    /**
     * Returns null, not false, when the map is gone after onDestroy or the lookup throws, for
     * example for a null device. Synchronizing only orders callers of this method.
     */
    public synchronized Boolean currentDevicesContains(ClientDevice clientDevice){
        if(currentDevices != null){
            try{
                return currentDevices.containsKey(clientDevice.deviceId);
            }catch (Exception e){
                return null;
            }
        }
        return null;
    }

    /**
     * -1 stands for no adapter and is kept apart from the BluetoothAdapter state constants.
     */
    public int getAdapterState() {
        if(bluetoothAdapter != null)
            return bluetoothAdapter.getState();
        else
            return -1;
    }

    /**
     * Scanning stops and the receiver is unregistered before devices are torn down. The try keeps
     * a failure while disconnecting from skipping the flag reset and super.onDestroy.
     */
    @Override
    public void onDestroy() {
        stopScan();
        unregisterReceiver(this.mBluetoothStateReceiver);
        try {
            disconnectAll();
            currentDevices.clear();
            currentDevices = null;
        } catch (Exception ignored) {
        }
        this.isScanning = false;
        super.onDestroy();
    }

    /**
     * Loops over a copy of the values because remove changes the map during the loop. Each GATT
     * gets disconnect and then close, each guarded so a failure in one still lets the other run,
     * and every device is removed whether or not it had a GATT.
     */
    public void disconnectAll(){
        if(currentDevices != null && !currentDevices.isEmpty()) {
            try {
                for (ClientDevice device : new ArrayList<ClientDevice>(currentDevices.values())) {
                    if (device.gatt != null) {
                        try {
                            device.gatt.disconnect();
                        } catch (Exception ignored) {}
                        try {
                            device.gatt.close();
                        } catch (Exception ignored) {}
                    }
                    remove(device);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public void remove(ClientDevice clientDevice){
        try {
            // The catch covers a null device and a map already set to null by onDestroy.
            currentDevices.remove(clientDevice.deviceId);
        } catch (NullPointerException ignored) {

        }
    }
}
