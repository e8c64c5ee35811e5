package com.evvelix.mlbluetoothsdk;

/**
 * Use this interface to hook into receiving callbacks from
 * {@link MLProduct} commands, as references in that class.
 */
public interface MLCommandCallback<T> {
    /**
     * Either argument can be null. Both are null when a location request is not permitted by the
     * license.
     */
    void result(T response, Exception error);
}
