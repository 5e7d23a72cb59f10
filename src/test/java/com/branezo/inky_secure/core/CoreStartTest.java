/*
 * Starts the app logged in through AppDriver and catches the licence, startup and login broadcasts
 * in heard. It checks the licence outcome and the empty startup user name. It then stops the core
 * and sends a bare STARTUP request, after which the core itself logs in the user remembered from
 * the first run. heard(action) filters the caught intents by action, and runUntil polls each
 * condition up to its timeout.
 */
package com.branezo.inky_secure.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.UserProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The core's start as the Dispatcher meets it: the licence check, and the remembered user on the next start. */
@RunWith(RobolectricTestRunner.class)
public class CoreStartTest {
    private final AppDriver app = new AppDriver();
    /**
     * Kept in arrival order and cleared before the restart, so the restart's startup result is the
     * first one read.
     */
    private final List<Intent> heard = new ArrayList<>();

    @After
    public void stop() {
        app.shutDown();
    }

    private List<Intent> heard(String action) {
        return heard.stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void licenceIsRefusedAndTheRememberedUserLogsInOnTheNextStart() throws Exception {
        IntentFilter filter = new IntentFilter(Dispatcher.LICENSE_UPDATED_ACTION);
        filter.addAction(Dispatcher.CORE_STARTUP_RESULT_ACTION);
        filter.addAction(Dispatcher.LOGIN_RESULT_ACTION);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        // The seeded user, the one the core must log in again after the restart.
        String user = AppDriver.seed().getJSONObject("user").getString("userid");

        app.startLoggedIn();
        assertTrue("the licence status arrives", app.runUntil(() -> !heard(Dispatcher.LICENSE_UPDATED_ACTION).isEmpty(), 10000));
        assertTrue("unlicensed", UserProfile.offlineMode);
        assertTrue("licence required", UserProfile.notificationsEnabled);
        // On the first start no user is remembered yet: the startup result's UserName is empty.
        assertEquals("", heard(Dispatcher.CORE_STARTUP_RESULT_ACTION).get(0).getStringExtra("UserName"));

        // The core stops; the next request starts it again, and the user remembered at the login is logged in by the core.
        app.shutDown();
        // Waits until the core service reports it stopped, so the request below starts it anew
        // instead of reaching the running core.
        assertTrue(app.runUntil(() -> !InkyCoreService.isRunning(), 5000));
        heard.clear();
        // Only STARTUP is sent, with no login request; the login result that follows comes from
        // the core alone.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), InkyInterfaceService.class)
                .putExtra("CoreRequestType", ServiceRequest.STARTUP));
        assertTrue("the core starts again", app.runUntil(() -> !heard(Dispatcher.LOGIN_RESULT_ACTION).isEmpty(), 20000));
        assertEquals(user, heard(Dispatcher.CORE_STARTUP_RESULT_ACTION).get(0).getStringExtra("UserName"));
        // The Result extra is a serialized ResultCode, compared by equality.
        assertEquals(ResultCode.OK, heard(Dispatcher.LOGIN_RESULT_ACTION).get(0).getSerializableExtra("Result"));
    }
}
