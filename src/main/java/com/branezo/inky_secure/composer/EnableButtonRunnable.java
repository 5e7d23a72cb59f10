/*
 * Runnable that re-enables the send button, sets its send-or-schedule label, and fills the text
 * view with the signed-with message built from text. It does nothing if any of the three is null
 * or the composer has a send in progress. Any exception while doing this is swallowed.
 */
package com.branezo.inky_secure.composer;

import android.support.annotation.Nullable;
import android.widget.Button;
import android.widget.TextView;

import com.branezo.inky_secure.R;

class EnableButtonRunnable implements Runnable {
    private Button button;
    private TextView textView;
    private String text;
    final Composer composer;

    public EnableButtonRunnable(Composer composer, @Nullable Button button, @Nullable TextView textView, @Nullable String text) {
        this.composer = composer;
        this.button = button;
        this.textView = textView;
        this.text = text;
    }

    @Override
    public void run() {
        try {
            // The sendInProgress check keeps the button disabled when this runs while a send is
            // under way.
            if (button != null && textView != null && text != null && !composer.sendInProgress) {
                button.setEnabled(true);
                button.setText(R.string.composer_action_send_or_schedule);
                textView.setText(composer.getString(R.string.composer_text_label_email_is_signed_with, text));
            }
        }
        catch(Exception e) { }
    }
}
