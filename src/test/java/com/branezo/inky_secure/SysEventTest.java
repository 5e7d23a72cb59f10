/*
 * Starts a logged-in session, then wraps the dispatcher's NativeInterface so each command sent to
 * the core is also recorded as "command json". Broadcasts are then handed straight to a new
 * InkySysEventReceiver, and has() searches the record for the command each one should cause. The
 * test covers network loss, low battery, charging and boot. Boot must schedule an alarm aimed back
 * at the receiver. After the core is made to exit, delivering that alarm's intent must start the
 * core again.
 */
package com.branezo.inky_secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.branezo.inky_secure.core.NativeInterface;
import com.branezo.inky_secure.stubs.ShadowNativeInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** System broadcasts reach the core through InkySysEventReceiver: network, battery, boot, and the mail-check alarm that keeps the core going. */
@RunWith(RobolectricTestRunner.class)
public class SysEventTest {
    private final AppDriver app = new AppDriver();
    /**
     * The receiver's work may reach the core interface from another thread; has() holds the list's
     * lock while it iterates, as synchronizedList requires.
     */
    private final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    @After
    public void stop() {
        app.shutDown();
    }

    @Test
    public void systemEventsReachTheCore() throws Exception {
        app.startLoggedIn();
        // what the service hands to the core, on its way to the stand-in
        InkyInterfaceService.dispatcher.nativeInterface = new NativeInterface(InkyInterfaceService.dispatcher) {
            // Records the command, then calls super so the core still receives it.
            @Override
            public void jniOutSendUIJsonToCore(String command, String json) {
                sent.add(command + " " + json);
                super.jniOutSendUIJsonToCore(command, json);
            }
        };
        Context context = RuntimeEnvironment.getApplication();

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the device counts as offline, so the next broadcast should
        // report NOT_REACHABLE.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(sent.toString(), app.runUntil(() -> has("UINetworkStatus", "\"NOT_REACHABLE\""), 5000));
        assertTrue("connectivity reported to the pages", !InkySysEventReceiver.isConnected());

        deliver(new Intent(Intent.ACTION_BATTERY_LOW));
        assertTrue(sent.toString(), app.runUntil(() -> has("UIBatteryStatus", "\"LOW\""), 5000));
        deliver(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(sent.toString(), app.runUntil(() -> has("UIBatteryStatus", "\"CHARGING\""), 5000));

        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // peekNextScheduledAlarm only looks; getNextScheduledAlarm below also removes the alarm
        // from the shadow's queue.
        assertTrue("mail-check alarm set at boot", app.runUntil(() -> alarms.peekNextScheduledAlarm() != null, 5000));
        // The PendingIntent's shadow gives back the Intent it was built from, which is what the
        // system would fire.
        Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        // The alarm targets the receiver class itself, so delivering it below replays the alarm's
        // broadcast.
        assertEquals(InkySysEventReceiver.class.getName(), alarm.getComponent().getClassName());
        // the core has stopped (the system ended it); the alarm's pass starts it again
        ShadowNativeInterface.exitCore();
        // Both the native side and InkyCoreService must report stopped first; otherwise the
        // restart check below could pass without the alarm doing anything.
        assertTrue(app.runUntil(() -> !ShadowNativeInterface.isRunning() && !com.branezo.inky_secure.core.InkyCoreService.isRunning(), 5000));
        deliver(alarm);
        assertTrue("core started again by the mail-check alarm", app.runUntil(ShadowNativeInterface::isRunning, 10000));
    }

    /** As Android delivers a broadcast to the receiver the manifest declares (Robolectric registers none). */
    private void deliver(Intent intent) {
        new InkySysEventReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    /**
     * The command must be followed by a space, so a longer command name with the same start does
     * not match; the quoted text may appear anywhere in the JSON.
     */
    private boolean has(String command, String text) {
        synchronized (sent) {
            for (String s : sent)
                if (s.startsWith(command + " ") && s.contains(text)) return true;
        }
        return false;
    }
}
