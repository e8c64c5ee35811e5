/*
 * Gives callback-based and fire-and-forget access to stored Encounter rows. Each public method
 * hands a call on the Encounter DAO of DatabaseML.peekInstance() to AsyncJob, so the database work
 * runs in the background.
 */
package com.evvelix.mlbluetoothsdk.database;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.database.entities.Encounter;
import com.evvelix.mlbluetoothsdk.utility.AsyncJob;

import java.util.List;

public class EncounterData {
	public static void getEncounters(MLCommandCallback<List<Encounter>> callback) {
		// Loads the whole table in the background, then passes the list to the callback with null
		// as the second argument.
		new AsyncJob.AsyncJobBuilder<List<Encounter>>()
			.doInBackground(() -> loadEncounters())
			.doWhenFinished(r -> deliverEncounters(callback, r))
			.create()
			.start();
	}
	
	private static List<Encounter> loadEncounters() {
		return DatabaseML.peekInstance().encounterDao().getAllEncounters();
	}
	
	private static void deliverEncounters(MLCommandCallback<List<Encounter>> callback, List<Encounter> list) {
		callback.result(list, null);
	}
	
	public static void deleteEncounter(Encounter entry) {
		// Returns at once, and the caller gets no signal when the delete or the insert finishes.
		AsyncJob.doInBackground(() -> removeEncounter(entry));
	}
	
	private static void removeEncounter(Encounter entry) {
		DatabaseML.peekInstance().encounterDao().delete(entry);
	}
	
	public static void saveEncounter(Encounter entry) {
		AsyncJob.doInBackground(() -> storeEncounter(entry));
	}
	
	private static void storeEncounter(Encounter entry) {
		DatabaseML.peekInstance().encounterDao().insertEncounter(entry);
	}
}
