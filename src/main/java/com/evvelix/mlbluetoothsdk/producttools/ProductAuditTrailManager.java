package com.evvelix.mlbluetoothsdk.producttools;

import android.util.Base64;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.commands.ReadAuditTrailEventIndex;
import com.evvelix.mlbluetoothsdk.models.audittrail.AuditTrail;
import com.evvelix.mlbluetoothsdk.models.audittrail.IAuditTrailEntry;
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
     * Queues a read of the device's event count; $1 then starts the batch reads. startIndex is
     * passed through to $4 and is stamped as the firmware counter on every uploaded event.
     */
    public void readAndSendTrail(final int startIndex, int startCounter, final MLCommandCallback<Integer> callback) {
        this.entriesRead = startCounter;

        ProductAuditTrailManager$1 commandCallback = new ProductAuditTrailManager$1(this, startCounter, startIndex, callback);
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
        // The copy is needed because reporting "Complete" makes $4$2 or $4$5 clear the shared
        // trail at once. The upload result handler in $3 works on this copy.
        AuditTrail tmpTrail = trail.copy();
        if (deviceTrail != null) {
            VETelemetryClient.getClient().sendAuditTrail(manager.productManager.product.region, deviceTrail,
                    new ProductAuditTrailManager$3(manager, tmpTrail, firmwareCounter, firstEventIndex));
            // Reported as soon as the upload starts, not when it finishes. Upload failures are
            // handled in $3 only.
            callback.result("Complete", null);
        }
    }
}
