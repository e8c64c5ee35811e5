/*
 * One firmware step; commandSequence orders the steps, and an update looks for sequence zero
 * first.
 */
package com.evvelix.mlbluetoothsdk.online.models;

public class FirmwareCommand {
	public String command;
	public int commandSequence;
}
