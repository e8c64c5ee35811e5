package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.database.AuditEntryData;
import com.evvelix.mlbluetoothsdk.database.entities.AuditEntry;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.models.audittrail.AuditTrail;
import com.evvelix.mlbluetoothsdk.models.audittrail.IAuditTrailEntry;
import com.evvelix.mlbluetoothsdk.models.audittrail.MLAuditTrailEntry;

import java.util.ArrayList;
import java.util.List;

final class ProductAuditTrailManager$3 implements MLCommandCallback {
    private ProductAuditTrailManager manager;
    private AuditTrail trail;
    private int firmwareCounter;
    private int firstEventIndex;

    ProductAuditTrailManager$3(ProductAuditTrailManager productAuditTrailManager, AuditTrail auditTrail, int i, int i2) {
        this.manager = productAuditTrailManager;
        this.trail = auditTrail;
        this.firmwareCounter = i;
        this.firstEventIndex = i2;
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
                for (IAuditTrailEntry e1 : this.trail.entries) {
                    entry = new AuditEntry();
                    entry.deviceId = this.manager.productManager.product.deviceId;
                    entry.eventId = e1.getEventId();
                    entry.eventData = e1.getBytes();
                    entry.firmwareCounter = this.firmwareCounter;
                    // The entry takes the current counter and the counter then advances by one.
                    int deviceLogCounter2 = deviceLogCounter + 1;
                    entry.deviceLogCounter = deviceLogCounter;
                    newEntries.add(entry);
                    deviceLogCounter = deviceLogCounter2;
                }
            }
            AuditEntryData.insertEntries(newEntries);
            return;
        }
        // The delegate is told about uploaded entries only when the license allows
        // ReceiveAuditEvents.
        if (LicenseManager.isCommandAllowed(CommandType.ReceiveAuditEvents)) {
            deviceLogCounter = this.trail.entries.size();
            // toArray into MLAuditTrailEntry[] requires every entry to be an MLAuditTrailEntry, or
            // an ArrayStoreException is thrown.
            MLAuditTrailEntry[] entries = new MLAuditTrailEntry[deviceLogCounter];
            this.trail.entries.toArray(entries);
            // An empty batch does not notify the delegate.
            if (deviceLogCounter > 0) {
                for (int counter = 0; counter < deviceLogCounter; counter++) {
                    // Stamps the firmware counter on the copied entries before handing them out.
                    entries[counter].setFirmwareCounter(this.firmwareCounter);
                }
                this.manager.productManager.product.delegate.didUploadAuditEntries(this.manager.productManager.product, entries);
            }
        }
    }
}
