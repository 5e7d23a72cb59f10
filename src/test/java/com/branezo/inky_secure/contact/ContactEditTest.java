/*
 * Opens a contact from the home page's Contacts list and edits its page section by section. After
 * each save it reads back the vCard the core keeps for contact id 1. Each section's toggle icon
 * opens it for editing on the first tap and saves on the second, and cancel restores the shown
 * value. Email and phone rows have their own buttons, and new rows are added below the existing
 * ones. Finally it opens another contact to check that none of the first one's details appear,
 * then reopens the first to see its saved city.
 */
package com.branezo.inky_secure.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.composer.ComposerSteps;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A contact's page: name, address (with a cancelled edit), an email edited, a phone added and one deleted, an empty row dropped. */
@RunWith(RobolectricTestRunner.class)
public class ContactEditTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    /**
     * Clicks a view inside the given container, then settles 200 ms so the page can react before
     * the next step.
     */
    private void tap(View in, int id) {
        in.findViewById(id).performClick();
        app.settle(200);
    }

    /**
     * Sets the text with no settle; the tap that follows carries the change.
     */
    private static void type(View in, int id, String text) {
        ((TextView) in.findViewById(id)).setText(text);
    }

    /** Sam's card as the core now keeps it. */
    private JSONObject sam() throws Exception {
        // Contact id 1 in the core's contacts map is the contact edited here; its vcard object
        // holds the saved fields.
        return ComposerSteps.<Map<Integer, JSONObject>>core(app, "contacts").get(1).getJSONObject("vcard");
    }

    @Test
    public void editAndSaveContactDetails() throws Exception {
        InboxPage inbox = app.startLoggedIn();
        ComposerSteps.homeTap(app, "Contacts");
        assertTrue(app.runUntil(() -> ComposerSteps.shown(app, "Sam Lee"), 5000));
        app.tapText("Sam Lee");
        ComposerSteps.later(app, 1000);
        View page = ContactsTest.page(inbox, ContactFragment.class).getView();
        ViewGroup emails = page.findViewById(R.id.email_box), phones = page.findViewById(R.id.phone_box);
        // Details load from the core after the page opens; one email row shows they have arrived.
        assertTrue("details from the core", app.runUntil(() -> emails.getChildCount() == 1, 5000));
        TextView city = page.findViewById(R.id.city_field);
        assertEquals("Bristol", city.getText().toString());

        // The same toggle first opens the name for editing, then saves it.
        tap(page, R.id.name_toggle_icon);
        type(page, R.id.name_field, "Samuel Lee");
        tap(page, R.id.name_toggle_icon);
        assertEquals("Samuel Lee", sam().getString("full_name"));

        tap(page, R.id.details_toggle_icon);
        type(page, R.id.city_field, "Leeds");
        // Cancel leaves the field showing the old city.
        tap(page, R.id.details_cancel_button);
        assertEquals("cancel keeps the old city", "Bristol", city.getText().toString());
        tap(page, R.id.details_toggle_icon);
        type(page, R.id.city_field, "Leeds");
        type(page, R.id.line2_field, "Flat 2");
        tap(page, R.id.details_toggle_icon);
        assertEquals("Leeds [\"14 Mill Lane\",\"Flat 2\"]", sam().getString("city") + " " + sam().getJSONArray("street"));

        View email = emails.getChildAt(0);
        // On an email row, btn_save first opens the row for editing, then saves it.
        tap(email, R.id.btn_save);
        type(email, R.id.status_edit_field, "sam@work.example");
        tap(email, R.id.btn_save);
        assertEquals("sam@work.example", sam().getJSONArray("online").getJSONObject(0).getString("address"));

        tap(page, R.id.add_phone_button);
        ComposerSteps.later(app, 1000);   // the new row slides in, open for editing
        // The new phone row sits at index 1, below the existing one.
        type(phones.getChildAt(1), R.id.status_edit_field, "0117 496 0000");
        tap(phones.getChildAt(1), R.id.btn_save);
        assertEquals("[{\"type\":\"Mobile\",\"number\":\"+44 7700 900123\"},{\"type\":\"Other\",\"number\":\"0117 496 0000\"}]",
                sam().getJSONArray("phone").toString());
        // On a saved row, btn_edit deletes it, so only the new number remains.
        tap(phones.getChildAt(0), R.id.btn_edit);   // the row's delete
        assertEquals("[{\"type\":\"Other\",\"number\":\"0117 496 0000\"}]", sam().getJSONArray("phone").toString());

        tap(page, R.id.add_email_button);
        ComposerSteps.later(app, 1000);
        // Saving the new email row untouched removes it: both the row count and the core's online
        // list stay at one.
        tap(emails.getChildAt(1), R.id.btn_save);
        assertEquals("an email row left empty is dropped, not saved", 1, emails.getChildCount());
        assertEquals(1, sam().getJSONArray("online").length());

        // Back leads to the contact list; the second contact's page must show its own name and an
        // empty first street line.
        inbox.onBackPressed();   // another contact: its own details on a new page, none of Sam's
        assertTrue(app.runUntil(() -> ComposerSteps.shown(app, "Priya Nair"), 5000));
        app.tapText("Priya Nair");
        ComposerSteps.later(app, 1000);
        View priya = ContactsTest.page(inbox, ContactFragment.class).getView();
        assertEquals("Priya Nair []", ((TextView) priya.findViewById(R.id.name_field)).getText() + " [" + ((TextView) priya.findViewById(R.id.line1_field)).getText() + "]");
        inbox.onBackPressed();
        // The list now shows the saved full name.
        assertTrue(app.runUntil(() -> ComposerSteps.shown(app, "Samuel Lee"), 5000));
        app.tapText("Samuel Lee");
        ComposerSteps.later(app, 1000);
        assertEquals("the saved city", "Leeds", ((TextView) ContactsTest.page(inbox, ContactFragment.class).getView().findViewById(R.id.city_field)).getText().toString());
    }
}
