/*
 * Records one sighting of a device, with battery level, coordinates and the time as text.
 */
package com.evvelix.mlbluetoothsdk.database.entities;

public class Encounter {
    public int id;
    public int batteryLevel;
    public double latitude;
    public double longitude;
    public String encounteredOn;
    public String deviceId;
}
