/*
 * Lets the user choose one of twelve categories for a tag text passed in by the launching
 * activity, saves the pair to the server, and returns the server's tag data. onCreate reads the
 * tag text, fills items from tagNames and wires up the list. onItemClick records the choice in
 * selectedType, and the right header button calls saveTag to send the request. The reply arrives
 * in onReponse and is passed to handler, which parses it, sets result code 2 with the tag under
 * tagDataExtra on success, and closes the progress dialog that saveTag opened.
 */
package com.galtaza.activity.homepage;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加/完善标签，输入文字后添加标签类型
 * <p>
 * 实现了 {@link View.OnClickListener}, {@link AdapterView.OnItemClickListener}, {@link ResponseCallback} 接口
 *
 */
public class AddTag extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, ResponseCallback {

	/**
	 * The what code handler uses to recognise the reply to saveTag's request.
	 */
	private static final int MSG_SAVE_TAG = 0;

	private Button leftButton;
	private Button rightButton;
	private ListView listView;
	private TagAdapter adapter;
	private View headerView;
	private TextView headerText;
	/**
	 * The chosen category, as a 1-based index into tagNames. It stays 0 until a row is tapped, and
	 * the add button refuses to save while it is 0.
	 */
	private int selectedType;
	/**
	 * The handle returned by sendRequestWithParams, which onReponse compares with the id of each
	 * reply.
	 */
	private Object requestId;

	/**
	 * getView draws these icons by row position, so their order and count (twelve) must match
	 * tagNames.
	 */
	protected static final int[] tagIcons = {

	R.drawable.icn_tag_music_black, R.drawable.icn_tag_tv_black,
			R.drawable.icn_tag_sport_black, R.drawable.icn_tag_tour_black,
			R.drawable.icn_tag_career_black, R.drawable.icn_tag_game_black,
			R.drawable.icn_tag_hobby_black, R.drawable.icn_tag_read_black,
			R.drawable.icn_tag_food_black, R.drawable.icn_tag_character_black,
			R.drawable.icn_tag_introduce_black, R.drawable.icn_tag_other_black

	};

	/**
	 * The label at index i stands for type i + 1 in selectedType and in the saved form.
	 */
	private final String[] tagNames = {
			"\u97f3\u4e50",
			"\u5f71\u89c6",
			"\u8fd0\u52a8",
			"\u65c5\u884c",
			"\u804c\u4e1a",
			"\u6e38\u620f",
			"\u4e1a\u4f59\u7231\u597d",
			"\u6587\u5316\u9605\u8bfb",
			"\u7f8e\u98df\u996e\u54c1",
			"\u6027\u683c",
			"\u81ea\u6211\u63cf\u8ff0",
			"\u5176\u4ed6" };

	private final ArrayList<TagItem> items = new ArrayList<TagItem>();
	public static final String tagDataExtra = "add_tag_data";
	/**
	 * The tag text from the intent, shown in the list header and sent as tagname.
	 */
	private String initialTag = "";

	/**
	 * Caches a row's child views so that a recycled row skips findViewById.
	 */
	private class ViewHolder {
		public RadioButton radioButton;
		public ImageView icon;
	}

	private class TagAdapter extends BaseAdapter {

		public int getCount() {
			return items.size();
		}

		public Object getItem(int arg0) {
			return items.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * When the list hands back a recycled row, arg1 is reused. Either way, the row is rebound
		 * from items and tagIcons at arg0, which does not count the header view.
		 */
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			ViewHolder holder = null;
			if (arg1 == null) {
				holder = new ViewHolder();
				arg1 = LayoutInflater.from(mContext).inflate(
						R.layout.add_tag_radiobutton, null);
				holder.radioButton = (RadioButton) arg1
						.findViewById(R.id.add_tag_rb);
				holder.icon = (ImageView) arg1.findViewById(R.id.add_tag_iv);
				arg1.setTag(holder);
			} else {
				holder = (ViewHolder) arg1.getTag();
			}
			holder.icon.setImageResource(tagIcons[arg0]);
			holder.radioButton.setText(items.get(arg0).tagName);
			// setChecked is set in both branches because a recycled row still holds its previous
			// checked state.
			if (items.get(arg0).selected) {
				holder.radioButton.setChecked(true);
			} else {
				holder.radioButton.setChecked(false);
			}
			return arg1;
		}

	}

	private class TagItem {
		public String tagName;
		public boolean selected;
		public int sortOrder;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_tag);
		Intent intent = getIntent();
		// The launching intent must carry extras, and the tag text is read from them under
		// tagDataExtra.
		initialTag = intent.getExtras().getString(tagDataExtra);
		mContext = this;
		leftButton = (Button) findViewById(R.id.header_btn_left);
		rightButton = (Button) findViewById(R.id.header_right_btn);
		listView = (ListView) findViewById(R.id.add_tag_listview);
		headerView = LayoutInflater.from(mContext).inflate(
				R.layout.add_tag_listview_header, null);
		headerText = (TextView) headerView.findViewById(R.id.add_tag_header_tv);
		leftButton.setText(R.string.str_add_tag);
		rightButton.setText(R.string.str_add);
		headerText.setText(initialTag);
		Drawable back_icn = getResources().getDrawable(R.drawable.icn_back);
		leftButton.setBackgroundResource(R.drawable.button_right_header_selector);
		leftButton.setCompoundDrawablesWithIntrinsicBounds(back_icn, null,
				null, null);
		rightButton.setVisibility(View.VISIBLE);
		rightButton
				.setBackgroundResource(R.drawable.button_right_header_selector);
		for (int i = 0; i < tagNames.length; i++) {
			TagItem item = new TagItem();
			item.tagName = tagNames[i];
			item.selected = false;

			items.add(item);
		}
		// The header is added before setAdapter because older ListView versions reject headers
		// added afterwards. The header then takes list position 0.
		listView.addHeaderView(headerView);
		adapter = new TagAdapter();
		listView.setAdapter(adapter);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			finish(true);
			break;
		case R.id.header_right_btn:
			// Saving is blocked until the user has picked a category.
			if (selectedType == 0) {
				CommonUtils.showToast(mContext,
						getString(R.string.str_select_tag_type_title));
				return;
			}
			saveTag(initialTag, selectedType);
			break;
		default:
			break;
		}
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Position 0 is the header view, so tapping it changes nothing.
		if (arg2 == 0) {
			return;
		}
		// The list is rebuilt so that only the tapped row is selected. For example, arg2 = 3 marks
		// index 2 and sets selectedType to 3.
		items.clear();

		for (int i = 0; i < tagNames.length; i++) {
			TagItem item = new TagItem();
			item.tagName = tagNames[i];
			if (i == arg2 - 1) {
				selectedType = i + 1;
				item.selected = true;
			} else
				item.selected = false;
			items.add(item);
		}
		adapter.notifyDataSetChanged();
	}

	private void saveTag(String tag, int type) {
		// A null or empty tag is rejected before the dialog is shown or a request is made.
		if (tag == null || tag.equals("")) {
			CommonUtils.showToast(mContext,
					getString(R.string.str_please_input_tag));
			return;
		}
		// Dialog id 2 is closed by dismissMyDialog(2) in handler once the reply has been
		// processed.
		showDialog(2);
		String s = "";
		// type 12 ("other") is sent to the server as 98
		if (type == 12)
			type = 98;
		try {
			JSONObject form = new JSONObject();
			form.put("tagname", tag);
			form.put("type", type);
			// The form is turned into JSON text and URL-encoded so it can travel as one query
			// value. For example, tag "a" with type 3 becomes {"tagname":"a","type":3}, encoded.
			s = URLEncoder.encode(String.valueOf(form), "UTF-8");
			requestId = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?",
					"mod=" + "profile" + "&func=" + "tag_save" + "&form=" + s },
					null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole body, releases the request, and passes the text to handler so that parsing
	 * and UI work run on handler's thread.
	 */
	public void onReponse(Object id, InputStream data) throws IOException {
		String str = new String(CommonUtils.readBytes(data));
		httpService.cancelRequest(id);
		Message msg = handler.obtainMessage();
		msg.obj = str;
		if (id.equals(requestId)) {
			msg.what = MSG_SAVE_TAG;
		}
		handler.sendMessage(msg);
	}

	public void onFileDownloaded(Object id, InputStream data) throws IOException {

	}

	/**
	 * Created along with the activity, so its messages run on that thread's looper.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String str = msg.obj.toString();
			switch (msg.what) {
			case MSG_SAVE_TAG:
				try {
					JSONObject data = new JSONObject(str);
					int retcode = data.getInt("retcode");
					// The save counts as successful only when retcode is 1 and retmean holds the
					// success code. Any other reply, or JSON that will not parse, shows the
					// save-failed toast.
					if (retcode == 1
							&& "CMI_AJAX_RET_CODE_SUCC".equals(data
									.optString("retmean"))) {
						String tag = data.optString("data");
						Intent resultIntent = new Intent();
						resultIntent.putExtra(tagDataExtra, tag);
						// Result code 2 carries the server's tag data back to the caller under
						// tagDataExtra.
						setResult(2, resultIntent);
						finish(true);
					} else {
						CommonUtils
								.showToast(mContext,
										getString(R.string.str_save_failed));
					}
				} catch (JSONException e) {
					CommonUtils.showToast(mContext,
							getString(R.string.str_save_failed));
					e.printStackTrace();
				}
				// Runs after both the success and the failure path, so the progress dialog always
				// closes once a reply has been handled.
				dismissMyDialog(2);
				break;
			}
		}
	};
}
