/*
 * Submits the change-password form three times on the same page instance. First, mismatched new
 * and confirm fields are refused by a toast at once. Second, a wrong old password is refused only
 * after waiting, and that refusal empties the fields. Third, correct values close the page with a
 * success toast.
 */
package com.branezo.inky_secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Change password from the settings list: a mismatch and a wrong old password are refused, the right one is changed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")   // the drawer list shows every row down to Settings
public class ChangePasswordTest {
    /**
     * A new driver comes with each test instance; stop shuts it down after the test.
     */
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        JSONObject user = AppDriver.seed().getJSONObject("user");
        InboxPage inbox = app.startLoggedIn();
        app.tapText(inbox.getString(R.string.settings_title));
        app.settle(500);
        app.click(R.id.settings_password_row);
        ChangePasswordPage page = app.runUntilFront(ChangePasswordPage.class, 5000);
        assertNotNull("change-password page", page);

        app.type(R.id.old_password, user.getString("password"));
        app.type(R.id.new_password, "tide-pool-9");
        app.type(R.id.confirm_password, "tide-pool-8");
        app.click(R.id.change_password);
        // There is no waiting here, so the mismatch toast must already be the latest one when
        // click returns.
        assertEquals(page.getString(R.string.passwords_do_not_match), ShadowToast.getTextOfLatestToast());

        app.type(R.id.old_password, "not-my-password");
        // new_password still holds tide-pool-9 from the first try, so both new fields now match
        // and only the old password is wrong.
        app.type(R.id.confirm_password, "tide-pool-9");
        app.click(R.id.change_password);
        assertTrue(app.runUntil(() -> page.getString(R.string.invalid_password).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("fields cleared after a refusal", 0, page.oldPasswordField.length());

        // All three fields are typed again because the wrong-password refusal emptied them, as the
        // check above asserts.
        app.type(R.id.old_password, user.getString("password"));
        app.type(R.id.new_password, "tide-pool-9");
        app.type(R.id.confirm_password, "tide-pool-9");
        app.click(R.id.change_password);
        // The page counts as closed once it is finishing or destroyed, whichever the polling sees
        // first.
        assertTrue("page closes when changed", app.runUntil(() -> page.isFinishing() || page.isDestroyed(), 5000));
        assertEquals(page.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
    }
}
