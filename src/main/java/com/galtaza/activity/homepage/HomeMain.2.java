package com.galtaza.activity.homepage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.center.CertificationActivity;
import com.galtaza.activity.center.CertificationFaster;
import com.galtaza.activity.center.CertificationPhoto;
import com.galtaza.activity.imagescan.ImageScanActivity;
import com.galtaza.activity.news.NewsListDataCell;
import com.galtaza.activity.register.PhotoPicker;
import com.galtaza.activity.search.SearchConditionCell;
import com.galtaza.activity.search.SearchListDataCell;
import com.galtaza.log.Logger;
import com.galtaza.service.file.StorageUtils;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.UserConfig;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase;
import com.galtaza.widget.pulltorefresh.PullToRefreshHorizontalScrollView;
import com.galtaza.widget.pulltorefresh.PullToRefreshListView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeMain extends BaseActivity implements View.OnClickListener,
		ResponseCallback {

	/**
	 * The handler switches on these codes and on the literal codes 0–9, 11 and 25–30. Any new code
	 * must not collide with a value already handled.
	 */
	public static final String IMAGE_SCAN_UPLOAD_KEY = "image_scan_upload_user_photo";
	protected static final int DIALOG_IDLE = 0;
	protected static final int DIALOG_PHOTO_COUNT = 3;
	protected static final int DIALOG_DELETE_NEWS = 5;
	protected static final int DIALOG_LOADING = 6;
	protected static final int DIALOG_ERROR = 9;
	protected static final int MSG_AVATAR_UPLOAD = 10;
	protected static final int MSG_PICK_PHOTO = 12;
	protected static final int MSG_AVATAR_DATA = 13;
	public static final int MSG_ADD_PHOTO = 14;
	public static final int MSG_FEED_UPDATE = 16;
	public static final int MSG_PHOTO_STATUS = 18;
	public static final int MSG_PHOTO_REFRESH = 19;
	protected static final int MSG_SHIELD_RESULT = 20;
	protected static final int MSG_AVATAR_REFRESH = 21;
	protected static final int MSG_NETWORK_ERROR = 22;
	protected static final int MSG_VISITED_MARK = 23;
	public static final int MSG_PHOTO_DELETE = 7;

	private Button actionButton1;
	private ImageButton actionImageButton1;
	private Button actionButton2;
	private Button actionButton3;
	private ImageView avatarView;
	private Context context;
	private RecommendPagerAdapter pagerAdapter;
	private LinearLayout containerLayout1;
	private PullToRefreshHorizontalScrollView headerScrollView;
	private String targetUid;
	private String nickName;
	private TextView marriagePlanView;
	private TextView moneyView;
	private TextView friendsAgeText;
	private ArrayList<PhotoDataTitle> photoTitles;
	private UserProfile avatarInfo;
	private String avatarPath;
	private RelativeLayout completedLayout;
	private TextView completedTitleText;
	private FrameLayout completedFrame;
	private TextView avatarHintText;
	private LinearLayout containerLayout2;
	private PullToRefreshListView listRefresh;
	private NewsListAdapter listAdapter;
	private ArrayList<NewsListDataCell> newsItems;
	private RelativeLayout guide1Layout;
	private RelativeLayout guide2Layout;
	private RelativeLayout guide3Layout;
	private RelativeLayout guide4Layout;
	private TextView guide3PhotoText;
	private int deleteNewsIndex;
	// 是否有相同的标签
	private boolean hasSameTags;
	private View networkErrorView;
	private RelativeLayout vipLayout;
	private int searchPage;
	private int recommendIndex;
	private PullToRefreshHorizontalScrollView friendScrollView;
	private SearchConditionCell searchCondition = new SearchConditionCell();
	private final int imageScanRequestCode;
	private boolean dataLoadedInfo;
	private boolean dataLoadedPhoto;
	private boolean dataLoadedFriends;
	private boolean dataLoadedDetails;
	private boolean isSearching;
	protected ArrayList<PhotoItem> photoItems;
	protected ArrayList<String> photoIds;
	private int pageIndex;
	private int feedPage;
	private final int feedPageSize;
	private boolean isOwnProfile;
	private final PhotoPicker registerHelper;
	private final int takePhotoRequestCode;
	private final int pickPhotoRequestCode;
	private final int clipAvatarRequestCode;
	private boolean clipPending;
	private boolean isFollowed;
	private boolean isLiked;
	private int likeFeedIndex;
	private final String defaultEmptyText;
	private int barFullWidth;
	private boolean avatarUpdated;
	private final String[] certificationNames;
	private final int[] certificationIcons;
	private final ArrayList<View> pageViews;
	// 推荐列表的数据
	private ArrayList<SearchListDataCell> searchResults;
	private int selectedIndex;
	private int pendingUploadCount;
	private int uploadedCount;
	private int uploadIndex;
	private final ArrayList<String> photoPaths;
	private boolean isMultiPhoto;
	private final ArrayList<String> pendingFollowIds;
	private boolean trackUnlike;
	private boolean needRefresh;
	private final ArrayList<FeedRef> friendList;
	private final Handler handler;

	private class UserProfile {
		public String name;
		public String age;
		public String birthday;
		public String avatarUrl;
		public String city;
		public String shieldStatus;
		public String email;
		public int gender;
		public int height;
	}

	private class PhotoItem {
		public String title;
		public String url;
		public String description;
		public String date;
		public String photoId;
	}

	class FeedRef {
		String name;
		String value;
		String type;
	}

	/*
	 * 相册按照id大小 从小到大 排序
	 */
	public class PhotoIdAscComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			// Both arguments must be PhotoDataTitle. Any other type throws ClassCastException from
			// the cast, which is outside the try.
			return compareByPhotoId((PhotoDataTitle) o1,
					(PhotoDataTitle) o2);
		}

		/**
		 * 按照片id比较两个Item output:-1,0,1
		 */
		public int compareByPhotoId(PhotoDataTitle item1,
				PhotoDataTitle item2) {
			// A null id, or one that is not a number or does not fit in an int, compares as equal.
			// Collections.sort is stable, so such items keep their order.
			int result = 0;
			try {
				// thumbPath holds the photo id, as filled from the photo response.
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

	/*
	 * 相册按照id大小 从大到小 排序
	 */
	public class PhotoIdComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			// Both arguments must be PhotoItem, or the cast throws.
			return compareByPhotoItemId((PhotoItem) o1, (PhotoItem) o2);
		}

		/**
		 * 按照片id比较两个Item output:-1,0,1
		 */
		public int compareByPhotoItemId(PhotoItem item1, PhotoItem item2) {
			// The same rules apply as in the ascending comparator, only with the signs reversed,
			// so larger ids come first.
			int result = 0;
			try {
				if (item1.photoId != null && item2.photoId != null) {
					int PhotoId1 = Integer.valueOf(item1.photoId);
					int PhotoId2 = Integer.valueOf(item2.photoId);
					if (PhotoId1 > PhotoId2) {
						result = -1;
					} else if (PhotoId1 < PhotoId2) {
						result = 1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	public HomeMain() {
		// Request codes 24, 104, 105 and 106 must stay distinct so each result can be routed to
		// its own handler.
		imageScanRequestCode = 24;
		dataLoadedInfo = false;
		dataLoadedPhoto = false;
		dataLoadedFriends = false;
		dataLoadedDetails = false;
		isSearching = false;
		photoItems = new ArrayList<PhotoItem>();
		photoIds = new ArrayList<String>();
		// Photo and feed pages start at 1, and page 1 is treated as the first load.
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
		// A value of -1 means no feed like is pending.
		likeFeedIndex = -1;
		defaultEmptyText = "未填";
		barFullWidth = 0;
		avatarUpdated = false;
		// certificationNames and certificationIcons are parallel arrays. Each of the 8 entries
		// must keep the same index in both.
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
		handler = new Handler() {

			@Override
			public void handleMessage(final Message msg) {
				// The switch body is wrapped in runOnUiThread, and showGuides() below runs right
				// after the wrap. The Handler is built in the activity constructor, so this code
				// is on the UI thread, and runOnUiThread runs the block at once. The flags set by
				// this message are therefore already updated when showGuides() reads them.
				HomeMain.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						switch (msg.what) {

						case 0: {
							networkErrorView.setVisibility(View.GONE);

							// The progress bar width is the row width minus the title width minus
							// 80 px of margins. For example, 600 - 120 - 80 = 400.
							int layout_width = completedLayout.getWidth();
							int tv_width = completedTitleText.getWidth();

							// （截止线-最后资料名字宽度-两侧界限宽度）
							barFullWidth = layout_width - tv_width - 80;
							completedFrame.getLayoutParams().width = barFullWidth;

							showUserInfo(msg.obj);

							// Photos and shared tags are requested only after the first info
							// response. A later info reload only refreshes the header.
							if (!dataLoadedInfo) {
								loadPhotos();

								if (!isOwnProfile) {
									loadSameTags();
								}
							}
							dataLoadedInfo = true;
							break;
						}

						case 2:
							parseUserConditions(msg.obj);
							// More recommendations are fetched when the current index is within 3
							// of the end. With 10 results, index 7 triggers a request.
							if (recommendIndex >= searchResults.size() - 3) {
								requestSearch();
							}
							dataLoadedFriends = true;
							break;

						case 3:
							try {
								JSONObject data = new JSONObject(msg.obj.toString());

								if (data != null
										&& data.optString("retcode").equals("1")
										&& "CMI_AJAX_RET_CODE_SUCC".equals(data
												.optString("retmean"))) {

									// The three lists are rebuilt from scratch on every successful
									// photo response, so a reload never duplicates entries.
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

												// PhotoDataTitle fields are reused with other
												// meanings here. thumbPath holds the photo id, which
												// the id comparators parse. caption holds the 550
												// URL, uploadTime the 150 URL, and imagePath the
												// status (default "1"). description holds the owner
												// uid, width the like count and height the like
												// flag.
												itemTitle.thumbPath = key;
												itemTitle.caption = item.url;
												itemTitle.title = item.description;
												itemTitle.imagePath = photoInfo
														.optString("status", "1");
												itemTitle.uploadTime = item.title;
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

									// PhotoIdComparator orders by numeric photo id, largest first.
									// photoItems and photoTitles are sorted separately, so they
									// are not kept index-aligned.
									Collections.sort(photoItems,
											new PhotoIdComparator());

									Collections.sort(photoTitles,
											new PhotoIdDescComparator());
									buildPhotoTitles();
									pageIndex = 1;
									showPhotos();
								} else {
									if (!isOwnProfile) {
										// A failed response hides the photo strip only for another
										// user. The own profile keeps it.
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
									// After a parse error the own profile still shows its empty
									// photo list.
									showPhotos();
								}
								buildPhotoTitles();

								e.printStackTrace();
							}

							// The first photo response chains on to the recommendation conditions.
							// Later ones, such as reloads after an upload, only close the loading
							// dialog.
							if (dataLoadedPhoto) {
								dismissMyDialog(DIALOG_LOADING);
							} else {
								loadConditions();
							}

							dataLoadedPhoto = true;
							break;

						case 4:
							try {
								JSONObject result = new JSONObject(msg.obj
										.toString());
								int retcode = result.optInt("retcode");

								if (retcode == 1) {
									networkErrorView.setVisibility(View.GONE);
									// Page 1 replaces the feed, and later pages append to it.
									if (feedPage == 1) {
										newsItems.clear();
									}
									if (isOwnProfile) {

										// Own-profile feeds arrive as data.resultJson, where each
										// entry wraps a "feed" object and carries the uid outside
										// it. They are cleaned with cleanText.
										JSONObject dataResult = result.optJSONObject("data");
										JSONArray data = dataResult.optJSONArray("resultJson");
										if (data != null && data.length() > 0) {
											for (int i = 0; i < data.length(); i++) {
												JSONObject cellData = data.optJSONObject(i);
												NewsListDataCell dc = new NewsListDataCell();
												JSONObject feed = cellData.optJSONObject("feed");
												dc.time = feed.optString("time");
												dc.type = feed.optString("type");
												JSONObject feed_data = feed.optJSONObject("data");
												dc.desc = feed_data.optString("desc");
												if (dc.desc != null && dc.desc.length() > 0) {
													dc.desc = CommonUtils.cleanText(dc.desc);
													dc.desc = dc.desc.replace("&lt;br/&gt;", "");
												}
												dc.pids = feed_data.optString("pids");
												dc.isLiked = feed.optInt("islike"); // 判断是否被点赞
												dc.likeCount = feed.optInt("like"); // 点赞次数
												dc.feedId = feed.optString("feedid");
												dc.uid = cellData.optString("uid");
												dc.birthInfo = feed.optString("birthinfo", "");
												if (dc.birthInfo != null && dc.birthInfo.length() > 0) {
													dc.birthInfo = CommonUtils.cleanText(dc.birthInfo);
												}
												dc.birthIcon = feed.optString("birthicon", "");
												newsItems.add(dc);
											}

											listAdapter.notifyDataSetChanged();
											if (feedPage == 1) {
												listRefresh.onRefreshComplete(PullToRefreshBase.Mode.BOTH);
											}
											// The page counter advances only after a non-empty
											// page, so an empty reply asks for the same page next
											// time.
											feedPage++;
										} else {
											if (feedPage == 1) {
												// An empty first page adds one null element. The
												// adapter must handle this null row.
												newsItems.add(null);
												listAdapter.notifyDataSetChanged();
											} else {
												// An empty later page marks the list end and shows
												// the no-more-data toast.
												listRefresh.isEnd(PullToRefreshBase.Mode.PULL_FROM_START);
												CommonUtils.showToast(context, getString(R.string.str_no_more_data));
											}
										}

									} else {
										// Other users' feeds are a flat "data" array carrying uid
										// and gid per entry. They are cleaned with cleanPlainText.
										JSONArray data = result.optJSONArray("data");
										if (data != null && data.length() > 0) {
											for (int i = 0; i < data.length(); i++) {
												JSONObject feed = data.optJSONObject(i);
												NewsListDataCell dc = new NewsListDataCell();
												dc.time = feed.optString("time");
												dc.type = feed.optString("type");
												JSONObject feed_data = feed.optJSONObject("data");
												dc.desc = feed_data.optString("desc");
												if (dc.desc != null && dc.desc.length() > 0) {
													dc.desc = CommonUtils.cleanPlainText(dc.desc);
													dc.desc = dc.desc.replace("&lt;br/&gt;", "");
												}
												dc.pids = feed_data.optString("pids");
												dc.isLiked = feed.optInt("islike");
												dc.likeCount = feed.optInt("like");
												dc.feedId = feed.optString("feedid");
												dc.uid = feed.optString("uid");
												dc.gid = feed.optString("gid");
												dc.birthInfo = feed.optString("birthinfo", "");
												if (dc.birthInfo != null && dc.birthInfo.length() > 0) {
													dc.birthInfo = CommonUtils.cleanPlainText(dc.birthInfo);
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
								// A parse error on the first page also leaves the null row.
								if (feedPage == 1) {
									newsItems.add(null);
									listAdapter.notifyDataSetChanged();
								}
							}

							dismissMyDialog(DIALOG_LOADING);
							listRefresh.onRefreshComplete();
							break;

						case 5:
							try {
								JSONObject result = new JSONObject(msg.obj
										.toString());
								int retcode = result.optInt("retcode");
								if (retcode != 1) {
									// A failed follow puts the button back in the not-followed
									// state and shows the server message.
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
									// While trackUnlike is set, pendingFollowIds holds uids
									// unfollowed in this session. Following again removes the
									// target, and case 29 adds it.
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

						case 6:
							// A count of 1 means this is the single upload or the last one of a
							// batch. The summary toast is shown here and the batch counters are
							// reset below.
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
										// clipPending marks a photo uploaded only to become the
										// avatar. The photo id returned in "data" is passed on to
										// the avatar upload, so the photo must succeed first.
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
										// A retcode of -5 is shown with the "photo too small"
										// text. In a batch, a summary is shown only if earlier
										// files succeeded.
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
										// A retcode of -12 is shown with the over-30-photos text
										// and ends the batch.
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
								// The counters are reset for every outcome, including parse
								// failure, so the next upload starts at zero.
								pendingUploadCount = 0;
								uploadedCount = 0;
								uploadIndex = 0;
								isMultiPhoto = false;
								dismissMyDialog(-1);
								break;
							}
							// In a multi-photo upload, pendingUploadCount counts the responses
							// still expected. Every response except the last counts a success and
							// starts the next file at uploadIndex.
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
									// The greeted uid is saved in the stored user info, not just
									// on the button.
									um.getUserInfo().helloUid = targetUid;
									um.saveUserInfo(um.getUserInfo());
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

						case 9:
							try {
								JSONObject result = new JSONObject(msg.obj
										.toString());
								int retcode = result.optInt("retcode");

								if (retcode == 1) {
									// A likeFeedIndex of -1 means no feed row is waiting for a
									// like result. The count is raised locally rather than
									// reloading the feed.
									if (likeFeedIndex != -1) {
										NewsListDataCell dc = newsItems
												.get(likeFeedIndex);
										dc.isLiked = 1;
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

						case MSG_AVATAR_UPLOAD:
							// The dialog id 7 is closed before parsing, so it closes whether the
							// upload succeeded or not.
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
									// still reloaded and the avatar is marked type 0.
									Bitmap bm = BitmapFactory
											.decodeFile(avatarPath);
									avatarView.setImageBitmap(bm);
									avatarHintText.setVisibility(View.VISIBLE);

									loadAvatar(um.getUserInfo().uid);

									um.getUserInfo().avatarType = 0;
									um.saveUserInfo(um.getUserInfo());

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

						case 11: {
							@SuppressWarnings("unchecked")
							HashMap<String, String> picResult = (HashMap<String, String>) msg.obj;
							// A keyid of 1 opens the camera, and 0 opens the album. Any other
							// value does nothing.
							int picKeyId = Integer.valueOf(picResult.get("keyid"));

							if (!StorageUtils.isSdCardReady()) {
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

						case MSG_PICK_PHOTO: {
							if (!StorageUtils.isSdCardReady()) {
								CommonUtils.showToast(context,
										getString(R.string.str_no_sd_card));
								break;
							}
							int show_max_length = 30;// 最大30张相片
							@SuppressWarnings("unchecked")
							HashMap<String, String> result_map = (HashMap<String, String>) msg.obj;
							int keyId = Integer
									.valueOf(result_map.get("keyid"));
							// At 30 photos no more can be added.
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
								// One album pick adds at most 4 photos and never goes past 30.
								// With 28 photos the limit is 2, and with 10 it is 4.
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

						case MSG_AVATAR_DATA:
							try {
								JSONObject result = new JSONObject(msg.obj
										.toString());
								int retcode = result.optInt("retcode");
								if (retcode == 1) {
									JSONObject data;
									// An avatar under key "0" sets type 0 and flag 1. It is also
									// put at the front of photoTitles with a null title.
									if (result.optJSONObject("data").has("0")) {
										data = result.optJSONObject("data")
												.optJSONObject("0");
										if (data.length() > 0) {
											um.getUserInfo().avatar70 = data
													.optString("70");
											um.getUserInfo().avatar150 = data
													.optString("150");
											um.getUserInfo().avatar200 = data
													.optString("200");
											um.getUserInfo().avatar280 = data
													.optString("280");
											um.getUserInfo().avatarType = 0;
											um.getUserInfo().avatarFlag = 1;
											um.saveUserInfo(um.getUserInfo());

											avatarHintText
													.setVisibility(View.VISIBLE);

											PhotoDataTitle newAvatar = new PhotoDataTitle();
											newAvatar.caption = um
													.getUserInfo().avatar280;
											newAvatar.imagePath = um
													.getUserInfo().avatarType
													+ "";
											avatarUpdated = true;
											newAvatar.title = null;
											newAvatar.uploadTime = um
													.getUserInfo().avatar150;
											photoTitles.add(0, newAvatar);
										}
									} else if (result.optJSONObject("data").has(
											"1")) {
										// An avatar under key "1" sets type 1. The flag is set
										// only when the 70 px URL is neither a default nor a
										// cartoon image.
										data = result.optJSONObject("data")
												.optJSONObject("1");

										if (data != null && data.length() > 0) {
											um.getUserInfo().avatar70 = data
													.optString("70");
											um.getUserInfo().avatar150 = data
													.optString("150");
											um.getUserInfo().avatar200 = data
													.optString("200");
											um.getUserInfo().avatar280 = data
													.optString("280");
											um.getUserInfo().avatarType = 1;

											// 不是默认或卡通头像时，即为真实头像
											if (um.getUserInfo().avatar70 != null
													&& um.getUserInfo().avatar70
															.indexOf("common/default_") == -1
													&& um.getUserInfo().avatar70
															.indexOf("common/cartoon_") == -1) {
												um.getUserInfo().avatarFlag = 1;
											}
											um.saveUserInfo(um.getUserInfo());
										}
									}
								}

							} catch (Exception e) {
								// Exception is caught, not just JSONException. A missing "data"
								// object gives null from optJSONObject, and the
								// NullPointerException that follows ends up here too.
								e.printStackTrace();
							}
							break;

						case MSG_SHIELD_RESULT:
							try {
								JSONObject data = new JSONObject(msg.obj.toString());
								// getInt throws when retcode is missing, which shows the
								// shield-failed toast.
								if (data.getInt("retcode") == 1
										&& "CMI_AJAX_RET_CODE_SUCC".equals(data
												.optString("retmean"))) {
									avatarInfo.shieldStatus = "1";

									um.getUserInfo().shieldUid = targetUid;
									CommonUtils.showToast(context,
											getString(R.string.str_shield_success));
								} else if (getString(
										R.string.str_shield_can_not_interact_1)
										.equals(data.optString("retmean"))) {
									// This case is recognised by comparing retmean with a
									// localized string. Changing that resource changes the match.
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

						case MSG_NETWORK_ERROR: {
							dismissMyDialog(-1);
							// The full error view appears only while the first feed page is
							// loading. Later pages only toast.
							if (feedPage == 1) {
								networkErrorView.setVisibility(View.VISIBLE);
							}

							listRefresh.onRefreshComplete();

							String error = getString(R.string.network_error_str);

							CommonUtils.showToast(context, error);
							dismissMyDialog(-1);
							break;
						}

						case MSG_VISITED_MARK:
							Logger.warn("sam-test",
									"homeMain-设为已访问的用户：" + msg.obj.toString());
							break;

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
									// The feed row is removed only after the server confirms the
									// delete.
									newsItems.remove(deleteNewsIndex);
									listAdapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;

						case 26:
							try {
								JSONObject data = new JSONObject(msg.obj.toString());
								if (data.getInt("retcode") == 1
										&& "CMI_AJAX_RET_CODE_SUCC".equals(data
												.optString("retmean"))) {

									// The result is stored in static fields of
									// CertificationActivity so that screen can read it later.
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

									// An authStatus of 1 does nothing here. Otherwise a
									// lastAuthStatus of 0 or 3 opens the upload screen, with
									// express == 1 choosing CertificationPhoto over
									// CertificationFaster. A lastAuthStatus of 1 only shows the
									// waiting toast.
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

										// Outcomes of these nested checks: if both arrays are
										// non-empty, both are shown. If same is non-empty and diff
										// is empty or missing, same is shown. If same is missing,
										// or empty while diff has items, diff is shown. If both
										// are empty, the tag area is hidden.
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

							// This flag is set even on error, so showGuides() is not blocked
							// forever.
							dataLoadedDetails = true;
							break;

						case 28:
							// The flag is cleared before parsing, so a failed search still lets
							// the guides appear.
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
											dc.liveSublocation = getResult
													.optString("live_sublocation");
											dc.height = getResult
													.optString("height");
											dc.birthPet = getResult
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
											// A gid of 3 is skipped. When searchCondition.gender
											// is 1, users with a default avatar are skipped too.
											if (dc.gid == 3
													|| (searchCondition.gender == 1 && dc.avatar150
															.indexOf("common/default_") > -1)) {
												continue;
											}

											// 只显示筛选通过的
											if (!dc.realStatus
													.equals(getString(R.string.str_seaching_friend_title))) {
												// Only users whose real_status equals this localized
												// string are kept.
												continue;
											}

											// 不显示自己的相关信息
											if (dc.uid
													.equals(um.getUserInfo().uid)) {
												continue;
											}

											// Users already in searchResults are not added again
											// across pages.
											if (containsSearchCell(dc)) {
												continue;
											}

											View viewNews = getLayoutInflater().inflate(
													R.layout.news_main_list, null);
											// pageViews and searchResults grow together, one
											// inflated view per result, so the same index refers
											// to both.
											pageViews.add(viewNews);
											searchResults.add(dc);
										}

										pagerAdapter.notifyDataSetChanged();
										// searchPage advances only when the reply had entries,
										// even if every entry was filtered out.
										searchPage++;
									}
								}
							} catch (Exception e) {
								// Exception is caught, so a missing avatar object ends the batch
								// here. Entries added before it stay, but notifyDataSetChanged is
								// not called.
								e.printStackTrace();
							}
							break;

						case 29:
							dismissMyDialog(-1);
							try {
								JSONObject result = new JSONObject(msg.obj
										.toString());
								int retcode = result.optInt("retcode");
								if (retcode == 1) {
									// A successful unfollow records the target once, since
									// duplicates are skipped.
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
									// This break leaves the switch. The code after it runs only
									// when the unfollow failed, and it restores the followed
									// state.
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
										// The similar-user list is replaced only when the reply
										// has entries. Any other outcome hides the strip.
										for (int i = 0; i < data_similar.length(); i++) {
											JSONObject similarUserObject = data_similar
													.optJSONObject(i);
											FeedRef user = new FeedRef();
											// FeedRef fields are reused: name holds the nickname,
											// value the uid, and type the avatar URL.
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

			// Guides wait until user info, photos and the recommendation list have all arrived and
			// no search is in flight. The loading dialog is closed here for the own profile. For
			// another user's profile it also waits for the tag result.
			private void showGuides() {
				if (dataLoadedFriends && dataLoadedInfo && dataLoadedPhoto && !isSearching) {
					if (isOwnProfile) {
						dismissMyDialog(DIALOG_LOADING);
					} else if (dataLoadedDetails) {
						dismissMyDialog(DIALOG_LOADING);
					}

					// Only one guide is shown per call, tried in the order 1, 4, 2, 3. Each is
					// skipped once its UserConfig flag is set. No guide is shown on the own
					// profile.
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
							// INVISIBLE keeps the hint's space in the guide layout when photos
							// exist. GONE collapses it when there are none.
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
}
