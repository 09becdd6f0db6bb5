package com.galtaza.activity.homepage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.commen.ShowPhotoActivity;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;
import com.galtaza.widget.pulltorefresh.PullToRefreshHorizontalScrollView;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeMain extends BaseActivity implements View.OnClickListener, ResponseCallback {

    protected static final int MSG_USER_INFO = 0;
	protected static final int DIALOG_PHOTO_COUNT = 3;
	protected static final int DIALOG_DELETE_NEWS = 5;
    protected static final int DIALOG_LOADING = 6; // 显示正在加载
    protected static final int DIALOG_ERROR = 9; // 显示加载出错

    protected static final int MSG_AVATAR_UPLOAD = 10; // 上传头像
    protected static final int MSG_PICK_PHOTO = 12; // 选照片
    protected static final int MSG_AVATAR_DATA = 13; // 头像异步加载完成
    public static final int MSG_PHOTO_REFRESH = 19; // 更新相册
	
    public static final String IMAGE_SCAN_UPLOAD_KEY = "image_scan_upload_user_photo";
    private ArrayList<PhotoDataTitle> photoTitles;
	
    private String targetUid;;
	private final Handler handler;
	private Context context;

    private LinearLayout photoContainer;// 显示相册信息的容器 ，相册默认5个照片位置

    private Object userInfoRequest;
    private Object conditionsRequest;
    private Object feedRequest;
    private Object focusRequest;
    private Object errorRequestA;
    private Object errorRequestB;
    private Object errorRequestC;
    private Object errorRequestD;
    private Object likeRequest;
    private Object likeRequest2;
    private Object blacklistRequest;
    private Object deleteFeedRequest;
    private Object identityAuthRequest;
    private Object sameTagsRequest;
    private Object goodSameTagsRequest;
    private Object deleteFocusRequest;
    private Object addFocusRequest;

    private Object avatarRequest;
    private Object avatarUploadRequest;

    protected ArrayList<PhotoItem> photoItems;                     //存放结果

    private TextView friendTitleView;// 好友个数文本
    private TextView friendCountView;// 好友个数

    private Object photosRequest;
    private Object addLookRequest;
    private PullToRefreshHorizontalScrollView headerScrollView;

    private final ArrayList<FeedRef> friendList;

    private ImageView addPhotoImage;// 添加照片按钮
    protected ArrayList<String> photoIds;
    private int pageIndex; // 当前展示页数
    private int photoSize;
    
    private LinearLayout friendContainer;
    private UserProfile avatarInfo;

    private boolean isOwnProfile;
    private boolean avatarUpdated;
    private PullToRefreshHorizontalScrollView friendScrollView;

    private class PhotoItem {
        public String title;
        public String url;
        public String description;
        public String date;
        public String photoId;
    }
    
	class FeedRef {
		String nickname;
		String uid;
		String avatarUrl;
	}

	public class PhotoIdAscComparator implements Comparator {

		public int compare(Object arg0, Object arg1) {
			return compareByPhotoId((PhotoDataTitle)arg0,(PhotoDataTitle)arg1);
		}
		
		/**
		 * Sorts by photoId as a decimal integer, smallest first. For example, "7" comes before
		 * "12". A null or non-numeric id makes the pair compare as equal instead of failing the
		 * sort.
		 */
		public int compareByPhotoId(PhotoDataTitle p1, PhotoDataTitle p2){
			int result = 0;
			try{
				if(p1.photoId!=null && p2.photoId!=null){
					int id1 = Integer.valueOf(p1.photoId);
					int id2 = Integer.valueOf(p2.photoId);
					if(id1 > id2){
						result = 1;
					}else if(id1 < id2){
						result = -1;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return result;
		}
		
	}
	
	public class PhotoIdComparator implements Comparator {

		public int compare(Object arg0, Object arg1) {
			return compareByPhotoItemId((PhotoItem)arg0,(PhotoItem)arg1);
		}
		
		/**
		 * Same parsing rules as above, but in reverse order on PhotoItem: "12" comes before "7".
		 */
		public int compareByPhotoItemId(PhotoItem p1, PhotoItem p2){
			int result = 0;
			try{
				if(p1.photoId!=null && p2.photoId!=null){
					int id1 = Integer.valueOf(p1.photoId);
					int id2 = Integer.valueOf(p2.photoId);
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

	public class PhotoIdDescComparator implements Comparator {

		public int compare(Object arg0, Object arg1) {
			return comparePhotoIdsDesc((PhotoDataTitle)arg0,(PhotoDataTitle)arg1);
		}
		
		/**
		 * Descending counterpart of PhotoIdAscComparator. Null or unparsable ids compare as 0.
		 */
		public int comparePhotoIdsDesc(PhotoDataTitle p1, PhotoDataTitle p2){
			int result = 0;
			try{
				if(p1.photoId!=null && p2.photoId!=null){
					int id1 = Integer.valueOf(p1.photoId);
					int id2 = Integer.valueOf(p2.photoId);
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
	
  //请求资料条件
    private void loadConditions() {
    	
        try {
            JSONObject obj = new JSONObject();
            obj.put("uid", targetUid);
            String formJson = obj.toString();

            conditionsRequest = httpService.request(this,
                    new String[] {"cmiajax/?", "mod=profile&func=getUserConditions&form=" + formJson},
                    null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	
	//获得用户个人信息
    private void loadUserInfo() {
        try {
        	StringBuilder sb = new StringBuilder();
            sb.append("mod=profile&func=getUserInfo&form=");
            
            JSONObject obj = new JSONObject();
            obj.put("uid", targetUid);
            // The self flag is sent only when viewing one's own profile.
            if(isOwnProfile){
            	obj.put("self", "true");
            }
            
            sb.append(obj.toString());
            userInfoRequest = httpService.request(this, new String[] {"cmiajax/?", sb.toString()},
                    null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    //获取相同标签
    private void loadSameTags() {
		
		try {
			JSONObject obj = new JSONObject();
			// uid is the signed-in user and oid is the profile being viewed.
			obj.put("uid", userManager.getUser().uid);
			obj.put("oid", targetUid);
			
			String formJson = obj.toString();
			sameTagsRequest= httpService.request(this,
			        new String[] {"cmiajax/?", "mod=profile&func=getSameTags&form=" + formJson},
			        null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
    //增加访问记录
    private void addLookRecord(String uid){
    	
    	addLookRequest = httpService.request(this,
                 new String[] {"cmiajax/?", "mod=relation&func=add_look&source=app" + "&oid="+uid},
                 null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }
    
   //加载头像
    public void loadAvatar(String uid) {
        try {
            avatarRequest = httpService.request(this, new String[] {"cmiajax/?",
                    "mod=photo&func=get_user_avatar&uid=" + uid }, null, "REQUEST_TYPE_DATA",
                    "SERVER_TYPE_NORMAL");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	private void loadPhotos(){
		StringBuilder sb2 = new StringBuilder();
        sb2.append("mod=photo&func=get_user_photo&uid=");
        sb2.append(targetUid+"&");
        sb2.append("is_self=");
        // is_self is sent as 1 or 0, not as true or false.
        sb2.append(isOwnProfile?1:0);
        photosRequest = httpService.request(this, new String[] {"cmiajax/?", sb2.toString()}, null,
                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

    /**
     * 将用户加入黑名单
     */
    private void addToBlacklist() {
        // The loading dialog is opened before the request, and the reply arrives as message 20.
        showDialog(DIALOG_LOADING);

        String oid = targetUid;

        blacklistRequest = httpService.request(this,
                new String[] {"cmiajax/?", "mod=relation&func=add_black&oid=" + oid}, null,
                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    @Override
    public void onReponse(Object id, InputStream is) throws IOException {
        // The body must be read fully before release is called on the id. The bytes are decoded
        // with the platform default charset.
        String result = new String(CommonUtils.readBytes(is)); // 读取返回结果
        httpService.release(id);

        Message msg = handler.obtainMessage();
        msg.obj = result;

        // Only the requests from here down to deleteFeedRequest are matched by reference. The
        // later ones use equals on the incoming id, which is false for a field that is still null.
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
        }else if(id.equals(goodSameTagsRequest)){
            msg.what = 28;
        }else if(id.equals(deleteFocusRequest)){
        	msg.what = 29;
        }else if(id.equals(addFocusRequest)){
        	msg.what = 30;
        }

        handler.sendMessage(msg); // 将返回的结果放到消息队列中
    }

    @Override
    public void onFileDownloaded(Object extra, InputStream content) throws IOException {
    }

    private void buildPhotoTitles(){
    	 PhotoDataTitle p = new PhotoDataTitle();
	        if (isOwnProfile) {
	        	// The avatar becomes the first photo entry when identityStatus is 1 or 2, or when
	        	// no avatar photo id is set (0).
	        	if(userManager.getUser().identityStatus == 1 ||userManager.getUser().identityStatus ==2 || userManager.getUser().avatarPhotoId==0){
	        		p.url = userManager.getUser().avatarUrl;
	 	            p.type = userManager.getUser().avatarPhotoId+"";
	 	            // Setting this flag makes showPhotos shift every click index by one.
	 	            avatarUpdated = true;
	        		p.thumbUrl = null;
	        		// This overwrites the avatarUrl assigned above, so the entry ends up holding
	        		// avatarPath.
	        		p.url = userManager.getUser().avatarPath;
	        		photoTitles.add(0,p);
	        	}
	        } else {
	        	// avatarStatus is compared as a string, so a null avatarInfo or any status other
	        	// than "1" or "2" adds no avatar entry.
	        	if(avatarInfo!=null && ("1".equals(avatarInfo.avatarStatus) || "2".equals(avatarInfo.avatarStatus))){
	        		p.url = avatarInfo.avatarUrl;
	 	            p.type = "1";
	 	            avatarUpdated = true;
	        		p.thumbUrl = null;
	        		p.avatarId = avatarInfo.avatarId;
	        		p.photoId = avatarInfo.photoId;
	        		p.remark = avatarInfo.remark;
	        		p.label = avatarInfo.label;
	        		p.uid = targetUid;
	        		photoTitles.add(0,p);
	        	}
	        }
    }

    @Override
    public void onEvent(Object source, String event) {
        // A connection error posts message 22 and still lets the base class handle the event.
        if (event.equals("com.galtaza.http.ConnectionError")) {
            handler.sendEmptyMessage(22);
        }
        super.onEvent(source, event);
    }

    //展示照片
    private void showPhotos(){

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

                // The add button is shown only while building the first page and under 30 photos.
                // At 30 or more it is hidden on any page.
                if ((pageIndex == 1) && isOwnProfile && photoItems.size() < 30) {//最多添加30张图片
                	addPhotoImage.setVisibility(View.VISIBLE);
                } else if(isOwnProfile && photoItems.size() >= 30){
                	addPhotoImage.setVisibility(View.GONE);
                }

                // Pages hold 5 photos each. With 12 photos, page 2 shows items 5 to 9, page 3
                // shows 10 and 11, and a fourth call finds 12 not greater than 15 and shows the
                // no-more toast.
                for (int i = (pageIndex - 1) * 5; i < prefetchCount; i++) {
                	// Titles are appended on every page and are never cleared in this method.
                	photoIds.add(photoItems.get(i).title);
                    // On the own profile, child 0 of the container is the add-photo button, so
                    // photo i lives at child i + 1.
                    View view = photoContainer.getChildAt(isOwnProfile ? (i + 1) : i);// 自己时要多出一个加号
                    if (view == null) {
                        view = getLayoutInflater().inflate(R.layout.home_main_potos_item, null);
                        photoContainer.addView(view, vp);
                    }

                    ImageView sv = (ImageView) view.findViewById(R.id.home_main_photo);
                    if(isOwnProfile){
        				TextView tv = (TextView) view.findViewById(R.id.home_main_tv_photo);
        				if(photoItems.get(i).date.equals("0")){
        					tv.setVisibility(View.VISIBLE);
        				}else{
        					tv.setVisibility(View.GONE);
        				}
        			}

                    final String imgSmall = photoItems.get(i).title;

                    // Once the avatar has been inserted at position 0 of photoTitles, every photo
                    // sits one slot later there, so the index sent to ShowPhotoActivity is shifted
                    // by one to match photoTitles rather than photoItems.
                    final int index = avatarUpdated ? (i + 1) : i; // 当显示头像时跳过该头像

                    sv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent photoIntent = new Intent();
                            photoIntent.setClass(context, ShowPhotoActivity.class);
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
                        imageLoader.display(imgSmall, sv, imageDownloadManager.placeholder);
                    }

                }

                int remainViews = photoContainer.getChildCount();
                if (isOwnProfile) {//隐藏多余的试图
                    // The add button counts as a child, so the number of views to keep is one
                    // more. For example, 3 photos on the own profile and 6 existing children keep
                    // 4 views and remove 2.
                    prefetchCount++;
                }
                if ((remainViews > 0) && (prefetchCount < remainViews)) {
                    photoContainer.removeViews(prefetchCount, remainViews - prefetchCount);
                }
                pageIndex++;
            } else {
                if (pageIndex == 1) {
                    if (isOwnProfile) {
                        int count = photoContainer.getChildCount();
                        // Removes every child except index 0, the add button, when the first page
                        // comes back empty.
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

        // This sits outside the try so that the pull-to-refresh always stops, even when building a
        // page throws partway through.
        headerScrollView.onRefreshComplete();
    }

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
                // Child views are reused by position, and new ones are inflated only when the
                // container has fewer children than friends.
                View view = friendContainer.getChildAt(i);
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.home_main_potos_item, null);
                    friendContainer.addView(view, vp);
                }

                ImageView sv = (ImageView) view.findViewById(R.id.home_main_photo);


                final String imgSmall = friendList.get(i).avatarUrl;

                final String uid = friendList.get(i).uid;
                final String nickname = friendList.get(i).nickname;

                sv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens another instance of this screen for the tapped friend, passing uid
                        // and nickname as extras.
                        Intent profileIntent = new Intent(context, HomeMain.class);
                        profileIntent.putExtra("uid", uid);
                        profileIntent.putExtra("nickname", nickname);
                        startActivity(profileIntent);
                        setActivityInAnimation();
                    }
                });

                if (imgSmall != null && imgSmall.length() > 0) {
                    imageLoader.display(imgSmall, sv, imageDownloadManager.placeholder);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // This sits outside the try so that the refresh indicator stops even when a friend item
        // fails.
        friendScrollView.onRefreshComplete();
    }
}
