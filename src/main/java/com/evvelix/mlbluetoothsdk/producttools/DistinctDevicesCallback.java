package com.evvelix.mlbluetoothsdk.producttools;

import android.util.Base64;

import com.evvelix.mlbluetoothsdk.Interfaces.IMLLockScannerDelegate;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.commands.ReadAuditTrail;
import com.evvelix.mlbluetoothsdk.database.AuditEntryData;
import com.evvelix.mlbluetoothsdk.database.entities.AuditEntry;
import com.evvelix.mlbluetoothsdk.enums.MLRegion;
import com.evvelix.mlbluetoothsdk.models.audittrail.BasicEntry;
import com.evvelix.mlbluetoothsdk.models.audittrail.IAuditTrailEntry;
import com.evvelix.mlbluetoothsdk.models.audittrail.MLAuditTrailEntry;
import com.evvelix.mlbluetoothsdk.online.VETelemetryClient;
import com.evvelix.mlbluetoothsdk.online.models.DeviceAuditEvent;
import com.evvelix.mlbluetoothsdk.online.models.DeviceAuditTrail;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the cached audit entries of each device id it is given, one upload per device, and
 * deletes the entries of an upload that succeeded. Failed uploads stay cached for the next try.
 * With a delegate, the device's product (if the app knows it) gives the region and is told of
 * the uploaded entries; without one the region is North America and nobody is told.
 */
public class DistinctDevicesCallback implements MLCommandCallback<List<String>> {

    private final IMLLockScannerDelegate delegate;

    public DistinctDevicesCallback(IMLLockScannerDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void result(List<String> deviceIds, Exception error) {
        if (deviceIds == null) {
            return;
        }
        for (final String deviceId : deviceIds) {
            AuditEntryData.getEntriesForDevice(deviceId, (entries, e) -> upload(deviceId, entries));
        }
    }

    private void upload(String deviceId, final List<AuditEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        final MLProduct product = delegate == null ? null : delegate.productForDevice(deviceId);
        MLRegion region = product == null ? MLRegion.NorthAmerica : product.region;

        DeviceAuditTrail trail = new DeviceAuditTrail();
        trail.deviceIdentifier = deviceId;
        trail.firstEventIndex = entries.get(0).deviceLogCounter;
        trail.deviceAuditEvents = new DeviceAuditEvent[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            AuditEntry entry = entries.get(i);
            byte[] data = entry.eventData == null ? new byte[0] : entry.eventData;
            DeviceAuditEvent event = new DeviceAuditEvent();
            event.firmwareCounter = entry.firmwareCounter;
            event.deviceLogCounter = entry.deviceLogCounter;
            event.auditEventType = entry.eventId;
            event.auditEventDataLength = data.length;
            // Encoded as ProductAuditTrailManager.uploadAuditTrail does for live entries.
            event.auditEventData = Base64.encodeToString(data, Base64.NO_CLOSE);
            trail.deviceAuditEvents[i] = event;
        }

        VETelemetryClient.getClient().sendAuditTrail(region, trail, (response, e) -> {
            if (e != null) {
                return;
            }
            for (AuditEntry entry : entries) {
                AuditEntryData.deleteAuditEntry(entry);
            }
            if (product != null && product.delegate != null) {
                product.delegate.didUploadAuditEntries(product, toModels(entries));
            }
        });
    }

    // Rebuilds the entry models the way ReadAuditTrail parses them; unknown types are left out.
    private static MLAuditTrailEntry[] toModels(List<AuditEntry> entries) {
        List<MLAuditTrailEntry> models = new ArrayList<>();
        for (AuditEntry entry : entries) {
            BasicEntry raw = new BasicEntry();
            raw.auditIndex = entry.deviceLogCounter;
            raw.eventType = ReadAuditTrail.convert(entry.eventId);
            raw.data = entry.eventData == null ? new byte[0] : entry.eventData;
            raw.dataLength = raw.data.length;
            IAuditTrailEntry model = ReadAuditTrail.parseEvent(raw);
            if (model instanceof MLAuditTrailEntry) {
                model.setFirmwareCounter(entry.firmwareCounter);
                models.add((MLAuditTrailEntry) model);
            }
        }
        return models.toArray(new MLAuditTrailEntry[0]);
    }
}
