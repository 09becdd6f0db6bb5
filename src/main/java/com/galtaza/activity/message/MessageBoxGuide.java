/*
 * Shows a guide layout that closes when its box is tapped: onCreate registers the activity as the
 * box's click listener, and onClick finishes on that view's id.
 */
package com.galtaza.activity.message;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import com.galtaza.R;

public class MessageBoxGuide extends Activity implements OnClickListener {

	private RelativeLayout guideBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_box_guide);

		guideBox = (RelativeLayout) findViewById(R.id.messageGuideBox);

		guideBox.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Only the guide box is registered, so the default branch does nothing.
		switch (v.getId()) {
		case R.id.messageGuideBox:

			finish();

			break;

		default:
			break;
		}

	}

}
