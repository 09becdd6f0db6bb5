/*
 * Shows one user's photos full screen in a ViewPager, with a like button for the photo in view,
 * and passes like state back to the caller. onCreate reads the user id and optional avatar data
 * from the intent and sends a photo-list request. onReponse routes each HTTP response by request
 * id to dataHandler, which runs on the main thread, fills and sorts photoList and refreshes the
 * pager. Page scrolls keep currentIndex in step, and requestLike and the like-result branch both
 * use it to pick the photo. Leaving by the back key or the header button puts one entry's like
 * state into the result intent.
 */
package com.galtaza.activity.recommend;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.homepage.HomeMain;
import com.galtaza.util.CommonUtils;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.widget.LoadingCircleView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ShowPhotos extends BaseActivity implements View.OnClickListener,
	ResponseCallback {
    /**
     * Intent extra keys a caller uses to pass the avatar URL, nickname and user id.
     */
    public static final String EXTRA_AVATAR = "show_photos_avatar";
    public static final String EXTRA_NICK = "show_photos_nick";
    public static final String EXTRA_UID = "show_photos_uid";
    /**
     * Values for Message.what that dataHandler switches on.
     */
    private static final int MSG_NETWORK_ERROR = 1;
    private static final int MSG_PHOTOS_LOADED = 0;
    private static final int MSG_ZAN_RESULT = 2;

    private ViewPager photoPager;
    private PhotoPagerAdapter adapter;
    private Button headerButton;
    private RelativeLayout headerBox;
    /**
     * Ids returned by httpService. onReponse compares them by identity to tell a photo-list
     * response from a like response.
     */
    private Object photosRequestId;
    private Object zanRequestId;
    private RelativeLayout focusLayout;

    private Button profileButton;
    private Button zanButton;

    /**
     * Set by onPageScrolled and reset to 0 in onCreate. It indexes photoList.
     */
    private int currentIndex;// 当前显示第几张图
    /**
     * Set to false by the hide task and by a photo tap. Once false, the delayed hide task does
     * nothing.
     */
    private boolean controlsVisible = true;

    private String userId = "";
    private String nickname = "";
    private final ArrayList<PhotoData> photoList = new ArrayList<PhotoData>();
    private String avatarUrl = "";
    /**
     * Like state and pid of the avatar photo, taken from intent extras. They are used only when
     * both avatarUrl and initialPid are non-empty.
     */
    private int initialLike = 0;
    private int initialLikeCount = 0;
    private String initialPid = "";
    
    private boolean fromWebView = false;//是否是从webview跳转过来的

    /**
     * Posted 2000 ms after the photo list loads. It hides the header and the button bar only if a
     * tap has not already taken over visibility.
     */
    private final Runnable hideControlsTask = new Runnable() {

	public void run() {
	    if (controlsVisible && headerBox.getVisibility() == View.VISIBLE) {
		headerBox.setVisibility(View.INVISIBLE);
		focusLayout.setVisibility(View.INVISIBLE);
		controlsVisible = false;
	    }
	}
    };

    /**
     * Each message carries a percentage in what and the LoadingCircleView in obj. The view is
     * hidden once the percentage reaches getMax().
     */
    Handler progressHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    final LoadingCircleView loadingCircleView = (LoadingCircleView) msg.obj;
	    loadingCircleView.setVisibility(View.VISIBLE);
	    loadingCircleView.setProgress(msg.what);
	    if (msg.what == loadingCircleView.getMax()) {
		loadingCircleView.setVisibility(View.GONE);
	    }
	}
    };

    private final Handler dataHandler = new Handler() {
	public void handleMessage(final Message msg) {
	    switch (msg.what) {
	    case MSG_PHOTOS_LOADED:
		try {
		    final JSONObject jsonObject = new JSONObject(msg.obj
			    .toString());
		    // A response counts as success only when retcode is "1" and retmean is
		    // "CMI_AJAX_RET_CODE_SUCC". Otherwise no photos are added.
		    if (jsonObject.optString("retcode").equals("1")) {
			if ("CMI_AJAX_RET_CODE_SUCC".equals(jsonObject
				.optString("retmean"))) {
			    final JSONObject data = (JSONObject) jsonObject
				    .getJSONObject("data");
			    if (data != null) {
				final JSONObject photoJsonObject = data
					.optJSONObject("photo");
				if (photoJsonObject != null) {
				    // Each key of the "photo" object is used as the pid. The URL comes from the
				    // value's "550" field, and islike and likecount default to 0 when missing.
				    final Iterator<String> it = photoJsonObject
					    .keys();
				    while (it.hasNext()) {
					final PhotoData photoData = new PhotoData();
					final String key = it.next();
					final JSONObject value = photoJsonObject
						.optJSONObject(key);
					final String photo_url = value
						.optString("550");
					final int islike = value
						.optInt("islike");
					final int likecount = value
						.optInt("likecount");

					photoData.photoUrl = photo_url;
					photoData.isLike = islike;
					photoData.likeCount = likecount;
					photoData.pid = key;

					photoList.add(photoData);

				    }
				    // Sorted newest-first by numeric pid. For example, pids "12", "30" and "25"
				    // end up in the order 30, 25, 12.
				    Collections.sort(photoList,
					    new PhotoComparator());
				}

			    }
			}

		    }
		} catch (final JSONException e) {
		    e.printStackTrace();
		}
		
		// The avatar entry is appended after the sort, so it is always the last element. The back
		// key and header button read that last element.
		if(!CommonUtils.isEmpty(avatarUrl) && !CommonUtils.isEmpty(initialPid)){
			final PhotoData pd = new PhotoData();
			pd.photoUrl = avatarUrl;
			pd.isLike = initialLike;
			pd.likeCount = initialLikeCount;
			pd.pid = initialPid;
			photoList.add(pd);
		}

		if (photoList.size() > 0) {
		    // Pages come back because getItemPosition returns POSITION_NONE, so
		    // notifyDataSetChanged rebuilds every page from photoList.
		    photoPager.removeAllViews();
		    adapter.notifyDataSetChanged();
		    photoPager.setCurrentItem(0);
		    headerButton.setText(getString(R.string.str_photo) + " 1"
			    + " / " + photoList.size());
		    // An offscreen limit equal to the list size keeps every photo page alive once it is
		    // created. Swiping back does not reload images.
		    photoPager.setOffscreenPageLimit(photoList.size());
		    updateZanButton(photoList.get(currentIndex).likeCount,photoList.get(currentIndex).isLike, zanButton);
		}

		dataHandler.postDelayed(hideControlsTask, 2000);
		dismissMyDialog(6);
		break;
	    case MSG_NETWORK_ERROR:
		dismissMyDialog(6);
		final String error = getString(R.string.network_error_str);
		CommonUtils.showToast(mContext, error);
		break;
	    case MSG_ZAN_RESULT:
		try {
		    final JSONObject object_data = new JSONObject(msg.obj
			    .toString());
		    if (object_data.optString("retcode").equals("1")
			    && "CMI_AJAX_RET_CODE_SUCC".equals(object_data
				.optString("retmean"))) {
			// 请求成功，则爱数加1
			photoList.get(currentIndex).likeCount++;
			photoList.get(currentIndex).isLike = 1;
			
			final int zan_count = photoList.get(currentIndex).likeCount;
			final int isLike = photoList.get(currentIndex).isLike;
			
			//通知用户爱数又+1了
			updateZanButton(zan_count, isLike, zanButton);
			
		    } else if(getString(R.string.str_had_zan_1).equals(object_data.optString("retmean"))){
			CommonUtils.showToast(mContext, getString(R.string.str_had_zan));
		    } else {
			CommonUtils.showToast(mContext, object_data
				.optString("retmean"));
		    }
		} catch (final JSONException e) {
		    // A like response that is not valid JSON is reported as a network error.
		    CommonUtils.showToast(mContext,
			    getString(R.string.network_error_str));
		    e.printStackTrace();
		}
		dismissMyDialog(-1);
		break;
	    }
	}
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_show_photo);

	photoPager = (ViewPager) findViewById(R.id.show_photo_viewPager);
	headerButton = (Button) findViewById(R.id.header_btn_left);
	headerBox = (RelativeLayout) findViewById(R.id.global_header_box);
	focusLayout = (RelativeLayout) findViewById(R.id.show_photo_view_rl_btn_focus);
	zanButton = (Button) findViewById(R.id.show_photo_view_btn_right);
	profileButton = (Button) findViewById(R.id.show_photo_view_btn_left);

	focusLayout.setVisibility(View.VISIBLE);

	final Drawable back_icn = getResources().getDrawable(
		R.drawable.icn_back);
	headerButton.setBackgroundResource(R.drawable.button_right_header_selector);
	headerButton.setCompoundDrawablesWithIntrinsicBounds(back_icn, null,
		null, null);

	mContext = this;
	final Intent intent = getIntent();
	currentIndex = 0;

	nickname = intent.getExtras().getString(EXTRA_NICK);
	userId = intent.getExtras().getString(EXTRA_UID);
	if (intent.hasExtra(EXTRA_AVATAR)) {
	    avatarUrl = intent.getExtras().getString(EXTRA_AVATAR);
	}
	if (intent.hasExtra("show_photo_avatar_like")) {
	    initialLike  = intent.getIntExtra("show_photo_avatar_like",0);
	}
	if (intent.hasExtra("show_photo_avatar_like_count")) {
	    initialLikeCount  = intent.getIntExtra("show_photo_avatar_like_count",0);
	}
	if (intent.hasExtra("show_photo_avatar_pid")) {
	    initialPid  = intent.getStringExtra("show_photo_avatar_pid");
	}
	// With an empty uid no request is sent, so the pager stays empty and no load message ever
	// arrives.
	if (!userId.equals("")) {
	    requestPhotos(userId);
	}
	
	//判断是否是从webview那里跳转过来的
	if(intent.hasExtra("webview")){
		fromWebView = intent.getExtras().getBoolean("webview");
	}else{
		fromWebView = false;
	}

	headerButton.setOnClickListener(this);
	zanButton.setOnClickListener(this);
	profileButton.setOnClickListener(this);

	// dataHandler was created on the main thread. The load message cannot be handled until
	// onCreate returns, so the adapter already exists when it is.
	adapter = new PhotoPagerAdapter();
	photoPager.setAdapter(adapter);
	photoPager.setOnPageChangeListener(new PageChangeListener());

    }

    /**
     * Flips the header and the button bar together, based only on the header's current visibility.
     */
    private void toggleControls() {
	if (headerBox.getVisibility() == View.VISIBLE) {
	    headerBox.setVisibility(View.INVISIBLE);
	    focusLayout.setVisibility(View.INVISIBLE);
	} else {
	    headerBox.setVisibility(View.VISIBLE);
	    focusLayout.setVisibility(View.VISIBLE);
	}
    }

    /**
     * Exceptions of these two types thrown while dispatching are printed and swallowed, and the
     * event is then reported as not handled (false).
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
	boolean handled = false;
	try {
	    handled = super.dispatchTouchEvent(ev);
	} catch (final IllegalArgumentException e) {
	    e.printStackTrace();
	} catch (final ArrayIndexOutOfBoundsException e) {
	    e.printStackTrace();
	}
	return handled;
    }

    private void loadImage(final int index, final ImageView imageView,
	    final LoadingCircleView loadingCircleView) {
	// Guards against an index past the end of the list, in which case nothing is loaded.
	if (photoList != null && photoList.size() > index) {
	    imageLoader.displayImage(photoList.get(index).photoUrl, imageView, null,
		    new ImageLoadingListener() {

			public void onLoadingCancelled(final String arg0,
				final View arg1) {

			}

			public void onLoadingComplete(final String arg0,
				final View arg1, final Bitmap arg2) {
			    // Completion forces the ring to 100 and hides it, even if the last progress update
			    // arrived below the maximum.
			    loadingCircleView.setProgress(100);
			    loadingCircleView.setVisibility(View.GONE);
			}

			public void onLoadingFailed(final String arg0,
				final View arg1, final FailReason arg2) {
			}

			public void onLoadingStarted(final String arg0,
				final View arg1) {
			    loadingCircleView.setProgress(0);
			    loadingCircleView.setVisibility(View.VISIBLE);
			}

		    }, new ImageLoadingProgressListener() {
			// Kept per listener, so each page tracks its own progress.
			private int progress = 0;
			private int lastProgress = 0;

			public void onProgressUpdate(final String imageUri,
				final View view, final int current, final int total) {
			    loadingCircleView.setVisibility(View.VISIBLE);
			    // Integer percentage. For example, 512 of 2048 bytes gives 25. A message is sent
			    // only when the value rises, so repeated or equal updates do not reach
			    // progressHandler.
			    progress = current * 100 / total;
			    final Message msg = new Message();
			    msg.what = progress;
			    msg.obj = loadingCircleView;
			    if (progress > lastProgress) {
				progressHandler.sendMessage(msg);
			    }
			    lastProgress = progress;
			}

		    });
	}
    }

    public View createPhotoView(final PhotoData photoData, final int index) {
	final View showImage = getLayoutInflater().inflate(
		R.layout.show_photo_view, null);
	final PhotoView imageView = (PhotoView) showImage
		.findViewById(R.id.show_photo_image);
	final LoadingCircleView loadingCircleView = (LoadingCircleView) showImage
		.findViewById(R.id.loading_cirle_view);
	loadImage(index, imageView, loadingCircleView);

	imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

	    public void onPhotoTap(final View arg0, final float arg1,
		    final float arg2) {
		// Clearing the flag first stops any pending hide task from hiding the controls again after
		// this toggle.
		controlsVisible = false;
		toggleControls();
	    }
	});
	return showImage;
    }

    public void onClick(final View v) {
	switch (v.getId()) {
	// The like button runs its click animation and sends a like request for the photo at
	// currentIndex.
	case R.id.show_photo_view_btn_right:
	    CommonUtils.playClickAnimation(zanButton);
	    requestLike();
	    break;
	case R.id.show_photo_view_btn_left:
	    // Opens HomeMain for the same uid and nickname.
	    final Intent profileIntent = new Intent(mContext, HomeMain.class);
	    profileIntent.putExtra("uid", userId);
	    profileIntent.putExtra("nickname", nickname);
	    startActivity(profileIntent);
	    setActivityInAnimation();
	    break;
	case R.id.header_btn_left:
	    // Outside the webview flow, the last entry's like state is returned; that entry is the
	    // avatar when one was appended. From a webview, the first entry's state and pid are
	    // returned. With an empty list, no result is set.
	    if(photoList.size() > 0 && !fromWebView){
		final Intent intent = new Intent();
		intent.putExtra("show_photo_like", photoList.get(photoList.size() - 1).isLike);
		intent.putExtra("show_photo_like_count", photoList.get(photoList.size() - 1).likeCount);
		setResult(RESULT_OK, intent);
	    }else if(fromWebView && photoList.size() > 0){//webview里跳转过来的
		final Intent intent = new Intent();
		intent.putExtra("show_photo_like", photoList.get(0).isLike);
		intent.putExtra("show_photo_like_count", photoList.get(0).likeCount);
		intent.putExtra("show_photo_pid", photoList.get(0).pid);
		setResult(RESULT_OK, intent);
	    }
	    finish(true);
	} // end switch
    }

    /**
     * Does nothing when currentIndex is outside photoList. The loading dialog opened here is
     * dismissed in the MSG_ZAN_RESULT branch.
     */
    private synchronized void requestLike() {
	if (currentIndex < photoList.size()) {
	    showDialog(6);
	    // Query for liking photo pid, owned by userId.
	    final String s1 = "mod=snsfeed&func=like_user_photo&oid=" + userId;
	    final String s2 = "&photoid=" + photoList.get(currentIndex).pid;
	    zanRequestId = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?",
		    s1 + s2 },
		    null, "REQUEST_TYPE_DATA",
		    "SERVER_TYPE_NORMAL");
	}
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
	public void onPageSelected(final int arg0) {

	}

	public void onPageScrolled(final int arg0, final float arg1,
		final int arg2) {

	    // onPageScrolled runs many times during a drag, with arg0 the leftmost visible page. The
	    // counter and the like button therefore follow that page.
	    headerButton.setText(getString(R.string.str_photo) + (arg0 + 1)
		    + " / " + photoList.size());
	    currentIndex = arg0;
	    if (photoList.size() > currentIndex) {
		updateZanButton(photoList.get(currentIndex).likeCount,photoList.get(currentIndex).isLike, zanButton);
	    }
	}

	public void onPageScrollStateChanged(final int arg0) {

	}
    }

    /**
     * Runs on the HTTP callback thread, so parsing and UI work are handed to dataHandler.
     */
    public synchronized void onReponse(final Object id, final InputStream data)
	    throws IOException {
	// Reads the whole body into a string before cancelling the request id.
	final String str = new String(CommonUtils.readBytes(data));
	httpService.cancelRequest(id);
	final Message msg = dataHandler.obtainMessage();
	msg.obj = str;
	// A response id that matches neither field keeps what at 0 from obtainMessage. It is then
	// handled as MSG_PHOTOS_LOADED.
	if (photosRequestId == id) {
	    msg.what = MSG_PHOTOS_LOADED;
	} else if (zanRequestId == id) {
	    msg.what = MSG_ZAN_RESULT;
	}
	dataHandler.sendMessage(msg);

    }

    public void onFileDownloaded(final Object id, final InputStream data)
	    throws IOException {

    }

    /**
     * Sends mod=photo&func=get_user_photo&uid=<uid>&is_self=0 and remembers the id for routing in
     * onReponse.
     */
    private synchronized void requestPhotos(final String uid) {
	showDialog(6);
	final String is_self_three = uid + "&is_self=0";

	photosRequestId = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?",
		"mod=photo&func=get_user_photo&uid=" + is_self_three }, null,
		"REQUEST_TYPE_DATA",
		"SERVER_TYPE_NORMAL");
    }

    /**
     * Pages are built straight from photoList. Each page view is its own key object, which is why
     * isViewFromObject compares by identity.
     */
    private class PhotoPagerAdapter extends PagerAdapter {

	public int getCount() {
	    return photoList.size();
	}

	public boolean isViewFromObject(final View arg0, final Object arg1) {
	    return arg0 == arg1;
	}

	public int getItemPosition(final Object object) {
	    // Marks every page as changed, so the pager drops and recreates all pages on each
	    // notifyDataSetChanged.
	    return POSITION_NONE;
	}

	public void destroyItem(final View arg0, final int arg1,
		final Object arg2) {
	    final View view = (View) arg2;
	    ((ViewPager) arg0).removeView(view);
	}

	public Object instantiateItem(final View arg0, final int arg1) {
	    final View view = createPhotoView(photoList.get(arg1), arg1);
	    ((ViewPager) arg0).addView(view);
	    return view;
	}
    }

    /**
     * One pager entry. pid is the JSON key, or the avatar pid from the intent, and it is sent in
     * like requests.
     */
    private class PhotoData {
	public String photoUrl;
	/**
	 * In the existing comment, 0 means not liked and 1 means liked.
	 */
	public int isLike;// 返回 0 表示未赞；1 表示已点赞
	public int likeCount;
	public String pid;
    }

    @Override
    public void onEvent(final Object source, final String event) {
	// Connection errors become MSG_NETWORK_ERROR, which closes the dialog and shows a toast. The
	// event is still passed to the superclass.
	if ("com.galtaza.http.ConnectionError".equals(event)) {
	    final Message msg = new Message();
	    msg.what = MSG_NETWORK_ERROR;
	    msg.obj = "";
	    dataHandler.sendMessage(msg);
	}
	super.onEvent(source, event);
    }

    // 更新赞按钮
    private void updateZanButton(final int zan_count, final int isLike, final Button btn) {
	// Counts above 99 show the str_99 string. For example, 120 shows str_99 and 45 shows "45".
	if (zan_count > 99) {
	    btn.setText(R.string.str_99);
	} else {
	    btn.setText(new StringBuilder(String.valueOf(zan_count)).toString());
	}
	
	// A liked photo shows the selected icon and disables the button, which blocks a second like
	// request from this screen.
	if (isLike == 1) {
	    final Drawable like_selected = getResources().getDrawable(R.drawable.icn_photo_like_selceted);
	    btn.setCompoundDrawablesWithIntrinsicBounds(like_selected, null, null, null);
	    btn.setEnabled(false);
	    btn.setTextColor(getResources().getColor(R.color.global_font_zan_color));
	} else {
	    btn.setEnabled(true);
	    final Drawable like = getResources().getDrawable(R.drawable.icn_photo_like);
	    btn.setCompoundDrawablesWithIntrinsicBounds(like, null, null, null);
	    btn.setTextColor(getResources().getColor(R.color.white));
	}
	btn.setVisibility(View.VISIBLE);
	btn.setCompoundDrawablePadding(15);
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
	boolean flag = false;
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    // Outside the webview flow, a result is set only when the avatar entry was appended, so
	    // the last element is the avatar. The webview flow returns the first entry and its pid.
	    if(!fromWebView &&photoList.size() > 0 && !CommonUtils.isEmpty(avatarUrl) && !CommonUtils.isEmpty(initialPid)){//不是从webview跳转过来，且有图片和头像信息
	    	final Intent intent = new Intent();
		    intent.putExtra("show_photo_like", photoList.get(photoList.size() - 1).isLike);
		    intent.putExtra("show_photo_like_count", photoList.get(photoList.size() - 1).likeCount);
		    setResult(RESULT_OK, intent);
	    }else if(fromWebView && photoList.size() > 0){
	    	final Intent intent = new Intent();
	    	intent.putExtra("show_photo_like", photoList.get(0).isLike);
	    	intent.putExtra("show_photo_like_count", photoList.get(0).likeCount);
	    	intent.putExtra("show_photo_pid", photoList.get(0).pid);
	    	setResult(RESULT_OK, intent);
	    }
	    finish();
	    flag = true;
	} else {
	    flag = super.onKeyDown(keyCode, event);
	}
	return flag;
    }
    
    /**
     * Raw Comparator that orders PhotoData by numeric pid, larger first.
     */
    public class PhotoComparator implements Comparator {

	    public int compare(Object o1, Object o2) {
	      return compareByPid((PhotoData)o1,(PhotoData)o2);
	    }

    		public int compareByPid(PhotoData r1, PhotoData r2) {
    		    int result = 0;
    		    try {
    		    	// A null pid, or a pid that Integer.valueOf cannot parse (caught below),
    		    	// leaves the result at 0, so the pair counts as equal.
    		    	if(r1.pid != null && r2.pid != null){
    		    		int r1_time = Integer.valueOf(r1.pid);
		                int r2_time = Integer.valueOf(r2.pid);
		
		                if (r1_time > r2_time) {
		        		result = -1;
		        	    } else if (r1_time < r2_time) {
		        		result = 1;
		        	    }
    		    	}
    		    } catch (final Exception e) {
    			e.printStackTrace();
    		    }

    		    return result;
    		}
	  }
}
