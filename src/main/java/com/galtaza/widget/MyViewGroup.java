/*
 * Lays children out left to right in rows and wraps to a new row when the next child would pass
 * the right margin. onMeasure measures each child at its natural size, and onLayout places each
 * one using its measured width and the row height given by setHeight. That height must be set
 * before layout, because it fixes every row's top and bottom.
 */
package com.galtaza.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galtaza.R;

public class MyViewGroup extends ViewGroup {
	/**
	 * Gap in pixels left of each child and above each row.
	 */
	private static final int VIEW_MARGIN = 15;
	/**
	 * Extra gap added before every child after the first.
	 */
	private final int jiange = 0;
	private final int labelHeight;// 标签的高度
	private int height;

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		labelHeight = getResources().getDimensionPixelSize(R.dimen.global_px50dp);
	}

	public MyViewGroup(Context context) {
		super(context);
		labelHeight = getResources().getDimensionPixelSize(R.dimen.global_px50dp);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// UNSPECIFIED lets each child take its natural size, which onLayout then reads as the
			// measured width.
			child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// 设置高度，用于自动换行排布子控件
	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = getChildCount();
		int lengthX = 0;
		int lengthY;
		int row = 0;
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			if (i == 0) {
				lengthX += width + VIEW_MARGIN;
			} else {
				lengthX += width + VIEW_MARGIN + jiange;
			}
			// lengthX and lengthY are the current child's right and bottom edges. With height 40,
			// margin 15, row 0 spans 15 to 55 and row 1 spans 70 to 110.
			lengthY = VIEW_MARGIN + height + (height + VIEW_MARGIN) * row;
			// With a width of 300 and three 100-pixel children, lengthX reaches 115, 230 and then
			// 345, which is over 285, so the third child starts row 1 at 15 to 115.
			if (lengthX > r - l - VIEW_MARGIN) {
				lengthX = width + VIEW_MARGIN;
				row += 1;
				lengthY = VIEW_MARGIN + height + (height + VIEW_MARGIN)
						* row;
			}
			// Each child spans from lengthX minus its width to lengthX, and from lengthY minus the
			// row height to lengthY.
			int showLeft = lengthX - width;
			int showTop = lengthY - height;
			int showRight = lengthX;
			int showBottom = lengthY;
			child.layout(showLeft, showTop, showRight, showBottom);
		}
	}
}
