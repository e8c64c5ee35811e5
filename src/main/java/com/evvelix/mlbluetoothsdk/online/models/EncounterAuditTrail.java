/*
 * Holds encounter events as both an array and a list; the constructor creates only the list, so
 * events starts null.
 */
package com.evvelix.mlbluetoothsdk.online.models;

import java.util.ArrayList;

public class EncounterAuditTrail {
	public EncounterEvent[] events;
	public ArrayList<EncounterEvent> eventsArrayList;
	
	public EncounterAuditTrail(){
		eventsArrayList = new ArrayList<EncounterEvent>();
	}
}
