/*
 * Turns system broadcasts (boot, power, battery, connectivity, and the mail-check alarm) into
 * intents for InkyInterfaceService. Each intent may carry a CoreRequestType extra, and each is
 * started under a wake lock. Connectivity reports are de-duplicated through the static lastStatus
 * and lastSsid fields, which persist across calls and back isConnected. checkConnectivity and
 * checkBattery are static, so they can be invoked directly without an incoming broadcast.
 */
package com.branezo.inky_secure;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class InkySysEventReceiver extends WakefulBroadcastReceiver
{

	private static String notReachableStatus = "NOT_REACHABLE";
	private static String wifiStatus = "WIFI";
	private static String wwanStatus = "WWAN";
	public static String checkEmailAction = "com.branezo.inky_secure.CHECK_EMAIL";
	/**
	 * Null until the first checkConnectivity call; together with lastSsid it records the last
	 * state reported to the service.
	 */
	private static String lastStatus = null;
	private static String lastSsid = null;

	public static void checkConnectivity(Context aContext)
	{
		Intent theIntent = new Intent(aContext, InkyInterfaceService.class);
		NetworkInfo theNInfo = ((ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		String theCurStatus = notReachableStatus;
		// Stays empty for mobile and unreachable states, so a change between those two is detected
		// by status alone.
		String theSSid = "";
		if (theNInfo != null && theNInfo.isAvailable() && theNInfo.isConnected() && theNInfo.getState() == NetworkInfo.State.CONNECTED)
		{

			// Is it a Wi-Fi connection ?
			if (theNInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				theCurStatus = wifiStatus;
				WifiInfo theWInfo = ((WifiManager) aContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
				theSSid = theWInfo.getSSID();
			} else theCurStatus = wwanStatus;

		}
		// Example: going from Wi-Fi to mobile turns WIFI into WWAN and the SSID into "", so the
		// request is tagged. A repeat check with identical values adds no CoreRequestType, yet the
		// intent is still started below.
		if (!theCurStatus.equals(lastStatus) || !theSSid.equals(lastSsid))
		{
			// Looks like something has changed
			// Pass it onto the Core
			theIntent.putExtra("CoreRequestType", ServiceRequest.NETWORK_STATE_CHANGE);
			theIntent.putExtra("Status", theCurStatus);
			theIntent.putExtra("SSID", theSSid);
			lastStatus = theCurStatus;
			lastSsid = theSSid;
			// notify app-level activities
			LocalBroadcastManager.getInstance(aContext).sendBroadcast(new Intent("com.branezo.inky_secure.CONN_STATUS_RCVD"));
		}
		// Hand the intent to the service while holding a wake lock
		startWakefulService(aContext, theIntent);
	}

	public static boolean isConnected()
	{
		// True for WIFI or WWAN; false before any connectivity check and while NOT_REACHABLE.
		return (lastStatus != null && !notReachableStatus.equals(lastStatus));
	}

	public static void checkBattery(Context context)
	{
		boolean battLow = false;
		boolean attachedToPower = false;
		Intent theIntent;

		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for this sticky broadcast returns the latest battery intent
		// without leaving a receiver registered; the result is null when none exists.
		Intent batteryStatus = context.registerReceiver(null, ifilter);

		if (batteryStatus != null)
		{
			// True when EXTRA_PLUGGED reports 0, which is also the default if the extra is absent.
			attachedToPower = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0;

			// Battery should be above 14% for it to be okay
			battLow = (((float) batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)) <= 0.14f);

			// Send a series of event to the Dispatcher

			// Power connect/disconnect
			theIntent = new Intent(context, InkyInterfaceService.class);
			if (!attachedToPower) theIntent.putExtra("CoreRequestType", ServiceRequest.PWR_CONNECTED);
			else theIntent.putExtra("CoreRequestType", ServiceRequest.PWR_DISCONNECTED);
			startWakefulService(context, theIntent);

			// Batt low condition
			theIntent = new Intent(context, InkyInterfaceService.class);
			// The second intent gets a request type only in this branch; otherwise it is started
			// with no CoreRequestType extra.
			if (attachedToPower)
			{
				if (battLow) theIntent.putExtra("CoreRequestType", ServiceRequest.BATT_LOW);
				else theIntent.putExtra("CoreRequestType", ServiceRequest.BATT_OKAY);
			}
			startWakefulService(context, theIntent);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action;

		action = intent.getAction();
		// Broadcasts without an action are ignored and no service is started.
		if (action == null) return;

		android.util.Log.i("INKY", "InkySysEventReceiver::onReceive:Action:" + action);

		// Intent for the service
		Intent startIntent = new Intent(context, InkyInterfaceService.class);

		// All three boot-related actions map to the same BOOT_UP request.
		if (action.compareTo(Intent.ACTION_BOOT_COMPLETED) == 0 || action.compareTo("android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE") == 0 || action.compareTo("android.intent.action.QUICKBOOT_POWERON") == 0)
		{
			startIntent.putExtra("CoreRequestType", ServiceRequest.BOOT_UP);
		}
		else if (action.compareTo(Intent.ACTION_POWER_CONNECTED) == 0)
		{
			startIntent.putExtra("CoreRequestType", ServiceRequest.PWR_CONNECTED);
		}
		else if (action.compareTo(Intent.ACTION_POWER_DISCONNECTED) == 0)
		{
			startIntent.putExtra("CoreRequestType", ServiceRequest.PWR_DISCONNECTED);
		}
		else if (action.compareTo(Intent.ACTION_BATTERY_LOW) == 0)
		{
			startIntent.putExtra("CoreRequestType", ServiceRequest.BATT_LOW);
		}
		else if (action.compareTo(Intent.ACTION_BATTERY_OKAY) == 0)
		{
			startIntent.putExtra("CoreRequestType", ServiceRequest.BATT_OKAY);
		}
		else if (checkEmailAction.equals(action))
		{
			// The repeating mail-check alarm set by InkyInterfaceService.setPollInterval
			startIntent.putExtra("CoreRequestType", ServiceRequest.CHECK_EMAIL);
		}
		else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
		{
			// checkConnectivity does its own change check and service start, so returning here
			// avoids a second, untagged start.
			checkConnectivity(context);
			return;
		}
		else
		{
			Log.e("INKY", "InkySysEventReceiver::onReceive:Received unknown action of " + action);
			// Unknown actions are logged and dropped without starting the service.
			return;
		}

		// Pass it on to the InkyService
		startWakefulService(context, startIntent);
	}

}
