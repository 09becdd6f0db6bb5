/*
 * An activity that edits the user's friend-search conditions: age range, current area, education,
 * hometown and marriage types. onCreate shows label text handed in through intent extras and fills
 * formData with ids parsed from the stored user profile. Tapping a row opens ScrollPicker with
 * formData under request 1000, and onActivityResult copies the ids that come back into formData
 * and rebuilds that row's label. Saving sends formData as JSON through httpService. onReponse
 * hands the reply to messageHandler, which on success writes the ids back into the profile,
 * returns the labels with result code 17 and closes. Connection errors come in through onEvent and
 * are shown as a toast.
 */
package com.galtaza.activity.homepage;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsEdit extends BaseActivity implements View.OnClickListener,
		ResponseCallback {

	/**
	 * Values for Message.what, read by messageHandler to choose a branch.
	 */
	private static final int MSG_SAVE_RESULT = 0;// 保存结果

	private static final int MSG_NETWORK_ERROR = 1;// 网络错误

	// RequestId
	private Object conditionsRequestId; // 获取uid好友条件列表
	/**
	 * onReponse compares incoming request ids with this one to tag the reply as a save result.
	 */
	private Object saveRequestId; // 保存编辑

	// View
	private RelativeLayout ageLayout, areaLayout, educationLayout, hukouLayout,
			marriageLayout;
	private TextView ageText, areaText, educationText, hukouText, marriageText;

	/**
	 * Only marriageValue gets an initial value. The others stay null until onCreate reads them
	 * from the intent extras.
	 */
	private String ageValue, areaValue, educationValue, hukouValue,
			marriageValue = "";

	private Button headerLeftBtn, headerRightBtn;		  //头部 左右按钮


	/**
	 * The five *_KEY extras carry label text both ways: the caller passes it in for onCreate, and
	 * the same keys carry the edited labels back after a successful save.
	 */
	public static final String AGE_KEY = "friends_age";

	public static final String AREA_KEY = "friends_area";

	public static final String EDUCATION_KEY = "friends_education";

	public static final String HUKOU_KEY = "friends_hukou";

	public static final String MARRIAGE_KEY = "friends_marriage";

	/**
	 * Key under which formData is passed to ScrollPicker in every onClick branch.
	 */
	public static final String DATA_KEY = "friends_data";
	
	
	// Fields
	private final EditFriendsDataCell formData = new EditFriendsDataCell();

	/**
	 * Expects the launching intent to carry extras: getExtras() would return null without them,
	 * and the calls to getString on it would then fail. The labels come from the caller as they
	 * are, while the ids in formData come from the profile, so the two are set up separately.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_friends);
		marriageValue = getString(R.string.str_unlimited);
		Intent intent = getIntent();
		ageValue = intent.getExtras().getString(AGE_KEY);
		areaValue = intent.getExtras().getString(AREA_KEY);
		educationValue = intent.getExtras().getString(EDUCATION_KEY);
		hukouValue = intent.getExtras().getString(HUKOU_KEY);
		marriageValue = intent.getExtras().getString(MARRIAGE_KEY);

		// mContext is used later for the picker Intents and the toasts raised from messageHandler.
		mContext = this;
		headerLeftBtn = (Button) findViewById(R.id.header_btn_left);		//头部左button
		headerRightBtn = (Button) findViewById(R.id.header_right_btn);		// 头部右button

		ageLayout = (RelativeLayout) findViewById(R.id.friends_edit_rl_age); 	//年龄  RelativeLayout
		areaLayout = (RelativeLayout) findViewById(R.id.friends_edit_rl_area); // 所在省市区 RelativeLayout
		educationLayout = (RelativeLayout) findViewById(R.id.friends_edit_rl_education);    // 学历		RelativeLayout
		hukouLayout = (RelativeLayout) findViewById(R.id.friends_edit_rl_hukou);			// 籍贯		RelativeLayout
		marriageLayout = (RelativeLayout) findViewById(R.id.friends_edit_rl_marriage); 	    //  婚姻状况			RelativeLayout

		ageText = (TextView) findViewById(R.id.friends_edit_tv_age);
		areaText = (TextView) findViewById(R.id.friends_edit_tv_area);
		educationText = (TextView) findViewById(R.id.friends_edit_tv_education);
		hukouText = (TextView) findViewById(R.id.friends_edit_tv_hukou);
		marriageText = (TextView) findViewById(R.id.friends_edit_tv_marriage);

		// Header
			headerLeftBtn.setText(R.string.str_friend_require);
			headerRightBtn.setText(R.string.str_save);
			Drawable back_icn = getResources().getDrawable(R.drawable.icn_back);
			headerLeftBtn
					.setBackgroundResource(R.drawable.button_right_header_selector);
			headerLeftBtn.setCompoundDrawablesWithIntrinsicBounds(back_icn, null,
					null, null);

			headerRightBtn.setVisibility(View.VISIBLE);
			headerRightBtn
					.setBackgroundResource(R.drawable.button_right_header_selector);

		ageText.setText(ageValue);
		areaText.setText(areaValue);
		educationText.setText(educationValue);
		hukouText.setText(hukouValue);
		marriageText.setText(marriageValue);

		// 初始化数据
		formData.educationId = Integer
				.valueOf(!CommonUtils.isEmpty(userManager.getProfile().friendsEducation) ? userManager
						.getProfile().friendsEducation : "0");
		// Each stored profile string is parsed with Integer.valueOf, and an empty value is
		// replaced by "0" first. A non-numeric value would throw NumberFormatException.
		formData.homeProvinceId = Integer
				.valueOf(!CommonUtils.isEmpty(userManager.getProfile().friendsHomeLocation) ? userManager
						.getProfile().friendsHomeLocation : "0");
		formData.homeCityId = Integer
				.valueOf(!CommonUtils.isEmpty(userManager.getProfile().friendsHomeSubLocation) ? userManager
						.getProfile().friendsHomeSubLocation : "0");
		formData.locationProvinceId = Integer
				.valueOf(!CommonUtils.isEmpty(userManager.getProfile().friendsLocations) ? userManager
						.getProfile().friendsLocations : "0");
		formData.locationCityId = Integer
				.valueOf(!CommonUtils.isEmpty(userManager.getProfile().friendsSubLocations) ? userManager
						.getProfile().friendsSubLocations : "0");
		// Joins the profile's marriage array with commas, so {"1","3"} becomes "1,3". A null or
		// empty array gives "", which saveCondition then leaves out of the request.
		StringBuilder ids = new StringBuilder();
		String[] marriages = userManager.getProfile().friendsMarriage;
		if (marriages != null && marriages.length > 0) {
			for (int i = 0; i < marriages.length; i++) {
				ids.append(marriages[i]);
				if (i < marriages.length - 1) {
					ids.append(",");
				}
			}
		} else {
			ids.append("");
		}
		formData.marriageIds = ids.toString();

		// Ages are parsed in the same way, so a missing bound becomes 0. The age label logic in
		// onActivityResult treats 0 as having no bound.
		formData.maxAge = Integer.valueOf(!CommonUtils.isEmpty(userManager.getProfile().maxAge) ? userManager
				.getProfile().maxAge : "0");
		formData.minAge = Integer.valueOf(!CommonUtils.isEmpty(userManager.getProfile().minAge) ? userManager
				.getProfile().minAge : "0");

		ageLayout.setOnClickListener(this);
		areaLayout.setOnClickListener(this);
		educationLayout.setOnClickListener(this);
		hukouLayout.setOnClickListener(this);
		marriageLayout.setOnClickListener(this);
		headerLeftBtn.setOnClickListener(this);
		headerRightBtn.setOnClickListener(this);

	}

	/**
	 * Reads the whole reply into a String using the platform default charset and cancels the
	 * request id. It then posts the text to messageHandler, so the UI work runs on the thread that
	 * owns the handler rather than the callback's thread.
	 */
	public void onReponse(Object requestId, InputStream responseStream)
			throws IOException {
		String jsonString = new String(CommonUtils.readBytes(responseStream));
		httpService.cancelRequest(requestId);

		Message msg = messageHandler.obtainMessage();
		msg.obj = jsonString;

		if (requestId.equals(saveRequestId)) {
			msg.what = MSG_SAVE_RESULT;
		}

		messageHandler.sendMessage(msg);

	}

	public void onFileDownloaded(Object requestId, InputStream responseStream)
			throws IOException {

	}

	/**
	 * All rows launch the picker with request 1000, so the picker's result code is what tells
	 * which field came back. Each branch parses the returned id strings with Integer.valueOf
	 * before updating formData and the row's label.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AgentApplication.foreground = true;
		switch (requestCode) {
		case 1000:
			switch (resultCode) {
			case 203: // 年龄
				String minAge = data.getExtras().getString("minAge");
				String maxAge = data.getExtras().getString("maxAge");
				formData.minAge = Integer.valueOf(minAge);
				formData.maxAge = Integer.valueOf(maxAge);
				String showAgeTxt = "";
				// Rules for the age label, by example: 0/0 shows unlimited; 0/30 shows "30" plus
				// the under-age text; 25/35 shows "25 - 35" plus the age text; 25/61 shows "25"
				// plus the at-least text; 61/61 shows str_at_least_60_years_of_age; 30/30 shows
				// "30" plus the age text.
				if (formData.minAge <= 0 && formData.maxAge <= 0) {
					showAgeTxt = getString(R.string.home_main_text_str_unlimited);
				} else if (formData.minAge <= 0 && formData.maxAge > 0) {
					showAgeTxt = formData.maxAge
							+ getString(R.string.str_under_the_age);

				} else if (formData.minAge > 0 && formData.maxAge > 0) { // 大于零
					if (formData.minAge != formData.maxAge) {
						if (formData.minAge < 61 && formData.maxAge < 61) {
							showAgeTxt = formData.minAge + " - "
									+ formData.maxAge
									+ getString(R.string.str_age);
						} else if (formData.minAge < 61
								&& formData.maxAge >= 61) {
							showAgeTxt = formData.minAge
									+ getString(R.string.str_at_least_years_of_age);
						}
					} else {
						if (formData.minAge == formData.maxAge) {
							if (formData.minAge == 61) {
								showAgeTxt = getString(R.string.str_at_least_60_years_of_age);
							} else {
								showAgeTxt = formData.minAge
										+ getString(R.string.str_age);
							}
						}
					}

				} else if (formData.minAge >= 61) {
					// Reached when maxAge is 0 or less and minAge is at least 61. A smaller
					// positive minAge with no max falls to the next branch instead, so 30 shows
					// "30" plus the at-least text.
					showAgeTxt = getString(R.string.str_at_least_60_years_of_age);
				} else {
					showAgeTxt = formData.minAge
							+ getString(R.string.str_at_least_years_of_age);
				}
				ageText.setText(showAgeTxt);

				break;
			case 202: // 所在地区
				String pName = data.getExtras().getString("pName");
				String cName = data.getExtras().getString("cName");
				String pId = data.getExtras().getString("pId");
				String cId = data.getExtras().getString("cId");
				formData.locationProvinceId = Integer.valueOf(pId);
				formData.locationCityId = Integer.valueOf(cId);
				// When both ids are 0, or only the province is chosen (city 0), only pName is
				// shown. Otherwise the province and city names are joined with no separator.
				if (formData.locationProvinceId == formData.locationCityId
						&& formData.locationProvinceId == 0) {
					areaText.setText(pName);
				} else if (formData.locationProvinceId > 0
						&& formData.locationCityId == 0) {
					areaText.setText(pName);
				} else {
					areaText.setText(pName + cName);
				}

				break;
			case 226: // 婚姻状况
				// The ids string is kept exactly as the picker sent it, comma-separated, and
				// becomes the "marriage" field when saving. The display text goes into
				// marriageValue, which is what a successful save returns.
				String ids = data.getExtras().getString("ids");
				String mariage = data.getExtras().getString("mariage_str");
				formData.marriageIds = ids;
				marriageValue = mariage;
				marriageText.setText(marriageValue);
				break;
			case 210: // 籍贯
				String pName_ = data.getExtras().getString("pName");
				String cName_ = data.getExtras().getString("cName");
				String pId_ = data.getExtras().getString("pId");
				String cId_ = data.getExtras().getString("cId");
				formData.homeProvinceId = Integer.valueOf(pId_);
				formData.homeCityId = Integer.valueOf(cId_);
				// Same label rule as the area branch: a zero city id shows only the province name.
				if (formData.homeProvinceId == formData.homeCityId
						&& formData.homeProvinceId == 0) {
					hukouText.setText(pName_);
				} else if (formData.homeProvinceId > 0
						&& formData.homeCityId == 0) {
					hukouText.setText(pName_);
				} else {
					hukouText.setText(pName_ + cName_);
				}
				break;
			case 206: // 学历
				String educationStr = data.getExtras().getString("itemName");
				String educationId = data.getExtras().getString("itemId");
				formData.educationId = Integer.valueOf(educationId);
				educationText.setText(educationStr);
				break;
			}

			break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Every picker row sends the current formData through its parcel form. The picker therefore
	 * works on a copy, and its choices reach this activity only through the result extras handled
	 * in onActivityResult.
	 */
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		/*
		 * 返回
		 */
		case R.id.header_btn_left:
			finish(true);
			break;

		/*
		 * 保存
		 */

		case R.id.header_right_btn:
			saveCondition();
			break;

		/*
		 * 年龄
		 */
		case R.id.friends_edit_rl_age:

			intent = new Intent(mContext,
					com.galtaza.activity.commen.ScrollPicker.class);
			intent.putExtra("type", "age");
			intent.putExtra("scrollDataType", 0);
			intent.putExtra(DATA_KEY, formData);
			startActivityForResult(intent, 1000);
			break;

		/*
		 * 所在区域
		 */
		case R.id.friends_edit_rl_area:

			intent = new Intent(mContext,
					com.galtaza.activity.commen.ScrollPicker.class);
			intent.putExtra("type", "city");
			intent.putExtra("scrollDataType", 0);
			intent.putExtra(DATA_KEY, formData);
			startActivityForResult(intent, 1000);

			break;

		/*
		 * 学历
		 */
		case R.id.friends_edit_rl_education:

			intent = new Intent(mContext,
					com.galtaza.activity.commen.ScrollPicker.class);
			intent.putExtra("type", "education");
			intent.putExtra("scrollDataType", 0);
			intent.putExtra(DATA_KEY, formData);
			startActivityForResult(intent, 1000);

			break;

		/*
		 * 籍贯
		 */
		case R.id.friends_edit_rl_hukou:

			intent = new Intent(mContext,
					com.galtaza.activity.commen.ScrollPicker.class);
			intent.putExtra("type", "hukou");
			intent.putExtra("scrollDataType", 0);
			intent.putExtra(DATA_KEY, formData);
			startActivityForResult(intent, 1000);

			break;

		/*
		 * 婚姻状况
		 */
		case R.id.friends_edit_rl_marriage:

			intent = new Intent(mContext,
					com.galtaza.activity.commen.ScrollPicker.class);
			intent.putExtra("type", "friend_marriage");
			intent.putExtra("scrollDataType", 0);
			intent.putExtra(DATA_KEY, formData);
			startActivityForResult(intent, 1000);

			break;
		}

	}

	/**
	 * Builds the query text "mod=profile&func=condition_save&form=" followed by JSON of the form
	 * {"uid":…, "condition":{…}}. Area and hometown are each sent as "province,city", so province
	 * 11 with city 0 becomes "11,0". The progress dialog opened here is closed in messageHandler
	 * when the save reply arrives.
	 */
	public void saveCondition() {

		showDialog(2);

		try {
			StringBuilder url = new StringBuilder();
			url.append("mod=profile&func=condition_save&form=");
			JSONObject formJson = new JSONObject();
			formJson.put("uid", userManager.getProfile().uid);
			JSONObject conditionJson = new JSONObject();
			conditionJson.put("min_age", formData.minAge);
			conditionJson.put("max_age", formData.maxAge);
			conditionJson.put("education", formData.educationId);
			conditionJson.put("locations", formData.locationProvinceId + ","
					+ formData.locationCityId);
			conditionJson.put("homelocation", formData.homeProvinceId + ","
					+ formData.homeCityId);
			// An empty marriage string leaves the "marriage" key out of the request entirely.
			if (!formData.marriageIds.equals("")) {
				conditionJson.put("marriage", formData.marriageIds);
			}
			formJson.put("condition", conditionJson);
			url.append(formJson);
			// The returned handle is stored so that onReponse can tell this reply apart from
			// others.
			saveRequestId = httpService.sendRequestWithParams(this,
					new String[] { "cmiajax/?", url.toString() },
					null, "REQUEST_TYPE_DATA",
					"SERVER_TYPE_NORMAL");

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Created as a field when the activity is built, so it is bound to that thread's Looper. Every
	 * screen change caused by network replies goes through it.
	 */
	private final Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// For MSG_NETWORK_ERROR, onEvent sets obj to "", so toString here is safe on that
			// path.
			String resultStr = msg.obj.toString();

			switch (msg.what) {
			
			
			/*
			 * 保存编辑结果
			 */
			case MSG_SAVE_RESULT:

				dismissMyDialog(-1);

				// 解释string返回JSONObject

				try {

					JSONObject resultObj = new JSONObject(resultStr);
					// A save counts as successful only when retcode is 1 and retmean equals the
					// success text. A missing retcode makes getInt throw, and the catch below
					// shows the failure toast.
					if (resultObj.getInt("retcode") == 1
							&& "CMI_AJAX_RET_CODE_SUCC"
									.equals(resultObj.optString("retmean"))) {
							
							CommonUtils.showToast(mContext,
							 getString(R.string.str_save_successful));

						// On success the stored profile is updated from formData as strings,
						// matching the form onCreate parses them from on the next visit.
						userManager.getProfile().friendsEducation = formData.educationId + "";		//教育程度
						userManager.getProfile().friendsHomeLocation = formData.homeProvinceId + "";		//籍贯 
						userManager.getProfile().friendsHomeSubLocation = formData.homeCityId + "";
						userManager.getProfile().friendsLocations = formData.locationProvinceId + "";
						userManager.getProfile().friendsSubLocations = formData.locationCityId + "";
						// An empty marriage selection is stored as a one-element array holding "".
						// When onCreate joins that back, it gives "" again.
						if (formData.marriageIds == null || formData.marriageIds.equals("")) {
							userManager.getProfile().friendsMarriage = new String[] { "" };
						} else {
							userManager.getProfile().friendsMarriage = formData.marriageIds.split(",");
						}
						
						userManager.getProfile().maxAge = formData.maxAge + "";
						userManager.getProfile().minAge = formData.minAge + "";
						userManager.updateProfile(userManager.getProfile());
						// Hands the current labels back to the caller under the same keys onCreate
						// reads, with result code 17.
						Intent intent=new Intent();
						intent.putExtra(AGE_KEY, ageText.getText()+"");
						intent.putExtra(AREA_KEY, areaText.getText()+"");
						intent.putExtra(EDUCATION_KEY, educationText.getText()+"");
						intent.putExtra(HUKOU_KEY, hukouText.getText()+"");
						intent.putExtra(MARRIAGE_KEY, marriageValue);
						setResult(17, intent);

						finish(true);
					} else {
						CommonUtils.showToast(mContext,
								getString(R.string.str_save_failed));
					}
				} catch (JSONException e) {
					 CommonUtils.showToast(mContext, getString(R.string.str_save_failed));
					
					e.printStackTrace();
				}

				break;

			// Only a toast is shown here. formData and the labels stay as they are, so the user
			// can try saving again.
			case MSG_NETWORK_ERROR:
				String err_msg_and = getString(R.string.network_error_str);
				CommonUtils.showToast(mContext, err_msg_and);
				break;
			}
		}
	};

	/**
	 * Only the connection-error event is turned into a handler message. Every event is still
	 * passed on to the base class afterwards.
	 */
	public void onEvent(Object sender, String event) {

		if (event.equals("com.galtaza.http.ConnectionError")) {
			Message msg = new Message();
			msg.obj = "";
			msg.what = MSG_NETWORK_ERROR;
			messageHandler.sendMessage(msg);
		}

		super.onEvent(sender, event);
	}

	/**
	 * Asks the server for the given uid's conditions with "dict" set to false and keeps the
	 * request handle. The dialog is shown only after the request has been sent, and any exception,
	 * JSON or otherwise, is only printed.
	 */
	public void loadConditions(String uid) {
		try {
			JSONObject formJson = new JSONObject();
			formJson.put("uid", uid);
			formJson.put("dict", false);
			String formParam = formJson.toString();
			conditionsRequestId = httpService.sendRequestWithParams(this, new String[] {
					"cmiajax/?",
					"mod=profile&func=getUserConditions&form=" + formParam },
					null, "REQUEST_TYPE_DATA",
					"SERVER_TYPE_NORMAL");
			showDialog(6);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
