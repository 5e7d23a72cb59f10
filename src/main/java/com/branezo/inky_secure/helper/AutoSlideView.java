package com.branezo.inky_secure.helper;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * Slides a view in or out by animating one margin, with all work posted to the handler. Each
 * completed transition flips expanded, so scheduled transitions alternate between showing and
 * hiding.
 */
public class AutoSlideView {
    private long duration = 250;
    private int expandedDelay = 0;
    private int collapsedDelay = 0;
    private final int frameDelay = 15; // delay between animation frames, in ms

    private boolean expanded = true; // the next transition shows the view while true

    View view;
    SlideDirection direction;

    ImageView indicator;

    int hiddenImage;
    int shownImage;

    Handler handler;
    int distance; // margin of the fully shown view
    int hiddenOffset; // margin that moves the view completely out of sight
    float offset; // current margin during the animation
    long startTime;

    /**
     * The margin read here is the position of the fully shown view. The layout params must be
     * MarginLayoutParams or the cast throws. The view is set GONE only after it has a nonzero
     * height, so it starts hidden.
     */
    public AutoSlideView(View view, SlideDirection direction, int offsetDistance) {
        this.view = view;
        this.direction = direction;
        this.duration = offsetDistance;

        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        switch (direction) {
            case UP:
                this.distance = marginLayoutParams.bottomMargin;
                break;
            case DOWN:
                this.distance = marginLayoutParams.topMargin;
                break;
            case LEFT:
                this.distance = marginLayoutParams.rightMargin;
                break;
            case RIGHT:
                this.distance = marginLayoutParams.leftMargin;
                break;
        }
        handler = new Handler();

        // wait until view.getHeight() becomes valid, then hide the view
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view.getHeight() == 0) { // view's height is not laid out yet
                    handler.postDelayed(this, frameDelay); // check again after one frame delay
                } else {
                    view.setVisibility(View.GONE); // actually hide the view
                }
            }
        }, frameDelay);
    }

    public void setExpandedDelay(int interval) {
        this.expandedDelay = interval;
    }

    public void setCollapsedDelay(int interval) {
        this.collapsedDelay = interval;
    }

    public void setIndicator(ImageView indicator, int shownImage, int hiddenImage) {
        this.indicator = indicator;
        this.hiddenImage = hiddenImage;
        this.shownImage = shownImage;
    }

    public void scheduleTransition() {
        // expandedDelay applies before a show and collapsedDelay before a hide, since expanded
        // means the next transition shows the view.
        int delay = expanded ? expandedDelay : collapsedDelay;
        handler.postDelayed(startRunnable, delay);
    }

    /**
     * Does nothing unless the next transition would show the view.
     */
    public void scheduleIfExpanded() {
        if (expanded)
            scheduleTransition();
    }

    public void scheduleIfCollapsed() {
        if (!expanded)
            scheduleTransition();
    }

    /**
     * Example: lerp(-120, 0, 0.25) = -90. An amount above 1 goes past end, which the step runnable
     * clamps.
     */
    private static float lerp(float start, float end, float amount) { // linear interpolation
        return start + (end - start) * amount;
    }

    private Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            if (expanded) {
                view.setVisibility(View.VISIBLE); // actually show the view

                int angle = 0;
                switch (direction) {
                    case UP:
                        // Moves the view fully past its edge before the first frame, e.g. a 120 px
                        // tall view sliding UP gets bottomMargin -120.
                        angle = marginLayoutParams.bottomMargin = -view.getHeight();
                        break;
                    case DOWN:
                        angle = marginLayoutParams.topMargin = -view.getHeight();
                        break;
                    case LEFT:
                        angle = marginLayoutParams.rightMargin = -view.getWidth();
                        break;
                    case RIGHT:
                        angle = marginLayoutParams.leftMargin = -view.getWidth();
                        break;
                }
                hiddenOffset = angle; // offset at which the view is completely hidden
                offset = hiddenOffset; // start the animation from the hidden offset
                if (indicator != null)
                    indicator.setImageResource(shownImage);
            } else {
                if (indicator != null)
                    indicator.setImageResource(hiddenImage);
            }
            // Time is measured from here, so the scheduling delay does not shorten the animation.
            startTime = AnimationUtils.currentAnimationTimeMillis();
            handler.post(stepRunnable);
        }
    };

    Runnable stepRunnable = new Runnable() {
        @Override
        public void run() {
            long elapsed = AnimationUtils.currentAnimationTimeMillis() - startTime;

            // calculate the current offset based on current time
            if (expanded) {
                // Example: hiddenOffset -120, distance 0, duration 250, elapsed 125 gives -60.
                offset = lerp(hiddenOffset, distance, elapsed / (float) duration); // ranges from hiddenOffset to distance
            } else {
                offset = lerp(distance, hiddenOffset, elapsed / (float) duration); // ranges from distance to hiddenOffset
            }

            // check if animation is finished and flip the state
            boolean transitionCompleted = false;
            if (expanded) {
                // Clamped because elapsed can exceed duration by up to a frame.
                if (offset >= distance) { // interpolation done
                    offset = distance;
                    transitionCompleted = true;
                    expanded = false;
                }
            } else {
                if (offset <= hiddenOffset) { // interpolation done (hidden offset is negative)
                    // The view is made GONE only after the clamp, so the last margin applied is
                    // exactly hiddenOffset.
                    offset = hiddenOffset;
                    transitionCompleted = true;
                    expanded = true;
                    view.setVisibility(View.GONE); // actually hide the view
                }
            }

            // apply to view
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            switch (direction) {
                case UP:
                    marginLayoutParams.bottomMargin = (int) offset;
                    break;
                case DOWN:
                    marginLayoutParams.topMargin = (int) offset;
                    break;
                case LEFT:
                    marginLayoutParams.rightMargin = (int) offset;
                    break;
                case RIGHT:
                    marginLayoutParams.leftMargin = (int) offset;
                    break;
            }
            // Margin changes take effect only after a layout pass.
            view.requestLayout();

            // continue animation if not completed
            if (!transitionCompleted)
                handler.postDelayed(stepRunnable, frameDelay);
        }
    };
}
