/*
 * Screen for composing a post of up to 199 characters with up to four photos, which it hands to
 * SendNewsService for upload. The text lives in newsEditText and the photos in the ordered
 * photoUris list; photos come from the launching intent, a saved per-user draft, the gallery
 * picker, the camera or the photo viewer, and every such change ends in refreshPhotoViews
 * redrawing the thumbnail strip. Leaving by back or the header left button writes a draft to
 * SharedPreferences and finishes, and sending writes the same draft before finishing. On creation
 * it asks the server for the user's unpublished pictures; the response goes through onReponse and
 * messageHandler, which sends one delete request per returned key.
 */
package com.galtaza.activity.news;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.commen.ShowPhotoActivity;
import com.galtaza.activity.imagescan.ImageScanActivity;
import com.galtaza.activity.register.PhotoPicker;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.ImageUtils;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.file.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发动态
 */
public class CreateNews extends BaseActivity implements View.OnClickListener,
        ResponseCallback {
    /**
     * Draft file name prefix; saveDraft and restoreDraft append the current user's uid, so each
     * user has a separate draft.
     */
    public static final String SHARED_PREFS_PREFIX = "news_shared_preferences_";
    /** 传递照片 */
    public static final String EXTRA_PHOTO_DATA = "create_news_photo_data";

    /**
     * Upper bound on attached photos; refreshPhotoViews hides both add controls at this count, and
     * the gallery picker is told how many slots remain.
     */
    protected static final int MAX_PHOTO_COUNT = 4;
    /**
     * Text limit enforced by the news TextWatcher and by the hidden-field merge, and shown as the
     * denominator of the "n/199" counter.
     */
    protected static final int MAX_TEXT_LENGTH = 199;

    /**
     * Request code for ShowPhotoActivity; a result code of 100 replaces photoUris with the list it
     * returns.
     */
    protected static final int REQUEST_SHOW_PHOTO = 0;
    /**
     * Request code for ImageScanActivity; a result code of 100 appends the returned file paths
     * that still exist.
     */
    protected static final int REQUEST_PICK_PHOTO = 1;

    /** 照片列表 */
    private static final int MSG_PHOTO_LIST = 11;

    private Button mHeaderLeftButton;

    private Button mHeaderRightButton;

    /**
     * Emotion panel; while it is visible, back and a tap on the text box close it instead of
     * leaving or editing.
     */
    private View faceLayout;

    private ImageButton faceButton;

    private EditText newsEditText;

    private ImageButton faceDeleteButton;

    /**
     * Off-screen input whose text is appended to newsEditText and then cleared, see its
     * TextWatcher in onCreate.
     */
    private EditText hiddenEditText;

    private TextView lengthTextView;

    private ImageButton photoButton;

    private LinearLayout photoContainer;

    /**
     * Add-photo tile built in code rather than inflated, so it has no id and onClick matches it by
     * reference before the id switch.
     */
    private ImageView addPhotoView;

    private final PhotoPicker photoHelper = new PhotoPicker();

    /**
     * Photos in display order; the same list is written to the draft, passed to ShowPhotoActivity
     * and sent to SendNewsService.
     */
    private ArrayList<Uri> photoUris;

    /**
     * Thumbnail edge in pixels, read from a dimension resource so item views are square regardless
     * of density.
     */
    private int photoSize;

    /**
     * Bitmaps recycled and cleared in onDestroy.
     */
    private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    /**
     * Handle of the unpublished-photos request; onReponse compares it by reference to tag that
     * response as MSG_PHOTO_LIST.
     */
    private Object unpublishedRequestId;
    /**
     * Handle of the latest delete request; each deletePhoto call overwrites it, and onReponse
     * leaves only the response matching it uncancelled.
     */
    private Object deleteRequestId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_news);
        // The server request starts before any view is bound; its reply only triggers delete
        // requests and touches no view.
        requestUnpublishedPhotos();
        photoHelper.setActivity(this);
        mContext = this;
        photoUris = new ArrayList<Uri>();
        photoSize = this.getResources().getDimensionPixelSize(
                R.dimen.global_px72dp);

        mHeaderLeftButton = (Button) findViewById(R.id.header_btn_left);
        mHeaderRightButton = (Button) findViewById(R.id.header_right_btn);

        faceButton = (ImageButton) findViewById(R.id.btn_setting_face);
        faceLayout = (View) findViewById(R.id.ll_facechoose);
        newsEditText = (EditText) findViewById(R.id.create_news_et_news);
        faceDeleteButton = (ImageButton) findViewById(R.id.face_button_del);

        hiddenEditText = (EditText) findViewById(R.id.setting_msg_txtbox_hide);
        lengthTextView = (TextView) findViewById(R.id.create_news_max_length);

        photoButton = (ImageButton) findViewById(R.id.btn_setting_photo);
        photoContainer = (LinearLayout) findViewById(R.id.create_news_photo_scrollview);
        addPhotoView = new ImageView(mContext);

        mHeaderLeftButton.setText(R.string.str_send_news);
        mHeaderRightButton.setText(R.string.str_send_1);
        Drawable back_icn = getResources().getDrawable(R.drawable.icn_back);
        mHeaderLeftButton.setBackgroundResource(R.drawable.button_right_header_selector);
        mHeaderLeftButton.setCompoundDrawablesWithIntrinsicBounds(
                back_icn, null, null, null);
        mHeaderRightButton.setVisibility(View.VISIBLE);
        mHeaderRightButton.setBackgroundResource(R.drawable.button_right_header_selector);

        addPhotoView.setImageResource(R.drawable.dongtai_addphoto);

        Intent intent = getIntent();
        // Photos passed in by the caller take the place of the draft: when the extra is present,
        // restoreDraft is skipped, so neither the draft text nor the draft photos are loaded.
        if (intent.hasExtra(EXTRA_PHOTO_DATA)) {
            ArrayList<String> pathList = intent.getExtras().getStringArrayList(
                    EXTRA_PHOTO_DATA);
            // Only paths that still exist on disk become file URIs; missing files are dropped
            // silently.
            for (int i = 0; i < pathList.size(); i++) {
                File file = new File(pathList.get(i));
                if (file.exists()) {
                    photoUris.add(Uri.fromFile(file));
                }
            }
            refreshPhotoViews();
        } else { // 草稿
            restoreDraft();
        }
        addPhotoView.setOnClickListener(this);
        mHeaderLeftButton.setOnClickListener(this);
        mHeaderRightButton.setOnClickListener(this);

        faceButton.setOnClickListener(this);
        newsEditText.setOnClickListener(this);
        faceDeleteButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);

        newsEditText.addTextChangedListener(new TextWatcher() {
            private CharSequence lastText;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Kept so afterTextChanged can check the length of the text as it stood right
                // after the change.
                this.lastText = s;
                if (s.length() > 0) {
                    faceDeleteButton.setVisibility(View.VISIBLE);
                } else {
                    faceDeleteButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int number = s.length();
                lengthTextView.setText(String.valueOf(number) + "/"
                        + MAX_TEXT_LENGTH);
                selectionStart = newsEditText.getSelectionStart();
                selectionEnd = newsEditText.getSelectionEnd();
                // Over the limit, the characters just before the cursor are removed. Example:
                // typing the 200th character at the end gives selection 200, so delete(199, 200)
                // leaves 199 characters; setText then runs this watcher again, which finds 199 and
                // does nothing.
                if (lastText.length() > MAX_TEXT_LENGTH) {
                    CommonUtils.showToast(mContext,
                            getString(R.string.str_can_not_show_more));
                    s.delete(selectionStart - 1, selectionEnd);
                    newsEditText.setText(s);
                    newsEditText.setSelection(newsEditText.getText().length());
                }
            }
        });
        hiddenEditText.addTextChangedListener(new android.text.TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Clearing the field below re-enters this watcher with an empty text, which this
                // length check ignores.
                if (s.length() > 0) {
                    String content = hiddenEditText.getText().toString()
                            .trim();
                    // Both sides are trimmed before joining, so trailing spaces typed in the news
                    // box are lost when text arrives here.
                    if (!CommonUtils.isEmpty(content)) {
                        StringBuilder textBuilder = new StringBuilder();
                        textBuilder.append(newsEditText.getText()
                                .toString().trim());
                        textBuilder.append(content);
                        // If the joined text would pass 199 characters it is dropped entirely, but
                        // the hidden field is still cleared.
                        if(textBuilder.length() <= MAX_TEXT_LENGTH){
                            newsEditText.setText(textBuilder);
                            newsEditText.setSelection(textBuilder.length());
                        }
                        hiddenEditText.setText("");
                    }

                }
            }
        });
    }

    /** 保存草稿 */
    private void saveDraft() {
        // Drafts are kept per user, in a preferences file named by the prefix plus uid, as SendNewsService names it.
        SharedPreferences sp = this.getSharedPreferences(SHARED_PREFS_PREFIX
                + userManager.getProfile().uid, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEdit = sp.edit();
        // Clearing first removes the keys of an older draft that had more photos, so restoreDraft
        // never reads stale Status_i entries.
        mEdit.clear();
        mEdit.putString("news", newsEditText.getText().toString());
        // Photo count is stored separately so restoreDraft knows how many indexed Status_i keys to
        // read.
        mEdit.putInt("Status_size", photoUris.size());

        for (int i = 0; i < photoUris.size(); i++) {
            mEdit.remove("Status_" + i);
            mEdit.putString("Status_" + i, photoUris.get(i).toString());
        }
        mEdit.commit();
        // Every draft save also closes the screen, so callers need not finish themselves.
        finish(true);
    }

    /** 恢复草稿 */
    private void restoreDraft() {
        SharedPreferences sp = this.getSharedPreferences(SHARED_PREFS_PREFIX
                + userManager.getProfile().uid, Context.MODE_PRIVATE);
        photoUris.clear();

        // A missing or zero count means no photos were saved, and the thumbnail strip is not
        // refreshed.
        int size = sp.getInt("Status_size", 0);
        if (size > 0) {
            for (int i = 0; i < size; i++) {

                Uri uri = Uri.parse(sp.getString("Status_" + i,null));
                if (uri != null) {
                    // File URIs are kept only if the file still exists, so photos deleted since
                    // the draft was saved disappear.
                    if (uri.getScheme().equals("file")) {
                        String img_path = uri.getPath();
                        File file = new File(img_path);
                        if (file.exists()) {
                            photoUris.add(uri);
                        }
                    } else if (uri.getScheme().equals("content")) {
                        // Content URIs are resolved to a file path through the MediaStore DATA
                        // column to check that the image still exists; the URI itself, not the
                        // path, is what gets stored back in photoUris.
                        String[] projection = { MediaStore.Images.Media.DATA };
                        CursorLoader loader = new CursorLoader(this, uri, projection,
                                null, null, null);
                        // loadInBackground runs the query synchronously on the calling thread
                        // here.
                        Cursor cursor = loader.loadInBackground();
                        int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        String img_path = cursor.getString(column_index);
                        File file = new File(img_path);
                        if (file.exists()) {
                            photoUris.add(uri);
                        }
                        cursor.close();
                    }

                }
            }
            refreshPhotoViews();
        }
        // Text defaults to empty, and the cursor is placed at the end with the counter updated to
        // match.
        String news = sp.getString("news", "");
        newsEditText.setText(news);
        newsEditText.setSelection(news.length());
        lengthTextView.setText(String.valueOf(news.length()) + "/"
                + MAX_TEXT_LENGTH);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean z = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // close emotion panel
            if (faceLayout.getVisibility() == View.VISIBLE) {
                faceLayout.setVisibility(View.GONE);
                faceButton.setImageResource(R.drawable.icn_expression);
            } else {
                if (photoUris.size() >= 0 || newsEditText.length() >= 0) {
                    saveDraft();
                }
            }
            // Back is always consumed here, so the default finish from the superclass never runs
            // for it.
            z = true;
        } else {
            z = super.onKeyDown(keyCode, event);
        }
        return z;
    }

    @Override
    public void onClick(View v) {
        // The add tile has no id, so it has to be matched by reference before the id switch.
        if (v == addPhotoView) {
            this.showPhotoChooser();
            return;
        }

        switch (v.getId()) {
        case R.id.header_btn_left:
            if (photoUris.size() < 0 && newsEditText.length() < 0) {
                finish(true);
            } else {
                saveDraft();
            }

            break;
        case R.id.header_right_btn:
            CharSequence text = newsEditText.getText();
            String newsText = text + "";
            // Close the soft keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(newsEditText.getWindowToken(), 0);

            // Sending needs at least one photo or non-blank text; whitespace-only text with no
            // photos shows a prompt instead.
            if (photoUris.size() > 0 || newsText.trim().length() > 0) {
                Intent sendIntent = new Intent(this, SendNewsService.class);
                sendIntent.putExtra("news_text", newsText);
                // The service gets the untrimmed text and the current photo URI list.
                sendIntent.putParcelableArrayListExtra("data", photoUris);
                startService(sendIntent);
                // Upload the images and send news in background
                saveDraft();
                finish(true);
            } else {
                CommonUtils.showToast(mContext, getString(R.string.str_please_input_news));
            }
            break;
        // select photo
        case R.id.btn_setting_photo:
            this.showPhotoChooser();
            break;
        // select emotions
        case R.id.btn_setting_face:
            // Toggles between the emotion panel and the soft keyboard, swapping the button icon to
            // show which one a tap will bring up next.
            if (faceLayout.getVisibility() == View.VISIBLE) {
                faceButton.setImageResource(R.drawable.icn_expression);
                faceLayout.setVisibility(View.GONE);
                CommonUtils.showSoftInput(CreateNews.this.mContext, newsEditText);
            } else {
                CommonUtils.hideSoftInput(CreateNews.this.mContext, (View) newsEditText);
                faceButton.setImageResource(R.drawable.icn_keyboard);

                // The panel is shown 100 ms after the keyboard hide request instead of in the same
                // step.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        faceLayout.setVisibility(View.VISIBLE);
                    }
                }, 100);
            }
            break;
        // delete the emotions
        case R.id.face_button_del:
            // Deletes one emotion token or one character before the cursor. Example: in
            // "hi[smile]" with the cursor at 9, the previous character is "]", the last "[" at or
            // before index 8 is at 2, so delete(2, 9) leaves "hi".
            int selection = newsEditText.getSelectionStart();
            String text2 = newsEditText.getText().toString();
            // At position 0 there is nothing before the cursor, so nothing is deleted.
            if (selection > 0) {
                String text3 = text2.substring(selection - 1, selection);
                int start = text2.lastIndexOf("[", selection - 1);
                // A "]" with no "[" before it falls through to deleting just that one character.
                if ("]".equals(text3) && start >= 0) {
                    int end = selection;
                    newsEditText.getText().delete(start, end);
                    break;
                }
                newsEditText.getText().delete(selection - 1, selection);
            }
            break;
        case R.id.create_news_et_news:
            if (faceLayout.getVisibility() == View.VISIBLE) {
                faceLayout.setVisibility(View.GONE);
                faceButton.setImageResource(R.drawable.icn_expression);
            }
            break;
        default:
            break;
        }
    }

    /** 显示弹出选择照片框 */
    public void showPhotoChooser() {
        String[] arrayClick;
        // The list item order matters: index 0 is select photo and index 1 is take picture,
        // matching the keyid checks below.
        arrayClick = new String[] { getString(R.string.str_select_photo),
                getString(R.string.str_take_picture) };
        // event handler
        final Handler photoHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Both choices write files, so without external storage the choice is refused with
                // a toast.
                if (!StorageUtils.isExternalStorageAvailable()) {
                    CommonUtils.showToast(mContext, getString(R.string.str_no_sd_card));
                } else {
                    // The dialog hands back the chosen item's index as a string under "keyid" in a
                    // HashMap.
                    int keyId = Integer.valueOf((String) ((HashMap<String, Object>) msg.obj)
                            .get("keyid"));
                    switch (msg.what) {
                    case 1:
                        if (keyId == 1) {// 拍摄照片
                            // Camera capture needs at least 1 GB of free storage.
                            if (StorageUtils.getAvailableStorageGb() < 1.0) {// 检查存储空间
                                CommonUtils.showToast(mContext,
                                        getString(R.string.str_have_not_enough_memory));
                            } else {
                                // The temp file name includes the current photo count, so each
                                // capture in a session gets a different name.
                                photoHelper.setSaveName("temp_"
                                        + photoUris.size());
                                photoHelper.startCamera();
                            }
                        }
                        // 从相册选择
                        else if (keyId == 0) {
                            Intent intent = new Intent(mContext,
                                    ImageScanActivity.class);
                            // The picker is told how many photos may still be added, e.g. 4 minus
                            // 1 already attached allows 3.
                            intent.putExtra("image_scan_select_length",
                                    MAX_PHOTO_COUNT - photoUris.size());
                            startActivityForResult(intent,
                                    REQUEST_PICK_PHOTO);
                            setActivityInAnimation();
                        }
                    default:
                        break;
                    }
                }
            }
        };
        CommonUtils.showListDialog(mContext, getString(R.string.str_select_photo_title),
                arrayClick, photoHandler, 1, null, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Marks the app as in the foreground again, since picker, camera and viewer results all
        // arrive through here.
        AgentApplication.foreground = true;
        switch (requestCode) {
        case REQUEST_SHOW_PHOTO:
            // The viewer returns the full edited list, which replaces photoUris rather than
            // merging with it.
            if (resultCode == 100) {
                photoUris = data.getParcelableArrayListExtra("data");
            }
            break;
        case REQUEST_PICK_PHOTO:
            if (resultCode == 100) {// 来自从相册选择
                ArrayList<String> pathList = data.getExtras().getStringArrayList(
                        "show_image_result_data");

                for (int i = 0; i < pathList.size(); i++) {
                    String path = pathList.get(i);
                    File photo = new File(path);
                    if (photo.exists()) {
                        photoUris.add(Uri.fromFile(photo));
                    }
                }
            }
            break;
        // Camera and crop results are handed to photoHelper, which returns the resulting file or
        // null.
        case 123:
        case 456:
            File file = photoHelper.handleActivityResult(requestCode,
                    resultCode, data);
            if (file != null) {
                // Size in KB; files under 10 KB or over 5120 KB are rejected with a toast and
                // return early, skipping the refresh. Example: a 3 MB file gives 3072 KB and is
                // accepted.
                float file_size = file.length() / 1024f;
                if (file_size < 10) {
                    CommonUtils.showToast(this, getString(R.string.str_photo_small_error));
                    return;
                } else if (file_size > 1024 * 5) {
                    CommonUtils.showToast(this, getString(R.string.str_photo_larger));
                    return;
                } else {
                    String photo_path = "";
                    if (file != null) {
                        try {
                            Bitmap bitmap;
                            BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();

                            // The image is decoded downsampled to about screen size so the copy
                            // written below stays small.
                            bitmapFactoryOptions.inSampleSize = ImageUtils.calculateInSampleSize(
                                    file, GLOBAL_SCREEN_WIDTH, GLOBAL_SCREEN_HEIGHT);
                            bitmap = BitmapFactory.decodeFile(
                                    file.getAbsolutePath(), bitmapFactoryOptions);
                            // 修正相片存储为相机自带的程序中是，则会照片向顺时针旋转90,180,270度
                            int degrees = PhotoPicker.readExifRotation(file
                                    .getAbsolutePath());
                            // 根据角度解旋相片
                            if (degrees != 0) {
                                bitmap = PhotoPicker.rotateBitmap(bitmap, degrees);
                            }
                            // The corrected copy is saved under the current time in milliseconds,
                            // giving each saved image its own name.
                            String imgName = new StringBuilder(String.valueOf(System
                                    .currentTimeMillis())).toString();
                            fileStore.saveBitmap(bitmap, imgName);
                            photo_path = fileStore.getFilePath(imgName);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    if (!CommonUtils.isEmpty(photo_path)){
                        photoUris.add(Uri.fromFile(new File(photo_path)));
                    }else{
                        photoUris.add(Uri.fromFile(file));
                    }
                   
                }
            } else {
                // With no file from photoHelper, the method returns before the refresh and before
                // calling super.
                return;
            }
            break;
        default:
            break;
        }

        if (photoUris.size() >= 0) {
            refreshPhotoViews();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshPhotoViews() {
        // At four or more photos both the add tile and the photo button are hidden; below four
        // both are shown.
        if (photoUris.size() >= MAX_PHOTO_COUNT) {
            addPhotoView.setVisibility(View.GONE);
            photoButton.setVisibility(View.GONE);
        } else {
            addPhotoView.setVisibility(View.VISIBLE);
            photoButton.setVisibility(View.VISIBLE);
        }
        // Starts as WRAP_CONTENT, then width and height are set to photoSize to make each cell a
        // square.
        LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
                -2, -2);
        itemParam.rightMargin = getResources().getDimensionPixelSize(
                R.dimen.global_px12dp);
        itemParam.width = photoSize;
        itemParam.height = photoSize;

        photoContainer.setBackgroundColor(0);
        // The strip is rebuilt from scratch on every call, so thumbnails always follow the current
        // order of photoUris.
        photoContainer.removeAllViews();
        View view;
        for (int i = 0; i < photoUris.size(); i++) {
            // Only file paths can pass the existence check; a URI whose path is not a real file
            // gets no thumbnail.
            String file_path = photoUris.get(i).getPath();

            File photo_file = new File(file_path);
            if (photo_file.exists()) {
                view = photoContainer.getChildAt(i);
                if (view == null) {
                    view = this.getLayoutInflater().inflate(
                            R.layout.home_main_potos_item, null);

                    photoContainer.addView(view,
                            itemParam);
                }
                ImageView mImageView = (ImageView) view
                        .findViewById(R.id.home_main_photo);

                imageLoader.displayImage(photoUris.get(i).toString(),
                        mImageView);
                // The index is captured per thumbnail so the viewer opens at the photo that was
                // tapped.
                final int index = i;
                mImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ShowPhotoActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("index", index);
                        intent.putExtra("data_type", 2);
                        intent.putExtra("type", 2);
                        intent.putExtra("show_class", mContext.getClass()
                                .getName());
                        // The whole list goes to the viewer, which sends back an edited list under
                        // REQUEST_SHOW_PHOTO.
                        intent.putParcelableArrayListExtra("data", photoUris);
                        startActivityForResult(intent, REQUEST_SHOW_PHOTO);
                    }
                });
            }
        }
        // The add tile is always added last, after the thumbnails; when hidden it takes no space.
        photoContainer.addView(addPhotoView, itemParam);
    }

    /**
     * Created as a field, so it is bound to the thread that builds the activity, and responses
     * from onReponse are handled there.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_PHOTO_LIST:
                try {
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    // Proceeds only when both the return code and the return meaning report
                    // success; anything else is ignored.
                    if (jsonObject.optString("retcode").equals("1")
                            && "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject
                                    .optString("retmean"))) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            Iterator<String> it = data.keys();

                            // Every key of the data object is taken as a picture id and gets its
                            // own delete request.
                            while (it.hasNext()) {
                                String key = it.next();
                                deletePhoto(key);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
            }
        }
    };

    @Override
    public synchronized void onReponse(Object id, InputStream data) throws IOException {
        // The whole response body is read into a string before the message is posted, since data
        // is not used after this method returns.
        String str = new String(CommonUtils.readBytes(data));
        // Request ids are compared by reference. Every response except the delete response is
        // removed from httpService.
        if(deleteRequestId != id){
            // Requests are matched by reference, so every response except the one from the latest
            // delete request is cancelled in httpService.
            httpService.cancelRequest(id);
        }
        Message msg = messageHandler.obtainMessage();
        msg.obj = str;
        // Responses that are not the unpublished-photos reply keep the default what of 0 and fall
        // to the handler's default branch.
        if (unpublishedRequestId == id) {
            msg.what = MSG_PHOTO_LIST;
        }
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onFileDownloaded(Object id, InputStream data)
            throws IOException {

    }

    /** 获取未发表的相片 */
    private synchronized void requestUnpublishedPhotos() {
        StringBuilder sb = new StringBuilder();
        sb.append("mod=photo");
        sb.append("&func=get_user_unpub_picture");
        // The returned handle is kept so onReponse can tell this reply apart from delete replies.
        unpublishedRequestId = httpService.sendRequestWithParams(this, new String[] {
                "cmiajax/?", sb.toString() }, null,
                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    /** 删除未发表的相片 */
    private synchronized void deletePhoto(String pid) {
        // Each call overwrites the stored handle, so with several deletes only the last one is
        // recognized in onReponse.
        deleteRequestId = httpService.sendRequestWithParams(this, new String[] {
                "cmiajax/?",
                "mod=photo&func=delete_user_picture&pid=" + pid }, null,
                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An empty list needs no recycling, so the method returns early.
        if (bitmaps == null || bitmaps.size() <= 0) {
            return;
        }
        for (int i = 0; i < bitmaps.size(); i++) {
            // Each bitmap is recycled before the list is cleared, releasing its pixel memory.
            bitmaps.get(i).recycle();
        }
        bitmaps.clear();
    }
}
