package com.galtaza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.galtaza.R;
import com.galtaza.activity.login.LoginMain;
import com.galtaza.activity.register.Register;
import com.galtaza.activity.register.RegisterMobileEntry;

/**
 * The first-run guide: log in, or register. LoginMain and Register come back here by starting
 * it again, so it closes when it opens them; the mobile-number registration returns to it.
 */
public class GuideNew extends BaseActivity implements OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_new);
		findViewById(R.id.guide_new_btn_login).setOnClickListener(this);
		findViewById(R.id.guide_new_btn_register).setOnClickListener(this);
		findViewById(R.id.guide_new_btn_mobile).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guide_new_btn_login:
			startActivity(new Intent(mContext, LoginMain.class));
			finish();
			break;
		case R.id.guide_new_btn_register:
			Intent registerIntent = new Intent(mContext, Register.class);
			registerIntent.putExtra("from", "guide");
			startActivity(registerIntent);
			finish();
			break;
		case R.id.guide_new_btn_mobile:
			startActivity(new Intent(mContext, RegisterMobileEntry.class));
			break;
		default:
			break;
		}
		setActivityInAnimation();
	}
}
