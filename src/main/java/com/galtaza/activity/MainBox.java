package com.galtaza.activity;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.center.PersonalCenter;
import com.galtaza.activity.message.MessageBox;
import com.galtaza.activity.recommend.Recommend;
import com.galtaza.activity.search.SearchMain;
import com.galtaza.activity.settings.Setting;
import com.galtaza.activity.square.Square;
import com.galtaza.activity.square.SquareGuide;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.HttpRequestSender;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.ShareDialog;
import com.galtaza.util.UserConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The main screen: a header, the tab pages (recommend, search, square, messageBox and the
 * personal centre) run as child activities that reach it through getParent(), and a tab bar
 * with the unread count. It is started with the extra tabName; the
 * com.galtaza.activity.mainBox broadcast (action updateCount or getMsgCount) refreshes the count.
 */
public class MainBox extends ActivityGroup implements OnClickListener, ResponseCallback {
	public static String squareShareTextKey = "square_share_text";
	public static String squareShareUrlKey = "square_share_url";

	private static final String[] TAB_NAMES = { "recommend", "search", "square", "messageBox",
			"personalCenter" };
	private static final Class<?>[] TAB_PAGES = { Recommend.class, SearchMain.class, Square.class,
			MessageBox.class, PersonalCenter.class };
	private static final int[] TAB_IDS = { R.id.main_box_tab_recommend, R.id.main_box_tab_search,
			R.id.main_box_tab_square, R.id.main_box_tab_message, R.id.main_box_tab_personal };
	private static final int[] TAB_TITLES = { R.string.str_recommend, R.string.str_search,
			R.string.str_square, R.string.main_box_tab_message, R.string.main_box_tab_personal };

	private FrameLayout content;
	private TextView titleView, countView;
	private Button backButton, rightButton;
	private String currentTab;
	private boolean shareShown;
	/** Titles the pages set through setHeaderTitleAndTab, by tab name. */
	private final HashMap<String, String> tabTitles = new HashMap<String, String>();
	private HttpRequestSender httpService;
	private Object messageCountRequestId;

	private final BroadcastReceiver countReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("updateCount".equals(intent.getStringExtra("action"))) {
				updateCount();
			} else if ("getMsgCount".equals(intent.getStringExtra("action"))) {
				messageCountRequestId = httpService.sendRequestWithParams(MainBox.this, new String[] {
						"cmiajax/?", "mod=msg&func=countnew" }, null, "REQUEST_TYPE_DATA",
						"SERVER_TYPE_NORMAL");
			}
		}
	};

	/**
	 * Reads a msg/countnew reply into AgentApplication's counters as MessageEach does (chat
	 * unread from ChatManager) and tells MainBox. Returns the counts, or null when the reply
	 * failed.
	 */
	public static JSONObject readMessageCount(Context context, String reply) {
		try {
			JSONObject result = new JSONObject(reply);
			JSONObject data = result.optJSONObject("data");
			if (result.optInt("retcode") != 1 || data == null) {
				return null;
			}
			long chatCount = ServiceLocator.getInstance(context).getChatManager().getTotalUnread();
			AgentApplication.totalCount = data.optInt("like") + data.optInt("mutual") + chatCount
					+ data.optInt("seen") + data.optInt("sys") + data.optInt("fans")
					+ data.optInt("topicmsg");
			AgentApplication.newsCount = data.optLong("feed");
			CommonUtils.sendActionBroadcast(context, "com.galtaza.activity.mainBox", "updateCount");
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_box);
		httpService = ServiceLocator.getInstance(getApplicationContext()).getHttpSession();
		content = (FrameLayout) findViewById(R.id.main_box_fl_content);
		titleView = (TextView) findViewById(R.id.main_box_tv_title);
		countView = (TextView) findViewById(R.id.main_box_tv_count);
		backButton = (Button) findViewById(R.id.main_box_btn_back);
		rightButton = (Button) findViewById(R.id.main_box_btn_right);
		backButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		for (int id : TAB_IDS) {
			findViewById(id).setOnClickListener(this);
		}
		registerReceiver(countReceiver, new IntentFilter("com.galtaza.activity.mainBox"));
		switchTab(getIntent().getStringExtra("tabName"));
		updateCount();
		// The square guide comes first; the other pages hold their guides until it was seen.
		if (!UserConfig.getUserBoolean(this, "com.galtaza.square")) {
			startActivity(new Intent(this, SquareGuide.class));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		switchTab(intent.getStringExtra("tabName"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(countReceiver);
		httpService.unregisterListener(this);
		super.onDestroy();
	}

	/** Shows the page of the tab named (recommend when the name is unknown), starting it once. */
	public void switchTab(String tabName) {
		int index = 0;
		for (int i = 0; i < TAB_NAMES.length; i++) {
			if (TAB_NAMES[i].equals(tabName)) {
				index = i;
			}
		}
		currentTab = TAB_NAMES[index];
		Intent intent = new Intent(this, TAB_PAGES[index]);
		if (TAB_PAGES[index] == Square.class) {
			// The square's hybrid pages sit on the data server, beside its cmiajax calls.
			intent.putExtra("url", httpService.getUrlPrefix().replace("cmiajax/?", "hybridApp/"));
		}
		View page = getLocalActivityManager().startActivity(currentTab, intent).getDecorView();
		content.removeAllViews();
		content.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		for (int i = 0; i < TAB_IDS.length; i++) {
			findViewById(TAB_IDS[i]).setSelected(i == index);
		}
		String title = tabTitles.get(currentTab);
		titleView.setText(title != null ? title : getString(TAB_TITLES[index]));
		backButton.setVisibility(View.GONE);
		showRightButton();
	}

	/** The search conditions, the square's share and the settings sit on the header's right. */
	private void showRightButton() {
		int text = 0;
		if ("search".equals(currentTab)) {
			text = R.string.str_setting_conditions;
		} else if ("square".equals(currentTab) && shareShown) {
			text = R.string.str_share;
		} else if ("personalCenter".equals(currentTab)) {
			text = R.string.str_system_setting;
		}
		rightButton.setVisibility(text == 0 ? View.GONE : View.VISIBLE);
		if (text != 0) {
			rightButton.setText(text);
		}
	}

	public void setHeaderTitleAndTab(String tabName, String title) {
		tabTitles.put(tabName, title);
		if (tabName.equals(currentTab)) {
			titleView.setText(title);
		}
	}

	/** The square page's title; with back shown, the header's back button steps back in its web page. */
	public void setHeaderTitleOrBack(final String title, final boolean showBack) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setHeaderTitleAndTab("square", title);
				backButton.setVisibility(showBack && "square".equals(currentTab) ? View.VISIBLE
						: View.GONE);
			}
		});
	}

	public void showShareButton() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				shareShown = true;
				showRightButton();
			}
		});
	}

	public void hideShareButton() {
		shareShown = false;
		showRightButton();
	}

	/** Tab pages can't animate their own starts; the host does. */
	public void openPageTransition() {
		overridePendingTransition(R.anim.finish_trans_in_anim, R.anim.finish_trans_out_anim);
	}

	/** Opens a web page (an ad) in the square. */
	public void openUrl(String url) {
		switchTab("square");
		Intent intent = new Intent("com.activity.square.square.load.ad");
		intent.putExtra("url", url);
		sendBroadcast(intent);
	}

	public void loadSquareAd(String url) {
		openUrl(url);
	}

	/** The messages tab shows every unread message, notice and news item. */
	private void updateCount() {
		long count = AgentApplication.totalCount + AgentApplication.newsCount;
		countView.setText(count > 99 ? getString(R.string.str_99) : String.valueOf(count));
		countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (v.getId() == TAB_IDS[i]) {
				switchTab(TAB_NAMES[i]);
				return;
			}
		}
		if (v.getId() == R.id.main_box_btn_back) {
			CommonUtils.sendActionBroadcast(this, "com.galtaza.activity.square.webview.goback", "goback");
		} else if ("search".equals(currentTab)) {
			CommonUtils.sendActionBroadcast(this, "com.galtaza.activity.search.searchMain",
					"searchSetting");
		} else if ("personalCenter".equals(currentTab)) {
			startActivity(new Intent(this, Setting.class));
			openPageTransition();
		} else if ("square".equals(currentTab)) {
			String shareText = UserConfig.getUserString(this, squareShareTextKey);
			ShareDialog shareDialog = new ShareDialog(this, R.style.Dialog_loading);
			shareDialog.setCanceledOnTouchOutside(true);
			shareDialog.setText(shareText);
			shareDialog.setDetails(shareText);
			shareDialog.setUrl(UserConfig.getUserString(this, squareShareUrlKey));
			shareDialog.setShareType(1);
			shareDialog.show();
		}
	}

	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		if (id.equals(messageCountRequestId)) {
			httpService.cancelRequest(id);
			readMessageCount(this, data == null ? "" : new String(CommonUtils.readBytes(data)));
		}
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {
	}
}
