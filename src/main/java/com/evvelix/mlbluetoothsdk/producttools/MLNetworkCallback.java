/*
 * Starts reading cached audit devices and encounters whenever a network becomes available.
 * Registered as a ConnectivityManager callback, each onAvailable starts the same two reads as
 * DataTool.transmitCache and hands both callbacks the delegate given at construction.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import android.net.ConnectivityManager;
import android.net.Network;

import com.evvelix.mlbluetoothsdk.Interfaces.IMLLockScannerDelegate;
import com.evvelix.mlbluetoothsdk.database.AuditEntryData;
import com.evvelix.mlbluetoothsdk.database.EncounterData;

public class MLNetworkCallback  extends ConnectivityManager.NetworkCallback {
	
	private IMLLockScannerDelegate delegate;
	
	public MLNetworkCallback(IMLLockScannerDelegate delegate)
	{
		super();
		this.delegate = delegate;
	}
	
	@Override
	public void onAvailable(Network network)
	{
		AuditEntryData.getDistinctDevices(new DistinctDevicesCallback(delegate));
		EncounterData.getEncounters(new EncounterCallback(delegate));
	}

}
