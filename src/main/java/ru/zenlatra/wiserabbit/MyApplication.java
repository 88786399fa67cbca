/*
 * Keeps the running Application in a static and builds the shared Config before any screen starts,
 * then initialises CleanHelper.
 */
package ru.zenlatra.wiserabbit;

import android.app.Application;

import ru.zenlatra.wiserabbit.cleanup.CleanHelper;

public class MyApplication extends Application {
	private static MyApplication instance;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Config.get = new Config(this);
		// must run before createSchedule/remove
		CleanHelper.getInstance().init(this);
	}
}
