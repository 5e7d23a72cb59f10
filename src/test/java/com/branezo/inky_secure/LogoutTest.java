package com.branezo.inky_secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.branezo.inky_secure.core.Dispatcher;
import com.branezo.inky_secure.core.InkyCoreService;
import com.branezo.inky_secure.helper.DialogActivity;
import com.branezo.inky_secure.settings.Steps;
import com.branezo.inky_secure.stubs.ShadowNativeInterface;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Log out from the drawer: the intro pages show again, Log in asks for the password, and a new login reaches the inbox once more. */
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
        app.inBackground(() -> {
            // the system ends the core; the mail-check alarm starts it again and it logs the saved user in
            ShadowNativeInterface.exitCore();
            assertTrue(app.runUntil(() -> !InkyCoreService.isRunning(), 5000));
            Dispatcher.settingsLoaded = false;   // set again by the remembered user's settings, after the login
            new InkySysEventReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(InkySysEventReceiver.checkEmailAction));
            assertTrue(app.runUntil(() -> InkyCoreService.isCoreReady() && Dispatcher.settingsLoaded, 10000));
        });
        app.tapText(inbox.getString(R.string.logout_app_title));
        assertNotNull("logout question", app.runUntilFront(DialogActivity.class, 5000));
        app.click(R.id.dialog_positive);
        assertNotNull("intro pages after logout", app.runUntilFront(StartupInfoActivity.class, 20000));
        assertNull(UserProfile.idPrefix);

        app.click(R.id.login);
        assertNotNull("the login form, not the last user's inbox", app.runUntilFront(LoginPage.class, 5000));
        app.type(R.id.login_user_name_input, user.getString("userid"));
        app.type(R.id.login_password_input, user.getString("password"));
        app.click(R.id.login_button_container);
        assertNotNull("inbox after logging in again", app.runUntilFront(InboxPage.class, 20000));
        assertEquals(user.getString("userid"), UserProfile.idPrefix);
        // the logout's 30 s fallback (it exits the process) was cancelled when the core had stopped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        app.settle(500);
        assertTrue("still in the inbox, not " + app.front(), app.front() instanceof InboxPage);
        Steps.drawerTap(app, "Inbox");   // the new login's mailboxes work
        assertTrue("inbox rows after the new login", app.runUntil(() -> Steps.shown(app, "Dinner on Sunday?") != null, 5000));
    }
}
