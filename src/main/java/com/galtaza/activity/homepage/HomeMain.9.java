package com.galtaza.activity.homepage;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.commen.ShowPhotoActivity;
import com.galtaza.activity.news.NewsListDataCell;
import com.galtaza.activity.search.SearchConditionCell;
import com.galtaza.activity.search.SearchListDataCell;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;
import com.galtaza.widget.FaceConversionUtil;
import com.galtaza.widget.TopCropImageView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeMain extends BaseActivity implements View.OnClickListener, ResponseCallback {

	private final ArrayList<String> pendingFollowIds = new ArrayList<String>();

	protected static final int DIALOG_IDLE = 0;
	protected static final int DIALOG_PHOTO_COUNT = 3;
	protected static final int DIALOG_DELETE_NEWS = 5;
	protected static final int DIALOG_LOADING = 6;
	protected static final int DIALOG_ERROR = 9;

	public static final int MSG_FEED_UPDATE = 16;
	public static final int MSG_PHOTO_STATUS = 18;
	public static final int MSG_PHOTO_REFRESH = 19;
	protected static final int MSG_SHIELD_RESULT = 20;
	protected static final int MSG_AVATAR_REFRESH = 21;
	protected static final int MSG_VISITED_MARK = 23;

	public static final String IMAGE_SCAN_UPLOAD_KEY = "image_scan_upload_user_photo";

	private ArrayList<NewsListDataCell> newsItems;

	private RelativeLayout careerLayout;

	private Context context;

	private boolean isMine;

	private int zanPosition;

	private int deletePosition;

	private Object searchRequest;
	private ArrayList<SearchListDataCell> searchResults;
	private SearchConditionCell searchCondition = new SearchConditionCell();
	private int searchPage;
	private int searchPageSize;
	private boolean searchRequested;
	private boolean hasPendingFollow;
	private Object deleteFeedRequest;
	private LinearLayout photoContainer;
	private String targetUid;
	private Object identityAuthRequest;
	private Object similarUsersRequest;

	class FeedRef {
		String value;
		String type;
		String name;
	}

	public class NewsListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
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

		@Override
		public View getView(final int arg0, View arg1, ViewGroup arg2) {
			NewsItemViewHolder viewHolder = null;
			if (arg1 == null) {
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

			final NewsItemViewHolder tempVh = viewHolder;
			final NewsListDataCell dc = newsItems.get(arg0);
			// A null entry, or a list holding exactly one entry, is drawn as the empty-news layout
			// instead of a feed row. The holder row bound above is not returned in that case, and
			// the placeholder view carries no holder tag.
			if (dc == null || newsItems.size() == 1) {
				View view = LayoutInflater.from(context).inflate(
						R.layout.empty_home_news_layout, null);
				return view;
			}

			tempVh.zanCountText.setVisibility(View.VISIBLE);
			if (dc.zan == 1) {
				tempVh.zanCountText.setTextColor(getResources().getColor(
						R.color.global_font_zan_color));
				tempVh.zanButton
						.setImageResource(R.drawable.icn_zan_pressed);
			} else {
				tempVh.zanCountText.setTextColor(getResources().getColor(
						R.color.select_title));
				tempVh.zanButton.setImageResource(R.drawable.icn_zan);
			}
			// Counts above 99 show a fixed string resource instead of the number, so 100 and 5000
			// look the same.
			if (dc.zanCount > 99)
				tempVh.zanCountText.setText(R.string.str_99);
			else
				tempVh.zanCountText.setText(dc.zanCount + "");

			// The delete button appears only on the user's own page and only for entries without
			// system text.
			if (isMine && CommonUtils.isEmptyString(dc.systemText)) {
				viewHolder.deleteButton.setVisibility(View.VISIBLE);
				viewHolder.deleteButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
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
															// Only message code 1 starts the delete; any other
															// code leaves the list untouched. The row index is
															// kept in a field because this handler runs after
															// getView has returned.
															HomeMain.this.deletePosition = arg0;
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

			SpannableString spannableString = FaceConversionUtil.getInstace()
					.getExpressionStringAll(HomeMain.this.context, dc.content,
							tempVh.contentText, 0);
			tempVh.contentText.setText(spannableString);

			// When system text is present it replaces the content text set just above.
			if (!CommonUtils.isEmptyString(dc.systemText)) {
				spannableString = FaceConversionUtil.getInstace()
						.getExpressionStringAll(HomeMain.this.context, dc.systemText,
								tempVh.contentText, 0);
				tempVh.contentText.setText(spannableString);
			}

			tempVh.dateText.setText(CommonUtils.formatDate(
					HomeMain.this.context, dc.time));

			if (!CommonUtils.isEmptyString(dc.photos)) {
				tempVh.photosContainer.setVisibility(View.VISIBLE);
				ArrayList<PhotoDataTitle> showPhotoData = new ArrayList<PhotoDataTitle>();
				// photos come either as an object keyed by photo id or as an array
				try {
					// In the object form, each key whose value is itself an object becomes one
					// photo, and the key is used as its photo id. Keys with non-object values are
					// skipped.
					JSONObject jObj = new JSONObject(dc.photos);
					Iterator<String> iter = jObj.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						JSONObject secondJObj = jObj.optJSONObject(key);
						if (secondJObj != null) {
							PhotoDataTitle photoDataTitle = new PhotoDataTitle();
							// The "580" entry is used for both the thumbnail and the full-size
							// URL.
							photoDataTitle.imageUrl = secondJObj.optString("580");
							photoDataTitle.title = "";
							photoDataTitle.type = "1";
							photoDataTitle.bigImageUrl = secondJObj.optString("580");
							photoDataTitle.photoId = key;
							showPhotoData.add(photoDataTitle);
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					// In the array form only the first element is read, and it gets the fixed
					// photo id "1". An empty array throws here and yields no photos.
					try {
						JSONArray jObj = new JSONArray(dc.photos);
						JSONObject secondJObj = jObj.getJSONObject(0);
						if (secondJObj != null) {
							PhotoDataTitle photoDataTitle = new PhotoDataTitle();
							photoDataTitle.imageUrl = secondJObj.optString("580");
							photoDataTitle.title = "";
							photoDataTitle.type = "1";
							photoDataTitle.bigImageUrl = secondJObj.optString("580");
							photoDataTitle.photoId = "1";
							showPhotoData.add(photoDataTitle);
						}
					} catch (JSONException e2) {
						e2.printStackTrace();
					}

				}
				// The container is hidden when neither form produced a photo, including when both
				// parses failed.
				if (showPhotoData.size() > 0) {
					showPhotos(tempVh.photosContainer, showPhotoData, dc.feedType,
							dc.uid, dc.feedId, dc.zan, dc.zanCount);
				} else {
					tempVh.photosContainer.setVisibility(View.GONE);
				}
			} else {
				tempVh.photosContainer.setVisibility(View.GONE);
			}

			// A birthday entry hides the photo container even if photos were just laid out into
			// it.
			if (!CommonUtils.isEmptyString(dc.birthday)) {
				tempVh.photosContainer.setVisibility(View.GONE);
				tempVh.birthIcon.setVisibility(View.VISIBLE);
			} else {
				tempVh.birthIcon.setVisibility(View.GONE);
			}

			tempVh.zanButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					CommonUtils.animateView(tempVh.zanButton);
					// Liking your own feed or a feed already liked sends no request. Only the
					// own-feed case shows a toast.
					if (dc.zan == 1
							|| dc.uid.equals(um.getCurrentUser().uid)) {
						if (dc.uid.equals(um.getCurrentUser().uid)) {
							CommonUtils
									.showToast(
											(Context) context,
											getString(R.string.str_can_not_interact_by_youself));

						}
					} else {
						showDialog(DIALOG_LOADING);
						zanPosition = arg0;
						likeFeed(dc.uid, dc.feedId);
					}

				}

			});
			// The count text repeats the like button's behaviour, so either one can trigger the
			// like.
			tempVh.zanCountText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUtils.animateView(tempVh.zanButton);

					if (dc.zan == 1
							|| dc.uid.equals(um.getCurrentUser().uid)) {
						if (dc.uid.equals(um.getCurrentUser().uid)) {
							CommonUtils
									.showToast(
											(Context) context,
											getString(R.string.str_can_not_interact_by_youself));

						}
					} else {
						showDialog(DIALOG_LOADING);
						zanPosition = arg0;
						likeFeed(dc.uid, dc.feedId);
					}
				}
			});
			return arg1;
		}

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
	 * Sorts PhotoItem by numeric photo id, highest first. A null or non-numeric id compares as
	 * equal to anything.
	 */
	public class PhotoIdComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			return compareByPhotoItemId((PhotoItem) o1, (PhotoItem) o2);
		}

		public int compareByPhotoItemId(PhotoItem o1, PhotoItem o2) {
			try {
				if (o1.photoId == null || o2.photoId == null) {
					return 0;
				}
				int a1 = Integer.valueOf(o1.photoId);
				int a2 = Integer.valueOf(o2.photoId);
				if (a1 > a2) {
					return -1;
				} else if (a1 < a2) {
					return 1;
				} else {
					return 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}
	}

	/**
	 * Same numeric descending order for PhotoDataTitle. A null id or a parse failure returns 0.
	 */
	public class PhotoIdDescComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			return comparePhotoIdsDesc((PhotoDataTitle) o1,
					(PhotoDataTitle) o2);
		}

		public int comparePhotoIdsDesc(PhotoDataTitle a1, PhotoDataTitle a2) {
			try {
				if (a1.photoId == null || a2.photoId == null) {
					return 0;
				}
				int b1 = Integer.valueOf(a1.photoId);
				int b2 = Integer.valueOf(a2.photoId);

				if (b1 > b2) {
					return -1;
				} else if (b1 < b2) {
					return 1;
				} else {
					return 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}
	}

	/**
	 * Numeric ascending order, so "3" sorts before "10" (string order would put "10" first). A
	 * null id or a parse failure returns 0.
	 */
	public class PhotoIdAscComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			return compareByPhotoId((PhotoDataTitle) o1, (PhotoDataTitle) o2);
		}

		public int compareByPhotoId(PhotoDataTitle o1, PhotoDataTitle o2) {
			try {
				if (o1.photoId == null || o2.photoId == null) {
					return 0;
				}
				int a1 = Integer.valueOf(o1.photoId);
				int a2 = Integer.valueOf(o2.photoId);

				if (a1 > a2) {
					return 1;
				} else if (a1 < a2) {
					return -1;
				} else {
					return 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}
	}

	private class PhotoItem {
		public String date;
		public String url;
		public String description;
		public String title;
		public String photoId;
	}

	private class UserProfile {
		public String name;
		public String gender;
		public String city;
		public String birthday;
		public String age;
		public String avatarUrl;
		public String email;
		public int salary;
		public int height;
	}

	/**
	 * Builds the search form from searchCondition. sex and avatar are sent when 0 or more; most
	 * other fields are sent only when above 0.
	 */
	private void requestSearch() {
		searchRequested = true;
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

			if (searchCondition.liveLocation > 0) {
				cObj.put("live_location", searchCondition.liveLocation);
				// The sublocation is sent whenever a location is set, even if it is 0.
				cObj.put("live_sublocation", searchCondition.liveSublocation);
			}

			// A minimum above the maximum raises the maximum to match. For example, min 65 and max
			// 30 become 65 and 65.
			if (searchCondition.minAge > searchCondition.maxAge) {
				searchCondition.maxAge = searchCondition.minAge;
			}
			// A minimum age from 1 to 60 is sent as is, 61 or more is capped to 61, and 0 or less
			// is omitted.
			if (searchCondition.minAge > 0 && searchCondition.minAge < 61)
				cObj.put("min_age", searchCondition.minAge);
			else if (searchCondition.minAge >= 61)
				cObj.put("min_age", 61);
			// A maximum age of 61 or more is omitted, leaving no upper bound. With min 65 and max
			// 30, only min_age 61 is sent.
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
			if (searchCondition.car > 0) {
				cObj.put("car", searchCondition.car);
			}
			// Household is sent only when both the household and its sub value are set.
			if (searchCondition.household > 0 && searchCondition.householdSub > 0) {
				cObj.put("household", searchCondition.household);
				cObj.put("household_sub", searchCondition.householdSub);
			}

			postObj.put("conditions", cObj);
			postObj.put("page", searchPage);
			postObj.put("pagesize", searchPageSize);

			// The JSON text is appended directly after "&form=" with no URL encoding.
			builder.append(postObj.toString());
			searchRequest = hs.sendRequest(this, new String[] {
					"cmiajax/?", builder.toString() }, null,
					"REQUEST_TYPE_DATA",
					"SERVER_TYPE_NORMAL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches by uid. Returns false for a null argument or an empty result list.
	 */
	public boolean containsSearchCell(SearchListDataCell sldc) {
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
		// Only the first pending id is stored on the current user, and it is stored before
		// super.onPause runs.
		if (hasPendingFollow && pendingFollowIds.size() > 0) {
			um.getCurrentUser().pendingFollowId = pendingFollowIds.get(0);
		}
		super.onPause();
	}

	private void requestSimilarUsers() {
		try {
			JSONObject postObj = new JSONObject();
			postObj.put("uid", targetUid);
			String params = postObj.toString();
			similarUsersRequest = hs.sendRequest(this, new String[] {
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
		// This sorts the caller's list in place. The index passed to ShowPhotoActivity refers to
		// this sorted order.
		Collections.sort(showPhotoData, new PhotoIdAscComparator());
		int screen_width = CommonUtils.getScreenWidth(context);
		int size = showPhotoData.size();
		int padding = getResources().getDimensionPixelOffset(
				R.dimen.global_px48dp);
		LayoutInflater inflater = LayoutInflater.from(this);
		View[] views = new View[size];
		// One photo fills the width minus padding, with a fixed height.
		if (size == 1) {

			View myView = inflater.inflate(R.layout.news_main_one_photo, null);
			TopCropImageView imageView = (TopCropImageView) myView
					.findViewById(R.id.news_main_iv_one_photo);
			ImageView icnImageView = (ImageView) myView.findViewById(R.id.news_main_iv_one_photo_icn);
			// Feed types 130, 230 and 330 use the plain ImageView instead of the top-cropping
			// view.
			if("130".equals(feed_type) || "230".equals(feed_type) || "330".equals(feed_type)){
				ViewGroup.LayoutParams md = icnImageView.getLayoutParams();
				md.width = screen_width - padding;
				md.height = HomeMain.this.getResources()
						.getDimensionPixelOffset(R.dimen.global_px300dp);
				icnImageView.setLayoutParams(md);
				icnImageView.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.GONE);
				imageLoader.displayImage(showPhotoData.get(0).imageUrl,
						icnImageView, idm.largeOptions);
				bindPhotoClick(showPhotoData, uid, feedid, zan, icnImageView,0, zan_count);
			}else{
				ViewGroup.LayoutParams md = imageView.getLayoutParams();
				md.width = screen_width - padding;
				md.height = HomeMain.this.getResources()
						.getDimensionPixelOffset(R.dimen.global_px300dp);
				imageView.setLayoutParams(md);
				icnImageView.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
				imageLoader.displayImage(showPhotoData.get(0).imageUrl,
						imageView, idm.largeOptions);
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
				int width = (screen_width - padding - 26) / 3;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						width, width);
				params.setMargins(0, 10, 0, 0);
				// Only the middle tile (i = 1) gets 12-pixel side margins, which uses 24 of the 26
				// pixels reserved above.
				if (i % 2 != 0) {
					params.setMargins(12, 10, 12, 0);
				}
				imageView.setLayoutParams(params);
				imageLoader.displayImage(showPhotoData.get(i).imageUrl, imageView,
						idm.thumbOptions);

				final int show_photo_index = i;
				bindPhotoClick(showPhotoData, uid, feedid, zan, imageView, show_photo_index, zan_count);
				views[i] = myView;
			}
		} else {
			// Any other count, including 2 and 4 or more, uses two tiles per row. For example,
			// (1080 - 144 - 12) / 2 = 462.
			for (int i = 0; i < size; i++) {
				View myView = inflater
						.inflate(R.layout.news_main_photos, null);
				ImageView imageView = (ImageView) myView
						.findViewById(R.id.news_main_iv_photos);
				int width = (screen_width - padding - 12) / 2;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						width, width);
				// Even tiles get 5 pixels on the right and odd tiles 5 on the left, a 10-pixel gap
				// inside the 12 reserved.
				if (i % 2 == 0) {
					params.setMargins(0, 10, 5, 0);
				} else {
					params.setMargins(5, 10, 0, 0);
				}
				imageView.setLayoutParams(params);
				imageLoader.displayImage(showPhotoData.get(i).imageUrl, imageView,
						idm.thumbOptions);

				final int show_photo_index = i;
				bindPhotoClick(showPhotoData, uid, feedid, zan, imageView, show_photo_index, zan_count);
				views[i] = myView;
			}
		}
		CommonUtils.fillPhotoViews(ll, views, context, padding);
	}

	/**
	 * Every tile receives the whole list plus its own index, so the viewer can page through all
	 * photos starting at the one tapped.
	 */
	private void bindPhotoClick(final ArrayList<PhotoDataTitle> showPhotoData,
			final String uid, final String feedid, final int zan, ImageView imageView,
			final int show_photo_index, final int zan_count) {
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
						// Launched with request code 21. The in-animation is applied after the
						// start call.
						HomeMain.this.startActivityForResult(intent, 21);
						setActivityInAnimation();
					}
				});
	}

	private void deleteFeed(String feedId) {
		// The feed id is concatenated into the query without encoding.
		deleteFeedRequest = hs.sendRequest(this, new String[] {
				"cmiajax/?",
				"mod=snsfeed&func=delete_feed&feedid="
						+ feedId }, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	private void requestIdentityAuth() {
		// The loading dialog is shown before the request is sent.
		showDialog(DIALOG_LOADING);
		StringBuilder param = new StringBuilder();
		param.append("mod=authenticate&func=getSMZAuth");
		identityAuthRequest = hs.sendRequest(this, new String[] {
				"cmiajax/?", param.toString() }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

}
