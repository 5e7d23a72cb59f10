/*
 * Accelerate-decelerate interpolator that, each time the animation asks for a value, reports the
 * revealed layout and the active layout's current translationX to onSwipeProgress, giving progress
 * callbacks during animated swipes.
 */
package com.branezo.inky_secure.msg;

import android.view.animation.AccelerateDecelerateInterpolator;

class SwipeInterpolator extends AccelerateDecelerateInterpolator {
    final SwipableListView list;

    SwipeInterpolator(SwipableListView list) {
        super();
        this.list = list;
    }

    @Override
    public float getInterpolation(float input) {
        list.swipeListener.onSwipeProgress(list.revealedLayout, com.nineoldandroids.view.ViewHelper.getTranslationX(list.activeLayout));
        return super.getInterpolation(input);
    }
}
