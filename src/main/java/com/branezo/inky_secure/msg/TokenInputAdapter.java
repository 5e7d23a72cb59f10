/*
 * Progress callbacks for the token input. Done puts focus back in the text field, success removes
 * the token named by the given string, and failure is ignored.
 */
package com.branezo.inky_secure.msg;

import com.branezo.inky_secure.helper.ProgressListener;

class TokenInputAdapter implements ProgressListener {

    final MessageFragment owner;

    TokenInputAdapter(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDone() {
        owner.tokenView.getAutoCompleteTextView().requestFocusFromTouch();
    }

    @Override
    public void onSuccess(String string) {
        owner.tokenView.removeToken(string);
    }

    @Override
    public void onFailure(String string) {
        // do nothing
    }
}
