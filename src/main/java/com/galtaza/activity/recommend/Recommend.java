/*
 * Shows recommended users as a draggable card stack and sends like, dislike and mutual-match
 * requests for each card. loadRecommendList sends a page request, onReponse matches the reply to
 * the stored request object and posts it to handler, and handler parses it into userList and
 * uidList, which share indexes. showUser fills the top card (userInfoLayout2) for currentIndex and
 * the card beneath it (userInfoLayout) for the next user. A drag that ends at a screen edge, or a
 * tap on the like or not-like icon, reaches swipeCard, which sends requests for the current user,
 * animates the card away and advances currentIndex. A mutual reply opens the match overlay, and
 * canRefresh, set in onActivityResult, stops the next onResume from reloading.
 */
package com.galtaza.activity.recommend;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.center.CertificationActivity;
import com.galtaza.activity.center.CertificationFaster;
import com.galtaza.activity.center.CertificationPhoto;
import com.galtaza.activity.message.ChatMain;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.event.EventListener;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.file.VolleyImageLoader;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.UserConfig;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, event listener for connection errors and response callback for
 * every request it sends, so each request passes this as the callback.
 */
public class Recommend extends BaseActivity implements OnClickListener,
		EventListener, ResponseCallback {

	/**
	 * Request codes for startActivityForResult; onActivityResult tells the photo screen and the
	 * guide screen apart by them.
	 */
	protected static final int REQUEST_SHOW_PHOTOS = 7;
	protected static final int REQUEST_RECOMMEND_GUIDE = 8;
	/**
	 * What codes for handler messages; onReponse chooses one by comparing the reply id with the
	 * stored request objects. MSG_CERTIFICATION_RESULT is also used as the dialog id for
	 * showDialog and dismissMyDialog.
	 */
	private static final int MSG_RECOMMEND_LIST = 0;
	private static final int MSG_SWIPE = 1;
	private static final int MSG_ADD_FOCUS_RESULT = 2;
	private static final int MSG_DO_NOT_LIKE_RESULT = 3;
	private static final int MSG_CHECK_MUTUAL_RESULT = 4;
	private static final int MSG_CONNECTION_ERROR = 5;
	private static final int MSG_CERTIFICATION_RESULT = 6;

	// 匹配成功
	private RelativeLayout likeEachOtherLayout;
	// 发送消息
	private Button likeMsgButton;
	// 继续搜索
	private Button likeSearchButton;
	// 右侧头像(自己)
	private ImageView rightAvatarImage;
	// 左侧头像(对方)
	private ImageView leftAvatarImage;

	// 用户推荐列表访问类
	private Object fateListRequest;
	// 加关注访问对象
	private Object addFocusRequest;
	// 不喜欢访问对象
	private Object doNotLikeRequest;
	// 互相喜欢访问对象
	private Object checkMutualRequest;
	// 请求认证信息
	private Object authRequest;

	// 没有推荐好友提示布局
	private LinearLayout emptyLayout;
	// 没有推荐好友提示
	private TextView emptyTitleText;
	// 没有推荐好友时引导用户去搜索页面
	private Button emptySearchButton;
	// 正在加载提示布局
	private RelativeLayout loadingLayout;
	// 喜欢的用户昵称
	private TextView likeNickText;
	// 喜欢动画
	private ImageView animationImage;
	// 动画帧
	private AnimationDrawable animationDrawable;

	// 下一个用户的资料外层布局
	private LinearLayout userInfoLayout;
	// 下一个用户的头像
	private ImageView avatarImage;
	// 下一个用户的昵称
	private TextView nickText;
	// 下一个用户的年龄
	private TextView ageText;
	// 下一个用户的照片数量
	private TextView photoCountText;
	// 下一个用户的推荐理由
	private TextView distanceText;
	// 当前用户的资料外层布局
	private LinearLayout userInfoLayout2;
	// 当前用户的头像
	private ImageView avatarImage2;
	// 当前用户的昵称
	private TextView nickText2;
	// 当前用户的年龄
	private TextView ageText2;
	// 当前用户的照片数量
	private TextView photoCountText2;
	// 当前用户的推荐理由
	private TextView distanceText2;

	// 喜欢图标
	private ImageView likeImage;
	// 不喜欢图标
	private ImageView notLikeImage;

	// 用户卡片外层布局
	private FrameLayout cardLayout;

	/**
	 * Screen width in pixels, read once in onCreate; it is the right-hand drag limit and the
	 * distance the like icon passes to swipeCard.
	 */
	private int screenWidth;
	// 卡片初始左边界
	private int cardLeft = 0;
	// 卡片初始右边界
	private int cardRight = 0;
	// 卡片初始上边界
	private int cardTop = 0;
	// 卡片初始下边界
	private int cardBottom = 0;
	// 标志变量，用于保存第一张卡片的位置
	private boolean boundsSaved = true;

	// 推荐的用户列表
	private final ArrayList<RecommendUser> userList = new ArrayList<RecommendUser>();
	// 每次取推荐列表的数量
	private final int pageSize = 10;
	// 当前用户在列表中的索引
	private int currentIndex = 0;
	// 推荐列表中的两个用户都加关注互相匹配聊天目标用户id
	private String chatUid = "";
	// 推荐列表中的两个用户都加关注互相匹配聊天目标用户昵称
	private String chatNickName = "";
	// 推荐列表中的两个用户都加关注互相匹配聊天目标用户头像
	private String chatAvatarUrl = "";
	// 推荐列表中的用户uid列表
	private final ArrayList<String> uidList = new ArrayList<String>();
	// 为false时onResume不重新加载列表
	private boolean canRefresh = true;
	// 当前放大或缩小的比例，用于缩放动画。
	private float currentScale = 1.0f;

	// 滑动手势监听
	private final OnTouchListener touchListener = new OnTouchListener() {
		// 手指按下时的x坐标
		private int downX;
		// 手指按下时的y坐标
		private int downY;

		// Drags the top card by the finger's movement and scales the like or not-like icon by how
		// far the card has travelled. On release it picks a tap (open photos), a swipe (card
		// reached an edge) or a snap back. Returns true so the card keeps receiving move and up
		// events.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// With no users loaded the event is not consumed, so there is nothing to drag or open.
			if (userList.size() <= 0) {
				return false;
			}
			// 手指移动时的x坐标
			int newX = 0;
			// 手指移动时的y坐标
			int newY = 0;
			// 滑动结束x最大值
			int limit_right = screenWidth;
			// 滑动结束x最小值
			int limit_left = 0;
			switch (event.getAction()) {
			// 按下动作
			case MotionEvent.ACTION_DOWN:
				// Each new drag starts icon scaling from 1.0, because scaleImage animates from
				// currentScale.
				currentScale = 1.0f;
				// 获得手指按下是的x坐标和y坐标
				downX = (int) event.getRawX();
				downY = (int) event.getRawY();
				// 保存控件初始位置
				if (boundsSaved) {
					// The rest position is recorded only on the first touch after onCreate; later
					// drags move the view with layout, and these saved bounds are where it snaps
					// back and where swipeCard puts it after each animation.
					cardLeft = v.getLeft();
					cardRight = v.getRight();
					cardTop = v.getTop();
					cardBottom = v.getBottom();
					boundsSaved = false;
				}
				break;

			// 移动动作
			case MotionEvent.ACTION_MOVE:

				// 获得手指移动是的x坐标和y坐标
				newX = (int) event.getRawX();
				newY = (int) event.getRawY();
				// 获得移动的x偏移量和y偏移量
				int offsetX = newX - downX;
				int offsetY = newY - downY;

				// 根据移动的偏移量获得当前控件的左、上、右、下顶点位置
				int left = v.getLeft() + offsetX;
				int top = v.getTop() + offsetY;
				int right = v.getRight() + offsetX;
				int bottom = v.getBottom() + offsetY;

				// 卡片左移时放大不喜欢图标
				if (v.getLeft() < cardLeft) {
					// The ratio is left / cardLeft (limit_left is 0): 1 at rest, 0 at the screen
					// edge, clamped at 0 past it. The scale is then 1 + 0.6 × (1 − ratio), so with
					// cardLeft 40 and left 10 the ratio is 0.25 and the icon grows to 1.45.
					float left_move = v.getLeft() - limit_left;
					float left_limit = cardLeft - limit_left;

					float alpha_not_like = left_move / left_limit;
					if (alpha_not_like < 0) {
						alpha_not_like = 0;
					}
					// Above API level 10 the icons grow to at most 1.6 times; on older levels to
					// at most 1.2 times.
					if (Build.VERSION.SDK_INT > 10) {
						alpha_not_like = 0.60f - (0.60f * alpha_not_like);
						alpha_not_like = 1.0f + alpha_not_like;
						scaleImage(notLikeImage, alpha_not_like);// 缩放图标
					} else {
						alpha_not_like = 0.20f - (0.20f * alpha_not_like);
						alpha_not_like = 1.0f + alpha_not_like;
						scaleImage(notLikeImage, alpha_not_like);// 缩放图标
					}
				} else {
					// 通过clearAnimation来取消缩放
					notLikeImage.clearAnimation();
				}

				// 卡片右移时放大喜欢图标
				if (v.getRight() > cardRight) {
					// The mirror of the left case: ratio = (screenWidth − right) / (screenWidth −
					// cardRight). With width 720, cardRight 680 and right 700 the ratio is 0.5,
					// giving 1.3 above API 10.
					float right_move = limit_right - v.getRight();
					float right_limit = limit_right - cardRight;
					float alpha_like = right_move / right_limit;

					if (alpha_like < 0) {
						alpha_like = 0;
					}
					if (Build.VERSION.SDK_INT > 10) {
						alpha_like = 0.60f - (0.60f * alpha_like);
						alpha_like = 1.0f + alpha_like;
						scaleImage(likeImage, alpha_like);// 缩放图标
					} else {
						alpha_like = 0.20f - (0.20f * alpha_like);
						alpha_like = 1.0f + alpha_like;
						scaleImage(likeImage, alpha_like);// 缩放图标
					}
				} else {
					// 通过clearAnimation来取消缩放
					likeImage.clearAnimation();
				}

				// 设置view在在屏幕中的位置。
				v.layout(left, top, right, bottom);

				// 重绘view
				cardLayout.postInvalidate();

				// 记录手指移动时的x坐标和y坐标
				downX = (int) event.getRawX();
				downY = (int) event.getRawY();

				break;

			case MotionEvent.ACTION_UP:
				// 如果卡片没有移动位置，打开照片展示页面。
				if (cardBottom - 5 <= v.getBottom()
						&& v.getBottom() <= cardBottom + 5
						&& cardLeft - 5 <= v.getLeft()
						&& v.getLeft() <= cardLeft + 5
						&& cardRight - 5 <= v.getRight()
						&& v.getRight() <= cardRight + 5
						&& cardTop - 5 <= v.getTop()
						&& v.getTop() <= cardTop + 5) {
					String photoCount = userList.get(currentIndex).photoCount;
					// A null or empty photo count shows a toast instead of opening the photo
					// screen.
					if (photoCount == null || "".equals(photoCount)) {
						CommonUtils
								.showToast(mContext,
										getString(R.string.str_no_photos));
					} else {
						String uid = userList.get(currentIndex).userId;
						String nickname = userList.get(currentIndex).nickname;
						// The like status and count sent here come back as show_photo_like and
						// show_photo_like_count, which onActivityResult writes into the same user.
						Intent profileIntent = new Intent(mContext,
								ShowPhotos.class);
						profileIntent.putExtra("show_photos_uid", uid);
						profileIntent.putExtra("show_photos_nick", nickname);
						profileIntent.putExtra("show_photos_avatar",
								userList.get(currentIndex).avatarUrl);
						profileIntent.putExtra("show_photo_avatar_like",
								userList.get(currentIndex).likeStatus);
						profileIntent.putExtra("show_photo_avatar_like_count",
								userList.get(currentIndex).likeCount);
						profileIntent.putExtra("show_photo_avatar_pid",
								userList.get(currentIndex).avatarPid);
						startActivityForResult(profileIntent,
								REQUEST_SHOW_PHOTOS);

						setActivityInAnimation();
					}
				} else {
					// An edge at or beyond the screen border finishes the swipe: a negative
					// distance means dislike and a positive one means like in swipeCard. Any other
					// release puts the card back.
					if (v.getLeft() <= limit_left) {
						// 左移超出屏幕，继续移动直到划出屏幕
						newX = 0 - v.getWidth();
						// 启动动画，重新布局
						swipeCard(newX);
					} else if (v.getRight() >= limit_right) {
						// 右移超出屏幕，继续移动直到划出屏幕
						newX = v.getWidth();
						// 启动动画，重新布局
						swipeCard(newX);
					} else {
						// 取消动画，卡片回到原位
						likeImage.clearAnimation();
						notLikeImage.clearAnimation();
						v.layout(cardLeft, cardTop, cardRight, cardBottom);
					}

					// 重绘layout
					cardLayout.postInvalidate();
				}
				break;
			}

			return true;
		}

	};

	/**
	 * Created with no Looper argument, so it runs on the thread that builds the activity; network
	 * replies and connection errors reach the views only through it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject json;
			int retcode;
			String retmean;
			JSONArray array;
			JSONObject data;
			RecommendUser userInfo;
			switch (msg.what) {
			// 请求认证信息成功
			case MSG_CERTIFICATION_RESULT:
				try {
					// On success the certification fields are copied into CertificationActivity's
					// static fields. If status is not 1, idcardstatus 0 or 3 opens the photo or
					// the faster certification screen (chosen by express == 1) with the match
					// target; 1 shows a wait-for-review toast; other values do nothing.
					json = new JSONObject(msg.obj.toString());
					if (json.getInt("retcode") == 1
							&& "CMI_AJAX_RET_CODE_SUCC".equals(json
									.optString("retmean"))) {
						CertificationActivity.authStatus = json
								.optJSONObject("data").optInt("status");
						CertificationActivity.idPass = json.optJSONObject(
								"data").optInt("idpass");
						CertificationActivity.express = json.optJSONObject(
								"data").optInt("express");
						CertificationActivity.passText = json.optJSONObject(
								"data").optString("pass");
						CertificationActivity.checkText = json.optJSONObject(
								"data").optString("check");
						CertificationActivity.unpassText = json.optJSONObject(
								"data").optString("unpass");
						CertificationActivity.lastAuthStatus = json
								.optJSONObject("data").optInt("idcardstatus");
						CertificationActivity.lastPhoneStatus = json
								.optJSONObject("data").optInt("mobilestatus");//获取手机认证资料
						switch (CertificationActivity.authStatus) {
						case 1:
							break;
						default:
							switch (CertificationActivity.lastAuthStatus) {
							case 0:
							case 3:// 未认证
								if (CertificationActivity.express == 1) {
									Intent photoIntent = new Intent(
											mContext,
											CertificationPhoto.class);
									photoIntent.putExtra("chatUid", chatUid);
									photoIntent.putExtra("nickName",
											chatNickName);
									startActivity(photoIntent);
								} else {
									Intent certificationIntent = new Intent(
											mContext,
											CertificationFaster.class);
									certificationIntent.putExtra("chatUid",
											chatUid);
									certificationIntent.putExtra("nickName",
											chatNickName);
									startActivity(certificationIntent);
								}
								setActivityInAnimation();
								break;
							case 1:// 审核
								CommonUtils
										.showToast(mContext,
												getString(R.string.str_upload_certificate_successful_wait_check));
								break;
							}
							break;
						}
					} else {
						// The server's retmean text is shown to the user as the failure message.
						CommonUtils.showToast(mContext,
								json.optString("retmean"));
					}
				} catch (JSONException e) {
					CommonUtils
							.showToast(mContext,
									getString(R.string.network_error_str));
					e.printStackTrace();
				}
				// Closes the dialog that requestIdentityAuth opened, whether parsing succeeded or
				// not.
				dismissMyDialog(MSG_CERTIFICATION_RESULT);
				break;
			// 获得用户推荐列表成功
			case MSG_RECOMMEND_LIST:
				try {
					json = new JSONObject(msg.obj.toString());
					retcode = json.getInt("retcode");
					retmean = json.optString("retmean");
					if (retcode == 1 && "CMI_AJAX_RET_CODE_SUCC".equals(retmean)) {
						// An empty page changes the screen only when no card has been shown yet
						// (currentIndex 0), so a later empty page leaves the current card in
						// place.
						array = new JSONArray(json.optString("data"));
						if (array == null || array.length() <= 0) {
							if (currentIndex == 0) {
								// 没有获取到数据显示提示页面
								showEmptyState();
							}
						} else {
							for (int i = 0; i < array.length(); i++) {
								// getInt and getString throw if a key is missing, which ends the
								// loop in the catch below; users added before that point stay in
								// the list.
								data = array.getJSONObject(i);
								userInfo = new RecommendUser();
								userInfo.age = data.getInt("age");
								userInfo.avatarUrl = data.getString("avatar");
								userInfo.nickname = data.getString("nickname");
								userInfo.photoCount = data
										.getString("photo_count");
								userInfo.reason = data.getString("reason");
								userInfo.userId = data.getString("uid");
								userInfo.avatarPid = data
										.getString("avatar_pid");// 获取头像图片ID
								userInfo.likeStatus = data.getInt("isilike");// 获取喜欢状态
								userInfo.likeCount = data
										.getInt("wholikefeedcount");// 获取喜欢数量
								// 不显示默认头像和没图片的用户
								if (!CommonUtils.isEmpty(userInfo.avatarUrl)
										&& !(userInfo.avatarUrl
												.indexOf("common/default_") != -1)
										&& !(userInfo.avatarUrl
												.indexOf("common/cartoon_") != -1)
										&& !"0".equals(userInfo.photoCount)) {
									// Users with an empty, default or cartoon avatar, or a photo
									// count of "0", are skipped; uidList gets the same entry so
									// indexes in both lists match.
									userList.add(userInfo);
									uidList.add(userInfo.userId);
								}
							}
							// 如果有用户显示给用户
							if (userList.size() > currentIndex) {
								// The guide screen opens only for the first card, when the square
								// flag is set and recommend_main_guide1 is not.
								if (UserConfig.getUserBoolean(mContext,
										"com.galtaza.square")
										&& !UserConfig.getUserBoolean(mContext,
												"recommend_main_guide1")
										&& currentIndex == 0) {
									Intent guideIntent = new Intent(
											mContext,
											RecommendGuide.class);
									startActivityForResult(guideIntent,
											REQUEST_RECOMMEND_GUIDE);
								}
								showUser(currentIndex);
							} else if (userList.size() <= currentIndex) {
								// 显示没有更多图片数据
								showEmptyState();
							}
						}
					} else if (currentIndex == 0) {
						// 没有获取到数据显示提示页面
						showEmptyState();
					}
				} catch (JSONException e) {
					dismissMyDialog(MSG_CERTIFICATION_RESULT);
					if (currentIndex == 0) {
						// 没有获取到数据显示提示页面
						showEmptyState();
					}
					e.printStackTrace();
				}
				// The loading layout and the dialog are cleared for every outcome of the list
				// reply.
				loadingLayout.setVisibility(View.GONE);
				dismissMyDialog(MSG_CERTIFICATION_RESULT);
				break;
			// 显示滑动动画
			case MSG_SWIPE:
				// The sign of the boxed distance chooses like (positive) or dislike (negative) in
				// swipeCard.
				int newX = (Integer) msg.obj;
				// 启动动画，重新布局
				swipeCard(newX);
				break;

			// 互相喜欢
			case MSG_CHECK_MUTUAL_RESULT:
				try {
					json = new JSONObject(msg.obj.toString());
					int retcode_mutual = json.optInt("retcode");
					// The match overlay opens only on retcode 1 and when neither the overlay nor
					// the empty state is already showing.
					if (retcode_mutual == 1
							&& likeEachOtherLayout.getVisibility() != View.VISIBLE
							&& emptyLayout.getVisibility() != View.VISIBLE) {
						animationDrawable.start();
						chatNickName = json.optString("oid_nick");
						chatUid = json.optString("oid");

						// The matched uid is looked up in uidList to find the same index in
						// userList and take that user's avatar URL.
						int uid_index = uidList.indexOf(chatUid);
						if (!(userList.get(uid_index) == null)) {
							chatAvatarUrl = userList.get(uid_index).avatarUrl;
						}

						likeEachOtherLayout.setVisibility(View.VISIBLE);
						likeNickText.setText(chatNickName);

						// The other user's avatar is read from the file store under its URL, where
						// showUser saved it. Our own side uses the avatar onCreate saved, or a
						// default image by sex when the profile avatar is a default or cartoon
						// image.
						InputStream certification_left = ServiceLocator.getInstance(mContext).getFileStore()
								.openStream(chatAvatarUrl);
						InputStream certification_right = null;
						if (userManager.getProfile().avatarUrl.indexOf("common/default_") == -1
								&& userManager.getProfile().avatarUrl
										.indexOf("common/cartoon_") == -1) {
							certification_right = ServiceLocator.getInstance(mContext).getFileStore()
									.openStream(userManager.getProfile().avatarUrl);
						} else if ("1".equals(userManager.getProfile().sex)) {
							certification_right = getResources()
									.openRawResource(R.drawable.default_m_130);
						} else {
							certification_right = getResources()
									.openRawResource(R.drawable.default_f_130);
						}

						Bitmap right = BitmapFactory
								.decodeStream(certification_right);
						Bitmap left = BitmapFactory
								.decodeStream(certification_left);
						CommonUtils.closeQuietly(certification_right);
						CommonUtils.closeQuietly(certification_left);
						// Both bitmaps must decode; if either is null the overlay is hidden again.
						// The same Matrix is reused, since setRotate replaces the previous
						// rotation (19° right, −17° left).
						if (!(right == null || left == null)) {
							Matrix matrix = new Matrix();
							matrix.setRotate(19);
							Bitmap right_new = Bitmap.createBitmap(right, 0, 0,
									right.getWidth(), right.getHeight(),
									matrix, true);
							rightAvatarImage.setImageBitmap(right_new);

							matrix.setRotate(-17);
							Bitmap left_new = Bitmap.createBitmap(left, 0, 0,
									left.getWidth(), left.getHeight(), matrix,
									true);
							leftAvatarImage.setImageBitmap(left_new);
						} else {
							likeEachOtherLayout.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;
			// 网络错误
			case MSG_CONNECTION_ERROR:
				// A connection error clears loading like a list reply does, and shows the empty
				// state only when no card has been shown.
				loadingLayout.setVisibility(View.GONE);
				dismissMyDialog(MSG_CERTIFICATION_RESULT);
				if (currentIndex == 0) {
					// 没有获取到数据显示提示页面
					showEmptyState();
				}
				break;
			}
		}
	};

	/**
	 * Binds the two card views, the icons, the match overlay and the empty state. Only the top
	 * card gets the touch listener, and the overlay's drawable must be an AnimationDrawable for
	 * the cast to succeed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_main);

		userInfoLayout = (LinearLayout) findViewById(R.id.recommend_main_ll_user_info);
		avatarImage = (ImageView) findViewById(R.id.recommend_main_iv_avatar);
		nickText = (TextView) findViewById(R.id.recommend_main_tv_nick);
		ageText = (TextView) findViewById(R.id.recommend_main_tv_age);
		photoCountText = (TextView) findViewById(R.id.recommend_main_tv_photo_count);
		distanceText = (TextView) findViewById(R.id.recommend_main_tv_distance);

		userInfoLayout2 = (LinearLayout) findViewById(R.id.recommend_main_ll_user_info2);
		avatarImage2 = (ImageView) findViewById(R.id.recommend_main_iv_avatar2);
		nickText2 = (TextView) findViewById(R.id.recommend_main_tv_nick2);
		ageText2 = (TextView) findViewById(R.id.recommend_main_tv_age2);
		photoCountText2 = (TextView) findViewById(R.id.recommend_main_tv_photo_count2);
		distanceText2 = (TextView) findViewById(R.id.recommend_main_tv_distance2);

		cardLayout = (FrameLayout) findViewById(R.id.recommend_main_fl);
		likeImage = (ImageView) findViewById(R.id.recommend_main_tv_like);
		notLikeImage = (ImageView) findViewById(R.id.recommend_main_tv_not_like);

		likeEachOtherLayout = (RelativeLayout) findViewById(R.id.recommend_like_each_other_ll);
		likeMsgButton = (Button) findViewById(R.id.recommend_like_each_other_btn_msg);
		likeSearchButton = (Button) findViewById(R.id.recommend_like_each_other_btn_search);
		rightAvatarImage = (ImageView) findViewById(R.id.recommend_like_each_other_iv_right);
		leftAvatarImage = (ImageView) findViewById(R.id.recommend_like_each_other_iv_left);

		emptyLayout = (LinearLayout) findViewById(R.id.empty_news_layout);
		emptyTitleText = (TextView) findViewById(R.id.empty_news_layout_tv_title);
		emptySearchButton = (Button) findViewById(R.id.empty_news_view_btn_search);

		loadingLayout = (RelativeLayout) findViewById(R.id.recommend_main_rl_loading);
		likeNickText = (TextView) findViewById(R.id.like_each_other_tv_nick);
		animationImage = (ImageView) findViewById(R.id.recommend_like_each_other_iv_animation);
		animationDrawable = (AnimationDrawable) animationImage.getDrawable();

		// Makes the first touch record the card's rest bounds.
		boundsSaved = true;

		// 空白提示页面文字
		emptyTitleText.setText(R.string.str_no_recommend_user);
		emptySearchButton.setText(R.string.str_go_to_search);

		// 获得屏幕宽高
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;

		// 为控件绑定事件
		userInfoLayout2.setOnTouchListener(touchListener);

		likeImage.setOnClickListener(this);
		notLikeImage.setOnClickListener(this);
		likeMsgButton.setOnClickListener(this);
		likeSearchButton.setOnClickListener(this);
		emptySearchButton.setOnClickListener(this);

		// 获取并保存自己头像
		if (!(volleyImageLoader == null || userManager == null || userManager
				.getProfile() == null)) {
			// The avatar is saved under avatarUrl, the key the match overlay later opens.
			volleyImageLoader.loadImage(userManager.getProfile().avatarUrl,
					new VolleyImageLoader.ImageLoadListener() {

						@Override
						public void onErrorResponse(VolleyError arg0) {
							// Do Nothing
						}

						@Override
						public void onResponse(VolleyImageLoader.VolleyImageResponse response,
								boolean isImmediate) {
							// A null bitmap in the response is not saved.
							if (response.getBitmap() != null) {
								try {
									ServiceLocator.getInstance(mContext).getFileStore()
											.saveBitmap(response.getBitmap(),
													userManager.getProfile().avatarUrl);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onStart() {
							// Do Nothing
						}
					});
		}
	}

	/**
	 * With canRefresh set it sends a page request, shows the loading layout and puts the card back
	 * at rest. A false value is used once and then set back to true, so only the resume right
	 * after a photo or guide result skips the reload.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (emptyLayout.getVisibility() != View.GONE) {
			emptyLayout.setVisibility(View.GONE);
		}

		if (canRefresh) {
			loadRecommendList();
			setMainTitle(getString(R.string.str_recommend));
			loadingLayout.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
			resetCard();
			userInfoLayout.setVisibility(View.VISIBLE);
			likeImage.setVisibility(View.VISIBLE);
			notLikeImage.setVisibility(View.VISIBLE);
		} else {
			canRefresh = true;
			if (userList.size() <= currentIndex) {
				showEmptyState();
			}
		}
	}

	/**
	 * Handles the match overlay buttons, the like and not-like icons and the empty-state search
	 * button.
	 */
	@Override
	public void onClick(View v) {
		Intent chatIntent;
		Message msg = new Message();
		switch (v.getId()) {
		// 匹配成功，进入聊天页面
		case R.id.recommend_like_each_other_btn_msg:
			// A profile gid of "2" only gets a toast. Otherwise identity or mobile verification
			// opens chat with the matched user, and anything else asks the server for
			// certification status. The overlay is closed in every branch.
			if ("2".equals(userManager.getProfile().gid)) {// 审核中
				CommonUtils.showToast(mContext,
						getString(R.string.str_user_is_checking));
			} else {
				if (userManager.getProfile().identity == 1 || userManager.getProfile().mobileAuth == 1) {// 已认证
					chatIntent = new Intent(mContext, ChatMain.class);
					chatIntent.putExtra("chatUid", chatUid);
					chatIntent.putExtra("nickName", chatNickName);
					startActivity(chatIntent);
					setActivityInAnimation();
				} else {// 未认证
					requestIdentityAuth();
				}
			}
			likeEachOtherLayout.setVisibility(View.GONE);
			animationDrawable.stop();
			break;
		case R.id.recommend_like_each_other_btn_search:
			likeEachOtherLayout.setVisibility(View.GONE);
			animationDrawable.stop();
			break;
		// 喜欢
		case R.id.recommend_main_tv_like:
			// The swipe goes through handler as a queued MSG_SWIPE with +screenWidth, so it runs
			// after this click returns; pulseView starts first.
			msg.what = MSG_SWIPE;
			msg.obj = screenWidth;
			pulseView(likeImage);
			handler.sendMessage(msg);

			if ("0".equals(userManager.getProfile().sex)) {
				ServiceLocator.getInstance(mContext).getUserStore().registerStep("200544",
						userManager.getProfile().uid);
				ServiceLocator.getInstance(mContext).getUserStore().registerStep("200428",
						userManager.getProfile().uid);
				ServiceLocator.getInstance(mContext).getUserStore().registerStep("200430",
						userManager.getProfile().uid);
			} else {
				ServiceLocator.getInstance(mContext).getUserStore().registerStep("200543",
						userManager.getProfile().uid);
				ServiceLocator.getInstance(mContext).getUserStore().registerStep("200427",
						userManager.getProfile().uid);
				ServiceLocator.getInstance(mContext).getUserStore().registerStep("200429",
						userManager.getProfile().uid);
			}
			break;
		// 不喜欢
		case R.id.recommend_main_tv_not_like:
			// Dislike records one step code chosen by profile sex, where like records three.
			if ("0".equals(userManager.getProfile().sex)) {
				ServiceLocator.getInstance(mContext).getUserStore().registerStep("200544",
						userManager.getProfile().uid);
			} else {
				ServiceLocator.getInstance(mContext).getUserStore().registerStep("200543",
						userManager.getProfile().uid);
			}
			msg.what = MSG_SWIPE;
			// A negative distance makes swipeCard send the dislike request.
			msg.obj = -screenWidth;
			handler.sendMessage(msg);

			pulseView(notLikeImage);
			break;
		
		case R.id.empty_news_view_btn_search:
			Intent search_intent = new Intent(mContext, MainBox.class);
			search_intent.putExtra("tabName", "search");
			startActivity(search_intent);
			setActivityInAnimation();
			break;
		}
	}

	/**
	 * Shows the wait dialog and keeps the request object so onReponse can send the reply to
	 * MSG_CERTIFICATION_RESULT.
	 */
	private synchronized void requestIdentityAuth() {
		showDialog(MSG_CERTIFICATION_RESULT);
		StringBuilder sb = new StringBuilder();
		sb.append("mod=authenticate").append("&func=getSMZAuth");
		authRequest = httpService.sendRequestWithParams(this, new String[] {
				"cmiajax/?", sb.toString() }, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	/**
	 * Animates from currentScale to scaleSize around the icon's centre and keeps the end size with
	 * fill-after. currentScale is shared by both icons, so after 1.0 → 1.3 the next call, even on
	 * the other icon, starts at 1.3.
	 */
	private void scaleImage(ImageView imageView, float scaleSize) {
		imageView.clearAnimation();
		ScaleAnimation animation = new ScaleAnimation(currentScale, scaleSize,
				currentScale, scaleSize, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setFillAfter(true);
		imageView.setAnimation(animation);
		animation.startNow();
		currentScale = scaleSize;
	}

	/**
	 * Scales the view in both directions through 13 steps, up to 1.6 and back to 1, in 300 ms,
	 * using the nineoldandroids animators.
	 */
	private void pulseView(View view) {
		float[] vaules = { 1f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f, 1.6f, 1.5f, 1.4f,
				1.3f, 1.2f, 1.1f, 1f };
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", vaules), ObjectAnimator.ofFloat(view, "scaleY", vaules));
		set.setDuration(300L);
		set.start();
	}

	/**
	 * 滑动动画
	 * 
	 * @param x
	 *            x轴结束坐标
	 */
	private void swipeCard(int x) {
		// An interactLimit of "1" or "2" blocks the swipe with a toast and puts the card back, so
		// no request is sent.
		if ("1".equals(userManager.getProfile().interactLimit)) {
			CommonUtils.showToast(mContext,
					getString(R.string.str_can_not_intract_1));
			resetCard();
		} else if ("2".equals(userManager.getProfile().interactLimit)) {
			CommonUtils.showToast(mContext,
					getString(R.string.str_can_not_intract_2));
			resetCard();
		} else {
			// No current user left means nothing to send; the empty state is shown.
			if (userList.size() <= currentIndex) {
				showEmptyState();
			} else {
				// A swipe to the right follows the user and asks whether the like is mutual; a
				// swipe to the left records a dislike.
				if (x > 0) {
					requestAddFocus(userList.get(currentIndex).userId);
					requestCheckMutual(userList.get(currentIndex).userId);
				} else {
					requestDoNotLike(userList.get(currentIndex).userId);
				}

				// For the last loaded user the requests go out but the card is not animated and
				// currentIndex stays put; the empty state covers it.
				if (userList.size() == currentIndex + 1) {
					showEmptyState();
				} else {
					// 动画结束后才显示下一个用户
					TranslateAnimation animation = new TranslateAnimation(0, x,
							0, userInfoLayout2.getHeight());
					animation.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation arg0) {
							// Do Nothing
						}

						@Override
						public void onAnimationRepeat(Animation arg0) {
							// Do Nothing
						}

						@Override
						public void onAnimationEnd(Animation arg0) {
							userInfoLayout2.clearAnimation();
							userInfoLayout2.layout(cardLeft, cardTop,
									cardRight, cardBottom);

							currentIndex++;

							// When currentIndex equals the list size, showUser shows the empty
							// state rather than reading past the end.
							if (userList.size() >= currentIndex) {
								showUser(currentIndex);
							}

							// Fetches the next page when two users remain from the new index (size
							// 10, index 8) or when the list holds one user; loadRecommendList
							// appends to userList.
							if (userList.size() == currentIndex + 2
									|| userList.size() == 1) {
								loadRecommendList();
							}

							likeImage.setClickable(true);
							notLikeImage.setClickable(true);
						}

					});

					animation.setDuration(500);
					animation.setFillAfter(false);
					userInfoLayout2.startAnimation(animation);
					likeImage.clearAnimation();
					notLikeImage.clearAnimation();
					// Both icons stay disabled while the card moves, so a second tap cannot start
					// another swipe; onAnimationEnd and showUser enable them again.
					likeImage.setClickable(false);
					notLikeImage.setClickable(false);
				}
			}
		}
	}

	/**
	 * 重置卡片
	 */
	private void resetCard() {
		// Stops any card or icon animation. The layout is skipped while any saved bound is 0, as
		// before the first touch has recorded them.
		userInfoLayout2.clearAnimation();
		likeImage.clearAnimation();
		notLikeImage.clearAnimation();
		if (!(cardLeft == 0 || cardTop == 0 || cardRight == 0 || cardBottom == 0)) {
			userInfoLayout2.layout(cardLeft, cardTop, cardRight, cardBottom);
		}
	}

	/**
	 * One parsed list entry; photoCount keeps the server's string, which the filter compares with
	 * "0" and the tap handler checks for empty.
	 */
	private class RecommendUser {
		// 推荐用户昵称
		private String nickname;
		// 推荐用户年龄
		private int age;
		// 推荐用户照片数
		private String photoCount;
		// 推荐用户头像地址
		private String avatarUrl;
		// 推荐理由
		private String reason;
		// 用户id
		private String userId;
		// 头像pid
		private String avatarPid;
		// 喜欢状态
		private int likeStatus;
		// 喜欢数量
		private int likeCount;
	}

	@Override
	public synchronized void onReponse(Object id, InputStream data) throws IOException {
		String str = new String(CommonUtils.readBytes(data));
		httpService.cancelRequest(id);
		Message msg = handler.obtainMessage();
		msg.obj = str;
		if (id.equals(fateListRequest)) {
			msg.what = MSG_RECOMMEND_LIST;
		} else if (id.equals(addFocusRequest)) {
			msg.what = MSG_ADD_FOCUS_RESULT;
		} else if (id.equals(doNotLikeRequest)) {
			msg.what = MSG_DO_NOT_LIKE_RESULT;
		} else if (id.equals(checkMutualRequest)) {
			msg.what = MSG_CHECK_MUTUAL_RESULT;
		} else if (id.equals(authRequest)) {
			msg.what = MSG_CERTIFICATION_RESULT;
		} else {
			return;
		}
		handler.sendMessage(msg);
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {
	}

	/**
	 * 请求添加我喜欢目标用户，加关注
	 */
	private synchronized void requestAddFocus(String oid) {
		// The user id is added to the query as is; the reply is routed to MSG_ADD_FOCUS_RESULT.
		addFocusRequest = httpService.sendRequestWithParams(this, new String[] {
				"cmiajax/?", "mod=relation&func=add_focus&oid=" + oid }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	/**
	 * 请求添加我不喜欢目标用户，上传到服务器。
	 */
	private synchronized void requestDoNotLike(String oid) {
		// Records a dislike for the user; the reply is routed to MSG_DO_NOT_LIKE_RESULT.
		doNotLikeRequest = httpService
				.sendRequestWithParams(this, new String[] { "cmiajax/?",
						"mod=relation&func=do_not_like&oid=" + oid }, null,
						"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	/**
	 * 获得推荐的用户列表，每页10个
	 */
	public synchronized void loadRecommendList() {
		// Opens the wait dialog and sends a JSON form with the user id and page size 10. The reply
		// is parsed in MSG_RECOMMEND_LIST and appended to the current list.
		try {
			showDialog(MSG_CERTIFICATION_RESULT);
			JSONObject form = new JSONObject();
			form.put("uid", userManager.getProfile().uid);
			form.put("nums", pageSize);
			String s1 = String.valueOf(form);
			fateListRequest = httpService.sendRequestWithParams(this, new String[] {
					"cmiajax/?",
					"mod=fate&func=getAppFateList"
							+ "&form=" + s1 }, null,
					"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检测与目标用户是否互相喜欢，是否已经加关注两者互相喜欢
	 * 
	 * @param oid
	 *            目标用户id
	 */
	private synchronized void requestCheckMutual(String oid) {
		// The reply sets retcode 1 with oid and oid_nick on a mutual like, which opens the match
		// overlay.
		checkMutualRequest = httpService.sendRequestWithParams(this,
				new String[] { "cmiajax/?",
						"mod=relation&func=check_mutual&oid=" + oid }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	/**
	 * 显示2个用户信息
	 */
	private void showUser(final int index) {
		// Enables touch and both icons, then fills the top card with users[index] and the
		// background card with users[index + 1]. An index equal to the list size shows the empty
		// state.
		userInfoLayout2.setClickable(true);
		likeImage.setClickable(true);
		notLikeImage.setClickable(true);

		if (userList.size() == index) {
			showEmptyState();
		} else {
			ageText2.setText(" , " + userList.get(index).age
					+ getString(R.string.str_age));
			nickText2.setText(userList.get(index).nickname);
			photoCountText2.setText(userList.get(index).photoCount);
			distanceText2.setText(userList.get(index).reason);

			// A placeholder is shown until the loader answers; the loaded bitmap is saved under
			// its URL, which the match overlay later opens.
			avatarImage2.setImageResource(R.drawable.avatar120);
			volleyImageLoader.loadImage(userList.get(index).avatarUrl,
					new VolleyImageLoader.ImageLoadListener() {

						@Override
						public void onErrorResponse(VolleyError arg0) {
							// Do Nothing
						}

						@Override
						public void onResponse(VolleyImageLoader.VolleyImageResponse response,
								boolean isImmediate) {
							if (response.getBitmap() != null) {
								avatarImage2.setImageBitmap(response.getBitmap());
								try {
									ServiceLocator.getInstance(mContext).getFileStore()
											.saveBitmap(response.getBitmap(),
													userList.get(index).avatarUrl);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onStart() {
							// Do Nothing
						}
					});

			// 如果下一个用户存在
			if (userList.size() > index + 1) {
				// With no next user the background card is hidden, so nothing shows behind the
				// last card.
				userInfoLayout.setVisibility(View.VISIBLE);
				ageText.setText(" , " + userList.get(index + 1).age
						+ getString(R.string.str_age));
				nickText.setText(userList.get(index + 1).nickname);
				photoCountText.setText(userList.get(index + 1).photoCount);
				distanceText.setText(userList.get(index + 1).reason);

				avatarImage.setImageResource(R.drawable.avatar120);
				volleyImageLoader.loadImage(userList.get(index + 1).avatarUrl,
						VolleyImageLoader.getImageListener(avatarImage));
			} else {
				userInfoLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 显示空白页
	 */
	private void showEmptyState() {
		// The empty layout stays visible until the next onResume hides it.
		setMainTitle(getString(R.string.str_recommended));
		emptyLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置Activity的Title
	 * 
	 * @param title
	 *            标题名
	 */
	private void setMainTitle(String title) {
		((MainBox) getParent()).setHeaderTitleAndTab("recommend", title);
	}

	@Override
	public void onEvent(Object source, String eventType) {
		// 网络出错
		if ("com.galtaza.http.ConnectionError".equals(eventType)) {
			// Forwards the event to handler, so the view changes for a connection error run on the
			// handler's thread.
			handler.sendEmptyMessage(MSG_CONNECTION_ERROR);
		}
	}

	/**
	 * Time of the first back press; 0 means no press is pending.
	 */
	private long lastBackTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes home only on a second press within 2000 ms. First press at 5000 stores 5000; a
		// press at 6500 (1500 ms later) goes home, while one at 7500 resets the time and counts as
		// a new first press.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long currentTime = System.currentTimeMillis();
			// 过期再次按下BACK时间置0
			if (currentTime - lastBackTime > 2000) {
				lastBackTime = 0;
			}
			// 第一次按下
			if (lastBackTime == 0) {
				lastBackTime = currentTime;
				CommonUtils
						.showToast((Context) this,
								getString(R.string.str_press_again_go_launcher));
			} else {
				if (currentTime - lastBackTime <= 2000) {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent);
				}
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Copies the like status and count changed on the photo screen into the current user, and
		// clears canRefresh so the following onResume keeps the list and position.
		if (requestCode == REQUEST_SHOW_PHOTOS) {
			if (data != null && userList.size() > currentIndex) {
				if (data.hasExtra("show_photo_like")) {
					userList.get(currentIndex).likeStatus = data.getExtras()
							.getInt("show_photo_like");
				}

				if (data.hasExtra("show_photo_like_count")) {
					userList.get(currentIndex).likeCount = data.getExtras()
							.getInt("show_photo_like_count");
				}
				// 返回时不重新加载列表
				canRefresh = false;
			}
		} else if (requestCode == REQUEST_RECOMMEND_GUIDE) {
			// Returning from the guide also skips the reload, so the card shown under the guide
			// stays.
			canRefresh = false;
		}
	}
}
