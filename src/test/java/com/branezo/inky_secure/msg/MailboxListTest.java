package com.branezo.inky_secure.msg;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.PopupWindow;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.core.CoreView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The inbox lists the core's messages; pull to refresh checks mail and the new message shows; the sort popup sorts and filters it. */
public class MailboxListTest extends MsgAppTest {
    @Test
    public void inboxListsMessagesAndRefreshes() throws Exception {
        startInInbox();
        assertTrue(app.runUntil(() -> lists("Dinner on Sunday?") && lists("Quarterly report notes") && !lists("Your March statement"), 5000));
        shown(MessageListFragment.class).onRefresh();
        assertTrue(app.runUntil(() -> lists("Photos from the trip"), 5000));

        View sort = ((PopupWindow) ReflectionHelpers.getField(shown(MessageListFragment.class), "sortPopup")).getContentView();
        sort.findViewById(R.id.rb_sort_sender).performClick();
        app.click(R.id.btn_apply_filter);
        assertTrue("by sender", app.runUntil(() -> "author".equals(CoreView.getActiveView().getCriterionKey()), 3000));
        sort.findViewById(R.id.rb_sort_subject).performClick();
        app.click(R.id.btn_apply_filter);
        assertTrue("by subject", app.runUntil(() -> "subject".equals(CoreView.getActiveView().getCriterionKey()), 3000));
        sort.findViewById(R.id.rb_filter_unread).performClick();
        assertTrue("unread only", app.runUntil(() -> lists("Dinner on Sunday?") && !lists("Lunch tomorrow?"), 5000));
    }
}
