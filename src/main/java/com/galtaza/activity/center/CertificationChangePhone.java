/*
 * Shows the phone number already on record and lets the user start verifying a new one. The number
 * comes from CertificationActivity's static phoneNumber, so it is whatever the last successful
 * mobile reply stored, or empty if none arrived. No request is sent from here, so both response
 * callbacks are empty.
 */
package com.galtaza.activity.center;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.service.callback.ResponseCallback;

import java.io.IOException;
import java.io.InputStream;

public class CertificationChangePhone extends BaseActivity implements
		OnClickListener, ResponseCallback {
	public static final String EXTRA_DATA = "certification_change_phone_data";

	private Button leftButton;
	private Button okButton;
	private TextView numberText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_certification_change_phone);

		mContext = this;

		leftButton = (Button) findViewById(R.id.header_btn_left);
		okButton = (Button) findViewById(R.id.certification_change_phone_btn_ok);
		numberText = (TextView) findViewById(R.id.certification_change_phone_tv_number);

		// 设置返回键
		leftButton.setText(R.string.title_activity_certification_phone);
		Drawable back_icn = getResources().getDrawable(R.drawable.icn_back);
		leftButton.setBackgroundResource(R.drawable.button_right_header_selector);
		leftButton.setCompoundDrawablesWithIntrinsicBounds(back_icn, null, null,
				null);

		// The prefix string and the stored number are read once in onCreate, so a later change to
		// phoneNumber is not shown until the screen is created again.
		String str = getResources().getString(
				R.string.title_activity_certification6)
				+ CertificationActivity.phoneNumber;
		numberText.setText(str);

		leftButton.setOnClickListener(this);
		okButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.header_btn_left:
			finish(true);
			break;
		case R.id.certification_change_phone_btn_ok:
			Intent intent = new Intent(mContext, CertificationPhone.class);
			// CLEAR_TOP reuses an existing CertificationPhone in the task and removes the
			// activities above it; EXTRA_DATA carries the value 0.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(EXTRA_DATA, 0);
			startActivity(intent);
			setActivityInAnimation();
			break;
		}
	}

	@Override
	public void onReponse(Object identify, InputStream object)
			throws IOException {

	}

	@Override
	public void onFileDownloaded(Object identify, InputStream object)
			throws IOException {

	}

}
