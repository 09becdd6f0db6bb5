/*
 * Shows a static about screen whose only behaviour is a header back button that closes it.
 */
package com.galtaza.activity.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;

public class SettingAbout extends BaseActivity implements View.OnClickListener{
	
	private Button backButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_about);
		
		mContext = this;
		
		backButton = (Button)findViewById(R.id.header_btn_left);
		backButton.setText(R.string.str_about_galtaza);
		backButton.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.icn_back),null,null,null);
		
		backButton.setOnClickListener(this);
	}

	/**
	 * Only the header back button is registered here, and it closes the screen through
	 * BaseActivity's finish(boolean).
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:// 返回
			finish(true);
			break;
		default:break;
		}
	}
}
