/*
 * Adds the tag #trip to a message through its tag panel. It types into the panel's autocomplete
 * field, waits for the suggestion and clicks it through the listener. It then searches for #trip
 * from the inbox and expects the list to hold that message and not an untagged one.
 */
package com.branezo.inky_secure.msg;

import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;

import com.branezo.inky_secure.R;

import org.junit.Test;

/** A tag picked in the message's tag panel reaches the core: a search for the tag then finds the message. */
public class TagsTest extends MsgAppTest {
    @Test
    public void tagReachesTheCore() throws Exception {
        startInInbox();
        open("Lunch tomorrow?");
        // After this click, the fragment's tokenView is used as the tag input.
        app.click(R.id.msg_reply_arrow);
        MessageFragment message = shown(MessageFragment.class);
        AutoCompleteTextView input = message.tokenView.getAutoCompleteTextView();
        input.setText("trip");
        assertTrue("suggestions", app.runUntil(() -> index(message, "#trip") >= 0, 5000));
        // The suggestion is clicked by calling the field's listener with its adapter index; the
        // parent and view are null.
        input.getOnItemClickListener().onItemClick(null, null, index(message, "#trip"), 0);
        assertTrue(app.runUntil(() -> message.tokenView.getTokens().contains("#trip"), 3000));
        // quiet lets the core take the tag in before the search runs.
        quiet();

        backToList();
        app.click(R.id.btn_show_search);
        app.type(R.id.et_search, "#trip");
        assertTrue(app.runUntil(() -> lists("Lunch tomorrow?") && !lists("Dinner on Sunday?"), 5000));
    }

    /**
     * Finds the adapter position whose item text equals the tag, or -1 while suggestions have not
     * arrived.
     */
    private static int index(MessageFragment message, String tag) {
        for (int i = 0; i < message.tokenAdapter.getCount(); i++)
            if (tag.equals(message.tokenAdapter.getItem(i).getAccount().text)) return i;
        return -1;
    }
}
