/*
 * Drives four launches of LoadingPage in one logged-in session: a mailto link, a file share with a
 * recipient, an empty share and a share with subject and text. Each resulting Composer is read
 * through reflection on its private fields (To and Cc token views, subject field, outgoing
 * message), then finished. The test waits for the inbox to be in front again before the next
 * launch. The last step checks that a share after an empty one fills the composer from its own
 * extras.
 */
package com.branezo.inky_secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.branezo.inky_secure.composer.Composer;
import com.branezo.inky_secure.composer.OutgoingMessage;
import com.branezo.inky_secure.helper.TokenScrollView;
import com.branezo.inky_secure.msg.Attachment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A mailto link and a shared file, handed to the launcher page, each open the Composer with a new draft. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    @Test
    public void mailtoAndSharedFileOpenTheComposer() throws Exception {
        app.startLoggedIn();

        // Two To addresses come before the query and two Cc addresses come in the cc parameter,
        // each list split on commas; subject=Maps should fill the subject field.
        app.launch(LoadingPage.class, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:jordan.kim@example.net,kit@example.com?subject=Maps&cc=ola@example.com,sam.lee@example.net")));
        Composer composer = app.runUntilFront(Composer.class, 20000);
        assertNotNull("composer for the mailto link", composer);
        // The empty string turns the first List into a String, so both token lists print back to
        // back as "[a, b][c, d]" and one comparison covers To and Cc.
        assertEquals("each address its own token", "[jordan.kim@example.net, kit@example.com][ola@example.com, sam.lee@example.net]",
                to(composer) + "" + ReflectionHelpers.<TokenScrollView>getField(composer, "ccTokens").getTokens());
        assertEquals("Maps", ReflectionHelpers.<android.widget.TextView>getField(composer, "subjectField").getText().toString());
        composer.finish();
        // Waiting for the inbox keeps the next launch from starting over the closing composer.
        app.runUntil(() -> app.front() instanceof InboxPage, 5000);

        // The file goes in the app's files directory, so a file URI to it can be read by the app.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "route.txt");
        Files.write(file.toPath(), "Ridge trail, 7 am".getBytes(StandardCharsets.UTF_8));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"sam.lee@example.net"});
        app.launch(LoadingPage.class, send);
        Composer shared = app.runUntilFront(Composer.class, 20000);
        assertNotNull("composer for the shared file", shared);
        assertTrue(to(shared).contains("sam.lee@example.net"));
        // Only the first attachment is checked, and its localPath must name a readable file with
        // the same bytes as the shared one.
        Attachment attached = ReflectionHelpers.<OutgoingMessage>getField(shared, "outgoingMessage").getAttachments().get(0);
        assertEquals("route.txt", attached.fileName);
        assertEquals("Ridge trail, 7 am", new String(Files.readAllBytes(new File(attached.localPath).toPath()), StandardCharsets.UTF_8));
        shared.finish();
        app.runUntil(() -> app.front() instanceof InboxPage, 5000);

        // The share has no stream, address, subject or text, so the test waits for the inbox
        // instead of a composer.
        app.launch(LoadingPage.class, new Intent(Intent.ACTION_SEND).setType("text/plain"));   // an empty share: no composer
        app.runUntil(() -> app.front() instanceof InboxPage, 20000);
        // Gives pending work from the empty share time to run, so the composer found next belongs
        // to the following intent.
        app.settle(1000);
        app.launch(LoadingPage.class, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_EMAIL, new String[]{"kit@example.com"})
                .putExtra(Intent.EXTRA_SUBJECT, "Tea").putExtra(Intent.EXTRA_TEXT, "At four?"));
        Composer next = app.runUntilFront(Composer.class, 20000);
        // The To token list's text, a space and the subject; EXTRA_TEXT is not checked.
        assertEquals("the next share opens with its own fields", "[kit@example.com] Tea",
                to(next) + " " + ReflectionHelpers.<android.widget.TextView>getField(next, "subjectField").getText());
    }

    /**
     * Reads the composer's private toTokens field.
     */
    private static java.util.List<String> to(Composer composer) {
        return ReflectionHelpers.<TokenScrollView>getField(composer, "toTokens").getTokens();
    }
}
