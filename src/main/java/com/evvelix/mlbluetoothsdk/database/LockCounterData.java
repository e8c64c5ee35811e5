/*
 * Keeps one audit-trail counter and last-checked timestamp per device in the LockCounter table,
 * running each database call through AsyncJob in the background. Reads are answered through a
 * callback. A device with no stored row is given a fresh row on the spot.
 */
package com.evvelix.mlbluetoothsdk.database;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.database.entities.LockCounter;
import com.evvelix.mlbluetoothsdk.utility.AsyncJob;

import java.util.Date;

public class LockCounterData {
	
	public static void getLockCounter(String deviceId, MLCommandCallback<LockCounter> callback) {
		new AsyncJob.AsyncJobBuilder<LockCounter>()
			.doInBackground(() -> fetchLockCounter(deviceId))
			.doWhenFinished(r -> deliverLockCounter(callback, deviceId, r))
			.create()
			.start();
	}
	
	private static LockCounter fetchLockCounter(String deviceId) {
		return DatabaseML.peekInstance().lockCounterDao().getCounterForDevice(deviceId);
	}
	
	private static void deliverLockCounter(MLCommandCallback<LockCounter> callback, String deviceId, LockCounter result) {
		if (result != null) {
			callback.result(result, null);
		} else {
			// For a device with no row, such as a lock seen for the first time, the callback gets
			// auditTrailCounter 0 and the current time straight away, while the insert is queued
			// separately and may not have finished yet.
			LockCounter entry = new LockCounter();
			entry.deviceId = deviceId;
			entry.auditTrailCounter = 0;
			entry.lastCheckedDate = new Date().getTime();
			AsyncJob.doInBackground(() -> storeLockCounter(entry));
			callback.result(entry, null);
		}
	}
	
	private static void storeLockCounter(LockCounter lockCounter) {
		DatabaseML.peekInstance().lockCounterDao().insertLockCounter(lockCounter);
	}
	
	public static void updateLockCounterAuditTrailIndex(String deviceId, int auditTrailIndex) {
		AsyncJob.doInBackground(() -> updateCounterRecord(deviceId, auditTrailIndex));
	}
	
	private static void updateCounterRecord(String deviceId, int auditTrailIndex) {
		// The lastCheckedDate timestamp is taken when the background job runs, not when the update
		// was requested.
		DatabaseML.peekInstance().lockCounterDao().updateLockCounterForDeviceId(deviceId, auditTrailIndex, new Date().getTime());
	}
	
	
}
