/*
 * transmitCache starts two database reads, distinct audit devices and stored encounters, handing
 * each read a callback that holds the given delegate.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.Interfaces.IMLLockScannerDelegate;
import com.evvelix.mlbluetoothsdk.database.AuditEntryData;
import com.evvelix.mlbluetoothsdk.database.EncounterData;

public class DataTool {
	
	public void transmitCache(IMLLockScannerDelegate delegate)
	{
		AuditEntryData.getDistinctDevices(new DistinctDevicesCallback(delegate));
		EncounterData.getEncounters(new EncounterCallback(delegate));
	}


}
