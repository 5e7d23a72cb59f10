/*
 * Click listener whose onClick ignores the clicked view and does nothing.
 */
package com.branezo.inky_secure.helper;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener {
    public void onClick(View view) {
        // do nothing
    }
}
