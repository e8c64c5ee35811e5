package com.evvelix.mlbluetoothsdk.producttools;

import android.util.Base64;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.commands.ReadAuditTrail;
import com.evvelix.mlbluetoothsdk.commands.ReadAuditTrailEventIndex;
import com.evvelix.mlbluetoothsdk.database.AuditEntryData;
import com.evvelix.mlbluetoothsdk.database.entities.AuditEntry;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.models.audittrail.AuditTrail;
import com.evvelix.mlbluetoothsdk.models.audittrail.IAuditTrailEntry;
import com.evvelix.mlbluetoothsdk.models.audittrail.MLAuditTrailEntry;
import com.evvelix.mlbluetoothsdk.online.VETelemetryClient;
import com.evvelix.mlbluetoothsdk.online.models.DeviceAuditEvent;
import com.evvelix.mlbluetoothsdk.online.models.DeviceAuditTrail;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a lock's audit trail in batches over Bluetooth and uploads each batch for telemetry. Each
 * read is queued on the product manager's pendingCommands.
 */
public class ProductAuditTrailManager {

    /**
     * lastEventIndex is the device's event count minus one. entriesRead is the index the next
     * ReadAuditTrail starts from, and it advances as batches arrive.
     */
    int lastEventIndex, entriesRead;
    AuditTrail auditTrail = new AuditTrail();
    ProductManager productManager;

    ProductAuditTrailManager(ProductManager productManager) {
        this.productManager = productManager;
    }

    /**
     * Queues a read of the device's event count; EventCountCallback then starts the batch reads.
     * startIndex is passed through to BatchReadCallback and is stamped as the firmware counter on
     * every uploaded event.
     */
    public void readAndSendTrail(final int startIndex, int startCounter, final MLCommandCallback<Integer> callback) {
        this.entriesRead = startCounter;

        EventCountCallback commandCallback = new EventCountCallback(this, startCounter, startIndex, callback);
        ReadAuditTrailEventIndex eventIndexCommand = new ReadAuditTrailEventIndex(commandCallback);
        productManager.pendingCommands.add(eventIndexCommand);
    }

    // Builds the telemetry payload from the trail and uploads it; "Complete" is reported once the upload has been started
    static void uploadAuditTrail(ProductAuditTrailManager manager, String deviceIdentifier, int firmwareCounter,
            int firstEventIndex, AuditTrail trail, MLCommandCallback callback) {
        DeviceAuditTrail deviceTrail;
        // With null entries nothing is uploaded and the callback is never invoked.
        if (trail.entries == null) {
            deviceTrail = null;
        } else {
            deviceTrail = new DeviceAuditTrail();
            deviceTrail.deviceIdentifier = deviceIdentifier;
            deviceTrail.firstEventIndex = firstEventIndex;
            List<DeviceAuditEvent> events = new ArrayList<>();
            // Events are numbered in order from firstEventIndex. For example, firstEventIndex 10
            // with 3 entries gives 10, 11, 12.
            int deviceLogCounter = firstEventIndex;
            for (IAuditTrailEntry entry : trail.entries) {
                DeviceAuditEvent event = new DeviceAuditEvent();
                event.firmwareCounter = firmwareCounter;
                event.deviceLogCounter = deviceLogCounter;
                event.auditEventType = entry.getEventId();
                event.auditEventDataLength = entry.getBytes().length;
                // NO_CLOSE only affects Base64 streams, so this encodes like DEFAULT, with padding
                // and line breaks.
                event.auditEventData = Base64.encodeToString(entry.getBytes(), Base64.NO_CLOSE);
                events.add(event);
                deviceLogCounter++;
            }
            deviceTrail.deviceAuditEvents = events.toArray(new DeviceAuditEvent[events.size()]);
        }
        // The copy is needed because reporting "Complete" makes NextBatchCallback or
        // LastBatchCallback clear the shared trail at once. The upload result handler in
        // UploadResultCallback works on this copy.
        AuditTrail trailCopy = trail.copy();
        if (deviceTrail != null) {
            VETelemetryClient.getClient().sendAuditTrail(manager.productManager.product.region, deviceTrail,
                    new UploadResultCallback(manager, trailCopy, firmwareCounter, firstEventIndex));
            // Reported as soon as the upload starts, not when it finishes. Upload failures are
            // handled in UploadResultCallback only.
            callback.result("Complete", null);
        }
    }

    /**
     * Receives the device's event count and queues the first batch read.
     */
    static final class EventCountCallback implements MLCommandCallback<Integer> {
        final ProductAuditTrailManager manager;
        private int startCounter;
        private int startIndex;
        final MLCommandCallback callback;

        EventCountCallback(ProductAuditTrailManager manager, int startCounter, int startIndex, MLCommandCallback callback) {
            this.manager = manager;
            this.startCounter = startCounter;
            this.startIndex = startIndex;
            this.callback = callback;
        }

        public final void result(Integer value, Exception error) {
            int nextEventRead;
            // A null count, such as on an error, ends the chain with the error.
            if (value != null) {
                // The count converted to a last index. For example, 25 events gives 24.
                this.manager.lastEventIndex = value - 1;
                // If the last index equals startCounter, nothing is queued and the callback gets that
                // index at once.
                if (this.manager.lastEventIndex != this.startCounter) {
                    // 0 starts from the first event. Otherwise reading resumes after startCounter, so
                    // 7 gives 8.
                    if (this.startCounter != 0) {
                        nextEventRead = this.startCounter + 1;
                    } else {
                        nextEventRead = 0;
                    }
                    this.manager.entriesRead = nextEventRead;
                    this.manager.productManager.pendingCommands.add(new ReadAuditTrail(nextEventRead, new BatchReadCallback(this.manager, this.startIndex, new TrailReadCallback(this))));
                } else {
                    this.callback.result(this.manager.lastEventIndex, null);
                }
            } else {
                this.callback.result(null, error);
            }
        }
    }

    /**
     * Last step of readAndSendTrail. It reports the device's last event index on success.
     */
    private static final class TrailReadCallback implements MLCommandCallback {
        private EventCountCallback owner;

        TrailReadCallback(EventCountCallback owner) {
            this.owner = owner;
        }

        public final void result(Object value, Exception error) {
            if (error == null) {
                // The value passed in is ignored; the result is always manager.lastEventIndex.
                this.owner.callback.result(this.owner.manager.lastEventIndex, null);
            } else {
                this.owner.callback.result(null, error);
            }
        }
    }

    private static final class UploadResultCallback implements MLCommandCallback {
        private ProductAuditTrailManager manager;
        private AuditTrail trail;
        private int firmwareCounter;
        private int firstEventIndex;

        UploadResultCallback(ProductAuditTrailManager manager, AuditTrail trail, int firmwareCounter, int firstEventIndex) {
            this.manager = manager;
            this.trail = trail;
            this.firmwareCounter = firmwareCounter;
            this.firstEventIndex = firstEventIndex;
        }

        public final void result(Object value, Exception error) {
            // Result of one batch upload. Failure stores the copied entries locally; success notifies
            // the delegate.
            int deviceLogCounter = 0;
            // Upload failed: keep the entries locally
            if (error != null || value == null) {
                List<AuditEntry> newEntries = null;
                AuditEntry entry;
                if (this.trail.entries == null) {
                    newEntries = null;
                } else {
                    newEntries = new ArrayList<>();
                    // Same numbering as uploadAuditTrail, so stored entries keep the counters the
                    // upload would have used.
                    deviceLogCounter = this.firstEventIndex;
                    for (IAuditTrailEntry trailEntry : this.trail.entries) {
                        entry = new AuditEntry();
                        entry.deviceId = this.manager.productManager.product.deviceId;
                        entry.eventId = trailEntry.getEventId();
                        entry.eventData = trailEntry.getBytes();
                        entry.firmwareCounter = this.firmwareCounter;
                        // The entry takes the current counter and the counter then advances by one.
                        entry.deviceLogCounter = deviceLogCounter;
                        newEntries.add(entry);
                        deviceLogCounter++;
                    }
                }
                AuditEntryData.insertEntries(newEntries);
                return;
            }
            // The delegate is told about uploaded entries only when the license allows
            // ReceiveAuditEvents.
            if (LicenseManager.isCommandAllowed(CommandType.ReceiveAuditEvents)) {
                int entryCount = this.trail.entries.size();
                // toArray into MLAuditTrailEntry[] requires every entry to be an MLAuditTrailEntry, or
                // an ArrayStoreException is thrown.
                MLAuditTrailEntry[] entries = new MLAuditTrailEntry[entryCount];
                this.trail.entries.toArray(entries);
                // An empty batch does not notify the delegate.
                if (entryCount > 0) {
                    for (int counter = 0; counter < entryCount; counter++) {
                        // Stamps the firmware counter on the copied entries before handing them out.
                        entries[counter].setFirmwareCounter(this.firmwareCounter);
                    }
                    this.manager.productManager.product.delegate.didUploadAuditEntries(this.manager.productManager.product, entries);
                }
            }
        }
    }

    /**
     * Handles one ReadAuditTrail batch. It uploads the batch, then either reads again or finishes.
     */
    static final class BatchReadCallback implements MLCommandCallback {
        final ProductAuditTrailManager manager;
        final int firmwareCounter;
        final MLCommandCallback callback;

        BatchReadCallback(ProductAuditTrailManager manager, int firmwareCounter, MLCommandCallback callback) {
            this.manager = manager;
            this.firmwareCounter = firmwareCounter;
            this.callback = callback;
        }

        public final void result(Object value, Exception error) {
            AuditTrail trail = (AuditTrail) value;
            // A failed read ends the chain with its error.
            if (trail != null && trail.entries != null) {
                // When the device returns a batch starting elsewhere, entriesRead resyncs to that
                // start.
                if (trail.firstIndex != this.manager.entriesRead) {
                    this.manager.entriesRead = trail.firstIndex;
                }
                // For example, firstIndex 8 with 5 entries gives entriesRead 13.
                this.manager.entriesRead += trail.entries.size();
                this.manager.auditTrail.entries.addAll(trail.entries);
                // Done once the entry at lastEventIndex has been read. For example, entriesRead 24
                // with lastEventIndex 24 reads once more.
                if (this.manager.entriesRead <= this.manager.lastEventIndex) {
                    // More entries remain: upload this batch, then read the next one
                    ProductAuditTrailManager.uploadAuditTrail(this.manager, this.manager.productManager.product.deviceId, this.firmwareCounter, trail.firstIndex, this.manager.auditTrail, new NextBatchCallback(this));
                    return;
                }
                ProductAuditTrailManager.uploadAuditTrail(this.manager, this.manager.productManager.product.deviceId, this.firmwareCounter, trail.firstIndex, this.manager.auditTrail, new LastBatchCallback(this));
            } else {
                this.callback.result(null, error);
            }
        }
    }

    /**
     * Runs after an intermediate batch upload has started. It queues the next read from entriesRead.
     */
    private static final class NextBatchCallback implements MLCommandCallback {
        private BatchReadCallback owner;

        NextBatchCallback(BatchReadCallback owner) {
            this.owner = owner;
        }

        public final void result(Object value, Exception error) {
            // A fresh BatchReadCallback carries the same firmware counter and final callback, so the
            // loop continues until the last batch.
            this.owner.manager.productManager.pendingCommands.add(new ReadAuditTrail(this.owner.manager.entriesRead, new BatchReadCallback(this.owner.manager, this.owner.firmwareCounter, this.owner.callback)));
            // Clearing the trail leaves only the next batch to be uploaded. The copy taken in
            // uploadAuditTrail keeps this batch for UploadResultCallback.
            this.owner.manager.auditTrail.entries.clear();
        }
    }

    /**
     * Runs after the final batch upload has started.
     */
    private static final class LastBatchCallback implements MLCommandCallback {
        private BatchReadCallback owner;

        LastBatchCallback(BatchReadCallback owner) {
            this.owner = owner;
        }

        public final void result(Object value, Exception error) {
            this.owner.manager.auditTrail.entries.clear();
            // The trail passed on is now empty. TrailReadCallback ignores it and reports
            // lastEventIndex.
            this.owner.callback.result(this.owner.manager.auditTrail, null);
        }
    }
}
