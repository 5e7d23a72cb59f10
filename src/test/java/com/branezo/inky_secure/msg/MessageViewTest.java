/*
 * Opens a message from the inbox and reads its subject, sender and body from the message page. A
 * tap on the header area must bring the full header page to the front with from, folder and cc. A
 * mailto link handed to the body's WebViewClient must open the Composer addressed to the link's
 * address.
 */
package com.branezo.inky_secure.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.composer.Composer;
import com.branezo.inky_secure.helper.TokenScrollView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** A tapped row opens the message with its body and headers; a header tap opens the full header. */
public class MessageViewTest extends MsgAppTest {
    @Test
    public void messageOpensWithBodyHeadersAndFullHeader() throws Exception {
        startInInbox();
        open("Lunch tomorrow?");
        // The body view is kept here because the full header page will be in front when the link
        // is fired.
        WebView body = app.front().findViewById(R.id.msg_body);
        assertTrue(body().contains("Noodle"));
        assertEquals("Lunch tomorrow?", text(R.id.msg_subject_text));
        assertTrue(text(R.id.msg_snt_from).contains("Sam Lee"));

        app.click(R.id.hide_header_click_area);
        assertNotNull(app.runUntilFront(MsgFullHeader.class, 3000));
        assertEquals("sam.lee@example.net", text(R.id.full_header_from));
        assertEquals("INBOX", text(R.id.full_header_folder));
        assertTrue(text(R.id.full_header_cc).contains("priya@example.com"));

        // The WebViewClient is called directly with the URL, as a tap on a link would trigger it.
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "mailto:sam.lee@example.net?subject=Lunch");   // a link in the body
        Composer c = app.runUntilFront(Composer.class, 20000);
        // The To field, read through the composer's private toTokens field, must hold only the
        // address, without the subject query.
        assertEquals("the link's address alone", "[sam.lee@example.net]", ReflectionHelpers.<TokenScrollView>getField(c, "toTokens").getTokens().toString());
    }

    private String text(int id) {
        return ((TextView) app.front().findViewById(id)).getText().toString();
    }
}
