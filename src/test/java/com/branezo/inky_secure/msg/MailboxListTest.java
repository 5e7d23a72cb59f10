package com.branezo.inky_secure.msg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.core.CoreView;
import com.branezo.inky_secure.helper.DialogActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The inbox lists the core's messages; pull to refresh checks mail and the new message shows; the sort popup sorts and filters it (a filter shows in the search field); Discard on "Save changes?" lets Back leave the list. */
public class MailboxListTest extends MsgAppTest {
    @Test
    public void inboxListsMessagesAndRefreshes() throws Exception {
        startInInbox();
        assertTrue(app.runUntil(() -> lists("Dinner on Sunday?") && lists("Quarterly report notes") && !lists("Your March statement"), 5000));
        shown(MessageListFragment.class).onRefresh();
        assertTrue(app.runUntil(() -> lists("Photos from the trip"), 5000));

        PopupWindow sortPopup = ReflectionHelpers.getField(shown(MessageListFragment.class), "sortPopup");
        View sort = sortPopup.getContentView();
        sort.findViewById(R.id.rb_sort_sender).performClick();
        app.click(R.id.btn_apply_filter);
        assertTrue("by sender", app.runUntil(() -> "author".equals(CoreView.getActiveView().getCriterionKey()), 3000));
        sort.findViewById(R.id.rb_sort_subject).performClick();
        app.click(R.id.btn_apply_filter);
        assertTrue("by subject", app.runUntil(() -> "subject".equals(CoreView.getActiveView().getCriterionKey()), 3000));
        app.click(R.id.btn_sort_list);
        sort.findViewById(R.id.rb_filter_unread).performClick();
        assertTrue("unread only", app.runUntil(() -> lists("Dinner on Sunday?") && !lists("Lunch tomorrow?"), 5000));
        TextView search = app.front().findViewById(R.id.et_search);
        assertTrue("the filter shows in the search field", search.isShown() && "is:unread".equals(search.getText().toString())
                && app.front().findViewById(R.id.btn_clear_search).isShown());
        assertFalse("the sort popup closes", sortPopup.isShowing());
        app.click(R.id.btn_clear_search);
        assertTrue("clearing it lists all", app.runUntil(() -> lists("Lunch tomorrow?"), 5000));

        page.onBackPressed();   // closes the search bar
        page.onBackPressed();   // the sort by subject is a change: Save changes?
        assertNotNull(app.runUntilFront(DialogActivity.class, 5000));
        app.click(R.id.dialog_negative);   // Discard
        page.onBackPressed();
        assertTrue("Back leaves the list", app.runUntil(() -> !(app.front() instanceof DialogActivity) && shown(MessageListFragment.class) == null, 5000));
    }
}
