package com.branezo.inky_secure.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.branezo.inky_secure.Constants;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.ServiceRequest;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** New mail while no page is in front: the notification the core's replies build, and what its actions send. */
@RunWith(RobolectricTestRunner.class)
public class NewMailNotificationTest {
    private static String message(int mid, String sender, String subject) {
        return "{\"mid\":" + mid + ",\"sender\":\"" + sender + "\",\"headers\":{\"subject\":\"" + subject + "\",\"to\":[]},"
                + "\"html\":\"<p>See you at noon</p>\",\"origin\":{\"protocol\":\"IMAP\",\"account_uid\":\"acct-1\",\"folder\":\"INBOX\"}}";
    }

    @Test
    public void newMailNotifiesAndItsActionsReachTheService() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(InkyCoreService.class).create();   // the core's side of the app, as when the core runs
        NativeInterface core = InkyInterfaceService.dispatcher.nativeInterface;
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // One new message: its Messages reply (with parts) gives a notification with its text and the delete and reply actions.
        core.jniCallbackCoreResponse("NewMail", "{\"messages\":[{\"mid\":7}]}");
        core.jniCallbackCoreResponse("Messages", "{\"parts\":true,\"message\":[" + message(7, "Ann Lee", "Lunch") + "]}");
        Notification one = shadowOf(manager).getNotification(1);
        assertEquals("Ann Lee", one.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lunch\nSee you at noon", one.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(2, one.actions.length);

        // Its quick reply (on the watch) sends the spoken text as a reply to that message.
        Intent quick = shadowOf(new NotificationCompat.WearableExtender(one).getActions().get(0).getActionIntent()).getSavedIntent();
        Bundle spoken = new Bundle();
        spoken.putCharSequence(Constants.voiceReplyResultKey, "On my way");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(Constants.voiceReplyResultKey).build()}, quick, spoken);
        new Dispatcher().onReceive(app, quick);
        Intent reply = shadowOf(app).getNextStartedService();
        while (reply.getSerializableExtra("CoreRequestType") != ServiceRequest.REPLY_FORWARD) reply = shadowOf(app).getNextStartedService();
        assertEquals(7, reply.getIntExtra("GUID", 0));
        assertEquals("On my way", reply.getStringExtra("QuickReplyText"));

        // Delete: the message goes to the service's DELETE_MESSAGE and the notification goes away.
        new Dispatcher().onReceive(app, shadowOf(one.actions[0].actionIntent).getSavedIntent());
        Intent delete = shadowOf(app).getNextStartedService();
        assertEquals(ServiceRequest.DELETE_MESSAGE, delete.getSerializableExtra("CoreRequestType"));
        assertEquals(Arrays.asList(7), delete.getIntegerArrayListExtra("GUIDs"));
        assertNull(shadowOf(manager).getNotification(1));

        // Two new messages: one summary, newest first, that opens the inbox with both.
        core.jniCallbackCoreResponse("NewMail", "{\"messages\":[{\"mid\":8},{\"mid\":9}]}");
        core.jniCallbackCoreResponse("Messages", "{\"message\":[" + message(8, "Bo", "First") + "," + message(9, "Cy", "Second") + "]}");
        Notification two = shadowOf(manager).getNotification(1);
        assertTrue(two.extras.getString(Notification.EXTRA_TITLE).startsWith("2 "));
        assertEquals(Arrays.asList("Cy - Second", "Bo - First"), Arrays.asList(two.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        Intent open = shadowOf(two.contentIntent).getSavedIntent();
        assertEquals(Constants.notificationOpenAction, open.getAction());
        assertEquals(Arrays.asList(9, 8), open.getIntegerArrayListExtra("GUIDs"));
    }
}
