/*
 * Applies the end state of a show or hide animation of the inbox page's shared compose button. A
 * hide makes the button unclickable as soon as the animation starts and removes it from layout
 * when it ends. At the end, in both cases, the button's click, long-click and enabled states and
 * the shared visibility flag are set to the target state. Then the optional callback runs.
 */
package com.branezo.inky_secure;

import android.view.View;
import android.view.animation.Animation;

import com.branezo.inky_secure.helper.CompletionCallback;

final class ComposeButtonAnimationListener implements Animation.AnimationListener {
    /**
     * Target state: true leaves the button shown and usable, false leaves it gone and inert.
     */
    final boolean enabled;
    final CompletionCallback finishCallback;

    ComposeButtonAnimationListener(boolean enabled, CompletionCallback finishCallback) {
        this.enabled = enabled;
        this.finishCallback = finishCallback;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // A hide blocks clicks from the first frame, while a show makes the button clickable only
        // once the animation ends.
        if(!this.enabled) {
            InboxPage.composeButton.setClickable(false);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if(!this.enabled) {
            InboxPage.composeButton.setVisibility(View.GONE);
        }

        InboxPage.composeButton.setClickable(this.enabled);
        InboxPage.composeButton.setLongClickable(this.enabled);
        InboxPage.composeButton.setEnabled(this.enabled);
        boolean visible = this.enabled;
        InboxPage.composeButtonVisible = visible;
        if(this.finishCallback != null) {
            this.finishCallback.onComplete();
        }

        // Cleared only after the callback returns, so the callback still runs while this flag
        // reads true.
        InboxPage.composeButtonAnimating = false;
    }
}
