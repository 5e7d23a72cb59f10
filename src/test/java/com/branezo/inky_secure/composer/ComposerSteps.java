package com.branezo.inky_secure.composer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.discovery.AddAccountTest;
import com.branezo.inky_secure.discovery.AddEmailAccountPage;
import com.branezo.inky_secure.discovery.AddEmailCompleteActivity;
import com.branezo.inky_secure.discovery.AddEmailSuccessPage;
import com.branezo.inky_secure.discovery.SecurityDescriptionActivity;
import com.branezo.inky_secure.stubs.ShadowNativeInterface;

import java.time.Duration;

import org.robolectric.util.ReflectionHelpers;

/** Steps the composer and contact tests share. Under Robolectric the editor page runs no script: the test answers for it. */
public final class ComposerSteps {
    private ComposerSteps() {
    }

    /** Adds a second account from the drawer (Google sign-in) and comes back to the inbox, as AddAccountTest does. */
    static void addAccount(AppDriver app, Activity inbox) {
        AddAccountTest.addAccount(app, inbox);
        app.tapText("Google");
        app.runUntilFront(AddEmailAccountPage.class, 3000);
        app.click(R.id.google_sign_in_button);
        app.runUntilFront(AddEmailSuccessPage.class, 10000);
        app.click(R.id.securityContainer);
        app.runUntilFront(SecurityDescriptionActivity.class, 3000);
        app.click(R.id.iv_closeDescription);   // the account is added
        app.runUntilFront(AddEmailCompleteActivity.class, 3000);
        later(app, 16000);
        app.click(R.id.add_email_receive);
        if (app.runUntilFront(InboxPage.class, 3000) == null) throw new AssertionError("no inbox after adding an account");
    }

    /** Taps compose on the inbox list; the core's new draft opens the composer. */
    static Composer openComposer(AppDriver app) {
        openInbox(app);
        later(app, 1000);   // the compose button slides in
        app.click(R.id.compose_button);
        return waitForComposer(app);
    }

    static void openInbox(AppDriver app) {
        app.runUntil(() -> shown(app, "Inbox"), 5000);
        app.tapText("Inbox");
    }

    /** The composer in front, once the page has its body (placed 1.5 s after loading) and has handed it back. */
    static Composer waitForComposer(AppDriver app) {
        Composer c = app.runUntilFront(Composer.class, 10000);
        if (c == null) throw new AssertionError("no composer in front");
        later(app, 1600);
        String placed = ReflectionHelpers.getField(c.bodyEditor, "pendingInnerHtml");
        answerEditor(c, placed, placed);
        return c;
    }

    /** Lets the app's clock run on (delayed posts, animations). */
    public static void later(AppDriver app, long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        app.settle(100);
    }

    /** What the page's getInnerHtmlAndText() does: hands the editor's content to the bridge, for each request waiting. */
    static void answerEditor(Composer c, String html, String text) {
        while (ReflectionHelpers.getField(c.bodyEditor, "pendingCallback") != null) {
            c.bodyEditor.sendHtmlAndTextToHost(html, text);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Types a prefix into a recipient field and taps the first suggestion of the dropdown. */
    static void pick(AppDriver app, AutoCompleteTextView field, String prefix) {
        field.setText(prefix);
        if (!app.runUntil(() -> field.getAdapter().getCount() > 1, 5000)) throw new AssertionError("no suggestion for " + prefix);
        field.showDropDown();
        ListView rows = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        app.settle(300);
    }

    static void menu(AppDriver app, Composer c, int id) {
        ((Toolbar) c.findViewById(R.id.composer_toolbar)).getMenu().performIdentifierAction(id, 0);
        app.settle(200);
    }

    public static boolean shown(AppDriver app, String text) {
        return app.shows(text);
    }

    /** Opens a message of the list with a tap on its row (the list takes rows by touch). */
    static void openMessage(AppDriver app, String subject) {
        if (!app.runUntil(() -> shown(app, subject), 5000)) throw new AssertionError("no " + subject);
        View root = app.front().getWindow().getDecorView();
        int[] at = new int[2];
        AppDriver.findText(root, subject).getLocationOnScreen(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 50, at[1] + 5, 0);
            root.dispatchTouchEvent(e);
            e.recycle();
        }
        app.settle(300);
    }

    /** Taps a row of the home page's list (also rows below the screen's end). */
    public static void homeTap(AppDriver app, String title) {
        ListView list = app.front().findViewById(R.id.nav_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView t = row.findViewById(R.id.nav_item_title);
            if (t != null && title.contentEquals(t.getText())) {
                list.performItemClick(row, i, i);
                later(app, 1000);   // the page slides in
                return;
            }
        }
        throw new AssertionError("no home row " + title);
    }

    /** A field of the core stand-in's state for the logged-in user ("drafts", "messages", "contacts"), once it has answered. */
    public static <T> T core(AppDriver app, String field) throws Exception {
        app.settle(300);
        ShadowNativeInterface.awaitIdle(5000);
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ShadowNativeInterface.class, "servers"), "box"), field);
    }
}
