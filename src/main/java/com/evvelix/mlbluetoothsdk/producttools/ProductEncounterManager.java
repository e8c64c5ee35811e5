/*
 * Logs an encounter with the product by chaining callbacks. The battery level is read first, then
 * a location is fetched, then one encounter event is uploaded to the telemetry service for the
 * product's region. If the upload fails, the event is saved to the local encounter table instead.
 * Each callback holds the one before it as owner, so the last one reaches the caller's callback
 * through owner.owner. The batteryLevel field is shared state: BatteryLevelCallback writes it and
 * the later callbacks read it.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import android.location.Location;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.database.EncounterData;
import com.evvelix.mlbluetoothsdk.database.entities.Encounter;
import com.evvelix.mlbluetoothsdk.models.MLBatteryLevelModel;
import com.evvelix.mlbluetoothsdk.online.VETelemetryClient;
import com.evvelix.mlbluetoothsdk.online.models.EncounterAuditTrail;
import com.evvelix.mlbluetoothsdk.online.models.EncounterEvent;
import com.evvelix.mlbluetoothsdk.utility.DateUtility;
import com.google.android.gms.location.LocationResult;

public class ProductEncounterManager {

    ProductManager productManager;
    /**
     * Battery level for the encounter being logged; it is 100 when the read gives no model.
     */
    int batteryLevel;

    ProductEncounterManager(ProductManager productManager) {
        this.productManager = productManager;
    }

    /**
     * Only starts the chain. The caller's callback is later given "success" or "savedToDb", and on
     * every path shown its error argument is null.
     */
    public void logEncounter(final MLCommandCallback<String> callback) {
        productManager.product.readBatteryLevel(new BatteryLevelCallback(this, callback));
    }

    private static final class BatteryLevelCallback implements MLCommandCallback {
        final ProductEncounterManager manager;
        final MLCommandCallback callback;

        BatteryLevelCallback(ProductEncounterManager manager, MLCommandCallback callback) {
            this.manager = manager;
            this.callback = callback;
        }

        public final void result(Object value, Exception error) {
            MLBatteryLevelModel batteryObject = (MLBatteryLevelModel) value;
            // A missing battery model is recorded as 100 and the chain goes on; the error argument
            // is never checked, so a failed battery read does not stop the encounter.
            if (batteryObject == null) {
                this.manager.batteryLevel = 100;
            } else {
                this.manager.batteryLevel = batteryObject.batteryLevel;
            }
            // The location is requested only after batteryLevel is set, because the later
            // callbacks read that field.
            this.manager.productManager.getSdk().getLocation(new EncounterLocationCallback(this));
        }
    }

    private static final class EncounterLocationCallback implements MLCommandCallback {
        final BatteryLevelCallback owner;

        EncounterLocationCallback(BatteryLevelCallback owner) {
            this.owner = owner;
        }

        public final void result(Object value, Exception error) {
            LocationResult result = (LocationResult) value;
            // A null result gives no coordinates rather than an exception; getLastLocation
            // supplies the most recent fix the result holds.
            Location location = result == null ? null : result.getLastLocation();
            // A location error is taken as no location, so the encounter is still sent.
            if (error == null) {
                EncounterAuditTrail encounterAuditTrail = new EncounterAuditTrail();
                EncounterEvent encounterEvent = new EncounterEvent();
                encounterEvent.deviceIdentifier = this.owner.manager.productManager.product.deviceId;
                // Boxed Double values let a missing location stay null in the event instead of
                // becoming 0.
                encounterEvent.longitude = location == null ? null : Double.valueOf(location.getLongitude());
                encounterEvent.latitude = location == null ? null : Double.valueOf(location.getLatitude());
                encounterEvent.batteryLevel = this.owner.manager.batteryLevel;
                // The timestamp is taken once the battery and location reads are done, right
                // before the upload.
                encounterEvent.encounteredOn = DateUtility.getCurrentInstanceString();
                // Exactly one event is sent. EncounterSentCallback relies on this when it reads
                // events[0].
                encounterAuditTrail.events = new EncounterEvent[]{encounterEvent};
                VETelemetryClient.getClient().sendEncounterEvents(this.owner.manager.productManager.product.region, encounterAuditTrail, new EncounterSentCallback(this, encounterAuditTrail));
            } else {
                // Calling itself with a null value and null error takes the success branch once,
                // with location null, so this recursion is one level deep.
                result(null, null);
            }
        }
    }

    private static final class EncounterSentCallback implements MLCommandCallback {
        private EncounterLocationCallback owner;
        private EncounterAuditTrail trail;

        EncounterSentCallback(EncounterLocationCallback owner, EncounterAuditTrail trail) {
            this.owner = owner;
            this.trail = trail;
        }

        public final void result(Object value, Exception error) {
            // Only the error decides the outcome; the value is ignored, and any error leads to
            // local storage.
            if (error == null) {
                this.owner.owner.callback.result("success", null);
                return;
            }
            Encounter entry = new Encounter();
            entry.deviceId = this.owner.owner.manager.productManager.product.deviceId;
            // Index 0 is always present because EncounterLocationCallback builds exactly one event.
            // The table's columns can't hold a missing location; it is stored as 0.
            entry.longitude = this.trail.events[0].longitude == null ? 0 : this.trail.events[0].longitude;
            entry.latitude = this.trail.events[0].latitude == null ? 0 : this.trail.events[0].latitude;
            entry.batteryLevel = this.owner.owner.manager.batteryLevel;
            // The event's timestamp is reused, so the stored record keeps the time of the
            // encounter rather than the time it was saved.
            entry.encounteredOn = this.trail.events[0].encounteredOn;
            EncounterData.saveEncounter(entry);
            // Reported without an error, so "savedToDb" is how the caller learns the upload
            // failed.
            this.owner.owner.callback.result("savedToDb", null);
        }
    }
}
