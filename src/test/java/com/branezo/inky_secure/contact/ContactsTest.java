/*
 * Drives the contact list end to end through AppDriver: log in, open Contacts, search, import the
 * device's contact, delete one contact and open another. The DeviceContacts provider is registered
 * under ContactsContract's authority, so the import reads its one person instead of real device
 * data. Every check goes through names(), which flattens the list into one semicolon-joined
 * string, and app.runUntil, which polls for up to the given milliseconds. The static held flag
 * lets the last step stall the provider's query, so the import is still running when its page
 * closes.
 */
package com.branezo.inky_secure.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.TextView;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.composer.ComposerSteps;
import com.branezo.inky_secure.helper.DialogActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The contact list: the core's contacts, a search, an import of the device's contacts, a delete. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * One driver per test instance; stop() shuts it down after each test, so no core or page
     * outlives the test.
     */
    private final AppDriver app = new AppDriver();

    /** The device's contacts as Android's provider gives them: one person, with a name and a work email. */
    public static class DeviceContacts extends ContentProvider {
        static final Map<String, Map<String, Object>> DATA = Map.of(
                Email.CONTENT_ITEM_TYPE, Map.of(Email.ADDRESS, "lena.berg@example.com", Email.TYPE, Email.TYPE_WORK),
                StructuredName.CONTENT_ITEM_TYPE, Map.of(StructuredName.GIVEN_NAME, "Lena", StructuredName.FAMILY_NAME, "Berg"));
        /**
         * Volatile so the spin in query sees the test thread's writes whatever thread runs the
         * query.
         */
        static volatile boolean held;   // a slow device: the contact list waits until released

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            while (held) Thread.yield();
            MatrixCursor c = new MatrixCursor(projection);
            // A query on the contacts table gets one row whose single value is the id "7", so that
            // query must project exactly one column, since MatrixCursor rejects a row whose length
            // differs from its column count.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) c.addRow(new Object[] {"7"});
            // Null selection arguments give no data rows, only the contact row above if any.
            for (String kind : args == null ? new String[0] : args) {
                Object[] row = new Object[projection.length];
                // An unknown kind leaves the loop at once, and the row is then not added below.
                for (int i = 0; DATA.containsKey(kind) && i < row.length; i++) row[i] = DATA.get(kind).get(projection[i]);
                if (DATA.containsKey(kind)) c.addRow(row);
            }
            return c;
        }

        /**
         * Read-only provider: onCreate reports success so the provider is usable, and every write
         * call below does nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void stop() {
        app.shutDown();
    }

    /**
     * Returns the first fragment of the given class held by the inbox's fragment manager, or fails
     * the test naming the class.
     */
    static <T extends Fragment> T page(InboxPage inbox, Class<T> type) {
        for (Fragment f : inbox.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The names the list shows, letter group by letter group. */
    private static String names(ContactListFragment list) {
        // A collapsed group adds nothing, because the inner loop also checks expansion; each label
        // gets a trailing ';', so four contacts read "Jordan Kim;Maria Reed;Priya Nair;Sam Lee;".
        StringBuilder b = new StringBuilder();
        for (int g = 0; g < list.adapter.getGroupCount(); g++)
            for (int c = 0; c < list.adapter.getChildrenCount(g) && list.listView.isGroupExpanded(g); c++)
                b.append(ContactPool.getContact(list.adapter.getCid(g, c)).label).append(';');
        return b.toString();
    }

    @Test
    public void searchImportAndDelete() throws Exception {
        // Registered before the app starts, so every contacts query in this test reaches
        // DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        InboxPage inbox = app.startLoggedIn();
        ComposerSteps.homeTap(app, "Contacts");
        ContactListFragment list = page(inbox, ContactListFragment.class);
        assertTrue("the core's contacts", app.runUntil(() -> names(list).equals("Jordan Kim;Maria Reed;Priya Nair;Sam Lee;"), 5000));

        list.searchMenuItem.expandActionView();
        list.searchView.setQuery("priya", false);
        assertTrue("search", app.runUntil(() -> names(list).equals("Priya Nair;"), 5000));
        list.searchMenuItem.collapseActionView();
        // split drops the trailing empty piece, so four names give a length of 4: the search's
        // collapse brings the whole list back.
        assertTrue(app.runUntil(() -> names(list).split(";").length == 4, 5000));

        Menu menu = InboxPage.getPrimaryToolbar().getMenu();
        // The import first asks for confirmation in a DialogActivity; only its positive button
        // starts it.
        menu.performIdentifierAction(R.id.action_import_contacts, 0);
        assertNotNull(app.runUntilFront(DialogActivity.class, 3000));
        app.click(R.id.dialog_positive);
        // The pattern allows one or more spaces between Lena and Berg and leaves everything after
        // Maria unchecked; the new contact sorts between Jordan and Maria.
        assertTrue("imported, under its own letter", app.runUntil(() -> names(list).matches("Jordan Kim;Lena +Berg;Maria.*"), 5000));

        // Opening the contact makes it the target of the delete action; the pause gives its page
        // time to open.
        app.tapText("Priya Nair");
        ComposerSteps.later(app, 1000);
        menu.performIdentifierAction(R.id.action_delete, 0);
        assertNotNull(app.runUntilFront(DialogActivity.class, 3000));
        app.click(R.id.dialog_positive);
        assertTrue("deleted", app.runUntil(() -> names(list).matches("Jordan Kim;Lena +Berg;Maria Reed;Sam Lee;"), 5000));
        app.tapText("Sam Lee");   // after the delete, another contact opens
        ComposerSteps.later(app, 1000);
        // The contact page must show the contact just tapped, not the deleted one.
        assertEquals("Sam Lee", ((TextView) page(inbox, ContactFragment.class).getView().findViewById(R.id.name_field)).getText().toString());

        // Going back leaves the contact page, so the import below starts from the inbox page.
        inbox.onBackPressed();   // an import whose page closes before it ends (a slow device): no crash
        // From here the import's query stalls until held is cleared.
        DeviceContacts.held = true;
        InboxPage.getPrimaryToolbar().getMenu().performIdentifierAction(R.id.action_import_contacts, 0);
        assertNotNull(app.runUntilFront(DialogActivity.class, 3000));
        app.click(R.id.dialog_positive);
        assertNotNull(app.runUntilFront(InboxPage.class, 3000));
        // The inbox finishes while the import still waits; releasing the provider afterwards lets
        // the import end with no page, and settle gives it a second to fail if it would.
        inbox.finish();
        app.settle(500);
        DeviceContacts.held = false;
        app.settle(1000);
    }
}
