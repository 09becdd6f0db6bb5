/*
 * Shows a list of tags passed in the intent and returns that list, possibly with entries removed,
 * when the user leaves. onCreate either renders one JSON array from "data" through showTags, with
 * flags for background colour and editing, or joins "same_data" and "diff_data" through
 * showMergedTags so that shared tags come first and are highlighted. When editing is on, tapping a
 * tag asks for confirmation, then rebuilds the views from the array without that entry and stores
 * the result in tagData. Both the header back button and the hardware back key return tagData with
 * result code 0.
 */
package com.galtaza.activity.homepage;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagDetails extends BaseActivity implements View.OnClickListener {
    /**
     * Key for the JSON array text that is returned to the caller.
     */
    public static final String EXTRA_TAG_DETAILS_DATA = "tag_details_data";
    private LinearLayout tagContainer;
    private Button leftButton;
    private View[] tagViews;
    /**
     * Assigned only in the "data" branch and after deletions, so the merged view returns an empty
     * string.
     */
    private String tagData = "";
    /**
     * Read only by showTags, which attaches delete listeners when it is true.
     */
    private boolean editable = false;
    /**
     * Height in whole pixels read from the global_px48dp dimension; getDimensionPixelOffset
     * truncates the fraction.
     */
    private int itemHeight;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_details);
        mContext = this;
        leftButton = (Button) findViewById(R.id.header_btn_left);
        tagContainer = (LinearLayout) findViewById(R.id.tag_details_ll);
        itemHeight = getResources().getDimensionPixelOffset(R.dimen.global_px48dp);
        leftButton.setText(R.string.str_tag_detail);
        Drawable back_icn = getResources().getDrawable(R.drawable.icn_back);
        leftButton
                .setBackgroundResource(R.drawable.button_right_header_selector);
        leftButton.setCompoundDrawablesWithIntrinsicBounds(back_icn, null,
                null, null);
        Intent intent = getIntent();
        // "data" takes priority; "same_data" is used only when "data" is absent, and with neither
        // extra no tags are built.
        if (intent.hasExtra("data")) {
            tagData = intent.getExtras().getString("data");
            boolean mySelf = intent.getExtras().getBoolean("my_self");
            boolean same_state = intent.getExtras().getBoolean("same_state");
            if (getIntent().hasExtra("edit")) {
                editable = intent.getExtras().getBoolean("edit");
            }
            showTags(tagData, mySelf, same_state);
        } else if (intent.hasExtra("same_data")) {
            String same = intent.getExtras().getString("same_data");
            String diff = intent.getExtras().getString("diff_data");
            showMergedTags(same, diff);
        }
        leftButton.setOnClickListener(this);
    }

    /**
     * Appends every diff entry onto sameArray, so indices below init_same_length are shared tags:
     * 2 same and 3 diff give 5 views, where 0-1 get same_tags_color and 2-4 get text_background.
     */
    private void showMergedTags(String same, String diff) {
        try {
            JSONArray sameArray = new JSONArray(same);
            JSONArray diffArray = new JSONArray(diff);
            int init_same_length = sameArray.length();
            for (int i = 0; i < diffArray.length(); i++) {
                sameArray.put(diffArray.get(i));
            }
            int all_length = sameArray.length();
            final LayoutInflater inflater = LayoutInflater
                    .from(TagDetails.this);
            tagViews = new View[all_length];
            for (int i = 0; i < all_length; i++) {
                View myView = (View) inflater.inflate(
                        R.layout.edit_introduce_user_tags, null);
                final TextView tv = (TextView) myView
                        .findViewById(R.id.cate_name);
                final ImageView iv_icon = (ImageView) myView
                        .findViewById(R.id.cate_imageview);
                final RelativeLayout rl = (RelativeLayout) myView.findViewById(R.id.cate_rl);
                // 先显示共同亲
                if (i < init_same_length) {
                    rl.setBackgroundResource(R.color.same_tags_color);
                } else {
                    rl.setBackgroundResource(R.color.text_background);
                }
                // Each element's JSON text is parsed again into an object; a non-object element
                // throws, and the catch leaves the container unarranged.
                JSONObject jsonObject = new JSONObject(sameArray.optString(i));
                if (jsonObject != null) {
                    String tag = jsonObject
                            .optString("tag");
                    tv.setText(tag);
                    int type = jsonObject
                            .optInt("type");
                    // Same icon mapping as in showTags: 98 gives index 11, 97 gives index 10, and
                    // 1 to 11 give type - 1.
                    if (type == 98) {
                        iv_icon.setImageResource(HomeMain.TAG_ICON_IDS[11]);
                    } else if (type < 12 && type > 0) {
                        iv_icon.setImageResource(HomeMain.TAG_ICON_IDS[type - 1]);
                    } else if (type == 97) {
                        iv_icon.setImageResource(HomeMain.TAG_ICON_IDS[10]);
                    }
                } else {
                    return;
                }

                tagViews[i] = myView;
            }

            // All views are built before any layout, so one bad entry means no tags are shown at
            // all.
            CommonUtils.arrangeTagViews(tagContainer, tagViews, mContext,
                    itemHeight);

            tagContainer.setVisibility(View.VISIBLE);
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_btn_left:
                Intent backIntent = new Intent();
                backIntent.putExtra(EXTRA_TAG_DETAILS_DATA, tagData);

                // Result code 0 equals Activity.RESULT_CANCELED, yet the extra still carries the
                // current tag list.
                setResult(0, backIntent);
                finish(true);
            default:
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sets the result before finishing so the caller receives tagData on a hardware back too;
        // the key is still passed to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Intent backIntent = new Intent();
            backIntent.putExtra(EXTRA_TAG_DETAILS_DATA, tagData);

            setResult(0, backIntent);
            finish(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a new tagViews array on each call, including each re-render after a deletion; an
     * empty array leads to an empty arrangement.
     */
    private void showTags(String tag_str, boolean mySelf, boolean same_state) {
        try {
            JSONArray array = new JSONArray(tag_str);
            if (array != null && array.length() >= 0) {
                int show_length = array.length();

                final LayoutInflater inflater = LayoutInflater.from(this);
                tagViews = new View[show_length];
                for (int i = 0; i < show_length; i++) {
                    View myView = (View) inflater.inflate(
                            R.layout.edit_introduce_user_tags, null);
                    final TextView tv = (TextView) myView
                            .findViewById(R.id.cate_name);
                    final ImageView iv_icon = (ImageView) myView
                            .findViewById(R.id.cate_imageview);
                    final RelativeLayout rl = (RelativeLayout) myView.findViewById(R.id.cate_rl);
                    // A single flag colours every entry, unlike showMergedTags, which colours by
                    // position.
                    if (same_state) {
                        rl.setBackgroundResource(R.color.same_tags_color);
                    } else {
                        rl.setBackgroundResource(R.color.text_background);
                    }
                    JSONObject jsonObject = new JSONObject(array.optString(i));
                    if (jsonObject != null) {
                        String tag = jsonObject
                                .optString("tag");
                        int type = jsonObject
                                .optInt("type");
                        if (type == 98) {
                            iv_icon.setImageResource(HomeMain.TAG_ICON_IDS[11]);
                        } else if (type < 12 && type > 0) {
                            iv_icon.setImageResource(HomeMain.TAG_ICON_IDS[type - 1]);
                        } else if (type == 97) {
                            iv_icon.setImageResource(HomeMain.TAG_ICON_IDS[10]);
                        }
                        tv.setText(tag);
                    } else {
                        return;
                    }

                    final int index = i;
                    // Without the edit extra no listener is attached, so the tags cannot be
                    // tapped.
                    if (editable) {
                        myView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The handler acts only on what 1; any other value leaves the tags
                                // as they are.
                                CommonUtils.showConfirmDialog(
                                        mContext,
                                        getString(R.string.str_sure_delete_the_tag),
                                        2,
                                        new Handler() {

                                            @Override
                                            public void handleMessage(
                                                    Message msg) {
                                                switch (msg.what) {
                                                    case 1:

                                                        // 去掉被删除的标签后重新显示
                                                        JSONArray temp = new JSONArray();
                                                        for (int j = 0; j < array
                                                                .length(); j++) {
                                                            if (j != index) {
                                                                try {
                                                                    temp.put(array
                                                                            .get(j));
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                        if (temp != null) {
                                                            tagData = temp
                                                                    .toString();
                                                            // The rebuild passes same_state false, so after a
                                                            // deletion every tag uses text_background even if it
                                                            // was highlighted before.
                                                            showTags(tagData,
                                                                    true, false);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        });

                            }
                        });
                    }

                    tagViews[i] = myView;
                }

                // Lays out the views only after the loop has finished, then makes the container
                // visible.
                CommonUtils.arrangeTagViews(tagContainer, tagViews, mContext,
                        itemHeight);

                tagContainer.setVisibility(View.VISIBLE);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
