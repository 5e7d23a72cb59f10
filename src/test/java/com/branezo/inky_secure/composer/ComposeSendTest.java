/*
 * Runs one long composer scenario with a second account added. Sending with no To recipient is
 * refused. Picking recipients brings the core's suggestions for another recipient and for the
 * account to send from. Cc and bcc are filled by dropdown and by the keyboard's Done, and a typo
 * token is closed. The test then switches From to the account's second address, turns on
 * encryption and signing, invites a recipient who can't decrypt, and attaches a file after a file
 * from the app's own data directory is refused. A send without a subject is held back; with a
 * subject, the outgoing JSON and the core's inbox copy with its attachment are checked.
 */
package com.branezo.inky_secure.composer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.helper.DialogActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A new message, with a second account: recipients from autocomplete and Done, cc/bcc, the core's suggestions (and
 * the account to send from), an alias, encryption (and whom to invite) and signing, a file; what the composer refuses
 * on the way; sent, a copy to an own address arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeSendTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    /**
     * No real picker runs: the test taps attach, then delivers the result itself under request
     * code 0 with the file's file URI. The 500 ms settle lets the page take the file.
     */
    private void pickFile(File f) {   // the file picker's answer
        AttachmentList page = (AttachmentList) app.front();
        app.click(R.id.attach_button);
        page.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        app.settle(500);
    }

    @Test
    public void composeAndSendArrivesInInbox() throws Exception {
        // startLoggedIn returns the inbox, which the add-account steps start from; afterwards the
        // first account is acct-1.
        ComposerSteps.addAccount(app, app.startLoggedIn());
        Composer c = ComposerSteps.openComposer(app);
        ComposerSteps.menu(app, c, R.id.compose_message);
        // With no To recipient the send is refused with a toast and nothing leaves.
        assertEquals("no To recipient: refused", c.getString(R.string.no_suggestions), ShadowToast.getTextOfLatestToast());

        // The second account is whichever account is not acct-1; get() throws if adding it failed.
        FolderManager second = UserProfile.getAccounts().values().stream().filter(f -> !f.accountName.equals("acct-1")).findFirst().get();
        c.accountRows.get(second).findViewById(R.id.acct_row_container).performClick();   // from the second account
        // Picking the first suggestion fills To. The core answers with a suggested extra recipient
        // and, from that recipient's past mail, a Send from row.
        ComposerSteps.pick(app, c.toTokens.getAutoCompleteTextView(), "sam");
        assertTrue("who writes with Sam", app.runUntil(() -> ComposerSteps.shown(app, "Add Priya Nair (priya@example.com)?"), 5000));
        assertTrue("Sam's mail went from the first account", app.runUntil(() -> ComposerSteps.shown(app, "Send from"), 5000));
        // Tapping the row switches the message to acct-1, shows the suggested address rather than
        // its alias as From, and removes the row.
        app.tapText("Send from");
        assertEquals("acct-1", c.outgoingMessage.accountUid);
        assertEquals("the suggested address, not its alias", "Alex Reed (alex.reed@example.org)", c.fromAccountLabel.getText().toString());
        assertFalse("the row goes away", ComposerSteps.shown(app, "Send from"));
        app.click(R.id.cc_bcc_toggle);
        ComposerSteps.pick(app, c.ccTokens.getAutoCompleteTextView(), "pri");
        // Two bcc addresses are each committed with IME Done, a swapped-letter domain first and
        // then the right one; the settle after each lets its token appear.
        for (String typed : new String[] {"alex@exmaple.org", "alex@example.org"}) {
            c.bccTokens.getAutoCompleteTextView().setText(typed);
            c.bccTokens.getAutoCompleteTextView().onEditorAction(EditorInfo.IME_ACTION_DONE);
            app.settle(100);
        }
        // An address never seen before draws an add-to-contacts prompt.
        assertTrue("a first-time address", app.runUntil(() -> ComposerSteps.shown(app, "Add alex@exmaple.org to contacts?"), 5000));
        // Tokens are found by their address tag; closing the typo leaves one bcc token.
        c.bccTokens.findViewWithTag("alex@exmaple.org").findViewById(R.id.close).performClick();   // the typo's close
        // The lists are joined in the order to, cc, bcc. The empty string turns the first + into
        // string concatenation.
        assertEquals("[sam.lee@example.net][priya@example.com][alex@example.org]",
                c.toTokens.getTokens() + "" + c.ccTokens.getTokens() + c.bccTokens.getTokens());

        // Child 1 of the From row is the account's second address; the JSON check below expects
        // alias 1.
        View aliasRow = ((ViewGroup) c.findViewById(R.id.from_account_row)).getChildAt(1);
        aliasRow.findViewById(R.id.acct_row_container).performClick();
        assertEquals("Alex Reed (alex@example.org)", c.fromAccountLabel.getText().toString());
        // Turning encryption on shows a toast, and the core reports which recipients can't receive
        // encrypted mail.
        app.click(R.id.encryption_toggle_icon);
        assertEquals(c.getString(R.string.message_to_encrypt), ShadowToast.getTextOfLatestToast());
        assertTrue("Sam can't get encrypted mail", app.runUntil(() -> ComposerSteps.shown(app, "sam.lee@example.net can't receive encrypted mail. Invite them?"), 5000));
        // After a tap, the first invite suggestion's button turns into a disabled Preview, and the
        // core records the invited address.
        Button invite = c.inviteSuggestionContainer.getChildAt(0).findViewById(R.id.tokenscroll_button);
        invite.performClick();
        assertEquals("Preview false", invite.getText() + " " + invite.isEnabled());
        assertEquals("the core invited Sam", "[sam.lee@example.net]", ComposerSteps.core(app, "invited").toString());
        // With encryption on, a signing suggestion appears; accepting it makes sign true in the
        // JSON below.
        assertEquals(View.VISIBLE, c.findViewById(R.id.signing_suggestion).getVisibility());
        app.click(R.id.sign_suggest_accept);

        app.click(R.id.attachment_icon);
        assertNotNull(app.runUntilFront(AttachmentList.class, 3000));
        // A file inside the app's data directory is refused with a dialog, which the positive
        // button dismisses.
        File inside = new File(c.getApplicationInfo().dataDir, "secret.txt");
        Files.write(inside.toPath(), "app data".getBytes());
        pickFile(inside);
        assertNotNull("a file of the app's own is refused", app.runUntilFront(DialogActivity.class, 3000));
        app.click(R.id.dialog_positive);
        // A file in a new temporary directory is accepted, so the list holds one attachment.
        File notes = new File(Files.createTempDirectory("picked").toFile(), "notes.txt");
        Files.write(notes.toPath(), "ridge trail, 7am".getBytes());
        pickFile(notes);
        AttachmentList list = app.runUntilFront(AttachmentList.class, 3000);
        assertTrue(app.runUntil(() -> list.attachmentAdapter.getCount() == 1, 5000));
        // Cancel returns to the composer; the attachment stays on the message, as the inbox copy
        // below shows.
        app.click(R.id.cancel_button);
        assertNotNull(app.runUntilFront(Composer.class, 3000));

        // First send with no subject: the editor is answered by hand, and the dialog's negative
        // button keeps the message open with the subject field shown.
        ComposerSteps.menu(app, c, R.id.compose_message);
        ComposerSteps.answerEditor(c, "<div>Shall we go on Saturday?</div>", "Shall we go on Saturday?");
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue("no subject: asked, and not sent", c.findViewById(R.id.subject_text_field).isShown());
        app.type(R.id.subject_text_field, "Ridge trail");
        // Second send with a subject; the body is requested again, so the editor is answered
        // again.
        ComposerSteps.menu(app, c, R.id.compose_message);
        ComposerSteps.answerEditor(c, "<div>Shall we go on Saturday?</div>", "Shall we go on Saturday?");

        // Account, alias, encrypt and sign are joined into one string so a single compare checks
        // all four.
        JSONObject sent = c.outgoingMessage.toJson();
        assertEquals("acct-1 1 true true", sent.getString("account_uid") + " " + sent.getInt("alias") + " " + sent.getBoolean("encrypt") + " " + sent.getBoolean("sign"));
        assertNotNull(app.runUntilFront(InboxPage.class, 5000));
        // The bcc to an own address lands a copy in INBOX. It is found in the core's message map
        // by subject and folder, and its first attachment's base64 data must decode to the picked
        // file's text.
        assertTrue("the copy to alex@example.org arrives in the inbox", app.runUntil(() -> ComposerSteps.shown(app, "Ridge trail"), 10000));
        Map<Integer, JSONObject> mail = ComposerSteps.core(app, "messages");
        JSONObject copy = mail.values().stream().filter(m -> m.optString("subject").equals("Ridge trail") && m.optString("folder").equals("INBOX")).findFirst().get();
        assertEquals("with the file", "ridge trail, 7am", new String(Base64.getDecoder().decode(copy.getJSONArray("attachments").getJSONObject(0).getString("data"))));

        // Mail to a new address from the second account gives that address a history, which the
        // next composer's Send from suggestion follows.
        Composer toLee = ComposerSteps.openComposer(app);   // Lee gets mail from the second account
        toLee.accountRows.get(second).findViewById(R.id.acct_row_container).performClick();
        toLee.toTokens.getAutoCompleteTextView().setText("lee.park@trail.example");
        toLee.toTokens.getAutoCompleteTextView().onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.type(R.id.subject_text_field, "Maps");
        ComposerSteps.menu(app, toLee, R.id.compose_message);
        ComposerSteps.answerEditor(toLee, "<div>Maps</div>", "Maps");
        assertNotNull(app.runUntilFront(InboxPage.class, 5000));
        Composer next = ComposerSteps.openComposer(app);
        next.toTokens.getAutoCompleteTextView().setText("lee.park@trail.example");
        next.toTokens.getAutoCompleteTextView().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue("Lee's mail went from the second account", app.runUntil(() -> ComposerSteps.shown(app, "Send from"), 5000));
        // The second account is picked by hand. A cc recipient whose past mail went from the first
        // account still brings a row for it, and tapping that row switches the message to acct-1.
        next.accountRows.get(second).findViewById(R.id.acct_row_container).performClick();   // picked by hand
        app.click(R.id.cc_bcc_toggle);
        ComposerSteps.pick(app, next.ccTokens.getAutoCompleteTextView(), "sam");
        assertTrue("Sam's mail went from the first account", app.runUntil(() -> ComposerSteps.shown(app, "Alex Reed (alex.reed@example.org)"), 5000));
        app.tapText("Send from");
        assertEquals("the row's account", "acct-1", next.outgoingMessage.accountUid);
    }
}
