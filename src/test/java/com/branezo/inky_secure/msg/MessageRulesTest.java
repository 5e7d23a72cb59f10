/*
 * Checks MessagePool's rules without the UI, on a bare Application. The message helper builds core
 * message JSON, and MessagePool.updateMessage stores it; the first test reads the Message fields
 * and how a later update changes them. The second test registers two FolderManager accounts in
 * UserProfile, then checks what archiveMessages returns and the service intents it starts, read in
 * start order from Robolectric's shadow.
 */
package com.branezo.inky_secure.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Rules under the mail jobs: how a core message is read, and which messages an archive sends. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private JSONObject message(int mid, String account, int flags) throws Exception {
        // Both contexts are set inside the helper, and the helper runs as an argument expression,
        // so they are in place before updateMessage runs.
        Message.setAppContext(app);
        MessagePool.setContext(app);
        // org.json's tokenizer accepts single-quoted names and strings, so the JSON text needs no
        // escaped double quotes.
        return new JSONObject("{'mid':" + mid + ",'flags_raw':" + flags + ",'headers':{'subject':'Notes','from':[{'friendlyName':'Sam',"
                + "'address':'sam@example.net'}]},'origin':{'protocol':'IMAP','account_uid':'" + account + "','folder':'INBOX'}}");
    }

    @Test
    public void messageIsReadFromTheCore() throws Exception {
        MessagePool.updateMessage(1, message(1, "acct", 4).put("has_attachment", true).put("tags", new org.json.JSONArray("[{'name':'work'}]"))
                .put("html", "<style>.sanitized-message-7f3a p {color:red}</style><p>Hi</p>").put("attachments", new org.json.JSONArray(
                        "[{'filename':'a.txt','part_number':3,'size':10,'mime_type':'text','mime_subtype':'plain','cached':true}]")), true, true, false);
        Message m = MessagePool.getMessage(1);
        assertTrue(m.isFlagged() && m.isUnread() && m.hasAttachment() && !m.isDeleted());
        // A tag named work is stored with a leading #.
        assertEquals(Arrays.asList("#work"), m.tags);
        assertEquals("sam@example.net", m.fromAddresses.get(0).address);
        // The stored body has the class selector removed before p; endsWith leaves room for
        // whatever the store puts in front.
        assertTrue(m.htmlBody.endsWith("<style> p {color:red}</style><p>Hi</p>"));
        assertEquals(3, m.getAttachments().get("a.txt").status);
        assertEquals(AttachmentState.READY_TO_VIEW, m.getAttachments().get("a.txt").adapter);

        // A list update (no parts) keeps the addresses and replaces tags and flags; an unknown message is not made from one.
        MessagePool.updateMessage(1, message(1, "acct", 2), false, false, false);
        // m was fetched before this update, so the assertion proves updateMessage changed that
        // same Message in place.
        assertTrue(m.tags.isEmpty() && !m.isUnread() && !m.isFlagged() && m.fromAddresses.size() == 1);
        // With the second argument false, message 2 is created with no from addresses even though
        // its JSON carries one.
        MessagePool.updateMessage(2, message(2, "acct", 0), true, false, false);
        assertTrue(MessagePool.getMessage(2).fromAddresses.isEmpty());
        MessagePool.updateMessage(9, message(9, "acct", 0), false, false, false);
        // An update with the first argument false does not create message 9, which was never
        // stored.
        assertNull(MessagePool.getMessage(9));
    }

    @Test
    public void archiveSendsWritableMessagesAndSkipsReadOnlyOnes() throws Exception {
        // The only difference between the two accounts is primaryIdentity.isVisible, set on rw
        // alone; the test expects messages of ro to be treated as read-only.
        FolderManager writable = new FolderManager(null, "rw");
        writable.primaryIdentity.isVisible = true;
        UserProfile.getAccounts().put("rw", writable);
        UserProfile.getAccounts().put("ro", new FolderManager(null, "ro"));
        MessagePool.updateMessage(1, message(1, "rw", 0), true, false, false);
        MessagePool.updateMessage(2, message(2, "ro", 0), true, false, false);
        MessagePool.updateMessage(3, message(3, "rw", 64), true, false, false);   // pinned for offline use
        Activity page = Robolectric.setupActivity(Activity.class);

        // Of ids 1, 2, 3 and 99, message 2 belongs to ro and 99 was never stored; the false result
        // reports that not every id was archived.
        assertFalse("read-only items reported", MessagePool.archiveMessages(page, new ArrayList<>(Arrays.asList(1, 2, 3, 99)), "$conversation"));
        // getNextStartedService takes intents in start order, and the two declarations run left to
        // right, so pinned gets the first.
        Intent pinned = shadowOf(app).getNextStartedService(), rest = shadowOf(app).getNextStartedService();
        assertEquals(Arrays.asList(3), pinned.getIntegerArrayListExtra("GUIDs"));
        // The pinned message goes in its own, earlier intent with $mid, whatever basis the caller
        // passed.
        assertEquals("$mid", pinned.getStringExtra("DisplayedBasis"));
        assertEquals(Arrays.asList(1), rest.getIntegerArrayListExtra("GUIDs"));
        assertEquals("$conversation", rest.getStringExtra("DisplayedBasis"));
        assertTrue(MessagePool.archiveMessages(page, new ArrayList<>(Arrays.asList(1)), "$mid"));
        assertFalse(MessagePool.archiveMessages(page, new ArrayList<>(Arrays.asList(2)), "$mid"));
        assertEquals(Arrays.asList(1), shadowOf(app).getNextStartedService().getIntegerArrayListExtra("GUIDs"));
        // An archive of only read-only messages returns false and starts no service.
        assertNull("nothing sent for the read-only one", shadowOf(app).getNextStartedService());
    }
}
