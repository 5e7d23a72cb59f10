/*
 * Shows the mailbox whose id the parent runnable holds, found in the user's mailbox map. Unless
 * the rate-us tip was dismissed or the new-mailbox rating was already shown, it posts the rating
 * prompt 2000 ms later on the page's main looper.
 */
package com.branezo.inky_secure;

import android.content.SharedPreferences;
import android.os.Handler;

class ShowNewMailboxRunnable implements Runnable {
    final NewMailboxRunnable parent;

    ShowNewMailboxRunnable(NewMailboxRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        this.parent.page.showMailbox(UserProfile.getMailboxes().get(this.parent.mailboxUuid));
        SharedPreferences preferences = this.parent.page.getSharedPreferences(Constants.preferencesName, 0);
        boolean ratingShown = newMailboxRatingShown(preferences);
        if(!TipManager.isTipDismissed(TipType.RATE_US) && !ratingShown) {
            new Handler(this.parent.page.getMainLooper()).postDelayed(new NewMailboxRatingRunnable(this, preferences), 2000);
        }
    }

    private static boolean newMailboxRatingShown(SharedPreferences preferences) {
        // True only when the key exists and holds true; a missing key counts as not shown.
        return preferences.contains("NewMailboxRatingShown") && preferences.getBoolean("NewMailboxRatingShown", false);
    }
}
