/*
 * Drives one connected lock: it runs commands one at a time, keeps the lock awake or lets it
 * sleep, and syncs time, encounters and audit data. setSdk or startMonitoringState must run before
 * commands are handled, since that creates the two command lists, the helper managers and a worker
 * thread whose one-second timer reports awake or asleep to the product's delegate. getNextCommand
 * takes internal pendingCommands ahead of caller-queued commands and validates only the latter;
 * when both are empty it either disconnects or sends a keep-alive. Every fifth timer tick starts a
 * callback chain that fetches the lock counter, settles an audit index from cache or the web
 * client, reads the firmware counter and sends new audit trail entries.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;

import com.evvelix.mlbluetoothsdk.Interfaces.IMLLockScannerDelegate;
import com.evvelix.mlbluetoothsdk.MLBluetoothSDK;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.commands.BaseCommand;
import com.evvelix.mlbluetoothsdk.database.AuditEntryData;
import com.evvelix.mlbluetoothsdk.database.EncounterData;
import com.evvelix.mlbluetoothsdk.database.LockCounterData;
import com.evvelix.mlbluetoothsdk.database.entities.LockCounter;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.MLBroadcastState;
import com.evvelix.mlbluetoothsdk.enums.MLDisconnectType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.errors.MLCommandNotAllowedError;
import com.evvelix.mlbluetoothsdk.errors.MLHardwareDoesNotSupport;
import com.evvelix.mlbluetoothsdk.errors.MLInputIncorrectException;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.online.VESdkWebClient;
import com.evvelix.mlbluetoothsdk.online.models.AuditEventIndexResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ProductManager {


    MLProduct product;

    /**
     * Internally generated commands, such as the time sync steps; getNextCommand runs these before
     * queuedCommands and does not validate them.
     */
    List<BaseCommand> pendingCommands;
    private List<BaseCommand> queuedCommands;

    //Managers for different product needs
    public Date lockTime;
    LockCounter lockCounter;
    /**
     * Last audit index chosen by WebAuditCounterCallback.
     */
    int syncedAuditIndex = 0;
    private ProductTimeManager timeManager;
    ProductAuditTrailManager auditTrailManager;
    private ProductEncounterManager encounterManager;
    private FirmwareManager firmwareManager;


    /**
     * Null until a poll settles an index; once set, LockCounterCallback skips the web request.
     */
    Integer cachedAuditIndex;
    public int firmwareCounter;

    //Firmware update state
    private int firmwareUpdateTarget;
    public boolean inFirmwareUpdate;


    //State timer
    private CountDownTimer stateTimer;
    /**
     * True while an encounter log is pending; it blocks the idle disconnect in getNextCommand.
     */
    private boolean encounterLogged;
    /**
     * Set by addStateChecks; getNextCommand allows an idle disconnect only 30 seconds after it.
     */
    private Date stateStartTime;
    private int lockCheckIntervalSeconds;
    /**
     * Set together with autoDisconnect by the idle check; startMonitoringState uses it to flip
     * autoDisconnect back once.
     */
    private Boolean autoDisconnectRequested = false;
    private boolean stateTimerRunning = false;
    /**
     * Ticks left before the timer reports asleep.
     */
    private AtomicInteger awakeTicks;
    /**
     * Counts down once per tick; a poll runs whenever the new value is divisible by five.
     */
    private AtomicInteger pollCounter;
    private HandlerThread stateThread;

    private MLBluetoothSDK sdk;


    /**
     * Only stores its arguments; the lists, managers and timer stay null until setSdk or
     * startMonitoringState runs.
     */
    public ProductManager(MLProduct product, int lockCheckIntervalSeconds) {
        this.product = product;
        this.lockCheckIntervalSeconds = lockCheckIntervalSeconds;
    }


    /**
     * Remembers the target protocol so resumeFirmwareUpdate can restart toward the same version
     * with its resume flag set.
     */
    public void doFirmwareUpdate(int protocolVersion){
        inFirmwareUpdate = true;
        firmwareUpdateTarget = protocolVersion;

        firmwareManager.doFirmwareUpdate(product, protocolVersion, false);
    }

    public void ackFWUpdates(List<String> commands){
        firmwareManager.queueValidation(commands);
    }

    public void resumeFirmwareUpdate(){
        firmwareManager.doFirmwareUpdate(product, firmwareUpdateTarget, true);
    }

    /**
     * Resets the 30-second idle window used by getNextCommand, uploads stored device and encounter
     * data when online, and queues a time sync and encounter log when the lock counter is stale.
     */
    public void addStateChecks() {
        stateStartTime = new Date();

        // A counter of 28 or more is kept; a null or lower one is reset to 30. From 30 the next
        // polls fall on 25, 20 and so on, since the timer polls when the decremented value is a
        // multiple of five.
        if(pollCounter == null || pollCounter.get() < 28){
            pollCounter = new AtomicInteger(30);
        }

        // Stored data is sent only with a network connection and telemetry allowed; the scanner
        // delegate is passed only when audit events may also be received, otherwise the callbacks
        // get null.
        if(sdk != null && sdk.haveNetworkConnection()) {
            if(LicenseManager.isCommandAllowed(CommandType.EnableTelemetry)) {
                if(LicenseManager.isCommandAllowed(CommandType.ReceiveAuditEvents)){
                    IMLLockScannerDelegate delegate = sdk.getLockScannerDelegate();
                    AuditEntryData.getDistinctDevices(new DistinctDevicesCallback(delegate));
                    EncounterData.getEncounters(new EncounterCallback(delegate));
                }
                else {
                    AuditEntryData.getDistinctDevices(new DistinctDevicesCallback(null));
                    EncounterData.getEncounters(new EncounterCallback(null));
                }

            }

        }

        // A null lockCounter counts as stale. encounterLogged is raised before queueing so
        // getNextCommand will not start an idle disconnect meanwhile; only the logEncounter
        // callback lowers it. performTimeManagement just adds a ReadTime to pendingCommands, which
        // runs when getNextCommand next takes a command.
        if (isLockCounterStale()) {
            encounterLogged = true;

            //Time Sync and Log Encounter
            timeManager.performTimeManagement(new TimeManagementCallback());

            if(LicenseManager.isCommandAllowed(CommandType.EnableTelemetry)) {
                encounterManager.logEncounter(new MLCommandCallback() {
                    @Override
                    public void result(Object object, Exception exception) {
                        encounterLogged = false;
                    }
                });
            }
        }

    }


    public void getNextCommand(){

        //See if there are commands to execute
        if (!pendingCommands.isEmpty()){

            //Next command is ready to run, begin the process
            product.currentCommand = pendingCommands.get(0);
            pendingCommands.remove(0);

        }
        else if (!queuedCommands.isEmpty()){

            //Next command is ready to run, begin the process
            product.currentCommand = queuedCommands.get(0);
            queuedCommands.remove(0);

            ValidationState validationState = product.currentCommand.isValid(product);
            //Check for error and report
            if(validationState != ValidationState.Valid){
                // The command is reported as done over Bluetooth and fails through its own
                // callback with an error matching the validation state.
                product.currentCommand.bluetoothSuccess = true;
                switch (validationState){
                    case CommandNotAllowed: {
                        product.currentCommand.callback.result(null, new MLCommandNotAllowedError());
                        break;
                    }
                    case HardwareDoesNotSupport: {
                        product.currentCommand.callback.result(null, new MLHardwareDoesNotSupport());
                        break;
                    }
                    case InputNotValid: {
                        product.currentCommand.callback.result(null, new MLInputIncorrectException("Input failed validation"));
                        break;
                    }
                }

                //Try to keep executing these until valid command is in queue
                try {
                    // Recursion goes on until a valid command is taken or the lists run out; any
                    // exception from that call is swallowed so the return below still happens.
                    product.getManager().getNextCommand();
                }catch (Exception ignored){
                }
                return;
            }
        }
        else {

            //null the current command
            product.currentCommand = null;

            // Both links are dropped; the disconnect callback cancels the state timer and reports
            // asleep whatever the outcome.
            if(product.autoDisconnect){
                product.disconnect(MLDisconnectType.Both, new MLCommandCallback() {
                    @Override
                    public void result(Object object, Exception exception) {
                        stateTimer.cancel();
                        stateTimerRunning = false;
                        product.delegate.didChangeState(product, MLBroadcastState.asleep);
                    }
                });
            }
            else {
                //Check for idle disconnect - if no other commands, we are ready for idle disconnect
                Date idleDeadline = new Date(stateStartTime.getTime() + (30 * 1000L));
                // Example: if addStateChecks set stateStartTime at t, a command-free call at t+31
                // s with no encounter pending turns autoDisconnect on and flags it, so the next
                // startMonitoringState that starts a fresh timer flips it back off.
                if (new Date().after(idleDeadline) && !encounterLogged) {
                    product.autoDisconnect = true;
                    autoDisconnectRequested = true;
                }

                //Send keep alive
                product.keepAlive(product.keepAliveCallback);
            }
            
            getNextCommand();
        }


    }

    public void clearCommandList(){
        pendingCommands.clear();
        queuedCommands.clear();
    }
    /**
     * Caller commands run only after all pendingCommands and are validated when taken.
     */
    public void queueCommand(BaseCommand command){
        queuedCommands.add(command);
    }

    /**
     * True when no counter has been loaded or when lastCheckedDate plus the interval has passed;
     * with 300 seconds the counter goes stale 300000 ms after lastCheckedDate. The 1000L makes the
     * product a long, so large intervals do not overflow int.
     */
    private boolean isLockCounterStale() {

        boolean stale = true;
        if(lockCounter != null) {
            Date checkDue = new Date(lockCounter.lastCheckedDate + lockCheckIntervalSeconds * 1000L);
            Date now = new Date();

            stale = now.after(checkDue);
        }

        return stale;
    }

    /**
     * Runs on stateThread. The 30-second timer restarts itself in onFinish, so it ticks once a
     * second until cancel is called, either here when awakeTicks runs out or in the disconnect
     * callback.
     */
    private void startStateTimer() {
        stateTimer = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {

                if(pollCounter == null){
                    //Starts at 31 so the first tick triggers a poll check
                    pollCounter = new AtomicInteger(31);
                }

                // Java's remainder keeps this working once the value goes negative, since -5 % 5
                // is 0.
                if(pollCounter.decrementAndGet() % 5 == 0) {
                    if (LicenseManager.isCommandAllowed(CommandType.EnableTelemetry)) {
                        LockCounterData.getLockCounter(product.deviceId, new LockCounterCallback(ProductManager.this, product));
                    }
                }
                stateTimerRunning = true;
                // awakeTicks starts at 6: ticks seeing 6 through 1 report awake and the seventh,
                // seeing 0, reports asleep and stops the timer. startMonitoringState setting it
                // back to 6 extends the awake period.
                if(awakeTicks.get() <= 0){
                    product.delegate.didChangeState(product, MLBroadcastState.asleep);
                    stateTimerRunning = false;
                    cancel();
                }
                else {
                    product.delegate.didChangeState(product, MLBroadcastState.awake);
                }
                awakeTicks.decrementAndGet();
            }

            public void onFinish() {
                start();
            }

        }.start();
    }

    /**
     * With the timer running this only refreshes awakeTicks. Otherwise it starts a fresh session:
     * replaces both command lists, dropping any commands left in them, creates new helper managers
     * and posts a new timer to the worker thread.
     */
    public void startMonitoringState(){

        if(stateTimerRunning){
            awakeTicks.set(6);
        }
        else {

            if(autoDisconnectRequested){
                // Flips autoDisconnect, reversing the idle check's change unless it was altered
                // since.
                product.autoDisconnect = !product.autoDisconnect;
                autoDisconnectRequested = false;
            }

            queuedCommands = new ArrayList<>();
            pendingCommands = new ArrayList<>();

            timeManager = new ProductTimeManager(this);
            auditTrailManager = new ProductAuditTrailManager(this);
            encounterManager = new ProductEncounterManager(this);
            firmwareManager = new FirmwareManager(product);

            //Start state timer on a worker thread
            awakeTicks = new AtomicInteger(6);
            // Set before the posted timer starts, so a second call arriving in between only
            // refreshes awakeTicks instead of starting another timer.
            stateTimerRunning = true;
            // One worker thread per manager, started once. The CountDownTimer is built inside the
            // posted runnable, so its ticks run on this thread's Looper.
            if (stateThread == null) {
                stateThread = new HandlerThread("MLSDKCount");
                stateThread.start();
            }
            new Handler(stateThread.getLooper()).post(this::startStateTimer);
        }

    }

    /**
     * Storing the SDK also starts monitoring, which is what first creates the command lists and
     * managers.
     */
    public void setSdk(MLBluetoothSDK sdk) {
        this.sdk = sdk;
        startMonitoringState();
    }

    public MLBluetoothSDK getSdk() {
        return sdk;
    }

    /**
     * Handles the lock-counter lookup from each timer poll. The counter is stored first, because
     * WebAuditCounterCallback reads it. A cached audit index skips the web request.
     */
    private static final class LockCounterCallback implements MLCommandCallback {
        private ProductManager manager;
        private MLProduct product;

        LockCounterCallback(ProductManager manager, MLProduct product) {
            this.manager = manager;
            this.product = product;
        }

        @Override
        public final void result(Object object, Exception exception) {
            LockCounter lockCount = (LockCounter) object;

            // isLockCounterStale reads this on the next addStateChecks.
            manager.lockCounter = lockCount;

            MLCommandCallback webReturnCallBack = new AuditIndexCallback(manager, product);

            // Once TrailSentCallback or WebAuditCounterCallback has cached an index, later polls
            // go straight to the firmware counter read.
            if (manager.cachedAuditIndex != null) {
                webReturnCallBack.result(manager.cachedAuditIndex, null);
            } else {
                VESdkWebClient.getClient().getWebsAuditCounter(
                        product.deviceId, new WebAuditCounterCallback(manager, webReturnCallBack));
            }
        }
    }

    /**
     * The time sync result is only used to print an exception; success is ignored.
     */
    private static final class TimeManagementCallback implements MLCommandCallback {
        @Override
        public final void result(Object object, Exception exception) {
            if (exception != null) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Second step of the poll chain: the index from the cache or WebAuditCounterCallback travels
     * with the firmware counter read to FirmwareCounterCallback; the exception argument is not
     * read.
     */
    private static final class AuditIndexCallback implements MLCommandCallback {
        final ProductManager manager;
        final MLProduct product;


        AuditIndexCallback(ProductManager manager, MLProduct product) {
            this.manager = manager;
            this.product = product;
        }

        public final void result(Object object, Exception exception) {
            Integer auditIndex = (Integer) object;

            product.readFirmwareCounter(new FirmwareCounterCallback(this, auditIndex));
        }
    }

    /**
     * Holds the audit index while the firmware counter is read, then hands both to the audit trail
     * manager.
     */
    private static final class FirmwareCounterCallback implements MLCommandCallback {
        final AuditIndexCallback outer;
        private Integer storedIndex;

        FirmwareCounterCallback(AuditIndexCallback outer,
                Integer storedIndex) {
            this.outer = outer;
            this.storedIndex = storedIndex;
        }

        /**
         * On failure nothing is stored or sent. A null stored index still updates firmwareCounter but
         * skips sending. firmwareCounter must be non-null on success because it unboxes into an int.
         */
        public final void result(Object object, Exception exception) {
            Integer firmwareCounter = (Integer) object;

            if (exception == null) {
                //Store firmware counter
                this.outer.manager.firmwareCounter = firmwareCounter;

                //Store cached lock audit in DB
                if (storedIndex != null) {

                    //Read and send new data
                    this.outer.manager.auditTrailManager
                            .readAndSendTrail(outer.manager.firmwareCounter, storedIndex, new TrailSentCallback(this));
                }
            }
        }
    }

    /**
     * Last step of the poll chain: on success the index returned by readAndSendTrail becomes the
     * cached index and is written to the lock counter store, so the next poll starts from it; on
     * failure the previous cache stays.
     */
    private static final class TrailSentCallback implements MLCommandCallback {
        private FirmwareCounterCallback outer;

        TrailSentCallback(FirmwareCounterCallback outer) {
            this.outer = outer;
        }

        public final void result(Object object, Exception exception) {
            Integer auditIndex = (Integer) object;

            if (exception == null) {
                this.outer.outer.manager.cachedAuditIndex = auditIndex;

                LockCounterData
                        .updateLockCounterAuditTrailIndex(this.outer.outer.product.deviceId, auditIndex);
            }
        }
    }

    /**
     * Reconciles the local lock counter with the cloud's audit event index when no cached index
     * exists.
     */
    private static final class WebAuditCounterCallback implements MLCommandCallback {

        private ProductManager manager;
        private MLCommandCallback callback;

        WebAuditCounterCallback(ProductManager manager, MLCommandCallback callback) {
            this.manager = manager;
            this.callback = callback;
        }

        public final void result(Object object, Exception exception) {
            AuditEventIndexResponse remoteCounter = (AuditEventIndexResponse) object;

            // Relies on LockCounterCallback having stored manager.lockCounter before making the
            // web request.
            int localCounter = manager.lockCounter.auditTrailCounter;

            // A null response leaves the remote value equal to the local one: local 40 with no
            // response gives 40, and local 40 with remote 35 gives 35, as both comparison branches
            // take the remote value.
            int remoteCounterInt = localCounter;
            if (remoteCounter != null) {
                remoteCounterInt = remoteCounter.auditEventIndex;
            }

            if(remoteCounterInt >= localCounter) {
                //Cloud is at or ahead of firmware
                manager.syncedAuditIndex = remoteCounterInt;
            }
            else if (localCounter > remoteCounterInt) {
                //Firmware is ahead --Default back to cloud and disregard.....
                manager.syncedAuditIndex = remoteCounterInt;
            } else {
                manager.syncedAuditIndex = localCounter;
            }

            // Caching here means later polls skip the web request; the settled index then
            // continues to AuditIndexCallback.
            manager.cachedAuditIndex = manager.syncedAuditIndex;
            callback.result(manager.syncedAuditIndex, null);

        }
    }
}
