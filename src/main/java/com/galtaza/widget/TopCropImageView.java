package com.galtaza.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galtaza.R;
import com.galtaza.util.CommonUtils;

/**
 * Scales the drawable to cover the view while keeping its top edge, cropping the rest.
 * ScaleType.MATRIX is needed so the image matrix set here is used.
 */
public class TopCropImageView extends ImageView {
	private final Context mContext;

	public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setScaleType(ScaleType.MATRIX);
	}

	public TopCropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setScaleType(ScaleType.MATRIX);
	}

	public TopCropImageView(Context context) {
		super(context);
		mContext = context;
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		if (getDrawable() == null) {
			return super.setFrame(l, t, r, b);
		}
		final Matrix matrix = getImageMatrix();
		// This runs before super.setFrame, so the new size is taken from the frame arguments.
		// The fallbacks are the screen width less 48dp and a height of 300dp.
		final int viewWidth = r - l;
		final int viewHeight = b - t;
		int dwidth = viewWidth;
		int dheight = viewHeight;
		if (viewWidth <= 0) {
			int padding = getResources().getDimensionPixelOffset(R.dimen.global_px48dp);
			dwidth = CommonUtils.getScreenWidth(mContext) - padding;
		}
		if (viewHeight <= 0) {
			dheight = getResources().getDimensionPixelOffset(
					R.dimen.global_px300dp);
		}
		float scale;
		float cale_w = dwidth / (float) getDrawable().getIntrinsicWidth();
		float cale_h = dheight / (float) getDrawable().getIntrinsicHeight();
		// The larger ratio makes the image cover both sides. A 100x100 drawable in a 300x200 view
		// scales by 3 to 300x300, losing its bottom 100 pixels.
		scale = cale_w > cale_h ? cale_w : cale_h;
		matrix.setScale(scale, scale, 0, 0);
		// scaled to fit the height: center horizontally, keep the top edge
		if (scale == cale_h) {
			// A 200x100 drawable in a 300x200 view scales by 2 to 400 wide, so it moves 50 pixels
			// left.
			float tanslateX = (scale * getDrawable().getIntrinsicWidth() - dwidth) / 2;
			matrix.postTranslate(-tanslateX, 0);
		}
		setImageMatrix(matrix);
		return super.setFrame(l, t, r, b);
	}
}
