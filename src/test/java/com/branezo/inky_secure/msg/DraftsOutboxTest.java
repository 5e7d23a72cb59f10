/*
 * Walks an account's Drafts and Outbox folders through the app driver. A server draft must show
 * its body and open in the Composer with its subject. A second draft is resumed and then deleted,
 * which the test checks in MessagePool's index. An outbox message is sent again and then
 * retracted, which is checked by its key leaving one MessagePool index and appearing in the other.
 */
package com.branezo.inky_secure.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.composer.Composer;

import org.junit.Test;

/** A server draft shows its body and resumes; a saved draft resumes and is deleted; a held outbox message is sent again, then retracted. */
public class DraftsOutboxTest extends MsgAppTest {
    @Test
    public void draftsResumeAndDeleteOutboxSendsAgainAndRetracts() throws Exception {
        page = app.startLoggedIn();
        app.tapText("alex.reed@example.org");
        app.tapText("Drafts");   // the account's drafts folder
        openDraft("Notes for Monday", R.id.resume_draft_button);
        assertTrue(app.runUntil(() -> body().contains("a few points for Monday"), 3000));
        resume("Notes for Monday");
        // Back is pressed at most three times, stopping as soon as Outbox shows, so the folder
        // list is in front before Drafts is tapped again.
        for (int i = 0; i < 3 && !shows("Outbox"); i++) {
            page.onBackPressed();
            app.settle(300);
        }

        app.tapText("Drafts");
        openDraft("Packing list", R.id.resume_draft_button);
        resume("Packing list");
        app.click(R.id.delete_draft_button);
        // Deletion is checked in the map that getIndex(true) returns, not in the list view.
        assertTrue("deleted", app.runUntil(() -> !MessagePool.getIndex(true).containsKey("draft-packing"), 5000));

        backToList();
        page.onBackPressed();
        app.settle(300);
        app.tapText("Outbox");
        // An outbox message's page is ready when its continue button shows, not the resume button.
        openDraft("Invoice question", R.id.continue_draft_button);
        app.click(R.id.continue_draft_button);
        assertTrue("sent again", app.runUntil(() -> !MessagePool.getIndex(false).containsKey("outbox-invoice"), 5000));
        app.click(R.id.retract_draft_button);
        // After the retract, the same key must appear in getIndex(true), having left
        // getIndex(false) when sent again.
        assertTrue("retracted to the drafts", app.runUntil(() -> MessagePool.getIndex(true).containsKey("outbox-invoice"), 5000));
    }

    private void resume(String subject) {
        app.click(R.id.resume_draft_button);
        Composer composer = app.runUntilFront(Composer.class, 5000);
        assertNotNull("resumed", composer);
        assertEquals(subject, ((TextView) composer.findViewById(R.id.subject_text_field)).getText().toString());
        // Closing the composer and waiting for InboxPage brings the draft's page back, so a click
        // that follows lands on its buttons.
        composer.finish();
        app.runUntilFront(InboxPage.class, 3000);
    }

    private void openDraft(String subject, int button) {
        tap(subject);
        // The page counts as open only when the button exists in the front activity and is shown.
        assertTrue(subject + " opens", app.runUntil(() -> app.front().findViewById(button) != null && app.front().findViewById(button).isShown(), 5000));
    }
}
