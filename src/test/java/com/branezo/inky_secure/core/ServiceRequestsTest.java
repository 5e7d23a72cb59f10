/*
 * Runs the logged-in app against the core and sends requests to InkyInterfaceService as Intents:
 * tags, contact headers and info, invite suggestions, a flag toggle and the storage limit. For
 * each request it waits for the broadcast the core's reply produces and checks the state it left
 * in UserProfile, ContactPool or MessagePool. send() clears heard, starts the request, polls for
 * up to ten seconds and returns the first matching broadcast. Last, the mail-check alarm that
 * BOOT_UP schedules is delivered by hand to InkySysEventReceiver, which must turn it into
 * CHECK_EMAIL.
 */
package com.branezo.inky_secure.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.InkySysEventReceiver;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.contact.ContactPool;
import com.branezo.inky_secure.msg.Message;
import com.branezo.inky_secure.msg.MessagePool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Requests sent to InkyInterfaceService reach the core as its commands, and the core's replies come back to the app. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRequestsTest {
    private final AppDriver app = new AppDriver();
    private final List<Intent> heard = new ArrayList<>();

    @After
    public void stop() {
        app.shutDown();
    }

    /**
     * The service picks its action from the CoreRequestType extra.
     */
    private Intent request(ServiceRequest type) {
        return new Intent(RuntimeEnvironment.getApplication(), InkyInterfaceService.class).putExtra("CoreRequestType", type);
    }

    private Intent send(Intent request, String replyAction) {
        // Cleared first, so a broadcast left from an earlier request can't satisfy this wait.
        heard.clear();
        RuntimeEnvironment.getApplication().startService(request);
        assertTrue(replyAction, app.runUntil(() -> heard.stream().anyMatch(i -> replyAction.equals(i.getAction())), 10000));
        // The wait has already seen a match, so findFirst has one.
        return heard.stream().filter(i -> replyAction.equals(i.getAction())).findFirst().get();
    }

    @Test
    public void requestsReachTheCoreAndRepliesComeBack() throws Exception {
        app.startLoggedIn();
        IntentFilter filter = new IntentFilter(Dispatcher.ALL_TAGS_UPDATED_ACTION);
        for (String a : new String[]{Dispatcher.CONTACTS_RECEIVED_ACTION, Dispatcher.CONTACT_INFO_UPDATED_ACTION,
                Dispatcher.INVITE_LIST_UPDATED_ACTION, Dispatcher.MESSAGES_UPDATED_ACTION, Dispatcher.SETTINGS_CHANGED_ACTION})
            filter.addAction(a);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);

        send(request(ServiceRequest.REQUEST_ALL_TAGS), Dispatcher.ALL_TAGS_UPDATED_ACTION);
        // The tags land in accountUuids; the message shows the actual list when the check fails.
        assertTrue(UserProfile.accountUuids.toString(), UserProfile.accountUuids.containsAll(Arrays.asList("#work", "#newsletter")));

        // The search "Sam" matches contact id 1 only.
        Intent contacts = send(request(ServiceRequest.GET_CONTACT_HEADERS).putExtra("SearchFilter", "Sam"), Dispatcher.CONTACTS_RECEIVED_ACTION);
        assertEquals(Arrays.asList(1), contacts.getIntegerArrayListExtra("CIDs"));
        send(request(ServiceRequest.GET_CONTACT_INFO).putIntegerArrayListExtra("CIDs", new ArrayList<>(Arrays.asList(1))),
                Dispatcher.CONTACT_INFO_UPDATED_ACTION);
        assertEquals("Sam Lee", ContactPool.getContact(1).fullName);

        send(request(ServiceRequest.GET_INVITE_SUGGESTIONS), Dispatcher.INVITE_LIST_UPDATED_ACTION);
        assertFalse(UserProfile.inviteAddresses.isEmpty());

        // The cast keeps the low 32 bits of the packed entry, the guid without its basis count.
        int guid = (int) CoreView.getActiveView().getGuids()[0];
        boolean flagged = MessagePool.getMessage(guid).isFlagged();
        // Asks for the opposite of the current flag, so the check holds whichever state the seed
        // gives.
        send(request(ServiceRequest.UPDATE_FLAG).putExtra("FlagName", "flagged").putExtra("Flagged", !flagged)
                .putIntegerArrayListExtra("GUIDs", new ArrayList<>(Arrays.asList(guid))), Dispatcher.MESSAGES_UPDATED_ACTION);
        assertEquals(!flagged, MessagePool.getMessage(guid).isFlagged());

        // MonthsBackToFetch 3 comes back as a storage limit of 3.
        send(request(ServiceRequest.SETTINGS_STORAGE_LIMIT_UPDATE).putExtra("MonthsBackToFetch", 3), Dispatcher.SETTINGS_CHANGED_ACTION);
        assertEquals(3, UserProfile.settings.storageLimit);

        // The mail-check alarm set at boot reaches the service as CHECK_EMAIL.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        RuntimeEnvironment.getApplication().startService(request(ServiceRequest.BOOT_UP));
        assertTrue(app.runUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null, 5000));
        // The alarm's PendingIntent yields the Intent it was built from.
        Intent alarm = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        new InkySysEventReceiver().onReceive(RuntimeEnvironment.getApplication(), alarm);   // as Android delivers it to the named receiver
        // peekNextStartedService reads the started service without removing it.
        assertEquals(ServiceRequest.CHECK_EMAIL, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getSerializableExtra("CoreRequestType"));
    }
}
