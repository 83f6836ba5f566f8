/*
 * Android Application subclass whose onCreate adds nothing beyond the framework's default startup.
 */
package com.dalrerix.cfbookreader;

import android.app.Application;

public class OSApplication extends Application{
	@Override
	public void onCreate() {
		super.onCreate();	
	}
	}
