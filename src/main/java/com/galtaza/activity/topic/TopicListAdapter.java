/*
 * Binds a list of TopicItem objects to list rows, reusing row views through a ViewHolder kept in
 * each view's tag. On each bind it reads a per-user boolean from UserConfig to style the title as
 * read or unread. It then shows either a fixed system author or the poster's avatar and nick.
 * Tapping a row raises the item's in-memory view count, stores the read flag, starts
 * TopicDetailsActivity for a result and redraws the list. The adapter keeps the caller's list
 * reference, and its context must be a TopicActivity for the click path to work.
 */
package com.galtaza.activity.topic;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.service.file.VolleyImageLoader;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.UserConfig;
import com.galtaza.widget.FaceConversionUtil;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * 话题列表适配器
 * @类名 TopicListAdapter.java
 *
 */
public class TopicListAdapter extends BaseAdapter {

	/**
	 * Replaced by the constructor argument, so the adapter reads the same list the caller holds;
	 * changes to that list show after notifyDataSetChanged.
	 */
	private ArrayList<TopicItem> topics = new ArrayList<TopicItem>();
	private final Context context;
	private final VolleyImageLoader imageLoader;
	
	/**
	 * 都从构造方法里面传进去了 方便
	 * @param topics 话题集合
	 * @param context context
	 * @param imageLoader 图片加载器
	 */
	public TopicListAdapter(ArrayList<TopicItem> topics, Context context, VolleyImageLoader imageLoader) {
		this.topics = topics;
		this.context = context;
		this.imageLoader = imageLoader;
	}
 
	public int getCount() {
		return topics.size();
	}

	public Object getItem(int position) {
		return topics.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled convertView comes back with the previous row's color, bold state, max width and
	 * icon visibility, so each branch below sets all of them again instead of relying on defaults.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder tempHolder;
		if (convertView == null) {
			tempHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.topic_list_item, null);
			tempHolder.subject = (TextView) convertView.findViewById(R.id.topic_list_item_subject);//话题标题
			tempHolder.content = (TextView) convertView.findViewById(R.id.topic_list_item_content);
			tempHolder.hotIcon = (ImageView) convertView.findViewById(R.id.topic_list_item_hot);
			tempHolder.author = (TextView) convertView.findViewById(R.id.topic_list_item_author);// 用户名
			tempHolder.viewCount = (TextView) convertView.findViewById(R.id.topic_list_item_viewed);
			tempHolder.box = (LinearLayout) convertView.findViewById(R.id.topic_list_item_box);
			tempHolder.avatar = (ImageView) convertView.findViewById(R.id.topic_list_item_avatar);
			convertView.setTag(tempHolder);
		} else {
			tempHolder = (ViewHolder) convertView.getTag();
		}

		// The paint belongs to the subject TextView, so toggling fake bold on it restyles this
		// row's title directly; it is final so the click handler can use it.
		final TextPaint tp = tempHolder.subject.getPaint(); // 判断话题是否走过
		// The read flag is keyed as "topic_id_" plus subjectId; the click handler writes the same
		// key, so both must change together.
		if (UserConfig.getUserBoolean(context, "topic_id_" + topics.get(position).subjectId)) {
			tempHolder.subject.setTextColor(context.getResources().getColor(R.color.global_font_color5));//字体的颜色
			tp.setFakeBoldText(false); // 取消假粗体
		} else {
			tp.setFakeBoldText(true);
			tempHolder.subject.setTextColor(context.getResources().getColor(R.color.global_font_color18));//字体的颜色
		}
		tempHolder.subject.setText(topics.get(position).subject); // 话题标题

		SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionStringAll( context, topics.get(position).description, tempHolder.content, 0); // 显示表情
		tempHolder.content.setText(spannableString);

		if (topics.get(position).isSys == 1) {//判断是否系统
			tempHolder.avatar.setImageResource(R.drawable.icn_topic_header);
			tempHolder.author.setText(R.string.str_topic_sys_auther);
		} else {
			CommonUtils.loadAvatar(imageLoader, topics.get(position).avatar, tempHolder.avatar, 
					topics.get(position).sex);
			tempHolder.author.setText(topics.get(position).nick);
		}

		// 格式化点击量格式显示
		NumberFormat format = NumberFormat.getNumberInstance();
		// Uses the default locale's grouping, e.g. a pv of 12345 shows as 12,345 in an English
		// locale.
		String pv_format = format.format(topics.get(position).pv);
		tempHolder.viewCount.setText(pv_format);
		//判断该话题是否推荐
		if (topics.get(position).isHot == 1) { // 0 表示不是推荐 1表示推荐
			
			int screen_width = CommonUtils.getScreenWidth(context);//获取屏幕的宽
			int substract = context.getResources().getDimensionPixelOffset(R.dimen.global_px100dp);
			// Caps the title so it leaves room for the hot icon, e.g. a 1080 px screen minus a 300
			// px offset gives 780 px.
			int max_width = screen_width - substract;
			
			tempHolder.subject.setMaxWidth(max_width); // 动态改变控件宽度必须是像素为单位的
			tempHolder.hotIcon.setVisibility(View.VISIBLE);//设置显示
		} else {
			// Undoes any cap that a recycled hot row left behind.
			tempHolder.subject.setMaxWidth(Integer.MAX_VALUE);
			tempHolder.hotIcon.setVisibility(View.GONE);//设置隐藏
		}
		
		// A new listener is set on each bind so it captures this call's position and holder, not
		// the row the recycled view showed before.
		tempHolder.box.setOnClickListener(new View.OnClickListener() {//进入详情activity 点击事件
			@Override
			public void onClick(View v) {
				// The count changes only in memory; the notifyDataSetChanged at the end redraws
				// the formatted value.
				topics.get(position).pv++; // 刷新后浏览量加1
				Intent intent = new Intent(context, TopicDetailsActivity.class);
				//添加点击过的标记
				UserConfig.putUserBoolean(context, "topic_id_" + topics.get(position).subjectId, true);
				tempHolder.subject.setTextColor(context.getResources().getColor(R.color.global_font_color5));
				tp.setFakeBoldText(false); 
				intent.putExtra("topic_id", topics.get(position).subjectId);
				((TopicActivity) context).startActivityForResult(intent, 0);
				((TopicActivity) context).setActivityInAnimation();
				notifyDataSetChanged(); // 重新显示
			}
		});
		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs once per inflated row, not on every bind.
	 */
	private class ViewHolder {
		public TextView subject; // 话题标题
		public TextView content; // 描述
		public ImageView hotIcon; // 推荐标识
		public TextView author; // 话题作者
		public TextView viewCount; // 话题浏览量
		public LinearLayout box; // 整体布局
		public ImageView avatar; // 头像
	}

}
