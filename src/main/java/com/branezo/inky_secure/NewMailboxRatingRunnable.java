/*
 * Shows the rate-us options dialog after a new mailbox appears, reaching the page through two
 * parent links, ShowNewMailboxRunnable and then its own parent. Setting NewMailboxRatingShown in
 * the given preferences records that the prompt has run.
 */
package com.branezo.inky_secure;

import android.content.SharedPreferences;

import com.branezo.inky_secure.helper.DialogActivity;

class NewMailboxRatingRunnable implements Runnable {
    final ShowNewMailboxRunnable parent;
    final SharedPreferences sharedPreferences;

    NewMailboxRatingRunnable(ShowNewMailboxRunnable parent, SharedPreferences sharedPreferences) {
        this.parent = parent;
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * The flag is written before the dialog opens, so the new-mailbox rating prompt counts as
     * shown even if dismissed.
     */
    @Override
    public void run() {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putBoolean("NewMailboxRatingShown", true);
        editor.apply();
        // Same request code, title, sub-content and buttons as the post-send prompt in
        // InboxBroadcastReceiver; only the rating_after_new_mailbox text differs.
        DialogActivity.showOptionsDialog(this.parent.parent.page, null, Constants.rateUsTipRequest, this.parent.parent.page.getString(R.string.rating_title), this.parent.parent.page.getString(R.string.rating_after_new_mailbox), this.parent.parent.page.getString(R.string.rating_sub_content), this.parent.parent.page.getString(R.string.rating_rate), this.parent.parent.page.getString(R.string.rating_later), true, false);
    }
}
