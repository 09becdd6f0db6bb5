package com.galtaza.activity.homepage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.commen.ClipPhoto;
import com.galtaza.activity.news.NewsListDataCell;
import com.galtaza.activity.register.PhotoPicker;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.file.VolleyImageLoader;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.FileNameUtil;
import com.galtaza.util.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import org.json.JSONObject;

/**
 * Profile screen for either the signed-in user or another user. isOwnProfile decides which, and
 * targetUid names the other user. It also receives the responses to the hs requests it starts.
 */
public class HomeMain extends BaseActivity implements View.OnClickListener,
		ResponseCallback {

	private class PhotoItem {
		public String url;
		public String date;
		public String title;
		public String description;
		public String photoId;
	}

	public static final String IMAGE_SCAN_UPLOAD_KEY = "image_scan_upload_user_photo";
	private Context context;

	//dialog message id
	protected static final int DIALOG_IDLE = 0;
	protected static final int DIALOG_PHOTO_COUNT = 3;
	protected static final int DIALOG_DELETE_NEWS = 5;
	protected static final int DIALOG_LOADING = 6;
	protected static final int DIALOG_ERROR = 9;

	private ImageView avatarView;

	private int counter10;
	private int counter9;
	private int counter8;
	private ArrayList<PhotoDataTitle> photoTitles;
	private String avatarPath2;
	private String avatarPath;
	private TextView avatarHintText;

	private TextView labelText1; // center mine request
	private TextView careerView;
	private TextView moneyView;
	private TextView salaryView;
	private TextView carView;
	private TextView houseView;
	//center my details
	private TextView bodySizeView;
	private TextView detailsWeightText;
	private TextView detailsNativePlaceText;
	private TextView detailsHukouText;
	private TextView companyNameView;
	private TextView companyTypeView;
	private TextView workStateView;
	private TextView smokeView;
	private TextView drinkView;
	private TextView marriagePlanView;
	private TextView childPlanView;
	// center filter friends
	private TextView friendsAgeText;
	private TextView friendsHeightText;
	private TextView friendsEducationText;
	private TextView friendsAreaText;
	private TextView friendsHukouText;
	
	private Object avatarUploadRequest;
	private Object errorRequestA;
	private Object errorRequestB;
	private Object errorRequestC;
	private Object errorRequestD;
	//uid of other person, show other information
	private String targetUid;
	private TextView introduceView;
	
	private ArrayList<NewsListDataCell> newsItems;
	private Object feedRequest;
	private int counter3;
	private NewsListAdapter listAdapter;
	private boolean isOwnProfile;
	//like request
	private Object likeRequest2;
	private TextView childView;
	private TextView areaView;

	private final PhotoPicker registerHelper;

	class FeedRef {
		String name;
		String value;
		String type;
	}

	//clip photo ok?
	private boolean clipPending;
	//if update multi-photo
	private boolean isMultiPhoto;

	public File cameraPhotoFile;
	
	private final ArrayList<String> photoPaths;
	private final Handler handler;

	//request feed list
	public void requestFeedList() {
		// ///////////拼请求///////////////////////
		try {
			// The form carries the page number from counter3 and a fixed page size of 20; counter3
			// = 2 gives {"page":2,"pagesize":20}. The oid parameter is only added for another
			// user's profile, so the own-profile request has no oid.
			StringBuilder sb = new StringBuilder();
			sb.append("mod=snsfeed&func=get_feed_by_uid");
			// 设置表单数据
			sb.append("&form=");
			JSONObject form = new JSONObject();
			form.put("page", counter3);
			form.put("pagesize", 20);
			sb.append(form.toString());
			if(!isOwnProfile) {
				sb.append("&oid=");
				sb.append(targetUid);
			}
			feedRequest = hs
					.request(this, new String[] { "cmiajax/?", sb.toString() },
							null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//show photo source dialog:pick or camera
	public void showPhotoSourceDialog() {
		String[] arrayClick =
	         {getString(R.string.str_select_photo),
	          getString(R.string.str_take_picture)};
		CommonUtils.showListDialog(context, getString(R.string.str_select_photo_title), arrayClick, handler,
		        12, null, true);		
	}
	
	//clip photo
	public void startClip(String path) {
		// Asks for a square avatar crop no smaller than 280x280 and no larger than 1024x1024. The
		// result arrives under request code 106.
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
		 // The camera writes straight into this file through EXTRA_OUTPUT. The field has to keep
		 // pointing at it until request 104 returns, because that branch clips cameraPhotoFile.
		 cameraPhotoFile = new File(ServiceLocator.getInstance(context).getFileStore().getDirectory(), FileNameUtil.toFileName("clip_photo_temp"));
		 Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		 intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraPhotoFile));
		 startActivityForResult(intent, 104);
	}
	
	//open phone album
	public void openAlbum() {
		 // The picked image comes back under request code 105.
		 Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		 intent.setType("image/*");
		 startActivityForResult(intent, 105);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AgentApplication.foreground = true;
		// For results 15, 18 and 17 the edited values are read from data's extras, so data must be
		// non-null for those codes.
		if (requestCode == 14) {
			// resp mine info modify
			switch (resultCode) {
			case RESULT_OK:
				// personal information refresh
				if (isOwnProfile) {
					showTagList(um.getUserInfo().tagString, false);
					introduceView.setText(um.getUserInfo().introduce);
				}
				loadUserInfo();
				break;
			// 基本条件
			case 15:
				// 基本资料
				String basic_area_str = data.getExtras().getString("area");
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
				labelText1.setText(um.getUserInfo().basicInfo);
				loadUserInfo();
				break;
			case 18:
				// 个人资料
				String body_size = data.getExtras().getString("body_size");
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
			switch (resultCode) {
			case RESULT_OK:
				if (isOwnProfile) {
					// A gender placeholder is shown while avatarState is 1 and the audit state is
					// 0 or 3. Gender "1" uses the man image and anything else the woman image.
					// Otherwise the avatar is loaded from avatarUrl.
					if (um.getUserInfo().avatarState == 1
							&& (um.getUserInfo().avatarAuditState == 0 || um.getUserInfo().avatarAuditState == 3)) {
						if ("1".equals(um.getUserInfo().gender))
							avatarView
									.setImageResource(R.drawable.avatar_upload_man);
						else {
							avatarView
									.setImageResource(R.drawable.avatar_upload_woman);
						}
					} else {
						volleyImageLoader.loadImage(um.getUserInfo().avatarUrl,
								VolleyImageLoader.getImageListener(avatarView));
					}
					if (um.getUserInfo().avatarState == 0) {
						avatarHintText.setVisibility(View.VISIBLE);
					} else {
						avatarHintText.setVisibility(View.GONE);
					}
					showDialog(DIALOG_LOADING);
					loadPhotos();
				}
				break;
			case 100:
				photoTitles.clear();
				ArrayList<PhotoDataTitle> photoDataTitles = data
						.getParcelableArrayListExtra("data");
				photoTitles.addAll(photoDataTitles);
				break;

			case 200:
				String news_feedid = data.getExtras().getString("news_feedid");
				int news_zan = data.getExtras().getInt("news_zan");
				int news_zan_count = data.getExtras()
						.getInt("news_zan_count");
				for (int i = 0; i < newsItems.size(); i++) {
					if (newsItems.get(i).feedId.equals(news_feedid)) {
						newsItems.get(i).zan = news_zan;
						newsItems.get(i).zanCount = news_zan_count;
						break;
					}
				}
				listAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		} else {
			// For every other request code, result 500 (photo too small) and RESULT_CANCELED
			// return before super.onActivityResult is reached.
			if (resultCode == 500) {
				CommonUtils.showToast((Context) this,
						getString(R.string.str_photo_small_error));
				return;
			}
			if (resultCode == RESULT_CANCELED) {
				return;
			}
			switch (requestCode) {
			// counter8 holds the number of picked photos and counter9 the index now uploading.
			// Only the first path is sent here, as type 0.
			case 24:
				ArrayList<String> path_list = data.getExtras().getStringArrayList(
						"show_image_result_data");
				photoPaths.clear();
				photoPaths.addAll(path_list);
				if (photoPaths.size() > 0) {
					counter8 = photoPaths.size();
					if(counter8 > 1) {
						isMultiPhoto = true;
					}
					counter9 = 0;
					counter10 = 0;
					showDialog(7);
					uploadUserPhoto(photoPaths.get(counter9),
							counter9);
				}
				break;
			// 图片选择回调
			case 104:
				if (resultCode == RESULT_OK) {
					startClip(cameraPhotoFile.getAbsolutePath());
				}
				break;
			case 105:
				// The picked image is only copied and clipped when its stream's available() byte
				// count fits in CommonUtils.getAvailableMemory(). The break inside the check skips
				// the out-of-memory toast.
				if (resultCode == RESULT_OK && data != null) {
					try {
						//get phone memory
						if (getContentResolver().openInputStream(
								data.getData()).available() <= CommonUtils
								.getAvailableMemory()) {
							registerHelper.setTempFileName("clip_photo_temp");
							File f = registerHelper.copyToTempFile(data.getData());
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
				if (resultCode == 500) {
					CommonUtils.showToast(context, getString(R.string.str_photo_small_error));
					return;
				}
				// The clipped image is uploaded from the "avatarPath" extra, while avatarPath
				// keeps the "path" extra. clipPending marks that this upload came from a clip.
				if (resultCode == RESULT_OK && data != null) {
					showDialog(7);
					avatarPath = data.getStringExtra("path");
					avatarPath2 = data.getStringExtra("avatarPath");
					clipPending = true;
					counter8 = 1;
					counter9 = 0;
					counter10 = 0;
					isMultiPhoto = false;
					uploadUserPhoto(avatarPath2, 0);
				}
				break;
			case 123:
			case 456:
				// avatar photo
				File file_photo = registerHelper.getResultFile(requestCode,
						resultCode, data);
				if (file_photo != null) {
					showDialog(7);
					String old_path = file_photo.getAbsolutePath();
					String new_path = "";
					try {
						// 缩放图片
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = ImageUtils
								.computeSampleSize(
										file_photo,
										GLOBAL_SCREEN_WIDTH,
										GLOBAL_SCREEN_HEIGHT);
						Bitmap bitmap = BitmapFactory.decodeStream(
								fs.getInputStream(
										"uploadUserPhoto"), null,
								options);
						// 旋转图片
						int degree = PhotoPicker
								.getRotationDegree(file_photo.getAbsolutePath());
						if (degree != 0) {
							bitmap = PhotoPicker.rotateBitmap(bitmap,
									degree);
						}
						// 写入图片
						String fileName = String.valueOf(System
								.currentTimeMillis());
						fs.saveBitmap(bitmap, fileName);
						// 获取新图片路径
						new_path = fs.getFilePath(fileName);
					} catch (Exception e) {
						e.printStackTrace();
					}
					counter8 = 1;
					counter9 = 0;
					counter10 = 0;
					isMultiPhoto = false;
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
		// Reached only when none of the branches above returned early.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//upload user photo
	public void uploadUserPhoto(String path, int type) {
		try {
			if (path != null && !path.equals("")) {
				StringBuilder sBuilder = new StringBuilder(
						"mod=photo&func=upload_user_photo");
				InputStream in = new FileInputStream(path);
				String form = "upload";
				// 发送请求
				switch (type) {
				case 0:
					errorRequestA = hs.upload(this, new String[] {
							"cmiajax/?", sBuilder.toString() }, form, in,
							"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
					break;
				case 1:
					errorRequestB = hs.upload(this, new String[] {
							"cmiajax/?", sBuilder.toString() }, form, in,
							"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
					break;
				case 2:
					errorRequestC = hs.upload(this, new String[] {
							"cmiajax/?", sBuilder.toString() }, form, in,
							"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
					break;
				case 3:
					errorRequestD = hs.upload(this, new String[] {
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
	public void uploadUserAvatar(String path, String pid) {
		try {
			if (path != null && !path.equals("")) {
				InputStream in = new FileInputStream(path);
				String form = "upload";
				// 发送请求
				avatarUploadRequest = hs.upload(this, new String[] {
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
	private void likeFeed(String uid, String feedid) {

		// 发送请求
		likeRequest2 = hs.request(this, new String[] {
				"cmiajax/?",
				"mod=snsfeed&func=like&source=app&oid=" + uid + "&feedid="
						+ feedid }, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	/**
	 * Orders photo titles by photoId parsed as an int, so "9" sorts before "10". If either id is
	 * null or not numeric, the pair counts as equal.
	 */
	public class PhotoIdAscComparator implements Comparator<PhotoDataTitle> {

		@Override
		public int compare(PhotoDataTitle object1, PhotoDataTitle object2) {
			int flag = 0;
			try {
				if (object1.photoId != null && object2.photoId != null) {
					int photoIdA = Integer.valueOf(object1.photoId);
					int photoIdB = Integer.valueOf(object2.photoId);
					if (photoIdA > photoIdB) {
						flag = 1;
					} else if (photoIdA < photoIdB) {
						flag = -1;
					} else {
						flag = 0;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return flag;
		}

	}

	/**
	 * Same parsing as the ascending comparator with the result reversed, so the largest photoId
	 * comes first. A null or non-numeric id still compares as equal.
	 */
	public class PhotoIdDescComparator implements Comparator<PhotoDataTitle> {

		@Override
		public int compare(PhotoDataTitle object1, PhotoDataTitle object2) {
			int flag = 0;
			try {
				if (object1.photoId != null && object2.photoId != null) {
					int photoIdA = Integer.valueOf(object1.photoId);
					int photoIdB = Integer.valueOf(object2.photoId);
					if (photoIdA > photoIdB) {
						flag = -1;
					} else if (photoIdA < photoIdB) {
						flag = 1;
					} else {
						flag = 0;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return flag;
		}

	}

	/**
	 * Sorts PhotoItem entries by numeric photoId, largest first. Null or non-numeric ids compare
	 * as equal.
	 */
	public class PhotoIdComparator implements Comparator<PhotoItem> {
		@Override
		public int compare(PhotoItem object1, PhotoItem object2) {
			int flag = 0;
			try {
				if (object1.photoId != null && object2.photoId != null) {
					int photoIdA = Integer.valueOf(object1.photoId);
					int photoIdB = Integer.valueOf(object2.photoId);
					if (photoIdA > photoIdB) {
						flag = -1;
					} else if (photoIdA < photoIdB) {
						flag = 1;
					} else {
						flag = 0;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return flag;
		}
	}
}
