/*
 * Shows a pull-to-refresh feed of user posts fetched page by page from the server, with an
 * optional ad above the list. From the feed the user can post photos, view photos, open profiles,
 * start a chat or go through certification. Each request stores the id returned by
 * sendRequestWithParams in a field. onReponse matches the reply's id against those fields, picks a
 * message code and posts the body to uiHandler. uiHandler parses the JSON on the UI thread and
 * updates newsList, page and the list view. newsList is the same list object the adapter reads, so
 * every change to it is followed by notifyDataSetChanged.
 */
package com.galtaza.activity.news;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.galtaza.R;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.center.CertificationActivity;
import com.galtaza.activity.center.CertificationFaster;
import com.galtaza.activity.center.CertificationPhoto;
import com.galtaza.activity.commen.ShowPhotoActivity;
import com.galtaza.activity.commen.WebPageView;
import com.galtaza.activity.homepage.HomeMain;
import com.galtaza.activity.homepage.PhotoDataTitle;
import com.galtaza.activity.imagescan.ImageScanActivity;
import com.galtaza.activity.message.ChatMain;
import com.galtaza.activity.register.PhotoPicker;
import com.galtaza.activity.settings.SettingAbout;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.chat.ChatManager;
import com.galtaza.service.event.EventListener;
import com.galtaza.service.file.StorageUtils;
import com.galtaza.service.file.VolleyImageLoader;
import com.galtaza.service.callback.HttpConnection;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.DateUtils;
import com.galtaza.util.ImageUtils;
import com.galtaza.util.UserConfig;
import com.galtaza.widget.FaceConversionUtil;
import com.galtaza.widget.TopCropImageView;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase.Mode;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.galtaza.widget.pulltorefresh.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息动态
 */
@SuppressLint("HandlerLeak")
public class NewsMain extends BaseActivity implements OnClickListener, EventListener, ResponseCallback {

	/**
	 * Message codes that onReponse and onEvent post and uiHandler switches on. All of them (0 and
	 * 5 to 12) must stay distinct, because one switch handles them all.
	 */
	protected static final int MSG_FEED_LIST = 0;
	protected static final int MSG_SUBMIT_RESULT = 5;
	protected static final int MSG_SUBMIT_RESULT_2 = 6;
	protected static final int MSG_LIKE_RESULT = 7;
	protected static final int MSG_DELETE_RESULT = 8;
	/**
	 * Request code for ShowPhotoActivity. onActivityResult handles this code apart from the others
	 * and acts on it only when the result is RESULT_PHOTO_ZAN_CHANGED.
	 */
	protected static final int REQUEST_SHOW_PHOTO = 2;
	/**
	 * Result code expected from ImageScanActivity (started with request code 1) when the user
	 * picked images. Only then is show_image_result_data read.
	 */
	public static final int RESULT_IMAGE_SCAN_OK = 100;
	/**
	 * Result from ShowPhotoActivity meaning the like state changed. The extras news_feedid,
	 * news_zan and news_zan_count carry the new state back to the matching list item.
	 */
	protected static final int RESULT_PHOTO_ZAN_CHANGED = 200;
	
	/**
	 * Static, so the value outlives a single activity instance. In the new-feed check, a false
	 * value together with a count of zero or less ends the pull-down with a toast instead of
	 * reloading. Every successful feed-list reply resets it to false.
	 */
	protected static boolean sNewsEndReached = false;
	/**
	 * Sentinel -1. It marks likedPosition as unset and is passed to setGlobalCount,
	 * dismissMyDialog and updateContact where no index applies.
	 */
	protected static final int NO_INDEX = -1;

	/**
	 * Preference key holding the date the ad was last clicked or closed. While it equals today's
	 * date, loadAd sends no ad request.
	 */
	private static final String AD_CLICK_TIME_KEY = "config_newsmain_ad_click_tm";
	private static final int MSG_NEW_FEED_COUNT = 9;
	private static final int MSG_CONNECTION_ERROR = 10;
	private static final int MSG_AD_INFO = 11;
	private static final int MSG_CERTIFICATION_STATUS = 12;
	/**
	 * Request code for NewsMainGuide, which getView starts for the first row while the guide flag
	 * is unset. When it returns, the ad is loaded and the list redrawn.
	 */
	private static final int REQUEST_CREATE_NEWS_GUIDE = 13;
	private PullToRefreshListView newsListView;
	private ListView listView;
	private ArrayList<NewsListDataCell> newsList;
	private NewsListAdapter adapter;
	/**
	 * One-based number of the next page to request. It is reset to 1 by the first load and by a
	 * reload after the new-feed check, and advanced after a reply that leaves the list non-empty.
	 */
	private int page = 1;
	/**
	 * Sent as pagesize in every feed-list form.
	 */
	private final int pageSize = 20;
	private final PhotoPicker photoPicker = new PhotoPicker();
	/**
	 * Each request-id field holds the id from the latest send of its kind. onReponse compares the
	 * reply's id with these fields to choose how to handle it.
	 */
	private Object feedListRequestId;
	private Object commentRequestId;
	private Object reportRequestId;
	private Object likeRequestId;
	private Object deleteRequestId;
	/**
	 * Row index captured when the user confirms a delete. MSG_DELETE_RESULT removes this index on
	 * success, so it must still point at the same item when the reply arrives.
	 */
	private int deletePosition;
	private Object newFeedRequestId;
	private Button emptySearchButton;
	// ad
	private Object adRequestId;
	private FrameLayout adContainer;
	private ImageView adImageView;
	private ImageButton adCloseButton;
	private String adImageUrl;
	private String adUrl;
	/**
	 * Read from the ad info. 1 opens the about screen, 2 opens adUrl in-app or broadcasts it, 3
	 * opens it in an external viewer. Any other value only hides the ad on click.
	 */
	private int adType;
	/**
	 * Filled in loadAd. Later reused by isInAppAd when a type-2 ad is clicked and appended to
	 * adUrl in one case of MSG_AD_INFO.
	 */
	private String channelId;
	private int versionCode;
	private View adView;
	/**
	 * Makes onResume start the initial load once per instance, even if the list is later emptied.
	 */
	private boolean firstLoad = true;
	
	// header
	private Button leftHeaderButton;
	private ImageButton rightHeaderButton;
	// 空引导页
	private View emptyView;
	private View networkErrorView;
	private Button networkRetryButton;
	
	private Object certificationRequestId;
	/**
	 * Target of the chat the user tried to open before certifying. Saved before checkCertification
	 * so the certification screens receive it as extras.
	 */
	private String chatUid;
	private String chatNickName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_news_main);
		photoPicker.setActivity(this);
		
		mContext = this;
		
		// init empty view
		emptyView = LayoutInflater.from(mContext).inflate(R.layout.empty_news_layout, null);
		emptySearchButton = (Button) emptyView.findViewById(R.id.empty_news_view_btn_search);
		// network error view
		networkErrorView = LayoutInflater.from(mContext).inflate(R.layout.network_error_news_layout, null);
		networkRetryButton = (Button) networkErrorView.findViewById(R.id.network_error_btn_refresh);
		// init ad
		adView = LayoutInflater.from(mContext).inflate(R.layout.ad_tpl, null);
		adImageView = (ImageView) adView.findViewById(R.id.adImg);
		adContainer = (FrameLayout) adView.findViewById(R.id.adBox);
		adCloseButton = (ImageButton) adView.findViewById(R.id.adBtnDel);
		
		// 初始化header
		leftHeaderButton = (Button) findViewById(R.id.header_btn_left);
		rightHeaderButton = (ImageButton) findViewById(R.id.header_right_imgbtn);
		
		leftHeaderButton.setText(R.string.home_main_btn_news);
		Drawable back_icn = getResources().getDrawable(R.drawable.icn_back);
		
		leftHeaderButton.setBackgroundResource(R.drawable.button_right_header_selector);
		leftHeaderButton.setCompoundDrawablesWithIntrinsicBounds(back_icn, null, null, null);
		
		rightHeaderButton.setVisibility(View.VISIBLE);
		rightHeaderButton.setImageResource(R.drawable.btn_xiedongtai);
		rightHeaderButton.setBackgroundResource(R.drawable.button_right_header_selector);
		
		leftHeaderButton.setOnClickListener(this);
		rightHeaderButton.setOnClickListener(this);
		
		emptySearchButton.setOnClickListener(this);
		networkRetryButton.setOnClickListener(this);
		
		// A long press on the write button skips the picker and opens CreateNews directly.
		// Returning false leaves the press unconsumed, so the platform also delivers a click on
		// release, which reaches onClick.
		rightHeaderButton.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {

				Intent cnIntent = new Intent(mContext, CreateNews.class);
				cnIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(cnIntent);
				setActivityInAnimation();
				
				return false;
			}
		});
		
		
		// 初始化新鲜事列表
		newsListView = (PullToRefreshListView) findViewById(R.id.news_main_list);
		// In both mode, pulling down only asks how many posts are new (refreshNewFeed), while
		// pulling up fetches the next page with the copy flag set.
		newsListView.setMode(Mode.BOTH);
		newsListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshNewFeed();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadFeedList(true);
			}
		});
		listView = newsListView.getRefreshableView();
		// Header is added before setAdapter, which older platform versions require for header
		// views.
		listView.addHeaderView(adView);
		newsList = new ArrayList<NewsListDataCell>();
		adapter = new NewsListAdapter(newsList);
		listView.setAdapter(adapter);
		
		// ad guide
		if (UserConfig.getUserBoolean(mContext, "guide_news_main") 	// 已经完成引导流程
				&& android.os.Build.VERSION.SDK_INT > 10) { 					// API版本
			// The ad is requested here only when the guide is finished and API level is above 10.
			// Otherwise it is requested when NewsMainGuide returns with REQUEST_CREATE_NEWS_GUIDE.
			loadAd();
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The first resume with an empty list shows progress dialog 6, shows the refresh indicator
		// and loads page 1 without the copy flag. The reply handler later dismisses both.
		if (firstLoad && newsList.size() <= 0) {
			firstLoad = false;
			showDialog(6);
			newsListView.setRefreshing();
			page = 1;
			loadFeedList(false);
			newsListView.setMode(Mode.BOTH);
		}
		// Removes every post by the user in the profile's shieldUid. The i-- after each removal
		// re-checks the index the next element shifted into. For [A,S,S,B], removing index 1 moves
		// the second S to index 1, and the loop checks it again instead of skipping it.
		if(newsList.size() > 0 && !CommonUtils.isEmpty(userManager.getProfile().shieldUid)){
			for(int i =0;i<newsList.size();i++){
				if(userManager.getProfile().shieldUid.equals(newsList.get(i).uid)){
					newsList.remove(i);
					i--;
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 加载新鲜事列表
	 */
	private synchronized void loadFeedList(boolean PullUp) {
		// Broadcasts getMsgCount before every page request, so each page load also triggers a
		// message-count refresh elsewhere.
		CommonUtils.sendActionBroadcast(mContext, "com.galtaza.activity.mainBox",
				"getMsgCount");

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("mod=snsfeed&func=get_feed_list");
			sb.append("&form=");
			JSONObject form = new JSONObject();
			// The form is JSON appended after form=. For example, a pull-up at page 3 sends page
			// 3, pagesize 20 and copy "1", while first loads, retries and reloads send no copy
			// key.
			form.put("page", page);
			form.put("pagesize", pageSize);
			
			if (PullUp) {
				form.put("copy", "1");
			}
			sb.append(form.toString());

			// The returned id must be stored before onReponse compares against it. Both methods
			// are synchronized on this activity for that reason.
			feedListRequestId = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?", sb.toString() }, null,
					"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检查有多少条新的动态
	 */
	private synchronized void refreshNewFeed() {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("mod=snsfeed&func=new_feed");
			
			// Asks only for the number of new posts. MSG_NEW_FEED_COUNT decides from that count
			// whether to clear the list and reload page 1.
			newFeedRequestId = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?", sb.toString() }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * 加载广告
	 */
	private synchronized void loadAd() {
		// 判断上次点击时间是否是今天
		if (!UserConfig.getUserString(mContext, AD_CLICK_TIME_KEY).equals(DateUtils.getCurrentDate())) {
			
			// This block runs only when the stored click date differs from today's. After a click
			// or close today, no listeners are attached and nothing is requested, so the ad cannot
			// appear again until the date changes.
			adImageView.setOnClickListener(this);
			adCloseButton.setOnClickListener(this);
			
			// get channel & version
			channelId = HttpConnection.getMetaData(getApplicationContext(), "UMENG_CHANNEL");
			
			// Channel and version feed isInAppAd here and again in onClick, so both calls see the
			// same values for one ad.
			versionCode = CommonUtils.getVersionCode(mContext);
			
			// request
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("mod=ad&func=getADInfo&form=");
				JSONObject form = new JSONObject();
				
				// The same isInAppAd check decides the ad position sent here ("5" or "2") and, on
				// click, whether a type-2 ad is broadcast or opened in WebPageView.
				if (CommonUtils.isInAppAd(userManager.getProfile().squareSwitch,versionCode,channelId)) {
					form.put("position", "5");
					
				} else {
					form.put("position", "2");
				}
				
				sb.append(form.toString());
				
				adRequestId = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?", sb.toString() }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The senders and this method are synchronized, so a quick reply waits until its sender has
	 * recorded the id (else it was taken for the feed list and lost).
	 */
	@Override
	public synchronized void onReponse(final Object id, final InputStream data) throws IOException {

		// The whole body is read into memory and decoded with the platform default charset,
		// because String(byte[]) uses it.
		String str = new String(CommonUtils.readBytes(data));

		// The request is cancelled once its body has been read, before routing.
		httpService.cancelRequest(id);

		final Message message = uiHandler.obtainMessage();
		// The first six ids are matched by reference (==), the ad and certification ids by equals.
		// Each branch depends on the field still holding the id from its own latest send.
		if (commentRequestId == id) {
			message.what = MSG_SUBMIT_RESULT;
		} else if (reportRequestId == id) {
			message.what = MSG_SUBMIT_RESULT_2;
		} else if (likeRequestId == id) {
			message.what = MSG_LIKE_RESULT;
		} else if (deleteRequestId == id) {
			message.what = MSG_DELETE_RESULT;
		} else if (feedListRequestId == id) {
			message.what = MSG_FEED_LIST;
		} else if(newFeedRequestId == id){
			message.what = MSG_NEW_FEED_COUNT;
		} else if (id.equals(adRequestId)) {
			message.what = MSG_AD_INFO;
		} else if (id.equals(certificationRequestId)) { 
			message.what = MSG_CERTIFICATION_STATUS;
		}
		message.obj = str;
		// Every path posts a message whose obj is the body string. uiHandler relies on obj being
		// non-null because it calls toString on it.
		uiHandler.sendMessage(message);
	}

	/**
	 * Required by ResponseCallback; does nothing in this activity.
	 */
	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {
	}

	/**
	 * Dispatches by view id across the header buttons, the empty and error view buttons, and the
	 * ad image and close button.
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.header_btn_left:
			finish(true);
			break;
		case R.id.header_right_imgbtn:
			showPhotoPicker();
			break;
		case R.id.empty_news_view_btn_search:
			Intent search_intent = new Intent(mContext, MainBox.class);
			search_intent.putExtra("tabName", "search");
			startActivity(search_intent);
			setActivityInAnimation();
			break;
		case R.id.network_error_btn_refresh: // 重新请求数据
			// Retry reuses the current page value without the copy flag. The error view is only
			// installed while page is 1, so a retry from it reloads page 1.
			showDialog(6);
			loadFeedList(false);
			break;
			
		// ad
		case R.id.adImg:
			
			// Clicking the ad hides it and stores today's date only if it was visible, then
			// navigates by adType in either case.
			if(adContainer.getVisibility() == View.VISIBLE){
				adContainer.setVisibility(View.GONE);
				//在向sharepreference中添加点击的时间
				String currDate = DateUtils.getCurrentDate();
				UserConfig.putUserString(mContext, AD_CLICK_TIME_KEY,currDate);
			}
			
			
			switch (adType) {
				case 1: {
					// 关于IZX
					Intent adIntent = new Intent(mContext,SettingAbout.class);
					startActivity(adIntent);
					setActivityInAnimation();
					break;
				}
	
				case 2: {
					
					if (CommonUtils.isInAppAd(userManager.getProfile().squareSwitch,versionCode,channelId)) {
						
						// In-app type-2 ads are sent as a broadcast carrying the url, and this
						// activity finishes. WebPageView is used only when isInAppAd is false.
						Intent intent = new Intent();
						intent.setAction("com.activity.square.square.load.ad");
						intent.putExtra("url", adUrl);
						sendBroadcast(intent);
						finish();
						
					} else {
					
						Intent adWebIntent = new Intent(mContext,WebPageView.class);
						adWebIntent.putExtra("url", adUrl);
						startActivity(adWebIntent);
						setActivityInAnimation();
					}
					
					break;
				}
	
				case 3: {
					//广告跳转浏览器
					Intent intent = new Intent();
					// Type 3 hands adUrl to whatever activity handles ACTION_VIEW for that URI.
					intent.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(adUrl);
					intent.setData(content_url);
					startActivity(intent);
					setActivityInAnimation();
					break;
				}
			}
			break;
		case R.id.adBtnDel:
			
			// The close button hides the ad and stores today's date, as a click does, but
			// navigates nowhere.
			if(adContainer.getVisibility() == View.VISIBLE){
				adContainer.setVisibility(View.GONE);
				//在向sharepreference中添加点击的时间
				String currDate = DateUtils.getCurrentDate();
				UserConfig.putUserString(mContext, AD_CLICK_TIME_KEY,currDate);
			}
		default:
			break;
		}
	}

	/**
	 * 显示选择照片
	 * */
	public void showPhotoPicker() {
		// Index 0 of this array is the album option and index 1 the camera option. The dialog
		// reports the chosen index as the string in the keyid entry of a map.
		String[] arrayClick = { getString(R.string.str_select_photo), getString(R.string.str_take_picture) };
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				// if sdcard is not mounted, exit
				if (!StorageUtils.isExternalStorageAvailable()) {
					CommonUtils.showToast(mContext, getString(R.string.str_no_sd_card));
					return;
				}

				@SuppressWarnings("unchecked")
				HashMap<String, String> data = (HashMap<String, String>) msg.obj;
				int keyId = Integer.valueOf(data.get("keyid"));

				switch (msg.what) {
				case 1:
					if (keyId == 1) {// 拍照
						// The camera needs getAvailableSpace() of at least 1, in whatever unit
						// StorageUtils uses. The shot is saved as temp_0 and returns through
						// onActivityResult to photoPicker.
						if (StorageUtils.getAvailableSpace() < 1) {
							CommonUtils.showToast(mContext, getString(R.string.str_have_not_enough_memory));
							return;
						}
						photoPicker.setSaveName("temp_0");
						photoPicker.startCamera();
					} else if (keyId == 0) {// 从相册选择
						Intent intent = new Intent(mContext, ImageScanActivity.class);
						// The album picker allows up to 4 images. It uses request code 1, which
						// onActivityResult reads together with RESULT_IMAGE_SCAN_OK.
						intent.putExtra("image_scan_select_length", 4);
						startActivityForResult(intent, 1);
						setActivityInAnimation();
					}

					break;
				}
			}
		};
		CommonUtils.showListDialog(mContext, getString(R.string.str_select_photo_title), arrayClick, handler, 1, null,
				true);
	}

	/**
	 * 处理upload文件
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// Set before any branch, for every request code.
		AgentApplication.foreground = true;
		
		// The guide's return loads the ad. Every request code other than REQUEST_SHOW_PHOTO ends
		// in starting CreateNews, with or without photos. REQUEST_SHOW_PHOTO only updates like
		// state.
		if (requestCode == REQUEST_CREATE_NEWS_GUIDE) {
			if (android.os.Build.VERSION.SDK_INT > 10) {
				loadAd();
			}
			adapter.notifyDataSetChanged();
		} else if (requestCode != REQUEST_SHOW_PHOTO) {
			Intent cnIntent = new Intent(mContext, CreateNews.class);
			
			Bitmap bitmap = null;
			String photo_path = "";

			switch (requestCode) {
				case 123:
				case 456:
				
					// Codes 123 and 456 are passed to photoPicker. A null file, for example after
					// cancelling, still reaches startActivity below, so CreateNews opens with no
					// photo.
					File file = photoPicker.handleActivityResult(requestCode, resultCode,intent);
					if (file != null) {
						// Size is in kilobytes. Below 10 or above 5120 (5 MB) a toast is shown and
						// the method returns before CreateNews starts. For example, 3,000,000
						// bytes is about 2929.7 KB and is accepted.
						float file_size = file.length()/1024.0f;
						if (file_size < 10) {
							CommonUtils.showToast(mContext, getString(R.string.str_photo_small_error));
							return;
						}
						if (file_size > 5 * 1024) {
							CommonUtils.showToast(mContext, getString(R.string.str_photo_larger));
							return;
						}
						
						String path = file.getAbsolutePath();
						
						try {
							BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
	
							// The sample size from ImageUtils shrinks the decode toward the screen
							// size. The bitmap is then turned by its EXIF angle and re-saved under
							// the current millisecond time as its name.
							bitmapFactoryOptions.inSampleSize = ImageUtils
									.calculateInSampleSize(
											file,
											CommonUtils.getScreenWidth(mContext),
											CommonUtils.getScreenHeight(mContext));
	
							bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
									bitmapFactoryOptions);
	
							int degree = PhotoPicker.readExifRotation(file.getAbsolutePath()); // 旋转的图片，获取旋转角度
							if (degree != 0) {
								bitmap = PhotoPicker.rotateBitmap(bitmap, degree);
							}
	
							String imgName = String.valueOf(System.currentTimeMillis());
							fileStore.saveBitmap(bitmap, imgName);
							photo_path = fileStore.getFilePath(imgName);
	
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// If decoding or saving failed, photo_path stays empty and the original
						// file's path is passed instead.
						if (!CommonUtils.isEmpty(photo_path)) {
							ArrayList<String> pathList = new ArrayList<String>();
							pathList.add(photo_path);
							cnIntent.putStringArrayListExtra("create_news_photo_data", pathList);
						} else {
							if (path != null) {
								ArrayList<String> pathList = new ArrayList<String>();
								pathList.add(path);
								cnIntent.putStringArrayListExtra("create_news_photo_data", pathList);
							}
						}
					}

					break;
				case 1:
					// Album paths are forwarded only for RESULT_IMAGE_SCAN_OK and a non-empty
					// list. Otherwise CreateNews still starts without photos.
					if (resultCode == RESULT_IMAGE_SCAN_OK) {
						ArrayList<String> pathList = new ArrayList<String>();
						pathList = intent.getStringArrayListExtra("show_image_result_data");
						if (pathList.size() > 0) {
							cnIntent.putStringArrayListExtra("create_news_photo_data", pathList);
						}
					}
					break;
				default:
					break;
			}
			startActivity(cnIntent);
			setActivityInAnimation();
		} else if (resultCode == RESULT_PHOTO_ZAN_CHANGED) {
			// Copies the new like flag and count onto the first item whose feedId matches. With no
			// match the list is unchanged but still redrawn.
			String feedid = intent.getExtras().getString("news_feedid");
			int zan = intent.getExtras().getInt("news_zan");
			int zan_count = intent.getExtras().getInt("news_zan_count");

			for (int i = 0; i < newsList.size(); i++) {
				if (newsList.get(i).feedId.equals(feedid)) {
					newsList.get(i).isLike = zan;
					newsList.get(i).likeCount = zan_count;
					break;
				}
			}
			
			adapter.notifyDataSetChanged();
		}
		// The superclass handler runs after this activity's own handling for every request code.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onEvent(Object object, String event) {
		if ("com.galtaza.http.ConnectionError".equals(event)) {

			Message message = new Message();
			message.what = MSG_CONNECTION_ERROR;
			message.obj = "";
			uiHandler.sendMessage(message);
		}
	}

	/**
	 * 获取认证状态
	 */
	private synchronized void checkCertification() {
		// Dialog 6 stays up until MSG_CERTIFICATION_STATUS dismisses it, including after a JSON
		// error.
		showDialog(6);
		StringBuilder sb = new StringBuilder();
		sb.append("mod=authenticate&func=getSMZAuth");

		certificationRequestId = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?", sb.toString() }, null,
					"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}
	
	/**
	 * The Handler is created during construction on the main thread, so handleMessage already runs
	 * there. runOnUiThread then runs the Runnable at once, while msg is still valid.
	 */
	private final Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			NewsMain.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					String str = msg.obj.toString();
					switch (msg.what) {
					// Only retcode 1 changes the list. Any other retcode or a parse failure falls
					// through to the refresh-complete and dismiss calls at the end of this case.
					case MSG_FEED_LIST: {
						try {
							JSONObject result = new JSONObject(str);
							int retcode = result.optInt("retcode");
							if (retcode == 1) {
								sNewsEndReached = false;
								JSONArray data = result.optJSONArray("data");
								if (data != null && data.length() > 0) {
									// A page-1 reply with data replaces the list and resets the
									// global count before appending. Later pages append to what is
									// already shown.
									if (page == 1) {
										newsList.clear();
										setGlobalCount(NO_INDEX, 0);
										newsListView.onRefreshComplete(Mode.BOTH);
									}
	
									ChatManager ccr = ServiceLocator.getInstance(mContext).getChatManager();
	
									for (int i = 0; i < data.length(); i++) {
										JSONObject cellData = data.optJSONObject(i);
										NewsListDataCell dc = new NewsListDataCell();
	
										dc.gidText = cellData.optString("gid");
										dc.isBlack = cellData.optString("is_black");
										// Blacklisted entries are skipped. Only gid "1" or "4"
										// entries that also carry a feed object are added.
										if ("1".equals(dc.isBlack)) {
											continue;
										}
										if (dc.gidText.equals("1") || dc.gidText.equals("4")) {
	
											dc.uid = cellData.optString("uid");
											dc.sex = cellData.optString("sex");
											dc.nickname = cellData.optString("nick");
											dc.age = cellData.optString("age");
											
											dc.feedPicCount = cellData.optInt("feed_pic_count", 0);
											// 头像
											JSONObject avatarJsonObject = cellData.optJSONObject("avatar");
											if (avatarJsonObject != null) {
												dc.avatarUrl150 = avatarJsonObject.optString("150");
												dc.avatarUrl200 = avatarJsonObject.optString("200");
												dc.avatarUrl280 = avatarJsonObject.optString("280");
												dc.avatarUrl70 = avatarJsonObject.optString("70");
											}
											
											dc.online = cellData.optInt("online");
											dc.gid = cellData.optInt("gid");
											dc.isFocus = cellData.optInt("is_focus");
											dc.location = cellData.optString("location");
	
											JSONObject feed = cellData.optJSONObject("feed");
											if (feed != null) {
												dc.feedTime = feed.optString("time");
	
												dc.feedType = feed.optString("type");
	
												JSONObject feed_data = feed.optJSONObject("data");
												dc.desc = feed_data.optString("desc");
	
												if (dc.desc != null && dc.desc.length() > 0) {
													// HTML is filtered first, and then the escaped
													// line-break markup text is removed from the
													// description.
													dc.desc = CommonUtils.filterHtml(dc.desc).replace("&lt;br/&gt;",
															"");
												}
	
												dc.pids = feed_data.optString("pids");
	
												dc.isLike = feed.optInt("islike");
												dc.likeCount = feed.optInt("like");
												dc.feedId = feed.optString("feedid");
	
												// 判断是否解析生日图标
												dc.birthIcon = feed.optString("birthicon", "");
												dc.birthInfo = feed.optString("birthinfo", "");
												if (dc.birthInfo != null && dc.birthInfo.length() > 0) {
													dc.birthInfo = CommonUtils.filterHtml(dc.birthInfo);
												}
	
												newsList.add(dc);
	
												// Updates only the online state of this uid in
												// ChatManager, passing NO_INDEX for the other
												// fields.
												ccr.updateContact(dc.uid, null, NO_INDEX, dc.online, NO_INDEX);
											}
	
										}
									}
									
									// page advances whenever the list is non-empty after this
									// reply, even if every item on the new page was filtered out.
									// With 20 items shown and page 2 all blacklisted, page becomes
									// 3 and no end toast appears.
									if (newsList.size() > 0) {
										adapter.notifyDataSetChanged();
										page++;
									} else {
										// An empty result on page 1 installs the empty view. On
										// later pages the list is marked ended for pull-from-start
										// and a no-more-data toast is shown.
										if (page == 1) {
											newsListView.setEmptyView(emptyView);
										} else {
											newsListView.isEnd(Mode.PULL_FROM_START);
											CommonUtils.showToast(mContext, getString(R.string.str_no_more_data),
													2);
										}
									}
	
								} else { // 数据为空
	
									if (page == 1) {
										newsListView.setEmptyView(emptyView);
									} else {
										newsListView.isEnd(Mode.PULL_FROM_START);
										CommonUtils.showToast(mContext, getString(R.string.str_no_more_data),
												2);
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if (page == 1) {
								newsListView.setEmptyView(emptyView);
							}
						}
						// Runs after every path of this case, including a parse failure, so the
						// indicator and dialog always close.
						newsListView.onRefreshComplete();
						dismissMyDialog(NO_INDEX);
						break;
					}
					case MSG_NEW_FEED_COUNT: { // 检查数据更新，是否有新的动态数据
						try {
							JSONObject data = new JSONObject(str);
							// getInt throws when retcode is missing, which lands in the catch and
							// just completes the refresh.
							if (data.getInt("retcode") == 1 && "CMI_AJAX_RET_CODE_SUCC".equals(data.optString("retmean"))) {
								
								int size = data.optInt("data");
								// A count of zero or less with the flag false only shows a toast.
								// Otherwise the list is cleared and page 1 reloaded, and that
								// reload's reply ends the refresh. For a count of 3 the toast
								// reads 3 followed by the str_x_news text.
								if(size <= 0 && !sNewsEndReached){
									CommonUtils.showToast(mContext, getString(R.string.str_no_more_news), 2);
									setGlobalCount(NO_INDEX, 0);
									newsListView.onRefreshComplete();
								} else {
									sNewsEndReached = false;
									if(size > 0){
										CommonUtils.showToast(mContext, size+getString(R.string.str_x_news), 2);
									}
									newsList.clear();
									adapter.notifyDataSetChanged();
									page = 1 ;
									newsListView.setMode(Mode.BOTH);
									
									loadFeedList(false);
								}
							} else {
								newsListView.onRefreshComplete();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							newsListView.onRefreshComplete();
						}
						break;
					}
					case MSG_CONNECTION_ERROR:
						// The error view replaces the list only while page is 1. Later pages keep
						// the loaded items and just show the toast.
						if (page == 1) {
							newsListView.setEmptyView(networkErrorView);
						}
						dismissMyDialog(NO_INDEX);
						newsListView.onRefreshComplete();
						newsListView.setMode(Mode.BOTH);
						
						String error_str = getString(R.string.network_error_str);

						CommonUtils.showToast(mContext, error_str);
						
						break;
					case MSG_SUBMIT_RESULT: {

						try {
							JSONObject result = new JSONObject(msg.obj.toString());
							int retcode = result.optInt("retcode");
							// On failure the server's retmean is shown. return leaves run() at
							// once; on success nothing is done.
							if (retcode != 1) {
								CommonUtils.showToast(mContext, result.optString("retmean"));
								return;
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					}
					case MSG_SUBMIT_RESULT_2: {

						try {
							JSONObject result = new JSONObject(msg.obj.toString());
							int retcode = result.optInt("retcode");
							if (retcode != 1) {
								CommonUtils.showToast(mContext, result.optString("retmean"));
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					}
					case MSG_LIKE_RESULT: {
						try {
							JSONObject result = new JSONObject(msg.obj.toString());
							int retcode = result.optInt("retcode");
							// On success the item at likedPosition is marked liked and its count
							// raised by one locally, without reloading. If that index no longer
							// exists, the exception is swallowed.
							if (retcode == 1) {
								if (likedPosition != NO_INDEX) {
									try {
										NewsListDataCell dc = newsList.get(likedPosition);
										dc.isLike = 1;
										dc.likeCount++;
										newsList.set(likedPosition, dc);
										adapter.notifyDataSetChanged();
									} catch (Exception e) {
									}
								}

							} else {
								CommonUtils.showToast(mContext, result.optString("retmean"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							CommonUtils.showToast(mContext, getString(R.string.network_error_str));
						}
						dismissMyDialog(NO_INDEX);
						break;
					}
					
					// The dialog is dismissed before parsing, so it closes even when the reply is
					// malformed.
					case MSG_DELETE_RESULT: {
						dismissMyDialog(NO_INDEX);
						try {
							JSONObject result = new JSONObject(msg.obj.toString());
							int retcode = result.optInt("retcode");
							if (retcode == 1) {
								// deletePosition was recorded when the delete was confirmed.
								// Removing by index assumes the list has not shifted since.
								newsList.remove(deletePosition);
								adapter.notifyDataSetChanged();
							} else {
								CommonUtils.showToast(mContext, result.optString("retmean"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					}
					case MSG_AD_INFO: {
						try {
							JSONObject result = new JSONObject(str);

							int retcode = result.optInt("retcode");

							if (retcode == 1) {
								
								JSONObject adInfo = result.optJSONObject("data");
								if (adInfo != null) {
									// The image URL is read under the key
									// CommonUtils.getAdImageKey returns. If data is absent,
									// adImageUrl keeps any earlier value.
									adImageUrl = adInfo.optString(CommonUtils.getAdImageKey(mContext));
									adUrl = adInfo.optString("url");

									// When adUrl equals this literal, the session id, user info
									// and keep hash from the default SharedPreferences are
									// appended as query parameters, followed by channel_id and
									// vesion_code. The result is
									// adUrl?session_id=...&userinfo=...&keephash=...&channel_id=...&vesion_code=....
									if ("m.site.example".equals(adUrl)) {
										SharedPreferences msp = PreferenceManager
												.getDefaultSharedPreferences(mContext);
										String sid = msp.getString("PHPSESSID", "");
										String userinfo = msp.getString("USERINFO", "");
										String keephash = msp.getString("KEEPHASH", "");
										adUrl += "?session_id=" + sid;
										adUrl += "&userinfo=" + userinfo;
										adUrl += "&keephash=" + keephash;
										adUrl += "&channel_id=" + channelId;
										adUrl += "&vesion_code=" + versionCode;
									}
									adType = adInfo.optInt("type");
								}

								// The image is loaded through Volley. The container becomes
								// visible, with its height from getAdHeight, only once a non-null
								// bitmap arrives; load errors leave it unchanged.
								if (!CommonUtils.isEmpty(adImageUrl)) {

									volleyImageLoader.loadImage(adImageUrl,new VolleyImageLoader.ImageLoadListener() {

										@Override
										public void onStart() {
										}

										@Override
										public void onErrorResponse(VolleyError error) {

										}

										@Override
										public void onResponse(VolleyImageLoader.VolleyImageResponse response, boolean isImmediate) {

											Bitmap bm = response.getBitmap();
											if (bm != null) {

												adImageView.setImageBitmap(bm);

												ViewGroup.LayoutParams layoutParams = adContainer.getLayoutParams();
												layoutParams.height = CommonUtils.getAdHeight(NewsMain.this);
												adContainer.setLayoutParams(layoutParams);
												adContainer.setVisibility(View.VISIBLE);
											}
										}
									});
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
					case MSG_CERTIFICATION_STATUS: {
						try {
							JSONObject msgData = new JSONObject(msg.obj.toString());
							int retcode = msgData.getInt("retcode");
							String retMean = msgData.optString("retmean");

							if (1 == retcode && "CMI_AJAX_RET_CODE_SUCC".equals(retMean)) {

								// The certification state is copied into static fields of
								// CertificationActivity, so screens opened next can read it.
								CertificationActivity.authStatus = msgData.optJSONObject("data").optInt("status");
								CertificationActivity.idPass = msgData.optJSONObject("data").optInt("idpass");
								CertificationActivity.express = msgData.optJSONObject("data").optInt("express");
								CertificationActivity.passText = msgData.optJSONObject("data").optString("pass");
								CertificationActivity.checkText = msgData.optJSONObject("data").optString("check");
								CertificationActivity.unpassText = msgData.optJSONObject("data").optString("unpass");
								CertificationActivity.lastAuthStatus = msgData.optJSONObject("data").optInt("idcardstatus");
								CertificationActivity.lastPhoneStatus = msgData.optJSONObject("data").optInt("mobilestatus");

								// Status 1 does nothing. Otherwise lastAuthStatus decides: 1 shows
								// a waiting-for-check toast, 0 or 3 opens CertificationPhoto when
								// express is 1 and CertificationFaster otherwise, and other values
								// do nothing.
								switch (CertificationActivity.authStatus) {
									case 1:

										break;
									default:
										switch (CertificationActivity.lastAuthStatus) { // 获取用户所在的身份证状态
										case 1:
											CommonUtils.showToast(mContext, getString(R.string.str_upload_certificate_successful_wait_check));
											break;
										case 0:
										case 3:
											
											if(CertificationActivity.express == 1){
												Intent certificationPhoto = new Intent( mContext,CertificationPhoto.class);
												certificationPhoto.putExtra("chatUid", chatUid);
												certificationPhoto.putExtra("nickName",chatNickName);
												startActivity(certificationPhoto);
											}else{
												Intent certificationFaster = new Intent(mContext,CertificationFaster.class);
												certificationFaster.putExtra("chatUid", chatUid);
												certificationFaster.putExtra("nickName", chatNickName);
												startActivity(certificationFaster);
											}
											setActivityInAnimation();
											break;
										}
										break;
									}
							} else {
								CommonUtils.showToast(mContext, msgData.optString("retmean"));
							}
						} catch (JSONException e) {
							CommonUtils.showToast(mContext, getString(R.string.network_error_str));
							e.printStackTrace();
						}
						dismissMyDialog(NO_INDEX);
						break;
					}
					default:
						break;
					}
				}
			});
		}
	};

	/**
	 * 动态列表的自定义Adapter
	 */
	public class NewsListAdapter extends BaseAdapter {

		/**
		 * The same list instance as the activity's newsList, so its changes appear after
		 * notifyDataSetChanged without copying.
		 */
		private final ArrayList<NewsListDataCell> newsList;

		public NewsListAdapter(ArrayList<NewsListDataCell> data_allNews) {
			newsList = data_allNews;
		}

		@Override
		public int getCount() {
			return newsList.size();
		}

		@Override
		public Object getItem(int index) {
			return newsList.get(index);
		}

		@Override
		public long getItemId(int index) {
			// The position doubles as the id, so ids are not stable across inserts or removals.
			return index;
		}

		/**
		 * Builds or reuses a row through the ViewHolder tag. Every listener is rebound on each
		 * call with the current dc and position, so a recycled row acts on the item it now shows.
		 */
		@Override
		public View getView(final int position, View contentView, ViewGroup arg2) {

			ViewHolder viewHolder;
			if (contentView == null) {

				viewHolder = new ViewHolder();
				contentView = LayoutInflater.from(mContext).inflate(R.layout.news_main_list_item, null);

				viewHolder.avatar = (ImageView) contentView.findViewById(R.id.user_avatar);
				viewHolder.onlineIcon = (ImageView) contentView.findViewById(R.id.user_online);
				viewHolder.certificationIcon = (ImageView) contentView.findViewById(R.id.user_certification);
				viewHolder.nickText = (TextView) contentView.findViewById(R.id.user_nick);
				viewHolder.ageText = (TextView) contentView.findViewById(R.id.user_age);
				viewHolder.heightText = (TextView) contentView.findViewById(R.id.user_height);
				viewHolder.educationText = (TextView) contentView.findViewById(R.id.user_education);
				viewHolder.photosText = (TextView) contentView.findViewById(R.id.user_photos);
				viewHolder.photosDividerText = (TextView) contentView.findViewById(R.id.user_photos_divider);
				viewHolder.newsText = (TextView) contentView.findViewById(R.id.user_news);

				viewHolder.photosLayout = (LinearLayout) contentView.findViewById(R.id.user_news_item_photos_ll);

				viewHolder.dateText = (TextView) contentView.findViewById(R.id.news_date);
				viewHolder.collectButton = (ImageButton) contentView.findViewById(R.id.news_main_button_collect);
				viewHolder.msgButton = (ImageButton) contentView.findViewById(R.id.new_main_button_msg);
				viewHolder.zanButton = (ImageButton) contentView.findViewById(R.id.news_main_button_zan);
				viewHolder.zanNumberText = (TextView) contentView.findViewById(R.id.tv_zan_number);
				viewHolder.deleteButtonText = (TextView) contentView.findViewById(R.id.btn_delete_news);
				viewHolder.birthIcon = (ImageView) contentView.findViewById(R.id.user_news_item_birth_icon);
				viewHolder.avatarBadgeText = (TextView) contentView.findViewById(R.id.tv_avatar);
				viewHolder.rootLayout = (RelativeLayout) contentView.findViewById(R.id.news_main_list_rl);
					contentView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) contentView.getTag();
			}
			
			final ViewHolder tempVh = viewHolder;
			// The collect button is hidden on every bind, even though its image is still set below
			// from isFocus.
			tempVh.collectButton.setVisibility(View.INVISIBLE);
			final NewsListDataCell dc = newsList.get(position);


			dismissMyDialog(NO_INDEX);
			
			viewHolder.avatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String uid = dc.uid;
					String nickname = dc.nickname;
					Intent userProfileIntent = new Intent(mContext, HomeMain.class);
					userProfileIntent.putExtra("uid", uid);
					userProfileIntent.putExtra("nickname", nickname);
					startActivity(userProfileIntent);
					setActivityInAnimation();
				}
			});
			
			viewHolder.nickText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String uid = dc.uid;
					String nickname = dc.nickname;
					Intent userProfileIntent = new Intent(mContext, HomeMain.class);
					userProfileIntent.putExtra("uid", uid);
					userProfileIntent.putExtra("nickname", nickname);
					startActivity(userProfileIntent);
					setActivityInAnimation();
				}
			});

			// Your own posts that are not birthday posts show the profile's nickname and a delete
			// button. All other rows show the feed nickname and hide delete.
			tempVh.nickText.setText(dc.nickname);
			// 自己发的非生日动态才显示删除按钮
			if (userManager.getProfile() != null && userManager.getProfile().uid != null && dc.birthInfo != null
					&& userManager.getProfile().uid.equals(dc.uid) && dc.birthInfo.equals("")) {
				tempVh.nickText.setText(userManager.getProfile().nickname);
				viewHolder.deleteButtonText.setVisibility(View.VISIBLE);
				viewHolder.deleteButtonText.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// In the confirm dialog, what 1 means confirmed. The position is stored
						// before deleteFeed so the reply removes the right row.
						CommonUtils.showConfirmDialog(mContext, getString(R.string.str_sure_delete_news),
								2, new Handler() {
									@Override
									public void handleMessage(Message msg) {
										switch (msg.what) {
											case 1:
												deletePosition = position;
												showDialog(5);
												deleteFeed(dc.feedId);
												break;
											default:
												break;
										}
									}
								});
					}
				});
			} else {
				viewHolder.deleteButtonText.setVisibility(View.GONE);
			}
			
			// On your own rows the avatar comes from the profile, and the badge shows while
			// avatarAudit is 0. Other rows use the feed's 150 avatar and never show the badge.
			if(userManager.getProfile().uid.equals(dc.uid)){
				if(userManager.getProfile().avatarAudit == 0){
					viewHolder.avatarBadgeText.setVisibility(View.VISIBLE);
				}else{
					viewHolder.avatarBadgeText.setVisibility(View.GONE);
				}
				CommonUtils.loadAvatar(volleyImageLoader, userManager.getProfile().avatarUrl, tempVh.avatar,userManager.getProfile().sex);
			}else{
				viewHolder.avatarBadgeText.setVisibility(View.GONE);
				CommonUtils.loadAvatar(volleyImageLoader, dc.avatarUrl150, tempVh.avatar,dc.sex);
			}
			// 赞操作
			tempVh.zanNumberText.setVisibility(View.VISIBLE);
			
			if (dc.isLike == 1) {

				tempVh.zanNumberText.setTextColor(getResources().getColor(R.color.global_font_zan_color));
				tempVh.zanButton.setImageResource(R.drawable.icn_zan_pressed);
			} else {

				tempVh.zanNumberText.setTextColor(getResources().getColor(R.color.select_title));
				tempVh.zanButton.setImageResource(R.drawable.icn_zan);
			}
			
			// Counts above 99 show the str_99 resource, so 150 shows that string while 42 shows
			// "42".
			if (dc.likeCount > 99) {
				tempVh.zanNumberText.setText(R.string.str_99);
			} else {
				tempVh.zanNumberText.setText(dc.likeCount + "");
			}

			if (dc.isFocus == 1) {

				tempVh.collectButton.setImageResource(R.drawable.icn_guanzhu_pressed);
			} else {

				tempVh.collectButton.setImageResource(R.drawable.icn_guanzhu);
			}

			// online 1, 2 and 3 each pick a different icon; any other value hides it.
			if (dc.online == 1) {

				tempVh.onlineIcon.setVisibility(View.VISIBLE);
				tempVh.onlineIcon.setImageResource(R.drawable.icn_zaixian);
			} else if (dc.online == 2) {
				tempVh.onlineIcon.setVisibility(View.VISIBLE);
				tempVh.onlineIcon.setImageResource(R.drawable.icn_zaixian_app);
			} else if (dc.online == 3) {
				tempVh.onlineIcon.setVisibility(View.VISIBLE);
				tempVh.onlineIcon.setImageResource(R.drawable.icn_zaixian_ios);
			} else {
				tempVh.onlineIcon.setVisibility(View.GONE);
			}

			if (dc.gid == 4) { // 头像是否加V的判断

				tempVh.certificationIcon.setVisibility(View.VISIBLE);
			} else {
				tempVh.certificationIcon.setVisibility(View.GONE);
			}

			tempVh.ageText.setText(dc.age);
			// The view held in heightText displays the location.
			tempVh.heightText.setText(dc.location);

			SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionStringAll(mContext, dc.desc,tempVh.newsText, 0);
			tempVh.newsText.setText(spannableString);
			// A non-empty birthInfo replaces the description text in the same view.
			if(!dc.birthInfo.equals("")){
				spannableString = FaceConversionUtil.getInstace().getExpressionStringAll(mContext, dc.birthInfo, tempVh.newsText, 0);
				tempVh.newsText.setText(spannableString);
			}
			tempVh.dateText.setText(CommonUtils.formatTime(mContext, dc.feedTime));
			
			if (!dc.pids.equals("")) {
				
				tempVh.photosLayout.setVisibility(View.VISIBLE);
				ArrayList<PhotoDataTitle> showPhotoData = new ArrayList<PhotoDataTitle>();
				try {

					// pids is first read as an object keyed by photo id. Each key goes into
					// thumbPath for sorting, and the "580" field goes into caption and uploadTime.
					// For example {"12":{..},"7":{..}} gives two photos, later sorted 7 then 12.
					JSONObject pids = new JSONObject(dc.pids);

					Iterator<String> iterator = pids.keys();
					while (iterator.hasNext()) {
						String key = iterator.next();
						JSONObject pid = pids.optJSONObject(key);

						PhotoDataTitle photoDataTitle = new PhotoDataTitle();

						photoDataTitle.caption = pid.optString("580");

						photoDataTitle.title = "";
						photoDataTitle.imagePath = "1";
						photoDataTitle.uploadTime = pid.optString("580");
						photoDataTitle.thumbPath = key;

						showPhotoData.add(photoDataTitle);
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
					try{
						// If pids is a JSON array instead, only its first element is used, with
						// thumbPath "1". An empty array throws here, leaves no photos, and the
						// layout is hidden.
						JSONArray pids = new JSONArray(dc.pids);
				         
						JSONObject pid = pids.getJSONObject(0);

						PhotoDataTitle photoDataTitle = new PhotoDataTitle();

						photoDataTitle.caption = pid.optString("580");

						photoDataTitle.title = "";
						photoDataTitle.imagePath = "1";
						photoDataTitle.uploadTime = pid.optString("580");
						photoDataTitle.thumbPath = "1";

						showPhotoData.add(photoDataTitle);

					}catch(JSONException ej){
						ej.printStackTrace();
					}
				}

				if(showPhotoData.size() > 0){
					showFeedPhotos(tempVh.photosLayout, showPhotoData,dc.feedType, dc.uid,dc.feedId, dc.isLike, dc.likeCount);
				}else{
					tempVh.photosLayout.setVisibility(View.GONE);
				}
			} else {
				tempVh.photosLayout.setVisibility(View.GONE);
			}
			
			// A birthday icon hides the photo layout even when photos were parsed.
			if (!dc.birthIcon.equals("")) { // 解析生日图标是否显示
				
				tempVh.photosLayout.setVisibility(View.GONE);
				tempVh.birthIcon.setVisibility(View.VISIBLE);
			} else {
				tempVh.birthIcon.setVisibility(View.GONE);
			}

			// Binding row 0 while the guide flag is unset starts NewsMainGuide with that item as
			// an extra. This requires NewsListDataCell to be Serializable or Parcelable.
			if (position == 0 && !UserConfig.getUserBoolean(mContext, "guide_news_main")) {
				Intent intent = new Intent(mContext, NewsMainGuide.class);
				intent.putExtra("guide_data", newsList.get(0));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, REQUEST_CREATE_NEWS_GUIDE);
			}
			
			// like feed
			tempVh.zanButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					CommonUtils.playClickAnimation(tempVh.zanButton);
					if (dc.isLike != 1 && !dc.uid.equals(userManager.getProfile().uid)) {
						showDialog(6);
						likedPosition = position;
						likeFeed(dc.uid, dc.feedId);
					} else {
						if (dc.uid.equals(userManager.getProfile().uid)) {
							CommonUtils.showToast(mContext, getString(R.string.str_can_not_interact_by_youself));
							return;
						}
					}
				}
			});
			
			// Tapping the count does the same as tapping the like button, including animating the
			// button rather than the text.
			tempVh.zanNumberText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					CommonUtils.playClickAnimation(tempVh.zanButton);
					if (dc.isLike != 1 && !dc.uid.equals(userManager.getProfile().uid)) {
						showDialog(6);
						likedPosition = position;
						likeFeed(dc.uid, dc.feedId);
					} else {
						if (dc.uid.equals(userManager.getProfile().uid)) {
							CommonUtils.showToast(mContext, getString(R.string.str_can_not_interact_by_youself));
							return;
						}
					}
				}
			});

			// 进入聊天界面
			tempVh.msgButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Checks run in order: own post, same sex, deleted account (gid "9"), your own
					// account under review (gid "2"). Each failing check shows its toast and
					// stops.
					if (userManager.getProfile().uid.equals(dc.uid)) {
						CommonUtils.showToast(mContext, getString(R.string.str_can_not_interact_by_youself));
						return;
					}
					if (userManager.getProfile().sex.equals(dc.sex)) {
						CommonUtils.showToast(mContext, getString(R.string.str_can_not_interact_with_same_sex));
						return;
					} 
					if("9".equals(dc.gidText)){
						CommonUtils.showToast(mContext, getString(R.string.str_had_written_off));
						return;
					}
					if("2".equals(userManager.getProfile().gid)){ // 在审核中
						CommonUtils.showToast(mContext, getString(R.string.str_user_is_checking));
						return;
					}
					// 聊天是否认证
					if (1 == userManager.getProfile().identity || 1 == userManager.getProfile().mobileAuth) {
						Intent itChat = new Intent(mContext, ChatMain.class);
						itChat.putExtra("chatUid", dc.uid);
						itChat.putExtra("nickName", dc.nickname);
						startActivity(itChat);
						setActivityInAnimation();
					} else {
						chatUid = dc.uid;
						chatNickName = dc.nickname;
						checkCertification();
					}
				}
			});
			return contentView;
		}

		/**
		 * Holds the row's looked-up views so getView can skip findViewById on recycled rows.
		 */
		class ViewHolder {
			 ImageView avatar;
			 ImageView onlineIcon;
			ImageView certificationIcon;
			TextView nickText;
			TextView ageText;
			TextView educationText;
			TextView heightText;
			TextView photosText;
			 TextView photosDividerText;
			TextView newsText;
			TextView dateText;
			ImageButton collectButton;
			ImageButton zanButton;
			ImageButton msgButton;
			TextView zanNumberText;
			TextView deleteButtonText;
			LinearLayout photosLayout;
			 ImageView birthIcon;
			TextView avatarBadgeText;
			RelativeLayout rootLayout;
		}
	}

	/**
	 * Orders photos by thumbPath parsed as an integer, ascending. "7" against "12" returns -1. A
	 * null or non-numeric value makes the pair compare as equal (0).
	 */
	public class PhotoIdComparator implements Comparator<Object> {

		@Override
		public int compare(Object lhs, Object rhs) {

			PhotoDataTitle photo1 = (PhotoDataTitle) lhs;
			PhotoDataTitle photo2 = (PhotoDataTitle) rhs;

			return comparePhotos(photo1, photo2);
		}

		public int comparePhotos(PhotoDataTitle photo1, PhotoDataTitle photo2) {

			int where = 0;

			try {

				if (photo1.thumbPath != null && photo2.thumbPath != null) {

					int pid1 = Integer.valueOf(photo1.thumbPath);
					int pid2 = Integer.valueOf(photo2.thumbPath);

					if (pid1 > pid2) {
						where = 1;
					} else if (pid1 < pid2) {
						where = -1;
					} else {
						where = 0;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return where;
		}

	}

	/**
	 * 新鲜事图片显示
	 * 
	 * @param ll
	 * @param showPhotoData
	 * @param uid2
	 * @param zan
	 * @param zan_count
	 */
	public void showFeedPhotos(LinearLayout ll,
			ArrayList<PhotoDataTitle> showPhotoData, final String feed_type,
			final String uid2, final String feedid, final int zan,
			final int zan_count) {

		// Sorting happens before layout, so the photo indexes passed to bindPhotoClick follow the
		// sorted order.
		Collections.sort(showPhotoData, new PhotoIdComparator());

		int screen_width = CommonUtils.getScreenWidth(this);

		int size = showPhotoData.size();
		int padding = getResources().getDimensionPixelOffset(
				R.dimen.global_px48dp);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View[] views = new View[size];

		// A single photo spans the screen width minus padding, with the global_px300dp height.
		// Feed types 130, 230 and 330 use the icon image view instead of the top-crop view.
		if (size == 1) {

			View myView = inflater.inflate(R.layout.news_main_one_photo, null);
			TopCropImageView imageView = (TopCropImageView) myView
					.findViewById(R.id.news_main_iv_one_photo);
			ImageView icnImageView = (ImageView) myView
					.findViewById(R.id.news_main_iv_one_photo_icn);
			
			if ("130".equals(feed_type) || "230".equals(feed_type) || "330".equals(feed_type)) {

				ViewGroup.LayoutParams params = icnImageView.getLayoutParams();
				params.width = screen_width - padding;
				params.height = getResources().getDimensionPixelOffset(
						R.dimen.global_px300dp);
				
				icnImageView.setLayoutParams(params);
				icnImageView.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.GONE);
				imageLoader.displayImage(showPhotoData.get(0).caption, icnImageView, imageDownloadManager.bigPhotoOptions);
				bindPhotoClick(showPhotoData, uid2, feedid, zan, icnImageView,0,zan_count);
				
			} else {

				ViewGroup.LayoutParams params = imageView.getLayoutParams();
				params.width = screen_width - padding;
				params.height = getResources().getDimensionPixelOffset(
						R.dimen.global_px300dp);
				
				imageView.setLayoutParams(params);
				icnImageView.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
				imageLoader.displayImage(showPhotoData.get(0).caption, imageView,imageDownloadManager.bigPhotoOptions);
				final int show_photo_index = 0;
				bindPhotoClick(showPhotoData, uid2, feedid, zan, imageView,show_photo_index,zan_count);
				
			}

			views[0] = myView;

		} else {

			if (size == 3) {
				for (int i = 0; i < size; i++) {
					View myView = inflater.inflate(
							R.layout.news_main_three_photos, null);
					ImageView imageView = (ImageView) myView
							.findViewById(R.id.news_main_iv_three_photos);

					// Three photos share one width. With a 1080 screen and padding 96,
					// (1080-96-26)/3 = 319. Only i = 1 (the middle one) gets 12 side margins.
					int width = (screen_width - padding - 26) / 3;

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
					params.setMargins(0, 10, 0, 0);
					if (i % 2 != 0) {

						params.setMargins(12, 10, 12, 0);
					}
					imageView.setLayoutParams(params);
					imageLoader.displayImage(showPhotoData.get(i).caption, imageView, imageDownloadManager.smallPhotoOptions);
					final int show_photo_index = i;
					bindPhotoClick(showPhotoData, uid2, feedid, zan, imageView,show_photo_index,zan_count);

					views[i] = myView;
				}
			} else {
				for (int i = 0; i < size; i++) {

					View myView = inflater.inflate(R.layout.news_main_photos,
							null);
					ImageView imageView = (ImageView) myView
							.findViewById(R.id.news_main_iv_photos);

					// Every count other than one or three is laid out two per row. With a 1080
					// screen and padding 96, (1080-96-12)/2 = 486; even indexes get a right margin
					// of 5 and odd indexes a left margin of 5.
					int width = (screen_width - padding - 12) / 2;

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
					if (i % 2 == 0) {
						params.setMargins(0, 10, 5, 0);
					} else {
						params.setMargins(5, 10, 0, 0);
					}
					imageView.setLayoutParams(params);
					imageLoader.displayImage(showPhotoData.get(i).caption, imageView, imageDownloadManager.smallPhotoOptions);
					final int show_photo_index = i;
					bindPhotoClick(showPhotoData, uid2, feedid, zan, imageView,show_photo_index,zan_count);

					views[i] = myView;
				}
			}
		}

		// CommonUtils.addViewsToLayout places the built views into the row's photo layout with the
		// same padding.
		CommonUtils.addViewsToLayout(ll, views, this, padding);
	}

	/**
	 * 图片点击事件
	 * 
	 * @param showPhotoData
	 * @param uid2
	 * @param feedid
	 * @param zan
	 * @param imageView
	 */
	private void bindPhotoClick(
			final ArrayList<PhotoDataTitle> showPhotoData, final String uid2,
			final String feedid, final int zan, ImageView imageView,final int show_photo_index,final int zan_count) {

		// Each photo opens ShowPhotoActivity with the whole sorted list, its own index and the
		// feed's like state. The REQUEST_SHOW_PHOTO code lets a like change come back to
		// onActivityResult.
		imageView.setOnClickListener(new View.OnClickListener() { // 点击触发显示图片

					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setClass(mContext, ShowPhotoActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("news_uid", uid2);
						intent.putExtra("news_feedid", feedid);
						intent.putExtra("news_zan", zan);
						intent.putExtra("news_zan_count", zan_count);
						intent.putExtra("index", show_photo_index);
						intent.putExtra("data_type", 1);
						intent.putExtra("type", 1);
						intent.putExtra("show_class", mContext.getClass()
								.getName());
						intent.putParcelableArrayListExtra("data",
								showPhotoData);
						startActivityForResult(intent, REQUEST_SHOW_PHOTO);
						setActivityInAnimation();
					}
				});
	}

	/**
	 * Set by the like buttons just before likeFeed. MSG_LIKE_RESULT uses it only if it is not
	 * NO_INDEX.
	 */
	private int likedPosition = NO_INDEX;

	/**
	 * Saves like info for a specified feed
	 * 
	 * @param uid
	 * @param feedId
	 */
	private synchronized void likeFeed(String uid, String feedId) {

		// uid and feedId are concatenated into the query unencoded, with source=app. The returned
		// id routes the reply to MSG_LIKE_RESULT.
		likeRequestId = httpService.sendRequestWithParams(this, new String[] {
				"cmiajax/?",
				"mod=snsfeed&func=like&" + "source=app&" + "oid=" + uid + "&"
						+ "feedid=" + feedId }, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	/**
	 * Deletes a specified feed
	 * 
	 * @param feedId
	 */
	private synchronized void deleteFeed(String feedId) {
		// The returned id routes the reply to MSG_DELETE_RESULT, which removes the row at
		// deletePosition on success.
		deleteRequestId = httpService.sendRequestWithParams(this, new String[] {
				"cmiajax/?",
				"mod=snsfeed&func=delete_feed&" + "feedid=" + feedId
				}, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}
}
