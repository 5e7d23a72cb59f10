/*
 * Moves focus from the email field to the password field when the user confirms the email entry.
 */
package com.branezo.inky_secure.discovery;

import android.view.KeyEvent;
import android.widget.TextView;

class EmailEditorActionListener
implements TextView.OnEditorActionListener {
    final AddEmailAccountPage page;

    EmailEditorActionListener(AddEmailAccountPage addEmailAccountPage) {
        this.page = addEmailAccountPage;
    }

    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled;
        // Handles only editor action id 6 or a key event with key code 66; anything else returns
        // false so default handling applies.
        if (actionId != 6 && (keyEvent == null || keyEvent.getKeyCode() != 66)) {
            handled = false;
        } else {
            this.page.passwordInput.requestFocusFromTouch();
            handled = true;
        }
        return handled;
    }
}
