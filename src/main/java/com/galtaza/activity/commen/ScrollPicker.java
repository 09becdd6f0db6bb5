/*
 * Shows a dialog-style screen where the user picks one profile or search value on scrolling
 * wheels, then hands the choice back to the caller through setResult. onCreate does the setup in
 * order. It reads the "type" extra to choose which wheel group to show. It reads the
 * "scrollDataType" extra to choose search lists (0, which start with an unlimited entry) or
 * profile lists (1). It copies preset values from one of several parcel extras into the shared
 * spdc cell. The matching show method then fills the wheels and selects the presets. Wheel
 * listeners rebuild dependent wheels (cities, upper limits, days) while the user scrolls. The OK
 * button calls the matching showBackResult method, which reads the wheel positions, updates spdc,
 * puts extras into an Intent and finishes; Cancel or a touch outside the window finishes without
 * setting a result.
 */
package com.galtaza.activity.commen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.homepage.EditDetailsDataCell;
import com.galtaza.activity.homepage.EditFriendsDataCell;
import com.galtaza.activity.homepage.EditInformationDataCell;
import com.galtaza.activity.register.RegisterDataCell;
import com.galtaza.activity.search.SearchConditionCell;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.LocationLookup;
import com.galtaza.widget.ArrayWheelAdapter;
import com.galtaza.widget.OnWheelChangedListener;
import com.galtaza.widget.WheelView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * ScrollPicker
 * 
 * UI class for various option data choice.
 */
public class ScrollPicker extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/** Result code of birthday */
	public static final int RESULT_CODE_BIRTHDAY = 201;
	/** Result code of location */
	public static final int RESULT_CODE_CITY = 202;
	/** Result code of age */
	public static final int RESULT_CODE_AGE = 203;
	/** Result code of height */
	public static final int RESULT_CODE_HEIGHT = 204;
	/** Result code of marriage status */
	public static final int RESULT_CODE_MARRIAGE = 205;
	/** Result code of education status */
	public static final int RESULT_CODE_EDUCATION = 206;
	/** Result code of income */
	public static final int RESULT_CODE_SALARY = 207;
	/** Result code of house */
	public static final int RESULT_CODE_HOUSE = 208;
	/** Result code of car */
	public static final int RESULT_CODE_AUTO = 209;
	/** Result code of hukou */
	public static final int RESULT_CODE_HUKOU = 210;
	/** Result code of gender */
	public static final int RESULT_CODE_SEX = 211;
	/** Result code of avatar */
	public static final int RESULT_CODE_AVATAR = 212;
	/** Result code of career */
	public static final int RESULT_CODE_CAREER = 213;
	/** Result code of child */
	public static final int RESULT_CODE_CHILD = 214;
	/** Result code of body size */
	public static final int RESULT_CODE_BODY_SIZE = 215;
	/** Result code of child plan */
	public static final int RESULT_CODE_CHILD_PLAN = 216;
	/** Result code for company type */
	public static final int RESULT_CODE_COMPANY_TYPE = 217;
	/** Result code of drink information */
	public static final int RESULT_CODE_DRINK = 218;
	/** Result code of plan for marriage */
	public static final int RESULT_CODE_MARRIAGE_PLAN = 219;
	/** Result code of smoke information */
	public static final int RESULT_CODE_SMOKE = 220;
	/** Result code of work status information */
	public static final int RESULT_CODE_WORK_STATE = 221;
	/** Result code of ancestral home information */
	public static final int RESULT_CODE_JIGUAN = 222;
	/** Result code of financial habits information */
	public static final int RESULT_CODE_MONEY = 223;
	/** Result code of report information */
	public static final int RESULT_CODE_REPORT_TYPE = 224;
	/** Result code of papers type information */
	public static final int RESULT_CODE_PAPERS_TYPE = 225;
	/** Result code for friend marriage information */
	public static final int RESULT_CODE_FRIEND_MARRIAGE = 226;
	/** Result code for type of question */
	public static final int RESULT_CODE_QUESTION_TYPE = 227;

	/** Following Context */
	private Context mContext;
	/** Types of information transfer */
	private String typeName;
	/**
	 * Data Type scrollPicker
	 * 
	 * 0 Query Condition
	 * 
	 * 1 Material Update
	 */
	private int scrollDataType = 0;
	/** Friend marriage check box layout */
	private LinearLayout marriageView;
	/** Drop-down province */
	private WheelView provinceView;
	/** Drop-down city */
	private WheelView cityView;
	/** Lower limit wheel of age / height */
	private WheelView startNumberView;
	/** Upper limit wheel of age / height */
	private WheelView endNumberView;
	/** Single selection wheel */
	private WheelView singleChoiceView;
	/** Year wheel */
	private WheelView yearView;
	/** Month wheel */
	private WheelView monthView;
	/** Day wheel */
	private WheelView dayView;
	/** Dialog title */
	private TextView dialogTitle;
	/** Dialog buttons */
	private Button btn_dialog_cencel, btn_dialog_ok;
	/** Friend marriage status check boxes */
	private CheckBox cbUnmarried, cbDivorced, cbDeath;
	/** Year and day entries */
	private String[] showYear, showDay;
	/** Lower / upper age entries */
	private String[] showMinAge, showMaxAge;
	/** Lower / upper height entries */
	private String[] showMinHeight, showMaxHeight;
	/** Current year */
	private int mBirthdayYear = 0;
	/** Current month */
	private int mBirthdayMonth = 12;
	/** Number of days in the current month */
	private int mBirthdayDay = 31;
	/** Month data arrays, fixed data */
	private final String[] showMonth = { "1", "2", "3", "4", "5", "6", "7",
			"8", "9", "10", "11", "12" };
	/** Screen width and title width */
	private int screenWidth, showWidth;
	/** Data passed in and updated by the picker */
	private final SearchConditionCell spdc = new SearchConditionCell();
	/**
	 * Comma-separated ids of the checked friend marriage boxes, such as "1,3". onCheckedChanged
	 * rebuilds it and showBackResultFriendMarriage returns it as the "ids" extra. It stays empty
	 * until a box changes state.
	 */
	String marriage_ids = "";
	/**
	 * Comma-separated labels of the checked friend marriage boxes, returned as "mariage_str".
	 * onCreate sets it to the unlimited string first, so an untouched dialog returns that string.
	 */
	String get_marriage_str = "";
	/**
	 * Checked state of the boxes for ids "1", "2" and "3", in that order. Both
	 * showFriendMarriageView and onCheckedChanged set these flags, and onCheckedChanged builds the
	 * ids and labels from all three, not just the box that changed.
	 */
	private boolean weihun_state = false, liyi_state = false,
			sangou_state = false;;

	/**
	 * Unlimited status data
	 */
	private String str_unlimit;
	/** Number of age entries from 18 to 60+ */
	private final int MAX_AGE_LIMITS = 44;
	/** Largest age value, shown as "60+" */
	private final int MAX_AGE = 61;
	/** Minimum age */
	private final int MIN_AGE = 18;
	/** Number of height entries from 145 to 200 */
	private final int MAX_HEIGHT_LIMITS = 56;
	/** Minimum height */
	private final int MIN_HEIGHT = 145;
	/** Maximum height */
	private final int MAX_HEIGHT = 200;
	/** Profile all-optional title */
	private final String[] titleBox = new String[] { "\u5730\u533a",
			"\u5e74\u9f84", "\u8eab\u9ad8", "\u5a5a\u53f2", "\u5b66\u5386",
			"\u6708\u85aa", "\u8d2d\u623f", "\u8d2d\u8f66", "\u6237\u53e3",
			"\u751f\u65e5", "\u6027\u522b", "\u5934\u50cf", "\u804c\u4e1a",
			"\u6709\u65e0\u5b50\u5973", "\u4f53\u578b",
			"\u662f\u5426\u8981\u5b69\u5b50", "\u516c\u53f8\u7c7b\u578b",
			"\u996e\u9152", "\u4f55\u65f6\u7ed3\u5a5a", "\u5438\u70df",
			"\u5de5\u4f5c\u72b6\u6001", "\u7c4d\u8d2f",
			"\u7406\u8d22\u6d88\u8d39", "\u4e3e\u62a5\u7c7b\u578b",
			"\u8bc1\u4ef6\u7c7b\u578b", "\u95ee\u9898\u7c7b\u578b" };

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below, or every lookup returns null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scroll_picker);
		// Kept so the location lookups in showCityView can take a Context without repeating this.
		mContext = this;
		// Loaded once. It fills the first slot of the search-mode lists, and the result methods
		// compare wheel text against it to map the unlimited entry back to "0".
		str_unlimit = getString(R.string.str_unlimited);
		// Default label for the friend marriage result when no box ever changes.
		get_marriage_str = str_unlimit;
		// findViewByID
		dialogTitle = (TextView) findViewById(R.id.dialog_title);
		// Both buttons only get click listeners at the end of onCreate, after the wheels are
		// filled.
		btn_dialog_cencel = (Button) findViewById(R.id.btn_dialog_cancel);
		btn_dialog_ok = (Button) findViewById(R.id.btn_dialog_ok);
		// Location wheels
		provinceView = (WheelView) findViewById(R.id.province);
		// Province and city wheels are used together for the "city", "hukou" and "jiguan" types.
		cityView = (WheelView) findViewById(R.id.city);
		// Age, height wheels
		startNumberView = (WheelView) findViewById(R.id.startNumber);
		// The same two wheels serve both the age range and the height range; only one of those
		// types is shown per launch.
		endNumberView = (WheelView) findViewById(R.id.endNumber);
		// Single-choice wheel
		singleChoiceView = (WheelView) findViewById(R.id.singleChoice);
		// Birthday wheels
		yearView = (WheelView) findViewById(R.id.year);
		monthView = (WheelView) findViewById(R.id.month);
		// Year, month and day wheels are only made visible for the "birthday" type.
		dayView = (WheelView) findViewById(R.id.day);
		// Multi-select check boxes
		marriageView = (LinearLayout) findViewById(R.id.marriage);
		cbDeath = (CheckBox) findViewById(R.id.death);
		cbDivorced = (CheckBox) findViewById(R.id.divorced);
		// These three boxes get this Activity as their listener only in the "friend_marriage"
		// branch below.
		cbUnmarried = (CheckBox) findViewById(R.id.unmarried);
		

		// Get the screen width
		screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		// Leave a margin of 100 around the title
		showWidth = screenWidth - 100;
		// Makes the title 100 pixels narrower than the screen.
		dialogTitle.setWidth(showWidth);

		// Received the passing data types
		if (this.getIntent().hasExtra("type")) {
			// If "type" is missing, typeName stays null. No wheel group is shown, and OK matches
			// no branch in onClick, so it does nothing.
			typeName = this.getIntent().getStringExtra("type");
		}

		// Received the passing data Type
		// 0 for the query condition
		// 1 to update the data
		if (this.getIntent().hasExtra("scrollDataType")) {
			// Defaults to 0, search mode, when the extra is absent. Every show and result method
			// branches on this value.
			scrollDataType = this.getIntent().getIntExtra("scrollDataType", 0);
		}

		// Use the query conditions
		if (this.getIntent().hasExtra("searchData")) {
			// Only these fields are copied from the search cell; every other spdc field keeps the
			// value SearchConditionCell starts with.
			SearchConditionCell scc = this.getIntent().getParcelableExtra(
					"searchData");
			spdc.location = scc.location;
			spdc.subLocation = scc.subLocation;
			spdc.hukouLocation = scc.hukouLocation;
			spdc.hukouSubLocation = scc.hukouSubLocation;
			spdc.auto = scc.auto;
			spdc.house = scc.house;
			spdc.education = scc.education;
			spdc.marriage = scc.marriage;
			spdc.maxAge = scc.maxAge;
			spdc.minAge = scc.minAge;
			spdc.maxHeight = scc.maxHeight;
			spdc.minHeight = scc.minHeight;
			spdc.salary = scc.salary;
			spdc.sex = scc.sex;
			spdc.avatar = scc.avatar;
		}
		// Registry Used
		else if (this.getIntent().hasExtra("registerData")) {
			RegisterDataCell rdc = this.getIntent().getParcelableExtra(
					"registerData");
			// These assignments are the only link between the register cell's fields and the
			// picker fields.
			spdc.location = rdc.province;
			// The if/else chain means only the first present extra is used, checked in this order:
			// searchData, registerData, informationData, edit_details_data, friends_data, then the
			// three single-int extras.
			spdc.subLocation = rdc.city;
			spdc.hukouLocation = rdc.scoreB;
			spdc.hukouSubLocation = rdc.scoreC;
			spdc.auto = rdc.scoreA;
			spdc.house = rdc.countD;
			spdc.education = rdc.education;
			spdc.marriage = rdc.marriage;
			spdc.height = rdc.height;
			spdc.salary = rdc.salary;
			spdc.birthYear = rdc.birthYear;
			spdc.birthMonth = rdc.birthMonth;
			spdc.birthDay = rdc.birthDay;
			// A negative sex counts as unset, and sex defaults to 1.
			if (rdc.sex < 0) {
				spdc.sex = 1;
			} else {
				// Zero and positive values pass through unchanged; showSingleView uses 0 to choose
				// its singleHeight default.
				spdc.sex = rdc.sex;
			}
		}
		// Editing data interface used
		else if (this.getIntent().hasExtra("informationData")) {
			EditInformationDataCell eidc = this.getIntent().getParcelableExtra(
					"informationData");
			// Profile editing only presets location, house, car, career, salary and child.
			spdc.location = eidc.locationId;
			spdc.subLocation = eidc.subLocationId;
			spdc.house = eidc.houseId;
			spdc.auto = eidc.carId;
			spdc.career = eidc.careerId;
			spdc.salary = eidc.salaryId;
			spdc.child = eidc.childId;
		}
		// Editing personal information interface used
		else if (this.getIntent().hasExtra("edit_details_data")) {
			EditDetailsDataCell cell = this.getIntent().getParcelableExtra(
					"edit_details_data");
			// Native-place and household locations go into the separate jiguan and hukou fields,
			// which showCityView reads for those types.
			spdc.body_size = cell.body;
			spdc.jiguanLocation = cell.hometown;
			spdc.jiguanSubLocation = cell.hometownSub;
			spdc.hukouLocation = cell.household;
			spdc.hukouSubLocation = cell.householdSub;
			spdc.company_type = cell.companyType;
			spdc.work_state = cell.workState;
			spdc.smoke = cell.smoke;
			spdc.drink = cell.drink;
			spdc.money = cell.money;
			spdc.child_plan = cell.childPlan;
			spdc.marriage_plan = cell.marriagePlan;
		}
		// Editing friend requirements interface used
		else if (this.getIntent().hasExtra("friends_data")) {
			EditFriendsDataCell cell = this.getIntent().getParcelableExtra(
					"friends_data");
			spdc.minAge = cell.minAge;
			spdc.maxAge = cell.maxAge;
			spdc.location = cell.locationProvinceId;
			spdc.subLocation = cell.locationCityId;
			spdc.hukouLocation = cell.homeProvinceId;
			spdc.hukouSubLocation = cell.homeCityId;
			spdc.education = cell.educationId;
			// Splits the id list for showFriendMarriageView. For example, "1,3" gives {"1","3"}. A
			// null or empty string gives {""}, which matches no box.
			if (cell.marriageIds != null && !cell.marriageIds.equals("")) {
				spdc.friend_marriage = cell.marriageIds.split(",");
			} else {
				spdc.friend_marriage = new String[] { "" };
			}
		}
		// To report the interface types
		else if (this.getIntent().hasExtra("home_report_data")) {
			// The report, certification photo and question types each carry a single int id, read
			// from the extras Bundle directly.
			spdc.report_type = this.getIntent().getExtras()
					.getInt("home_report_data");
		} else if (this.getIntent().hasExtra("cretification_photo_data")) {
			spdc.papers_type = this.getIntent().getExtras()
					.getInt("cretification_photo_data");
		} else if (this.getIntent().hasExtra("question_type_data")) {
			spdc.question_type = this.getIntent().getExtras()
					.getInt("question_type_data");
		}

		// ===========================================================
		// Show the wheels matching the requested type

		// Location arrays
		if ("city".equals(typeName) || "hukou".equals(typeName)
				|| "jiguan".equals(typeName)) {
			// The title index is chosen per type; the wheels and their data are the same for all
			// three location types.
			if ("city".equals(typeName)) {
				dialogTitle.setText(titleBox[0]);
			} else if ("hukou".equals(typeName)) {
				dialogTitle.setText(titleBox[8]);
			} else if ("jiguan".equals(typeName)) {
				dialogTitle.setText(titleBox[21]);
			}

			provinceView.setVisibility(View.VISIBLE);
			cityView.setVisibility(View.VISIBLE);
			// The wheels are made visible before they are filled, and showCityView uses typeName
			// to pick which spdc pair gives the preset.
			showCityView();
		}
		// Age Data Array
		else if ("age".equals(typeName)) {
			dialogTitle.setText(titleBox[1]);

			startNumberView.setVisibility(View.VISIBLE);
			endNumberView.setVisibility(View.VISIBLE);
			// Builds linked lower and upper age lists and attaches the listener that rebuilds the
			// upper list.
			showAgeView();
		}
		// Height data array
		else if ("height".equals(typeName)) {
			dialogTitle.setText(titleBox[2]);

			startNumberView.setVisibility(View.VISIBLE);
			endNumberView.setVisibility(View.VISIBLE);
			// Same linked pair of wheels as age, with the 145 to 200 range and no "60+" entry.
			showHeightView();
		}
		// All single selection of the data array
		else if ("marriage".equals(typeName)
				|| "education".equals(typeName) || "salary".equals(typeName)
				|| "house".equals(typeName) || "auto".equals(typeName)
				|| "singleHeight".equals(typeName) || "sex".equals(typeName)
				|| "avatar".equals(typeName) || "career".equals(typeName)
				|| "child".equals(typeName) || "body_size".equals(typeName)
				|| "child_plan".equals(typeName)
				|| "company_type".equals(typeName) || "drink".equals(typeName)
				|| "marriage_plan".equals(typeName)
				|| "smoke".equals(typeName) || "work_state".equals(typeName)
				|| "money".equals(typeName) || "report_type".equals(typeName)
				|| "papers".equals(typeName)
				|| "questionType".equals(typeName)) {
			// Each single-choice type only differs by title here; showSingleView picks the list
			// and the preset index by the same typeName.
			if ("marriage".equals(typeName)) {
				dialogTitle.setText(titleBox[3]);
			} else if ("education".equals(typeName)) {
				dialogTitle.setText(titleBox[4]);
			} else if ("salary".equals(typeName)) {
				dialogTitle.setText(titleBox[5]);
			} else if ("house".equals(typeName)) {
				dialogTitle.setText(titleBox[6]);
			} else if ("auto".equals(typeName)) {
				dialogTitle.setText(titleBox[7]);
			} else if ("singleHeight".equals(typeName)) {
				// "singleHeight" reuses the height title but shows one wheel of height values, not
				// a range.
				dialogTitle.setText(titleBox[2]);
			} else if ("sex".equals(typeName)) {
				dialogTitle.setText(titleBox[10]);
			} else if ("avatar".equals(typeName)) {
				dialogTitle.setText(titleBox[11]);
			} else if ("career".equals(typeName)) {
				dialogTitle.setText(titleBox[12]);
			} else if ("child".equals(typeName)) {
				dialogTitle.setText(titleBox[13]);
			} else if ("body_size".equals(typeName)) {
				dialogTitle.setText(titleBox[14]);
			} else if ("child_plan".equals(typeName)) {
				dialogTitle.setText(titleBox[15]);
			} else if ("company_type".equals(typeName)) {
				dialogTitle.setText(titleBox[16]);
			} else if ("drink".equals(typeName)) {
				dialogTitle.setText(titleBox[17]);
			} else if ("marriage_plan".equals(typeName)) {
				dialogTitle.setText(titleBox[18]);
			} else if ("smoke".equals(typeName)) {
				dialogTitle.setText(titleBox[19]);
			} else if ("work_state".equals(typeName)) {
				dialogTitle.setText(titleBox[20]);
			} else if ("money".equals(typeName)) {
				dialogTitle.setText(titleBox[22]);
			} else if ("report_type".equals(typeName)) {
				dialogTitle.setText(titleBox[23]);
			} else if ("papers".equals(typeName)) {
				dialogTitle.setText(titleBox[24]);
			} else if ("questionType".equals(typeName)) {
				dialogTitle.setText(titleBox[25]);
			}
			// Every type in this branch must also appear in onClick's single-choice list and in
			// the if chains of showSingleView and showBackResultSingle, or OK returns nothing for
			// it.
			singleChoiceView.setVisibility(View.VISIBLE);
			showSingleView();
		}
		// Birthday data arrays
		else if ("birthday".equals(typeName)) {
			dialogTitle.setText(titleBox[9]);

			yearView.setVisibility(View.VISIBLE);
			monthView.setVisibility(View.VISIBLE);
			dayView.setVisibility(View.VISIBLE);
			// Fills the year wheel first, because the day list depends on the preset year and
			// month.
			showBirthView();
		}
		// Friend marital status arrays
		else if ("friend_marriage".equals(typeName)) {
			dialogTitle.setText(titleBox[3]);
			// The listeners are attached before showFriendMarriageView. Its setChecked calls fire
			// onCheckedChanged whenever a box changes state, which builds marriage_ids and the
			// labels from the preset ids.
			marriageView.setVisibility(View.VISIBLE);
			cbDeath.setOnCheckedChangeListener(this);
			cbDivorced.setOnCheckedChangeListener(this);
			cbUnmarried.setOnCheckedChangeListener(this);
			showFriendMarriageView();
		}

		// Registered last, so a click can only reach onClick after the wheels for this type have
		// been filled.
		btn_dialog_ok.setOnClickListener(this);
		btn_dialog_cencel.setOnClickListener(this);
	}

	/**
	 * Checks the boxes matching the incoming friend marriage ids
	 */
	private void showFriendMarriageView() {
		// Only "1", "2" and "3" affect the boxes. Unknown ids and the {""} placeholder are
		// skipped, so those boxes stay unchecked.
		if (spdc.friend_marriage != null && spdc.friend_marriage.length > 0) {
			for (int i = 0; i < spdc.friend_marriage.length; i++) {
				if ("1".equals(spdc.friend_marriage[i])) {
					weihun_state = true;
				} else if ("2".equals(spdc.friend_marriage[i])) {
					liyi_state = true;
				} else if ("3".equals(spdc.friend_marriage[i])) {
					sangou_state = true;
				}
			}
			// Unchecked flags are applied too; the boxes end up matching exactly the ids found.
			cbUnmarried.setChecked(weihun_state);
			cbDivorced.setChecked(liyi_state);
			cbDeath.setChecked(sangou_state);
		}
	}

	@Override
	public void onClick(View v) {
		// Buttons are told apart by view id, since both use this Activity as their listener.
		switch (v.getId()) {
		// Cancel
		case R.id.btn_dialog_cancel:
			// Finishes without setResult, so the caller gets no result code from this class.
			finish();
			break;

		// Confirm
		case R.id.btn_dialog_ok:
			// Location arrays
			if ("city".equals(typeName) || "hukou".equals(typeName)
					|| "jiguan".equals(typeName)) {
				// This type dispatch mirrors the one in onCreate, so each type reaches the result
				// method for the wheels it showed.
				showBackResultCity();
			}
			// Age, height arrays
			else if ("age".equals(typeName)) {
				showBackResultAge();
			} else if ("height".equals(typeName)) {
				showBackResultHeight();
			}
			// Unified single-choice optional data arrays
			else if ("marriage".equals(typeName)
					|| "education".equals(typeName)
					|| "salary".equals(typeName) || "auto".equals(typeName)
					|| "house".equals(typeName)
					|| "singleHeight".equals(typeName) || "sex".equals(typeName)
					|| "avatar".equals(typeName) || "career".equals(typeName)
					|| "child".equals(typeName)
					|| "body_size".equals(typeName)
					|| "child_plan".equals(typeName)
					|| "company_type".equals(typeName)
					|| "drink".equals(typeName)
					|| "marriage_plan".equals(typeName)
					|| "smoke".equals(typeName)
					|| "work_state".equals(typeName) || "money".equals(typeName)
					|| "report_type".equals(typeName)
					|| "papers".equals(typeName)
					|| "questionType".equals(typeName)) {
				// Every single-choice type shares one result method, which branches again on
				// typeName.
				showBackResultSingle();
			}
			// Birthday data arrays
			else if ("birthday".equals(typeName)) {
				showBackResultBirthday();
			}
			// Friend marriage arrays
			else if ("friend_marriage".equals(typeName)) {
				// Returns the ids and labels that onCheckedChanged last built, not a fresh read of
				// the boxes.
				showBackResultFriendMarriage();
			}
			break;
		default:
			break;
		}
	}

	/** Province and city wheels */
	private void showCityView() {
		// Profile mode uses the work location list and search mode the search list. The result
		// method must read names and codes from the same list family, or the indexes point into
		// the wrong list.
		String[] provinces = null;
		if (scrollDataType == 1) {
			provinces = getResources().getStringArray(
					R.array.work_location_array);
		} else {
			provinces = getResources().getStringArray(
					R.array.search_location_array);
		}

		// Provinces drop-down box
		provinceView.setVisibleItems(3);
		// Three rows are visible; the middle one is the current item.
		provinceView.setAdapter(new ArrayWheelAdapter<String>(provinces));

		// City drop-down box
		cityView.setVisibleItems(3);

		// Get second level array IDs and city information
		int[] ids = getSecondaryLocIds(provinces.length);
		// Loads every province's city array up front, indexed like the province list, so the
		// change listener can swap cities without more lookups.
		final String[][] cities = getSecondaryArrays(ids);
		// Set default data
		int tempPidIndex = 0;
		int tempCidIndex = 0;
		// typeName is non-null here, because onCreate only calls this for the three location
		// types.
		if (typeName.equals("city")) {
			// The province index is resolved first, because the city lookup searches inside that
			// province's sub-list.
			if (spdc.location > 0) {
				if (scrollDataType == 1) {
					tempPidIndex = LocationLookup.indexOfWorkLocationCode(
							mContext, String.valueOf(spdc.location));
				} else {
					tempPidIndex = LocationLookup.indexOfSearchLocationCode(
							mContext, String.valueOf(spdc.location));
				}
			}
			// A sub-location without a province preset is looked up in province 0's list.
			if (spdc.subLocation > 0) {
				if (scrollDataType == 1) {
					tempCidIndex = LocationLookup.indexOfWorkSubLocationCode(
							mContext, tempPidIndex,
							String.valueOf(spdc.subLocation));
				} else {
					tempCidIndex = LocationLookup.indexOfSearchSubLocationCode(
							mContext, tempPidIndex,
							String.valueOf(spdc.subLocation));
				}
			}
		} else if (typeName.equals("hukou")) {
			// Same lookup as above, but driven by the hukou fields.
			if (spdc.hukouLocation > 0) {
				if (scrollDataType == 1) {
					tempPidIndex = LocationLookup.indexOfWorkLocationCode(
							mContext, String.valueOf(spdc.hukouLocation));
				} else {
					tempPidIndex = LocationLookup.indexOfSearchLocationCode(
							mContext, String.valueOf(spdc.hukouLocation));
				}
			}
			if (spdc.hukouSubLocation > 0) {
				if (scrollDataType == 1) {
					tempCidIndex = LocationLookup.indexOfWorkSubLocationCode(
							mContext, tempPidIndex,
							String.valueOf(spdc.hukouSubLocation));
				} else {
					tempCidIndex = LocationLookup.indexOfSearchSubLocationCode(
							mContext, tempPidIndex,
							String.valueOf(spdc.hukouSubLocation));
				}
			}
		} else if (typeName.equals("jiguan")) {
			// Same lookup again, driven by the native-place (jiguan) fields from the edit details
			// cell.
			if (spdc.jiguanLocation > 0) {
				if (scrollDataType == 1) {
					tempPidIndex = LocationLookup.indexOfWorkLocationCode(
							mContext, String.valueOf(spdc.jiguanLocation));
				} else {
					tempPidIndex = LocationLookup.indexOfSearchLocationCode(
							mContext, String.valueOf(spdc.jiguanLocation));
				}
			}
			if (spdc.jiguanSubLocation > 0) {
				if (scrollDataType == 1) {
					tempCidIndex = LocationLookup.indexOfWorkSubLocationCode(
							mContext, tempPidIndex,
							String.valueOf(spdc.jiguanSubLocation));
				} else {
					tempCidIndex = LocationLookup.indexOfSearchSubLocationCode(
							mContext, tempPidIndex,
							String.valueOf(spdc.jiguanSubLocation));
				}
			}
		}

		// Refresh the cities when the province changes
		provinceView.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// A province change swaps in that province's cities and resets to the first city,
				// since old city indexes have no meaning in the new list.
				cityView.setAdapter(new ArrayWheelAdapter<String>(cities[newValue]));
				cityView.setCurrentItem(0);
			}
		});

		// set default data
		provinceView.setCurrentItem(tempPidIndex);
		// The city adapter is set here for the preset province so that the preset city index can
		// be applied to the right list.
		cityView.setAdapter(new ArrayWheelAdapter<String>(cities[tempPidIndex]));
		cityView.setCurrentItem(tempCidIndex);
	}

	/**
	 * Turns the two wheel positions into names and codes through the same list family that
	 * showCityView used.
	 */
	private void showBackResultCity() {
		String pName = null, cName = "", pId = "", cId = "";

		int pIndex = provinceView.getCurrentItem();
		int cIndex = cityView.getCurrentItem();

		if (scrollDataType == 1) {
			// workSubLocationName is called with false; its meaning comes from LocationLookup.
			pName = LocationLookup.workLocationName(this, pIndex);
			pId = LocationLookup.workLocationCode(this, pIndex);
			cName = LocationLookup.workSubLocationName(this, pIndex, cIndex,
					false);
			cId = LocationLookup.workSubLocationCode(this, pIndex, cIndex);
		} else {
			pName = LocationLookup.searchLocationName(this, pIndex);
			pId = LocationLookup.searchLocationCode(this, pIndex);
			cName = LocationLookup.searchSubLocationName(this, pIndex, cIndex,
					false);
			cId = LocationLookup.searchSubLocationCode(this, pIndex, cIndex);
		}

		// The caller receives names and codes as strings; the codes are also stored in spdc as
		// ints.
		Intent backIntent = new Intent();
		backIntent.putExtra("pName", pName);
		backIntent.putExtra("cName", cName);
		backIntent.putExtra("pId", pId);
		backIntent.putExtra("cId", cId);

		// Stays 0 only when typeName is none of the three location types, which onClick does not
		// allow here.
		int backCode = 0;

		if (typeName.equals("city")) {
			backCode = RESULT_CODE_CITY;
			// CommonUtils.toInt turns the string codes into the int fields that showCityView
			// compares against.
			spdc.location = CommonUtils.toInt(pId);
			spdc.subLocation = CommonUtils.toInt(cId);
		} else if (typeName.equals("hukou")) {
			backCode = RESULT_CODE_HUKOU;
			spdc.hukouLocation = CommonUtils.toInt(pId);
			spdc.hukouSubLocation = CommonUtils.toInt(cId);
		} else if (typeName.equals("jiguan")) {
			backCode = RESULT_CODE_JIGUAN;
			spdc.jiguanLocation = CommonUtils.toInt(pId);
			spdc.jiguanSubLocation = CommonUtils.toInt(cId);
		}

		// Back to specify the code
		setResult(backCode, backIntent);
		// Finishing right after setResult delivers the code and Intent to the launching Activity.
		finish();
	}

	/** Linked lower / upper age wheels, from 18 to 60+ */
	public void showAgeView() {

		// Write index into the lists. It starts at 1 in search mode, because slot 0 holds the
		// unlimited entry.
		int sort = 0;

		// Search mode adds an "unlimited" entry at the top
		if (scrollDataType == 1) {
			// Profile mode holds 43 minimum entries (18 to 60) and 44 maximum entries (18 to 60
			// plus "60+"). Search mode adds one unlimited entry to each, giving 44 and 45.
			showMinAge = new String[MAX_AGE_LIMITS - 1];
			showMaxAge = new String[MAX_AGE_LIMITS];
		} else {
			showMinAge = new String[MAX_AGE_LIMITS];
			showMaxAge = new String[MAX_AGE_LIMITS + 1];
			showMinAge[0] = str_unlimit;
			showMaxAge[0] = str_unlimit;
			sort = 1;
		}

		String[] showMaxAgeTemp = null;

		int tempMinIndex = 0;
		int tempMaxIndex = 0;
		// Loops from 18 to 61. At 61 only the maximum list gets a "60+" entry. For example, in
		// search mode a preset minAge of 25 lands at index 25 - 18 + 1 = 8.
		for (int i = MIN_AGE; i <= MAX_AGE; i++) {
			if (i <= 60) {
				showMinAge[sort] = String.valueOf(i);
				showMaxAge[sort] = String.valueOf(i);
			} else {
				showMaxAge[sort] = "60+";
			}
			if (spdc.minAge > 0 && spdc.minAge == i) {
				tempMinIndex = sort;
			}
			if (spdc.maxAge > 0 && spdc.maxAge == i) {
				tempMaxIndex = sort;
			}
			sort++;
		}

		// Upper limit entries start at the preset lower limit
		if (spdc.minAge > 0 && spdc.maxAge >= 0) {
			String tempAge = showMinAge[tempMinIndex];
			// If the preset minimum matched no entry, tempMinIndex is still 0. In search mode that
			// is the unlimited entry, which is read here as 0, so the upper list then starts at
			// age 0.
			if (tempAge.equals(str_unlimit)) {
				tempAge = "0";
			}
			int start_number = Integer.parseInt(tempAge);
			int end_number = MAX_AGE;

			int length = end_number - start_number + 1;
			int sortNew = 0;
			if (scrollDataType == 1) {
				showMaxAgeTemp = new String[length];
			} else {
				// Search mode keeps an unlimited slot first in the narrowed list, as in the full
				// list.
				showMaxAgeTemp = new String[length + 1];
				showMaxAgeTemp[0] = str_unlimit;
				sortNew = 1;
			}
			for (int j = start_number; j <= end_number; j++) {
				if (j <= 60) {
					showMaxAgeTemp[sortNew] = String.valueOf(j);
				} else {
					showMaxAgeTemp[sortNew] = "60+";
				}
				if (spdc.maxAge > 0 && spdc.maxAge == j) {
					tempMaxIndex = sortNew;
				}
				sortNew++;
			}
		}

		// Replaces the full upper list with the narrowed one. The result method reads showMaxAge
		// by wheel index, so it must be the array the end wheel shows.
		if (showMaxAgeTemp != null && showMaxAgeTemp.length > 0) {
			showMaxAge = new String[showMaxAgeTemp.length];
			showMaxAge = showMaxAgeTemp;
		}

		// Unset values select "unlimited" in search mode
		if (scrollDataType == 0 && spdc.minAge == 0) {
			tempMinIndex = 0;
		}
		if (scrollDataType == 0 && spdc.maxAge == 0) {
			tempMaxIndex = 0;
		}

		startNumberView.setVisibleItems(3);
		startNumberView.setCyclic(false);
		// Not cyclic, so the upper limit cannot wrap past "60+" back to the start.
		startNumberView.setAdapter(new ArrayWheelAdapter<String>(showMinAge));
		startNumberView.setCurrentItem(tempMinIndex);

		endNumberView.setVisibleItems(3);
		endNumberView.setCyclic(false);
		endNumberView.setAdapter(new ArrayWheelAdapter<String>(showMaxAge));
		// tempMaxIndex is an index into the final showMaxAge, narrowed or not.
		endNumberView.setCurrentItem(tempMaxIndex);

		// Rebuild the upper limit entries when the lower limit changes
		startNumberView.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Locals shadow the outer ones; each change rebuilds the upper list from scratch.
				int sort = 0;
				int tempMaxIndex = 0;

				// First value of the upper limit wheel
				int start_number;
				// In search mode the unlimited entry at the top puts no bound on the upper list,
				// so it starts at 18 and covers the full range.
				if (scrollDataType != 1
						&& startNumberView.getCurrentItem() == 0) {
					start_number = MIN_AGE;
				} else if (showMinAge[startNumberView.getCurrentItem()]
						.equals("60+")) {
					start_number = 61;
				} else {
					// Otherwise the upper list starts at the chosen minimum. For example, choosing
					// 30 in profile mode gives 61 - 30 + 1 = 32 entries, 30 to 60 plus "60+".
					start_number = Integer.parseInt(showMinAge[startNumberView
							.getCurrentItem()]);
				}

				int end_number = MAX_AGE;
				int length = end_number - start_number + 1;
				if (scrollDataType == 1) {
					showMaxAge = new String[length];
				} else {
					showMaxAge = new String[length + 1];
					showMaxAge[0] = str_unlimit;
					sort = 1;
				}
				for (int i = start_number; i <= end_number; i++) {
					if (i <= 60) {
						showMaxAge[sort] = String.valueOf(i);
					} else {
						showMaxAge[sort] = "60+";
					}
					// Keeps the preset maximum selected if it is still in the new range. Otherwise
					// index 0 is used: unlimited in search mode, the new minimum in profile mode.
					if (spdc.maxAge > 0 && spdc.maxAge == i) {
						tempMaxIndex = sort;
					}
					sort++;
				}

				// Unset value selects "unlimited" in search mode
				if (scrollDataType == 0 && spdc.maxAge == 0) {
					tempMaxIndex = 0;
				}

				// A new adapter is built each time, because the list length changes with the
				// minimum.
				endNumberView.setAdapter(new ArrayWheelAdapter<String>(
						showMaxAge));
				endNumberView.setCurrentItem(tempMaxIndex);
			}
		});
	}

	private void showBackResultAge() {

		// Reads the displayed text, so both arrays must match what the wheels currently show.
		String startAge = showMinAge[startNumberView.getCurrentItem()];
		String endAge = showMaxAge[endNumberView.getCurrentItem()];

		// "60+" is returned as 61, the same value MAX_AGE uses for it.
		if (startAge.equals("60+")) {
			startAge = "61";
		}
		if (endAge.equals("60+")) {
			endAge = "61";
		}

		// Unlimited is returned as "0", which the presets treat as unset.
		if (startAge.equals(str_unlimit)) {
			startAge = "0";
		}
		if (endAge.equals(str_unlimit)) {
			endAge = "0";
		}
		Intent backIntent = new Intent();
		int startAgeInt = CommonUtils.toInt(startAge);
		int endAgeInt = CommonUtils.toInt(endAge);

		// Swaps only when both ends are set and reversed. For example, 40 and 30 become 30 and 40,
		// while 0 (unlimited) and 30 stay as they are.
		if (startAgeInt > 0 && endAgeInt > 0 && startAgeInt > endAgeInt) {
			String temp = startAge;
			startAge = endAge;
			endAge = temp;
		}

		// spdc keeps the ints; the caller gets the strings.
		spdc.minAge = CommonUtils.toInt(startAge);
		spdc.maxAge = CommonUtils.toInt(endAge);

		backIntent.putExtra("minAge", startAge);
		backIntent.putExtra("maxAge", endAge);
		setResult(RESULT_CODE_AGE, backIntent);
		finish();
	}

	/**
	 * Linked lower / upper height wheels, from 145 to 200
	 * */
	public void showHeightView() {
		// Write index, 1 in search mode to leave slot 0 for the unlimited entry.
		int sort = 0;
		if (scrollDataType == 1) {
			// 145 to 200 inclusive is 56 entries; search mode adds the unlimited slot for 57.
			showMinHeight = new String[MAX_HEIGHT_LIMITS];
			showMaxHeight = new String[MAX_HEIGHT_LIMITS];
		} else {
			// add an "unlimited"
			showMinHeight = new String[MAX_HEIGHT_LIMITS + 1];
			showMaxHeight = new String[MAX_HEIGHT_LIMITS + 1];

			showMinHeight[0] = str_unlimit;
			showMaxHeight[0] = str_unlimit;
			sort = 1;
		}

		int tempMinIndex = 0;
		int tempMaxIndex = 0;
		// Both lists start out identical. For example, in search mode a preset minHeight of 160
		// lands at index 160 - 145 + 1 = 16.
		for (int i = MIN_HEIGHT; i <= MAX_HEIGHT; i++) {
			showMinHeight[sort] = String.valueOf(i);
			showMaxHeight[sort] = String.valueOf(i);

			if (spdc.minHeight > 0 && spdc.minHeight == i) {
				tempMinIndex = sort;
			}
			if (spdc.maxHeight > 0 && spdc.maxHeight == i) {
				tempMaxIndex = sort;
			}
			sort++;
		}

		// Unset values select "unlimited" in search mode
		if (scrollDataType == 0 && spdc.minHeight == 0) {
			tempMinIndex = 0;
		}
		if (scrollDataType == 0 && spdc.maxHeight == 0) {
			tempMaxIndex = 0;
		}

		String[] showMaxHeightTemp = null;

		// As for age, a preset minimum narrows the upper list to values from that minimum up to
		// 200.
		if (spdc.minHeight > 0 && spdc.maxHeight >= 0) {
			String tempHeight = showMinHeight[tempMinIndex];
			// Reads the selected minimum's text as the first upper value. For example, 170 gives
			// length 31, or 32 entries in search mode.
			int start_number = Integer.parseInt(tempHeight);
			int end_number = MAX_HEIGHT;

			int length = end_number - start_number + 1;
			int sortNew = 0;
			if (scrollDataType == 1) {
				showMaxHeightTemp = new String[length];
			} else {
				showMaxHeightTemp = new String[length + 1];
				showMaxHeightTemp[0] = str_unlimit;
				sortNew = 1;
			}
			for (int j = start_number; j <= end_number; j++) {
				showMaxHeightTemp[sortNew] = String.valueOf(j);
				// The preset maximum is looked up again in the narrowed list.
				if (spdc.maxHeight > 0 && spdc.maxHeight == j) {
					tempMaxIndex = sortNew;
				}
				sortNew++;
			}
		}

		// The end wheel and the result method both read showMaxHeight, so it takes the narrowed
		// list.
		if (showMaxHeightTemp != null && showMaxHeightTemp.length > 0) {
			showMaxHeight = new String[showMaxHeightTemp.length];
			showMaxHeight = showMaxHeightTemp;
		}

		startNumberView.setVisibleItems(3);
		startNumberView.setCyclic(false);
		startNumberView
				.setAdapter(new ArrayWheelAdapter<String>(showMinHeight));
		// Selects the preset minimum, or the unlimited entry in search mode when unset.
		startNumberView.setCurrentItem(tempMinIndex);

		endNumberView.setVisibleItems(3);
		endNumberView.setCyclic(false);
		endNumberView
				.setAdapter(new ArrayWheelAdapter<String>(showMaxHeight));
		endNumberView.setCurrentItem(tempMaxIndex);

		// Rebuild the upper limit entries when the lower limit changes
		startNumberView.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Rebuilds the upper height list on each change of the lower wheel.
				int sort = 0;
				int tempMaxIndex = 0;

				// First value of the upper limit wheel
				int start_number;
				// Unlimited at the top in search mode gives the full range from 145.
				if (scrollDataType != 1
						&& startNumberView.getCurrentItem() == 0) {
					start_number = MIN_HEIGHT;
				} else {
					start_number = Integer
							.parseInt(showMinHeight[startNumberView
									.getCurrentItem()]);
				}
				int end_number = MAX_HEIGHT;

				// For example, a minimum of 180 gives 200 - 180 + 1 = 21 values.
				int length = end_number - start_number + 1;
				if (scrollDataType == 1) {
					showMaxHeight = new String[length];
				} else {
					showMaxHeight = new String[length + 1];
					showMaxHeight[0] = str_unlimit;
					sort = 1;
				}
				for (int i = start_number; i <= end_number; i++) {
					showMaxHeight[sort] = String.valueOf(i);

					// Keeps the preset maximum selected if it is still in range; otherwise index
					// 0.
					if (spdc.maxHeight > 0 && spdc.maxHeight == i) {
						tempMaxIndex = sort;
					}
					sort++;
				}

				// Unset value selects "unlimited" in search mode
				if (scrollDataType == 0 && spdc.maxHeight == 0) {
					tempMaxIndex = 0;
				}

				endNumberView.setAdapter(new ArrayWheelAdapter<String>(
						showMaxHeight));
				endNumberView.setCurrentItem(tempMaxIndex);
			}
		});
	}

	/**
	 * Works like showBackResultAge, but heights have no "60+" entry.
	 */
	private void showBackResultHeight() {

		String startHeight = showMinHeight[startNumberView.getCurrentItem()];
		String endHeight = showMaxHeight[endNumberView.getCurrentItem()];

		// Unlimited is returned as "0", the unset value.
		if (startHeight.equals(str_unlimit)) {
			startHeight = "0";
		}
		if (endHeight.equals(str_unlimit)) {
			endHeight = "0";
		}
		Intent backIntent = new Intent();

		int startHeightInt = CommonUtils.toInt(startHeight);
		int endHeightInt = CommonUtils.toInt(endHeight);

		// Swaps a reversed pair only when both ends are set. For example, 180 and 160 become 160
		// and 180.
		if (startHeightInt > 0 && endHeightInt > 0
				&& startHeightInt > endHeightInt) {
			String temp = startHeight;
			startHeight = endHeight;
			endHeight = temp;
		}

		spdc.minHeight = CommonUtils.toInt(startHeight);
		spdc.maxHeight = CommonUtils.toInt(endHeight);

		backIntent.putExtra("minHeight", startHeight);
		backIntent.putExtra("maxHeight", endHeight);
		setResult(RESULT_CODE_HEIGHT, backIntent);
		finish();
	}

	/** Single-select list optional pop box */
	private void showSingleView() {
		// Each type picks its list from resources by mode, then finds the preset index. Profile
		// ids are 1-based (index = id - 1), and search ids equal the index.
		String[] choiceString = null;
		int tempIndex = 0;
		if (typeName.equals("marriage")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_marriage_array);
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_marriage);
			}
			// Select the preset value
			for (int i = 0; i < choiceString.length; i++) {
				// Profile marriage id 2 selects index 1.
				if (scrollDataType == 1 && spdc.marriage - 1 == i) {
					tempIndex = i;
				}

				// In search mode an unset marriage (0) selects index 1 rather than the first
				// entry.
				if (scrollDataType == 0 && spdc.marriage == i) {
					if (spdc.marriage == 0) {
						tempIndex = 1;
					} else {
						tempIndex = i;
					}
				}
			}
		} else if (typeName.equals("education")) {
			if (scrollDataType == 1) {
				// The profile default is index 3 when no preset matches. In search mode an unset
				// education selects index 4.
				tempIndex = 3;
				choiceString = getResources().getStringArray(
						R.array.profile_education_array);
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_education);
			}
			// Select the preset value
			for (int i = 0; i < choiceString.length; i++) {
				if (scrollDataType == 1 && spdc.education - 1 == i) {
					tempIndex = i;
				}
				if (scrollDataType == 0 && spdc.education == i) {
					if (spdc.education == 0) {
						tempIndex = 4;
					} else {
						tempIndex = i;
					}
				}
			}
		} else if (typeName.equals("salary")) {

			if (scrollDataType == 1) {
				// The profile default is index 2. In search mode an unset salary selects index 3.
				tempIndex = 2;
				choiceString = getResources().getStringArray(
						R.array.profile_income_array);

			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_income);
			}
			// Select the preset value
			for (int i = 0; i < choiceString.length; i++) {
				if (scrollDataType == 1 && spdc.salary - 1 == i) {
					tempIndex = i;
				}

				if (scrollDataType == 0 && spdc.salary == i) {
					if (spdc.salary == 0) {
						tempIndex = 3;
					} else {
						tempIndex = i;
					}
				}
			}
		} else if (typeName.equals("house")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_house_array);
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_house);
			}
			// Select the preset value
			for (int i = 0; i < choiceString.length; i++) {
				if (scrollDataType == 1 && spdc.house - 1 == i) {
					tempIndex = i;
				}
				if (scrollDataType == 0 && spdc.house == i) {
					if (spdc.house == 0) {
						// An unset house in search mode selects index 1.
						tempIndex = 1;
					} else {
						tempIndex = i;
					}
				}
			}
		} else if (typeName.equals("auto")) {

			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_auto_array);
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_auto);
			}
			// Select the preset value
			for (int i = 0; i < choiceString.length; i++) {
				if (scrollDataType == 1 && spdc.auto - 1 == i) {
					tempIndex = i;
				}
				if (scrollDataType == 0 && spdc.auto == i) {
					if (spdc.auto == 0) {
						// An unset car in search mode selects index 1.
						tempIndex = 1;
					} else {
						tempIndex = i;
					}
				}
			}
		} else if (typeName.equals("singleHeight")) {

			tempIndex = 0;

			if (scrollDataType == 1) {
				// Default selection depends on sex
				if (spdc.sex == 0) {
					// The default height index depends on sex: 15 when sex is 0, 25 otherwise. A
					// matching preset in the loop below replaces it.
					tempIndex = 15;
				} else {
					tempIndex = 25;
				}
				choiceString = getResources().getStringArray(
						R.array.profile_height_array);
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_height);
			}

			for (int i = 0; i < choiceString.length; i++) {
				// The search list has one extra first entry, so a height of 170 selects index 170
				// - 145 + 1 = 26 there, and 170 - 145 = 25 in the profile list.
				if ((scrollDataType == 0 && (spdc.height - MIN_HEIGHT + 1) == i)
						|| (scrollDataType == 1 && spdc.height - MIN_HEIGHT == i)) {
					tempIndex = i;
				}
			}

			// An unset height in search mode selects the first entry.
			if (scrollDataType == 0 && spdc.height == 0) {
				tempIndex = 0;
			}

		} else if (typeName.equals("sex")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_sex_array);
				// The profile default is index 1. Sex ids equal the index in both modes, and both
				// modes use the same list.
				tempIndex = 1;
			} else {
				choiceString = getResources().getStringArray(
						R.array.profile_sex_array);
			}

			for (int i = 0; i < choiceString.length; i++) {
				if ((scrollDataType == 0 && spdc.sex == i)
						|| (scrollDataType == 1 && spdc.sex == i)) {
					tempIndex = i;
				}
			}
		} else if (typeName.equals("avatar")) {
			// One avatar list serves both modes, and the id equals the index.
			choiceString = getResources().getStringArray(
					R.array.profile_avatar_array);

			for (int i = 0; i < choiceString.length; i++) {
				if (spdc.avatar == i) {
					tempIndex = i;
				}
			}
		} else if (typeName.equals("career")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_profession_array);
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_profession);
			}
			// From career on, each type follows the same rule: search id = index, profile id - 1 =
			// index, and no match leaves index 0.
			for (int i = 0; i < choiceString.length; i++) {
				if ((scrollDataType == 0 && spdc.career == i)
						|| (scrollDataType == 1 && spdc.career - 1 == i)) {
					tempIndex = i;
				}
			}
		} else if (typeName.equals("child")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_children_array);
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_children);
			}

			for (int i = 0; i < choiceString.length; i++) {
				// For example, profile child id 3 selects index 2.
				if ((scrollDataType == 0 && spdc.child == i)
						|| (scrollDataType == 1 && spdc.child - 1 == i)) {
					tempIndex = i;
				}
			}
		} else if (typeName.equals("body_size")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_shape_array);
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_shape);
			}

			for (int i = 0; i < choiceString.length; i++) {
				if ((scrollDataType == 0 && spdc.body_size == i)
						|| (scrollDataType == 1 && spdc.body_size - 1 == i)) {
					tempIndex = i;
				}
			}
		} else if (typeName.equals("child_plan")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_child_want_array);
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_child_want);
			}

			for (int i = 0; i < choiceString.length; i++) {
				if ((scrollDataType == 0 && spdc.child_plan == i)
						|| (scrollDataType == 1 && spdc.child_plan - 1 == i)) {
					tempIndex = i;
				}
			}
		} else if (typeName.equals("company_type")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_company_type_array);
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_company);
			}

			for (int i = 0; i < choiceString.length; i++) {
				// Company type follows the same index rule.
				if ((scrollDataType == 0 && spdc.company_type == i)
						|| (scrollDataType == 1 && spdc.company_type - 1 == i)) {
					tempIndex = i;
				}
			}
		} else if (typeName.equals("drink")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_drink_type_array);
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_drink_type);
			}

			for (int i = 0; i < choiceString.length; i++) {
				if ((scrollDataType == 0 && spdc.drink == i)
						|| (scrollDataType == 1 && spdc.drink - 1 == i)) {
					tempIndex = i;
				}
			}
		} else if (typeName.equals("marriage_plan")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_marriage_plan_array);
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_marriage_plan);
			}

			for (int i = 0; i < choiceString.length; i++) {
				if ((scrollDataType == 0 && spdc.marriage_plan == i)
						|| (scrollDataType == 1 && spdc.marriage_plan - 1 == i)) {
					tempIndex = i;
				}
			}
		} else if (typeName.equals("smoke")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_smoke_type_array);
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_smoke_type);
			}

			for (int i = 0; i < choiceString.length; i++) {
				// Smoke ids follow the same index rule.
				if ((scrollDataType == 0 && spdc.smoke == i)
						|| (scrollDataType == 1 && spdc.smoke - 1 == i)) {
					tempIndex = i;
				}
			}
		} else if (typeName.equals("work_state")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_work_status_array);
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_work_status);
			}

			for (int i = 0; i < choiceString.length; i++) {
				if ((scrollDataType == 0 && spdc.work_state == i)
						|| (scrollDataType == 1 && spdc.work_state - 1 == i)) {
					tempIndex = i;
				}
			}
		} else if (typeName.equals("money")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_money_array);
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_money);
			}

			for (int i = 0; i < choiceString.length; i++) {
				if ((scrollDataType == 0 && spdc.money == i)
						|| (scrollDataType == 1 && spdc.money - 1 == i)) {
					tempIndex = i;
				}
			}
		} else if (typeName.equals("report_type")) {
			if (scrollDataType == 1) {
				// Only a profile list is loaded for report types; the preset lookup uses id - 1.
				choiceString = getResources().getStringArray(
						R.array.complain_reason_array);
			}

			for (int i = 0; i < choiceString.length; i++) {
				if ((scrollDataType == 0 && spdc.report_type == i)
						|| (scrollDataType == 1 && spdc.report_type - 1 == i)) {
					tempIndex = i;
				}
			}
		} else if (typeName.equals("papers")) {
			if (scrollDataType == 1) {
				// Only a profile list is loaded for certificate types.
				choiceString = getResources().getStringArray(
						R.array.profile_papers_array);
			}

			for (int i = 0; i < choiceString.length; i++) {
				if ((scrollDataType == 0 && spdc.papers_type == i)
						|| (scrollDataType == 1 && spdc.papers_type - 1 == i)) {
					tempIndex = i;
				}
			}
		} else if (typeName.equals("questionType")) {
			// One list for question types, and the preset uses id - 1 whatever the mode.
			choiceString = getResources().getStringArray(
					R.array.profile_question_type_array);
			for (int i = 0; i < choiceString.length; i++) {
				if (spdc.question_type - 1 == i) {
					tempIndex = i;
				}
			}
		}

		singleChoiceView.setVisibleItems(3);
		singleChoiceView.setAdapter(new ArrayWheelAdapter<String>(choiceString));
		// tempIndex is 0 when nothing preset matched, except where a branch set its own default.
		singleChoiceView.setCurrentItem(tempIndex);

	}

	public void showBackResultSingle() {
		String choiceId = "";
		String choiceName = "";
		String[] choiceString = null;
		int backCode = 0;

		// The wheel index is taken once and used both for the returned "itemId" and for the stored
		// id.
		int currentItemId = singleChoiceView.getCurrentItem();
		// "itemId" is the raw wheel index as a string, not the stored id. For example, index 0 in
		// profile mode returns "0" while spdc.marriage becomes 1.
		choiceId = String.valueOf(currentItemId);
		if (typeName.equals("marriage")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_marriage_array);
				// Profile ids are index + 1, matching the id - 1 lookup in showSingleView.
				spdc.marriage = currentItemId + 1;
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_marriage);
				// Search ids equal the index, so index 0 is stored as 0.
				spdc.marriage = currentItemId;
			}
			backCode = RESULT_CODE_MARRIAGE;
		} else if (typeName.equals("education")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_education_array);
				spdc.education = currentItemId + 1;
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_education);
				spdc.education = currentItemId;
			}
			backCode = RESULT_CODE_EDUCATION;
		} else if (typeName.equals("salary")) {
			if (scrollDataType == 1) {

				choiceString = getResources().getStringArray(
						R.array.profile_income_array);
				spdc.salary = currentItemId + 1;
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_income);
				spdc.salary = currentItemId;
			}

			backCode = RESULT_CODE_SALARY;
		} else if (typeName.equals("house")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_house_array);
				spdc.house = currentItemId + 1;
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_house);
				spdc.house = currentItemId;
			}
			backCode = RESULT_CODE_HOUSE;
		} else if (typeName.equals("auto")) {
			if (scrollDataType == 1) {

				choiceString = getResources().getStringArray(
						R.array.profile_auto_array);
				spdc.auto = currentItemId + 1;
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_auto);
				spdc.auto = currentItemId;
			}
			backCode = RESULT_CODE_AUTO;
		} else if (typeName.equals("singleHeight")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_height_array);
				// Single height stores the value parsed from the entry text, not an index.
				spdc.height = CommonUtils.toInt(choiceString[currentItemId]);
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_height);
				// Index 0 in the search list is the unlimited entry, stored as 0.
				if (currentItemId == 0) {
					spdc.height = 0;
				} else {
					spdc.height = CommonUtils.toInt(choiceString[currentItemId]);
				}
			}
			backCode = RESULT_CODE_HEIGHT;
		} else if (typeName.equals("sex")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_sex_array);
				// Sex stores the index in both modes, matching the direct lookup in
				// showSingleView.
				spdc.sex = currentItemId;
			} else {
				choiceString = getResources().getStringArray(
						R.array.profile_sex_array);
				spdc.sex = currentItemId;
			}
			backCode = RESULT_CODE_SEX;
		} else if (typeName.equals("avatar")) {
			choiceString = getResources().getStringArray(
					R.array.profile_avatar_array);
			// Avatar stores the index directly.
			spdc.avatar = currentItemId;

			backCode = RESULT_CODE_AVATAR;
		} else if (typeName.equals("career")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_profession_array);
				spdc.career = currentItemId + 1;
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_profession);
				spdc.career = currentItemId;
			}

			backCode = RESULT_CODE_CAREER;
		} else if (typeName.equals("child")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_children_array);
				spdc.child = currentItemId + 1;
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_children);
				spdc.child = currentItemId;
			}

			backCode = RESULT_CODE_CHILD;
		} else if (typeName.equals("body_size")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_shape_array);
				spdc.body_size = currentItemId + 1;
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_shape);
				spdc.body_size = currentItemId;
			}

			backCode = RESULT_CODE_BODY_SIZE;
		} else if (typeName.equals("child_plan")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_child_want_array);
				spdc.child_plan = currentItemId + 1;
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_child_want);
				spdc.child_plan = currentItemId;
			}

			backCode = RESULT_CODE_CHILD_PLAN;
		} else if (typeName.equals("company_type")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_company_type_array);
				spdc.company_type = currentItemId + 1;
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_company);
				spdc.company_type = currentItemId;
			}

			backCode = RESULT_CODE_COMPANY_TYPE;
		} else if (typeName.equals("drink")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_drink_type_array);
				spdc.drink = currentItemId + 1;
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_drink_type);
				spdc.drink = currentItemId;
			}

			backCode = RESULT_CODE_DRINK;
		} else if (typeName.equals("marriage_plan")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_marriage_plan_array);
				spdc.marriage_plan = currentItemId + 1;
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_marriage_plan);
				spdc.marriage_plan = currentItemId;
			}

			backCode = RESULT_CODE_MARRIAGE_PLAN;
		} else if (typeName.equals("smoke")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_smoke_type_array);
				spdc.smoke = currentItemId + 1;
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_smoke_type);
				spdc.smoke = currentItemId;
			}

			backCode = RESULT_CODE_SMOKE;
		} else if (typeName.equals("work_state")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_work_status_array);
				spdc.work_state = currentItemId + 1;
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_work_status);
				spdc.work_state = currentItemId;
			}

			backCode = RESULT_CODE_WORK_STATE;
		} else if (typeName.equals("money")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_money_array);
				spdc.money = currentItemId + 1;
			} else {
				choiceString = getResources().getStringArray(
						R.array.search_condition_money);
				spdc.money = currentItemId;
			}

			backCode = RESULT_CODE_MONEY;
		} else if (typeName.equals("report_type")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.complain_reason_array);
				// Report, certificate and question types load their list and store an id only in
				// profile mode.
				spdc.report_type = currentItemId + 1;
			}

			backCode = RESULT_CODE_REPORT_TYPE;
		} else if (typeName.equals("papers")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_papers_array);
				spdc.papers_type = currentItemId + 1;
			}

			backCode = RESULT_CODE_PAPERS_TYPE;
		} else if (typeName.equals("questionType")) {
			if (scrollDataType == 1) {
				choiceString = getResources().getStringArray(
						R.array.profile_question_type_array);
				spdc.question_type = currentItemId + 1;
			}
			backCode = RESULT_CODE_QUESTION_TYPE;
		}

		// The display name comes from the same list the wheel showed, at the same index.
		choiceName = choiceString[currentItemId];

		Intent backIntent = new Intent();
		backIntent.putExtra("itemName", choiceName);
		backIntent.putExtra("itemId", choiceId);
		// backCode is one of the RESULT_CODE constants chosen by the branch above.
		setResult(backCode, backIntent);
		finish();
	}

	/**
	 * Birthday wheels, years from 99 to 18 years back
	 * */
	public void showBirthView() {
		// get current times
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		// Takes the current year so the selectable range moves with the clock.
		Date myDate = new Date();
		calendar.setTime(myDate);

		int nowYear = calendar.get(Calendar.YEAR);
		// latest selectable year
		int maxYear = nowYear - MIN_AGE;
		// If the current year is Y, the entries run from Y - 99 to Y - 18, which is 82 years in
		// ascending order.
		int minYear = nowYear - 99;
		// show years of arrays
		showYear = new String[maxYear - minYear + 1];
		int j = 0;
		// With no preset year, index 70 is used, which shows Y - 29.
		int defaultYear = 70; // Default display
		for (int i = minYear; i <= maxYear; i++) {
			showYear[j] = String.valueOf(i);

			// A birthYear of 0 means unset and never matches.
			if (i == spdc.birthYear && spdc.birthYear != 0) {
				defaultYear = j;
			}
			j++;
		}

		// Year wheel
		yearView.setVisibleItems(3);
		// Cyclic, so scrolling past the last year wraps to the first.
		yearView.setCyclic(true);
		yearView.setAdapter(new ArrayWheelAdapter<String>(showYear));
		yearView.setCurrentItem(defaultYear);
		// Keep the leap year check in step with the shown year
		mBirthdayYear = Integer.parseInt(showYear[defaultYear]);

		// Month wheel
		int defaultMonth = 0;
		// A preset month from 1 to 12 is selected; anything else leaves January.
		for (int i = 1; i <= 12; i++) {
			if (i == spdc.birthMonth) {
				defaultMonth = i - 1;
			}
		}

		monthView.setVisibleItems(3);
		monthView.setCyclic(true);
		monthView.setAdapter(new ArrayWheelAdapter<String>(showMonth));
		monthView.setCurrentItem(defaultMonth);

		// Day wheel
		int defaultDay = 0;
		// The first day list matches the preset month. It is rebuilt only when the month wheel
		// changes.
		mBirthdayMonth = defaultMonth + 1;
		// Calendar months are 0-based, so defaultMonth is passed as is. getActualMaximum gives
		// that month's length, including 29 for February of a leap year.
		calendar.set(mBirthdayYear, defaultMonth, 1);
		mBirthdayDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		showDay = new String[mBirthdayDay];

		for (int i = 1; i <= mBirthdayDay; i++) {
			showDay[i - 1] = String.valueOf(i);

			// A preset day within the month is selected; otherwise day 1.
			if (i == spdc.birthDay) {
				defaultDay = i - 1;
			}
		}
		dayView.setVisibleItems(3);
		dayView.setCyclic(true);
		dayView.setAdapter(new ArrayWheelAdapter<String>(showDay));
		dayView.setCurrentItem(defaultDay);

		// A year change only updates mBirthdayYear, which the next month change uses for its
		// February check. The day list is not rebuilt here.
		yearView.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				mBirthdayYear = Integer.parseInt(showYear[yearView
						.getCurrentItem()]);
			}
		});

		// A month change rebuilds the day list to the new month's length.
		monthView.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				mBirthdayMonth = Integer.parseInt(showMonth[monthView
						.getCurrentItem()]);
				// Remembers the selected day number so that the same day can be reselected in the
				// new list.
				int tempDay = Integer.parseInt(showDay[dayView
						.getCurrentItem()]);

				if (mBirthdayMonth == 2) {
					mBirthdayDay = 29;
					// A common year is one not divisible by 4, or divisible by 100, and not
					// divisible by 400. For example, 1900 gets 28 days and 1904 gets 29.
					if (((mBirthdayYear % 4 != 0) || (mBirthdayYear % 100 == 0))
							&& mBirthdayYear % 400 != 0) {
						// February of a common year
						if (mBirthdayDay > 28)
							mBirthdayDay = 28;
					}
				} else {
					// The remaining months get 31 or 30 days.
					switch (mBirthdayMonth) {
					case 1:
					case 3:
					case 5:
					case 7:
					case 8:
					case 10:
					case 12:
						mBirthdayDay = 31;
						break;
					case 4:
					case 6:
					case 9:
					case 11:
						mBirthdayDay = 30;
						break;
					}
				}
				// Replaces showDay, so the result method reads from the list the day wheel now
				// shows.
				showDay = new String[mBirthdayDay];

				// Rebuild the day entries for the new month
				for (int i = 1; i <= mBirthdayDay; i++) {
					showDay[i - 1] = String.valueOf(i);
				}
				dayView.setAdapter(new ArrayWheelAdapter<String>(showDay));
				// Reselects the old day by index, tempDay - 1.
				dayView.setCurrentItem(tempDay - 1);
			}
		});
	}

	public void showBackResultBirthday() {
		// Returns wheel text. The month is "1" to "12" (1-based), unlike Calendar's 0-based
		// months.
		String myYear = showYear[yearView.getCurrentItem()];
		String myMonth = showMonth[monthView.getCurrentItem()];
		String myDay = showDay[dayView.getCurrentItem()];

		Intent backIntent = new Intent();
		backIntent.putExtra("myYear", myYear);
		backIntent.putExtra("myMonth", myMonth);
		backIntent.putExtra("myDay", myDay);
		setResult(RESULT_CODE_BIRTHDAY, backIntent);
		finish();
	}

	public void showBackResultFriendMarriage() {
		// Returns marriage_ids and get_marriage_str as last built by onCheckedChanged. With no box
		// checked these are empty ids and the unlimited label.
		Intent backIntent = new Intent();
		backIntent.putExtra("ids", marriage_ids);
		backIntent.putExtra("mariage_str", get_marriage_str);
		setResult(RESULT_CODE_FRIEND_MARRIAGE, backIntent);
		finish();
	}

	/** @return Resource ids of the sub-location arrays of each province */
	private int[] getSecondaryLocIds(int count) {
		// ids[i] is the resource id of province i's city array, so indexes must match the province
		// list chosen in showCityView.
		int[] ids = new int[count];
		for (int i = 0; i < count; i++) {
			if (scrollDataType == 1) {
				ids[i] = LocationLookup.workLocationNameResId(i);
			} else {
				ids[i] = LocationLookup.searchLocationNameResId(i);
			}
		}
		return ids;
	}

	/** Loads the sub-location arrays for the given resource ids */
	private String[][] getSecondaryArrays(int[] resIds) {
		String[][] secondaryArrays;
		// Zero provinces give null, which the city setup code would then index into.
		if (resIds.length <= 0) {
			secondaryArrays = null;
		} else {
			secondaryArrays = new String[resIds.length][];
			Resources res = getResources();
			for (int i = 0; i < resIds.length; i++) {
				// Each array is loaded in full here, once per showCityView call.
				secondaryArrays[i] = res.getStringArray(resIds[i]);
			}
		}
		return secondaryArrays;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A finger lifted outside the window closes the dialog, with the same effect as Cancel.
		if (event.getAction() == MotionEvent.ACTION_UP
				&& isOutOfBounds(this, event)) {
			finish();
		}
		// The event is still passed on to the default handling.
		return super.onTouchEvent(event);
	}

	private boolean isOutOfBounds(Activity context, MotionEvent event) {
		// Event coordinates are relative to this window, so negative values or values past the
		// decor size lie outside it.
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		// The scaled window touch slop adds a margin, so touches just past the edge do not close
		// the dialog.
		final int slop = ViewConfiguration.get(context)
				.getScaledWindowTouchSlop();
		final View decorView = context.getWindow().getDecorView();
		return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop))
				|| (y > (decorView.getHeight() + slop));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Rebuild the selected ids and labels from the three check boxes
		get_marriage_str = "";
		marriage_ids = "";
		// Only the changed box's flag is updated; the other two keep their earlier state.
		switch (buttonView.getId()) {
		case R.id.unmarried:
			weihun_state = isChecked;
			break;
		case R.id.divorced:
			liyi_state = isChecked;
			break;
		case R.id.death:
			sangou_state = isChecked;
			break;
		default:
			break;
		}
		// Ids and labels are appended in the fixed order 1, 2, 3, whatever order the boxes were
		// clicked in.
		if (weihun_state) {
			marriage_ids = marriage_ids + "1,";
			get_marriage_str = get_marriage_str + "未婚,";
		}
		if (liyi_state) {
			marriage_ids = marriage_ids + "2,";
			get_marriage_str = get_marriage_str + "离异,";
		}
		if (sangou_state) {
			marriage_ids = marriage_ids + "3,";
			get_marriage_str = get_marriage_str + "丧偶,";
		}
		// A comma means at least one box is checked. The trailing comma is cut, so "1,3," becomes
		// "1,3" and splits to {"1","3"}.
		if (marriage_ids.indexOf(",") != -1) {
			marriage_ids = marriage_ids.substring(0,
					marriage_ids.length() - 1);
			spdc.friend_marriage = marriage_ids.split(",");
		} else {
			// With no box checked, the placeholder {""} and the unlimited label are used, matching
			// the defaults from onCreate.
			spdc.friend_marriage = new String[] { "" };
			get_marriage_str = str_unlimit;
		}
		// The trailing comma is trimmed from the labels too; the unlimited label has none to trim.
		if (get_marriage_str.indexOf(",") != -1) {
			get_marriage_str = get_marriage_str.substring(0,
					get_marriage_str.length() - 1);
		}
	}

}
