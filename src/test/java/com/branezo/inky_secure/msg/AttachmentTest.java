/*
 * Opens "Quarterly report notes" and presses Get on its attachment row, then waits until message
 * 1's attachment state is READY_TO_VIEW. A tap on the row must then send an outside ACTION_VIEW
 * intent of type text/plain whose URI ends in the file name.
 */
package com.branezo.inky_secure.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.branezo.inky_secure.R;

import org.junit.Test;

/** An attachment is fetched with Get, then a tap has the core cache it and opens it in a viewer. */
public class AttachmentTest extends MsgAppTest {
    @Test
    public void attachmentIsFetchedAndOpened() throws Exception {
        startInInbox();
        open("Quarterly report notes");
        // Climbs from the file name's text view to its row layout, where the Get button lives; if
        // no ancestor has that id, the climb ends in an exception.
        View row = find(page.getWindow().getDecorView(), "report-notes.txt");
        while (row.getId() != R.id.sfa_main_layout) row = (View) row.getParent();
        row.findViewById(R.id.sfa_get_button).performClick();
        assertTrue("fetched", app.runUntil(() -> MessagePool.getMessage(1).getAttachments().get("report-notes.txt").adapter
                == AttachmentState.READY_TO_VIEW, 5000));
        row.performClick();
        assertTrue("opened", app.runUntil(() -> app.lastOutsideIntent() != null, 5000));
        Intent view = app.lastOutsideIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue(view.getData().toString().endsWith("report-notes.txt"));
    }
}
