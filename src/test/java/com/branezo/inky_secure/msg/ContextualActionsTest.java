/*
 * Drives the inbox's contextual action mode with MsgAppTest's finger steps and checks in
 * MessagePool that each chosen item changed the selected messages. A long press on a row starts
 * the selection and a tap adds a second row. The helpers reach the menu through the list
 * fragment's private actionMode field: title and menuShows read it, pick performs an item and then
 * a choice in its submenu, and act performs one item and confirms a dialog if one comes up.
 */
package com.branezo.inky_secure.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.view.ActionMode;
import android.view.Menu;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.DialogActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** A long press opens the contextual menu; its items reach the core for the selected rows. */
public class ContextualActionsTest extends MsgAppTest {
    @Test
    public void contextualMenuReachesTheCore() throws Exception {
        startInInbox();
        // Holding 700 ms with no horizontal move makes touch a long press; the tap after it adds a
        // second row to the selection.
        touch("Dinner on Sunday?", 0, 700);
        tap("Lunch tomorrow?");   // one unread, one read: Mark as unread opens Mark read and Mark unread
        pick(R.id.action_mark_as_unread, R.id.action_mark_as_seen);
        // The ids follow the rows picked: message 6 is Dinner on Sunday? and message 8 is Lunch
        // tomorrow?.
        assertTrue("both read", app.runUntil(() -> !MessagePool.getMessage(6).isUnread() && !MessagePool.getMessage(8).isUnread(), 3000));
        touch("Re: Weekend hiking trip", 0, 700);
        tap("Dinner on Sunday?");   // one flagged, one not
        pick(R.id.action_flag_message, R.id.action_unflag_selection);
        assertTrue("both unflagged", app.runUntil(() -> !MessagePool.getMessage(4).isFlagged() && !MessagePool.getMessage(6).isFlagged(), 3000));
        touch("Lunch tomorrow?", 0, 700);
        tap("Slides for Thursday");
        // With two read rows selected, the item with id action_mark_as_read must carry the title
        // Mark as unread.
        assertEquals("two read rows", "Mark as unread", title(R.id.action_mark_as_read));
        act(R.id.action_remove_flag);
        // Both must end flagged, including message 8, which the previous step unflagged.
        assertTrue("both flagged", app.runUntil(() -> MessagePool.getMessage(8).isFlagged() && MessagePool.getMessage(10).isFlagged(), 3000));
        touch("Lunch tomorrow?", 0, 700);
        // With a single row the test expects action_mark_single_as_read in place of the two-row
        // submenu item.
        assertEquals("one read row", "Mark as unread", title(R.id.action_mark_single_as_read));
        assertFalse("no Mark read / Mark unread for one row", menuShows(R.id.action_mark_as_seen));
        act(R.id.action_mark_single_as_read);
        assertTrue("unread", app.runUntil(() -> MessagePool.getMessage(8).isUnread(), 3000));
        touch("Lunch tomorrow?", 0, 700);
        act(R.id.action_relevance);   // the menu stays open for more
        assertTrue("promoted", app.runUntil(() -> MessagePool.getMessage(8).relevance > 0.5, 3000));
        // No new long press here: the delete goes to message 8 through the menu the relevance
        // action left open.
        act(R.id.action_delete_message);
        assertTrue("deleted", app.runUntil(() -> "Trash".equals(MessagePool.getMessage(8).origin.folder), 3000));
        touch("Slides for Thursday", 0, 700);
        act(R.id.action_mark_selection_read);
        assertTrue("archived", app.runUntil(() -> "Archive".equals(MessagePool.getMessage(10).origin.folder), 3000));
        touch("New arrivals this month", 0, 700);
        act(R.id.action_report_spam);
        assertTrue("spam", app.runUntil(() -> MessagePool.getMessage(5).isSpam(), 3000));
        touch("Quarterly report notes", 0, 700);
        act(R.id.action_block_sender);
        assertTrue("blocked as spam", app.runUntil(() -> MessagePool.getMessage(1).isSpam(), 3000));
    }

    private String title(int item) {
        ActionMode mode = ReflectionHelpers.getField(shown(MessageListFragment.class), "actionMode");
        return mode.getMenu().findItem(item).getTitle().toString();
    }

    /** Whether the contextual menu itself (not a submenu) shows this item. */
    private boolean menuShows(int item) {
        // An item that is present but hidden counts as not shown.
        Menu menu = ((ActionMode) ReflectionHelpers.getField(shown(MessageListFragment.class), "actionMode")).getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getItemId() == item && menu.getItem(i).isVisible()) return true;
        return false;
    }

    /** Taps the shown item, then the choice in the submenu it opens. */
    private void pick(int item, int choice) {
        assertTrue(menuShows(item));
        // The mode is fetched before the item acts, and the submenu is then looked up on that same
        // menu.
        ActionMode mode = ReflectionHelpers.getField(shown(MessageListFragment.class), "actionMode");
        act(item);
        assertNotNull("a submenu", mode.getMenu().findItem(item).getSubMenu());
        mode.getMenu().findItem(item).getSubMenu().performIdentifierAction(choice, 0);
        app.settle(200);
    }

    private void act(int item) {
        ActionMode mode = ReflectionHelpers.getField(shown(MessageListFragment.class), "actionMode");
        if (mode == null) throw new AssertionError("no contextual menu");
        mode.getMenu().performIdentifierAction(item, 0);
        app.settle(200);
        // Items that ask for confirmation bring a DialogActivity to the front; its positive button
        // lets the action go ahead.
        if (app.front() instanceof DialogActivity) app.click(R.id.dialog_positive);
    }
}
