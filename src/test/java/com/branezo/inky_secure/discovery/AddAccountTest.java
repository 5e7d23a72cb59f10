/*
 * Drives a manual account setup through the app's screens under Robolectric, then checks what was
 * stored. The static helpers find and tap drawer rows by NavItemType and open the add-account
 * selection page; DiscoveryErrorsTest and GoogleSignInTest also call addAccount. The one test goes
 * from the first inbox through manual entry, a refused port, the certificate question, server
 * details, icon and colour picks, the security description and the tour. It then requires
 * UserProfile to hold a second account with the picked icon and colour, and the first inbox's
 * drawer to list it.
 */
package com.branezo.inky_secure.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.apps.NavItem;
import com.branezo.inky_secure.apps.NavItemType;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An account set up by hand from the drawer: classify, manual entry, discovery with a certificate question, server
 * details, icon and colour, security description, the tour, and the account in the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own driver.
     */
    private final AppDriver app = new AppDriver();

    /**
     * Runs even when the test fails, so a failed run still shuts its driver down.
     */
    @After
    public void stop() {
        app.shutDown();
    }

    /** The drawer's row of this kind (and title), or -1. */
    public static int drawerRow(Activity inbox, NavItemType type, String title) {
        // If the activity has no drawer list, nav is null and the loop guard makes the method
        // return -1 rather than throw.
        ListView nav = inbox.findViewById(R.id.nav_listview);
        for (int i = 0; nav != null && i < nav.getCount(); i++)
            if (((NavItem) nav.getItemAtPosition(i)).type == type && (title == null || title.contentEquals(
                    ((TextView) nav.getAdapter().getView(i, null, nav).findViewById(R.id.nav_item_title)).getText()))) return i;
        return -1;
    }

    /** Taps the drawer's entry of this kind once the drawer lists it. */
    public static void tapDrawer(AppDriver app, Activity inbox, NavItemType type) {
        // runUntil only answers whether the row showed up within 5000, so the row is looked up
        // again below; the type's name is the failure message.
        assertTrue(type.toString(), app.runUntil(() -> drawerRow(inbox, type, null) >= 0, 5000));
        int row = drawerRow(inbox, type, null);
        ((ListView) inbox.findViewById(R.id.nav_listview)).performItemClick(null, row, row);
    }

    /**
     * Opens the drawer's add-account row and waits up to 3000 for the selection page; other tests
     * start their flows here.
     */
    public static void addAccount(AppDriver app, Activity inbox) {
        tapDrawer(app, inbox, NavItemType.ADD_ACCOUNT);
        app.runUntilFront(AddEmailSelectionPage.class, 3000);
    }

    /** Picks the first entry of the icon or colour grid and returns to the success page. */
    private void pickFirst(int button, Class<? extends Activity> picker, int grid, int cell) {
        // Takes the grid's first child, so the picker must have laid out at least one cell before
        // the click; then waits for the success page so the next step acts there.
        app.click(button);
        ((ViewGroup) app.runUntilFront(picker, 3000).findViewById(grid)).getChildAt(0).findViewById(cell).performClick();
        app.runUntilFront(AddEmailSuccessPage.class, 3000);
    }

    /**
     * Throws if the id is missing from the page or its view isn't a TextView.
     */
    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void manualAccountWithSelfSignedServer() throws Exception {
        // Kept for the final drawer check, which must look at this inbox instance.
        InboxPage first = app.startLoggedIn();
        addAccount(app, first);
        app.tapText("Set up manually");
        app.runUntilFront(AddEmailAccountPage.class, 3000);
        String address = "sam@homeserver.example";
        app.type(R.id.email_input, address);
        app.click(R.id.conf_layout);   // classify, then manual entry: this entry has no servers of its own
        assertNotNull(app.runUntilFront(AddEmailManualEntryPage.class, 5000));
        int[] fields = {R.id.add_email_man_incoming_server, R.id.add_email_man_incoming_username, R.id.add_email_man_incoming_password,
                R.id.add_email_man_incoming_port, R.id.add_email_man_outgoing_server, R.id.add_email_man_outgoing_username,
                R.id.add_email_man_outgoing_password, R.id.add_email_man_outgoing_port};
        String[] values = {"mail.homeserver.example", "sam", "pw-1", "993", "smtp.homeserver.example", "sam", "pw-1", "587"};
        for (int i = 0; i < fields.length; i++) app.type(fields[i], values[i]);
        // Replaces only the incoming port with a non-numeric value; the other seven fields keep
        // what the loop typed.
        app.type(R.id.add_email_man_incoming_port, "99a");
        app.click(R.id.add_email_man_ok);   // the port is refused in a dialog; the typed fields stay
        assertNotNull(app.runUntilFront(com.branezo.inky_secure.helper.DialogActivity.class, 3000));
        app.click(R.id.dialog_positive);
        // The password still reads pw-1 after the refusal dialog is closed, which shows the form
        // was not cleared.
        assertEquals("pw-1", text(app.runUntilFront(AddEmailManualEntryPage.class, 3000), R.id.add_email_man_incoming_password));
        app.type(R.id.add_email_man_incoming_port, "993");
        app.click(R.id.add_email_man_ok);

        assertNotNull(app.runUntilFront(FoundServersPage.class, 3000));
        // The certificate question comes over the servers page, so its title is compared with the
        // certTrustHeading string rather than fixed text.
        Activity question = app.runUntilFront(com.branezo.inky_secure.helper.DialogActivity.class, 5000);
        assertEquals(question.getString(R.string.certTrustHeading), text(question, R.id.dialog_title));
        app.click(R.id.dialog_positive);   // trust the self-signed certificate

        assertNotNull(app.runUntilFront(AddEmailSuccessPage.class, 5000));
        app.click(R.id.viewSettingsButton);
        Activity details = app.runUntilFront(AddEmailServerDetailsPage.class, 3000);
        // The details page reports back the typed incoming host and the outgoing port 587.
        assertEquals("mail.homeserver.example", text(details, R.id.serverAddress));
        assertEquals("587", text(details, R.id.sendPort));
        app.click(R.id.detailsDoneButton);
        app.runUntilFront(AddEmailSuccessPage.class, 3000);
        pickFirst(R.id.accountIconButton, IconSelectionPage.class, R.id.gv_icons, R.id.icon);
        pickFirst(R.id.accountColorButton, ColorSelectionPage.class, R.id.colorGrid, R.id.iv_server);
        // Read from DiscoveryManager's static fields after both picks, to compare with the stored
        // account later.
        String icon = DiscoveryManager.iconName, color = DiscoveryManager.colorName;

        app.click(R.id.securityContainer);
        assertTrue(text(app.runUntilFront(SecurityDescriptionActivity.class, 3000), R.id.tv_description).contains(address));
        app.click(R.id.iv_closeDescription);   // the account is added
        AddEmailCompleteActivity tour = app.runUntilFront(AddEmailCompleteActivity.class, 3000);
        // Advances the main looper's clock by 16 seconds so the tour's delayed steps run before
        // its button label is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(tour.getString(R.string.button_inbox), text(tour, R.id.add_email_receive));
        app.click(R.id.add_email_receive);
        assertNotNull(app.runUntilFront(InboxPage.class, 3000));
        // Two accounts: the one the logged-in start already has plus the new one.
        assertTrue(app.runUntil(() -> UserProfile.getAccounts().size() == 2, 5000));
        app.settle(500);
        FolderManager added = null;
        // The new account is found by a label equal to the address; if none matches, added stays
        // null and the next assertion throws.
        for (FolderManager fm : UserProfile.getAccounts().values()) if (address.equals(fm.label)) added = fm;
        // The picked icon's resource id is expected in totalCount, and the picked colour, looked
        // up under its name plus "-dock-list-item", in sortOrder; a missing colour key makes
        // intValue throw.
        assertEquals("the picked icon", UserProfile.getIconResource(icon), added.totalCount);
        assertEquals("the picked colour", UserProfile.getColorMap().get(color + "-dock-list-item").intValue(), added.sortOrder);
        // the first inbox: for CLEAR_TOP Android brings it back, where the harness starts another
        assertTrue("the account in the drawer", drawerRow(first, NavItemType.ACCOUNT, address) >= 0);
    }
}
