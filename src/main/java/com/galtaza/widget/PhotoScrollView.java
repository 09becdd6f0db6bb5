/*
 * A ScrollView whose onInterceptTouchEvent returns false for every event, so it never takes
 * touches away from its children. It scrolls through its own onTouchEvent only when its children
 * do not consume the events. It also keeps its first inflated child and the raw Y of each
 * touch-down.
 */
package com.galtaza.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class PhotoScrollView extends ScrollView {
	private int mLastMotionY;
	private View inner;

	public PhotoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		// inner stays null when the layout gives no child.
		if (getChildCount() > 0) {
			inner = getChildAt(0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// Raw coordinates are relative to the screen, so scrolling does not change them.
		final int y = (int) e.getRawY();
		final int x = (int) e.getRawX();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastMotionY;
			break;
		}
		return false;
	}

	@Override
	public void fling(int velocityY) {
		super.fling(velocityY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		default:
			break;
		}
		return super.onTouchEvent(event);
	}
}
