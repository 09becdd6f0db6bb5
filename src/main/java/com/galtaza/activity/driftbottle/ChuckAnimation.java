package com.galtaza.activity.driftbottle;

import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;

/**
 * The "bottle thrown" screen: the bottle flies off into the sea, then the screen closes and the
 * drift bottle screen behind it shows again.
 */
public class ChuckAnimation extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chuck_animation);

		Animation chuck = AnimationUtils.loadAnimation(this, R.anim.chuck);
		chuck.setFillAfter(true);
		chuck.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				finish();
			}
		});
		findViewById(R.id.activity_chuck_bottle).startAnimation(chuck);
	}
}
