package com.galtaza.activity.homepage;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile page for your own account or another user's, driven by showUserInfo. It also handles the
 * back key for the overlay.
 */
public class HomeMain extends BaseActivity implements View.OnClickListener,
		ResponseCallback {

	public final static String IMAGE_SCAN_UPLOAD_KEY = "image_scan_upload_user_photo";

	protected static final int DIALOG_IDLE = 0;
	protected static final int DIALOG_PHOTO_COUNT = 3;

	protected static final int DIALOG_DELETE_NEWS = 5;

	protected static final int DIALOG_ERROR = 9;

	private Context context;

	private TextView fadeText, labelText1, ageHeightText, companyTypeView,
			moneyView, marriagePlanView, childPlanView, smokeView, drinkView,
			childView, birthpetView, labelText8, labelText3, labelText43,
			labelText54, labelText49, labelText48, labelText51,
			detailsNativePlaceText, detailsHukouText, detailsWeightText,
			careerView, introduceView, bodySizeView, friendCountView,
			companyNameView, workStateView, constellationText, ageText,
			areaView, heightText, educationText, salaryView, distanceText,
			carView, houseView, completedText, completedTitleText,
			expandSectionLabel, hometownLabel, householdLabel;

	private ImageView carImage, educationImage, houseImage,
			avatarView, imageView7, imageView2;

	private Button actionButton1, actionButton2, actionButton3;

	private ImageButton actionImageButton2;

	private LinearLayout certificationLayout,
			certificationContainer, containerLayout4, containerLayout2;

	private RelativeLayout careerLayout, childLayout, expandSectionLayout,
			bodySizeLayout, sectionLayout8, hometownRow, householdRow,
			companyNameLayout, companyTypeLayout, sectionLayout13,
			sectionLayout14, drinkLayout, moneyLayout, childPlanLayout,
			marriagePlanRow, salaryLayout, carLayout, houseLayout;

	private TextView childDivider, careerDivider, bodySizeDivider,
			companyNameDivider, companyTypeDivider, drinkDivider,
			childPlanDivider, carDivider, houseDivider;

	private UserProfile avatarInfo;

	/**
	 * Decides whether the data is saved into userManager and whether placeholder rows stay
	 * visible.
	 */
	private boolean isOwnProfile;

	//是否喜欢过他
	private boolean isLiked;

	// 是否已关注
	private boolean flagH;

	private String completedRate;

	/**
	 * Full pixel width of the completion bar. The shown width is this times the percentage divided
	 * by 100.
	 */
	private int barFullWidth;

	/**
	 * Names and icons for verification badges, indexed 0 to 7 in the order used in showUserInfo.
	 */
	private final String[] certificationNames;

	private final int[] certificationIcons;

	class FeedRef {
		String name, type, value;
	}

	/**
	 * Parses a profile response and fills the screen. t.toString() must give JSON text with a
	 * "data" object. isOwnProfile decides what is saved locally and which empty rows are hidden.
	 */
	protected void showUserInfo(Object t) {
		String txt = t.toString();
		try {
			JSONObject mJO = new JSONObject(txt);
			JSONObject dataJO = mJO.optJSONObject("data");
			// A missing or empty data object leaves every view and flag as it was.
			if (dataJO != null && dataJO.length() > 0) {

				String gid = dataJO.optString("gid");
				// finish() does not return from this method, so the rest still runs against this
				// activity's views.
				if ("3".equals(gid)) {
					Intent intent = new Intent(context, Black.class);
					startActivity(intent);
					finish();
					setActivityInAnimation();
				}

				// Avatar fields are read only for someone else's profile. For your own, only the
				// hasAvatar flag of the stored user is updated.
				if (!isOwnProfile) {
					if (dataJO.optJSONObject("avatar") != null) {
						avatarInfo.name = dataJO.optJSONObject("avatar")
								.optString("150");
						dataJO.optJSONObject("avatar").optString("200");

						avatarInfo.avatarUrl = dataJO.optJSONObject("avatar")
								.optString("280");
						dataJO.optJSONObject("avatar").optString("70");
						avatarInfo.city = dataJO.optString("isHasAvatar");
						// 是否有头像
					} else {
						// "0" is stored when there is no avatar object at all.
						avatarInfo.city = "0";
						// 无头像
					}

					avatarInfo.age = gid;
					avatarInfo.birthday = dataJO.optString("sex");// 性别
					avatarInfo.salary = dataJO.optString("black");// 是否加入黑名单
					avatarInfo.gender = dataJO.optInt("islikeAvatar");// 我是否对他的照片点过赞
					avatarInfo.age2 = dataJO.optInt("likeAvatarCnt");// 照片点赞数
					avatarInfo.email = dataJO.optString("avatar_pid");
					CommonUtils.loadAvatar(volleyImageLoader,
							avatarInfo.name, avatarView,
							avatarInfo.birthday);
					// avatarInfo.birthday holds the sex value read above, and "1" picks the "he"
					// title.
					if (avatarInfo.birthday.equals("1")) {
						friendCountView.setText(getString(R.string.str_home_main_like_he_title));
					} else {
						friendCountView.setText(getString(R.string.str_home_main_like_she_title));
					}
				} else {
					userManager.getUserInfo().hasAvatar = dataJO.optInt("isHasAvatar");
				}
				String nick = dataJO.optString("nick");

				if (!isOwnProfile && !CommonUtils.isEmpty(nick)) {
					actionButton1.setText(nick);
				}

				String star = dataJO.optString("star");
				String car = dataJO.optString("car");
				String age = dataJO.optString("age");
				String area = dataJO.optString("location");
				String marriage = dataJO.optString("marriage");
				String height = dataJO.optString("height");
				String education = dataJO.optString("education");
				String salary = dataJO.optString("salary");
				String house = dataJO.optString("house");

				String huJi = dataJO.optString("hometown");
				String huKou = dataJO.optString("household");
				String weight = dataJO.optString("weight");
				String birthpet = dataJO.optString("birthpet");
				String career = dataJO.optString("career");
				String introduce = dataJO.optString("intro");
				int distance = dataJO.optInt("distance");

				// Line breaks can arrive either HTML-escaped or raw. Both forms become newlines
				// before the text is saved or shown.
				if (introduce.indexOf("&lt;br /&gt;") != -1) {
					introduce = introduce.replace("&lt;br /&gt;", "\n");
				}

				if (introduce.indexOf("<br />") != -1) {
					introduce = introduce.replace("<br />", "\n");
				}

				// Your own intro is saved with line breaks already converted, so the stored copy
				// matches what is shown.
				if (isOwnProfile) {
					userManager.getUserInfo().introduce = introduce;
					userManager.saveUserInfo(userManager.getUserInfo());
				}

				String companyName = dataJO.optString("company_name");
				String companyType = dataJO.optString("company");
				String work_state = dataJO.optString("work_states");
				String smoke = dataJO.optString("smoke");
				String drink = dataJO.optString("drink");
				String money = dataJO.optString("money");
				String childPlan = dataJO.optString("childplan");
				String marriagePlan = dataJO.optString("marriageplan");
				// This replacement runs before the placeholder checks, so they compare against the
				// replaced text.
				if (marriagePlan
						.equals(getString(R.string.str_need_more_time_interact))) {
					marriagePlan = getString(R.string.str_need_more_time_interact_1);
				}

				completedRate = dataJO.optString("completed");
				int like = dataJO.optInt("like");
				int focus = dataJO.optInt("focus");
				String tags = dataJO.optString("tags");
				// Tags are shown only on your own profile and only when the string is non-empty.
				// Otherwise the tag container is gone.
				if (isOwnProfile && tags != null && tags.length() > 0) {
					showTagList(tags, false);
					containerLayout2.setVisibility(View.VISIBLE);
				} else {
					containerLayout2.setVisibility(View.GONE);
				}

				// Only 1 counts as liked. A missing or other value shows the unpressed button, and
				// the same holds for focus below.
				if (like == 1) {
					isLiked = true;

					Drawable choseddraw = getResources().getDrawable(
							R.drawable.btn_zan_pressed);
					actionButton2.setCompoundDrawablesWithIntrinsicBounds(null,
							choseddraw, null, null);

					actionButton2.setTextColor(getResources().getColor(R.color.mail_list_bg));
					actionButton2.setText(R.string.str_had_say_hello);
				} else {
					isLiked = false;
					Drawable unchoseddraw = getResources().getDrawable(
							R.drawable.btn_zan);
					actionButton2.setCompoundDrawablesWithIntrinsicBounds(null,
							unchoseddraw, null, null);

					actionButton2.setTextColor(getResources().getColor(R.color.white));
					actionButton2.setText(R.string.str_say_hello);
				}

				if (focus == 1) {
					flagH = true;

					Drawable choseddraw = getResources().getDrawable(
							R.drawable.btn_jiaguanzhu_pressed);
					actionButton3.setCompoundDrawablesWithIntrinsicBounds(null,
							choseddraw, null, null);
					actionButton3.setTextColor(getResources().getColor(R.color.mail_list_bg));
					actionButton3.setText(R.string.str_has_like);
				} else {
					flagH = false;
					Drawable unchoseddraw = getResources().getDrawable(
							R.drawable.btn_jiaguanzhu);
					actionButton3.setCompoundDrawablesWithIntrinsicBounds(null,
							unchoseddraw, null, null);
					actionButton3.setTextColor(getResources().getColor(R.color.white));
					actionButton3.setText(R.string.str_like);
				}

				String children = dataJO.optString("child");
				String bodySize = dataJO.optString("body");

				String last_login = dataJO.optString("last_login");
				// verify=>status
				JSONObject verifyJO = dataJO.optJSONObject("verify");
				JSONObject statusJO = null;
				if (verifyJO != null) {
					statusJO = verifyJO.optJSONObject("status");
				}
				int identity = 0;
				if(statusJO != null){
					identity = statusJO.optInt("identity");
				}
				int verifyCar = 0;
				if(statusJO != null){
					verifyCar = statusJO.optInt("car");
				}
				int verifyEmail = 0;
				if(statusJO != null){
					verifyEmail = statusJO.optInt("email");
				}
				int verifyMobile = 0;
				if(statusJO != null){
					verifyMobile = statusJO.optInt("mobile");
				}
				int verifyEducation = 0;
				if(statusJO != null){
					verifyEducation = statusJO.optInt("education");
				}
				int verifyIncome = 0;
				if(statusJO != null){
					verifyIncome = statusJO.optInt("income");
				}
				int property = 0;
				if(statusJO != null){
					property = statusJO.optInt("property");
				}
				int verifyMarriage = 0;
				if(statusJO != null){
					verifyMarriage = statusJO.optInt("marriage");
				}
				int verifyHouse = 0;
				if(statusJO != null){
					verifyHouse = statusJO.optInt("house");
				}
				//带上视频的
				int video = 0;
				if(statusJO != null){
					video = statusJO.optInt("video");
				}
				int online = dataJO.optInt("online");

				if (1 == verifyEducation) {
					educationImage.setVisibility(View.VISIBLE);
				} else {
					educationImage.setVisibility(View.GONE);
				}

				if (1 == verifyCar) {
					carImage.setVisibility(View.VISIBLE);
				} else {
					carImage.setVisibility(View.GONE);
				}

				if (1 == verifyHouse) {
					houseImage.setVisibility(View.VISIBLE);
				} else {
					houseImage.setVisibility(View.GONE);
				}

				if (1 == verifyIncome) {
					imageView2.setVisibility(View.VISIBLE);
				} else {
					imageView2.setVisibility(View.GONE);
				}

				// Income and house are not in this test because they have their own icons above. A
				// flag that is nonzero but not 1 shows the section without adding an icon for it.
				if ((verifyCar != 0) || (verifyEducation != 0)
						|| (verifyEmail != 0) || (verifyMobile != 0)
						|| (identity != 0) || (property != 0)
						|| (verifyMarriage != 0) || (video != 0)) {
					certificationLayout.setVisibility(View.VISIBLE);
					List<Integer> certificationList = new ArrayList<Integer>();
					if (1 == verifyMobile) {
						certificationList.add(0);
					}
					if (1 == identity) {
						certificationList.add(1);
					}
					if (1 == verifyEducation) {
						certificationList.add(2);
					}
					if (1 == verifyEmail) {
						certificationList.add(3);
					}
					if (1 == video) {// 视频认证
						certificationList.add(4);
					}
					if (1 == verifyCar) {// 车辆认证
						certificationList.add(5);
					}
					if (1 == property) {
						certificationList.add(6);
					}
					if (1 == verifyMarriage) {// 婚姻状况认证
						certificationList.add(7);
					}
					// 绘制认证图标
					View[] certificationViews = new View[certificationList
							.size()];
					for (int i = 0; i < certificationList.size(); i++) {
						View view = LayoutInflater.from(context).inflate(
								R.layout.home_main_certification_icon, null);
						TextView text = (TextView) view
								.findViewById(R.id.home_main_certification_icons_tv);
						text.setText(certificationNames[certificationList
								.get(i)]);
						Drawable unchoseddraw = getResources().getDrawable(
								certificationIcons[certificationList.get(i)]);
						text.setCompoundDrawablesWithIntrinsicBounds(null,
								unchoseddraw, null, null);
						certificationViews[i] = view;
					}

					CommonUtils.arrangeViews(certificationContainer,
							certificationViews, context, getResources()
									.getDimensionPixelOffset(
											R.dimen.global_px96dp));

				} else {
					certificationLayout.setVisibility(View.GONE);

				}

				// States 1 and 2 are shown only for other users. State 3 shows even on your own
				// profile. States 2 and 3 leave labelText3 as it was.
				if (online == 1 && !isOwnProfile) {
					imageView7.setVisibility(View.VISIBLE);
					imageView7.setImageResource(R.drawable.icn_zaixian);
					labelText3.setVisibility(View.INVISIBLE);

				} else if (online == 2 && !isOwnProfile) {// 客户端online
					imageView7.setVisibility(View.VISIBLE);
					imageView7.setImageResource(R.drawable.icn_zaixian_app);

				} else if (online == 3) {// ios在线状态
					imageView7.setVisibility(View.VISIBLE);
					imageView7.setImageResource(R.drawable.icn_zaixian_ios);

				} else {/// 非online

					imageView7.setVisibility(View.GONE);
					labelText3.setVisibility(View.VISIBLE);
					// With no last_login value the label is made invisible rather than gone, so it
					// keeps its space.
					if (!CommonUtils.isEmpty(last_login)) {

						labelText3.setText(CommonUtils.formatLastLogin(
								context, last_login));
					} else {
						labelText3.setVisibility(View.INVISIBLE);
					}
				}

				// 如果是自己的页面就保存一些信息
				if (isOwnProfile) {
					// 保存用户信息,并广播昵称更新
					userManager.getUserInfo().nick = nick;
					userManager.getUserInfo().completed = completedRate;
					userManager.getUserInfo().verifyIncome = verifyIncome;
					userManager.getUserInfo().verifyCar = verifyCar;
					userManager.getUserInfo().verifyEducation = verifyEducation;
					userManager.getUserInfo().verifyHouse = verifyHouse;
					userManager.saveUserInfo(userManager.getUserInfo());
                    int completed_int = 0;
                    try{
                        completed_int = Integer.valueOf(completedRate);
                    }catch (NumberFormatException ex){
                        ex.printStackTrace();
                    }

					// Width is a share of barFullWidth: with 600 px and "75", the bar is 450 px. A
					// missing or non-numeric rate parses as 0, so the bar gets zero width while
					// the title still shows the raw text.
					int tvWidth =  (barFullWidth * completed_int)/100;
					completedTitleText.setText(getString(R.string.str_integrity) + completedRate + "%");
					completedText.getLayoutParams().width = tvWidth;

					Intent nickNameUpdate = new Intent();
					nickNameUpdate.setAction("com.galtaza.activity.mainBox.update.nickName");
					sendBroadcast(nickNameUpdate);
				}

				labelText1.setText(nick);
				bodySizeView.setText(bodySize);

				if (!isOwnProfile && "\u672a\u586b".equals(bodySize)) {
					bodySizeLayout.setVisibility(View.GONE);
					bodySizeDivider.setVisibility(View.GONE);
				}
				childView.setText(children);
				if (!isOwnProfile
						&& "\u672a\u586b".equals(children)) {
					childLayout.setVisibility(View.GONE);
					childDivider.setVisibility(View.GONE);
				}

				careerView.setText(career);

				if (!isOwnProfile && "\u672a\u586b".equals(career)) {
					careerLayout.setVisibility(View.GONE);
					careerDivider.setVisibility(View.GONE);
				}

				introduceView.setText(introduce);

				// When the intro needs more than three lines, it is clamped to three, and the
				// faded copy and the expand button are shown. Otherwise both are hidden.
				if (introduceView.getLineCount() > 3) {
					introduceView.setMaxLines(3);
					fadeText.setMaxLines(3);
					fadeText.setText(Html.fromHtml(introduce));
					fadeText.setVisibility(View.VISIBLE);
					actionImageButton2.setVisibility(View.VISIBLE);
				} else {
					fadeText.setVisibility(View.GONE);
					actionImageButton2.setVisibility(View.GONE);
				}

				companyNameView.setText(companyName);
				if (!isOwnProfile
						&& "\u672a\u586b".equals(companyName)) {

					companyNameLayout.setVisibility(View.GONE);
					companyNameDivider.setVisibility(View.GONE);

				}

				companyTypeView.setText(companyType);
				if (!isOwnProfile
						&& "\u672a\u586b".equals(companyType)) {

					companyTypeLayout.setVisibility(View.GONE);
					companyTypeDivider.setVisibility(View.GONE);

				}

				workStateView.setText(work_state);
				if (!isOwnProfile
						&& "\u672a\u586b".equals(work_state)) {

					sectionLayout13.setVisibility(View.GONE);
					labelText48.setVisibility(View.GONE);

				}

				smokeView.setText(smoke);

				if (!isOwnProfile
						&& "\u672a\u586b".equals(smoke)) {

					sectionLayout14.setVisibility(View.GONE);
					labelText49.setVisibility(View.GONE);

				}

				drinkView.setText(drink);

				if (!isOwnProfile
						&& "\u672a\u586b".equals(drink)) {

					drinkLayout.setVisibility(View.GONE);
					drinkDivider.setVisibility(View.GONE);

				}

				moneyView.setText(money);

				if (!isOwnProfile
						&& "\u672a\u586b".equals(money)) {

					moneyLayout.setVisibility(View.GONE);
					labelText51.setVisibility(View.GONE);

				}

				childPlanView.setText(childPlan);

				if (!isOwnProfile
						&& "\u672a\u586b".equals(childPlan)) {

					childPlanLayout.setVisibility(View.GONE);
					childPlanDivider.setVisibility(View.GONE);

				}

				marriagePlanView.setText(marriagePlan);

				if (!isOwnProfile
						&& "\u672a\u586b".equals(marriagePlan)) {

					marriagePlanRow.setVisibility(View.GONE);

				}

				// basic section

				constellationText.setText(star);
				ageText.setText(age);
				areaView.setText(area);
				labelText8.setText(marriage);
				heightText.setText(height);
				ageHeightText.setText(age + " , " + height + " , " + area);
				educationText.setText(education);

				salaryView.setText(salary);
				if (!isOwnProfile
						&& "\u672a\u586b".equals(salary)) {

					salaryLayout.setVisibility(View.GONE);
					labelText54.setVisibility(View.GONE);

				}

				carView.setText(car);
				if (!isOwnProfile && "\u672a\u586b".equals(car)) {

					carLayout.setVisibility(View.GONE);
					carDivider.setVisibility(View.GONE);

				}

				houseView.setText(house);
				if (!isOwnProfile && "\u672a\u586b".equals(house)) {

					houseLayout.setVisibility(View.GONE);
					houseDivider.setVisibility(View.GONE);

				}

				// location section

				detailsNativePlaceText.setText(huJi);

				String showDistanceText = "";
				// 1 to 100 shows a fixed short-distance string. Zero leaves the text empty, which
				// hides the view below. Negative values and values of 999000 or more fall through
				// to the 999 km string.
				if (distance > 0 && distance <= 100) {
					showDistanceText = getString(R.string.str_0_1_km);
				} else if (distance > 100 && distance < 10000) {
					// Distances from 101 to 9999 get two decimals: 2345 gives "2.35" plus the km
					// suffix. String.format uses the default locale, so the decimal mark can be a
					// comma.
					String newDistance = String.format("%.2f",
							((float) distance / 1000));
					showDistanceText = newDistance
							+ getString(R.string.str_km);
				} else if (distance >= 10000 && distance < 999000) {
					showDistanceText = distance / 1000
							+ getString(R.string.str_km);
				} else if (distance != 0) {
					// 距离为0时不显示距离
					showDistanceText = getString(R.string.str_999_km);
				}

				// Distance is never shown on your own profile.
				if (showDistanceText.equals("") || isOwnProfile) {
					distanceText.setVisibility(View.GONE);
				} else {
					distanceText.setVisibility(View.VISIBLE);
					distanceText.setText(showDistanceText);
				}

				if (!isOwnProfile && "\u672a\u586b".equals(huJi)) {
					hometownRow.setVisibility(View.GONE);
					hometownLabel.setVisibility(View.GONE);

				}

				detailsHukouText.setText(huKou);
				// 户口
				if (!isOwnProfile && "\u672a\u586b".equals(huKou)) {
					householdRow.setVisibility(View.GONE);
					householdLabel.setVisibility(View.GONE);

				}

				detailsWeightText.setText(weight);
				// 体重
				if (!isOwnProfile && "\u672a\u586b".equals(weight)) {
					sectionLayout8.setVisibility(View.GONE);
					labelText43.setVisibility(View.GONE);

				}

				birthpetView.setText(birthpet);

				// The whole expandable section is hidden only when all twelve of these fields hold
				// the placeholder. birthpet is not part of this test.
				if (!isOwnProfile && "\u672a\u586b".equals(bodySize)
						&& "\u672a\u586b".equals(weight)
						&& "\u672a\u586b".equals(huJi)
						&& "\u672a\u586b".equals(huKou)
						&& "\u672a\u586b".equals(companyName)
						&& "\u672a\u586b".equals(companyType)
						&& "\u672a\u586b".equals(work_state)
						&& "\u672a\u586b".equals(smoke)
						&& "\u672a\u586b".equals(drink)
						&& "\u672a\u586b".equals(money)
						&& "\u672a\u586b".equals(childPlan)
						&& "\u672a\u586b".equals(marriagePlan)) {

					expandSectionLayout.setVisibility(View.GONE);
					expandSectionLabel.setVisibility(View.GONE);

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes the containerLayout4 overlay and consumes the key. Only when the
			// overlay is not shown does back go to the default handling.
			if (containerLayout4 != null && containerLayout4.isShown()) {
				setActivityOutAnimation();
				containerLayout4.setVisibility(View.GONE);
				return true;
			} else {
				setActivityOutAnimation();
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
	
	
	private class PhotoItem
    {
		public String url;
		public String title;
		public String description;
		public String date;
		public String photoId;
	}
	
	/**
	 * Raw Comparator, so it casts to PhotoItem and throws ClassCastException for any other type.
	 */
	public class PhotoIdComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {

            return compareByPhotoItemId((PhotoItem)arg0, (PhotoItem)arg1);
        }

        /**
         * This sorts by numeric photoId in descending order. A null or non-numeric id makes the
         * pair compare as equal.
         */
        public int compareByPhotoItemId(PhotoItem photo1, PhotoItem photo2){
            int flag=0;
            try{
                if (photo1.photoId != null && photo2.photoId!=null) {
                    int m=Integer.valueOf(photo1.photoId);
                    int n=Integer.valueOf(photo2.photoId);//转换为Int进行比较
                    if(m>n){
                        flag=-1;
                    }else if(m<n){
                        flag=1;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            return flag;
        }
    }
}
