/*
 * Holds a progress value clamped to 0..100 and redraws on each change. onDraw fits a grey full
 * ring and a white clockwise arc into the square of the view's smaller side, with the percent text
 * centred in it.
 */
package com.galtaza.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download progress as a ring that fills clockwise, with the percent in the middle.
 */
public class LoadingCircleView extends View {
	private static final int MAX = 100;
	private int progress = 0;
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ringBounds = new RectF();

	public LoadingCircleView(Context context) {
		this(context, null);
	}

	public LoadingCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		// 4dp, also used as the ring's inset in onDraw.
		ringPaint.setStrokeWidth(4 * density);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(12 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public int getMax() {
		return MAX;
	}

	/** Progress from 0 to getMax(); values outside are held at the nearer end. */
	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(MAX, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is centred on the oval's path, so insetting by the full width keeps its outer
		// half inside the view.
		float inset = ringPaint.getStrokeWidth();
		float size = Math.min(getWidth(), getHeight());
		// The smaller side keeps the ring round; in a view that is not square it sits at the top
		// left.
		ringBounds.set(inset, inset, size - inset, size - inset);
		ringPaint.setColor(Color.DKGRAY);
		canvas.drawOval(ringBounds, ringPaint);
		ringPaint.setColor(Color.WHITE);
		// The arc starts at -90 degrees, the top, and sweeps progress hundredths of 360, so 25
		// gives a quarter turn.
		canvas.drawArc(ringBounds, -90, 360f * progress / MAX, false, ringPaint);
		// Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
		// until the glyphs are centred on the middle.
		canvas.drawText(progress + "%", size / 2, size / 2 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}
}
