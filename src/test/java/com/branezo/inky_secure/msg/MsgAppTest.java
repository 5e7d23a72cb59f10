package com.branezo.inky_secure.msg;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.stubs.ShadowNativeInterface;

import java.time.Duration;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** Base of the msg job tests: the app with the core stand-in, and the finger steps its list takes (touch, not item clicks). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public abstract class MsgAppTest {
    final AppDriver app = new AppDriver();
    InboxPage page;

    @After
    public void stop() {
        app.shutDown();
    }

    void startInInbox() throws Exception {
        page = app.startLoggedIn();
        app.tapText("Inbox");
    }

    boolean shows(String text) {
        return app.shows(text);
    }

    static View find(View v, String text) {
        return AppDriver.findText(v, text);
    }

    /** Touches the shown text: a tap, a long press (holdMs) or a horizontal swipe (dx px, < 0 to the left). */
    void touch(String text, float dx, long holdMs) {
        quiet();
        if (!app.runUntil(() -> shows(text), 5000)) throw new AssertionError("no \"" + text + "\" shown");
        if (dx != 0 || holdMs > 0) later(100);   // a pending layout first
        View v = find(app.front().getWindow().getDecorView(), text), root = v.getRootView();
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = root.getWidth() * (dx < 0 ? 0.8f : 0.2f), y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        send(root, down, MotionEvent.ACTION_DOWN, x, y);
        if (holdMs > 0) later(holdMs);
        for (int i = 1; i <= 6 && dx != 0; i++) {
            later(10);
            send(root, down, MotionEvent.ACTION_MOVE, x + dx * i / 6, y);
        }
        send(root, down, MotionEvent.ACTION_UP, x + dx, y);
        if (dx != 0) later(500);   // the row's animation
        app.settle(50);
    }

    void tap(String text) {
        touch(text, 0, 0);
    }

    /** Swipes the row that shows the text and taps the revealed button. */
    void swipeAndTap(String text, float dx, int button) {
        touch(text, dx, 0);
        View row = find(app.front().getWindow().getDecorView(), text);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        row.findViewById(button).performClick();
        app.settle(100);
    }

    private static void send(View root, long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the service hand its commands on, the core answer them and the app take the answers in. */
    void quiet() {
        app.settle(300);
        try {
            ShadowNativeInterface.awaitIdle(3000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        app.settle(200);
    }

    String body() {
        WebView body = app.front().findViewById(R.id.msg_body);
        ShadowWebView.LoadDataWithBaseURL data = body == null || !body.isShown() ? null : shadowOf(body).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }

    <T extends Fragment> T shown(Class<T> type) {
        for (Fragment f : page.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isVisible()) return type.cast(f);
        return null;
    }

    boolean lists(String subject) {
        return find(shown(MessageListFragment.class).getView(), subject) != null;
    }

    /** Goes back (the tag panel closes first) until no message is shown. */
    void backToList() {
        for (int i = 0; i < 3 && shown(MessageFragment.class) != null; i++) {
            page.onBackPressed();
            app.settle(300);
        }
    }

    /** Opens the row with this subject (from the list, or from a message shown) and waits for the whole message. */
    void open(String subject) {
        backToList();
        tap(subject);
        if (!app.runUntil(() -> {
            MessageFragment shown = shown(MessageFragment.class);
            Message m = shown == null ? null : MessagePool.getMessage(shown.messageGuid);
            return m != null && m.fullyFetched && subject.equals(m.subject) && body().length() > 0;
        }, 5000)) throw new AssertionError(subject + " did not open");
        quiet();
    }
}
