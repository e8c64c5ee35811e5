package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.models.MLBatteryLevelModel;

final class ProductEncounterManager$2 implements MLCommandCallback {
    final ProductEncounterManager manager;
    final MLCommandCallback callback;

    ProductEncounterManager$2(ProductEncounterManager productEncounterManager, MLCommandCallback mLCommandCallback) {
        this.manager = productEncounterManager;
        this.callback = mLCommandCallback;
    }

    /**
     * A battery read error is ignored and the flow still continues to the location step.
     */
    public final void result(Object value, Exception error) {
        MLBatteryLevelModel batteryObject = (MLBatteryLevelModel) value;
        if (batteryObject == null) {
            // With no battery reading, 100 is used in its place.
            this.manager.batteryLevel = 100;
        } else {
            this.manager.batteryLevel = batteryObject.batteryLevel;
        }
        this.manager.productManager.getSdk().getLocation(new ProductEncounterManager$2$5(this));
    }
}
