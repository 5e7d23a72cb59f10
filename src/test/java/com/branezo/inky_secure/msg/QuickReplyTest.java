package com.branezo.inky_secure.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.composer.Composer;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** A quick reply picked for a row comes back from the core as a reply draft with the text, in the composer. */
public class QuickReplyTest extends MsgAppTest {
    @Test
    public void quickReplyOpensTheReplyWithItsText() throws Exception {
        startInInbox();
        swipeAndTap("Dinner on Sunday?", 300, R.id.messageDelete);
        assertNotNull(app.runUntilFront(QuickReplyPage.class, 3000));
        tap("Thanks!");
        Composer composer = app.runUntilFront(Composer.class, 5000);
        assertNotNull("reply in the composer", composer);
        later(2000);   // the composer fills its body after 1.5 s
        assertEquals("Re: Dinner on Sunday?", ((TextView) composer.findViewById(R.id.subject_text_field)).getText().toString());
        WebView body = composer.findViewById(R.id.compose_text_body);
        String html = shadowOf(body).getLastLoadedUrl() + ReflectionHelpers.getField(body, "pendingInnerHtml");   // before its page loads
        assertTrue(html, html.contains("Thanks!"));
    }
}
