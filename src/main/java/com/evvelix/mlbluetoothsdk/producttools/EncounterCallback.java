package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.Interfaces.IMLLockScannerDelegate;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.database.EncounterData;
import com.evvelix.mlbluetoothsdk.database.entities.Encounter;
import com.evvelix.mlbluetoothsdk.enums.MLRegion;
import com.evvelix.mlbluetoothsdk.online.VETelemetryClient;
import com.evvelix.mlbluetoothsdk.online.models.EncounterAuditTrail;
import com.evvelix.mlbluetoothsdk.online.models.EncounterEvent;

import java.util.List;

/**
 * Sends each cached encounter as its own upload and deletes it once the upload succeeded. The
 * region comes from the delegate's product for the device, North America otherwise.
 */
public class EncounterCallback implements MLCommandCallback<List<Encounter>> {

    private final IMLLockScannerDelegate delegate;

    public EncounterCallback(IMLLockScannerDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void result(List<Encounter> encounters, Exception error) {
        if (encounters == null) {
            return;
        }
        for (final Encounter encounter : encounters) {
            MLProduct product = delegate == null ? null : delegate.productForDevice(encounter.deviceId);
            MLRegion region = product == null ? MLRegion.NorthAmerica : product.region;

            EncounterEvent event = new EncounterEvent();
            event.deviceIdentifier = encounter.deviceId;
            event.batteryLevel = encounter.batteryLevel;
            event.latitude = encounter.latitude;
            event.longitude = encounter.longitude;
            event.encounteredOn = encounter.encounteredOn;
            EncounterAuditTrail trail = new EncounterAuditTrail();
            trail.events = new EncounterEvent[]{event};

            VETelemetryClient.getClient().sendEncounterEvents(region, trail, (response, e) -> {
                if (e == null) {
                    EncounterData.deleteEncounter(encounter);
                }
            });
        }
    }
}
