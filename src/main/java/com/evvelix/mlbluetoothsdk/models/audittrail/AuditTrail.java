/*
 * Holds a trail's starting index and its entries. copy returns a new trail with its own list, but
 * the entry objects in it are shared with this trail.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import java.util.ArrayList;

/**
 * AuditTrail class including firstIndex int and list of IAuditTrailEntry
 */

public class AuditTrail {
    public int firstIndex;
    public ArrayList<IAuditTrailEntry> entries = new ArrayList<>();

    public AuditTrail copy() {
        AuditTrail copyTrail = new AuditTrail();
        copyTrail.firstIndex = firstIndex;
        copyTrail.entries =  (ArrayList<IAuditTrailEntry>) entries.clone();
        return copyTrail;
    }
}
