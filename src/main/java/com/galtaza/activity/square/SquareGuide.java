package com.galtaza.activity.square;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.galtaza.R;
import com.galtaza.util.UserConfig;

/**
 * Full-screen guide for the square: a tap anywhere on it records that it was seen and closes it.
 */
public class SquareGuide extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.square_guide);

		RelativeLayout rlGuide = (RelativeLayout) findViewById(R.id.suqre_guide_rl);

		rlGuide.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Stores the "com.galtaza.square" flag as true before finishing, so the flag is
				// set even though the screen closes immediately after.
				UserConfig.putUserBoolean(SquareGuide.this,
						"com.galtaza.square", true);

				finish();
			}
		});
	}

}
