/*
 * Checks the Flagged smart mailbox, the Type popup's tokens and the inbox search through the app
 * driver. The list contents are compared after each step: first the mailbox's own selection, then
 * Unified Sent picked from the Type popup, then the token's removal. The search for noodle narrows
 * the list and is emptied and retyped. Finally the action popup saves the search into the inbox
 * mailbox's tokens in UserProfile.
 */
package com.branezo.inky_secure.msg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** A smart mailbox lists what its tokens select (the Type popup sets them, a token's × removes one); a search narrows the list and saves as the mailbox's filter. */
public class SearchTest extends MsgAppTest {
    @Test
    public void smartMailboxSearchAndSavedFilter() throws Exception {
        // The Flagged mailbox must list a flagged message and leave out an unflagged one.
        page = app.startLoggedIn();
        app.tapText("Flagged");
        assertTrue(app.runUntil(() -> lists("Re: Weekend hiking trip") && !lists("Dinner on Sunday?"), 5000));
        page.onBackPressed();
        app.settle(300);

        app.tapText("Inbox");
        assertTrue(app.runUntil(() -> lists("Dinner on Sunday?"), 5000));
        app.click(R.id.btn_filter_type);   // the Type popup shows the picked folder's mail
        // getLatestPopupWindow returns the popup the Type click just opened.
        View types = shadowOf(page.getApplication()).getLatestPopupWindow().getContentView();
        ((ExpandableListView) types.findViewById(R.id.elv_filter_fields)).performItemClick(null, 2, 0);   // Unified Sent
        assertTrue("sent", app.runUntil(() -> lists("Weekend hiking trip") && !lists("Dinner on Sunday?"), 5000));
        // The token is found by its label text; its close button sits in the label's parent.
        View token = find(app.front().getWindow().getDecorView(), "All sent folders");
        ((View) token.getParent()).findViewById(R.id.close).performClick();   // its × removes the token
        assertTrue("token removed", app.runUntil(() -> lists("Dinner on Sunday?"), 5000));
        app.click(R.id.btn_show_search);
        app.type(R.id.et_search, "noodle");
        assertTrue(app.runUntil(() -> !lists("Dinner on Sunday?") && lists("Lunch tomorrow?"), 5000));
        app.type(R.id.et_search, "");   // an emptied box lists all again
        assertTrue("search emptied", app.runUntil(() -> lists("Dinner on Sunday?"), 5000));
        // The search is typed again so that it is what the save below stores.
        app.type(R.id.et_search, "noodle");
        assertTrue(app.runUntil(() -> !lists("Dinner on Sunday?") && lists("Lunch tomorrow?"), 5000));

        app.click(R.id.btn_action_menu);
        PopupWindow actions = ReflectionHelpers.getField(shown(MessageListFragment.class), "actionPopup");
        actions.getContentView().findViewById(R.id.btn_tag_selection).performClick();
        actions.getContentView().findViewById(R.id.btn_save_filter).performClick();
        // The filter counts as saved when the mailbox with id mb-inbox holds a token whose
        // expression is noodle.
        assertTrue("saved filter", app.runUntil(() -> UserProfile.getMailbox("mb-inbox").searchTokens.stream()
                .anyMatch(t -> "noodle".equals(t.expression)), 5000));
    }
}
