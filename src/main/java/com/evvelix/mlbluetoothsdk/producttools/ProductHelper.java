/*
 * Maps a numeric product SKU to its ProductType through a fixed switch. Several SKUs can share a
 * type, and any SKU not listed returns null, so callers must handle null.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.enums.ProductType;

public class ProductHelper {
    public static ProductType productTypeFromSku(int productSku) {
        switch (productSku) {
            case 49017:
            case 37608:
            case 49795:
            case 31630:
            case 33914:
            case 35001:
                return ProductType.indoorPadlock;
            case 33234:
            case 36713:
            case 36714:
            case 36763:
            case 37609:
            case 49018:
            case 49796:
                return ProductType.outdoorPadlock;
            case 42739:
            case 42741:
                return ProductType.portableLockBox;
            case 42740:
            case 42742:
                return ProductType.wallMountLockBox;
            case 60340:
                return ProductType.highSecurityPadlock;
            case 60890:
            case 61387:
                return ProductType.relay;
        }
        // Unlisted SKUs, including 0 and negative values, reach this line and get null instead of
        // a default type.
        return null;
    }
}
