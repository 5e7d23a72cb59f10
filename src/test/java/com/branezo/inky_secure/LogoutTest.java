package com.branezo.inky_secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.branezo.inky_secure.helper.DialogActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Log out from the drawer: the intro pages show again, and a new login reaches the inbox once more. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")   // the drawer list shows every row down to Log out
public class LogoutTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    @Test
    public void logoutShowsIntroPagesAndLoginWorksAgain() throws Exception {
        JSONObject user = AppDriver.seed().getJSONObject("user");
        InboxPage inbox = app.startLoggedIn();
        app.tapText(inbox.getString(R.string.logout_app_title));
        assertNotNull("logout question", app.runUntilFront(DialogActivity.class, 5000));
        app.click(R.id.dialog_positive);
        assertNotNull("intro pages after logout", app.runUntilFront(StartupInfoActivity.class, 20000));
        assertNull(UserProfile.idPrefix);

        app.click(R.id.login);
        app.runUntilFront(LoginPage.class, 5000);
        app.type(R.id.login_user_name_input, user.getString("userid"));
        app.type(R.id.login_password_input, user.getString("password"));
        app.click(R.id.login_button_container);
        assertNotNull("inbox after logging in again", app.runUntilFront(InboxPage.class, 20000));
        assertEquals(user.getString("userid"), UserProfile.idPrefix);
    }
}
