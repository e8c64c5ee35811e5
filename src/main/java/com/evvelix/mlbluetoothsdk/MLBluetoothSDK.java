package com.evvelix.mlbluetoothsdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationResult;
import com.evvelix.mlbluetoothsdk.Interfaces.IMLLockScannerDelegate;
import com.evvelix.mlbluetoothsdk.bluetoothscanner.ScanCallback;
import com.evvelix.mlbluetoothsdk.bluetoothscanner.Scanner;
import com.evvelix.mlbluetoothsdk.database.DatabaseML;
import com.evvelix.mlbluetoothsdk.errors.MLInvalidLicenseException;
import com.evvelix.mlbluetoothsdk.errors.MLLicenceExpiredException;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.online.VESdkWebClient;
import com.evvelix.mlbluetoothsdk.online.VETelemetryClient;
import com.evvelix.mlbluetoothsdk.producttools.DataTool;
import com.evvelix.mlbluetoothsdk.producttools.MLNetworkCallback;
import com.evvelix.mlbluetoothsdk.utility.FindMe;

import java.lang.ref.WeakReference;

/**
 * This facade gives access to the Bluetooth lock SDK.
 */
public class MLBluetoothSDK{

    private static final String TAG = "MLBluetoothSDK";
    private boolean isBluetoothReady;
    /**
     * This is static, so every instance shares it and each constructor replaces it. It yields null
     * once the referenced context has been collected.
     */
    public static WeakReference<Context> context;
    public Scanner scanner;
    private IMLLockScannerDelegate lockScannerDelegate;

    public IMLLockScannerDelegate getLockScannerDelegate() {
        return lockScannerDelegate;
    }


    /**
     * Sets the scanner delegate and binds to the scanner service if not yet ready.
     * @param mLockScannerDelegate
     */
    public void setLockScannerDelegate(IMLLockScannerDelegate mLockScannerDelegate) {

        lockScannerDelegate = mLockScannerDelegate;

        // Starting the service as well as binding keeps it running independently of the binding
        // until stopSDK calls stopSelf. A second call made before the connection arrives binds
        // again.
        if(!isBluetoothReady){
            Intent intent = new Intent(getApplicationContext(),Scanner.class);
            getApplicationContext().startService(intent);
            getApplicationContext().bindService(intent, serviceConnection,Context.BIND_AUTO_CREATE);
        }
    }

    /**
     *
     * @param otaKey The license key
     * @param mcontext The application context
     * @throws Exception
     */
    public MLBluetoothSDK(String otaKey, Context mcontext) throws Exception {


        context = new WeakReference<>(mcontext);

        //Check the Length
        if(otaKey.length() > 0) {
            LicenseManager license = LicenseManager.getInstance();
            license.useLicense(otaKey);
            if(LicenseManager.isLicenseExpired()){
                throw new MLLicenceExpiredException();
            }
        }
        else{
            throw new MLInvalidLicenseException();
        }

        DatabaseML.getDb(getApplicationContext());

        // The telemetry and web clients are created only when the license carries the matching
        // entries.
        if(!LicenseManager.getApiAuthModels().isEmpty()) {
            VETelemetryClient.getClient();
        }
        if(!LicenseManager.getWebApiLicense().Url.isEmpty()){
            VESdkWebClient.getClient();
        }

        //Connect BroadCast Listener
        IntentFilter filter = new IntentFilter();
        filter.addAction("ML_BLUETOOTH_READY");
        filter.addAction("ML_NO_BLUETOOTH_ADAPTER");
        // This is unregistered in stopSDK. Without it, the ready broadcast would never reach the
        // delegate.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, filter);
    }

    //Binder
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        // Readiness is set only if the scanner accepts a Bluetooth adapter. The broadcast is then
        // routed through the receiver, which calls bluetoothReady on the delegate. The network
        // callback is attached only if a delegate is already set at this moment.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the scanner service, cast the IBinder and get the service instance
            Scanner.LocalBinder binder = (Scanner.LocalBinder) service;
            scanner = binder.getService();
            if (scanner.setBluetoothAdapter()) {
                isBluetoothReady = true;
                LocalBroadcastManager.getInstance(
                        getApplicationContext()).sendBroadcast(new Intent("ML_BLUETOOTH_READY"));
            }
            if (lockScannerDelegate != null) {
                scanner.setNetworkCallback(new MLNetworkCallback(lockScannerDelegate));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The scanner reference is kept, so stopScanning can still
            // reach it.
            isBluetoothReady = false;
        }
    };

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action != null &&
                    action.equals("ML_BLUETOOTH_READY")) {
                Log.d(TAG, "SDK adapter ready from ml broadcast");
                isBluetoothReady = true;
                //Trigger Delegate if we have one
                if(lockScannerDelegate != null ){
                    lockScannerDelegate.bluetoothReady();
                }else{
                    Log.e(TAG,"LockScannerDelegate is null - set this to get the SDK to work");
                }
            }

            if (action != null &&
                    action.equals("ML_NO_BLUETOOTH_ADAPTER")) {
                Log.d(TAG, "SDK no adapter");
                isBluetoothReady = false;
                // When there is no adapter, scanning stops and all connected devices are
                // disconnected.
                stopScanning();
            }
        }
    };

    /**
     * Starts scanning for Bluetooth lock products - the lock scanner delegate must be set
     */
    public void startScanning() {

        // Short-circuiting matters here. isBluetoothReady only becomes true after
        // onServiceConnected has assigned scanner, so scanner is non-null whenever isReady is
        // called.
        if(isBluetoothReady && scanner.isReady() && lockScannerDelegate != null) {

            //Binding callback to scanCallback
            if( scanner.scanCallback == null){
                scanner.scanCallback = new ScanCallback(this,lockScannerDelegate);
            }
            scanner.startScan();
            Log.d(TAG, "Scan Started");
        }
        else{
            Log.e(TAG,"Scan not Started:");
            if(!isBluetoothReady){
               Log.e(TAG,"!! Scanner not bound!");
            }

            if(scanner == null){
                Log.e(TAG,"!! Scanner is null!");
            }
            else if(!scanner.isReady()){
                Log.e(TAG,"!! Scanner is not ready!");
            }

            if(lockScannerDelegate == null){
                Log.e(TAG,"!! LockScannerDelegate is null!");
            }

            if(context == null){
                Log.e(TAG,"!! Context is null!");
            }
        }
    }

    /**
     * Uploads cached audit events.
     */
    public void sendCachedAuditEvents() {
        // Failures are only logged. The caller gets no indication that the upload did not happen.
        DataTool tool = new DataTool();
        try {
            //Upload Cache
            tool.transmitCache(lockScannerDelegate);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        catch(Exception e){
            Log.d(TAG,"Unable to send offline MLBluetooth SDK data");
        }
    }

    /**
     * Stops any current scans and disconnects all devices.
     */
    public void stopScanning() {
        if (scanner != null) {
            scanner.stopScan();
            scanner.disconnectAll();
            Log.d(TAG, "Scan stopped");
        }
    }


    /**
     * Stops any current scans if scanning and Unbinds the SDK from the Scanner Service.
     */
    public void stopSDK(){

        Log.e(TAG,"Stopping MLBluetoothSDK: stopping scans, unbinding from scanner.");

        // Stops scanning first, then the service, then unbinds and drops the receiver.
        // unbindService throws IllegalArgumentException if setLockScannerDelegate never bound the
        // service.
        if(scanner != null && scanner.isScanning){
            stopScanning();
        }

        if(scanner!= null)
            scanner.stopSelf();

        getApplicationContext().unbindService(serviceConnection);

        isBluetoothReady = false;

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);

    }

    public String version() {
        return "1.5.5";
    }


    /**
     * Returns true only if a WIFI or MOBILE network reports connected. Other network types are
     * ignored.
     */
    public boolean haveNetworkConnection() {

        boolean result = false;
        ConnectivityManager connectivityManager =

                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);


        if (connectivityManager != null) {

            NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();

            boolean wifi = false;
            boolean cellular = false;

            for (NetworkInfo ni : netInfo) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                    if (ni.isConnected())
                        wifi = true;
                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (ni.isConnected())
                        cellular = true;
            }

            result = wifi || cellular;

        }


        return result;

    }
    /**
     * Throws NullPointerException if no instance has been constructed yet. Returns null once the
     * context has been collected.
     */
    public Context getApplicationContext() throws NullPointerException{
        return  context.get();
    }

    /**
     * Without location permission in the license, both arguments are null. A missing context
     * yields a NullPointerException as the error.
     */
    public void getLocation(MLCommandCallback<LocationResult> callback){
        if(!LicenseManager.canRetrieveLocation()){
            callback.result(null,null);
        }
        else{
            try {
                FindMe.now(getApplicationContext(), callback);
            }
            catch(NullPointerException e){
                callback.result(null,new NullPointerException());
            }
        }

    }
}
