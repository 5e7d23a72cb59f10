package com.branezo.inky_secure.msg;

import static org.junit.Assert.assertTrue;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.core.CoreView;

import org.junit.Test;

/** Folders of the account list their own messages; its settings page sets how many the folder view asks the core for. */
public class FolderSettingsTest extends MsgAppTest {
    @Test
    public void folderListsItsMailAndTakesItsLimit() throws Exception {
        page = app.startLoggedIn();
        app.tapText("alex.reed@example.org");
        app.tapText("Archive");
        assertTrue(app.runUntil(() -> lists("Your March statement"), 5000));
        page.onBackPressed();   // a second folder of the account lists its own mail
        assertTrue(app.runUntil(() -> shows("Inbox"), 5000));
        app.tapText("Inbox");
        assertTrue(app.runUntil(() -> rows() > 2 && lists("Dinner on Sunday?") && !lists("Your March statement"), 5000));
        app.click(R.id.ll_filter_container);
        assertTrue("settings page", app.runUntil(() -> shown(FolderSettingsFragment.class) != null, 3000));
        app.type(R.id.perMailboxLimit_Edit, "2");
        page.onBackPressed();
        assertTrue("limit applied", app.runUntil(() -> rows() == 2, 5000));
    }

    private static int rows() {
        return CoreView.getActiveView() == null ? 0 : CoreView.getActiveView().getTotalCount();
    }
}
