/*
 * Opens messages in the inbox, fires each header icon and toolbar action, then polls MessagePool
 * for up to three seconds until the message with the expected id shows the change: flag, relevance
 * above 0.5, unread, folder, spam, or a #blocked sender tag. The first four actions all act on one
 * open message, so their order matters, and the move to Sent runs last on it.
 */
package com.branezo.inky_secure.msg;

import static org.junit.Assert.assertTrue;

import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.DialogActivity;

import org.junit.Test;

/** The open message's header icons and toolbar reach the core: flag, relevance, unread, move, archive, delete, spam, block. */
public class ToolbarActionsTest extends MsgAppTest {
    @Test
    public void messageToolbarActionsReachTheCore() throws Exception {
        startInInbox();
        open("Lunch tomorrow?");
        app.click(R.id.msg_header_selector);
        assertTrue("flagged", app.runUntil(() -> MessagePool.getMessage(8).isFlagged(), 3000));
        app.click(R.id.msg_header_read_remark);
        app.runUntilFront(RelevanceSelection.class, 3000);
        app.click(R.id.increase_relevance_button);
        assertTrue("relevance up", app.runUntil(() -> MessagePool.getMessage(8).relevance > 0.5, 3000));
        toolbar(R.id.action_newmsg);
        assertTrue("unread", app.runUntil(() -> MessagePool.getMessage(8).isUnread(), 3000));
        toolbar(R.id.action_move);
        app.runUntilFront(FolderSelectionPage.class, 3000);
        tap("Sent");
        assertTrue("moved", app.runUntil(() -> "Sent".equals(MessagePool.getMessage(8).origin.folder), 3000));

        open("Slides for Thursday");
        toolbar(R.id.action_archive);
        // The archive confirmation may not appear, so this waits one second and confirms only if a
        // dialog came up.
        if (app.runUntilFront(DialogActivity.class, 1000) != null) app.click(R.id.dialog_positive);
        assertTrue("archived", app.runUntil(() -> "Archive".equals(MessagePool.getMessage(10).origin.folder), 3000));
        open("Dinner on Sunday?");
        toolbar(R.id.action_delete);
        assertTrue("deleted", app.runUntil(() -> "Trash".equals(MessagePool.getMessage(6).origin.folder), 3000));
        open("New arrivals this month");
        toolbar(R.id.action_spam);
        assertTrue("spam", app.runUntil(() -> MessagePool.getMessage(5).isSpam(), 3000));
        open("Quarterly report notes");
        // Here action_flag blocks the sender, so the check needs both the spam mark and the
        // #blocked tag.
        toolbar(R.id.action_flag);
        assertTrue("sender blocked", app.runUntil(() -> MessagePool.getMessage(1).isSpam()
                && MessagePool.getMessage(1).senderTagAnnotations.stream().anyMatch(t -> t.text.equals("#blocked")), 3000));
    }

    private void toolbar(int id) {
        // Fires the menu item by id through the primary toolbar's menu rather than by clicking a
        // view, then settles briefly.
        InboxPage.getPrimaryToolbar().getMenu().performIdentifierAction(id, 0);
        app.settle(100);
    }
}
