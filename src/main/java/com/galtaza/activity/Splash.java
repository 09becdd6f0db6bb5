package com.galtaza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galtaza.R;
import com.galtaza.activity.login.LoginMain;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.HttpDataManager;
import com.galtaza.service.file.FileRemoveService;
import com.galtaza.service.login.UserProfile;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.UserConfig;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * The launcher. The first run logs the install channel (log/cpc) and opens GuideNew. A saved login
 * (the auto-login uid and its stored profile) is restored, starts the cache purge and is logged in
 * again through HttpDataManager.autoLogin; msg/countnew then picks the MainBox tab as the login
 * screens do.
 * Without a saved login, or when that login fails, LoginMain opens.
 */
public class Splash extends BaseActivity {
	private static final int OPEN_LOGIN = 0;
	private static final int OPEN_GUIDE = 1;
	private static final int OPEN_MAIN_BOX = 2;
	private static final long SHOW_TIME = 1500;

	private Object messageCountRequestId;
	private boolean countAgain;

	/**
	 * Responses arrive on the request thread, so the next screen is opened here. OPEN_MAIN_BOX
	 * carries the tab name as obj.
	 */
	private final Handler routeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent(Splash.this, LoginMain.class);
			if (msg.what == OPEN_GUIDE) {
				intent = new Intent(Splash.this, GuideNew.class);
			} else if (msg.what == OPEN_MAIN_BOX) {
				intent = new Intent(Splash.this, MainBox.class);
				intent.putExtra("tabName", (String) msg.obj);
			}
			startActivity(intent);
			finish();
			setActivityInAnimation();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		HttpDataManager userStore = ServiceLocator.getInstance(getApplicationContext()).getUserStore();
		if (!UserConfig.getDefaultBoolean(this, "splash_first_run_done")) {
			UserConfig.putDefaultBoolean(this, "splash_first_run_done", true);
			userStore.sendCpcLog(ServiceLocator.getInstance(getApplicationContext()).getCacheManager()
					.get("channelID"));
			routeHandler.sendEmptyMessageDelayed(OPEN_GUIDE, SHOW_TIME);
			return;
		}
		String autoLoginUid = userManager.getCurrentUid();
		UserProfile savedLogin = CommonUtils.isEmpty(autoLoginUid) ? null : userManager
				.getProfileByUid(autoLoginUid);
		if (savedLogin == null) {
			routeHandler.sendEmptyMessageDelayed(OPEN_LOGIN, SHOW_TIME);
			return;
		}
		userManager.setProfile(savedLogin);
		// The cache purge reschedules itself daily from its first start while someone is logged in.
		startService(new Intent(this, FileRemoveService.class));
		userStore.autoLogin();
		// Requests run one after another, so the count is asked once a password login has answered.
		// A QQ, Weibo or partner id is bound only once its prevent call answered, after this count:
		// when that count finds no login, the count is asked again, after the bind.
		countAgain = savedLogin.openType != 0;
		askCount();
	}

	private void askCount() {
		messageCountRequestId = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?",
				"mod=msg&func=countnew" }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		if (id.equals(messageCountRequestId)) {
			httpService.cancelRequest(id);
			JSONObject counts = MainBox.readMessageCount(this,
					data == null ? "" : new String(CommonUtils.readBytes(data)));
			if (counts == null && countAgain) {
				countAgain = false;
				askCount();
				return;
			}
			if (counts == null) {
				routeHandler.sendEmptyMessage(OPEN_LOGIN);
				return;
			}
			String tabName = "recommend";
			if (counts.optInt("user") > 0 || counts.optInt("sys") > 0 || counts.optInt("like") > 0
					|| counts.optInt("seen") > 0 || counts.optInt("mutual") > 0) {
				tabName = "messageBox";
			}
			CommonUtils.sendActionBroadcast(this, "com.galtaza.service.startServicePoolService",
					"loginSuccess");
			routeHandler.sendMessage(routeHandler.obtainMessage(OPEN_MAIN_BOX, tabName));
		}
	}
}
