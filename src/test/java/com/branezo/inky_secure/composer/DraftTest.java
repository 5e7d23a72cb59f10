/*
 * Covers the three draft options shown when a changed message is left with Back. Keep editing
 * returns to the same composer with its recipients. Save makes the core store subject, recipients
 * and body HTML, then goes to the inbox. Delete, on a draft resumed from the Drafts list, removes
 * it from the core. leaveWith presses Back and taps an option; draft() searches the core's drafts
 * by subject.
 */
package com.branezo.inky_secure.composer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Leaving a changed message: the draft options keep editing, save (the core keeps the draft), and, reopened from Drafts, delete. */
@RunWith(RobolectricTestRunner.class)
public class DraftTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    private void leaveWith(Composer c, int option) {
        // Back on a changed message opens the options page instead of closing; the assertion fails
        // if it is not in front within 3 s.
        c.onBackPressed();
        assertNotNull("changed: the draft options", app.runUntilFront(DraftOptionsPage.class, 3000));
        app.click(option);
    }

    /** The core's saved draft with this subject, or null. */
    private JSONObject draft(String subject) throws Exception {
        // core() waits for the core to go idle, so the drafts read here include the last save. The
        // first subject match is returned.
        for (JSONObject d : ComposerSteps.<Map<String, JSONObject>>core(app, "drafts").values()) {
            if (subject.equals(d.optString("subject"))) return d;
        }
        return null;
    }

    @Test
    public void draftOptionsKeepSaveAndDelete() throws Exception {
        app.startLoggedIn();
        Composer c = ComposerSteps.openComposer(app);
        ComposerSteps.pick(app, c.toTokens.getAutoCompleteTextView(), "jor");
        app.type(R.id.subject_text_field, "Trail kit");

        leaveWith(c, R.id.keep_editing_default);
        // Keep editing must bring back the very same composer instance, with its token intact.
        assertSame(c, app.runUntilFront(Composer.class, 3000));
        assertEquals("[jordan.kim@example.net]", c.toTokens.getTokens().toString());

        leaveWith(c, R.id.save_default);
        // Save asks the editor for its body; the HTML answered here is what the core must store as
        // body_html.
        ComposerSteps.answerEditor(c, "<div>Boots, map</div>", "Boots, map");
        assertNotNull(app.runUntilFront(InboxPage.class, 3000));
        JSONObject saved = draft("Trail kit");
        assertEquals("Trail kit [{\"addrSpec\":\"jordan.kim@example.net\"}] <div>Boots, map</div>",
                saved.getString("subject") + " " + saved.getJSONArray("to_infos") + " " + saved.getString("body_html"));

        // Back from the message list goes to the home page, which holds the Drafts row.
        app.front().onBackPressed();   // from the message list to the home page
        ComposerSteps.homeTap(app, "Drafts");
        ComposerSteps.openMessage(app, "Trail kit");
        app.click(R.id.resume_draft_button);
        // Resuming opens a new composer filled from the stored draft.
        c = ComposerSteps.waitForComposer(app);
        assertEquals("Trail kit", c.subjectField.getText().toString());
        assertEquals("[jordan.kim@example.net]", c.toTokens.getTokens().toString());
        // The subject is changed so that leaving counts as a change and shows the options again.
        // The stored draft still has the old subject, so after delete the search for it must find
        // nothing.
        app.type(R.id.subject_text_field, "Trail kit for Saturday");
        leaveWith(c, R.id.delete_default);
        assertNotNull(app.runUntilFront(InboxPage.class, 3000));
        assertNull("the core dropped the draft", draft("Trail kit"));
    }
}
