package com.branezo.inky_secure.discovery;

import android.view.View;

class AddEmailAccountPage$4
implements View.OnClickListener {
    final AddEmailAccountPage page;

    AddEmailAccountPage$4(AddEmailAccountPage addEmailAccountPage) {
        this.page = addEmailAccountPage;
    }

    /**
     * A Continue click submits, the same as the password field's done key.
     */
    public void onClick(View view) {
        this.page.submitCredentials();
    }
}
