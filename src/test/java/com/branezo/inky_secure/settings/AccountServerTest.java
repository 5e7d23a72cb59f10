package com.branezo.inky_secure.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.discovery.AddEmailManualEntryPage;
import com.branezo.inky_secure.helper.DialogActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An account's server settings saved to the core, its new server's certificate shown and accepted from the drawer, then the account removed. */
@RunWith(RobolectricTestRunner.class)
public class AccountServerTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    @Test
    public void serverSettingsCertificateAndRemoval() throws Exception {
        InboxPage inbox = app.startLoggedIn();
        Steps.drawerTap(app, "Settings");
        app.tapText("alex.reed@example.org");

        app.click(R.id.edit_server);
        app.runUntilFront(AddEmailManualEntryPage.class, 3000);
        // The page opens filled from the account, so the old incoming server shows before it is
        // overwritten.
        assertEquals("imap.example.org", ((TextView) app.front().findViewById(R.id.add_email_man_incoming_server)).getText().toString());
        app.type(R.id.add_email_man_incoming_server, "mail.homeserver.example");
        app.type(R.id.add_email_man_incoming_port, "143");
        // Two ports are typed, and only the first, 25, is expected in the core.
        app.type(R.id.add_email_man_outgoing_port, "25, 587");
        app.type(R.id.add_email_man_outgoing_password, "smtp-secret");
        app.click(R.id.add_email_man_ok);
        app.runUntilFront(InboxPage.class, 3000);
        JSONObject a = Steps.coreAccount(app, "acct-1");
        assertEquals("mail.homeserver.example", a.getJSONObject("incoming").getString("server"));
        assertEquals(143, a.getJSONObject("incoming").getInt("port"));
        assertEquals(25, a.getJSONObject("outgoing").getInt("port"));
        assertEquals("smtp-secret", a.getJSONObject("outgoing").getString("password"));
        // Only the outgoing password was typed, so the incoming block must carry no password key.
        assertFalse(a.getJSONObject("incoming").has("password"));

        app.click(R.id.certificate_checker);
        assertTrue(app.runUntil(() -> app.front() instanceof CertificateInfoActivity && ((TextView) app.front()
                .findViewById(R.id.certificate_text)).getText().toString().contains("Common Name: *.homeserver.example"), 3000));
        app.front().finish();
        app.runUntilFront(InboxPage.class, 3000);

        inbox.onBackPressed();   // the drawer: the account's status offers to accept the self-signed certificate
        inbox.onBackPressed();
        app.settle(300);
        ((View) Steps.shown(app, "alex.reed@example.org").getParent()).findViewById(R.id.nav_item_status).performClick();
        app.runUntilFront(DialogActivity.class, 3000);
        // The negative button is the one whose result the asserts below expect: the certificate
        // trusted and the account GOOD.
        app.click(R.id.dialog_negative);
        app.runUntilFront(InboxPage.class, 3000);
        JSONObject trusted = Steps.<JSONObject>core(app, "box", "prefs").getJSONObject("general").getJSONObject("security")
                .getJSONObject("trusted_certificates");
        // The test does not know the trusted map's key, so it reads the first entry.
        assertEquals("*.homeserver.example", trusted.getJSONObject(trusted.keys().next()).getString("common_name"));
        assertEquals(VerificationState.GOOD, UserProfile.getAccounts().get("acct-1").getOverallStatus());

        Steps.drawerTap(app, "Settings");
        app.tapText("alex.reed@example.org");
        app.click(R.id.remove_account);
        app.runUntilFront(DialogActivity.class, 3000);
        // The confirmation names the account being removed.
        assertTrue(((TextView) app.front().findViewById(R.id.dialog_subtitle)).getText().toString().contains("alex.reed@example.org"));
        app.click(R.id.dialog_positive);
        app.runUntilFront(InboxPage.class, 3000);
        assertNull(Steps.coreAccount(app, "acct-1"));
        assertTrue(UserProfile.getAccounts().isEmpty());
        assertEquals(0, ((ViewGroup) inbox.findViewById(R.id.settings_account_list)).getChildCount());
    }
}
