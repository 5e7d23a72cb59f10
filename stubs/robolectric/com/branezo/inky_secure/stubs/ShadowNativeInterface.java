package com.branezo.inky_secure.stubs;

import android.app.Application;
import android.util.Log;

import com.branezo.inky_secure.core.NativeInterface;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's native mail engine (the library core.Dispatcher loads) and for the mail,
 * contact, calendar, account-discovery and licence servers behind it: these machines have neither.
 * A Robolectric shadow of core.NativeInterface (named in robolectric.properties). StandInCore holds
 * the servers' state, seeded from core-seed.json, and computes every answer from it.
 *
 * jniOutStartCore runs the core on the calling thread: it sends CoreReady, then answers the queued
 * commands one by one through the real object's jniCallbackCoreResponse(type, json), until the UI
 * command "exit" or jniOutCloseCoreSocket. Commands may come from any thread, also from inside a
 * callback. The licence server always refuses.
 */
@Implements(value = NativeInterface.class, isInAndroidSdk = false)
public class ShadowNativeInterface {
    private static final String TAG = "CoreStandIn";
    private static final String[] STOP = {};
    private static final Object LOCK = new Object();

    /** The servers' state; a new application (a new test) starts from the seed again. */
    private static StandInCore servers;
    private static Application serversApp;
    /** The core that is running, or null. */
    private static Run run;

    @RealObject
    private NativeInterface real;

    private static final class Run {
        final LinkedBlockingQueue<String[]> queue = new LinkedBlockingQueue<>();
        final AtomicInteger pending = new AtomicInteger(1);   // the start counts until CoreReady is answered
        final File filesDir;
        volatile boolean stopped;

        Run(File filesDir) {
            this.filesDir = filesDir;
        }

        void post(String command, String json) {
            pending.incrementAndGet();
            queue.add(new String[]{command, json});
        }

        void stop() {
            stopped = true;
            queue.add(STOP);
        }
    }

    @Implementation
    protected void jniOutStartCore(String filesDir, String cacheDir, String providerIcons, String characterIcons,
                                   String platform, String deviceId, String osVersion, String appVersion) {
        final Run r = new Run(new File(filesDir));
        StandInCore core;
        synchronized (LOCK) {
            if (run != null)
                run.stop();
            run = r;
            core = servers();
        }
        Log.i(TAG, "core started for " + platform + ", " + appVersion);
        StandInCore.Sink sink = new StandInCore.Sink() {
            @Override
            public void reply(String type, JSONObject json) {
                if (!r.stopped)
                    real.jniCallbackCoreResponse(type, json.toString());
            }

            @Override
            public void log(String text) {
                Log.i(TAG, text);
            }
        };
        try {
            core.start(r.filesDir, new File(cacheDir), sink);
            r.pending.decrementAndGet();
            for (String[] c = r.queue.take(); c != STOP; c = r.queue.take()) {
                core.handle(c[0], c[1]);
                r.pending.decrementAndGet();
            }
        } catch (Exception e) {
            Log.e(TAG, "core failed", e);
        } finally {
            synchronized (LOCK) {
                if (run == r)
                    run = null;
            }
            r.pending.set(0);
            Log.i(TAG, "core stopped");
        }
    }

    @Implementation
    protected void jniOutSendUIJsonToCore(String command, String json) {
        Run r = current();
        if (r == null)
            Log.w(TAG, command + " dropped: the core is not running");
        else
            r.post(command, json);
    }

    @Implementation
    protected void jniOutSendUICmdToUI(String[] args) {
        if (args == null || args.length == 0)
            return;
        Run r = current();
        File dir = r != null ? r.filesDir : RuntimeEnvironment.getApplication().getFilesDir();
        try {
            if (args[0].equals("SaveToFile") && args.length > 1 && args[1] != null)
                StandInCore.remember(dir, args[1], null);   // the next start logs this user in by itself
            else if (args[0].equals("Logout"))
                StandInCore.remember(dir, null, null);
            else if (args[0].equals("exit")) {
                if (r != null)
                    r.stop();
            } else if (!args[0].equals("AdjustPriority"))
                Log.i(TAG, "UI command " + String.join(" ", args));
        } catch (Exception e) {
            Log.e(TAG, "UI command " + args[0] + " failed", e);
        }
    }

    @Implementation
    protected void jniOutCloseCoreSocket() {
        Run r = current();
        if (r != null)
            r.stop();
    }

    @Implementation
    protected void jniOutUIReady() {
        jniOutSendUIJsonToCore("UIReady", "{}");
    }

    /** Stops the running core, as the UI command "exit" does (for the test driver's tear-down). */
    public static void exitCore() {
        Run r = current();
        if (r != null)
            r.stop();
    }

    /** Whether a core is running. */
    public static boolean isRunning() {
        return current() != null;
    }

    /** Waits until the running core has answered every command it was given; false on timeout. */
    public static boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (Run r = current(); r != null && r.pending.get() > 0; r = current()) {
            if (System.currentTimeMillis() > end)
                return false;
            TimeUnit.MILLISECONDS.sleep(5);
        }
        return true;
    }

    private static Run current() {
        synchronized (LOCK) {
            return run == null || run.stopped ? null : run;
        }
    }

    private static StandInCore servers() {
        Application app = RuntimeEnvironment.getApplication();
        if (servers == null || serversApp != app) {
            try (InputStream in = ShadowNativeInterface.class.getResourceAsStream("core-seed.json")) {
                servers = new StandInCore(new JSONObject(new String(StandInCore.readAll(in), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException("core-seed.json could not be read", e);
            }
            serversApp = app;
        }
        return servers;
    }
}
