/*
 * Lists the gallery's image paths once at creation and shows them as a grid of thumbnails, each a
 * third of the screen wide. Tapped paths go into selectedPaths in tap order, up to selectLength.
 * Every bind reads imagePaths and selectedPaths, so a tap only changes the selection and asks the
 * grid to redraw. Thumbnails come from BitmapLoader, which can also answer later through a
 * callback.
 */
package com.galtaza.activity.imagescan;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;

import java.util.ArrayList;

/**
 * Picks up to image_scan_select_length images from the device's gallery, newest first. OK returns
 * their paths as show_image_result_data with RESULT_IMAGE_SCAN_OK.
 */
public class ImageScanActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * Callers must test for this code, not RESULT_OK; it is the only result code this screen sets
     * itself.
     */
    public static final int RESULT_IMAGE_SCAN_OK = 100;

    /**
     * Filled once in onCreate from the media store; grid positions index into it.
     */
    protected final ArrayList<String> imagePaths = new ArrayList<String>();
    /**
     * Kept in tap order, which is also the order returned, and never longer than selectLength.
     */
    protected final ArrayList<String> selectedPaths = new ArrayList<String>();
    /**
     * A missing extra gives 0, and then no image can be selected.
     */
    protected int selectLength;
    protected int thumbSize;
    protected BaseAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_scan);
        selectLength = getIntent().getIntExtra("image_scan_select_length", 0);
        // For example, 360 px on a screen 1080 px wide.
        thumbSize = getResources().getDisplayMetrics().widthPixels / 3;

        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA }, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // A null cursor leaves the grid empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                imagePaths.add(cursor.getString(0));
            }
            cursor.close();
        }

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return imagePaths.size();
            }

            @Override
            public Object getItem(int position) {
                return imagePaths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view keeps its old settings, so every property is set again for the
                // new position.
                final ImageView imageView = convertView == null ? new ImageView(mContext) : (ImageView) convertView;
                final String path = imagePaths.get(position);
                imageView.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // A selected image shows faded.
                imageView.setAlpha(selectedPaths.contains(path) ? 0.4f : 1f);
                // The tag records which path this view shows now, for the loader callback below.
                imageView.setTag(path);
                // The returned bitmap is shown at once, and the callback may deliver another one
                // later.
                imageView.setImageBitmap(BitmapLoader.getInstance().loadBitmap(path, new Point(thumbSize, thumbSize),
                        new BitmapLoader.LoadCallback() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, String loadedPath) {
                                // The view may have been recycled for another path before the
                                // bitmap arrives, and the tag check stops it showing the wrong
                                // image.
                                if (loadedPath.equals(imageView.getTag())) {
                                    imageView.setImageBitmap(bitmap);
                                }
                            }
                        }));
                return imageView;
            }
        };
        GridView gridView = (GridView) findViewById(R.id.image_scan_grid);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        findViewById(R.id.image_scan_btn_ok).setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = imagePaths.get(position);
        // A tap toggles the image. Selected paths are removed, and others are added only while
        // under the cap. With selectLength 3 and three images picked, tapping a fourth does
        // nothing.
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
        } else if (selectedPaths.size() < selectLength) {
            selectedPaths.add(path);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Only the OK button is registered, so any click here returns the selection, which may be
        // empty.
        Intent data = new Intent();
        data.putStringArrayListExtra("show_image_result_data", selectedPaths);
        setResult(RESULT_IMAGE_SCAN_OK, data);
        finish(true);
    }
}
