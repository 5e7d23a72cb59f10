/*
 * Acts only when an animation ends. A pending smart-card update is finished first; otherwise the
 * body is reloaded, but only when this listener was built to collapse on end and the fragment is
 * not paused.
 */
package com.branezo.inky_secure.msg;

import android.view.animation.Animation;

class CollapseAnimationListener implements Animation.AnimationListener {

    final MessageFragment owner;
    final boolean collapseOnEnd;

    CollapseAnimationListener(MessageFragment owner, boolean collapseOnEnd) {
        this.owner = owner;
        this.collapseOnEnd = collapseOnEnd;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The updating flag is cleared here, so a later animation end is not treated as the end of
        // an update again.
        if (owner.updating) {
            owner.smartCardHelper.finish(owner);
            owner.updating = false;
        } else if (collapseOnEnd && !owner.paused) {
            owner.reloadBody(false);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
