/*
 * Opens messages from the inbox and starts reply all, reply and forward through the primary
 * toolbar, each time waiting for the composer to take the core's draft. It checks the recipients
 * each action fills, the subject prefixes, the quoted earlier body, a sent reply in the core's
 * Sent folder, and the attachment a forward carries.
 */
package com.branezo.inky_secure.composer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reply, reply all and forward from an open message: the core's draft fills the composer; a reply goes out. */
@RunWith(RobolectricTestRunner.class)
public class ReplyForwardTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    private Composer fromMessage(String subject, int action) {
        // If the subject is not visible, an open message is in front, so Back returns to the list
        // first.
        if (!ComposerSteps.shown(app, subject)) app.front().onBackPressed();   // from the open message back to the list
        ComposerSteps.openMessage(app, subject);
        InboxPage.getPrimaryToolbar().getMenu().performIdentifierAction(action, 0);
        return ComposerSteps.waitForComposer(app);
    }

    private String recipients(Composer c) {
        // To, cc and bcc are joined; the empty string turns the first + into string concatenation.
        return c.toTokens.getTokens() + "" + c.ccTokens.getTokens() + c.bccTokens.getTokens();
    }

    @Test
    public void replyReplyAllAndForward() throws Exception {
        app.startLoggedIn();
        ComposerSteps.openInbox(app);
        Composer c = fromMessage("Design review", R.id.action_reply_all);
        // Reply all puts the sender in To and the other recipient in cc; bcc stays empty.
        assertEquals("[Priya Nair <priya@example.com>][Sam Lee <sam.lee@example.net>][]", recipients(c));
        assertEquals("Re: Design review", c.subjectField.getText().toString());
        c.onBackPressed();   // nothing changed: no question, the composer closes
        // The editor is answered with the unchanged previousBody, so the composer finds nothing
        // changed and closes to the inbox.
        ComposerSteps.answerEditor(c, c.previousBody, "");
        assertNotNull(app.runUntilFront(InboxPage.class, 3000));

        c = fromMessage("Quarterly report notes", R.id.action_reply);
        assertEquals("[Sam Lee <sam.lee@example.net>][][]", recipients(c));
        assertTrue(c.previousBody, c.previousBody.contains("Sam Lee wrote:</p><blockquote><p>Hi Alex,</p>"));
        ComposerSteps.menu(app, c, R.id.compose_message);
        // The sent body is new text followed by the quoted previousBody; the core's Sent copy must
        // start with the new text.
        ComposerSteps.answerEditor(c, "<div>Figures checked</div>" + c.previousBody, "Figures checked");
        assertNotNull(app.runUntilFront(InboxPage.class, 3000));
        Map<Integer, JSONObject> mail = ComposerSteps.core(app, "messages");
        assertTrue("sent", mail.values().stream().anyMatch(m -> m.optString("subject").equals("Re: Quarterly report notes")
                && m.optString("folder").equals("Sent") && m.optString("html").startsWith("<div>Figures checked</div>")));

        c = fromMessage("Quarterly report notes", R.id.action_forward);
        // Forward fills no recipients but carries the original's attachment.
        assertEquals("[][][]", recipients(c));
        assertEquals("Fwd: Quarterly report notes", c.subjectField.getText().toString());
        assertEquals("report-notes.txt", c.outgoingMessage.getAttachments().get(0).fileName);
    }
}
