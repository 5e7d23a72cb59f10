/*
 * Runs a native core on an IntentService worker thread and publishes its state in static fields
 * that other code can read without an instance. onCreate builds the shared Dispatcher and
 * UserProfile. Each start intent goes through onHandleIntent to handleCoreIntent, which calls
 * dispatcher.startCore() and clears running and coreReady once that call returns. Only
 * setCoreReady turns coreReady on. acquireWakeLock swaps in a single static wake lock, which
 * handleCoreIntent releases when the core ends.
 */
package com.branezo.inky_secure.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;

import com.branezo.inky_secure.UserProfile;
import com.flurry.android.FlurryAgent;

public class InkyCoreService
        extends IntentService
{
    /**
     * 1,800,000 ms is 30 minutes; SHORT_TIMEOUT_MS below is 900,000 ms, 15 minutes.
     */
    private static final long LONG_TIMEOUT_MS = 1800000L;
    private static final long SHORT_TIMEOUT_MS = 900000L;
    private static boolean running;
    private static boolean coreReady = false;
    private static PowerManager.WakeLock wakeLock = null;
    private static long coreThreadId;
    private static Dispatcher dispatcher = null;
    public static UserProfile userProfile = null;

    public InkyCoreService()
    {
        super("InkyCoreService");
    }

    public static void acquireWakeLock(Context context, long timeoutMs)
    {
        // An older lock that is still held is released first, so replacing the field does not
        // leave it held.
        if (wakeLock != null)
        {
            boolean isHeld = wakeLock.isHeld();
            if (isHeld)
            {
                wakeLock.release();
            }
        }
        PowerManager powerManager = (PowerManager)context.getSystemService("power");
        // Flag 1 is PARTIAL_WAKE_LOCK; without reference counting, one release ends the lock
        // however often it was acquired.
        wakeLock = powerManager.newWakeLock(1, "InkyCoreWakeLock");
        wakeLock.setReferenceCounted(false);
        // A timeout of 0 holds the lock until it is released; any other value, say 900000, lets
        // the system drop it after 15 minutes.
        if (timeoutMs == 0L)
        {
            wakeLock.acquire();
            return;
        }
        wakeLock.acquire(timeoutMs);
    }

    public static boolean isCoreReady()
    {
        return coreReady;
    }

    public static boolean isRunning()
    {
        return running;
    }

    public static void setCoreReady()
    {
        coreReady = true;
    }

    /**
     * Returns at once if a run is already active. coreReady is cleared before start, so the new
     * run counts as ready only once its core says so. The wake lock is released once the core returns.
     */
    protected void handleCoreIntent(Intent intent)
    {
        if (running)
        {
            Log.w("INKY", "Core Intent Received while already running");
            return;
        }
        Log.w("INKY", "Running core service");
        coreThreadId = Thread.currentThread().getId();
        running = true;
        coreReady = false;
        // Priority 19 is Android's lowest; setCorePriority(true) raises it to 10, since lower
        // numbers run sooner.
        Process.setThreadPriority(19);
        FlurryAgent.logEvent("Core_Starting");
        // Code after this call treats its return as the core having stopped; meanwhile
        // IntentService keeps further intents queued instead of handling them in parallel.
        dispatcher.startCore();
        Log.w("INKY", "Core has stopped");
        running = false;
        coreReady = false;
        if ((wakeLock != null) && (wakeLock.isHeld())) {
            wakeLock.release();
        }
    }

    public void setCorePriority(boolean isActive)
    {
        if (isActive)
        {
            Process.setThreadPriority(10);
            return;
        }
        Process.setThreadPriority(19);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        coreReady = false;
        running = false;

        dispatcher = new Dispatcher(getApplicationContext());
        userProfile = new UserProfile(getApplicationContext());

        try
        {
            String str = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            FlurryAgent.setVersionName(str);
        }
        catch (PackageManager.NameNotFoundException localNameNotFoundException)
        {
            Log.e("InkyCoreService:onCreate", localNameNotFoundException.toString());
        }
        FlurryAgent.logEvent("Core_Startup");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        running = false;
        coreReady = false;
        dispatcher = null;
        Log.d("INKY", "Core Service Destroyed");
        FlurryAgent.logEvent("Core_Destroyed");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        handleCoreIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        // 1 is START_STICKY; the super call still queues the intent for onHandleIntent.
        return 1;
    }
}
