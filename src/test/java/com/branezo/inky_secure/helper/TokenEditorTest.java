/*
 * Opens the "Dinner on Sunday?" message from the inbox, goes to its tag editor and checks the tag
 * round trip. Typing "#ne" must bring two suggestions. Picking the second writes the tag to
 * message 6 in the core and adds a token, and the token's close button empties the token list.
 */
package com.branezo.inky_secure.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.settings.Steps;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/** A message's tag editor: the typed text suggests the core's tags, a picked tag becomes a token and a tag of the message, its close removes it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")   // the message list shows the row tapped
public class TokenEditorTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    @Test
    public void tagSuggestedAddedAndRemoved() throws Exception {
        InboxPage inbox = app.startLoggedIn();
        app.tapText("Inbox");
        assertTrue(app.runUntil(() -> Steps.shown(app, "Dinner on Sunday?") != null, 5000));
        Steps.touch(app, "Dinner on Sunday?");
        // The reply arrow exists only once the message is open, so it is waited for before the
        // click that shows the token scroller.
        assertTrue(app.runUntil(() -> inbox.findViewById(R.id.msg_reply_arrow) != null, 5000));
        app.click(R.id.msg_reply_arrow);
        TokenScrollView tokens = (TokenScrollView) inbox.findViewById(R.id.msg_upper_token_scroller);
        assertEquals(View.VISIBLE, tokens.getVisibility());

        AutoCompleteTextView input = tokens.getAutoCompleteTextView();
        input.requestFocus();
        input.setText("#ne");
        ListAdapter suggestions = input.getAdapter();
        // Suggestions arrive asynchronously, so the adapter count is polled until both are
        // present.
        assertTrue(app.runUntil(() -> suggestions.getCount() == 2, 5000));
        assertEquals("#newsletter", suggestions.getItem(1).toString());
        // The drop-down is shown before the listener is called, as when a user taps a suggestion.
        input.showDropDown();
        input.getOnItemClickListener().onItemClick(null, null, 1, 1);   // the picked suggestion
        Map<Integer, JSONObject> messages = Steps.core(app, "box", "messages");
        // The core stores the tag without its "#": the token reads "#newsletter", the message's
        // tags ["newsletter"].
        assertEquals("[\"newsletter\"]", messages.get(6).getJSONArray("tags").toString());
        assertTrue(app.runUntil(() -> tokens.getTokens().contains("#newsletter"), 3000));

        ((View) Steps.shown(app, "#newsletter").getParent()).findViewById(R.id.close).performClick();
        // Clicking the close next to the token's text empties the token list at once, with no
        // wait.
        assertEquals("[]", tokens.getTokens().toString());
    }
}
