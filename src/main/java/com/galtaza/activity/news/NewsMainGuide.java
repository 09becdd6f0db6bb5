/*
 * Shows a one-time guide overlay for a single feed item that the caller passes as the "guide_data"
 * parcelable. The overlay holds the item's text and, when it has pictures, a strip of photos. The
 * pids string is parsed first as a JSON object keyed by picture id; if that fails, it is parsed as
 * a JSON array, and only its first element is used. The resulting PhotoDataTitle list goes to
 * showPhotos, which builds one view per photo and hands the views to CommonUtils.addViewsToLayout.
 * A tap anywhere on the overlay dismisses it with RESULT_OK.
 */
package com.galtaza.activity.news;

import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.homepage.PhotoDataTitle;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.UserConfig;
import com.galtaza.widget.FaceConversionUtil;
import com.galtaza.widget.TopCropImageView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsMainGuide extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_main_guide);
        mContext = this;
        // The extra may be absent; that case is handled by the final else branch, which leaves at
        // once.
        final NewsListDataCell dc = this.getIntent().getParcelableExtra("guide_data");
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.news_main_ll_guide);
        TextView tvGudieNews = (TextView) findViewById(R.id.user_news_guide_tv);
        LinearLayout llGuidePhotos = (LinearLayout) findViewById(R.id.user_news_guide_photos_ll);
        ImageView ivGuideIcon = (ImageView) findViewById(R.id.user_news_guide_birth_icon);
        // The whole root layout is the tap target, so any touch dismisses the guide. The user flag
        // is written first, and then RESULT_OK is set before finish.
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserConfig.putUserBoolean(NewsMainGuide.this, "guide_news_main", true);
                NewsMainGuide.this.setResult(RESULT_OK);
                NewsMainGuide.this.finish();
            }
        });
        if (dc != null) {
            // With an empty pids string no photo list is built, and only the text and icon rules
            // below apply.
            if (!dc.pids.equals("")) {
                ArrayList<PhotoDataTitle> showPhotoData = new ArrayList<PhotoDataTitle>();
                try {
                    // In the object form each key becomes thumbPath. The value's "580" field fills
                    // caption, which showPhotos passes to the image loader as the image source,
                    // and uploadTime.
                    JSONObject pids = new JSONObject(dc.pids);
                    for (Iterator iterator = pids.keys(); iterator.hasNext(); ) {
                        String key = (String) iterator.next();
                        JSONObject pid = pids.optJSONObject(key);
                        PhotoDataTitle photoDataTitle = new PhotoDataTitle();
                        photoDataTitle.caption = pid.optString("580");
                        photoDataTitle.title = "";
                        photoDataTitle.imagePath = "1";
                        photoDataTitle.uploadTime = pid.optString("580");
                        photoDataTitle.thumbPath = key;
                        showPhotoData.add(photoDataTitle);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    try {
                        JSONArray pids = new JSONArray(dc.pids);
                        JSONObject pid = pids.getJSONObject(0);
                        PhotoDataTitle photoDataTitle = new PhotoDataTitle();
                        photoDataTitle.caption = pid.optString("580");
                        photoDataTitle.title = "";
                        photoDataTitle.imagePath = "1";
                        photoDataTitle.uploadTime = pid.optString("580");
                        // The array form carries no key, so thumbPath gets the fixed value "1"
                        // instead of a picture id.
                        photoDataTitle.thumbPath = "1";
                        showPhotoData.add(photoDataTitle);
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }
                // INVISIBLE rather than GONE keeps the strip's space in the layout while its child
                // views are added.
                if (showPhotoData.size() > 0) {
                    llGuidePhotos.setVisibility(View.INVISIBLE);
                    // Of the feed fields passed here, showPhotos reads only feedType, which
                    // chooses the icon style when there is exactly one photo.
                    showPhotos(llGuidePhotos, showPhotoData, dc.feedType, dc.uid, dc.feedId, dc.isLike, dc.likeCount);
                }

            }
            SpannableString spannableString2 = FaceConversionUtil.getInstace().getExpressionStringAll(mContext, dc.desc,
                    tvGudieNews, 0);
            tvGudieNews.setText(spannableString2);
            // A non-empty birthInfo replaces the desc set just above, so only one of the two is ever
            // displayed.
            if (!dc.birthInfo.equals("")) {
                spannableString2 = FaceConversionUtil.getInstace().getExpressionStringAll(mContext, dc.birthInfo,
                        tvGudieNews, 0);
                tvGudieNews.setText(spannableString2);
            }
            // With birthInfo present, the photo strip is removed entirely and the icon keeps its
            // space but is not drawn. Without it, the icon takes no space at all.
            if (!dc.birthInfo.equals("")) {
                llGuidePhotos.setVisibility(View.GONE);
                ivGuideIcon.setVisibility(View.INVISIBLE);
            } else {
                ivGuideIcon.setVisibility(View.GONE);
            }
        } else {
            // Without guide data the activity reports RESULT_OK immediately and never writes the
            // guide flag.
            this.setResult(RESULT_OK);
            this.finish();
        }
    }

    /**
     * Picks one of three layouts by photo count: one large image for exactly 1 photo, three equal
     * squares for exactly 3, and two-column squares for any other count. Each view is stored at
     * its photo's index in views, and all of them are added to ll with the shared padding.
     */
    public void showPhotos(LinearLayout ll, ArrayList<PhotoDataTitle> showPhotoData, String feed_type, String uid2,
                           String feedid, int zan, int zan_count) {
        int screen_width = CommonUtils.getScreenWidth(this);
        final int size = showPhotoData.size();

        int padding = getResources().getDimensionPixelOffset(R.dimen.global_px48dp);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The array has exactly one slot per photo, and every branch fills each index it loops
        // over.
        View[] views = new View[size];
        if (size == 1) {
            View myView = inflater.inflate(R.layout.news_main_one_photo, null);
            TopCropImageView imageView = (TopCropImageView) myView
                    .findViewById(R.id.news_main_iv_one_photo);
            ImageView icnImageView = (ImageView) myView
                    .findViewById(R.id.news_main_iv_one_photo_icn);
            /** 动态类型 130、230、330 使用图标样式的图片 */
            if ("130".equals(feed_type) || "230".equals(feed_type) || "330".equals(feed_type)) {
                // The single photo spans the screen width minus the padding and takes a fixed
                // height from a dimension resource. For example, a 1080 px screen with 144 px
                // padding gives a width of 936.
                ViewGroup.LayoutParams params = icnImageView.getLayoutParams();
                params.width = screen_width - padding;
                params.height =  getResources().getDimensionPixelOffset(R.dimen.global_px300dp);
                icnImageView.setLayoutParams(params);
                icnImageView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                imageLoader.displayImage(showPhotoData.get(0).caption, icnImageView,
                        imageDownloadManager.bigPhotoOptions);
            } else {
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.width = screen_width - padding;
                params.height =  getResources().getDimensionPixelOffset(R.dimen.global_px300dp);
                imageView.setLayoutParams(params);
                icnImageView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                imageLoader.displayImage(showPhotoData.get(0).caption, imageView,
                        imageDownloadManager.bigPhotoOptions);
            }

            views[0] = myView;
        } else if (size == 3) {
            for (int i = 0; i < size; i++) {
                View myView = inflater.inflate(R.layout.news_main_three_photos, null);
                ImageView imageView = (ImageView) myView
                        .findViewById(R.id.news_main_iv_three_photos);
                // 26 px are reserved for the gaps. For example, (1080 - 144 - 26) / 3 = 303 px
                // squares. Every image gets a 10 px top margin.
                int width = (screen_width - padding - 26) / 3;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
                params.setMargins(0, 10, 0, 0);

                // Only the middle image (i == 1) gets 12 px on each side, which separates it from
                // its two neighbours.
                if (i % 2 != 0) {
                    params.setMargins(12, 10, 12, 0);
                }

                imageView.setLayoutParams(params);

                imageLoader.displayImage(showPhotoData.get(i).caption, imageView,
                        imageDownloadManager.smallPhotoOptions);
                views[i] = myView;
            }
        } else {
            for (int i = 0; i < size; i++) {
                View myView = inflater.inflate(R.layout.news_main_photos, null);
                ImageView imageView = (ImageView) myView.findViewById(R.id.news_main_iv_photos);
                // 12 px are reserved for the gap. For example, (1080 - 144 - 12) / 2 = 462 px
                // squares. Even indices get a right margin of 5 and odd indices a left margin of
                // 5, giving a 10 px gap within each pair.
                int width = (screen_width - padding - 12) / 2;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
                if (i % 2 == 0) {
                    params.setMargins(0, 10, 5, 0);
                } else {
                    params.setMargins(5, 10, 0, 0);
                }
                imageView.setLayoutParams(params);
                imageLoader.displayImage(showPhotoData.get(i).caption, imageView, imageDownloadManager.smallPhotoOptions);
                views[i] = myView;

            }
        }

        CommonUtils.addViewsToLayout(ll, views, this, padding);

    }

}
