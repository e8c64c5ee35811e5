package com.evvelix.mlbluetoothsdk;

import android.util.Base64;
import android.util.Log;

import com.evvelix.mlbluetoothsdk.Interfaces.IMLProductDelegate;
import com.evvelix.mlbluetoothsdk.bluetoothscanner.MLProductBase;
import com.evvelix.mlbluetoothsdk.commands.BaseCommand;
import com.evvelix.mlbluetoothsdk.commands.ClearAllSecondaryPasscodes;
import com.evvelix.mlbluetoothsdk.commands.ClearSecondaryPasscode;
import com.evvelix.mlbluetoothsdk.commands.Disconnect;
import com.evvelix.mlbluetoothsdk.commands.KeepAlive;
import com.evvelix.mlbluetoothsdk.commands.ReadBatteryLevel;
import com.evvelix.mlbluetoothsdk.commands.ReadPrimaryLockState;
import com.evvelix.mlbluetoothsdk.commands.ReadRssi;
import com.evvelix.mlbluetoothsdk.commands.ReadSecondaryLockState;
import com.evvelix.mlbluetoothsdk.commands.UnlockPrimaryLock;
import com.evvelix.mlbluetoothsdk.commands.UnlockSecondaryLock;
import com.evvelix.mlbluetoothsdk.commands.memory.FirmwareCounter;
import com.evvelix.mlbluetoothsdk.commands.memory.FirmwareUpdateCommand;
import com.evvelix.mlbluetoothsdk.commands.memory.PrimaryPasscode;
import com.evvelix.mlbluetoothsdk.commands.memory.PrimaryPasscodeCounter;
import com.evvelix.mlbluetoothsdk.commands.memory.PublicConfigurationCounter;
import com.evvelix.mlbluetoothsdk.commands.memory.SecondaryPasscode;
import com.evvelix.mlbluetoothsdk.commands.memory.SecondaryPasscodeCounter;
import com.evvelix.mlbluetoothsdk.commands.memory.UnlockTimeout;
import com.evvelix.mlbluetoothsdk.commands.memory.WriteAuthenticatedCommand;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.MLBroadcastState;
import com.evvelix.mlbluetoothsdk.enums.MLDisconnectType;
import com.evvelix.mlbluetoothsdk.enums.MLRegion;
import com.evvelix.mlbluetoothsdk.enums.MLState;
import com.evvelix.mlbluetoothsdk.errors.MLCommandNotAllowedError;
import com.evvelix.mlbluetoothsdk.errors.MLNotAnSDKManagedProductException;
import com.evvelix.mlbluetoothsdk.errors.MLSDKNotInitializedException;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.models.MLBatteryLevelModel;
import com.evvelix.mlbluetoothsdk.models.MemoryMap;

/**
 * A lock known by device id and access profile. Commands are either queued on the manager or run
 * directly as memory reads and writes.
 */
public class MLProduct extends MLProductBase{

    private static final String TAG = "MLProduct";
    /**
     * Decoded from the first part of the "key|profile" string. Null when that string has fewer
     * than two parts.
     */
    public byte key[];
    public byte profile[];
    public boolean inFirmwareUpdate;
    public int expectedFirmwareVersion;
    public int firmwareVersion;
    public boolean isConnected;

    public boolean autoDisconnect = true;
    public BaseCommand currentCommand;
    public MemoryMap memoryMap;
    public final String deviceId;
    public IMLProductDelegate delegate;

    public MLRegion region;

    public MLBroadcastState reachability;

    /**
     * This class constructs a new instance of MLProduct.
     *
     * @param deviceId
     * @param key
     * @param expectedFirmwareVersion
     */
    public MLProduct(String deviceId, String key, int expectedFirmwareVersion) {
        region = MLRegion.NorthAmerica;
        this.deviceId = deviceId;
        this.expectedFirmwareVersion = expectedFirmwareVersion;
        this.setAccessProfile(key);
    }

    /**
     * A timeout above 720 is replaced by 1 before reaching setTelemetryValue. For example, 1000
     * becomes 1 and 720 is kept. Negative values pass through unchanged.
     */
    public MLProduct(String deviceId, String key, int expectedFirmwareVersion, int timeout) {
        if(timeout > 720)
            timeout = 1;
        region = MLRegion.NorthAmerica;
        this.deviceId = deviceId;
        this.expectedFirmwareVersion = expectedFirmwareVersion;
        setTelemetryValue(timeout);
        this.setAccessProfile(key);
    }


    /**
     * Only this constructor takes the region from the caller. The others always use NorthAmerica.
     */
    public MLProduct(String deviceId, String key, int expectedFirmwareVersion, String region) {
        this.region = MLRegion.fromString(region);
        this.deviceId = deviceId;
        this.expectedFirmwareVersion = expectedFirmwareVersion;
        this.setAccessProfile(key);
    }

    /**
     * Requires an exact match, so a newer firmware also counts as invalid.
     */
    public boolean firmwareValid() {
        return expectedFirmwareVersion == firmwareVersion;
    }

    public void setAccessProfile(String key) {
        // The pipe is escaped because split takes a regex. Trailing empty parts are dropped, so
        // "abc|" yields one part and is rejected. Parts after the second are ignored.
        String[] keys = key.split("\\|");
        if(keys.length < 2) {
            this.key = null;
            this.profile = null;
            Log.d(TAG, "Invalid accessProfile supplied to MLProduct");
            return;
        }

        // Base64.decode throws IllegalArgumentException on malformed input. In that case key may
        // already be replaced while profile keeps its old value.
        this.key = Base64.decode(keys[0], Base64.DEFAULT);
        this.profile = Base64.decode(keys[1], Base64.DEFAULT);
    }

    //Commands
    public void clearAllSecondaryPasscodes(MLCommandCallback<String> callback){
        // Any failure to get the manager or queue the command is reported as
        // MLNotAnSDKManagedProductException, and the original exception is dropped. The other
        // command methods follow the same pattern.
        try{ getManager().queueCommand(new ClearAllSecondaryPasscodes(callback));}
        catch (Exception e){ callback.result(null,new MLNotAnSDKManagedProductException());}
    }

    public void clearSecondaryPasscode(short passcodeIndex, MLCommandCallback<String> callback){
        try{ getManager().queueCommand(new ClearSecondaryPasscode(passcodeIndex, callback));}
        catch (Exception e){ callback.result(null,new MLNotAnSDKManagedProductException());}
    }

    public void disconnect(MLDisconnectType disconnectType,MLCommandCallback<String> callback){
        try{ getManager().queueCommand(new Disconnect(disconnectType, (response, error) -> {
            dispatchResult(callback, response, error);
        }));}
        catch (Exception e){ callback.result(null,new MLNotAnSDKManagedProductException());}
    }

    /**
     * The response is passed on only when there is no error.
     */
    private static void dispatchResult(MLCommandCallback callback, Object response, Exception error) {
        if(error == null)
            callback.result(response, null);
        else
            callback.result(null, error);
    }

    public void keepAlive(MLCommandCallback<String> callback){
        try{ getManager().queueCommand(new KeepAlive(callback));}
        catch (Exception e){ callback.result(null,new MLNotAnSDKManagedProductException());}
    }

    public void readBatteryLevel(MLCommandCallback<MLBatteryLevelModel> callback){
        try{ getManager().queueCommand(new ReadBatteryLevel(callback));}
        catch (Exception e){ callback.result(null,new MLNotAnSDKManagedProductException());}
    }

    public void readFirmwareCounter(MLCommandCallback<Integer> callback) {
        // Memory commands are run directly on this product rather than queued through the manager.
        try{ new FirmwareCounter(this, callback).read(this); }
        catch (Exception e){ callback.result(null,new MLNotAnSDKManagedProductException());}
    }

    public void readUnlockTimeout(MLCommandCallback<Integer> callback) {
        // A read passes 0 as the timeout argument. Only writeUnlockTimeout passes the caller's
        // value.
        try{ new UnlockTimeout(0, this, callback).read(this);}
        catch (Exception e){ callback.result(null,new MLNotAnSDKManagedProductException());}
    }

    public void readPrimaryLockState(MLCommandCallback<MLState> callback){
        try{ getManager().queueCommand(new ReadPrimaryLockState(callback));}
        catch (Exception e){ callback.result(null,new MLNotAnSDKManagedProductException());}
    }

    public void readSecondaryLockState(MLCommandCallback<MLState> callback){
        try{ getManager().queueCommand(new ReadSecondaryLockState(callback));}
        catch (Exception e){ callback.result(null,new MLNotAnSDKManagedProductException());}
    }

    public void readPrimaryPasscode(MLCommandCallback<String[]> callback) {
        try{ new PrimaryPasscode(null, this, callback).read(this);}
        catch (Exception e){ callback.result(null,new MLNotAnSDKManagedProductException());}
    }

    public void readPrimaryPasscodeCounter(MLCommandCallback<Integer> callback) {
        try{ new PrimaryPasscodeCounter(this, callback).read(this); }
        catch (Exception e){ callback.result(null,new MLNotAnSDKManagedProductException());}
    }

    public void readPublicConfigurationCounter(MLCommandCallback<Integer> callback) {
        try{  new PublicConfigurationCounter(this, callback).read(this);}
        catch (Exception e){ callback.result(null,new MLNotAnSDKManagedProductException());}
    }

    public void readSecondaryPasscode(int passcodeIndex, MLCommandCallback<String[]> callback) {
        try{  new SecondaryPasscode(passcodeIndex, null,this, callback).read(this);}
        catch (Exception e){ callback.result(null,new MLNotAnSDKManagedProductException());}
    }

    public void readSecondaryPasscodeCounter(MLCommandCallback<Integer> callback) {
        try{  new SecondaryPasscodeCounter(this, callback).read(this);}
        catch (Exception e){ callback.result(null,new MLNotAnSDKManagedProductException());}
    }

    public void readRssi(MLCommandCallback<Integer> callback){
        try{getManager().queueCommand(new ReadRssi(callback)); }
        catch (Exception e){ callback.result(null,new MLNotAnSDKManagedProductException());}
    }

    public void writeUnlockTimeout(int unlockTimeout, MLCommandCallback<Integer> callback) {
        try{ new UnlockTimeout(unlockTimeout, this, callback).write(this); }
        catch (Exception e){ callback.result(null,new MLNotAnSDKManagedProductException());}
    }

    public void writePrimaryPasscode(String[] passcodes, MLCommandCallback<String[]> callback) {
        try{ new PrimaryPasscode(passcodes, this, callback).write(this); }
        catch (Exception e){ callback.result(null,new MLNotAnSDKManagedProductException());}
    }

    public void writeSecondaryPasscode(int passcodeIndex, String[] passcodes, MLCommandCallback<String[]> callback) {
        try{ new SecondaryPasscode(passcodeIndex, passcodes, this, callback).write(this);}
        catch (Exception e){ callback.result(null,new MLNotAnSDKManagedProductException());}
    }

    public void unlockPrimaryLock(int timeout, MLCommandCallback<String> callback){
        try{getManager().queueCommand(new UnlockPrimaryLock(timeout, callback));}
        catch (Exception e){ callback.result(null,new MLNotAnSDKManagedProductException());}
    }

    public void unlockSecondaryLock(int timeout, MLCommandCallback<String> callback){
        try{getManager().queueCommand(new UnlockSecondaryLock(timeout, callback));}
        catch (Exception e){ callback.result(null,new MLNotAnSDKManagedProductException());}
    }

    public void updateFirmwareCommand(String firmware, MLCommandCallback<String> callback) {
        // Unlike the other commands, this has no try block. Exceptions reach the caller instead of
        // the callback.
        new FirmwareUpdateCommand(firmware, this, callback).write(this);
    }

    public void writeAuthenticatedCommand(String content, MLCommandCallback <String> callback){
        new WriteAuthenticatedCommand(content, this, callback).write(this);
    }

    /**
     * Checks the license and then the command permission, and throws before the manager is
     * touched. After that, manager errors are only logged and never reported to the caller.
     */
    public void updateFirmware(int firmwareId) throws MLSDKNotInitializedException, MLCommandNotAllowedError{

        LicenseManager license = LicenseManager.getInstance();
        if(!license.isValid){
            throw new MLSDKNotInitializedException();
        }

        if(!LicenseManager.isCommandAllowed(CommandType.FWUpdate)){
            throw new MLCommandNotAllowedError();
        }


        try{getManager().doFirmwareUpdate(firmwareId);}
        catch (Exception e){ Log.d(TAG,"doFirmwareUpdate request error: "+ e ); }
    }

    /**
     * The default only logs. Replace it to act on keep-alive results.
     */
    public MLCommandCallback<String> keepAliveCallback = (s, e) -> defaultKeepAliveCallback(s, e);

    private static void defaultKeepAliveCallback(String s, Exception e) {
        Log.d(TAG, "Default Keepalive Callback");
    }
}
