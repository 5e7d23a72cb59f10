/*
 * Walks the first launch as a user would: LoadingPage, then the intro pages, then the login page.
 * A missing password must raise the app's toast, and a wrong password must leave
 * UserProfile.idPrefix null. The seeded credentials must open the inbox, with the core's active
 * view listing messages already in MessagePool. The first waits allow up to 60 seconds because the
 * core has to start before the intro pages or inbox appear.
 */
package com.branezo.inky_secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.branezo.inky_secure.core.CoreView;
import com.branezo.inky_secure.msg.MessagePool;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start as a user meets it: launcher, intro pages, login with its errors, the inbox with the core's mail. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    @Test
    public void firstStartShowsIntroThenLoginOpensInbox() throws Exception {
        app.launch(LoadingPage.class, new Intent(Intent.ACTION_MAIN));
        // The longest wait, because the intro pages come only after the core starts.
        assertNotNull("intro pages after the core starts", app.runUntilFront(StartupInfoActivity.class, 60000));

        app.click(R.id.login);
        assertNotNull(app.runUntilFront(LoginPage.class, 5000));
        app.type(R.id.login_user_name_input, "alex");
        app.click(R.id.login_button_container);
        // Only a user name is typed, and the toast is compared with the app's own string resource.
        assertEquals(app.front().getString(R.string.msg_login_password_missing), ShadowToast.getTextOfLatestToast());

        // The user id and password come from AppDriver's seed, so they match the account the core
        // was given.
        JSONObject user = AppDriver.seed().getJSONObject("user");
        app.type(R.id.login_user_name_input, user.getString("userid"));
        app.type(R.id.login_password_input, "wrong-password");
        app.click(R.id.login_button_container);
        // No page change is awaited here; after the settle either the login page or an error
        // dialog may be in front.
        app.settle(1500);
        assertTrue(app.front() instanceof LoginPage || app.front() instanceof com.branezo.inky_secure.helper.DialogActivity);
        // A null idPrefix means no user was logged in by the wrong password.
        assertEquals(null, UserProfile.idPrefix);

        // Waits until the login page is in front again, then finishes it so the retry starts from
        // the intro pages with a fresh login page.
        app.runUntilFront(LoginPage.class, 5000).finish();
        app.runUntil(() -> app.front() instanceof StartupInfoActivity, 5000);
        app.click(R.id.login);
        app.runUntilFront(LoginPage.class, 5000);
        app.type(R.id.login_user_name_input, user.getString("userid"));
        app.type(R.id.login_password_input, user.getString("password"));
        app.click(R.id.login_button_container);
        assertNotNull("inbox after login", app.runUntilFront(InboxPage.class, 60000));
        // Needs an active view, at least one guid in it, and the first guid's message in the pool;
        // the guid is cast to int for the pool lookup.
        assertTrue("the core's view of the inbox with its messages", app.runUntil(() -> CoreView.getActiveView() != null
                && CoreView.getActiveView().getGuids().length > 0
                && MessagePool.hasMessage((int) CoreView.getActiveView().getGuids()[0]), 10000));
        assertFalse(UserProfile.idPrefix.isEmpty());
    }
}
