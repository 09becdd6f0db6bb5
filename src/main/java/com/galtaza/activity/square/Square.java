/*
 * Shows the hybrid square page in a pull-to-refresh WebView and bridges it to native features.
 * Page scripts call the JSApiInterface registered as "IZXAPP". That object holds the input views
 * and messageHandler, so the page can open the photo picker, start an update check or trigger a
 * re-login. Native code answers by loading "javascript:IZXJS_..." URLs. A picked photo goes
 * through the crop screen, then a photo upload, then an avatar upload using the pid from the photo
 * response; onReponse routes each reply by its request id. Three broadcast actions let other
 * screens go back, open an ad page or reload the home page.
 */
package com.galtaza.activity.square;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.commen.ClipPhoto;
import com.galtaza.activity.commen.JSApiInterface;
import com.galtaza.activity.register.PhotoPicker;
import com.galtaza.log.Logger;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.UserConfig;
import com.galtaza.service.callback.HttpConnection;
import com.galtaza.service.CommonEventNames;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.file.StorageUtils;
import com.galtaza.service.update.UpdateService;
import com.galtaza.widget.FaceRelativeLayout;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase;
import com.galtaza.widget.pulltorefresh.PullToRefreshWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广场
 */
@SuppressLint("JavascriptInterface")
public class Square extends BaseActivity {

	private WebView webView;
	private LinearLayout inputBox;
	private Button sendButton; // 快捷发送按钮

	private Button imgSendButton; // 图片发送按钮
	private Button cartoonButton; // 漫画按钮

	private EditText commentInput; // 快捷发送输入文本框
	/**
	 * Static, so every instance shares the last ad address. It is set by the load-ad broadcast and
	 * read by SquareWebViewClient, which keeps that host inside the WebView and skips the title
	 * reset when that page finishes.
	 */
	public static String adUrl;
	// 摇一摇启动类
	private ShakeManager shakeManager = null;

	// 主页地址
	private String baseUrl;
	/**
	 * Loaded unchanged, with no session query, when the intent has no "url" extra.
	 */
	private String homeUrl = "http://www.squareapp.example/";

	/**
	 * 是否正在下拉刷新
	 */
	private boolean refreshing = false;
	/**
	 * Set just before homeUrl is loaded from the back key or a broadcast. The next onPageFinished
	 * clears the WebView history once and resets the flag, so the home page becomes the only entry
	 * and canGoBack turns false.
	 */
	private boolean clearHistoryOnFinish = false;

	private LinearLayout faceBox;
	private FaceRelativeLayout faceLayout;
	private ImageButton faceToggleButton;

	private LinearLayout faceInputLayout;

	private PullToRefreshWebView pullWebView;
	private JSApiInterface jsApi;

	/**
	 * The request codes are constant-initialised finals, which lets onActivityResult use them as
	 * switch case labels.
	 */
	private final int cameraRequestCode = 104;

	private final int albumRequestCode = 105; // 相册照片request code
	private final int cropRequestCode = 106;// 裁剪照片request code
	/**
	 * Set from the crop result's "path" extra and kept until the photo upload reply, which sends
	 * it as the avatar with the returned pid.
	 */
	private String photoPath;
	/**
	 * Ids returned by httpService; onReponse compares each incoming id against these to pick the
	 * matching handler.
	 */
	private Object updateRequestId = null, avatarRequestId = null, photoRequestId = null;

	private final PhotoPicker photoFileHelper = new PhotoPicker();

	// 上次按返回键的时间
	private long lastBackPressTime = 0L;

	public File cameraFile;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_square);

		mContext = this;

		photoFileHelper.setActivity(this);

		// The session query is appended only when a "url" extra exists. The cached operateID picks
		// the address: 1 takes the intent's url, 2 and 3 use fixed addresses, and any other value
		// keeps the default homeUrl.
		if (getIntent().hasExtra("url")) {

			/**
			 * 在url上拼上用户的session、userinfo、keephash、channel、version
			 */
			SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(mContext);
			String sessionID = share.getString("PHPSESSID", "");
			String userinfo = share.getString("USERINFO", "");
			String keephash = share.getString("KEEPHASH", "");
			String channelId = HttpConnection.getMetaData(Square.this.getApplicationContext(), "UMENG_CHANNEL");
			int version = CommonUtils.getVersionCode(mContext);

			String operateID = ServiceLocator.getInstance(mContext).getCacheManager().get("operateID");
			int opID = CommonUtils.toInt(operateID);

			if(opID == 1) {
				homeUrl = getIntent().getStringExtra("url");
			} else if(opID == 2) {
				homeUrl = "http://mobile.squareapp.example/hybridApp/";
			} else if(opID == 3) {
				homeUrl = "http://m.squareapp-dev.example/hybridApp/";
			}

			// 如果取值的时候为空，则恢复默认Url
			if(CommonUtils.isEmpty(homeUrl)) {
				homeUrl = UserConfig.getUserString(mContext, "SquareUrl");
			}

			// Saved before the query is added, because the refresh broadcast rebuilds from it.
			baseUrl = homeUrl;

			// Example: session "abc", userinfo "u", keephash "k", channel "c", version 12 give
			// base + "?session_id=abc&userinfo=u&keephash=k&channel_id=c&vesion_code=12".
			homeUrl += "?session_id=" + sessionID;
			homeUrl += "&userinfo=" + userinfo;
			homeUrl += "&keephash=" + keephash;
			homeUrl += "&channel_id=" + channelId;
			homeUrl += "&vesion_code=" + version;
		}
		// Logs baseUrl when it is set, which keeps the session values out of the log; homeUrl is
		// logged only when no query was appended.
		Logger.verbose("dev-test", "square---url:" + (baseUrl != null ? baseUrl : homeUrl));
		pullWebView = (PullToRefreshWebView) findViewById(R.id.squareWebview);
		webView = pullWebView.getRefreshableView();
		faceLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
		faceInputLayout = (LinearLayout) findViewById(R.id.faceChatInputLayout);
		inputBox = (LinearLayout) findViewById(R.id.squareInputBox);
		sendButton = (Button) findViewById(R.id.btn_setting_msg);
		commentInput = (EditText) findViewById(R.id.setting_msg_txtbox);

		faceToggleButton = (ImageButton) findViewById(R.id.buttonChattingSetmodeFace);

		// The cast assumes faceInputLayout sits in a FrameLayout; the layout params are written
		// back so the new left margin takes effect.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) faceInputLayout.getLayoutParams();
		layoutParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.global_px10dp);
		faceInputLayout.setLayoutParams(layoutParams);

		faceBox = (LinearLayout) findViewById(R.id.btn_setting_msg_face_box);
		imgSendButton = (Button) findViewById(R.id.btn_setting_imgsend);
		cartoonButton = (Button) findViewById(R.id.face_button_cartoon);

		// The input box and its extra buttons start hidden. The page can reveal the input box
		// through jsApi, which holds inputBox.
		faceBox.setVisibility(View.GONE);
		cartoonButton.setVisibility(View.GONE);
		imgSendButton.setVisibility(View.GONE);

		inputBox.setVisibility(View.GONE);
		sendButton.setVisibility(View.VISIBLE);

		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);

		webSettings.setUseWideViewPort(false);
		webSettings.setLoadWithOverviewMode(true);

		this.webView.setWebViewClient(new SquareWebViewClient());

		shakeManager = new ShakeManager(this);
		shakeManager.setOnShakeListener(new ShakeListener());

		pullWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullWebView.setScrollingWhileRefreshingEnabled(false);
		pullWebView.setPullToRefreshOverScrollEnabled(false);

		jsApi = new JSApiInterface(this, "Square", this);
		this.webView.addJavascriptInterface(jsApi, "IZXAPP");

		// 限制输入文本框
		InputFilter[] inputFilter = { new InputFilter.LengthFilter(199) };
		commentInput.setFilters(inputFilter);

		pullWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {

			@Override
			public void onRefresh(PullToRefreshBase<WebView> refreshView) {
				// The refreshing flag keeps the full-screen loading dialog from showing on top of
				// the pull indicator.
				webView.reload();
				refreshing = true;
			}
		});

		// jsApi must receive these views and the handler before the first page loads, so page
		// calls can show the input box, stop the refresh and post messages 1 to 6 to
		// messageHandler.
		jsApi.set_webView(webView);
		jsApi.set_inputBox(inputBox);
		jsApi.set_pullWebView(pullWebView);
		jsApi.set_faceView(faceLayout);
		jsApi.set_enableControl(faceToggleButton, commentInput, sendButton);
		jsApi.set_handler(messageHandler);

		this.webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Any touch on the page closes the face panel. Returning true consumes the touch,
				// so the page does not receive it.
				return faceLayout.hideFaceView();
			}
		});

		// 快捷发送按钮点击事件
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String text = commentInput.getText().toString();

				// Needs more than two non-blank characters: "ab " trims to 2 and shows the toast,
				// while "abc" is sent. The text sent is the untrimmed one.
				if (text.trim().length() <= 2) {
					CommonUtils.showToast(mContext, "评论内容过少，请再写点吧");
				} else {
					// 转义后放入JS字符串
					String escaped = text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
					webView.loadUrl("javascript:IZXJS_SendMsg('" + escaped + "')");
					faceLayout.hideFaceView();
					commentInput.setText("");
				}
			}
		});

		// 接收内容为下载文件类型的事件
		this.webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads are not handled in the WebView; the address goes to whatever app
				// handles ACTION_VIEW.
				Uri uri = Uri.parse(url);
				// 创建Intent意图
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// 使用第三方浏览器打开下载
				startActivity(intent);
			}
		});

		// 注册广播接收
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.galtaza.activity.square.webview.goback");
		mFilter.addAction("com.activity.square.square.load.ad");
		mFilter.addAction("com.activity.square.refresh");
		// Only senders holding SQUARE_PERMISSION can reach this receiver; it is unregistered in
		// onDestroy.
		registerReceiver(reloadReceiver, mFilter, CommonEventNames.SQUARE_PERMISSION, null);

		// 加载URL
		this.webView.loadUrl(homeUrl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.webView.canGoBack()) {
				this.webView.goBack();
			} else if (!homeUrl.equals(this.webView.getUrl())) {
				clearHistoryOnFinish = true;
				this.webView.loadUrl(homeUrl);
			} else {
				long curTime = System.currentTimeMillis();
				// Example: a press at t=10000 stores 10000 and shows the toast. A press at 11500
				// is within 2000 ms and opens the launcher. A press at 13000 instead resets the
				// time to 0 and counts as a new first press.
				if (curTime - lastBackPressTime > 2 * 1000) {
					lastBackPressTime = 0;
				}

				if (lastBackPressTime == 0) {
					lastBackPressTime = curTime;
					CommonUtils.showToast(this, getString(R.string.str_press_again_go_launcher));
				} else if (curTime - lastBackPressTime <= 2 * 1000) {
					Intent GoHome = new Intent("android.intent.action.MAIN");
					GoHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					GoHome.addCategory("android.intent.category.HOME");
					startActivity(GoHome);
				}
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.webView.getUrl();
		// Static flag set outside this class; the page is reloaded once and the flag cleared.
		if (JSApiInterface.refreshView) {
			this.webView.reload();
			JSApiInterface.refreshView = false;
		}

		// Shake detection runs only while in the foreground; onPause unregisters it.
		if (this.shakeManager != null) {
			this.shakeManager.register();
		}

		faceLayout.setHideSendImageBtnStatus(true);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (this.shakeManager != null) {
			this.shakeManager.unregister();
		}

		faceLayout.setHideSendImageBtnStatus(false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(reloadReceiver);
	}

	/**
	 * 广播接收者
	 */
	private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {

		// The ad action loads the extra "url" when it is non-empty. The go-back action mirrors the
		// back key without the home check. The refresh action reloads homeUrl, first rebuilding
		// its query when "reloadUrl" is present.
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.activity.square.square.load.ad".equals(action)) {
				// 加载广告地址
				adUrl = intent.getExtras().getString("url");
				if (!CommonUtils.isEmpty(adUrl)) {
					webView.loadUrl(adUrl);
				}
			} else if ("com.galtaza.activity.square.webview.goback".equals(action)) {
				// 响应返回事件
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					clearHistoryOnFinish = true;
					webView.loadUrl(homeUrl);
				}
			} else if ("com.activity.square.refresh".equals(action)) {
				// 刷新广场页面
				if (intent.hasExtra("reloadUrl")) {
					// 如果需要重新加载url
					SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(mContext);
					String sessionID = share.getString("PHPSESSID", "");
					String userinfo = share.getString("USERINFO", "");
					String keephash = share.getString("KEEPHASH", "");

					String channelId = ServiceLocator.getInstance(Square.this.getApplicationContext()).getCacheManager().get("channelID");

					int version = CommonUtils.getVersionCode(mContext);

					// When the activity started without a "url" extra, baseUrl is null and the
					// default homeUrl becomes the base. Each rebuild starts from that base, so
					// queries never stack.
					if (baseUrl == null) {
						baseUrl = homeUrl;
					}
					homeUrl = baseUrl;
					homeUrl += "?session_id=" + sessionID;
					homeUrl += "&userinfo=" + userinfo;
					homeUrl += "&keephash=" + keephash;
					homeUrl += "&channel_id=" + channelId;
					homeUrl += "&vesion_code=" + version;

				}
				// The home page is reloaded with history cleared whether or not the query was
				// rebuilt.
				clearHistoryOnFinish = true;
				webView.loadUrl(homeUrl);
			} else {
				// 如果是进入子页面的广播后，需要将startActivity 上级标题设为【广场】
				jsApi.IZXAPP_SetTitle(getString(R.string.str_square));
			}
		}
	};

	public class ShakeListener implements ShakeManager.OnShakeListener {
		@Override
		public void onShake() {
			// Forwards each shake to the page's IZXJS_Shack function.
			Square.this.webView.loadUrl("javascript:IZXJS_Shack()");
		}
	}

	private class SquareWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			String host = Uri.parse(url).getHost();
			if (host == null || host.equals(Uri.parse(homeUrl).getHost())
					|| adUrl != null && host.equals(Uri.parse(adUrl).getHost())) {
				view.loadUrl(url);
			} else {
				// 使用第三方浏览器打开站外链接
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			// 隐藏分享按钮
			((MainBox) getParent()).hideShareButton();

			// 清除分享文本
			UserConfig.putUserString(mContext, MainBox.squareShareTextKey, "");
			UserConfig.putUserString(mContext, MainBox.squareShareUrlKey, "");
			// 日志中不带查询参数
			Logger.verbose("dev-test", "square------start---" + (url != null && url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url));
			// jsApi is told the new address before the page's scripts run.
			jsApi.setUrl(url);
			super.onPageStarted(view, url, favicon);
			// The input box, face panel and draft text are reset for each new page.
			inputBox.setVisibility(View.GONE);
			faceLayout.hideFaceView();
			commentInput.setText("");

			if (!refreshing) {
				showDialog(6);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			Logger.verbose("dev-test", "square------error");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.verbose("dev-test", "square------finished");

			// Dismisses the dialog shown in onPageStarted or by an upload.
			dismissMyDialog(-1);
			if (clearHistoryOnFinish) {
				clearHistoryOnFinish = false;
				// Clearing history only after the home page finishes leaves it as the sole entry.
				webView.clearHistory();
			}

			refreshing = false;

			// Back at a root page, the title reverts to the square title, except on the ad page.
			if (!webView.canGoBack()) {// 无法点击上一步
				// 如果是进入子页面的广播后，需要将startActivity 上级标题设为【广场】
				if (!url.equals(adUrl)) {
					jsApi.IZXAPP_SetTitle(getString(R.string.str_square));
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 1 returns like state for a photo. It is pushed to the page only with a non-empty
		// pid and a like count above 0. Request 2 just reloads the page.
		if (requestCode == 1 && data != null) {

			int like = data.getExtras().getInt("show_photo_like", 0);
			int likeCount = data.getExtras().getInt("show_photo_like_count", 0);
			String strPid = data.getExtras().getString("show_photo_pid");
			// 根据pid来判断同样的图（pid相同）
			if (!CommonUtils.isEmpty(strPid) && likeCount > 0) {
				webView.loadUrl("javascript:IZXJS_SetLikeStatus(" + like + " , " + likeCount + " , '" + strPid + "')");
			}
		} else if (requestCode == 2) {// 视频
			webView.reload();
		} else {
			switch (requestCode) {
			case cameraRequestCode:
				if (resultCode == RESULT_OK) {
					// When the field is null, it is rebuilt with the same cache path that
					// openCamera used.
					if (cameraFile == null) {
						cameraFile = new File(ServiceLocator.getInstance(mContext).getFileStore().getCacheDirPath(), "temp");
					}
					openClipPhoto(cameraFile.getAbsolutePath());
				}
				break;
			case albumRequestCode:
				if (resultCode == RESULT_OK && data != null) {
					try {
						// The picked image's reported size is checked against available memory
						// before it is copied; if too large, a toast is shown and the flow stops.
						InputStream sizeStream = mContext.getContentResolver().openInputStream(data.getData());
						int size;
						try {
							size = sizeStream.available();
						} finally {
							sizeStream.close();
						}
						if (size > CommonUtils.getAvailableMemory()) {
							CommonUtils.showToast(mContext, getString(R.string.str_memory_not_enough));
							return;
						}
						// The picked image is copied to a file so the crop screen gets a path.
						File fileTemp = photoFileHelper.saveUriToFile(data.getData());
						if (fileTemp != null) {
							openClipPhoto(fileTemp.getAbsolutePath());
						}
					} catch (FileNotFoundException e) {
						CommonUtils.showToast(mContext, getString(R.string.str_upload_photo_fail));
					} catch (IOException e) {
						CommonUtils.showToast(mContext, getString(R.string.str_upload_photo_fail));
					}
				}
				break;
			case cropRequestCode:
				// A result code of 500 from the crop screen is shown as the photo-too-small error.
				if (resultCode == 500) {
					CommonUtils.showToast(mContext, getString(R.string.str_photo_small_error));
				} else {
					if (resultCode == RESULT_OK && data != null) {
						// "path" is kept for the avatar step, while "avatarPath" is uploaded now
						// as the photo.
						photoPath = data.getStringExtra("path");
						String avatarPath = data.getStringExtra("avatarPath");
						uploadUserPhoto(avatarPath);
					}
				}
				break;

			default:
				break;
			}
		}
	}

	public Handler messageHandler = new Handler() {
		//子线程回调UI界面时候用handler,里面就有msg传递数据
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 1:
				// 清除缓存成功
				dismissMyDialog(-1);
				CommonUtils.showToast(mContext, getString(R.string.str_clear_cache_successful));
				break;
			case 2:
				// 暂无更新
				CommonUtils.showToast(mContext, getString(R.string.str_the_latest_version));
				break;
			case 3:
				HashMap<String, String> map = (HashMap<String, String>) msg.obj;
				// 0 from Album 1 from Camera
				int keyId = Integer.valueOf(map.get("keyid"));
				if (!StorageUtils.isExternalStorageAvailable()) {
					CommonUtils.showToast(mContext, getString(R.string.str_no_sd_card));
					return;
				}
				if (keyId == 1) {
					if (StorageUtils.getAvailableSpace() < 1) {
						CommonUtils.showToast(mContext, getString(R.string.str_have_not_enough_memory));
						return;
					}
					openCamera();
				} else if (keyId == 0) {
					openAlbum();
				}

				break;
			
			case 4:
				dismissMyDialog(-1);
				CommonUtils.showToast(mContext, msg.obj.toString());
				webView.reload();
				break;
			
			case 5:
				requestUpdateInfo();
				break;
			case 6:
				showLoginPrompt();
				break;

			}
		}
	};

	private void requestUpdateInfo() {
		// Sends "mod=ad&func=getUpdateClientInfo&form=" followed by a JSON object of channel id
		// and version name. If the JSON step fails, the form is empty but the request is still
		// sent. The reply is matched by updateRequestId.
		showDialog(6);
		StringBuilder param = new StringBuilder();
		param.append("mod=ad&func=getUpdateClientInfo");
		param.append("&form=");

		JSONObject form = new JSONObject();
		try {
			form.put("channelid", HttpConnection.getMetaData(mContext, "UMENG_CHANNEL"));
			form.put("version", CommonUtils.getVersionName(mContext));
			param.append(form.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
		updateRequestId = httpService.sendRequestWithParams(Square.this, new String[] { "cmiajax/?", param.toString() }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	/**
	 * 调用相机
	 */
	public void openCamera() {

		// Each capture overwrites the same "temp" file in the cache directory; onActivityResult
		// reads it back by this path.
		cameraFile = new File(ServiceLocator.getInstance(mContext).getFileStore().getCacheDirPath(), "temp"

		);
		Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		startActivityForResult(intentFromCapture, cameraRequestCode);
	}

	/**
	 * 调用系统相册
	 */
	public void openAlbum() {
		// The result arrives as albumRequestCode in onActivityResult.
		Intent intentFromGallery = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intentFromGallery.setType("image/*"); // 设置文件类型
		startActivityForResult(intentFromGallery, albumRequestCode);
	}

	/**
	 * 用户照片上传
	 */
	public void uploadUserPhoto(String pathName) {
		// Null or empty paths are ignored. The loading dialog appears only once the file opens,
		// and the what=4 message closes it after the reply.
		if (pathName != null && !pathName.equals("")) {
			StringBuilder sBuilder = new StringBuilder("mod=photo&func=upload_user_photo");
			try {
				InputStream inputStream = new FileInputStream(pathName);
				showDialog(6);
				String formName = "upload";
				photoRequestId = httpService.sendUploadRequest(Square.this, new String[] { "cmiajax/?", sBuilder.toString() }, formName, inputStream, "REQUEST_TYPE_DATA",
						"SERVER_TYPE_NORMAL");
			} catch (FileNotFoundException e) {
				CommonUtils.showToast(mContext, getString(R.string.str_upload_photo_fail));
				e.printStackTrace();
			}
		}
	}

	/**
	 * 上传头像,需要pid
	 */
	public void uploadUserAvatar(String pathName, String pid) {
		try {
			// Called only after the photo upload succeeds, with its pid. No dialog is opened here
			// because the photo upload's dialog is still showing.
			if (pathName != null && !pathName.equals("")) {
				InputStream inputStream = new FileInputStream(pathName);
				String formName = "upload";
				avatarRequestId = httpService.sendUploadRequest(Square.this, new String[] { "cmiajax/?", "mod=photo&func=upload_user_avatar&pid=" + pid }, formName, inputStream,
						"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			}
		} catch (FileNotFoundException e) {
			CommonUtils.showToast(mContext, getString(R.string.str_upload_avatar_fialed));
			e.printStackTrace();
		}
	}

	@Override
	public void onReponse(Object id, InputStream isData) throws IOException {

		// The whole body is read before routing, and the request is cancelled first. For the
		// update reply, retcode 1 with a newer "ver" shows the update dialog. Retcode 1 with an
		// equal or older version shows nothing, and any other retcode posts message 2.
		final String str = new String(CommonUtils.readBytes(isData));
		httpService.cancelRequest(id);
		if (id.equals(updateRequestId)) {
			dismissMyDialog(-1);
			try {
				Logger.warn("dev-test", "setting--upgrade--str:" + str);
				JSONObject result = new JSONObject(str);
				int retcode = result.optInt("retcode");

				int curVerCode = CommonUtils.getVersionCode(mContext);

				if (retcode == 1) {
					JSONObject data = result.optJSONObject("data");

					if (data.has("ver_name") && data.has("ver")) {
						int getVerCode = data.getInt("ver");
						if (getVerCode > curVerCode) {

							String upContent = getString(R.string.str_update_new_version);
							// Falls back to the generic new-version text when "update_content" is
							// missing or empty.
							if (data.has("update_content") && !CommonUtils.isEmpty(data.getString("update_content"))) {
								upContent = data.getString("update_content");
							}
							String downUrl = data.getString("dl_address");

							showUpdateDialog(upContent, downUrl);
						}
					}
				} else {
					messageHandler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
			}
		} else if (photoRequestId == id) {// 上传图片
			Logger.verbose("dev-test", "uploadPhotoId===" + str);
			Message msgPhoto = new Message();
			msgPhoto.what = 4;
			try {
				JSONObject jsonObject = new JSONObject(str);
				// Success needs retcode "1" and the expected retmean. Its "data" is the pid for
				// the avatar upload. Codes -5 and -12 and every other failure post what=4 with a
				// matching message.
				if (jsonObject.optString("retcode").equals("1") && "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {

					String pid = jsonObject.optString("data");
					uploadUserAvatar(photoPath, pid);
				} else if (jsonObject.optString("retcode").equals("-5")) {// 照片尺寸过小
					msgPhoto.obj = getString(R.string.str_upload_avatar_fialed_photo_small);
					messageHandler.sendMessage(msgPhoto);
				} else if (jsonObject.optString("retcode").equals("-12")) {// 上传数量超过30限制
					msgPhoto.obj = getString(R.string.str_upload_more_than_30_error);
					messageHandler.sendMessage(msgPhoto);
				} else {
					msgPhoto.obj = getString(R.string.str_upload_avatar_fialed);
					messageHandler.sendMessage(msgPhoto);
				}
			} catch (JSONException e) {
				msgPhoto.obj = getString(R.string.str_upload_avatar_fialed);
				messageHandler.sendMessage(msgPhoto);
				e.printStackTrace();
			}

		} else if (avatarRequestId == id) {// 上传头像 uploadAvatarId
			Logger.verbose("dev-test", "uploadAvatarId===" + str);
			Message msgAva = new Message();
			msgAva.what = 4;
			try {
				JSONObject jsonObject = new JSONObject(str);
				// On success the profile's avatarAudit is set to 0 and saved.
				if (jsonObject.optString("retcode").equals("1") && "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {
					msgAva.obj = getString(R.string.str_upload_avatar_successful);
					messageHandler.sendMessage(msgAva);
					userManager.getProfile().avatarAudit = 0;
					userManager.updateProfile(userManager.getProfile());
				} else if (jsonObject.optString("retcode").equals("-5")) {// 照片尺寸过小
					msgAva.obj = getString(R.string.str_upload_avatar_fialed_photo_small);
					messageHandler.sendMessage(msgAva);
				} else {
					msgAva.obj = getString(R.string.str_upload_avatar_fialed);
					messageHandler.sendMessage(msgAva);
				}
			} catch (JSONException e) {
				msgAva.obj = getString(R.string.str_upload_avatar_fialed);
				messageHandler.sendMessage(msgAva);
				e.printStackTrace();
			}

		}
	}

	public void showUpdateDialog(final String upContent, final String downUrl) {
		// Posted to the UI thread because onReponse may run elsewhere. The dialog's handler reacts
		// only to what 1, which starts UpdateService with the download address.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Logger.warn("dev-test", "setting---更新提示");

				Handler handler = new Handler() {

					@Override
					public void dispatchMessage(Message msg) {
						switch (msg.what) {
						// 立即更新
						case 1:
							String url = downUrl; // 下载远程服务器的apk文件
							Intent request = new Intent(mContext, UpdateService.class);
							request.putExtra("url", url);
							startService(request);

							break;
						}
					}
				};

				String title = getString(R.string.stt_notice_update);
				CommonUtils.showConfirmDialog(mContext, title, upContent, 2, handler);

			}
		});
	}

	private void showLoginPrompt() {
		// On success, the refresh broadcast with "reloadUrl" makes the receiver rebuild homeUrl
		// with the new session values. On failure, a prompt is shown whose handler takes no action
		// for any choice.
		boolean isReloginSuccess = httpService.reLogin();
		if (isReloginSuccess) {
			// 如果登陆成功了，则重新加载url
			Intent intent = new Intent();
			intent.setAction("com.activity.square.refresh");
			intent.putExtra("reloadUrl", true);
			sendBroadcast(intent);
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					CommonUtils.showConfirmDialog(mContext, "请重新登陆后再次尝试", 1, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case 0:

								break;
							}
						};
					});
				}
			});
		}
	}

	/**
	 * 打开裁剪界面
	 */
	public void openClipPhoto(String path) {
		// Asks for a square avatar crop between 280 and 1024 pixels per side; the result returns
		// as cropRequestCode.
		Intent intent = new Intent(mContext, ClipPhoto.class);
		intent.putExtra("path", path);
		intent.putExtra("minWidth", 280);
		intent.putExtra("minHeight", 280);
		intent.putExtra("maxWidth", 1024);
		intent.putExtra("maxHeight", 1024);
		intent.putExtra("isSquare", true);
		intent.putExtra("isAvatar", true);
		startActivityForResult(intent, cropRequestCode);
	}
}
