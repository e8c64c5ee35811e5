/*
 * Turns system broadcasts into device status updates sent through
 * WebViewActivity.sendDeviceStatusUpdate. A Bluetooth state change reports 1 only when the adapter
 * is fully on, else 0. A location mode change reports 0 when the mode is off, else 1. Other
 * actions are ignored.
 */
package com.fenvivio.mobile.android;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SystemBroadcastReceiver extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent){
		String sAction = intent.getAction();
		
		if(sAction != null){
			switch(sAction){
				case BluetoothAdapter.ACTION_STATE_CHANGED:
					// A missing state extra yields ERROR, which falls to the default branch and is
					// recorded as a warning.
					int iState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					switch(iState){
				        case BluetoothAdapter.STATE_OFF:
				        case BluetoothAdapter.STATE_TURNING_OFF:
				        // Turning on still counts as off; the 1 follows once STATE_ON arrives.
				        case BluetoothAdapter.STATE_TURNING_ON:
				        	WebViewActivity.sendDeviceStatusUpdate("bluetoothStatus", 0);
				        	break;
				        case BluetoothAdapter.STATE_ON:
				        	WebViewActivity.sendDeviceStatusUpdate("bluetoothStatus", 1);
				        	break;
				        default:
				        	FirebaseCrashlytics.getInstance().recordException(new Exception("W/" + this.getClass().getSimpleName() + ": Unknown bluetooth state: " + iState));
				        	break;
					}
					break;
				
				case LocationManager.MODE_CHANGED_ACTION:
					// If the setting is not found, the mode stays 0 and location is reported as
					// off.
					int locationMode = 0;
					
					try{
						locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
					}
					catch(Settings.SettingNotFoundException e){
						FirebaseCrashlytics.getInstance().recordException(e);
					}
					
					WebViewActivity.sendDeviceStatusUpdate("locationServicesStatus", (locationMode == 0)?0:1);

					break;
				
				default:
					break;
				}
		}
	}
}
