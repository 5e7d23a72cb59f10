/*
 * Holds its AddEmailAccountPage and passes each click on to that page, with no state or logic of
 * its own.
 */
package com.branezo.inky_secure.discovery;

import android.view.View;

class CancelClickListener
implements View.OnClickListener {
    final AddEmailAccountPage page;

    CancelClickListener(AddEmailAccountPage addEmailAccountPage) {
        this.page = addEmailAccountPage;
    }

    /**
     * Cancel behaves exactly like the back button.
     */
    public void onClick(View view) {
        this.page.onBackPressed();
    }
}
