/*
 * When the email field loses focus holding an address different from the stored one, it stores the
 * address, clears credentialsChecked and starts classification early, so a submit that follows can
 * pass validation without waiting.
 */
package com.branezo.inky_secure.discovery;

import android.view.View;

class EmailFocusChangeListener
implements View.OnFocusChangeListener {
    final AddEmailAccountPage page;

    EmailFocusChangeListener(AddEmailAccountPage addEmailAccountPage) {
        this.page = addEmailAccountPage;
    }

    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus && !this.page.emailInput.getText().toString().equals(DiscoveryManager.getEmailAddress())) {
            this.page.credentialsChecked = false;
            DiscoveryManager.setEmailAddress(this.page.emailInput.getText().toString());
            DiscoveryManager.requestClassify();
        }
    }
}
