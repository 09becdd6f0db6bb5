package com.galtaza.activity.homepage;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.commen.ShowPhotoActivity;
import com.galtaza.activity.message.ChatMain;
import com.galtaza.activity.search.SearchListDataCell;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.UserConfig;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeMain extends BaseActivity implements View.OnClickListener, ResponseCallback {
	
	public final static String IMAGE_SCAN_UPLOAD_KEY = "image_scan_upload_user_photo";
	
	private Context context; // Context
	protected static final int DIALOG_IDLE = 0;
	/**
	 * The dialog and message codes chain upward from DIALOG_IDLE, giving 3, 5, 6, 9, 10, 14 and
	 * 16, so every code in this list is distinct.
	 */
	protected static final int DIALOG_PHOTO_COUNT = DIALOG_IDLE + 3;
	protected static final int DIALOG_DELETE_NEWS = DIALOG_PHOTO_COUNT + 2;
	protected static final int DIALOG_LOADING = DIALOG_DELETE_NEWS + 1; // Loading
	protected static final int DIALOG_ERROR = DIALOG_LOADING + 3;
	protected static final int MSG_AVATAR_UPLOAD = DIALOG_LOADING + 4;
	/**
	 * MSG_ADD_PHOTO (14) is also the request code for the introduce, information, friends and
	 * details edit screens opened from onClick.
	 */
	public static final int MSG_ADD_PHOTO = MSG_AVATAR_UPLOAD + 4;
	public static final int MSG_FEED_UPDATE = MSG_ADD_PHOTO + 2;
	
	private RelativeLayout guide1Layout; // Front-end guide layout 1
	private RelativeLayout guide2Layout; // Front-end guide layout 2
	private RelativeLayout guide3Layout; // Front-end guide layout 3
	private RelativeLayout guide4Layout; // Front-end guide layout 4
	private TextView guide3PhotoText;
	private boolean flagH; // Follow flag
	private boolean flagK;
	private ImageView addPhotoImage;
	private LinearLayout containerLayout4;
	private Button actionButton2; // Wave
	private Button actionButton3; // Follow
	private Button actionButton6; // Message
	private boolean isLiked; // Whether the user was already waved
	private TextView labelText1; // Nickname
	private Object followReq;
	private Object likeRequest;
	private Object deleteFocusRequest;
	private UserProfile avatarInfo; // Profile of the viewed user
	private String targetUid; // Target UID
	private String nickName; // Target nickname
	private boolean isOwnProfile; // Whether the profile belongs to self
	
	private ImageButton actionImageButton2; // Expand personal statement
	private TextView introduceView;
	private boolean introduceExpanded = false;
	
	private TextView fadeText;
	private TextView areaView;
	private TextView carView;
	private TextView careerView;
	private TextView childView;
	private TextView houseView;
	private TextView salaryView;
	
	private TextView friendsAgeText;
	private TextView friendsHeightText;
	private TextView friendsEducationText;
	private TextView friendsAreaText;
	private TextView friendsHukouText;
	
	private TextView bodySizeView;
	private TextView detailsHukouText;
	private TextView detailsNativePlaceText;
	
	private TextView workStateView;
	private TextView companyTypeView;
	private TextView companyNameView;
	private TextView moneyView;
	
	private TextView drinkView;
	private TextView smokeView;
	private TextView childPlanView;
	private TextView marriagePlanView;
	
	private boolean dataLoadedInfo;//基本资料是否已经加载
	private boolean dataLoadedPhoto;//照片资料是否已经加载
	private boolean dataLoadedFriends;//对方要求资料是否已经加载
	private boolean dataLoadedDetails;//更多资料是否已经加载
	
	/** Photo items */
	protected ArrayList<PhotoItem> photoItems;
	/** Photo titles and thumbnails */
	private ArrayList<PhotoDataTitle> photoTitles;
	private ArrayList<SearchListDataCell> searchResults;
	private final Handler handler;

	private class PhotoItem {
		public String imageUrl;
		public String thumbnailUrl;
		public String feedId;
		public String uid;
		public String photoId;
	}

	class InfoItem {
		String id;
		String name;
		String value;
	}

	/** Sorts photo items by photo id, highest first. */
	public class PhotoItemComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return comparePhotoIds((PhotoItem) o1, (PhotoItem) o2);
		}

		/**
		 * Ids are compared as numbers, not strings, so "12" sorts before "7". A null id, or one
		 * that Integer.valueOf rejects (non-numeric or beyond int range), compares as equal (0)
		 * instead of throwing.
		 */
		public int comparePhotoIds(PhotoItem lhs, PhotoItem rhs) {
			int i = 0;
			PhotoItem photo1 = lhs;
			PhotoItem photo2 = rhs;
			try {
				if (photo1.photoId != null && photo2.photoId != null) {
					int pid1 = Integer.valueOf(photo1.photoId);
					int pid2 = Integer.valueOf(photo2.photoId);
					if (pid1 > pid2) {
						i = -1;
					} else if (pid1 < pid2) {
						i = 1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return i;
		}
	}

	/** Sorts photo titles by photo id, highest first. */
	public class PhotoTitleComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return comparePhotoIds((PhotoDataTitle) o1, (PhotoDataTitle) o2);
		}

		/**
		 * Same ordering rule as PhotoItemComparator: numeric and descending, with null or
		 * unparsable ids treated as equal.
		 */
		public int comparePhotoIds(PhotoDataTitle lhs, PhotoDataTitle rhs) {
			int i = 0;
			PhotoDataTitle photo1 = lhs;
			PhotoDataTitle photo2 = rhs;
			try {
				if (photo1.photoId != null && photo2.photoId != null) {
					int pid1 = Integer.valueOf(photo1.photoId);
					int pid2 = Integer.valueOf(photo2.photoId);
					if (pid1 > pid2) {
						i = -1;
					} else if (pid1 < pid2) {
						i = 1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return i;
		}
	}

	@Override
  public void onClick(View v) {
	  // addPhotoImage is matched by reference before the id switch, so its own id never reaches
	  // the cases below.
	  if (v == addPhotoImage){
			showPhotoSourceDialog();
		} else {
		switch (v.getId()) {
		case R.id.home_main_more_doing:
			if (containerLayout4.isShown()) {
				containerLayout4.setVisibility(View.GONE);
			}
			break;
		case R.id.home_main_btn_shield:// Block
			containerLayout4.setVisibility(View.GONE);
			addToBlacklist();
			break;
		case R.id.home_main_btn_report:// Report user
			containerLayout4.setVisibility(View.GONE);
			// Report unless both sexes are known and equal
			if ((isOwnProfile || UserManager.getCurrentUser().sex == null || avatarInfo.birthday == null) ||
				!avatarInfo.birthday.equals(UserManager.getCurrentUser().sex)) {
				Intent mIntent = new Intent(context, HomeReport.class);
				mIntent.putExtra("uid", targetUid);
				mIntent.putExtra("nickname", nickName);
				startActivity(mIntent);
				setActivityInAnimation();
			} else {
				CommonUtils.showToast(context, getString(R.string.str_can_not_report_same_sex));
			}
			break;
		// Click avatar
		case R.id.home_main_user_avatar:
			// Other users' photos open at index 0 with request code 21. With no photo titles, only
			// a toast is shown.
			if (isOwnProfile) {

				showAvatarDialog();
			} else {
			  if (photoTitles.size() > 0) {							
					Intent intent = new Intent();
					intent.setClass(context, ShowPhotoActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("index", 0);
					intent.putExtra("data_type", 1);
					intent.putExtra("show_class", context.getClass().getName());
					intent.putParcelableArrayListExtra("data", photoTitles);
					intent.putExtra("type", 1);
					startActivityForResult(intent, 21);
					setActivityInAnimation();
			  } else {
			  	CommonUtils.showToast(context, getString(R.string.str_he_no_avatar)); //他还没上传头像
			  }
			}
			break;
		case R.id.home_main_tv_introduce:
		case R.id.home_main_tv_fade:
		case R.id.home_main_btn_expand_up:
			// The toggle only acts when the text exceeds 3 lines. The collapsed limit set below
			// must stay 3 to match this check.
			if (introduceView.getLineCount() > 3) {
				if (introduceExpanded) {
					
					introduceView.setMaxLines(3);
          introduceExpanded = false;
          fadeText.setVisibility(View.VISIBLE);
          actionImageButton2.setImageResource(R.drawable.icn_arrow_zhankai);
				} else {
					introduceView.setMaxLines(Integer.MAX_VALUE);
					introduceExpanded = true;
					fadeText.setVisibility(View.GONE);
					actionImageButton2.setImageResource(R.drawable.icn_arrow_shouqi);
				}
			}
			break;
			// Edit personal statement
		case R.id.home_main_ibtn_introduce:
			Intent introduce_intent = new Intent(context, IntroduceEdit.class);
			startActivityForResult(introduce_intent, MSG_ADD_PHOTO); // Go to personal statement editor
			setActivityInAnimation();
			break;
			// Edit user information
		case R.id.home_main_ibtn_information:
			Intent information_intent = new Intent(context, InformationEdit.class);
			// Bundle
			information_intent.putExtra("area", "" + areaView.getText());
			information_intent.putExtra("car", "" + carView.getText());
			information_intent.putExtra("career", "" + careerView.getText());
			information_intent.putExtra("child", "" + childView.getText());
			information_intent.putExtra("house", "" + houseView.getText());
			information_intent.putExtra("nick_name", "" + labelText1.getText());
			information_intent.putExtra("salary", "" + salaryView.getText());
			startActivityForResult(information_intent, MSG_ADD_PHOTO); // Go to basic information
			setActivityInAnimation();
			break;
			// Edit friend criteria
		case R.id.home_main_ibtn_friends:
			Intent friend_intent = new Intent(context, FriendsEdit.class);
			friend_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Bundle
			friend_intent.putExtra("friends_age", "" + friendsAgeText.getText());
			friend_intent.putExtra("friends_area", "" + friendsAreaText.getText());
			friend_intent.putExtra("friends_education", "" + friendsEducationText.getText());
			friend_intent.putExtra("friends_hukou", "" + friendsHukouText.getText());
			// friendsHeightText is passed as "friends_marriage" because parseUserConditions writes
			// the marriage text into that view.
			friend_intent.putExtra("friends_marriage", "" + friendsHeightText.getText());
			startActivityForResult(friend_intent, MSG_ADD_PHOTO); // Go to friend criteria
			setActivityInAnimation();
			break;
			// Edit personal details
		case R.id.home_main_ibtn_details_information:
			Intent intent = new Intent(context, DetailsEdit.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Bundle
			intent.putExtra("body_size", "" + bodySizeView.getText());
			intent.putExtra("child_plan", "" + childPlanView.getText());
			intent.putExtra("company", "" + companyNameView.getText());
			intent.putExtra("company_type", "" + companyTypeView.getText());
			intent.putExtra("drink", "" + drinkView.getText());
			intent.putExtra("hukou", "" + detailsHukouText.getText());
			intent.putExtra("jiguan", "" + detailsNativePlaceText.getText());
			intent.putExtra("marriage_plan", "" + marriagePlanView.getText());
			intent.putExtra("money", "" + moneyView.getText());
			intent.putExtra("smoke", "" + smokeView.getText());
			intent.putExtra("work_state", "" + workStateView.getText());
			startActivityForResult(intent, MSG_ADD_PHOTO); // Go to personal details
			setActivityInAnimation();
			break;
		// The guides form a chain: 1, then 4, then 2, then 3. Each dismissal stores its flag, so a
		// guide never reappears once closed. Guide 2 needs more than one search result, and guide
		// 3 needs flagK.
		case R.id.home_main_ll_guide1:
			guide1Layout.setVisibility(View.GONE); // Hide guide
			if (!isOwnProfile && !UserConfig.getUserBoolean(context, "guide_home_main4")) {
				guide4Layout.setVisibility(View.VISIBLE);
			}else if (!isOwnProfile && !UserConfig.getUserBoolean(context, "guide_home_main2") && searchResults.size() > 1) {
				guide2Layout.setVisibility(View.VISIBLE);
			}
			else if (!isOwnProfile && !UserConfig.getUserBoolean(context, "guide_home_main3") && flagK) {
				if (photoItems.size() > 0) {
					// INVISIBLE keeps the text's space in the guide layout, while GONE removes it,
					// which shifts the guide's layout when there are no photos.
					guide3PhotoText.setVisibility(View.INVISIBLE);
				} else {
					guide3PhotoText.setVisibility(View.GONE);
				}
				guide3Layout.setVisibility(RelativeLayout.VISIBLE);
			}
			UserConfig.putUserBoolean(context, "guide_home_main", true);
			break;
		case R.id.home_main_ll_guide4:
		  guide4Layout.setVisibility(View.GONE);
		  UserConfig.putUserBoolean(context, "guide_home_main4", true);
		  if (!isOwnProfile&&!UserConfig.getUserBoolean(context, "guide_home_main2") && searchResults.size() > 1) {
				guide2Layout.setVisibility(View.VISIBLE);
			} else if (!isOwnProfile && !UserConfig.getUserBoolean(context, "guide_home_main3") && flagK) {
				if (photoItems.size() > 0) {
					guide3PhotoText.setVisibility(View.INVISIBLE);
				} else {
					guide3PhotoText.setVisibility(View.GONE);
				}
				guide3Layout.setVisibility(RelativeLayout.VISIBLE);
			}
			break;
		case R.id.home_main_rl_guide2:
			guide2Layout.setVisibility(View.GONE);
			UserConfig.putUserBoolean(context, "guide_home_main2", true);
			if (!isOwnProfile && !UserConfig.getUserBoolean(context, "guide_home_main3") && flagK) {
				if (photoItems.size() > 0) {
					guide3PhotoText.setVisibility(View.INVISIBLE);
				} else {
					guide3PhotoText.setVisibility(View.GONE);
				}
				guide3Layout.setVisibility(RelativeLayout.VISIBLE);
			}
			break;
		case R.id.home_main_rl_guide3:
			guide3Layout.setVisibility(View.GONE);
			UserConfig.putUserBoolean(context, "guide_home_main3", true);
			break;
		case R.id.header_right_imgbtn:
			if (containerLayout4.isShown()) {
				containerLayout4.setVisibility(View.GONE);
				
			} else {
				containerLayout4.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.network_error_btn_refresh:
			showDialog(DIALOG_LOADING);				
			// A disabled message button sends the refresh to requestFeedList. Otherwise all four
			// loaded flags are cleared so loadUserInfo fetches every section again.
			if (!actionButton6.isEnabled()) {
				showDialog(DIALOG_LOADING);
				requestFeedList();
			} else {
				// Reload personal profile
				dataLoadedInfo = false;
				dataLoadedPhoto = false;
				dataLoadedFriends = false;
				dataLoadedDetails = false;
				loadUserInfo();
			}
			break;
		case R.id.header_btn_left:
			finish(true);
			break;
		case R.id.home_main_header_button_guanzhu:// Follow
      // Leaving here on an own profile also skips the brief button disable below.
      if (isOwnProfile) {
        break;
      }
      
      // The checks run in order: age "9", then a sex match with birthday, then salary "1". Only
      // when all three pass does flagH choose between follow and unfollow.
      if (!isOwnProfile && "9".equals(avatarInfo.age)) {
      	CommonUtils.showToast(context, getString(R.string.str_had_written_off));
      } else if (!isOwnProfile && UserManager.getCurrentUser().sex.equals(avatarInfo.birthday)) {
      	CommonUtils.showToast(context, getString(R.string.str_can_not_interact_with_same_sex));
      } else if (!isOwnProfile && "1".equals(avatarInfo.salary)) {
      	CommonUtils.showToast(context, getString(R.string.str_had_shield_can_not_interact));
      } else if (!flagH) {
				addFocus();
			} else if (flagH) {
				removeFocus();
			}

	    // This runs after every branch, including the toast-only ones.
	    CommonUtils.disableButtonBriefly(actionButton3);
			break;
		case R.id.home_main_header_button_zan:// Wave
			// An already-liked profile breaks out before the checks, so the button is not briefly
			// disabled in that case.
			if (isLiked) {
				break;// if user already waved, no action
			}
			if (!isOwnProfile && "9".equals(avatarInfo.age)) {
      	CommonUtils.showToast(context, getString(R.string.str_had_written_off_can_not_say_hello));
			} else if (!isOwnProfile && "1".equals(avatarInfo.salary)) {
				CommonUtils.showToast(context, getString(R.string.str_had_shield_can_not_interact));
      } else if (!isOwnProfile && UserManager.getCurrentUser().sex.equals(avatarInfo.birthday)) {
      	CommonUtils.showToast(context, getString(R.string.str_can_not_interact_with_same_sex));
      } else {
      	// sendLike is reached only when the target uid differs from the current user's uid.
      	if (!targetUid.equals(UserManager.getCurrentUser().uid) && !isLiked)
  	      // Valid target other user
  	      sendLike();
      }
			
			CommonUtils.disableButtonBriefly(actionButton2);
			break;
		case R.id.home_main_header_button_msg:// Message
			if (!isOwnProfile && "9".equals(avatarInfo.age)) {
      	CommonUtils.showToast(context, getString(R.string.str_had_written_off));
			} else if (!isOwnProfile && "1".equals(avatarInfo.salary)) {
				CommonUtils.showToast(context, getString(R.string.str_had_shield_can_not_interact));
			} else if (!isOwnProfile && UserManager.getCurrentUser().sex.equals(avatarInfo.birthday)) {
				CommonUtils.showToast(context, getString(R.string.str_can_not_interact_with_same_sex));
			} else if ("2".equals(UserManager.getCurrentUser().auditStatus)) {
				CommonUtils.showToast(context, getString(R.string.str_user_is_checking));	//正在审核中...
			} else if(UserManager.getCurrentUser().messageAllowed != 1 && UserManager.getCurrentUser().directMessageAllowed != 1){
				requestIdentityAuth();
			} else {
			  Intent chatIntent  = new Intent(context, ChatMain.class);
			  chatIntent.putExtra("chatUid", targetUid);
			  chatIntent.putExtra("nickName", nickName);
			  startActivity(chatIntent);
				setActivityInAnimation();
			}
			break;
		
		default:
			break;
		}
		}
	}
	
	/** Show avatar upload dialog */
	public void showAvatarDialog() {
		// The item order, select photo first and take picture second, is the order the list dialog
		// shows. The dialog is given handler and the code 11.
		String[] arrayClick = {getString(R.string.str_select_photo), getString(R.string.str_take_picture)};
		CommonUtils.showListDialog(context, getString(R.string.str_set_avatar_title), arrayClick, handler, 11, null, true);
	}

	/** Follow request on the user */
	private void addFocus() {
		// The loading dialog is shown before the request is sent. The returned request object
		// replaces any previous one in followReq.
		showDialog(DIALOG_LOADING);
		String uri = targetUid;
		followReq = HttpService.sendRequest(this, new String[] {
			"cmiajax/?",
			"mod=relation&func=add_focus&oid=" + uri }, null,
			"REQUEST_TYPE_DATA",
			"SERVER_TYPE_NORMAL");
	}

	/** Remove follow on the user */
	private void removeFocus() {
		showDialog(DIALOG_LOADING);
		String uri = targetUid;
		deleteFocusRequest = HttpService.sendRequest(this, new String[] {
			"cmiajax/?",
			"mod=relation&func=delete_focus&oid=" + uri }, null,
			"REQUEST_TYPE_DATA",
			"SERVER_TYPE_NORMAL");
	}

	/** Send wave */
	private void sendLike() {
		showDialog(DIALOG_LOADING);
		String uri = targetUid;
		likeRequest = HttpService.sendRequest(this, new String[] {
			"cmiajax/?",
			"mod=snsfeed&func=like_user&oid=" + uri }, null,
			"REQUEST_TYPE_DATA",
			"SERVER_TYPE_NORMAL");
	}

	/**
	 * Shows the partner requirements from the server's user conditions
	 */
	protected void parseUserConditions(Object obj) {
		// A missing or empty "data" object leaves all five friend views unchanged. All setText
		// calls come after parsing, so a JSONException partway through also leaves them untouched.
		String str = obj.toString();
	       try {
		         JSONObject jsonObject = new JSONObject(str);
		         JSONObject data = jsonObject.optJSONObject("data");
		         if (data != null && data.length() > 0) {
		           
		           String min_age = data.optString("min_age");
		           String max_age = data.optString("max_age");
		           String education = data.optString("education");
		           
		           String locations = data.optString("locations");
		           String homeLocation = data.optString("homelocation");
		           
		           JSONArray marriage = data.optJSONArray("marriage");
		           
		           // A missing or non-numeric age parses as 0, which the branches below treat as
		           // unset.
		           int min_age_int = 0;
		           int max_age_int = 0;
		           try {
		             min_age_int = Integer.valueOf(min_age);
		           } catch (NumberFormatException e) {
		             e.printStackTrace();
		           }
		           
		           try {
		             max_age_int = Integer.valueOf(max_age);
		           } catch (NumberFormatException e) {
		             e.printStackTrace();
		           }
		           
		           // Ages of 61 and over mean no upper bound. Examples: 25/30 gives "25 - 30" plus
		           // the age suffix, 0/40 gives "40" plus the under-age suffix, 30/61 gives "30"
		           // plus the at-least suffix, and 61/61 gives the fixed at-least-60 string. When
		           // both ages are 61 or more and unequal, no branch matches and this default
		           // stays.
		           String age_str = getResources().getString(R.string.home_main_text_str_unlimited);
		           if (min_age_int <= 0 && max_age_int <= 0) {
		            age_str = getString(R.string.str_unlimited);
		           } else if (min_age_int <= 0 && max_age_int > 0) {
		             age_str = max_age_int + getString(R.string.str_under_the_age);
		           } else if (min_age_int > 0 && max_age_int > 0) {
		             if (min_age_int != max_age_int) {
		             	if (min_age_int < 61 && max_age_int < 61) {
		             		age_str = min_age_int + " - " + max_age_int + getString(R.string.str_age);
		             	} else if (min_age_int < 61 && max_age_int >= 61) {
		             		age_str = min_age_int + getString(R.string.str_at_least_years_of_age);
		             	}
		             } else if (min_age_int == max_age_int && min_age_int == 61){
		             	age_str = getString(R.string.str_at_least_60_years_of_age);
		             } else {
		            	 age_str = min_age_int + getString(R.string.str_age);
		             }
		           } else {
		           	if (min_age_int >= 61) {
		           		age_str = getString(R.string.str_at_least_60_years_of_age);
		           	} else {
		           		age_str = min_age_int+getString(R.string.str_at_least_years_of_age);
		           	}
		           }
		           
		           String marry = "";
		           if (marriage.length() > 0) {
		          	  if(isOwnProfile){
		        		  // For an own profile, the raw marriage ids are copied into the current
		        		  // user's selectedMarriageTypes. The copy is saved only if at least one
		        		  // id produced text.
		        		  UserManager.getCurrentUser().selectedMarriageTypes = new String[marriage.length()];
		        	   }
		           	 for (int i=0; i<marriage.length(); i++) {		 
		           		if(isOwnProfile){
		           			UserManager.getCurrentUser().selectedMarriageTypes[i] = marriage.getString(i);
		           		}
		           		String marriage_id = marriage.getString(i);
								 if ("1".equals(marriage_id)) {
								 	marry = marry + getString(R.string.str_unmarried_1);
								 } else if ("2".equals(marriage_id)) {
								 	marry = marry + getString(R.string.str_divorced_1);
								 } else if ("3".equals(marriage_id)) {
									marry = marry + getString(R.string.str_death_of_a_spouse_1);
								 } else {
									// An id other than "1", "2" or "3" clears everything gathered
									// so far. Only ids after the last unknown one survive, and if
									// the last id is unknown the result shows as unlimited.
									marry = "";
								 }
		           	 }//for
		           	 
		           	 if (CommonUtils.isEmptyString(marry)) {
		           		 marry = getString(R.string.str_unlimited);
		           	 } else {
		           		 if(isOwnProfile){
		           			 UserManager.saveCurrentUser(UserManager.getCurrentUser());
		           		 }
		           		// Drop the trailing separator
		           		marry = marry.substring(0, marry.length()-1);
		           	 }
		           	 
		           } else {
		           	marry = getString(R.string.str_unlimited);
		           }
		           
		           friendsAgeText.setText(age_str);
		           friendsEducationText.setText(education);
		           friendsHeightText.setText(marry);
		           friendsAreaText.setText(locations);
		           friendsHukouText.setText(homeLocation);
		         }
		       } catch (JSONException je) {
		               je.printStackTrace();
		         }
		       
	}
	
	
}
