/*
 * Common contract that LockDevices uses to find, init, open and clean up locks.
 */
package com.fenvivio.mobile.android.LockDevices;

public interface ILockDevice {
    public String getDeviceId();
    public int getDeviceType();

    public void init();
    public void open();
    public void cleanup();
}
