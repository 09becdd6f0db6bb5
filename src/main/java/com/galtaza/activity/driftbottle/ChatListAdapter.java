/*
 * Binds a chat conversation's list of ChatItem records to list rows. Messages whose box type is
 * INBOX go in the left frame and all others in the right frame, with separate layouts for text and
 * animated emoji, voice clips, images and shared feed posts. getView reuses rows through a
 * ChatListHolder tag, hides the shared views and hands off to bindView, which picks a branch by
 * box type and MIME type and wires click and long-press listeners. User actions are forwarded as
 * messages to the handler given to setHandler: 300 from the operation menu, 301 and 302 from the
 * resend dialog, and 302 on any row touch. Voice playback shares one MediaPlayer and the index of
 * the playing row, and each change calls notifyDataSetChanged so the row redraws its icon.
 */
package com.galtaza.activity.driftbottle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.log.Logger;
import com.galtaza.activity.commen.ShowPhotoActivity;
import com.galtaza.activity.homepage.HomeMain;
import com.galtaza.activity.homepage.PhotoDataTitle;
import com.galtaza.activity.message.ChatMain;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.ImageUtils;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.chat.ChatItem;
import com.galtaza.service.chat.ChatManager;
import com.galtaza.service.login.ProfileManager;
import com.galtaza.service.file.FileCache;
import com.galtaza.service.file.StorageUtils;
import com.galtaza.service.file.FileDownloader;
import com.galtaza.service.file.FileDatabase;
import com.galtaza.service.file.VolleyImageLoader;
import com.galtaza.widget.ChatEmoji;
import com.galtaza.widget.FaceConversionUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * ChatMain is required rather than any Context because rows call its finish(boolean) and
 * setActivityInAnimation.
 */
public class ChatListAdapter extends BaseAdapter {
	/**
	 * Box type of messages from the other party; bindView compares ChatItem.getBoxType against it,
	 * and every other value, OUTBOX included, takes the own-message branch.
	 */
	public static final int INBOX = 1;
	public static final int OUTBOX = 2;
	protected ChatMain context;
	/**
	 * Holds the caller's list by reference, since setItems only assigns it; readyForPlayingVoice
	 * and clear write into it with set and clear, so the caller's list changes too.
	 */
	protected List<ChatItem> items = new ArrayList<>();
	protected boolean isShowTime = false;
	/**
	 * Gap, in the unit of ChatItem timestamps, above which a row shows its time line: 1000*60*5 =
	 * 300000, which is five minutes if the timestamps are milliseconds.
	 */
	protected long TimeLimitNum = 1000 * 60 * 5;
	/**
	 * Receives every user action from the rows; it is only set through setHandler and the
	 * listeners call it without a null check, so it must be set before rows are touched.
	 */
	protected Handler backHandler = null;
	/**
	 * Used in this code only for avatars through CommonUtils.loadAvatar; message images go through
	 * imageLoader.
	 */
	protected VolleyImageLoader volleyImageLoader;
	protected FileDatabase idManager;
	protected String headUrl;
	/**
	 * Loads message thumbnails; clear stops it, empties its memory cache and sets it to null.
	 */
	protected ImageLoader imageLoader;
	/**
	 * Avatar address for own messages; only setItemsAndHeadUrl fills it, so after setItems alone
	 * own avatars load from null.
	 */
	protected String myHeaderUrl;
	protected FileCache fileService;
	/**
	 * When positive, appended to each shown time line through formatDistance and the kilometre
	 * string.
	 */
	protected int distance;
	protected String oppsiteNick;
	/**
	 * Passed as a string with the incoming avatar so loadAvatar can choose by sex; 0 until setSex
	 * is called.
	 */
	protected int oppsiteSex = 0;
	protected ProfileManager userManager;
	protected String uid;
	/**
	 * One player for the whole list, so starting a clip always stops the one before; clear
	 * releases it and sets it to null.
	 */
	protected MediaPlayer mMediaPlayer = new MediaPlayer();
	/**
	 * Index in items of the clip last started, -1 before any; clearPlayingVoice does not reset it,
	 * so later calls clear that same row's playing flag again.
	 */
	protected int playPosition = -1;
	protected FileDownloader httpFileLoader;
	protected FaceConversionUtil fcu;

	/**
	 * Needs a logged-in profile, since uid here and the own sex and avatar later are read from
	 * ProfileManager.getProfile(). All collaborators come from the ServiceLocator instance for
	 * this context.
	 */
	public ChatListAdapter(ChatMain context) {
		this.context = context;
		userManager = ServiceLocator.getInstance(this.context).getUserInfoProvider();
		uid = userManager.getProfile().uid;
		idManager = ServiceLocator.getInstance(this.context).getFileSyncer();
		imageLoader = ServiceLocator.getInstance(this.context).getPushDatabase();
		volleyImageLoader = ServiceLocator.getInstance(this.context).getFileSyncState();
		fileService = ServiceLocator.getInstance(this.context).getFileStore();
		httpFileLoader = ServiceLocator.getInstance(this.context).getFileIndex();
		fcu = FaceConversionUtil.getInstace();
	}

	public void setItems(List<ChatItem> msgs) {
		items = msgs;
	}

	public void setHeadUrl(String url) {
		headUrl = url;
	}

	/**
	 * Unlike setItems, this also reloads the own avatar address from the current profile; the
	 * caller still has to call notifyDataSetChanged to redraw.
	 */
	public void setItemsAndHeadUrl(List<ChatItem> msgs, String url) {
		items = msgs;
		headUrl = url;
		myHeaderUrl = userManager.getProfile().avatarUrl;
	}

	public void setSex(int oSex) {
		oppsiteSex = oSex;

	}

	public void setNick(String nick) {
		oppsiteNick = nick;

	}

	public void setDistance(int distance) {
		this.distance = distance;

	}

	/**
	 * A null list counts as empty, but getItem and bindView index items directly and expect it to
	 * be non-null.
	 */
	@Override
	public int getCount() {
		int count = 0;
		if (items != null) {
			count = items.size();
		}
		return count;
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Positions double as ids, so an id changes when messages are inserted or deleted before
		// it.
		return pos;
	}

	/**
	 * Caches a row's child views so a recycled row skips findViewById. Views named sender belong
	 * to incoming messages in the left frame; views named receiver or recever belong to own
	 * messages in the right frame.
	 */
	class ChatListHolder {
		LinearLayout chat_listitem_box;
		LinearLayout msgFrame_left;
		LinearLayout msgFrame_right;
		LinearLayout textContainer_sender;
		LinearLayout textContainer_recever;
		ImageView sender;
		ImageView receiver;
		ImageView leftStatus; // 发送状态
		ImageView rightStatus;
		/**
		 * Set on every bind: 400 marks a failed own message and attaches the resend click to
		 * leftStatus, 0 otherwise.
		 */
		int msgStatus;
		TextView text_sender;
		TextView text_recever;
		LinearLayout chatTimeline;
		TextView timeShow;
		RelativeLayout chatVoiceReceverButtonBox;
		RelativeLayout chatVoiceReceverBox;
		TextView chatVoiceReceverLength;
		LinearLayout chatImageReceverBox;
		ImageView chatImageReceverContentShow;
		ImageView chatMsgReceverIsack;
		ImageView chatVoiceReceverIsack;
		RelativeLayout chatVoiceSenderButtonBox;
		RelativeLayout chatVoiceSenderBox;
		ImageView chatVoiceSenderIsRead;
		TextView chatVoiceSenderLength;
		LinearLayout chatImageSenderBox;
		ImageView chatImageSenderContentShow;
		LinearLayout chatDynamicSenderBottomBox;
		LinearLayout chatDynamicSenderBox;
		TextView chatDynamicSenderDesc;
		ImageView chatDynamicSenderImg;
		TextView chatDynamicSenderTitle;
		ImageView chat_image_recever;
		ImageView chat_image_sender;
		ImageView chatVoiceSenderIcon;
		ImageView chatVoiceReceverIcon;
	}

	@Override
	public View getView(int pos, View v, ViewGroup p) {
		ChatListHolder holder;
		if (v == null) {
			// Inflated without a parent, so the root's layout params from the XML are not applied.
			v = context.getLayoutInflater().inflate(R.layout.chat_list_cell, null);
			holder = new ChatListHolder();
			holder.chat_listitem_box = (LinearLayout) v.findViewById(R.id.chat_listitem_box);
			holder.msgFrame_left = (LinearLayout) v.findViewById(R.id.chat_msg_frame_left);
			holder.msgFrame_right = (LinearLayout) v.findViewById(R.id.chat_msg_frame_right);
			holder.textContainer_sender = (LinearLayout) v.findViewById(R.id.chat_text_container_sender);
			holder.textContainer_recever = (LinearLayout) v.findViewById(R.id.chat_text_container_recever);
			holder.text_sender = (TextView) v.findViewById(R.id.chat_text_sender);
			holder.text_recever = (TextView) v.findViewById(R.id.chat_text_recever);
			holder.sender = (ImageView) v.findViewById(R.id.chat_sender);
			holder.receiver = (ImageView) v.findViewById(R.id.chat_reciver);
			holder.leftStatus = (ImageView) v.findViewById(R.id.chat_msg_status_left);
			holder.rightStatus = (ImageView) v.findViewById(R.id.chat_msg_status_right);
			holder.chatTimeline = (LinearLayout) v.findViewById(R.id.chatTimeline);
			holder.timeShow = (TextView) v.findViewById(R.id.chat_time_show);
			holder.chatVoiceReceverButtonBox = (RelativeLayout) v.findViewById(R.id.chatVoiceReceverButtonBox);
			holder.chatVoiceReceverBox = (RelativeLayout) v.findViewById(R.id.chatVoiceReceverBox);
			holder.chatVoiceReceverLength = (TextView) v.findViewById(R.id.chatVoiceReceverLength);
			holder.chatImageReceverBox = (LinearLayout) v.findViewById(R.id.chatImageReceverBox);
			holder.chatImageReceverContentShow = (ImageView) v.findViewById(R.id.chatImageReceverContentShow);
			holder.chatMsgReceverIsack = (ImageView) v.findViewById(R.id.chatMsgReceverIsack);
			holder.chatVoiceReceverIsack = (ImageView) v.findViewById(R.id.chatVoiceReceverIsack);
			holder.chatVoiceSenderButtonBox = (RelativeLayout) v.findViewById(R.id.chatVoiceSenderButtonBox);
			holder.chatVoiceSenderBox = (RelativeLayout) v.findViewById(R.id.chatVoiceSenderBox);
			holder.chatVoiceSenderIsRead = (ImageView) v.findViewById(R.id.chatVoiceSenderIsRead);
			holder.chatVoiceSenderLength = (TextView) v.findViewById(R.id.chatVoiceSenderLength);
			holder.chatImageSenderBox = (LinearLayout) v.findViewById(R.id.chatImageSenderBox);
			holder.chatImageSenderContentShow = (ImageView) v.findViewById(R.id.chatImageSenderContentShow);
			holder.chatDynamicSenderBottomBox = (LinearLayout) v.findViewById(R.id.chatDynamicSenderBottomBox);
			holder.chatDynamicSenderBox = (LinearLayout) v.findViewById(R.id.chatDynamicSenderBox);
			holder.chatDynamicSenderDesc = (TextView) v.findViewById(R.id.chatDynamicSenderDesc);
			holder.chatDynamicSenderImg = (ImageView) v.findViewById(R.id.chatDynamicSenderImg);
			holder.chatDynamicSenderTitle = (TextView) v.findViewById(R.id.chatDynamicSenderTitle);
			holder.chat_image_recever = (ImageView) v.findViewById(R.id.chat_image_recever);
			holder.chat_image_sender = (ImageView) v.findViewById(R.id.chat_image_sender);
			holder.chatVoiceSenderIcon = (ImageView) v.findViewById(R.id.chatVoiceSenderIcon);
			holder.chatVoiceReceverIcon = (ImageView) v.findViewById(R.id.chatVoiceReceverIcon);
			// The holder rides on the row as its tag, so a recycled view passed back in v yields
			// the same holder.
			v.setTag(holder);
		} else {
			holder = (ChatListHolder) v.getTag();
		}
		// A recycled row may still show the frame, time line or emoji image of the message it held
		// before; these are hidden first and bindView turns on only what the current item needs.
		holder.msgFrame_left.setVisibility(View.GONE);
		holder.msgFrame_right.setVisibility(View.GONE);
		holder.chatTimeline.setVisibility(View.GONE);
		holder.chat_image_recever.setVisibility(View.GONE);
		holder.chat_image_sender.setVisibility(View.GONE);
		bindView(v, pos, holder);
		return v;
	}

	/**
	 * Listeners are set again on each bind and capture this item and position, so a recycled row
	 * acts on the message it now shows.
	 */
	public void bindView(View view, final int position, ChatListHolder holder) {
		// currPosition and sendPostion are final copies for the listeners; sendPostion is the
		// string form that the handler maps carry.
		final ChatItem ci = items.get(position);
		final int currPosition = position;
		final String sendPostion = String.valueOf(position);
		// Menu entries for deleteMsgItem: text bubbles get delete and copy, while emoji, voice,
		// image and feed views get delete only. The dialog reports the chosen entry to
		// backHandler.
		final String[] allItems = { "删除消息", "复制消息" };
		String[] myallItems = { "删除消息", "复制消息" };
		String[] singleItems = { "删除消息" };
		// Index of the message the time gap is measured from: position-1, floored at 0. For
		// position 0 it equals the position itself, which is how the first row gets its time line
		// below; for position 1 it is 0.
		int prevPosition = position - 1 > 0 ? (position - 1) : 0;
		// Local flag, fresh for every row, that decides whether this row's time line is shown.
		boolean isShowTime = false;
		// Incoming messages; the own-message branch below mirrors this one with the left and right
		// views swapped.
		if (ci.getBoxType() == ChatListAdapter.INBOX) {
			// 对方发来信息的样式
			holder.sender.setVisibility(view.VISIBLE);
			holder.receiver.setVisibility(view.GONE);
			holder.text_recever.setVisibility(view.GONE);
			holder.text_sender.setVisibility(view.GONE);
			holder.chat_image_sender.setVisibility(view.GONE);
			holder.chat_image_recever.setVisibility(view.GONE);
			holder.chatVoiceReceverBox.setVisibility(view.GONE);
			holder.chatVoiceSenderBox.setVisibility(view.GONE);
			holder.chatImageReceverBox.setVisibility(view.GONE);
			holder.chatImageSenderBox.setVisibility(view.GONE);
			holder.rightStatus.setVisibility(view.GONE);
			holder.chatDynamicSenderBox.setVisibility(view.GONE);
			// Incoming bubble padding puts the 30dp-named dimension on the left and the 22dp-named
			// one on the right; own bubbles swap the two.
			int leftPadding = context.getResources().getDimensionPixelSize(R.dimen.global_px30dp);
			int topBottomPadding = context.getResources().getDimensionPixelSize(R.dimen.global_px7dp);
			int rightPadding = context.getResources().getDimensionPixelSize(R.dimen.global_px22dp);
			// The text is HTML-filtered and then turned into a span with emoji images. If it
			// resolves to an emoji of face type 3, the message is drawn as an animation instead of
			// a bubble.
			if (ci.getMimeType().equals("text/plain")) {
				String c = ci.getContent();
				c = CommonUtils.filterHtml(c);
				SpannableString spannableString = fcu.getExpressionStringAll(context, c, holder.text_sender, ci.getId());
				ChatEmoji ce = fcu.getChatEmoji(c);
				int faceType = 0;
				if (ce != null) {
					faceType = ce.getFaceType();
				}
				// Face type 3 plays the emoji as a frame animation: the anim resource is looked up
				// by the emoji's face name, set as the image view's background and started, and
				// the view is sized square from CommonUtils.getFaceSize. The cast needs that
				// resource to be an AnimationDrawable.
				if (faceType == 3) {
					int resId = context.getResources().getIdentifier(ce.getFaceName(), "anim", context.getPackageName());
					holder.chat_image_sender.setBackgroundResource(resId);
					AnimationDrawable rocketAnimation = (AnimationDrawable) holder.chat_image_sender.getBackground();
					rocketAnimation.start();
					holder.text_sender.setBackgroundColor(context.getResources().getColor(R.color.transparent));
					int faceWidth = CommonUtils.getFaceSize(context, 3);
					LayoutParams lp = new LayoutParams(faceWidth, faceWidth);
					holder.chat_image_sender.setLayoutParams(lp);
					holder.chat_image_sender.setVisibility(view.VISIBLE);
				} else {
					holder.text_sender.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.chat_sender_bg));
					holder.text_sender.setPadding(leftPadding, topBottomPadding, rightPadding, topBottomPadding);
					holder.text_sender.setText(spannableString);
					holder.text_sender.setVisibility(view.VISIBLE);
				}
			} else if (ci.getMimeType().equals("audio/amr")) {
				holder.chatVoiceSenderBox.setVisibility(View.VISIBLE);
				holder.chatVoiceSenderLength.setText(String.valueOf(ci.getVoiceLength()) + "″");
				if (ci.getAck() == 0) { // 未监听
					holder.chatVoiceSenderIsRead.setVisibility(View.VISIBLE);
				} else {
					holder.chatVoiceSenderIsRead.setVisibility(View.INVISIBLE);
				}
				// 从网络下载语音文件
				if (!CommonUtils.isEmpty(ci.getVoiceUrl()) && ci.getVoiceUrl().indexOf("http://") > -1) {
					httpFileLoader.downloadFile(ci.getVoiceUrl());
				}
				LayoutParams layoutparam = null;
				int width5 = this.context.getResources().getDimensionPixelSize(R.dimen.global_px150dp);
				int width10 = this.context.getResources().getDimensionPixelSize(R.dimen.global_px250dp);
				int widthMax = this.context.getResources().getDimensionPixelSize(R.dimen.global_px320dp);
				int heightMax = this.context.getResources().getDimensionPixelSize(R.dimen.global_px60dp);
				// Bubble width steps with clip length in seconds: under 5 uses the 150dp
				// dimension, 5 to 9 the 250dp one, 10 and up the 320dp one. A 7-second clip gets
				// the middle width, and height is the 60dp dimension in every case.
				if (ci.getVoiceLength() < 5) {
					layoutparam = new LayoutParams(width5, heightMax);
				} else if (ci.getVoiceLength() >= 5 && ci.getVoiceLength() < 10) {
					layoutparam = new LayoutParams(width10, heightMax);
				} else if (ci.getVoiceLength() >= 10) {
					layoutparam = new LayoutParams(widthMax, heightMax);
				}
				holder.chatVoiceSenderBox.setLayoutParams(layoutparam);
				// 播放按钮设置
				if (ci.getPlaying() == 1) {
					int resId = context.getResources().getIdentifier("video_play_left", "anim", context.getPackageName());
					holder.chatVoiceSenderIcon.setBackgroundResource(resId);
					AnimationDrawable rocketAnimation = (AnimationDrawable) holder.chatVoiceSenderIcon.getBackground();
					rocketAnimation.start();
				} else {
					holder.chatVoiceSenderIcon.setBackgroundResource(R.drawable.xiaoxi_liaotian_icn_yuyinweidu_fachu);

				}
				// Tapping the clip toggles playback for this position.
				holder.chatVoiceSenderButtonBox.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						readyForPlayingVoice(currPosition);
					}
				});
			} else if (ci.getMimeType().equals("image/jpeg")) {
				// Record handed to ShowPhotoActivity for the full-size view: caption carries the
				// original image address, uploadTime the thumbnail and imagePath the literal "1".
				final PhotoDataTitle bigPhotos = new PhotoDataTitle(); // 显示大图需要的
				final int thumbImgWidth = ci.getWidth();
				final int thumbImgHeight = ci.getHeight();
				// A stored size is applied to the container before loading, so the row has its
				// final size before the image arrives.
				if (thumbImgWidth > 0 && thumbImgHeight > 0) { // 设置过了图片的宽高后重新设置显示容器的尺寸
					LayoutParams imgLp = new LayoutParams(thumbImgWidth, thumbImgHeight);
					holder.chatImageSenderContentShow.setLayoutParams(imgLp);
				}
				if (ci.getThumbnail() != null) {
					imageLoader.displayImage(ci.getThumbnail(), holder.chatImageSenderContentShow, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
							// Only an image with no stored size records one: calculateScaledSize
							// against 150 is saved through ChatManager.updateImageSize under the
							// item id.
							if (thumbImgWidth <= 0 || thumbImgHeight <= 0) {
								ChatManager chatManager = ServiceLocator.getInstance(context).getChatManager();
								float[] newSize = ImageUtils.calculateScaledSize(loadedImage, 150);
								chatManager.updateImageSize(ci.getId(), newSize);
							}
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// A failed download puts the error image in place of the thumbnail.
							holder.chatImageSenderContentShow.setImageResource(R.drawable.error_no_data);
						}
					});
					bigPhotos.caption = ci.getVoiceUrl();// 原图的网络连接地址
					bigPhotos.uploadTime = ci.getThumbnail();
					bigPhotos.imagePath = "1";
				} else { // 显示默认的错误图标
					holder.chatImageSenderContentShow.setImageResource(R.drawable.error_no_data);
				}
				holder.chatImageSenderBox.setVisibility(view.VISIBLE);
				ArrayList<PhotoDataTitle> tempDataImage = new ArrayList<>();
				// The full-size view opens only when an original address was set; without a
				// thumbnail the list stays empty and taps do nothing.
				if (!CommonUtils.isEmpty(bigPhotos.caption)) {
					tempDataImage.add(bigPhotos);
				}
				final ArrayList<PhotoDataTitle> finalDataImage = tempDataImage;
				holder.chatImageSenderBox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (finalDataImage.size() > 0) {
							// Launch extras: index 0 into a one-element list, with data_type 1
							// going with a list of PhotoDataTitle records; the own-image branch
							// sends 2 with file Uris instead.
							Intent bigPicIntent = new Intent(context, ShowPhotoActivity.class);
							bigPicIntent.putExtra("index", 0);
							bigPicIntent.putExtra("type", 1);
							bigPicIntent.putExtra("data_type", 1);
							bigPicIntent.putExtra("data", finalDataImage);
							context.startActivity(bigPicIntent);
							context.setActivityInAnimation();
						}
					}
				});
			} else if (ci.getMimeType().equals("dynamic")) {
				// A feed post keeps a JSON object in its content with a title and an optional
				// desc; its thumbnail and full image addresses come from the item's thumbnail and
				// voice URL fields.
				String content = ci.getContent();
				PhotoDataTitle bigPhotos = new PhotoDataTitle();
				final int thumbImgWidth = ci.getWidth();
				final int thumbImgHeight = ci.getHeight();
				if (thumbImgWidth > 0 && thumbImgHeight > 0) { // 设置过了图片的宽高后重新设置显示容器的尺寸
					LayoutParams imgLp = new LayoutParams(thumbImgWidth, thumbImgHeight);
					holder.chatDynamicSenderImg.setLayoutParams(imgLp);
				}
				// Any parse or binding error is printed and skipped, and the box is still shown
				// below with whatever was set before the failure.
				try {
					JSONObject result = new JSONObject(content);
					String title = result.optString("title");
					String desc = null;
					if (result.has("desc")) {
						desc = CommonUtils.filterHtml(result.optString("desc"));
					}

					String feedThumb = ci.getThumbnail();
					String feedImg = ci.getVoiceUrl();
					holder.chatDynamicSenderTitle.setText(title);
					// The description goes through the emoji converter and then Html.fromHtml on
					// the span's plain string, and the bottom area is shown only when a
					// description exists.
					if (!CommonUtils.isEmpty(desc)) {
						SpannableString spannableString = fcu.getExpressionStringAll(context, desc, holder.chatDynamicSenderDesc, 0);
						holder.chatDynamicSenderDesc.setText(Html.fromHtml(spannableString.toString()));
						holder.chatDynamicSenderDesc.setVisibility(view.VISIBLE);
						holder.chatDynamicSenderBottomBox.setVisibility(view.VISIBLE);
					} else {
						holder.chatDynamicSenderDesc.setVisibility(view.GONE);
					}

					// The picture is shown only when both the thumbnail and the full-image address
					// are present.
					if (!CommonUtils.isEmpty(feedThumb) && !CommonUtils.isEmpty(feedImg)) {
						imageLoader.displayImage(feedThumb, holder.chatDynamicSenderImg, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String arg0, View arg1, Bitmap loadedImage) {
								if (thumbImgWidth <= 0 || thumbImgHeight <= 0) {
									ChatManager chatManager = ServiceLocator.getInstance(context).getChatManager();
									float[] newSize = ImageUtils.calculateScaledSize(loadedImage, 150);
									chatManager.updateImageSize(ci.getId(), newSize);
								}
							}
						});
						bigPhotos.caption = ci.getVoiceUrl();// 原图的网络连接地址
						bigPhotos.uploadTime = ci.getThumbnail();
						bigPhotos.imagePath = "1";
						holder.chatDynamicSenderImg.setVisibility(view.VISIBLE);
					} else {
						holder.chatDynamicSenderImg.setVisibility(view.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				holder.chatDynamicSenderBox.setVisibility(view.VISIBLE);
				ArrayList<PhotoDataTitle> tempDataImage = new ArrayList<>();
				if (!CommonUtils.isEmpty(bigPhotos.caption)) {
					tempDataImage.add(bigPhotos);
				}
				final ArrayList<PhotoDataTitle> finalDataImage = tempDataImage;
				holder.chatDynamicSenderImg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (finalDataImage.size() > 0) {
							Intent bigPicIntent = new Intent(context, ShowPhotoActivity.class);
							bigPicIntent.putExtra("index", 0);
							bigPicIntent.putExtra("type", 1);
							bigPicIntent.putExtra("data_type", 1);
							bigPicIntent.putExtra("data", finalDataImage);
							context.startActivity(bigPicIntent);
							context.setActivityInAnimation();
						}
					}
				});
			}
			holder.msgFrame_left.setVisibility(view.VISIBLE);
			// A row shows its time when the list holds a single message, when it is more than
			// TimeLimitNum newer than the message at prevPosition, or when it is the first row.
			// Example: timestamps 1000000 and 1400000 differ by 400000, which is over 300000, so
			// the second row shows its time.
			if (ci.getTimeStamp() != null) {
				if (getCount() == 1) {
					isShowTime = true;
				}
				// With more than one message the range test holds for every valid position, since
				// prevPosition is at most count-2 here; at position 0 the row is compared with
				// itself and the difference is 0.
				if (getCount() > 1 && (prevPosition >= 0 && prevPosition < getCount() - 1)) {
					// Timestamps are strings parsed as longs; a non-numeric value throws
					// NumberFormatException here.
					Long pTime = Long.parseLong(items.get(prevPosition).getTimeStamp());
					if ((Long.valueOf(Long.parseLong(ci.getTimeStamp())) - pTime) > TimeLimitNum) {
						isShowTime = true;
					}
				}
				if (position == prevPosition) {
					isShowTime = true;
				}
				if (isShowTime) {
					String showTm = (CommonUtils.formatTime(context, ci.getTimeStamp()));
					if (distance > 0) {
						showTm = showTm + "   " + CommonUtils.formatDistance(distance, 1) + context.getString(R.string.str_km);
					}
					holder.timeShow.setText(showTm);
					holder.chatTimeline.setVisibility(view.VISIBLE);
				}
			}
			// Tapping the other party's avatar finishes this screen when the chat was opened with
			// source "profile"; otherwise it opens HomeMain for the contact id with the stored
			// nickname and chat flags.
			holder.sender.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if ("profile".equals(context.getIntent().getStringExtra("source"))) {
						context.finish(true);
					} else {
						Intent profileInten = new Intent(context, HomeMain.class);
						profileInten.putExtra("uid", ci.getContactId());
						profileInten.putExtra("nickname", oppsiteNick);
						profileInten.putExtra("from", "1");
						profileInten.putExtra("fromChat", "1");
						context.startActivity(profileInten);
						context.setActivityInAnimation();
					}
				}
			});
			// 更新头像
			CommonUtils.loadAvatar(volleyImageLoader, headUrl, holder.sender, String.valueOf(oppsiteSex));
			// Long presses open the operation menu; returning false leaves the press unconsumed,
			// so a click listener on the same view may still fire on release.
			holder.text_sender.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					deleteMsgItem(sendPostion, ci.getMimeType(), String.valueOf(ci.getBoxType()), allItems);
					return false;
				}
			});
			holder.chat_image_sender.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					deleteMsgItem(sendPostion, ci.getMimeType(), String.valueOf(ci.getBoxType()), singleItems);
					return false;
				}
			});
			holder.chatVoiceSenderButtonBox.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					deleteMsgItem(sendPostion, ci.getMimeType(), String.valueOf(ci.getBoxType()), singleItems);
					return false;
				}
			});
			holder.chatImageSenderBox.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					deleteMsgItem(sendPostion, ci.getMimeType(), String.valueOf(ci.getBoxType()), singleItems);
					return false;
				}
			});
			holder.chatDynamicSenderBox.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					deleteMsgItem(sendPostion, ci.getMimeType(), String.valueOf(ci.getBoxType()), singleItems);
					return false;
				}
			});
		} else {
			// 自己发出信息的样式
			holder.sender.setVisibility(view.GONE);
			holder.receiver.setVisibility(view.VISIBLE);
			holder.text_recever.setVisibility(view.GONE);
			holder.text_sender.setVisibility(view.GONE);
			holder.chat_image_recever.setVisibility(view.GONE);
			holder.chat_image_sender.setVisibility(view.GONE);
			holder.chatVoiceReceverBox.setVisibility(view.GONE);
			holder.chatVoiceSenderBox.setVisibility(view.GONE);
			holder.chatImageReceverBox.setVisibility(view.GONE);
			holder.chatImageSenderBox.setVisibility(view.GONE);
			holder.chatDynamicSenderBox.setVisibility(view.GONE);
			holder.leftStatus.setVisibility(view.GONE);
			holder.chatMsgReceverIsack.setVisibility(view.GONE);
			// A recycled row may still be spinning the sending indicator, so its animation is
			// cleared before the status is decided below.
			holder.leftStatus.clearAnimation();
			if (ci.getMimeType().equals("text/plain")) {
				String c = CommonUtils.filterHtml(ci.getContent());
				SpannableString spannableString = fcu.getExpressionStringAll(context, c, holder.text_recever, ci.getId());
				ChatEmoji ce = fcu.getChatEmoji(c);
				int faceType = 0;
				if (ce != null) {
					faceType = ce.getFaceType();
				}
				if (faceType == 3) {
					int resId = context.getResources().getIdentifier(ce.getFaceName(), "anim", context.getPackageName());
					holder.chat_image_recever.setBackgroundResource(resId);
					AnimationDrawable rocketAnimation = (AnimationDrawable) holder.chat_image_recever.getBackground();
					rocketAnimation.start();
					holder.text_recever.setBackgroundColor(context.getResources().getColor(R.color.transparent));
					int faceWidth = CommonUtils.getFaceSize(context, 3);
					LayoutParams lp = new LayoutParams(faceWidth, faceWidth);
					holder.chat_image_recever.setLayoutParams(lp);
					holder.chat_image_recever.setVisibility(view.VISIBLE);
				} else {
					holder.text_recever.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.chat_receiver_bg));
					int leftPadding = this.context.getResources().getDimensionPixelSize(R.dimen.global_px22dp);
					int topBottomPadding = this.context.getResources().getDimensionPixelSize(R.dimen.global_px7dp);
					int rightPadding = this.context.getResources().getDimensionPixelSize(R.dimen.global_px30dp);
					holder.text_recever.setPadding(leftPadding, topBottomPadding, rightPadding, topBottomPadding);
					holder.text_recever.setText(spannableString);
					holder.text_recever.setVisibility(view.VISIBLE);
				}
			} else if (ci.getMimeType().equals("audio/amr")) {
				holder.chatVoiceReceverBox.setVisibility(View.VISIBLE);
				holder.chatVoiceReceverLength.setText(String.valueOf(ci.getVoiceLength()) + "″");
				// On own clips the marker shows when ack is 1, the reverse of incoming clips,
				// where ack 0 marks an unplayed clip.
				if (ci.getAck() == 1) {
					holder.chatVoiceReceverIsack.setVisibility(View.VISIBLE);
				} else {
					holder.chatVoiceReceverIsack.setVisibility(View.INVISIBLE);
				}
				// 从网络下载语音文件
				if (!CommonUtils.isEmpty(ci.getVoiceUrl()) && ci.getVoiceUrl().indexOf("http://") > -1) {
					httpFileLoader.downloadFile(ci.getVoiceUrl());
				}
				LayoutParams layoutparam = null;
				int width5 = this.context.getResources().getDimensionPixelSize(R.dimen.global_px150dp);
				int width10 = this.context.getResources().getDimensionPixelSize(R.dimen.global_px250dp);
				int widthMax = this.context.getResources().getDimensionPixelSize(R.dimen.global_px320dp);
				int heightMax = this.context.getResources().getDimensionPixelSize(R.dimen.global_px60dp);
				if (ci.getVoiceLength() < 5) {
					layoutparam = new LayoutParams(width5, heightMax);
				} else if (ci.getVoiceLength() >= 5 && ci.getVoiceLength() < 10) {
					layoutparam = new LayoutParams(width10, heightMax);
				} else if (ci.getVoiceLength() >= 10) {
					layoutparam = new LayoutParams(widthMax, heightMax);
				}
				holder.chatVoiceReceverBox.setLayoutParams(layoutparam);
				// 播放按钮设置
				if (ci.getPlaying() == 1) {
					// Own clips use the right-facing animation resource.
					int resId = context.getResources().getIdentifier("video_play_right", "anim", context.getPackageName());
					holder.chatVoiceReceverIcon.setBackgroundResource(resId);
					AnimationDrawable rocketAnimation = (AnimationDrawable) holder.chatVoiceReceverIcon.getBackground();
					rocketAnimation.start();
				} else {
					holder.chatVoiceReceverIcon.setBackgroundResource(R.drawable.xiaoxi_liaotian_icn_yuyinweidu_jieshou);
				}
				holder.chatVoiceReceverButtonBox.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						readyForPlayingVoice(currPosition);
					}
				});
			} else if (ci.getMimeType().equals("image/jpeg")) {
				final PhotoDataTitle bigPhotos = new PhotoDataTitle(); // 显示大图需要的
				bigPhotos.imagePath = "1";
				final int thumbImgWidth = ci.getWidth();
				final int thumbImgHeight = ci.getHeight();
				if (thumbImgWidth > 0 && thumbImgHeight > 0) { // 设置过了图片的宽高后重新设置显示容器的尺寸
					LayoutParams imgLp = new LayoutParams(thumbImgWidth, thumbImgHeight);
					holder.chatImageReceverContentShow.setLayoutParams(imgLp);
				}
				// 1 when the thumbnail is a network address and the viewer gets a PhotoDataTitle
				// list; 2 when it is a local path and the viewer gets a list of file Uris.
				int imgDataType = 1;
				if (ci.getThumbnail() != null) {
					if (ci.getThumbnail().indexOf("http://") > -1) { // 网络图片
						// 缩略图连接
						imageLoader.displayImage(ci.getThumbnail(), holder.chatImageReceverContentShow, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
								if (thumbImgWidth <= 0 || thumbImgHeight <= 0) {
									ChatManager chatManager = ServiceLocator.getInstance(context).getChatManager();
									float[] newSize = ImageUtils.calculateScaledSize(loadedImage, 150);
									chatManager.updateImageSize(ci.getId(), newSize);
								}
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								holder.chatImageReceverContentShow.setImageResource(R.drawable.error_no_data);
							}
						});
						bigPhotos.caption = ci.getVoiceUrl();// 原图的网络连接地址
						bigPhotos.uploadTime = ci.getThumbnail();
						imgDataType = 1;
					} else {
						// A local thumbnail is decoded during bind, on the thread running getView.
						// The inSampleSize worked out from the screen size shrinks the decode, and
						// the bitmap is then scaled against 150 for the row.
						File imgFile = new File(ci.getThumbnail());
						int GLOBAL_SCREEN_WIDTH = CommonUtils.getScreenWidth(context);
						int GLOBAL_SCREEN_HEIGHT = CommonUtils.getScreenHeight(context);
						int iss = ImageUtils.calculateInSampleSize(imgFile, GLOBAL_SCREEN_WIDTH, GLOBAL_SCREEN_HEIGHT);
						Options bitmapFactoryOptions = new Options();
						bitmapFactoryOptions.inSampleSize = iss;
						Bitmap bm = null;
						InputStream tempImgIs = fileService.openStream(ci.getThumbnail());
						bm = BitmapFactory.decodeStream(tempImgIs, null, bitmapFactoryOptions);
						CommonUtils.closeQuietly(tempImgIs);
						// A null decode result shows the error image.
						if (bm != null) {
							Bitmap bmShow = ImageUtils.scaleBitmap(bm, 150);
							holder.chatImageReceverContentShow.setImageBitmap(bmShow);
						} else {
							holder.chatImageReceverContentShow.setImageResource(R.drawable.error_no_data);
						}
						// For local images the viewer gets file paths that
						// FileCache.createFilePath builds from the voice URL and thumbnail fields.
						bigPhotos.caption = fileService.createFilePath(ci.getVoiceUrl(), null);
						bigPhotos.uploadTime = fileService.createFilePath(ci.getThumbnail(), null);
						imgDataType = 2;
					}
				} else {
					holder.chatImageReceverContentShow.setImageResource(R.drawable.small_pic_defalt);
				}
				holder.chatImageReceverBox.setVisibility(view.VISIBLE);
				ArrayList<PhotoDataTitle> tempDataImage = new ArrayList<>();
				ArrayList<Uri> tempDataUri = new ArrayList<>();
				if (!CommonUtils.isEmpty(bigPhotos.caption)) {
					if (imgDataType == 1) {
						tempDataImage.add(bigPhotos);
					} else {
						// A local original is offered only if that file exists; otherwise the Uri
						// list stays empty and taps do nothing.
						File photo = new File(bigPhotos.caption);
						if (photo.exists()) {
							tempDataUri.add(Uri.fromFile(photo));
						}
					}
				}
				final ArrayList<PhotoDataTitle> finalDataImage = tempDataImage;
				final ArrayList<Uri> finalDataUri = tempDataUri;
				final int finalImgDataType = imgDataType;
				holder.chatImageReceverBox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (finalDataImage.size() > 0 || finalDataUri.size() > 0) {
							Intent bigPicIntent = new Intent(context, ShowPhotoActivity.class);
							bigPicIntent.putExtra("index", 0);
							bigPicIntent.putExtra("type", 1);
							bigPicIntent.putExtra("data_type", finalImgDataType);
							if (finalImgDataType == 1) {
								bigPicIntent.putExtra("data", finalDataImage);
							} else {
								bigPicIntent.putExtra("data", finalDataUri);
							}
							context.startActivity(bigPicIntent);
							context.setActivityInAnimation();
						}
					}
				});
			}
			// Read marker for own text, image and feed messages, shown when ack is 1; voice clips
			// use their own marker above.
			if (ci.getMimeType().equals("image/jpeg") || ci.getMimeType().equals("dynamic") || ci.getMimeType().equals("text/plain")) {
				if (ci.getAck() == 1) {
					holder.chatMsgReceverIsack.setVisibility(View.VISIBLE);
				} else {
					holder.chatMsgReceverIsack.setVisibility(View.GONE);
				}
			}
			// Status 2 (sending) spins a progress image, 1 (sent) hides it, and any other value
			// counts as failed and sets msgStatus to 400 so the resend click is attached below.
			holder.msgStatus = 0;
			if (ci.getStatus() == 2) { // 消息发送中
				holder.leftStatus.setVisibility(view.VISIBLE);
				holder.leftStatus.setBackgroundResource(R.drawable.progress_medium_small_holo);
				Animation rotateAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_anim);
				holder.leftStatus.startAnimation(rotateAnim);
			} else if (ci.getStatus() == 1) { // 消息发送成功
				holder.leftStatus.setVisibility(view.GONE);
			} else { // 消息发送失败
				holder.leftStatus.setVisibility(view.VISIBLE);
				holder.leftStatus.setBackgroundResource(R.drawable.img6);
				holder.msgStatus = 400;
			}
			holder.msgFrame_right.setVisibility(view.VISIBLE);
			if (ci.getTimeStamp() != null) {
				if (getCount() == 1) {
					isShowTime = true;
				}
				if (getCount() > 1 && (prevPosition >= 0 && prevPosition < getCount() - 1)) {
					Long pTime = Long.parseLong(items.get(prevPosition).getTimeStamp());
					if ((Long.valueOf(Long.parseLong(ci.getTimeStamp())) - pTime) > TimeLimitNum) {
						isShowTime = true;
					}
				}
				if (position == prevPosition) {
					isShowTime = true;
				}
				if (isShowTime) {
					String showTm = (CommonUtils.formatTime(context, ci.getTimeStamp()));
					if (distance > 0) {
						showTm = showTm + "   " + CommonUtils.formatDistance(distance, 1) + context.getString(R.string.str_km);
					}
					holder.timeShow.setText(showTm);
					holder.chatTimeline.setVisibility(view.VISIBLE);
				}
			}
			// 更新头像
			CommonUtils.loadAvatar(volleyImageLoader, myHeaderUrl, holder.receiver, userManager.getProfile().sex);
			// Own text bubbles get the delete-and-copy menu from myallItems.
			holder.text_recever.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					deleteMsgItem(sendPostion, ci.getMimeType(), String.valueOf(ci.getBoxType()), myallItems);
					return false;
				}
			});
			holder.chat_image_recever.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					deleteMsgItem(sendPostion, ci.getMimeType(), String.valueOf(ci.getBoxType()), singleItems);
					return false;
				}
			});
			holder.chatVoiceReceverButtonBox.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					deleteMsgItem(sendPostion, ci.getMimeType(), String.valueOf(ci.getBoxType()), singleItems);
					return false;
				}
			});
			holder.chatImageReceverBox.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					deleteMsgItem(sendPostion, ci.getMimeType(), String.valueOf(ci.getBoxType()), singleItems);
					return false;
				}
			});
		}
		// Any touch on a row sends 302 to the screen's handler, the same code the resend dialog
		// uses for cancel; returning false lets the touch go on to click and long-press handling.
		holder.chat_listitem_box.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				backHandler.sendEmptyMessage(302);
				return false;
			}
		});
		// Tapping the failed-status icon asks for confirmation; the dialog posts 301 on confirm or
		// 302 on cancel to backHandler, with the row position in the map.
		if (holder.msgStatus == 400) {
			holder.leftStatus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					HashMap<String, String> sendMsg = new HashMap<>();
					sendMsg.put("position", sendPostion);
					sendMsg.put("okStatus", "301");
					sendMsg.put("cancelStatus", "302");
					CommonUtils.showConfirmDialog(context, context.getString(R.string.str_message_1), context.getString(R.string.str_sure_send_again),
							2, backHandler, sendMsg);
				}
			});
		}
		// A long press on the row itself does nothing and is not consumed.
		holder.chat_listitem_box.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
	}

	/**
	 * Opens the operation menu. The dialog reports to backHandler with what 300 and a map of
	 * position, MIME type and box type as strings, so the screen can find the row and act on it.
	 */
	private void deleteMsgItem(String sendPostion, String mime, String type, String[] allItems) {
		HashMap<String, String> sendMsg = new HashMap<>();
		sendMsg.put("position", sendPostion);
		sendMsg.put("mime", mime);
		sendMsg.put("type", type);
		CommonUtils.showListDialog(context, context.getString(R.string.str_message_operation), allItems, backHandler, 300, sendMsg);
	}

	/**
	 * Must be called before rows are bound and touched; clear sets it back to null.
	 */
	public void setHandler(Handler myHandler) {
		backHandler = myHandler;
	}

	/**
	 * prepare is synchronous and loads the file on the calling thread before start. The completion
	 * listener clears the playing row, and any failure, such as an unreadable file, is printed and
	 * also clears it.
	 */
	private void playVoice(String filepath) {
		try {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			// reset puts the player back in its idle state so setDataSource is accepted after an
			// earlier clip or error.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(filepath);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					clearPlayingVoice();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			clearPlayingVoice();
		}
	}

	/**
	 * Toggle: tapping the clip that is playing stops it, and any other tap stops whatever is
	 * playing and starts this clip. A clip can start only from local storage, at the path
	 * FileCache maps its URL to.
	 */
	private void readyForPlayingVoice(final int position) {
		if (mMediaPlayer.isPlaying() && position == playPosition) {
			clearPlayingVoice();
		} else {
			clearPlayingVoice();
			if (items != null && items.size() > 0) {
				ChatItem ci = items.get(position);
				String voicePath = fileService.getFilePath(ci.getVoiceUrl());
				File voiceFile = null;
				if (!CommonUtils.isEmpty(voicePath)) {
					voiceFile = new File(voicePath);
				}
				// For an incoming clip, playing counts as listening: ack becomes 1, the message is
				// removed from ChatManager and marked read in the user store. The row is updated
				// and redrawn before playback starts, so the animated icon appears.
				if (voiceFile != null && voiceFile.exists()) {
					playPosition = position;
					ci.setPlaying(1);
					if (ci.getBoxType() == 1) {
						ci.setAck(1);
						ChatManager chatManager = ServiceLocator.getInstance(context).getChatManager();
						chatManager.removeMessage(ci.getMsgId());
						ServiceLocator.getInstance(context).getUserStore().setMessageRead(ci.getMsgId(), ci.getContactId());
					}
					items.set(position, ci);
					notifyDataSetChanged();
					playVoice(voicePath);
				} else {
					// With no local file and no external storage, only a toast is shown.
					// Otherwise, for an http URL, the download is requested again and this method
					// runs again after two seconds, repeating until the file exists.
					if (!StorageUtils.isExternalStorageAvailable()) {
						CommonUtils.showToast(context, context.getString(R.string.str_not_install_sd_card));
					} else {
						Logger.warn("chat-test", context.getString(R.string.str_no_file_can_not_play));
						if (!CommonUtils.isEmpty(ci.getVoiceUrl()) && ci.getVoiceUrl().indexOf("http://") > -1) {
							httpFileLoader.downloadFile(ci.getVoiceUrl());
							// The Handler is bound to the calling thread's looper, which is the UI
							// thread when this runs from a click.
							Handler handlerDown = new Handler();
							handlerDown.postDelayed(new Runnable() {
								@Override
								public void run() {
									readyForPlayingVoice(position);
								}
							}, 2 * 1000);
						}
					}
				}
			}
		}
	}

	/**
	 * Stops and resets the player only while it is playing, then clears the playing flag of the
	 * row at playPosition and redraws. Exceptions, such as an index past the end of a replaced
	 * shorter list, are printed and swallowed.
	 */
	public void clearPlayingVoice() {
		try {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				mMediaPlayer.reset();
			}
			if (playPosition >= 0) {
				items.get(playPosition).setPlaying(0);
				notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * clearPlayingVoice runs before items is emptied and the player released, because it reads
	 * items at playPosition and queries the player. After clear, context, the player and
	 * imageLoader are null, so the adapter must not be bound or used again.
	 */
	public void clear() {
		backHandler = null;
		context = null;
		handlerHead = null;
		clearPlayingVoice();
		if (imageLoader != null) {
			imageLoader.stop();
			imageLoader.clearMemoryCache();
			imageLoader = null;
		}
		if (items != null) {
			items.clear();
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (idManager != null) {
			idManager = null;
		}
		if (volleyImageLoader != null) {
			volleyImageLoader = null;
		}
		if (fcu != null) {
			fcu.clearAll();
			fcu = null;
		}
	}

	/**
	 * Redraws the list on a message with what 1; other values are ignored.
	 */
	protected Handler handlerHead = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				ChatListAdapter.this.notifyDataSetChanged();
			}
		}
	};
}
