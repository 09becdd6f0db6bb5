/*
 * Shows one user's profile, or a swipeable run of search results, where each page is a
 * pull-to-refresh list: two header views hold the profile summary and details, and the rows hold
 * that user's feed. Each request method stores the object httpService returns in a field of its
 * own. onReponse matches a reply against those fields, tags a Message with a code and posts it to
 * handler, whose switch parses the JSON and updates views on the main thread. The first user-info
 * reply for a page chains the photo request, the first photo reply chains the conditions request,
 * and a conditions reply near the end of the results fetches another search page. The four
 * dataLoaded flags and isSearching decide when showGuides closes the loading dialog and opens a
 * guide overlay, while the upload counters are shared between onActivityResult, which starts an
 * upload batch, and handler code 6, which continues it.
 */
package com.galtaza.activity.homepage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.center.CertificationActivity;
import com.galtaza.activity.center.CertificationFaster;
import com.galtaza.activity.center.CertificationPhoto;
import com.galtaza.activity.commen.ClipPhoto;
import com.galtaza.activity.commen.ShowPhotoActivity;
import com.galtaza.activity.imagescan.ImageScanActivity;
import com.galtaza.activity.message.ChatMain;
import com.galtaza.activity.news.NewsListDataCell;
import com.galtaza.activity.register.PhotoPicker;
import com.galtaza.activity.search.SearchConditionCell;
import com.galtaza.activity.search.SearchListDataCell;
import com.galtaza.log.Logger;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.file.StorageUtils;
import com.galtaza.service.file.VolleyImageLoader;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.FileNameUtil;
import com.galtaza.util.ImageUtils;
import com.galtaza.util.UserConfig;
import com.galtaza.widget.FaceConversionUtil;
import com.galtaza.widget.TopCropImageView;
import com.galtaza.widget.ViewPagerAdapter;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase;
import com.galtaza.widget.pulltorefresh.PullToRefreshHorizontalScrollView;
import com.galtaza.widget.pulltorefresh.PullToRefreshListView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every view registered with setOnClickListener(this). It is also
 * the ResponseCallback that httpService calls with each reply, so every request sent with this as
 * the callback ends in onReponse.
 */
public class HomeMain extends BaseActivity implements View.OnClickListener, ResponseCallback{

	/**
	 * Extra key set to true when ImageScanActivity is opened from the photo-source dialog. It is
	 * sent next to "image_scan_select_length", which caps how many images can be picked.
	 */
	public static final String IMAGE_SCAN_UPLOAD_KEY = "image_scan_upload_user_photo";
	
	/**
	 * DIALOG_IDLE and MSG_USER_INFO share the value 0. onReponse sets MSG_USER_INFO for the
	 * user-info reply, and the handler's first case matches the literal 0.
	 */
	protected static final int DIALOG_IDLE = 0;
	protected static final int MSG_USER_INFO = 0;
	
	/**
	 * These six values equal the message codes that onReponse writes for the delete-feed,
	 * identity-auth, same-tags, search, unfollow and similar-users replies. The handler switch
	 * matches those codes as literal numbers, so changing a value here does not change the
	 * handler.
	 */
	private static final int REQ_CODE_25 = 25;
	private static final int REQ_CODE_26 = 26;
	private static final int REQ_CODE_27 = 27;
	private static final int REQ_CODE_28 = 28;
	private static final int REQ_CODE_29 = 29;
	private static final int REQ_CODE_30 = 30;
	
	/**
	 * DIALOG_LOADING (6) is the id passed to showDialog and dismissMyDialog around most requests,
	 * and DIALOG_DELETE_NEWS (5) is used around feed deletion. Upload progress uses the literal 7,
	 * and several replies also call dismissMyDialog(-1).
	 */
	protected static final int REQ_CODE_2 = 2;
	protected static final int DIALOG_PHOTO_COUNT = 3;
	protected static final int REQ_CODE_4 = 4;
	protected static final int DIALOG_DELETE_NEWS = 5;
	protected static final int DIALOG_LOADING = 6;
	protected static final int REQ_CODE_8 = 8;
	protected static final int DIALOG_ERROR = 9;
	/**
	 * MSG_AVATAR_UPLOAD, MSG_PICK_PHOTO and MSG_AVATAR_DATA name handler cases. The code 12 that
	 * showPhotoSourceDialog hands to the list dialog together with handler has the value of
	 * MSG_PICK_PHOTO.
	 */
	protected static final int MSG_AVATAR_UPLOAD = 10;
	protected static final int REQ_CODE_11 = 11;
	protected static final int MSG_PICK_PHOTO = 12;
	protected static final int MSG_AVATAR_DATA = 13;
	/**
	 * MSG_ADD_PHOTO (14) doubles as the request code for the introduction, information,
	 * friend-criteria and details editors. onActivityResult tests requestCode 14 and then switches
	 * on RESULT_OK and on the result codes 15, 17 and 18, which have the values of REQ_CODE_15,
	 * REQ_CODE_17 and MSG_PHOTO_STATUS.
	 */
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
	 * Same value as the literal 7 used with showDialog and dismissMyDialog while a photo or avatar
	 * upload runs.
	 */
	public static final int MSG_PHOTO_DELETE = 7;
	
	/**
	 * 用户基本头像类
	 */
	private class UserProfile{
		/**
		 * Holds the target's 150 px avatar URL, taken from the "150" entry of data.avatar in
		 * showUserInfo, and passed to CommonUtils.loadAvatar for the header image.
		 */
		public String name;
		/**
		 * Holds the 280 px avatar URL. buildPhotoTitles uses it as the caption of the avatar entry
		 * it puts first in photoTitles.
		 */
		public String avatarUrl;
		/**
		 * Holds the server's isHasAvatar value, or "0" when no avatar object came back.
		 * buildPhotoTitles adds the avatar entry only when it is "1" or "2".
		 */
		public String city;
		/**
		 * Holds the target's gid. The value "9" makes the follow, wave and message clicks show a
		 * toast instead of sending anything.
		 */
		public String age;
		/**
		 * Holds the target's sex. The follow, wave, message and report handlers compare it with
		 * the signed-in user's sex, and "1" picks the him text for the similar-users title.
		 */
		public String birthday;
		/**
		 * Holds the black flag from the user-info reply and is set to "1" after a successful
		 * block. While it is "1", the follow, wave and message actions only show a toast.
		 */
		public String salary;
		/**
		 * Holds avatar_pid, which is copied into the thumbPath of the avatar entry in photoTitles.
		 */
		public String email;
		/**
		 * Holds likeAvatarCnt, which is copied into the width field of the avatar entry.
		 */
		public int age2;
		/**
		 * Holds islikeAvatar, which is copied into the height field of the avatar entry.
		 */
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
	
	/**
	 * Output file handed to the camera through EXTRA_OUTPUT in openCamera. The camera result (code
	 * 104) rebuilds it at the same cache path when it is null, so the clip step always receives a
	 * path.
	 */
	public File cameraPhotoFile;
	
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
	
	/**
	 * Set to this in onCreate. It is the Context for dialogs, toasts, intents and inflaters,
	 * including inside the inner listeners and the adapter.
	 */
	private Context context;
	private ViewPagerAdapter pagerAdapter;	// 适配器
	
	private LinearLayout rootLayout;	// 根布局

	/**
	 * Rebound by initViews on every loadPage to the photo strip of the current page's details
	 * header. Pulling it calls showPhotos for the next five photos, and showPhotos always ends its
	 * refresh.
	 */
	private PullToRefreshHorizontalScrollView headerScrollView;	// 下拉刷新

	/**
	 * Uid of the profile on the page now shown. onCreate and onPageSelected set it before
	 * loadPage, and every profile, photo, follow, wave, feed and block request reads it at the
	 * moment the request is built.
	 */
	private String targetUid;	// 目标用户UID
	private String nickName;	// 用户昵称

	/**
	 * Each of these fields keeps the object httpService returned for the last request of one kind.
	 * onReponse compares a reply's id against them to choose the message code, so sending a new
	 * request of the same kind replaces the old handle.
	 */
	private Object userInfoRequest;	// 获取配置对象
	private Object conditionsRequest;
	private Object photosRequest;

	private Object feedRequest;		// 获取用户订阅
	private Object focusRequest;	// 用户用户关注
	
	/**
	 * Upload handles chosen by the type argument of uploadUserPhoto, from 0 to 3. A reply on any
	 * of them becomes message 6, which drives the upload sequence.
	 */
	private Object errorRequestA;
	private Object errorRequestB;
	private Object errorRequestC;
	private Object errorRequestD;
	
private Object likeRequest;
	private Object likeRequest2;
	
	private Object avatarUploadRequest;
	/**
	 * Handle of loadAvatar. Its reply (MSG_AVATAR_DATA) refreshes the cached avatar URLs in the
	 * user profile.
	 */
	private Object avatarRequest;
	
	private Object blacklistRequest;
	private Object addLookRequest;
	private Object deleteFeedRequest;
	private Object identityAuthRequest;	// 获取审核
	private Object sameTagsRequest;
	private Object searchRequest;
	private Object deleteFocusRequest;	//取消关注
	private Object similarUsersRequest;
	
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
	
	/**
	 * Photos in the form ShowPhotoActivity takes. The list is rebuilt on each photo reply and
	 * sorted by numeric id from high to low, and buildPhotoTitles or the avatar-data reply may
	 * insert an avatar entry at index 0.
	 */
	private ArrayList<PhotoDataTitle> photoTitles;

	/**
	 * Details of the viewed user, filled by showUserInfo only when the profile is not the
	 * signed-in user's. loadPage replaces it with an empty instance, so its strings stay null
	 * until the user-info reply arrives.
	 */
	private UserProfile avatarInfo;
	private LinearLayout bottomButtonsLayout;
	
	private ImageButton actionImageButton3;	// 喜欢按钮
	private ImageButton actionImageButton4;	// 私信按钮
	private ImageButton actionImageButton5;	// 邀约按钮
	private ImageButton actionImageButton6;	// 约会按钮
	private ImageView addPhotoImage;
	
	/**
	 * Both values come from the ClipPhoto result. avatarPath2 is uploaded first as an ordinary
	 * photo; after that upload succeeds, avatarPath is uploaded as the avatar with the returned
	 * pid and is then decoded and shown in avatarView.
	 */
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
	
	/**
	 * Pixel edge of the square thumbnails in the photo strip and the similar-users strip, read
	 * once from global_px110dp in onCreate.
	 */
	private int photoSize;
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
	/**
	 * Position in newsItems of the feed the user confirmed for deletion. The delete reply (code
	 * 25) removes the item at that index.
	 */
	private int deleteNewsIndex;
	
	private ViewPager homePager;
	/**
	 * Set by the same-tags reply when the "same" array is non-empty. It is the extra condition for
	 * guide 3.
	 */
	private boolean hasSameTags;
	private View homePagerHeaderView;
	private View informationHeaderView;
	private View networkErrorView;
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
	
	/**
	 * Next search page to request and its size, both taken from the intent. The search reply
	 * increments searchPage after a non-empty page.
	 */
	private int searchPage;
	private int searchPageSize;
	
	/**
	 * Index of the page loadPage last bound. Once it is within three of the end of searchResults,
	 * the conditions reply asks for more search results.
	 */
	private int recommendIndex;
	private LinearLayout friendContainer;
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
	 * Search filters, replaced by the "searchSettingData" extra when one is present. requestSearch
	 * builds its form from them, and the search reply reads its avatar flag.
	 */
	private SearchConditionCell searchCondition = new SearchConditionCell();
	private TextView detailsHukouText;
	private TextView detailsWeightText;
	private TextView followTextView;
	
	private TextView careerView;	// 职业
	private TextView introduceView;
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
	 * Request code of ImageScanActivity, matched by onActivityResult as the literal 24.
	 */
	private final int imageScanRequestCode;
	/**
	 * The four loaded flags are cleared by loadPage and by the network-error refresh, and set by
	 * the user-info, photo, conditions and same-tags replies. showGuides waits for the first
	 * three, and on other users' pages also for the fourth, before closing the loading dialog.
	 */
	private boolean dataLoadedInfo;
	private boolean dataLoadedPhoto;
	private boolean dataLoadedFriends;
	private boolean dataLoadedDetails;
	/**
	 * True from requestSearch until the search reply arrives. showGuides does nothing while it is
	 * set.
	 */
	private boolean isSearching;
	/**
	 * Parsed photos of the viewed user, kept in the same high-to-low id order as photoTitles.
	 * Position i in the strip therefore matches position i in photoTitles, or i + 1 when an avatar
	 * entry leads.
	 */
	protected ArrayList<PhotoItem> photoItems;
	protected ArrayList<String> photoIds;
	/**
	 * One-based page of the photo strip, five photos per page. The photo reply resets it to 1, and
	 * each showPhotos call that draws photos advances it.
	 */
	private int pageIndex;
	/**
	 * Page to ask for in requestFeedList. A pull-down or the feed tab sets it to 1, and a feed
	 * reply with items advances it.
	 */
	private int feedPage;
	private final int feedPageSize;
	/**
	 * True when targetUid equals the signed-in uid. It switches the header buttons, the self flags
	 * in requests, the visible rows and the distance and online displays.
	 */
	private boolean isOwnProfile;
	/**
	 * Camera and file helper bound to this activity in onCreate. It saves camera photos under the
	 * name set with setSaveName and copies album picks to a file.
	 */
	private final PhotoPicker registerHelper;
	/**
	 * Request codes for the camera, album and clip screens. The methods that start those screens
	 * and onActivityResult use the literals 104, 105 and 106.
	 */
	private final int takePhotoRequestCode;
	private final int pickPhotoRequestCode;
	private final int clipAvatarRequestCode;
	/**
	 * Set while a clipped avatar is being uploaded as a photo. The upload reply clears it and, on
	 * success, starts the avatar upload with the new photo id.
	 */
	private boolean clipPending;
	private boolean isFollowed;
	private boolean isLiked;
	/**
	 * Feed row whose like request is in flight; -1 means no row. The feed-like reply marks that
	 * row liked and adds one to its count.
	 */
	private int likeFeedIndex;
	private final String defaultEmptyText;
	/**
	 * Width in pixels of the completion bar at 100 percent. It is measured in the user-info case
	 * before showUserInfo scales completedText from it.
	 */
	private int barFullWidth;
	/**
	 * True once an avatar entry has been put at the head of photoTitles. showPhotos then opens
	 * ShowPhotoActivity at i + 1, so the tapped photo is shown rather than the avatar.
	 */
	private boolean avatarUpdated;
	/**
	 * Parallel arrays indexed 0 to 7 by the certification list built in showUserInfo. For example,
	 * index 5 is added for a car verification and picks icn_certification_car together with the
	 * sixth name.
	 */
	private final String[] certificationNames;
	private final int[] certificationIcons;
	/**
	 * One inflated page per entry of searchResults, in the same order, so a pager position indexes
	 * both lists. The search reply appends to both together.
	 */
	private final ArrayList<View> pageViews;
	private ArrayList<SearchListDataCell> searchResults;
	private int selectedIndex;
	/**
	 * pendingUploadCount counts the replies still expected. uploadIndex is the position in
	 * photoPaths of the upload in flight and also serves as its upload type, and uploadedCount
	 * counts successes. The upload reply resets all three when the last reply arrives.
	 */
	private int pendingUploadCount;
	private int uploadIndex;
	private int uploadedCount;
	/**
	 * Local paths picked in ImageScanActivity, uploaded one after another. The list is cleared for
	 * single camera or clip uploads.
	 */
	private final ArrayList<String> photoPaths;
	/**
	 * True when more than one path was picked. It switches the upload toasts to the counted form
	 * made of str_upload_successful_1, the count and str_upload_successful_2.
	 */
	private boolean isMultiPhoto;
	/**
	 * Uids unfollowed on this screen while trackUnlike is set. A re-follow removes the uid again,
	 * and onPause copies the first entry into cancelledFocusUid.
	 */
	private final ArrayList<String> pendingFollowIds;
	/**
	 * Set when the intent carries "messageEach"; only then are unfollows tracked in
	 * pendingFollowIds.
	 */
	private boolean trackUnlike;
	/**
	 * True when a single profile is shown. dispatchTouchEvent then asks the pager not to intercept
	 * touches on every event.
	 */
	private boolean disallowIntercept;
	/**
	 * Users from the similar-users reply, drawn by showFriends.
	 */
	private final ArrayList<FeedRef> friendList;
	/**
	 * Created in the constructor, so it is bound to the looper of the thread that constructs the
	 * activity. All reply processing passes through it.
	 */
	private final Handler handler;
	private RelativeLayout vipLayout;
	private boolean needRefresh;
	private TextView photoTextView;
	private LinearLayout photoContainer;// 显示相册信息的容器 ，相册默认5个照片位置

	/**
	 * In the similar-users reply, name takes the nick, value the uid and type the avatar URL, and
	 * showFriends reads them back in the same roles.
	 */
	class FeedRef {
		String name;	// 名称
		String value;	// 图片名称
		String type;	// 类型
	}
	
	/**
	 * Raw Comparator that orders PhotoItem objects by photoId from high to low. The photo reply
	 * uses it on photoItems.
	 */
	public class PhotoIdComparator implements Comparator {
		
		@Override
		public int compare(Object a, Object b) {
			return compareByPhotoItemId((PhotoItem) a, (PhotoItem) b);
		}
		
		/**
		 * Parses both ids as ints, so "12" against "7" gives -1 and "12" sorts first. A null id
		 * leaves 0; a non-numeric id makes Integer.valueOf throw, the exception is printed, and
		 * the pair counts as equal.
		 */
		public int compareByPhotoItemId(PhotoItem a, PhotoItem b) {
			int result = 0;
			try {
				if (a.photoId != null && b.photoId != null) {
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
	
	/**
	 * Filled by the photo reply: title holds the "150" URL drawn in the strip, url the "550" URL,
	 * description the photo title, date the status (default "1") and photoId the key in the photo
	 * object.
	 */
	private class PhotoItem {
		public String title;
		public String url;
		public String description;
		public String date;
		public String photoId;
	}

	/*
	 * 相册按照id大小 从小到大 排序
	 */
	public class PhotoIdAscComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			return compareByPhotoId((PhotoDataTitle) o1,
					(PhotoDataTitle) o2);
		}

		/**
		 * 按照片id比较两个Item output:-1,0,1
		 */
		public int compareByPhotoId(PhotoDataTitle item1,
				PhotoDataTitle item2) {
			// Compares the numeric thumbPath values from low to high, so "3" comes before "10",
			// unlike a string compare. Null or non-numeric values give 0. The feed-photo overload
			// of showPhotos sorts with this class.
			int result = 0;
			try {
				if (item1.thumbPath != null && item2.thumbPath != null) {
					int PhotoId1 = Integer.valueOf(item1.thumbPath);
					int PhotoId2 = Integer.valueOf(item2.thumbPath);
					if (PhotoId1 > PhotoId2) {
						result = 1;
					} else if (PhotoId1 < PhotoId2) {
						result = -1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Orders PhotoDataTitle objects by numeric thumbPath from high to low. The photo reply sorts
	 * photoTitles with it, so they line up with photoItems, which PhotoIdComparator sorts the same
	 * way by the same keys.
	 */
	public class PhotoIdDescComparator implements Comparator {

		public int compare(Object arg0, Object arg1) {
			return comparePhotoIdsDesc((PhotoDataTitle)arg0,(PhotoDataTitle)arg1);
		}
		
		public int comparePhotoIdsDesc(PhotoDataTitle p1, PhotoDataTitle p2){
			// "9" against "15" gives 1, which puts "15" first. A parse failure leaves 0, and
			// Collections.sort is stable, so such a pair keeps its relative order.
			int result = 0;
			try{
				if(p1.thumbPath!=null && p2.thumbPath!=null){
					int id1 = Integer.valueOf(p1.thumbPath);
					int id2 = Integer.valueOf(p2.thumbPath);
					if(id1 > id2){
						result = -1;
					}else if(id1 < id2){
						result = 1;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return result;
		}
	}

	// 按照片 id 升序排列
	public class PhotoTitleAscComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareById((PhotoDataTitle) o1, (PhotoDataTitle) o2);
		}

		/**
		 * Same rule as PhotoIdAscComparator: numeric thumbPath from low to high, and 0 when either
		 * side is null or not a number.
		 */
		public int compareById(PhotoDataTitle lhs, PhotoDataTitle rhs) {
			int i = 0;
			PhotoDataTitle photo1 = lhs;
			PhotoDataTitle photo2 = rhs;
			try {
				if (photo1.thumbPath != null && photo2.thumbPath != null) {
					int pid1 = Integer.valueOf(photo1.thumbPath);
					int pid2 = Integer.valueOf(photo2.thumbPath);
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
		 * Compares the date field, which the photo reply fills with the photo status, as an int
		 * from high to low. A status of "1" sorts before "0".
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
		 * Numeric thumbPath from high to low, with 0 for null or non-numeric values. The result is
		 * the same as PhotoIdDescComparator's.
		 */
		public int compareById(PhotoDataTitle lhs, PhotoDataTitle rhs) {
			int i = 0;
			PhotoDataTitle photo1 = lhs;
			PhotoDataTitle photo2 = rhs;
			try {
				if (photo1.thumbPath != null && photo2.thumbPath != null) {
					int pid1 = Integer.valueOf(photo1.thumbPath);
					int pid2 = Integer.valueOf(photo2.thumbPath);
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

	/**
	 * Photo record whose numeric pid is the sort key of PhotoEntryComparator.
	 */
	private class PhotoEntry {
		public String photoUrl;
		public String thumbUrl;
		public String title;
		public String description;
		public String pid;
	}

	class InfoItem {
		String key;
		String name;
		String value;
	}

	/** Orders photo titles by ascending numeric photo id. */
	public class PhotoTitleComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareTitles((PhotoDataTitle) o1, (PhotoDataTitle) o2);
		}

		/**
		 * Numeric thumbPath from low to high, so "2" comes before "11". The result is 0 when a
		 * side is null or not a number.
		 */
		public int compareTitles(PhotoDataTitle lhs, PhotoDataTitle rhs) {
			int result = 0;
			PhotoDataTitle photo1 = lhs;
			PhotoDataTitle photo2 = rhs;
			try {
				if (photo1.thumbPath != null && photo2.thumbPath != null) {
					int pid1 = Integer.valueOf(photo1.thumbPath);
					int pid2 = Integer.valueOf(photo2.thumbPath);
					if (pid1 > pid2) {
						result = 1;
					} else if (pid1 < pid2) {
						result = -1;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return result;
		}
	}

	/** Orders photo entries by descending numeric photo id. */
	public class PhotoEntryComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareEntries((PhotoEntry) o1, (PhotoEntry) o2);
		}

		/**
		 * Numeric pid from high to low, with 0 on a null or a parse failure.
		 */
		public int compareEntries(PhotoEntry lhs, PhotoEntry rhs) {
			int result = 0;
			PhotoEntry photo1 = lhs;
			PhotoEntry photo2 = rhs;
			try {
				if (photo1.pid != null && photo2.pid != null) {
					int pid1 = Integer.valueOf(photo1.pid);
					int pid2 = Integer.valueOf(photo2.pid);
					if (pid1 > pid2) {
						result = -1;
					} else if (pid1 < pid2) {
						result = 1;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return result;
		}
	}

	/** Sorts photo items by photo id, highest first. */
	public class PhotoItemComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return comparePhotoIds((PhotoItem) o1, (PhotoItem) o2);
		}

		/**
		 * Numeric photoId from high to low, with 0 on a null or a parse failure; this is the same
		 * ordering as PhotoIdComparator.
		 */
		public int comparePhotoIds(PhotoItem lhs, PhotoItem rhs) {
			int i = 0;
			PhotoItem photo1 = lhs;
			PhotoItem photo2 = rhs;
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

	/**
	 * Adapter of the feed list. It reads newsItems directly, so every change to that list must be
	 * followed by notifyDataSetChanged, as the feed, like, delete and tab handlers do.
	 */
	public class NewsListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// loadPage creates newsItems before this adapter is attached. A null entry counts as
			// one row, the empty placeholder.
			return newsItems.size();
		}

		@Override
		public Object getItem(int arg0) {
			return newsItems.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * Reuses a row only when it carries a NewsItemViewHolder tag. Visibility, colours and
		 * listeners are set again on every call because a recycled row keeps the state of the item
		 * last bound to it.
		 */
		@Override
		public View getView(final int arg0, View arg1, ViewGroup arg2) {
			NewsItemViewHolder viewHolder = null;
			// The empty placeholder row is returned without a holder tag, so it is never reused as
			// a feed row and a fresh row is inflated in its place.
			if (arg1 == null || arg1.getTag() == null) {
				viewHolder = new NewsItemViewHolder();
				arg1 = LayoutInflater.from(context).inflate(
						R.layout.home_main_news_list_item, null);
				viewHolder.photosContainer = (LinearLayout) arg1
						.findViewById(R.id.home_main_user_news_item_photos_ll);
				viewHolder.contentText = (TextView) arg1
						.findViewById(R.id.home_main_user_news);
				viewHolder.dateText = (TextView) arg1
						.findViewById(R.id.home_main_news_date);
				viewHolder.zanButton = (ImageButton) arg1
						.findViewById(R.id.home_main_button_zan);
				viewHolder.zanCountText = (TextView) arg1
						.findViewById(R.id.home_main_tv_zan_number);
				viewHolder.birthIcon = (ImageView) arg1
						.findViewById(R.id.home_main_user_news_birth_icon);
				viewHolder.deleteButton = (TextView) arg1
						.findViewById(R.id.btn_delete_news);
				arg1.setTag(viewHolder);
			} else {
				viewHolder = (NewsItemViewHolder) arg1.getTag();
			}

			// Final copies, so that the delete, like and count listeners below can capture the
			// holder and the data cell.
			final NewsItemViewHolder tempVh = viewHolder;
			final NewsListDataCell dc = newsItems.get(arg0);
			// A null entry is drawn as the empty-news layout instead of a feed row. The holder row
			// bound above is not returned in that case, and the placeholder view carries no holder tag.
			if (dc == null) {
				View view = LayoutInflater.from(context).inflate(
						R.layout.empty_home_news_layout, null);
				return view;
			}

			tempVh.zanCountText.setVisibility(View.VISIBLE);
			// An islike value of 1 means the signed-in user has liked this feed. It picks the
			// pressed icon and the highlight colour.
			if (dc.isLike == 1) {
				tempVh.zanCountText.setTextColor(getResources().getColor(
						R.color.global_font_zan_color));
				tempVh.zanButton
						.setImageResource(R.drawable.icn_zan_pressed);
			} else {
				tempVh.zanCountText.setTextColor(getResources().getColor(
						R.color.select_title));
				tempVh.zanButton.setImageResource(R.drawable.icn_zan);
			}
			// Counts above 99 show the str_99 text: a count of 120 shows that text, and 57 shows
			// "57".
			if (dc.likeCount > 99)
				tempVh.zanCountText.setText(R.string.str_99);
			else
				tempVh.zanCountText.setText(dc.likeCount + "");

			// The delete control is shown only on the signed-in user's own feed and only for
			// non-birthday entries. It asks for confirmation before anything is sent.
			if (isOwnProfile && CommonUtils.isEmpty(dc.birthInfo)) {
				viewHolder.deleteButton.setVisibility(View.VISIBLE);
				viewHolder.deleteButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The confirm dialog reports through the anonymous Handler, and
								// only message 1 acts. It stores the row, shows the delete dialog
								// and sends the request whose reply removes that row.
								CommonUtils
										.showConfirmDialog(
												HomeMain.this.context,
												getString(R.string.str_sure_delete_the_news_text),
												2, new Handler() {
													@Override
													public void handleMessage(
															Message msg) {
														switch (msg.what) {
														case 1:
															HomeMain.this.deleteNewsIndex = arg0;
															showDialog(DIALOG_DELETE_NEWS);
															deleteFeed(dc.feedId);
															break;
														}
													}
												});
							}
						});
			} else {
				viewHolder.deleteButton.setVisibility(View.GONE);
			}

			// The description is converted into a SpannableString by FaceConversionUtil. A
			// non-empty birthInfo then replaces that text.
			SpannableString spannableString = FaceConversionUtil.getInstace()
					.getExpressionStringAll(HomeMain.this.context, dc.desc,
							tempVh.contentText, 0);
			tempVh.contentText.setText(spannableString);

			if (!CommonUtils.isEmpty(dc.birthInfo)) {
				spannableString = FaceConversionUtil.getInstace()
						.getExpressionStringAll(HomeMain.this.context, dc.birthInfo,
								tempVh.contentText, 0);
				tempVh.contentText.setText(spannableString);
			}

			tempVh.dateText.setText(CommonUtils.formatTime(
					HomeMain.this.context, dc.feedTime));

			if (!CommonUtils.isEmpty(dc.pids)) {
				tempVh.photosContainer.setVisibility(View.VISIBLE);
				ArrayList<PhotoDataTitle> showPhotoData = new ArrayList<PhotoDataTitle>();
				// photos come either as an object keyed by photo id or as an array
				try {
					// Object form: each key that maps to an object becomes one photo, with the key
					// as thumbPath so the ascending sort in showPhotos orders the photos by id.
					// The "580" value fills both caption, which showPhotos loads as the image, and
					// uploadTime. If the object parse fails, the array form is tried, which uses
					// only element 0 with thumbPath "1".
					JSONObject jObj = new JSONObject(dc.pids);
					Iterator<String> iter = jObj.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						JSONObject secondJObj = jObj.optJSONObject(key);
						if (secondJObj != null) {
							PhotoDataTitle photoDataTitle = new PhotoDataTitle();
							photoDataTitle.caption = secondJObj.optString("580");
							photoDataTitle.title = "";
							photoDataTitle.imagePath = "1";
							photoDataTitle.uploadTime = secondJObj.optString("580");
							photoDataTitle.thumbPath = key;
							showPhotoData.add(photoDataTitle);
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					try {
						JSONArray jObj = new JSONArray(dc.pids);
						JSONObject secondJObj = jObj.getJSONObject(0);
						if (secondJObj != null) {
							PhotoDataTitle photoDataTitle = new PhotoDataTitle();
							photoDataTitle.caption = secondJObj.optString("580");
							photoDataTitle.title = "";
							photoDataTitle.imagePath = "1";
							photoDataTitle.uploadTime = secondJObj.optString("580");
							photoDataTitle.thumbPath = "1";
							showPhotoData.add(photoDataTitle);
						}
					} catch (JSONException e2) {
						e2.printStackTrace();
					}

				}
				// If neither form yields an entry, the photo area is hidden.
				if (showPhotoData.size() > 0) {
					showPhotos(tempVh.photosContainer, showPhotoData, dc.feedType,
							dc.uid, dc.feedId, dc.isLike, dc.likeCount);
				} else {
					tempVh.photosContainer.setVisibility(View.GONE);
				}
			} else {
				tempVh.photosContainer.setVisibility(View.GONE);
			}

			// A birthday icon takes the place of any photos in the row.
			if (!CommonUtils.isEmpty(dc.birthIcon)) {
				tempVh.photosContainer.setVisibility(View.GONE);
				tempVh.birthIcon.setVisibility(View.VISIBLE);
			} else {
				tempVh.birthIcon.setVisibility(View.GONE);
			}

			// Tapping like on one's own feed only shows a toast, and on an already liked feed it
			// does nothing. Otherwise the row index goes into likeFeedIndex before the request, so
			// the reply knows which row to update.
			tempVh.zanButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					CommonUtils.playClickAnimation(tempVh.zanButton);
					if (dc.isLike == 1
							|| dc.uid.equals(userManager.getProfile().uid)) {
						if (dc.uid.equals(userManager.getProfile().uid)) {
							CommonUtils
									.showToast(
											context,
											getString(R.string.str_can_not_interact_by_youself));

						}
					} else {
						showDialog(DIALOG_LOADING);
						likeFeedIndex = arg0;
						likeFeed(dc.uid, dc.feedId);
					}

				}

			});
			// The count text behaves the same as the like button and also plays the animation on
			// the button.
			tempVh.zanCountText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUtils.playClickAnimation(tempVh.zanButton);

					if (dc.isLike == 1
							|| dc.uid.equals(userManager.getProfile().uid)) {
						if (dc.uid.equals(userManager.getProfile().uid)) {
							CommonUtils
									.showToast(
											context,
											getString(R.string.str_can_not_interact_by_youself));

						}
					} else {
						showDialog(DIALOG_LOADING);
						likeFeedIndex = arg0;
						likeFeed(dc.uid, dc.feedId);
					}
				}
			});
			return arg1;
		}

		/**
		 * Views of one feed row, looked up once per inflated row and kept as the row's tag.
		 */
		class NewsItemViewHolder {
			LinearLayout photosContainer;
			TextView contentText;
			TextView dateText;
			ImageButton zanButton;
			TextView zanCountText;
			ImageView birthIcon;
			TextView deleteButton;
		}
	}

	/**
	 * Sets the fixed request codes, page counters, empty lists and the reply handler before
	 * onCreate runs. feedPageSize is 20, the same number requestFeedList sends as a literal.
	 */
	public HomeMain() {
		imageScanRequestCode = 24;
		dataLoadedInfo = false;
		dataLoadedPhoto = false;
		dataLoadedFriends = false;
		dataLoadedDetails = false;
		isSearching = false;
		photoItems = new ArrayList<PhotoItem>();
		photoIds = new ArrayList<String>();
		pageIndex = 1;
		feedPage = 1;
		feedPageSize = 20;
		isOwnProfile = false;
		registerHelper = new PhotoPicker();
		takePhotoRequestCode = 104;
		pickPhotoRequestCode = 105;
		clipAvatarRequestCode = 106;
		clipPending = false;
		isFollowed = false;
		isLiked = false;
		likeFeedIndex = -1;
		defaultEmptyText = "未填";
		barFullWidth = 0;
		avatarUpdated = false;
		certificationNames = new String[] { "手机", "身份", "学历", "邮箱",
				"视频", "购车", "财产", "单身" };
		certificationIcons = new int[] {
				R.drawable.icn_certification_phone,
				R.drawable.icn_certification_id,
				R.drawable.icn_certification_education,
				R.drawable.icn_certification_email,
				R.drawable.icn_certification_video,
				R.drawable.icn_certification_car,
				R.drawable.icn_certification_property,
				R.drawable.icn_certification_marriage };
		pageViews = new ArrayList<View>();
		searchResults = new ArrayList<SearchListDataCell>();
		selectedIndex = 0;
		pendingUploadCount = 0;
		uploadedCount = 0;
		uploadIndex = 0;
		photoPaths = new ArrayList<String>();
		isMultiPhoto = false;
		pendingFollowIds = new ArrayList<String>();
		trackUnlike = false;
		needRefresh = false;
		friendList = new ArrayList<FeedRef>();
		// Every reply message lands here. A Handler made with the no-argument constructor takes
		// the looper of the constructing thread, which for an activity is the main thread.
		handler = new Handler() {

			@Override
			public void handleMessage(final Message msg) {
				// Because the handler already runs on the main thread, runOnUiThread executes the
				// switch at once. showGuides therefore always sees the state after this message.
				HomeMain.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						switch (msg.what) {

						// User-info reply. The bar width is the layout width minus the title width
						// minus 80 px; with a 720 px layout and a 200 px title it is 440. It must
						// be set before showUserInfo, which sizes completedText as a share of it.
						case 0: {
							networkErrorView.setVisibility(View.GONE);

							int layout_width = completedLayout.getWidth();
							int tv_width = completedTitleText.getWidth();

							// （截止线-最后资料名字宽度-两侧界限宽度）
							barFullWidth = layout_width - tv_width - 80;
							completedFrame.getLayoutParams().width = barFullWidth;

							showUserInfo(msg.obj);

							// Only the first user-info reply for a page chains the photo request
							// and, on other users' pages, the same-tags request. Later reloads
							// after an edit only refresh the text.
							if (!dataLoadedInfo) {
								loadPhotos();

								if (!isOwnProfile) {
									loadSameTags();
								}
							}
							dataLoadedInfo = true;
							break;
						}

						// Conditions reply. With 10 search results and recommendIndex 7, 7 >= 10 -
						// 3 holds, so the next search page is requested before the user swipes to
						// the end.
						case 2:
							parseUserConditions(msg.obj);
							if (recommendIndex >= searchResults.size() - 3) {
								requestSearch();
							}
							dataLoadedFriends = true;
							break;

						case 3:
							try {
								// Photo reply. Anything other than retcode "1" with the success
								// retmean hides the strip on other users' pages and leaves the old
								// lists in place.
								JSONObject data = new JSONObject(msg.obj.toString());

								if (data != null
										&& data.optString("retcode").equals("1")
										&& "CMI_AJAX_RET_CODE_SUCC".equals(data
												.optString("retmean"))) {

									// All three lists are cleared together so that their positions
									// keep matching.
									photoItems.clear();
									photoIds.clear();
									photoTitles.clear();

									JSONObject inner = data
											.getJSONObject("data");
									if (inner != null) {
										JSONObject photo = inner
												.optJSONObject("photo");
										if (photo != null) {
											Iterator<String> keys = photo.keys();
											while (keys.hasNext()) {
												String key = keys.next();
												JSONObject photoInfo = photo
														.optJSONObject(key);

												PhotoItem item = new PhotoItem();
												PhotoDataTitle itemTitle = new PhotoDataTitle();

												photoInfo.optString("70");
												item.title = photoInfo
														.optString("150");
												item.url = photoInfo
														.optString("550");
												item.description = photoInfo
														.optString("title");
												item.date = photoInfo
														.optString("status", "1");
												item.photoId = key;

												itemTitle.thumbPath = key;
												itemTitle.caption = item.url;
												itemTitle.title = item.description;
												itemTitle.imagePath = photoInfo
														.optString("status", "1");
												itemTitle.uploadTime = item.title;
												// description carries the viewed uid for each photo
												// entry.
												itemTitle.description = targetUid;
												// 点赞数和是否点赞
												itemTitle.width = photoInfo
														.optInt("likecount");
												itemTitle.height = photoInfo
														.optInt("islike");

												photoTitles.add(itemTitle);
												photoItems.add(item);
											}
										}
									}

									// Both lists are sorted by the same keys from high to low so
									// they stay aligned. buildPhotoTitles may then add the avatar
									// at index 0, and pageIndex is reset so showPhotos draws the
									// first five again.
									Collections.sort(photoItems,
											new PhotoIdComparator());

									Collections.sort(photoTitles,
											new PhotoIdDescComparator());
									buildPhotoTitles();
									pageIndex = 1;
									showPhotos();
								} else {
									if (!isOwnProfile) {
										headerScrollView.setVisibility(View.GONE);
									}
								}
							} catch (JSONException e) {
								photoItems.clear();
								photoIds.clear();
								photoTitles.clear();
								pageIndex = 1;
								if (!isOwnProfile) {
									headerScrollView.setVisibility(View.GONE);
								} else {
									showPhotos();
								}
								buildPhotoTitles();

								e.printStackTrace();
							}

							// The first photo reply for a page chains the conditions request. A
							// later one, such as after an upload or a return from
							// ShowPhotoActivity, closes the loading dialog instead.
							if (dataLoadedPhoto) {
								dismissMyDialog(DIALOG_LOADING);
							} else {
								loadConditions();
							}

							dataLoadedPhoto = true;
							break;

						// Feed reply. Page 1 replaces the list. An empty first page adds a single
						// null entry, which the adapter draws as the empty layout, and an empty
						// later page marks the end and shows a toast. feedPage advances only after
						// a page that had items.
						case 4:
							try {
								JSONObject result = new JSONObject(msg.obj
										.toString());
								int retcode = result.optInt("retcode");

								if (retcode == 1) {
									networkErrorView.setVisibility(View.GONE);
									if (feedPage == 1) {
										newsItems.clear();
									}
									if (isOwnProfile) {

										// Own-profile feeds arrive as data.resultJson, where each
										// entry wraps a "feed" object and carries the uid outside
										// it. They are cleaned with filterHtml.
										JSONObject dataResult = result.optJSONObject("data");
										JSONArray data = dataResult.optJSONArray("resultJson");
										if (data != null && data.length() > 0) {
											for (int i = 0; i < data.length(); i++) {
												JSONObject cellData = data.optJSONObject(i);
												NewsListDataCell dc = new NewsListDataCell();
												JSONObject feed = cellData.optJSONObject("feed");
												dc.feedTime = feed.optString("time");
												dc.feedType = feed.optString("type");
												JSONObject feed_data = feed.optJSONObject("data");
												dc.desc = feed_data.optString("desc");
												// Escaped br tags left after filterHtml are removed
												// from the description.
												if (dc.desc != null && dc.desc.length() > 0) {
													dc.desc = CommonUtils.filterHtml(dc.desc);
													dc.desc = dc.desc.replace("&lt;br/&gt;", "");
												}
												dc.pids = feed_data.optString("pids");
												dc.isLike = feed.optInt("islike"); // 判断是否被点赞
												dc.likeCount = feed.optInt("like"); // 点赞次数
												dc.feedId = feed.optString("feedid");
												dc.uid = cellData.optString("uid");
												dc.birthInfo = feed.optString("birthinfo", "");
												if (dc.birthInfo != null && dc.birthInfo.length() > 0) {
													dc.birthInfo = CommonUtils.filterHtml(dc.birthInfo);
												}
												dc.birthIcon = feed.optString("birthicon", "");
												newsItems.add(dc);
											}

											listAdapter.notifyDataSetChanged();
											if (feedPage == 1) {
												listRefresh.onRefreshComplete(PullToRefreshBase.Mode.BOTH);
											}
											feedPage++;
										} else {
											if (feedPage == 1) {
												newsItems.add(null);
												listAdapter.notifyDataSetChanged();
											} else {
												listRefresh.isEnd(PullToRefreshBase.Mode.PULL_FROM_START);
												CommonUtils.showToast(context, getString(R.string.str_no_more_data));
											}
										}

									} else {
										// Other users' feeds are a flat "data" array carrying uid
										// and gid per entry. They are cleaned with filterHtml.
										JSONArray data = result.optJSONArray("data");
										if (data != null && data.length() > 0) {
											for (int i = 0; i < data.length(); i++) {
												JSONObject feed = data.optJSONObject(i);
												NewsListDataCell dc = new NewsListDataCell();
												dc.feedTime = feed.optString("time");
												dc.feedType = feed.optString("type");
												JSONObject feed_data = feed.optJSONObject("data");
												dc.desc = feed_data.optString("desc");
												if (dc.desc != null && dc.desc.length() > 0) {
													dc.desc = CommonUtils.filterHtml(dc.desc);
													dc.desc = dc.desc.replace("&lt;br/&gt;", "");
												}
												dc.pids = feed_data.optString("pids");
												dc.isLike = feed.optInt("islike");
												dc.likeCount = feed.optInt("like");
												dc.feedId = feed.optString("feedid");
												dc.uid = feed.optString("uid");
												dc.gidText = feed.optString("gid");
												dc.birthInfo = feed.optString("birthinfo", "");
												if (dc.birthInfo != null && dc.birthInfo.length() > 0) {
													dc.birthInfo = CommonUtils.filterHtml(dc.birthInfo);
												}
												dc.birthIcon = feed.optString("birthicon", "");
												newsItems.add(dc);
											}

											listAdapter.notifyDataSetChanged();
											if (feedPage == 1) {
												listRefresh.onRefreshComplete(PullToRefreshBase.Mode.BOTH);
											}
											feedPage++;
										} else {
											if (feedPage == 1) {
												newsItems.add(null);
												listAdapter.notifyDataSetChanged();
											} else {
												listRefresh.isEnd(PullToRefreshBase.Mode.PULL_FROM_START);
												CommonUtils.showToast(context, getString(R.string.str_no_more_data));
											}
										}
									}
								}

							} catch (JSONException e) {
								e.printStackTrace();
								// A JSON error on page 1 still adds the placeholder, so the list
								// does not stay blank.
								if (feedPage == 1) {
									newsItems.add(null);
									listAdapter.notifyDataSetChanged();
								}
							}

							// Runs for every feed reply, successful or not, so the dialog and the
							// pull indicator are always closed.
							dismissMyDialog(DIALOG_LOADING);
							listRefresh.onRefreshComplete();
							break;

						// Follow reply. Any retcode other than 1 shows the server message and
						// resets the button to the unfollowed look.
						case 5:
							try {
								JSONObject result = new JSONObject(msg.obj
										.toString());
								int retcode = result.optInt("retcode");
								if (retcode != 1) {
									isFollowed = false;
									CommonUtils.showToast(context,
											result.optString("retmean"));
									Drawable drawable = getResources().getDrawable(
											R.drawable.btn_jiaguanzhu);
									actionButton3.setCompoundDrawablesWithIntrinsicBounds(null,
											drawable, null, null);
									actionButton3.setTextColor(getResources().getColor(
											R.color.white));
									actionButton3.setText(R.string.str_like);
								} else {
									isFollowed = true;
									// A uid that is followed again after being unfollowed on this
									// screen is taken back out of pendingFollowIds.
									if (trackUnlike && pendingFollowIds.indexOf(targetUid) != -1) {
										pendingFollowIds.remove(targetUid);
									}
									Drawable drawable = getResources().getDrawable(
											R.drawable.btn_jiaguanzhu_pressed);
									actionButton3.setCompoundDrawablesWithIntrinsicBounds(null,
											drawable, null, null);
									actionButton3.setTextColor(getResources().getColor(
											R.color.mail_list_bg));
									actionButton3.setText(R.string.str_has_like);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							dismissMyDialog(DIALOG_LOADING);
							break;

						// Upload reply. A pendingUploadCount of 1 means this is the last or only
						// expected reply. Retcode "1" with the success retmean counts the upload,
						// reloads the photos and, for a clipped avatar, uploads avatarPath as the
						// avatar with the pid found in "data". Retcodes "-5" and "-12" pick the
						// too-small and over-30 toasts, and the counters and dialog are reset at
						// the end.
						case 6:
							if (pendingUploadCount == 1) {
								uploadIndex++;
								try {
									Logger.warn("sam-test",
											"homemain-uploadphoto-str:" + msg.obj.toString());
									JSONObject result = new JSONObject(msg.obj.toString());
									if (result.optString("retcode").equals("1")
											&& "CMI_AJAX_RET_CODE_SUCC".equals(result
													.optString("retmean"))) {
										uploadedCount++;
										if (uploadIndex < photoPaths.size()) {
											uploadUserPhoto(photoPaths.get(uploadIndex), uploadIndex);
										}
										loadPhotos();
										if (clipPending) {
											clipPending = false;
											String pid = result.optString("data");
											uploadUserAvatar(avatarPath, pid);
										} else if (!isMultiPhoto) {
											CommonUtils.showToast(context,
													getString(R.string.str_upload_photo_successful));
										} else {
											CommonUtils.showToast(context,
													getString(R.string.str_upload_successful_1) + uploadedCount
															+ getString(R.string.str_upload_successful_2));
										}
									} else if (result.optString("retcode").equals("-5")) {
										if (clipPending) {
											clipPending = false;
										}
										if (!isMultiPhoto) {
											CommonUtils.showToast(context,
													getString(R.string.str_photo_small_error));
										} else if (uploadedCount >= 1) {
											loadPhotos();
											CommonUtils.showToast(context,
													getString(R.string.str_upload_successful_1) + uploadedCount
															+ getString(R.string.str_upload_successful_2));
										}
									} else if (result.optString("retcode").equals("-12")) {
										if (clipPending) {
											clipPending = false;
										}
										CommonUtils.showToast(context,
												getString(R.string.str_upload_more_than_30_error));
									} else {
										if (clipPending) {
											clipPending = false;
										}
										if (uploadedCount >= 1) {
											loadPhotos();
											CommonUtils.showToast(context,
													getString(R.string.str_upload_successful_1) + uploadedCount
															+ getString(R.string.str_upload_successful_2));
										} else {
											CommonUtils.showToast(context,
													getString(R.string.str_upload_photo_fail));
										}
									}
								} catch (JSONException e) {
									if (uploadedCount >= 1) {
										loadPhotos();
										CommonUtils.showToast(context,
												getString(R.string.str_upload_successful_1) + uploadedCount
														+ getString(R.string.str_upload_successful_2));
									} else {
										CommonUtils.showToast(context,
												getString(R.string.str_upload_photo_fail));
									}
									e.printStackTrace();
								}
								pendingUploadCount = 0;
								uploadedCount = 0;
								uploadIndex = 0;
								isMultiPhoto = false;
								dismissMyDialog(-1);
								break;
							}
							// Earlier replies of a batch lower the count, count a success and send
							// the next path with its index as the type. Three paths give counts 3,
							// 2 and then 1, so the third reply reaches the branch above.
							// ImageScanActivity is asked for at most four images, which keeps the
							// index within the four upload types.
							if (pendingUploadCount > 1) {
								pendingUploadCount--;
								try {
									JSONObject result = new JSONObject(msg.obj.toString());
									if (result.optString("retcode").equals("1")
											&& "CMI_AJAX_RET_CODE_SUCC".equals(result
													.optString("retmean"))) {
										uploadedCount++;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								uploadIndex++;
								if (uploadedCount < photoPaths.size()) {
									uploadUserPhoto(photoPaths.get(uploadIndex), uploadIndex);
								}
							}
							break;

						// Wave reply. On success the target uid is saved as likedUid in the
						// profile, and the button takes the pressed look.
						case 8:
							try {
								JSONObject result = new JSONObject(msg.obj
										.toString());
								int retcode = result.optInt("retcode");
								if (retcode == 1) {
									isLiked = true;

									Drawable drawable = getResources()
											.getDrawable(R.drawable.btn_zan_pressed);
									actionButton2
											.setCompoundDrawablesWithIntrinsicBounds(
													null, drawable, null, null);
									actionButton2.setTextColor(getResources()
											.getColor(R.color.mail_list_bg));
									actionButton2
											.setText(R.string.str_had_say_hello);
									userManager.getProfile().likedUid = targetUid;
									userManager.updateProfile(userManager.getProfile());
								} else {
									isLiked = false;

									CommonUtils.showToast(context,
											result.optString("retmean"));
									Drawable drawable = getResources().getDrawable(
											R.drawable.btn_zan);
									actionButton2
											.setCompoundDrawablesWithIntrinsicBounds(
													null, drawable, null, null);
									actionButton2.setTextColor(getResources()
											.getColor(R.color.white));
									actionButton2.setText(R.string.str_say_hello);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							dismissMyDialog(DIALOG_LOADING);
							break;

						// Feed-like reply. The row at likeFeedIndex is marked liked and its count
						// raised by one locally, without reloading the feed.
						case 9:
							try {
								JSONObject result = new JSONObject(msg.obj
										.toString());
								int retcode = result.optInt("retcode");

								if (retcode == 1) {
									if (likeFeedIndex != -1) {
										NewsListDataCell dc = newsItems
												.get(likeFeedIndex);
										dc.isLike = 1;
										dc.likeCount++;
										newsItems.set(likeFeedIndex, dc);
										listAdapter.notifyDataSetChanged();
									}
								} else {
									CommonUtils.showToast(context,
											result.optString("retmean"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							dismissMyDialog(DIALOG_LOADING);
							break;

						// Avatar-upload reply. Retcode "-5" shows the too-small toast, and any
						// other failure shows the generic failure toast.
						case MSG_AVATAR_UPLOAD:
							dismissMyDialog(7);
							try {
								JSONObject result = new JSONObject(msg.obj
										.toString());
								if (result != null
										&& result.optString("retcode").equals("1")
										&& "CMI_AJAX_RET_CODE_SUCC".equals(result
												.optString("retmean"))) {

									CommonUtils
											.showToast(
													context,
													getString(R.string.str_upload_avatar_successful_wait_check));

									// The local file is shown at once, while the server copy is
									// still reloaded and the avatar is marked awaiting review (avatarAudit 0).
									Bitmap bm = BitmapFactory
											.decodeFile(avatarPath);
									avatarView.setImageBitmap(bm);
									avatarHintText.setVisibility(View.VISIBLE);

									loadAvatar(userManager.getProfile().uid);

									userManager.getProfile().avatarAudit = 0;
									userManager.updateProfile(userManager.getProfile());

									loadUserInfo();
								} else {
									if (result.optString("retcode").equals("-5")) {
										CommonUtils.showToast(context,
												getString(R.string.str_photo_small_error));
									} else {
										CommonUtils
												.showToast(
														context,
														getString(R.string.str_upload_avatar_fialed));
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;

						// Avatar dialog choice. keyid 1 opens the camera after the free-space
						// check, and keyid 0 opens the album; both need external storage.
						case 11: {
							@SuppressWarnings("unchecked")
							HashMap<String, String> picResult = (HashMap<String, String>) msg.obj;
							int picKeyId = Integer.valueOf(picResult.get("keyid"));

							if (!StorageUtils.isExternalStorageAvailable()) {
								CommonUtils.showToast(context,
										getString(R.string.str_no_sd_card));
								break;
							}

							if (picKeyId == 1) {
								if (StorageUtils.getAvailableSpace() < 1.0) {
									CommonUtils
											.showToast(
													context,
													getString(R.string.str_have_not_enough_memory));
									break;
								}
								openCamera();
							} else if (picKeyId == 0) {
								openAlbum();
							}
							break;
						}

						// Photo-source choice for the strip. At 30 photos nothing opens. The
						// camera path saves under "uploadUserPhoto", the name that the result for
						// codes 123 and 456 reads back.
						case MSG_PICK_PHOTO: {
							if (!StorageUtils.isExternalStorageAvailable()) {
								CommonUtils.showToast(context,
										getString(R.string.str_no_sd_card));
								break;
							}
							int show_max_length = 30;// 最大30张相片
							@SuppressWarnings("unchecked")
							HashMap<String, String> result_map = (HashMap<String, String>) msg.obj;
							int keyId = Integer
									.valueOf(result_map.get("keyid"));
							if (show_max_length == photoItems.size()) {
								// 最多上传30张
								CommonUtils.showToast(context,
										getString(R.string.str_upload_more_than_30_error));
								break;
							}

							if (keyId == 1) {
								if (StorageUtils.getAvailableSpace() < 1.0) {
									CommonUtils
											.showToast(
													context,
													getString(R.string.str_have_not_enough_memory));
									break;
								}

								registerHelper.setSaveName("uploadUserPhoto");
								registerHelper.startCamera();

							} else if (keyId == 0) {

								Intent intent = new Intent(context,
										ImageScanActivity.class);
								int add_photo_length;
								// At most four images per pick: with 28 photos the limit is 2, and
								// with 10 photos it is 4.
								if (show_max_length - photoItems.size() > 4) {
									add_photo_length = 4;
								} else {
									add_photo_length = show_max_length
											- photoItems.size();
								}
								intent.putExtra("image_scan_select_length",
										add_photo_length);
								intent.putExtra(IMAGE_SCAN_UPLOAD_KEY, true);
								startActivityForResult(intent, imageScanRequestCode);
								setActivityInAnimation();
							}
							break;
						}

						// Avatar-data reply, requested after a successful avatar upload, which
						// stores the new avatar URLs in the cached profile.
						case MSG_AVATAR_DATA:
							try {
								JSONObject result = new JSONObject(msg.obj
										.toString());
								int retcode = result.optInt("retcode");
								if (retcode == 1) {
									JSONObject data;
									// An avatar under key "0" sets avatarAudit 0 and haveAvatar 1. It is also
									// put at the front of photoTitles with a null title.
									if (result.optJSONObject("data").has("0")) {
										data = result.optJSONObject("data")
												.optJSONObject("0");
										if (data.length() > 0) {
											userManager.getProfile().avatarUrl70 = data
													.optString("70");
											userManager.getProfile().avatarUrl150 = data
													.optString("150");
											userManager.getProfile().avatarUrl200 = data
													.optString("200");
											userManager.getProfile().avatarUrl280 = data
													.optString("280");
											userManager.getProfile().avatarAudit = 0;
											userManager.getProfile().haveAvatar = 1;
											userManager.updateProfile(userManager.getProfile());

											avatarHintText
													.setVisibility(View.VISIBLE);

											PhotoDataTitle newAvatar = new PhotoDataTitle();
											newAvatar.caption = userManager
													.getProfile().avatarUrl280;
											newAvatar.imagePath = userManager
													.getProfile().avatarAudit
													+ "";
											avatarUpdated = true;
											newAvatar.title = null;
											newAvatar.uploadTime = userManager
													.getProfile().avatarUrl150;
											photoTitles.add(0, newAvatar);
										}
									} else if (result.optJSONObject("data").has(
											"1")) {
										// An avatar under key "1" sets avatarAudit 1. haveAvatar is set
										// only when the 70 px URL is neither a default nor a
										// cartoon image.
										data = result.optJSONObject("data")
												.optJSONObject("1");

										if (data != null && data.length() > 0) {
											userManager.getProfile().avatarUrl70 = data
													.optString("70");
											userManager.getProfile().avatarUrl150 = data
													.optString("150");
											userManager.getProfile().avatarUrl200 = data
													.optString("200");
											userManager.getProfile().avatarUrl280 = data
													.optString("280");
											userManager.getProfile().avatarAudit = 1;

											// 不是默认或卡通头像时，即为真实头像
											if (userManager.getProfile().avatarUrl70 != null
													&& userManager.getProfile().avatarUrl70
															.indexOf("common/default_") == -1
													&& userManager.getProfile().avatarUrl70
															.indexOf("common/cartoon_") == -1) {
												userManager.getProfile().haveAvatar = 1;
											}
											userManager.updateProfile(userManager.getProfile());
										}
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
							break;

						// Block reply. Success sets avatarInfo.salary to "1", which the follow,
						// wave and message clicks check, and records shieldUid in the profile.
						case MSG_SHIELD_RESULT:
							try {
								JSONObject data = new JSONObject(msg.obj.toString());
								if (data.getInt("retcode") == 1
										&& "CMI_AJAX_RET_CODE_SUCC".equals(data
												.optString("retmean"))) {
									avatarInfo.salary = "1";

									userManager.getProfile().shieldUid = targetUid;
									CommonUtils.showToast(context,
											getString(R.string.str_shield_success));
								} else if (getString(
										R.string.str_shield_can_not_interact_1)
										.equals(data.optString("retmean"))) {
									CommonUtils
											.showToast(
													context,
													getString(R.string.str_shield_can_not_interact));
								} else {
									CommonUtils.showToast(context,
											data.optString("retmean"));
								}

							} catch (JSONException e) {
								CommonUtils.showToast(context,
										getString(R.string.str_shield_failed));
								e.printStackTrace();
							}
							dismissMyDialog(-1);
							break;

						// Connection error reported by onEvent. The error view covers the page
						// only while the feed is on its first page, so later pages keep their
						// rows.
						case MSG_NETWORK_ERROR: {
							dismissMyDialog(-1);
							if (feedPage == 1) {
								networkErrorView.setVisibility(View.VISIBLE);
							}

							listRefresh.onRefreshComplete();

							String error = getString(R.string.network_error_str);

							CommonUtils.showToast(context, error);
							dismissMyDialog(-1);
							break;
						}

						// The visit-record reply is only logged.
						case MSG_VISITED_MARK:
							Logger.warn("sam-test",
									"homeMain-设为已访问的用户：" + msg.obj.toString());
							break;

						// Delete-feed reply. Success removes the row stored in deleteNewsIndex.
						case 25:
							dismissMyDialog(DIALOG_DELETE_NEWS);
							try {
								JSONObject result = new JSONObject(msg.obj
										.toString());
								int retcode = result.optInt("retcode");

								if (retcode != 1) {
									CommonUtils.showToast(context,
											result.optString("retmean"));
								} else {
									newsItems.remove(deleteNewsIndex);
									listAdapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;

						// Identity-auth reply. The values are stored in static fields of
						// CertificationActivity. When status is not 1, an idcard status of 0 or 3
						// opens CertificationPhoto if express is 1 and CertificationFaster
						// otherwise, and a status of 1 shows the waiting toast.
						case 26:
							try {
								JSONObject data = new JSONObject(msg.obj.toString());
								if (data.getInt("retcode") == 1
										&& "CMI_AJAX_RET_CODE_SUCC".equals(data
												.optString("retmean"))) {

									CertificationActivity.authStatus = data
											.optJSONObject("data")
											.optInt("status");
									CertificationActivity.idPass = data
											.optJSONObject("data").optInt("idpass");
									CertificationActivity.express = data
											.optJSONObject("data").optInt("express");
									CertificationActivity.passText = data
											.optJSONObject("data")
											.optString("pass");
									CertificationActivity.checkText = data
											.optJSONObject("data").optString(
													"check");
									CertificationActivity.unpassText = data
											.optJSONObject("data").optString(
													"unpass");
									CertificationActivity.lastAuthStatus = data
											.optJSONObject("data").optInt(
													"idcardstatus");
									CertificationActivity.lastPhoneStatus = data
											.optJSONObject("data").optInt(
													"mobilestatus");

									switch (CertificationActivity.authStatus) {
									case 1:
										break;
									default:
										switch (CertificationActivity.lastAuthStatus) {
										case 0:
										case 3:
											if (CertificationActivity.express == 1) {
												Intent certificationPhotoIntent = new Intent(
														context,
														CertificationPhoto.class);
												certificationPhotoIntent.putExtra(
														"chatUid", targetUid);
												certificationPhotoIntent.putExtra(
														"nickName", nickName);
												startActivity(certificationPhotoIntent);

											} else {
												Intent certificationIntent = new Intent(
														context,
														CertificationFaster.class);
												certificationIntent.putExtra(
														"chatUid", targetUid);
												certificationIntent.putExtra(
														"nickName", nickName);

												startActivity(certificationIntent);
											}
											setActivityInAnimation();
											break;

										case 1:
											CommonUtils
													.showToast(
															context,
															getString(R.string.str_upload_certificate_successful_wait_check));
											break;

										default:
											break;
										}
										break;
									}

								} else {
									CommonUtils.showToast(context,
											data.optString("retmean"));
								}

							} catch (JSONException e) {
								CommonUtils.showToast(context,
										getString(R.string.network_error_str));
								e.printStackTrace();
							}
							dismissMyDialog(DIALOG_LOADING);
							break;

						// Same-tags reply. When both arrays are non-empty, shared and differing
						// tags are shown together. When only "same" has entries, the shared tags
						// are shaded; when "same" is empty but "diff" is not, the differing tags
						// are shown plain; when both are empty, the tag block is hidden.
						case 27:
							try {
								JSONObject same_tags = new JSONObject(msg.obj
										.toString());

								if (same_tags.getInt("retcode") == 1
										&& "CMI_AJAX_RET_CODE_SUCC".equals(same_tags
												.optString("retmean"))) {
									JSONObject same_data = same_tags
											.optJSONObject("data");
									if (same_data != null) {
										JSONArray sameArray = same_data
												.optJSONArray("same");

										JSONArray diffArray = same_data
												.optJSONArray("diff");

										if (sameArray != null && sameArray.length() > 0) {
											hasSameTags = true;
										} else {
											hasSameTags = false;
										}

										if (sameArray != null
												&& (sameArray.length() > 0
														|| diffArray == null || diffArray
														.length() <= 0)) {
											if (diffArray != null
													&& (sameArray == null
															|| sameArray.length() <= 0 || diffArray
															.length() > 0)) {
												if (sameArray != null
														&& diffArray != null
														&& sameArray.length() > 0
														&& diffArray.length() > 0) {
													showSameAndDiffTags(
															same_data.optString("same"),
															same_data.optString("diff"));
												} else {
													// 没有标签时隐藏
													containerLayout2
															.setVisibility(View.GONE);
												}
											} else {
												showTagList(
														same_data.optString("same"),
														true);
											}
										} else {
											showTagList(
													same_data.optString("diff"),
													false);
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Set even when parsing fails, since other users' pages wait for it
							// before the loading dialog closes.
							dataLoadedDetails = true;
							break;

						// Search reply. Results with gid 3, a default avatar while the avatar
						// filter is 1, a real_status other than the str_seaching_friend_title
						// text, the signed-in uid, or a uid already listed are skipped. Each kept
						// result gets a new page view, so pageViews and searchResults keep the
						// same length.
						case 28:
							isSearching = false;

							try {
								JSONObject result = new JSONObject(msg.obj
										.toString());
								int retcode = result.optInt("retcode");

								if (retcode == 1) {
									JSONArray data = result.optJSONObject("data")
											.optJSONArray("userinfo");
									if (data.length() > 0) {
										for (int i = 0; i < data.length(); i++) {
											JSONObject getResult = data
													.optJSONObject(i);
											SearchListDataCell dc = new SearchListDataCell();

											dc.uid = getResult.optString("uid");
											dc.nick = getResult.optString("nick");
											dc.age = getResult.optString("age");
											dc.sex = getResult.optString("sex");
											dc.location = getResult
													.optString("location");
											dc.liveLocation = getResult
													.optString("live_location");
											dc.liveSubLocation = getResult
													.optString("live_sublocation");
											dc.height = getResult
													.optString("height");
											dc.birthpet = getResult
													.optString("birthpet");
											dc.education = getResult
													.optString("education");
											dc.salary = getResult
													.optString("salary");
											dc.salaryTrue = getResult
													.optString("salary_true");

											dc.avatar150 = getResult.optJSONObject(
													"avatar")
													.optString("150");
											dc.avatar200 = getResult.optJSONObject(
													"avatar")
													.optString("200");
											dc.avatar280 = getResult.optJSONObject(
													"avatar")
													.optString("280");
											dc.avatar70 = getResult.optJSONObject(
													"avatar").optString("70");

											dc.online = getResult.optInt("online");
											dc.isLike = getResult.optInt("is_like");
											dc.isFocus = getResult
													.optInt("is_focus");
											dc.photoCount = getResult
													.optInt("photocount");
											dc.gid = getResult.optInt("gid");
											dc.realStatus = getResult
													.optString("real_status");
											// A gid of 3 is skipped. When searchCondition.avatar
											// is 1, users with a default avatar are skipped too.
											if (dc.gid == 3
													|| (searchCondition.avatar == 1 && dc.avatar150
															.indexOf("common/default_") > -1)) {
												continue;
											}

											// 只显示筛选通过的
											if (!dc.realStatus
													.equals(getString(R.string.str_seaching_friend_title))) {
												continue;
											}

											// 不显示自己的相关信息
											if (dc.uid
													.equals(userManager.getProfile().uid)) {
												continue;
											}

											if (containsSearchCell(dc)) {
												continue;
											}

											View viewNews = getLayoutInflater().inflate(
													R.layout.news_main_list, null);
											pageViews.add(viewNews);
											searchResults.add(dc);
										}

										// searchPage advances whenever the userinfo array is
										// non-empty, even when every entry was skipped.
										pagerAdapter.notifyDataSetChanged();
										searchPage++;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;

						// Unfollow reply. Success shows the follow look; failure shows the server
						// message and keeps the followed look.
						case 29:
							dismissMyDialog(-1);
							try {
								JSONObject result = new JSONObject(msg.obj
										.toString());
								int retcode = result.optInt("retcode");
								if (retcode == 1) {
									if (trackUnlike && pendingFollowIds.indexOf(targetUid) < 0) {
										pendingFollowIds.add(targetUid);
									}
									isFollowed = false;
									Drawable drawable = getResources().getDrawable(
											R.drawable.btn_jiaguanzhu);
									actionButton3.setCompoundDrawablesWithIntrinsicBounds(null,
											drawable, null, null);
									actionButton3.setTextColor(getResources().getColor(
											R.color.white));
									actionButton3.setText(R.string.str_like);
									break;
								}
								CommonUtils.showToast(context,
										result.optString("retmean"));
								isFollowed = true;
								Drawable drawable = getResources().getDrawable(
										R.drawable.btn_jiaguanzhu_pressed);
								actionButton3.setCompoundDrawablesWithIntrinsicBounds(null,
										drawable, null, null);
								actionButton3.setTextColor(getResources().getColor(
										R.color.mail_list_bg));
								actionButton3.setText(R.string.str_has_like);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;

						// Similar-users reply. The list is replaced and drawn, or the strip is
						// hidden on a failure or an empty array.
						case 30:
							try {
								JSONObject result_similar = new JSONObject(msg.obj
										.toString());
								int retcode_similar = result_similar
										.optInt("retcode");

								if (retcode_similar == 1) {
									JSONArray data_similar = result_similar
											.optJSONArray("data");

									if (data_similar != null
											&& data_similar.length() > 0) {
										// 清理以前的数据
										friendList.clear();
										for (int i = 0; i < data_similar.length(); i++) {
											JSONObject similarUserObject = data_similar
													.optJSONObject(i);
											FeedRef user = new FeedRef();
											user.name = similarUserObject
													.optString("nick");
											user.value = similarUserObject
													.optString("uid");
											// 头像地址
											user.type = similarUserObject
													.optString("avatar");
											friendList.add(user);
										}
										if (friendList.size() > 0) {
											showFriends();
										} else {
											friendScrollView.setVisibility(View.GONE);
										}
									} else {
										friendScrollView.setVisibility(View.GONE);
									}
								} else {
									friendScrollView.setVisibility(View.GONE);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								friendScrollView.setVisibility(View.GONE);
							}
							break;

						default:
							break;
						}
					}
				});

				// 引导页是否显示
				showGuides();
			}

			// Runs after every message. Once user info, photos and conditions are in and no search
			// is running, it closes the loading dialog, also waiting for the same tags on other
			// users' pages. On those pages it then shows the first guide not yet dismissed, in the
			// order 1, 4, 2, 3.
			private void showGuides() {
				if (dataLoadedFriends && dataLoadedInfo && dataLoadedPhoto && !isSearching) {
					if (isOwnProfile) {
						dismissMyDialog(DIALOG_LOADING);
					} else if (dataLoadedDetails) {
						dismissMyDialog(DIALOG_LOADING);
					}

					if (!isOwnProfile
							&& !UserConfig.getUserBoolean(context, "guide_home_main")) {
						guide1Layout.setVisibility(View.VISIBLE);
					} else if (!isOwnProfile
							&& !UserConfig.getUserBoolean(context, "guide_home_main4")) {
						guide4Layout.setVisibility(View.VISIBLE);
					} else if (!isOwnProfile
							&& !UserConfig.getUserBoolean(context, "guide_home_main2")
							&& searchResults.size() > 1) {
						guide2Layout.setVisibility(View.VISIBLE);
					} else if (!isOwnProfile
							&& !UserConfig.getUserBoolean(context, "guide_home_main3")
							&& hasSameTags) {
						if (photoItems.size() > 0) {
							guide3PhotoText.setVisibility(View.INVISIBLE);
						} else {
							guide3PhotoText.setVisibility(View.GONE);
						}
						guide3Layout.setVisibility(View.VISIBLE);
					}
				}
			}
		};
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onCreate has two start modes. A "searchData" list gives one page per result starting at
		// "searchIndex", with swiping allowed; otherwise a single page is built for the "uid"
		// extra, and the pager is told not to intercept touches. In both modes isOwnProfile is set
		// before loadPage.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_main);
		context = this;

		// registerHelper needs the activity to start the camera and to resolve picked files.
		registerHelper.setActivity(this);

		// 获取上一个界面传递的intent参数
		Intent mIntent = getIntent();

		photoSize = getResources().getDimensionPixelSize(
				R.dimen.global_px110dp);

		homePager = (ViewPager) findViewById(R.id.home_main_parent_pager);
		actionButton1 = (Button) findViewById(R.id.header_btn_left);// 顶部昵称文字
		actionImageButton1 = (ImageButton) findViewById(R.id.header_right_imgbtn);// 顶部更多按钮的icon
		networkErrorView = findViewById(R.id.network_error_news);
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
		networkErrorView.setVisibility(View.GONE);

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
		// Any touch on the menu overlay hides it. Returning false lets the click listener still
		// run.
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

		pagerAdapter = new ViewPagerAdapter(pageViews);

		homePager.setAdapter(pagerAdapter);

		homePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			// Swiping rebinds targetUid, isOwnProfile and nickName from searchResults and reloads
			// the page at that position.
			@Override
			public void onPageSelected(int arg0) {
				targetUid = searchResults.get(arg0).uid;
				String id = userManager.getProfile().uid;
				completedRate = userManager.getProfile().completed;

				if (targetUid.equals(id)) {
					isOwnProfile = true;
				} else {
					isOwnProfile = false;
				}

				nickName = searchResults.get(arg0).nick;
				loadPage((View) pageViews.get(arg0), arg0);
			}
		});
		if (mIntent.hasExtra("searchSettingData")) {
			SearchConditionCell scc = getIntent().getParcelableExtra(
					"searchSettingData");
			if (scc != null) {
				searchCondition = scc;
			}
			// The caller passes the next page it would load; a missing extra gives 1.
			searchPage = getIntent().getIntExtra("searchPage", 1);
			// The size extra key is spelled "SearchPageSize", with a capital S, and defaults to 0.
			searchPageSize = getIntent().getIntExtra("SearchPageSize", 0);
		}
		if (mIntent.hasExtra("messageEach")) {
			trackUnlike = true;
		} else {
			trackUnlike = false;
		}
		// One page view is made per result, so pageViews matches searchResults in length before
		// setCurrentItem runs.
		if (mIntent.hasExtra("searchData")) {
			searchResults = mIntent.getParcelableArrayListExtra("searchData");// 列表用户详情传过来
																				// 的
																				// 数据集合
			selectedIndex = mIntent.getIntExtra("searchIndex", 0);// 用户在列表中点击的位置

			disallowIntercept = false;

			for (int i = 0; i < searchResults.size(); i++) {
				View viewNews = getLayoutInflater().inflate(
						R.layout.news_main_list, null);
				pageViews.add(viewNews);
			}

			pagerAdapter.notifyDataSetChanged();

			targetUid = searchResults.get(selectedIndex).uid;

			String id = userManager.getProfile().uid;
			completedRate = userManager.getProfile().completed;

			if (targetUid.equals(id)) {
				isOwnProfile = true;
			} else {
				isOwnProfile = false;
			}
			nickName = searchResults.get(selectedIndex).nick;

			homePager.setCurrentItem(selectedIndex);

			// 第 0 页不会触发 onPageSelected，需要手动加载
			if (selectedIndex == 0) {
				loadPage((View) pageViews.get(selectedIndex), selectedIndex);
			}

			// The search mode ends here, and the single-profile setup below is skipped.
			return;
		} else {
			disallowIntercept = true;

			View viewNews = getLayoutInflater().inflate(
					R.layout.news_main_list, null);
			pageViews.add(viewNews);
			pagerAdapter.notifyDataSetChanged();

			// Single mode requires a "uid" extra, since targetUid.equals would throw on null.
			targetUid = mIntent.getStringExtra("uid");
			String id = userManager.getProfile().uid;
			completedRate = userManager.getProfile().completed;

			if (targetUid.equals(id)) {
				isOwnProfile = true;
			} else {
				isOwnProfile = false;
			}
			nickName = mIntent.getStringExtra("nickname");

			homePager.setCurrentItem(0);
			homePager.setClickable(false);
			loadPage((View) pageViews.get(0), 0);
		}

	}

	/**
	 * Rebinds every per-page view field from the new page, so no view of the previous page is
	 * touched afterwards. It clears the loaded flags, moves the two header views onto the new
	 * list, sends the user-info request (and the similar-users request for others) and creates
	 * fresh feed and photo lists. Replies are handled on the main thread after this method
	 * returns, so lists created after a request is sent are in place when its reply runs.
	 */
	private void loadPage(View view, int page_index) {
		// 开始加载data时候 把 imageView 正在加载的 全部清理
		imageLoader.clearMemoryCache();

		recommendIndex = page_index;

		// Show loading dialog.
		this.showDialog(HomeMain.DIALOG_LOADING);

		// Reset data loaded states.
		dataLoadedInfo = false;
		dataLoadedPhoto = false;
		dataLoadedFriends = false;
		dataLoadedDetails = false;

		// 移除旧的 listview 头
		if (homePagerHeaderView != null && listView != null) {
			// The old headers still belong to the previous page's list, which remains in listView
			// until it is replaced below.
			listView.removeHeaderView(homePagerHeaderView);
		}

		if (informationHeaderView != null && listView != null) {
			listView.removeHeaderView(informationHeaderView);
		}

		listRefresh = (PullToRefreshListView) view
				.findViewById(R.id.news_main_list);
		// Pull refresh stays off while the information tab is active; the feed tab turns it on in
		// both directions.
		listRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
		// A pull-down restarts the feed at page 1. A pull-up keeps feedPage as it is and asks for
		// the next feed request from there.
		listRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				feedPage = 1;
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

		// The page opens on the information tab, whose button is disabled to mark it as selected.
		actionButton5.setEnabled(false);// 默认选中资料
		actionButton6.setEnabled(true);// 动态 可用点击

		// initViews must run before the introduction listeners and the own-profile branch, which
		// use the views it binds.
		this.initViews(viewInformation);
		// 简介的 （缩进或展开） 点击事件 和 展开缩进按钮
		introduceView.setOnClickListener(this);
		fadeText.setOnClickListener(this);
		actionImageButton2.setOnClickListener(this);

		actionButton3.setOnClickListener(this);
		actionButton4.setOnClickListener(this);
		actionButton2.setOnClickListener(this);

		// Information tab: shows the details, turns off pull refresh and empties the feed list.
		actionButton5.setOnClickListener(new View.OnClickListener() {
			// 资料
			@Override
			public void onClick(View v) {
				actionButton6.setEnabled(true);
				actionButton5.setEnabled(false);
				llInformation.setVisibility(View.VISIBLE);// 个人资料
				listRefresh.setMode(PullToRefreshBase.Mode.DISABLED);

				newsItems.clear();// 动态清空
				listAdapter.notifyDataSetChanged();

			}
		});

		// Feed tab: hides the details, turns on pull refresh in both directions and loads page 1.
		actionButton6.setOnClickListener(new View.OnClickListener() {
			// 动态
			@Override
			public void onClick(View v) {
				actionButton6.setEnabled(false);
				actionButton5.setEnabled(true);
				llInformation.setVisibility(View.GONE);// 个人资料
				listRefresh.setMode(PullToRefreshBase.Mode.BOTH);
				feedPage = 1;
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

		// Own profile: a gender placeholder while avatarAudit is 1 and haveAvatar is 0 or 3, edit
		// buttons instead of the bottom action bar, and an add-photo button.
		if (isOwnProfile == true) {
			// Only user himself allow uploading image.
			if(userManager.getProfile().avatarAudit == 1 && (userManager.getProfile().haveAvatar == 0 || userManager.getProfile().haveAvatar == 3)){//未审 审核失败

				if ("1".equals(userManager.getProfile().sex)) {
					avatarView.setImageResource(R.drawable.avatar_upload_man);
				} else {
					avatarView.setImageResource(R.drawable.avatar_upload_woman);
				}

			}else{
				volleyImageLoader.loadImage(userManager.getProfile().avatarUrl,
						VolleyImageLoader.getImageListener(avatarView));
			}
			// Any avatarAudit other than 0 hides the hint.
			if (userManager.getProfile().avatarAudit == 0) {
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

			// The add button stays hidden until showPhotos decides. Because it sits at index 0,
			// showPhotos reads photo child i at index i + 1 on the own profile.
			addPhotoImage = new ImageView(this);
			addPhotoImage.setOnClickListener(this);
			addPhotoImage.setVisibility(View.GONE);

			addPhotoImage.setImageResource(R.drawable.profile_addphoto);

			photoContainer.addView(addPhotoImage, 0, itemParam2);

		} else {

			// Other users' pages record a visit; the reply is only logged.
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
						// Pulling the photo strip draws the next five photos already held in
						// photoItems; nothing new is requested.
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
			requestSimilarUsers();
		}

		// 请求 用户资料
		loadUserInfo();

		newsItems = new ArrayList<NewsListDataCell>();
		listAdapter = new NewsListAdapter();
		listView.setAdapter(listAdapter);

		// Made fresh for each page before the user-info reply fills it. The button handlers read
		// its fields after that reply.
		avatarInfo = new UserProfile();

		avatarUpdated = false;

		// The introduction starts collapsed to three lines with the expand arrow.
		introduceView.setMaxLines(3);
		introduceExpanded = false;
		fadeText.setVisibility(View.VISIBLE);
		actionImageButton2.setImageResource(R.drawable.icn_arrow_zhankai);
	}

	/**
	 * Binds fields from the details header of the current page. It also writes targetUid into the
	 * id label, so targetUid must already be set.
	 */
	private void initViews(View viewInformation) {
		actionImageButton6 = (ImageButton) viewInformation
				.findViewById(R.id.home_main_ibtn_details_information);
		actionImageButton5 = (ImageButton) viewInformation
				.findViewById(R.id.home_main_ibtn_friends);
		actionImageButton4 = (ImageButton) viewInformation
				.findViewById(R.id.home_main_ibtn_information);
		actionImageButton3 = (ImageButton) viewInformation
				.findViewById(R.id.home_main_ibtn_introduce);
		educationImage = (ImageView) viewInformation
				.findViewById(R.id.home_main_im_education);
		carImage = (ImageView) viewInformation
				.findViewById(R.id.home_main_im_car);
		houseImage = (ImageView) viewInformation
				.findViewById(R.id.home_main_im_house);
		imageView2 = (ImageView) viewInformation
				.findViewById(R.id.home_main_im_salary);
		fadeText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_fade);
		certificationLayout = (LinearLayout) viewInformation
				.findViewById(R.id.home_main_certification);
		bodySizeView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_body_size);
		constellationText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_constellation);
		ageText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_age);
		areaView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_area);
		labelText8 = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_marriage);
		heightText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_height);
		educationText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_education);
		salaryView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_salary);
		carView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_car);
		houseView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_house);
		detailsNativePlaceText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_native_place);
		detailsHukouText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_hukou);
		detailsWeightText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_weight);
		followTextView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_uid);
		// The label shows the home_main_text_str_id text followed by the viewed uid.
		followTextView.setText(getResources().getString(
				R.string.home_main_text_str_id)
				+ targetUid);
		careerView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_professional);
		introduceView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_introduce);
		actionImageButton2 = (ImageButton) viewInformation
				.findViewById(R.id.home_main_btn_expand_up);
		headerScrollView = (PullToRefreshHorizontalScrollView) viewInformation
				.findViewById(R.id.home_main_information_photos);
		photoContainer = (LinearLayout) viewInformation
				.findViewById(R.id.home_main_photo_scrollview);
		companyNameView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_company);
		companyTypeView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_company_type);
		workStateView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_work_state);
		smokeView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_smoke);
		drinkView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_drink);
		moneyView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_money_management);
		childPlanView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_want_children);
		marriagePlanView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_marry);
		friendsAgeText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_friends_age);
		friendsEducationText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_friends_education);
		friendsHeightText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_friends_height);
		birthpetView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_shuxiang);
		childView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_children);
		friendsAreaText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_friends_area);
		friendsHukouText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_friends_hukou);
		bodySizeLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_body_size);
		bodySizeDivider = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_body_size_divider);
		childPlanLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_child_plan);
		childPlanDivider = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_child_plan_divider);
		companyNameLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_company_name);
		companyNameDivider = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_company_name_divider);
		companyTypeLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_company_type);
		companyTypeDivider = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_company_type_divider);
		drinkLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_drink);
		drinkDivider = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_drink_divider);
		householdRow = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_hukou);
		householdLabel = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_hukou_divider);
		hometownRow = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_jiguan);
		hometownLabel = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_jiguan_divider);
		marriagePlanRow = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_marry_plan);
		moneyLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_money);
		labelText51 = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_money_divider);
		sectionLayout14 = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_smoke);
		labelText49 = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_somke_divider);
		expandSectionLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_title);
		expandSectionLabel = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_title_divider);
		sectionLayout8 = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_weight);
		labelText43 = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_weight_divider);
		sectionLayout13 = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_work_state);
		labelText48 = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_work_state_divider);
		containerLayout2 = (LinearLayout) viewInformation
				.findViewById(R.id.home_main_show_tag_parent);
		certificationContainer = (LinearLayout) viewInformation
				.findViewById(R.id.home_main_certification_icons);
		careerLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_career);
		careerDivider = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_career_divider);
		salaryLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_salary);
		labelText54 = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_salary_divider);
		carLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_car);
		carDivider = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_car_divider);
		houseLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_house);
		houseDivider = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_house_divider);
		childLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_child);
		childDivider = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_child_divider);
		friendContainer = (LinearLayout) viewInformation
				.findViewById(R.id.home_main_photo_like_he_scrollview);
		friendScrollView = (PullToRefreshHorizontalScrollView) viewInformation
				.findViewById(R.id.home_main_information_like_he);
		friendTitleView = (TextView) viewInformation
				.findViewById(R.id.home_main_information_like_he_divider);
		friendCountView = (TextView) viewInformation
				.findViewById(R.id.home_main_information_like_he_title);
	}

	/**
	 * Shows the shared tags first, then the differing ones; at most eight
	 * cells, the eighth opening the full tag list.
	 */
	private void showSameAndDiffTags(String same, String diff) {
		try {
			// The diff entries are appended to the same array, so an index below init_same_length
			// marks a shared tag. With 3 shared and 6 differing tags there are 9, capped at 8:
			// cells 0 to 2 use same_tags_color, cells 3 to 6 the plain colour, and cell 7 opens
			// TagDetails with both raw strings.
			JSONArray sameArray = new JSONArray(same);
			JSONArray diffArray = new JSONArray(diff);
			int init_same_length = sameArray.length();
			for (int i = 0; i < diffArray.length(); i++) {
				sameArray.put(diffArray.get(i));
			}
			int all_length = sameArray.length();
			int show_length = 0;
			if (all_length > 7) {
				show_length = 8;
			} else {
				show_length = all_length;
			}
			JSONObject jsonObject;
			LayoutInflater inflater = LayoutInflater.from(this);
			tagViews = new View[show_length];
			for (int i = 0; i < show_length; i++) {
				final View myView = inflater.inflate(
						R.layout.edit_introduce_user_tags, null);
				final TextView tv = (TextView) myView
						.findViewById(R.id.cate_name);
				ImageView iv_icon = (ImageView) myView
						.findViewById(R.id.cate_imageview);

				RelativeLayout rl = (RelativeLayout) myView
						.findViewById(R.id.cate_rl);
				if (i >= init_same_length || i == 7) {
					rl.setBackgroundResource(R.color.text_background);

				} else {
					rl.setBackgroundResource(R.color.same_tags_color);
				}

				jsonObject = new JSONObject(sameArray.optString(i));
				if (jsonObject == null) {
					return;
				}
				String tag = jsonObject.optString("tag");
				tv.setText(tag);
				if (i == 7) {
					iv_icon.setVisibility(View.GONE);
					tv.setText(R.string.str_show_all_tags);
					final String f_datas = same;
					final String f_diff_datas = diff;

					tv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent detailsIntent = new Intent(context,
									TagDetails.class);
							detailsIntent.putExtra("same_data", f_datas);
							detailsIntent.putExtra("diff_data", f_diff_datas);
							startActivity(detailsIntent);
							setActivityInAnimation();
						}
					});

				} else {
					// The type picks the icon: types 1 to 11 use TAG_ICON_IDS[type - 1], 98 uses
					// index 11 and 97 uses index 10. Any other type keeps the layout's default
					// icon.
					int type = jsonObject.optInt("type");
					if (type == 98) {
						iv_icon.setImageResource(TAG_ICON_IDS[11]);
					} else if (type < 12 && type > 0) {
						iv_icon.setImageResource(TAG_ICON_IDS[type - 1]);
					} else if (type == 97) {
						iv_icon.setImageResource(TAG_ICON_IDS[10]);
					}
				}
				tagViews[i] = myView;
			}
			CommonUtils.arrangeTagViews(containerLayout2, tagViews, context);
			containerLayout2.setVisibility(View.VISIBLE);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the flag is set, keep the pager from intercepting touch events.
		if (disallowIntercept) {
			homePager.requestDisallowInterceptTouchEvent(true);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Shows at most eight tag cells from the given JSON array; the eighth
	 * opens the full tag list.
	 */
	private void showTagList(String tag_str, final boolean sameState) {
		// A null string returns without touching the container. sameState shades every cell except
		// the eighth, which opens TagDetails with the raw string, the own-profile flag and
		// sameState.
		if (tag_str == null) {
			return;
		}
		try {
			JSONArray array = new JSONArray(tag_str);
			if (array == null || array.length() < 0) {
				return;
			}
			int show_length = 0;
			if (array.length() > 7) {
				show_length = 8;
			} else {
				show_length = array.length();
			}
			JSONObject jsonObject;
			LayoutInflater inflater = LayoutInflater.from(this);
			tagViews = new View[show_length];
			for (int i = 0; i < show_length; i++) {
				final View myView = inflater.inflate(
						R.layout.edit_introduce_user_tags, null);
				final TextView tv = (TextView) myView
						.findViewById(R.id.cate_name);
				ImageView iv_icon = (ImageView) myView
						.findViewById(R.id.cate_imageview);

				RelativeLayout rl = (RelativeLayout) myView
						.findViewById(R.id.cate_rl);
				if (sameState && i != 7) {
					rl.setBackgroundResource(R.color.same_tags_color);
				} else {
					rl.setBackgroundResource(R.color.text_background);
				}
				jsonObject = new JSONObject(array.optString(i));
				if (jsonObject == null) {
					return;
				}
				String tag = jsonObject.optString("tag");
				tv.setText(tag);
				if (i == 7) {
					iv_icon.setVisibility(View.GONE);
					tv.setText(R.string.str_show_all_tags);
					final String f_datas = tag_str;
					tv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent detailsIntent = new Intent(context,
									TagDetails.class);
							detailsIntent.putExtra("data", f_datas);
							detailsIntent.putExtra("my_self", isOwnProfile);
							detailsIntent.putExtra("same_state", sameState);
							startActivity(detailsIntent);
							setActivityInAnimation();
						}
					});

				} else {
					// Same type-to-icon mapping as in showSameAndDiffTags.
					int type = jsonObject.optInt("type");
					if (type == 98) {
						iv_icon.setImageResource(TAG_ICON_IDS[11]);
					} else if (type < 12 && type > 0) {
						iv_icon.setImageResource(TAG_ICON_IDS[type - 1]);
					} else if (type == 97) {
						iv_icon.setImageResource(TAG_ICON_IDS[10]);
					}
				}
				tagViews[i] = myView;
			}
			CommonUtils.arrangeTagViews(containerLayout2, tagViews, context);
			containerLayout2.setVisibility(View.VISIBLE);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

  //请求资料条件
    private synchronized void loadConditions() {
    	
        try {
            // The form is the JSON {"uid": targetUid}, appended as is to the query. The reply
            // becomes message 2 and fills the partner-requirement fields.
            JSONObject obj = new JSONObject();
            obj.put("uid", targetUid);
            String formJson = obj.toString();

            conditionsRequest = httpService.sendRequestWithParams(this,
                    new String[] {"cmiajax/?", "mod=profile&func=getUserConditions&form=" + formJson},
                    null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	
	//获得用户个人信息
    private synchronized void loadUserInfo() {
        try {
        	// On the own profile "self":"true" is added to the form, giving for example
        	// {"uid":"123","self":"true"}. The reply becomes message 0.
        	StringBuilder sb = new StringBuilder();
            sb.append("mod=profile&func=getUserInfo&form=");
            
            JSONObject obj = new JSONObject();
            obj.put("uid", targetUid);
            if(isOwnProfile){
            	obj.put("self", "true");
            }
            
            sb.append(obj.toString());
            userInfoRequest = httpService.sendRequestWithParams(this, new String[] {"cmiajax/?", sb.toString()},
                    null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    //获取相同标签
    private synchronized void loadSameTags() {
		
		try {
			// Sends the signed-in uid as uid and the viewed uid as oid. The reply becomes message
			// 27.
			JSONObject obj = new JSONObject();
			obj.put("uid", userManager.getProfile().uid);
			obj.put("oid", targetUid);
			
			String formJson = obj.toString();
			sameTagsRequest= httpService.sendRequestWithParams(this,
			        new String[] {"cmiajax/?", "mod=profile&func=getSameTags&form=" + formJson},
			        null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
    //增加访问记录
    private synchronized void addLookRecord(String uid){
    	
    	// Sends add_look with source=app and the viewed uid as oid. The reply becomes message 23.
    	addLookRequest = httpService.sendRequestWithParams(this,
                 new String[] {"cmiajax/?", "mod=relation&func=add_look&source=app" + "&oid="+uid},
                 null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }
    
   //加载头像
    public synchronized void loadAvatar(String uid) {
        try {
            // The reply becomes MSG_AVATAR_DATA. It is called after a successful avatar upload
            // with the signed-in uid.
            avatarRequest = httpService.sendRequestWithParams(this, new String[] {"cmiajax/?",
                    "mod=photo&func=get_user_avatar&uid=" + uid }, null, "REQUEST_TYPE_DATA",
                    "SERVER_TYPE_NORMAL");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	private synchronized void loadPhotos(){
		// For uid 123 on the own profile the query is
		// "mod=photo&func=get_user_photo&uid=123&is_self=1". The reply becomes message 3.
		StringBuilder sb2 = new StringBuilder();
        sb2.append("mod=photo&func=get_user_photo&uid=");
        sb2.append(targetUid+"&");
        sb2.append("is_self=");
        sb2.append(isOwnProfile?1:0);
        photosRequest = httpService.sendRequestWithParams(this, new String[] {"cmiajax/?", sb2.toString()}, null,
                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

    /**
     * 将用户加入黑名单
     */
    private synchronized void addToBlacklist() {
        // Shows the loading dialog; the reply (message 20) closes it with dismissMyDialog(-1).
        showDialog(DIALOG_LOADING);

        String oid = targetUid;

        blacklistRequest = httpService.sendRequestWithParams(this,
                new String[] {"cmiajax/?", "mod=relation&func=add_black&oid=" + oid}, null,
                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    /** The senders and this method are synchronized, so a quick reply waits until its id is recorded. */
    @Override
    public synchronized void onReponse(Object id, InputStream is) throws IOException {
        // The whole body is turned into a String with the platform default charset, and then the
        // request is cancelled. The first group of handles is compared by identity and the later
        // ones with equals, which is false for a field that is still null. The message is then
        // processed on the main thread.
        String result = new String(CommonUtils.readBytes(is)); // 读取返回结果
        httpService.cancelRequest(id);

        Message msg = handler.obtainMessage();
        msg.obj = result;

        if (userInfoRequest == id) {
            msg.what = MSG_USER_INFO; // 获取基本信息的返回结果
        } else if (conditionsRequest == id) {
            msg.what = 2; // 获取条件的返回结果
        } else if (photosRequest == id) {
            msg.what = 3; // 获取照片的返回结果
        } else if (feedRequest == id) {
            msg.what = 4; // 获取新鲜事的返回结果
        } else if (focusRequest == id) {
            msg.what = 5; // 获取好友的返回结果
        } else if ((errorRequestA == id) || (errorRequestB == id) || (errorRequestC == id)
                || (errorRequestD == id)) {
            msg.what = 6;
        } else if (likeRequest == id) {
            msg.what = 8;
        } else if (likeRequest2 == id) {
            msg.what = 9;
        } else if (avatarUploadRequest == id) {
            msg.what = MSG_AVATAR_UPLOAD;
        } else if (avatarRequest == id) {//头像
            msg.what = MSG_AVATAR_DATA;
        } else if (blacklistRequest == id) {
            msg.what = 20;
        } else if(addLookRequest == id){
        	msg.what = 23;
        }else if(deleteFeedRequest ==id){
        	msg.what = 25;
        }else if(id.equals(identityAuthRequest)){
            msg.what = 26;
        }else if(id.equals(sameTagsRequest)){
            msg.what = 27;
        }else if(id.equals(searchRequest)){
            msg.what = 28;
        }else if(id.equals(deleteFocusRequest)){
        	msg.what = 29;
        }else if(id.equals(similarUsersRequest)){
        	msg.what = 30;
        }

        handler.sendMessage(msg); // 将返回的结果放到消息队列中
    }

    @Override
    public void onFileDownloaded(Object extra, InputStream content) throws IOException {
    }

    private void buildPhotoTitles(){
    	 // Builds a single entry and inserts it at index 0 after the photo sort, so the avatar
    	 // leads the list ShowPhotoActivity receives and avatarUpdated shifts the strip's indices
    	 // by one.
    	 PhotoDataTitle p = new PhotoDataTitle();
	        if (isOwnProfile) {
	        	// The avatar becomes the first photo entry when haveAvatar is 1 or 2, or while it
	        	// awaits review (avatarAudit 0).
	        	if(userManager.getProfile().haveAvatar == 1 ||userManager.getProfile().haveAvatar ==2 || userManager.getProfile().avatarAudit==0){
	        		p.caption = userManager.getProfile().avatarUrl;
	 	            p.imagePath = userManager.getProfile().avatarAudit+"";
	 	            avatarUpdated = true;
	        		p.uploadTime = null;
	        		// This overwrites the avatarUrl assigned above, so the entry ends up holding
	        		// the 280 px avatar.
	        		p.caption = userManager.getProfile().avatarUrl280;
	        		photoTitles.add(0,p);
	        	}
	        } else {
	        	// The avatar status (city, read from isHasAvatar) is compared as a string, so a null avatarInfo or any status other
	        	// than "1" or "2" adds no avatar entry.
	        	if(avatarInfo!=null && ("1".equals(avatarInfo.city) || "2".equals(avatarInfo.city))){
	        		p.caption = avatarInfo.avatarUrl;
	 	            p.imagePath = "1";
	 	            avatarUpdated = true;
	        		p.uploadTime = null;
	        		p.thumbPath = avatarInfo.email;
	        		p.width = avatarInfo.age2;
	        		p.height = avatarInfo.gender;
	        		p.description = targetUid;
	        		photoTitles.add(0,p);
	        	}
	        }
    }

    @Override
    public void onEvent(Object source, String event) {
        // A connection error becomes message 22. Every event is still passed on to the base class.
        if (event.equals("com.galtaza.http.ConnectionError")) {
            handler.sendEmptyMessage(22);
        }
        super.onEvent(source, event);
    }

    //展示照片
    private void showPhotos(){

        // Draws one page of five photos into photoContainer. pageIndex 1 covers items 0 to 4; with
        // 7 items, pageIndex 2 covers items 5 and 6. Existing child views are reused by position,
        // new ones are inflated, and children after the last drawn photo are removed.
        try {
            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            vp.rightMargin = getResources().getDimensionPixelSize(R.dimen.global_px8dp);
            vp.width = photoSize;
            vp.height = photoSize;

            if (photoItems.size() > (pageIndex - 1) * 5) {
                int prefetchCount;
                if(photoItems.size()>pageIndex*5){
                	prefetchCount = pageIndex*5;
                }else{
                	prefetchCount=  photoItems.size();
                }
                photoContainer.setBackgroundColor(Color.TRANSPARENT);

                // On the first page the add button shows while there are fewer than 30 photos, and
                // it hides at 30 or more.
                if ((pageIndex == 1) && isOwnProfile && photoItems.size() < 30) {//最多添加30张图片
                	addPhotoImage.setVisibility(View.VISIBLE);
                } else if(isOwnProfile && photoItems.size() >= 30){
                	addPhotoImage.setVisibility(View.GONE);
                }

                for (int i = (pageIndex - 1) * 5; i < prefetchCount; i++) {
                	// photoIds receives the small URL of each drawn photo and is cleared on each
                	// photo reply.
                	photoIds.add(photoItems.get(i).title);
                    View view = photoContainer.getChildAt(isOwnProfile ? (i + 1) : i);// 自己时要多出一个加号
                    if (view == null) {
                        view = getLayoutInflater().inflate(R.layout.home_main_potos_item, null);
                        photoContainer.addView(view, vp);
                    }

                    ImageView sv = (ImageView) view.findViewById(R.id.home_main_photo);
                    if(isOwnProfile){
        				TextView tv = (TextView) view.findViewById(R.id.home_main_tv_photo);
        				// On the own profile the label is shown for photos whose status, kept in
        				// date, is "0".
        				if(photoItems.get(i).date.equals("0")){
        					tv.setVisibility(View.VISIBLE);
        				}else{
        					tv.setVisibility(View.GONE);
        				}
        			}

                    final String imgSmall = photoItems.get(i).title;

                    final int index = avatarUpdated ? (i + 1) : i; // 当显示头像时跳过该头像

                    sv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent photoIntent = new Intent();
                            photoIntent.setClass(context, ShowPhotoActivity.class);
                            // The viewer is started for request 21. Its result reloads the photos
                            // on RESULT_OK, replaces photoTitles on 100 and updates feed likes on
                            // 200.
                            photoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            photoIntent.putExtra("index", index);
                            photoIntent.putExtra("data_type", 1);
                            photoIntent.putExtra("show_class", context.getClass().getName());
                            photoIntent.putParcelableArrayListExtra("data", photoTitles);
                            if(isOwnProfile){
                            	photoIntent.putExtra("type", 2);
                            	startActivityForResult(photoIntent,21);
                            }else{
                            	photoIntent.putExtra("type", 1);
                            	startActivityForResult(photoIntent,21);
                            }
                            setActivityInAnimation();
                        }
                    });

                    if (imgSmall != null && imgSmall.length() > 0) {
                        imageLoader.displayImage(imgSmall, sv, imageDownloadManager.smallPhotoOptions);
                    }

                }

                int remainViews = photoContainer.getChildCount();
                if (isOwnProfile) {//隐藏多余的试图
                    // The own profile has the add button as an extra child, so one more child is
                    // kept. With 7 photos drawn and 10 children, the own profile keeps 8 and
                    // removes the children from index 8 on.
                    prefetchCount++;
                }
                if ((remainViews > 0) && (prefetchCount < remainViews)) {
                    photoContainer.removeViews(prefetchCount, remainViews - prefetchCount);
                }
                pageIndex++;
            } else {
                // No photos fall on this page. On page 1 the own profile keeps only the add button
                // and other profiles hide the strip; on later pages only a toast is shown.
                if (pageIndex == 1) {
                    if (isOwnProfile) {
                        int count = photoContainer.getChildCount();
                        // With 4 children the loop removes index 1 three times, leaving only the
                        // add button.
                        while (--count >= 1) {
                            photoContainer.removeViewAt(1);
                        }
                        addPhotoImage.setVisibility(View.VISIBLE);
                    } else {
                        headerScrollView.setVisibility(View.GONE);
                    }
                } else {
                    CommonUtils.showToast(context, this.getString(R.string.str_have_no_more));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Always called, so the strip's pull indicator stops even after an exception.
        headerScrollView.onRefreshComplete();
    }

    /**
     * Draws every similar user, reusing children by position. Each tap opens a new HomeMain in
     * single-profile mode with that user's uid and nickname.
     */
    private void showFriends() {
        friendContainer.setVisibility(View.VISIBLE);
        friendScrollView.setVisibility(View.VISIBLE);
        friendTitleView.setVisibility(View.VISIBLE);
        friendCountView.setVisibility(View.VISIBLE);
        try {
            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            vp.rightMargin = getResources().getDimensionPixelSize(R.dimen.global_px8dp);
            vp.width = photoSize;
            vp.height = photoSize;
            int count = friendList.size();
            friendContainer.setBackgroundColor(Color.TRANSPARENT);
            for (int i = 0; i < count; i++) {
                View view = friendContainer.getChildAt(i);
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.home_main_potos_item, null);
                    friendContainer.addView(view, vp);
                }

                ImageView sv = (ImageView) view.findViewById(R.id.home_main_photo);


                final String imgSmall = friendList.get(i).type;

                final String uid = friendList.get(i).value;
                final String nickname = friendList.get(i).name;

                sv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent profileIntent = new Intent(context, HomeMain.class);
                        profileIntent.putExtra("uid", uid);
                        profileIntent.putExtra("nickname", nickname);
                        startActivity(profileIntent);
                        setActivityInAnimation();
                    }
                });

                if (imgSmall != null && imgSmall.length() > 0) {
                    imageLoader.displayImage(imgSmall, sv, imageDownloadManager.smallPhotoOptions);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        friendScrollView.onRefreshComplete();
    }

	@Override
  public void onClick(View v) {
	  // The add button was created in code without an id, so it is matched by reference before the
	  // switch on ids.
	  if (v == addPhotoImage){
			showPhotoSourceDialog();
		} else {
		switch (v.getId()) {
		case R.id.home_main_more_doing:
			if (containerLayout4.isShown()) {
				containerLayout4.setVisibility(View.GONE);
			}
			break;
		case R.id.home_main_btn_shield:// Block
			containerLayout4.setVisibility(View.GONE);
			addToBlacklist();
			break;
		case R.id.home_main_btn_report:// Report user
			containerLayout4.setVisibility(View.GONE);
			// Report unless both sexes are known and equal
			if ((isOwnProfile || userManager.getProfile().sex == null || avatarInfo.birthday == null) ||
				!avatarInfo.birthday.equals(userManager.getProfile().sex)) {
				Intent mIntent = new Intent(context, HomeReport.class);
				mIntent.putExtra("uid", targetUid);
				mIntent.putExtra("nickname", nickName);
				startActivity(mIntent);
				setActivityInAnimation();
			} else {
				CommonUtils.showToast(context, getString(R.string.str_can_not_report_same_sex));
			}
			break;
		// Click avatar
		case R.id.home_main_user_avatar:
			// On the own profile an avatar tap offers the avatar dialog. On another user's page
			// the viewer opens at index 0, which is the avatar entry when buildPhotoTitles added
			// one, and an empty list gives the no-avatar toast.
			if (isOwnProfile) {

				showAvatarDialog();
			} else {
			  if (photoTitles.size() > 0) {							
					Intent intent = new Intent();
					intent.setClass(context, ShowPhotoActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("index", 0);
					intent.putExtra("data_type", 1);
					intent.putExtra("show_class", context.getClass().getName());
					intent.putParcelableArrayListExtra("data", photoTitles);
					intent.putExtra("type", 1);
					startActivityForResult(intent, 21);
					setActivityInAnimation();
			  } else {
			  	CommonUtils.showToast(context, getString(R.string.str_he_no_avatar)); //他还没上传头像
			  }
			}
			break;
		case R.id.home_main_tv_introduce:
		case R.id.home_main_tv_fade:
		case R.id.home_main_btn_expand_up:
			// Switches between three lines and unlimited lines only when the text runs past three
			// lines.
			if (introduceView.getLineCount() > 3) {
				if (introduceExpanded) {
					
					introduceView.setMaxLines(3);
          introduceExpanded = false;
          fadeText.setVisibility(View.VISIBLE);
          actionImageButton2.setImageResource(R.drawable.icn_arrow_zhankai);
				} else {
					introduceView.setMaxLines(Integer.MAX_VALUE);
					introduceExpanded = true;
					fadeText.setVisibility(View.GONE);
					actionImageButton2.setImageResource(R.drawable.icn_arrow_shouqi);
				}
			}
			break;
			// Edit personal statement
		case R.id.home_main_ibtn_introduce:
			// All four editors return through request code 14 (MSG_ADD_PHOTO), and
			// onActivityResult reads result codes 15, 17 and 18 or RESULT_OK.
			Intent introduce_intent = new Intent(context, IntroduceEdit.class);
			startActivityForResult(introduce_intent, MSG_ADD_PHOTO); // Go to personal statement editor
			setActivityInAnimation();
			break;
			// Edit user information
		case R.id.home_main_ibtn_information:
			// The editor receives the texts now shown as its starting values.
			Intent information_intent = new Intent(context, InformationEdit.class);
			// Bundle
			information_intent.putExtra("area", "" + areaView.getText());
			information_intent.putExtra("car", "" + carView.getText());
			information_intent.putExtra("career", "" + careerView.getText());
			information_intent.putExtra("child", "" + childView.getText());
			information_intent.putExtra("house", "" + houseView.getText());
			information_intent.putExtra("nick_name", "" + labelText1.getText());
			information_intent.putExtra("salary", "" + salaryView.getText());
			startActivityForResult(information_intent, MSG_ADD_PHOTO); // Go to basic information
			setActivityInAnimation();
			break;
			// Edit friend criteria
		case R.id.home_main_ibtn_friends:
			Intent friend_intent = new Intent(context, FriendsEdit.class);
			friend_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Bundle
			friend_intent.putExtra("friends_age", "" + friendsAgeText.getText());
			friend_intent.putExtra("friends_area", "" + friendsAreaText.getText());
			friend_intent.putExtra("friends_education", "" + friendsEducationText.getText());
			friend_intent.putExtra("friends_hukou", "" + friendsHukouText.getText());
			friend_intent.putExtra("friends_marriage", "" + friendsHeightText.getText());
			startActivityForResult(friend_intent, MSG_ADD_PHOTO); // Go to friend criteria
			setActivityInAnimation();
			break;
			// Edit personal details
		case R.id.home_main_ibtn_details_information:
			Intent intent = new Intent(context, DetailsEdit.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Bundle
			intent.putExtra("body_size", "" + bodySizeView.getText());
			intent.putExtra("child_plan", "" + childPlanView.getText());
			intent.putExtra("company", "" + companyNameView.getText());
			intent.putExtra("company_type", "" + companyTypeView.getText());
			intent.putExtra("drink", "" + drinkView.getText());
			intent.putExtra("hukou", "" + detailsHukouText.getText());
			intent.putExtra("jiguan", "" + detailsNativePlaceText.getText());
			intent.putExtra("marriage_plan", "" + marriagePlanView.getText());
			intent.putExtra("money", "" + moneyView.getText());
			intent.putExtra("smoke", "" + smokeView.getText());
			intent.putExtra("work_state", "" + workStateView.getText());
			startActivityForResult(intent, MSG_ADD_PHOTO); // Go to personal details
			setActivityInAnimation();
			break;
		// The guides form a chain: 1, then 4, then 2, then 3. Each dismissal stores its flag, so a
		// guide never reappears once closed. Guide 2 needs more than one search result, and guide
		// 3 needs hasSameTags.
		case R.id.home_main_ll_guide1:
			guide1Layout.setVisibility(View.GONE); // Hide guide
			if (!isOwnProfile && !UserConfig.getUserBoolean(context, "guide_home_main4")) {
				guide4Layout.setVisibility(View.VISIBLE);
			}else if (!isOwnProfile && !UserConfig.getUserBoolean(context, "guide_home_main2") && searchResults.size() > 1) {
				guide2Layout.setVisibility(View.VISIBLE);
			}
			else if (!isOwnProfile && !UserConfig.getUserBoolean(context, "guide_home_main3") && hasSameTags) {
				if (photoItems.size() > 0) {
					guide3PhotoText.setVisibility(View.INVISIBLE);
				} else {
					guide3PhotoText.setVisibility(View.GONE);
				}
				guide3Layout.setVisibility(RelativeLayout.VISIBLE);
			}
			UserConfig.putUserBoolean(context, "guide_home_main", true);
			break;
		case R.id.home_main_ll_guide4:
		  guide4Layout.setVisibility(View.GONE);
		  UserConfig.putUserBoolean(context, "guide_home_main4", true);
		  if (!isOwnProfile&&!UserConfig.getUserBoolean(context, "guide_home_main2") && searchResults.size() > 1) {
				guide2Layout.setVisibility(View.VISIBLE);
			} else if (!isOwnProfile && !UserConfig.getUserBoolean(context, "guide_home_main3") && hasSameTags) {
				if (photoItems.size() > 0) {
					guide3PhotoText.setVisibility(View.INVISIBLE);
				} else {
					guide3PhotoText.setVisibility(View.GONE);
				}
				guide3Layout.setVisibility(RelativeLayout.VISIBLE);
			}
			break;
		case R.id.home_main_rl_guide2:
			guide2Layout.setVisibility(View.GONE);
			UserConfig.putUserBoolean(context, "guide_home_main2", true);
			if (!isOwnProfile && !UserConfig.getUserBoolean(context, "guide_home_main3") && hasSameTags) {
				if (photoItems.size() > 0) {
					guide3PhotoText.setVisibility(View.INVISIBLE);
				} else {
					guide3PhotoText.setVisibility(View.GONE);
				}
				guide3Layout.setVisibility(RelativeLayout.VISIBLE);
			}
			break;
		case R.id.home_main_rl_guide3:
			guide3Layout.setVisibility(View.GONE);
			UserConfig.putUserBoolean(context, "guide_home_main3", true);
			break;
		case R.id.header_right_imgbtn:
			if (containerLayout4.isShown()) {
				containerLayout4.setVisibility(View.GONE);
				
			} else {
				containerLayout4.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.network_error_btn_refresh:
			showDialog(DIALOG_LOADING);				
			// On the feed tab (its button is disabled) the feed reloads from the current feedPage.
			// Otherwise the loaded flags are cleared, so the user-info reply chains the photo and
			// conditions requests again.
			if (!actionButton6.isEnabled()) {
				showDialog(DIALOG_LOADING);
				requestFeedList();
			} else {
				// Reload personal profile
				dataLoadedInfo = false;
				dataLoadedPhoto = false;
				dataLoadedFriends = false;
				dataLoadedDetails = false;
				loadUserInfo();
			}
			break;
		case R.id.header_btn_left:
			finish(true);
			break;
		case R.id.home_main_header_button_guanzhu:// Follow
      if (isOwnProfile) {
        break;
      }
      
      // The checks run in order: age "9", then a sex match with birthday, then salary "1". Only
      // when all three pass does isFollowed choose between follow and unfollow.
      if (!isOwnProfile && "9".equals(avatarInfo.age)) {
      	CommonUtils.showToast(context, getString(R.string.str_had_written_off));
      } else if (!isOwnProfile && userManager.getProfile().sex != null && userManager.getProfile().sex.equals(avatarInfo.birthday)) {
      	CommonUtils.showToast(context, getString(R.string.str_can_not_interact_with_same_sex));
      } else if (!isOwnProfile && "1".equals(avatarInfo.salary)) {
      	CommonUtils.showToast(context, getString(R.string.str_had_shield_can_not_interact));
      } else if (!isFollowed) {
				addFocus();
			} else if (isFollowed) {
				removeFocus();
			}

	    CommonUtils.preventRepeatClick(actionButton3);
			break;
		case R.id.home_main_header_button_zan:// Wave
			// After a wave, further taps do nothing. The checks then run in order: gid "9",
			// blocked, same sex.
			if (isLiked) {
				break;// if user already waved, no action
			}
			if (!isOwnProfile && "9".equals(avatarInfo.age)) {
      	CommonUtils.showToast(context, getString(R.string.str_had_written_off_can_not_say_hello));
			} else if (!isOwnProfile && "1".equals(avatarInfo.salary)) {
				CommonUtils.showToast(context, getString(R.string.str_had_shield_can_not_interact));
      } else if (!isOwnProfile && userManager.getProfile().sex != null && userManager.getProfile().sex.equals(avatarInfo.birthday)) {
      	CommonUtils.showToast(context, getString(R.string.str_can_not_interact_with_same_sex));
      } else {
      	// sendLike is only called for a uid other than the signed-in one.
      	if (!targetUid.equals(userManager.getProfile().uid) && !isLiked)
  	      // Valid target other user
  	      sendLike();
      }
			
			CommonUtils.preventRepeatClick(actionButton2);
			break;
		case R.id.home_main_header_button_msg:// Message
			// Messaging checks gid "9", the block and same sex, and then the signed-in user's gid
			// "2". Without identity or mobile verification it asks for the certification status
			// (message 26) instead of opening the chat.
			if (!isOwnProfile && "9".equals(avatarInfo.age)) {
      	CommonUtils.showToast(context, getString(R.string.str_had_written_off));
			} else if (!isOwnProfile && "1".equals(avatarInfo.salary)) {
				CommonUtils.showToast(context, getString(R.string.str_had_shield_can_not_interact));
			} else if (!isOwnProfile && userManager.getProfile().sex != null && userManager.getProfile().sex.equals(avatarInfo.birthday)) {
				CommonUtils.showToast(context, getString(R.string.str_can_not_interact_with_same_sex));
			} else if ("2".equals(userManager.getProfile().gid)) {
				CommonUtils.showToast(context, getString(R.string.str_user_is_checking));	//正在审核中...
			} else if(userManager.getProfile().identity != 1 && userManager.getProfile().mobileAuth != 1){
				requestIdentityAuth();
			} else {
			  Intent chatIntent  = new Intent(context, ChatMain.class);
			  chatIntent.putExtra("chatUid", targetUid);
			  chatIntent.putExtra("nickName", nickName);
			  startActivity(chatIntent);
				setActivityInAnimation();
			}
			break;
		
		default:
			break;
		}
		}
	}
	
	/** Show avatar upload dialog */
	public void showAvatarDialog() {
		// The items are select photo, then take picture. Handler code 11 treats keyid 0 as the
		// album and 1 as the camera, matching this order.
		String[] arrayClick = {getString(R.string.str_select_photo), getString(R.string.str_take_picture)};
		CommonUtils.showListDialog(context, getString(R.string.str_set_avatar_title), arrayClick, handler, 11, null, true);
	}

	/** Follow request on the user */
	private synchronized void addFocus() {
		// The loading dialog is shown before the request is sent. The returned request object
		// replaces any previous one in focusRequest.
		showDialog(DIALOG_LOADING);
		String uri = targetUid;
		focusRequest = httpService.sendRequestWithParams(this, new String[] {
			"cmiajax/?",
			"mod=relation&func=add_focus&oid=" + uri }, null,
			"REQUEST_TYPE_DATA",
			"SERVER_TYPE_NORMAL");
	}

	/** Remove follow on the user */
	private synchronized void removeFocus() {
		// The reply becomes message 29, which restores the unfollowed look on success.
		showDialog(DIALOG_LOADING);
		String uri = targetUid;
		deleteFocusRequest = httpService.sendRequestWithParams(this, new String[] {
			"cmiajax/?",
			"mod=relation&func=delete_focus&oid=" + uri }, null,
			"REQUEST_TYPE_DATA",
			"SERVER_TYPE_NORMAL");
	}

	/** Send wave */
	private synchronized void sendLike() {
		// The reply becomes message 8, which sets isLiked and the button look.
		showDialog(DIALOG_LOADING);
		String uri = targetUid;
		likeRequest = httpService.sendRequestWithParams(this, new String[] {
			"cmiajax/?",
			"mod=snsfeed&func=like_user&oid=" + uri }, null,
			"REQUEST_TYPE_DATA",
			"SERVER_TYPE_NORMAL");
	}

	/**
	 * Shows the partner requirements from the server's user conditions
	 */
	protected void parseUserConditions(Object obj) {
		String str = obj.toString();
	       // Age text: 0 and 0 give str_unlimited, 0 and 35 give 35 plus the under text, 25 and 30
	       // give "25 - 30" plus str_age, 30 and 61 give 30 plus the at-least text, and 28 and 28
	       // give 28 plus str_age. 61 and 61, or a minimum of 61 or more with no maximum, give the
	       // at-least-60 text, while two different values both 61 or more keep the starting
	       // unlimited text. A non-number counts as 0.
	       try {
		         JSONObject jsonObject = new JSONObject(str);
		         JSONObject data = jsonObject.optJSONObject("data");
		         if (data != null && data.length() > 0) {
		           
		           String min_age = data.optString("min_age");
		           String max_age = data.optString("max_age");
		           String education = data.optString("education");
		           
		           String locations = data.optString("locations");
		           String homeLocation = data.optString("homelocation");
		           
		           JSONArray marriage = data.optJSONArray("marriage");
		           
		           int min_age_int = 0;
		           int max_age_int = 0;
		           try {
		             min_age_int = Integer.valueOf(min_age);
		           } catch (NumberFormatException e) {
		             e.printStackTrace();
		           }
		           
		           try {
		             max_age_int = Integer.valueOf(max_age);
		           } catch (NumberFormatException e) {
		             e.printStackTrace();
		           }
		           
		           String age_str = getResources().getString(R.string.home_main_text_str_unlimited);
		           if (min_age_int <= 0 && max_age_int <= 0) {
		            age_str = getString(R.string.str_unlimited);
		           } else if (min_age_int <= 0 && max_age_int > 0) {
		             age_str = max_age_int + getString(R.string.str_under_the_age);
		           } else if (min_age_int > 0 && max_age_int > 0) {
		             if (min_age_int != max_age_int) {
		             	if (min_age_int < 61 && max_age_int < 61) {
		             		age_str = min_age_int + " - " + max_age_int + getString(R.string.str_age);
		             	} else if (min_age_int < 61 && max_age_int >= 61) {
		             		age_str = min_age_int + getString(R.string.str_at_least_years_of_age);
		             	}
		             } else if (min_age_int == max_age_int && min_age_int == 61){
		             	age_str = getString(R.string.str_at_least_60_years_of_age);
		             } else {
		            	 age_str = min_age_int + getString(R.string.str_age);
		             }
		           } else {
		           	if (min_age_int >= 61) {
		           		age_str = getString(R.string.str_at_least_60_years_of_age);
		           	} else {
		           		age_str = min_age_int+getString(R.string.str_at_least_years_of_age);
		           	}
		           }
		           
		           // Codes 1, 2 and 3 append their text, and any other code resets the text to
		           // empty, so a list ending in an unknown code shows str_unlimited. Otherwise the
		           // last character is removed as the trailing separator. On the own profile the
		           // codes are also copied into friendsMarriage.
		           String marry = "";
		           if (marriage.length() > 0) {
		          	  if(isOwnProfile){
		        		  userManager.getProfile().friendsMarriage = new String[marriage.length()];
		        	   }
		           	 for (int i=0; i<marriage.length(); i++) {		 
		           		if(isOwnProfile){
		           			userManager.getProfile().friendsMarriage[i] = marriage.getString(i);
		           		}
		           		String marriage_id = marriage.getString(i);
								 if ("1".equals(marriage_id)) {
								 	marry = marry + getString(R.string.str_unmarried_1);
								 } else if ("2".equals(marriage_id)) {
								 	marry = marry + getString(R.string.str_divorced_1);
								 } else if ("3".equals(marriage_id)) {
									marry = marry + getString(R.string.str_death_of_a_spouse_1);
								 } else {
									marry = "";
								 }
		           	 }//for
		           	 
		           	 if (CommonUtils.isEmpty(marry)) {
		           		 marry = getString(R.string.str_unlimited);
		           	 } else {
		           		 if(isOwnProfile){
		           			 userManager.updateProfile(userManager.getProfile());
		           		 }
		           		// Drop the trailing separator
		           		marry = marry.substring(0, marry.length()-1);
		           	 }
		           	 
		           } else {
		           	marry = getString(R.string.str_unlimited);
		           }
		           
		           friendsAgeText.setText(age_str);
		           friendsEducationText.setText(education);
		           friendsHeightText.setText(marry);
		           friendsAreaText.setText(locations);
		           friendsHukouText.setText(homeLocation);
		         }
		       } catch (JSONException je) {
		               je.printStackTrace();
		         }
		       
	}

	protected void showUserInfo(Object t) {
		// Parses the user-info reply into the header, details, certification icons and button
		// states. On the own profile it also writes nickname, completion and verification flags
		// back to the cached profile.
		String txt = t.toString();
		try {
			JSONObject mJO = new JSONObject(txt);
			JSONObject dataJO = mJO.optJSONObject("data");
			if (dataJO != null && dataJO.length() > 0) {

				String gid = dataJO.optString("gid");
				// gid "3" opens the Black screen and finishes this activity.
				if ("3".equals(gid)) {
					Intent intent = new Intent(context, Black.class);
					startActivity(intent);
					finish();
					setActivityInAnimation();
				}

				// For other users, the avatar and interaction flags go into avatarInfo, the avatar
				// is loaded through CommonUtils.loadAvatar with the sex, and the similar-users
				// title uses the him text for sex "1" and the her text otherwise. For the own
				// profile only haveAvatar is saved.
				if (!isOwnProfile) {
					if (dataJO.optJSONObject("avatar") != null) {
						avatarInfo.name = dataJO.optJSONObject("avatar")
								.optString("150");
						dataJO.optJSONObject("avatar").optString("200");

						avatarInfo.avatarUrl = dataJO.optJSONObject("avatar")
								.optString("280");
						dataJO.optJSONObject("avatar").optString("70");
						avatarInfo.city = dataJO.optString("isHasAvatar");
						// 是否有头像
					} else {
						avatarInfo.city = "0";
						// 无头像
					}

					avatarInfo.age = gid;
					avatarInfo.birthday = dataJO.optString("sex");// 性别
					avatarInfo.salary = dataJO.optString("black");// 是否加入黑名单
					avatarInfo.gender = dataJO.optInt("islikeAvatar");// 我是否对他的照片点过赞
					avatarInfo.age2 = dataJO.optInt("likeAvatarCnt");// 照片点赞数
					avatarInfo.email = dataJO.optString("avatar_pid");
					CommonUtils.loadAvatar(volleyImageLoader,
							avatarInfo.name, avatarView,
							avatarInfo.birthday);
					if (avatarInfo.birthday.equals("1")) {
						friendCountView.setText(getString(R.string.str_home_main_like_he_title));
					} else {
						friendCountView.setText(getString(R.string.str_home_main_like_she_title));
					}
				} else {
					userManager.getProfile().haveAvatar = dataJO.optInt("isHasAvatar");
				}
				String nick = dataJO.optString("nick");

				if (!isOwnProfile && !CommonUtils.isEmpty(nick)) {
					actionButton1.setText(nick);
				}

				String star = dataJO.optString("star");
				String car = dataJO.optString("car");
				String age = dataJO.optString("age");
				String area = dataJO.optString("location");
				String marriage = dataJO.optString("marriage");
				String height = dataJO.optString("height");
				String education = dataJO.optString("education");
				String salary = dataJO.optString("salary");
				String house = dataJO.optString("house");

				String huJi = dataJO.optString("hometown");
				String huKou = dataJO.optString("household");
				String weight = dataJO.optString("weight");
				String birthpet = dataJO.optString("birthpet");
				String career = dataJO.optString("career");
				String introduce = dataJO.optString("intro");
				int distance = dataJO.optInt("distance");

				// Both escaped and literal br tags become line breaks.
				if (introduce.indexOf("&lt;br /&gt;") != -1) {
					introduce = introduce.replace("&lt;br /&gt;", "\n");
				}

				if (introduce.indexOf("<br />") != -1) {
					introduce = introduce.replace("<br />", "\n");
				}

				if (isOwnProfile) {
					userManager.getProfile().intro = introduce;
					userManager.updateProfile(userManager.getProfile());
				}

				String companyName = dataJO.optString("company_name");
				String companyType = dataJO.optString("company");
				String work_state = dataJO.optString("work_states");
				String smoke = dataJO.optString("smoke");
				String drink = dataJO.optString("drink");
				String money = dataJO.optString("money");
				String childPlan = dataJO.optString("childplan");
				String marriagePlan = dataJO.optString("marriageplan");
				// One marriage-plan text is replaced by a different string resource before
				// display.
				if (marriagePlan
						.equals(getString(R.string.str_need_more_time_interact))) {
					marriagePlan = getString(R.string.str_need_more_time_interact_1);
				}

				completedRate = dataJO.optString("completed");
				int like = dataJO.optInt("like");
				int focus = dataJO.optInt("focus");
				String tags = dataJO.optString("tags");
				// Tags are drawn here only on the own profile; on other pages the same-tags reply
				// draws them.
				if (isOwnProfile && tags != null && tags.length() > 0) {
					showTagList(tags, false);
					containerLayout2.setVisibility(View.VISIBLE);
				} else {
					containerLayout2.setVisibility(View.GONE);
				}

				// like and focus set isLiked and isFollowed, which the wave and follow handlers
				// read, along with the button looks.
				if (like == 1) {
					isLiked = true;

					Drawable choseddraw = getResources().getDrawable(
							R.drawable.btn_zan_pressed);
					actionButton2.setCompoundDrawablesWithIntrinsicBounds(null,
							choseddraw, null, null);

					actionButton2.setTextColor(getResources().getColor(R.color.mail_list_bg));
					actionButton2.setText(R.string.str_had_say_hello);
				} else {
					isLiked = false;
					Drawable unchoseddraw = getResources().getDrawable(
							R.drawable.btn_zan);
					actionButton2.setCompoundDrawablesWithIntrinsicBounds(null,
							unchoseddraw, null, null);

					actionButton2.setTextColor(getResources().getColor(R.color.white));
					actionButton2.setText(R.string.str_say_hello);
				}

				if (focus == 1) {
					isFollowed = true;

					Drawable choseddraw = getResources().getDrawable(
							R.drawable.btn_jiaguanzhu_pressed);
					actionButton3.setCompoundDrawablesWithIntrinsicBounds(null,
							choseddraw, null, null);
					actionButton3.setTextColor(getResources().getColor(R.color.mail_list_bg));
					actionButton3.setText(R.string.str_has_like);
				} else {
					isFollowed = false;
					Drawable unchoseddraw = getResources().getDrawable(
							R.drawable.btn_jiaguanzhu);
					actionButton3.setCompoundDrawablesWithIntrinsicBounds(null,
							unchoseddraw, null, null);
					actionButton3.setTextColor(getResources().getColor(R.color.white));
					actionButton3.setText(R.string.str_like);
				}

				String children = dataJO.optString("child");
				String bodySize = dataJO.optString("body");

				String last_login = dataJO.optString("last_login");
				// verify=>status
				JSONObject verifyJO = dataJO.optJSONObject("verify");
				// A missing verify or status object leaves every verification at 0.
				JSONObject statusJO = null;
				if (verifyJO != null) {
					statusJO = verifyJO.optJSONObject("status");
				}
				int identity = 0;
				if(statusJO != null){
					identity = statusJO.optInt("identity");
				}
				int verifyCar = 0;
				if(statusJO != null){
					verifyCar = statusJO.optInt("car");
				}
				int verifyEmail = 0;
				if(statusJO != null){
					verifyEmail = statusJO.optInt("email");
				}
				int verifyMobile = 0;
				if(statusJO != null){
					verifyMobile = statusJO.optInt("mobile");
				}
				int verifyEducation = 0;
				if(statusJO != null){
					verifyEducation = statusJO.optInt("education");
				}
				int verifyIncome = 0;
				if(statusJO != null){
					verifyIncome = statusJO.optInt("income");
				}
				int property = 0;
				if(statusJO != null){
					property = statusJO.optInt("property");
				}
				int verifyMarriage = 0;
				if(statusJO != null){
					verifyMarriage = statusJO.optInt("marriage");
				}
				int verifyHouse = 0;
				if(statusJO != null){
					verifyHouse = statusJO.optInt("house");
				}
				//带上视频的
				int video = 0;
				if(statusJO != null){
					video = statusJO.optInt("video");
				}
				int online = dataJO.optInt("online");

				if (1 == verifyEducation) {
					educationImage.setVisibility(View.VISIBLE);
				} else {
					educationImage.setVisibility(View.GONE);
				}

				if (1 == verifyCar) {
					carImage.setVisibility(View.VISIBLE);
				} else {
					carImage.setVisibility(View.GONE);
				}

				if (1 == verifyHouse) {
					houseImage.setVisibility(View.VISIBLE);
				} else {
					houseImage.setVisibility(View.GONE);
				}

				if (1 == verifyIncome) {
					imageView2.setVisibility(View.VISIBLE);
				} else {
					imageView2.setVisibility(View.GONE);
				}

				// The block is shown when any of the eight listed flags is non-zero. The list
				// holds indices into certificationNames and certificationIcons in a fixed order,
				// so mobile and car give [0, 5], and only flags equal to 1 get an icon.
				if ((verifyCar != 0) || (verifyEducation != 0)
						|| (verifyEmail != 0) || (verifyMobile != 0)
						|| (identity != 0) || (property != 0)
						|| (verifyMarriage != 0) || (video != 0)) {
					certificationLayout.setVisibility(View.VISIBLE);
					List<Integer> certificationList = new ArrayList<Integer>();
					if (1 == verifyMobile) {
						certificationList.add(0);
					}
					if (1 == identity) {
						certificationList.add(1);
					}
					if (1 == verifyEducation) {
						certificationList.add(2);
					}
					if (1 == verifyEmail) {
						certificationList.add(3);
					}
					if (1 == video) {// 视频认证
						certificationList.add(4);
					}
					if (1 == verifyCar) {// 车辆认证
						certificationList.add(5);
					}
					if (1 == property) {
						certificationList.add(6);
					}
					if (1 == verifyMarriage) {// 婚姻状况认证
						certificationList.add(7);
					}
					// 绘制认证图标
					View[] certificationViews = new View[certificationList
							.size()];
					for (int i = 0; i < certificationList.size(); i++) {
						View view = LayoutInflater.from(context).inflate(
								R.layout.home_main_certification_icon, null);
						TextView text = (TextView) view
								.findViewById(R.id.home_main_certification_icons_tv);
						text.setText(certificationNames[certificationList
								.get(i)]);
						Drawable unchoseddraw = getResources().getDrawable(
								certificationIcons[certificationList.get(i)]);
						text.setCompoundDrawablesWithIntrinsicBounds(null,
								unchoseddraw, null, null);
						certificationViews[i] = view;
					}

					CommonUtils.arrangeTagViews(certificationContainer,
							certificationViews, context, getResources()
									.getDimensionPixelOffset(
											R.dimen.global_px96dp));

				} else {
					certificationLayout.setVisibility(View.GONE);

				}

				// online values 1 and 2 show icons only on other users' pages, and 3 shows one on
				// any page. Otherwise the last-login time is shown, or hidden when it is empty.
				if (online == 1 && !isOwnProfile) {
					imageView7.setVisibility(View.VISIBLE);
					imageView7.setImageResource(R.drawable.icn_zaixian);
					labelText3.setVisibility(View.INVISIBLE);

				} else if (online == 2 && !isOwnProfile) {// 客户端online
					imageView7.setVisibility(View.VISIBLE);
					imageView7.setImageResource(R.drawable.icn_zaixian_app);

				} else if (online == 3) {// ios在线状态
					imageView7.setVisibility(View.VISIBLE);
					imageView7.setImageResource(R.drawable.icn_zaixian_ios);

				} else {/// 非online

					imageView7.setVisibility(View.GONE);
					labelText3.setVisibility(View.VISIBLE);
					if (!CommonUtils.isEmpty(last_login)) {

						labelText3.setText(CommonUtils.formatTime(
								context, last_login));
					} else {
						labelText3.setVisibility(View.INVISIBLE);
					}
				}

				// 如果是自己的页面就保存一些信息
				if (isOwnProfile) {
					// 保存用户信息,并广播昵称更新
					userManager.getProfile().nickname = nick;
					userManager.getProfile().completed = completedRate;
					userManager.getProfile().income = verifyIncome;
					userManager.getProfile().verifyCar = verifyCar;
					userManager.getProfile().verifyEducation = verifyEducation;
					userManager.getProfile().verifyHouse = verifyHouse;
					userManager.updateProfile(userManager.getProfile());
                    // A non-numeric completed value gives 0. With a 440 px bar and 75 percent, the
                    // fill is 330 px.
                    int completed_int = 0;
                    try{
                        completed_int = Integer.valueOf(completedRate);
                    }catch (NumberFormatException ex){
                        ex.printStackTrace();
                    }

					int tvWidth =  (barFullWidth * completed_int)/100;
					completedTitleText.setText(getString(R.string.str_integrity) + completedRate + "%");
					completedText.getLayoutParams().width = tvWidth;

					// After the own profile is saved, a nickname-update broadcast is sent.
					Intent nickNameUpdate = new Intent();
					nickNameUpdate.setAction("com.galtaza.activity.mainBox.update.nickName");
					sendBroadcast(nickNameUpdate);
				}

				labelText1.setText(nick);
				bodySizeView.setText(bodySize);

				// On other users' pages, a row whose value equals the escaped placeholder is
				// hidden together with its divider. The own profile keeps such rows so they can be
				// edited.
				if (!isOwnProfile && "\u672a\u586b".equals(bodySize)) {
					bodySizeLayout.setVisibility(View.GONE);
					bodySizeDivider.setVisibility(View.GONE);
				}
				childView.setText(children);
				if (!isOwnProfile
						&& "\u672a\u586b".equals(children)) {
					childLayout.setVisibility(View.GONE);
					childDivider.setVisibility(View.GONE);
				}

				careerView.setText(career);

				if (!isOwnProfile && "\u672a\u586b".equals(career)) {
					careerLayout.setVisibility(View.GONE);
					careerDivider.setVisibility(View.GONE);
				}

				introduceView.setText(introduce);

				if (introduceView.getLineCount() > 3) {
					introduceView.setMaxLines(3);
					fadeText.setMaxLines(3);
					fadeText.setText(Html.fromHtml(introduce));
					fadeText.setVisibility(View.VISIBLE);
					actionImageButton2.setVisibility(View.VISIBLE);
				} else {
					fadeText.setVisibility(View.GONE);
					actionImageButton2.setVisibility(View.GONE);
				}

				companyNameView.setText(companyName);
				if (!isOwnProfile
						&& "\u672a\u586b".equals(companyName)) {

					companyNameLayout.setVisibility(View.GONE);
					companyNameDivider.setVisibility(View.GONE);

				}

				companyTypeView.setText(companyType);
				if (!isOwnProfile
						&& "\u672a\u586b".equals(companyType)) {

					companyTypeLayout.setVisibility(View.GONE);
					companyTypeDivider.setVisibility(View.GONE);

				}

				workStateView.setText(work_state);
				if (!isOwnProfile
						&& "\u672a\u586b".equals(work_state)) {

					sectionLayout13.setVisibility(View.GONE);
					labelText48.setVisibility(View.GONE);

				}

				smokeView.setText(smoke);

				if (!isOwnProfile
						&& "\u672a\u586b".equals(smoke)) {

					sectionLayout14.setVisibility(View.GONE);
					labelText49.setVisibility(View.GONE);

				}

				drinkView.setText(drink);

				if (!isOwnProfile
						&& "\u672a\u586b".equals(drink)) {

					drinkLayout.setVisibility(View.GONE);
					drinkDivider.setVisibility(View.GONE);

				}

				moneyView.setText(money);

				if (!isOwnProfile
						&& "\u672a\u586b".equals(money)) {

					moneyLayout.setVisibility(View.GONE);
					labelText51.setVisibility(View.GONE);

				}

				childPlanView.setText(childPlan);

				if (!isOwnProfile
						&& "\u672a\u586b".equals(childPlan)) {

					childPlanLayout.setVisibility(View.GONE);
					childPlanDivider.setVisibility(View.GONE);

				}

				marriagePlanView.setText(marriagePlan);

				if (!isOwnProfile
						&& "\u672a\u586b".equals(marriagePlan)) {

					marriagePlanRow.setVisibility(View.GONE);

				}

				// basic section

				constellationText.setText(star);
				ageText.setText(age);
				areaView.setText(area);
				labelText8.setText(marriage);
				heightText.setText(height);
				ageHeightText.setText(age + " , " + height + " , " + area);
				educationText.setText(education);

				salaryView.setText(salary);
				if (!isOwnProfile
						&& "\u672a\u586b".equals(salary)) {

					salaryLayout.setVisibility(View.GONE);
					labelText54.setVisibility(View.GONE);

				}

				carView.setText(car);
				if (!isOwnProfile && "\u672a\u586b".equals(car)) {

					carLayout.setVisibility(View.GONE);
					carDivider.setVisibility(View.GONE);

				}

				houseView.setText(house);
				if (!isOwnProfile && "\u672a\u586b".equals(house)) {

					houseLayout.setVisibility(View.GONE);
					houseDivider.setVisibility(View.GONE);

				}

				// location section

				detailsNativePlaceText.setText(huJi);

				// Distance text: 50 gives the 0.1 km string, 2500 gives "2.50" plus str_km, and
				// 15300 gives 15 plus str_km by integer division. 999000 or more and negative
				// values give the 999 km string, and 0 shows nothing.
				String showDistanceText = "";
				if (distance > 0 && distance <= 100) {
					showDistanceText = getString(R.string.str_0_1_km);
				} else if (distance > 100 && distance < 10000) {
					String newDistance = String.format("%.2f",
							((float) distance / 1000));
					showDistanceText = newDistance
							+ getString(R.string.str_km);
				} else if (distance >= 10000 && distance < 999000) {
					showDistanceText = distance / 1000
							+ getString(R.string.str_km);
				} else if (distance != 0) {
					// 距离为0时不显示距离
					showDistanceText = getString(R.string.str_999_km);
				}

				// The distance is never shown on the own profile.
				if (showDistanceText.equals("") || isOwnProfile) {
					distanceText.setVisibility(View.GONE);
				} else {
					distanceText.setVisibility(View.VISIBLE);
					distanceText.setText(showDistanceText);
				}

				if (!isOwnProfile && "\u672a\u586b".equals(huJi)) {
					hometownRow.setVisibility(View.GONE);
					hometownLabel.setVisibility(View.GONE);

				}

				detailsHukouText.setText(huKou);
				// 户口
				if (!isOwnProfile && "\u672a\u586b".equals(huKou)) {
					householdRow.setVisibility(View.GONE);
					householdLabel.setVisibility(View.GONE);

				}

				detailsWeightText.setText(weight);
				// 体重
				if (!isOwnProfile && "\u672a\u586b".equals(weight)) {
					sectionLayout8.setVisibility(View.GONE);
					labelText43.setVisibility(View.GONE);

				}

				birthpetView.setText(birthpet);

				// When all twelve detail values are placeholders on another user's page, the
				// section title and its divider are hidden as well.
				if (!isOwnProfile && "\u672a\u586b".equals(bodySize)
						&& "\u672a\u586b".equals(weight)
						&& "\u672a\u586b".equals(huJi)
						&& "\u672a\u586b".equals(huKou)
						&& "\u672a\u586b".equals(companyName)
						&& "\u672a\u586b".equals(companyType)
						&& "\u672a\u586b".equals(work_state)
						&& "\u672a\u586b".equals(smoke)
						&& "\u672a\u586b".equals(drink)
						&& "\u672a\u586b".equals(money)
						&& "\u672a\u586b".equals(childPlan)
						&& "\u672a\u586b".equals(marriagePlan)) {

					expandSectionLayout.setVisibility(View.GONE);
					expandSectionLabel.setVisibility(View.GONE);

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first closes the more-menu, and only a second press leaves the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (containerLayout4 != null && containerLayout4.isShown()) {
				setActivityOutAnimation();
				containerLayout4.setVisibility(View.GONE);
				return true;
			} else {
				setActivityOutAnimation();
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	//request feed list
	public synchronized void requestFeedList() {
		// ///////////拼请求///////////////////////
		try {
			// The form carries the page number from feedPage and a fixed page size of 20; feedPage
			// = 2 gives {"page":2,"pagesize":20}. The oid parameter is only added for another
			// user's profile, so the own-profile request has no oid.
			StringBuilder sb = new StringBuilder();
			sb.append("mod=snsfeed&func=get_feed_by_uid");
			// 设置表单数据
			sb.append("&form=");
			JSONObject form = new JSONObject();
			form.put("page", feedPage);
			form.put("pagesize", 20);
			sb.append(form.toString());
			if(!isOwnProfile) {
				sb.append("&oid=");
				sb.append(targetUid);
			}
			// The reply becomes message 4, and only that handler advances feedPage.
			feedRequest = httpService
					.sendRequestWithParams(this, new String[] { "cmiajax/?", sb.toString() },
							null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//show photo source dialog:pick or camera
	public void showPhotoSourceDialog() {
		// The items are select photo, then take picture. Code 12 is MSG_PICK_PHOTO, where keyid 0
		// opens ImageScanActivity and 1 the camera.
		String[] arrayClick =
	         {getString(R.string.str_select_photo),
	          getString(R.string.str_take_picture)};
		CommonUtils.showListDialog(context, getString(R.string.str_select_photo_title), arrayClick, handler,
		        12, null, true);		
	}
	
	//clip photo
	public void startClip(String path) {
		// The clipper is asked for a square avatar between 280 and 1024 px, and its result comes
		// back as request 106.
		Intent intent = new Intent(this, ClipPhoto.class);
		intent.putExtra("path", path);
		intent.putExtra("minWidth", 280);
		intent.putExtra("minHeight", 280);

		intent.putExtra("maxWidth", 1024);
		intent.putExtra("maxHeight", 1024);
		intent.putExtra("isSquare", true);
		intent.putExtra("isAvatar", true);
		startActivityForResult(intent, 106);
	}
	
	//open camera to take photo
	public void openCamera() {
		 // The camera writes to one fixed name in the cache directory, which is reused on each
		 // shot.
		 cameraPhotoFile = new File(ServiceLocator.getInstance(context).getFileStore().getCacheDirPath(), FileNameUtil.toSafeName("clip_photo_temp"));
		 Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		 intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraPhotoFile));
		 startActivityForResult(intent, 104);
	}
	
	//open phone album
	public void openAlbum() {
		 // The album result comes back as request 105 and is copied to a file before clipping.
		 Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		 intent.setType("image/*");
		 startActivityForResult(intent, 105);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AgentApplication.foreground = true;
		// Result of the editors started with request code 14.
		if (requestCode == 14) {
			// resp mine info modify
			switch (resultCode) {
			case RESULT_OK:
				// personal information refresh
				if (isOwnProfile) {
					// On RESULT_OK, tags and introduction are redrawn from the cached profile
					// before the user info is reloaded.
					showTagList(userManager.getProfile().tags, false);
					introduceView.setText(userManager.getProfile().intro);
				}
				loadUserInfo();
				break;
			// 基本条件
			case 15:
				// 基本资料
				String basic_area_str = data.getExtras().getString("area");
				// Result 15 carries the basic fields as extras, so data must be non-null.
				String basic_child_str = data.getExtras().getString("child");
				String basic_salary_str = data.getExtras().getString("salary");
				String basic_career_str = data.getExtras().getString("career");
				String basic_house_str = data.getExtras().getString("house");
				String basic_car_str = data.getExtras().getString("car");

				areaView.setText(basic_area_str);
				childView.setText(basic_child_str);
				salaryView.setText(basic_salary_str);
				careerView.setText(basic_career_str);
				houseView.setText(basic_house_str);
				carView.setText(basic_car_str);
				labelText1.setText(userManager.getProfile().nickname);
				loadUserInfo();
				break;
			case 18:
				// 个人资料
				String body_size = data.getExtras().getString("body_size");
				// Result 18 carries the detail fields shown in the details section.
				String weight = data.getExtras().getString("weight");
				String jiguan = data.getExtras().getString("jiguan");
				String hukou = data.getExtras().getString("hukou");
				String company = data.getExtras().getString("company");
				String company_type = data.getExtras().getString("company_type");
				String work_state = data.getExtras().getString("work_state");
				String smoke = data.getExtras().getString("smoke");
				String drink = data.getExtras().getString("drink");
				String money_str = data.getExtras().getString("money");
				String child_plan = data.getExtras().getString("child_plan");
				String marriage_plan = data.getExtras().getString("marriage_plan");

				bodySizeView.setText(body_size);
				detailsWeightText.setText(weight);
				detailsNativePlaceText.setText(jiguan);
				detailsHukouText.setText(hukou);
				companyNameView.setText(company);
				companyTypeView.setText(company_type);
				workStateView.setText(work_state);
				smokeView.setText(smoke);
				drinkView.setText(drink);
				moneyView.setText(money_str);
				childPlanView.setText(child_plan);
				marriagePlanView.setText(marriage_plan);
				loadUserInfo();
				break;
			case 17:
				// Result 17 carries the partner requirements. Both the conditions and the user
				// info are reloaded afterwards.
				String friends_age = data.getExtras().getString("friends_age");
				String friends_area = data.getExtras().getString("friends_area");
				String friends_marriage = data.getExtras().getString("friends_marriage");
				String friends_education = data.getExtras().getString("friends_education");
				String friends_hukou = data.getExtras().getString("friends_hukou");
				friendsAgeText.setText(friends_age);
				friendsAreaText.setText(friends_area);
				friendsEducationText.setText(friends_education);
				friendsHukouText.setText(friends_hukou);
				friendsHeightText.setText(friends_marriage);

				loadConditions();
				loadUserInfo();
				break;
			default:
				break;
			}
		} else if (requestCode == 21) {
			// Results from ShowPhotoActivity started with request 21.
			switch (resultCode) {
			case RESULT_OK:
				if (isOwnProfile) {
					// A gender placeholder is shown while avatarAudit is 1 and haveAvatar is
					// 0 or 3. Gender "1" uses the man image and anything else the woman image.
					// Otherwise the avatar is loaded from avatarUrl.
					if (userManager.getProfile().avatarAudit == 1
							&& (userManager.getProfile().haveAvatar == 0 || userManager.getProfile().haveAvatar == 3)) {
						if ("1".equals(userManager.getProfile().sex))
							avatarView
									.setImageResource(R.drawable.avatar_upload_man);
						else {
							avatarView
									.setImageResource(R.drawable.avatar_upload_woman);
						}
					} else {
						volleyImageLoader.loadImage(userManager.getProfile().avatarUrl,
								VolleyImageLoader.getImageListener(avatarView));
					}
					if (userManager.getProfile().avatarAudit == 0) {
						avatarHintText.setVisibility(View.VISIBLE);
					} else {
						avatarHintText.setVisibility(View.GONE);
					}
					showDialog(DIALOG_LOADING);
					loadPhotos();
				}
				break;
			case 100:
				// Result 100 replaces photoTitles with the list handed back.
				photoTitles.clear();
				ArrayList<PhotoDataTitle> photoDataTitles = data
						.getParcelableArrayListExtra("data");
				photoTitles.addAll(photoDataTitles);
				break;

			case 200:
				// Result 200 copies the like state back to the matching feed row. The loop stops
				// at the first row with that feedId.
				String news_feedid = data.getExtras().getString("news_feedid");
				int news_zan = data.getExtras().getInt("news_zan");
				int news_zan_count = data.getExtras()
						.getInt("news_zan_count");
				for (int i = 0; i < newsItems.size(); i++) {
					if (newsItems.get(i).feedId.equals(news_feedid)) {
						newsItems.get(i).isLike = news_zan;
						newsItems.get(i).likeCount = news_zan_count;
						break;
					}
				}
				listAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		} else {
			// A result code of 500 shows the too-small toast for every request code other than 14
			// and 21, and a cancel returns without action.
			if (resultCode == 500) {
				CommonUtils.showToast((Context) this,
						getString(R.string.str_photo_small_error));
				return;
			}
			if (resultCode == RESULT_CANCELED) {
				return;
			}
			switch (requestCode) {
			// pendingUploadCount holds the number of picked photos and uploadIndex the index now uploading.
			// Only the first path is sent here, as type 0.
			case 24:
				ArrayList<String> path_list = data.getExtras().getStringArrayList(
						"show_image_result_data");
				photoPaths.clear();
				photoPaths.addAll(path_list);
				if (photoPaths.size() > 0) {
					// isMultiPhoto is set only for more than one path. The upload dialog (7) is
					// shown, and the first path is sent as type 0.
					pendingUploadCount = photoPaths.size();
					if(pendingUploadCount > 1) {
						isMultiPhoto = true;
					}
					uploadIndex = 0;
					uploadedCount = 0;
					showDialog(7);
					uploadUserPhoto(photoPaths.get(uploadIndex),
							uploadIndex);
				}
				break;
			// 图片选择回调
			case 104:
				if (resultCode == RESULT_OK) {
					// Camera result. A lost file reference is rebuilt at the same path before
					// clipping.
					if (cameraPhotoFile == null) {
						cameraPhotoFile = new File(ServiceLocator.getInstance(context).getFileStore().getCacheDirPath(), FileNameUtil.toSafeName("clip_photo_temp"));
					}
					startClip(cameraPhotoFile.getAbsolutePath());
				}
				break;
			case 105:
				if (resultCode == RESULT_OK && data != null) {
					// Album result. The stream's available() estimate is compared with
					// getAvailableMemory; if it fits, the image is copied to "clip_photo_temp" and
					// clipped, otherwise a toast is shown. File errors are ignored.
					try {
						//get phone memory
						InputStream sizeStream = getContentResolver().openInputStream(
								data.getData());
						int availableSize;
						try {
							availableSize = sizeStream.available();
						} finally {
							sizeStream.close();
						}
						if (availableSize <= CommonUtils
								.getAvailableMemory()) {
							registerHelper.setSaveName("clip_photo_temp");
							File f = registerHelper.saveUriToFile(data.getData());
							if (f != null) {
								startClip(f.getAbsolutePath());
							}
							break;
						}
						CommonUtils.showToast(
								context,
								getString(R.string.str_memory_not_enough));
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}
				}
				break;
			case 106:
				// A clip result of 500 shows the too-small toast.
				if (resultCode == 500) {
					CommonUtils.showToast(context, getString(R.string.str_photo_small_error));
					return;
				}
				// The cropped image is uploaded as a single photo with clipPending set, and the
				// upload reply then sends avatarPath as the avatar.
				if (resultCode == RESULT_OK && data != null) {
					showDialog(7);
					avatarPath = data.getStringExtra("path");
					avatarPath2 = data.getStringExtra("avatarPath");
					clipPending = true;
					photoPaths.clear();
					pendingUploadCount = 1;
					uploadIndex = 0;
					uploadedCount = 0;
					isMultiPhoto = false;
					uploadUserPhoto(avatarPath2, 0);
				}
				break;
			case 123:
			case 456:
				// avatar photo
				File file_photo = registerHelper.handleActivityResult(requestCode,
						resultCode, data);
				// Results 123 and 456 come through registerHelper. The image saved as
				// "uploadUserPhoto" is decoded with a sample size, rotated by its EXIF angle,
				// saved under the current time in milliseconds and uploaded; if that fails, the
				// original file is uploaded.
				if (file_photo != null) {
					showDialog(7);
					String old_path = file_photo.getAbsolutePath();
					String new_path = "";
					try {
						// 缩放图片
						BitmapFactory.Options options = new BitmapFactory.Options();
						// The sample size is computed from the file and the screen size, which
						// reduces the decoded bitmap.
						options.inSampleSize = ImageUtils
								.calculateInSampleSize(
										file_photo,
										GLOBAL_SCREEN_WIDTH,
										GLOBAL_SCREEN_HEIGHT);
						InputStream photoStream = fileStore.openStream(
								"uploadUserPhoto");
						Bitmap bitmap;
						try {
							bitmap = BitmapFactory.decodeStream(photoStream,
									null, options);
						} finally {
							if (photoStream != null) {
								photoStream.close();
							}
						}
						// 旋转图片
						int degree = PhotoPicker
								.readExifRotation(file_photo.getAbsolutePath());
						if (degree != 0) {
							bitmap = PhotoPicker.rotateBitmap(bitmap,
									degree);
						}
						// 写入图片
						String fileName = String.valueOf(System
								.currentTimeMillis());
						fileStore.saveBitmap(bitmap, fileName);
						// 获取新图片路径
						new_path = fileStore.getFilePath(fileName);
					} catch (Exception e) {
						e.printStackTrace();
					}
					pendingUploadCount = 1;
					uploadIndex = 0;
					uploadedCount = 0;
					isMultiPhoto = false;
					photoPaths.clear();
					//check if temp file exits
					if (!CommonUtils.isEmpty(new_path)) {
						uploadUserPhoto(new_path, 0);
					} else {
						if (old_path != null) {
							uploadUserPhoto(old_path, 0);
						}
					}
				}
				break;
			default:
				break;
			}
		}
		// The base class sees every result except those returned early above.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//upload user photo
	public synchronized void uploadUserPhoto(String path, int type) {
		// The type decides which handle stores the request, from 0 to 3. Any other type opens the
		// file but sends nothing, a null or empty path does nothing, and a missing file shows the
		// failure toast.
		try {
			if (path != null && !path.equals("")) {
				StringBuilder sBuilder = new StringBuilder(
						"mod=photo&func=upload_user_photo");
				InputStream in = new FileInputStream(path);
				String form = "upload";
				// 发送请求
				switch (type) {
				case 0:
					errorRequestA = httpService.sendUploadRequest(this, new String[] {
							"cmiajax/?", sBuilder.toString() }, form, in,
							"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
					break;
				case 1:
					errorRequestB = httpService.sendUploadRequest(this, new String[] {
							"cmiajax/?", sBuilder.toString() }, form, in,
							"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
					break;
				case 2:
					errorRequestC = httpService.sendUploadRequest(this, new String[] {
							"cmiajax/?", sBuilder.toString() }, form, in,
							"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
					break;
				case 3:
					errorRequestD = httpService.sendUploadRequest(this, new String[] {
							"cmiajax/?", sBuilder.toString() }, form, in,
							"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
					break;
				default:
					break;
				}
			}
		} catch (FileNotFoundException e) {
			CommonUtils.showToast((Context) this,
					getString(R.string.str_upload_photo_fail));
			e.printStackTrace();
		}
	}

	// upload user avatar
	public synchronized void uploadUserAvatar(String path, String pid) {
		try {
			// Sends the file to upload_user_avatar with the photo id from the earlier photo
			// upload. The reply becomes MSG_AVATAR_UPLOAD.
			if (path != null && !path.equals("")) {
				InputStream in = new FileInputStream(path);
				String form = "upload";
				// 发送请求
				avatarUploadRequest = httpService.sendUploadRequest(this, new String[] {
						"cmiajax/?",
						"mod=photo&func=upload_user_avatar&pid="
								+ pid }, form, in, "REQUEST_TYPE_DATA",
						"SERVER_TYPE_NORMAL");
			}
		} catch (FileNotFoundException e) {
			CommonUtils.showToast((Context) this,
					getString(R.string.str_upload_avatar_fialed));
			e.printStackTrace();
		}
	}

	//like a news
	private synchronized void likeFeed(String uid, String feedid) {

		// 发送请求
		likeRequest2 = httpService.sendRequestWithParams(this, new String[] {
				"cmiajax/?",
				"mod=snsfeed&func=like&source=app&oid=" + uid + "&feedid="
						+ feedid }, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	private synchronized void requestSearch() {
		// Only filters that are set go into the form. If the minimum age is above the maximum, the
		// maximum is raised to it; a minimum of 61 or more is sent as 61, and a maximum of 61 or
		// more is left out. For min 65 and max 30, max becomes 65, so the form has min_age 61 and
		// no max_age.
		isSearching = true;
		try {
			StringBuilder builder = new StringBuilder();
			builder.append("mod=search&func=getSearchInfo");
			builder.append("&form=");
			JSONObject postObj = new JSONObject();
			JSONObject cObj = new JSONObject();

			if (searchCondition.sex >= 0) {
				cObj.put("sex", searchCondition.sex);
			}
			if (searchCondition.avatar >= 0) {
				cObj.put("avatar", searchCondition.avatar);
			}

			if (searchCondition.location > 0) {
				cObj.put("live_location", searchCondition.location);
				cObj.put("live_sublocation", searchCondition.subLocation);
			}

			if (searchCondition.minAge > searchCondition.maxAge) {
				searchCondition.maxAge = searchCondition.minAge;
			}
			if (searchCondition.minAge > 0 && searchCondition.minAge < 61)
				cObj.put("min_age", searchCondition.minAge);
			else if (searchCondition.minAge >= 61)
				cObj.put("min_age", 61);
			if (searchCondition.maxAge > 0 && searchCondition.maxAge < 61)
				cObj.put("max_age", searchCondition.maxAge);

			if (searchCondition.minHeight > 0) {
				cObj.put("min_height", searchCondition.minHeight);
			}
			if (searchCondition.maxHeight > 0) {
				cObj.put("max_height", searchCondition.maxHeight);
			}

			if (searchCondition.marriage > 0) {
				cObj.put("marriage", searchCondition.marriage);
			}

			if (searchCondition.education > 0) {
				cObj.put("education", searchCondition.education);
			}
			if (searchCondition.salary > 0) {
				cObj.put("salary", searchCondition.salary);
			}
			if (searchCondition.house > 0) {
				cObj.put("house", searchCondition.house);
			}
			if (searchCondition.auto > 0) {
				cObj.put("car", searchCondition.auto);
			}
			// The household pair is sent only when both the location and the sublocation are above
			// 0.
			if (searchCondition.hukouLocation > 0 && searchCondition.hukouSubLocation > 0) {
				cObj.put("household", searchCondition.hukouLocation);
				cObj.put("household_sub", searchCondition.hukouSubLocation);
			}

			postObj.put("conditions", cObj);
			postObj.put("page", searchPage);
			postObj.put("pagesize", searchPageSize);

			builder.append(postObj.toString());
			searchRequest = httpService.sendRequestWithParams(this, new String[] {
					"cmiajax/?", builder.toString() }, null,
					"REQUEST_TYPE_DATA",
					"SERVER_TYPE_NORMAL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean containsSearchCell(SearchListDataCell sldc) {
		// A linear uid scan that returns true on any match, and false for a null cell or an empty
		// list.
		boolean isHave = false;
		if (searchResults.size() > 0 && sldc != null) {
			for (int i = 0; i < searchResults.size(); i++) {
				if (searchResults.get(i).uid
						.equals(sldc.uid))
					isHave = true;
			}
		}
		return isHave;
	}

	@Override
	protected void onPause() {
		// When the screen pauses, the first uid unfollowed here is stored in the profile as
		// cancelledFocusUid.
		if (trackUnlike && pendingFollowIds.size() > 0) {
			userManager.getProfile().cancelledFocusUid = pendingFollowIds.get(0);
		}
		super.onPause();
	}

	private synchronized void requestSimilarUsers() {
		try {
			// The form is {"uid": targetUid}. The reply becomes message 30.
			JSONObject postObj = new JSONObject();
			postObj.put("uid", targetUid);
			String params = postObj.toString();
			similarUsersRequest = httpService.sendRequestWithParams(this, new String[] {
					"cmiajax/?", "mod=profile&func=getSimilarUsers&form=" + params }, null,
					"REQUEST_TYPE_DATA",
					"SERVER_TYPE_NORMAL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void showPhotos(LinearLayout ll,
			ArrayList<PhotoDataTitle> showPhotoData, String feed_type,
			final String uid, final String feedid, final int zan,
			final int zan_count) {
		// Photos are sorted by ascending id, then laid out by count: one photo at full width,
		// three photos in a row, and any other count two per row.
		Collections.sort(showPhotoData, new PhotoIdAscComparator());
		int screen_width = CommonUtils.getScreenWidth(context);
		int size = showPhotoData.size();
		int padding = getResources().getDimensionPixelOffset(
				R.dimen.global_px48dp);
		LayoutInflater inflater = LayoutInflater.from(this);
		View[] views = new View[size];
		if (size == 1) {

			View myView = inflater.inflate(R.layout.news_main_one_photo, null);
			TopCropImageView imageView = (TopCropImageView) myView
					.findViewById(R.id.news_main_iv_one_photo);
			ImageView icnImageView = (ImageView) myView.findViewById(R.id.news_main_iv_one_photo_icn);
			// Feed types "130", "230" and "330" use the icon image view instead of the top-crop
			// view.
			if("130".equals(feed_type) || "230".equals(feed_type) || "330".equals(feed_type)){
				ViewGroup.LayoutParams md = icnImageView.getLayoutParams();
				md.width = screen_width - padding;
				md.height = HomeMain.this.getResources()
						.getDimensionPixelOffset(R.dimen.global_px300dp);
				icnImageView.setLayoutParams(md);
				icnImageView.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.GONE);
				imageLoader.displayImage(showPhotoData.get(0).caption,
						icnImageView, imageDownloadManager.bigPhotoOptions);
				bindPhotoClick(showPhotoData, uid, feedid, zan, icnImageView,0, zan_count);
			}else{
				ViewGroup.LayoutParams md = imageView.getLayoutParams();
				md.width = screen_width - padding;
				md.height = HomeMain.this.getResources()
						.getDimensionPixelOffset(R.dimen.global_px300dp);
				imageView.setLayoutParams(md);
				icnImageView.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
				imageLoader.displayImage(showPhotoData.get(0).caption,
						imageView, imageDownloadManager.bigPhotoOptions);
				final int show_photo_index = 0;
				bindPhotoClick(showPhotoData, uid, feedid, zan, imageView, show_photo_index, zan_count);
			}
			views[0] = myView;
		} else if (size == 3) {
			for (int i = 0; i < size; i++) {
				View myView = inflater.inflate(R.layout.news_main_three_photos,
						null);
				ImageView imageView = (ImageView) myView
						.findViewById(R.id.news_main_iv_three_photos);
				// With a 720 px screen and a 96 px padding, (720 - 96 - 26) / 3 = 199 px. Only i =
				// 1 gets the 12 px side margins.
				int width = (screen_width - padding - 26) / 3;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						width, width);
				params.setMargins(0, 10, 0, 0);
				if (i % 2 != 0) {
					params.setMargins(12, 10, 12, 0);
				}
				imageView.setLayoutParams(params);
				imageLoader.displayImage(showPhotoData.get(i).caption, imageView,
						imageDownloadManager.smallPhotoOptions);

				final int show_photo_index = i;
				bindPhotoClick(showPhotoData, uid, feedid, zan, imageView, show_photo_index, zan_count);
				views[i] = myView;
			}
		} else {
			for (int i = 0; i < size; i++) {
				View myView = inflater
						.inflate(R.layout.news_main_photos, null);
				ImageView imageView = (ImageView) myView
						.findViewById(R.id.news_main_iv_photos);
				// With the same numbers, (720 - 96 - 12) / 2 = 306 px. Even indices take the left
				// column with a 5 px right margin, and odd indices take the right column.
				int width = (screen_width - padding - 12) / 2;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						width, width);
				if (i % 2 == 0) {
					params.setMargins(0, 10, 5, 0);
				} else {
					params.setMargins(5, 10, 0, 0);
				}
				imageView.setLayoutParams(params);
				imageLoader.displayImage(showPhotoData.get(i).caption, imageView,
						imageDownloadManager.smallPhotoOptions);

				final int show_photo_index = i;
				bindPhotoClick(showPhotoData, uid, feedid, zan, imageView, show_photo_index, zan_count);
				views[i] = myView;
			}
		}
		CommonUtils.addViewsToLayout(ll, views, context, padding);
	}

	private void bindPhotoClick(final ArrayList<PhotoDataTitle> showPhotoData,
			final String uid, final String feedid, final int zan, ImageView imageView,
			final int show_photo_index, final int zan_count) {
		// Each photo opens the viewer for request 21 with the feed id and like state, so result
		// 200 can update that row.
		imageView
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.setClass(HomeMain.this.context,
								ShowPhotoActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("news_uid", uid);
						intent.putExtra("news_feedid", feedid);
						intent.putExtra("news_zan", zan);
						intent.putExtra("news_zan_count", zan_count);
						intent.putExtra("index", show_photo_index);
						intent.putExtra("data_type", 1);
						intent.putExtra("type", 1);
						intent.putExtra("show_class", HomeMain.this.context
								.getClass().getName());
						intent.putParcelableArrayListExtra("data",
								showPhotoData);
						HomeMain.this.startActivityForResult(intent, 21);
						setActivityInAnimation();
					}
				});
	}

	private synchronized void deleteFeed(String feedId) {
		// The reply becomes message 25, which removes the row at deleteNewsIndex.
		deleteFeedRequest = httpService.sendRequestWithParams(this, new String[] {
				"cmiajax/?",
				"mod=snsfeed&func=delete_feed&feedid="
						+ feedId }, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	private synchronized void requestIdentityAuth() {
		// The reply becomes message 26, which closes the loading dialog shown here.
		showDialog(DIALOG_LOADING);
		StringBuilder param = new StringBuilder();
		param.append("mod=authenticate&func=getSMZAuth");
		identityAuthRequest = httpService.sendRequestWithParams(this, new String[] {
				"cmiajax/?", param.toString() }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}
}
