/*
 * Callbacks a product's delegate gets from the connection callback and the cached audit upload.
 * didConnect follows a started session; a dropped link reports didDisconnect only when a session
 * stood.
 */
package com.evvelix.mlbluetoothsdk.Interfaces;

import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.MLBroadcastState;
import com.evvelix.mlbluetoothsdk.models.MLFirmwareUpdateStatus;
import com.evvelix.mlbluetoothsdk.models.audittrail.MLAuditTrailEntry;

/**
 * Events of one product: connection, awake state, firmware update and uploaded audit entries.
 */
public interface IMLProductDelegate {
    void didConnect(MLProduct product);

    void didDisconnect(MLProduct product);

    /**
     * Reported at most once per connection attempt, including when the link drops before a session
     * stands.
     */
    void didFailToConnect(MLProduct product, Exception exception);

    void didChangeState(MLProduct product, MLBroadcastState state);

    void firmwareUpdateStatusUpdate(MLProduct product, MLFirmwareUpdateStatus status);

    void shouldUpdateProductData(MLProduct product);

    void didUploadAuditEntries(MLProduct product, MLAuditTrailEntry[] entries);
}
