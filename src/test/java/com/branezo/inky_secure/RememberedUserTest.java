package com.branezo.inky_secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.branezo.inky_secure.core.NativeInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The next start after a login: the user the app saved (SaveToFile) is logged in by itself, straight to the inbox. */
@RunWith(RobolectricTestRunner.class)
public class RememberedUserTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    @Test
    public void rememberedUserStartsInTheInbox() throws Exception {
        JSONObject user = AppDriver.seed().getJSONObject("user");
        // what the previous run left: Dispatcher sends this UI command after a login
        new NativeInterface(null).jniOutSendUICmdToUI(new String[]{"SaveToFile", user.getString("userid"), user.getString("password")});

        app.launch(LoadingPage.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(app.runUntil(() -> app.front() instanceof InboxPage || app.front() instanceof StartupInfoActivity
                || app.front() instanceof LoginPage, 20000));
        assertTrue("inbox without the login page, not " + app.front(), app.front() instanceof InboxPage);
        assertEquals(user.getString("userid"), UserProfile.idPrefix);
    }
}
