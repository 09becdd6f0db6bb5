/*
 * Shows the user's block list page by page and lets the user remove entries. loadBlackList
 * requests page number page with pageSize rows. onReponse labels each reply as a load or a delete
 * by comparing its request handle, and the handler parses it, appending rows to blackUsers and
 * advancing page. BlackListAdapter renders blackUsers: a long press asks for confirmation, records
 * the row in pendingDeletePosition and calls deleteBlackUser, and a tap opens HomeMain for that
 * user. Connection errors become MSG_NETWORK_ERROR, which shows a retry view when nothing has
 * loaded yet.
 */
package com.galtaza.activity.center;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.homepage.HomeMain;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.UserConfig;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase.Mode;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.galtaza.widget.pulltorefresh.PullToRefreshListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShiledManage extends BaseActivity implements OnClickListener, ResponseCallback
{
	private static final int MSG_LOAD = 0;
	private static final int MSG_DELETE = 1;
	private static final int MSG_NETWORK_ERROR = 2;

	private Button backButton;
	private TextView titleView;
	private PullToRefreshListView pullListView;
	private ListView listView;
	private BlackListAdapter adapter;
	/**
	 * Handles from the latest load and delete requests; onReponse routes a reply by comparing its
	 * id with these two.
	 */
	private Object loadRequestId;
	private Object deleteRequestId;
	// list position removed once the delete request succeeds
	private int pendingDeletePosition;
	private View emptyView;
	private Button retryButton;
	
	private LinearLayout guideLayout;

	/**
	 * Next page to request. It starts at 1 and advances only after a non-empty page has been
	 * added, so a failed or empty load asks for the same page again.
	 */
	private int page = 1;
	private final int pageSize = 10;
	/**
	 * Backing list for BlackListAdapter; loads append to it and a successful delete removes one
	 * entry.
	 */
	private final ArrayList<BlackUserData> blackUsers = new ArrayList<BlackUserData>();

	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			String result = msg.obj.toString();
			switch (msg.what)
			{
			case MSG_LOAD:
				try
				{
					JSONObject json = new JSONObject(result);
					if (json.getInt("retcode") == 1 && "CMI_AJAX_RET_CODE_SUCC".equals(json.optString("retmean")))
					{
						// Rows are appended, never replaced, so each pull from the end adds the
						// next page below the ones already shown.
						JSONArray userlist = json.optJSONObject("data").optJSONArray("userinfo");
						if (userlist != null && userlist.length() > 0)
						{
							for (int i = 0; i < userlist.length(); i++)
							{
								JSONObject jo = userlist.optJSONObject(i);
								BlackUserData user_data = new BlackUserData();
								// Each field is filled from the JSON key on its line, and getView
								// reads the same fields back. For example, the "online" value
								// stored in age picks the online icon, and "photocount" stored in
								// sex gives the photo count text.
								user_data.userId = jo.optString("uid");
								user_data.avatarUrl = jo.optString("age");
								user_data.nickname = jo.optString("nick");
								
								user_data.age = jo.optInt("online");
								
								user_data.sex = jo.optInt("photocount");
								user_data.createTime = jo.optString("sex");
								
								user_data.reason = jo.optString("location");
								
								// Holds the "70" entry of the avatar object, or "" when there is
								// no avatar object; getView passes it to loadAvatar.
								user_data.location = jo.optJSONObject("avatar") == null ? "" : jo.optJSONObject("avatar").optString("70");

								blackUsers.add(user_data);
							}
							
							page++;
							adapter.notifyDataSetChanged();
							
							// The guide overlay appears after each non-empty load until the user
							// taps it once, which stores this flag in onClick.
							boolean isHideGuide=UserConfig.getUserBoolean(mContext, "gudie_shiled_main");
							if (!isHideGuide)
							{
								guideLayout.setVisibility(View.VISIBLE);
							}else
							{
								guideLayout.setVisibility(View.GONE);
							}
						} else
						{
							// An empty page leaves page unchanged, so the next pull asks for the
							// same page again.
							String notice = getString(R.string.str_have_no_more);
							CommonUtils.showToast(mContext, notice);
						}
					}
				} catch (JSONException e1)
				{
					e1.printStackTrace();
				}

				// Runs whether or not the reply parsed, ending both the progress dialog and the
				// pull indicator.
				dismissMyDialog(6);
				pullListView.onRefreshComplete();
				break;

			case MSG_DELETE:
				try
				{
					JSONObject json = new JSONObject(result);
					if (json.getInt("retcode") == 1 && "CMI_AJAX_RET_CODE_SUCC".equals(json.optString("retmean")))
					{
						// Removes the entry at the position recorded when the delete was
						// confirmed. Later entries shift down by one: deleting position 2 of 5
						// leaves 4 entries, and the old position 3 becomes 2.
						blackUsers.remove(pendingDeletePosition);
						adapter.notifyDataSetChanged();
						CommonUtils.showToast(mContext, getString(R.string.str_cancel_shield_successful));
					}else
					{
						// On rejection the server's own retmean text is shown as the message.
						CommonUtils.showToast(mContext, json.optString("retmean"));
					}
				} catch (JSONException e)
				{
					CommonUtils.showToast(mContext, getString(R.string.str_cancel_shield_failed));
					e.printStackTrace();
				}
				dismissMyDialog(6);
				break;

			case MSG_NETWORK_ERROR:
				// Only while page is still 1, meaning nothing has loaded, does the list get the
				// empty view with its retry button; later failures only show the toast.
				if (page == 1)
				{
					pullListView.setEmptyView(emptyView);
				}
				dismissMyDialog(6);
				pullListView.onRefreshComplete();
				String error = getString(R.string.network_error_str);
				CommonUtils.showToast(mContext, error);
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shiled_manage);

		mContext = this;
		
		backButton=(Button)findViewById(R.id.header_btn_left);
		titleView=(TextView)findViewById(R.id.header_text_center);
		// Inflated without a parent; it is shown only after setEmptyView is called on a first-page
		// network error.
		emptyView= LayoutInflater.from(mContext).inflate(R.layout.network_error_news_layout, null);
		retryButton=(Button)emptyView.findViewById(R.id.network_error_btn_refresh);
		pullListView = (PullToRefreshListView) findViewById(R.id.shiled_manage_list);
		listView=pullListView.getRefreshableView();
		
		
		guideLayout=(LinearLayout)findViewById(R.id.shiled_manage_ll_guide);
		adapter=new BlackListAdapter();
		

		// Only a pull from the bottom triggers onRefresh, which loads the next page; pulling from
		// the top does nothing.
		pullListView.setMode(Mode.PULL_FROM_END);
		// Progress dialog for the first load; the handler closes it with dismissMyDialog(6).
		showDialog(6);

		backButton.setText(R.string.str_shield_manager);
		
		Drawable back_icn = this.getResources().getDrawable(R.drawable.icn_back);
		backButton.setBackgroundResource(R.drawable.button_right_header_selector);
		backButton.setCompoundDrawablesWithIntrinsicBounds(back_icn, null, null, null);
		
		backButton.setOnClickListener(this);
		retryButton.setOnClickListener(this);
		guideLayout.setOnClickListener(this);
		
		pullListView.setOnRefreshListener(new OnRefreshListener<ListView>()
		{

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				loadBlackList();
			}
		});
		
		listView.setAdapter(adapter);
		// The adapter is set before the first request, so the reply's notifyDataSetChanged has a
		// list to update.
		loadBlackList();
	}

	private void loadBlackList(){
		// page and pageSize go into the query, so with pageSize 10 page 3 asks for rows 21 to 30
		// if the server counts that way.
		loadRequestId = httpService.sendRequestWithParams(this, new String[] {"cmiajax/?", "mod=relation&func=get_black&page=" + page + "&pagesize=" + pageSize }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}
	
	@Override
	public void onReponse(Object id, InputStream is) throws IOException
	{
		String result = new String(CommonUtils.readBytes(is));
		httpService.cancelRequest(id);

		Message msg = handler.obtainMessage();
		msg.obj = result;
		if (id.equals(loadRequestId))
		{
			msg.what = MSG_LOAD;
		}else if (id.equals(deleteRequestId)){
			msg.what=MSG_DELETE;
		}
		handler.sendMessage(msg);
	}

	@Override
	public void onFileDownloaded(Object id, InputStream is) throws IOException
	{

	}

	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.shiled_manage_ll_guide:
			UserConfig.putUserBoolean(mContext, "gudie_shiled_main", true);
			guideLayout.setVisibility(View.GONE);
			break;
		case R.id.header_btn_left:
			finish(true);
			break;
		case R.id.network_error_btn_refresh:
			// Retries with the current page value, which an error never advances.
			showDialog(6);
			loadBlackList();
			break;
		default:
			break;
		}
		
	}
	
	private void deleteBlackUser(String uid)
	{
		// uid is appended to the query string as it is.
		deleteRequestId=httpService.sendRequestWithParams(this, new String[]{"cmiajax/?", "mod=relation&func=delete_black&oid=" + uid }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}
	
	
	@Override
	public void onEvent(Object sender, String event)
	{
		// Connection errors reach the handler as MSG_NETWORK_ERROR; the event is still passed on
		// to the base class.
		if (event.equals("com.galtaza.http.ConnectionError"))
		{
			Message msg = new Message();
			msg.obj = "";
			msg.what = MSG_NETWORK_ERROR;
			handler.sendMessage(msg);
		}

		super.onEvent(sender, event);
	}

	/**
	 * Binds blackUsers to the list; the item id is simply the position.
	 */
	private class BlackListAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return blackUsers.size();
		}

		@Override
		public Object getItem(int position)
		{
			return blackUsers.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		private float startX;

		private float startY;

		private Button deleteButton;
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.black_list_item, null);

				holder.deletedButton = (Button) convertView.findViewById(R.id.deleted_btn);
				holder.areaView = (TextView) convertView.findViewById(R.id.user_area);
				holder.ageView = (TextView) convertView.findViewById(R.id.user_age);
				holder.avatarView = (ImageView) convertView.findViewById(R.id.user_avatar);
				holder.nickView = (TextView) convertView.findViewById(R.id.user_nick);
				holder.onlineView = (ImageView) convertView.findViewById(R.id.user_online);
				holder.photosDividerView = (TextView) convertView.findViewById(R.id.user_photos_divider);
				holder.photosView = (TextView) convertView.findViewById(R.id.user_photos);
				holder.itemLayout=(RelativeLayout)convertView.findViewById(R.id.black_list_item);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// position and data are final so that the listeners set below act on the row bound in
			// this call; a reused row gets new listeners each time.
			final BlackUserData data = blackUsers.get(position);
			
			holder.areaView.setText(data.reason);
			holder.ageView.setText(data.avatarUrl);
			holder.nickView.setText(data.nickname);
			
			// sex holds the photo count here; 0 hides both the count and its divider.
			if (data.sex != 0)
			{
				holder.photosDividerView.setVisibility(View.VISIBLE);
				holder.photosView.setVisibility(View.VISIBLE);
				holder.photosView.setText(data.sex + getString(R.string.str_photos));
			} else
			{
				holder.photosDividerView.setVisibility(View.GONE);
				holder.photosView.setVisibility(View.GONE);
			}

			// Every branch sets visibility because holders are reused, so a row never keeps the
			// icon of the user it showed before; values other than 1, 2 and 3 hide the icon.
			if (data.age == 1)
			{
				holder.onlineView.setVisibility(View.VISIBLE);
				holder.onlineView.setImageResource(R.drawable.icn_zaixian);
			} else if(data.age==2)
			{
				holder.onlineView.setVisibility(View.VISIBLE);
				holder.onlineView.setImageResource(R.drawable.icn_zaixian_app);
			}else if (data.age==3)
			{
				holder.onlineView.setVisibility(View.VISIBLE);
				holder.onlineView.setImageResource(R.drawable.icn_zaixian_ios);
			}
			else {
				holder.onlineView.setVisibility(View.GONE);
			}

			CommonUtils.loadAvatar(volleyImageLoader, data.location, holder.avatarView, data.createTime);

			
		
			holder.itemLayout.setOnLongClickListener(new OnLongClickListener()
			{
				
				@Override
				public boolean onLongClick(View v)
				{
					// A new handler for each long press receives the confirm dialog's result; only
					// message 1 starts the delete.
					final Handler handler= new Handler(){
						@Override
						public void handleMessage(Message msg)
						{
							
							switch (msg.what)
							{
							case 1:
								// The position is recorded before the request so that the
								// MSG_DELETE branch knows which entry to remove on success.
								pendingDeletePosition=position;
								showDialog(6);
								deleteBlackUser(data.userId);
								break;

							default:
								break;
							}
						}
					};
					
					CommonUtils.showConfirmDialog(mContext,getString(R.string.str_sure_not_shiled_this) ,2, handler);
					return true;
				}
			});
			
			holder.itemLayout.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					String uid = data.userId;
					String nickname =data.nickname;
					Intent detail = new Intent(mContext, HomeMain.class);
					detail.putExtra("uid", uid);
					detail.putExtra("nickname",nickname);
					// SINGLE_TOP reuses a HomeMain that is already on top instead of stacking a
					// second one.
					detail.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(detail);
					setActivityInAnimation();
				}
			});
			
			return convertView;
		}

		/**
		 * Holds a row's child views in the view's tag so that recycled rows skip findViewById.
		 */
		private class ViewHolder
		{
			RelativeLayout itemLayout;
			ImageView avatarView;
			TextView nickView;

			ImageView onlineView;
			TextView ageView;

			TextView photosDividerView;
			TextView photosView;

			TextView areaView;
			Button deletedButton;
		}
	}
}
