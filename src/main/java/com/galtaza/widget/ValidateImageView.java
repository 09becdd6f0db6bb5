/*
 * Each call picks four characters from CODE_CHARS with the one Random and paints them on a new
 * 100x40dp bitmap over five random lines. It then sets that bitmap as the image and returns the
 * code. Nothing is kept between calls, so the caller must hold the returned code to check the
 * input.
 */
package com.galtaza.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Random;

/**
 * Picture check code: each call makes a new random code, shows it drawn over noise lines and
 * returns it, so the caller can compare what the user types.
 */
public class ValidateImageView extends ImageView {
	private static final String CODE_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final int CODE_LENGTH = 4;
	private final Random random = new Random();

	public ValidateImageView(Context context) {
		this(context, null);
	}

	public ValidateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getValidataAndSetImage() {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < CODE_LENGTH; i++) {
			// nextInt of the alphabet length gives each of its 32 characters the same chance.
			code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
		}
		float density = getResources().getDisplayMetrics().density;
		int width = (int) (100 * density);
		int height = (int) (40 * density);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(238, 238, 238));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		for (int i = 0; i < 5; i++) {
			// Channels below 200 keep each line darker than the 238 grey background; the text
			// below uses channels under 150, darker still.
			paint.setColor(Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
			canvas.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width),
					random.nextInt(height), paint);
		}
		paint.setTextSize(height * 0.6f);
		paint.setFakeBoldText(true);
		// The width is split into five steps for four characters, and text is drawn from its left
		// edge. At 100px the step is 20, so the characters start at x 10, 30, 50 and 70.
		float step = width / (CODE_LENGTH + 1f);
		for (int i = 0; i < CODE_LENGTH; i++) {
			paint.setColor(Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
			// The baseline is 70% of the height, moved by up to a tenth either way: at 40px that
			// is 28 plus 0..7 minus 4, so 24 to 31.
			canvas.drawText(String.valueOf(code.charAt(i)), step * (i + 0.5f),
					height * 0.7f + random.nextInt(height / 5) - height / 10, paint);
		}
		setImageBitmap(bitmap);
		return code.toString();
	}
}
