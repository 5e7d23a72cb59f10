/*
 * A ScrollView that turns pulling past the top or bottom of a message into navigation to the
 * previous or next message in a conversation. While a drag overscrolls, overScrollBy sets hint
 * texts in the top and bottom views, moves them with the pull, and records in state whether the
 * pull went far enough. onTouchEvent acts on that state when the finger lifts, passing the chosen
 * guid to the listener. The host must set the activity, both views, guids, current and total
 * before scrolling, and must call setEnabled(true) to allow overscroll at all.
 */
package com.branezo.inky_secure.msg;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.branezo.inky_secure.R;

import java.util.ArrayList;

public class ConversationScrollView extends ScrollView {
	/**
	 * threshold is the overlay height in pixels and also the maximum overscroll distance; half of
	 * it is the pull needed to navigate.
	 */
	private int threshold;
	private int margin;
	private boolean scrollEnabled;
	private TextView bottomView;
	private TextView topView;
	private NavState state = NavState.IDLE;
	/**
	 * currentMessage is 1-based: 1 is the first message and totalMessages is the last, as the hint
	 * checks show.
	 */
	private int currentMessage;
	private int totalMessages;
	private Activity activity;
	private ListCallback listener;
	private ArrayList<Integer> guids;

	public ConversationScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		threshold = getResources().getDimensionPixelSize(R.dimen.overlay_height);
		margin = getResources().getDimensionPixelSize(R.dimen.overlay_margin);
	}

	public ConversationScrollView(Context context) {
		super(context);
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		threshold = getResources().getDimensionPixelSize(R.dimen.overlay_height);
		margin = getResources().getDimensionPixelSize(R.dimen.overlay_margin);
	}


	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			// Navigation fires only on lift. guids is 0-based, so with currentMessage 3 the next
			// message is guids.get(3) and the previous one is guids.get(1). state resets to IDLE
			// either way.
			case MotionEvent.ACTION_UP:
				if (state == NavState.MOVE_NEXT) {
					if (listener != null) {
						listener.onResults(guids.get(currentMessage), currentMessage, totalMessages, guids);
					}
				} else if (state == NavState.MOVE_PREV) {
					if (listener != null) {
						listener.onResults(guids.get(currentMessage - 2), currentMessage - 2, totalMessages, guids);
					}
				}
				state = NavState.IDLE;
				break;

			default:
				break;
		}

		return super.onTouchEvent(ev);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		FrameLayout.LayoutParams params;
		if (scrollEnabled) {
			// Only hints hidden as INVISIBLE are revealed here; GONE views stay hidden.
			if (bottomView.getVisibility() == View.INVISIBLE && scrollY < scrollRangeY) {
				bottomView.setVisibility(View.VISIBLE);
			}

			if (topView.getVisibility() == View.INVISIBLE && scrollY >= 0) {
				topView.setVisibility(View.VISIBLE);
			}

			// Negative scrollY is a pull past the top. With threshold 200, scrollY -80 shows the
			// show-previous hint and stays IDLE, while -120 passes -100 and arms MOVE_PREV. On the
			// first message no move is armed.
			if (scrollY < 0) {
				if (currentMessage == 1) {
					topView.setText(activity.getString(R.string.scroll_hint_no_action, currentMessage, totalMessages));
					state = NavState.IDLE;
				} else if (scrollY < -threshold / 2) {
					topView.setText(activity.getString(R.string.scroll_hint_prev, currentMessage - 1, totalMessages));
					state = NavState.MOVE_PREV;
				} else if (scrollY < 0) {
					topView.setText(activity.getString(R.string.scroll_hint_show_prev, currentMessage - 1, totalMessages));
					state = NavState.IDLE;
				}

				params = (FrameLayout.LayoutParams) topView.getLayoutParams();
				// Subtracting the negative scrollY pushes the hint down by the pull distance:
				// margin 16 and scrollY -50 give topMargin 66.
				params.topMargin = margin - scrollY;
				topView.setLayoutParams(params);
			} else if (scrollY <= scrollRangeY){
				state = NavState.IDLE;
			}

			// scrollY beyond scrollRangeY is a pull past the bottom. The same half-threshold rule
			// arms MOVE_NEXT, except on the last message.
			if (scrollY > scrollRangeY) {
				if (currentMessage == totalMessages) {
					bottomView.setText(activity.getString(R.string.scroll_hint_no_action, currentMessage, totalMessages));
					state = NavState.IDLE;
				} else if (scrollY > scrollRangeY + threshold / 2) {
					bottomView.setText(activity.getString(R.string.scroll_hint_next, currentMessage + 1, totalMessages));
					state = NavState.MOVE_NEXT;
				} else if (scrollY > scrollRangeY){
					bottomView.setText(activity.getString(R.string.scroll_hint_show_next, currentMessage + 1, totalMessages));
					state = NavState.IDLE;
				}

				params = (FrameLayout.LayoutParams) bottomView.getLayoutParams();
				// The bottom hint rises with the pull: 50 pixels past the end gives bottomMargin =
				// margin + 50. Within the content it sits below the edge by the distance left to
				// scroll.
				params.bottomMargin = margin - (scrollRangeY - scrollY);
				bottomView.setLayoutParams(params);
			} else {
				params = (FrameLayout.LayoutParams) bottomView.getLayoutParams();
				params.bottomMargin = margin - (scrollRangeY - scrollY);
				bottomView.setLayoutParams(params);
				if (scrollY >= 0) {
					state = NavState.IDLE;
				}
			}
		}
		// This runs even when scrolling is disabled, so bottomView must be set before any scroll.
		params = (FrameLayout.LayoutParams) bottomView.getLayoutParams();
		params.bottomMargin = margin - (scrollRangeY - scrollY);
		bottomView.setLayoutParams(params);

		// When disabled, 0 is passed as the maximum vertical overscroll, so the content cannot
		// move past its edges.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, (scrollEnabled ? threshold : 0), isTouchEvent);
	}

	public void setActivity(Activity hostActivity) {
		activity = hostActivity;
	}

	public void setBottomView(TextView view) {
		bottomView = view;
	}

	public void setConversationListener(ListCallback l) {
		listener = l;
	}

	public void setCurrentMessage(int guidIndex) {
		currentMessage = guidIndex;
	}

	@Override
	public void setEnabled(boolean enable) {
		scrollEnabled = enable;
	}

	public void setGuids(ArrayList<Integer> list) {
		guids = list;
	}

	public void setTopView(TextView view) {
		topView = view;
	}

	public void setTotalMessages(int total) {
		totalMessages = total;
	}
}
