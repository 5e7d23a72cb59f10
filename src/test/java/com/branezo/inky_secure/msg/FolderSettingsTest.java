package com.branezo.inky_secure.msg;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.core.CoreView;

import org.junit.Test;

/** Folders of the account list their own messages; its settings page sets how many the folder view asks the core for. */
public class FolderSettingsTest extends MsgAppTest {
    @Test
    public void folderListsItsMailAndTakesItsLimit() throws Exception {
        page = app.startLoggedIn();
        app.tapText("alex.reed@example.org");
        app.tapText("Archive");
        assertTrue(app.runUntil(() -> lists("Your March statement"), 5000));
        page.onBackPressed();   // a second folder of the account lists its own mail
        assertTrue(app.runUntil(() -> shows("Inbox"), 5000));
        app.tapText("Inbox");
        assertTrue(app.runUntil(() -> rows() > 2 && lists("Dinner on Sunday?") && !lists("Your March statement"), 5000));
        View bar = app.front().findViewById(R.id.ll_filter_container);   // at 320dp every button has a width in its scrolling row
        for (int id : new int[]{R.id.btn_show_search, R.id.btn_filter_type, R.id.btn_filter_accounts, R.id.btn_sort_list, R.id.btn_apply_filter, R.id.btn_action_menu})
            assertTrue("button " + id, bar.findViewById(id).getWidth() > 0);
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {   // a tap on the bar's own end
            MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, at[0] + bar.getWidth() - 10, at[1] + bar.getHeight() / 2f, 0);
            bar.getRootView().dispatchTouchEvent(e);
        }
        assertTrue("settings page", app.runUntil(() -> shown(FolderSettingsFragment.class) != null, 3000));
        app.type(R.id.perMailboxLimit_Edit, "2");
        page.onBackPressed();
        assertTrue("limit applied", app.runUntil(() -> rows() == 2, 5000));
    }

    private static int rows() {
        return CoreView.getActiveView() == null ? 0 : CoreView.getActiveView().getTotalCount();
    }
}
