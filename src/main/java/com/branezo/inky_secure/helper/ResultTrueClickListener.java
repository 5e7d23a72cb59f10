/*
 * Dialog button listener that reports its stored name with a true result to the stored
 * ButtonCallback. When the callback is null, the click is silently ignored.
 */
package com.branezo.inky_secure.helper;

import android.content.DialogInterface;

final class ResultTrueClickListener implements DialogInterface.OnClickListener {
    final ButtonCallback callback;
    final String name;

    ResultTrueClickListener(ButtonCallback callback, String name) {
        this.callback = callback;
        this.name = name;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (callback != null) {
            callback.onResult(name, true);
        }
    }
}
