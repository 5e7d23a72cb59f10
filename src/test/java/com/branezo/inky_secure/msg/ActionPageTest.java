/*
 * Drives the message action page from a swiped inbox row and checks each action through
 * MessagePool: read, flagged, moved to Archive, spam, and a blocked sender. A second test launches
 * the page for a GUID the pool doesn't hold and requires its actions to be listed anyway.
 */
package com.branezo.inky_secure.msg;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.branezo.inky_secure.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The action page (a row's right swipe, "Actions") reaches the core: mark read, flag, move, spam, block. */
public class ActionPageTest extends MsgAppTest {
    @Test
    public void actionPageReachesTheCore() throws Exception {
        startInInbox();
        act("Dinner on Sunday?", "Mark read");
        assertTrue("read", app.runUntil(() -> !MessagePool.getMessage(6).isUnread(), 3000));
        act("Dinner on Sunday?", "Flag");
        assertTrue("flagged", app.runUntil(() -> MessagePool.getMessage(6).isFlagged(), 3000));
        act("Dinner on Sunday?", "Move to folder");
        app.runUntilFront(FolderSelectionPage.class, 3000);
        tap("Archive");
        assertTrue("moved", app.runUntil(() -> "Archive".equals(MessagePool.getMessage(6).origin.folder), 3000));
        act("New arrivals this month", "Report spam");
        assertTrue("spam", app.runUntil(() -> MessagePool.getMessage(5).isSpam(), 3000));
        act("Quarterly report notes", "Block sender");   // never opened
        // Blocking must both mark message 1 as spam and tag its sender "#blocked".
        assertTrue("sender blocked", app.runUntil(() -> MessagePool.getMessage(1).isSpam()
                && MessagePool.getMessage(1).senderTagAnnotations.stream().anyMatch(t -> t.text.equals("#blocked")), 3000));
    }

    @Test
    public void actionPageForAMessageNoLongerPooled() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActionActivity.class);
        // GUID 99 is absent from the pool, so the page must build its list without the message.
        intent.putIntegerArrayListExtra("GUIDs", new ArrayList<>(Arrays.asList(99)));   // not in the pool
        app.launch(MessageActionActivity.class, intent);
        assertTrue(shows("Mark read") && shows("Flag"));
    }

    /**
     * Swipes the subject's row by 300, taps messageReply, waits for the action page, taps the
     * action by its text and settles 200.
     */
    private void act(String subject, String action) {
        swipeAndTap(subject, 300, R.id.messageReply);
        app.runUntilFront(MessageActionActivity.class, 3000);
        app.tapText(action);
        app.settle(200);
    }
}
