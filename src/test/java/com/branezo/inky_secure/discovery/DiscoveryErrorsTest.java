package com.branezo.inky_secure.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.DialogActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Failures as the pages show them: an address already added (toast, fields cleared); an untrusted certificate refused
 * (the servers page's failure dialog); a password the servers refuse (the sign-in page's failure dialog).
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryErrorsTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private DialogActivity dialog(String title) {
        DialogActivity d = app.runUntilFront(DialogActivity.class, 5000);
        assertEquals(title, d == null ? null : text(d, R.id.dialog_title));
        return d;
    }

    /** Types the address and leaves the field, which classifies it, changes a letter and back, then types the password. */
    private void signIn(AddEmailAccountPage page, String address, String password) {
        page.emailInput.requestFocus();
        app.type(R.id.email_input, address);
        page.passwordInput.requestFocus();
        assertTrue(app.runUntil(() -> page.credentialsChecked, 5000));
        app.type(R.id.email_input, "x" + address.substring(1));   // continue classifies it again, as on a first try
        app.type(R.id.email_input, address);
        app.type(R.id.password_input, password);
        app.click(R.id.conf_layout);
    }

    @Test
    public void duplicateRefusedCertificateRefusedPassword() throws Exception {
        AddAccountTest.addAccount(app, app.startLoggedIn());
        app.tapText("Outlook");
        AddEmailAccountPage page = app.runUntilFront(AddEmailAccountPage.class, 3000);

        app.type(R.id.email_input, AppDriver.seed().getJSONArray("accounts").getJSONObject(0).getString("email_address"));
        app.type(R.id.password_input, "pw-1");
        app.click(R.id.conf_layout);
        assertTrue(app.runUntil(() -> page.getString(R.string.account_already_added).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("", text(page, R.id.email_input));
        assertEquals("", text(page, R.id.password_input));

        signIn(page, "sam@homeserver.example", "pw-1");
        dialog(page.getString(R.string.error_cannot_verify_certificate_title));
        app.click(R.id.dialog_positive);   // continue: the servers page asks about the certificate
        assertNotNull(app.runUntilFront(FoundServersPage.class, 3000));
        assertTrue(text(dialog(page.getString(R.string.certTrustHeading)), R.id.dialog_subtitle).contains("imap.homeserver.example"));
        app.click(R.id.dialog_negative);   // not trusted: discovery fails
        String reason = text(dialog(page.getString(R.string.failHeading)), R.id.dialog_subtitle);
        assertTrue(reason, reason.startsWith(page.getString(R.string.failMessage, "")) && reason.contains("not trusted"));
        app.click(R.id.dialog_positive);
        assertEquals(page, app.runUntilFront(AddEmailAccountPage.class, 3000));

        JSONObject login = AppDriver.seed().getJSONArray("server_logins").getJSONObject(0);
        signIn(page, login.getString("email_address"), "not-" + login.getString("password"));
        reason = text(dialog(page.getString(R.string.discovery_failed_title)), R.id.dialog_subtitle);
        assertTrue(reason, reason.contains("refused the password"));
    }
}
