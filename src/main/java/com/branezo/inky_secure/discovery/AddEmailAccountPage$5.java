package com.branezo.inky_secure.discovery;

import android.view.View;

class AddEmailAccountPage$5
implements View.OnClickListener {
    final AddEmailAccountPage page;

    AddEmailAccountPage$5(AddEmailAccountPage addEmailAccountPage) {
        this.page = addEmailAccountPage;
    }

    /**
     * Cancel behaves exactly like the back button.
     */
    public void onClick(View view) {
        this.page.onBackPressed();
    }
}
