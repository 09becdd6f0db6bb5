/*
 * Shows the blacklist information screen, whose header back button finishes the activity.
 */
package com.galtaza.activity.homepage;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;

/**
 * 关于哪些黑名单
 * 
 */
public class Black extends BaseActivity {

	private Button backButton;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.galtaza.activity.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_black);
		backButton = (Button) findViewById(R.id.header_btn_left);
		backButton.setText(R.string.str_reminder);
		Drawable back_icn = getResources().getDrawable(R.drawable.icn_back);
		backButton.setBackgroundResource(R.drawable.button_right_header_selector);
		backButton.setCompoundDrawablesWithIntrinsicBounds(back_icn, null,
				null, null);
		// The back button shows the reminder string and a back icon, and tapping it just closes
		// this screen.
		backButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View arg0) {
				finish(true);
			}
		});
	}
}
