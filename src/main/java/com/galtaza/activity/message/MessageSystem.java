/*
 * Lists system messages page by page and lets the user delete them. loadMessages and
 * deleteMessages send requests and keep their ids. onReponse matches a reply to one of those ids
 * and posts it to messageHandler as what 1 for a list page or what 3 for a delete result, while
 * onEvent posts what 2 on a connection error. The handler updates the shared messages list, the
 * header button and the list's pull mode on the UI thread, and MessageAdapter renders the list.
 * selectedIds is shared by the row checkboxes, the long-press delete and the delete result, which
 * removes the matching rows.
 */
package com.galtaza.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.MainBox;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase.Mode;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.galtaza.widget.pulltorefresh.PullToRefreshListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统消息
 * 
 */
public class MessageSystem extends BaseActivity implements OnClickListener,
		ResponseCallback {

	private Button headerLeftButton, headerRightButton;
	private PullToRefreshListView listView;
	private MessageAdapter adapter;
	/**
	 * Only the latest request of each kind is tracked; onReponse drops a reply whose id matches
	 * neither, so starting a second load discards the first one's reply.
	 */
	private Object loadRequestId, deleteRequestId;
	private View emptyView;
	private TextView emptyText;
	private LinearLayout errorBox;
	private Button refreshButton;

	protected ArrayList<SystemMessage> messages = new ArrayList<SystemMessage>();

	/**
	 * Next page to request. It starts at 1, pull-down resets it to 1, and it advances only when a
	 * page returns at least one row, so an empty page is requested again on the next pull-up.
	 */
	private int pageIndex = 1;
	private final int pageSize = 10;

	// 编辑模式：0-普通；1-勾选删除
	private int editMode = 0;
	/**
	 * Used as a set, with the message id as both key and value; it drives the checkbox states, the
	 * id list of a delete request and which rows a delete result removes.
	 */
	private final HashMap<String, String> selectedIds = new HashMap<String, String>();

	/**
	 * True only for the first load and after the error box's refresh button, so pull-to-refresh
	 * loads do not show dialog 6.
	 */
	private boolean showLoadingDialog = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_system);
		mContext = this;

		/********************* header *************************/
		headerLeftButton = (Button) findViewById(R.id.header_btn_left);
		headerRightButton = (Button) findViewById(R.id.header_right_btn);

		listView = (PullToRefreshListView) findViewById(R.id.messageBoxSystemListView);

		/********************* header *************************/
		headerLeftButton.setText("系统消息");
		headerLeftButton.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.icn_back), null, null,
				null);
		headerRightButton.setText("编辑");

		/********************* emptyView ********************/
		emptyView = LayoutInflater.from(mContext).inflate(
				R.layout.empty_data_tpl, null);
		errorBox = (LinearLayout) emptyView.findViewById(R.id.network_error_box);
		refreshButton = (Button) emptyView .findViewById(R.id.network_error_btn_refresh);
		emptyText = (TextView) emptyView.findViewById(R.id.emptyDataTv);
		emptyText.setText("您还没有收到系统消息");
		emptyText.setVisibility(View.VISIBLE);

		/********************* listView ********************/
		adapter = new MessageAdapter();
		listView.setAdapter(adapter);
		// Starts with pull-from-end only, which requests the next page; pull-down, which reloads
		// from page 1, is handled in the listener below.
		listView.setMode(Mode.PULL_FROM_END);
		listView.setPullToRefreshOverScrollEnabled(false);
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// With page 1 the handler clears messages before adding the reply's rows, so the
				// list is replaced rather than appended to.
				pageIndex = 1;
				loadMessages();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMessages();
			}
		});
        
        loadMessages();

		headerLeftButton.setOnClickListener(MessageSystem.this);
		headerRightButton.setOnClickListener(MessageSystem.this);
		refreshButton.setOnClickListener(MessageSystem.this);
	}

	/**
	 * Synchronized like onReponse, so a reply delivered on another thread cannot be compared with
	 * loadRequestId before this assignment has finished.
	 */
	public synchronized void loadMessages() {
		int page = pageIndex;
		loadRequestId = httpService.sendRequestWithParams(
				MessageSystem.this, new String[] { "cmiajax/?",
						"mod=msg&func=listsys&page=" + page + "&pageSize="
								+ pageSize }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		
        // The flag is cleared as the dialog is shown, so at most one load per reset shows it.
        if(showLoadingDialog){
        	showLoadingDialog = false;
        	showDialog(6);
        }
	}

	public synchronized void deleteMessages(String uids) {
		deleteRequestId = httpService.sendRequestWithParams(
				MessageSystem.this,
				new String[] { "cmiajax/?", "mod=msg&func=del_sysmsg&iid=" + uids }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		showDialog(2);
	}

	/**
	 * Every branch runs inside runOnUiThread because it touches views and the messages list that
	 * the adapter reads.
	 */
	public Handler messageHandler = new Handler() {
		public void handleMessage(final Message msg) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (msg.what) {
					case 1:
						try {
							String str = msg.obj.toString();

							JSONObject result = new JSONObject(str);
							int retcode = result.optInt("retcode");

							if (retcode == 1) {
								// A missing data array leaves data null, so length() throws and
								// the catch below applies the same end-of-list or empty-view
								// handling as an empty page.
								JSONArray data = result.optJSONArray("data");

								if (data.length() > 0) {
									// Old rows are cleared only once page 1 has data, so a failed
									// or empty page-1 refresh keeps what was already shown.
									if (pageIndex == 1) {
										messages.clear();

										listView.onRefreshComplete(Mode.BOTH);
									}

									for (int i = 0; i < data.length(); i++) {
										JSONObject dataCell = data
												.getJSONObject(i);

										SystemMessage mdc = new SystemMessage();

										mdc.messageId = dataCell.optString("iid");
										mdc.senderId = dataCell.optString("oid");
										mdc.title = dataCell.optString("title");
										mdc.sendTime = dataCell.optString("sendTime");
										mdc.readTime = dataCell.optString("readTime");
										mdc.status = dataCell.optString("status");
										mdc.timer = dataCell.optInt("timer");

										messages.add(mdc);
									}

									// Advancing only here means that, with pages 1 and 2 loaded,
									// pageIndex is 3 for the next pull-up.
									pageIndex++;
									headerRightButton.setVisibility(View.VISIBLE);

								} else {
									// An empty page with rows already loaded marks the end of the
									// list; with no rows at all, the empty-message text is shown,
									// the edit button is hidden and pulling is disabled.
									if (messages.size() > 0) {
										headerRightButton.setVisibility(View.VISIBLE);
										listView.isEnd(Mode.PULL_FROM_START);
									} else {
										headerRightButton.setVisibility(View.GONE);
										errorBox.setVisibility(View.GONE);
										emptyText .setVisibility(View.VISIBLE);
										listView.setEmptyView(emptyView);
										listView.setMode(Mode.DISABLED);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							if (messages.size() > 0) {
								headerRightButton.setVisibility(View.VISIBLE);
								listView.isEnd(Mode.PULL_FROM_START);
							} else {
								headerRightButton.setVisibility(View.GONE);
								errorBox.setVisibility(View.GONE);
								emptyText.setVisibility(View.VISIBLE);
								listView.setEmptyView(emptyView);
								listView.setMode(Mode.DISABLED);
							}
						}

						// Reached after success, an empty page and a parse failure alike, so the
						// refresh indicator stops and dismissMyDialog(6) runs on every path of
						// this case.
						adapter.notifyDataSetChanged();
						listView.onRefreshComplete();
						dismissMyDialog(6);
						break;
					case 2:
						// On a connection error with rows shown, only a toast appears; with no
						// rows, the error box and its refresh button replace the empty text and
						// pulling is disabled.
						dismissMyDialog(-1);

						if (messages.size() > 0) {
							headerRightButton.setVisibility(View.VISIBLE);

							CommonUtils.showToast(mContext, getString(R.string.network_error_str));

							listView.onRefreshComplete();
						} else {
							headerRightButton.setVisibility(View.GONE);
							errorBox.setVisibility(View.VISIBLE);
							emptyText.setVisibility(View.GONE);
							listView.setEmptyView(emptyView);
							listView.setMode(Mode.DISABLED);
						}
						break;
					// Rows are removed only when retcode is 1; otherwise selectedIds keeps its
					// entries, so the same rows stay checked.
					case 3:
						String str = msg.obj.toString();
						try {
							JSONObject result1 = new JSONObject(str);
							int retcode = result1.optInt("retcode");

							if (retcode == 1) {
								if (messages.size() > 0) {
									// Walking backwards keeps the indices of unvisited rows valid
									// during removal; removing index 4 does not shift indices 0 to
									// 3.
									for (int i = messages.size() - 1; i >= 0; i--) {
										String iid = messages.get(i).messageId;

										if (selectedIds.containsKey(iid)) {
											messages.remove(i);
										}
									}

									selectedIds.clear();

									// editMode is not reset here, so after a delete in edit mode
									// the checkboxes stay visible and the button shows the
									// str_cancel text; removing the last row hides the button.
									if (editMode == 0 && messages.size() > 0) {
										headerRightButton .setText("编辑");
									} else if (editMode == 1 && messages .size() > 0) {
										headerRightButton .setText(R.string.str_cancel);
									} else if (messages.size() <= 0) {
										headerRightButton.setVisibility(View.GONE);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						adapter.notifyDataSetChanged();
						dismissMyDialog(-1);
						break;
					}
				}
			});
		}
	};

	@Override
	public synchronized void onReponse(Object id, InputStream data) throws IOException {
		String str = new String(CommonUtils.readBytes(data));
		if (id.equals(loadRequestId)) {
			httpService.cancelRequest(id);
			
			Message msg = messageHandler.obtainMessage();
			msg.what = 1;
			msg.obj = str;
			messageHandler.sendMessage(msg);
		} else if (id.equals(deleteRequestId)) {
			httpService.cancelRequest(id);
			
            Message msg = messageHandler.obtainMessage();
            msg.what = 3;
            msg.obj = str;
            messageHandler.sendMessage(msg);
		}
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {
	}

	@Override
	public void onEvent(Object source, String event) {
		super.onEvent(source, event);
		// Every connection error sends what 2, whichever request failed, so a failed delete is
		// handled in the same way as a failed load.
		if (event.equals("com.galtaza.http.ConnectionError")) {
			messageHandler.sendEmptyMessage(2);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			goBackToMain();
			break;
		case R.id.header_right_btn:
			// The first press enters edit mode and shows the checkboxes. In edit mode the button
			// deletes the selected messages, or returns to normal mode when nothing is selected.
			if (editMode == 0) {
				editMode = 1;
				headerRightButton.setText(R.string.str_cancel);
				adapter.notifyDataSetChanged();
			} else {
				if (selectedIds.size() > 0) {
					if (messages.size() > 0) {
						StringBuilder sb = new StringBuilder();

						// Ids are taken from selectedIds in list order. Rows 12 and
						// 15 selected give "12,15".
						for (int i = 0; i < messages.size(); i++) {
							if (selectedIds.containsKey(messages.get(i).messageId)) {
								if (sb.length() > 0) {
									sb.append(","+ messages.get(i).messageId);
								} else {
									sb.append(messages.get(i).messageId);
								}
							}
						}

						// Handler case 3 later removes the rows whose ids are still in
						// selectedIds.
						deleteMessages(sb.toString());
					}
				} else {
					editMode = 0;
					headerRightButton.setText("编辑");
					adapter.notifyDataSetChanged();
				}
			}
			break;
		case R.id.network_error_btn_refresh:
			// Setting the flag again makes this retry show the loading dialog.
			showLoadingDialog = true;
			loadMessages();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBackToMain();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Used by both the header back button and the hardware back key; it reopens MainBox on its
	 * messageBox tab instead of using plain back navigation.
	 */
	public void goBackToMain() {
		Intent mainIntent = new Intent(mContext, MainBox.class);
		mainIntent.putExtra("tabName", "messageBox");
		mContext.startActivity(mainIntent);
		finish(true);
	}

	/**
	 * adapter
	 * 
	 */
	public class MessageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the message; code that needs row data reads messages
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// This fresh holder is replaced by the stored tag when a view is reused; the tag is
			// set at the end of this method so recycled rows carry their views.
			ViewHolder vh = new ViewHolder();

			if (convertView == null) {
				convertView = LayoutInflater
						.from(mContext)
						.inflate(R.layout.messagebox_system_list_item_tpl, null);

				vh.topLayout = (RelativeLayout) convertView .findViewById(R.id.messageBoxSystemTop);
				vh.avatar = (ImageView) convertView .findViewById(R.id.messageBoxSystemAvatar);
				vh.nickname = (TextView) convertView .findViewById(R.id.messageBoxSystemNickname);
				vh.timeText = (TextView) convertView .findViewById(R.id.messageBoxSystemTime);
				vh.titleText = (TextView) convertView .findViewById(R.id.messageBoxSystemTitle);
				vh.newMarker = (ImageView) convertView .findViewById(R.id.messageSysUserNewImg);
				vh.deleteCheckBox = (CheckBox) convertView .findViewById(R.id.messageBoxSystemDelCb);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			final SystemMessage mdc = messages.get(position);

			// Sender ids 10000, 10001 and 10002 each choose a nickname and an avatar; any other
			// value falls back to the administrator ones.
			int sysUid = CommonUtils.toInt(mdc.senderId);

			switch (sysUid) {
			case 10000:
				vh.nickname.setText(R.string.str_administrator);
				vh.avatar.setImageResource(R.drawable.avatar_admin);
				break;
			case 10001:
				vh.nickname.setText("爱真心网警");
				vh.avatar.setImageResource(R.drawable.avatar_police);
				break;
			case 10002:
				vh.nickname.setText("爱真心客服");
				vh.avatar.setImageResource(R.drawable.avatar_service);
				break;
			default:
				vh.nickname.setText(R.string.str_administrator);
				vh.avatar.setImageResource(R.drawable.avatar_admin);
				break;
			}

			vh.timeText.setText(CommonUtils.formatTime(mContext,String.valueOf(mdc.timer)));

			String currContent = mdc.title;
			// Titles longer than 20 characters are cut, so a 25-character title shows its first 20
			// characters followed by "...".
			if (currContent.length() > 20) {
				currContent = TextUtils.substring(currContent, 0, 20) + "...";
			}
			vh.titleText.setText(currContent);

			// Listeners are rebuilt on each bind and capture this row's position and message,
			// because a recycled view may have belonged to another row.
			final int currPosition = position;
			final ViewHolder tempVh = vh;
			vh.messageId = mdc.messageId;

			// Status "0" shows the unread marker; tapping the row sets the status to "1" locally.
			if (mdc.status.equals("0")) {
				vh.newMarker.setVisibility(View.VISIBLE);
			} else {
				vh.newMarker.setVisibility(View.GONE);
			}

			if (editMode == 1) {
				vh.deleteCheckBox.setVisibility(View.VISIBLE);
			} else {
				vh.deleteCheckBox.setVisibility(View.GONE);
			}

			// The checked state is set from selectedIds on every bind, so a recycled checkbox does
			// not keep another row's state.
			if (selectedIds.containsKey(mdc.messageId)) {
				vh.deleteCheckBox.setChecked(true);
			} else {
				vh.deleteCheckBox.setChecked(false);
			}

			vh.deleteCheckBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (tempVh.deleteCheckBox.isChecked()) {
						messages.get(currPosition).selected = 1;
						selectedIds.put(mdc.messageId, mdc.messageId);
					} else {
						if (messages.size() > currPosition) {
							messages.get(currPosition).selected = 0;
						}

						if (selectedIds.size() > 0)
							selectedIds.remove(mdc.messageId);
					}

					// The header shows the selection count capped at "99+": 3 selected gives
					// "删除(3)", 150 gives "删除(99+)", and none restores the str_cancel text.
					int totalMsgNum = 0;
					if (selectedIds.size() > 0) {
						totalMsgNum = selectedIds.size();
					}

					if (totalMsgNum > 0) {
						String msgNumStr;
						if (totalMsgNum > 99) {
							msgNumStr = "99+";
						} else {
							msgNumStr = String.valueOf(totalMsgNum);
						}
						headerRightButton.setText("删除(" + msgNumStr + ")");
					} else {
						headerRightButton.setText(R.string.str_cancel);
					}
				}
			});

			vh.topLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The unread marker is cleared locally before the detail screen opens; that
					// screen requests the message with autostatus=1.
					messages.get(currPosition).status = "1";
					adapter.notifyDataSetChanged();

					Intent detailIntent = new Intent(mContext, MessageSystemDetail.class);
					detailIntent.putExtra("iid", mdc.messageId);
					startActivity(detailIntent);
					setActivityInAnimation();
				}
			});

			vh.topLayout .setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					CommonUtils.showConfirmDialog(
									mContext,
									"提醒信息",
									"是否要删除该条系统消息？",
									"取消",
									"确定", new Handler() {
										public void handleMessage(Message msg) {
											switch (msg.what) {
											case 1:
												// Adding the id to selectedIds lets handler case 3
												// remove this row once the single-id delete
												// succeeds.
												String iid = messages.get(currPosition).messageId;
												selectedIds.put(iid, iid);
												deleteMessages(iid);
												break;
											}
										}
									});
					return true;
				}
			});

			convertView.setTag(vh);

			return convertView;
		}
	}

	/**
	 * Views of one row, stored as the row view's tag so that a recycled view skips the
	 * findViewById calls.
	 */
	public class ViewHolder {
		RelativeLayout topLayout;
		ImageView avatar;
		TextView nickname;
		TextView timeText;
		TextView titleText;
		ImageView newMarker;

		CheckBox deleteCheckBox;

		String messageId;
	}

	/**
	 * One list row. The handler fills messageId, senderId, title, sendTime, readTime, status and
	 * timer from the reply's iid, oid, title, sendTime, readTime, status and timer keys.
	 */
	public class SystemMessage {
		public String messageId;
		public String senderId;
		public String type;
		public String subject;
		public String summary;
		public String title;
		public String status;
		public String readTime;
		public String sendTime;
		public int timer;

		// 0-未选中；1-选中
		public int selected = 0;

	}
}
