/*
 * Opens three messages and uses the cards each shows. An invitation's accept button must set
 * message 2's response to ACCEPT. The remote content banner must turn data-remote-src attributes
 * into loaded src URLs. Unsubscribe must send a VIEW intent out of the app. A location card, once
 * location permissions are granted, must open the map page.
 */
package com.branezo.inky_secure.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.calendar.MyResponseType;

import org.junit.Test;

/** The message's cards: an invitation answered, remote content loaded, unsubscribe, a location opening the map page. */
public class SmartCardsTest extends MsgAppTest {
    @Test
    public void smartCardsAct() throws Exception {
        startInInbox();
        open("Design review");
        app.click(R.id.msg_calendar_accept_button);
        assertTrue("invite accepted", app.runUntil(() -> MessagePool.getMessage(2).appointment.myResponse == MyResponseType.ACCEPT, 5000));

        open("New arrivals this month");
        // Before the banner tap, remote images sit in data-remote-src attributes rather than src.
        assertTrue(body().contains("data-remote-src"));
        app.tapText(page.getString(R.string.msg_banner_remote_content_message));
        assertTrue("remote content", app.runUntil(() -> body().contains("src=\"https://images.library.example/banner.png\"")
                && !body().contains("data-remote-src"), 5000));
        app.click(R.id.unsubscribe_button);
        // lastOutsideIntent is the VIEW intent the unsubscribe button started.
        Intent web = app.lastOutsideIntent();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().startsWith("https://library.example/unsubscribe"));

        open("Lunch tomorrow?");
        // Both location permissions are granted before the test waits for the location card's
        // rows.
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue("location card", app.runUntil(() -> shown(MessageFragment.class).sharedLinkRows != null, 3000));
        shown(MessageFragment.class).sharedLinkRows.get(0).performClick();
        assertTrue("map page", app.runUntil(() -> shown(MapCardFragment.class) != null, 3000));
    }
}
