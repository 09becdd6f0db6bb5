/*
 * Shows the signed-in user's profile summary, an ad that can be closed for the day, and a flow for
 * replacing the avatar. Screen data is filled from the cached profile in onResume, which also
 * registers the broadcast receiver that onPause removes, so those two calls must stay paired.
 * Changing the avatar is a chain: a tap opens a list dialog, its choice arrives at the handler as
 * message 2, and the camera or album result goes through onActivityResult to the crop screen. Then
 * uploadPhoto runs, and its reply starts uploadAvatar, whose success triggers loadUserAvatar and
 * loadUserInfo. Every network reply enters onReponse, which routes it by comparing the id with the
 * stored request handles and passes view work to the handler or runOnUiThread.
 */
package com.galtaza.activity.center;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.galtaza.R;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.commen.ClipPhoto;
import com.galtaza.activity.commen.WebPageView;
import com.galtaza.activity.homepage.HomeMain;
import com.galtaza.activity.register.PhotoPicker;
import com.galtaza.activity.settings.SettingAbout;
import com.galtaza.log.Logger;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.event.EventListener;
import com.galtaza.service.file.StorageUtils;
import com.galtaza.service.file.VolleyImageLoader;
import com.galtaza.service.callback.HttpConnection;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.DateUtils;
import com.galtaza.util.UserConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalCenter extends BaseActivity implements View.OnClickListener, ResponseCallback, EventListener {
	/**
	 * Handles returned by httpService; onReponse matches the incoming id against these fields, so
	 * each one must be assigned when its request is sent or the reply is dropped.
	 */
	private Object userInfoRequest;
	private Object avatarLoadRequest;
	/**
	 * This screen both sends and receives this action, so the broadcast at the end of the avatar
	 * reply also runs refreshAvatarView here.
	 */
	public static final String UPDATE_AVATAR_ACTION = "com.galtaza.center.updateAvatar";
	private ImageView avatarView;
	private TextView nicknameView;
	private TextView idView;
	/**
	 * Besides these named codes, the handler also handles bare codes 2 (dialog choice), 200 (show
	 * cropped file), 300 (ad ready) and 400 (refresh avatar).
	 */
	protected static final int MSG_NETWORK_ERROR = 107;
	private static final int MSG_SHOW_TOAST = 100;
	// 状态对应的文字资源数组
	private String[] statusNames;
	private TextView integrityView;
	private RelativeLayout informationLayout;
	private RelativeLayout friendsLayout;
	private TextView friendsStatusView;
	private Object blackListRequest;
	private FrameLayout adLayout;
	private ImageButton adDeleteButton;
	private ImageView adImageView;
	/**
	 * adImageUrl, adClickUrl and adType are filled by the ad reply and read later by the handler
	 * (code 300) and by onClick when the ad image is tapped.
	 */
	private String adImageUrl;
	private String adClickUrl;
	private int adType;
	private RelativeLayout shieldLayout;
	private Object adRequest;
	/**
	 * Path of the cropped image from the crop screen; used by handler code 200 to show the new
	 * avatar locally and passed to uploadAvatar after the photo upload succeeds.
	 */
	private String cropPhotoPath;
	private Object photoUploadRequest;
	private TextView avatarHintView;
	private Object avatarUploadRequest;
	/**
	 * Path returned by the crop screen as "avatarPath"; this is the file sent in the first upload
	 * step.
	 */
	private String avatarPath;
	/**
	 * Stores the date the ad was last closed or tapped; loadAdInfo skips the request while this
	 * equals today's date.
	 */
	private static final String AD_CLICK_TIME_KEY = "config_personal_center_ad_click_tm";
	/**
	 * Set in loadAdInfo and reused for the isInAppAd check and the query strings built on ad
	 * replies and clicks.
	 */
	private String channelId;
	private int versionCode;
	private RelativeLayout certificationLayout;
	// 拍照照片位置
	public File tempPhotoFile;
	/**
	 * Request codes that onActivityResult switches on for the camera, album and crop results.
	 */
	private final int REQUEST_CAMERA = 104;
	private final int REQUEST_ALBUM = 105;
	private final int REQUEST_CLIP = 106;
	/**
	 * Copies a picked album Uri into a file; it is bound to this activity in onCreate before any
	 * use.
	 */
	private final PhotoPicker photoFileResolver = new PhotoPicker();
	private final int spareFlagOne = 1;
	private final int spareFlagTwo = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only finds views and attaches listeners here; text and images are filled in onResume, so
		// they also refresh after returning from screens opened from here.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_center);
		// Set before the listeners are attached, because later methods use mContext for toasts,
		// intents and receiver registration.
		mContext = this;
		photoFileResolver.setActivity(this);

		// 初始化UI
		nicknameView = (TextView) findViewById(R.id.personal_center_tv_nick);
		idView = (TextView) findViewById(R.id.personal_center_tv_id);
		avatarView = (ImageView) findViewById(R.id.personal_center_iv_avatar);
		integrityView = (TextView) findViewById(R.id.personal_center_tv_information_integrity);
		informationLayout = (RelativeLayout) findViewById(R.id.personal_center_rl_information);
		friendsStatusView = (TextView) findViewById(R.id.personal_center_tv_friends_state);
		avatarHintView = (TextView) findViewById(R.id.personal_center_tv_avatar);
		friendsLayout = (RelativeLayout) findViewById(R.id.personal_center_rl_friends);
		shieldLayout = (RelativeLayout) findViewById(R.id.personal_center_rl_shield);
		certificationLayout = (RelativeLayout) findViewById(R.id.personal_center_rl_certification);
		adLayout = (FrameLayout) findViewById(R.id.personal_center_fl_ad);
		adDeleteButton = (ImageButton) findViewById(R.id.center_adBtnDel);
		adImageView = (ImageView) findViewById(R.id.center_adImg);
		// 从本地资源文件导入恋爱状态的文字资源
		statusNames = getResources().getStringArray(R.array.profile_status_array);
		// 注册点击上述控件的监听事件
		informationLayout.setOnClickListener(this);
		avatarView.setOnClickListener(this);
		friendsLayout.setOnClickListener(this);
		shieldLayout.setOnClickListener(this);
		certificationLayout.setOnClickListener(this);
		adDeleteButton.setOnClickListener(this);
		adImageView.setOnClickListener(this);

	}

	// 当天未关闭过广告时请求广告信息
	private synchronized void loadAdInfo() {
		// Runs on every onResume but sends a request only when the ad was not closed today and the
		// API level is above 10. Example: a stored date equal to today's date skips the request
		// for the rest of that day.
		String lastClickdate = UserConfig.getUserString(mContext, AD_CLICK_TIME_KEY);
		String currDate = DateUtils.getCurrentDate();
		if (!lastClickdate.equals(currDate) && Build.VERSION.SDK_INT > 10) {
			channelId = HttpConnection.getMetaData(getApplicationContext(), "UMENG_CHANNEL");
			versionCode = CommonUtils.getVersionCode(mContext);
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("mod=ad&func=getADInfo&form=");
				JSONObject form = new JSONObject();
				// Picks the ad slot sent to the server, "6" or "3" depending on isInAppAd. The
				// query becomes mod=ad&func=getADInfo&form={"position":"3"} with the JSON text
				// appended as is.
				if(CommonUtils.isInAppAd(userManager.getProfile().squareSwitch, versionCode, channelId)){
					form.put("position", "6");	
				}else{
					form.put("position", "3");	
				}
				sb.append(form.toString());
				// The reply comes back to onReponse and is handled in the adRequest branch.
				adRequest = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?", sb.toString() }, null,
						"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}
	}

	// 刷新头像及审核提示
	private void refreshAvatarView() {

		// With avatarAudit 1 and haveAvatar 0 or 3, a local placeholder chosen by sex ("1" selects
		// the man image) is shown. In every other case the 70-pixel URL is loaded. Example:
		// avatarAudit 0 loads avatarUrl70 and also shows the hint view below.
		if (userManager != null && userManager.getProfile() != null && userManager.getProfile().avatarAudit == 1) {
			if (userManager.getProfile().haveAvatar == 0 || userManager.getProfile().haveAvatar == 3) {
				if ("1".equals(userManager.getProfile().sex))
					avatarView.setImageResource(R.drawable.avatar_upload_man);
				else
					avatarView.setImageResource(R.drawable.avatar_upload_woman);
			} else {
				volleyImageLoader.loadImage(userManager.getProfile().avatarUrl70, VolleyImageLoader.getImageListener(avatarView));
			}
		} else {
			volleyImageLoader.loadImage(userManager.getProfile().avatarUrl70, VolleyImageLoader.getImageListener(avatarView));
		}

		// The hint is visible only while avatarAudit is 0, the value set right after an upload.
		if (userManager.getProfile().avatarAudit == 0) {
			avatarHintView.setVisibility(View.VISIBLE);
		} else {
			avatarHintView.setVisibility(View.GONE);
		}
	}

	private synchronized void loadBlackList() {
		// Asks for page 1 with page size 1, which is enough to learn whether the list has any
		// entry. The blackListRequest branch of onReponse then either opens the list screen or
		// shows a toast.
		StringBuilder sb = new StringBuilder();
		sb.append("mod=relation&func=get_black&page=");
		sb.append(1);
		sb.append("&pagesize=");
		sb.append(1);
		blackListRequest = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?", sb.toString() }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	protected BroadcastReceiver avatarReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the two registered actions: the avatar action redraws the avatar, and the
			// nickname action copies the profile nickname into the view.
			if (UPDATE_AVATAR_ACTION.equals(intent.getAction())) {
				refreshAvatarView();
			} else if ("com.galtaza.activity.mainBox.update.nickName".equals(intent.getAction())) {
				// 个人中心昵称
				nicknameView.setText(userManager.getProfile().nickname);

			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Ad loading runs before the receiver is registered and the views are filled, so each
		// return to this screen may fetch the ad again.
		loadAdInfo();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UPDATE_AVATAR_ACTION);
		intentFilter.addAction("com.galtaza.activity.mainBox.update.nickName");
		mContext.registerReceiver(avatarReceiver, intentFilter);
		refreshAvatarView();
		nicknameView.setText(userManager.getProfile().nickname);
		// ID label is the localized prefix string followed by the uid.
		String id = new StringBuilder().append(getResources().getString(R.string.home_main_text_str_id))
				.append(userManager.getProfile().uid).toString();
		idView.setText(id);

		// Completeness text is a prefix plus the stored value plus "%", so a completed value of
		// "80" shows as the prefix followed by "80%".
		integrityView.setText(new StringBuilder().append(getString(R.string.str_integrity_1))
				.append(userManager.getProfile().completed).append("%").toString());

		// Status is stored as a string and parsed here. Example: "2" selects statusNames[2]. A
		// non-numeric value throws NumberFormatException, and a number past the array end throws
		// ArrayIndexOutOfBoundsException.
		int index_status = Integer.valueOf(userManager.getProfile().status);

		friendsStatusView.setText(statusNames[index_status]);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters the receiver registered in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException, so the pairing matters.
		mContext.unregisterReceiver(avatarReceiver);
	}

	@Override
	public synchronized void onReponse(Object id, InputStream data) throws IOException {
		// Reads the whole body first, then cancels the request id, and prepares one MSG_SHOW_TOAST
		// message that the branches below fill with text when they need a toast.
		String str = new String(CommonUtils.readBytes(data));
		httpService.cancelRequest(id);
		Message msg = handler.obtainMessage();
		msg.what = MSG_SHOW_TOAST;
		// Avatar upload handles and photo and user-info handles are compared by reference, while
		// the black list and ad handles further down are compared with equals.
		if (avatarUploadRequest == id) {
			Logger.verbose("jdoe-test", "uploadAvatarId===" + str);
			try {
				JSONObject jsonObject = new JSONObject(str);
				// Success needs both retcode "1" and the success retmean. The sequence is toast,
				// then code 200 to show the cropped file at once, then fetching the new URLs,
				// marking avatarAudit 0, saving, and refreshing completeness.
				if (jsonObject.optString("retcode").equals("1")
						&& "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {
					msg.obj = getString(R.string.str_upload_avatar_successful);
					handler.sendMessage(msg);
					handler.sendEmptyMessage(200);
					loadUserAvatar(userManager.getProfile().uid);
					userManager.getProfile().avatarAudit = 0;
					userManager.updateProfile(userManager.getProfile());
					loadUserInfo();
				} else if (jsonObject.optString("retcode").equals("-5")) {
					msg.obj = getString(R.string.str_upload_avatar_fialed_photo_small);
					handler.sendMessage(msg);
				} else {
					msg.obj = getString(R.string.str_upload_avatar_fialed);
					handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				msg.obj = getString(R.string.str_upload_avatar_fialed);
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		} else if (userInfoRequest == id) {
			try {
				JSONObject userInfo = new JSONObject(str);
				JSONObject data1 = userInfo.optJSONObject("data");
				// Only "completed" is read. The view gets the prefixed text through runOnUiThread,
				// while the profile stores the bare number without prefix or percent sign.
				if (data1 != null && data1.length() > 0) {
					String completed_int = data1.optString("completed");
					final String completed = new StringBuilder().append(
							getString(R.string.str_integrity_1)).append(completed_int).append("%")
							.toString();
					this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							integrityView.setText(completed);
						}
					});
					userManager.getProfile().completed = new StringBuilder().append(completed_int).toString();
					userManager.updateProfile(userManager.getProfile());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (avatarLoadRequest == id) {
			// Closes the dialog that loadUserAvatar opened; the avatar URLs are taken only when
			// retcode is 1.
			dismissMyDialog(-1);
			try {
				JSONObject result = new JSONObject(str);
				int retcode = result.optInt("retcode");
				if (retcode == 1) {
					// Key "0" in data sets all four URLs, avatarAudit 0 and haveAvatar 1, and
					// shows the hint. Key "1" sets the URLs and avatarAudit 1 and hides the hint.
					// A reply with neither key only sets avatarAudit 1 and hides the hint.
					if (result.optJSONObject("data").has("0")) {
						JSONObject data_0 = result.optJSONObject("data").optJSONObject("0");
						if (data_0 != null && data_0.length() > 0) {
							userManager.getProfile().avatarUrl70 = data_0.optString("70");
							userManager.getProfile().avatarUrl150 = data_0.optString("150");
							userManager.getProfile().avatarUrl200 = data_0.optString("200");
							userManager.getProfile().avatarUrl280 = data_0.optString("280");
							userManager.getProfile().avatarAudit = 0;
							userManager.getProfile().haveAvatar = 1;
							userManager.updateProfile(userManager.getProfile());
							this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									avatarHintView.setVisibility(View.VISIBLE);
								}
							});
						}
					} else if (result.optJSONObject("data").has("1")) {
						JSONObject data_1 = result.optJSONObject("data").optJSONObject("1");
						if (data_1 != null && data_1.length() > 0) {
							userManager.getProfile().avatarUrl70 = data_1.optString("70");
							userManager.getProfile().avatarUrl150 = data_1.optString("150");
							userManager.getProfile().avatarUrl200 = data_1.optString("200");
							userManager.getProfile().avatarUrl280 = data_1.optString("280");
							// 非默认头像和卡通头像时标记为真实头像
							if (userManager.getProfile().avatarUrl70 != null
									&& userManager.getProfile().avatarUrl70.indexOf("common/default_") == -1
									&& userManager.getProfile().avatarUrl70.indexOf("common/cartoon_") == -1) {

								userManager.getProfile().haveAvatar = 1;

							}
							userManager.getProfile().avatarAudit = 1;
							userManager.updateProfile(userManager.getProfile());
							this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									avatarHintView.setVisibility(View.GONE);
								}
							});
						}
					} else {
						userManager.getProfile().avatarAudit = 1;
						userManager.updateProfile(userManager.getProfile());
						this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								avatarHintView.setVisibility(View.GONE);
							}
						});
					}
					// Redraws this screen's avatar via code 400, then broadcasts so any registered
					// screen refreshes too. Both steps run whichever of the three data branches
					// was taken.
					handler.sendEmptyMessage(400);
					// 发送广播,刷新大自己的头像
					Intent updateAvatar = new Intent();
					updateAvatar.setAction(UPDATE_AVATAR_ACTION);
					sendBroadcast(updateAvatar);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (photoUploadRequest == id) {
			Logger.verbose("jdoe-test", "uploadPhotoId===" + str);
			try {
				JSONObject jsonObject = new JSONObject(str);
				// On success the reply's "data" is the new photo id, passed with cropPhotoPath to
				// uploadAvatar as the second step of the two-step upload.
				if (jsonObject.optString("retcode").equals("1")
						&& "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {
					String pid = jsonObject.optString("data");
					uploadAvatar(cropPhotoPath, pid);
				} else if (jsonObject.optString("retcode").equals("-5")) {
					msg.obj = getString(R.string.str_upload_avatar_fialed_photo_small);
					handler.sendMessage(msg);
				} else if (jsonObject.optString("retcode").equals("-12")) {

					msg.obj = getString(R.string.str_upload_more_than_30_error);
					handler.sendMessage(msg);
				} else {
					msg.obj = getString(R.string.str_upload_avatar_fialed);
					handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				msg.obj = getString(R.string.str_upload_avatar_fialed);
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		} else if (id.equals(blackListRequest)) {
			try {
				JSONObject data1 = new JSONObject(str);
				// getInt throws JSONException when retcode is missing, which the catch below
				// absorbs without a toast.
				if (data1.getInt("retcode") == 1
						&& "CMI_AJAX_RET_CODE_SUCC".equals(data1.optString("retmean"))) {
					JSONObject blackData = data1.optJSONObject("data");
					JSONArray userinfo = blackData == null ? null : blackData.optJSONArray("userinfo");
					// A non-empty "userinfo" array opens the list screen single-top; a missing or
					// empty array shows the "no data" toast instead.
					if ((userinfo != null) && (userinfo.length() > 0)) {
						Intent blackIntent = new Intent(mContext, ShiledManage.class);
						blackIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(blackIntent);
						setActivityInAnimation();
					} else if ((userinfo == null) || (userinfo.length() <= 0)) {
						msg.obj = getString(R.string.str_no_shield_data);
						handler.sendMessage(msg);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id.equals(adRequest)) {
			try {
				JSONObject result = new JSONObject(str);
				int retcode = result.optInt("retcode");
				if (retcode == 1) {
					JSONObject adInfo = result.optJSONObject("data");
					if (adInfo != null) {
						// Image key comes from CommonUtils.getAdImageKey, so the field read can
						// change with the device.
						adImageUrl = adInfo.optString(CommonUtils.getAdImageKey(mContext));
						adClickUrl = adInfo.optString("url");
						// Only when the click URL equals this fixed value are the stored session
						// values, channel and version code added to it at reply time.
						if ("m.site.example".equals(adClickUrl)) {
							SharedPreferences preferences = PreferenceManager
									.getDefaultSharedPreferences(mContext);
							String sid = preferences.getString("PHPSESSID", "");
							String userinfo = preferences.getString("USERINFO", "");
							String keephash = preferences.getString("KEEPHASH", "");
							adClickUrl += "?session_id=" + sid;
							adClickUrl += "&userinfo=" + userinfo;
							adClickUrl += "&keephash=" + keephash;
							adClickUrl += "&channel_id=" + channelId;
							adClickUrl += "&vesion_code=" + versionCode;
						}
						adType = adInfo.optInt("type");
						// Code 300 makes the handler load the image and reveal the ad area.
						handler.sendEmptyMessage(300);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {

	}

	/**
	 * Built during activity field setup, so the no-argument Handler is bound to the main looper
	 * and its cases can touch views even when messages are sent from response callbacks.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2:
				// "keyid" from the list dialog picks the action: 1 starts the camera, 0 opens the
				// album, matching the order of the two labels built in showAvatarSourceDialog. The
				// storage check runs first for both choices.
				int picKeyId = Integer.valueOf((String) ((HashMap) msg.obj).get("keyid"));
				if (!StorageUtils.isExternalStorageAvailable()) {
					CommonUtils.showToast(mContext, getString(R.string.str_no_sd_card));
				} else if (picKeyId == 1) {
					// Camera also needs an available-space value of at least 1 as reported by
					// StorageUtils; otherwise a toast is shown.
					if ((StorageUtils.getAvailableSpace()) < 1) {
						CommonUtils.showToast(mContext,
								getString(R.string.str_have_not_enough_memory));
					} else {
						takePhoto();
					}
				} else if (picKeyId == 0) {
					pickPhotoFromAlbum();
				}
				break;
			case MSG_NETWORK_ERROR:
				dismissMyDialog(-1);
				final String error = getString(R.string.network_error_str);
				CommonUtils.showToast(mContext, error);
				break;
			case MSG_SHOW_TOAST:
				dismissMyDialog(-1);
				CommonUtils.showToast(mContext, msg.obj.toString());
				break;
			case 200:
				// Shows the cropped local file right after the upload succeeds, before the server
				// URLs arrive through loadUserAvatar.
				Bitmap photoBitmap = BitmapFactory.decodeFile(cropPhotoPath);
				avatarView.setImageBitmap(photoBitmap);
				avatarHintView.setVisibility(View.VISIBLE);

				break;
			case 400:
				// 刷新头像
				refreshAvatarView();

				break;
			case 300:
				if (!CommonUtils.isEmpty(adImageUrl)) {
					volleyImageLoader.loadImage(adImageUrl, new VolleyImageLoader.ImageLoadListener() {

						@Override
						public void onStart() {

						}

						@Override
						public void onResponse(VolleyImageLoader.VolleyImageResponse response, boolean isImmediate) {
							Bitmap bm = response.getBitmap();
							if (bm != null) {
								adImageView.setImageBitmap(bm);
								LinearLayout.LayoutParams layoutParams = null;
								// Cast requires adLayout's parent to be a LinearLayout. The height
								// is set from getAdHeight, and the area is shown only when a
								// bitmap arrives; load errors leave the ad hidden.
								layoutParams = (LinearLayout.LayoutParams) adLayout
										.getLayoutParams();
								layoutParams.height = CommonUtils.getAdHeight(mContext);
								adLayout.setLayoutParams(layoutParams);
								if (adLayout.getVisibility() != View.VISIBLE) {
									adLayout.setVisibility(View.VISIBLE);
								}
							}
						}

						@Override
						public void onErrorResponse(VolleyError error) {

						}
					});
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Zero means no pending first back press; onKeyDown resets it to 0 once more than 2000 ms have
	 * passed.
	 */
	private long lastBackPressTime = 0;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personal_center_rl_information: // 我的资料
			// The profile screen receives this user's uid and nickname as extras.
			String uid = userManager.getProfile().uid;
			String nickname = userManager.getProfile().nickname;
			Intent profileIntent = new Intent(mContext, HomeMain.class);
			profileIntent.putExtra("uid", uid);
			profileIntent.putExtra("nickname", nickname);
			startActivity(profileIntent);
			setActivityInAnimation();
			break;
		case R.id.personal_center_iv_avatar: // 选择头像来源
			showAvatarSourceDialog();

			break;
		case R.id.personal_center_rl_friends: // 梦想状态
			Intent friendsIntent = new Intent(mContext, FriendsStatus.class);
			startActivity(friendsIntent);
			setActivityInAnimation();
			break;
		case R.id.personal_center_rl_certification: // 认证服务
			Intent certificationIntent = new Intent(mContext, CertificationActivity.class);
			startActivity(certificationIntent);
			setActivityInAnimation();
			break;
		case R.id.personal_center_rl_shield: // 屏蔽名单
			// Navigation for the block list is decided by the reply in onReponse, not here.
			loadBlackList();
			break;
		case R.id.center_adBtnDel:
			// Closing the ad hides it and stores today's date, so loadAdInfo makes no further ad
			// requests today.
			if (adLayout.getVisibility() == View.VISIBLE) {
				adLayout.setVisibility(View.GONE);
				String currDate = DateUtils.getCurrentDate();
				UserConfig.putUserString(mContext, AD_CLICK_TIME_KEY, currDate);
			}
			break;
		case R.id.center_adImg:
			// A tap on the ad is recorded the same way as closing it, then adType selects the
			// target: 1 opens SettingAbout, 2 opens a web page, 3 hands the URL to an external
			// viewer.
			if (adLayout.getVisibility() == View.VISIBLE) {
				adLayout.setVisibility(View.GONE);
				String currDate = DateUtils.getCurrentDate();
				UserConfig.putUserString(mContext, AD_CLICK_TIME_KEY, currDate);
			}
			switch (adType) {
			case 1:
				Intent adIntent = new Intent(mContext, SettingAbout.class);
				startActivity(adIntent);
				setActivityInAnimation();
				break;
			case 2:
				if(CommonUtils.isInAppAd(userManager.getProfile().squareSwitch, versionCode, channelId)){
					SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					String sid = preferences.getString("PHPSESSID", "");
					String userinfo = preferences.getString("USERINFO", "");
					String keephash = preferences.getString("KEEPHASH", "");
					// Channel value for this URL is read from the cache manager into a local
					// variable, which takes the place of the field in the query built below.
					String channelId = ServiceLocator.getInstance(getApplicationContext()).getCacheManager()
							.get("channelID");

					// The session goes only to pages of the data server it belongs to.
					if (Uri.parse(httpService.getUrlPrefix()).getHost().equals(Uri.parse(adClickUrl).getHost())) {
						// Chooses the separator. Example: a URL ending "/page" becomes
						// "/page?session_id=S&userinfo=…", while "/page?a=1" becomes
						// "/page?a=1&session_id=S&…".
						if (adClickUrl.indexOf("?") != -1) {
							adClickUrl += "&session_id=" + sid;
						} else {
							adClickUrl += "?session_id=" + sid;
						}

						adClickUrl += "&userinfo=" + userinfo;
						adClickUrl += "&keephash=" + keephash;
						adClickUrl += "&channel_id=" + channelId;
						adClickUrl += "&vesion_code=" + versionCode;
					}

					((MainBox) getParent()).openUrl(adClickUrl);

				}else{
					Intent adWebIntent = new Intent(mContext, WebPageView.class);
					adWebIntent.putExtra("url", adClickUrl);
					startActivity(adWebIntent);
					setActivityInAnimation();
				}
				break;
			case 3:
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(adClickUrl);
				intent.setData(content_url);
				startActivity(intent);
				setActivityInAnimation();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	public void showAvatarSourceDialog() {
		// Two labels, album first and camera second; the choice returns to the handler as message
		// code 2.
		String[] arrayClick = { getString(R.string.str_select_photo),
				getString(R.string.str_take_picture) };

		CommonUtils.showListDialog(mContext, getString(R.string.str_set_avatar_title),
				arrayClick, handler, 2, null, true);
	}

	public void takePhoto() {
		// Camera writes to a fixed "temp" file in the cache dir, so each capture overwrites the
		// previous one.
		tempPhotoFile = new File(ServiceLocator.getInstance(mContext).getFileStore().getCacheDirPath(), "temp");
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempPhotoFile));
		startActivityForResult(cameraIntent, REQUEST_CAMERA);
	}

	public void pickPhotoFromAlbum() {
		Intent albumIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		albumIntent.setType("image/*");
		startActivityForResult(albumIntent, REQUEST_ALBUM);
	}

	public void cropAvatar(String path) {
		// Crop screen is asked for a square avatar between 280 and 1024 pixels per side; its
		// result returns under REQUEST_CLIP.
		Intent intent = new Intent(mContext, ClipPhoto.class);
		intent.putExtra("path", path);
		intent.putExtra("minWidth", 280);
		intent.putExtra("minHeight", 280);
		intent.putExtra("maxWidth", 1024);
		intent.putExtra("maxHeight", 1024);
		intent.putExtra("isSquare", true);
		intent.putExtra("isAvatar", true);
		startActivityForResult(intent, REQUEST_CLIP);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AgentApplication.foreground = true;
		switch (requestCode) {
		case REQUEST_CAMERA:
			if (resultCode == RESULT_OK) {
				if (tempPhotoFile == null) {
					tempPhotoFile = new File(ServiceLocator.getInstance(mContext).getFileStore().getCacheDirPath(), "temp");
				}
				// The captured file path goes straight to the crop screen.
				cropAvatar(tempPhotoFile.getAbsolutePath());
			}
			break;
		case REQUEST_ALBUM:
			if (resultCode == RESULT_OK) {
				// 检查内存够不够
				if (data != null) {
					InputStream inputStream = null;
					try {
						inputStream = mContext.getContentResolver().openInputStream(
								data.getData());
						// available() is only an estimate of readable bytes; it is compared
						// against free memory before the picked image is copied to a file.
						int available = inputStream.available();
						if (available > CommonUtils.getAvailableMemory()) {
							String toastStr = getString(R.string.str_memory_not_enough);
							CommonUtils.showToast(mContext, toastStr);
						} else {
							// A null file from the resolver means nothing is cropped; open and
							// read errors are caught silently and the stream is always closed.
							File fileTemp = photoFileResolver.saveUriToFile(data.getData());
							if (fileTemp != null) {
								cropAvatar(fileTemp.getAbsolutePath());
							}
						}
					} catch (FileNotFoundException e) {
						// 忽略
					} catch (IOException e1) {
						// 忽略
					} finally {
						CommonUtils.closeQuietly(inputStream);
					}

				}

			}
			break;
		case REQUEST_CLIP:
			// Code 500 from the crop screen means the photo is too small, and this path returns
			// before super.onActivityResult runs.
			if (resultCode == 500) {
				CommonUtils.showToast(mContext, getString(R.string.str_photo_small_error));
				return;
			}
			if (resultCode == RESULT_OK && data != null) {
				// Crop screen returns two paths: "path" for local display and the avatar step, and
				// "avatarPath" for the first upload.
				cropPhotoPath = data.getStringExtra("path");
				avatarPath = data.getStringExtra("avatarPath");
				uploadPhoto(avatarPath);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public synchronized void uploadPhoto(String pathName) {
		// Dialog 6 is dismissed by the handler's toast and network-error cases or by the
		// avatar-load reply.
		showDialog(6);
		if (pathName != null && !pathName.equals("")) {

			InputStream inputStream;
			try {
				StringBuilder sBuilder = new StringBuilder();
				sBuilder.append("mod=photo&func=upload_user_photo");
				// Stream is handed to httpService for the upload and is not closed here.
				inputStream = new FileInputStream(pathName);
				String formName = "upload";
				photoUploadRequest = httpService.sendUploadRequest(this, new String[] { "cmiajax/?",
						sBuilder.toString() }, formName, inputStream, "REQUEST_TYPE_DATA",
						"SERVER_TYPE_NORMAL");

			} catch (FileNotFoundException e) {
				CommonUtils.showToast(mContext, getString(R.string.str_upload_photo_fail));
				e.printStackTrace();
			}
		}

	}

	public synchronized void uploadAvatar(String pathName, String pid) {
		try {
			if ((pathName != null) && !pathName.equals("")) {
				InputStream inputStream = new FileInputStream(pathName);
				String formName = "upload";
				// The pid from the photo upload reply links this avatar crop to the photo stored
				// on the server.
				avatarUploadRequest = httpService.sendUploadRequest(this, new String[] { "cmiajax/?",
						"mod=photo&func=upload_user_avatar&pid=" + pid }, formName, inputStream,
						"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			}

		} catch (FileNotFoundException e) {
			CommonUtils.showToast(mContext, getString(R.string.str_upload_avatar_fialed));
			e.printStackTrace();
		}
	}

	private synchronized void loadUserInfo() {
		try {
			JSONObject form = new JSONObject();
			// The form is the JSON {"uid":…} appended to the getUserInfo query.
			form.put("uid", userManager.getProfile().uid);
			String s = form.toString();
			userInfoRequest = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?",
					"mod=profile&func=getUserInfo&form=" + s }, null, "REQUEST_TYPE_DATA",
					"SERVER_TYPE_NORMAL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onEvent(Object source, String event) {
		// Connection errors reach the handler as MSG_NETWORK_ERROR, which closes any open dialog
		// and shows a toast; the event is still passed to super.
		if (event.equals("com.galtaza.http.ConnectionError")) {
			handler.sendEmptyMessage(MSG_NETWORK_ERROR);
		}
		super.onEvent(source, event);
	}

	public synchronized void loadUserAvatar(final String uid) {
		// Opens dialog 6, which the avatarLoadRequest branch of onReponse closes; exceptions while
		// sending are swallowed.
		showDialog(6);
		try {
			avatarLoadRequest = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?",
					"mod=photo&func=get_user_avatar&uid=" + uid, }, null, "REQUEST_TYPE_DATA",
					"SERVER_TYPE_NORMAL");
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the user to the home screen instead of finishing this activity. Example: a
		// press at 10000 ms stores the time and shows a toast, and a second at 11500 ms (1500 ≤
		// 2000) goes home. A second press at 13000 ms is treated as a new first press.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long currentTime = System.currentTimeMillis();
			if ((currentTime - lastBackPressTime) > 2000) {
				lastBackPressTime = 0;
			}
			if (lastBackPressTime == 0) {
				lastBackPressTime = currentTime;
				CommonUtils.showToast((Context) this, getString(R.string.str_press_again_go_launcher));
			} else {
				if ((currentTime - lastBackPressTime) <= 2000) {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent);
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
