/*
 * Shows two paged visitor lists side by side in a ViewPager, each made of a PullToRefreshListView,
 * an adapter and a backing list of VisitorInfo. loadOppoList and loadMyList send a paged request
 * through httpService and keep the returned id. onReponse matches the incoming id against those
 * ids, parses the JSON into the matching list, advances that list's page number and posts the view
 * updates to the UI thread. The first list loads in onCreate, and the second loads only the first
 * time its page is selected. Connection errors arrive through onEvent and are shown by the handler
 * on whichever tab is current.
 */
package com.galtaza.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.homepage.HomeMain;
import com.galtaza.log.Logger;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.chat.ChatManager;
import com.galtaza.util.CommonUtils;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase.Mode;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.galtaza.widget.pulltorefresh.PullToRefreshListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 看过我的和我看过的的列表
 * 
 */
public class MessageSeen extends BaseActivity implements OnClickListener, ResponseCallback {

	private Button backButton;
	private Button oppoListButton;		// 看过我的按钮
	private Button myListButton;		// 我看过的按钮
	private ViewPager pager;			// 看过我的和我看过的列表
	/**
	 * Holds exactly two pages in a fixed order: index 0 is the oppo page and index 1 is the my
	 * page. SeenPagerAdapter positions, currentTab and the tab buttons all rely on this order.
	 */
	private ArrayList<View> pageViews;	// 用于放入看过我的和我看过的列表的数组
	private SeenPagerAdapter pagerAdapter;	// ViewPager所需的数据
	private View oppoPage;				// 看过我的View
	private View myPage;					// 我看过的View
	private PullToRefreshListView oppoListView;	// 看过我的列表
	private PullToRefreshListView myListView;	// 我看过的列表
	
	private View oppoEmptyView;			// 看过我的列表没数据时的显示
	private LinearLayout oppoErrorBox;	// 看过我的列表网络错误时的显示
	private Button oppoRefreshButton;	// 刷新按钮
	private LinearLayout oppoEmptyJumpBox;	// 引导至推荐界面的控件
	private View myEmptyView;			// 我看过的列表没数据时的显示
	private LinearLayout myErrorBox;		// 我看过的列表网络错误时的显示
	private Button myRefreshButton;		// 刷新按钮
	private LinearLayout myEmptyJumpBox;	// 引导至推荐界面的控件
	private OppoListAdapter oppoAdapter;	// 看过我的listview的adapter
	private MyListAdapter myAdapter;		// 我看过的listview的adapter
	/**
	 * Each page number starts at 1 and grows by one after every response that carries a non-empty
	 * data array. A pull-down resets it to 1, so the next response clears the list before
	 * appending.
	 */
	private int oppoPageNumber = 1;		// 看过我的页码
	private int myPageNumber = 1;		// 我看过的页码
	/**
	 * Sent as the pagesize parameter of every request for both lists.
	 */
	private final int pageSize = 10;
	/**
	 * Set by PageChangeListener.onPageSelected. The handler reads it to pick which list shows a
	 * connection error, because the error event carries no request id.
	 */
	private int currentTab = 0;			// 标记正在看的是哪个列表
	/**
	 * Guards the lazy first load of the second list so that it happens at most once, on the first
	 * selection of page 1.
	 */
	private boolean myListLoaded = false;
	
	/**
	 * These hold the ids returned by sendRequestWithParams. onReponse handles a response for a
	 * list only when its uId equals the id stored by that list's latest load call.
	 */
	private Object oppoRequestId;		// 看过我的数据
	private Object myRequestId;			// 我看过的数据
	
	/**
	 * When true, the next load shows dialog 6. The flag is cleared on first use, so later paging
	 * and pull loads run without a dialog; the refresh buttons set it back to true.
	 */
	private boolean oppoNeedsDialog = true;		// 是否弹窗的标记
	private boolean myNeedsDialog = true;
	
	protected ArrayList<VisitorInfo> oppoVisitors = new ArrayList<VisitorInfo>();	// 存放看过我的数据
	protected ArrayList<VisitorInfo> myVisitors = new ArrayList<VisitorInfo>();		// 存放我看过的数据
	
	/**
	 * Builds the views in a set order: the header, the two empty views, the two pages with their
	 * list views and adapters, the pager, then the first load, and finally the click listeners.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_seen);
		Logger.info("likai-test","messageSeen----oncreat()");
		// mContext must be set before the LayoutInflater.from(mContext) calls and the intents
		// below, which all use it.
		mContext = this;
		
		// 获取界面控件
		backButton = (Button) findViewById(R.id.header_btn_left);
		oppoListButton = (Button) findViewById(R.id.messageBoxSeenOppoListButton);
		myListButton = (Button) findViewById(R.id.messageBoxSeenMyListButton);
		pager = (ViewPager) findViewById(R.id.messageBoxSeenViewPager);
		
		backButton.setText(R.string.str_recently_access);
		backButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_back), null, null, null);
		
		// 看过我的列表没有数据时的显示
		oppoEmptyView = LayoutInflater.from(mContext).inflate(R.layout.empty_data_tpl, null);
		// The empty template contains both a jump box and a network error box. onReponse later
		// shows the jump box, while the handler shows the error box, whose refresh button reloads
		// the list.
		TextView emptyDataJumpTitle1 = (TextView) oppoEmptyView.findViewById(R.id.emptyDataJumpTitle);
		oppoEmptyJumpBox = (LinearLayout) oppoEmptyView.findViewById(R.id.emptyDataJumpBox);
		oppoErrorBox = (LinearLayout) oppoEmptyView.findViewById(R.id.network_error_box);
		oppoRefreshButton = (Button) oppoEmptyView.findViewById(R.id.network_error_btn_refresh);
		Button emptyDataJumpButton1 = (Button) oppoEmptyView.findViewById(R.id.emptyDataJumpButton);
		emptyDataJumpTitle1.setText(R.string.str_nobody_access_you);
		emptyDataJumpButton1.setText(R.string.str_got_to_recommend);
		oppoEmptyJumpBox.setVisibility(View.VISIBLE);
		
		// 看过我的列表无数据时，引至推荐界面
		emptyDataJumpButton1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both empty views send the same intent with tabName "recommend" and then finish
				// this activity, so back does not return to this screen.
				Intent intentMB = new Intent(mContext, MainBox.class);
				intentMB.putExtra("tabName", "recommend");
				startActivity(intentMB);
				finish();
				setActivityInAnimation();
			}
		});
		
		// 我看过的列表没有数据时的显示
		myEmptyView = LayoutInflater.from(mContext).inflate(R.layout.empty_data_tpl, null);
		// A second, separate inflation of the same template, so each list owns its own empty view,
		// jump box and refresh button.
		TextView emptyDataJumpTitle2 = (TextView) myEmptyView.findViewById(R.id.emptyDataJumpTitle);
		myEmptyJumpBox = (LinearLayout) myEmptyView.findViewById(R.id.emptyDataJumpBox);
		myErrorBox = (LinearLayout) myEmptyView.findViewById(R.id.network_error_box);
		myRefreshButton = (Button) myEmptyView.findViewById(R.id.network_error_btn_refresh);
		Button emptyDataJumpButton2 = (Button) myEmptyView.findViewById(R.id.emptyDataJumpButton);
		emptyDataJumpTitle2.setText(R.string.str_no_access_other);
		emptyDataJumpButton2.setText(R.string.str_got_to_recommend);
		myEmptyJumpBox.setVisibility(View.VISIBLE);
		
		// 我看过的列表无数据时，引至推荐界面
		emptyDataJumpButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentMB = new Intent(mContext, MainBox.class);
				intentMB.putExtra("tabName", "recommend");
				startActivity(intentMB);
				finish();
				setActivityInAnimation();
			}
		});
		
		// 设置看过我的和我看过的两个PageView
		pageViews = new ArrayList<View>();
		// Both pages come from the same layout, so each list view is looked up by the same id
		// inside its own page rather than through the activity.
		oppoPage = getLayoutInflater().inflate(R.layout.messagebox_like_pageview, null);
		myPage = getLayoutInflater().inflate(R.layout.messagebox_like_pageview, null);
		pageViews.add(oppoPage);
		pageViews.add(myPage);
		
		oppoListView = (PullToRefreshListView) oppoPage.findViewById(R.id.messageBoxLikePageviewListview);
		myListView = (PullToRefreshListView) myPage.findViewById(R.id.messageBoxLikePageviewListview);
		oppoAdapter = new OppoListAdapter();
		oppoListView.setAdapter(oppoAdapter);
		// With PULL_FROM_END only a pull at the bottom fires onPullUpToRefresh. A first-page
		// response later passes Mode.BOTH to onRefreshComplete.
		oppoListView.setMode(Mode.PULL_FROM_END);
		oppoListView.setPullToRefreshOverScrollEnabled(false);
		// Set a listener to be invoked when the list should be refreshed.
		oppoListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resetting to 1 makes onReponse clear oppoVisitors before adding the new entries,
				// which replaces the list instead of extending it.
				oppoPageNumber = 1;
				loadOppoList();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Requests the page after the last loaded one, because oppoPageNumber was already
				// advanced when that page arrived.
				loadOppoList();
			}
		});
		
		// The second list gets the same setup, using its own page counter and loadMyList.
		myAdapter = new MyListAdapter();
		myListView.setAdapter(myAdapter);
		myListView.setMode(Mode.PULL_FROM_END);
		myListView.setPullToRefreshOverScrollEnabled(false);
		myListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				myPageNumber = 1;
				loadMyList();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMyList();
			}
		});
		
		// 设置ViewPager需要的数据
		pagerAdapter = new SeenPagerAdapter();
		pager.setAdapter(pagerAdapter);
		
		// 设置默认为看过我的模块
		oppoListButton.setEnabled(false);
		// 看过我的和我看过的组成的ViewPager滑动时的监听
		pager.setOnPageChangeListener(new PageChangeListener());
		// 先加载看过我的数据，我看过的数据暂时先延迟加载
		loadOppoList();
		
		
		// All five buttons share onClick. The two refresh buttons are told apart by identity, and
		// the tab and back buttons by view id.
		backButton.setOnClickListener(this);
		oppoListButton.setOnClickListener(this);
		myListButton.setOnClickListener(this);
		oppoRefreshButton.setOnClickListener(this);
		myRefreshButton.setOnClickListener(this);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Logger.info("likai-test","messageSeen----onResume()");
	}
	
	/**
	 * Builds the query from oppoPageNumber, pageSize and type=1, then stores the new request id.
	 * Being synchronized on the activity, this cannot interleave with onReponse, so the id is
	 * never replaced while a response is being routed.
	 */
	public synchronized void loadOppoList() {
		oppoRequestId = httpService.sendRequestWithParams(MessageSeen.this, new String[] { "cmiajax/?", "mod=relation&func=visitlist&page=" + oppoPageNumber + "&pagesize=" + pageSize + "&type=1" }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		if (oppoNeedsDialog) {
			oppoNeedsDialog = false;
			showDialog(6);
		}
	}

	public synchronized void loadMyList() {
		// Same as loadOppoList except that it sends myPageNumber and type=2 and stores the id in
		// myRequestId.
		myRequestId = httpService.sendRequestWithParams(MessageSeen.this, new String[] { "cmiajax/?", "mod=relation&func=visitlist&page=" + myPageNumber + "&pagesize=" + pageSize + "&type=2" }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		if (myNeedsDialog) {
			myNeedsDialog = false;
			showDialog(6);
		}
	}

	/**
	 * Reads the whole stream into a String using the platform default charset and routes it by id.
	 * Every view change is wrapped in runOnUiThread, so it runs on the UI thread whichever thread
	 * delivers the response.
	 */
	@Override
	public synchronized void onReponse(Object uId, InputStream is) throws IOException {
		byte[] data = CommonUtils.readBytes(is);
		String repsonse = new String(data);
		/*
		 * 这两个if判断是判断是看过我的数据还是我看过的数据是返回来的
		 * */
		if (uId.equals(oppoRequestId)) {
			// The request is cancelled by its id as soon as its response arrives.
			httpService.cancelRequest(uId);
			try {
				JSONObject result = new JSONObject(repsonse);
				int retcode = result.optInt("retcode");
				// Only a retcode of 1 reads the data; optInt yields 0 when the key is missing. For
				// any other code the final runnable still notifies the adapter, ends the refresh
				// and dismisses the dialog, and the page number stays the same.
				if (retcode == 1) {
					// optJSONArray returns null when "data" is missing or not an array. In that
					// case length() throws and the catch block handles the response like an empty
					// page.
					final JSONArray data2 = result.optJSONArray("data");
					if (data2.length() > 0) {
						JSONObject dataCell;
						int gid;
						JSONObject imfo;
						ChatManager cm = ServiceLocator.getInstance(getApplicationContext()).getChatManager();
						// Example: after pages 1 to 3 have loaded 30 entries, a pull-down sets the
						// page to 1. This response then clears the list, adds up to 10 entries,
						// and the page becomes 2.
						if (oppoPageNumber == 1) {
							oppoVisitors.clear();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									oppoListView.onRefreshComplete(Mode.BOTH);
								}
							});
						}
						// Only entries whose gid is 1 or 4 are kept, but the page still advances
						// by one. Example: if 7 of 10 entries match, the list grows by 7 and the
						// page goes from 2 to 3.
						for (int i = 0; i < data2.length(); i++) {
							dataCell = data2.optJSONObject(i);
							gid = dataCell.optInt("gid");
							if (gid == 1 || gid == 4) {
								// If an entry has no itsInfo object, the calls on imfo throw and
								// the catch block ends this page. Entries added before that point
								// stay in the list, and the page number does not advance.
								imfo = dataCell.optJSONObject("itsInfo");
								VisitorInfo visitor = new VisitorInfo();
								// uid, nick, age, location, salary and sex come from the nested
								// itsInfo object; time, its_avatar, online, is_new and photocount
								// come from the outer entry.
								visitor.uid = imfo.optString("uid"); // 用户id
								visitor.visitTime = dataCell.optString("time"); // 访问时间
								visitor.avatarUrl = dataCell.optString("its_avatar"); // 头像地址
								visitor.nickname = imfo.optString("nick"); // 昵称
								visitor.age = imfo.optInt("age");	// 年龄
								visitor.liveLocation = imfo.optString("live_location");	// 现居城市
								visitor.liveSublocation = imfo.optString("live_sublocation");	// 现居区域
								visitor.salary = imfo.optString("salary");	// 年薪
								visitor.online = dataCell.optInt("online"); // 在线提示
								visitor.isNew = dataCell.optInt("is_new"); // 新标签
								visitor.photoCount = dataCell.optInt("photocount");	// 照片数量
								// sexCode becomes "1" only when the sex text equals the localized
								// str_man string; any other value, including a missing one, gives
								// "0".
								visitor.sexCode = imfo.optString("sex").equals(getString(R.string.str_man)) ? "1" : "0";
								visitor.contentType = imfo.optString("contentType");
								
								oppoVisitors.add(visitor);
								// Each kept visitor is pushed to ChatManager with its online value
								// and contentType, passing null and -1 for the remaining
								// arguments.
								cm.updateContact(visitor.uid, null, -1, visitor.online, -1, visitor.contentType);
							}
						}
						oppoPageNumber += 1;
					} else {
						// An empty data array means no more pages. With nothing loaded yet, the
						// jump box is shown, the error box is hidden, the empty view is attached
						// and pulling is disabled; otherwise isEnd marks the end of the list.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (oppoVisitors.size() <= 0) {
									oppoEmptyJumpBox.setVisibility(View.VISIBLE);
									oppoErrorBox.setVisibility(View.GONE);
									oppoListView.setEmptyView(oppoEmptyView);
									oppoListView.setMode(Mode.DISABLED);
								} else {
									oppoListView.isEnd(PullToRefreshBase.Mode.PULL_FROM_START);
								}
							}
						});
					}
				}
			} catch (Exception e) {
				// Any parse failure is treated like an empty page: the empty state appears if
				// nothing is loaded, and otherwise the list is marked as ended.
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (oppoVisitors.size() <= 0) {
							oppoEmptyJumpBox.setVisibility(View.VISIBLE);
							oppoErrorBox.setVisibility(View.GONE);
							oppoListView.setEmptyView(oppoEmptyView);
							oppoListView.setMode(Mode.DISABLED);
						} else {
							oppoListView.isEnd(PullToRefreshBase.Mode.PULL_FROM_START);
						}
					}
				});
			}
			// This runs for every response matched to this list, whatever the outcome. It is
			// queued after the earlier runnables from this call, so the adapter is notified after
			// any empty-view change.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					oppoAdapter.notifyDataSetChanged();
					oppoListView.onRefreshComplete();
					dismissMyDialog(-1);
				}
			});
			
		} else if (uId.equals(myRequestId)) {
			// This branch mirrors the oppo branch for myVisitors and myListView. A response whose
			// id matches neither stored id is ignored.
			httpService.cancelRequest(uId);
			try {
				JSONObject result = new JSONObject(repsonse);
				int retcode = result.optInt("retcode");
				if (retcode == 1) {
					final JSONArray data2 = result.optJSONArray("data");
					if (data2.length() > 0) {
						JSONObject dataCell;
						int gid;
						JSONObject imfo;
						ChatManager cm = ServiceLocator.getInstance(getApplicationContext()).getChatManager();
						if (myPageNumber == 1) {
							myVisitors.clear();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									myListView.onRefreshComplete(Mode.BOTH);
								}
							});
						}
						for (int i = 0; i < data2.length(); i++) {
							dataCell = data2.optJSONObject(i);
							gid = dataCell.optInt("gid");
							if (gid == 1 || gid == 4) {
								imfo = dataCell.optJSONObject("itsInfo");
								VisitorInfo visitor = new VisitorInfo();
								visitor.uid = imfo.optString("uid"); // 用户id
								visitor.visitTime = dataCell.optString("time"); // 访问时间
								visitor.avatarUrl = dataCell.optString("its_avatar"); // 头像地址
								visitor.nickname = imfo.optString("nick"); // 昵称
								visitor.age = imfo.optInt("age");	// 年龄
								visitor.liveLocation = imfo.optString("live_location");	// 现居城市
								visitor.liveSublocation = imfo.optString("live_sublocation");	// 现居区域
								visitor.salary = imfo.optString("salary");	// 年薪
								visitor.online = dataCell.optInt("online"); // 在线提示
								visitor.isNew = dataCell.optInt("is_new"); // 新标签
								visitor.photoCount = dataCell.optInt("photocount");	// 照片数量
								visitor.sexCode = imfo.optString("sex").equals(getString(R.string.str_man)) ? "1" : "0";
								visitor.contentType = imfo.optString("contentType");
								
								myVisitors.add(visitor);
								cm.updateContact(visitor.uid, null, -1, visitor.online, -1, visitor.contentType);
							}
						}
						myPageNumber += 1;
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (myVisitors.size() <= 0) {
									myEmptyJumpBox.setVisibility(View.VISIBLE);
									myErrorBox.setVisibility(View.GONE);
									myListView.setEmptyView(myEmptyView);
									myListView.setMode(Mode.DISABLED);
								} else {
									myListView.isEnd(PullToRefreshBase.Mode.PULL_FROM_START);
								}
							}
						});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (myVisitors.size() <= 0) {
							myEmptyJumpBox.setVisibility(View.VISIBLE);
							myErrorBox.setVisibility(View.GONE);
							myListView.setEmptyView(myEmptyView);
							myListView.setMode(Mode.DISABLED);
						} else {
							myListView.isEnd(PullToRefreshBase.Mode.PULL_FROM_START);
						}
					}
				});
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					myAdapter.notifyDataSetChanged();
					myListView.onRefreshComplete();
					dismissMyDialog(-1);
				}
			});
		}

	}

	@Override
	public void onFileDownloaded(Object uId, InputStream is) throws IOException {
	}

	/**
	 * Each refresh button sets its dialog flag again and reloads using the current page number,
	 * which stays at 1 until a response with entries arrives.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(oppoRefreshButton)) {
			oppoNeedsDialog = true;
			loadOppoList();
		} else if (v.equals(myRefreshButton)) {
			myNeedsDialog = true;
			loadMyList();
		}
		// Both refresh buttons share the id network_error_btn_refresh, which matches no case, so
		// only the tab and back buttons act in this switch.
		switch(v.getId()){
		case R.id.messageBoxSeenOppoListButton:
			// Changing the pager item fires onPageSelected, which updates the tab buttons and can
			// trigger the lazy load; selecting the page already shown changes nothing.
			pager.setCurrentItem(0, true);
			break;
		case R.id.messageBoxSeenMyListButton:
			pager.setCurrentItem(1, true);
			break;
		case R.id.header_btn_left:
			goToMessageBox();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only the connection error event is acted on here. It is forwarded as message 3, so the
	 * handler makes the view changes on the thread that created it, which for an activity field is
	 * the main thread.
	 */
	@Override
	public void onEvent(Object sender, String type) {
		super.onEvent(sender, type);
		if (type.equals("com.galtaza.http.ConnectionError")) {
			handler.sendEmptyMessage(3);
		}
	}
	
	/**
	 * For the current tab only: when its list is empty, the jump box is hidden, the error box with
	 * its refresh button is shown, and pulling is disabled. When the list has entries, a toast
	 * appears and the refresh animation ends. The other tab is left as it is.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				dismissMyDialog(-1);
				if (currentTab == 0) {
					if (oppoVisitors.size() <= 0) {
						oppoEmptyJumpBox.setVisibility(View.GONE);
						oppoErrorBox.setVisibility(View.VISIBLE);
						oppoListView.setEmptyView(oppoEmptyView);
						oppoListView.setMode(Mode.DISABLED);
					} else {
						CommonUtils.showToast(mContext, getString(R.string.network_error_str));
						oppoListView.onRefreshComplete();
					}
				} else if (currentTab == 1) {
					if (myVisitors.size() <= 0) {
						myEmptyJumpBox.setVisibility(View.GONE);
						myErrorBox.setVisibility(View.VISIBLE);
						myListView.setEmptyView(myEmptyView);
						myListView.setMode(Mode.DISABLED);
					} else {
						CommonUtils.showToast(mContext, getString(R.string.network_error_str));
						myListView.onRefreshComplete();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	// back btn
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and leads to MainBox; every other key goes to the superclass.
		boolean retval = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goToMessageBox();
			retval = true;
		} else {
			retval = super.onKeyDown(keyCode, event);
		}
		return retval;
	}

	public void goToMessageBox() {
		// Opens MainBox with tabName "messageBox", the same target as the header back button.
		Intent intentMB = new Intent(mContext, MainBox.class);
		intentMB.putExtra("tabName", "messageBox");
		mContext.startActivity(intentMB);
		finish(true);
	}
	
	/**
	 * A plain holder filled in onReponse and read by the two adapters.
	 */
	public class VisitorInfo {
		public String uid;
		/**
		 * 性别(1男，0女)
		 */						public String sexCode;
		public String visitTime;
		public String avatarUrl;
		public String nickname;
		public int age;
		public String liveLocation;
		public String liveSublocation;
		public String salary;
		public String contentType;
		/**
		 * The adapters show one icon each for 1, 2 and 3, and hide the icon for any other value.
		 */
		public int online;	// 在线方式(1网页,2安卓,3苹果)
		public int status;
		public int isNew;
		public int photoCount;
	}
	
	/**
	 * The <code>PagerAdapter</code> that supplies the two list pages to the <code>ViewPager</code>.
	 */
	private class SeenPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Always 2, the size of pageViews built in onCreate.
			return pageViews.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// the key.
			return view == object;
		}
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			
			// destroyItem removes the view from the pager but keeps it in pageViews, so the list,
			// its adapter and scroll state are reused when the page comes back.
			return pageViews.get(position);
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}
		@Override
		public void finishUpdate(View container) {
			
		}
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}
		@Override
		public Parcelable saveState() {
			// Nothing is saved, so restoreState has nothing to apply.
			return null;
		}
		@Override
		public void startUpdate(View container) {
			
		}
	}
	
	/**
	 * Only onPageSelected acts. It records the tab, disables the selected tab's button to mark it
	 * as current, and starts the one-time load of the second list.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			
		}
		@Override
		public void onPageSelected(int position) {
			currentTab = position;
			if (position == 0) {
				oppoListButton.setEnabled(false);
				myListButton.setEnabled(true);				
			} else if (position == 1) {
				oppoListButton.setEnabled(true);
				myListButton.setEnabled(false);	
				if (!myListLoaded) {
					// The flag is set before loading so that repeated swipes to page 1 do not
					// reload; later loads come from pulls or the refresh button.
					myListLoaded = true;
					loadMyList();
				}
			}
		}
	}
	
	/**
	 * Caches one row's subviews. It is stored as the row's tag at the end of getView and read back
	 * when the row is recycled.
	 */
	public class ViewHolder {
		RelativeLayout box;
		ImageView avatar;
		TextView nicknameText;
		TextView timeText;
		TextView infoText;
		ImageView onlineIcon;
		ImageView newIcon;
	}
	
	/**
	 * Rows come from oppoVisitors; getItem and getItemId both return the position itself.
	 */
	public class OppoListAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return oppoVisitors.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh holder is filled only for newly inflated rows. A recycled row returns the
			// holder set as its tag during its first binding.
			ViewHolder holder = new ViewHolder();
			
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.messagebox_seen_list_item_tpl, null);
				holder.box = (RelativeLayout) convertView.findViewById(R.id.messageSeenBox);
				holder.avatar = (ImageView) convertView.findViewById(R.id.messageSeenAvatar);
				holder.nicknameText = (TextView) convertView.findViewById(R.id.messageSeenNickname);
				holder.timeText = (TextView) convertView.findViewById(R.id.messageSeenTime);
				holder.infoText = (TextView) convertView.findViewById(R.id.messageSeenInfo);
				holder.newIcon = (ImageView) convertView.findViewById(R.id.messageSeenUserNewImg);
				holder.onlineIcon = (ImageView) convertView.findViewById(R.id.messageSeenUserOnline);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final VisitorInfo visitor = oppoVisitors.get(position);
			
			// The avatar URL and the sexCode are passed together to CommonUtils.loadAvatar.
			CommonUtils.loadAvatar(volleyImageLoader, visitor.avatarUrl, holder.avatar, visitor.sexCode);
			
			holder.nicknameText.setText(visitor.nickname);
			
			// 时间显示 -- 调用自定义方法
			long longTime = CommonUtils.toLong(visitor.visitTime);
			// visitTime is converted to a long by CommonUtils.toLong and then back to text for
			// CommonUtils.formatTime.
			String visiteTime = CommonUtils.formatTime(mContext, longTime + "");
			holder.timeText.setText(visiteTime);
			
			// The info line reads age plus str_age, then " | ", then location plus sublocation,
			// then an optional " | " with the photo count plus str_photos. Example: age 28 with 3
			// photos gives "28" plus the age suffix, the location, and "3" plus the photos suffix;
			// an age of 0 shows str_check_ing instead.
			StringBuilder sb = new StringBuilder();
			if (visitor.age > 0) {
				sb.append(visitor.age + getString(R.string.str_age));
			} else {
				sb.append(getString(R.string.str_check_ing));
			}
			sb.append(" | ");
			sb.append(visitor.liveLocation + visitor.liveSublocation);
			if (visitor.photoCount > 0) {
				sb.append(" | ");
				sb.append(visitor.photoCount + getString(R.string.str_photos));
			}
			holder.infoText.setText(sb.toString());
			
			// 跳转到用户个人信息界面
			holder.box.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens HomeMain with the uid and nickname, then sets isNew to 0 on this entry
					// and refreshes the adapter, so the new badge disappears when the user comes
					// back.
					Intent intentHomeMain = new Intent(mContext, HomeMain.class);
					intentHomeMain.putExtra("uid", visitor.uid);
					intentHomeMain.putExtra("nickname", visitor.nickname);
					startActivity(intentHomeMain);
					setActivityInAnimation();
					oppoVisitors.get(position).isNew = 0;
					oppoAdapter.notifyDataSetChanged();
				}
			});
			
			// Values 1, 2 and 3 each pick their own icon; any other value, including 0 when the
			// key is missing, hides the icon.
			if (visitor.online == 1) {
				holder.onlineIcon.setVisibility(View.VISIBLE);
				holder.onlineIcon.setImageResource(R.drawable.icn_zaixian);
			} else if (visitor.online == 2){
				holder.onlineIcon.setVisibility(View.VISIBLE);
				holder.onlineIcon.setImageResource(R.drawable.icn_zaixian_app);
			} else if (visitor.online == 3) {
				holder.onlineIcon.setVisibility(View.VISIBLE);
				holder.onlineIcon.setImageResource(R.drawable.icn_zaixian_ios);
			} else {
				holder.onlineIcon.setVisibility(View.GONE);
			}
			// The new badge shows only when isNew is exactly 1.
			if (visitor.isNew == 1) {
				holder.newIcon.setVisibility(View.VISIBLE);
			} else {
				holder.newIcon.setVisibility(View.GONE);
			}
			
			// The tag is set on every call, so a recycled row always carries the holder it was
			// built with.
			convertView.setTag(holder);
			return convertView;
		}

	}

	/**
	 * Mirrors OppoListAdapter over myVisitors, using the same row layout, info line, icons and
	 * click behaviour.
	 */
	public class MyListAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return myVisitors.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.messagebox_seen_list_item_tpl, null);
				holder.box = (RelativeLayout) convertView.findViewById(R.id.messageSeenBox);
				holder.avatar = (ImageView) convertView.findViewById(R.id.messageSeenAvatar);
				holder.nicknameText = (TextView) convertView.findViewById(R.id.messageSeenNickname);
				holder.timeText = (TextView) convertView.findViewById(R.id.messageSeenTime);
				holder.infoText = (TextView) convertView.findViewById(R.id.messageSeenInfo);
				holder.newIcon = (ImageView) convertView.findViewById(R.id.messageSeenUserNewImg);
				holder.onlineIcon = (ImageView) convertView.findViewById(R.id.messageSeenUserOnline);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final VisitorInfo visitor = myVisitors.get(position);
			
			CommonUtils.loadAvatar(volleyImageLoader, visitor.avatarUrl, holder.avatar, visitor.sexCode);
			
			holder.nicknameText.setText(visitor.nickname);
			
			// 时间显示 -- 调用自定义方法
			long longTime = CommonUtils.toLong(visitor.visitTime);
			String visiteTime = CommonUtils.formatTime(mContext, longTime + "");
			holder.timeText.setText(visiteTime);
			
			StringBuilder sb = new StringBuilder();
			if (visitor.age > 0) {
				sb.append(visitor.age + getString(R.string.str_age));
			} else {
				sb.append(getString(R.string.str_check_ing));
			}
			sb.append(" | ");
			sb.append(visitor.liveLocation + visitor.liveSublocation);
			if (visitor.photoCount > 0) {
				sb.append(" | ");
				sb.append(visitor.photoCount + getString(R.string.str_photos));
			}
			holder.infoText.setText(sb.toString());
			
			// Clicking opens HomeMain for this visitor and clears the visitor's new badge in
			// myVisitors.
			holder.box.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intentHomeMain = new Intent(mContext, HomeMain.class);
					intentHomeMain.putExtra("uid", visitor.uid);
					intentHomeMain.putExtra("nickname", visitor.nickname);
					startActivity(intentHomeMain);
					setActivityInAnimation();
					myVisitors.get(position).isNew = 0;
					myAdapter.notifyDataSetChanged();
				}
			});
			
			if (visitor.online == 1) {
				holder.onlineIcon.setVisibility(View.VISIBLE);
				holder.onlineIcon.setImageResource(R.drawable.icn_zaixian);
			} else if (visitor.online == 2){
				holder.onlineIcon.setVisibility(View.VISIBLE);
				holder.onlineIcon.setImageResource(R.drawable.icn_zaixian_app);
			} else if (visitor.online == 3) {
				holder.onlineIcon.setVisibility(View.VISIBLE);
				holder.onlineIcon.setImageResource(R.drawable.icn_zaixian_ios);
			} else {
				holder.onlineIcon.setVisibility(View.GONE);
			}
			if (visitor.isNew == 1) {
				holder.newIcon.setVisibility(View.VISIBLE);
			} else {
				holder.newIcon.setVisibility(View.GONE);
			}
			
			convertView.setTag(holder);
			return convertView;
		}

	}

}
