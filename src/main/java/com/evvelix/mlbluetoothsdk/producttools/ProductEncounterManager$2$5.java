package com.evvelix.mlbluetoothsdk.producttools;

import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.online.VETelemetryClient;
import com.evvelix.mlbluetoothsdk.online.models.EncounterAuditTrail;
import com.evvelix.mlbluetoothsdk.online.models.EncounterEvent;
import com.evvelix.mlbluetoothsdk.utility.DateUtility;

final class ProductEncounterManager$2$5 implements MLCommandCallback {
    final ProductEncounterManager$2 owner;

    ProductEncounterManager$2$5(ProductEncounterManager$2 productEncounterManager$2) {
        this.owner = productEncounterManager$2;
    }

    /**
     * A null location result, or a null last location, leaves longitude and latitude null.
     */
    public final void result(Object value, Exception error) {
        LocationResult result = (LocationResult) value;
        Double d = null;
        Location location = result == null ? null : result.getLastLocation();
        // A location error is taken as no location, so the encounter is still sent.
        if (error == null) {
            EncounterAuditTrail encounterAuditTrail = new EncounterAuditTrail();
            EncounterEvent encounterEvent = new EncounterEvent();
            encounterEvent.deviceIdentifier = this.owner.manager.productManager.product.deviceId;
            encounterEvent.longitude = location == null ? null : Double.valueOf(location.getLongitude());
            if (location != null) {
                d = Double.valueOf(location.getLatitude());
            }
            encounterEvent.latitude = d;
            encounterEvent.batteryLevel = this.owner.manager.batteryLevel;
            // The timestamp is taken when the upload is built, not when the lock was seen.
            encounterEvent.encounteredOn = DateUtility.getCurrentInstanceString();
            // Exactly one event is sent. $2$5$4 relies on this when it reads events[0].
            encounterAuditTrail.events = new EncounterEvent[]{encounterEvent};
            VETelemetryClient.getClient().sendEncounterEvents(this.owner.manager.productManager.product.region, encounterAuditTrail, new ProductEncounterManager$2$5$4(this, encounterAuditTrail));
        } else {
            result(null, null);
        }
    }
}
