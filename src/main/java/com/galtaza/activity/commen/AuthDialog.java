/*
 * Runs a dialog-styled activity that verifies the user's phone number by an SMS code. Tapping the
 * code button makes getMobileCode send the number and keep the request handle; onReponse matches
 * each reply to its handle and posts it to uiHandler, which on success disables the button and
 * starts a 60-second countdown through backTimer and task. Tapping OK makes authMobileCode send
 * number and code; a successful reply sets the profile's mobileAuth to 1, saves the profile and
 * closes the screen. The countdown fields and the two request handles are shared between the click
 * handlers, the timer thread and uiHandler.
 */
package com.galtaza.activity.commen;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.util.CommonUtils;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ResponseCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthDialog extends BaseActivity implements TextWatcher,
		View.OnClickListener, View.OnFocusChangeListener, ResponseCallback {
	private EditText authDialogEtMobile, authDialogEtCode;
	private Button authDialogBtnAuthCode, authDialogBtnCancel,
			authDialogBtnOk, authDialogEtMobileDel;

	/**
	 * Handles returned by sendRequestWithParams; onReponse compares incoming ids with them to tell
	 * the code request from the verification request.
	 */
	private Object getMobileCodeId;
	private Object authMobileCodeId;

	/**
	 * Seconds left before the code can be requested again; the timer thread decrements it and
	 * uiHandler resets it to 60 when the countdown ends.
	 */
	public int totalNumber = 60;
	public Timer backTimer = null;
	public TimerTask task = null;

	/**
	 * Binds the views, routes every button click and the phone field's text and focus events to
	 * this activity, then records a registration step for the current profile.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_auth_layer);
		mContext = this;

		authDialogEtMobile = (EditText) findViewById(R.id.authDialogEtMobile);
		authDialogEtCode = (EditText) findViewById(R.id.authDialogEtCode);

		authDialogBtnAuthCode = (Button) findViewById(R.id.authDialogBtnAuthCode);
		authDialogBtnCancel = (Button) findViewById(R.id.authDialogBtnCancel);
		authDialogBtnOk = (Button) findViewById(R.id.authDialogBtnOk);
		authDialogEtMobileDel = (Button) findViewById(R.id.authDialogEtMobileDel);
		authDialogBtnAuthCode.setText(Html
				.fromHtml(getString(R.string.str_get_auth_code)));
		authDialogBtnAuthCode.setOnClickListener(this);
		authDialogBtnCancel.setOnClickListener(this);
		authDialogBtnOk.setOnClickListener(this);
		authDialogEtMobileDel.setOnClickListener(this);
		authDialogEtMobile.addTextChangedListener(this);
		authDialogEtMobile.setOnFocusChangeListener(this);
		// The event id recorded depends on whether sex is "1".
		if (userManager.getProfile().sex.equals("1")) {
			ServiceLocator.getInstance(getApplicationContext())
					.getUserStore()
					.registerStep("200425", userManager.getProfile().uid);
		} else {
			ServiceLocator.getInstance(getApplicationContext())
					.getUserStore()
					.registerStep("200426", userManager.getProfile().uid);
		}
	}

	/**
	 * 获取验证码
	 */
	private synchronized void getMobileCode() {
		// The number is trimmed; an empty or invalid one only shows a toast and sends nothing.
		String mobileNumber = authDialogEtMobile.getText().toString().trim();
		if (!CommonUtils.isEmpty(mobileNumber)
				&& CommonUtils.isMobileNumber(mobileNumber)) {
			authDialogEtCode.requestFocus();
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("mobile", mobileNumber);
				String form = String.valueOf(jsonObject);
				// The request is given as path and query, with the JSON form text appended
				// directly after "form=".
				String[] url = { "cmiajax/?",
						"mod=authenticate&func=mobileCode&form=" + form };
				getMobileCodeId = httpService.sendRequestWithParams(this, url, null, "REQUEST_TYPE_DATA",
						"SERVER_TYPE_NORMAL");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			showDialog(2);
		} else {
			CommonUtils.showToast(mContext, getString(R.string.str_please_input_real_phone_number));
		}
	}

	/**
	 * 认证验证码
	 */
	private synchronized void authMobileCode() {
		// The phone is checked before the code, so at most one toast appears and nothing is sent
		// unless both pass.
		String mobile = authDialogEtMobile.getText().toString().trim();
		String code = authDialogEtCode.getText().toString().trim();
		if (CommonUtils.isEmpty(mobile)
				|| !CommonUtils.isMobileNumber(mobile)) {
			CommonUtils.showToast(mContext, getString(R.string.str_please_input_real_phone_number));
		} else if (CommonUtils.isEmpty(code)) {
			CommonUtils.showToast(mContext, getString(R.string.str_auth_code_wrong));
		} else {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("mobile", mobile);
				jsonObject.put("code", code);
				String form = String.valueOf(jsonObject);
				String[] url = { "cmiajax/?",
						"mod=authenticate&func=authMobileCode&form=" + form };
				authMobileCodeId = httpService.sendRequestWithParams(this, url, null, "REQUEST_TYPE_DATA",
						"SERVER_TYPE_NORMAL");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			showDialog(8);
		}
	}

	/**
	 * 开启60秒重发按钮的计时器
	 */
	public void startBackTime() {
		// A Timer or TimerTask cannot be scheduled again once cancelled, so uiHandler's case 3
		// sets both to null and the next countdown builds new ones here.
		if (backTimer == null) {
			backTimer = new Timer();
		}
		if (task == null) {
			task = new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer's own thread, so it only posts messages and leaves view
					// changes to uiHandler; from 60, the first tick gives 59 and message 4, and
					// the sixtieth gives 0 and message 3.
					totalNumber--;
					if (totalNumber <= 0) {
						uiHandler.sendEmptyMessage(3);
					} else {
						uiHandler.sendEmptyMessage(4);
					}
				}
			};
		}
		// First tick after one second, then one every second.
		backTimer.schedule(task, 1000, 1000);
	}

	@Override
	public synchronized void onReponse(Object id, InputStream in) throws IOException {
		// Reads the whole body into a String before deciding which request it answers; replies
		// with neither stored id are read and dropped.
		String deaStr = new String(CommonUtils.readBytes(in));
		if (id.equals(getMobileCodeId)) {
			httpService.cancelRequest(id);
			Message message = uiHandler.obtainMessage();
			message.what = 1;
			message.obj = deaStr;
			uiHandler.sendMessage(message);
		} else if (id.equals(authMobileCodeId)) {
			httpService.cancelRequest(id);
			Message message = uiHandler.obtainMessage();
			message.what = 2;
			message.obj = deaStr;
			uiHandler.sendMessage(message);
		}
	}

	@Override
	public void onFileDownloaded(Object id, InputStream in) throws IOException {
	}

	/**
	 * Message codes: 1 is the code-request reply, 2 the verification reply, 3 the end of the
	 * countdown and 4 one countdown tick.
	 */
	private final Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String deaStr;
			switch (msg.what) {
			case 1:
				deaStr = msg.obj.toString();
				dismissMyDialog(-1);
				String err_msg = "";
				try {
					// optInt yields 0 when retcode is absent or not a number, which falls to the
					// default branch and leaves err_msg empty, so no toast; a body that is not
					// JSON at all throws and shows the send-failed text instead.
					int errorCode = new JSONObject(deaStr).optInt("retcode");
					switch (errorCode) {
					case 1: {
						authDialogBtnAuthCode.setText(R.string.str_60s_get_again);
						authDialogBtnAuthCode.setEnabled(false);
						CommonUtils.showToast(mContext, getString(R.string.str_auth_code_msg_sent));
					}
						authDialogEtCode.requestFocus();
						startBackTime();
						// Returning here skips the error toast below, since success has no error
						// text.
						return;
					case -1:
						err_msg = getString(R.string.str_auth_code_wrong);
						break;
					case -2:
						err_msg = getString(R.string.str_wait_1_minutes_get_again);
						break;
					case -3:
						err_msg = getString(R.string.str_had_register_1);
						break;
					case -4:
						err_msg = getString(R.string.str_phone_auth_code_send_failed);
						break;
					case -5:
						err_msg = getString(R.string.str_auth_code_wrong);
						break;

					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					err_msg = getString(R.string.str_phone_auth_code_send_failed);
				}
				if (!CommonUtils.isEmpty(err_msg)) {
					CommonUtils.showToast(mContext,
							err_msg);
				}
				break;
			case 2:
				deaStr = msg.obj.toString();
				dismissMyDialog(-1);
				try {
					JSONObject jsonObject = new JSONObject(deaStr);
					// Success needs both retcode "1" and the exact retmean value; either one alone
					// falls to the error branch.
					if ("1".equals(jsonObject.optString("retcode"))
							&& "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {
						CommonUtils.showToast(mContext,
								getString(R.string.str_certification_successful));
						userManager.getProfile().mobileAuth = 1;
						userManager.updateProfile(userManager
								.getProfile());
						if (userManager.getProfile() != null) {
							if (userManager.getProfile().sex.equals("1")) {
								ServiceLocator.getInstance(getApplicationContext())
										.getUserStore()
										.registerStep("200433", userManager.getProfile().uid);
							} else {
								ServiceLocator.getInstance(getApplicationContext())
										.getUserStore()
										.registerStep("200434", userManager.getProfile().uid);
							}
						}
						finish(true);
						return;
					} else {
						String errMsg;
						// For a missing retcode optInt gives 0, so the default branch shows
						// whatever retmean holds, possibly an empty string.
						switch (jsonObject.optInt("retcode")) {
						case -5:
							errMsg = getString(R.string.str_phone_number_or_auth_code_wrong_check);
							break;
						case -2:
							errMsg = getString(R.string.str_auth_code_wrong);
							break;
						case -3:
							errMsg = getString(R.string.str_auth_code_wrong);
							break;

						default:
							errMsg = jsonObject.optString("retmean");
							break;
						}
						CommonUtils.showToast(mContext, errMsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					CommonUtils.showToast(mContext,
							getString(R.string.str_system_wrong));
				}
				break;
			case 3:
				authDialogBtnAuthCode
						.setText(Html.fromHtml(getString(R.string.str_get_auth_code)));
				authDialogBtnAuthCode.setEnabled(true);
				// Resetting to 60 and dropping the timer and task lets a later successful code
				// request start a full countdown again.
				totalNumber = 60;
				if (backTimer != null) {
					backTimer.cancel();
					backTimer = null;
				}
				if (task != null) {
					task.cancel();
					task = null;
				}
				break;
			case 4:
				// Shows the remaining seconds followed by the suffix text, for example 59 then the
				// suffix after the first tick.
				authDialogBtnAuthCode.setText(totalNumber
						+ getString(R.string.str_s_get_again));
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void finish() {
		super.finish();
		// Replaces the default exit transition with a fade.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the Timer also drops its scheduled countdown task.
		if (backTimer != null) {
			backTimer.cancel();
		}
		// Clears ticks already queued so no view update runs after destruction.
		uiHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.authDialogBtnCancel:
			finish(true);
			break;
		case R.id.authDialogBtnOk:
			authMobileCode();
			break;
		case R.id.authDialogEtMobileDel:
			authDialogEtMobile.setText("");
			authDialogEtMobile.requestFocus();
			break;
		case R.id.authDialogBtnAuthCode:
			getMobileCode();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Down and up touches outside the window are reported as not handled; other actions go
		// straight to the default handling.
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isOutOfBounds(this, event))
				return false;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Uses the scaled window touch slop as a margin around the decor view; with a slop of 16 and a
	 * width of 720, x = -20 or 740 counts as outside, while -10 or 730 does not.
	 */
	private boolean isOutOfBounds(Activity context, MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int slop = ViewConfiguration.get(context)
				.getScaledWindowTouchSlop();
		final View decorView = context.getWindow().getDecorView();
		return (x < -slop) || (y < -slop)
				|| (x > (decorView.getWidth() + slop))
				|| (y > (decorView.getHeight() + slop));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Reads the field itself instead of s; this watcher is attached only to the phone field,
		// so both hold the same text.
		String mobileNumber = authDialogEtMobile.getText().toString();
		if (mobileNumber.length() > 0) {
			authDialogEtMobileDel.setVisibility(View.VISIBLE);
		} else {
			authDialogEtMobileDel.setVisibility(View.GONE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The clear button shows only while the phone field has focus and holds text, matching
		// what onTextChanged does while typing.
		if (v.getId() == R.id.authDialogEtMobile) {
			String mobileNumber = authDialogEtMobile.getText().toString();
			if (!hasFocus || CommonUtils.isEmpty(mobileNumber))
				authDialogEtMobileDel.setVisibility(View.GONE);
			else
				authDialogEtMobileDel.setVisibility(View.VISIBLE);
		}
	}
}
