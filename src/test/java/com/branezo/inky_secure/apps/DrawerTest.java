/*
 * Taps drawer rows through Steps from a logged-in inbox. It checks what each opened page shows and
 * backs out to the inbox after each one. Last, it calls onRefresh on the NavDrawerFragment and
 * expects the Inbox row to turn bold.
 */
package com.branezo.inky_secure.apps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.support.v4.app.Fragment;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.settings.Steps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer: a mailbox, the contacts and an account's folder open their pages; a refresh brings new mail, shown on the mailbox row. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    /**
     * A null typeface counts as not bold; otherwise only the BOLD bit of the style is tested.
     */
    private boolean inboxBold() {
        Typeface t = Steps.shown(app, "Inbox").getTypeface();
        return t != null && (t.getStyle() & Typeface.BOLD) != 0;
    }

    @Test
    public void mailboxesFoldersAndNewMail() throws Exception {
        InboxPage inbox = app.startLoggedIn();
        Steps.drawerTap(app, "Flagged");
        assertTrue(app.runUntil(() -> Steps.shown(app, "Re: Weekend hiking trip") != null, 5000));
        // The Flagged view must leave out a message that is not flagged.
        assertTrue(Steps.shown(app, "Dinner on Sunday?") == null);
        inbox.onBackPressed();
        app.settle(300);

        Steps.drawerTap(app, "Contacts");
        assertTrue(app.runUntil(() -> Steps.shown(app, "Priya Nair") != null, 5000));
        inbox.onBackPressed();
        app.settle(300);

        // The account row leads on to its folders, so the back presses below must close both the
        // folder page and the account page.
        Steps.drawerTap(app, "alex.reed@example.org");
        app.tapText("Archive");
        assertTrue(app.runUntil(() -> Steps.shown(app, "Your March statement") != null, 5000));
        inbox.onBackPressed();
        app.settle(300);
        inbox.onBackPressed();
        app.settle(300);

        // The row must not be bold before the refresh, so turning bold afterwards shows the new
        // mail.
        assertFalse(inboxBold());
        for (Fragment f : inbox.getSupportFragmentManager().getFragments())
            if (f instanceof NavDrawerFragment) ((NavDrawerFragment) f).onRefresh();   // the pull on the list
        assertTrue(app.runUntil(this::inboxBold, 5000));
    }
}
