/*
 * Builds the messages tab as one list: a header of entry links whose labels carry new counts,
 * above the conversations ChatManager holds. onResume reloads both: the conversations straight
 * from ChatManager, and the counts through a msg/countnew request parsed by
 * MainBox.readMessageCount. That same parse refreshes the application counters and MainBox's
 * badge. The parallel entry arrays are matched by index, so an entry's view, page and label must
 * sit at the same position in each. countRequestId is shared between the request and reply
 * methods, which both lock on the activity.
 */
package com.galtaza.activity.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.driftbottle.DriftBottleMainActivity;
import com.galtaza.activity.news.NewsMain;
import com.galtaza.activity.topic.TopicActivity;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.chat.ChatContact;
import com.galtaza.service.chat.UpdateAllContacts;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.UserConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * The messages tab of MainBox: entries to the system messages, likes, visitors, mutual likes,
 * topic replies, news, drift bottles and topics with the new counts of msg/countnew, above the
 * conversations ChatManager keeps. The com.galtaza.activity.message.messageBox broadcast reaches
 * it: updateCount (a push) asks the counts again, updateOnline syncs the conversations, and
 * updateInfo / cancelProgressbar end that sync.
 */
public class MessageBox extends BaseActivity implements OnClickListener, OnItemClickListener {
	/**
	 * There are eight entries and all eight open a page, but ENTRY_TEXTS has six labels. Bottle
	 * and topics therefore show no count and keep their layout text.
	 */
	private static final int[] ENTRY_IDS = { R.id.message_box_tv_system, R.id.message_box_tv_like,
			R.id.message_box_tv_seen, R.id.message_box_tv_each, R.id.message_box_tv_topic,
			R.id.message_box_tv_news, R.id.message_box_tv_bottle, R.id.message_box_tv_topics };
	private static final Class<?>[] ENTRY_PAGES = { MessageSystem.class, MessageLike.class,
			MessageSeen.class, MessageEach.class, MessageTopic.class, NewsMain.class,
			DriftBottleMainActivity.class, TopicActivity.class };
	private static final int[] ENTRY_TEXTS = { R.string.message_box_system, R.string.message_box_like,
			R.string.message_box_seen, R.string.message_box_each, R.string.message_box_topic,
			R.string.home_main_btn_news };

	/**
	 * entries is the list's header view. progressBar is hidden once conversations load or a sync
	 * broadcast arrives.
	 */
	private View entries, progressBar;
	private ArrayAdapter<ChatContact> adapter;
	private Object countRequestId;
	/** Last counts of msg/countnew; MessageEach is opened with mutual and fans. */
	private JSONObject counts = new JSONObject();

	private final BroadcastReceiver messageBoxReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra("action");
			if ("updateCount".equals(action)) {
				// A push changed the counts, so they are fetched again.
				loadMessageCount();
			} else if ("updateOnline".equals(action)) {
				// The list is rebuilt only when one of the actions below arrives, not here.
				startService(new Intent(mContext, UpdateAllContacts.class));
			} else if ("updateInfo".equals(action) || "cancelProgressbar".equals(action)) {
				progressBar.setVisibility(View.GONE);
				loadConversations();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_box);
		progressBar = findViewById(R.id.message_box_pb_loading);
		ListView listView = (ListView) findViewById(R.id.message_box_lv);
		// The header is inflated against the list so its layout params fit, but is left
		// unattached; addHeaderView attaches it.
		entries = getLayoutInflater().inflate(R.layout.message_box_entries, listView, false);
		for (int id : ENTRY_IDS) {
			entries.findViewById(id).setOnClickListener(this);
		}
		// The header takes position 0 of the list, which onItemClick has to allow for.
		listView.addHeaderView(entries);
		adapter = new ArrayAdapter<ChatContact>(this, R.layout.message_box_list_item) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.message_box_list_item, parent, false);
				}
				ChatContact contact = getItem(position);
				((TextView) view.findViewById(R.id.message_box_item_tv_nick)).setText(contact.getTableName());
				((TextView) view.findViewById(R.id.message_box_item_tv_msg)).setText(contact.getLastMsg());
				TextView unread = (TextView) view.findViewById(R.id.message_box_item_tv_count);
				// getVersion is shown as the conversation's unread badge, hidden when it is not
				// above 0.
				unread.setText(String.valueOf(contact.getVersion()));
				unread.setVisibility(contact.getVersion() > 0 ? View.VISIBLE : View.GONE);
				return view;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// counts starts empty, so optInt gives 0 and the labels show plain text until the first
		// reply.
		showCounts();
		registerReceiver(messageBoxReceiver, new IntentFilter("com.galtaza.activity.message.messageBox"));
		// The flag is set before the guide opens, so the guide shows only once.
		if (!UserConfig.getUserBoolean(mContext, "guide_message_box")) {
			UserConfig.putUserBoolean(mContext, "guide_message_box", true);
			startActivity(new Intent(mContext, MessageBoxGuide.class));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both are reloaded each time the tab returns, so coming back from a chat or entry page
		// shows fresh data.
		loadConversations();
		loadMessageCount();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(messageBoxReceiver);
		super.onDestroy();
	}

	private void loadConversations() {
		List<ChatContact> sessions = ServiceLocator.getInstance(getApplicationContext()).getChatManager()
				.getAllSessions();
		adapter.clear();
		// With no session list, the adapter stays empty and the progress bar stays up until a sync
		// broadcast hides it.
		if (sessions != null) {
			adapter.addAll(sessions);
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * This is synchronized with onReponse. A new request replaces countRequestId, so a reply to an
	 * older request no longer matches and is dropped.
	 */
	private synchronized void loadMessageCount() {
		countRequestId = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?",
				"mod=msg&func=countnew" }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	/** Each entry's text with its new count after it. */
	private void showCounts() {
		// Mutual and fans share one entry. For example, mutual 2 and fans 3 show the label
		// followed by (5), and a zero leaves the plain label.
		int[] values = { counts.optInt("sys"), counts.optInt("like"), counts.optInt("seen"),
				counts.optInt("mutual") + counts.optInt("fans"), counts.optInt("topicmsg"),
				counts.optInt("feed") };
		for (int i = 0; i < values.length; i++) {
			String text = getString(ENTRY_TEXTS[i]);
			((TextView) entries.findViewById(ENTRY_IDS[i])).setText(values[i] > 0 ? text + "  ("
					+ values[i] + ")" : text);
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < ENTRY_IDS.length; i++) {
			if (v.getId() == ENTRY_IDS[i]) {
				Intent intent = new Intent(mContext, ENTRY_PAGES[i]);
				// Every entry page gets both counts. The ids are distinct, so at most one page
				// opens per click.
				intent.putExtra("eachCount", counts.optInt("mutual"));
				intent.putExtra("fansCount", counts.optInt("fans"));
				startActivity(intent);
				setActivityInAnimation();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Items are read through the parent because position counts the header row. The header
		// yields null and is skipped.
		ChatContact contact = (ChatContact) parent.getItemAtPosition(position);
		if (contact != null) {
			Intent intent = new Intent(mContext, ChatMain.class);
			intent.putExtra("chatUid", contact.getIdColumn());
			intent.putExtra("nickName", contact.getTableName());
			startActivity(intent);
			setActivityInAnimation();
		}
	}

	@Override
	public synchronized void onReponse(Object id, InputStream data) throws IOException {
		if (id.equals(countRequestId)) {
			httpService.cancelRequest(id);
			// readMessageCount also updates the application counters and broadcasts updateCount to
			// MainBox. It returns null for a failed reply, and then the old counts stay.
			final JSONObject reply = MainBox.readMessageCount(this,
					data == null ? "" : new String(CommonUtils.readBytes(data)));
			if (reply != null) {
				// The reply may come off the UI thread, so counts and labels are changed on it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						counts = reply;
						showCounts();
					}
				});
			}
		}
	}
}
