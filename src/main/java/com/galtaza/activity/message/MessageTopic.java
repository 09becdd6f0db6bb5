/*
 * Shows the message box's topic notifications as a pull-to-refresh list that the server fills one
 * page at a time. onCreate wires the views and sends the first request. requestTopicList sends a
 * paged request and keeps its token. onReponse parses the JSON reply for the latest token and
 * posts the result to messageHandler, which replaces or appends topicItems, advances pageIndex and
 * redraws the adapter. Network failures arrive through onEvent as handler message 400, and the
 * inner adapter renders each TopicMessageItem and routes taps to a profile or to topic details.
 */
package com.galtaza.activity.message;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.homepage.HomeMain;
import com.galtaza.activity.topic.TopicActivity;
import com.galtaza.activity.topic.TopicDetailsActivity;
import com.galtaza.util.CommonUtils;
import com.galtaza.widget.FaceConversionUtil;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase.Mode;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.galtaza.widget.pulltorefresh.PullToRefreshListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息盒子话题消息子项
 *
 */

public class MessageTopic extends BaseActivity implements OnClickListener {
	
	/**
	 * A reply counts as success only when it carries this retmean together with retcode 1.
	 */
	private static final String RET_CODE_SUCCESS = "CMI_AJAX_RET_CODE_SUCC";
	
	private PullToRefreshListView messageListView;
	private Button backButton;
	private MessageTopicAdapter adapter;
	private View emptyView;
	private LinearLayout networkErrorBox;
	private LinearLayout emptyDataJumpBox;
	private Button networkErrorRefreshButton;
	/**
	 * Next page to request, starting at 1; it is reset to 1 on pull-down and advanced only when
	 * the handler receives message 100.
	 */
	private int pageIndex=1;
	private final int pageSize=10;
	
	/**
	 * Token of the newest request; onReponse ignores replies whose token differs, so only the
	 * latest request can change the list.
	 */
	private Object requestToken;
	
	/**
	 * Backing list of the adapter; it is cleared and appended to only inside messageHandler.
	 */
	private final ArrayList<TopicMessageItem> topicItems=new ArrayList<TopicMessageItem>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_topic);
		mContext = this;
		
		backButton=(Button) this.findViewById(R.id.header_btn_left);
		messageListView=(PullToRefreshListView) this.findViewById(R.id.messageBoxTopicListView);
				
		backButton.setText("话题消息");
		Drawable backImg = this.getResources().getDrawable(R.drawable.icn_back);
		backButton.setCompoundDrawablesWithIntrinsicBounds(backImg, null, null, null);
		
		// One inflated view serves as both the empty state and the network-error state; the
		// handler shows one of its two boxes and hides the other.
		emptyView = LayoutInflater.from(mContext).inflate(R.layout.empty_data_tpl, null);
		TextView emptyDataTitle = (TextView) emptyView.findViewById(R.id.emptyDataJumpTitle);
		emptyDataJumpBox = (LinearLayout) emptyView.findViewById(R.id.emptyDataJumpBox);
		networkErrorBox = (LinearLayout) emptyView.findViewById(R.id.network_error_box);
		networkErrorRefreshButton = (Button)emptyView.findViewById(R.id.network_error_btn_refresh);
		Button emptyDataJumpButton = (Button)emptyView.findViewById(R.id.emptyDataJumpButton);
		
		emptyDataTitle.setText("暂时没有话题消息");
		emptyDataJumpButton.setText("进入话题参与讨论");
		
		emptyDataJumpBox.setVisibility(View.VISIBLE);
		emptyDataJumpButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {		
				// Opens the topic list with a fromMsg marker and closes this screen.
				Intent mainIntent = new Intent(mContext, TopicActivity.class);
				mainIntent.putExtra("fromMsg", "message");
				MessageTopic.this.startActivity(mainIntent);
				MessageTopic.this.finish();
				MessageTopic.this.setActivityInAnimation();
			}			
		});
		
		networkErrorRefreshButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		
		adapter=new MessageTopicAdapter();
		messageListView.setAdapter(adapter);
		
		
		messageListView.setOnRefreshListener(new OnRefreshListener2<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down restarts at page 1, so the reply is posted with arg1 set and the
				// handler replaces the old items instead of appending.
				pageIndex=1;
				requestTopicList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up requests pageIndex as it stands, which already points one past the last
				// page that arrived.
				requestTopicList();
			}
			
		});
		
		// Loading dialog 6 stays up until onReponse or message 400 calls dismissMyDialog.
		showDialog(6);
		requestTopicList();
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.header_btn_left:
			goBack();
			break;
		case R.id.network_error_btn_refresh:
			showDialog(6);
			requestTopicList();
			break;
		}
		
	}
	
	//请求话题消息盒子
	private synchronized void requestTopicList(){
		String func = "cmiajax/?";
		String pageParam = "page="+pageIndex;
		// With pageIndex 2 this gives mod=topicNew&func=topicmsg&page=2&pageSize=10.
		String params = "mod=topicNew&func=topicmsg&"+
						pageParam+"&pageSize="+pageSize;
		String[] request = new String[]{func,params};
		// The returned token is kept so onReponse can tell this reply apart from replies to older
		// requests.
		requestToken = httpService.sendRequestWithParams(this, request, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}
	
	@Override
	public synchronized void onReponse(Object Token,InputStream isData) throws IOException{
		// The body is read completely and decoded with the platform default charset before
		// cancelRequest is called for the token.
		String responseText = new String(CommonUtils.readBytes(isData));
	    httpService.cancelRequest(Token);
		// A reply to an older request is read and then dropped, leaving the dialog and the list
		// untouched.
		if(Token.equals(requestToken)){
		  	dismissMyDialog(-1);
		  	 JSONObject retData;
		  	 try {
				retData = new JSONObject(responseText);
				int retcode = retData.optInt("retcode");
				String retmean = retData.optString("retmean");
				
				// Any other retcode or retmean, an empty data array or a JSONException falls
				// through to message 101 below.
				if(retcode==1 && RET_CODE_SUCCESS.equals(retmean)){
					
					JSONArray data = retData.optJSONArray("data");	
					int len = data.length();
					if(len>0){
						ArrayList<TopicMessageItem> newItems = new ArrayList<TopicMessageItem>();
						for(int j=0;j<len;j++){
							JSONObject cellData = data.optJSONObject(j);
							TopicMessageItem cell = new TopicMessageItem();
							
							JSONObject itsInfo = cellData.optJSONObject("itsInfo");
							cell.status=cellData.optInt("status");
							// Entries with status 0 are skipped, so a page can yield fewer than
							// pageSize items, or none at all, even when the server sent data.
							if(cell.status==0){
								continue;
							}
							cell.nickname=itsInfo.optString("nick");
							cell.uid = itsInfo.optString("uid");
							// Gender is "1" only when sex is the word for male; any other value,
							// including a missing one, gives "0".
							cell.gender= "男".equals(itsInfo.optString("sex")) ? "1" : "0";
							cell.onlineState = cellData.optInt("online");
							cell.avatarUrl = cellData.optString("its_avatar");
							cell.content = cellData.optString("content");
							cell.timeText=CommonUtils.formatTime(mContext, cellData.optString("message_time_str"));
							cell.showRedPoint = cellData.optBoolean("show_red_point");
							cell.subjectId = cellData.optString("subjectid");
							cell.commentIndexType = cellData.optString("comment_index_type");
							// Type 3 is labelled as a reply to my comment and shows a
							// deleted-comment notice when my_content is empty. Every other type is
							// labelled as a comment on my topic and shows my_subject.
							if("3".equals(cell.commentIndexType)){
								String mContent = cellData.optString("my_content");
								if(CommonUtils.isEmpty(mContent)){
									cell.commentText="回复我的评论："+"评论被删除了";
								}else{
									cell.commentText="回复我的评论："+mContent;
								}
							}
							else{
								cell.commentText="评论我的话题："+cellData.optString("my_subject");
							}
							
							// These two numbers are sent as details_index and details_page when
							// the item is tapped.
							cell.detailsIndex=cellData.optInt("numberT");
							cell.detailsPage=cellData.optInt("numberP");
							
							newItems.add(cell);
						}
						// arg1 is 1 only for a page-1 request. For example, after a pull-down
						// pageIndex is 1, so arg1 is 1 and the handler clears the old items before
						// adding these.
						messageHandler.obtainMessage(100, pageIndex==1 ? 1 : 0, 0, newItems).sendToTarget();
						// Returning here skips message 101, which otherwise reports that no data
						// came back.
						return;
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
			
			messageHandler.sendEmptyMessage(101);
		}
		
	}
	
	
	
	/**
	 * Both the header button and the hardware back key come here. It reopens MainBox on the
	 * messageBox tab and finishes this screen.
	 */
	public void goBack(){
		Intent mainIntent = new Intent(mContext, MainBox.class);
		mainIntent.putExtra("tabName", "messageBox");
		mContext.startActivity(mainIntent);
		this.finish(true);
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {    
	   if(keyCode== KeyEvent.KEYCODE_BACK){    
	     goBack();
	     return true;
	   }
	   return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onEvent(Object eventSource,String eventId){
		super.onEvent(eventSource, eventId);
		// A connection error and the network going off are both reported as message 400.
		if(eventId.equals("com.galtaza.http.ConnectionError")){
			messageHandler.sendEmptyMessage(400);
		}	
		if(eventId.equals("NETWORK_CONNECTION_OFF")){
			messageHandler.sendEmptyMessage(400);
		}
	}
	
	/**
	 * Message codes: 100 carries a page of parsed items, 101 means an empty or unsuccessful reply,
	 * and 400 means a network failure.
	 */
	private final Handler messageHandler = new Handler() {
	    @Override
	    public void dispatchMessage(Message msg) {
	        switch (msg.what) {
	            case 100:
	            	// pageIndex advances even when status filtering left the page with zero items.
	            	pageIndex++;
	            	if(msg.arg1==1) topicItems.clear(); //刷新数据
	            	topicItems.addAll((ArrayList<TopicMessageItem>) msg.obj);
	            	adapter.notifyDataSetChanged();
	            	messageListView.onRefreshComplete(Mode.BOTH);
	                break;
	            case 101:
	            	// If nothing is loaded, the empty view shows the jump box and hides the
	            	// network box. If items are already listed, they stay and isEnd is called for
	            	// the start side.
	            	if(topicItems.size()<= 0){
	            		messageListView.setEmptyView(emptyView);
                    	emptyDataJumpBox.setVisibility(View.VISIBLE);
                    	networkErrorBox.setVisibility(View.GONE);
                    	//直接显示空
                    	messageListView.onRefreshComplete(Mode.PULL_FROM_START);
                    }else{
                    	messageListView.isEnd(Mode.PULL_FROM_START);
                    }
	            	break;
	            case 400:
	            	dismissMyDialog(-1);
					CommonUtils.showToast(mContext, getString(R.string.network_error_str));
					// The error box is swapped in only when the list is empty; otherwise the
					// existing items stay and only the toast appears.
					if(topicItems.size()<= 0){
						messageListView.setEmptyView(emptyView);
	            		emptyDataJumpBox.setVisibility(View.GONE);
	            		networkErrorBox.setVisibility(View.VISIBLE);
	            	}
					// The refresh indicator is stopped for both directions so the user can pull
					// again after a failure.
					messageListView.onRefreshComplete(Mode.BOTH);
					break;
	        }
	    }
	}; 	
	
	
	/**
	 *话题消息子盒子
	 *
	 */
	class MessageTopicAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return topicItems.size();
		}

		@Override
		public Object getItem(int position) {
			
			return topicItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			// The row position serves as the item id because items have no stable key.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when no recycled view is offered; a recycled row reuses the
			// holder stored in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.messagebox_topic_list_item_tpl, null);

				holder.nicknameView = (TextView) convertView.findViewById(R.id.messageTopicNickname);
				holder.avatarView = (ImageView) convertView.findViewById(R.id.messageTopicAvatar);
				holder.commentView = (TextView) convertView.findViewById(R.id.messageTopicComment);
				holder.contentView = (TextView) convertView.findViewById(R.id.messageTopicContent);
				holder.newImageView = (ImageView) convertView.findViewById(R.id.messageTopicUserNewImg);
				holder.onlineView = (ImageView) convertView.findViewById(R.id.messageTopicUserOnline);
				holder.timeView = (TextView)convertView.findViewById(R.id.messageTopicTime);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.nicknameView.setText(topicItems.get(position).nickname);
			CommonUtils.loadAvatar(volleyImageLoader, topicItems.get(position).avatarUrl, holder.avatarView,
					topicItems.get(position).gender);
			// content is rendered into commentView and commentText into contentView. Both views
			// open the same topic details, so the choice only affects layout.
			SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionStringAll( mContext,topicItems.get(position).content,
					holder.commentView, 0);
			holder.commentView.setText(spannableString);
			SpannableString spannableString2 = FaceConversionUtil.getInstace().getExpressionStringAll( mContext,topicItems.get(position).commentText,
					holder.contentView, 0);
			holder.contentView.setText(spannableString2);
			
			
			// The red dot shows only when the server flagged the item with show_red_point.
			if(topicItems.get(position).showRedPoint){
				holder.newImageView.setVisibility(View.VISIBLE);		
			}else{
				holder.newImageView.setVisibility(View.GONE);
			}
			holder.timeView.setText(topicItems.get(position).timeText);
			
			
			// onlineState 1, 2 and 3 each pick a different online icon; any other value hides the
			// icon.
			if(topicItems.get(position).onlineState==1){
				holder.onlineView.setVisibility(View.VISIBLE);
				holder.onlineView.setImageResource(R.drawable.icn_zaixian);
			}else if(topicItems.get(position).onlineState==2){
				holder.onlineView.setVisibility(View.VISIBLE);
				holder.onlineView.setImageResource(R.drawable.icn_zaixian_app);
			}else if(topicItems.get(position).onlineState==3){
				holder.onlineView.setVisibility(View.VISIBLE);
				holder.onlineView.setImageResource(R.drawable.icn_zaixian_ios);
			}else{
				holder.onlineView.setVisibility(View.GONE);
			}
			
			// The listeners are rebuilt on every bind and capture the final position, so a
			// recycled row always opens the entry it currently shows.
			holder.avatarView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String uid = topicItems.get(position).uid;
					String nickname = topicItems.get(position).nickname;
					Intent profileIntent = new Intent(mContext, HomeMain.class);
					profileIntent.putExtra("uid", uid);
					profileIntent.putExtra("nickname", nickname);
					MessageTopic.this.startActivity(profileIntent);
					MessageTopic.this.setActivityInAnimation();
				}
				
			});
			
			holder.nicknameView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String uid = topicItems.get(position).uid;
					String nickname = topicItems.get(position).nickname;
					Intent profileIntent = new Intent(mContext, HomeMain.class);
					profileIntent.putExtra("uid", uid);
					profileIntent.putExtra("nickname", nickname);
					MessageTopic.this.startActivity(profileIntent);
					MessageTopic.this.setActivityInAnimation();
				}
			});
			
			//点评论内容进话题详情
			holder.commentView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only status 1 opens details. Any other non-zero status shows the
					// topic-deleted toast, since status 0 entries were dropped during parsing.
					if(topicItems.get(position).status==1){
						Intent detailsIntent = new Intent(mContext, TopicDetailsActivity.class);
						detailsIntent.putExtra("details_page", topicItems.get(position).detailsPage);
						detailsIntent.putExtra("details_index", topicItems.get(position).detailsIndex);
						detailsIntent.putExtra("topic_id", topicItems.get(position).subjectId);
						MessageTopic.this.startActivity(detailsIntent);
						MessageTopic.this.setActivityInAnimation();
					}else{
						CommonUtils.showToast(mContext, getString(R.string.str_topic_has_del));
					}
				}
			});
			
			//点话题内容进话题详情
			holder.contentView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(topicItems.get(position).status==1){
						Intent detailsIntent = new Intent(mContext, TopicDetailsActivity.class);
						detailsIntent.putExtra("details_page", topicItems.get(position).detailsPage);
						detailsIntent.putExtra("details_index", topicItems.get(position).detailsIndex);
						detailsIntent.putExtra("topic_id", topicItems.get(position).subjectId);
						MessageTopic.this.startActivity(detailsIntent);
						MessageTopic.this.setActivityInAnimation();
					}else{
						CommonUtils.showToast(mContext, getString(R.string.str_topic_has_del));
					}
				}
			});

			return convertView;
		}
		/**
		 * Holds the row's child views so each bind skips the findViewById lookups.
		 */
		private class ViewHolder {
			public TextView nicknameView;
			public ImageView avatarView;
			public TextView contentView;
			public TextView commentView;
			public ImageView newImageView;
			public ImageView onlineView;
			public TextView  timeView;
		}
		
	}
	
	/**
	 * Holds one parsed notification; onReponse fills it and the adapter reads it.
	 */
	private class TopicMessageItem{
		public String nickname;
		public String uid;
		public String gender;
		public int onlineState;
		public String avatarUrl;
		public String content;
		public String commentText;
		public String timeText;
		public String commentIndexType;
		public boolean showRedPoint;
		public int status;
		public String subjectId;
		public int detailsIndex;
		public int detailsPage;		
	}
	
	
}
