/*
 * Shows a swipeable, full-screen list of photos passed in an Intent: PhotoDataTitle records when
 * data_type is 1, otherwise plain Uris. onCreate reads the extras, inint_view_pager loads and
 * checks the list, PhotoPagerAdapter builds each page through handlerPhotos, and MyPagerChange
 * keeps current_index and the header title in step with the pager. Depending on type, className
 * and the feed extras, showDeleteOrLike offers delete, set-avatar or like controls. Button clicks
 * send HTTP requests whose replies reach onReponse, are matched by request handle and passed to
 * mHandler, which parses the JSON and updates the list and the UI. goBack returns the changed list
 * or like state through setResult.
 */
package com.galtaza.activity.commen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galtaza.R;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.homepage.HomeMain;
import com.galtaza.activity.homepage.PhotoDataTitle;
import com.galtaza.activity.register.PhotoPicker;
import com.galtaza.service.login.UserProfile;
import com.galtaza.util.CommonUtils;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.event.EventListener;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.widget.LoadingCircleView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ShowPhotoActivity extends BaseActivity implements
		View.OnClickListener, EventListener, ResponseCallback {
	/**
	 * Result codes set by goBack: RESULT_SHOW_PHOTO carries the photo list back, RESULT_CODE_NEWS
	 * carries the feed like state.
	 */
	public static final int RESULT_SHOW_PHOTO = 100;
	public static final int RESULT_CODE_NEWS = 200;
	/**
	 * Intent extra keys; onCreate reads them and goBack writes some of them into the result
	 * Intent.
	 */
	public static final String SHOW_PHOTO_INDEX = "index";
	public static final String SHOW_PHOTO_TYPE = "type";
	public static final String SHOW_PHOTO_DATA_TYPE = "data_type";
	public static final String SHOW_PHOTO_DATA = "data";
	public static final String SHOW_PHOTO_CLASS = "show_class";
	public static final String NEWS_FEEDID = "news_feedid";
	public static final String NEWS_UID = "news_uid";
	public static final String NEWS_ZAN = "news_zan";
	public static final String NEWS_ZAN_COUNT = "news_zan_count";
	private ViewPager photoPager;
	private Button headerBtnLeft;
	private ImageButton headerBtnRight;
	/**
	 * Index of the page on screen. onPageScrolled and the delete paths update it, and the click
	 * handlers use it to pick the photo to act on.
	 */
	private int current_index;
	/**
	 * A value of 2 turns on delete mode in showDeleteOrLike and goBack; any other value turns on
	 * like mode.
	 */
	private int type;
	/**
	 * When this is 1, data holds the list and uriList stays null. Otherwise only uriList is
	 * filled.
	 */
	private int data_type;
	private ArrayList<PhotoDataTitle> data;
	private ArrayList<Uri> uriList;
	private RelativeLayout rlHeader, rlSetAvatar, rlLike;
	private PhotoPagerAdapter adapter;
	private Button btnSetAvatar, btnLike;
	private Button ibtnLikeNews;
	/**
	 * Used only to write the file-store stream of the chosen photo to a temp file before cropping.
	 */
	private final PhotoPicker upload = new PhotoPicker();
	/**
	 * Request code for ClipPhoto; onActivityResult acts only on this code.
	 */
	private final int RESULT_CODE_CUT = 106;
	/**
	 * Caption of the photo picked for the avatar. It is kept until the crop returns so
	 * uploadAvatar can send it with the cropped file.
	 */
	private String pid = "";
	/**
	 * Stays true until the delayed runnable hides the header or the user taps a photo. Once false,
	 * the runnable does nothing.
	 */
	private boolean firstHideHeader = true;
	/**
	 * False while the controls are hidden. Page scrolls then skip showDeleteOrLike, so the
	 * controls stay hidden.
	 */
	private boolean showBtnRl = true;
	/**
	 * Handles returned by httpService. onReponse compares the reply id with each one to route the
	 * reply.
	 */
	private Object deletePhotoId;
	/**
	 * The index is captured when the request is sent, so the reply updates that photo even if the
	 * user has moved to another page.
	 */
	private int deleteIndex;
	private int likeIndex;
	private Object uploadAvatarId;
	private Object getUserAvatarID;
	private Object sendLikePhotoId;
	private Object sendToNewsZanId;
	private String className;
	private String news_feedid;
	private String news_uid;
	private int news_zan;
	private int news_zan_count;
	/**
	 * Codes for mHandler messages. Each of the five request flags and NETWORK_ERROR has its own
	 * value.
	 */
	private static final int NETWORK_ERROR = 5;
	private static final int FLAG_DELETE_PHOTO_ID = 0;
	private static final int FLAG_UPLOAD_AVATAR_ID = 1;
	private static final int FLAG_USER_AVATAR_ID = 2;
	private static final int FLAG_LIKE_PHOTO_ID = 3;
	private static final int FLAG_ZAN_NEWS_ID = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_photo);
		upload.setActivity(this);
		photoPager = (ViewPager) findViewById(R.id.show_photo_viewPager);// 左右滑动的图片
		headerBtnLeft = (Button) findViewById(R.id.header_btn_left);// 返回button
		headerBtnRight = (ImageButton) findViewById(R.id.header_right_imgbtn);// 删除按钮
		btnSetAvatar = (Button) findViewById(R.id.show_photo_btn_set_avatar);// 设置头像按钮
		rlHeader = (RelativeLayout) findViewById(R.id.global_header_box);
		rlSetAvatar = (RelativeLayout) findViewById(R.id.show_photo_view_rl_btn);// 底部设置头像按钮的布局
		rlLike = (RelativeLayout) findViewById(R.id.show_photo_view_rl_like);
		btnLike = (Button) findViewById(R.id.show_photo_btn_like);// 底部的赞
		ibtnLikeNews = (Button) findViewById(R.id.show_photo_ibtn_like_news);
		Drawable back_icn = getResources().getDrawable(R.drawable.icn_back);
		headerBtnLeft.setBackgroundResource(R.drawable.button_right_header_selector);
		headerBtnLeft.setCompoundDrawablesWithIntrinsicBounds(back_icn, null, null, null);
		Intent intent = getIntent();
		// Index of the page to open first; it defaults to 0.
		int index = intent.getIntExtra(SHOW_PHOTO_INDEX, 0);
		current_index = index;
		type = intent.getIntExtra(SHOW_PHOTO_TYPE, 0);
		data_type = intent.getIntExtra(SHOW_PHOTO_DATA_TYPE, 0);
		// Compared with HomeMain's class name to choose the HomeMain-specific behaviour for
		// delete, like and return.
		className = intent.getExtras().getString(SHOW_PHOTO_CLASS);
		// The feed extras are optional. When both NEWS_FEEDID and NEWS_UID are present, the screen
		// likes the feed item instead of single photos.
		if (intent.hasExtra(NEWS_FEEDID)) {
			news_feedid = intent.getExtras().getString(NEWS_FEEDID);
		}
		if (intent.hasExtra(NEWS_UID)) {
			news_uid = intent.getExtras().getString(NEWS_UID);
		}
		if (intent.hasExtra(NEWS_ZAN)) {
			news_zan = intent.getExtras().getInt(NEWS_ZAN);
		}
		if (intent.hasExtra(NEWS_ZAN_COUNT)) {
			news_zan_count = intent.getExtras().getInt(NEWS_ZAN_COUNT);
		}
		mContext = this;
		// inint_view_pager may call finish on bad data, but onCreate keeps running. The guard
		// below then returns before the adapter and listeners are set up.
		inint_view_pager(intent, index);
		ArrayList<?> list = data_type == 1 ? data : uriList;
		if (list == null || current_index >= list.size()) {
			return;
		}
		showDeleteOrLike();
		adapter = new PhotoPagerAdapter();
		photoPager.setAdapter(adapter);
		photoPager.setOnPageChangeListener(new MyPagerChange());
		headerBtnLeft.setOnClickListener(this);
		headerBtnRight.setOnClickListener(this);
		btnSetAvatar.setOnClickListener(this);
		btnLike.setOnClickListener(this);
		ibtnLikeNews.setOnClickListener(this);
		// Opens the pager at the requested photo; the adapter is already attached here.
		photoPager.setCurrentItem(index);
		// Hides the header after 2000 ms, unless the user has tapped a photo before then.
		mHandler.postDelayed(runable, 2000);
	}

	/**
	 * Loads the list that matches data_type. The title is 1-based: index 2 in 5 photos gives the
	 * photo string followed by "3 / 5". A single photo shows only the photo string. The offscreen
	 * limit equals the list size, so every page stays inflated. A null or empty list, or an index
	 * past the end, shows a toast and finishes.
	 */
	private void inint_view_pager(Intent intent, int index) {
		// 判断是点击哪个控件传递过来的数据
		if (data_type == 1) {
			data = intent.getParcelableArrayListExtra(SHOW_PHOTO_DATA);
			if (data != null && data.size() != 0 && current_index < data.size()) {
				if (data.size() > 1) {
					headerBtnLeft.setText(getString(R.string.str_photo) + (index + 1) + " / " + data.size());
				} else {
					headerBtnLeft.setText(R.string.str_photo);
				}
				photoPager.setOffscreenPageLimit(data.size());
			} else {
				CommonUtils.showToast(mContext, getString(R.string.str_data_error));
				finish(true);
			}
		} else {
			uriList = intent.getParcelableArrayListExtra(SHOW_PHOTO_DATA);
			if (uriList != null && uriList.size() != 0 && current_index < uriList.size()) {
				if (uriList.size() > 1) {
					headerBtnLeft.setText(getString(R.string.str_photo) + (index + 1) + " / " + uriList.size());
				} else {
					headerBtnLeft.setText(R.string.str_photo);
				}

				photoPager.setOffscreenPageLimit(uriList.size());
			} else {
				CommonUtils.showToast(mContext, getString(R.string.str_data_error));
				finish(true);
			}
		}
	}

	/**
	 * IllegalArgumentException and ArrayIndexOutOfBoundsException thrown while the event is
	 * dispatched are caught and printed. The event then reports false and the activity does not
	 * crash.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean flag = false;
		try {
			flag = super.dispatchTouchEvent(ev);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * The work is done in onPageScrolled, not onPageSelected, so current_index and the title
	 * change while the user drags. The position it receives is the leftmost visible page.
	 */
	private class MyPagerChange implements OnPageChangeListener {
		private String str_photo;

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			current_index = position;
			str_photo = getString(R.string.str_photo);
			if (data_type == 1) {// 当前页面的标题
				String str = str_photo;
				if (data.size() > 1) {
					str = str_photo + (position + 1) + " / " + data.size();
				}
				headerBtnLeft.setText(str);
			} else {
				String str = str_photo;
				if (uriList.size() > 1) {
					str = str_photo + (position + 1) + " / " + uriList.size();
				}
				headerBtnLeft.setText(str);
			}

			// Controls are redrawn for the new page only while they are showing.
			if (showBtnRl) {
				showDeleteOrLike();
			}

		}

		@Override
		public void onPageSelected(int position) {
		}

	}

	/**
	 * 发送删除图片的命令
	 * 
	 * @param pid
	 */
	private synchronized void sendDeletePhoto(String pid) {
		// The caller passes the photo's thumbPath as the id. The returned handle is stored so
		// onReponse can recognise the reply.
		String url = "mod=photo&func=delete_user_photo&pid=" + pid;
		deletePhotoId = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?", url }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	/** 展示图片 */
	public View handlerPhotos(int position) {
		// Inflates a new page each time the adapter asks. Records load with a progress ring; Uris
		// load through imageLoader with no progress. Tapping the photo toggles the header and
		// clears firstHideHeader, so the pending runnable will not hide it again.
		View showImage = getLayoutInflater().inflate(R.layout.show_photo_view, null);
		PhotoView imageView = (PhotoView) showImage.findViewById(R.id.show_photo_image);
		if (data_type == 1) {
			LoadingCircleView loadingCircleView = (LoadingCircleView) showImage.findViewById(R.id.loading_cirle_view);
			displayImage(position, imageView, loadingCircleView);
		} else {
			imageLoader.displayImage(uriList.get(position).toString(), imageView);
		}
		imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

			@Override
			public void onPhotoTap(View view, float x, float y) {
				firstHideHeader = false;
				hideHeader();
			}
		});
		return showImage;
	}

	/***
	 * 显示图片并设置下载的进度
	 * */
	private void displayImage(int position, final ImageView imageView, final LoadingCircleView loadingCircleView) {
		// The caption field holds the image address here. The size check skips positions past the
		// end of the list.
		if (data_type == 1 && data_type == 1 && data != null && data.size() > position) {
			imageLoader.displayImage(data.get(position).caption, imageView, null, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					loadingCircleView.setProgress(0);
					loadingCircleView.setVisibility(View.VISIBLE);

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					loadingCircleView.setProgress(100);
					loadingCircleView.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			}, new ImageLoadingProgressListener() {
				int newPercent = 0;
				int oldPercent = 0;

				@Override
				public void onProgressUpdate(String imageUri, View view, int current, int total) {
					loadingCircleView.setVisibility(View.VISIBLE);
					// Integer percent: 512 of 2048 bytes gives 25. A message is sent only when the
					// percent rises, so repeated values do not flood the handler.
					newPercent = (current * 100 / total);
					Message msg = new Message();
					msg.what = newPercent;
					// The ring travels in the message, so the handler updates the ring of this
					// page and not of another page.
					msg.obj = loadingCircleView;
					if (newPercent > oldPercent) {
						// 更新下载的进度
						percentHandler.sendMessage(msg);
					}
					oldPercent = newPercent;
				}
			});
		}
	}

	/**
	 * Created on the main thread, so ring updates run there. The ring is hidden once progress
	 * reaches its maximum.
	 */
	Handler percentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LoadingCircleView loadingCircleView = (LoadingCircleView) msg.obj;
			loadingCircleView.setVisibility(View.VISIBLE);
			loadingCircleView.setProgress(msg.what);
			if (msg.what == loadingCircleView.getMax()) {
				loadingCircleView.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * 请求网络后返回的对象
	 * **/
	@Override
	public synchronized void onReponse(Object id, InputStream data) throws IOException {
		// Reads the whole body into a string and cancels the request, then sets the flag for
		// whichever handle matches. The delete and upload handles are compared with equals; the
		// other three are compared by reference. The parsing happens later in mHandler.
		String str = new String(CommonUtils.readBytes(data));
		httpService.cancelRequest(id);
		Message msg = mHandler.obtainMessage();// 更新UI的handler
		msg.obj = str;
		if (id.equals(deletePhotoId)) {// 返回删除图片的结果
			msg.what = FLAG_DELETE_PHOTO_ID;
		} else if (id.equals(uploadAvatarId)) {// 返回上传图片的结果
			msg.what = FLAG_UPLOAD_AVATAR_ID;
		} else if (getUserAvatarID == id) {// 返回获取用户的头像
			msg.what = FLAG_USER_AVATAR_ID;
		} else if (sendLikePhotoId == id) {// 返回赞的结果
			msg.what = FLAG_LIKE_PHOTO_ID;
		} else if (sendToNewsZanId == id) {// 返回赞动态的结果
			msg.what = FLAG_ZAN_NEWS_ID;
		}
		mHandler.sendMessage(msg);
	}

	/**
	 * UI的handler
	 * */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// NETWORK_ERROR sends "" as obj, so toString here has a value for every flag used.
			String str = msg.obj.toString();
			switch (msg.what) {
			case FLAG_DELETE_PHOTO_ID:
				/**
				 * JSON格式{"retcode":"1","retmean":"CMI_AJAX_RET_CODE_SUCC"}
				 **/
				try {
					JSONObject get_data = new JSONObject(str);
					// Success needs retcode 1 and the success retmean.
					if (get_data.getInt("retcode") == 1 && "CMI_AJAX_RET_CODE_SUCC".equals(get_data.optString("retmean"))) {
						CommonUtils.showToast(mContext, getString(R.string.str_delete_successful));// 删除成功
						// The photo the delete was sent for is removed first and the adapter
						// refreshed. Re-setting the pager's own current item then re-anchors
						// current_index on whatever page the pager now shows.
						data.remove(deleteIndex);
						adapter.notifyDataSetChanged();// 刷新图片列表
						int page = photoPager.getCurrentItem();
						photoPager.setCurrentItem(page);
						current_index = page;
						// The set-avatar bar shows only when imagePath is "1" and the page is not
						// the first one. The index check comes first, so index 0 never reads the
						// list.
						if (current_index != 0 && "1".equals(data.get(current_index).imagePath)) {// 显示设为头像
							rlSetAvatar.setVisibility(View.VISIBLE);
						} else {
							rlSetAvatar.setVisibility(View.GONE);
						}
						if (showBtnRl) {
							showDeleteOrLike();
						}
						// When the last photo is deleted, the screen returns at once.
						if (data.size() == 0) {
							goBack();// 如果没有图片了就直接返回
						}
						if (data.size() > 1) {
							headerBtnLeft.setText(getString(R.string.str_photo) + (page + 1) + " / " + data.size());
						} else {
							headerBtnLeft.setText(R.string.str_photo);
						}
					} else {// 删除失败
						CommonUtils.showToast(mContext, getString(R.string.str_delete_failed));
					}
				} catch (JSONException e) {
					CommonUtils.showToast(mContext, getString(R.string.str_delete_failed));
					e.printStackTrace();
				}
				break;
			case FLAG_UPLOAD_AVATAR_ID:

				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					// On success the avatar is fetched again to refresh the stored profile. A
					// retcode of "-5" gets its own photo-too-small toast.
					if (jsonObject.optString("retcode").equals("1") && "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {
						CommonUtils.showToast(mContext, getString(R.string.str_upload_avatar_successful_wait_check));
						getUserAvatar(userManager.getProfile().uid);
					} else if (jsonObject.optString("retcode").equals("-5")) {
						CommonUtils.showToast(mContext, getString(R.string.str_upload_avatar_fialed_photo_small));
					} else {
						CommonUtils.showToast(mContext, getString(R.string.str_upload_avatar_fialed));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case FLAG_USER_AVATAR_ID:
				try {
					str = msg.obj.toString();
					JSONObject result = new JSONObject(str);
					// The avatar under "data" key "0" sets avatarAudit 0 and haveAvatar 1. Key "1"
					// sets avatarAudit 1, and sets haveAvatar 1 only when the 70 URL holds neither
					// the default nor the cartoon path. With neither key, only avatarAudit 1 is
					// set. The broad catch also covers a reply with no data object, where the null
					// lookup would throw.
					int retcode = result.optInt("retcode");
					if (retcode == 1) {
						UserProfile currentUser = userManager.getProfile();
						if (result.optJSONObject("data").has("0")) {// 审核未通过的头像
							JSONObject data_0 = result.optJSONObject("data").optJSONObject("0");
							if (data_0 != null && data_0.length() > 0) {
								currentUser.avatarUrl70 = data_0.optString("70");
								currentUser.avatarUrl150 = data_0.optString("150");
								currentUser.avatarUrl200 = data_0.optString("200");
								currentUser.avatarUrl280 = data_0.optString("280");
								currentUser.avatarAudit = 0;
								currentUser.haveAvatar = 1;// 已经拥有头像只是审核未通过
								userManager.updateProfile(currentUser);
							}
						} else if (result.optJSONObject("data").has("1")) {// 审核通过的头像
							JSONObject data_1 = result.optJSONObject("data").optJSONObject("1");
							if (data_1 != null && data_1.length() > 0) {
								currentUser.avatarUrl70 = data_1.optString("70");
								currentUser.avatarUrl150 = data_1.optString("150");
								currentUser.avatarUrl200 = data_1.optString("200");
								currentUser.avatarUrl280 = data_1.optString("280");
								currentUser.avatarAudit = 1;
								if (userManager.getProfile().avatarUrl70 != null
										&& userManager.getProfile().avatarUrl70.indexOf("common/default_") == -1
										&& userManager.getProfile().avatarUrl70.indexOf("common/cartoon_") == -1) {
									userManager.getProfile().haveAvatar = 1;
								}
								userManager.updateProfile(currentUser);
							}
						} else {
							currentUser.avatarAudit = 1;
							userManager.updateProfile(currentUser);
						}
						// 上传头像成功,刷新主页面头像
						Intent updateAvatar = new Intent();
						// This broadcast lets other screens reload the avatar.
						updateAvatar.setAction("com.galtaza.center.updateAvatar");
						mContext.sendBroadcast(updateAvatar);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case FLAG_LIKE_PHOTO_ID:// 赞一张图片
			/**
			 * JSON格式{"retcode":"1","retmean":"CMI_AJAX_RET_CODE_SUCC"}
			 * **/
			{
				str = msg.obj.toString();
				try {
					JSONObject object_data = new JSONObject(str);
					String retcode = object_data.optString("retcode");
					if (retcode.equals("1")
							&& "CMI_AJAX_RET_CODE_SUCC".equals(object_data
									.optString("retmean"))) {
						// width serves as the like count and height as the liked flag of the
						// photo. The button is redrawn only if the user is still on that page.
						// Otherwise showDeleteOrLike reads the new values when the user pages
						// back.
						data.get(likeIndex).width += 1;
						data.get(likeIndex).height = 1;
						int zan_count = data.get(likeIndex).width;
						int isLike = data.get(likeIndex).height;
						if (likeIndex == current_index) {
							changeLikeBtn(zan_count, isLike, btnLike);
						}
					} else if (getString(R.string.str_had_zan_1).equals(object_data.optString("retmean"))) {
						CommonUtils.showToast(mContext, getString(R.string.str_had_zan));
					} else {
						CommonUtils.showToast(mContext, object_data.optString("retmean"));
					}

				} catch (JSONException e) {
					str = getString(R.string.network_error_str);
					CommonUtils.showToast(mContext, str);
					e.printStackTrace();
				}
				// The loading dialog opened by sendLikePhoto is closed on every outcome, parse
				// failure included.
				dismissMyDialog(6);// 隐藏loading dialog
			}
				break;
			case FLAG_ZAN_NEWS_ID: {
				try {
					JSONObject result = new JSONObject(msg.obj.toString());
					int retcode = result.optInt("retcode");
					if (retcode == 1) {
						// The feed like state is kept in fields so goBack can return it to the
						// caller.
						news_zan = 1;
						news_zan_count += 1;
						changeLikeBtn(news_zan_count, news_zan, ibtnLikeNews);
					} else {
						CommonUtils.showToast(mContext, result.optString("retmean"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dismissMyDialog(6);// 隐藏loading dialog
			}
				break;
			// Posted by onEvent when a connection error occurs.
			case NETWORK_ERROR:
				dismissMyDialog(-1);
				str = getString(R.string.network_error_str);
				CommonUtils.showToast(mContext, str);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 首次进入界面隐藏顶部header
	 * **/
	private final Runnable runable = new Runnable() {
		@Override
		public void run() {
			// Hides the bars only if the user has not already toggled them. It also clears
			// showBtnRl, so later page scrolls do not bring the bars back.
			if (firstHideHeader) {
				if (rlHeader.getVisibility() == View.VISIBLE) {
					rlHeader.setVisibility(View.INVISIBLE);
					rlLike.setVisibility(View.INVISIBLE);
					rlSetAvatar.setVisibility(View.INVISIBLE);
					firstHideHeader = false;
					showBtnRl = false;
				}
			}
		}
	};

	/**
	 * Delete mode (type 2) shows the delete icon. From HomeMain, delete shows only for a photo
	 * with a non-empty thumbPath, and set-avatar shows when imagePath is "1". Other callers always
	 * get delete. Like mode hides delete. It shows the photo like button for a HomeMain photo with
	 * an id and no feed extras, and the feed like button when both feed extras are set; otherwise
	 * the like bar is hidden.
	 */
	private void showDeleteOrLike() {
		if (type == 2) {// 可以删除图片
			headerBtnRight.setImageResource(R.drawable.icn_deletephoto);
			if (className != null && className.equals(new HomeMain().getClass().getName())) {
				if (data.size() > current_index && !CommonUtils.isEmpty(data.get(current_index).thumbPath)) {
					headerBtnRight.setVisibility(View.VISIBLE);
					if ("1".equals(data.get(current_index).imagePath)) {// 可以设为头像
						rlSetAvatar.setVisibility(View.VISIBLE);
					} else {
						rlSetAvatar.setVisibility(View.GONE);
					}
				} else {
					headerBtnRight.setVisibility(View.GONE);
					rlSetAvatar.setVisibility(View.GONE);
				}
			} else {
				headerBtnRight.setVisibility(View.VISIBLE);
			}
		} else {// 可以赞图片
			headerBtnRight.setVisibility(View.GONE);
			if (className != null && className.equals(new HomeMain().getClass().getName())
					&& !CommonUtils.isEmpty(data.get(current_index).thumbPath) && news_feedid == null && news_uid == null) {
				rlLike.setVisibility(View.VISIBLE);
				btnLike.setVisibility(View.VISIBLE);
				ibtnLikeNews.setVisibility(View.GONE);
				int zan_count = data.get(current_index).width;
				int isLike = data.get(current_index).height;
				changeLikeBtn(zan_count, isLike, btnLike);
			} else if (news_feedid != null && news_uid != null) {
				rlLike.setVisibility(View.VISIBLE);
				ibtnLikeNews.setVisibility(View.VISIBLE);
				btnLike.setVisibility(View.GONE);
				changeLikeBtn(news_zan_count, news_zan, ibtnLikeNews);
			} else {
				rlLike.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 给动态中的图片点赞
	 * */
	private synchronized void sendToNewsZan(String uid, String feedid) {
		// The dialog is closed in the FLAG_ZAN_NEWS_ID or NETWORK_ERROR branch of mHandler.
		showDialog(6);// 网络请求的dialog
		String url = "mod=snsfeed&func=like&source=app" + "&oid=" + uid + "&feedid=" + feedid;
		sendToNewsZanId = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?", url }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	/**
	 * getCount reads the live list, so a removal shows after notifyDataSetChanged. Because
	 * getItemPosition returns POSITION_NONE, every page is destroyed and rebuilt on a change.
	 * Pages are built by position, so each must be rebuilt after an item is removed.
	 */
	private class PhotoPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return data_type == 1 ? data.size() : uriList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			View view = (View) object;
			((ViewPager) container).removeView(view);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View view = handlerPhotos(position);
			((ViewPager) container).addView(view);
			return view;
		}
	}

	/** 设置图片裁剪 **/
	public void startPhotoZoomForAvatar(String internal_image) {
		// Opens ClipPhoto for a square crop of 280 to 1024 pixels per side. The result returns to
		// onActivityResult under RESULT_CODE_CUT.
		Intent intent;
		intent = new Intent(this, ClipPhoto.class);
		intent.putExtra("path", internal_image);
		intent.putExtra("minWidth", 280);
		intent.putExtra("minHeight", 280);
		intent.putExtra("maxWidth", 1024);
		intent.putExtra("maxHeight", 1024);
		intent.putExtra("isSquare", true);
		intent.putExtra("isAvatar", true);
		startActivityForResult(intent, RESULT_CODE_CUT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties both lists when the screen is destroyed.
		if (data != null) {
			data.clear();
		}
		if (uriList != null) {
			uriList.clear();
		}
	}

	/**
	 * Toggles the header. Showing it calls showDeleteOrLike again, because the right bottom bar
	 * depends on the current photo.
	 */
	private void hideHeader() {
		if (rlHeader.getVisibility() == View.VISIBLE) {
			rlHeader.setVisibility(View.INVISIBLE);
			rlLike.setVisibility(View.INVISIBLE);
			rlSetAvatar.setVisibility(View.INVISIBLE);
			showBtnRl = false;
		} else {
			showBtnRl = true;
			rlHeader.setVisibility(View.VISIBLE);
			showDeleteOrLike();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The caption is the file-store key of the image. The temp file has a fixed name, so each
		// use overwrites it. If the file cannot be written, nothing more happens.
		case R.id.show_photo_btn_set_avatar:// 把图片保存为临时文件，再进行裁剪
			pid = data.get(current_index).caption;
			InputStream is = ServiceLocator.getInstance(getApplicationContext()).getFileStore().openStream(pid);
			upload.setSaveName("clip_photo_temp");
			File fileTemp = upload.saveStreamToFile(is);
			if (fileTemp != null) {
				startPhotoZoomForAvatar(fileTemp.getAbsolutePath());
			}
			break;
		case R.id.show_photo_btn_like:// 赞一张图片
			CommonUtils.playClickAnimation(btnLike);// 按钮点击动画
			// The index is captured before sending, for the reply handler.
			likeIndex = current_index;
			sendLikePhoto();
			break;
		case R.id.show_photo_ibtn_like_news:// 赞一张动态
			// Needs both feed ids. Liking the user's own feed item (same uid) only shows a toast.
			if (!CommonUtils.isEmpty(news_feedid) && !CommonUtils.isEmpty(news_uid)) {
				CommonUtils.playClickAnimation(ibtnLikeNews);
				if (!news_uid.equals(userManager.getProfile().uid)) {// 不能赞自己
					sendToNewsZan(news_uid, news_feedid);
				} else {
					CommonUtils.showToast(mContext, getString(R.string.str_can_not_zan_youself));
				}
			}

			break;
		case R.id.header_btn_left:
			goBack();
			break;
		case R.id.header_right_imgbtn:
			// In the dialog handler, what 1 means the user confirmed. From HomeMain the delete
			// goes to the server, and the list changes only when the reply arrives. Otherwise the
			// Uri is removed from the list at once, and goBack returns the remaining list.
			CommonUtils.showConfirmDialog(mContext, getString(R.string.str_sure_delete_photo), 2, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:// 确认删除
						if (className != null && className.equals(new HomeMain().getClass().getName())) {
							deleteIndex = current_index;
							sendDeletePhoto(data.get(current_index).thumbPath);
						} else {
							uriList.remove(current_index);
							adapter.notifyDataSetChanged();
							int page = photoPager.getCurrentItem();
							photoPager.setCurrentItem(page);
							current_index = page;

							if (uriList.size() == 0) {
								goBack();
							}
							if (uriList.size() > 1) {
								headerBtnLeft.setText(getString(R.string.str_photo) + (page + 1) + " / " + uriList.size());
							} else {
								headerBtnLeft.setText(R.string.str_photo);
							}
						}
						break;
					}
				}
			});
			break;
		}
	}

	/**
	 * 裁剪后调用此命令上传头像
	 * 
	 * @param pathName
	 *            裁剪后的图片路径
	 * @param pid
	 *            原图路径
	 */
	public synchronized void uploadAvatar(String pathName, String pid) {
		// Sends the cropped file as form field "upload" together with the original photo's pid. A
		// null or empty path is skipped without a message.
		try {
			if (pathName != null && !pathName.equals("")) {
				InputStream inputStream = new FileInputStream(pathName);
				String formName = "upload";
				uploadAvatarId = httpService.sendUploadRequest(this, new String[] { "cmiajax/?", "mod=photo&func=upload_user_avatar&pid=" + pid }, formName, inputStream,
						"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			}
		} catch (FileNotFoundException e) {
			CommonUtils.showToast(this, getString(R.string.str_upload_avatar_fialed));
			e.printStackTrace();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 500 shows the photo-too-small toast. Cancelled results are ignored, and
		// super is not called for them. Only a RESULT_OK crop with data uploads, using the pid
		// saved when set-avatar was clicked.
		AgentApplication.foreground = true;
		if (resultCode == 500) {
			CommonUtils.showToast(this, getString(R.string.str_photo_small_error));
		} else if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case RESULT_CODE_CUT:
				if (resultCode == 500) {
					CommonUtils.showToast(mContext, getString(R.string.str_photo_small_error));
					return;
				} else if (resultCode == RESULT_OK) {
					if (data != null) {
						String path = data.getStringExtra("path");
						uploadAvatar(path, pid);
					}
				}
				break;

			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 获取用户的头像
	 * **/
	public synchronized void getUserAvatar(String uid) {
		// Any exception is swallowed, and getUserAvatarID keeps its old value.
		String url = "mod=photo&func=get_user_avatar&uid=" + uid;
		try {
			getUserAvatarID = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?", url }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} catch (Exception e) {
		}
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {
	}

	@Override
	public void onEvent(Object source, String event) {
		super.onEvent(source, event);
		// obj is set to "" because mHandler calls toString on it.
		if ("com.galtaza.http.ConnectionError".equals(event)) {
			Message msg = new Message();
			msg.what = NETWORK_ERROR;
			msg.obj = "";
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 返回键
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// goBack finishes the screen with a result; the key is then still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goBack() {
		// Result by mode. Delete mode from HomeMain returns RESULT_OK with no data, since deletes
		// already went to the server. Delete mode from elsewhere returns the remaining Uris. Feed
		// mode returns the feed id and like state under RESULT_CODE_NEWS. Otherwise the records
		// are returned with their updated like counts.
		if (type == 2) {
			if (className != null && className.equals(new HomeMain().getClass().getName())) {
				setResult(RESULT_OK);
				finish(true);
			} else {
				if (uriList.size() >= 0) {
					Intent intent = new Intent();
					intent.putParcelableArrayListExtra(SHOW_PHOTO_DATA, uriList);
					setResult(RESULT_SHOW_PHOTO, intent);
				}
				finish(true);
			}
		} else {
			if (news_feedid != null || news_uid != null) {
				Intent intent = new Intent();
				intent.putExtra(NEWS_FEEDID, news_feedid);
				intent.putExtra(NEWS_ZAN, news_zan);
				intent.putExtra(NEWS_ZAN_COUNT, news_zan_count);
				setResult(RESULT_CODE_NEWS, intent);
			} else {
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra(SHOW_PHOTO_DATA, data);
				setResult(RESULT_SHOW_PHOTO, intent);
			}
			finish(true);
		}
	}

	private void changeLikeBtn(int zan_count, int isLike, Button btn) {
		// Counts above 99 show the str_99 text: 150 becomes str_99, 42 shows "42". A liked item
		// gets the selected icon and the button is disabled, so it cannot be liked again.
		if (zan_count > 99) {
			btn.setText(R.string.str_99);
		} else {
			btn.setText(zan_count + "");
		}
		if (isLike == 1) {
			Drawable like_selected = getResources().getDrawable(R.drawable.icn_photo_like_selceted);
			btn.setCompoundDrawablesWithIntrinsicBounds(like_selected, null, null, null);
			btn.setEnabled(false);
			btn.setTextColor(getResources().getColor(R.color.global_font_zan_color));
		} else {
			btn.setEnabled(true);
			Drawable like = getResources().getDrawable(R.drawable.icn_photo_like);
			btn.setCompoundDrawablesWithIntrinsicBounds(like, null, null, null);
			btn.setTextColor(getResources().getColor(R.color.white));
		}
		btn.setCompoundDrawablePadding(15);
	}

	/** 赞的接口 */
	private synchronized void sendLikePhoto() {
		// oid comes from the current photo's description and photoid from its thumbPath. The
		// dialog is closed in the FLAG_LIKE_PHOTO_ID or NETWORK_ERROR branch.
		showDialog(6);// 网络请求的dialog
		String url = "mod=snsfeed&func=like_user_photo";
		url += "&oid=" + data.get(current_index).description;
		url += "&photoid=" + data.get(current_index).thumbPath;
		sendLikePhotoId = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?", url }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}
}
