/*
 * Follows the forgot-password flow from a cold start: loading page, intro page, login page, then
 * the forgot-password page with the seeded user id. The reset page must show the seeded question.
 * A wrong answer opens a dialog whose positive button returns to that same reset page instance.
 * The right answer opens a confirmation dialog that leads back to login, where the new password
 * has to reach the inbox.
 */
package com.branezo.inky_secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.branezo.inky_secure.apps.ForgotPasswordPage;
import com.branezo.inky_secure.discovery.ResetPasswordPage;
import com.branezo.inky_secure.helper.DialogActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Forgot password: the user id brings the security question, the right answer sets a new password to log in with. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    @Test
    public void resetThroughTheSecurityQuestionThenLogIn() throws Exception {
        JSONObject user = AppDriver.seed().getJSONObject("user");
        app.launch(LoadingPage.class, new Intent(Intent.ACTION_MAIN));
        // The first page after the cold start is given 20 s; the later page changes within the
        // flow get 5 s.
        assertNotNull(app.runUntilFront(StartupInfoActivity.class, 20000));
        app.click(R.id.login);
        assertNotNull(app.runUntilFront(LoginPage.class, 5000));
        app.click(R.id.forgot_password_button);
        assertNotNull(app.runUntilFront(ForgotPasswordPage.class, 5000));
        app.type(R.id.forgot_password_user_input, user.getString("userid"));
        app.click(R.id.forgot_password_next);

        ResetPasswordPage reset = app.runUntilFront(ResetPasswordPage.class, 5000);
        assertNotNull("reset page after the user id", reset);
        assertEquals(user.getString("question"), ((TextView) reset.findViewById(R.id.tv_question)).getText().toString());
        app.type(R.id.et_answer, "wrong answer");
        // The two new passwords match, so the coming refusal can only be caused by the wrong
        // answer.
        app.type(R.id.et_password1, "new-pass-1");
        app.type(R.id.et_password2, "new-pass-1");
        app.click(R.id.bt_change);
        assertNotNull("refusal dialog", app.runUntilFront(DialogActivity.class, 5000));
        app.click(R.id.dialog_positive);
        // The identity check shows the dialog closed back onto the same reset page, so its
        // password fields still hold new-pass-1.
        assertTrue(app.runUntil(() -> app.front() == reset, 5000));

        // Only the answer is retyped; both password fields keep the values from the refused try.
        app.type(R.id.et_answer, user.getString("answer"));
        app.click(R.id.bt_change);
        assertNotNull("reset confirmation", app.runUntilFront(DialogActivity.class, 5000));
        app.click(R.id.dialog_positive);
        assertNotNull("back at login", app.runUntilFront(LoginPage.class, 5000));

        app.type(R.id.login_user_name_input, user.getString("userid"));
        // Logging in with new-pass-1 instead of the seeded password shows that the reset was
        // stored.
        app.type(R.id.login_password_input, "new-pass-1");
        app.click(R.id.login_button_container);
        assertNotNull("inbox with the new password", app.runUntilFront(InboxPage.class, 20000));
    }
}
