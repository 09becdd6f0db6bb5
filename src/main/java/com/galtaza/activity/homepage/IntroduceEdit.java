/*
 * An Android screen where the user edits a self-introduction and a set of profile tags, opened
 * either after registration or from the profile. Each network call is sent through httpService and
 * stores its returned handle. onReponse matches the handle, tags the response body with a message
 * code and posts it to handler, which parses the JSON and updates views and the cached profile.
 * The tag list lives as a JSON array string in tagsJson; adding, deleting and child-activity
 * results all rewrite that string and call renderTags to rebuild the tag views. The autocomplete
 * box gets its rows from a local SQLite tags table through TagAdapter's filter, or from hot tags
 * fetched at start. A chosen tag goes to checkTag, and the server reply either adds it or opens
 * AddTag.
 */
package com.galtaza.activity.homepage;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.MainBox;
import com.galtaza.util.CommonUtils;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ResponseCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntroduceEdit extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, ResponseCallback {

	/**
	 * header
	 */
	private Button leftButton;
	private Button rightButton;
	private TextView titleView;

	/**
	 * content views
	 */
	private MyAutoCompleteTextView addTagInput;
	private EditText introduceInput;
	private TextView lengthView;
	private LinearLayout tagsContainer;
	private TextView noTagsView;
	/**
	 * 注册完成的页面变量
	 * */
	private LinearLayout registerButtonLayout;
	private LinearLayout registerTitleLayout;
	private Button skipButton;
	private Button saveButton;

	/**
	 * data
	 */
	private TagAdapter tagAdapter;
	/**
	 * Rows the dropdown currently shows. publishResults replaces them with database matches, and
	 * MSG_SHOW_DROPDOWN replaces them with hotTags when the box is empty.
	 */
	private final ArrayList<TagData> suggestions = new ArrayList<TagData>();
	/**
	 * Filled from the tags_change reply: a header row at index 0 with type "-1", then server tags
	 * of at most 10 characters. A size above 1 therefore means at least one real hot tag.
	 */
	private final ArrayList<TagData> hotTags = new ArrayList<TagData>();
	/**
	 * Scratch list that queryTagSuggestions fills during filtering; performFiltering hands out a
	 * copy of it.
	 */
	private final ArrayList<TagData> filteredTags = new ArrayList<TagData>();
	private SQLiteDatabase database;
	/**
	 * Set when the exact-match query finds nothing. onItemClick then treats position 0 as the
	 * synthetic "add new tag" row and uses newTagName instead of that row's decorated text.
	 */
	private boolean isNewTag = false;
	private String newTagName = "";
	/**
	 * JSON array text whose elements describe tags with "tag", "type" and "id" keys. An element
	 * may be an object or a string holding an object, because readers parse each element through
	 * optString. It stays null in the profile path until the user-info reply arrives.
	 */
	private String tagsJson;
	private View[] tagViews;
	/**
	 * At most this many views are built; when there are 8 or more tags, the eighth slot becomes a
	 * "show all" link.
	 */
	private final int maxTagsShown = 8;
	/**
	 * True when the intent carries EXTRA_FROM. It hides the header buttons, shows the registration
	 * layout, and changes what happens after hot tags load and after saving.
	 */
	private boolean fromRegister = false;
	/**
	 * Name and type of the last exact match. The prefix query uses them to skip the same row so it
	 * is not listed twice.
	 */
	private String lastTagName = "";
	private String lastTagType = "";
	/**
	 * Chooses which MainBox tab finishToMain opens. It is set from the fate-list reply.
	 */
	private boolean hasRecommend = false;

	/**
	 * requests
	 */
	private Object saveRequest;
	private Object tagCheckRequest;
	private Object tagsRequest;
	private Object fateRequest;
	private Object userInfoRequest;

	/**
	 * message
	 */
	private static final int MSG_SAVE_RESULT = 1;
	private static final int MSG_NETWORK_ERROR = 2;
	private static final int MSG_TAG_CHECK = 3;
	private static final int REQUEST_ADD_TAG = 4;
	private static final int MSG_TAGS_LOADED = 5;
	private static final int MSG_RECOMMEND_CHECK = 6;
	protected static final int MSG_SHOW_DROPDOWN = 7;
	private static final int MSG_USER_INFO = 8;

	/**
	 * result code
	 */
	public static final int RESULT_TAG_DETAILS = 0;
	public static final int RESULT_ADD_TAG = 2;
	public static final int RESULT_SELECT_TAG = 3;

	/**
	 * extra data
	 */
	public static final String EXTRA_FROM = "introduce_edit_from";
	public static final String EXTRA_INTRODUCE_DATA = "introduce_edit_introduce_data";

	public static final int MAX_TAG_COUNT = 100;

	/**
	 * Static, so its value is shared by every instance. renderTags sets it to the full number of
	 * tags, and the add paths compare it with MAX_TAG_COUNT before sending a check.
	 */
	public static int tagCount = 0;

	/**
	 * Key used in both directions: the current tagsJson goes to SelectTag under it, and the picked
	 * list comes back under it.
	 */
	protected static final String EXTRA_SELECT_TAG_DATA = "select_tag_data";

	/**
	 * Suggestion icons indexed by tag type. Types 1 to 11 use index type-1, type 97 uses 10, type
	 * 98 uses 11, and the "-1" rows use 12.
	 */
	protected static final int[] TAG_ICONS = {
			R.drawable.icn_tag_music_blue, R.drawable.icn_tag_tv_blue,
			R.drawable.icn_tag_sport_blue, R.drawable.icn_tag_tour_blue,
			R.drawable.icn_tag_career_blue, R.drawable.icn_tag_game_blue,
			R.drawable.icn_tag_hobby_blue, R.drawable.icn_tag_read_blue,
			R.drawable.icn_tag_food_blue, R.drawable.icn_tag_character_blue,
			R.drawable.icn_tag_introduce_blue, R.drawable.icn_tag_other_blue,
			R.drawable.icn_tag_blue, };

	private static final String TAG_KEY = "tag";
	private static final String TYPE_KEY = "type";
	private static final String TAGS_KEY = "tags";

	/**
	 * Created with the no-argument constructor while the activity is built, so messages run on
	 * that thread's looper. That is where every view update in the switch happens.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// Converts msg.obj with string concatenation, so a null object becomes the text
			// "null", which the JSON branches fail to parse.
			String str = "" + msg.obj;
			switch (msg.what) {
			// hasRecommend becomes true only for a success reply whose "data" is a non-empty
			// array. A reply that cannot be parsed also sets it to true.
			case MSG_RECOMMEND_CHECK:
				try {
					JSONObject recommend_data = new JSONObject(str);
					// Every reply on this screen counts as a success only when retcode is 1 and
					// retmean equals "CMI_AJAX_RET_CODE_SUCC".
					if (recommend_data.getInt("retcode") == 1
							&& "CMI_AJAX_RET_CODE_SUCC"
									.equals(recommend_data
											.optString("retmean"))) {
						JSONArray array = new JSONArray(
								recommend_data.optString("data"));
						if (array != null && array.length() > 0) {
							hasRecommend = true;
						} else {
							hasRecommend = false;
						}
					} else {
						hasRecommend = false;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					hasRecommend = true;
				}
				dismissMyDialog(-1);
				break;
			// chk "1" means the server recognises the tag. If the same name and type are already
			// in tagsJson the user gets a toast; otherwise the server's data object is added. A
			// missing data object, any other chk, or a failed reply sends the user to AddTag
			// instead.
			case MSG_TAG_CHECK:
				try {
					JSONObject data = new JSONObject(str);
					if (data != null
							&& data.getInt("retcode") == 1
							&& "CMI_AJAX_RET_CODE_SUCC".equals(data
									.optString("retmean"))) {
						JSONObject result_data = data
								.optJSONObject("data");

						if (result_data != null) {
							String chk = result_data.optString("chk");
							String tag = result_data.optString(TAG_KEY);
							String type = result_data.optString(TYPE_KEY);
							if ("1".equals(chk)) {
								if (hasTag(tag, type)) {
									CommonUtils
											.showToast(
													mContext,
													getString(R.string.str_had_add_tag_1)
															+ tag
															+ getString(R.string.str_had_add_tag_2));
									dismissMyDialog(MSG_RECOMMEND_CHECK);
								} else {
									// Passes the JSON text of the server's data object. addTag
									// stores it as a string element at the front of tagsJson.
									addTag(data.optString("data"));
									dismissMyDialog(MSG_RECOMMEND_CHECK);
								}
							} else {
								// 3跳转到添加页面
								Intent addIntent = new Intent(mContext,
										AddTag.class);
								// Sends the raw text from the input box, not the server's tag
								// value, so AddTag starts from what the user typed.
								addIntent.putExtra(
										"add_tag_data", ""
												+ addTagInput.getText());
								startActivityForResult(addIntent,
										REQUEST_ADD_TAG);
								dismissMyDialog(MSG_RECOMMEND_CHECK);
							}
						} else {
							// 3跳转到添加页面
							Intent addIntent = new Intent(mContext,
									AddTag.class);
							addIntent.putExtra(
									"add_tag_data", ""
											+ addTagInput.getText());
							startActivityForResult(addIntent,
									REQUEST_ADD_TAG);
							dismissMyDialog(MSG_RECOMMEND_CHECK);
						}
					} else {
						// 3跳转到添加页面
						Intent addIntent = new Intent(mContext,
								AddTag.class);
						addIntent.putExtra(
								"add_tag_data", ""
										+ addTagInput.getText());
						startActivityForResult(addIntent,
								REQUEST_ADD_TAG);
						dismissMyDialog(MSG_RECOMMEND_CHECK);
					}
				} catch (JSONException e) {
					CommonUtils.showToast(mContext,
							getString(R.string.network_error_str));
					e.printStackTrace();
					dismissMyDialog(MSG_RECOMMEND_CHECK);
				}
				break;
			case MSG_NETWORK_ERROR:
				String errStr = getString(R.string.network_error_str);
				CommonUtils.showToast(mContext, errStr);
				dismissMyDialog(-1);
				break;
			// On success the saved tags and intro are copied into the cached profile. The
			// registration path then goes to the main screen; the profile path returns RESULT_OK
			// to its caller.
			case MSG_SAVE_RESULT:
				try {
					JSONObject json = new JSONObject(str);
					if (json.getInt("retcode") == 1
							&& "CMI_AJAX_RET_CODE_SUCC".equals(json
									.optString("retmean"))) {
						userManager.getProfile().tags = tagsJson;
						userManager.getProfile().intro = introduceInput.getText() + "";
						userManager.setProfile(userManager.getProfile());

						CommonUtils.showToast(mContext,
								getString(R.string.str_save_successful));

						if (fromRegister) {
							finishToMain();

							// 完成注册的行为统计
							ServiceLocator.getInstance(mContext)
									.getUserStore()
									.registerStep("200422", userManager.getProfile().uid);
							// Leaves the switch here, so the dismissMyDialog call after the if is
							// not reached on the registration path.
							break;
						} else {
							setResult(RESULT_OK);
							finish();
							setActivityInAnimation();
						}
					} else {
						CommonUtils.showToast(mContext,
								getString(R.string.str_save_failed));
					}
				} catch (JSONException e) {
					CommonUtils.showToast(mContext,
							getString(R.string.str_save_failed));
					e.printStackTrace();
				}
				dismissMyDialog(MSG_NETWORK_ERROR);
				break;
			// hotTags is cleared before the check. If suggestions already holds rows at this
			// moment, it stays empty and the hot-tag dropdown will not show. Example: a reply with
			// three tags, one of 12 characters, yields [header, tag1, tag2].
			case MSG_TAGS_LOADED:
				try {
					JSONObject data = new JSONObject(str);
					if (data != null
							&& data.getInt("retcode") == 1
							&& "CMI_AJAX_RET_CODE_SUCC".equals(data
									.optString("retmean"))) {

						JSONArray dataArray = data.getJSONArray("data");

						hotTags.clear();
						if (dataArray != null && dataArray.length() > 0) {
							if (suggestions.size() <= 0) {
								for (int i = 0; i < dataArray.length(); i++) {
									final TagData tag = new TagData();
									tag.name = dataArray.getJSONObject(i)
											.optString(TAG_KEY);
									tag.type = dataArray.getJSONObject(i)
											.optString(TYPE_KEY);
									if (tag.name.length() <= 10) {
										hotTags.add(tag);
									}
								}
								final TagData firstData = new TagData();
								firstData.name = getString(R.string.str_hot_tag);
								firstData.type = "-1";
								hotTags.add(0, firstData);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// In the registration path the fate-list request is chained here and its reply
				// dismisses the dialog. Otherwise the dialog is dismissed now.
				if (fromRegister) {
					// 如果是注册完成，则要检测否有有缘人
					loadFateList();
				} else {
					dismissMyDialog(-1);
				}
				break;
			case MSG_SHOW_DROPDOWN:
				// Shows hot tags only while the box is empty and at least one real tag exists
				// besides the header row. Touching a box that has text leaves the filtered rows in
				// place.
				if (hotTags.size() > 1
						&& addTagInput.getText().length() <= 0) {
					suggestions.clear();
					suggestions.addAll(hotTags);
					tagAdapter.notifyDataSetChanged();
					if (suggestions.size() > 0) {
						addTagInput.showDropDown();
					}
				}
				break;
			// Copies the extended profile fields into the cached profile. income is read from the
			// nested verify.status object. Any exception is caught, and the view setup after the
			// try still runs from whatever the profile holds.
			case MSG_USER_INFO:
				dismissMyDialog(-1);
				try {
					JSONObject result = new JSONObject(str);
					int retcode = result.optInt("retcode");
					if (retcode == 1) {
						JSONObject data = result.optJSONObject("data");
						userManager.getProfile().child = data.optString("child");
						userManager.getProfile().career = data.optString("career");
						userManager.getProfile().company = data.optString("company");
						userManager.getProfile().companyName = data
								.optString("company_name");
						userManager.getProfile().workStates = data.optString("work_states");
						userManager.getProfile().smoke = data.optString("smoke");
						userManager.getProfile().drink = data.optString("drink");
						userManager.getProfile().money = data.optString("money");
						userManager.getProfile().childPlan = data.optString("childplan");
						userManager.getProfile().marriagePlan = data
								.optString("marriageplan");
						userManager.getProfile().intro = data.optString("intro");
						userManager.getProfile().income = data
								.optJSONObject("verify")
								.optJSONObject("status")
								.optInt("income");

						String tag = data.optString("tagsinfo");
						userManager.getProfile().tags = tag;
						userManager.updateProfile(userManager.getProfile());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Whether or not the reply succeeded, tags come from the cached profile.
				tagsJson = userManager.getProfile().tags;

				String intro = "";
				// An intro passed in the intent takes precedence over the cached one. The cached
				// one has "<br />" turned back into newlines for editing.
				if (getIntent()
						.hasExtra(IntroduceEdit.EXTRA_INTRODUCE_DATA)) {
					final Bundle extras = getIntent().getExtras();
					intro = extras
							.getString(IntroduceEdit.EXTRA_INTRODUCE_DATA);
				} else {
					if (userManager.getProfile().intro != null) {
						intro = userManager.getProfile().intro.replace("<br />", "\n");
					}
				}

				if (intro != null && !intro.equals("")) {
					introduceInput.setText(intro);
					// Counter format is length/1000, e.g. a 45-character intro shows "45/1000".
					final int number = intro.length();
					lengthView.setText(String.valueOf(String.valueOf(number)
							+ "/" + 1000));
				}

				if ((tagsJson != null) && (!tagsJson.equals(""))) {
					renderTags(tagsJson);
				} else {
					tagsContainer.setVisibility(View.GONE);
					noTagsView.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduce);
		final Intent intent = getIntent();

		// mContext must be set before anything below uses it for toasts, the database or the
		// adapter.
		mContext = this;

		leftButton = (Button) findViewById(R.id.header_btn_left);
		rightButton = (Button) findViewById(R.id.header_right_btn);
		titleView = (TextView) findViewById(R.id.header_text_center);
		addTagInput = (MyAutoCompleteTextView) findViewById(R.id.introduce_edit_et_add_tag);
		introduceInput = (EditText) findViewById(R.id.introduce_edit_et_introduce);
		lengthView = (TextView) findViewById(R.id.introduce_edit_tv_max_lenght);
		tagsContainer = (LinearLayout) findViewById(R.id.introduce_edit_ll_tag_parent);
		registerButtonLayout = (LinearLayout) findViewById(R.id.introduce_edit_ll_register_btn);
		registerTitleLayout = (LinearLayout) findViewById(R.id.introduce_edit_ll_register_title);
		skipButton = (Button) findViewById(R.id.introductJump);
		saveButton = (Button) findViewById(R.id.introductBtnSave);
		noTagsView = (TextView) findViewById(R.id.introduce_edit_tv_no_tags);

		database = CommonUtils.getDatabase(mContext);
		tagAdapter = new TagAdapter();

		leftButton.setText(R.string.home_main_text_introduce);
		rightButton.setText(R.string.str_save);
		final Drawable back_icn = getResources().getDrawable(R.drawable.icn_back);
		leftButton.setBackgroundResource(R.drawable.button_right_header_selector);	
		leftButton.setCompoundDrawablesWithIntrinsicBounds(back_icn, null, null, null);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundResource(R.drawable.button_right_header_selector);

		// Registration path: tagsJson is set to "" so the tag area starts empty, and the two
		// registerStep calls log entry to this page. The profile path loads user info instead, and
		// its reply fills in the intro and tags.
		if (intent.hasExtra(IntroduceEdit.EXTRA_FROM)) {
			// 如果是注册完成，则要隐藏自我介绍和确定按钮，并显示完成注册标题
			fromRegister = true;
			tagsJson = "";
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
			titleView.setText(R.string.str_register_complete);
			registerButtonLayout.setVisibility(View.VISIBLE);
			registerTitleLayout.setVisibility(View.VISIBLE);
			saveButton.setOnClickListener(this);
			skipButton.setOnClickListener(this);
			skipButton.setText(Html.fromHtml(getString(R.string.str_skip)));

			// 统计注册完成页进入
			ServiceLocator.getInstance(mContext).getUserStore()
					.registerStep("200420", userManager.getProfile().uid);

			// 统计上传资料页，保存后记录200422，跳过则记录200423
			ServiceLocator.getInstance(mContext).getUserStore()
					.registerStep("200421", userManager.getProfile().uid);
		} else {
			loadUserInfo(userManager.getProfile().uid);
		}

		// In the profile path tagsJson is still null here, so the empty state shows until
		// MSG_USER_INFO renders the tags.
		if ((tagsJson != null) && (!tagsJson.equals(""))) {
			renderTags(tagsJson);
		} else {
			tagsContainer.setVisibility(View.GONE);
			noTagsView.setVisibility(View.VISIBLE);
		}

		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		// Both paths fetch hot tags. Its reply, MSG_TAGS_LOADED, fills hotTags for the empty-box
		// dropdown.
		requestTagsChange();
		// Filtering, and so the SQLite lookups, start after one typed character.
		addTagInput.setThreshold(1);
		addTagInput.setAdapter(tagAdapter);
		addTagInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		addTagInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView arg0,
					final int arg1, final KeyEvent arg2) {
				// Done first checks the tag limit, then rejects whitespace-only input, and only
				// then sends the text to checkTag. Returning false leaves the event unconsumed so
				// the default IME handling still runs.
				if (arg1 == EditorInfo.IME_ACTION_DONE) {
					if (tagCount >= MAX_TAG_COUNT) {
						CommonUtils.showToast(mContext,
								getString(R.string.str_limit_100_tag));
						addTagInput.setText("");
					} else {
						if (addTagInput.getText().toString().trim().equals("")) {
							addTagInput.setText("");
							CommonUtils
									.showToast(mContext,
											getString(R.string.str_new_tag_can_not_include_space));
						} else {
							checkTag(addTagInput.getText().toString());
						}
					}
				}
				return false;
			}
		});
		addTagInput.setOnItemClickListener(this);
		addTagInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View arg0, final MotionEvent arg1) {
				// Each touch-down asks handler to show hot tags. Returning false lets the box
				// still take focus and place the cursor.
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					handler.sendEmptyMessage(MSG_SHOW_DROPDOWN);
				}
				return false;
			}
		});

		introduceInput.addTextChangedListener(new TextWatcher() {

			private int selectionStart;
			private int selectionEnd;
			private CharSequence lastText;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				lastText = s;

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				// Updates the counter on every change. When the text passes 1000 characters, the
				// span from one before the selection start to the selection end is deleted.
				// Example: typing a 1001st character at the end gives a cursor at 1001 and deletes
				// 1000..1001.
				int number = s.length();
				lengthView.setText(String.valueOf(String.valueOf(number) + "/"
						+ 1000));
				selectionStart = introduceInput.getSelectionStart();
				selectionEnd = introduceInput.getSelectionEnd();
				if (lastText.length() > 1000) {
					CommonUtils.showToast(mContext,
							getString(R.string.str_can_not_show_more));
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					// setText re-runs this watcher with the shortened text, which is no longer
					// over the limit, so the deletion does not repeat.
					introduceInput.setText(s);
					introduceInput.setSelection(tempSelection);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		// Clears the add-tag box each time the screen resumes, including on return from AddTag,
		// SelectTag or TagDetails.
		addTagInput.setText("");
		super.onResume();
	}

	/**
	 * 搜索匹配的标签
	 */
	private void queryTagSuggestions(final String tag, final int type) {
		// type 1 runs an exact-name lookup and type 2 runs a prefix lookup limited to five rows.
		// Both order by count and keep only rows with chk 1, a type other than '0' or '99', and a
		// name of at most 10 characters. Any other type value runs no query.
		Cursor c = null;
		String sql = "", args[] = new String[1];

		if (type == 2) {
			sql = "select id AS _id ,tag, type from tags where tag like ? and chk = 1 and type != '0' and type != '99' and length(tag) <= 10 "
					+ " ORDER BY count DESC limit 5";
			args[0] = tag + "%";
		} else if (type == 1) {
			sql = "select id AS _id ,tag, type from tags where tag = ? and chk = 1 "
					+ " and type != '0' and type != '99' and length(tag) <= 10 ORDER BY count DESC";
			args[0] = tag;
		}

		if (!sql.equals("")) {
			c = database.rawQuery(sql, args);

			while (c.moveToNext()) {
				final TagData data = new TagData();
				data.name = c.getString(c.getColumnIndex(TAG_KEY));
				data.type = c.getString(c.getColumnIndex(TYPE_KEY));
				// Exact matches are added first and remembered in lastTagName and lastTagType. The
				// prefix pass then skips only the row equal to the last remembered match.
				if (type == 1) {
					filteredTags.add(data);
					lastTagName = data.name;
					lastTagType = data.type;
				} else if (type == 2) {
					if (!lastTagName.equals(data.name)
							|| !lastTagType.equals(data.type)) {
						filteredTags.add(data);
					}
				}
			}

			// When no exact match exists, a synthetic row with type "-1" is added. Because
			// performFiltering runs the exact query before the prefix query, this row sits at
			// position 0. Example: typing "ru" with no exact tag gives the new-tag row first, then
			// prefix hits.
			if (type == 1 && c.getCount() == 0) {
				final TagData data = new TagData();
				newTagName = tag;
				data.name = getString(R.string.str_add_new_tag_1) + tag
						+ getString(R.string.str_add_new_tag_2);
				data.type = "-1";
				isNewTag = true;
				filteredTags.add(data);
			}
			c.close();
		}
	}

	/**
	 * 渲染标签
	 */
	private void renderTags(final String tag_str) {
		try {
			// Rebuilds the tag views from scratch. tagCount gets the full array length, while at
			// most maxTagsShown views are created.
			final JSONArray array = new JSONArray(tag_str);
			if (array == null || array.length() < 0) {
				tagsContainer.setVisibility(View.GONE);
				noTagsView.setVisibility(View.VISIBLE);
				return;
			}
			tagCount = array.length();
			final int length = tagCount < maxTagsShown ? tagCount : maxTagsShown;
			final LayoutInflater inflater = LayoutInflater.from(this);
			tagViews = new View[length];

			for (int i = 0; i < length; i++) {
				final View myView = inflater
						.inflate(R.layout.edit_introduce_user_tags, null);
				final TextView tv = (TextView) myView
						.findViewById(R.id.cate_name);
				final ImageView iv_icon = (ImageView) myView
						.findViewById(R.id.cate_imageview);
				// Each element's "id" must be decimal text, because Integer.valueOf converts it
				// into the TextView id.
				final JSONObject jsonObject = new JSONObject(array.optString(i));
				if (jsonObject == null) {
					return;
				}
				final String tag = jsonObject.optString(TAG_KEY);
				final int tag_id = Integer.valueOf(jsonObject.optString("id"));
				tv.setText(tag);
				tv.setId(tag_id);
				// When there are at least 8 tags, the last built view becomes "show all" and opens
				// TagDetails with the full JSON text. Example: 10 tags give 7 tag views plus the
				// link, and so do exactly 8.
				if (length == maxTagsShown && i == length - 1) {
					iv_icon.setVisibility(View.GONE);
					tv.setText(R.string.str_show_all_tags);

					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							final Intent detailsIntent = new Intent(mContext,
									TagDetails.class);
							detailsIntent.putExtra("data", tag_str);
							detailsIntent.putExtra("my_self", true);
							detailsIntent.putExtra("edit", true);
							startActivityForResult(detailsIntent,
									REQUEST_ADD_TAG);
						}
					});
				} else {
					// Icon by type: 1 to 11 use HomeMain.TAG_ICON_IDS[type-1], 98 uses index 11
					// and 97 uses index 10. Any other type keeps the layout's default image.
					final int type = jsonObject.optInt(TYPE_KEY);
					if (type == 98) {
						iv_icon.setImageResource(HomeMain.TAG_ICON_IDS[11]);
					} else if (type < 12 && type > 0) {
						iv_icon.setImageResource(HomeMain.TAG_ICON_IDS[type - 1]);
					} else if (type == 97) {
						iv_icon.setImageResource(HomeMain.TAG_ICON_IDS[10]);
					}
					final int index = i;
					// Tapping a tag asks for confirmation. On message 1 the tag is dropped by
					// rebuilding the array without the captured index, taken from the array this
					// render parsed, and the screen re-renders.
					myView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							CommonUtils.showConfirmDialog(
									mContext,
									getString(R.string.str_sure_delete_the_tag),
									2, new Handler() {
										@Override
										public void handleMessage(
												final Message msg) {
											switch (msg.what) {
											case 1:
												final JSONArray temp = new JSONArray();
												for (int j = 0; j < array
														.length(); j++) {
													if (j == index) {
														continue;
													} else {
														try {
															temp.put(array
																	.get(j));
														} catch (final JSONException e) {
															e.printStackTrace();
														}
													}
												}

												if (temp != null) {
													tagsJson = temp.toString();
													renderTags(tagsJson);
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
			CommonUtils.arrangeTagViews(tagsContainer, tagViews, mContext);

			// Visibility depends on the full tag count, not on how many views were built.
			if (array.length() == 0) {
				tagsContainer.setVisibility(View.GONE);
				noTagsView.setVisibility(View.VISIBLE);
			} else {
				noTagsView.setVisibility(View.GONE);
				tagsContainer.setVisibility(View.VISIBLE);
			}
			// Clears the box after every render, so a successfully added tag also empties the
			// input.
			addTagInput.setText("");
		} catch (final JSONException e) {
			tagsContainer.setVisibility(View.GONE);
			noTagsView.setVisibility(View.VISIBLE);
			e.printStackTrace();
		}
	}

	private void checkTag(final String tag) {
		try {
			showDialog(MSG_RECOMMEND_CHECK);
			// Sends {"tagname": tag} URL-encoded as the form parameter. The reply arrives as
			// MSG_TAG_CHECK.
			JSONObject form = new JSONObject();
			form.put("tagname", tag);
			final String s = String.valueOf(form);
			tagCheckRequest = httpService.sendRequestWithParams(
					this,
					new String[] {
							"cmiajax/?",
							"mod=profile&func=tag_check&form=" + Uri.encode(s) },
					null, "REQUEST_TYPE_DATA",
					"SERVER_TYPE_NORMAL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void saveIntroduce() {
		try {
			showDialog(MSG_NETWORK_ERROR);
			final StringBuilder sb = new StringBuilder();
			sb.append("mod=profile&func=aboutme_save&form=");
			final JSONObject form = new JSONObject();
			form.put("uid", userManager.getProfile().uid);
			final JSONObject aboutme = new JSONObject();

			// The intro and the note_changed flag are sent only when the text differs from the
			// cached intro or the cached one is null.
			if (userManager.getProfile().intro == null || !userManager.getProfile().intro.equals(introduceInput.getText() + "")) {
				aboutme.put("intro", introduceInput.getText() + "");
				aboutme.put("note_changed", "1");	
			}			

			// Sends only the id of each tag, in tagsJson order. Example: elements with ids "5" and
			// "9" give "tags":["5","9"]. With no tags the key is left out.
			if (tagsJson != null && tagsJson.length() > 0) {
				final JSONArray tags = new JSONArray();
				JSONArray array = new JSONArray(tagsJson);
				for (int i = 0; i < array.length(); i++) {
					final JSONObject jsonObject = new JSONObject(array.optString(i));
					if (jsonObject != null) {
						final String tag_id = jsonObject.optString("id");
						tags.put(tag_id);
					}
				}
				aboutme.put("tags", tags);
			}

			form.put("aboutme", aboutme);
			sb.append(Uri.encode(form.toString()));

			final String args[] = new String[] { "cmiajax/?",
					sb.toString() };
			saveRequest = httpService.sendRequestWithParams(this, args, null,
					"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReponse(final Object id, final InputStream data)
			throws IOException {
		// Reads the whole body into a string before cancelling the request. An id that matches no
		// stored handle leaves what at 0, which handler ignores.
		final String str = new String(CommonUtils.readBytes(data));
		httpService.cancelRequest(id);
		final Message msg = handler.obtainMessage();
		msg.obj = str;

		if (id.equals(saveRequest)) {
			msg.what = MSG_SAVE_RESULT;
		} else if (id.equals(tagCheckRequest)) {
			msg.what = MSG_TAG_CHECK;
		} else if (id.equals(tagsRequest)) {
			msg.what = MSG_TAGS_LOADED;
		} else if (id.equals(fateRequest)) {
			msg.what = MSG_RECOMMEND_CHECK;
		} else if (id.equals(userInfoRequest)) {
			msg.what = MSG_USER_INFO;
		}
		handler.sendMessage(msg);
	}

	@Override
	public void onFileDownloaded(final Object id, final InputStream data)
			throws IOException {
	}

	@Override
	public void onClick(final View v) {

		switch (v.getId()) {
		// Registration save rules: an empty intro with no tags is refused; with no tags the
		// trimmed intro needs at least 20 characters; with tags the intro must be either empty or
		// at least 20 characters. "[]" counts as no tags. Example: 12 characters with tags is
		// refused, and 0 characters with tags is saved.
		case R.id.introductBtnSave:
			final String introduce = introduceInput.getText().toString().trim();
			if (introduce.length() <= 0
					&& (tagsJson == null || tagsJson.length() <= 0 || tagsJson
							.equals("[]"))) {
				CommonUtils.showToast(mContext,
						getString(R.string.str_no_tag_or_introduce));
			} else if (tagsJson == null || tagsJson.length() <= 0
					|| tagsJson.equals("[]")) {
				if (introduce.length() >= 20) {
					saveIntroduce();
				} else {
					CommonUtils.showToast(mContext,
							getString(R.string.str_introduce_need_more_than_20));
					return;
				}
			} else {
				if (introduce.length() >= 20 || introduce.length() <= 0) {
					saveIntroduce();
				} else {
					CommonUtils.showToast(mContext,
							getString(R.string.str_introduce_need_more_than_20));
					return;
				}
			}
			break;
		case R.id.introductJump:
			finishToMain();
			// 统计跳过行为
			if (getIntent().hasExtra(IntroduceEdit.EXTRA_FROM)) {
				ServiceLocator.getInstance(mContext).getUserStore()
						.registerStep("200423", userManager.getProfile().uid);
			}
			break;
		case R.id.header_btn_left:
			finish(true);
			break;
		case R.id.header_right_btn:
			final String intro = introduceInput.getText() + "";
			// The 20-character minimum applies here only when the cached intro is non-empty.
			if (intro.trim().length() < 20 && userManager.getProfile().intro.length() > 0) {
				CommonUtils.showToast(mContext,
						getString(R.string.str_introduce_need_more_than_20));
				return;
			}
			saveIntroduce();
			break;
		default:
			break;
		}
	}

	private void finishToMain() {
		// Opens MainBox on the "recommend" tab when fate results were found and on "search"
		// otherwise, then finishes this screen.
		if (hasRecommend) {
			Intent mainIntent = new Intent(mContext, MainBox.class);
			mainIntent.putExtra("tabName", "recommend");
			startActivity(mainIntent);
			finish();
			setActivityInAnimation();
		} else {
			Intent mainIntent = new Intent(mContext, MainBox.class);
			mainIntent.putExtra("tabName", "search");
			startActivity(mainIntent);
			finish();
			setActivityInAnimation();
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> arg0, final View arg1,
			final int arg2, final long arg3) {
		// Position 0 with an empty box is the hot-tag header row, which opens the server's tag
		// list to pick from.
		if (addTagInput.getText().length() <= 0 && arg2 == 0) {
			Intent selectIntent = new Intent(mContext, SelectTag.class);
			selectIntent.putExtra(EXTRA_SELECT_TAG_DATA, tagsJson);
			startActivityForResult(selectIntent, REQUEST_ADD_TAG);
		} else {
			// Position 0 while isNewTag is set is the synthetic row. It checks the stored
			// newTagName, not the row's decorated text, and puts that name back in the box.
			if (isNewTag && !newTagName.equals("")
					&& suggestions != null && arg2 == 0) {
				if (tagCount >= MAX_TAG_COUNT) {
					CommonUtils.showToast(mContext,
							getString(R.string.str_limit_100_tag));
					addTagInput.setText("");
				} else {
					if (newTagName.trim().equals("")) {
						addTagInput.setText("");
						CommonUtils
								.showToast(mContext,
										getString(R.string.str_new_tag_can_not_include_space));
					} else {
						checkTag(newTagName);
						addTagInput.setText(newTagName);
						addTagInput.setSelection(newTagName.length());
					}
				}
			} else {
				// Any other row puts the tag name in the box and, if under the limit, sends it to
				// checkTag.
				if ((suggestions != null) && (suggestions.size() > arg2)) {
					final String tag = suggestions.get(arg2).name;
					addTagInput.setText(tag);	
					addTagInput.setSelection(tag.length());

					if (tagCount >= MAX_TAG_COUNT) {
						CommonUtils.showToast(mContext,
								getString(R.string.str_limit_100_tag));
						addTagInput.setText("");
					} else {
						checkTag(tag);
					}
				}
			}
		}

		// Clearing focus closes the editing state after a pick.
		addTagInput.clearFocus();
	}

	/***
	 * 请求热门标签
	 */

	private void requestTagsChange() {
		// Requests the hot-tag list; the reply is handled as MSG_TAGS_LOADED.
		showDialog(MSG_RECOMMEND_CHECK);
		final StringBuilder sb = new StringBuilder();
		sb.append("mod=profile&func=tags_change");
		final String args[] = new String[] { "cmiajax/?",
				sb.toString() };
		tagsRequest = httpService.sendRequestWithParams(this, args, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	/**
	 * 加载有缘人列表
	 */
	public void loadFateList() {
		try {
			// Asks for up to 10 fate entries for this user. Only reached in the registration path
			// after hot tags load, and its reply decides hasRecommend.
			final JSONObject form = new JSONObject();
			form.put("uid", userManager.getProfile().uid);
			form.put("nums", 10);
			final String s = String.valueOf(form);
			fateRequest = httpService
					.sendRequestWithParams(this,
							new String[] {
									"cmiajax/?",
									"mod=fate&func=getAppFateList&form=" + s },
							null, "REQUEST_TYPE_DATA",
							"SERVER_TYPE_NORMAL");
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when both the name and the type match an element of tagsJson. A parse
	 * failure or NullPointerException is caught and yields false, as does an empty array.
	 */
	private boolean hasTag(final String tagString, final String type) {
		boolean z = false;
		try {
			JSONArray array = new JSONArray(tagsJson);
			if (array == null || array.length() <= 0) {
				return z;
			}
			for (int i = 0; i < array.length(); i++) {
				final JSONObject jsonObject = new JSONObject(array.optString(i));
				if (jsonObject == null) {
					return z;
				}
				final String tag = jsonObject.optString(TAG_KEY);
				final String type_str = jsonObject.optString(TYPE_KEY);
				if (tagString.equals(tag) && type.equals(type_str)) {
					return true;
				}
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		} catch (final NullPointerException e) {
			e.printStackTrace();
		}

		return z;
	}

	@Override
	public void onEvent(final Object source, final String event) {
		// A connection error is turned into MSG_NETWORK_ERROR with an empty body. Every event is
		// still passed to super.
		if (event.equals("com.galtaza.http.ConnectionError")) {
			final Message msg = new Message();
			msg.obj = "";
			msg.what = MSG_NETWORK_ERROR;
			handler.sendMessage(msg);
		}
		super.onEvent(source, event);
	}

	private void addTag(final String json_str) {
		// The new entry is put at index 0, so the newest tag renders first. Existing elements are
		// copied through optString, so after this every element is a string. Example: ["A","B"]
		// plus "C" gives ["C","A","B"].
		if ((tagsJson != null) && (!tagsJson.equals(""))) {
			try {
				JSONArray array = new JSONArray(tagsJson);
				if (array != null && array.length() >= 0) {
					ArrayList<String> arrayList = new ArrayList<String>();
					for (int i = 0; i < array.length(); i++) {
						arrayList.add(array.optString(i));
					}
					arrayList.add(0, json_str);
					JSONArray tempArray= new JSONArray();
					for(int i = 0; i < arrayList.size(); i++){
						tempArray.put(arrayList.get(i));
					}
					
					tagsJson = tempArray.toString();
					renderTags(tagsJson);
					return;
				}
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		} else {
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(json_str);
			tagsJson = jsonArray.toString();
			renderTags(tagsJson);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Sets the application's foreground flag before handling any result. Only REQUEST_ADD_TAG
		// results with non-null data are acted on.
		AgentApplication.foreground = true;
		if (requestCode == REQUEST_ADD_TAG) {
			if (data == null) {
				return;
			}
			String tag_str = "";

			switch (resultCode) {
			// TagDetails returns the whole replacement list. Because this code equals
			// RESULT_CANCELED, a cancelled return with data lands here too and changes nothing
			// unless the extra holds text.
			case RESULT_TAG_DETAILS:
				tag_str = data.getExtras().getString("tag_details_data");
				if (tag_str != null && tag_str.length() > 0) {
					tagsJson = tag_str;
					renderTags(tagsJson);
				}
				break;
			// SelectTag returns the picked entries, each added as AddTag's is.
			case RESULT_SELECT_TAG:
				for (String picked : data.getStringArrayListExtra(EXTRA_SELECT_TAG_DATA)) {
					addTag(picked);
				}
				break;
			case RESULT_ADD_TAG:
				tag_str = data.getExtras().getString("add_tag_data");
				try {
					JSONObject jsonObject = new JSONObject(tag_str);
					if (jsonObject != null) {
						final String tag = jsonObject.optString(TAG_KEY);
						final String type = jsonObject.optString(TYPE_KEY);
						// A tag with the same name and type as one already held triggers a toast
						// and is not added.
						if (hasTag(tag, type)) {
							CommonUtils.showToast(
									mContext,
									getString(R.string.str_had_add_tag_1)
											+ tag
											+ getString(R.string.str_had_add_tag_2));
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (tag_str != "" && tag_str.length() > 0) {
					addTag(tag_str);
				}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 适配推荐标签数据
	 * 
	 */
	private class TagAdapter extends BaseAdapter implements Filterable {

		/**
		 * Row count follows suggestions, which publishResults or the hot-tag message replace.
		 */
		@Override
		public int getCount() {
			return suggestions.size();
		}

		@Override
		public Object getItem(final int arg0) {
			// An out-of-range position returns the boxed position instead of throwing.
			if (arg0 >= suggestions.size()) {
				return arg0;
			}
			return suggestions.get(arg0);
		}

		@Override
		public long getItemId(final int arg0) {
			return arg0;
		}

		public class ViewHolder {
			public TextView titleView;
			public ImageView iconView;
			public Button titleButton;
		}

		@Override
		public View getView(final int arg0, View arg1, final ViewGroup arg2) {
			ViewHolder holder;
			if (arg1 == null) {
				holder = new ViewHolder();
				arg1 = LayoutInflater.from(mContext).inflate(
						R.layout.autocompletetextview_item, null);
				holder.iconView = (ImageView) arg1
						.findViewById(R.id.autocomplete_imageview);
				holder.titleView = (TextView) arg1
						.findViewById(R.id.autocomplete_textview);
				holder.titleButton = (Button) arg1
						.findViewById(R.id.autocomplete_tv_title);
				arg1.setTag(holder);
			} else {
				holder = (ViewHolder) arg1.getTag();
			}

			// Row 0 with an empty box is drawn as the hot-tag header button; every other row shows
			// an icon and the tag name.
			if (arg0 == 0 && addTagInput.getText().length() <= 0) {
				holder.titleButton.setVisibility(View.VISIBLE);
				holder.iconView.setVisibility(View.GONE);
				holder.titleButton.setText(R.string.str_hot_tag);
				holder.titleView.setVisibility(View.GONE);
			} else {
				holder.titleView.setVisibility(View.VISIBLE);
				holder.iconView.setVisibility(View.VISIBLE);
				holder.titleButton.setVisibility(View.GONE);
				if (suggestions == null || suggestions.size() <= arg0) {
					return arg1;
				}
				// type must be numeric text, because Integer.valueOf parses it. The icon mapping
				// follows TAG_ICONS; any other type keeps whatever image the row already had.
				final int type = Integer
						.valueOf(suggestions.get(arg0).type);
				if (type == 98) {
					holder.iconView.setImageResource(TAG_ICONS[11]);
				} else if (type == -1) {
					holder.iconView.setImageResource(TAG_ICONS[12]);
				} else {
					if (type < 12 && type > 0) {
						holder.iconView.setImageResource(TAG_ICONS[type - 1]);
					} else if (type == 97) {
						holder.iconView.setImageResource(TAG_ICONS[10]);
					}
				}
				holder.titleView.setText(suggestions.get(arg0).name);
			}
			return arg1;
		}

		@Override
		public Filter getFilter() {
			return filter;
		}

		/**
		 * Created once in the constructor and returned by getFilter for every filtering pass.
		 */
		private TagFilter filter;

		private class TagFilter extends Filter {

			// 该方法运行在非UI线程中，不允许对UI进行操作
			@Override
			protected synchronized Filter.FilterResults performFiltering(
					final CharSequence constraint) {
				final FilterResults results = new FilterResults();

				// Builds the matches in a separate list and returns a copy in results.values;
				// publishResults moves it into suggestions on the UI thread.
				filteredTags.clear();
				// Lookups run only while the box has text, and the new-tag state is reset at the
				// start of each pass. With an empty box the results are empty, and the hot tags
				// come back through MSG_SHOW_DROPDOWN instead.
				if (addTagInput.getText().length() > 0) {
					isNewTag = false;
					newTagName = "";

					queryTagSuggestions(constraint.toString(), 1);
					queryTagSuggestions(constraint.toString(), 2);
				}
				results.values = new ArrayList<TagData>(filteredTags);
				results.count = filteredTags.size();

				return results;
			}

			// 该方法运行在UI线程中，可以对UI进行操作
			@Override
			protected void publishResults(final CharSequence constraint,
					final Filter.FilterResults results) {
				suggestions.clear();
				if (results.values != null) {
					suggestions.addAll((ArrayList<TagData>) results.values);
				}
				// Zero results invalidate the adapter; otherwise the list is refreshed with the
				// new rows.
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}

		public TagAdapter() {
			this.filter = new TagFilter();
		}
	}

	/**
	 * Holds one suggestion row. The type "-1" marks the hot-tag header and the synthetic new-tag
	 * row.
	 */
	private class TagData {
		private String name;
		private String type;
	}

	public void loadUserInfo(final String uid) {
		// Requests the extended profile for the given uid. The reply, MSG_USER_INFO, fills the
		// cached profile, the intro box and the tag views.
		try {
			final JSONObject params = new JSONObject();
			params.put("uid", uid);
			final String s = params.toString();
			userInfoRequest = httpService
					.sendRequestWithParams(this,
							new String[] {
									"cmiajax/?",
									"mod=profile&func=getUserMoreinfo&form="
											+ s },
							null, "REQUEST_TYPE_DATA",
							"SERVER_TYPE_NORMAL");
			showDialog(MSG_RECOMMEND_CHECK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
