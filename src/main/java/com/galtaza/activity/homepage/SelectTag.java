/*
 * Fetches the server's tag list, shows each tag as a tappable view, and returns the tags the user
 * picks. onCreate reads the tags the caller already has from a JSON array extra, then loadTags
 * sends the request and keeps its token. onReponse reads the reply and posts it to the handler,
 * which on the main thread either builds the tag views through showTags or, on a connection error,
 * swaps in a refresh view. Taps toggle a check mark and update selectedTags, and the add button
 * sends selectedTags back to the caller.
 */
package com.galtaza.activity.homepage;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.util.CommonUtils;
import com.galtaza.service.callback.ResponseCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectTag extends BaseActivity implements View.OnClickListener,
        ResponseCallback {
    /**
     * The same key carries the incoming JSON array text of existing tags and the outgoing string
     * list of picked tags.
     */
    public static final String EXTRA_SELECT_TAG_DATA = "select_tag_data";
    private static final int MSG_LOAD_TAGS = 0;
    private static final int MSG_NETWORK_ERROR = 2;
    private Button leftButton;
    private Button rightButton;
    private LinearLayout tagContainer;
    /**
     * Token returned by httpService for the latest tag request; loadTags overwrites it on each
     * retry.
     */
    private Object  requestId;
    /**
     * Rebuilt by each showTags call, one view per array entry in array order.
     */
    private View[] tagViews;
    /**
     * Newest picks are inserted at index 0, so the caller receives them newest first.
     */
    private final ArrayList<String> selectedTags = new ArrayList<String>();// 最终添加的标签列表
    /**
     * Filled only from the intent and read only to refuse picking a tag the caller already has.
     */
    private final ArrayList<String> existingTags = new ArrayList<String>();// 添加前已经有的标签列表

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_tag);
        mContext = this;
        leftButton = (Button) findViewById(R.id.header_btn_left);
        rightButton = (Button) findViewById(R.id.header_right_btn);
        tagContainer = (LinearLayout) findViewById(R.id.select_tag_ll_main);

        leftButton.setText(R.string.str_select_tag);
        rightButton.setText(R.string.str_add);
        Drawable back_icn = getResources().getDrawable(R.drawable.icn_back);
        leftButton
                .setBackgroundResource(R.drawable.button_right_header_selector);
        leftButton.setCompoundDrawablesWithIntrinsicBounds(back_icn, null,
                null, null);
        rightButton.setVisibility(View.VISIBLE);
        rightButton
                .setBackgroundResource(R.drawable.button_right_header_selector);
        // Without the extra, existingTags stays empty and every tag can be picked; malformed JSON
        // makes the JSONArray constructor throw before any entry is added.
        if (getIntent().hasExtra(EXTRA_SELECT_TAG_DATA)) {
            existingTags.clear();
            String tag_array_str = getIntent().getExtras().getString(
                    EXTRA_SELECT_TAG_DATA);
            try {
                JSONArray array = new JSONArray(tag_array_str);
                for (int i = 0; i < array.length(); i++) {
                    // optString gives each element's string form, so ["a","b"] yields "a" and "b".
                    existingTags.add(array.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);


        // Listeners are set before the request goes out; a new request is sent every time the
        // activity is created.
        loadTags();

    }

    /**
     * Opens dialog 6, which the handler closes with dismissMyDialog(6) once a load reply arrives;
     * the refresh button on the error view calls this again.
     */
    private void loadTags() {
        showDialog(6);
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("mod=profile&func=tags_change");
        requestId = httpService
                .sendRequestWithParams(this, new String[] { "cmiajax/?",
                        urlBuilder.toString() }, null,
                        "REQUEST_TYPE_DATA",
                        "SERVER_TYPE_NORMAL");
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
                // Finishes without setResult, so the caller gets no tag list from this path.
                finish(true);
                break;
            case R.id.header_right_btn:
                Intent backIntent = new Intent();
                backIntent.putStringArrayListExtra(EXTRA_SELECT_TAG_DATA,
                        selectedTags);
                // The result code comes from IntroduceEdit, and the list is sent even when nothing
                // was picked.
                setResult(IntroduceEdit.RESULT_SELECT_TAG, backIntent);
                finish(true);
                break;
            default:
                break;
        }
    }

    /**
     * Built as a field initializer while the activity is constructed on the main thread, so its
     * messages run there and may touch views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Both senders set obj to a string, so toString never sees null from them.
            String str = msg.obj.toString();
            JSONObject data = null;
            switch (msg.what) {
                case MSG_LOAD_TAGS:
                    try {
                        data = new JSONObject(str);
                        if (data != null) {
                            // getInt throws JSONException when retcode is missing or not numeric;
                            // the catch below logs it. Any reply other than retcode 1 with the
                            // success retmean leaves the container unchanged.
                            if (data.getInt("retcode") == 1) {
                                if ("CMI_AJAX_RET_CODE_SUCC".equals(data
                                        .optString("retmean"))) {
                                    showTags(data.optString("data"), tagContainer);

                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Placed after the try/catch so the dialog also closes when parsing fails.
                    dismissMyDialog(6);
                    break;
                case MSG_NETWORK_ERROR:

                    LayoutInflater inflater = (LayoutInflater) LayoutInflater
                            .from(mContext);
                    View networkErrorView = inflater.inflate(
                            R.layout.network_error_news_layout, null);

                    Button btnRefresh = (Button) networkErrorView
                            .findViewById(R.id.network_error_btn_refresh);
                    btnRefresh.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            loadTags();

                        }
                    });
                    // Clears any tag views already shown so only the error layout fills the
                    // container.
                    tagContainer.removeAllViews();
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    tagContainer.addView(networkErrorView, params);
                    break;


            }

        }
    };

    /**
     * Expects a JSON array of objects with "tag" and "type"; an empty array leaves the container
     * untouched.
     */
    private void showTags(String tag_str, final LinearLayout parentLayout) {
        try {
            final JSONArray array = new JSONArray(tag_str);
            if (array != null && array.length() > 0) {
                LayoutInflater inflater = LayoutInflater.from(this);
                tagViews = new View[array.length()];

                for (int i = 0; i < array.length(); i++) {
                    View myView = (View) inflater.inflate(
                            R.layout.edit_introduce_user_tags, null);
                    final TextView tv = (TextView) myView
                            .findViewById(R.id.cate_name);
                    final ImageView iv = (ImageView) myView
                            .findViewById(R.id.cate_select_image);
                    ImageView iv_icon = (ImageView) myView
                            .findViewById(R.id.cate_imageview);
                    iv_icon.setVisibility(View.VISIBLE);
                    String tag = array.optJSONObject(i).optString("tag");
                    int type = array.optJSONObject(i).optInt("type");
                    // Icon choice: type 98 uses index 11, type 97 uses index 10, types 1 to 11 use
                    // type - 1 (type 3 gives index 2), and any other type keeps the icon as
                    // inflated.
                    if (type == 98) {
                        iv_icon.setImageResource(HomeMain.TAG_ICON_IDS[11]);
                    } else if (type < 12 && type > 0) {
                        iv_icon.setImageResource(HomeMain.TAG_ICON_IDS[type - 1]);
                    } else if (type == 97) {
                        iv_icon.setImageResource(HomeMain.TAG_ICON_IDS[10]);
                    }
                    tv.setText(tag);

                    final int index = i;

                    myView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The check mark's visibility is the selection state: visible means
                            // picked.
                            if (iv.getVisibility() == View.VISIBLE) {
                                iv.setVisibility(View.GONE);
                                // The stored value is array.optString(index), the whole element's
                                // JSON text, not the "tag" field shown in the view.
                                if (selectedTags.indexOf(array.optString(index)) != -1) {
                                    selectedTags.remove(array.optString(index));
                                }
                            } else {
                                // The limit is checked before the duplicate check; with
                                // IntroduceEdit.tagCount at 95, five picks are allowed and the
                                // sixth shows the limit toast.
                                if (selectedTags.size() < 100
                                        - IntroduceEdit.tagCount) {
                                    // Matching is exact string equality against the element's JSON
                                    // text.
                                    if (existingTags.indexOf(array
                                            .optString(index)) != -1) {
                                        CommonUtils.showToast(
                                                mContext,
                                                getString(R.string.str_had_add_tag));
                                    } else {
                                        iv.setVisibility(View.VISIBLE);
                                        selectedTags.add(0,
                                                array.optString(index));
                                    }
                                } else {
                                    CommonUtils.showToast(mContext, getString(R.string.str_limit_100_tag));
                                }
                            }

                        }
                    });
                    // Views are collected first and laid out together once the loop ends.
                    tagViews[i] = myView;
                }
                CommonUtils.arrangeTagViews(parentLayout, tagViews, mContext,
                        48);

                parentLayout.setVisibility(View.VISIBLE);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReponse(Object target, final InputStream input)
            throws IOException {
        // new String(bytes) decodes with the platform default charset.
        String content = new String(CommonUtils.readBytes(input));
        httpService.cancelRequest(target);
        // obtainMessage starts with what 0, the same value as MSG_LOAD_TAGS, so every reply
        // reaches the tag-parsing branch.
        Message msg = handler.obtainMessage();
        msg.obj = content;
        if (target.equals(requestId)) {
            msg.what = MSG_LOAD_TAGS;
        }
        handler.sendMessage(msg);

    }

    @Override
    public void onEvent(Object target, String action) {
        // Only the connection-error action shows the error view; every action is still passed on
        // to the base class.
        if (action.equals("com.galtaza.http.ConnectionError")) {
            Message msg = new Message();
            // An empty string keeps the handler's msg.obj.toString() from failing.
            msg.obj = "";
            msg.what = MSG_NETWORK_ERROR;
            handler.sendMessage(msg);
        }
        super.onEvent(target, action);
    }

    /**
     * Required by ResponseCallback; this activity takes no action on downloaded files.
     */
    @Override
    public void onFileDownloaded(Object target, InputStream input)
            throws IOException {

    }

}
