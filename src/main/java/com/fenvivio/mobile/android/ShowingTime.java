/*
 * Stores the Application object statically in onCreate; getInstance returns null until then.
 */
package com.fenvivio.mobile.android;

import android.app.Application;

public class ShowingTime extends Application{

	private static ShowingTime instance;

	@Override
	public void onCreate(){
		super.onCreate();
		instance = this;
	}

	public static synchronized ShowingTime getInstance() {
		return instance;
	}
}
