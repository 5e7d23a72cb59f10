/*
 * Accepts the signing suggestion by hiding the clicked view's parent container and setting both
 * signingEnabled and signingModified on the Composer directly, not through a toggle method as the
 * encryption suggestion does.
 */
package com.branezo.inky_secure.composer;

import android.view.View;

class SigningSuggestionAcceptClickListener implements View.OnClickListener {
    final /* synthetic */ Composer composer;

    SigningSuggestionAcceptClickListener(Composer composer) {
        this.composer = composer;
    }

    @Override
    public void onClick(View v) {
        ((View) v.getParent()).setVisibility(View.GONE);
        this.composer.signingEnabled = true;
        this.composer.signingModified = true;
    }
}
