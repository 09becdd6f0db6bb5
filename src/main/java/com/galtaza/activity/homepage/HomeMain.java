package com.galtaza.activity.homepage;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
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
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.widget.pulltorefresh.PullToRefreshHorizontalScrollView;
import com.galtaza.widget.pulltorefresh.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

public class HomeMain extends BaseActivity implements View.OnClickListener, ResponseCallback{

	public static final String IMAGE_SCAN_UPLOAD_KEY = "image_scan_upload_user_photo";
	
	protected static final int DIALOG_IDLE = 0;
	
	/**
	 * These sit above the 2 to 23 block and do not overlap it; 24 is unused.
	 */
	private static final int REQ_CODE_25 = 25;
	private static final int REQ_CODE_26 = 26;
	private static final int REQ_CODE_27 = 27;
	private static final int REQ_CODE_28 = 28;
	private static final int REQ_CODE_29 = 29;
	private static final int REQ_CODE_30 = 30;
	
	protected static final int REQ_CODE_2 = 2;
	protected static final int DIALOG_PHOTO_COUNT = 3;
	protected static final int REQ_CODE_4 = 4;
	protected static final int DIALOG_DELETE_NEWS = 5;
	protected static final int DIALOG_LOADING = 6;
	protected static final int REQ_CODE_8 = 8;
	protected static final int DIALOG_ERROR = 9;
	protected static final int MSG_AVATAR_UPLOAD = 10;
	protected static final int REQ_CODE_11 = 11;
	protected static final int MSG_PICK_PHOTO = 12;
	protected static final int MSG_AVATAR_DATA = 13;
	public static final int MSG_ADD_PHOTO = 14;
	public static final int REQ_CODE_15 = 15;
	public static final int MSG_FEED_UPDATE = 16;
	public static final int REQ_CODE_17 = 17;
	public static final int MSG_PHOTO_STATUS = 18;
	public static final int MSG_PHOTO_REFRESH = 19;
	
	protected static final int MSG_SHIELD_RESULT = 20;
	protected static final int MSG_AVATAR_REFRESH = 21;
	protected static final int MSG_NETWORK_ERROR = 22;
	
	protected static final int MSG_VISITED_MARK = 23;
	
	/**
	 * Takes 7, the one gap between DIALOG_LOADING (6) and REQ_CODE_8 (8). Values 2 through 23 are
	 * all distinct, so a new constant in this group needs a number not already taken.
	 */
	public static final int MSG_PHOTO_DELETE = 7;
	
	/**
	 * 用户基本头像类
	 */
	private class UserProfile{
		public String name;
		public String avatarUrl;
		public String city;
		public String age;
		public String birthday;
		public String salary;
		public String email;
		public int age2;
		public int gender;
	}
	
	/**
	 * 图示特征
	 */
	protected static final int[] TAG_ICON_IDS = {
			R.drawable.icn_tag_music,
			R.drawable.icn_tag_tv,
			R.drawable.icn_tag_sport,
			R.drawable.icn_tag_tour,
			R.drawable.icn_tag_career,
			R.drawable.icn_tag_game,
			R.drawable.icn_tag_hobby,
			R.drawable.icn_tag_read,
			R.drawable.icn_tag_food,
			R.drawable.icn_tag_character,
			R.drawable.icn_tag_introduce,
			R.drawable.icn_tag_other
	};
	
	public File photoFile;
	
	private Button actionButton1;	// 跳转按钮
	private ImageButton actionImageButton1;	// 喜欢按钮
	private Button actionButton2;	// 跳转按钮
	private Button actionButton3;	// 跳转按钮
	private Button actionButton4;	// 跳转按钮
	
	private TextView labelText1;	// 昵称
	private TextView ageHeightText;		// 年龄/身高
	private TextView labelText3;	// 所在地
	private TextView distanceText;	// 距离
	
	private ImageView avatarView;	// 头像
	
	private Button actionButton5;
	private Button actionButton6;
	
	private Context context;
	private SearchResultAdapter pagerAdapter;	// 适配器
	
	private LinearLayout rootLayout;	// 根布局

	private PullToRefreshHorizontalScrollView headerScrollView;	// 下拉刷新

	private String targetUid;	// 目标用户UID
	private String nickName;	// 用户昵称

	private Object objectValue1;	// 获取配置对象
	private Object conditionsRequest;
	private Object objectValue3;

	private Object feedRequest;		// 获取用户订阅
	private Object focusRequest;	// 用户用户关注
	
	private Object errorRequestA;
	private Object errorRequestB;
	private Object errorRequestC;
	private Object errorRequestD;
	
private Object likeRequest;
	private Object likeRequest2;
	
	private Object avatarUploadRequest;
	private Object avatarRequest;
	
	private Object blacklistRequest;
	private Object addLookRequest;
	private Object deleteFeedRequest;
	private Object identityAuthRequest;	// 获取审核
	private Object objectValue18;
	private Object objectValue19;
	private Object deleteFocusRequest;	//取消关注
	private Object objectValue21;
	
	private TextView constellationText;
	private TextView ageText;
	private TextView areaView;
	private TextView labelText8;
	private TextView heightText;
	
	private TextView educationText;
	private TextView salaryView;
	private TextView carView;
	
	private TextView houseView;
	private TextView detailsNativePlaceText;
	
	private Button actionButton8;
	
	private ArrayList<PhotoDataTitle> photoTitles;

	private UserProfile avatarInfo;
	private LinearLayout bottomButtonsLayout;
	
	private ImageButton actionImageButton3;	// 喜欢按钮
	private ImageButton actionImageButton4;	// 私信按钮
	private ImageButton actionImageButton5;	// 邀约按钮
	private ImageButton actionImageButton6;	// 约会按钮
	private ImageView addPhotoImage;
	
	private String avatarPath;	// 头像原是路径
	private String avatarPath2;	// 裁切头像路径
	private String completedRate;
	
	private RelativeLayout completedLayout;
	private TextView completedTitleText;
	private TextView completedText;
	private FrameLayout completedFrame;
	
	private TextView avatarHintText;	// 头像认证信息
	private ImageView houseImage;
	private LinearLayout containerLayout2;
	
	private int counter1;
	private PullToRefreshListView listRefresh;
	private ListView listView;
	
	private NewsListAdapter listAdapter;
	private ArrayList<NewsListDataCell> newsItems;
	
	private LinearLayout certificationLayout;
	private LinearLayout containerLayout4;

	private Button actionButton7;
	private RelativeLayout expandSectionLayout;
	
	private TextView expandSectionLabel;
	private View[] tagViews;
	private RelativeLayout guide1Layout;
	private RelativeLayout guide2Layout;
	private RelativeLayout guide3Layout;
	private RelativeLayout guide4Layout;
	
	private TextView guide3PhotoText;
	private LinearLayout certificationContainer;
	private int counter6;
	
	private ViewPager homePager;
	private boolean flagK;
	private View homePagerHeaderView;
	private View informationHeaderView;
	private View imageView6;
	private Button actionButton9;
	private RelativeLayout bodySizeLayout;
	private TextView bodySizeDivider;
	private RelativeLayout sectionLayout8;
	private TextView labelText43;
	private RelativeLayout hometownRow;
	private TextView hometownLabel;
	private RelativeLayout householdRow;
	private TextView householdLabel;
	private RelativeLayout companyNameLayout;
	private TextView companyNameDivider;
	private RelativeLayout companyTypeLayout;
	private TextView companyTypeDivider;
	private RelativeLayout sectionLayout13;
	private TextView labelText48;
	private RelativeLayout sectionLayout14;
	private TextView labelText49;
	private RelativeLayout drinkLayout;
	private TextView drinkDivider;
	private RelativeLayout moneyLayout;
	private TextView labelText51;
	private RelativeLayout childPlanLayout;
	private TextView childPlanDivider;
	private RelativeLayout marriagePlanRow;
	private ImageView imageView7;
	private RelativeLayout careerLayout;
	private TextView careerDivider;
	private RelativeLayout salaryLayout;
	private TextView labelText54;
	private RelativeLayout carLayout;
	private TextView carDivider;
	private RelativeLayout houseLayout;
	private TextView houseDivider;
	
	private RelativeLayout childLayout;
	private TextView childDivider;
	
	private int searchPage;
	private int searchPageSize;
	
	private int counter13;
	private LinearLayout containerLayout7;
	private PullToRefreshHorizontalScrollView friendScrollView;
	
	private TextView friendTitleView;
	private TextView friendCountView;
	
	private TextView friendsAgeText;
	private TextView friendsHeightText;
	private TextView friendsEducationText;
	private TextView friendsAreaText;
	private TextView friendsHukouText;
	private TextView childView;
	
	/**
	 * Created along with the activity object, so it is non-null before any view setup runs.
	 */
	private SearchConditionCell searchCondition = new SearchConditionCell();
	private TextView detailsHukouText;
	private TextView detailsWeightText;
	private TextView followTextView;
	
	private TextView careerView;	// 职业
	private TextView introduceView;
	/**
	 * The introduction starts collapsed.
	 */
	private boolean introduceExpanded = false;
	private ImageButton actionImageButton2;
	private TextView companyNameView;
	private TextView companyTypeView;
	private TextView workStateView;
	private TextView smokeView;
	private TextView drinkView;
	private TextView moneyView;
	private TextView childPlanView;
	private TextView marriagePlanView;
	private TextView bodySizeView;
	private TextView birthpetView;
	private TextView fadeText;
	private ImageView educationImage;
	
	private ImageView imageView2;
	private ImageView carImage;
	/**
	 * These final fields have no initializer here, so every constructor must assign each of them
	 * exactly once, or the class will not compile.
	 */
	private final int requestIdBase;
	private boolean dataLoadedInfo;
	private boolean dataLoadedPhoto;
	private boolean dataLoadedFriends;
	private boolean dataLoadedDetails;
	private boolean flagE;
	protected ArrayList<PhotoItem> photoItems;
	protected ArrayList<String> photoIds;
	private int pageIndex;
	private int counter3;
	private final int pageSize;
	private boolean isOwnProfile;
	private final PhotoPicker registerHelper;
	private final int requestCodeCamera;
	private final int requestCodeAlbum;
	private final int requestCodeCrop;
	private boolean clipPending;
	private boolean flagH;
	private boolean isLiked;
	private int counter4;
	private final String defaultEmptyText;
	private int barFullWidth;
	private boolean avatarUpdated;
	private final String[] certificationNames;
	private final int[] certificationIcons;
	/**
	 * The list reference is final, but its contents still change freely. It can be cleared or
	 * refilled, never replaced.
	 */
	private final ArrayList<View> pageViews;
	private ArrayList<SearchListDataCell> searchResults;
	private int counter7;
	private int counter8;
	private int counter9;
	private int counter10;
	private final ArrayList<String> photoPaths;
	private boolean isMultiPhotoFlag;
	private final ArrayList<String> pendingFollowIds;
	private boolean flagL;
	private boolean disallowIntercept;
	private final ArrayList<FeedRef> friendList;
	private final Handler handler;

	class FeedRef {
		String name;	// 名称
		String value;	// 图片名称
		String type;	// 类型
	}
	
	/**
	 * Raw Comparator, so compare receives plain Objects and casts them itself. The class is inner,
	 * not static, so an instance can only be made through an existing HomeMain.
	 */
	public class PhotoIdComparator implements Comparator {
		
		@Override
		public int compare(Object a, Object b) {
			// The cast sits outside the try in compareByPhotoItemId. Passing anything other than a
			// PhotoItem throws ClassCastException to the caller instead of returning 0.
			return compareByPhotoItemId((PhotoItem) a, (PhotoItem) b);
		}
		
		/**
		 * Orders photos by numeric id, largest first. For ids "12" and "7" it returns -1, so "12"
		 * sorts ahead of "7", where plain string order would put "7" first.
		 */
		public int compareByPhotoItemId(PhotoItem a, PhotoItem b) {
			int result = 0;
			try {
				// If either id is null, result stays 0 and the two photos count as equal.
				if (a.photoId != null && b.photoId != null) {
					// Integer.valueOf throws NumberFormatException on a non-numeric id or one
					// outside int range, such as "3000000000". The catch then leaves result at 0,
					// so that pair counts as equal even when the other id parsed.
					int aId = Integer.valueOf(a.photoId);
					int bId = Integer.valueOf(b.photoId);
					if (aId > bId) {
						result = -1;
					}
					else if (aId < bId) {
						result = 1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}
	
	private class PhotoItem {
		public String title;
		public String url;
		public String description;
		public String date;
		/**
		 * Held as text, but it must be a decimal int for PhotoIdComparator to order by it. Any
		 * other value leaves the photo unordered relative to the rest.
		 */
		public String photoId;
	}
}
