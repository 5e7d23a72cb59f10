package com.branezo.inky_secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import com.branezo.inky_secure.apps.ForgotPasswordPage;
import com.branezo.inky_secure.discovery.AddEmailSelectionPage;
import com.branezo.inky_secure.discovery.CreateAccountPage;
import com.branezo.inky_secure.discovery.ResetPasswordPage;
import com.branezo.inky_secure.helper.DialogActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Sign-up from the intro pages: a taken name is refused, a new one is created, logged in, asked for a security question and lands in its inbox. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")   // the drawer list shows every row down to Log out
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
        // the new user's device is not yet trusted: the app asks for a security question
        assertNotNull("security question page", app.runUntilFront(SecurityQuestionPage.class, 5000));
        app.type(R.id.security_question_input, "First street?");
        app.type(R.id.security_answer_input, "Elm");
        app.click(R.id.security_question_save);
        InboxPage inbox = app.runUntilFront(InboxPage.class, 5000);
        assertNotNull("inbox of the new user", inbox);

        // Forgot password asks the saved question
        app.tapText(inbox.getString(R.string.logout_app_title));
        app.runUntilFront(DialogActivity.class, 5000);
        app.click(R.id.dialog_positive);
        app.runUntilFront(StartupInfoActivity.class, 20000);
        app.click(R.id.login);
        app.runUntilFront(LoginPage.class, 5000);
        app.click(R.id.forgot_password_button);
        app.runUntilFront(ForgotPasswordPage.class, 5000);
        app.type(R.id.forgot_password_user_input, "robin");
        app.click(R.id.forgot_password_next);
        ResetPasswordPage reset = app.runUntilFront(ResetPasswordPage.class, 5000);
        assertEquals("First street?", ((TextView) reset.findViewById(R.id.tv_question)).getText().toString());
    }
}
