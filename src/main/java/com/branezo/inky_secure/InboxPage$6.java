package com.branezo.inky_secure;

import android.view.View;

class InboxPage$6 implements View.OnClickListener {
    final InboxPage page;

    InboxPage$6(InboxPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        // Routes this click through the activity's normal back handling.
        this.page.onBackPressed();
    }
}
