/*
 * Draws one bitmap decoded from a resource, rotated 30 degrees and halved in size, with its origin
 * shifted by 100 pixels on each axis, smoothed by a draw filter.
 */
package com.galtaza.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

import com.galtaza.R;

public class MyImageView extends View {
	private final Paint mPaint = new Paint();
	private PaintFlagsDrawFilter pfd;
	private final Matrix matrix = new Matrix();
	private Bitmap bmp;

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public MyImageView(Context context) {
		super(context);
		initialize();
	}

	private void initialize() {
		// Adds anti-aliasing and bitmap filtering to draws on the canvas, which smooths the
		// rotated edges.
		pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
		mPaint.setAntiAlias(true);
		// Rotation is set first and scaling is post-concatenated, so the bitmap is rotated and
		// then scaled about the origin.
		matrix.setRotate(30);
		matrix.postScale(0.5f, 0.5f);
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.pic_default_square);
	}
	
	@Override
    public void dispatchDraw(Canvas canvas) {
		canvas.translate(100, 100);
        
		canvas.setDrawFilter(pfd);
		canvas.drawBitmap(bmp, matrix, mPaint);
    }
}
