package com.galtaza.activity.homepage;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.news.NewsListDataCell;
import com.galtaza.activity.register.PhotoPicker;
import com.galtaza.activity.search.SearchConditionCell;
import com.galtaza.activity.search.SearchListDataCell;
import com.galtaza.service.file.VolleyImageLoader;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase;
import com.galtaza.widget.pulltorefresh.PullToRefreshHorizontalScrollView;
import com.galtaza.widget.pulltorefresh.PullToRefreshListView;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Profile screen for one user or a pager over users. With a "searchData" extra it pages through
 * that list, one page per entry; otherwise it shows the single user named by the "uid" extra.
 */
public class HomeMain extends BaseActivity implements View.OnClickListener,
		ResponseCallback {
	public static final String IMAGE_SCAN_UPLOAD_KEY = "image_scan_upload_user_photo";
	private Context context;// 上下文对象

	private String targetUid;// 被查看者 uid
	protected static final int DIALOG_IDLE = 0;
	protected static final int DIALOG_PHOTO_COUNT = 3;
	protected static final int DIALOG_DELETE_NEWS = 5;
	protected static final int DIALOG_LOADING = 6;
	protected static final int DIALOG_ERROR = 9;

	protected static final int MSG_PICK_PHOTO = 12;

	public static final int MSG_PHOTO_REFRESH = 19;

	private String nickName;

	private Object pendingObject;

	private int searchPage;

	private int searchPageSize;

	private SearchConditionCell searchCondition = new SearchConditionCell();// 查找条件

	private TextView labelText1;// 昵称文字

	private boolean introduceExpanded = false;
	private TextView ageHeightText;// 年龄和身高
	private TextView introduceView;// 简介文字

	private TextView distanceText; // 与被查看者距离文字
	private TextView labelText3;// 在线状态文字
	private ImageView imageView7;// 在线指示灯

	private boolean dataLoadedInfo;// 资料载入完成否
	private boolean dataLoadedPhoto; // 相册载入完成否
	private boolean dataLoadedDetails; // 详情载入完成否
	private boolean dataLoadedFriends;// 相似用户是否请求完成？

	private Button actionButton1;// 顶部按钮 昵称
	private Button actionButton2;// 按钮 赞
	private Button actionButton3;// 按钮 关注
	private Button actionButton4;// 按钮 发送消息
	private Button actionButton5;// 按钮 资料
	private Button actionButton6;// 按钮 动态
	private Button actionButton7;// 按钮 举报
	private Button actionButton8;// 按钮 屏蔽
	private Button actionButton9;// 按钮 网络错误 重新加载
	private ImageButton actionImageButton1;// 按钮 更多操作
	private ImageButton actionImageButton2;// 按钮 简介展开与收起
	private ImageButton actionImageButton3;
	private ImageButton actionImageButton4;
	private ImageButton actionImageButton5;
	private ImageButton actionImageButton6;

	private FrameLayout completedFrame;// 完成度父布局

	private RelativeLayout completedLayout;// 完善度内容父布局

	private TextView completedTitleText;// 完善度标题
	private TextView completedText;// 完成度
	private RelativeLayout guide1Layout, guide2Layout, guide3Layout,
			guide4Layout;// 个人中心引导布局
	private TextView guide3PhotoText;

	private PullToRefreshListView listRefresh;// 最下面的listview 刷新控件

	private ImageView avatarView;// 头像
	private TextView avatarHintText;// 头像提示文字

	private UserProfile avatarInfo;

	private boolean avatarUpdated;

	private View imageView6;// 网络错误

	private int counter13;

	private ViewPager homePager;
	private SearchResultAdapter pagerAdapter;// 用户详情页的pager
	private ArrayList<SearchListDataCell> searchResults; // User search result.
	private int counter7;
	private final ArrayList<View> pageViews;
	private LinearLayout containerLayout4;// 更多操作父布局
	private View informationHeaderView;// 个人资料头布局
	private View homePagerHeaderView;// 主页头布局
	private LinearLayout bottomButtonsLayout;// 下方按钮父布局
	private LinearLayout photoLayout;// 第一排小图集合父布局
	private TextView photoTextView;
	private ImageView addPhotoImage;// 添加照片
	private PullToRefreshHorizontalScrollView headerScrollView;// 第一排小图滚动父布局
	private PullToRefreshHorizontalScrollView friendScrollView; // 共同好友的滑动条父布局
	private int counter1;

	private ArrayList<PhotoDataTitle> photoTitles;// 第一排小图集合
	private TextView followTextView;// 关注文字
	private boolean flagL; // 是否带有 messageEach 参数

	private NewsListAdapter listAdapter;// listivew 适配器
	private ArrayList<NewsListDataCell> newsItems;// 最下面的 列表数据集合
	private ListView listView;// 最下面的列表
	private TextView fadeText;// 简略模式下提示文字
	private int counter3;
	private final PhotoPicker registerHelper;

	private String completedRate;
	private boolean isOwnProfile;// 是否查看的是自己

	private boolean disallowIntercept;

	private class UserProfile {
		public String name;
		public String avatarUrl;
		public String city;
		public String birthday;
		public String age;
		public String salary;
		public String email;
		public int age2;
		public int gender;
	}

	private class PhotoItem {
		public String title;
		public String description;
		public String photoId;
		public String url;
		public String date;
	}

	class FeedRef {
		String type;
		String value;
		String name;
	}

	// 按照片 id 升序排列
	public class PhotoTitleAscComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareById((PhotoDataTitle) o1, (PhotoDataTitle) o2);
		}

		public int compareById(PhotoDataTitle lhs, PhotoDataTitle rhs) {
			int i = 0;
			PhotoDataTitle photo1 = lhs;
			PhotoDataTitle photo2 = rhs;
			// If either id is null or not an int, the pair compares as equal. Such items keep no
			// defined place relative to the rest.
			try {
				if (photo1.photoId != null && photo2.photoId != null) {
					int pid1 = Integer.valueOf(photo1.photoId);
					int pid2 = Integer.valueOf(photo2.photoId);
					if (pid1 > pid2) {
						i = 1;
					} else if (pid1 < pid2) {
						i = -1;
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return i;
		}
	}

	// 按 date 降序排列
	public class PhotoItemDescComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareById((PhotoItem) o1, (PhotoItem) o2);
		}

		/**
		 * Despite the method name, this compares the numeric date field, larger value first: dates
		 * 20 and 5 sort as 20 then 5. Null or non-int dates compare as equal.
		 */
		public int compareById(PhotoItem lhs, PhotoItem rhs) {
			int i = 0;
			PhotoItem photo1 = lhs;
			PhotoItem photo2 = rhs;
			try {
				if (photo1.date != null && photo2.date != null) {
					int pid1 = Integer.valueOf(photo1.date);
					int pid2 = Integer.valueOf(photo2.date);
					if (pid1 > pid2) {
						i = -1;
					} else if (pid1 < pid2) {
						i = 1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return i;
		}
	}

	// 按照片 id 降序排列
	public class PhotoTitleDescComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareById((PhotoDataTitle) o1, (PhotoDataTitle) o2);
		}

		/**
		 * Same rules as the ascending comparator with the sign flipped: ids 12 and 3 sort as 12
		 * then 3.
		 */
		public int compareById(PhotoDataTitle lhs, PhotoDataTitle rhs) {
			int i = 0;
			PhotoDataTitle photo1 = lhs;
			PhotoDataTitle photo2 = rhs;
			try {
				if (photo1.photoId != null && photo2.photoId != null) {
					int pid1 = Integer.valueOf(photo1.photoId);
					int pid2 = Integer.valueOf(photo2.photoId);
					if (pid1 > pid2) {
						i = -1;
					} else if (pid1 < pid2) {
						i = 1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return i;
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_main);
		context = this;

		// registerHelper is used with this activity as its host, so this has to run before
		// anything that can trigger a photo pick.
		registerHelper.setActivity(this);

		// 获取上一个界面传递的intent参数
		Intent mIntent = getIntent();

		counter1 = getResources().getDimensionPixelSize(
				R.dimen.global_px110dp);

		homePager = (ViewPager) findViewById(R.id.home_main_parent_pager);
		actionButton1 = (Button) findViewById(R.id.header_btn_left);// 顶部昵称文字
		actionImageButton1 = (ImageButton) findViewById(R.id.header_right_imgbtn);// 顶部更多按钮的icon
		imageView6 = findViewById(R.id.network_error_news);
		actionButton9 = (Button) findViewById(R.id.network_error_btn_refresh);
		containerLayout4 = (LinearLayout) findViewById(R.id.home_main_more_doing);

		guide1Layout = (RelativeLayout) findViewById(R.id.home_main_ll_guide1);
		guide2Layout = (RelativeLayout) findViewById(R.id.home_main_rl_guide2);
		guide3Layout = (RelativeLayout) findViewById(R.id.home_main_rl_guide3);
		guide4Layout = (RelativeLayout) findViewById(R.id.home_main_ll_guide4);

		actionButton7 = (Button) findViewById(R.id.home_main_btn_report);
		actionButton8 = (Button) findViewById(R.id.home_main_btn_shield);
		guide3PhotoText = (TextView) findViewById(R.id.home_main_guide3_tv_photo);

		// make sure we've gone
		imageView6.setVisibility(View.GONE);

		actionButton8.setOnClickListener(this);
		actionButton7.setOnClickListener(this);
		actionButton1.setOnClickListener(this);// 标题
		actionImageButton1.setOnClickListener(this);// 更多按钮
		actionButton9.setOnClickListener(this);// 重新加载网络数据

		guide1Layout.setOnClickListener(this);
		guide2Layout.setOnClickListener(this);
		guide3Layout.setOnClickListener(this);
		guide4Layout.setOnClickListener(this);

		containerLayout4.setOnClickListener(this);
		containerLayout4.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (containerLayout4.isShown()) {
					containerLayout4.setVisibility(View.GONE);
				}
				return false;
			}
		});
		Drawable back_icn = getResources().getDrawable(R.drawable.icn_back);
		actionButton1.setBackgroundResource(R.drawable.button_right_header_selector);
		actionButton1.setCompoundDrawablesWithIntrinsicBounds(back_icn, null,
				null, null);
		actionImageButton1.setImageResource(R.drawable.btn_gengduo);

		pagerAdapter = new SearchResultAdapter(context, pageViews);

		homePager.setAdapter(pagerAdapter);

		// This listener is registered before setCurrentItem further down, so a jump to a non-zero
		// start index already loads that page through onPageSelected.
		homePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// The position indexes both searchResults and pageViews. They stay in step because
				// one page view is inflated per result.
				targetUid = searchResults.get(arg0).uid;
				String id = userManager.getUserInfo().uid;
				completedRate = userManager.getUserInfo().completedRate;

				// Recomputed on every page change, so the own-profile layout follows whichever
				// user is shown.
				if (targetUid.equals(id)) {
					isOwnProfile = true;
				} else {
					isOwnProfile = false;
				}

				nickName = searchResults.get(arg0).nickname;
				loadPage((View) pageViews.get(arg0), arg0);
			}
		});
		if (mIntent.hasExtra("searchSettingData")) {
			SearchConditionCell scc = getIntent().getParcelableExtra(
					"searchSettingData");
			if (scc != null) {
				searchCondition = scc;
			}
			// Stores the page after the one the caller passed: an incoming searchPage of 2 gives 3
			// here, and a missing extra gives 1.
			searchPage = getIntent().getIntExtra("searchPage", 0) + 1;
			searchPageSize = getIntent().getIntExtra("SearchPageSize", 0);
		}
		// Only the presence of "messageEach" matters; its value is never read.
		if (mIntent.hasExtra("messageEach")) {
			flagL = true;
		} else {
			flagL = false;
		}
		if (mIntent.hasExtra("searchData")) {
			searchResults = mIntent.getParcelableArrayListExtra("searchData");// 列表用户详情传过来
																				// 的
																				// 数据集合
			counter7 = mIntent.getIntExtra("searchIndex", 0);// 用户在列表中点击的位置

			// False only when the pager holds the whole result list; the single-user branch sets
			// it true.
			disallowIntercept = false;

			for (int i = 0; i < searchResults.size(); i++) {
				View viewNews = getLayoutInflater().inflate(
						R.layout.news_main_list, null);
				pageViews.add(viewNews);
			}

			// The adapter must learn the page count before setCurrentItem, or the pager cannot
			// move to the requested index.
			pagerAdapter.notifyDataSetChanged();

			targetUid = searchResults.get(counter7).uid;

			String id = userManager.getUserInfo().uid;
			completedRate = userManager.getUserInfo().completedRate;

			if (targetUid.equals(id)) {
				isOwnProfile = true;
			} else {
				isOwnProfile = false;
			}
			nickName = searchResults.get(counter7).nickname;

			homePager.setCurrentItem(counter7);

			// 第 0 页不会触发 onPageSelected，需要手动加载
			if (counter7 == 0) {
				loadPage((View) pageViews.get(counter7), counter7);
			}

			return;
		} else {
			disallowIntercept = true;

			View viewNews = getLayoutInflater().inflate(
					R.layout.news_main_list, null);
			pageViews.add(viewNews);
			pagerAdapter.notifyDataSetChanged();

			// Callers of the single-user form must pass "uid", because targetUid.equals is called
			// on it right away.
			targetUid = mIntent.getStringExtra("uid");
			String id = userManager.getUserInfo().uid;
			completedRate = userManager.getUserInfo().completedRate;

			if (targetUid.equals(id)) {
				isOwnProfile = true;
			} else {
				isOwnProfile = false;
			}
			nickName = mIntent.getStringExtra("nickname");

			homePager.setCurrentItem(0);
			// Only one page exists in this mode.
			homePager.setClickable(false);
			loadPage((View) pageViews.get(0), 0);
		}

	}

	/**
	 * Rebinds every per-page field to the page view at page_index and starts loading that user's
	 * data. Each call resets the load flags and shows the loading dialog.
	 */
	private void loadPage(View view, int page_index) {
		// 开始加载data时候 把 imageView 正在加载的 全部清理
		imageLoader.d();

		// Remembers which pager page the current load belongs to.
		counter13 = page_index;

		// Show loading dialog.
		this.showDialog(HomeMain.DIALOG_LOADING);

		// Reset data loaded states.
		dataLoadedInfo = false;
		dataLoadedPhoto = false;
		dataLoadedFriends = false;
		dataLoadedDetails = false;

		// 移除旧的 listview 头
		if (homePagerHeaderView != null && listView != null) {
			listView.removeHeaderView(homePagerHeaderView);
		}

		if (informationHeaderView != null && listView != null) {
			listView.removeHeaderView(informationHeaderView);
		}

		listRefresh = (PullToRefreshListView) view
				.findViewById(R.id.news_main_list);
		listRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
		// A pull-down restarts the feed at page 1. A pull-up keeps counter3 as it is and asks for
		// the next feed request from there.
		listRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				counter3 = 1;
				requestFeedList();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				requestFeedList();
			}
		});

		listView = listRefresh.getRefreshableView();

		final View viewInformation = getLayoutInflater().inflate(
				R.layout.home_main_information, null);
		final View homePagerView = getLayoutInflater().inflate(
				R.layout.home_main_home_pager, null);
		final LinearLayout llInformation = (LinearLayout) viewInformation
				.findViewById(R.id.home_main_ll_information);
		this.informationHeaderView = viewInformation;
		this.homePagerHeaderView = homePagerView;
		// 加入listview 头
		listView.addHeaderView(homePagerView);
		listView.addHeaderView(viewInformation);

		// 红圈按钮
		actionButton3 = (Button) view
				.findViewById(R.id.home_main_header_button_guanzhu);
		actionButton4 = (Button) view
				.findViewById(R.id.home_main_header_button_msg);
		actionButton2 = (Button) view
				.findViewById(R.id.home_main_header_button_zan);
		actionButton5 = (Button) homePagerView
				.findViewById(R.id.home_main_btn_information);
		actionButton6 = (Button) homePagerView
				.findViewById(R.id.home_main_btn_news);
		ageHeightText = (TextView) homePagerView
				.findViewById(R.id.home_main_age_height_area);
		distanceText = (TextView) homePagerView
				.findViewById(R.id.home_main_distance);
		labelText1 = (TextView) homePagerView.findViewById(R.id.home_main_nick);
		labelText3 = (TextView) homePagerView.findViewById(R.id.home_main_online);
		avatarView = (ImageView) homePagerView// 头像ImageView
				.findViewById(R.id.home_main_user_avatar);
		bottomButtonsLayout = (LinearLayout) view// 红圈按钮父布局
				.findViewById(R.id.home_main_ly_bottom_btn);

		completedLayout = (RelativeLayout) view.findViewById(R.id.home_main_rl_completed);
		completedTitleText = (TextView) view.findViewById(R.id.home_main_tv_completed_title);
		completedText = (TextView) view.findViewById(R.id.home_main_tv_completed);
		completedFrame = (FrameLayout) view.findViewById(R.id.home_main_fl_completed);

		avatarHintText = (TextView) homePagerView.findViewById(R.id.home_main_tv_avatar);

		imageView7 = (ImageView) homePagerView.findViewById(R.id.home_main_user_online);

		// 防止被 gone掉
		actionButton4.setVisibility(View.VISIBLE);
		actionButton2.setVisibility(View.VISIBLE);
		actionButton3.setVisibility(View.VISIBLE);

		// The disabled button marks the selected tab; this page opens on the information tab.
		actionButton5.setEnabled(false);// 默认选中资料
		actionButton6.setEnabled(true);// 动态 可用点击

		// The next lines dereference introduceView, fadeText and actionImageButton2-6, none of
		// which this method assigns. They must be set by the time this call returns.
		this.initViews(viewInformation);
		// 简介的 （缩进或展开） 点击事件 和 展开缩进按钮
		introduceView.setOnClickListener(this);
		fadeText.setOnClickListener(this);
		actionImageButton2.setOnClickListener(this);

		actionButton3.setOnClickListener(this);
		actionButton4.setOnClickListener(this);
		actionButton2.setOnClickListener(this);

		actionButton5.setOnClickListener(new View.OnClickListener() {
			// 资料
			@Override
			public void onClick(View v) {
				actionButton6.setEnabled(true);
				actionButton5.setEnabled(false);
				llInformation.setVisibility(View.VISIBLE);// 个人资料
				// The information tab has no pull refresh, and the feed list is emptied so it
				// leaves no rows under the information header.
				listRefresh.setMode(PullToRefreshBase.Mode.DISABLED);

				newsItems.clear();// 动态清空
				listAdapter.notifyDataSetChanged();

			}
		});

		actionButton6.setOnClickListener(new View.OnClickListener() {
			// 动态
			@Override
			public void onClick(View v) {
				actionButton6.setEnabled(false);
				actionButton5.setEnabled(true);
				llInformation.setVisibility(View.GONE);// 个人资料
				listRefresh.setMode(PullToRefreshBase.Mode.BOTH);
				// Switching to the news tab always restarts the feed at page 1.
				counter3 = 1;
				showDialog(DIALOG_LOADING);
				requestFeedList();
			}
		});

		actionImageButton6.setOnClickListener(this);
		actionImageButton5.setOnClickListener(this);

		actionImageButton4.setOnClickListener(this);
		actionImageButton3.setOnClickListener(this);
		avatarView.setOnClickListener(this);

		labelText1.setText(nickName);

		if (isOwnProfile == true) {
			// Only user himself allow uploading image.
			if(userManager.getUserInfo().avatarState == 1 && (userManager.getUserInfo().avatarVerifyStatus == 0 || userManager.getUserInfo().avatarVerifyStatus == 3)){//未审 审核失败

				// "1".equals is null-tolerant; any other gender value, null included, gets the
				// female placeholder.
				if ("1".equals(userManager.getUserInfo().gender)) {
					avatarView.setImageResource(R.drawable.avatar_upload_man);
				} else {
					avatarView.setImageResource(R.drawable.avatar_upload_woman);
				}

			}else{
				volleyImageLoader.a(userManager.getUserInfo().avatarUrl,
						VolleyImageLoader.getImageListener(avatarView));
			}
			// Any avatarState other than 0 hides the hint.
			if (userManager.getUserInfo().avatarState == 0) {
				// 审核中 显示提示文字
				avatarHintText.setVisibility(View.VISIBLE);
			} else {
				avatarHintText.setVisibility(View.GONE);
			}

			// 显示个人资料的完成度情况

			completedLayout.setVisibility(View.VISIBLE);
			bottomButtonsLayout.setVisibility(View.GONE);

			followTextView.setVisibility(View.GONE);// 红色地带 的关注文字不显示
			labelText3.setVisibility(View.GONE);
			distanceText.setVisibility(View.GONE);
			actionImageButton1.setVisibility(View.GONE);// 查看别人中 第1排的更多按钮icon
			actionImageButton6.setVisibility(View.VISIBLE);

			actionImageButton5.setVisibility(View.VISIBLE);
			actionImageButton4.setVisibility(View.VISIBLE);
			actionImageButton3.setVisibility(View.VISIBLE);
			actionButton1.setText(R.string.personal_center_my_information);

			// Init add photo function.

			LinearLayout.LayoutParams itemParam2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemParam2.width = getResources().getDimensionPixelSize(
					R.dimen.global_px110dp);
			itemParam2.height = getResources().getDimensionPixelSize(
					R.dimen.global_px110dp);
			itemParam2.rightMargin = getResources().getDimensionPixelSize(
					R.dimen.global_px8dp);

			addPhotoImage = new ImageView(this);
			addPhotoImage.setOnClickListener(this);
			addPhotoImage.setVisibility(View.GONE);

			addPhotoImage.setImageResource(R.drawable.profile_addphoto);

			// Index 0 puts the add-photo tile ahead of every photo in the row. It is 110dp square
			// with an 8dp right margin and starts hidden.
			photoLayout.addView(addPhotoImage, 0, itemParam2);

		} else {

			// A view record is added only when looking at someone else, never for one's own
			// profile.
			this.addLookRecord(this.targetUid);

			if (nickName != null) {
				actionButton1.setText(nickName);
			}

			actionImageButton1.setVisibility(View.VISIBLE);
			labelText3.setVisibility(View.GONE);
			distanceText.setVisibility(View.GONE);

			followTextView.setVisibility(View.VISIBLE);
			bottomButtonsLayout.setVisibility(View.VISIBLE);

			actionImageButton6.setVisibility(View.GONE);
			actionImageButton5.setVisibility(View.GONE);
			actionImageButton4.setVisibility(View.GONE);
			actionImageButton3.setVisibility(View.GONE);

			completedLayout.setVisibility(View.GONE);
		}

		// 第一排小图 横向刷新
		headerScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<HorizontalScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<HorizontalScrollView> refreshView) {
						HomeMain.this.showPhotos();
					}
				});

		// 共同好友的 上下 刷新

		friendScrollView.setPullToRefreshEnabled(false);

		// Set scrollView reference.
		headerScrollView.vp = homePager;
		friendScrollView.vp = homePager;

		// 第一排 图片集合
		photoTitles = new ArrayList<PhotoDataTitle>();
		// 请求共同好友集合
		if (!isOwnProfile) {
			// Similar users are requested only for other people's profiles.
			requestSimilarUsers();
		}

		// 请求 用户资料
		loadUserInfo();

		// The feed list and its adapter are replaced on each load, so the news tab starts empty
		// for every user.
		newsItems = new ArrayList<NewsListDataCell>();
		listAdapter = new NewsListAdapter();
		listView.setAdapter(listAdapter);

		avatarInfo = new UserProfile();

		avatarUpdated = false;

		// Every page load starts with the introduction collapsed to 3 lines and the expand arrow
		// showing.
		introduceView.setMaxLines(3);
		introduceExpanded = false;
		fadeText.setVisibility(View.VISIBLE);
		actionImageButton2.setImageResource(R.drawable.icn_arrow_zhankai);
	}
}
