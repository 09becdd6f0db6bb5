/*
 * Shows a paged, filterable list of user search results with an optional ad banner, and sends taps
 * on a row to a profile, chat or certification screen. onResume and the pull gestures call
 * loadSearchPage, which sends the search request. Replies arrive in onReponse, which matches the
 * reply id against the stored request ids, parses the JSON into searchResults and posts a numbered
 * message to handler; the handler then gives a copy of the list to SearchListAdapter. The search
 * condition comes from buildDefaultCondition at creation and is replaced by whatever SearchSetting
 * returns. The flags initialLoad, resetResults, loading and refreshOnResume decide whether a visit
 * reloads page one, which progress indicator shows, and whether old rows are cleared.
 */
package com.galtaza.activity.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.center.CertificationActivity;
import com.galtaza.activity.center.CertificationFaster;
import com.galtaza.activity.center.CertificationPhoto;
import com.galtaza.activity.commen.WebPageView;
import com.galtaza.activity.homepage.Black;
import com.galtaza.activity.homepage.HomeMain;
import com.galtaza.activity.message.ChatMain;
import com.galtaza.log.Logger;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.file.VolleyImageLoader;
import com.galtaza.service.callback.HttpConnection;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.DateUtils;
import com.galtaza.util.LocationLookup;
import com.galtaza.util.UserConfig;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase;
import com.galtaza.widget.pulltorefresh.PullToRefreshListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the empty-view and ad views, and as the callback that receives
 * every HTTP reply sent with `this`.
 */
public class SearchMain extends BaseActivity implements View.OnClickListener,ResponseCallback{
	/**认证用户的id*/
	private String certificationChatUid;
	/**认证用户的昵称*/
	private String certificationNickName;
	/**友盟渠道*/
	private String channelCode;
	/**应用程序版本号*/
	private int versionCode;
	
	/**
	 * Shown in the empty view when a search returns no users (handler case 4), and hidden when
	 * networkErrorBox is shown.
	 */
	private LinearLayout emptyDataJumpBox;//没有数据的填充
	/**
	 * Shown in place of emptyDataJumpBox only when a network error arrives while the result list
	 * is empty (handler case 400).
	 */
	private LinearLayout networkErrorBox;//网络错误的填充
	private Button networkErrorRefreshButton;//重新刷新的按钮
	/**
	 * Banner used instead of adBox when the ad image arrives while searchResults is empty.
	 */
	private FrameLayout emptyAdBox;//填充广告页面
	private ImageView emptyAdImage;
	private ImageButton emptyAdDeleteButton;//清除广告的图标
	protected PullToRefreshListView searchListView;
	protected ListView listView;//listView
	protected SearchListAdapter searchAdapter;
	protected View emptyView;//搜索结果为空显示信息
	
	/**
	 * Each reply in onReponse is routed by comparing its id with these four fields, so a field
	 * must be set from the send call before its reply can be recognised.
	 */
	private Object searchRequestId;//网络请求ID
	private Object likeRequestId;//点赞用户请求id
	private Object adRequestId;//广告请求ID
	private Object certificationRequestId;//实名认证的请求id
	
	private FrameLayout adBox;//广告栏的顶层布局
	private ImageView adImage;//广告栏的图片
	private ImageButton adDeleteButton;//删除按钮
	
	private String adUrl;//广告的链接
	private String adImageUrl;//广告的图片地址
	
	/**
	 * Index into searchResults, not into the adapter's copy; the like reply writes isLike = 1 at
	 * this index.
	 */
	private int likePosition;//点赞用户在searchResults中的位置
	/**
	 * Header view of the list; it holds adBox, so the banner scrolls with the rows.
	 */
	private View adView;//广告显示图层
	/**
	 * Chooses the branch taken when the ad is tapped in onClick; other values do nothing beyond
	 * hiding the ad.
	 */
	private int adType;//广告类型:1浏览器,2网页,3应用内页面
	private String adPageName;//广告页面的类名

	/**
	 * Filled in onReponse and only shown after a handler message copies it into searchAdapter via
	 * setItems.
	 */
	protected ArrayList<SearchListDataCell> searchResults = new ArrayList<SearchListDataCell>();//搜索结果数组
	/**
	 * Page that the next loadSearchPage call asks for; it is reset to 1 for a fresh search and
	 * incremented after each non-empty result page.
	 */
	protected int currentPage = 1;//当前页数
	protected final int pageSize = 20;//每页的用户个数
	protected SearchConditionCell searchCondition = null;
	/**
	 * Only a result carrying both this request code and settingResultOk, plus a "searchData"
	 * extra, restarts the search in onActivityResult.
	 */
	private final int settingRequestCode = 1000;//搜索设置的request code
	private final int settingResultOk = 1010;//搜索设置完成的result code

	/**
	 * When true, the next successful search reply clears searchResults even if currentPage is
	 * above 1, then sets this back to false.
	 */
	protected boolean resetResults = false;//重设搜索结果
	private boolean initialLoad = true;//初始加载
	/**
	 * Set true before onResume and settings-driven loads, and cleared by handler cases 3, 4 and
	 * 400; the pull listeners ignore gestures while it is true.
	 */
	private boolean loading = false;//是否发送请求
	/**
	 * Set false just before opening screens whose return should keep the current list; onResume
	 * sets it back to true after checking it.
	 */
	private boolean refreshOnResume = true;//返回界面时是否刷新
	
	/**
	 * 接收广播更新界面
	 */
	protected BroadcastReceiver settingReceiver = new BroadcastReceiver(){ 
	    // Opens the search settings only for intents whose "action" extra is "searchSetting"; the
	    // receiver is live only between onResume and onPause.
	    public void onReceive(Context context, Intent intent) {
	    	if(intent.hasExtra("action")){
	    		if(intent.getStringExtra("action").equals("searchSetting")){
	    			openSearchSetting();
	    		}
	    	}
	    }
	};
	
	protected Handler handler = new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			
			// Message codes: 1 shows msg.obj as a toast, 2 refreshes rows after a like reply, 3
			// shows a loaded page, 4 ends paging or shows the empty view, 5 loads the ad image, 6
			// scrolls to the top, 400 reports a network error.
			switch(msg.what){
			
			case 1:
				CommonUtils.showToast(mContext,msg.obj.toString());
				break;
				
			case 2:
				dismissMyDialog(-1);
				// setItems takes a copy, so changes made to searchResults by a like reply only
				// show once this runs.
				searchAdapter.setItems(searchResults);
				searchAdapter.notifyDataSetChanged();
				
				break;
				
			case 3:
				// 装配用户数据到适配器
				dismissMyDialog(-1);
				// The first-time guide is only considered once at least one user is on screen.
				if (searchResults.size() > 0) {
					showSearchGuide();
				}
				searchAdapter.setItems(searchResults);
				searchAdapter.notifyDataSetChanged();
				// Completes the pull indicator while keeping both directions enabled, so the user
				// can pull up again for the next page.
				searchListView.onRefreshComplete(PullToRefreshBase.Mode.BOTH);
				loading = false;
				break;
			// Reached on an empty page, page 101 or later, an unexpected retcode, or a parse
			// failure in the search reply.
			case 4://没有更多的数据
				dismissMyDialog(-1);
				searchAdapter.setItems(searchResults);
				searchAdapter.notifyDataSetChanged();
				// With no rows the empty view replaces the list; with rows the list is marked as
				// finished so that only pulling down from the top remains.
				if(searchResults.size() <= 0){
					emptyDataJumpBox.setVisibility(View.VISIBLE);
					networkErrorBox.setVisibility(View.GONE);
					searchListView.setEmptyView(emptyView);
					searchListView.onRefreshComplete(PullToRefreshBase.Mode.BOTH);
				}else{
					showSearchGuide();
					searchListView.isEnd(PullToRefreshBase.Mode.PULL_FROM_START);
				}
				loading = false;
				break;
			// Sent after each ad reply with retcode 1; nothing happens when the reply has no image
			// URL.
			case 5://加载广告图片
				if(!CommonUtils.isEmpty(adImageUrl)){
					volleyImageLoader.loadImage(adImageUrl, new VolleyImageLoader.ImageLoadListener() {
						
						@Override
						public void onErrorResponse(VolleyError error) {
							
						}
						
						@Override
						public void onResponse(VolleyImageLoader.VolleyImageResponse response, boolean isImmediate) {
							Bitmap bm = response.getBitmap();
							if(bm != null){
								// The choice of banner depends on whether results exist at the
								// moment the image arrives, not at the moment the ad was
								// requested.
								if(searchResults.size() <= 0){
									emptyAdImage.setImageBitmap(bm);
									LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) emptyAdBox.getLayoutParams();
									layoutParams.height = CommonUtils.getAdHeight(SearchMain.this);
									emptyAdBox.setLayoutParams(layoutParams);
									emptyAdBox.setVisibility(View.VISIBLE);
								}else{
									adImage.setImageBitmap(bm);
									LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) adBox.getLayoutParams();
									layoutParams.height = CommonUtils.getAdHeight(SearchMain.this);
									adBox.setLayoutParams(layoutParams);
									adBox.setVisibility(View.VISIBLE);
								}
							}
						}
						
						@Override
						public void onStart() {
							
						}
					});
				}
				break;
			// Sent before each fresh search so that the new page one starts at the top; an empty
			// list is skipped.
			case 6://将listview定位到第一行
				if(searchResults.size() > 0){
					listView.setSelection(0);
				}
				break;
			// Shows the network-error box only when there are no rows to keep on screen; with rows
			// the toast is the only sign, and the pull indicator and loading flag are reset in
			// both cases.
			case 400:
				dismissMyDialog(-1);
				CommonUtils.showToast(mContext, getString(R.string.network_error_str));
				// 显示没有数据图标以及内容
				if(searchResults.size()<= 0){
					emptyDataJumpBox.setVisibility(View.GONE);
					networkErrorBox.setVisibility(View.VISIBLE);
					searchListView.setEmptyView(emptyView);
				}
				searchListView.onRefreshComplete(PullToRefreshBase.Mode.BOTH);
				loading = false;
				break;
			}
		}
		
	};
	
	/**
	 * Builds the views and listeners only; the first search is sent from onResume, because
	 * initialLoad is still true then.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_main);
		
		mContext = SearchMain.this;

		// 搜索的筛选条件初始化
		searchCondition = buildDefaultCondition();
		
		// 没有数据的布局视图
		emptyView = LayoutInflater.from(mContext).inflate(R.layout.empty_data_tpl, null);
		// emptyView is inflated without a parent and attached only when a handler case calls
		// setEmptyView.
		TextView emptyDataJumpTitle = (TextView) emptyView.findViewById(R.id.emptyDataJumpTitle);
		emptyDataJumpBox = (LinearLayout) emptyView.findViewById(R.id.emptyDataJumpBox);
		networkErrorBox = (LinearLayout) emptyView.findViewById(R.id.network_error_box);
		networkErrorRefreshButton = (Button) emptyView.findViewById(R.id.network_error_btn_refresh);
		emptyAdBox = (FrameLayout) emptyView.findViewById(R.id.empty_adBox);
		emptyAdImage = (ImageView) emptyView.findViewById(R.id.empty_adImg);
		emptyAdDeleteButton = (ImageButton) emptyView.findViewById(R.id.empty_adBtnDel);
		Button emptyDataJumpButton = (Button) emptyView.findViewById(R.id.emptyDataJumpButton);
		emptyDataJumpTitle.setText(R.string.str_not_find_user);
		emptyDataJumpButton.setText(R.string.str_search_relax);
		emptyDataJumpBox.setVisibility(View.VISIBLE);
		emptyDataJumpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openSearchSetting();
			}
		});
		
		
		searchListView = (PullToRefreshListView) findViewById(R.id.search_list_listview);
		// BOTH lets a pull from the top restart at page 1 and a pull from the bottom fetch
		// currentPage.
		searchListView.setMode(PullToRefreshBase.Mode.BOTH);
		searchListView.setScrollingWhileRefreshingEnabled(false);
		searchListView.setPullToRefreshOverScrollEnabled(false);
		searchListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){ 

			// Resets to page 1 so that the search reply clears the old rows before adding new
			// ones.
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) { 
				if(loading){
					return;
				}else{
					currentPage = 1;
					loadSearchPage();
				}
				
			} 

			// Fetches currentPage, which was already advanced by the previous non-empty reply.
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) { 
				if(loading){
					return;
				}else{
					loadSearchPage();
				}
				
			}
		});
		
		// 实际的ListView
		listView = searchListView.getRefreshableView();
		// A zero colour hint avoids the default cache-colour fill behind rows while scrolling.
		listView.setCacheColorHint(0);
		
		// 广告信息
		adView = LayoutInflater.from(this).inflate(R.layout.ad_tpl, null);
		adBox = (FrameLayout) adView.findViewById(R.id.adBox);
	    adImage = (ImageView) adView.findViewById(R.id.adImg);
		adDeleteButton = (ImageButton) adView.findViewById(R.id.adBtnDel);
		// Added before setAdapter so the ad sits above the first row.
		listView.addHeaderView(adView);

		// 追加适配器
		searchAdapter = new SearchListAdapter();
		// Starts with an empty list; rows appear only through handler messages.
		listView.setAdapter(searchAdapter);
		
		
		networkErrorRefreshButton.setOnClickListener(this);
		adImage.setOnClickListener(this);
		adDeleteButton.setOnClickListener(this);
		emptyAdDeleteButton.setOnClickListener(this);
		emptyAdImage.setOnClickListener(this);
	}
	/**
	 * 动态注册广播，用于打开搜索设置
	 */
	private void registerSettingReceiver(){
		// Registered on each resume and unregistered in onPause, so registrations stay paired.
		IntentFilter intentFilter = new IntentFilter(); 
		intentFilter.addAction("com.galtaza.activity.search.searchMain");
		registerReceiver(settingReceiver, intentFilter);
	}
	
	/**
	 * Skips the request when the stored click or dismiss date equals today's date, so a closed ad
	 * stays hidden for the rest of that day.
	 */
	private synchronized void loadAd(){
		if(UserConfig.getUserString(mContext, "config_searchmain_ad_click_tm").equals(DateUtils.getCurrentDate())){
			return;
		}else{
			// Ads are requested only on API levels above 10; channelCode and versionCode are also
			// cached here for the ad-click branch in onClick.
			if(Build.VERSION.SDK_INT > 10){
				channelCode = HttpConnection.getMetaData(getApplicationContext(),"UMENG_CHANNEL");
				versionCode = CommonUtils.getVersionCode(mContext);
				StringBuilder sb = new StringBuilder();
				sb.append("mod=ad&func=getADInfo");
				sb.append("&form=");
				try {
					JSONObject form = new JSONObject();
					// Asks for position "4" when isInAppAd approves the profile's squareSwitch,
					// version and channel; otherwise position "1".
					if(CommonUtils.isInAppAd(userManager.getProfile().squareSwitch,versionCode,channelCode)){
						form.put("position", "4");
					}else{
						form.put("position", "1");
					}
					sb.append(form.toString());
				} catch (Exception e) {
				}
				// The reply is recognised in onReponse by adRequestId.
				adRequestId = httpService.sendRequestWithParams(this, new String[] {
					"cmiajax/?", sb.toString() }, null,
					"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			}
		}
	}
	/**
	 * 重新从后台返回时加载还是刷新
	 */
	public void onResume() {
		// The receiver is registered on every resume, so the settings broadcast only opens the
		// settings screen while this screen is in the foreground.
		super.onResume();
		registerSettingReceiver();

		// A reload happens on the first visit or whenever no opened screen cleared
		// refreshOnResume; for example, returning from a profile (flag false) keeps the list and
		// scroll position.
		if (refreshOnResume || initialLoad) {
			handler.sendEmptyMessage(6);
			currentPage = 1;
			loading = true;
			loadSearchPage();
		}
		// Resetting the flag here means that each screen which should keep the list must clear it
		// again before it opens.
		refreshOnResume = true;//每次回来后都刷新
		// Marks as liked any row whose uid matches the profile's likedUid, so a like made on
		// another screen disables that row's button.
		if(searchResults.size() > 0){
			if(userManager.getProfile() != null){
				for(int i = 0;i < searchResults.size();i++){
					if(searchResults.get(i).uid.equals(userManager.getProfile().likedUid)){
						searchResults.get(i).isLike = 1;
					}
				}
				searchAdapter.setItems(searchResults);
				searchAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Handles taps on the empty view's refresh button and on both ad images and both ad delete
		// buttons.
		switch(v.getId()){
			case R.id.network_error_btn_refresh:
				// Setting initialLoad makes loadSearchPage show the blocking dialog and send the
				// request for the current currentPage.
				initialLoad = true;
				loadSearchPage();
				break;
			case R.id.adImg:
			case R.id.empty_adImg:
				// Tapping the ad also hides both banners and stores today's date, which stops
				// loadAd until the date changes.
				if(adView != null){
					emptyAdBox.setVisibility(View.GONE);
					adBox.setVisibility(View.GONE);
					String currDate = DateUtils.getCurrentDate();
					UserConfig.putUserString(mContext, "config_searchmain_ad_click_tm",currDate);
				}
				switch (adType) {
				// Type 1 opens adUrl through a VIEW intent, leaving the choice of app to the
				// system.
				case 1:
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(adUrl);
					intent.setData(content_url);
					startActivity(intent);
					
					setActivityInAnimation();
					break;
				case 2:
					// If isInAppAd approves, the square screen of the parent MainBox loads the
					// URL; otherwise the URL opens in WebPageView.
					if(CommonUtils.isInAppAd(userManager.getProfile().squareSwitch,versionCode,channelCode)){
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
						String sid = preferences.getString("PHPSESSID", "");
						String userinfo = preferences.getString("USERINFO", "");
						String keephash = preferences.getString("KEEPHASH", "");
						String channelId = ServiceLocator.getInstance(getApplicationContext()).getCacheManager().get("channelID");
						// The session goes only to pages of the data server it belongs to.
						if(Uri.parse(httpService.getUrlPrefix()).getHost().equals(Uri.parse(adUrl).getHost())){
							// Chooses "?" or "&" so that session_id starts or extends the query
							// string; the parameters that follow always use "&".
							if(adUrl.indexOf("?") != -1){
								adUrl += "&session_id="+sid;
							}else{
								adUrl += "?session_id="+sid;
							}
							adUrl += "&userinfo="+userinfo;
							adUrl += "&keephash="+keephash;
							adUrl += "&channel_id="+channelId;
							adUrl += "&vesion_code="+versionCode;
						}
						((MainBox)getParent()).loadSquareAd(adUrl);
					}else{
						Intent adWebIntent = new Intent(mContext, WebPageView.class);
						adWebIntent.putExtra("url", adUrl);
						startActivity(adWebIntent);
						setActivityInAnimation();
					}
					break;
				// Type 3 starts the activity class named by the ad reply's "pagename" field,
				// inside this package.
				case 3:
					Intent adIntent = new Intent();
					adIntent.setClassName(this, adPageName);
					startActivity(adIntent);
					
					setActivityInAnimation();
					break;
				default:
					break;
				}
				break;
			// Dismissing an ad records the same date as a click, so either action hides the ad for
			// the day.
			case R.id.empty_adBtnDel:
			case R.id.adBtnDel:
				if(adView != null){
					emptyAdBox.setVisibility(View.GONE);
					adBox.setVisibility(View.GONE);
					String currDate = DateUtils.getCurrentDate();
					UserConfig.putUserString(mContext, "config_searchmain_ad_click_tm",currDate);
				}
				break;
		}
	}
	
	/**
	 * Sends the current condition so that SearchSetting starts from it.
	 */
	private void openSearchSetting(){
		Intent settingIntent = new Intent(mContext, SearchSetting.class);
		settingIntent.putExtra("searchData", searchCondition);
		startActivityForResult(settingIntent, settingRequestCode);
		setActivityInAnimation();
		// Keeps onResume from reloading when the settings screen closes; onActivityResult starts
		// any reload itself.
		refreshOnResume = false;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code or result code is passed to the superclass only.
		if(requestCode == settingRequestCode ){
			
			switch(resultCode){
			case settingResultOk :
				if(data.hasExtra("searchData")){
					SearchConditionCell scc = (SearchConditionCell)(data.getParcelableExtra("searchData"));
					// A null parcel keeps the previous condition but still reloads page 1.
					if(scc != null){
						searchCondition = scc;
					}
					// Page 1 with resetResults set clears the old rows when the reply arrives;
					// message 6 scrolls the list to the top first.
					currentPage = 1;
					resetResults = true;
					loading = true;
					handler.sendEmptyMessage(6);
					loadSearchPage();
				}
				break;
			}
		}
		// Runs for every result, including the settings one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The caller must set likePosition before calling this, because the reply updates the row at
	 * that index.
	 */
	public synchronized void likeUser(String oid) {
		likeRequestId = httpService.sendRequestWithParams(this,
				new String[] { "cmiajax/?", "mod=snsfeed&func=like_user&oid=" + oid }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		// The dialog is closed by dismissMyDialog in handler case 2, which is sent after every
		// like reply.
		showDialog(6);
	}
	
	/**
	 * Chooses a progress indicator, builds the JSON form from searchCondition and sends the
	 * request; the reply is handled in onReponse under searchRequestId.
	 */
	private synchronized void loadSearchPage(){
		try {
			// Only page 1 shows an indicator: initialLoad gives the dialog once, a reload with
			// rows or a non-reset, non-resume reload uses the pull indicator, and any other case
			// uses the dialog.
			if(currentPage <= 1){
				if(initialLoad){
					initialLoad = false;
					showDialog(6);
				}else if((!resetResults && !refreshOnResume) || (searchResults.size() > 0)){
					searchListView.setRefreshing();
				}else{
					showDialog(6);
				}
			}else if(currentPage > 100){
				CommonUtils.showToast(mContext, "没有更多了");
				handler.sendEmptyMessage(4);
				return;
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append("mod=search&func=getSearchInfo");
			sb.append("&form=");
			JSONObject form = new JSONObject();
			
			// conditions字段说明
			JSONObject conditions = new JSONObject();
			// Negative sex and avatar mean "any" and are left out, while zero is sent.
			if(searchCondition.sex >= 0){
				conditions.put("sex", searchCondition.sex);
			}
			if(searchCondition.avatar >= 0){
				conditions.put("avatar", searchCondition.avatar);
			}
			// The location is sent only when positive, and the sub-location is sent together with
			// it without its own check.
			if (searchCondition.location > 0) {
				conditions.put("live_location", searchCondition.location);
				conditions.put("live_sublocation", searchCondition.subLocation);
			}
			
			// Raises maxAge to minAge when they are out of order, and this also changes the stored
			// condition.
			if(searchCondition.minAge > searchCondition.maxAge){
				searchCondition.maxAge = searchCondition.minAge;
			}
			// Ages of 61 or more are sent as min_age 61; maxAge is sent only within 1 to 60, so a
			// maxAge of 61 means "no upper limit". For example, min 25 and max 61 sends only
			// min_age 25.
			if (searchCondition.minAge  > 0 && searchCondition.minAge < 61 ) {
				conditions.put("min_age", searchCondition.minAge);
			} else if(searchCondition.minAge >= 61) {
				conditions.put("min_age", 61);
			}
			if (searchCondition.maxAge  > 0 && searchCondition.maxAge < 61) {
				conditions.put("max_age", searchCondition.maxAge);
			}
			
			if (searchCondition.minHeight > 0) {
				conditions.put("min_height", searchCondition.minHeight);
			}
			if (searchCondition.maxHeight > 0) {
				conditions.put("max_height", searchCondition.maxHeight);
			}
			if (searchCondition.marriage > 0) {
				conditions.put("marriage", searchCondition.marriage);
			}
			if (searchCondition.education > 0) {
				conditions.put("education", searchCondition.education);
			}
			if (searchCondition.salary > 0) {
				conditions.put("salary", searchCondition.salary);
			}
			if (searchCondition.house > 0) {
				conditions.put("house", searchCondition.house);
			}
			if (searchCondition.auto > 0) {
				conditions.put("car", searchCondition.auto);
			}
			// Hukou is sent only when both the province and the sub-location are positive.
			if (searchCondition.hukouLocation > 0 && searchCondition.hukouSubLocation > 0) {
				conditions.put("household", searchCondition.hukouLocation);
				conditions.put("household_sub", searchCondition.hukouSubLocation);
			}
			
			// Always sent, whatever the education filter is.
			conditions.put("education_must", 1);
			
			form.put("conditions", conditions);
			// The page number is sent as-is; onReponse advances currentPage only when a page has
			// users.
			form.put("page", currentPage);
			form.put("pagesize", pageSize);
			sb.append(form.toString());
			
			searchRequestId = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?", sb.toString() }, null,
					"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} catch (JSONException e) {
			// A JSON failure sends no request, and loading stays as the caller set it.
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts from the user's profile: an opposite-sex target, an age window around the user's age,
	 * a search area, and an education filter; if the user has saved settings before, those replace
	 * it entirely.
	 */
	public SearchConditionCell buildDefaultCondition(){
		
		SearchConditionCell scc = new SearchConditionCell();
		SearchConditionCell defaultScc = new SearchConditionCell();
		// Falls back to 18 when there is no profile age or birth year; with a birth year the age
		// is the current year minus that year.
		int myAge = 18;
		if(userManager.getProfile() != null){
			if (!CommonUtils.isEmpty(userManager.getProfile().age)) {
				myAge = CommonUtils.toInt(userManager.getProfile().age);
			}else if(!CommonUtils.isEmpty(userManager.getProfile().birthYear)){
				Calendar calendar = Calendar.getInstance();
				int currYear = calendar.get(Calendar.YEAR);
				myAge = currYear - CommonUtils.toInt(userManager.getProfile().birthYear);
			}
		}
		
		int tempMinAge = 18;
		int tempMaxAge = 18;

		//征友范围
		if (CommonUtils.isEmpty(userManager.getProfile().minAge) && CommonUtils.isEmpty(userManager.getProfile().maxAge) || CommonUtils.toInt(userManager.getProfile().minAge) <= 0 && CommonUtils.toInt(userManager.getProfile().maxAge) <= 0) {
			// With no stored age preference, profile sex "0" searches sex 1 aged myAge-3 to
			// myAge+8, and any other sex searches sex 0 aged myAge-8 to myAge+3. For example, age
			// 30 with sex "0" gives 27 to 38.
			if (userManager.getProfile().sex.equals("0")) {
				defaultScc.sex = 1;
				tempMinAge = myAge - 3;
				if(tempMinAge < 18){
					tempMinAge = 18;
				}else if(tempMinAge > 60){
					tempMinAge = 60;
				}
				defaultScc.minAge = tempMinAge;
				
				// An upper age above 60 becomes 61, which loadSearchPage leaves out, so there is
				// no upper limit; for example, age 58 with other sex gives a minimum of 50 and no
				// maximum.
				tempMaxAge = myAge + 8;
				if(tempMaxAge > 60){
					tempMaxAge = 61;
				}
				defaultScc.maxAge = tempMaxAge;
			}else{
				defaultScc.sex = 0;
				
				tempMinAge = myAge - 8;
				if(tempMinAge < 18){
					tempMinAge = 18;
				}else if(tempMinAge > 60){
					tempMinAge = 60;
				}
				defaultScc.minAge = tempMinAge;
				
				tempMaxAge = myAge + 3;
				if(tempMaxAge > 60){
					tempMaxAge = 61;
				}
				defaultScc.maxAge = tempMaxAge;
			}
		}else{
			// With a stored preference its ages are used unclamped, and the target sex is still
			// the opposite of the profile's.
			defaultScc.minAge = CommonUtils.toInt(userManager.getProfile().minAge);
			defaultScc.maxAge = CommonUtils.toInt(userManager.getProfile().maxAge);
			
			if (userManager.getProfile().sex.equals("0")) {
				defaultScc.sex = 1;
			}else{
				defaultScc.sex = 0;
			}
		}
		// Default searches ask only for users with a photo, which also enables the default-avatar
		// filter in onReponse.
		defaultScc.avatar = 1;
		
		//搜索地区（市、级地区）
		
		if(CommonUtils.isEmpty(userManager.getProfile().friendsLocations) && CommonUtils.isEmpty(userManager.getProfile().friendsSubLocations) || CommonUtils.toInt(userManager.getProfile().friendsLocations) <= 0 && CommonUtils.toInt(userManager.getProfile().friendsSubLocations) <= 0){
			// With no stored friend location, the search area comes from the device location saved
			// in default SharedPreferences.
			SharedPreferences sharedPreferencesDefault = PreferenceManager.getDefaultSharedPreferences(mContext);
			String province = sharedPreferencesDefault.getString("location_province", "");
			String city = sharedPreferencesDefault.getString("location_city", "");
			String dist = sharedPreferencesDefault.getString("location_dist", "");
			// When a listed name contains the stored province, the stored district is used as the
			// city for the sub-location lookup.
			String[] allMunicipality = {"北京市", "上海市", "天津市","重庆市"};

			for (int i = 0; i < allMunicipality.length; i++) {
				if (allMunicipality[i].contains(province)) {
					city = dist;

				}
			}
			// The province and city texts are mapped to codes by lookup; if either code is empty,
			// the profile's live location is used instead.
			int loc_province_index = LocationLookup.indexOfWorkLocationContaining(mContext, province);
			String province_code = LocationLookup.workLocationCodeLenient(mContext, loc_province_index);
			int loc_city_index = LocationLookup.indexOfSubLocationContaining(mContext, loc_province_index, city);
			String city_code = LocationLookup.workSubLocationCodeLenient(mContext, loc_province_index, loc_city_index);
			
			if(CommonUtils.isEmpty(province_code) || CommonUtils.isEmpty(city_code)){
				defaultScc.location = CommonUtils.toInt(userManager.getProfile().liveLocation);
				defaultScc.subLocation = CommonUtils.toInt(userManager.getProfile().liveSubLocation);
			}else{
				defaultScc.location = CommonUtils.toInt(province_code);
				defaultScc.subLocation = CommonUtils.toInt(city_code);
			}
		}else{
			defaultScc.location = CommonUtils.toInt(userManager.getProfile().friendsLocations);
			defaultScc.subLocation = CommonUtils.toInt(userManager.getProfile().friendsSubLocations);
		}
		
		//搜索学历
		if (!CommonUtils.isEmpty(userManager.getProfile().friendsEducation)) {
			// Education is set only when the profile has one; otherwise it stays at the cell's
			// initial value.
			defaultScc.education = CommonUtils.toInt(userManager.getProfile().friendsEducation);
		} 
		
		//获取本地缓存
		String shareKey = "userinfo" + userManager.getProfile().uid;
		// Saved settings are kept per user in a SharedPreferences file named with the uid.
		SharedPreferences spUser = mContext.getSharedPreferences(shareKey,Context.MODE_PRIVATE);
		SearchConditionCell tempScc = defaultScc;
		boolean isEditSetting = spUser.getBoolean("isEditSetting", false);
		// When the user has edited settings, every field comes from the saved values and the
		// profile-based defaults above are discarded; unsaved ages default to 0, so they are not
		// sent.
		if(isEditSetting){ //如果编辑过搜索，
			SearchConditionCell saveScc = new SearchConditionCell();
			int defaultSearchSex = 0;
			if (userManager.getProfile().sex.equals("0")) {
				defaultSearchSex = 1;
			}
			// The default search sex matches the rule above: profile sex "0" gives 1, and any
			// other sex gives 0.
			saveScc.sex = spUser.getInt("searchSex", defaultSearchSex); 
			saveScc.avatar = spUser.getInt("searchAvatar", 1); 
			saveScc.location = spUser.getInt("searchLocation", CommonUtils.toInt(userManager.getProfile().liveLocation)); 
			saveScc.subLocation = spUser.getInt("searchSubLocation", CommonUtils.toInt(userManager.getProfile().liveSubLocation)); 
			saveScc.minAge = spUser.getInt("searchMinAge", 0); 
			saveScc.maxAge = spUser.getInt("searchMaxAge", 0); 
			saveScc.minHeight = spUser.getInt("searchMinHeight", 0); 
			saveScc.maxHeight = spUser.getInt("searchMaxHeight", 0); 
			saveScc.marriage = spUser.getInt("searchMarriage", 0); 
			saveScc.education = spUser.getInt("searchEducation", 0); 
			saveScc.salary = spUser.getInt("searchSalary", 0); 
			saveScc.house = spUser.getInt("searchHouse", 0); 
			saveScc.auto = spUser.getInt("searchAuto", 0); 
			saveScc.hukouLocation = spUser.getInt("searchHukouLocation", 0); 
			saveScc.hukouSubLocation = spUser.getInt("searchHukouSubLocation", 0); 
			tempScc = saveScc;
		}

		return tempScc;
	}
	
	private void showSearchGuide(){
		// The guide opens at most once per user, and only while the "com.galtaza.square" flag is
		// true.
		if(UserConfig.getUserBoolean(mContext, "com.galtaza.square")){
			if (!UserConfig.getUserBoolean(mContext, "guide_searchmain")) {
				// The flag is stored before the guide starts, so a second result page will not
				// open it again.
				UserConfig.putUserBoolean(mContext, "guide_searchmain", true);
				// Returning from the guide does not reload the list.
				refreshOnResume = false;
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				Intent guideIntent = new Intent(this, SearchMainGuide.class);
				startActivity(guideIntent);
			}
		}
		
	}
	
	/**
	 * Binds the rows from its own copy of the results; row taps can start a like, open a profile,
	 * or open a chat or certification screen.
	 */
	public class SearchListAdapter extends BaseAdapter {
		/**
		 * Replaced, not changed in place, by each setItems call; getView and the profile intent
		 * read only this list.
		 */
		protected ArrayList<SearchListDataCell> items = new ArrayList<SearchListDataCell>();

		public int getCount() {
			return items.size();
		}

		public void setItems(ArrayList<SearchListDataCell> items) {
			// A copy: the results change on the network thread, the list reads them on the main thread.
			this.items = new ArrayList<SearchListDataCell>(items);
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * The id is the row position, because the list has no stable ids.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Views are recycled through SearchViewHolder, so every branch below sets visibility and
		 * state in both directions to clear values left by an earlier row.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			SearchViewHolder vh;
			 
	        if(convertView == null){  
	        	convertView = LayoutInflater.from(mContext).inflate(R.layout.search_list_item_tpl, null);
	            vh = new SearchViewHolder(); 
	            
	            vh.itemBox = (RelativeLayout)convertView.findViewById(R.id.searchBigBox);
				vh.avatarImage = (ImageView) convertView.findViewById(R.id.user_search_avatar);
				vh.onlineIcon = (ImageView) convertView.findViewById(R.id.user_search_online);
				vh.photoCountButton = (Button) convertView.findViewById(R.id.user_photocount);
				vh.nickText = (TextView) convertView.findViewById(R.id.user_search_nick);
				vh.ageText = (TextView) convertView.findViewById(R.id.user_search_age);
				vh.heightText = (TextView) convertView.findViewById(R.id.user_search_height);
				vh.locationText = (TextView) convertView.findViewById(R.id.user_location);
				vh.educationText = (TextView) convertView.findViewById(R.id.user_search_education);
				vh.salaryText = (TextView) convertView.findViewById(R.id.user_salary);
				vh.zanButton = (Button) convertView.findViewById(R.id.button_search_zan);
				vh.msgButton = (Button) convertView.findViewById(R.id.button_search_msg);
				vh.companyIcon = (ImageView) convertView.findViewById(R.id.user_iscompany);
				vh.dividerLine = (TextView) convertView.findViewById(R.id.searchListDivideLine);
	            // 装饰ViewHolder
	            convertView.setTag(vh); 
	            
	        }else{  
	            vh = (SearchViewHolder) convertView.getTag(); 
	        } 
			
			// position counts only adapter rows; the ad header is not part of items.
			final SearchListDataCell dc = items.get(position);
			// The divider under the last row is hidden.
			if (position == items.size() - 1) {
				vh.dividerLine.setVisibility(View.GONE);
			}else {
				vh.dividerLine.setVisibility(View.VISIBLE);
			}
			
			if (vh.avatarRequest != null)
				vh.avatarRequest.cancelRequest();
			// Any avatar load still pending for a recycled view is cancelled before a new one
			// starts, so a late image cannot land on the wrong row.
			vh.avatarRequest = CommonUtils.loadAvatar(ServiceLocator.getInstance(getApplicationContext()).getFileSyncState(), dc.avatar150, vh.avatarImage,dc.sex);
			
			// online values 1, 2 and 3 pick different icons, and any other value hides the icon.
			if (dc.online == 1) {
				vh.onlineIcon.setVisibility(View.VISIBLE);
				vh.onlineIcon.setImageResource(R.drawable.icn_zaixian);
			} else if(dc.online == 2){
				vh.onlineIcon.setVisibility(View.VISIBLE);
				vh.onlineIcon.setImageResource(R.drawable.icn_zaixian_app);
			}else if(dc.online == 3){
				vh.onlineIcon.setVisibility(View.VISIBLE);
				vh.onlineIcon.setImageResource(R.drawable.icn_zaixian_ios);
			} else {
				vh.onlineIcon.setVisibility(View.GONE);
			}
			
			if (dc.photoCount > 0) {
				vh.photoCountButton.setText(dc.photoCount + "");
				vh.photoCountButton.setVisibility(View.VISIBLE);
			} else {
				vh.photoCountButton.setVisibility(View.GONE);
			}
			vh.nickText.setText(dc.nick);
			vh.ageText.setText(dc.age);
			vh.heightText.setText(dc.height);
			vh.locationText.setText(dc.location);
			vh.educationText.setText(dc.education);
			String[] salaryArray = getResources()
					.getStringArray(R.array.search_condition_income_true);
			// salaryTrue is parsed to an int and used as an index into the income string array.
			vh.salaryText.setText(getString(R.string.str_salary)+salaryArray[CommonUtils.toInt(dc.salaryTrue)]);
			// Only gid 4 shows the company icon.
			if (dc.gid == 4) {
				vh.companyIcon.setVisibility(View.VISIBLE);
			} else {
				vh.companyIcon.setVisibility(View.GONE);
			}
			
			// A liked row's button is disabled; handler case 2 refreshes rows after a like so that
			// this takes effect.
			if (dc.isLike == 1) {
				vh.zanButton.setEnabled(false);
			}else {
				vh.zanButton.setEnabled(true);
			}
			
			// A new listener is set on every bind, so it always captures the current dc and
			// position.
			vh.zanButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CommonUtils.preventRepeatClick(vh.zanButton);
					// gid 9 users cannot be liked; otherwise the like is sent only if the row is
					// not yet liked.
					if (dc.gid == 9) {
						CommonUtils.showToast(SearchMain.this.mContext, getString(R.string.str_written_off_can_not_say_hello));
					}else if (dc.isLike == 0) {
						likePosition = position;
						likeUser(dc.uid);
					}
				}
			});
			vh.itemBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// gid 3 opens the Black screen; other rows open HomeMain with the whole list,
					// the tapped index and the paging state, so the profile screen can page
					// onward.
					if (dc.gid == 3) {
						Intent blackIntent = new Intent(mContext, Black.class);
						startActivity(blackIntent);
						
						setActivityInAnimation();
					}else {
						Intent profileIntent = new Intent(mContext, HomeMain.class);
						profileIntent.putParcelableArrayListExtra("searchData", SearchListAdapter.this.items);
						profileIntent.putExtra("searchIndex", position);
						profileIntent.putExtra("searchSettingData", searchCondition);
						profileIntent.putExtra("searchPage", currentPage);
						profileIntent.putExtra("SearchPageSize", pageSize);
						startActivity(profileIntent);
						
						setActivityInAnimation();
						// Cleared so that returning from the profile keeps the list instead of
						// reloading it.
						refreshOnResume = false;
					}
				}
			});
			vh.msgButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Order of checks: the row's gid 9, then gid 0, then the viewer's own gid "2";
					// each shows its toast and stops there.
					if (dc.gid == 9) {
						CommonUtils.showToast(SearchMain.this.mContext, getString(R.string.str_written_off_can_not_intract));
					}else if(dc.gid == 0) {
						CommonUtils.showToast(SearchMain.this.mContext, getString(R.string.str_written_off_can_not_check));
					}else if("2".equals(userManager.getProfile().gid)){
						CommonUtils.showToast(SearchMain.this.mContext, getString(R.string.str_user_is_checking));
					}else{
						// Chat needs identity or mobile verification and users of different sex;
						// otherwise the certification status is requested.
						if (userManager.getProfile().identity == 1 || userManager.getProfile().mobileAuth == 1) {
						if (userManager.getProfile().sex
								.equals(dc.sex)) {
							CommonUtils.showToast(SearchMain.this.mContext,
									getString(R.string.str_can_not_interact_with_same_sex));
							return;
						}
						Intent chatIntent = new Intent(mContext, ChatMain.class);
						chatIntent.putExtra("chatUid", dc.uid);
						chatIntent.putExtra("nickName", dc.nick);
						startActivity(chatIntent);
						
						setActivityInAnimation();
						refreshOnResume = false;
					} else {
						// 未认证，先请求实名认证状态
						certificationChatUid = dc.uid;
						// These are stored so that the certification reply can pass the chat
						// target on to the screen it opens.
						certificationNickName = dc.nick;

						// The reply is handled in onReponse under certificationRequestId.
						requestRealNameAuth();
					}
					}
				}
			});
			return convertView;
		}
	 
	}
	
	//每个列表Item的容器
	public static class SearchViewHolder{
		
		/**
		 * Views from one inflated row, found once and stored as the row view's tag.
		 */
		private RelativeLayout itemBox;
		private ImageView avatarImage; 
		private ImageView onlineIcon;
		private Button photoCountButton;
		private TextView nickText;
		private TextView ageText;
		private TextView heightText;
		private TextView locationText;
		private TextView educationText;
		private TextView salaryText;
		private Button zanButton;
		private Button msgButton;
		private ImageView companyIcon;
		private TextView dividerLine;
		/**
		 * The pending avatar load for this row view, cancelled when the view is rebound.
		 */
		private VolleyImageLoader.VolleyImageResponse avatarRequest;
		
	} 
	/**
	 * Reads the whole body as a string and dispatches on the request id; each branch cancels the
	 * request in httpService and sends handler messages rather than touching views directly.
	 */
	@Override
	public synchronized void onReponse(Object id, InputStream isData) throws IOException {
		String str = new String(CommonUtils.readBytes(isData));
		if (id.equals(searchRequestId)) {
			httpService.cancelRequest(id);
			try {
				JSONObject result = new JSONObject(str);

				int retcode = result.optInt("retcode");
				if (retcode == 1) {
					JSONArray data = result.optJSONObject("data").optJSONArray("userinfo");
					// A page-1 reply replaces the existing rows, and resetResults forces the same
					// replacement on any page.
					if ((currentPage <= 1 && searchResults.size() > 0)|| resetResults) {
						searchResults.clear();
						resetResults = false;
					}
					// An empty userinfo array means there are no more pages and sends message 4.
					if (data.length() > 0) {
						for (int i = 0; i < data.length(); i++) {
							JSONObject getResult = data.optJSONObject(i);
							SearchListDataCell dc = new SearchListDataCell();
							dc.gid = getResult.optInt("gid");
							// Only users with gid 1 or 4 are kept, and the other fields are not
							// parsed for the rest.
							if(dc.gid != 1 && dc.gid !=4)
								continue;
							dc.uid = getResult.optString("uid");
							dc.nick = getResult.optString("nick");
							dc.age = getResult.optString("age");
							dc.sex = getResult.optString("sex");
							dc.location = getResult.optString("location");
							dc.liveLocation = getResult.optString("live_location");
							dc.liveSubLocation = getResult.optString("live_sublocation");
							dc.height = getResult.optString("height");
							dc.birthpet = getResult.optString("birthpet");
							dc.education = getResult.optString("education");
							dc.salary = getResult.optString("salary");
							dc.salaryTrue = getResult.optString("salary_true");
							dc.avatar150 = getResult.optJSONObject("avatar").optString("150");
							dc.avatar200 = getResult.optJSONObject("avatar").optString("200");
							dc.avatar280 = getResult.optJSONObject("avatar").optString("280");
							dc.avatar70 = getResult.optJSONObject("avatar").optString("70");
							dc.online = getResult.optInt("online");
							dc.isLike = getResult.optInt("is_like");
							dc.isFocus = getResult.optInt("is_focus");
							dc.photoCount = getResult.optInt("photocount");
							dc.realStatus = getResult.optString("real_status");
							
							// When the condition asks for a photo (avatar 1), users whose
							// avatar150 contains "common/default_" are dropped.
							if ((dc.gid != 3)
									&& (searchCondition.avatar != 1 || dc.avatar150.indexOf("common/default_") <= -1)) {
								
								if (dc.realStatus.equals(getString(R.string.str_seaching_friend_title))
										&& !dc.uid.equals(userManager.getProfile().uid)) {
									// Users whose real_status equals str_seaching_friend_title are
									// kept, except the viewer and any uid already in the list.
									if(!containsUser(dc)){
										searchResults.add(dc);
									}
									
								}
							}
						}

						// The page advances even when every user on it was filtered out, so the
						// next pull asks for the following page.
						currentPage++;
						handler.sendEmptyMessage(3);
					} else {
						// 没有更多了
						handler.sendEmptyMessage(4);
					}
				} else if (retcode == -2002){
					// 一秒后重新搜索
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							loadSearchPage();
						}
					}, 1000);
				}else{
					// Any retcode other than 1 or -2002 is handled like "no more data".
					handler.sendEmptyMessage(4);
				}
				
				// The ad request is sent after every search reply that parses, including the
				// delayed-retry case.
				loadAd();
			} catch (Exception e) {
				handler.sendEmptyMessage(4);
				e.printStackTrace();
			}
		} else if (id.equals(likeRequestId)) {
			// A like reply always ends in message 2, which closes the dialog and rebinds the rows.
			httpService.cancelRequest(id);
			try {
				Logger.warn("dev-test", "searchMain---str:" + str);
				JSONObject result = new JSONObject(str);

				// retcode 1 and 2 both mark the row as liked; 2 also shows the server's retmean
				// message, and other codes show the server's retmean or a default failure message.
				int retcode = result.optInt("retcode");
				if (retcode == 1) {
					SearchListDataCell sldc = searchResults.get(likePosition);
					sldc.isLike = 1;
					searchResults.set(likePosition, sldc);
				} else if (retcode == 2) {
					CommonUtils.sendMessage(handler, 1, result.optString("retmean"));
					SearchListDataCell sldc = searchResults.get(likePosition);
					sldc.isLike = 1;
					searchResults.set(likePosition, sldc);
				} else {
					String content = getString(R.string.str_say_hello_failed);
					if (result.has("retmean")) {
						content = result.optString("retmean");
					}
					CommonUtils.sendMessage(handler, 1, content);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(2);
		}else if (id.equals(adRequestId)) {
			// 广告信息结果
			httpService.cancelRequest(id);
			// Ad replies with an empty body or with a retcode other than 1 leave the previous ad
			// fields unchanged and show nothing.
			try {
				Logger.warn("dev-test", "searchmain-ad--str:" + str);
				if (!CommonUtils.isEmpty(str)) {
					JSONObject result = new JSONObject(str);
					int retcode = result.optInt("retcode");
					if (retcode == 1) {
						JSONObject adInfo = result.optJSONObject("data");
						// The image URL is read under a key chosen by CommonUtils.getAdImageKey
						// for this context.
						adImageUrl = adInfo.optString(CommonUtils.getAdImageKey(mContext));
						adUrl = adInfo.optString("url");
						// Session parameters are appended only when the ad URL equals this exact
						// string; the query starts with "?" because the string has none.
						if("m.app.example".equals(adUrl)){
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
							String sid = preferences.getString("PHPSESSID", "");
							String userinfo = preferences.getString("USERINFO", "");
							String keephash = preferences.getString("KEEPHASH", "");
							adUrl += "?session_id="+sid;
							adUrl += "&userinfo="+userinfo;
							adUrl += "&keephash="+keephash;
							adUrl += "&channel_id="+channelCode;
							adUrl += "&vesion_code="+versionCode;
						}
						adType = adInfo.optInt("type");
						adPageName = adInfo.optString("pagename");
						
						// Only now do adType and adPageName match the newly loaded image.
						handler.sendEmptyMessage(5);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(id.equals(certificationRequestId)){
			// 请求平台认证状态
			httpService.cancelRequest(id);
			try {
				JSONObject data = new JSONObject(str);
				
				// Success needs both retcode 1 and retmean "CMI_AJAX_RET_CODE_SUCC"; any other
				// reply shows retmean as a toast.
				if(data.getInt("retcode") == 1 && "CMI_AJAX_RET_CODE_SUCC".equals(data.optString("retmean"))){
					// The status values are stored in static fields of CertificationActivity,
					// where other screens can read them.
					CertificationActivity.authStatus = data.optJSONObject("data").optInt("status");
					CertificationActivity.idPass = data.optJSONObject("data").optInt("idpass");
					CertificationActivity.express = data.optJSONObject("data").optInt("express");
					CertificationActivity.passText = data.optJSONObject("data").optString("pass");
					CertificationActivity.checkText = data.optJSONObject("data").optString("check");
					CertificationActivity.unpassText = data.optJSONObject("data").optString("unpass");
					CertificationActivity.lastAuthStatus = data.optJSONObject("data").optInt("idcardstatus");
					CertificationActivity.lastPhoneStatus = data.optJSONObject("data").optInt("mobilestatus");
					// authStatus 1 does nothing here; any other value falls through to
					// lastAuthStatus.
					switch (CertificationActivity.authStatus) {
					case 1:
						break;
					default:
						// lastAuthStatus 0 or 3 opens a certification form, 1 shows a toast that
						// the check is pending, and other values do nothing.
						switch(CertificationActivity.lastAuthStatus){
						case 0:
						case 3: // 需要提交认证
							// express 1 opens the photo form, and any other value opens the faster
							// form; both receive the chat target saved in getView.
							if(CertificationActivity.express == 1){ //高级认证
								Intent photoIntent = new Intent(mContext,CertificationPhoto.class);
								//传递聊天对象的uid和昵称
								photoIntent.putExtra("chatUid", certificationChatUid);
								photoIntent.putExtra("nickName", certificationNickName);
								
								startActivity(photoIntent);
							}else {			//快速认证
								Intent certificationIntent = new Intent(mContext, CertificationFaster.class);
								//传递聊天对象的uid和昵称
								certificationIntent.putExtra("chatUid", certificationChatUid);
								certificationIntent.putExtra("nickName", certificationNickName);
								
								startActivity(certificationIntent);
							}
							
							setActivityInAnimation();
						
							break;
						case 1: // 平台审核中
							CommonUtils.showToast(mContext, getString(R.string.str_upload_certificate_successful_wait_check));
							
							break;
						default:
							break;
						}
						
						break;
					}
				}else {
					CommonUtils.sendMessage(handler, 1, data.optString("retmean"));
				}
			} catch (JSONException e) {
				// Only JSON errors are caught here, so the dialog is still closed below.
				CommonUtils.sendMessage(handler, 1, getString(R.string.network_error_str));
				e.printStackTrace();
			}
			// Closes the dialog opened by requestRealNameAuth whatever the outcome.
			dismissMyDialog(-1);
		}
	}
	
	/**
	 * Files are never requested here, so this callback does nothing.
	 */
	@Override
	public void onFileDownloaded(Object id, InputStream data)
			throws IOException {
	}

	/**
	 * Either a connection error or a lost network shows the error state through handler case 400.
	 */
	@Override
	public void onEvent(Object source, String event) {
		super.onEvent(source, event);
		if (event.equals("com.galtaza.http.ConnectionError")) {
			handler.sendEmptyMessage(400);
		}
		if (event.equals("NETWORK_CONNECTION_OFF")) {
			handler.sendEmptyMessage(400);
		}
	}
	 /**
	  * Matches users by uid with a linear scan, so adding a page costs up to page size times list
	  * length comparisons.
	  */
	 public boolean containsUser(SearchListDataCell sldc){
		boolean isHave = false;
		
		if(searchResults.size() > 0 && sldc != null){
			for(int i = 0; i < searchResults.size();i++){
				if(searchResults.get(i).uid.equals(sldc.uid)){
					isHave = true;
				}
			}
		}
		return isHave;
	 }
	 
	 /**
	  * Shows the blocking dialog first, which onReponse closes when the reply arrives.
	  */
	 private synchronized void requestRealNameAuth(){
		 showDialog(6);
		 //请求实名认证状态
		StringBuilder sb = new StringBuilder();
		sb.append("mod=authenticate&func=getSMZAuth");
		certificationRequestId = httpService.sendRequestWithParams(this, new String[] {
				"cmiajax/?", sb.toString() }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	 }
	 
	 protected void onPause() {
		 // Matches the registration in onResume; the receiver must be unregistered before the
		 // activity loses the foreground.
		 unregisterReceiver(settingReceiver);
		 super.onPause();
	 }
	 /**双击返回键回到桌面*/
	 private long lastBackPressTime = 0;
		/**
		 * 屏蔽默认回退事件
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			 // Back never closes this screen: one press shows a hint, and a second press within
			 // 2000 ms sends the user to the home screen.
			 if (keyCode == KeyEvent.KEYCODE_BACK){
				 long currentTime = System.currentTimeMillis();
				 // A stale first press is forgotten; for example, presses at 10000 and 13000 ms
				 // are 3000 apart, so the second press is treated as a new first press.
				 if (currentTime - lastBackPressTime > 2000) {
					  lastBackPressTime = 0;
				 }
				 if (lastBackPressTime == 0) {
					    lastBackPressTime = currentTime;
					    CommonUtils.showToast(this,
								getString(R.string.str_press_again_go_launcher));
				 }else {
					// For example, presses at 10000 and 11500 ms are 1500 apart, so the home
					// screen opens; lastBackPressTime is not reset after this.
					if (currentTime - lastBackPressTime <= 2000) {
						Intent intent= new Intent(Intent.ACTION_MAIN);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addCategory(Intent.CATEGORY_HOME);
						startActivity(intent); 
					}
				}
				 // The back key event is always consumed, so the superclass never handles it.
				 return true; 
			 }else{
				return super.onKeyDown(keyCode, event); 
			 }
	}
}
