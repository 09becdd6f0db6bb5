package com.galtaza.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch: a click flips it and tells the OnCheckedChangeListener. It is drawn as a track,
 * green when on and grey when off, with the knob at the right or left end.
 */
public class SwitchButton extends CompoundButton {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = getHeight() / 2f;
		track.set(0, 0, getWidth(), getHeight());
		paint.setColor(isChecked() ? Color.rgb(76, 175, 80) : Color.rgb(189, 189, 189));
		canvas.drawRoundRect(track, radius, radius, paint);
		paint.setColor(Color.WHITE);
		float knobX = isChecked() ? getWidth() - radius : radius;
		canvas.drawCircle(knobX, radius, radius * 0.8f, paint);
	}
}
