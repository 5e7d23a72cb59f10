/*
 * Feeds core replies straight into the dispatcher's NativeInterface and checks what the app does
 * with them: pool updates, broadcasts, the security prompt and a bounced draft. Broadcasts are
 * caught by a LocalBroadcastManager receiver into heard, in delivery order. The main looper is
 * idled for fixed times so delayed deliveries can run: with no page in front the broadcasts are
 * held, and they arrive once LoginPage starts.
 */
package com.branezo.inky_secure.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.LoginPage;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.composer.OutgoingMessage;
import com.branezo.inky_secure.msg.MessagePool;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Core replies fed in through NativeInterface reach their handlers, whose broadcasts wait for a page in front. */
@RunWith(RobolectricTestRunner.class)
public class CoreRepliesTest {
    /**
     * Filled in delivery order; the first test relies on that order.
     */
    private final List<Intent> heard = new ArrayList<>();

    @Test
    public void repliesOnALooperThreadAreHandledAndDeliveredOnceAPageIsInFront() {
        IntentFilter filter = new IntentFilter(Dispatcher.MESSAGES_UPDATED_ACTION);
        filter.addAction(Dispatcher.NEW_MAIL_UPDATED_ACTION);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);

        // The test thread has a Looper already, as the core service's worker thread has: every reply must still be handled.
        NativeInterface core = InkyInterfaceService.dispatcher.nativeInterface;
        // Handled at once on this thread: the pool has the subject without any idling.
        core.jniCallbackCoreResponse("Messages", "{\"message\":[{\"mid\":7,\"sender\":\"Ann\",\"headers\":{\"subject\":\"Lunch\"}}]}");
        core.jniCallbackCoreResponse("UIMailboxes", "{\"statuses\":[]}");
        assertEquals("Lunch", MessagePool.getMessage(7).subject);

        // With no activity started, three seconds of idling deliver nothing; the same broadcasts
        // arrive below, so they were held, not dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue("no page in front: the broadcasts wait", heard.isEmpty());

        // Creating, starting and resuming LoginPage puts a page in front.
        Robolectric.buildActivity(LoginPage.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // One broadcast per reply, in the order sent; the first carries mid 7 as UpdatedGUIDs.
        assertEquals(2, heard.size());
        assertEquals(Dispatcher.MESSAGES_UPDATED_ACTION, heard.get(0).getAction());
        assertEquals(Arrays.asList(7), heard.get(0).getIntegerArrayListExtra("UpdatedGUIDs"));
        assertEquals(Dispatcher.NEW_MAIL_UPDATED_ACTION, heard.get(1).getAction());
    }

    @Test
    public void theFirstSettingsRaiseTheSecurityPromptForTheLoggedInUser() {
        // The core service is created before the replies arrive.
        Robolectric.buildService(InkyCoreService.class).create();
        NativeInterface core = InkyInterfaceService.dispatcher.nativeInterface;
        String settings = "{\"accounts\":[],\"mailboxes\":[],\"general\":{\"message_display\":{},\"reply\":{\"oneclick\":"
                + "[{\"name\":\"Thanks\",\"html\":\"<p>Thanks!</p>\"}]}},\"device\":{\"have_security_question\":false,\"trusted\":false}}";
        // The login names the user alex; the settings that follow, with have_security_question
        // false, raise the prompt for that user.
        core.jniCallbackCoreResponse("Login", "{\"result\":\"OK\",\"userid\":\"alex\",\"remote\":false}");
        core.jniCallbackCoreResponse("Settings", settings);
        assertTrue(Dispatcher.getSecurityPromptNeeded());
        assertEquals("the security question page is opened for this user", "alex", Dispatcher.getPendingPrompt());
        // The one-click reply's html becomes the key of the first folderList entry.
        assertEquals("<p>Thanks!</p>", UserProfile.folderList.get(0).key);

        // Once the prompt is cleared, the same settings again leave it off: only the first
        // settings after the login ask.
        Dispatcher.clearSecurityPrompt();
        core.jniCallbackCoreResponse("Settings", settings);
        assertFalse("later settings don't ask again", Dispatcher.getSecurityPromptNeeded());
    }

    @Test
    public void aBouncedDraftCarriesItsBounceTextToTheComposer() {
        // A NewDraft reply is queued at the tail of the retry queue, which peekLast reads below.
        InkyInterfaceService.dispatcher.nativeInterface.jniCallbackCoreResponse("NewDraft", "{\"message\":{\"uuid\":\"d1\",\"other_headers\":[],"
                + "\"bounced\":true,\"bounce_message\":\"Mailbox full\",\"bounce_description\":\"The server refused it\"}}");
        OutgoingMessage draft = MessagePool.getRetryQueue().peekLast();
        assertTrue(draft.bounced);
        assertEquals("Mailbox full", draft.bounceMessage);
        assertEquals("The server refused it", draft.bounceDescription);
    }
}
