/*
 * Holds the parsed license: expiry date, integer codes of permitted commands and settings, and
 * version, company and environment info. Field names are the JSON keys Gson fills, and getters
 * return fields directly.
 */
package com.evvelix.mlbluetoothsdk.license;

import java.util.ArrayList;
import java.util.Date;

public class LicenseModel {
    // Availability
    public Date Exp;
    public ArrayList<Integer> Cmd;
    public ArrayList<Integer> Set;

    // Info
    public int Ver;
    public String CId;
    public String Env;

    // Getters
    public Date getExpireDate() { return Exp; }
    public int getVersion() { return Ver; }
    public String getCompanyId() { return CId; }
    public String getEnvironment() { return Env; }
    public ArrayList<Integer> getCommands() { return Cmd; }
    public ArrayList<Integer> getSettings() { return Set; }
}
