/*
 * Dismisses the signing suggestion by hiding the clicked view's parent container and setting the
 * Composer's ignoreSigningSuggestion flag, without changing signingEnabled.
 */
package com.branezo.inky_secure.composer;

import android.view.View;

class SigningSuggestionDismissClickListener implements View.OnClickListener {
    final /* synthetic */ Composer composer;

    SigningSuggestionDismissClickListener(Composer composer) {
        this.composer = composer;
    }

    @Override
    public void onClick(View v) {
        ((View) v.getParent()).setVisibility(View.GONE);
        this.composer.ignoreSigningSuggestion = true;
    }
}
