/*
 * A ViewPager that catches the IllegalArgumentException its touch handling can throw, prints it
 * and treats the event as unhandled. setIsCanScroll can turn off interception of swipes.
 */
package com.galtaza.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager，吞掉触摸处理中的IllegalArgumentException，并可禁止拦截滑动
 */
public class HackyViewPager extends ViewPager {
	private boolean isCanScroll = true;
	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIsCanScroll(boolean bool){
		isCanScroll = bool;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean z = false;
		if (isCanScroll) {
			try {
				// Asks ancestors not to intercept, so swipes reach this pager; with scrolling off,
				// no event is intercepted.
				getParent().requestDisallowInterceptTouchEvent(true);
				z = super.onInterceptTouchEvent(event);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				z = false;
			}
		}
		return z;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean onTouchEvent = false;
		try {
			onTouchEvent = super.onTouchEvent(event);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return onTouchEvent;
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}
}
