/*
 * Covers the mailbox catalog opened from the inbox's refresh_list button, checking the core's
 * mailbox labels after each change. A catalog mailbox is added and opened. An existing mailbox is
 * then renamed through its settings page and keeps its sort index, and another settings page must
 * show its own name. Last, a new mailbox created from the catalog is named and saved.
 */
package com.branezo.inky_secure.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.settings.Steps;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The mailbox catalog from the drawer: a catalog mailbox added, then a new smart mailbox named and saved; both reach the core and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MailboxCatalogTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    /**
     * Labels come in the order the core's mailbox map yields its values, and the expected strings
     * below depend on that order.
     */
    private List<String> coreLabels() throws Exception {
        List<String> labels = new ArrayList<>();
        for (JSONObject m : Steps.<Map<String, JSONObject>>core(app, "box", "mailboxes").values()) labels.add(m.getString("label"));
        return labels;
    }

    @Test
    public void catalogMailboxAddedAndNewMailboxSaved() throws Exception {
        InboxPage inbox = app.startLoggedIn();
        app.click(R.id.refresh_list);
        MailboxCatalog catalog = app.runUntilFront(MailboxCatalog.class, 3000);
        assertNotNull(catalog);
        Steps.idle(app);
        // Six catalog entries are listed once the app is idle.
        assertEquals(6, ((ListView) catalog.findViewById(R.id.mailbox_catalog_list)).getCount());
        Steps.tapRow(app, R.id.mailbox_catalog_list, "Unread");
        app.click(R.id.mailbox_catalog_add);
        app.runUntilFront(InboxPage.class, 3000);
        // Adding Unread makes three mailboxes, with Unread last.
        assertEquals("[Inbox, Flagged, Unread]", coreLabels().toString());
        Steps.drawerTap(app, "Unread");
        assertTrue(app.runUntil(() -> Steps.shown(app, "Dinner on Sunday?") != null, 5000));
        inbox.onBackPressed();
        Steps.drawerTap(app, "Flagged");   // its settings page: saved with a new name, it keeps its place
        app.click(R.id.ll_filter_container);
        app.type(R.id.mailbox_name_edit, "Jordan's flags");
        app.click(R.id.mailbox_save_button);
        // Renaming keeps mb-flagged at sort_index 1, its place between Inbox and Unread.
        assertEquals(1, Steps.<Map<String, JSONObject>>core(app, "box", "mailboxes").get("mb-flagged").getInt("sort_index"));
        inbox.onBackPressed();
        Steps.drawerTap(app, "Unread");   // the next settings page shows its own mailbox's name
        app.click(R.id.ll_filter_container);
        assertEquals("Unread", ((TextView) inbox.findViewById(R.id.mailbox_name_edit)).getText().toString());
        inbox.onBackPressed();
        // Two backs leave the Unread settings page so the catalog can be opened again.
        inbox.onBackPressed();

        app.click(R.id.refresh_list);
        app.runUntilFront(MailboxCatalog.class, 3000);
        app.click(R.id.mailbox_catalog_create);
        app.runUntilFront(InboxPage.class, 3000);
        // The create path opens the settings page in the inbox with an empty name field.
        assertEquals("", ((TextView) inbox.findViewById(R.id.mailbox_name_edit)).getText().toString());
        app.type(R.id.mailbox_name_edit, "Family");
        app.click(R.id.mailbox_save_button);
        // The renamed mailbox keeps its place and the new one comes last.
        assertEquals("[Inbox, Jordan's flags, Unread, Family]", coreLabels().toString());
    }
}
