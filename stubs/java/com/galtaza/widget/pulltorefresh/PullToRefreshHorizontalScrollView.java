/*
 * Stand-in for PullToRefreshHorizontalScrollView of Chris Banes' Android-PullToRefresh library (see
 * PullToRefreshBase): own code with the members the app calls; pulls run sideways.
 */
package com.galtaza.widget.pulltorefresh;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class PullToRefreshHorizontalScrollView extends PullToRefreshBase<HorizontalScrollView> {
	/** The pager this strip sits in; it leaves a drag that starts on the strip to the strip. */
	public ViewPager vp;

	public PullToRefreshHorizontalScrollView(Context context) {
		super(context);
	}

	public PullToRefreshHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected HorizontalScrollView createRefreshableView(Context context, AttributeSet attrs) {
		HorizontalScrollView scrollView = new HorizontalScrollView(context, attrs);
		scrollView.setId(android.R.id.content);
		return scrollView;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (vp != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			vp.requestDisallowInterceptTouchEvent(true);
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected boolean isHorizontal() {
		return true;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().getScrollX() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		HorizontalScrollView scrollView = getRefreshableView();
		View child = scrollView.getChildAt(0);
		return child == null || scrollView.getScrollX() >= child.getWidth() - scrollView.getWidth();
	}
}
