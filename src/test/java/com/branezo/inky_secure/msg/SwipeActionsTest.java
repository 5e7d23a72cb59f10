/*
 * Swipes inbox rows left with a negative dx and right with a positive one, taps a button the swipe
 * reveals, and checks the change in MessagePool. The changes checked are flag, archive, delete
 * and, through the RelevanceSelection page, a lower relevance.
 */
package com.branezo.inky_secure.msg;

import static org.junit.Assert.assertTrue;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.DialogActivity;

import org.junit.Test;

/** A swiped row's buttons reach the core: flag, archive and delete on the left swipe, relevance on the right. */
public class SwipeActionsTest extends MsgAppTest {
    @Test
    public void swipeButtonsReachTheCore() throws Exception {
        startInInbox();
        // A negative dx makes touch start at 80% of the width and end 300 px to the left.
        swipeAndTap("Lunch tomorrow?", -300, R.id.flagContainer);
        assertTrue("flagged", app.runUntil(() -> MessagePool.getMessage(8).isFlagged(), 3000));
        swipeAndTap("Slides for Thursday", -300, R.id.messageExpandCount);
        // The archive may ask for confirmation; the test waits up to 1000 for a dialog and
        // confirms only if one shows.
        if (app.runUntilFront(DialogActivity.class, 1000) != null) app.click(R.id.dialog_positive);
        assertTrue("archived", app.runUntil(() -> "Archive".equals(MessagePool.getMessage(10).origin.folder), 3000));
        swipeAndTap("Dinner on Sunday?", -300, R.id.messageCollapseCount);
        assertTrue("deleted", app.runUntil(() -> "Trash".equals(MessagePool.getMessage(6).origin.folder), 3000));
        // A positive dx swipes right; the button tapped there opens RelevanceSelection.
        swipeAndTap("New arrivals this month", 300, R.id.messageMore);
        app.runUntilFront(RelevanceSelection.class, 3000);
        app.click(R.id.decrease_relevance_button);
        assertTrue("relevance down", app.runUntil(() -> MessagePool.getMessage(5).relevance < 0.2, 3000));
    }
}
