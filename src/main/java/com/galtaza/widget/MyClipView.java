/*
 * A crop frame drawn over an image area and moved or resized by touch. setPos stores the image
 * bounds (iv*) and derives a starting crop rectangle (r*). onDraw dims the image outside the crop,
 * outlines the crop and marks its top-left and bottom-right corners. onTouchEvent picks a mode on
 * touch-down and then moves or resizes the crop on each move, clamped to the image bounds.
 * getFinalPos reads the result, and setPos must run before touches because every clamp reads the
 * iv* bounds.
 */
package com.galtaza.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galtaza.R;

public class MyClipView extends View {
	/**
	 * Point of the last applied move; each move's delta is measured from it.
	 */
	private final PointF start = new PointF();
	private final RectF lTRectF = new RectF();
	private final RectF rBRectF = new RectF();
	/**
	 * Corner codes are the sums of their two border codes: 2+5=7, 3+5=8, 2+10=12, 3+10=13; DRAG
	 * (1) is no such sum.
	 */
	private final int NONE = 0;
	private final int DRAG = 1;
	private final int LBORDER = 2;
	private final int RBORDER = 3;
	private final int TBORDER = 5;
	private final int BBORDER = 10;
	private final int LTCORNER = 7;
	private final int RTCORNER = 8;
	private final int LBCORNER = 12;
	private final int RBCORNER = 13;
	private int mode = NONE;
	/**
	 * Distance in pixels from an edge within which a touch-down grabs that edge.
	 */
	private int dis = 13;
	private float minWidth = 45;
	private float minHeight = 45;
	/**
	 * Crop rectangle; touches change it and getFinalPos reads it.
	 */
	private float rleft, rtop, rright, rbottom;
	/**
	 * Image bounds from setPos; they stay fixed during touches and limit every move.
	 */
	private float ivleft, ivtop, ivright, ivbottom;
	/**
	 * Set when a touch starts outside the crop and away from its edges, so the moves that follow
	 * are ignored until the finger lifts.
	 */
	private boolean flag;
	private final Paint paint;
	private final Paint paint1;
	private final Paint paint2;
	private boolean isScale = true;
	private boolean isSquare = false;
	private int ovalSize = 10;

	public MyClipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// One dp in pixels, used as the outline's stroke width.
		int px = getResources().getDimensionPixelSize(R.dimen.global_px1dp);
		paint = new Paint();
		paint.setAlpha(0);
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor("#dddddd"));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(px);
		paint1 = new Paint();
		paint1.setAlpha(0);
		paint1.setAntiAlias(true);
		paint1.setColor(Color.parseColor("#dddddd"));
		paint1.setStyle(Paint.Style.FILL);
		paint1.setStrokeWidth(px);
		paint2 = new Paint();
		paint2.setColor(Color.parseColor("#000000"));
		paint2.setAntiAlias(true);
		// Set after setColor, so the mask is black at 150 of 255 alpha.
		paint2.setAlpha(150);
		ovalSize = getResources().getDimensionPixelSize(R.dimen.global_px5dp);
	}

	public void setSquare(boolean isSquare) {
		this.isSquare = isSquare;
		// Square mode uses a wider grab distance.
		dis = isSquare ? 20 : 13;
	}

	public void setIsScale(boolean isScale) {
		this.isScale = isScale;
	}

	/**
	 * Limits used by edge and corner resizing and by setPos; call this before setPos for them to
	 * shape the starting rectangle.
	 */
	public void setMinBounds(int minWidth, int minHeight) {
		this.minWidth = minWidth;
		this.minHeight = minHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Arguments come in left, right, top, bottom order, and the offsets assume left < right and
	 * top < bottom.
	 */
	public void setPos(float left, float right, float top, float bottom) {
		this.ivleft = left;
		this.ivright = right;
		this.ivtop = top;
		this.ivbottom = bottom;
		rleft = ivleft;
		rright = ivright;
		rtop = ivtop;
		rbottom = ivbottom;
		float width = Math.abs(rleft - rright);
		float height = Math.abs(rtop - rbottom);
		// With a minimum of 45, a 40x100 area gives offset 30 and a 40x40 crop centred vertically,
		// while a 300x200 area gives a 45x45 crop centred in it; if neither side exceeds its
		// minimum, the crop stays the whole area.
		if (width <= minWidth && height > minHeight) {
			float offset = (height - width) / 2;
			rtop = rtop + offset;
			rbottom = rbottom - offset;
		} else if (height <= minHeight && width > minWidth) {
			float offset = (width - height) / 2;
			rleft = rleft + offset;
			rright = rright - offset;
		} else if (height > minHeight && width > minWidth) {
			float offsetH = (height - minHeight) / 2;
			float offsetW = (width - minWidth) / 2;
			rtop = rtop + offsetH;
			rbottom = rbottom - offsetH;
			rleft = rleft + offsetW;
			rright = rright - offsetW;
		}
	}

	/**
	 * Returns a new RectF, so changing it does not move the frame.
	 */
	public RectF getFinalPos() {
		RectF r = new RectF();
		r.set(rleft, rtop, rright, rbottom);
		return r;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Four bands (full-width top and bottom, plus side strips between rtop and rbottom)
		// together cover the image outside the crop.
		canvas.drawRect(ivleft, ivtop, ivright, rtop, paint2);
		canvas.drawRect(ivleft, rbottom, ivright, ivbottom, paint2);
		canvas.drawRect(ivleft, rtop, rleft, rbottom, paint2);
		canvas.drawRect(rright, rtop, ivright, rbottom, paint2);
		// Handle circles of radius ovalSize centred on the two corners.
		lTRectF.set(rleft - ovalSize, rtop - ovalSize, rleft + ovalSize, rtop
				+ ovalSize);
		rBRectF.set(rright - ovalSize, rbottom - ovalSize, rright + ovalSize,
				rbottom + ovalSize);
		canvas.drawOval(lTRectF, paint1);
		canvas.drawOval(rBRectF, paint1);
		canvas.drawRect(rleft, rtop, rright, rbottom, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Snapshot of the crop from before this event; drag clamping takes the width and height
		// from it.
		RectF rect = new RectF(rleft, rtop, rright, rbottom);
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Modes are added rather than assigned, so mode must be NONE here, which the UP and
			// CANCEL branch ensures.
			start.set(event.getX(), event.getY());
			// border hits add up, so two touched borders give a corner mode
			if (Math.abs(event.getX() - rleft) < dis) {
				mode += LBORDER;
			}
			if (Math.abs(rright - event.getX()) < dis) {
				mode += RBORDER;
			}
			if (Math.abs(event.getY() - rtop) < dis) {
				mode += TBORDER;
			}
			if (Math.abs(rbottom - event.getY()) < dis) {
				mode += BBORDER;
			}
			if (mode == 0) {
				if (!rect.contains(event.getX(), event.getY())) {
					flag = true;
				} else {
					mode = DRAG;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Resetting here lets the next touch-down start its sum from zero.
			flag = false;
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!flag) {
				// Deltas are measured from the previous move.
				float xdis = event.getX() - start.x;
				float ydis = event.getY() - start.y;
				if (!isScale) {
					mode = DRAG;
				}
				if (mode == DRAG) {
					rleft += xdis;
					rright += xdis;
					rtop += ydis;
					rbottom += ydis;
					// Each clamp moves both edges on one axis, so a drag never changes the crop's
					// size.
					if (rleft <= ivleft) {
						rleft = ivleft;
						rright = rleft + rect.width();
					}
					if (rright >= ivright) {
						rright = ivright;
						rleft = ivright - rect.width();
					}
					if (rtop <= ivtop) {
						rtop = ivtop;
						rbottom = ivtop + rect.height();
					}
					if (rbottom >= ivbottom) {
						rbottom = ivbottom;
						rtop = ivbottom - rect.height();
					}
				} else if (mode == LBORDER && !isSquare) {
					rleft += xdis;
					// The minimum size is applied first and the image bound second, so the bound
					// wins when the two conflict.
					if (rright - rleft < minWidth) {
						rleft = rright - minWidth;
					}
					if (rleft <= ivleft) {
						rleft = ivleft;
					}
				} else if (mode == TBORDER && !isSquare) {
					rtop += ydis;
					if (rbottom - rtop < minHeight) {
						rtop = rbottom - minHeight;
					}
					if (rtop <= ivtop) {
						rtop = ivtop;
					}
				} else if (mode == RBORDER && !isSquare) {
					rright += xdis;
					if (rright - rleft < minWidth) {
						rright = rleft + minWidth;
					}
					if (rright >= ivright) {
						rright = ivright;
					}
				} else if (mode == BBORDER && !isSquare) {
					rbottom += ydis;
					if (rbottom - rtop < minHeight) {
						rbottom = rtop + minHeight;
					}
					if (rbottom >= ivbottom) {
						rbottom = ivbottom;
					}
				} else if (mode == LTCORNER) {
					if (isSquare) {
						// Both axes take the smaller delta so the crop stays square: x=5 and y=-3
						// become -3 and -3.
						ydis = Math.abs(xdis) < Math.abs(ydis) ? xdis : ydis;
						xdis = ydis;
						// When growing outward at an image edge, the move is dropped, because
						// clamping one axis would make the crop non-square; the break also skips
						// updating start.
						if (xdis <= 0 && (rleft <= ivleft || rtop <= ivtop)) {
							break;
						}
					}
					rleft += xdis;
					rtop += ydis;
					if (rright - rleft < minWidth) {
						rleft = rright - minWidth;
					}
					if (rleft <= ivleft) {
						rleft = ivleft;
					}
					if (rbottom - rtop < minHeight) {
						rtop = rbottom - minHeight;
					}
					if (rtop <= ivtop) {
						rtop = ivtop;
					}
				} else if (mode == RTCORNER) {
					if (isSquare) {
						// The right edge and the top move in opposite directions: x=4 and y=-6
						// become x=4 and y=-4, growing the crop up and to the right.
						xdis = Math.abs(xdis) < Math.abs(ydis) ? xdis : -ydis;
						ydis = -xdis;
						if (xdis >= 0 && (rright >= ivright || rtop <= ivtop)) {
							break;
						}
					}
					rright += xdis;
					rtop += ydis;
					if (rright - rleft < minWidth) {
						rright = rleft + minWidth;
					}
					if (rright >= ivright) {
						rright = ivright;
					}
					if (rbottom - rtop < minHeight) {
						rtop = rbottom - minHeight;
					}
					if (rtop <= ivtop) {
						rtop = ivtop;
					}
				} else if (mode == RBCORNER) {
					if (isSquare) {
						ydis = Math.abs(xdis) < Math.abs(ydis) ? xdis : ydis;
						xdis = ydis;
						if (xdis > 0 && (rright >= ivright || rbottom >= ivbottom)) {
							break;
						}
					}
					rright += xdis;
					rbottom += ydis;
					if (rright - rleft < minWidth) {
						rright = rleft + minWidth;
					}
					if (rright >= ivright) {
						rright = ivright;
					}
					if (rbottom - rtop < minHeight) {
						rbottom = rtop + minHeight;
					}
					if (rbottom >= ivbottom) {
						rbottom = ivbottom;
					}
				} else if (mode == LBCORNER) {
					if (isSquare) {
						xdis = Math.abs(xdis) < Math.abs(ydis) ? xdis : -ydis;
						ydis = -xdis;
						if (xdis <= 0 && (rleft <= ivleft || rbottom >= ivbottom)) {
							break;
						}
					}
					rleft += xdis;
					rbottom += ydis;
					if (rright - rleft < minWidth) {
						rleft = rright - minWidth;
					}
					if (rleft <= ivleft) {
						rleft = ivleft;
					}
					if (rbottom - rtop < minHeight) {
						rbottom = rtop + minHeight;
					}
					if (rbottom >= ivbottom) {
						rbottom = ivbottom;
					}
				}
				// Updated after each applied move, so the next delta is incremental.
				start.set(event.getX(), event.getY());
				postInvalidate();
			}
			break;
		}
		// Consuming every event keeps the whole gesture coming to this view.
		return true;
	}

}
