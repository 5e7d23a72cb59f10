/*
 * Animator listener for a swipe close animation on SwipableListView. At the end it clears
 * animatingClose; when dismissing is set it also marks no item revealed, sets pendingPosition to
 * -1 and the scroll state to IDLE. It then calls onItemOpened with the stored position and hides
 * swipeView if one is set.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

class SwipeDismissListener implements com.nineoldandroids.animation.Animator.AnimatorListener {
    /**
     * Read only at animation end, so set these before the animation finishes.
     */
    public boolean dismissing;
    public View swipeView;
    public int position;
    final SwipableListView list;

    SwipeDismissListener(SwipableListView list) {
        this.list = list;
    }

    @Override
    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
        list.animatingClose = false;

        if (dismissing) {
            list.itemRevealed = false;
            list.pendingPosition = -1;
            list.swipeScrollState = ScrollDirection.IDLE;
        }

        list.swipeListener.onItemOpened(position);

        if (swipeView != null) {
            swipeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

    }

    @Override
    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

    }
}
