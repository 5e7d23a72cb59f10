/*
 * Dismisses the encryption suggestion by hiding the clicked view's parent container and setting
 * the Composer's ignoreEncryptSuggestion flag, leaving encryption itself unchanged.
 */
package com.branezo.inky_secure.composer;

import android.view.View;

class EncryptSuggestionDismissClickListener implements View.OnClickListener {
    final /* synthetic */ Composer composer;

    EncryptSuggestionDismissClickListener(Composer composer) {
        this.composer = composer;
    }

    @Override
    public void onClick(View v) {
        ((View) v.getParent()).setVisibility(View.GONE);
        this.composer.ignoreEncryptSuggestion = true;
    }
}
