/*
 * Watches the password field of AddEmailAccountPage: each edit recomputes whether Continue is
 * enabled and publishes the password in the shared DiscoveryManager state. The other two callbacks
 * do nothing.
 */
package com.branezo.inky_secure.discovery;

import android.text.Editable;
import android.text.TextWatcher;

class PasswordTextWatcher
implements TextWatcher {
    final AddEmailAccountPage page;

    PasswordTextWatcher(AddEmailAccountPage addEmailAccountPage) {
        this.page = addEmailAccountPage;
    }

    /**
     * Continue needs both fields non-empty. The current password is copied into
     * DiscoveryManager.clientHint on every edit.
     */
    public void afterTextChanged(Editable editable) {
        this.page.setActionEnabled(this.page.continueLayout, this.page.statusIcon, this.page.emailInput.getText().length() > 0 && this.page.passwordInput.getText().length() > 0);
        DiscoveryManager.clientHint = this.page.passwordInput.getText().toString();
    }

    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    /**
     * Unlike the address watcher, a password edit leaves the page's discovery state as it is.
     */
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
