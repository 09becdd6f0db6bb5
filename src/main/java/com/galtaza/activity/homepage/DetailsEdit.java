/*
 * Edits a user's detail profile fields and saves them to the server. onCreate fills the text views
 * with display strings from the launching intent (weight comes from the stored profile) and loads
 * numeric codes from the profile into editData. Tapping a row either opens ScrollPicker, whose
 * result updates both a code in editData and its label in onActivityResult, or opens a text input
 * dialog for weight or company name. Saving sends editData and the two typed texts as JSON. The
 * response goes through onReponse to the handler, which copies the codes into the profile, returns
 * the labels with result code 18 and closes the screen.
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
import com.galtaza.activity.commen.ScrollPicker;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailsEdit extends BaseActivity implements View.OnClickListener,
		ResponseCallback {

	public static final String EDIT_DATA_KEY = "edit_details_data";
	public static final String BODY_SIZE_KEY = "body_size";
	public static final String WEIGHT_KEY = "weight";
	public static final String JIGUAN_KEY = "jiguan";
	public static final String HUKOU_KEY = "hukou";
	public static final String COMPANY_KEY = "company";
	public static final String COMPANY_TYPE_KEY = "company_type";
	public static final String WORK_STATE_KEY = "work_state";
	public static final String SMOKE_KEY = "smoke";
	public static final String DRINK_KEY = "drink";
	public static final String MONEY_KEY = "money";
	public static final String CHILD_PLAN_KEY = "child_plan";
	public static final String MARRIAGE_PLAN_KEY = "marriage_plan";
	private Button leftButton;
	private Button rightButton;

	private RelativeLayout bodySizeLayout;
	private RelativeLayout weightLayout;
	private RelativeLayout jiguanLayout;
	private RelativeLayout hukouLayout;
	private RelativeLayout companyLayout;
	private RelativeLayout companyTypeLayout;
	private RelativeLayout workStateLayout;
	private RelativeLayout smokeLayout;
	private RelativeLayout drinkLayout;
	private RelativeLayout moneyLayout;
	private RelativeLayout childPlanLayout;
	private RelativeLayout marriagePlanLayout;
	/**
	 * Numeric codes sent to the server and copied into the profile. The matching text views hold
	 * the labels, so each picker result must update both to keep them in step.
	 */
	private final EditDetailsDataCell editData = new EditDetailsDataCell();
    /**
     * Set by saveDetails and compared in onReponse to recognise the save response.
     */
    private Object requestId;
    private TextView companyText;
	private TextView bodySizeText;
	private TextView weightText;
	private TextView weightUnitText;
	private TextView jiguanText;
	private TextView hukouText;
	private TextView companyTypeText;
	private TextView workStateText;
	private TextView smokeText;
	private TextView drinkText;
	private TextView moneyText;
	private TextView childPlanText;
	private TextView marriagePlanText;

	/**
	 * These fields only carry the incoming label strings from the intent to the text views during
	 * onCreate.
	 */
	private String bodySizeValue;
	private String weightValue;
	private String jiguanValue;
	private String hukouValue;
	private String companyValue;
	private String companyTypeValue;
	private String workStateValue;
	private String smokeValue;
	private String drinkValue;
	private String moneyValue;
	private String childPlanValue;
	private String marriagePlanValue;
	/**
	 * Message codes for the handler below. Every message must carry a non-null obj, because
	 * handleMessage calls toString on it before switching.
	 */
	private static final int MSG_SAVE_RESULT = 0;
	private static final int MSG_SET_COMPANY = 1;
	private static final int MSG_SET_WEIGHT = 2;
	private static final int MSG_NETWORK_ERROR = 3;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * network results and dialog input are applied to views on that thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String str = msg.obj.toString();
			switch (msg.what) {
				case MSG_SAVE_RESULT:
					// Dismisses the progress dialog shown by saveDetails, whether the save
					// succeeded or failed.
					dismissMyDialog(-1);
					JSONObject data;
					try {
						data = new JSONObject(str);
						// A save counts as successful only when retcode is 1 and retmean matches
						// the success string. Any other reply shows the failure toast and leaves
						// the screen open with its edits intact.
						if (data.getInt("retcode") == 1
								&& "CMI_AJAX_RET_CODE_SUCC".equals(data
										.optString("retmean"))) {
							CommonUtils.showToast(mContext,
									getString(R.string.str_save_successful));
							 // Weight and company name exist only as typed text in their views, so
							 // they are read from there, while every other field comes from
							 // editData.
							 String weight = ""+weightText.getText();
							 // Codes become strings by concatenation, e.g. body 3 becomes "3".
							 // These are the same strings that onCreate parses back with
							 // Integer.valueOf.
							 userManager.getProfile().body = editData.body + "";
							 userManager.getProfile().weight = weight;
							 userManager.getProfile().household = editData.household + "";
							 userManager.getProfile().householdSub = editData.householdSub + "";
							 userManager.getProfile().homeTownLocation = editData.hometown + "";
							 userManager.getProfile().homeTownSubLocation = editData.hometownSub + "";
							 userManager.getProfile().companyName = ""+companyText.getText();
							 userManager.getProfile().company = editData.companyType + "";
							 userManager.getProfile().workStates = editData.workState + "";
							 userManager.getProfile().smoke = editData.smoke + "";
							 userManager.getProfile().drink = editData.drink + "";
							 userManager.getProfile().money = editData.money + "";
							 userManager.getProfile().childPlan = editData.childPlan + "";
							 userManager.getProfile().marriagePlan = editData.marriagePlan + "";
							 // Persists the updated profile before the result intent is built and
							 // the activity finishes.
							 userManager.updateProfile(userManager.getProfile());
		                    // The result carries display labels, not codes, so the caller can show
		                    // the new values directly.
		                    Intent intent = new Intent();
		                    intent.putExtra(BODY_SIZE_KEY, bodySizeText.getText()+"");
		                    intent.putExtra(CHILD_PLAN_KEY, childPlanText.getText()+"");
		                    intent.putExtra(COMPANY_KEY, companyText.getText()+"");
		                    intent.putExtra(COMPANY_TYPE_KEY, companyTypeText.getText()+"");
		                    intent.putExtra(DRINK_KEY, drinkText.getText()+"");
		                    intent.putExtra(HUKOU_KEY, hukouText.getText()+"");
		                    intent.putExtra(JIGUAN_KEY, jiguanText.getText()+"");
		                    intent.putExtra(MARRIAGE_PLAN_KEY, marriagePlanText.getText()+"");
		                    intent.putExtra(MONEY_KEY, moneyText.getText()+"");
		                    intent.putExtra(SMOKE_KEY, smokeText.getText()+"");
							 // Example: weight "65" is returned as "65" followed by the kg string,
							 // while "" or "0" is returned as the nothing string.
							 if(weight != null && weight.length()>0 && !weight.equals("0")){
		                    intent.putExtra(WEIGHT_KEY, (weight+getString(R.string.str_kg)));
							 }else{
							    intent.putExtra(WEIGHT_KEY, getString(R.string.home_main_text_str_nothing));
				            }
		                    intent.putExtra(WORK_STATE_KEY, workStateText.getText()+"");
		                    // The caller receives result code 18 and must check for that value.
		                    setResult(18, intent);
							finish(true);
						}else{
							CommonUtils.showToast(mContext,
									getString(R.string.str_save_failed));
						}
					} catch (JSONException e) {
						CommonUtils.showToast(mContext,
								getString(R.string.str_save_failed));
						e.printStackTrace();
					}
					break;
				case MSG_SET_COMPANY:
				    // Replaces the company label with the text entered in the input dialog.
				    companyText.setText(str);
					break;
				case MSG_SET_WEIGHT:
				    // Undoes what onCreate does for a weight of "0": the number is shown again and
				    // the unit label goes back from the nothing string to kg.
				    weightText.setText(str);
				    weightText.setVisibility(View.VISIBLE);
                    weightUnitText.setText(R.string.str_kg);
					break;
				case MSG_NETWORK_ERROR:
					// Sent by onEvent with an empty obj, which is used only to satisfy the
					// toString call above.
					String error = getString(R.string.network_error_str);
					CommonUtils.showToast(mContext, error);
					break;

				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);

		// get intent
		Intent intent = getIntent();
		// The launching intent must carry extras, because getExtras() is dereferenced for every
		// label.
		bodySizeValue = intent.getExtras().getString(BODY_SIZE_KEY);
		// Weight is read from the stored profile, not from the intent, even though the result
		// intent returns a weight label under WEIGHT_KEY.
		weightValue = userManager.getProfile().weight;
		jiguanValue = intent.getExtras().getString(JIGUAN_KEY);
		hukouValue = intent.getExtras().getString(HUKOU_KEY);
		companyValue = intent.getExtras().getString(COMPANY_KEY);
		companyTypeValue = intent.getExtras().getString(COMPANY_TYPE_KEY);
		workStateValue = intent.getExtras().getString(WORK_STATE_KEY);
		smokeValue = intent.getExtras().getString(SMOKE_KEY);
		drinkValue = intent.getExtras().getString(DRINK_KEY);
		moneyValue = intent.getExtras().getString(MONEY_KEY);
		childPlanValue = intent.getExtras().getString(CHILD_PLAN_KEY);
		marriagePlanValue = intent.getExtras().getString(MARRIAGE_PLAN_KEY);

		// get UI's id
		mContext = this;
		leftButton = (Button) findViewById(R.id.header_btn_left);
		rightButton = (Button) findViewById(R.id.header_right_btn);

		bodySizeLayout = (RelativeLayout) findViewById(R.id.details_edit_rl_body_size);
		bodySizeText = (TextView) findViewById(R.id.details_edit_tv_body_size);
		childPlanLayout = (RelativeLayout) findViewById(R.id.details_edit_rl_child_plan);
		childPlanText = (TextView) findViewById(R.id.details_edit_tv_child_plan);
		companyLayout = (RelativeLayout) findViewById(R.id.details_edit_rl_company);
		companyText = (TextView) findViewById(R.id.details_edit_et_company);
		companyTypeLayout = (RelativeLayout) findViewById(R.id.details_edit_rl_company_type);
		companyTypeText = (TextView) findViewById(R.id.details_edit_tv_company_type);
		drinkLayout = (RelativeLayout) findViewById(R.id.details_edit_rl_drink);
		drinkText = (TextView) findViewById(R.id.details_edit_tv_drink);
		hukouLayout = (RelativeLayout) findViewById(R.id.details_edit_rl_hukou);
		hukouText = (TextView) findViewById(R.id.details_edit_tv_hukou);
		jiguanLayout = (RelativeLayout) findViewById(R.id.details_edit_rl_jiguan);
		jiguanText = (TextView) findViewById(R.id.details_edit_tv_jiguan);
		marriagePlanLayout = (RelativeLayout) findViewById(R.id.details_edit_rl_marriage_plan);
		marriagePlanText = (TextView) findViewById(R.id.details_edit_tv_marriage_plan);
		moneyLayout = (RelativeLayout) findViewById(R.id.details_edit_rl_money);
		moneyText = (TextView) findViewById(R.id.details_edit_tv_money);
		smokeLayout = (RelativeLayout) findViewById(R.id.details_edit_rl_smoke);
		smokeText = (TextView) findViewById(R.id.details_edit_tv_smoke);
		weightLayout = (RelativeLayout) findViewById(R.id.details_edit_rl_weight);
		weightText = (TextView) findViewById(R.id.details_edit_et);
		workStateLayout = (RelativeLayout) findViewById(R.id.details_edit_rl_work_state);
		workStateText = (TextView) findViewById(R.id.details_edit_tv_work_state);
		weightUnitText= (TextView) findViewById(R.id.details_edit_tv_weight);

		// set UI
		leftButton.setText(R.string.str_details_data);
		rightButton.setText(R.string.str_save);

		Drawable back_icn = getResources().getDrawable(R.drawable.icn_back);
		leftButton.setBackgroundResource(R.drawable.button_right_header_selector);
		leftButton.setCompoundDrawablesWithIntrinsicBounds(back_icn, null,
				null, null);
		rightButton.setVisibility(View.VISIBLE);
		rightButton
				.setBackgroundResource(R.drawable.button_right_header_selector);

		bodySizeText.setText(bodySizeValue);
		childPlanText.setText(childPlanValue);
		companyTypeText.setText(companyTypeValue);
		companyText.setText(companyValue);
		weightText.setText(weightValue);
        // A stored weight of "0" means no weight: the number is hidden and the unit slot shows the
        // nothing string. "0".equals also handles a null weight, which is then shown as it is.
        if("0".equals(weightValue)){
        	weightText.setVisibility(View.GONE);
        	weightUnitText.setText(R.string.home_main_text_str_nothing);
        }
		drinkText.setText(drinkValue);
		hukouText.setText(hukouValue);
		jiguanText.setText(jiguanValue);
		marriagePlanText.setText(marriagePlanValue);
		moneyText.setText(moneyValue);
		smokeText.setText(smokeValue);
		workStateText.setText(workStateValue);

		// init data
		editData.body = Integer.valueOf(!CommonUtils.isEmpty(userManager.getProfile().body)?userManager.getProfile().body:"0"); // bodySize
		editData.childPlan = Integer.valueOf(!CommonUtils.isEmpty(userManager.getProfile().childPlan)?userManager.getProfile().childPlan:"0"); // childPlan
		editData.companyType = Integer.valueOf(!CommonUtils.isEmpty(userManager.getProfile().company)? userManager.getProfile().company:"0"); // companyType
		editData.drink = Integer.valueOf(!CommonUtils.isEmpty(userManager.getProfile().drink)?userManager.getProfile().drink:"0"); // drink
		editData.household = Integer.valueOf(!CommonUtils.isEmpty(userManager.getProfile().household)?userManager.getProfile().household:"0"); // hukou
		editData.householdSub = Integer.valueOf(!CommonUtils.isEmpty(userManager.getProfile().householdSub)?userManager.getProfile().householdSub:"0"); // hukou
		editData.hometown = Integer.valueOf(!CommonUtils.isEmpty(userManager.getProfile().homeTownLocation)?userManager.getProfile().homeTownLocation:"0"); // jiguan
		editData.hometownSub = Integer.valueOf(!CommonUtils.isEmpty(userManager.getProfile().homeTownSubLocation)?userManager.getProfile().homeTownSubLocation:"0"); // jiguan
		editData.marriagePlan = Integer.valueOf(!CommonUtils.isEmpty(userManager.getProfile().marriagePlan)?userManager.getProfile().marriagePlan:"0"); // marriagePlan
		editData.money = Integer.valueOf(!CommonUtils.isEmpty(userManager.getProfile().money)?userManager.getProfile().money:"0"); // money
		editData.smoke = Integer.valueOf(!CommonUtils.isEmpty(userManager.getProfile().smoke)?userManager.getProfile().smoke:"0"); // smoke
		editData.workState = Integer.valueOf(!CommonUtils.isEmpty(userManager.getProfile().workStates)?userManager.getProfile().workStates:"0"); // work_state

		// Listeners are attached last, after views and editData are ready, so a tap always sees
		// initialised state.
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);

		bodySizeLayout.setOnClickListener(this);
		childPlanLayout.setOnClickListener(this);
		companyTypeLayout.setOnClickListener(this);
		drinkLayout.setOnClickListener(this);
		hukouLayout.setOnClickListener(this);
		jiguanLayout.setOnClickListener(this);
		marriagePlanLayout.setOnClickListener(this);
		moneyLayout.setOnClickListener(this);
		smokeLayout.setOnClickListener(this);
		workStateLayout.setOnClickListener(this);
		weightLayout.setOnClickListener(this);
		companyLayout.setOnClickListener(this);
	}

	@Override
	public void onReponse(Object requestId, InputStream is) throws IOException {
		// Reads the whole response body and releases the request before passing the text to the
		// handler, so parsing and view updates run on the handler's thread.
		String str = new String(CommonUtils.readBytes(is));
		httpService.cancelRequest(requestId);
        Message msg = handler.obtainMessage();
        msg.obj = str;
        if (requestId.equals(this.requestId)) {
            msg.what = MSG_SAVE_RESULT;
        } 
        handler.sendMessage(msg);
	}

	/**
	 * Left empty; this screen only acts on onReponse.
	 */
	@Override
	public void onFileDownloaded(Object requestId, InputStream is)
			throws IOException {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/**
		 * 1.body_size 身高 2.weight 体重 3.jiguan 籍贯 4.hukou 户口 5.company 当前单位
		 * 6.company_type 单位性质 7.work_state 工作状态 8.smoke 吸烟情况 9.drink 饮酒情况
		 * 10.money 经济能力 11.child_plan 生育计划 12.marriage_plan 婚姻计划
		 */
		case R.id.header_btn_left:
			// Leaves without saving, so edits in editData and the labels are discarded.
			finish(true);
			break;
		case R.id.header_right_btn:
			saveDetails();
			break;
		case R.id.details_edit_rl_body_size:
			// Every picker row uses the same request code 1000 and sends its field key as "type",
			// scrollDataType 1 and the current editData. onActivityResult tells the fields apart
			// by result code.
			Intent bodyIntent = new Intent(mContext, ScrollPicker.class);
			bodyIntent.putExtra("type", BODY_SIZE_KEY);
			bodyIntent.putExtra("scrollDataType", 1);
			bodyIntent.putExtra(EDIT_DATA_KEY, editData);
			startActivityForResult(bodyIntent, 1000);
			break;
		case R.id.details_edit_rl_weight:	    
			String weight=""+weightText.getText();
			// A weight of "0" is shown as an empty field in the dialog, so the user does not start
			// from the number 0.
			if(weight.equals("0")){weight="";}
			// The dialog is given the handler and MSG_SET_WEIGHT; the handler's MSG_SET_WEIGHT
			// branch is where text reaches weightText.
			CommonUtils.showInputDialog(mContext,getString(R.string.str_limit_3), MSG_SET_WEIGHT,handler,weight,3,2);
			break;
			
		case R.id.details_edit_rl_jiguan:
			Intent jiGuanIntent = new Intent(mContext, ScrollPicker.class);
			jiGuanIntent.putExtra("type", JIGUAN_KEY);
			jiGuanIntent.putExtra("scrollDataType", 1);
			jiGuanIntent.putExtra(EDIT_DATA_KEY, editData);
			startActivityForResult(jiGuanIntent, 1000);
			break;
		case R.id.details_edit_rl_hukou:
			Intent hukouIntent = new Intent(mContext, ScrollPicker.class);
			hukouIntent.putExtra("type", HUKOU_KEY);
			hukouIntent.putExtra("scrollDataType", 1);
			hukouIntent.putExtra(EDIT_DATA_KEY, editData);
			startActivityForResult(hukouIntent, 1000);
			break;
		case R.id.details_edit_rl_company:
		    String company_name=""+companyText.getText();
		    // The nothing placeholder is cleared so it is never offered as an existing company
		    // name.
		    if(company_name.equals(getString(R.string.home_main_text_str_nothing))){company_name="";}
		    CommonUtils.showInputDialog(mContext,getString(R.string.str_limit_20), MSG_SET_COMPANY,handler,company_name,20,-1);
			break;
		case R.id.details_edit_rl_company_type:
			Intent companyTypeIntent = new Intent(mContext, ScrollPicker.class);
			companyTypeIntent.putExtra("type",
					COMPANY_TYPE_KEY);
			companyTypeIntent.putExtra("scrollDataType", 1);
			companyTypeIntent.putExtra(EDIT_DATA_KEY, editData);
			startActivityForResult(companyTypeIntent, 1000);
			break;
		case R.id.details_edit_rl_work_state:
			Intent workStateIntent = new Intent(mContext, ScrollPicker.class);
			workStateIntent.putExtra("type",
					WORK_STATE_KEY);
			workStateIntent.putExtra("scrollDataType", 1);
			workStateIntent.putExtra(EDIT_DATA_KEY, editData);
			startActivityForResult(workStateIntent, 1000);
			break;
		case R.id.details_edit_rl_smoke:
			Intent smokeIntent = new Intent(mContext, ScrollPicker.class);
			smokeIntent.putExtra("type", SMOKE_KEY);
			smokeIntent.putExtra("scrollDataType", 1);
			smokeIntent.putExtra(EDIT_DATA_KEY, editData);
			startActivityForResult(smokeIntent, 1000);
			break;
		case R.id.details_edit_rl_drink:
			Intent drinkIntent = new Intent(mContext, ScrollPicker.class);
			drinkIntent.putExtra("type", DRINK_KEY);
			drinkIntent.putExtra("scrollDataType", 1);
			drinkIntent.putExtra(EDIT_DATA_KEY, editData);
			startActivityForResult(drinkIntent, 1000);
			break;
		case R.id.details_edit_rl_money:
			Intent moneyIntent = new Intent(mContext, ScrollPicker.class);
			moneyIntent.putExtra("type", MONEY_KEY);
			moneyIntent.putExtra("scrollDataType", 1);
			moneyIntent.putExtra(EDIT_DATA_KEY, editData);
			startActivityForResult(moneyIntent, 1000);
			break;
		case R.id.details_edit_rl_child_plan:
			Intent childPlanIntent = new Intent(mContext, ScrollPicker.class);
			childPlanIntent.putExtra("type",
					CHILD_PLAN_KEY);
			childPlanIntent.putExtra("scrollDataType", 1);
			childPlanIntent.putExtra(EDIT_DATA_KEY, editData);
			startActivityForResult(childPlanIntent, 1000);
			break;
		case R.id.details_edit_rl_marriage_plan:
			Intent marriagePlanIntent = new Intent(mContext, ScrollPicker.class);
			marriagePlanIntent.putExtra("type",
					MARRIAGE_PLAN_KEY);
			marriagePlanIntent.putExtra("scrollDataType", 1);
			marriagePlanIntent.putExtra(EDIT_DATA_KEY, editData);
			startActivityForResult(marriagePlanIntent, 1000);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// This flag is set on every return to this screen, whatever the request or result code.
		AgentApplication.foreground = true;
		// Only picker results, all started with 1000, are handled; within them the result code
		// selects the field.
		if (requestCode == 1000) {
			switch (resultCode) {
			/**
			 * 1.body_size 身高 2.weight 体重 3.jiguan 籍贯 4.hukou 户口 5.company 当前单位
			 * 6.company_type 单位性质 7.work_state 工作状态 8.smoke 吸烟情况 9.drink 饮酒情况
			 * 10.money 经济能力 11.child_plan 生育计划 12.marriage_plan 婚姻计划
			 */
			case 215:
				// The picker's itemId is stored plus one. Example: itemId "2" becomes code 3, so a
				// pick gives 1 or more for itemId 0 and up, while 0 is what onCreate uses for an
				// empty profile field.
				String bodySizeItemName = data.getExtras().getString("itemName");
				String bodySizeItemId = data.getExtras().getString("itemId");
				editData.body = Integer.valueOf(bodySizeItemId) + 1;
				bodySizeText.setText(bodySizeItemName);
				break;
			case 222:
				// For this two-level picker, pId and cId are stored unchanged, with no +1. The
				// label joins pName and cName with no separator.
				String jiguan_p_Name = data.getExtras().getString("pName");
				String jiguan_c_Name = data.getExtras().getString("cName");
				String jiguan_p_Id = data.getExtras().getString("pId");
				String jiguan_c_Id = data.getExtras().getString("cId");
				editData.hometown = Integer.valueOf(jiguan_p_Id);
				editData.hometownSub = Integer.valueOf(jiguan_c_Id);
				jiguanText.setText(jiguan_p_Name + jiguan_c_Name);
				break;
			case 210:
				// Same pattern as case 222, but it fills household and householdSub and the hukou
				// label.
				String hukou_p_Name = data.getExtras().getString("pName");
				String hukou_c_Name = data.getExtras().getString("cName");
				String hukou_p_Id = data.getExtras().getString("pId");
				String hukou_c_Id = data.getExtras().getString("cId");
				editData.household = Integer.valueOf(hukou_p_Id);
				editData.householdSub = Integer.valueOf(hukou_c_Id);
				hukouText.setText(hukou_p_Name + hukou_c_Name);
				break;
			case 217:
				String companyTypeItemName = data.getExtras().getString(
						"itemName");
				String companyTypeItemId = data.getExtras().getString("itemId");
				// The same +1 mapping applies to every single-item picker below: only the codes in
				// editData are shifted, not the labels.
				editData.companyType = Integer.valueOf(companyTypeItemId) + 1;
				companyTypeText.setText(companyTypeItemName);
				break;
			case 221:
				String workStateItemName = data.getExtras().getString(
						"itemName");
				String workStateItemId = data.getExtras().getString("itemId");
				editData.workState = Integer.valueOf(workStateItemId) + 1;
				workStateText.setText(workStateItemName);
				break;
			case 220:
				String smokeItemName = data.getExtras().getString("itemName");
				String smokeItemId = data.getExtras().getString("itemId");
				editData.smoke = Integer.valueOf(smokeItemId) + 1;
				smokeText.setText(smokeItemName);
				break;
			case 218:
				String drinkItemName = data.getExtras().getString("itemName");
				String drinkItemId = data.getExtras().getString("itemId");
				editData.drink = Integer.valueOf(drinkItemId) + 1;
				drinkText.setText(drinkItemName);
				break;
			case 223:
				String moneyItemName = data.getExtras().getString("itemName");
				String moneyItemId = data.getExtras().getString("itemId");
				editData.money = Integer.valueOf(moneyItemId) + 1;
				moneyText.setText(moneyItemName);
				break;
			case 216:
				String childPlanItemName = data.getExtras().getString(
						"itemName");
				String childPlanItemId = data.getExtras().getString("itemId");
				editData.childPlan = Integer.valueOf(childPlanItemId) + 1;
				childPlanText.setText(childPlanItemName);
				break;
			case 219:
				String marriagePlanItemName = data.getExtras().getString(
						"itemName");
				String marriagePlanItemId = data.getExtras().getString("itemId");
				editData.marriagePlan = Integer.valueOf(marriagePlanItemId) + 1;
				marriagePlanText.setText(marriagePlanItemName);
				break;

			default:
				break;
			}
		}

		// Called after the local handling, for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onEvent(Object action, String event) {
		// Only connection errors are turned into a message, with obj set to "" because the handler
		// calls toString on it. super.onEvent runs for every event.
		if (event.equals("com.galtaza.http.ConnectionError")) {
			Message msg = new Message();
			msg.obj = "";
			msg.what = MSG_NETWORK_ERROR;
			handler.sendMessage(msg);
		}
		super.onEvent(action, event);
	}

	public void saveDetails() {
		// Progress dialog that the handler's save branch dismisses when the response arrives.
		showDialog(2);
		try {
			StringBuilder sb = new StringBuilder();
			// The body is a query string whose form value is the JSON text appended below, e.g.
			// form={"uid":…,"moreinfo":{…}}.
			sb.append("mod=profile&func=detailinfo_save&form=");

			JSONObject form = new JSONObject();
			form.put("uid", userManager.getProfile().uid);

			JSONObject moreInfo = new JSONObject();
			// Most codes are sent as strings, e.g. "3", but company and work_states further down
			// are put as JSON numbers.
			moreInfo.put("household", editData.household + "");
			moreInfo.put("household_sub", editData.householdSub + "");
			moreInfo.put("hometown", editData.hometown + "");
			moreInfo.put("hometown_sub", editData.hometownSub + "");
			moreInfo.put("body", editData.body + "");
			// Weight is sent exactly as displayed, including "0" when no weight is set.
			moreInfo.put("weight", weightText.getText()+"");
			moreInfo.put("smoke", editData.smoke + "");
			moreInfo.put("drink", editData.drink + "");
			moreInfo.put("money", editData.money + "");
			moreInfo.put("childplan", editData.childPlan + "");
			moreInfo.put("marriageplan", editData.marriagePlan + "");
			moreInfo.put("company", editData.companyType);
			String company_name=""+companyText.getText();
		    // company_name is left out entirely while the label still shows the nothing
		    // placeholder.
		    if(!getString(R.string.home_main_text_str_nothing).equals(company_name)){
			    moreInfo.put("company_name", company_name);
		    }
			moreInfo.put("work_states", editData.workState);
			form.put("moreinfo", moreInfo);

			sb.append(form);
			    // The returned id is kept so onReponse can match the save response.
			    requestId = httpService.sendRequestWithParams(this, new String[]{
	                                "cmiajax/?",
	                                sb.toString()
	                        }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		    
		} catch (JSONException e) {
			// If building the JSON fails, no request is sent.
			e.printStackTrace();
		}
	}

}
