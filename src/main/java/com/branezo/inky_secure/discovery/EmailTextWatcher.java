/*
 * Keeps the continue control in step with the email field for one provider, and resets the page on
 * every change to the email text.
 */
package com.branezo.inky_secure.discovery;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.LinearLayout;

class EmailTextWatcher
implements TextWatcher {
    final AddEmailAccountPage page;
    final Provider provider;

    EmailTextWatcher(AddEmailAccountPage addEmailAccountPage, Provider provider) {
        this.page = addEmailAccountPage;
        this.provider = provider;
    }

    public void afterTextChanged(Editable editable) {
        String email = this.page.emailInput.getText().toString();
        AddEmailAccountPage addEmailAccountPage = this.page;
        LinearLayout linearLayout = addEmailAccountPage.continueLayout;
        ImageView imageView = this.page.statusIcon;
        // Continue is enabled only for a non-empty address plus a password or a provider needing
        // none; for example, an address with an empty password stays disabled unless
        // noPasswordRequired is set.
        boolean enabled = !email.isEmpty() && (this.page.passwordInput.getText().length() > 0 || this.provider.noPasswordRequired);
        addEmailAccountPage.setActionEnabled(linearLayout, imageView, enabled);
    }

    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    /**
     * Any edit resets the page, which disables continue; afterTextChanged then re-enables it if
     * the rule above allows.
     */
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        this.page.resetState();
    }
}
