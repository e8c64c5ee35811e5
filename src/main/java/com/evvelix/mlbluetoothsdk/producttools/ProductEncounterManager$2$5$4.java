package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.database.EncounterData;
import com.evvelix.mlbluetoothsdk.database.entities.Encounter;
import com.evvelix.mlbluetoothsdk.online.models.EncounterAuditTrail;

final class ProductEncounterManager$2$5$4 implements MLCommandCallback {
    private ProductEncounterManager$2$5 owner;
    private EncounterAuditTrail trail;

    ProductEncounterManager$2$5$4(ProductEncounterManager$2$5 productEncounterManager$2$5, EncounterAuditTrail encounterAuditTrail) {
        this.owner = productEncounterManager$2$5;
        this.trail = encounterAuditTrail;
    }

    /**
     * Success reports "success". Failure saves the encounter locally and still reports success
     * with "savedToDb".
     */
    public final void result(Object value, Exception error) {
        if (error == null) {
            this.owner.owner.callback.result("success", null);
            return;
        }
        Encounter entry = new Encounter();
        entry.deviceId = this.owner.owner.manager.productManager.product.deviceId;
        // Index 0 is always present because $2$5 builds exactly one event.
        // The table's columns can't hold a missing location; it is stored as 0.
        entry.longitude = this.trail.events[0].longitude == null ? 0 : this.trail.events[0].longitude;
        entry.latitude = this.trail.events[0].latitude == null ? 0 : this.trail.events[0].latitude;
        entry.batteryLevel = this.owner.owner.manager.batteryLevel;
        entry.encounteredOn = this.trail.events[0].encounteredOn;
        EncounterData.saveEncounter(entry);
        this.owner.owner.callback.result("savedToDb", null);
    }
}
