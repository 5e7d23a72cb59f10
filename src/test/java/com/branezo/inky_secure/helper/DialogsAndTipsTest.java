/*
 * Exercises three kinds of dialog in sequence on one logged-in inbox. First comes a drawer tip's
 * details dialog, then the rating dialog opened from the calendar row, then two alerts shown
 * through AppHelper.showAlert one after the other. Dismissals are checked through TipManager, and
 * titles are read from whichever DialogActivity is in front.
 */
package com.branezo.inky_secure.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.TipManager;
import com.branezo.inky_secure.TipType;
import com.branezo.inky_secure.settings.Steps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

/** A drawer tip opened and dismissed, the calendar's rating dialog with "don't show again", and alerts one after another. */
@RunWith(RobolectricTestRunner.class)
public class DialogsAndTipsTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    private String dialogTitle() {
        return ((TextView) app.runUntilFront(DialogActivity.class, 3000).findViewById(R.id.dialog_title)).getText().toString();
    }

    @Test
    public void tipsDontShowAgainAndAlerts() throws Exception {
        InboxPage inbox = app.startLoggedIn();
        ViewGroup tips = (ViewGroup) inbox.findViewById(R.id.tip_container);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));   // the first tip is due 5 s after the drawer shows
        assertEquals(inbox.getString(R.string.tip_HOME_MAILBOXES_brief), ((TextView) tips.findViewById(R.id.tipBrief)).getText().toString());
        app.click(R.id.tipDetails);
        assertEquals(inbox.getString(R.string.tip_default_title), dialogTitle());
        app.click(R.id.dialog_positive);
        app.runUntilFront(InboxPage.class, 3000);
        // Closing with positive records the tip as dismissed and removes its brief from the
        // container.
        assertTrue(TipManager.isTipDismissed(TipType.HOME_MAILBOXES));
        assertEquals(null, tips.findViewById(R.id.tipBrief));

        Steps.drawerTap(app, "Calendar");
        app.runUntilFront(DialogActivity.class, 3000);
        assertEquals(View.VISIBLE, app.front().findViewById(R.id.dont_show_container).getVisibility());
        // Ticks the box before choosing negative, so the dismissal is recorded for RATE_US.
        app.click(R.id.dont_show_box);
        app.click(R.id.dialog_negative);
        app.runUntilFront(InboxPage.class, 3000);
        assertTrue(TipManager.isTipDismissed(TipType.RATE_US));

        AppHelper.showAlert(inbox, "critical", "Storage full", "The device is out of space.");
        // Gives the alert's dialog time to come to the front before its title is read.
        app.settle(200);
        assertEquals("Storage full", dialogTitle());
        app.click(R.id.dialog_positive);
        app.runUntilFront(InboxPage.class, 3000);
        // Shown only after the first alert is closed and the inbox is in front again; its own
        // title must appear, not the first one's.
        AppHelper.showAlert(inbox, "critical", "Storage low", "Space is running out.");
        app.settle(200);
        assertEquals("Storage low", dialogTitle());
    }
}
