package com.galtaza.activity.commen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.galtaza.R;
import com.galtaza.activity.register.PhotoPicker;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.file.FileCache;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.ImageUtils;
import com.galtaza.widget.MyClipView;

import java.io.File;
import java.io.IOException;

/**
 * Crops the photo at "path" to the frame of a MyClipView, which covers at least minWidth x
 * minHeight pixels of the photo (square with isSquare). OK saves the crop, scaled down to fit
 * maxWidth x maxHeight, in the file cache as "clip_photo_temp" and returns its path as "path";
 * with isAvatar the whole photo is saved too, as "original_photo_temp", and returned as
 * "avatarPath". A photo smaller than the minimum returns RESULT_PHOTO_SMALL.
 */
public class ClipPhoto extends Activity implements View.OnClickListener {

    public static final int RESULT_PHOTO_SMALL = 500;

    protected ImageView imageView;
    protected MyClipView clipView;
    protected Bitmap photo;
    protected int maxWidth;
    protected int maxHeight;
    protected boolean isAvatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_photo);
        Intent intent = getIntent();
        final int minWidth = intent.getIntExtra("minWidth", 0);
        final int minHeight = intent.getIntExtra("minHeight", 0);
        maxWidth = intent.getIntExtra("maxWidth", 0);
        maxHeight = intent.getIntExtra("maxHeight", 0);
        isAvatar = intent.getBooleanExtra("isAvatar", false);
        String path = intent.getStringExtra("path");

        // Decoded at about the largest size kept, and turned upright as the camera took it.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = ImageUtils.calculateInSampleSize(new File(path), maxWidth, maxHeight);
        photo = PhotoPicker.rotateBitmap(BitmapFactory.decodeFile(path, options), PhotoPicker.readExifRotation(path));
        if (photo == null) {
            finish();
            return;
        }
        if (photo.getWidth() < minWidth || photo.getHeight() < minHeight) {
            setResult(RESULT_PHOTO_SMALL);
            finish();
            return;
        }

        imageView = (ImageView) findViewById(R.id.clip_photo_image);
        clipView = (MyClipView) findViewById(R.id.clip_photo_clip_view);
        imageView.setImageBitmap(photo);
        clipView.setSquare(intent.getBooleanExtra("isSquare", false));
        findViewById(R.id.clip_photo_btn_ok).setOnClickListener(this);
        findViewById(R.id.clip_photo_btn_cancel).setOnClickListener(this);
        // The frame goes over the photo once the image view has placed it.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                RectF shown = getShownRect();
                float scale = shown.width() / photo.getWidth();
                clipView.setMinBounds((int) Math.ceil(minWidth * scale), (int) Math.ceil(minHeight * scale));
                clipView.setPos(shown.left, shown.right, shown.top, shown.bottom);
                clipView.invalidate();
            }
        });
    }

    /**
     * Where the photo shows in the image view, which lies under the clip view at the same place.
     */
    protected RectF getShownRect() {
        Drawable drawable = imageView.getDrawable();
        RectF shown = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageView.getImageMatrix().mapRect(shown);
        shown.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
        return shown;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clip_photo_btn_ok) {
            Intent result = new Intent();
            try {
                FileCache fileStore = ServiceLocator.getInstance(getApplicationContext()).getFileStore();
                fileStore.saveBitmap(clip(), "clip_photo_temp");
                result.putExtra("path", fileStore.getFilePath("clip_photo_temp"));
                if (isAvatar) {
                    fileStore.saveBitmap(photo, "original_photo_temp");
                    result.putExtra("avatarPath", fileStore.getFilePath("original_photo_temp"));
                }
                setResult(RESULT_OK, result);
            } catch (IOException e) {
                e.printStackTrace();
                CommonUtils.showToast(this, getString(R.string.str_save_failed));
                return;
            }
        }
        finish();
    }

    /**
     * The part of the photo under the frame, scaled down to fit the largest size.
     */
    protected Bitmap clip() {
        RectF frame = clipView.getFinalPos();
        RectF shown = getShownRect();
        float scale = photo.getWidth() / shown.width();
        int x = Math.max(0, Math.round((frame.left - shown.left) * scale));
        int y = Math.max(0, Math.round((frame.top - shown.top) * scale));
        int width = Math.min(photo.getWidth() - x, Math.round(frame.width() * scale));
        int height = Math.min(photo.getHeight() - y, Math.round(frame.height() * scale));
        float down = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
        Matrix matrix = new Matrix();
        matrix.setScale(down, down);
        return Bitmap.createBitmap(photo, x, y, width, height, matrix, true);
    }
}
