/*
 * Verifies a phone number for the drift-bottle module with an SMS code. The user enters a number,
 * requests a code, then submits the number and the code. sendMobileCode and verifyMobileCode store
 * the request ids that onReponse uses to tag each reply before passing it to handler. After a code
 * is sent, handler starts a countdown that keeps the get-code button disabled. After a successful
 * check it records the masked number and auth flags, then returns to DriftBottleMainActivity.
 */
package com.galtaza.activity.center;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.driftbottle.DriftBottleMainActivity;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>文件名：</b>DriftBottleCertificationPhone.java
 * <br/><b>功能说明：</b>漂流瓶模块 认证手机
 */
public class DriftBottleCertificationPhone extends BaseActivity implements View.OnClickListener,ResponseCallback {

	/**
	 * The what codes that onReponse assigns by matching request ids and that handler switches on.
	 */
	private static final int MSG_SEND_CODE = 0;
	private static final int MSG_VERIFY_CODE = 1;
	private Button leftButton;
	private EditText phoneInput;
	private EditText codeInput;
	private Button okButton;
	private Button getCodeButton;
	private Button deleteButton;
	private TextView changeText;

	/**
	 * Ids returned by httpService for the latest send and verify requests; each new request
	 * replaces the stored id.
	 */
	private Object codeRequestId;
	private Object verifyRequestId;

	/**
	 * Seconds left before another code may be requested; countdownTask counts it down and sets it
	 * back to 60 after reaching 0.
	 */
	private int countdown = 60; // 倒计时


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_certification_phone_drift);
		mContext = this;

		leftButton = (Button) findViewById(R.id.header_btn_left);
		phoneInput = (EditText) findViewById(R.id.certification_phone_et_number);
		codeInput = (EditText) findViewById(R.id.certification_phone_et_code);
		okButton = (Button) findViewById(R.id.certification_phone_btn_ok);
		getCodeButton = (Button) findViewById(R.id.certification_phone_btn_get_code);
		deleteButton = (Button) findViewById(R.id.certification_phone_btn_del);
		changeText = (TextView) findViewById(R.id.certification_phone_tv_change);

		// The change-phone hint appears only when the caller passes
		// certification_change_phone_data.
		if (getIntent().hasExtra("certification_change_phone_data")) {
			changeText.setVisibility(View.VISIBLE);
		} else {
			changeText.setVisibility(View.GONE);
		}

		leftButton.setText(R.string.title_activity_certification_phone);

		Drawable back_icn = getResources().getDrawable(R.drawable.icn_back);
		leftButton.setBackgroundResource(R.drawable.button_right_header_selector);
		leftButton.setCompoundDrawablesWithIntrinsicBounds(back_icn, null, null, null);

		leftButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		getCodeButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		// OK is clickable only while both fields are non-empty. Each watcher checks the other
		// field, so typing in either one updates it.
		codeInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					if (DriftBottleCertificationPhone.this.phoneInput.getText().length() > 0) {
						DriftBottleCertificationPhone.this.okButton.setClickable(true);
					} else {
						DriftBottleCertificationPhone.this.okButton.setClickable(false);
					}
				} else {
					DriftBottleCertificationPhone.this.okButton.setClickable(false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void afterTextChanged(Editable s) {}
		});
		// Also shows the clear button while the number field has text.
		phoneInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					deleteButton.setVisibility(View.VISIBLE);
					if (codeInput.getText().length() > 0) {
						okButton.setClickable(true);
					} else {
						okButton.setClickable(false);
					}
				} else {
					okButton.setClickable(false);
					deleteButton.setVisibility(View.GONE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});

		// At start both fields are empty, so OK begins unclickable; the exact 11-character length
		// is checked again in onClick.
		if (!(codeInput.getText().length() > 0 && phoneInput.getText().length() == 11)) {
			okButton.setClickable(false);
		}
		// The clear button shows only while the number field has focus and text.
		phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (phoneInput.getText().length() > 0) {
						deleteButton.setVisibility(View.VISIBLE);
					} else {
						deleteButton.setVisibility(View.GONE);
					}
				} else {
					deleteButton.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Synchronized on the activity, like onReponse, so storing the id here and comparing it there
	 * don't interleave.
	 */
	private synchronized void sendMobileCode(String phoneNumber) {
		try {
			JSONObject form = new JSONObject();
			form.put("mobile", phoneNumber);
			String formData = String.valueOf(form);

			// The form JSON goes into the query string unencoded; the reply arrives through
			// onReponse as MSG_SEND_CODE.
			codeRequestId = httpService.sendRequestWithParams(this, new String[]{"cmiajax/?", "mod=authenticate&func=mobileCode&form=" + formData}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private synchronized void verifyMobileCode(String phoneNumber, String code) {
		try {
			JSONObject form = new JSONObject();
			form.put("mobile", phoneNumber);
			form.put("code", code);
			String formData = String.valueOf(form);

			verifyRequestId = httpService.sendRequestWithParams(this, new String[]{"cmiajax/?", "mod=authenticate&func=authMobileCode&form=" + formData}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		String phoneNumber;
		switch (v.getId()) {
			case R.id.header_btn_left:
				finish(true);
				break;
			case R.id.certification_phone_btn_ok:
				// Appending "" turns the Editable into a String.
				phoneNumber = phoneInput.getText() + "";
				final String code = codeInput.getText() + "";

				// Only the length is checked before verifying; get-code instead checks the number
				// with CommonUtils.isMobileNumber.
				if (phoneNumber.length() != 11) {
					CommonUtils.showToast(mContext, getString(R.string.str_please_input_real_phone_number));
					return;
				}

				verifyMobileCode(phoneNumber, code);
				break;
			case R.id.certification_phone_btn_get_code:
				phoneNumber = phoneInput.getText() + "";
				if (CommonUtils.isMobileNumber(phoneNumber)) {
					// Focus moves to the code field before the request is sent.
					codeInput.requestFocus();
					sendMobileCode(phoneNumber);
				} else {
					String notice = getString(R.string.str_please_input_real_phone_number);
					CommonUtils.showToast(mContext, notice);
				}
				break;
			case R.id.certification_phone_btn_del:
				phoneInput.setText("");
				phoneInput.requestFocus();
				break;
			default:
				break;
		}
	}

	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String data = msg.obj.toString();
			switch (msg.what) {
				case MSG_SEND_CODE: {
					try {
						JSONObject job = new JSONObject(data);
						String retcode = job.optString("retcode");
						String retmean = job.optString("retmean");
						// Success needs both retcode "1" and retmean CMI_AJAX_RET_CODE_SUCC. The
						// button is then disabled and the first countdown tick is posted one
						// second later.
						if ("1".equals(retcode) && "CMI_AJAX_RET_CODE_SUCC".equals(retmean)) {
							String notice = getString(R.string.str_auth_code_msg_sent);
							CommonUtils.showToast(mContext, notice);
							getCodeButton.setClickable(false); // 倒计时
							handler.postDelayed(countdownTask, 1000);
						} else { // get code fail
							// A retmean equal to the str_had_register text is replaced by the
							// str_had_register_1 message; other failures show retmean as received.
							if (retmean.equals(getString(R.string.str_had_register))) {
								CommonUtils.showToast(mContext, getString(R.string.str_had_register_1));
							} else {
								CommonUtils.showToast(mContext, retmean);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						CommonUtils.showToast(mContext, getString(R.string.str_system_wrong));
					}
					break;
				}

				case MSG_VERIFY_CODE: { // 验证
					try {
						JSONObject job = new JSONObject(data);
						String retCode = job.optString("retcode");
						String retmean = job.optString("retmean");
						if ("1".equals(retCode) && "CMI_AJAX_RET_CODE_SUCC".equals(retmean)) { // 验证成功
							// Records one of two registration step codes, chosen by whether the
							// profile's sex is "0".
							if ("0".equals(userManager.getProfile().sex)) {
								ServiceLocator.getInstance(mContext).getUserStore().registerStep("200432", userManager.getProfile().uid);
							} else {
								ServiceLocator.getInstance(mContext).getUserStore().registerStep("200431", userManager.getProfile().uid);
							}
							String phoneNumber = phoneInput.getText() + "";
							CertificationActivity.phoneStatus = 2;
							// The stored number is masked from the field's current text:
							// "13812345678" becomes "138****5678".
							CertificationActivity.phoneNumber = phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(phoneNumber.length() - 4, phoneNumber.length());
							userManager.getProfile().mobileAuth = 1;

							CommonUtils.showToast(DriftBottleCertificationPhone.this, "手机认证成功");

							Intent intent = new Intent(mContext, DriftBottleMainActivity.class);
							// CLEAR_TOP brings back an existing DriftBottleMainActivity and
							// removes the screens above it, and this one is finished as well.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
							setActivityInAnimation();
						} else {
							CommonUtils.showToast(mContext, retmean);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						CommonUtils.showToast(mContext, getString(R.string.str_system_wrong));
					}
					break;
				}

				default:
					break;
			}
		}
	};

	/**
	 * Each tick reposts itself before updating the label, so the button reads 60, 59 … 1 at
	 * one-second steps. The tick that finds 0 restores the label, makes the button clickable and
	 * resets countdown to 60, about 61 seconds after the code was sent.
	 */
	Runnable countdownTask = new Runnable() {
		public void run() {
			if (countdown > 0) {
				handler.postDelayed(countdownTask, 1000);
				getCodeButton.setText(countdown + getString(R.string.str_s_get_again));
				countdown--;
			} else {
				getCodeButton.setText(R.string.get_auth_code);
				getCodeButton.setClickable(true);
				countdown = 60;
			}
		}
	};

	@Override
	public synchronized void onReponse(Object requestId, InputStream response) throws IOException {
		// Reads the whole body and cancels the request by its id. It then tags the message by
		// matching the id against the stored request ids and posts it to handler's thread.
		String strResponse = new String(CommonUtils.readBytes(response));
		httpService.cancelRequest(requestId);
		Message msg = handler.obtainMessage();
		msg.obj = strResponse;
		if (requestId.equals(codeRequestId)) {
			msg.what = MSG_SEND_CODE;
		} else if (requestId.equals(verifyRequestId)) {
			msg.what = MSG_VERIFY_CODE;
		}
		handler.sendMessage(msg);
	}

	@Override
	public void onFileDownloaded(Object requestId, InputStream response) throws IOException {

	}
}
