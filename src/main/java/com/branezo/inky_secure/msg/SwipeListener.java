/*
 * Callbacks about swipes and scrolling on a list. Here SwipeInterpolator calls onSwipeProgress,
 * and when their animations end SwipeOpenListener calls onItemDismissed and SwipeDismissListener
 * calls onItemOpened.
 */
package com.branezo.inky_secure.msg;

import android.view.View;
import android.widget.AbsListView;

public interface SwipeListener {
    void onSwipeProgress(View view, float progress);

    void onSwipeOffset(View view, int xOffset);

    void onSwipeStateChanged(View view, boolean isSwiping);

    void onScrollStateChanged(AbsListView view, int newState);

    void onScrolled(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

    boolean canDismiss(View view, int position);

    void onItemDismissed(int position);

    void onItemOpened(int position);

    void onItemClosed(int position);
}
