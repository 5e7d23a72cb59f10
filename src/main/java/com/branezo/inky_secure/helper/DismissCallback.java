/*
 * SwipeDismissListener calls canDismiss on touch down, and onDismissed after the collapse
 * animation ends.
 */
package com.branezo.inky_secure.helper;

import android.view.View;

public interface DismissCallback {
    void onDismissed(View view, Object token);

    boolean canDismiss(Object token);
}
