package com.galtaza.activity.homepage;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;
import com.galtaza.widget.pulltorefresh.PullToRefreshHorizontalScrollView;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeMain extends BaseActivity implements View.OnClickListener,
		ResponseCallback {

	public static final String IMAGE_SCAN_UPLOAD_KEY = "image_scan_upload_user_photo";
	protected static final int DIALOG_IDLE = 0;
	protected static final int DIALOG_PHOTO_COUNT = 3;
	protected static final int DIALOG_DELETE_NEWS = 5;
	protected static final int DIALOG_ERROR = 9;
	private Context context;
	private LinearLayout photoScrollLayout;
	private PullToRefreshHorizontalScrollView headerScrollView;
	private String targetUid;
	private TextView detailsHukouText;
	private TextView detailsWeightText;
	private TextView followTextView;
	private TextView careerView;
	private TextView introduceView;
	private ImageButton actionImageButton2;
	private TextView companyNameView;
	private TextView companyTypeView;
	private TextView workStateView;
	private TextView smokeView;
	private TextView drinkView;
	private TextView moneyView;
	private TextView childPlanView;
	private TextView marriagePlanView;
	private TextView friendsAgeText;
	private TextView friendsHeightText;
	private TextView friendsEducationText;
	private TextView friendsAreaText;
	private TextView friendsHukouText;
	private TextView childView;
	private TextView bodySizeView;
	private TextView birthpetView;
	private TextView fadeText;
	private ImageView educationImage;
	private ImageView imageView2;
	private ImageView carImage;
	private TextView constellationText;
	private TextView ageText;
	private TextView areaView;
	private TextView labelText8;
	private TextView heightText;
	private TextView educationText;
	private TextView salaryView;
	private TextView carView;
	private TextView houseView;
	private TextView detailsNativePlaceText;
	private ImageButton actionImageButton3;
	private ImageButton actionImageButton4;
	private ImageButton actionImageButton5;
	private ImageButton actionImageButton6;
	private ImageView houseImage;
	private LinearLayout containerLayout2;
	private LinearLayout certificationLayout;
	private RelativeLayout expandSectionLayout;
	private TextView expandSectionLabel;
	private View[] tagViews;
	private LinearLayout certificationContainer;
	private ViewPager homePager;
	private RelativeLayout bodySizeLayout;
	private TextView bodySizeDivider;
	private RelativeLayout sectionLayout8;
	private TextView labelText43;
	private RelativeLayout hometownRow;
	private TextView hometownLabel;
	private RelativeLayout householdRow;
	private TextView householdLabel;
	private RelativeLayout companyNameLayout;
	private TextView companyNameDivider;
	private RelativeLayout companyTypeLayout;
	private TextView companyTypeDivider;
	private RelativeLayout sectionLayout13;
	private TextView labelText48;
	private RelativeLayout sectionLayout14;
	private TextView labelText49;
	private RelativeLayout drinkLayout;
	private TextView drinkDivider;
	private RelativeLayout moneyLayout;
	private TextView labelText51;
	private RelativeLayout childPlanLayout;
	private TextView childPlanDivider;
	private RelativeLayout marriagePlanRow;
	private RelativeLayout careerLayout;
	private TextView careerDivider;
	private RelativeLayout salaryLayout;
	private TextView labelText54;
	private RelativeLayout carLayout;
	private TextView carDivider;
	private RelativeLayout houseLayout;
	private TextView houseDivider;
	private RelativeLayout childLayout;
	private TextView childDivider;
	private LinearLayout containerLayout7;
	private PullToRefreshHorizontalScrollView friendScrollView;
	private TextView friendTitleView;
	private TextView friendCountView;
	/**
	 * Sent to TagDetails as "my_self" when the show-all cell of showTagList is tapped.
	 */
	private boolean isOwnProfile;
	/**
	 * When true, every touch event asks homePager and its parents not to intercept; see
	 * dispatchTouchEvent.
	 */
	private boolean disallowIntercept;

	/**
	 * pid is kept as a string and only parsed when entries are sorted.
	 */
	private class PhotoEntry {
		public String photoUrl;
		public String thumbUrl;
		public String title;
		public String description;
		public String pid;
	}

	class InfoItem {
		String key;
		String name;
		String value;
	}

	/** Orders photo titles by ascending numeric photo id. */
	public class PhotoTitleComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareTitles((PhotoDataTitle) o1, (PhotoDataTitle) o2);
		}

		/**
		 * Compares pids as integers, so "10" sorts after "9", where a string comparison would put
		 * it first. A null pid on either side, or one that does not parse, makes the pair compare
		 * equal (0).
		 */
		public int compareTitles(PhotoDataTitle lhs, PhotoDataTitle rhs) {
			int result = 0;
			PhotoDataTitle photo1 = lhs;
			PhotoDataTitle photo2 = rhs;
			try {
				if (photo1.pid != null && photo2.pid != null) {
					int pid1 = Integer.valueOf(photo1.pid);
					int pid2 = Integer.valueOf(photo2.pid);
					if (pid1 > pid2) {
						result = 1;
					} else if (pid1 < pid2) {
						result = -1;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return result;
		}
	}

	/** Orders photo entries by descending numeric photo id. */
	public class PhotoEntryComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareEntries((PhotoEntry) o1, (PhotoEntry) o2);
		}

		/**
		 * Same parsing rules as compareTitles with the signs flipped, so higher pids come first:
		 * "10" before "9". A null or unparsable pid again compares equal.
		 */
		public int compareEntries(PhotoEntry lhs, PhotoEntry rhs) {
			int result = 0;
			PhotoEntry photo1 = lhs;
			PhotoEntry photo2 = rhs;
			try {
				if (photo1.pid != null && photo2.pid != null) {
					int pid1 = Integer.valueOf(photo1.pid);
					int pid2 = Integer.valueOf(photo2.pid);
					if (pid1 > pid2) {
						result = -1;
					} else if (pid1 < pid2) {
						result = 1;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Binds every field from the inflated information view. An id absent from that layout leaves
	 * its field null, and later use of that field fails.
	 */
	private void initViews(View viewInformation) {
		actionImageButton6 = (ImageButton) viewInformation
				.findViewById(R.id.home_main_ibtn_details_information);
		actionImageButton5 = (ImageButton) viewInformation
				.findViewById(R.id.home_main_ibtn_friends);
		actionImageButton4 = (ImageButton) viewInformation
				.findViewById(R.id.home_main_ibtn_information);
		actionImageButton3 = (ImageButton) viewInformation
				.findViewById(R.id.home_main_ibtn_introduce);
		educationImage = (ImageView) viewInformation
				.findViewById(R.id.home_main_im_education);
		carImage = (ImageView) viewInformation
				.findViewById(R.id.home_main_im_car);
		houseImage = (ImageView) viewInformation
				.findViewById(R.id.home_main_im_house);
		imageView2 = (ImageView) viewInformation
				.findViewById(R.id.home_main_im_salary);
		fadeText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_fade);
		certificationLayout = (LinearLayout) viewInformation
				.findViewById(R.id.home_main_certification);
		bodySizeView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_body_size);
		constellationText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_constellation);
		ageText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_age);
		areaView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_area);
		labelText8 = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_marriage);
		heightText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_height);
		educationText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_education);
		salaryView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_salary);
		carView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_car);
		houseView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_house);
		detailsNativePlaceText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_native_place);
		detailsHukouText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_hukou);
		detailsWeightText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_weight);
		followTextView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_uid);
		// targetUid has to be set before initViews runs. If it is still null, the label ends with
		// the text "null".
		followTextView.setText(getResources().getString(
				R.string.home_main_text_str_id)
				+ targetUid);
		careerView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_professional);
		introduceView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_introduce);
		actionImageButton2 = (ImageButton) viewInformation
				.findViewById(R.id.home_main_btn_expand_up);
		headerScrollView = (PullToRefreshHorizontalScrollView) viewInformation
				.findViewById(R.id.home_main_information_photos);
		photoScrollLayout = (LinearLayout) viewInformation
				.findViewById(R.id.home_main_photo_scrollview);
		companyNameView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_company);
		companyTypeView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_company_type);
		workStateView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_work_state);
		smokeView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_smoke);
		drinkView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_drink);
		moneyView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_money_management);
		childPlanView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_want_children);
		marriagePlanView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_details_marry);
		friendsAgeText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_friends_age);
		friendsEducationText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_friends_education);
		friendsHeightText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_friends_height);
		birthpetView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_shuxiang);
		childView = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_children);
		friendsAreaText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_friends_area);
		friendsHukouText = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_friends_hukou);
		bodySizeLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_body_size);
		bodySizeDivider = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_body_size_divider);
		childPlanLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_child_plan);
		childPlanDivider = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_child_plan_divider);
		companyNameLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_company_name);
		companyNameDivider = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_company_name_divider);
		companyTypeLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_company_type);
		companyTypeDivider = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_company_type_divider);
		drinkLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_drink);
		drinkDivider = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_drink_divider);
		householdRow = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_hukou);
		householdLabel = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_hukou_divider);
		hometownRow = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_jiguan);
		hometownLabel = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_jiguan_divider);
		marriagePlanRow = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_marry_plan);
		moneyLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_money);
		labelText51 = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_money_divider);
		sectionLayout14 = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_smoke);
		labelText49 = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_somke_divider);
		expandSectionLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_title);
		expandSectionLabel = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_title_divider);
		sectionLayout8 = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_weight);
		labelText43 = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_weight_divider);
		sectionLayout13 = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_information_work_state);
		labelText48 = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_information_work_state_divider);
		containerLayout2 = (LinearLayout) viewInformation
				.findViewById(R.id.home_main_show_tag_parent);
		certificationContainer = (LinearLayout) viewInformation
				.findViewById(R.id.home_main_certification_icons);
		careerLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_career);
		careerDivider = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_career_divider);
		salaryLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_salary);
		labelText54 = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_salary_divider);
		carLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_car);
		carDivider = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_car_divider);
		houseLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_house);
		houseDivider = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_house_divider);
		childLayout = (RelativeLayout) viewInformation
				.findViewById(R.id.home_main_rl_child);
		childDivider = (TextView) viewInformation
				.findViewById(R.id.home_main_tv_child_divider);
		containerLayout7 = (LinearLayout) viewInformation
				.findViewById(R.id.home_main_photo_like_he_scrollview);
		friendScrollView = (PullToRefreshHorizontalScrollView) viewInformation
				.findViewById(R.id.home_main_information_like_he);
		friendTitleView = (TextView) viewInformation
				.findViewById(R.id.home_main_information_like_he_divider);
		friendCountView = (TextView) viewInformation
				.findViewById(R.id.home_main_information_like_he_title);
	}

	/**
	 * Shows the shared tags first, then the differing ones; at most eight
	 * cells, the eighth opening the full tag list.
	 */
	private void showSameAndDiffTags(String same, String diff) {
		try {
			JSONArray sameArray = new JSONArray(same);
			JSONArray diffArray = new JSONArray(diff);
			// Taken before the differing tags are appended, so it marks where the shared tags end
			// in the merged array. Cells below this index get the shared-tag colour.
			int init_same_length = sameArray.length();
			for (int i = 0; i < diffArray.length(); i++) {
				sameArray.put(diffArray.get(i));
			}
			int all_length = sameArray.length();
			int show_length = 0;
			// Caps the row at eight cells. For example, 5 shared and 6 differing tags give 11, so
			// 8 cells are built: cells 0 to 4 in the shared colour, 5 and 6 in the plain colour,
			// and cell 7 becomes the show-all link.
			if (all_length > 7) {
				show_length = 8;
			} else {
				show_length = all_length;
			}
			JSONObject jsonObject;
			LayoutInflater inflater = LayoutInflater.from(this);
			tagViews = new View[show_length];
			for (int i = 0; i < show_length; i++) {
				final View myView = inflater.inflate(
						R.layout.edit_introduce_user_tags, null);
				final TextView tv = (TextView) myView
						.findViewById(R.id.cate_name);
				ImageView iv_icon = (ImageView) myView
						.findViewById(R.id.cate_imageview);

				RelativeLayout rl = (RelativeLayout) myView
						.findViewById(R.id.cate_rl);
				// The eighth cell always takes the plain colour, even when it would hold a shared
				// tag, because its text is replaced by the show-all label.
				if (i >= init_same_length || i == 7) {
					rl.setBackgroundResource(R.color.text_background);

				} else {
					rl.setBackgroundResource(R.color.same_tags_color);
				}

				// Each element is parsed again from its string form. An element that is not a JSON
				// object throws JSONException, which ends the loop before populateLayout runs, so
				// the container keeps what it showed before.
				jsonObject = new JSONObject(sameArray.optString(i));
				if (jsonObject == null) {
					return;
				}
				String tag = jsonObject.optString("tag");
				tv.setText(tag);
				if (i == 7) {
					iv_icon.setVisibility(View.GONE);
					tv.setText(R.string.str_show_all_tags);
					// The full, untruncated strings are passed on, so the details screen receives
					// every tag, not just the first seven shown here. Renaming these extra keys
					// changes what TagDetails receives.
					final String f_datas = same;
					final String f_diff_datas = diff;

					tv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent detailsIntent = new Intent(context,
									TagDetails.class);
							detailsIntent.putExtra("same_data", f_datas);
							detailsIntent.putExtra("diff_data", f_diff_datas);
							startActivity(detailsIntent);
							setActivityInAnimation();
						}
					});

				} else {
					// Types 1 to 11 map to icon slots 0 to 10, type 97 also maps to slot 10, and
					// type 98 maps to slot 11. Any other type, including a missing one read as 0,
					// keeps the layout's default icon.
					int type = jsonObject.optInt("type");
					if (type == 98) {
						iv_icon.setImageResource(TAG_ICON_IDS[11]);
					} else if (type < 12 && type > 0) {
						iv_icon.setImageResource(TAG_ICON_IDS[type - 1]);
					} else if (type == 97) {
						iv_icon.setImageResource(TAG_ICON_IDS[10]);
					}
				}
				// tagViews is shared with showTagList, so whichever method ran last owns its
				// contents.
				tagViews[i] = myView;
			}
			CommonUtils.populateLayout(containerLayout2, tagViews, context);
			containerLayout2.setVisibility(View.VISIBLE);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the flag is set, keep the pager from intercepting touch events.
		if (disallowIntercept) {
			// Requested again on every event because a ViewGroup clears the disallow flag at the
			// start of each gesture. Doing it before super applies it to the event being
			// dispatched now.
			homePager.requestDisallowInterceptTouchEvent(true);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Shows at most eight tag cells from the given JSON array; the eighth
	 * opens the full tag list.
	 */
	private void showTagList(String tag_str, final boolean sameState) {
		// A null string shows nothing and leaves any previously shown tags in place.
		if (tag_str == null) {
			return;
		}
		try {
			JSONArray array = new JSONArray(tag_str);
			if (array == null || array.length() < 0) {
				return;
			}
			int show_length = 0;
			// Same cap as in showSameAndDiffTags. For example, 3 tags give 3 cells with no
			// show-all link, and 12 tags give 8 cells with the last one as the link.
			if (array.length() > 7) {
				show_length = 8;
			} else {
				show_length = array.length();
			}
			JSONObject jsonObject;
			LayoutInflater inflater = LayoutInflater.from(this);
			tagViews = new View[show_length];
			for (int i = 0; i < show_length; i++) {
				final View myView = inflater.inflate(
						R.layout.edit_introduce_user_tags, null);
				final TextView tv = (TextView) myView
						.findViewById(R.id.cate_name);
				ImageView iv_icon = (ImageView) myView
						.findViewById(R.id.cate_imageview);

				RelativeLayout rl = (RelativeLayout) myView
						.findViewById(R.id.cate_rl);
				// With sameState set, every shown tag except the show-all cell uses the shared-tag
				// colour. Otherwise all cells are plain.
				if (sameState && i != 7) {
					rl.setBackgroundResource(R.color.same_tags_color);
				} else {
					rl.setBackgroundResource(R.color.text_background);
				}
				jsonObject = new JSONObject(array.optString(i));
				if (jsonObject == null) {
					return;
				}
				String tag = jsonObject.optString("tag");
				tv.setText(tag);
				if (i == 7) {
					iv_icon.setVisibility(View.GONE);
					tv.setText(R.string.str_show_all_tags);
					// The whole string is passed, not only the eight shown cells. isOwnProfile is
					// a field, so the value sent is the one current when the cell is tapped, not
					// when it was built.
					final String f_datas = tag_str;
					tv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent detailsIntent = new Intent(context,
									TagDetails.class);
							detailsIntent.putExtra("data", f_datas);
							detailsIntent.putExtra("my_self", isOwnProfile);
							detailsIntent.putExtra("same_state", sameState);
							startActivity(detailsIntent);
							setActivityInAnimation();
						}
					});

				} else {
					// Same type-to-icon mapping as in showSameAndDiffTags, so keep both in step.
					int type = jsonObject.optInt("type");
					if (type == 98) {
						iv_icon.setImageResource(TAG_ICON_IDS[11]);
					} else if (type < 12 && type > 0) {
						iv_icon.setImageResource(TAG_ICON_IDS[type - 1]);
					} else if (type == 97) {
						iv_icon.setImageResource(TAG_ICON_IDS[10]);
					}
				}
				tagViews[i] = myView;
			}
			CommonUtils.populateLayout(containerLayout2, tagViews, context);
			containerLayout2.setVisibility(View.VISIBLE);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

}
