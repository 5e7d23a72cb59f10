/*
 * A ListView whose rows slide sideways to uncover a second layer. Each row needs a RelativeLayout
 * front_layout with FrameLayout layout params and a RelativeLayout revealed_layout.
 * onInterceptTouchEvent tells vertical scrolling from a horizontal swipe. touchListener, installed
 * as the OnTouchListener and also called from the interceptor, picks the touched row, drags its
 * front layout and on release animates it open to revealWidth or back to zero. The scroll listener
 * closes a pending row when a touch scroll starts and clears the shared position fields when
 * scrolling goes idle, while progress goes to the SwipeListener.
 */
package com.branezo.inky_secure.msg;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.branezo.inky_secure.R;

public class SwipableListView extends ListView{

    /**
     * Gesture flags shared by the listeners: scrolling holds from a touch scroll until the list
     * goes idle, swiping from the start of a horizontal drag until release.
     */
    boolean scrolling;
    boolean itemRevealed;
    boolean swiping;
    boolean animatingOpen;
    boolean animatingClose;
    boolean longPressing;
    /**
     * True whenever the scroll state is not idle, flings included; a down during that time skips
     * the superclass interception.
     */
    boolean scrollInProgress;
    private boolean multiSelect;
    private boolean touchEnabled;
    private float downX;
    private float downY;
    /**
     * When true, moves never start or continue a horizontal drag of the touched row.
     */
    public boolean swipeLocked;

    /**
     * Pixel distance a front layout travels when opened; init sets it to three times the
     * delete_button_width dimension, so 60 px gives 180.
     */
    private int revealWidth;
    /**
     * Adapter positions with -1 for none: pendingPosition is the row closeOpenItem closes,
     * touchedPosition the row picked on the last down, swipePosition the row being dragged.
     */
    int pendingPosition = -1;
    int touchedPosition = -1;
    int touchSlop;
    int swipePosition;
    int longPressPosition;
    int rightMarginStart;
    int viewWidth;

    /**
     * Front layout offset at the down, so a drag continues from where an already open row sits.
     */
    float startTranslation;
    float touchStartX;

    /**
     * openLayout is the layout last animated open, activeLayout the touched row's front layout,
     * revealedLayout that row's revealed_layout once a drag starts.
     */
    RelativeLayout openLayout;
    RelativeLayout activeLayout;
    RelativeLayout revealedLayout;
    View swipedItemView;
    /**
     * Must be set before touches arrive, since the long-click and touch handlers call setEnabled
     * on it directly to turn pull-to-refresh off during swipes and long presses.
     */
    public SwipeRefreshLayout refreshLayout;
    SwipeListener swipeListener;

    /**
     * Becomes SCROLL_X once a horizontal drag is detected, after which the interceptor hands each
     * event to touchListener.
     */
    ScrollDirection swipeScrollState;
    SwipeState swipeState;

    /**
     * Obtained on a down that hits a row's front layout and recycled when a swipe is released.
     */
    VelocityTracker velocityTracker;

    //Animation Options
    private static final int ANIMATION_DURATION = 250;

    /**
     * The 100 in revealWidth is overwritten by init; a viewWidth of 1 makes the first touch read
     * the real width.
     */
    public SwipableListView(Context context) {
        super(context);
        this.revealWidth = 100;
        this.touchedPosition = -1;
        this.pendingPosition = -1;
        this.longPressPosition = -1;
        this.swipePosition = -1;
        this.swipeScrollState = ScrollDirection.IDLE;
        this.swipeState = SwipeState.IDLE;
        this.viewWidth = 1;
        init();
    }

    /**
     * Same defaults as the one-argument constructor, then init.
     */
    public SwipableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.revealWidth = 100;
        this.touchedPosition = -1;
        this.pendingPosition = -1;
        this.longPressPosition = -1;
        this.swipePosition = -1;
        this.swipeScrollState = ScrollDirection.IDLE;
        this.swipeState = SwipeState.IDLE;
        this.viewWidth = 1;
        init();
    }

    /**
     * Same defaults as the one-argument constructor, then init.
     */
    public SwipableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.revealWidth = 100;
        this.touchedPosition = -1;
        this.pendingPosition = -1;
        this.longPressPosition = -1;
        this.swipePosition = -1;
        this.swipeScrollState = ScrollDirection.IDLE;
        this.swipeState = SwipeState.IDLE;
        this.viewWidth = 1;
        init();
    }

    /**
     * Registers the list's own touch and scroll listeners, so a later setOnTouchListener or
     * setOnScrollListener call would replace them, and reads the platform touch slop in pixels.
     */
    private void init(){

        this.setOnTouchListener(touchListener);
        this.setOnScrollListener(scrollListener);

        Resources resources = this.getResources();
        revealWidth = resources.getDimensionPixelSize(R.dimen.delete_button_width);
        revealWidth = revealWidth * 3;
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        touchSlop = vc.getScaledTouchSlop();
    }

    /**
     * True while a row is dragged or animating, or while pendingPosition or swipePosition is set;
     * the click handlers use it to close a row instead of forwarding the click.
     */
    public boolean isSwipeActive(){
        if(swiping || animatingOpen || animatingClose || pendingPosition != -1 ||
                swipePosition != -1){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Slides the pending row's front layout back to zero; does nothing when pendingPosition is -1.
     */
    public void closeOpenItem(){
        if(pendingPosition != -1){
            revealItem(activeLayout, pendingPosition, true);
        }
    }

    /**
     * Once SCROLL_X is set, touchListener's result decides interception; otherwise only a vertical
     * move, or a release after one, is intercepted, so the list scrolls while horizontal drags
     * stay with the row.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        boolean intercept = false;
        final float x = event.getX();
        final float y = event.getY();
        if (swipeScrollState == ScrollDirection.SCROLL_X) {
            intercept = touchListener.onTouch(this, event);
        } else {
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    detectScrollDirection(x, y);
                    intercept = swipeScrollState == ScrollDirection.SCROLL_Y;
                    break;
                case MotionEvent.ACTION_UP:
                    touchListener.onTouch(this, event);
                    intercept = swipeScrollState == ScrollDirection.SCROLL_Y;
                    break;
                case MotionEvent.ACTION_DOWN:
                    // The down goes to touchListener first so it can pick the row and start
                    // velocity tracking, then direction detection restarts from this point.
                    touchListener.onTouch(this, event);
                    swipeScrollState = ScrollDirection.IDLE;
                    downX = x;
                    downY = y;
                    // Skip superclass processing while the list is scrolling.
                    if (scrollInProgress) {
                        return false;
                    }
                    // Fall Through
                case MotionEvent.ACTION_CANCEL:
                    // A down outside a scroll falls through here so ListView's own interception
                    // also sees it.
                    swipeScrollState = ScrollDirection.IDLE;
                    intercept = super.onInterceptTouchEvent(event);
                    break;
                default:
                    intercept = super.onInterceptTouchEvent(event);
                    break;
            }
        }

        return intercept;
    }

    /**
     * Measures the distance from the last anchor against touchSlop; the vertical test runs second
     * and wins when both pass, so with slop 16 a move of 20 right and 18 down gives SCROLL_Y,
     * while 20 right and 5 down gives SCROLL_X.
     */
    private void detectScrollDirection(float moveToX, float moveToY) {
        final int xDiff = (int) Math.abs(moveToX - downX);
        final int yDiff = (int) Math.abs(moveToY - downY);

        if (xDiff > touchSlop) {
            swipeScrollState = ScrollDirection.SCROLL_X;
            // Now store new x and y
            downX = moveToX;
            downY = moveToY;
        }
        if (yDiff > touchSlop) {
            swipeScrollState = ScrollDirection.SCROLL_Y;
            // Now store new x and y
            downX = moveToX;
            downY = moveToY;
        }
    }

    public void setMultiSelect(boolean multiple){
        multiSelect = multiple;
    }

    /**
     * Attached to the touched row's front layout: a click on the open layout closes it, otherwise,
     * with a listener and a touched row, the click goes to onSwipeOffset.
     */
    OnClickListener itemClickListener = new OnClickListener() {
        public void onClick(View v) {
            if(isSwipeActive() && (openLayout == v)){
                closeOpenItem();
            }else{
                if(swipeListener != null && touchedPosition != -1){
                    swipeListener.onSwipeOffset(v, touchedPosition);
                }
            }
        }
    };

    OnLongClickListener itemLongClickListener = new OnLongClickListener() {
        // Starts long-press tracking for the move handler and turns pull-to-refresh off; returning
        // false reports the long click as not consumed. With no swipe active the row goes to
        // canDismiss.
        public boolean onLongClick(View v) {
            longPressing = true;
            longPressPosition = touchedPosition;
            refreshLayout.setEnabled(false);
            if(isSwipeActive()){
                closeOpenItem();
            }else{
                if(swipeListener != null && touchedPosition != -1){
                    swipeListener.canDismiss(v, touchedPosition);
                }
            }
            return false;
        }
    };

    /**
     * Slides revealLayout back to translation 0 over 250 ms, ignoring position -1. The shared
     * revealAnimationListener receives the position, the dismiss flag and revealedLayout rather
     * than the passed view, overwriting values from any earlier call.
     */
    final void revealItem(View revealLayout, int position, boolean dismiss){
        if(position != -1){
            animatingClose = true;

            RelativeLayout layout = revealedLayout;

            revealAnimationListener.position = position;
            revealAnimationListener.swipeView = layout;
            revealAnimationListener.dismissing = dismiss;

            com.nineoldandroids.view.ViewPropertyAnimator.animate(revealLayout)
                    .translationX(0.0f)
                    .setDuration(ANIMATION_DURATION)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(revealAnimationListener);
        }
    }

    /**
     * Slides translationView to +revealWidth when revealing, else to -revealWidth, so with 180 a
     * rightward release ends at 180 and a leftward one at -180; activeLayout becomes openLayout,
     * so a later click on it closes it.
     */
    final void animateSwipe(View translationView, int position, boolean revealing){
        animatingOpen = true;

        float translate;
        if(revealing){
            translate = revealWidth;
        }else{
            translate = -revealWidth;
        }

        Interpolator animationInterpolator = new SwipeInterpolator(this);

        closeAnimationListener.position = position;
        openLayout = activeLayout;

        com.nineoldandroids.view.ViewPropertyAnimator.animate(translationView)
                .translationX(translate)
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(animationInterpolator)
                .setListener(closeAnimationListener);
    }

    /**
     * Both scroll callbacks are forwarded to swipeListener when one is set.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if(swipeListener != null)
                swipeListener.onScrolled(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            if(swipeListener != null)
                swipeListener.onScrollStateChanged(absListView, scrollState);
            // A finger-driven scroll closes the pending row and stops any drag; a fling leaves the
            // fields alone, and idle clears the swipe, touched and pending positions so the next
            // down starts fresh.
            if(scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
                if(pendingPosition != -1 ){
                    revealItem(activeLayout, pendingPosition, true);
                }
                scrolling = true;
                swiping = false;
            }else if(scrollState != OnScrollListener.SCROLL_STATE_FLING){

                swipePosition = -1;
                touchedPosition = -1;
                pendingPosition = -1;
                scrolling = false;
                swipeScrollState = ScrollDirection.IDLE;
            }

            // Read by onInterceptTouchEvent on a down; a fling counts as in progress.
            if(scrollState == OnScrollListener.SCROLL_STATE_IDLE){
                scrollInProgress = false;
            }else{
                scrollInProgress = true;
            }
        }
    };

    /**
     * One listener instance each, reused by every animation; revealItem and animateSwipe set their
     * fields before each run.
     */
    SwipeDismissListener revealAnimationListener = new SwipeDismissListener(this);
    SwipeOpenListener closeAnimationListener = new SwipeOpenListener(this);

    public void setSwipeListener(SwipeListener listener) {
        this.swipeListener = listener;
    }

    /**
     * Down picks the row, move starts and follows a horizontal drag, and up or cancel settles the
     * row open or closed.
     */
    OnTouchListener touchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {

            // Reread on each touch until the list reports a width of at least 2.
            if(viewWidth < 2){
                viewWidth = getWidth();
            }

            switch (event.getActionMasked()) {

                case MotionEvent.ACTION_DOWN: {
                    if (scrolling && pendingPosition != -1) {
                        return false;
                    }
                    swipeState = SwipeState.IDLE;

                    // Raw screen coordinates minus the list's screen origin give a point in list
                    // coordinates, comparable with child hit rectangles.
                    int[] loc = new int[2];
                    getLocationOnScreen(loc);

                    int x = (int) event.getRawX() - loc[0];
                    int y = (int) event.getRawY() - loc[1];

                    int childCount = getChildCount();
                    Rect rect = new Rect();
                    for (int i = 0; i < childCount; i++) {
                        View child = getChildAt(i);
                        child.getHitRect(rect);

                        int position = getPositionForView(child);
                        // Rows the adapter reports as disabled are skipped and can't be picked for
                        // swiping.
                        if (!getAdapter().isEnabled(position))
                            continue;

                        if (rect.contains(x, y)) {
                            // Only a touch inside the row's front_layout, converted to row
                            // coordinates, picks the row.
                            RelativeLayout childLayout = (RelativeLayout) child.findViewById(R.id.front_layout);

                            int childX = x - rect.left;
                            int childY = y - rect.top;

                            Rect childRect = new Rect();
                            childLayout.getHitRect(childRect);

                            if (childRect.contains(childX, childY)) {
                                // Close the item that was opened before touching another one
                                if (pendingPosition != -1 && pendingPosition != position && itemRevealed) {
                                    // Passes dismiss false, where closeOpenItem passes true.
                                    revealItem(activeLayout, pendingPosition, false);
                                    itemRevealed = false;
                                    pendingPosition = -1;
                                }

                                touchStartX = event.getRawX();
                                swipedItemView = child;
                                touchedPosition = position;
                                activeLayout = childLayout;
                                // Saved so the drag adds to an already open row's offset rather
                                // than starting from zero.
                                startTranslation = com.nineoldandroids.view.ViewHelper.getTranslationX(activeLayout);

                                // Clicks and long clicks on the front layout are routed through
                                // this list's listeners.
                                activeLayout.setOnClickListener(itemClickListener);
                                activeLayout.setOnLongClickListener(itemLongClickListener);
                                activeLayout.setClickable(true);

                                // The front layout's parent must give it FrameLayout layout
                                // params, or this cast throws ClassCastException.
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) activeLayout.getLayoutParams();
                                rightMarginStart = layoutParams.rightMargin;

                                if (velocityTracker != null) {
                                    velocityTracker.recycle();
                                }
                                velocityTracker = VelocityTracker.obtain();
                                velocityTracker.addMovement(event);
                                // This break leaves only the for loop; the down still reaches the
                                // list's onTouchEvent below.
                                break;
                            }
                        }
                    }

                    // Handing the down to the list and returning true keeps the gesture coming
                    // here and lets the list start its own press handling.
                    v.onTouchEvent(event);
                    return true;
                }

                case MotionEvent.ACTION_MOVE: {

                    if(longPressing){
                        //track the item under the finger while long pressing
                        int[] loc = new int[2];
                        getLocationOnScreen(loc);

                        int x = (int) event.getRawX() - loc[0];
                        int y = (int) event.getRawY() - loc[1];

                        int childCount = getChildCount();
                        Rect rect = new Rect();
                        int position = -1;
                        for (int i = 0; i < childCount; i++) {
                            View child = getChildAt(i);
                            child.getHitRect(rect);

                            int childPosition = getPositionForView(child);
                            if (getAdapter().isEnabled(childPosition) && rect.contains(x, y)) {
                                position = childPosition;
                                break;
                            }
                        }

                        // Each time the finger enters a different enabled row, onItemClosed gets
                        // that position; swipeListener must be set here, as it is called directly.
                        if(longPressPosition != position && position != -1){
                            swipeListener.onItemClosed(position);
                            longPressPosition = position;
                        }

                        // Long-press moves are consumed, so no swipe starts during a long press.
                        return true;
                    }

                    // No drag while the list is scrolling, with no row picked on the down, or
                    // while swipeLocked is set.
                    if(scrolling || touchedPosition == -1 || swipeLocked){
                        break;
                    }
                    velocityTracker.addMovement(event);
                    // Units of 1000 give velocities in pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = Math.abs(velocityTracker.getXVelocity());
                    float velocityY = Math.abs(velocityTracker.getYVelocity());

                    float deltaMovement = event.getRawX() - touchStartX;

                    // A drag starts once, from IDLE, after moving past touchSlop faster sideways
                    // than vertically; with slop 16, delta -30, vx 900 and vy 200 it becomes
                    // MOVING_LEFT.
                    if (swipeState == SwipeState.IDLE && Math.abs(deltaMovement) > touchSlop && velocityY < velocityX ) {
                        swiping = true;

                        //Cancels any click or long click action
                        swipePosition = touchedPosition;
                        swipeState = (deltaMovement > 0) ? SwipeState.MOVING_RIGHT : SwipeState.MOVING_LEFT;
                        refreshLayout.setEnabled(false);
                        // Parent views, such as the refresh layout, stop intercepting the rest of
                        // this gesture.
                        requestDisallowInterceptTouchEvent(true);

                        // The copy keeps the pointer index bits of the current event and is
                        // recycled right after the list handles it.
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                                (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                        onTouchEvent(cancelEvent);
                        cancelEvent.recycle();

                        // The row's revealed_layout is made visible as the drag begins, and the
                        // listener learns whether the front layout sits at or right of zero.
                        View vRevealed = swipedItemView.findViewById(R.id.revealed_layout);
                        vRevealed.setVisibility(View.VISIBLE);
                        vRevealed.forceLayout();
                        revealedLayout = (RelativeLayout) vRevealed;

                        if(swipeListener != null){
                            float translationX = com.nineoldandroids.view.ViewHelper.getTranslationX(activeLayout);

                            swipeListener.onSwipeStateChanged(revealedLayout, translationX >= 0);
                        }
                    }

                    if(pendingPosition != -1){
                        refreshLayout.setEnabled(false);
                    }

                    if (swiping) {
                        // The front layout follows the finger from its starting offset: a row open
                        // at 180 dragged 50 left sits at 130.
                        float translation = startTranslation + deltaMovement;
                        com.nineoldandroids.view.ViewHelper.setTranslationX(activeLayout, translation);
                        float translationX = com.nineoldandroids.view.ViewHelper.getTranslationX(activeLayout);
                        if(swipeListener != null){
                            swipeListener.onSwipeProgress(revealedLayout, translationX);
                        }
                        return true;
                    }

                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                    // Fall Through
                case MotionEvent.ACTION_UP: {

                    // Cancel shares the release path, so an interrupted gesture still settles the
                    // row.
                    swipeScrollState = ScrollDirection.IDLE;
                    longPressing = false;
                    longPressPosition = -1;
                    // Without a drag, release only turns pull-to-refresh back on.
                    if(!swiping) {
                        refreshLayout.setEnabled(true);
                        break;
                    }

                    // Signed x velocity from the last move's computation; the release event is not
                    // added to the tracker.
                    float velocityX = velocityTracker.getXVelocity();

                    float translationX = com.nineoldandroids.view.ViewHelper.getTranslationX(activeLayout);
                    // An open row moved back toward zero closes when pending and swiped positions
                    // match and the velocity points against its offset, as with translation 120
                    // and velocity -400. Otherwise the row opens toward the velocity's side, zero
                    // or negative opening left.
                    if(itemRevealed && pendingPosition == swipePosition
                            && (translationX > 0 && velocityX < 0 || ((translationX <= 0) && velocityX >= 0))){
                        revealItem(activeLayout, pendingPosition, true);
                    }else{
                        animateSwipe(activeLayout, swipePosition, velocityX > 0);
                    }

                    // Gesture state is reset so the next down starts from scratch.
                    touchStartX = 0;
                    swiping = false;

                    velocityTracker.recycle();
                    velocityTracker = null;
                    swipePosition = -1;
                    pendingPosition = -1;
                    touchedPosition = -1;
                    scrolling = false;

                    break;
                }
            }

            // Unless a branch returned earlier, the event is reported as not consumed, which in
            // the interceptor means no interception.
            return false;
        }
    };
}
