package com.branezo.inky_secure.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.branezo.inky_secure.R;

import org.junit.Test;

/** A tapped row opens the message with its body and headers; a header tap opens the full header. */
public class MessageViewTest extends MsgAppTest {
    @Test
    public void messageOpensWithBodyHeadersAndFullHeader() throws Exception {
        startInInbox();
        open("Lunch tomorrow?");
        assertTrue(body().contains("Noodle"));
        assertEquals("Lunch tomorrow?", text(R.id.msg_subject_text));
        assertTrue(text(R.id.msg_snt_from).contains("Sam Lee"));

        app.click(R.id.hide_header_click_area);
        assertNotNull(app.runUntilFront(MsgFullHeader.class, 3000));
        assertEquals("sam.lee@example.net", text(R.id.full_header_from));
        assertEquals("INBOX", text(R.id.full_header_folder));
        assertTrue(text(R.id.full_header_cc).contains("priya@example.com"));
    }

    private String text(int id) {
        return ((TextView) app.front().findViewById(id)).getText().toString();
    }
}
