/*
 * Base screen that wires each activity to shared services, guards screens that need a logged-in
 * user, and reacts to network and account events. onCreate pulls every service from
 * ServiceLocator, restores the last user's profile or restarts through Enter, and registers
 * login-only screens with AgentApplication. onResume subscribes to the event names that onEvent
 * checks, and onStop unsubscribes the same names. onEvent turns events into message codes for
 * errorHandler, which closes dialogs or shows the offline prompt. Loading dialogs are built by
 * numeric id in onCreateDialog and closed by the same ids in dismissMyDialog.
 */
package com.galtaza.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.login.LoginMain;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.account.CacheManager;
import com.galtaza.service.callback.HttpRequestSender;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.event.EventBus;
import com.galtaza.service.event.EventListener;
import com.galtaza.service.file.FileCache;
import com.galtaza.service.file.FileCacheTracker;
import com.galtaza.service.file.FileDatabase;
import com.galtaza.service.file.FileDownloader;
import com.galtaza.service.file.VolleyImageLoader;
import com.galtaza.service.login.ProfileManager;
import com.galtaza.service.login.UserProfile;
import com.galtaza.service.network.NetStatusWatcher;
import com.galtaza.util.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity implements EventListener,
		ResponseCallback {
	protected Context mContext;
	protected VolleyImageLoader volleyImageLoader;
	protected ImageLoader imageLoader;
	protected FileDatabase imageDownloadManager;
	protected FileDownloader hotfixManager;
	protected ProfileManager userManager;
	protected CacheManager cacheManager;
	protected HttpRequestSender httpService;
	protected EventBus eventCenter;
	protected FileCache fileStore;
	protected FileCacheTracker fileManager;
	protected Location loc;
	protected NetStatusWatcher netWatcher;
	/**
	 * Screen width and height, read once in onCreate through CommonUtils.
	 */
	protected int GLOBAL_SCREEN_WIDTH;
	protected int GLOBAL_SCREEN_HEIGHT;
	/**
	 * Fully qualified class name of this activity's component; it is compared with
	 * nologinClassArray and with the ImageScanActivity name.
	 */
	protected String JD_TAG_FLAG;

	/**
	 * Screens whose onEvent ignores the network and connection-error events.
	 */
	protected List<String> classArray = new ArrayList<String>();
	/**
	 * Screens that may open with no logged-in profile; they skip the login check, are not added to
	 * AgentApplication's list, and skip checkPermission on resume.
	 */
	protected List<String> nologinClassArray = new ArrayList<String>();
	/**
	 * Tab pages hosted inside MainBox; their open and close transitions are left to the parent
	 * MainBox.
	 */
	protected List<String> sevenMainPage = new ArrayList<String>();

	/**
	 * True between onResume and onPause; the account events post their prompt only while this is
	 * true.
	 */
	protected boolean isActive;

	// Dialog
	protected Dialog loadData;
	/**
	 * Each dialog is assigned in onCreateDialog under its id (loadData 0, login 1 through
	 * certification 8, definedData 10) and closed by dismissMyDialog with the same id.
	 */
	protected Dialog login;
	protected Dialog submitData;
	protected Dialog logoutData;
	protected Dialog clearCacheData;
	protected Dialog delData;
	protected Dialog uploadData;
	protected Dialog uploadPhotoData;
	protected Dialog certification;
	protected Dialog definedData;

	/**
	 * Codes -1 and 2 close all dialogs, 100 shows the logged-in-elsewhere prompt and 101 the
	 * account-cancelled prompt; other codes, including 200 and 400 sent by onEvent, reach the
	 * default branch and change nothing.
	 */
	protected Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				dismissMyDialog(-1);
				break;
			case 100:
				showOfflineLayer(1);
				break;
			case 101:
				showOfflineLayer(2);
				break;
			case 2:
				dismissMyDialog(-1);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// The lists are filled per instance on each onCreate and cleared again in onDestroy.
		classArray.add("com.galtaza.activity.Enter");
		classArray.add("com.galtaza.activity.Splash");
		nologinClassArray.add("com.galtaza.activity.Splash");
		nologinClassArray.add("com.galtaza.activity.Guide");
		nologinClassArray.add("com.galtaza.activity.GuideNew");
		nologinClassArray.add("com.galtaza.activity.login.GetPassword");
		nologinClassArray
				.add("com.galtaza.activity.login.GetPasswordDetail");
		nologinClassArray.add("com.galtaza.activity.login.JYEntryActivity");
		nologinClassArray.add("com.galtaza.activity.login.LoginHaveAccount");
		nologinClassArray.add("com.galtaza.activity.login.LoginMain");
		nologinClassArray.add("com.galtaza.activity.login.ResetPassword");
		nologinClassArray.add("com.galtaza.activity.login.ResetPasswordEmail");
		nologinClassArray.add("com.galtaza.activity.register.Provision");
		nologinClassArray.add("com.galtaza.activity.register.Register");
		nologinClassArray.add("com.galtaza.activity.register.RegisterDetail");
		nologinClassArray
				.add("com.galtaza.activity.register.RegisterMobileAuto");
		nologinClassArray
				.add("com.galtaza.activity.register.RegisterMobileEntry");

		sevenMainPage.add("com.galtaza.activity.square.Square");
		sevenMainPage.add("com.galtaza.activity.recommend.Recommend");
		sevenMainPage.add("com.galtaza.activity.search.SearchMain");
		sevenMainPage.add("com.galtaza.activity.message.MessageBox");
		sevenMainPage.add("com.galtaza.activity.center.PersonalCenter");
		// imageLoader gets the ImageLoader returned by getPushDatabase; the field types, not the
		// getter names, show what each service field holds.
		imageLoader = ServiceLocator.getInstance(getApplicationContext())
				.getPushDatabase();
		volleyImageLoader = ServiceLocator.getInstance(getApplicationContext())
				.getFileSyncState();
		GLOBAL_SCREEN_WIDTH = CommonUtils.getScreenWidth(this);
		GLOBAL_SCREEN_HEIGHT = CommonUtils.getScreenHeight(this);
		JD_TAG_FLAG = getComponentName().getClassName();
		userManager = ServiceLocator.getInstance(getApplicationContext())
				.getUserInfoProvider();
		httpService = ServiceLocator.getInstance(getApplicationContext())
				.getHttpSession();
		fileStore = ServiceLocator.getInstance(getApplicationContext())
				.getFileStore();
		fileManager = ServiceLocator.getInstance(getApplicationContext())
				.getFileManager();
		eventCenter = ServiceLocator.getInstance(getApplicationContext())
				.getEventDispatcher();
		cacheManager = ServiceLocator.getInstance(getApplicationContext())
				.getAccountManager();
		loc = ServiceLocator.getInstance(getApplicationContext())
				.getTaskRunner().getLocation();
		imageDownloadManager = ServiceLocator
				.getInstance(getApplicationContext()).getFileSyncer();
		netWatcher = ServiceLocator.getInstance(getApplicationContext())
				.getNetStatusWatcher();
		hotfixManager = ServiceLocator.getInstance(getApplicationContext())
				.getFileIndex();
		// Login gate: when no profile is loaded, the profile stored for the last user name is
		// restored and autoLogin runs; with no saved user name, or no stored profile for it,
		// gotoEnter restarts the app.
		if (!nologinClassArray.contains(JD_TAG_FLAG)) {
			if(userManager.getProfile() == null){
				String lastLoginUid = userManager.getCurrentUsername();
				if(!CommonUtils.isEmpty(lastLoginUid)){
					UserProfile lastLoginUserInfo = userManager.getProfileByUid(lastLoginUid);
					if(lastLoginUserInfo != null){
						userManager.setProfile(lastLoginUserInfo);
						ServiceLocator.getInstance(getApplicationContext()).getUserStore().autoLogin();
					} else {
						gotoEnter();
					}
				} else {
					gotoEnter();
				}
			} 
			// Only login screens are tracked, so finishAllActivities closes them on forced logout
			// while Splash, login and register screens stay out of the list.
			AgentApplication globalApplication = (AgentApplication) this
					.getApplicationContext();
			globalApplication.addActivity(this);
		}
		// Keeps the soft keyboard hidden when the window first shows.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	/**
	 * Starts Enter in a new task and then kills the current process at once; Enter then picks
	 * MainBox or Splash.
	 */
	protected void gotoEnter(){
		Intent intentEnter = new Intent(this, Enter.class);
		intentEnter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intentEnter);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// These six event names match the unsubscribe calls in onStop and the strings compared in
		// onEvent.
		eventCenter.subscribe(this,
				"com.galtaza.http.ConnectionError");
		eventCenter.subscribe(this, "NETWORK_CONNECTION_ON");
		eventCenter.subscribe(this, "NETWORK_CONNECTION_OFF");
		eventCenter.subscribe(this,
				"NETWORK_CONNECTION_ON_WIFI2GPRS");
		eventCenter.subscribe(this,
				"com.galtaza.service.CommonEventNames.GALTAZA_USER_OFFLINE");
		eventCenter
				.subscribe(this,
						"com.galtaza.service.CommonEventNames.GALTAZA_CANCEL_ACCOUNT");
		// Set before the imageLoader resume and before the permission check, so account events
		// that arrive from here on can post their prompt.
		this.isActive = true;
		if (imageLoader != null) {
			imageLoader.resume();
		}

		AgentApplication.foreground = true;
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			// 强制竖屏
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Login screens ask the user store to check permission every time they come to the front.
		if (!nologinClassArray.contains(JD_TAG_FLAG)) {
			ServiceLocator.getInstance(getApplicationContext()).getUserStore()
					.checkPermission();
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (imageLoader != null) {
			imageLoader.pause();
			imageLoader.stop();
		}
		// Cleared on pause, so account events that arrive while the screen is in the background
		// post no prompt.
		this.isActive = false;
		// The shared foreground flag is false between one screen's pause and the next screen's
		// resume.
		AgentApplication.foreground = false;
		MobclickAgent.onPause(this);
	}

	/**
	 * A negative argument leaves that counter unchanged: setGlobalCount(-1, 3) sets newsCount to 3
	 * and keeps totalCount. The update broadcast is sent in every case, even when neither counter
	 * changed.
	 */
	public synchronized void setGlobalCount(long totalCount, long newCount) {// 保存程序全局数据
		if (newCount > -1) {
			AgentApplication.newsCount = newCount;
		}
		if (totalCount > -1) {
			AgentApplication.totalCount = totalCount;
		}
		CommonUtils.sendActionBroadcast(BaseActivity.this, "com.galtaza.activity.mainBox",
				"updateCount");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing every dialog (-1) here keeps a dialog that is still showing from outliving the
		// activity's window.
		dismissMyDialog(-1);
		classArray.clear();
		nologinClassArray.clear();
		sevenMainPage.clear();
		httpService.unregisterListener(this);
		imageLoader.clearMemoryCache();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unsubscribing in onStop, paired with subscribing in onResume, means a stopped screen
		// receives none of these events.
		eventCenter.unsubscribe(this, "NETWORK_CONNECTION_OFF");
		eventCenter.unsubscribe(this,
				"com.galtaza.http.ConnectionError");
		eventCenter.unsubscribe(this, "NETWORK_CONNECTION_ON");
		eventCenter.unsubscribe(this,
				"NETWORK_CONNECTION_ON_WIFI2GPRS");
		eventCenter
				.unsubscribe(this,
						"com.galtaza.service.CommonEventNames.GALTAZA_USER_OFFLINE");
		eventCenter
				.unsubscribe(this,
						"com.galtaza.service.CommonEventNames.GALTAZA_CANCEL_ACCOUNT");
	}

	public void setActivityInAnimation() {
		// Tab pages inside MainBox cast their parent to MainBox and let it run the transition; all
		// other screens use the open animations.
		if (sevenMainPage.contains(this.getClass().getName())) {
			((MainBox) this.getParent()).openPageTransition();
		} else {
			this.overridePendingTransition(R.anim.finish_trans_in_anim,
					R.anim.finish_trans_out_anim);
		}
	}

	public void setActivityOutAnimation() {
		// Same split as setActivityInAnimation: tab pages also use the parent's openPageTransition
		// here, and other screens use the close animations.
		if (sevenMainPage.contains(this.getClass().getName())) {
			((MainBox) this.getParent()).openPageTransition();
		} else {
			this.overridePendingTransition(R.anim.finish_trans_close_in_anim,
					R.anim.finish_trans_close_out_anim);
		}
	}

	/**
	 * Ids 0 to 8 and 10 each close one dialog, -1 closes them all, and any other id does nothing.
	 * Every check skips a dialog that was never created or is not showing.
	 */
	public void dismissMyDialog(int witch) {
		switch (witch) {
		case -1:
			/***
			 * 关闭所有的dialog
			 */
			if (loadData != null && loadData.isShowing()) {
				loadData.dismiss();
			}
			if (login != null && login.isShowing()) {
				login.dismiss();
			}
			if (submitData != null && submitData.isShowing()) {
				submitData.dismiss();
			}
			if (logoutData != null && logoutData.isShowing()) {
				logoutData.dismiss();
			}
			if (clearCacheData != null && clearCacheData.isShowing()) {
				clearCacheData.dismiss();
			}
			if (delData != null && delData.isShowing()) {
				delData.dismiss();
			}
			if (uploadData != null && uploadData.isShowing()) {
				uploadData.dismiss();
			}
			if (uploadPhotoData != null && uploadPhotoData.isShowing()) {
				uploadPhotoData.dismiss();
			}
			if (certification != null && certification.isShowing()) {
				certification.dismiss();
			}
			if (definedData != null && definedData.isShowing()) {
				definedData.dismiss();
			}
			break;
		case 0:
			if (loadData != null && loadData.isShowing()) {
				loadData.dismiss();
			}
			break;
		case 1:
			if (login != null && login.isShowing()) {
				login.dismiss();
			}
			break;
		case 2:
			if (submitData != null && submitData.isShowing()) {
				submitData.dismiss();
			}
			break;
		case 3:
			if (logoutData != null && logoutData.isShowing()) {
				logoutData.dismiss();
			}
			break;
		case 4:
			if (clearCacheData != null && clearCacheData.isShowing()) {
				clearCacheData.dismiss();
			}
			break;
		case 5:
			if (delData != null && delData.isShowing()) {
				delData.dismiss();
			}
			break;
		case 6:
			if (uploadData != null && uploadData.isShowing()) {
				uploadData.dismiss();
			}
			break;
		case 7:
			if (uploadPhotoData != null && uploadPhotoData.isShowing()) {
				uploadPhotoData.dismiss();
			}
			break;
		case 8:
			if (certification != null && certification.isShowing()) {
				certification.dismiss();
			}
			break;
		case 10:
			if (definedData != null && definedData.isShowing()) {
				definedData.dismiss();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Passes a null bundle, so only ids that do not read the bundle work here; id 10 needs the
		// two-argument form with a dialogTxt string.
		return this.onCreateDialog(id, null);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle myBundle) {
		Dialog dialog = null;
		// A fresh loading layout is inflated on each call; id 0 keeps the layout's own text, and
		// the other ids replace it.
		View myView = getLayoutInflater().inflate(R.layout.loading_new, null);
		TextView dialog_text = (TextView) myView
				.findViewById(R.id.loading_text);
		switch (id) {
		case 0:
			// Every dialog uses the no-dim loading style and stays open when the user taps outside
			// it.
			loadData = new Dialog(this, R.style.Dialog_loading_noDim);
			loadData.setContentView(myView);
			loadData.setCanceledOnTouchOutside(false);
			dialog = loadData;
			break;
		case 1:
			dialog_text.setText(R.string.str_login_please_wait);
			login = new Dialog(this, R.style.Dialog_loading_noDim);
			login.setContentView(myView);
			login.setCanceledOnTouchOutside(false);
			dialog = login;
			break;
		case 2:
			dialog_text.setText(R.string.str_submit_ing);
			submitData = new Dialog(this, R.style.Dialog_loading_noDim);
			submitData.setContentView(myView);
			submitData.setCanceledOnTouchOutside(false);
			dialog = submitData;
			break;
		case 3:
			dialog_text.setText(R.string.str_log_off_ing);
			logoutData = new Dialog(this, R.style.Dialog_loading_noDim);
			logoutData.setContentView(myView);
			logoutData.setCanceledOnTouchOutside(false);
			dialog = logoutData;
			break;
		case 4:
			dialog_text.setText(R.string.str_cache_clear_ing);
			clearCacheData = new Dialog(this, R.style.Dialog_loading_noDim);
			clearCacheData.setContentView(myView);
			clearCacheData.setCanceledOnTouchOutside(false);
			dialog = clearCacheData;
			break;
		case 5:
			dialog_text.setText(R.string.str_delete_ing);
			delData = new Dialog(this, R.style.Dialog_loading_noDim);
			delData.setContentView(myView);
			delData.setCanceledOnTouchOutside(false);
			dialog = delData;
			break;
		case 6:
			dialog_text.setText(R.string.str_loading);
			uploadData = new Dialog(this, R.style.Dialog_loading_noDim);
			uploadData.setContentView(myView);
			uploadData.setCanceledOnTouchOutside(false);
			dialog = uploadData;
			break;
		case 7:
			dialog_text.setText(R.string.str_upload_ing);
			uploadPhotoData = new Dialog(this, R.style.Dialog_loading_noDim);
			uploadPhotoData.setContentView(myView);
			uploadPhotoData.setCanceledOnTouchOutside(false);
			dialog = uploadPhotoData;
			break;
		case 8:
			dialog_text.setText(R.string.str_certification_ing);
			certification = new Dialog(this, R.style.Dialog_loading_noDim);
			certification.setContentView(myView);
			certification.setCanceledOnTouchOutside(false);
			dialog = certification;
			break;
		case 10:
			// Id 10 shows caller-supplied text, read from the bundle under dialogTxt.
			String dialogTxt = myBundle.getString("dialogTxt");
			dialog_text.setText(dialogTxt);
			definedData = new Dialog(this, R.style.Dialog_loading_noDim);
			definedData.setContentView(myView);
			definedData.setCanceledOnTouchOutside(false);
			dialog = definedData;
			break;
		// Any other id, such as 9, returns null.
		default:
			break;
		}
		return dialog;
	}

	public void showOfflineLayer(final int type) {// 1,被挤下线 2,注销或者封号
		// Any type other than 2 gets the logged-in-elsewhere title and text.
		String showTxtTtitle = getString(R.string.str_offline_notice);
		String showTxtContent = getString(R.string.str_login_by_other_phone);
		if (type == 2) {
			showTxtTtitle = getString(R.string.str_notice_title);
			showTxtContent = getString(R.string.str_you_had_write_off);
		}
		// When the confirm dialog sends its handler a message, every tracked activity is finished,
		// the user is logged out, and LoginMain opens with the opening animation.
		CommonUtils.showConfirmDialog(mContext, showTxtTtitle,
				showTxtContent, 1, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						AgentApplication globalApplication = (AgentApplication) BaseActivity.this
								.getApplicationContext();
						globalApplication.finishAllActivities();
						CommonUtils.logout(mContext);
						Intent intent = new Intent(mContext,
								LoginMain.class);
						startActivity(intent);
						finish();
						setActivityInAnimation();
					}
				});
	}

	@Override
	public void onEvent(Object source, String event) {
		// Network events are skipped on Enter and Splash. Of the codes posted here, only 2
		// (connection off) and -1 (HTTP connection error) lead to any action: closing all dialogs.
		if (!classArray.contains(this.getClass().getName())) {
			if (event.equals("NETWORK_CONNECTION_ON")) {
				errorHandler
						.sendEmptyMessage(200);
			} else if (event.equals("NETWORK_CONNECTION_OFF")) {
				errorHandler
						.sendEmptyMessage(2);
			} else if (event
					.equals("com.galtaza.http.ConnectionError")) {
				errorHandler.sendEmptyMessage(-1);
			} else if (event.equals("NETWORK_CONNECTION_ON_WIFI2GPRS")) {
				errorHandler
						.sendEmptyMessage(400);
			}
		}
		// Every subscribed screen gets the account events, but only the active one posts a prompt,
		// so a single dialog shows.
		if (event.equals("com.galtaza.service.CommonEventNames.GALTAZA_USER_OFFLINE")) {
			if (this.isActive) {
				errorHandler
						.sendEmptyMessage(100);
			}
		}
		if (event.equals("com.galtaza.service.CommonEventNames.GALTAZA_CANCEL_ACCOUNT")) {
			if (this.isActive) {
				errorHandler
						.sendEmptyMessage(101);
				// Logout runs at once on account cancellation, before the user confirms the
				// prompt; confirming the prompt calls logout again.
				CommonUtils.logout(BaseActivity.this);
			}
		}

	}

	/**
	 * If at most one activity is tracked, a profile is loaded and this is not the image scan
	 * screen, MainBox opens on the recommend tab first. For example, closing the only tracked
	 * screen sends the user to MainBox rather than leaving no screen. The activity is then
	 * untracked and finished, with the close animation when isAnim is true.
	 */
	public void finish(boolean isAnim) {
		AgentApplication globalApplication = (AgentApplication) BaseActivity.this
				.getApplicationContext();
		if (globalApplication.activities.size() <= 1
				&& userManager.getProfile() != null
				&& !JD_TAG_FLAG
						.equals("com.galtaza.activity.imagescan.ImageScanActivity")) {
			Intent intent = new Intent(BaseActivity.this,
					MainBox.class);
			intent.putExtra("tabName", "recommend");
			BaseActivity.this.mContext.startActivity(intent);
		}
		globalApplication.removeActivity(BaseActivity.this);
		BaseActivity.this.finish();
		if (isAnim) {
			setActivityOutAnimation();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs the same last-screen test as finish(boolean), but on that path it uses the
		// opening animation; the key event is still passed on to the superclass afterward.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
      AgentApplication globalApplication = (AgentApplication) BaseActivity.this
          .getApplicationContext();
      if (globalApplication.activities.size() <= 1
          && userManager.getProfile() != null
          && !JD_TAG_FLAG
              .equals("com.galtaza.activity.imagescan.ImageScanActivity")) {
        globalApplication.removeActivity(BaseActivity.this);
        final Intent intent = new Intent(mContext,
            MainBox.class);
        intent.putExtra("tabName", "recommend");
        BaseActivity.this.startActivity(intent);
        BaseActivity.this.finish();
        setActivityInAnimation();
      } else {
        finish(true);
      }
    }
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Empty ResponseCallback methods; a subclass overrides them to read the returned stream.
	 */
	@Override
	public void onFileDownloaded(Object sessionId, InputStream userData)
			throws IOException {

	}

	@Override
	public void onReponse(Object sessionId, InputStream responseData)
			throws IOException {

	}
}
