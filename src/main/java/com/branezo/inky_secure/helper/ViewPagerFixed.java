/*
 * Subclasses the support ViewPager so an IllegalArgumentException from its touch handling is
 * logged under the tag ViewPagerFixed and the event is reported as unhandled. Other exceptions
 * still propagate.
 */
package com.branezo.inky_secure.helper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * ViewPager that drops the IllegalArgumentException ("pointerIndex out of range") the support
 * ViewPager can throw on multi-touch gestures, instead of crashing.
 */
public class ViewPagerFixed extends ViewPager {

    public ViewPagerFixed(Context context) {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            Log.e("ViewPagerFixed", ex.toString());
        }
        // False leaves the failed event unconsumed, so the pager does not claim that touch.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            Log.e("ViewPagerFixed", ex.toString());
        }
        // False means the pager does not intercept, so the event is passed on to its child views.
        return false;
    }
}
