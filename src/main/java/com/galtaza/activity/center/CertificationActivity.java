/*
 * Shows whether the user's identity and phone are verified, and sends taps on each row to the
 * matching verification screen. onCreate sends two requests. onReponse tags each raw JSON reply by
 * the id its request returned and posts it to resultHandler. The handler parses the reply, fills
 * the static status fields and toggles the check icons. Those statics outlive this activity and
 * other screens read or write them, so onResume re-applies the icons from them. Dialog 6 stays up
 * until both replies have loaded or one of them fails.
 */
package com.galtaza.activity.center;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificationActivity extends BaseActivity implements
		OnClickListener, ResponseCallback {

	private Button leftButton;

	private ImageView idStatusIcon;
	private ImageView phoneStatusIcon;

	private RelativeLayout phoneLayout;
	private RelativeLayout idLayout;

	private Object identityRequestId;
	private Object mobileRequestId;

	/**
	 * Starts true, so the identity row opens CertificationID even before any reply arrives; only a
	 * failed identity reply sets it false, after which a tap shows an error and re-requests
	 * instead.
	 */
	private boolean identityReady = true;
	private boolean identityLoaded = false;
	private boolean mobileLoaded = false;

	private static final int MSG_IDENTITY_DATA = 0;
	private static final int MSG_MOBILE_DATA = 1;
	/**
	 * Filled from the data object of the identity reply; static so the values survive this
	 * activity and CertificationFaster can overwrite them, for example by setting authStatus to 2
	 * after a successful submit.
	 */
	public static int authStatus = 0;
	public static int idPass = 0;
	public static int express = 0;
	public static String passText = "";
	public static String checkText = "";
	public static String unpassText = "";

	public static int lastAuthStatus = -1;
	public static int lastPhoneStatus = -1;

	protected static String phoneNumber = "";
	/**
	 * Stays -1 until a mobile reply succeeds, and the phone row treats -1 as not loaded and
	 * re-requests; 2 opens the change-phone screen and 0 opens the phone verification screen.
	 */
	protected static int phoneStatus = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_certification);

		mContext = this;

		leftButton = (Button) findViewById(R.id.header_btn_left);
		phoneLayout = (RelativeLayout) findViewById(R.id.certification_rl_phone);
		idLayout = (RelativeLayout) findViewById(R.id.certification_rl_id);
		idStatusIcon = (ImageView) findViewById(R.id.certification_iv_id);
		phoneStatusIcon = (ImageView) findViewById(R.id.certification_iv_phone);

		// Both requests go out together; dialog 6 closes only once both loaded flags are true, or
		// at once when any reply fails.
		showDialog(6);
		requestIdentityAuth();
		requestMobileAuth();

		// 设置返回键
		leftButton.setText(R.string.str_certification);
		Drawable back_icn = getResources().getDrawable(R.drawable.icn_back);
		leftButton.setBackgroundResource(R.drawable.button_right_header_selector);
		leftButton.setCompoundDrawablesWithIntrinsicBounds(back_icn, null, null,
				null);

		leftButton.setOnClickListener(this);
		idLayout.setOnClickListener(this);
		phoneLayout.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applied on every resume because other screens change the static statuses while this
		// one is paused; only status 2 shows a check icon.
		if (authStatus == 2) {
			idStatusIcon.setVisibility(View.VISIBLE);
		} else {
			idStatusIcon.setVisibility(View.GONE);
		}
		if (phoneStatus == 2) {
			phoneStatusIcon.setVisibility(View.VISIBLE);
		} else {
			phoneStatusIcon.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.header_btn_left:
			finish(true);
			break;
		case R.id.certification_rl_id:
			if (!identityReady) {
				CommonUtils.showToast(mContext,
						getString(R.string.network_error_str));
				requestIdentityAuth();
			} else {
				intent = new Intent(mContext, CertificationID.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				setActivityInAnimation();
			}
			break;
		case R.id.certification_rl_phone:
			if (phoneStatus == -1) {
				CommonUtils.showToast(mContext, getString(R.string.network_error_str));
				requestMobileAuth();
			} else {
				// Only statuses 2 and 0 start a screen; any other loaded value starts none.
				if (phoneStatus == 2) {
					intent = new Intent(mContext, CertificationChangePhone.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} else if (phoneStatus == 0) {
					intent = new Intent(mContext, CertificationPhone.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
				setActivityInAnimation();
			}
			break;
		}

	}

	@Override
	public void onReponse(Object identify, InputStream object)
			throws IOException {
		// The body is only read here and parsing is left to resultHandler; the id compared below
		// decides which case handles the JSON.
		String json = new String(CommonUtils.readBytes(object));
		httpService.cancelRequest(identify);
		Message msg = resultHandler.obtainMessage();
		msg.obj = json;
		if (identify.equals(identityRequestId)) {
			msg.what = MSG_IDENTITY_DATA;
		} else if (identify.equals(mobileRequestId)) {
			msg.what = MSG_MOBILE_DATA;
		}
		resultHandler.sendMessage(msg);
	}

	/**
	 * Created together with the activity, so it is bound to that thread's looper and handleMessage
	 * may update views.
	 */
	private final Handler resultHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			JSONObject data;
			String result = msg.obj.toString();

			switch (msg.what) {
			case MSG_IDENTITY_DATA:
				try {

					data = new JSONObject(result);
					// Success needs both retcode 1 and the success retmean string; any other pair
					// shows retmean as a toast, marks identity as not ready and closes the dialog.
					if (data.getInt("retcode") == 1
							&& "CMI_AJAX_RET_CODE_SUCC".equals(data
									.optString("retmean"))) {
						authStatus = data.optJSONObject("data").optInt(
								"status");
						idPass = data.optJSONObject("data").optInt("idpass");
						express = data.optJSONObject("data").optInt("express");
						passText = data.optJSONObject("data")
								.optString("pass");
						checkText = data.optJSONObject("data").optString(
								"check");
						unpassText = data.optJSONObject("data").optString(
								"unpass");
						if (authStatus == 2) {
							idStatusIcon.setVisibility(View.VISIBLE);
						} else {
							idStatusIcon.setVisibility(View.GONE);
						}
						identityReady = true;
						identityLoaded = true;
						// If the mobile reply has not loaded yet, the dialog stays up and that
						// reply's handler closes it later.
						if (identityLoaded && mobileLoaded) {
							dismissMyDialog(6);
						}
					} else {
						CommonUtils.showToast(mContext,
								data.optString("retmean"));
						identityReady = false;
						dismissMyDialog(6);
					}
				} catch (JSONException e) {
					CommonUtils.showToast(mContext,
							getString(R.string.network_error_str));
					identityReady = false;
					e.printStackTrace();
					dismissMyDialog(6);
				}
				break;
			case MSG_MOBILE_DATA:

				try {
					data = new JSONObject(result);
					if (data.getInt("retcode") == 1
							&& "CMI_AJAX_RET_CODE_SUCC".equals(data
									.optString("retmean"))) {
						// getJSONObject throws when data is missing, which lands in the catch
						// below and shows the network error.
						phoneStatus = data.getJSONObject("data").optInt(
								"status");
						// The number is the data key inside the data object;
						// CertificationChangePhone displays it from this static.
						phoneNumber = data.getJSONObject("data").optString(
								"data");
						if (phoneStatus == 2) {
							phoneStatusIcon.setVisibility(View.VISIBLE);
						} else {
							phoneStatusIcon.setVisibility(View.GONE);
						}
						mobileLoaded = true;
						if (identityLoaded && mobileLoaded) {
							dismissMyDialog(6);
						}

					} else {
						// A failed mobile reply leaves phoneStatus unchanged, so an initial -1
						// stays and the next tap on the phone row retries.
						CommonUtils.showToast(mContext,
								data.optString("retmean"));
						dismissMyDialog(6);
					}
				} catch (JSONException e) {
					CommonUtils.showToast(mContext,
							getString(R.string.network_error_str));
					e.printStackTrace();
					dismissMyDialog(6);
				}

				break;
			}
		};
	};

	// 实名认证详情
	private void requestIdentityAuth() {
		StringBuilder url = new StringBuilder();
		// Both requests use the same endpoint and differ only in func; the returned id is what
		// onReponse compares against.
		url.append("mod=authenticate&func=getIdentityAuth");
		identityRequestId = httpService.sendRequestWithParams(this, new String[] {
				"cmiajax/?", url.toString() }, null,
				"REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	// 手机认证详情
	private void requestMobileAuth() {
		StringBuilder url = new StringBuilder();
		url.append("mod=authenticate&func=getMobileAuth");
		mobileRequestId = httpService.sendRequestWithParams(this, new String[] {
				"cmiajax/?", url.toString() }, null,
				"REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	@Override
	public void onFileDownloaded(Object identify, InputStream object)
			throws IOException {

	}
}
