package com.evvelix.mlbluetoothsdk.models;

/**
 * TemperatureModel class including temperature int, timeMeasured int, and index int
 */

public class TemperatureModel {
    /**
     * Plain public holder. Every field is 0 until the caller assigns it.
     */
    public int temperature;
    public int timeMeasured;
    public int index;
}
