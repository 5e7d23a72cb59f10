/*
 * Routes a click to the page's onBackPressed, so the view acts the same as the system back key.
 */
package com.branezo.inky_secure;

import android.view.View;

class NavigationBackClickListener implements View.OnClickListener {
    final InboxPage page;

    NavigationBackClickListener(InboxPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        this.page.onBackPressed();
    }
}
