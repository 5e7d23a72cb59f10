/*
 * Accepts the encryption suggestion by hiding the clicked view's parent container and then calling
 * toggleEncryption on the Composer.
 */
package com.branezo.inky_secure.composer;

import android.view.View;

class EncryptSuggestionAcceptClickListener implements View.OnClickListener {
    final /* synthetic */ Composer composer;

    EncryptSuggestionAcceptClickListener(Composer composer) {
        this.composer = composer;
    }

    @Override
    public void onClick(View v) {
        ((View) v.getParent()).setVisibility(View.GONE);
        this.composer.toggleEncryption();
    }
}
