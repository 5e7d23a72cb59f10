/*
 * Builds an OutgoingMessage by hand, checks the JSON it produces for the core, then loads that
 * JSON into a new message. It runs under a plain Application, so the app's own start-up class is
 * not used. Loading returns false while the account uid is missing from UserProfile's account map,
 * and succeeds once it is there.
 */
package com.branezo.inky_secure.composer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.UserProfile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The message JSON the core gets on send and save, and the draft JSON it sends back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OutgoingMessageTest {

    @Test
    public void recipientsBodyAndTypeGoOutAndComeBack() throws Exception {
        OutgoingMessage m = new OutgoingMessage();
        m.type = MessageType.REPLY_ALL;
        m.accountUid = "acct-1";
        m.alias = 1;
        m.addRecipient(RecipientType.TO, "Sam Lee <sam@example.net>");
        // The zero-width space after this address is dropped, so it and the next plain entry
        // collapse into one. TO keeps two entries, and the empty CC adds nothing.
        m.addRecipient(RecipientType.TO, "sam@example.net\u200B");
        m.addRecipient(RecipientType.TO, "sam@example.net");
        m.addRecipient(RecipientType.CC, "");
        // FULL format turns the newline into <br> in body_html.
        m.setBody("Hi\nSam", BodyFormat.FULL);
        JSONObject j = m.toJson();
        assertEquals("replyall", j.getString("msgtype"));
        assertEquals("[{\"addrSpec\":\"Sam Lee <sam@example.net>\"},{\"addrSpec\":\"sam@example.net\"}]", j.getJSONArray("to_infos").toString());
        assertEquals("[]", j.getJSONArray("cc_infos").toString());
        assertEquals("Hi<br>Sam", j.getString("body_html"));

        OutgoingMessage back = new OutgoingMessage();
        // With acct-1 unknown, loading fails and sets no TO list, which stays null.
        assertFalse("a draft of an unknown account is refused", back.loadFromJson(j));
        assertNull(back.getRecipients(RecipientType.TO));

        UserProfile.getAccounts().put("acct-1", new FolderManager(null, "acct-1"));
        // A cc entry given as friendlyName and address comes back as the string Name <address>.
        j.put("cc_infos", new org.json.JSONArray("[{\"friendlyName\":\"Priya Nair\",\"address\":\"priya@example.com\"}]"));
        assertTrue(back.loadFromJson(j));
        assertEquals(m.getRecipients(RecipientType.TO), back.getRecipients(RecipientType.TO));
        assertEquals("[Priya Nair <priya@example.com>]", back.getRecipients(RecipientType.CC).toString());
        assertEquals(MessageType.REPLY_ALL, back.type);
        assertEquals(1, back.alias);
    }
}
