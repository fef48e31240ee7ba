/*
 * A pager that ignores swipes unless swipeAllowed is true: while it is false, both touch overrides
 * return false before reaching the pager's own handling.
 */
package com.garralio.trollphoto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that takes swipes only while swipeAllowed is set. Pages still change through
 * setCurrentItem.
 */
public class CustomSwipeViewPager extends org.holoeverywhere.widget.ViewPager {

	/**
	 * Read on every touch event, so a change applies from the next event.
	 */
	public boolean swipeAllowed = false;

	public CustomSwipeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return swipeAllowed && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return swipeAllowed && super.onTouchEvent(ev);
	}
}
