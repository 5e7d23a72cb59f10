package com.branezo.inky_secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import com.branezo.inky_secure.discovery.AddEmailSelectionPage;
import com.branezo.inky_secure.discovery.CreateAccountPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-up from the intro pages: a taken name is refused, a new one is created, logged in and lands in its inbox. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    @Test
    public void signUpOpensTheNewUsersInbox() throws Exception {
        app.launch(LoadingPage.class, new Intent(Intent.ACTION_MAIN));
        assertNotNull(app.runUntilFront(StartupInfoActivity.class, 20000));
        app.click(R.id.sign_up);
        CreateAccountPage page = app.runUntilFront(CreateAccountPage.class, 5000);
        assertNotNull("sign-up page", page);

        app.type(R.id.et_userid, AppDriver.seed().getJSONObject("user").getString("userid"));
        app.type(R.id.et_password1, "new-secret-7");
        app.type(R.id.et_password2, "new-secret-7");
        app.click(R.id.bt_create);
        TextView status = (TextView) page.findViewById(R.id.tv_availability);
        app.runUntil(() -> status.length() > 0, 5000);
        assertEquals(page.getString(R.string.create_account_unavailable), status.getText().toString());

        app.type(R.id.et_userid, "robin");
        app.click(R.id.bt_create);
        // the new user's inbox opens and leads on to adding a first mail account
        assertNotNull("add-account page over the inbox", app.runUntilFront(AddEmailSelectionPage.class, 20000));
        assertEquals("robin", UserProfile.idPrefix);
        app.front().finish();
        assertNotNull("inbox of the new user", app.runUntilFront(InboxPage.class, 5000));
    }
}
