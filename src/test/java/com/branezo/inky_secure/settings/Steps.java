package com.branezo.inky_secure.settings;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.stubs.ShadowNativeInterface;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Steps the SETTINGS-area tests share: finding and tapping shown text, list rows and grid cells, and reading the core stand-in's state. */
public final class Steps {
    private Steps() {
    }

    /** Taps the drawer row showing this title. */
    public static void drawerTap(AppDriver app, String title) {
        tapRow(app, R.id.nav_listview, title);
    }

    /** Taps the row showing this text in the list with this id on the page in front, scrolled into view or not. */
    public static void tapRow(AppDriver app, int listId, String text) {
        ListView list = (ListView) app.front().findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (find(row, text, false) != null) {
                list.performItemClick(row, i, adapter.getItemId(i));
                app.settle(300);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The account as the core stand-in keeps it (null when gone), once it has answered what it was sent. */
    public static JSONObject coreAccount(AppDriver app, String uuid) throws Exception {
        Map<String, JSONObject> accounts = core(app, "box", "accounts");
        return accounts.get(uuid);
    }

    /** Runs the app until the core stand-in has answered what it was sent and the app has taken the replies. */
    public static void idle(AppDriver app) throws Exception {
        app.settle(300);
        ShadowNativeInterface.awaitIdle(5000);
        app.settle(300);
    }

    /** A field of the core stand-in's state (e.g. "box", "prefs"), once it has answered what it was sent. */
    public static <T> T core(AppDriver app, String... fields) throws Exception {
        idle(app);
        Object o = ReflectionHelpers.getStaticField(ShadowNativeInterface.class, "servers");
        for (String f : fields) o = ReflectionHelpers.getField(o, f);
        @SuppressWarnings("unchecked") T t = (T) o;
        return t;
    }

    /** Taps the cell at this index of a grid on a picker page (the cell, or its first clickable view); the picked name. */
    public static String tapCell(Activity page, int gridId, int index, String resultName) {
        View cell = ((ViewGroup) page.findViewById(gridId)).getChildAt(index);
        while (!cell.isClickable() && cell instanceof ViewGroup) cell = ((ViewGroup) cell).getChildAt(0);
        cell.performClick();
        return Shadows.shadowOf(page).getResultIntent().getStringExtra(resultName);
    }

    /** The shown text view with this text on the page in front, or null. */
    public static TextView shown(AppDriver app, String text) {
        return find(app.front().getWindow().getDecorView(), text, true);
    }

    private static TextView find(View v, String text, boolean shown) {
        if (shown && !v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text, shown);
            if (found != null) return found;
        }
        return null;
    }

    /** Touches the shown text (down and up on it), for views that take touches rather than clicks, such as message rows. */
    public static void touch(AppDriver app, String text) {
        View v = shown(app, text), root = v.getRootView();
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, root.getWidth() * 0.2f, at[1] + v.getHeight() / 2f, 0);
            root.dispatchTouchEvent(e);
            e.recycle();
        }
        app.settle(300);
    }
}
