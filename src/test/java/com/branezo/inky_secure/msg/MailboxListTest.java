package com.branezo.inky_secure.msg;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The inbox lists the core's messages; pull to refresh checks mail and the new message shows. */
public class MailboxListTest extends MsgAppTest {
    @Test
    public void inboxListsMessagesAndRefreshes() throws Exception {
        startInInbox();
        assertTrue(app.runUntil(() -> lists("Dinner on Sunday?") && lists("Quarterly report notes") && !lists("Your March statement"), 5000));
        shown(MessageListFragment.class).onRefresh();
        assertTrue(app.runUntil(() -> lists("Photos from the trip"), 5000));
    }
}
