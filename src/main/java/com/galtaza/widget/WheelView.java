/*
 * Keeps the current index, a drag offset and the adapter. onTouchEvent adds the finger's movement
 * to the offset and, each time it passes half a row, steps the index through setCurrentItem, which
 * tells the listeners. onDraw paints the rows around the index, shifted by the offset. Lifting the
 * finger drops whatever offset is left, so the rows return to rest.
 */
package com.galtaza.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel that shows visibleItems rows of its adapter with the current item in the middle.
 * Dragging by a row's height moves the current item by one; a cyclic wheel wraps at both ends.
 */
public class WheelView extends View {
	private WheelAdapter adapter;
	private int currentItem = 0;
	private int visibleItems = 5;
	private boolean cyclic = false;
	/**
	 * Called in the order they were added, once per step, so a drag across three rows gives three
	 * calls.
	 */
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Row height of 40dp in pixels, fixed at construction; both measuring and dragging use it.
	 */
	private final int itemHeight;
	/** How far the rows are dragged off their resting place, in pixels. */
	private float dragOffset = 0;
	/**
	 * Finger position at the last event, so each move adds only its own distance.
	 */
	private float lastTouchY;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		itemHeight = (int) (40 * density);
		itemPaint.setTextSize(16 * density);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		itemPaint.setColor(Color.GRAY);
		// Copies the text size and alignment, so only the colour differs between the two paints.
		currentPaint.set(itemPaint);
		currentPaint.setColor(Color.BLACK);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * An index outside the items wraps round on a cyclic wheel and is ignored otherwise. A change
	 * is passed to the changing listeners with the old and the new index.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			// The double modulo keeps the result non-negative: with 10 items, -1 gives 9 and 12
			// gives 2.
			index = (index % count + count) % count;
		}
		if (index != currentItem) {
			int oldValue = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, oldValue, currentItem);
			}
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int length = adapter == null ? 0 : adapter.getMaximumLength();
		// Width of the longest item at 1.5 times the width of a "0" per character, counted as at
		// least two characters.
		int width = (int) (Math.max(length, 2) * itemPaint.measureText("0") * 1.5f);
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(visibleItems * itemHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		float centerY = getHeight() / 2f;
		// Half of descent plus ascent; subtracting it puts the middle of the text on the row's
		// centre.
		float textShift = (itemPaint.descent() + itemPaint.ascent()) / 2;
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, itemPaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, itemPaint);
		// One row more than half the visible count on each side, so rows half dragged in at the
		// edges are drawn too. With 5 visible rows this draws rows -3 to 3.
		int half = visibleItems / 2 + 1;
		for (int row = -half; row <= half; row++) {
			int index = currentItem + row;
			if (cyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			float y = centerY + row * itemHeight + dragOffset - textShift;
			canvas.drawText(adapter.getItem(index), getWidth() / 2f, y, row == 0 ? currentPaint : itemPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			dragOffset += event.getY() - lastTouchY;
			lastTouchY = event.getY();
			// Dragging down brings the earlier items into the middle.
			while (dragOffset >= itemHeight / 2f && canMove(-1)) {
				// Past half a row the index steps and the offset loses a whole row. Dragging 30px
				// with 40px rows gives index minus one and an offset of -10, so the rows stay
				// under the finger. At the end of a non-cyclic wheel canMove ends the loop, and
				// the offset grows until release.
				setCurrentItem(currentItem - 1);
				dragOffset -= itemHeight;
			}
			while (dragOffset <= -itemHeight / 2f && canMove(1)) {
				setCurrentItem(currentItem + 1);
				dragOffset += itemHeight;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The rest of the drag is dropped without animation, so the rows jump back into place.
			dragOffset = 0;
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * Whether one step that way stays within the items; on a cyclic wheel it is always true.
	 */
	private boolean canMove(int step) {
		int index = currentItem + step;
		return cyclic || (index >= 0 && index < adapter.getItemsCount());
	}
}
