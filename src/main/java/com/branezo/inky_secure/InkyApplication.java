/*
 * Creates the shared core Dispatcher when the Application object is constructed, runs the bundled
 * library setup and then analytics startup (with logging and crash capture off) in onCreate, and
 * reinitializes the message pool when the system reports low memory.
 */
package com.branezo.inky_secure;

import android.util.Log;

import com.a.a.c_2;
import com.branezo.inky_secure.core.Dispatcher;
import com.branezo.inky_secure.msg.MessagePool;
import com.flurry.android.FlurryAgent;

public class InkyApplication extends android.support.multidex.MultiDexApplication
{
	/*
	 * Constructor
	 */
	public InkyApplication()
	{
		Log.d("Creating Core Dispatcher", "in Application");
		// Assigned in the constructor rather than onCreate, so the static dispatcher already
		// exists before any component, including InkyInterfaceService, is created.
		InkyInterfaceService.dispatcher = new Dispatcher(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Register the bundled library kit before the other services
		a.a.a.a.f.a(this, new c_2().a(new com.a.a.c.l().a(false).a()).a());

		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setCaptureUncaughtExceptions(false);
		// Initialization runs only after the log and crash-capture settings above are applied.
		FlurryAgent.init(this, Constants.serviceKey);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();

		// We are extremely low on memory..re-init
		MessagePool.init();
	}
}
