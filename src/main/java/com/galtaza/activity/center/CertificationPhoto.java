/*
 * Lets the user choose a certificate type, take or pick a photo of the certificate, and upload it
 * for identity checking. onCreate wires the header, type row and photo controls to onClick. The
 * photo controls open a list dialog whose handler starts either the camera or the gallery, and
 * onActivityResult decodes a scaled preview and records photoPath. Submitting sends photoPath and
 * the chosen type through httpService. onReponse hands the reply to resultHandler, which shows the
 * outcome, sets CertificationActivity.authStatus on success and closes the screen; an empty
 * photoPath makes submit prompt for a photo instead.
 */
package com.galtaza.activity.center;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.commen.ScrollPicker;
import com.galtaza.activity.register.PhotoPicker;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.file.StorageUtils;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.FileNameUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>文件名：</b>CertificationPhoto.java
 * <br/><b>功能说明：</b>拍照认证
 */
public class CertificationPhoto extends BaseActivity implements View.OnClickListener,
		ResponseCallback {

	/**
	 * The what code that onReponse gives upload replies and that resultHandler switches on.
	 */
	private static final int MSG_UPLOAD_RESULT = 0;

	private Button leftButton;
	private Button rightButton;
	private RelativeLayout typeLayout;
	private ImageButton addButton;
	private ImageView photoView;
	private TextView typeText;
	private LinearLayout titleLayout;
	private Button fasterButton;

	private String chatUid;
	private String nickName;

	private LinearLayout egLayout, pictureLayout; // 示例图片

	/**
	 * Handle returned by httpService for the current upload; onReponse compares incoming request
	 * ids against it.
	 */
	private Object uploadRequestId;


	/**
	 * Used for album picks to copy the chosen content into a file whose path becomes photoPath.
	 */
	private final PhotoPicker clipHelper = new PhotoPicker();

	/**
	 * One-based index into profile_papers_array, updated from the type picker's result and sent
	 * with the upload.
	 */
	private int paperType = 1;	// 证件类型
	public static final String EXTRA_PHOTO_DATA = "cretification_photo_data";


	// 拍照相关
	private final int REQUEST_CAMERA = 104;
	/**
	 * Request codes for the camera and gallery intents; onActivityResult routes on them, alongside
	 * 1000 for the type picker.
	 */
	private final int REQUEST_ALBUM = 105;
	/**
	 * Capture target, set by takePhoto before the camera starts and read back when REQUEST_CAMERA
	 * returns.
	 */
	public File photoFile;
	/**
	 * Path of the image to upload; while it is empty, submit shows a prompt instead of uploading.
	 */
	private String photoPath = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_certification_photo);
		clipHelper.setActivity(this);


		Intent intent = getIntent();

		mContext = this;

		leftButton = (Button) findViewById(R.id.header_btn_left);
		rightButton = (Button) findViewById(R.id.header_right_btn);
		typeLayout = (RelativeLayout) findViewById(R.id.certification_photo_rl_type);
		addButton = (ImageButton) findViewById(R.id.certification_photo_ibtn_add);
		photoView = (ImageView) findViewById(R.id.certification_photo_iv);
		typeText = (TextView) findViewById(R.id.certification_photo_tv_type);
		titleLayout = (LinearLayout) findViewById(R.id.certification_photo_ll_title);
		fasterButton = (Button) findViewById(R.id.certification_photo_btn_faster);
		egLayout = (LinearLayout) findViewById(R.id.certification_photo_ll_eg);
		pictureLayout = (LinearLayout) findViewById(R.id.certification_photo_ll_picture);

		String[] strings = getResources().getStringArray(R.array.profile_papers_array);

		// paperType is one-based, so the default 1 shows the first entry of the array.
		typeText.setText(strings[paperType - 1]);

		leftButton.setText(R.string.title_activity_certification_id3);
		rightButton.setText(R.string.str_submit);

		Drawable back_icn = getResources().getDrawable(R.drawable.icn_back);
		leftButton.setBackgroundResource(R.drawable.button_right_header_selector);
		leftButton.setCompoundDrawablesWithIntrinsicBounds(back_icn, null, null, null);

		rightButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundResource(R.drawable.button_right_header_selector);

		if (intent.hasExtra("chatUid")) {
			chatUid = intent.getExtras().getString("chatUid");
		}

		// A nickName extra switches the header to the identity-certification wording and shows the
		// title row. It also shows the faster option unless CertificationActivity.express is 1;
		// fasterButton gets its listener only in this branch.
		if (intent.hasExtra("nickName")) {
			nickName = intent.getExtras().getString(
					"nickName");

			leftButton.setText(R.string.str_certification_identity);

			rightButton.setText(R.string.str_certification);
			titleLayout.setVisibility(View.VISIBLE);
			if (CertificationActivity.express != 1) {
				fasterButton.setVisibility(View.VISIBLE);
			}
			fasterButton.setOnClickListener(this);
		}

		rightButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		typeLayout.setOnClickListener(this);
		addButton.setOnClickListener(this);
		photoView.setOnClickListener(this);
	}

	/**
	 * 上传证件照片
	 */
	private void uploadPhoto(String photoPath) {
		try {
			// With no path, nothing is sent and no progress dialog is shown.
			if (photoPath == null || photoPath.equals("")) {
				return;
			}

			// Progress dialog 7 stays up until resultHandler handles the reply.
			showDialog(7);

			JSONObject form = new JSONObject();
			// The type sent is one more than paperType: picking item id "0" gives paperType 1 and
			// sends type 2.
			form.put("type", paperType + 1);

			String formData = form.toString();
			InputStream file = new FileInputStream(photoPath);

			// The form JSON is appended to the query string as is, and the open file stream goes
			// as the body under the field name upload. The returned id is kept so onReponse can
			// recognise this reply.
			this.uploadRequestId = httpService.sendUploadRequest(this,
					new String[] { "cmiajax/?",
							"mod=authenticate&func=authenticateUpload&form="
									+ formData }, "upload", file,
					"REQUEST_TYPE_DATA",
					"SERVER_TYPE_NORMAL");

		} catch (FileNotFoundException e) {
			CommonUtils.showToast(this, getString(R.string.str_upload_photo_fail));
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			finish(true);
			break;
		case R.id.header_right_btn:
			// Without a photo, a confirm dialog opens the picker when it reports what 1; returning
			// here keeps uploadPhoto from running.
			if (photoPath == null || photoPath.equals("")) {
				CommonUtils.showConfirmDialog(mContext, getString(R.string.str_select_certificate_photo), 1, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
							case 1: {
								showPhotoPicker();
								break;
							}
							default:
								break;
						}
					}
				});
				return;
			}

			uploadPhoto(photoPath);

			break;
		case R.id.certification_photo_rl_type:
			// Opens the type picker with the current paperType; its choice comes back under
			// request code 1000.
			Intent intent = new Intent(mContext, ScrollPicker.class);
			intent.putExtra("type", "papers");
			intent.putExtra("scrollDataType", 1);
			intent.putExtra(EXTRA_PHOTO_DATA, paperType);
			startActivityForResult(intent, 1000);
			break;
		case R.id.certification_photo_ibtn_add:
			showPhotoPicker();
			break;
		case R.id.certification_photo_iv:
			showPhotoPicker();
			break;
		case R.id.certification_photo_btn_faster:
			// Hands chatUid and nickName on to the faster certification screen and closes this
			// one.
			Intent intentFaster = new Intent(mContext,
					CertificationFaster.class);
			intentFaster.putExtra("chatUid", chatUid);
			intentFaster.putExtra("nickName", nickName);
			startActivity(intentFaster);
			finish();
			setActivityInAnimation();
			break;
		default:
			break;
		}
	}

	/**
	 * 选择照片
	 */
	public void showPhotoPicker() {
		// The dialog reports the chosen index as keyid, so this order makes 0 the album and 1 the
		// camera.
		String[] arrayClick = {this.getString(R.string.str_select_photo), this.getString(R.string.str_take_picture)};

		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Both choices need external storage, so this is checked before the selection is
				// read.
				if (!StorageUtils.isExternalStorageAvailable()) {
					CommonUtils.showToast(mContext, getString(R.string.str_no_sd_card));
					return;
				}

				// The list dialog passes the chosen index as a string under keyid in msg.obj, and
				// what 1 means an item was chosen.
				HashMap<String, String> map = (HashMap<String, String>) msg.obj;
				int keyId = Integer.valueOf(map.get("keyid")).intValue();
				switch (msg.what) {
					case 1: {
						if(keyId==1){//拍照
							// The camera writes the full image to storage, so a reported free
							// space below 1 stops it here.
							if (StorageUtils.getAvailableSpace() < 1) {
								CommonUtils.showToast(mContext, getString(R.string.str_have_not_enough_memory));
								return;
							}
							takePhoto();
						}else if(keyId==0){
							pickFromAlbum();
						}
						break;
					}
					default:
						break;
				}
			}
		};

		int titleId = R.string.str_select_photo_title;
		CommonUtils.showListDialog(mContext, getString(titleId), arrayClick, handler, 1, null, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AgentApplication.foreground = true;

		switch (requestCode) {
		case 1000:
			switch (resultCode) {
			// 225 is the result code the type picker returns with a choice. itemId is zero-based,
			// so item "2" becomes paperType 3.
			case 225:
				String itemName=data.getExtras().getString(
						"itemName");
				paperType = Integer.valueOf(data.getExtras().getString(
						"itemId"))+1;
				typeText.setText(itemName);
				break;
			}
			break;
		case REQUEST_CAMERA:
			if (resultCode == RESULT_OK) {
				if (photoFile != null) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// A sample size of 10 decodes a much smaller preview bitmap, while the file on
					// disk stays full size for upload.
					opts.inSampleSize = 10;
					opts.inJustDecodeBounds = false;

					Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), opts);

					egLayout.setVisibility(View.GONE);
					pictureLayout.setVisibility(View.VISIBLE);
					photoView.setImageBitmap(bitmap);
					// photoPath is set only after the preview is shown, from the file the camera
					// wrote.
					photoPath = photoFile.getAbsolutePath();
				}
			}
			break;
		case REQUEST_ALBUM:
			if (resultCode == RESULT_OK && data != null) {
				try {
					// This first stream only estimates the image size against free memory.
					// Decoding opens a second stream, because decodeStream consumes the stream it
					// reads.
					InputStream isSize = getContentResolver().openInputStream(data.getData());

					// If the size exceeds available memory, a toast is shown and the switch is
					// left with photoPath unchanged.
					if (isSize.available() > CommonUtils.getAvailableMemory()) { // 图片超限
						CommonUtils.showToast(mContext, getString(R.string.str_memory_not_enough));
						break;
					}

					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inSampleSize = 10;
					opts.inJustDecodeBounds = false;

					InputStream dataInput;
					try {
						dataInput = getContentResolver().openInputStream(data.getData());
						Bitmap bitmap = BitmapFactory.decodeStream(dataInput, null, opts);

						egLayout.setVisibility(View.GONE);
						pictureLayout.setVisibility(View.VISIBLE);
						photoView.setImageBitmap(bitmap);

					} catch (FileNotFoundException e) {
						CommonUtils.showToast(mContext, getString(R.string.str_open_photo_failed));
						e.printStackTrace();
					}

					// The gallery content is copied into a file named clip_photo_temp so the
					// upload has a file path; photoPath changes only if the copy returns a file.
					clipHelper.setSaveName("clip_photo_temp");
					File fileTemp = clipHelper.saveUriToFile((data.getData()));
					if (fileTemp != null) {
						photoPath = fileTemp.getAbsolutePath();
					}
				} catch (FileNotFoundException e1) {
				} catch (IOException e1) {
				}
			}
			break;
		default:
			break;
		}

		// Passed on to BaseActivity after the local handling, for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Created on the activity's thread, so the toasts, dialog dismissal and finish run there
	 * whichever thread calls onReponse.
	 */
	private final Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			String data = msg.obj.toString();// 获取后台传过来的值
			switch (msg.what) {
			//上传图片返回
			case MSG_UPLOAD_RESULT: {
				try {
					JSONObject job = new JSONObject(data);

					// 上传成功失败
					int iRetcode = job.getInt("retcode");
					// retcode 1 means success: authStatus is set to 1 for CertificationActivity
					// and the screen closes. Otherwise the server's retmean is shown.
					if (iRetcode == 1) {
						CommonUtils.showToast(mContext,
								getString(R.string.str_upload_certificate_successful_wait_check_1));
						CertificationActivity.authStatus = 1;
						dismissMyDialog(7);
						finish(true);
					} else {
						String retmean = job.optString("retmean");
						CommonUtils.showToast(mContext, retmean);
					}
				} catch (JSONException e) {
					CommonUtils.showToast(mContext, getString(R.string.str_upload_failed_try_again));
					e.printStackTrace();
				}
				// Runs after both outcomes and after a JSON error, so the progress dialog is
				// dismissed on every path once a reply is handled.
				dismissMyDialog(7);
			}
			break;

			default:
				break;

			}
		}
	};

	@Override
	public void onReponse(Object requestId, InputStream response)
			throws IOException {
		// The whole body is read into a string before the request is cancelled by its id. It is
		// then forwarded to resultHandler.
		String data = new String(CommonUtils.readBytes(response));
		this.httpService.cancelRequest(requestId);
		Message msg = resultHandler.obtainMessage();
		msg.obj = data;
		if (requestId.equals(this.uploadRequestId)) {
			msg.what = MSG_UPLOAD_RESULT;
		}
		resultHandler.sendMessage(msg);
	}

	@Override
	public void onFileDownloaded(Object requestId, InputStream response)
			throws IOException {

	}

	/**
	 * 拍照
	 */
	public void takePhoto() {
		// The capture file sits in the app's cache directory under a name made safe by
		// FileNameUtil. EXTRA_OUTPUT makes the camera write the full image there instead of
		// returning a thumbnail.
		String path1=ServiceLocator.getInstance(mContext).getFileStore().getCacheDirPath();
		photoFile = new File(path1,
				FileNameUtil.toSafeName("clip_photo_temp"));
		Intent intentCamera = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		intentCamera.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(photoFile));
		startActivityForResult(intentCamera, REQUEST_CAMERA);
	}

	/**
	 * 从相册选择
	 */
	public void pickFromAlbum() {
		// Opens the gallery for images; the chosen content Uri comes back in onActivityResult
		// under REQUEST_ALBUM.
		Intent intentAlbum = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intentAlbum.setType("image/*");
		startActivityForResult(intentAlbum, REQUEST_ALBUM);
	}

}
