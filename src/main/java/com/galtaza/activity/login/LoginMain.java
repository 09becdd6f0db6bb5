/*
 * Runs the login screen, which signs a user in either with a phone or email plus password, or
 * through QQ (QZone), Sina Weibo or the "Jy" entry screen. Each server call stores its returned id
 * in a field, and onReponse matches the reply against those ids to pick the next step. A normal
 * login goes doLogin, then getPartUserInfo, then countnew, and ends by opening MainBox. A
 * third-party login first asks doPrevetCall for a state value, then gets the platform user id,
 * then binds it with doOpenidBind and either joins the same chain or opens Register. uiHandler
 * carries platform callbacks and error toasts to the main thread.
 */
package com.galtaza.activity.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.galtaza.R;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.Guide;
import com.galtaza.activity.GuideNew;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.register.Register;
import com.galtaza.log.Logger;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.login.UserProfile;
import com.galtaza.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginMain extends BaseActivity implements TextWatcher,
		View.OnClickListener, View.OnFocusChangeListener, ResponseCallback {
	private Button backButton;
	private EditText usernameInput;
	private EditText passwordInput;
	private Button loginButton;
	private Button forgetPasswordButton;
	private Button registerButton;
	private Button clearUsernameButton;
	private Button clearPasswordButton;
	private Button weiboLoginButton;
	private Button jyLoginButton;
	private Button qqLoginButton;

	/**
	 * Copied from the input fields by attemptLogin and reused by bindOpenId (type 1) and
	 * parseUserInfo, so they hold the last submitted values rather than the live text.
	 */
	private String username;
	private String password;
	private String openId;
	/**
	 * Either "normal" or "openid", set by onClick and handed to parseUserInfo once the profile
	 * arrives.
	 */
	private String loginType;
	/**
	 * Value returned as "data" by the doPrevetCall reply. It is sent with the bind request and
	 * passed on to JYEntryActivity and Register.
	 */
	private String state;

	/**
	 * Ids returned by httpService for each request type; onReponse compares a reply's id against
	 * each one to decide how to handle it.
	 */
	private Object loginRequestId;
	private Object profileRequestId;
	private Object messageCountRequestId;
	private Object openIdBindRequestId;
	private Object thirdPartyRequestId;

	private Platform sinaPlatform;
	private Platform qzonePlatform;

	/**
	 * Login channel as set by onClick: 0 for password, 1 for QQ, 2 for Weibo and 3 for the Jy
	 * button. It is sent as open_type and also decides whether the doPrevetCall reply opens
	 * JYEntryActivity.
	 */
	private int openType = 0;

	/**
	 * Created without a Looper while the activity is constructed, so it runs on the main thread.
	 * Background callbacks post here instead of touching views or dialogs themselves. Codes: 1
	 * shows msg.obj as a toast, 3 starts the bind, 7 closes the dialog, 8 reports a network error
	 * and closes it.
	 */
	public Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				CommonUtils.showToast(mContext, msg.obj.toString());
				break;
			case 3:
				// Type 0 leaves out username and password, so only the platform open_id, open_type
				// and location go to the server.
				bindOpenId(0);
				break;
			case 7:
				dismissMyDialog(-1);
				break;
			case 8:
				CommonUtils.showToast(mContext, getString(R.string.network_error_str));
				dismissMyDialog(-1);
				break;
			}
		}
	};

	/**
	 * Sets up ShareSDK and the two platforms, wires this activity as the listener for every button
	 * and both fields, and clears any error styling.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_main);
		mContext = this;

		ShareSDK.initSDK(this);

		qzonePlatform = ShareSDK.getPlatform(mContext,
				QZone.NAME);
		sinaPlatform = ShareSDK.getPlatform(mContext,
				SinaWeibo.NAME);
		sinaPlatform.SSOSetting(true);
		qzonePlatform.SSOSetting(true);

		backButton = (Button) findViewById(R.id.header_btn_left);
		usernameInput = (EditText) findViewById(R.id.login_username);
		passwordInput = (EditText) findViewById(R.id.login_password);
		loginButton = (Button) findViewById(R.id.login_button);
		forgetPasswordButton = (Button) findViewById(R.id.getPasswordButton);
		registerButton = (Button) findViewById(R.id.registerButton);
		clearUsernameButton = (Button) findViewById(R.id.login_username_del);
		clearPasswordButton = (Button) findViewById(R.id.login_password_del);
		weiboLoginButton = (Button) findViewById(R.id.openpfButtonWeibo);
		jyLoginButton = (Button) findViewById(R.id.openpfButtonJy);
		qqLoginButton = (Button) findViewById(R.id.openpfButtonQQ);

		forgetPasswordButton.setText(Html
				.fromHtml(getString(R.string.str_forget_password)));
		registerButton.setText(Html
				.fromHtml(getString(R.string.str_free_reigster)));

		backButton.setText(R.string.str_login_1);
		backButton.setCompoundDrawablesWithIntrinsicBounds(getResources()
				.getDrawable(R.drawable.icn_back), null, null, null);

		usernameInput.addTextChangedListener(this);
		usernameInput.setOnFocusChangeListener(this);
		passwordInput.setOnFocusChangeListener(this);
		passwordInput.addTextChangedListener(this);
		backButton.setOnClickListener(this);
		clearUsernameButton.setOnClickListener(this);
		clearPasswordButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		forgetPasswordButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		jyLoginButton.setOnClickListener(this);
		weiboLoginButton.setOnClickListener(this);
		qqLoginButton.setOnClickListener(this);

		showInputError(0);

		// Prefills the username only when the last stored profile came from a password login
		// (openType 0); third-party accounts leave the field empty.
		String lastLoginId = userManager.getCurrentUsername();
		if (!CommonUtils.isEmpty(lastLoginId)) {
			UserProfile uinfo = userManager.getProfileByUid(lastLoginId);
			if (uinfo != null) {
				if (uinfo.openType == 0) {
					usernameInput.setText(uinfo.username);
					usernameInput.clearFocus();
				}
			}
		}

		AgentApplication ag = (AgentApplication) mContext.getApplicationContext();
		ag.addOtherActivity(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_username_del:
			// 用户名输入框没焦点的时候，点击输入框，焦点移动到它上面
			usernameInput.requestFocus();
			usernameInput.setText("");
			break;
		case R.id.login_password_del:
			// 密码输入框没焦点的时候，点击输入框，焦点移动到它上面
			passwordInput.requestFocus();
			passwordInput.setText("");
			break;
		case R.id.registerButton:
			Intent regIntent = new Intent(mContext, Register.class);
			startActivity(regIntent);
			setActivityInAnimation();
			break;
		case R.id.getPasswordButton:
			Intent getPwdIntent = new Intent(mContext, GetPassword.class);
			startActivity(getPwdIntent);
			setActivityInAnimation();
			break;
		case R.id.login_button:
			loginType = "normal";
			openType = 0;
			attemptLogin();
			break;
		case R.id.openpfButtonJy:
			// For third-party buttons the progress dialog stays up through both platform
			// authorization and the doPrevetCall request. Only the Jy path closes it when that
			// reply arrives.
			showDialog(6);
			loginType = "openid";
			openType = 3;
			requestPreventCall();
			break;
		case R.id.openpfButtonWeibo:
			showDialog(6);
			loginType = "openid";
			openType = 2;
			loginWithPlatform(2);
			requestPreventCall();
			break;
		case R.id.openpfButtonQQ:
			showDialog(6);
			loginType = "openid";
			openType = 1;
			loginWithPlatform(1);
			requestPreventCall();
			break;
		case R.id.header_btn_left:
			Intent guideIntent = new Intent(mContext, Guide.class);
			guideIntent = new Intent(mContext, GuideNew.class);
			startActivity(guideIntent);
			finish(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Requests the state token that later goes with the openid bind or the Jy entry screen; its
	 * reply is handled in the thirdPartyRequestId branch of onReponse.
	 */
	public synchronized void requestPreventCall() {
		StringBuilder sb = new StringBuilder();
		sb.append("mod=login&func=doPrevetCall");
		thirdPartyRequestId = httpService
				.sendRequestWithParams(
						this,
						new String[] { "cmiajax/?", sb.toString() },
						null, "REQUEST_TYPE_DATA",
						"SERVER_TYPE_NORMAL");
	}

	/**
	 * Starts authorization for pf 1 (QZone) or pf 2 (Sina Weibo); any other value does nothing.
	 * Each listener reports through uiHandler: success stores openType and the platform's user id,
	 * then posts 3 so bindOpenId(0) runs; error or cancel posts 7 to close the dialog.
	 */
	public void loginWithPlatform(int pf) {
		if (pf == 1) {
			qzonePlatform
					.setPlatformActionListener(new PlatformActionListener() {
						public void onError(Platform arg0, int arg1,
								Throwable arg2) {
							arg2.printStackTrace();
							uiHandler.sendEmptyMessage(7);
						}

						@Override
						public void onComplete(Platform arg0, int arg1,
								HashMap<String, Object> arg2) {
							openType = 1;
							openId = qzonePlatform.getDb().getUserId();
							uiHandler.sendEmptyMessage(3);
						}

						@Override
						public void onCancel(Platform arg0, int arg1) {
							uiHandler.sendEmptyMessage(7);
						}
					});
			qzonePlatform.showUser(null);
			qzonePlatform.removeAccount();
		} else if (pf == 2) {
			sinaPlatform.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					arg2.printStackTrace();
					uiHandler.sendEmptyMessage(7);
				}

				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					openType = 2;
					openId = sinaPlatform.getDb().getUserId();
					uiHandler.sendEmptyMessage(3);
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {
					uiHandler.sendEmptyMessage(7);
				}
			});
			sinaPlatform.authorize();
		}
	}

	/**
	 * Checks the fields in order and stops at the first problem: empty username, a username that
	 * is neither a mobile number nor an email, empty password, then a password length outside 6 to
	 * 20. For example, a valid email with password "12345" (length 5) highlights the password
	 * field and shows str_password_wrong. Valid input is sent as JSON that is URL-encoded in
	 * UTF-8.
	 */
	public synchronized void attemptLogin() {
		username = usernameInput.getText().toString();
		password = passwordInput.getText().toString();
		String errorMsg = "";
		// 1 marks the username field and 2 the password field in showInputError; 0 means no error.
		int errId = 0;
		
		if (CommonUtils.isEmpty(username)) {
			errorMsg = getString(R.string.str_please_input_phone_or_email);
			errId = 1;
		} else if (!CommonUtils.isMobileNumber(username)
				&& !CommonUtils.isValidEmail(username)) {
			errorMsg = getString(R.string.str_please_input_real_phone_or_email);
			errId = 1;
		} else if (CommonUtils.isEmpty(password)) {
			errorMsg = getString(R.string.str_please_input_password);
			errId = 2;
		} else if (password.length() < 6 || password.length() > 20) {
			errorMsg = getString(R.string.str_password_wrong);
			errId = 2;
		}

		if (!CommonUtils.isEmpty(errorMsg)) {
			showInputError(errId);
			CommonUtils.showToast(mContext, errorMsg);
		} else {
			try {
				JSONObject form = new JSONObject();
				form.put("username", username);
				form.put("password", password);
				form.put("lng", loc.getLongitude());
				form.put("lat", loc.getLatitude());
				String s = URLEncoder.encode(form.toString(), "UTF-8");
				loginRequestId = httpService
						.sendRequestWithParams(this,
								new String[] {
										"cmiajax/?",
										"mod=login&func=doLogin&form=" + s },
								null, "REQUEST_TYPE_DATA",
								"SERVER_TYPE_NORMAL");
				// The dialog stays up until onReponse dismisses it or hands off to the next
				// request.
				showDialog(1);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resets both fields to the normal background and then marks and focuses at most one field; 0
	 * or any value other than 1 or 2 only clears the marks.
	 */
	public void showInputError(int errorId) {
		usernameInput.setBackgroundResource(R.drawable.edittext_bg);
		passwordInput.setBackgroundResource(R.drawable.edittext_bg);
		if (errorId > 0) {
			switch (errorId) {
			case 1:
				usernameInput.requestFocus();
				usernameInput
						.setBackgroundResource(R.drawable.edittext_error_bg);
				break;
			case 2:
				passwordInput.requestFocus();
				passwordInput
						.setBackgroundResource(R.drawable.edittext_error_bg);
				break;
			}
		}
		// Setting a background resource can replace a view's padding with the drawable's padding,
		// so both fields get their padding back afterward: 15dp on the left and top, 60dp on the
		// right.
		int padding = getResources().getDimensionPixelSize(
				R.dimen.global_px15dp);
		int paddingR = getResources().getDimensionPixelSize(
				R.dimen.global_px60dp);
		usernameInput.setPadding(padding, padding, paddingR, 0);
		passwordInput.setPadding(padding, padding, paddingR, 0);
	}

	/**
	 * 向服务器发送openid跟帐号绑定的请求
	 * type为1时同时传递username和password
	 */
	public synchronized void bindOpenId(int type) {
		try {
			showDialog(1);
			StringBuilder sb = new StringBuilder();
			sb.append("mod=login&func=doOpenidBind");
			sb.append("&form=");
			JSONObject form = new JSONObject();
			if (type == 1) {
				form.put("username", username);
				form.put("password", password);
			}
			form.put("open_type", openType);
			form.put("open_id", openId);
			form.put("lng", loc.getLongitude());
			form.put("lat", loc.getLatitude());
			sb.append(form.toString());
			sb.append("&state=");
			// state is filled in from the doPrevetCall reply.
			sb.append(state);
			openIdBindRequestId = httpService
					.sendRequestWithParams(this,
							new String[] { "cmiajax/?",
									sb.toString() }, null,
							"REQUEST_TYPE_DATA",
							"SERVER_TYPE_NORMAL");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 向服务器发送uid的请求 用来获取用户的个人信息
	 */
	public synchronized void fetchUserInfo(String uid) {
		try {
			JSONObject params = new JSONObject();
			params.put("uid", uid);
			String s = params.toString();
			profileRequestId = httpService.sendRequestWithParams(this, new String[] {
					"cmiajax/?",
					"mod=profile&func=getPartUserInfo&form=" + s }, null,
					"REQUEST_TYPE_DATA",
					"SERVER_TYPE_NORMAL");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Last request of a successful login; its reply picks the MainBox tab and starts the service
	 * pool.
	 */
	public synchronized void fetchMessageCount() {
		StringBuilder sb = new StringBuilder();
		sb.append("mod=msg&func=countnew");
		messageCountRequestId = httpService.sendRequestWithParams(this,
				new String[] { "cmiajax/?", sb.toString() },
				null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	/** The senders and this method are synchronized, so a quick reply waits until its id is recorded. */
	public synchronized void onReponse(Object id, InputStream isData) throws IOException {
		// Reads the whole reply before dispatching, so each branch parses the same string.
		String str = new String(CommonUtils.readBytes(isData));
		if (id.equals(loginRequestId)) {
			httpService.cancelRequest(id);
			try {
				Logger.warn("wangwu-test", "LoginMain---str:" + str);
				JSONObject result = new JSONObject(str);
				// optInt returns 0 for missing keys, so a reply without retcode or data matches
				// none of the cases and just closes the dialog.
				int retcode = result.optInt("retcode");
				int data = result.optInt("data");
				if (retcode == 1) {
					switch (data) {
					case -1:
						CommonUtils.sendMessage(
								uiHandler,
								1,
								getString(R.string.str_username_or_password_wrong));
						break;
					case 1:
						SharedPreferences preferences = PreferenceManager
								.getDefaultSharedPreferences(mContext);
						String userInfo = preferences.getString("USERINFO", "");
						// The first colon-separated field of USERINFO is taken as the uid. For
						// "12345:abc", "12345" is positive, so fetchUserInfo("12345") runs. An
						// empty preference splits to a single empty string and leads to the
						// failure toast.
						String[] allUserinfo = userInfo.split("\\:");
						if (CommonUtils.isEmpty(allUserinfo[0])
								|| CommonUtils.toLong(allUserinfo[0]) <= 0) {
							CommonUtils.sendMessage(uiHandler, 1,
									getString(R.string.str_login_failed_try_again));
						} else {
							fetchUserInfo(allUserinfo[0]);
							// Returning skips dismissMyDialog so the dialog stays up while the
							// profile request runs.
							return;
						}
						break;
					case -2:
						CommonUtils.sendMessage(uiHandler, 1,
								getString(R.string.str_black_user));
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					public void run() {
						CommonUtils.showToast(mContext,
								getString(R.string.str_login_failed_try_again));
					}
				});
			}

			dismissMyDialog(-1);
		} else if (id.equals(profileRequestId)) {
			httpService.cancelRequest(id);
			try {
				JSONObject result = new JSONObject(str);
				int retcode = result.optInt("retcode");
				if (retcode == 1) {
					String dataInfo = result.optString("data");
					// The profile is stored only when data is non-empty, but the flow goes on to
					// the message count either way whenever retcode is 1.
					if (dataInfo != null && !CommonUtils.isEmpty(dataInfo)) {
						// 保存到本地
						httpService.parseUserInfo(dataInfo, username, password,
								loginType, openType, openId);
					}
					fetchMessageCount();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			dismissMyDialog(-1);
		} else if (id.equals(openIdBindRequestId)) {
			httpService.cancelRequest(id);
			try {
				JSONObject result = new JSONObject(str);
				int retcode = result.optInt("retcode");
				// retcode 1 follows the same USERINFO uid path as a password login. -4 opens
				// Register with the platform identity and state so the new account can be tied to
				// it. Other codes only close the dialog.
				switch (retcode) {
				case 1:
					SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					String userInfo = preferences.getString("USERINFO", "");
					String[] allUserinfo = userInfo.split("\\:");
					if (!CommonUtils.isEmpty(allUserinfo[0])
							&& CommonUtils.toLong(allUserinfo[0]) > 0) {
						fetchUserInfo(allUserinfo[0]);
						return;
					}
					break;
				case -4:
					Intent regIntent = new Intent(mContext, Register.class);
					regIntent.putExtra("openType", openType);
					regIntent.putExtra("openId", openId);
					regIntent.putExtra("state", state);
					startActivity(regIntent);
					setActivityInAnimation();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				CommonUtils.sendMessage(uiHandler, 1,
						getString(R.string.str_login_failed_try_again));
			}
			dismissMyDialog(-1);
		} else if (id.equals(messageCountRequestId)) {
			httpService.cancelRequest(id);
			try {
				JSONObject result = new JSONObject(str);
				int retcode = result.optInt("retcode");
				if (retcode == 1) {
					JSONObject data = result.optJSONObject("data");
					int likeCount = data.optInt("like");
					int eachCount = data.optInt("mutual");
					int userCount = data.optInt("user");
					int seenCount = data.optInt("seen");
					int sysCount = data.optInt("sys");
					long feedCount = data.optInt("feed");
					int fansCount = data.optInt("fans");
					long localUserCount = ServiceLocator.getInstance(
							getApplicationContext()).getChatManager().getSessionCount();
					// User and feed counts are left out of this total. For example, like 2, mutual
					// 0, 3 local chat sessions, seen 1, sys 0 and fans 4 give 10.
					long totalCount = likeCount + eachCount + localUserCount
							+ seenCount + sysCount + fansCount;
					setGlobalCount(totalCount, feedCount);
					// Fans and feed counts do not select the message tab. A missing data object
					// throws inside the try and falls through to the recommend tab.
					if (userCount > 0 || sysCount > 0 || likeCount > 0
							|| seenCount > 0 || eachCount > 0) {
						Intent mainIntent = new Intent(mContext, MainBox.class);
						mainIntent.putExtra("tabName", "messageBox");
						startActivity(mainIntent);
					} else {
						Intent mainIntent = new Intent(mContext, MainBox.class);
						mainIntent.putExtra("tabName", "recommend");
						startActivity(mainIntent);
					}
				} else {
					Intent mainIntent = new Intent(mContext, MainBox.class);
					mainIntent.putExtra("tabName", "recommend");
					startActivity(mainIntent);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Intent mainIntent = new Intent(mContext, MainBox.class);
				mainIntent.putExtra("tabName", "recommend");
				startActivity(mainIntent);
			}
			// 启动ServicePoolService
			CommonUtils.sendActionBroadcast(mContext,
					"com.galtaza.service.startServicePoolService",
					"loginSuccess");
			setActivityInAnimation();
		} else if (id.equals(thirdPartyRequestId)) {
			httpService.cancelRequest(id);
			try {
				JSONObject result = new JSONObject(str);
				int retcode = result.optInt("retcode");
				if (retcode == 1) {
					state = result.optString("data");
					// Only the Jy button opens its entry screen here; QQ and Weibo wait for their
					// platform listener to trigger the bind, so their dialog is not closed here.
					if (openType == 3) {
						Intent jyIntent = new Intent(mContext,
								JYEntryActivity.class);
						jyIntent.putExtra("state", state);
						startActivity(jyIntent);
						setActivityInAnimation();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (openType == 3) {
				dismissMyDialog(-1);
			}
		}
	}

	public void onFileDownloaded(Object id, InputStream data)
			throws IOException {
	}

	private long lastBackPressTime = 0;

	/**
	 * The back key needs two presses within 2000 ms to go to the home screen. First press at 1000
	 * ms records it and shows a toast. A second press at 2500 ms is 1500 ms later and sends the
	 * home intent. A second press at 3500 ms is more than 2000 ms later, so the record is cleared
	 * and it counts as a new first press. Other keys go to the base class.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastBackPressTime > 2000) {
			lastBackPressTime = 0;
		}
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (lastBackPressTime == 0) {
				lastBackPressTime = currentTime;
				CommonUtils.showToast(this,
						getString(R.string.str_press_again_go_launcher));
			} else {
				if (currentTime - lastBackPressTime <= 2000) {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent);
				}
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the initSDK call in onCreate.
		ShareSDK.stopSDK(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Reads both fields no matter which one changed, because this watcher is attached to both.
		// The button is enabled when the username has text and the password has at least 6
		// characters. The upper limit of 20 is only checked in attemptLogin.
		String username = usernameInput.getText().toString();
		String password = passwordInput.getText().toString();
		if (username.length() > 0 && password.length() >= 6) {
			loginButton.setEnabled(true);
		} else {
			loginButton.setEnabled(false);
		}
		// 只要输入框中输入了字，清空按钮就显示
		if (s.length() > 0) {
			if (usernameInput.isFocused()) {
				clearUsernameButton.setVisibility(View.VISIBLE);
			} else if (passwordInput.isFocused()) {
				clearPasswordButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (usernameInput.isFocused()) {
				clearUsernameButton.setVisibility(View.GONE);
			} else if (passwordInput.isFocused()) {
				clearPasswordButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	public void onEvent(Object source, String event) {
		// Posts to uiHandler so the toast and dialog dismissal run on the main thread, whichever
		// thread reports the error.
		if (event.equals("com.galtaza.http.ConnectionError")) {
			uiHandler.sendEmptyMessage(8);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v.getId() == R.id.login_username) {
			String usernameEt = usernameInput.getText().toString();
			if (hasFocus && !CommonUtils.isEmpty(usernameEt)) {
				clearUsernameButton.setVisibility(View.VISIBLE);
			} else {
				clearUsernameButton.setVisibility(View.GONE);
			}
		}
		if (v.getId() == R.id.login_password) {
			String passwordEt = passwordInput.getText().toString();
			if (hasFocus && !CommonUtils.isEmpty(passwordEt)) {
				clearPasswordButton.setVisibility(View.VISIBLE);
			} else {
				clearPasswordButton.setVisibility(View.GONE);
			}
		}
	}
}
