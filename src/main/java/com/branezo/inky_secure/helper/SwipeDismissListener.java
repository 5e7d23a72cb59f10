package com.branezo.inky_secure.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Swipe-to-dismiss: the view follows a horizontal drag and fades out. On release past half width,
 * or after a horizontal fling, it slides out, its height collapses, and callback.onDismissed runs.
 */
public class SwipeDismissListener implements View.OnTouchListener {
    // Cached ViewConfiguration and system-wide constant values
    private int slopOffset;
    private int touchSlop; // minimum distance for a move to be recognized as a swipe
    private int minFlingVelocity; // minimum fling velocity, times 16
    private int maxFlingVelocity; // maximum fling velocity
    private long animationDuration;

    // Fixed properties
    View view;
    Object data;
    DismissCallback callback;
    private int viewWidth = 1; // 1 and not 0 to prevent dividing by zero

    // Transient properties
    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;
    private float dragOffset;

    public SwipeDismissListener(View view, Object data, DismissCallback callback) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

        this.view = view;
        this.data = data;
        this.callback = callback;
    }

    final void collapseView() {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        final int originalHeight = view.getHeight();

        // Height animates down to 1 px. After onDismissed, the height, alpha and translation are
        // restored.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationDuration);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onDismissed(view, data);

                // Reset view presentation
                view.setAlpha(1f);
                view.setTranslationX(0);
                lp.height = originalHeight;
                view.setLayoutParams(lp);
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });

        animator.start();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // offset because the view is translated during swipe
        event.offsetLocation(dragOffset, 0);

        // The width is read lazily because the view may not be laid out yet. Values below 2 mean
        // it has not been measured.
        if (viewWidth < 2) {
            viewWidth = view.getWidth();
        }

        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: { // pressed down on screen
            // Start tracking, if permitted
            downX = event.getRawX();
            downY = event.getRawY();

            // Without a tracker, MOVE and UP are ignored, so a false canDismiss disables the whole
            // gesture.
            boolean canDismiss = callback.canDismiss(data);
            if (canDismiss) {
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event); // add current motion
            }
            break;
        }

        case MotionEvent.ACTION_CANCEL: { // gesture was cancelled
            // Abort tracking
            if (velocityTracker != null) {
                // Cancel; restore from ACTION_DOWN
                view.animate().translationX(0).alpha(1).setDuration(animationDuration).setListener(null);
                velocityTracker.recycle();
                velocityTracker = null;
                dragOffset = 0;
                downX = 0;
                downY = 0;
                swiping = false;
            }
            break;
        }

        case MotionEvent.ACTION_UP: { // pointer up, gesture is done
            if (velocityTracker == null) {
                break;
            }

            // Compute dismiss animation for in-progress swipe
            float deltaX = event.getRawX() - downX;
            velocityTracker.addMovement(event);
            // Units of 1000 give pixels per second, the unit of the fling limits.
            velocityTracker.computeCurrentVelocity(1000);
            float velocityX = velocityTracker.getXVelocity();
            float absVelocityX = Math.abs(velocityX);
            float absVelocityY = Math.abs(velocityTracker.getYVelocity());
            boolean dismiss = false;
            boolean dismissRight = false;

            // Integer division: a width of 400 requires |deltaX| > 200. This only counts once
            // swiping has started.
            if (Math.abs(deltaX) > viewWidth / 2 && swiping) { // moved past half width
                dismiss = true;
                dismissRight = deltaX > 0;
            } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity && absVelocityY < absVelocityX // the final velocity is within min and max velocity
                    && absVelocityY < absVelocityX && swiping) { // horizontal fling
                // direction moved matches fling direction
                dismiss = (velocityX < 0) == (deltaX < 0);
                dismissRight = velocityTracker.getXVelocity() > 0;
            }

            if (dismiss) {
                // Dismiss if moved past half width or flung fast enough, and animate view off screen
                view.animate()
                        .translationX(dismissRight ? viewWidth : -viewWidth)
                        .alpha(0)
                        .setDuration(animationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The collapse starts only after the slide-out has finished.
                                collapseView();
                            }
                        });

            } else if (swiping) {
                // Restore animation
                view.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(animationDuration)
                        .setListener(null);
            }
            // Tracker and gesture state are cleared on every tracked UP, whether dismissed or not.
            velocityTracker.recycle();
            velocityTracker = null;
            dragOffset = 0;
            downX = 0;
            downY = 0;
            swiping = false;
            break;
        }

        case MotionEvent.ACTION_MOVE: {
            if (velocityTracker == null) {
                break;
            }

            velocityTracker.addMovement(event);
            float deltaX = event.getRawX() - downX;
            float deltaY = event.getRawY() - downY;
            // With touchSlop 16, deltaX 20 and deltaY 9 start a swipe, but deltaY 10 does not.
            if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                // horizontal delta is greater than the touch slop and twice the vertical delta: start to swipe
                swiping = true;
                // Subtracted from the translation so the view does not jump by the slop when the
                // swipe begins. The sign follows the drag direction.
                slopOffset = deltaX > 0 ? touchSlop : -touchSlop;

                // Stop the parent from intercepting touches and scrolling
                view.getParent().requestDisallowInterceptTouchEvent(true);

                // Send a cancel event
                MotionEvent cancelEvent = MotionEvent.obtain(event);
                // The cancel makes the view's own touch handling drop the gesture, such as press
                // state or clicks.
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                        (event.getActionIndex()
                                << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                view.onTouchEvent(cancelEvent);
                cancelEvent.recycle();
            }

            if (swiping) {
                // follow the finger and fade out with distance
                dragOffset = deltaX;
                view.setTranslationX(deltaX - slopOffset);
                // Alpha reaches 0 at half width, e.g. width 400 and deltaX 100 give 0.5.
                view.setAlpha(Math.max(0f, Math.min(1f,
                        1f - 2f * Math.abs(deltaX) / viewWidth)));
                return true;
            }
            break;
        }
        }

        // Unconsumed events also reach the view's own handling.
        return false;
    }
}
