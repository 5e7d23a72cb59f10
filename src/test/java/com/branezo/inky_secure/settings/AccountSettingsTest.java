package com.branezo.inky_secure.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.discovery.ColorSelectionPage;
import com.branezo.inky_secure.discovery.IconSelectionPage;
import com.branezo.inky_secure.helper.DialogActivity;
import com.branezo.inky_secure.helper.WebViewEditor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One account's settings page: each edit reaches the core and comes back in its next Settings; a disabled account is retried from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    @Test
    public void editsReachTheCoreAndComeBack() throws Exception {
        InboxPage inbox = app.startLoggedIn();
        Steps.drawerTap(app, "Settings");
        app.tapText("alex.reed@example.org");

        app.click(R.id.confirm_from);
        app.runUntilFront(DialogActivity.class, 3000);
        // The name dialog opens filled with the current sender name.
        assertEquals("Alex Reed", ((TextView) app.front().findViewById(R.id.dialog_editor)).getText().toString());
        app.type(R.id.dialog_editor, "Alex J. Reed");
        app.click(R.id.dialog_positive);

        app.click(R.id.edit_signature);
        DialogActivity web = app.runUntilFront(DialogActivity.class, 3000);
        // OK is clicked before the editor's HTML and text reply is delivered below, and the HTML
        // is what the core keeps as the first predefined signature.
        app.click(R.id.dialog_positive);
        ((WebViewEditor) web.findViewById(R.id.webEditText)).sendHtmlAndTextToHost("<div>Alex, Bristol</div>", "Alex, Bristol");   // the page's answer
        app.runUntilFront(InboxPage.class, 3000);

        app.click(R.id.edit_password);
        app.runUntilFront(DialogActivity.class, 3000);
        app.type(R.id.dialog_editor, "new-secret");
        app.click(R.id.dialog_positive);

        app.click(R.id.edit_icon);
        // Picks the second icon cell; tapCell returns the name the picker put in its result, and
        // the core's icon_id must match it.
        String icon = Steps.tapCell(app.runUntilFront(IconSelectionPage.class, 3000), R.id.gv_icons, 1, "IconResourceName");
        app.runUntilFront(InboxPage.class, 3000);
        app.click(R.id.edit_color);
        // Picks the third color cell, whose name must match the core's color_name and must also
        // differ from blue.
        String color = Steps.tapCell(app.runUntilFront(ColorSelectionPage.class, 3000), R.id.colorGrid, 2, "ColorResourceName");
        app.runUntilFront(InboxPage.class, 3000);

        // Each box is clicked once. The asserts below check the six effects together: both
        // directions disabled, include_in_unified false, S/MIME sign and encrypt by default, and
        // encrypted notifications stored as 1 under a device key built from the account id.
        for (int box : new int[]{R.id.incoming_box, R.id.outgoing_box, R.id.enabled_box, R.id.option_box_one, R.id.option_box_two, R.id.option_box_three})
            app.click(box);

        JSONObject a = Steps.coreAccount(app, "acct-1"), in = a.getJSONObject("incoming"), out = a.getJSONObject("outgoing");
        assertEquals("Alex J. Reed", out.getString("name"));
        assertEquals("<div>Alex, Bristol</div>", out.getJSONObject("signature").getJSONArray("predefined").getJSONObject(0).getString("html"));
        assertEquals("new-secret", in.getString("password"));
        assertEquals("new-secret", out.getString("password"));
        assertEquals(icon, a.getString("icon_id"));
        assertEquals(color, a.getString("color_name"));
        assertNotEquals("blue", color);
        assertTrue(in.getBoolean("disabled"));
        assertTrue(out.getBoolean("disabled"));
        assertFalse(a.getBoolean("include_in_unified"));
        assertTrue(out.getJSONObject("smime").getBoolean("sign_by_default"));
        assertTrue(out.getJSONObject("smime").getBoolean("encrypt_by_default"));
        assertEquals(1, Steps.<JSONObject>core(app, "box", "prefs").getJSONObject("device").getJSONObject("local_storage")
                .getInt("acct-1-AllowEncryptedNotifications"));

        // Clicking incoming again turns it back on in the core and on the switch, while outgoing
        // stays off.
        app.click(R.id.incoming_box);
        assertFalse(Steps.coreAccount(app, "acct-1").getJSONObject("incoming").getBoolean("disabled"));
        assertTrue(((Switch) inbox.findViewById(R.id.incoming_switch)).isChecked());
        FolderManager f = UserProfile.getAccounts().get("acct-1");   // as the last Settings reply gave it
        assertEquals("Alex J. Reed", f.secondaryIdentity.name);
        // The cached account mirrors the edits: not visible, dirty, encrypting by default, with
        // only the secondary identity locked.
        assertTrue(!f.visible && f.dirty && f.secondaryIdentity.encryptByDefault && !f.primaryIdentity.isLocked && f.secondaryIdentity.isLocked);

        inbox.onBackPressed();   // the drawer: sending is still off, and the account's status offers to try again
        inbox.onBackPressed();
        app.settle(300);
        ((View) Steps.shown(app, "alex.reed@example.org").getParent()).findViewById(R.id.nav_item_status).performClick();
        app.runUntilFront(DialogActivity.class, 3000);
        // The status dialog is the check-connection one. Its positive button retries, and the core
        // then has outgoing enabled again.
        assertEquals(inbox.getString(R.string.check_connection_occur_title), ((TextView) app.front().findViewById(R.id.dialog_title)).getText());
        app.click(R.id.dialog_positive);
        app.runUntilFront(InboxPage.class, 3000);
        assertFalse(Steps.coreAccount(app, "acct-1").getJSONObject("outgoing").getBoolean("disabled"));
    }
}
