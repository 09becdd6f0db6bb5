/*
 * Binds a list of CommentItem objects to rows built from topic_details_list_item, caching each
 * row's child views in a ViewHolder stored as the row's tag so recycled rows skip the lookups. The
 * first hotCommentCount items form a hot section: row 0 carries that section's header, and row
 * hotCommentCount carries the header for the newer comments that follow. The message and like
 * buttons hand work back to the caller by posting Messages (what 100 and 105, obj the row
 * position) to the supplied Handler. Taps on the avatar, nick, age, area or reply nick open
 * HomeMain for that user.
 */
package com.galtaza.activity.topic;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.homepage.HomeMain;
import com.galtaza.util.CommonUtils;
import com.galtaza.service.file.VolleyImageLoader;
import com.galtaza.widget.FaceConversionUtil;

import java.text.NumberFormat;
import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Holds the caller's list itself, so later changes to it show up in the rows; header binding
	 * also writes a raised commentCount back into these items.
	 */
	private ArrayList<CommentItem> comments = new ArrayList<CommentItem>();
	private final Handler handler;
	private final VolleyImageLoader imageLoader;
	/**
	 * Number of leading items in the hot section; 0 means there is none and row 0 carries the
	 * newer-comments header.
	 */
	private int hotCommentCount = 0;
	
	public CommentAdapter(Context mContext, Handler mHandler, VolleyImageLoader volleyImageLoader, ArrayList<CommentItem> commentListData) {
		context = mContext;
		handler = mHandler;
		imageLoader = volleyImageLoader;
		comments = commentListData;
	}
	
	/**
	 * Takes effect only the next time rows are bound, since getView reads the field on every bind.
	 */
	public void setHotCommentCount(int hotCommentSize) {
		hotCommentCount = hotCommentSize;
	}
	
	/**
	 * Cached child views of one row, created once per inflated row and reused whenever Android
	 * hands back that row as convertView.
	 */
	private class ViewHolder{
		public TextView nickText;
		public TextView timeText;
		public TextView contentText;
		public ImageView avatarImage;
		public ImageView vsIcon;
		public TextView ageText;
		public TextView areaText;
		public TextView oldCommentText;
		public ImageView onlineIcon;
		public ImageButton msgButton;
		public ImageButton zanButton;
		public TextView zanCountText;
		public LinearLayout oldCommentBox;
		public TextView oldNickText;
		public TextView sexText;
		
		public LinearLayout titleBox;
		public TextView titleText;
		public TextView countText;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids move when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.topic_details_list_item, null);
			holder.ageText = (TextView)convertView.findViewById(R.id.topic_details_item_user_age);
			holder.areaText = (TextView)convertView.findViewById(R.id.topic_details_item_user_area);
			holder.avatarImage = (ImageView)convertView.findViewById(R.id.topic_details_item_user_avatar);
			holder.msgButton = (ImageButton)convertView.findViewById(R.id.topic_details_item_button_msg);
			holder.zanButton = (ImageButton)convertView.findViewById(R.id.topic_details_item_button_zan);
			holder.contentText = (TextView)convertView.findViewById(R.id.topic_details_item_comments);
			holder.oldCommentText = (TextView)convertView.findViewById(R.id.topic_details_item_old_comment);
			holder.vsIcon = (ImageView)convertView.findViewById(R.id.topic_details_icn_vs);
			holder.nickText = (TextView)convertView.findViewById(R.id.topic_details_item_user_nick);
			holder.onlineIcon = (ImageView)convertView.findViewById(R.id.topic_details_item_user_online);
			holder.timeText = (TextView)convertView.findViewById(R.id.topic_details_item_time);
			holder.zanCountText = (TextView)convertView.findViewById(R.id.topic_details_item_tv_zan_number);
			holder.oldCommentBox = (LinearLayout)convertView.findViewById(R.id.topic_details_item_old_box);
			holder.oldNickText = (TextView)convertView.findViewById(R.id.topic_details_item_old_nick);
			holder.sexText = (TextView)convertView.findViewById(R.id.topic_details_item_user_sex);
			holder.titleBox = (LinearLayout)convertView.findViewById(R.id.topic_details_item_title_box);
			holder.titleText = (TextView)convertView.findViewById(R.id.topic_details_item_comment_title);
			holder.countText = (TextView)convertView.findViewById(R.id.topic_details_item_comments_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A final copy is needed so the click listeners created below can reach the row's views.
		final ViewHolder tempHolder = holder;
		tempHolder.nickText.setText(comments.get(position).nick);
		tempHolder.timeText.setText(comments.get(position).time);
		
		SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionStringAll(
				context, comments.get(position).content, tempHolder.contentText, 0);
		tempHolder.contentText.setText(spannableString);
		
		SpannableString spannableString2 = FaceConversionUtil.getInstace().getExpressionStringAll(
				context, comments.get(position).replyContent, tempHolder.oldCommentText, 0);
		tempHolder.oldCommentText.setText(spannableString2);
		
		tempHolder.oldNickText.getPaint().setFakeBoldText(true);
		tempHolder.oldNickText.setText(comments.get(position).replyNick + ":");
		tempHolder.ageText.setText(comments.get(position).age);
		tempHolder.areaText.setText(comments.get(position).location);
		
		// standFor 1 and 2 each show an icon; any other value hides it.
		if (comments.get(position).standFor == 1) {
			tempHolder.vsIcon.setVisibility(View.VISIBLE);
			tempHolder.vsIcon.setImageResource(R.drawable.icn_topic_zheng);
		} else if (comments.get(position).standFor == 2) {
			tempHolder.vsIcon.setVisibility(View.VISIBLE);
			tempHolder.vsIcon.setImageResource(R.drawable.icn_topic_fan);
		} else {
			tempHolder.vsIcon.setVisibility(View.GONE);
		}
		
		// The count shown in a header is raised to at least the number of non-hot items. Example:
		// 25 items, 5 hot, commentCount 12 gives 25 - 5 = 20 > 12, so 20 is stored into the item.
		if (position == 0) {
			if ((comments.size() - hotCommentCount) > comments.get(position).commentCount) {
				comments.get(0).commentCount = (comments.size() - hotCommentCount);
			}
			
			tempHolder.titleText.getPaint().setFakeBoldText(true);
			tempHolder.titleBox.setVisibility(View.VISIBLE);
			// With a hot section, row 0 shows the hardcoded title and the hot count, for example
			// "( 5条 )"; otherwise it shows the newer-comments title with the item's count,
			// formatted with the locale's grouping, such as 1,234.
			if (hotCommentCount > 0) {
				tempHolder.titleText.setText("热门评论");
				tempHolder.countText.setText("( " + hotCommentCount + "条 )");
			} else {
				tempHolder.titleText.setText(R.string.str_new_comments);
				NumberFormat format = NumberFormat.getNumberInstance();
				String pv_format = format.format(comments.get(position).commentCount);
				tempHolder.countText.setText("( " + pv_format + "条 )");
			}
		} else if (hotCommentCount > 0 && position == hotCommentCount) {
			if ((comments.size() - hotCommentCount) > comments.get(position).commentCount) {
				comments.get(position).commentCount = (comments.size() - hotCommentCount);
			}
			
			NumberFormat format = NumberFormat.getNumberInstance();
			String pv_format = format.format(comments.get(position).commentCount);
			tempHolder.countText.setText("( " + pv_format + "条 )");
			tempHolder.titleText.getPaint().setFakeBoldText(true);
			tempHolder.titleBox.setVisibility(View.VISIBLE);
			tempHolder.titleText.setText(R.string.str_new_comments);
		} else {
			// Every other row hides the header, so a recycled row that once held a header does not
			// keep it.
			tempHolder.titleBox.setVisibility(View.GONE);
		}
		
		// online 1, 2 and 3 each have an icon; any other value hides it.
		if (comments.get(position).online == 1) {
			tempHolder.onlineIcon.setVisibility(View.VISIBLE);
			tempHolder.onlineIcon.setImageResource(R.drawable.icn_zaixian);
		} else if (comments.get(position).online == 2) {
			tempHolder.onlineIcon.setVisibility(View.VISIBLE);
			tempHolder.onlineIcon.setImageResource(R.drawable.icn_zaixian_app);
		} else if (comments.get(position).online == 3) {
			tempHolder.onlineIcon.setVisibility(View.VISIBLE);
			tempHolder.onlineIcon.setImageResource(R.drawable.icn_zaixian_ios);
		} else {
			tempHolder.onlineIcon.setVisibility(View.GONE);
		}
		
		CommonUtils.loadAvatar(imageLoader, comments.get(position).avatar, tempHolder.avatarImage, comments.get(position).sex);
		// Counts above 99 are capped for display, for example 150 shows "99+".
		if (comments.get(position).likeCount <= 99) {
			tempHolder.zanCountText.setText("" + comments.get(position).likeCount);
		} else {
			tempHolder.zanCountText.setText("99+");
		}
		// The quoted reply box is shown only when isReply is 1; replyNick and replyContent are
		// bound above whatever its value.
		if (comments.get(position).isReply == 1) {
			tempHolder.oldCommentBox.setVisibility(View.VISIBLE);
		} else {
			tempHolder.oldCommentBox.setVisibility(View.GONE);
		}
		// A comment already liked gets the pressed icon and a disabled button, so it cannot be
		// liked again from this row.
		if (comments.get(position).isLiked == 1) {
			tempHolder.zanCountText.setTextColor(context.getResources().getColor(R.color.global_font_zan_color));
			tempHolder.zanButton.setImageResource(R.drawable.icn_topic_zan_pressed);
			tempHolder.zanButton.setEnabled(false);
		} else {
			tempHolder.zanCountText.setTextColor(context.getResources().getColor(R.color.select_title));
			tempHolder.zanButton.setEnabled(true);
			tempHolder.zanButton.setImageResource(R.drawable.icn_topic_zan_normal);
		}
		// Only sex "1" shows 男; any other value, including null, shows 女.
		if ("1".equals(comments.get(position).sex)) {
			tempHolder.sexText.setText("男");
		} else {
			tempHolder.sexText.setText("女");
		}
		
		// 私信按钮
		tempHolder.msgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.preventRepeatClick(tempHolder.msgButton);
				Message msg = new Message();
				msg.what = 100;
				msg.obj = position;
				handler.sendMessage(msg);
			}
		});
		
		// 赞按钮
		tempHolder.zanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.preventRepeatClick(tempHolder.zanButton);
				Message msg = new Message();
				msg.what = 105;
				msg.obj = position;
				handler.sendMessage(msg);
			}
		});
		// The avatar, nick, age and area all open the profile of the comment's author through
		// openProfile.
		tempHolder.avatarImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openProfile(position);
			}
		});
		
		tempHolder.nickText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openProfile(position);
			}
		});
		tempHolder.ageText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openProfile(position);
			}
		});
		tempHolder.areaText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openProfile(position);
			}
		});
		// Opens the replied-to user's profile from replyUid and replyNick; unlike openProfile,
		// there is no empty-uid check here.
		tempHolder.oldNickText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String uid = comments.get(position).replyUid;
				String nickname = comments.get(position).replyNick;
				Intent profileIntent = new Intent(context, HomeMain.class);
				profileIntent.putExtra("uid", uid);
				profileIntent.putExtra("nickname", nickname);
				context.startActivity(profileIntent);
				((BaseActivity) context).setActivityInAnimation();
			}
		});
		
		return convertView;
	}
	
	/**
	 * Does nothing when the author uid is empty by CommonUtils.isEmpty. The context must be a
	 * BaseActivity, or the cast after startActivity fails.
	 */
	private void openProfile(int position) {
		String uid = comments.get(position).uid;
		String nickname = comments.get(position).nick;
		if (!CommonUtils.isEmpty(uid)) {
			Intent profileIntent = new Intent(context, HomeMain.class);
			profileIntent.putExtra("uid", uid);
			profileIntent.putExtra("nickname", nickname);
			context.startActivity(profileIntent);
			((BaseActivity) context).setActivityInAnimation();
		}
	}

}
