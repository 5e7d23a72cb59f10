/*
 * Submits the credentials when the user confirms entry in the password field.
 */
package com.branezo.inky_secure.discovery;

import android.view.KeyEvent;
import android.widget.TextView;

class PasswordEditorActionListener
implements TextView.OnEditorActionListener {
    final AddEmailAccountPage page;

    PasswordEditorActionListener(AddEmailAccountPage addEmailAccountPage) {
        this.page = addEmailAccountPage;
    }

    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled;
        // Handles only editor action id 6 or a key event with key code 66; anything else returns
        // false so default handling applies.
        if (actionId != 6 && (keyEvent == null || keyEvent.getKeyCode() != 66)) {
            handled = false;
        } else {
            this.page.submitCredentials();
            handled = true;
        }
        return handled;
    }
}
