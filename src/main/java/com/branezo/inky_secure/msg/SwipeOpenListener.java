/*
 * Animator listener for a swipe-open animation: at its end the list stops animating open, the item
 * counts as revealed, onItemDismissed gets the stored position, and that position becomes
 * pendingPosition with the scroll state back at IDLE.
 */
package com.branezo.inky_secure.msg;

class SwipeOpenListener implements com.nineoldandroids.animation.Animator.AnimatorListener {
    public int position;
    final SwipableListView list;

    SwipeOpenListener(SwipableListView list) {
        this.list = list;
    }

    @Override
    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
        list.animatingOpen = false;
        list.itemRevealed = true;
        // The callback runs before pendingPosition and the scroll state change, so it still sees
        // their previous values.
        list.swipeListener.onItemDismissed(position);
        list.pendingPosition = position;
        list.swipeScrollState = ScrollDirection.IDLE;
    }

    @Override
    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

    }

    @Override
    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

    }
}
