/*
 * Runs the Google path of the add-account flow. With the Google provider the page hides the
 * address field and shows a sign-in button, and one click must reach the success page with nothing
 * typed. It then checks DiscoveryManager's static state: an address containing "@" and a GOOD
 * incoming result.
 */
package com.branezo.inky_secure.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Google: the sign-in button, the sign-in screen's auth code to the core, classify and discovery, then the success page. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    /**
     * Each test instance has its own driver, shut down after the test.
     */
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    @Test
    public void signInWithGoogle() throws Exception {
        AddAccountTest.addAccount(app, app.startLoggedIn());
        app.tapText("Google");
        AddEmailAccountPage page = app.runUntilFront(AddEmailAccountPage.class, 3000);
        assertEquals(View.VISIBLE, page.findViewById(R.id.google_sign_in_button).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.email_input).getVisibility());

        app.click(R.id.google_sign_in_button);
        // The longer wait covers sign-in, classification and discovery before the success page.
        assertNotNull(app.runUntilFront(AddEmailSuccessPage.class, 10000));
        assertTrue("the signed-in address, from the core's answer to the auth code", DiscoveryManager.getEmailAddress().contains("@"));
        assertEquals("GOOD", DiscoveryManager.incomingSettings.result);
    }
}
