package com.branezo.inky_secure;

import android.content.SharedPreferences;

import com.branezo.inky_secure.helper.DialogActivity;

class InboxPage$12$1$1 implements Runnable {
    final InboxPage$12$1 parent;
    final SharedPreferences sharedPreferences;

    InboxPage$12$1$1(InboxPage$12$1 parent, SharedPreferences sharedPreferences) {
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
        DialogActivity.showOptionsDialog(this.parent.parent.page, null, Constants.rateUsTipRequest, this.parent.parent.page.getString(2131362521), this.parent.parent.page.getString(2131362497), this.parent.parent.page.getString(2131362759), this.parent.parent.page.getString(2131361908), this.parent.parent.page.getString(2131361903), true, false);
    }
}
