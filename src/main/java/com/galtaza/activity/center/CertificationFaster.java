/*
 * Collects a real name and an ID number, submits them as a JSON form, and turns the server's
 * retcode into a toast, a status update or a jump to another screen. Text watchers keep the submit
 * button clickable only while both fields have text, and focus listeners show each clear button
 * only for a focused, non-empty field. onReponse tags each reply by request id and posts it to
 * resultHandler. The handler handles submit results and, when a nickName extra enabled the photo
 * button, identity-status results. Success writes CertificationActivity's static authStatus and
 * the stored profile, and can return to ChatMain with the chat extras.
 */
package com.galtaza.activity.center;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.message.ChatMain;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificationFaster extends BaseActivity implements
		OnClickListener, ResponseCallback {
	private Button leftButton;
	private Button submitButton;
	private EditText nameInput;
	private EditText idInput;
	private Button idClearButton;
	private Button nameClearButton;
	private LinearLayout titleLayout;
	private Button photoButton;

	private Object submitRequestId;
	private Object statusRequestId;

	private static final int MSG_SUBMIT_RESULT = 0;
	private static final int MSG_STATUS_RESULT = 1;

	/**
	 * Set when either chat extra is present; it makes a successful submit open ChatMain and makes
	 * the photo screen receive the chat extras.
	 */
	private boolean fromChat = false;

	private String chatUid;

	private String nickName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_certification_faster);
		Intent intent = getIntent();

		mContext = this;

		leftButton = (Button) findViewById(R.id.header_btn_left);
		submitButton = (Button) findViewById(R.id.header_right_btn);
		nameInput = (EditText) findViewById(R.id.certification_faster_name);
		idInput = (EditText) findViewById(R.id.certification_faster_id);
		idClearButton = (Button) findViewById(R.id.certification_faster_id_del);
		nameClearButton = (Button) findViewById(R.id.certification_faster_name_del);
		titleLayout = (LinearLayout) findViewById(R.id.certification_faster_ll_title);
		photoButton = (Button) findViewById(R.id.certification_faster_btn_photo);

		// 设置返回键
		leftButton.setText(R.string.title_activity_certification_id2);
		submitButton.setText(R.string.str_submit);
		Drawable back_icn = getResources().getDrawable(R.drawable.icn_back);
		leftButton.setBackgroundResource(R.drawable.button_right_header_selector);
		leftButton.setCompoundDrawablesWithIntrinsicBounds(back_icn, null, null,
				null);
		submitButton.setVisibility(View.VISIBLE);
		submitButton
				.setBackgroundResource(R.drawable.button_right_header_selector);

		if (intent.hasExtra("chatUid")) {
			fromChat = true;
			chatUid = intent.getExtras().getString("chatUid");
		}

		// Only the nickName extra switches the titles and shows the photo button, and only here
		// does that button get a click listener.
		if (intent.hasExtra("nickName")) {
			fromChat = true;
			nickName = intent.getExtras().getString("nickName");
			leftButton.setText(R.string.str_certification_identity);
			submitButton.setText(R.string.str_certification);
			titleLayout.setVisibility(View.VISIBLE);
			photoButton.setVisibility(View.VISIBLE);
			photoButton.setOnClickListener(this);
		}

		leftButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		idClearButton.setOnClickListener(this);
		nameClearButton.setOnClickListener(this);
		// Must come after setOnClickListener, which on Android makes a view clickable again; this
		// order makes the button start unclickable until both fields have text.
		submitButton.setClickable(false);

		idInput.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each watcher checks its own new text and the other field, so clickability needs
				// both; for example, typing in the ID field while the name is empty keeps submit
				// unclickable.
				if (s.length() > 0) {
					idClearButton.setVisibility(View.VISIBLE);
					if (nameInput.getText().length() > 0) {
						submitButton.setClickable(true);
					} else {
						submitButton.setClickable(false);
					}
				} else {
					idClearButton.setVisibility(View.GONE);
					submitButton.setClickable(false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});

		nameInput.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0) {
					nameClearButton.setVisibility(View.VISIBLE);
					if (idInput.getText().length() > 0) {
						submitButton.setClickable(true);
					} else {
						submitButton.setClickable(false);
					}
				} else {
					nameClearButton.setVisibility(View.GONE);
					submitButton.setClickable(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// A clear button shows only while its field is focused and non-empty; losing focus always
		// hides it.
		idInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (idInput.getText().length() > 0) {
						idClearButton.setVisibility(View.VISIBLE);
					} else {
						idClearButton.setVisibility(View.GONE);
					}
				} else {
					idClearButton.setVisibility(View.GONE);
				}
			}
		});

		nameInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (nameInput.getText().length() > 0) {
						nameClearButton.setVisibility(View.VISIBLE);
					} else {
						nameClearButton.setVisibility(View.GONE);
					}
				} else {
					nameClearButton.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public synchronized void onReponse(Object identify, InputStream object)
			throws IOException {
		// The body is only read here and parsing is left to resultHandler; statusRequestId routes
		// a reply to the status case and submitRequestId to the submit case.
		String json = new String(CommonUtils.readBytes(object));
		httpService.cancelRequest(identify);
		Message msg = resultHandler.obtainMessage();
		msg.obj = json;
		if (identify.equals(submitRequestId)) {
			msg.what = MSG_SUBMIT_RESULT;
		} else if (identify.equals(statusRequestId)) {
			msg.what = MSG_STATUS_RESULT;
		}
		resultHandler.sendMessage(msg);
	}

	/**
	 * Created together with the activity, so it is bound to that thread's looper and handleMessage
	 * may update views and start activities.
	 */
	private final Handler resultHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			JSONObject data;
			String result = "";

			result = msg.obj.toString();

			switch (msg.what) {
			case MSG_SUBMIT_RESULT:
				try {
					data = new JSONObject(result);
					int retcode = data.getInt("retcode");
					// 1 and 2 both count as success: the static auth status becomes 2 and the
					// stored user's identity becomes 1.
					if (retcode == 1 || retcode == 2) {
						CommonUtils
								.showToast(mContext,
										getString(R.string.str_certification_successful));
						CertificationActivity.authStatus = 2;
						userManager.getProfile().identity = 1;
						userManager.setProfile(userManager.getProfile());

						// When opened from a chat, a successful submit goes straight back into
						// ChatMain with the same chat id and nickname; finish runs either way.
						if (fromChat) {
							// 直接跳到聊天界面
							Intent toChat = new Intent(mContext, ChatMain.class);
							toChat.putExtra("chatUid", chatUid);
							toChat.putExtra("nickName", nickName);
							startActivity(toChat);
						}
						finish();
						setActivityInAnimation();
					} else {
						// For a JSON null retmean, optString returns the text "null", which gets
						// the name-or-number toast.
						if (data.optString("retmean") == null
								|| data.optString("retmean").equals("null")) {
							CommonUtils
									.showToast(mContext,
											getString(R.string.name_or_number_error));

						} else if (data.getInt("retcode") == -4) {
							CommonUtils
									.showToast(mContext,
											getString(R.string.name_or_number_error));

						} else if (data.getInt("retcode") == -13) {
							CommonUtils.showToast(mContext,
									getString(R.string.id_sex_error));
						} else if (getString(R.string.str_had_register_2)
								.equals(data.optString("retmean"))) {
							// Reached when retmean equals the str_had_register_2 resource text, so
							// this case depends on the server wording matching that resource.
							CommonUtils
									.showToast(mContext,
											getString(R.string.id_card_existing_error));
						} else {
							CommonUtils.showToast(mContext,
									data.optString("retmean"));
						}

					}
					// Second pass on retcode decides navigation: 1, 2, -1, -3, -4, -9, -11, -12
					// and -13 stay; any other code opens CertificationPhoto.
					if (retcode == 1 || retcode == 2 || retcode == -1 || retcode == -3
							|| retcode == -4 || retcode == -9 || retcode == -11
							|| retcode == -12) {

					} else if (retcode == -13) {

					} else {
						// Example: retcode -5 is in neither list, so after its retmean toast
						// above, express becomes 1 and CertificationPhoto opens, with chat extras
						// only when fromChat; retcode -13 shows the id_sex_error toast and stays.
						CertificationActivity.express = 1;
						Intent photoIntent = new Intent(mContext,
								CertificationPhoto.class);
						if (fromChat) {
							photoIntent.putExtra("chatUid", chatUid);
							photoIntent.putExtra("nickName", nickName);
						}
						startActivity(photoIntent);
						finish();
						setActivityInAnimation();
					}

				} catch (JSONException e) {
					CommonUtils.showToast(mContext,
							getString(R.string.name_or_number_error));
					e.printStackTrace();
				}
				// Runs after every submit reply, whether it parsed or not, including replies that
				// already finished the activity.
				dismissMyDialog(-1);
				break;
			case MSG_STATUS_RESULT:
				try {
					data = new JSONObject(result);
					// Same success test and field copy as CertificationActivity's identity
					// handler, but here it writes that class's statics.
					if (data.getInt("retcode") == 1
							&& "CMI_AJAX_RET_CODE_SUCC".equals(data
									.optString("retmean"))) {

						CertificationActivity.authStatus = data.optJSONObject(
								"data").optInt("status");
						CertificationActivity.idPass = data.optJSONObject(
								"data").optInt("idpass");
						CertificationActivity.express = data.optJSONObject(
								"data").optInt("express");
						CertificationActivity.passText = data.optJSONObject(
								"data").optString("pass");
						CertificationActivity.checkText = data.optJSONObject(
								"data").optString("check");
						CertificationActivity.unpassText = data.optJSONObject(
								"data").optString("unpass");
						// Status 1 only shows the waiting-for-check toast and stays; any other
						// status opens CertificationPhoto, which always gets both chat extras,
						// null when they were never set.
						if (CertificationActivity.authStatus == 1) {
							CommonUtils
									.showToast(mContext,
											getString(R.string.str_certificate_had_upload_wait_check));
						} else {
							Intent photoIntent = new Intent(mContext,
									CertificationPhoto.class);
							photoIntent.putExtra("chatUid", chatUid);
							photoIntent.putExtra("nickName", nickName);
							startActivity(photoIntent);
							finish();
							setActivityInAnimation();
						}
					} else {
						CommonUtils.showToast(mContext,
								data.optString("retmean"));
					}
				} catch (JSONException e) {
					CommonUtils.showToast(mContext,
							getString(R.string.network_error_str));
					e.printStackTrace();
				}
				break;
			}
		};
	};

	@Override
	public void onFileDownloaded(Object identify, InputStream object)
			throws IOException {

	}

	/**
	 * 提交实名认证
	 */
	private synchronized void submitIdentity() {
		JSONObject form;
		try {
			// Checks both fields again; with either one empty, nothing is sent and no dialog
			// appears.
			if (nameInput.getText().length() > 0
					&& idInput.getText().length() > 0) {
				showDialog(8);
				form = new JSONObject();
				// Appending an empty string turns each Editable into a String; the resulting form
				// JSON is URI-encoded into the form parameter of the authID query.
				form.put("truename", nameInput.getText() + "");
				form.put("idcard", idInput.getText() + "");
				String info = String.valueOf(form);
				submitRequestId = httpService.sendRequestWithParams(this, new String[] {
						"cmiajax/?",
						"mod=authenticate&func=authID&form=" + Uri.encode(info) }, null,
						"REQUEST_TYPE_DATA",
						"SERVER_TYPE_NORMAL");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			finish(true);
			break;
		case R.id.header_right_btn:
			submitIdentity();
			break;
		case R.id.certification_faster_id_del:
			// Clearing the text fires the watcher, which hides this button and makes submit
			// unclickable; focus then returns to the field for retyping.
			idInput.setText("");
			idInput.requestFocus();
			break;
		case R.id.certification_faster_name_del:
			nameInput.setText("");
			nameInput.requestFocus();
			break;
		case R.id.certification_faster_btn_photo:
			requestPhotoAuth();
			break;
		}
	}

	private synchronized void requestPhotoAuth() {
		StringBuilder url = new StringBuilder();
		// Same getIdentityAuth query that CertificationActivity sends, but this reply is matched
		// by statusRequestId and so goes to MSG_STATUS_RESULT.
		url.append("mod=authenticate&func=getIdentityAuth");
		statusRequestId = httpService.sendRequestWithParams(this, new String[] {
				"cmiajax/?", url.toString() }, null,
				"REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}
}
