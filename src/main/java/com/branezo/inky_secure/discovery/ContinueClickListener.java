/*
 * Sends taps on the continue area to submitCredentials, which validates, classifies if needed and
 * proceeds.
 */
package com.branezo.inky_secure.discovery;

import android.view.View;

class ContinueClickListener
implements View.OnClickListener {
    final AddEmailAccountPage page;

    ContinueClickListener(AddEmailAccountPage addEmailAccountPage) {
        this.page = addEmailAccountPage;
    }

    public void onClick(View view) {
        this.page.submitCredentials();
    }
}
