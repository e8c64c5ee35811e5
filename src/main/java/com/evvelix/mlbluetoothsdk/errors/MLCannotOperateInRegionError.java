/*
 * Checked exception that carries the refused region. Its message appends that region's code, such
 * as NA.
 */
package com.evvelix.mlbluetoothsdk.errors;

import com.evvelix.mlbluetoothsdk.enums.MLRegion;

public class MLCannotOperateInRegionError extends Exception {

    /**
     * Public and mutable, so the message reflects whatever region is set when getMessage runs.
     */
    public MLRegion region;

    public MLCannotOperateInRegionError(MLRegion region) {
        this.region = region;
    }

    @Override
    public String getMessage() {
        return "Cannot operate in region " + this.region.getValue();
    }
}
