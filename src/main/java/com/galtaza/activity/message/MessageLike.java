/*
 * Shows two pull-to-refresh lists of like records, received and sent, as the two pages of a
 * ViewPager, with a tab button for each page. Each list is fetched one page at a time from the
 * "praiselist" endpoint with type=1 or type=2. onReponse matches the response id against the last
 * stored request id and posts the body to the main-thread handler. The handler parses the JSON,
 * appends the items to receiveItems or sendItems and refreshes the adapter that reads that list.
 * The received list loads in onCreate; the sent list loads only the first time its page is
 * selected.
 */
package com.galtaza.activity.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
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
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.chat.ChatManager;
import com.galtaza.service.file.VolleyImageLoader;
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
import org.json.JSONObject;

/**
 * 消息盒子赞列表
 */
public class MessageLike extends BaseActivity implements OnClickListener,
        ResponseCallback {
    // 返回按钮
    private Button backButton;
    // 收到的赞列表按钮
    private Button receiveTabButton;
    // 发出的赞列表按钮
    private Button sendTabButton;
    // 翻页组件
    private ViewPager viewPager;
    // 收到的赞列表组件
    private PullToRefreshListView receiveListView;
    // 发出的赞列表组件
    private PullToRefreshListView sendListView;
    // 翻页适配器
    private LikePagerAdapter pagerAdapter;
    // 页面集合
    private ArrayList<View> pageViews;
    // 收到的赞列表分页视图
    private View receivePageView;
    // 发出的赞列表分页视图
    private View sendPageView;
    // 收到的赞列表适配器
    private ReceiveAdapter receiveAdapter;
    // 发出的赞列表适配器
    private SendAdapter sendAdapter;
    // 收到的赞列表请求ID
    private Object receiveRequestId;
    // 发出的赞列表请求ID
    private Object sendRequestId;
    // 收到的赞列表为空时显示的视图
    private View receiveEmptyView;
    // 发出的赞列表为空时显示的视图
    private View sendEmptyView;
    // 收到的赞列表为空提示
    private LinearLayout receiveEmptyBox;
    // 发出的赞列表为空提示
    private LinearLayout sendEmptyBox;
    // 收到的赞列表无法连接错误提示
    private LinearLayout receiveErrorBox;
    // 发出的赞列表无法连接错误提示
    private LinearLayout sendErrorBox;
    // 无法连接重试按钮
    private Button receiveRetryButton;
    // 无法连接重试按钮
    private Button sendRetryButton;

    /**
     * One parsed like record, filled field by field from a JSON entry in the handler and read by
     * both adapters' getView.
     */
    public class LikeItem {
        public String oid;
        public String remark;
        public String avatarUrl;
        public String nickname;
        /**
         * Kept as the server's int and turned into a String only when CommonUtils.formatTime
         * formats it for the row.
         */
        public int time;
        public String feedDesc;
        public String feedImage;
        public String sex;
        /**
         * A value of 1 shows the row's new marker; openProfile sets it to 0 so the marker
         * disappears on the next redraw.
         */
        public int isNew;
        // 0零表示不显示，1表示PC在线、2表示APP在线、3表示IOS在线
        public int online;
        /**
         * getView chooses the row title from this: 99 and 94 each have their own string, and every
         * other value falls back to the news string.
         */
        public int feedType;
        public int feedImageShow;
        public String feedId;
        public String contentType;
    }

    // 收到的赞列表
    protected ArrayList<LikeItem> receiveItems = new ArrayList<LikeItem>();

    // 发出的赞列表
    protected ArrayList<LikeItem> sendItems = new ArrayList<LikeItem>();

    // 收到的赞列表当前页
    private int receivePage = 1;

    // 收到的赞列表页条数
    private final int pageSize = 10;

    // 发出的赞列表当前页
    private int sendPage = 1;

    // 当前页索引；0:收到的赞列表,1:发出的赞列表
    private int currentPage = 0;

    // 发出的赞列表是否已开始加载
    private boolean sendLoaded = false;

    // 发出的赞列表是否第一次加载
    private boolean sendFirstLoad = true;

    // 收到的赞列表是否第一次加载
    private boolean receiveFirstLoad = true;

    /**
     * Builds both empty-state views and both list pages, wires their listeners, binds the pager
     * and starts the first received-list request, which is the only request issued from here.
     */
    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_like);
        mContext = this;
        backButton = (Button) findViewById(R.id.header_btn_left);
        receiveTabButton = (Button) findViewById(R.id.messageBoxLikeReceiveListButton);
        sendTabButton = (Button) findViewById(R.id.messageBoxLikeSendListButton);
        viewPager = (ViewPager) findViewById(R.id.messageBoxLikeViewPager);
        backButton.setText(R.string.str_zan);
        backButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_back), null, null, null);
        // 收到的赞列表数据为空时提示
        receiveEmptyView = LayoutInflater.from(mContext).inflate(R.layout.empty_data_tpl, null);
        // receiveEmptyView is a detached layout instance; it becomes visible only once the handler
        // passes it to setEmptyView. The empty box and the error box inside it are toggled so that
        // one of the two shows at a time.
        TextView emptyDataJumpTitle1 = (TextView) receiveEmptyView.findViewById(R.id.emptyDataJumpTitle);
        receiveEmptyBox = (LinearLayout) receiveEmptyView.findViewById(R.id.emptyDataJumpBox);
        receiveErrorBox = (LinearLayout) receiveEmptyView.findViewById(R.id.network_error_box);
        receiveRetryButton = (Button) receiveEmptyView.findViewById(R.id.network_error_btn_refresh);
        Button emptyDataJumpButton1 = (Button) receiveEmptyView.findViewById(R.id.emptyDataJumpButton);
        emptyDataJumpTitle1.setText(R.string.str_never_get_zan);
        emptyDataJumpButton1.setText(R.string.str_got_to_recommend);
        // The "no data" box is visible by default; case 3 of the handler hides it and shows the
        // network error box instead when a connection error arrives while the list is empty.
        receiveEmptyBox.setVisibility(View.VISIBLE);
        // Sends the user to MainBox with tabName "recommend" and finishes this screen, so back
        // does not return to the empty list.
        emptyDataJumpButton1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(mContext, MainBox.class);
                mainIntent.putExtra("tabName", "recommend");
                startActivity(mainIntent);
                finish();
                setActivityInAnimation();
            }
        });

        // 发出的赞列表为空提示
        sendEmptyView = LayoutInflater.from(mContext).inflate(R.layout.empty_data_tpl, null);
        // Same structure as the received-side empty view, with its own inflated instance so the
        // two pages can show different states at once.
        TextView emptyDataJumpTitle2 = (TextView) sendEmptyView.findViewById(R.id.emptyDataJumpTitle);
        sendEmptyBox = (LinearLayout) sendEmptyView.findViewById(R.id.emptyDataJumpBox);
        sendErrorBox = (LinearLayout) sendEmptyView.findViewById(R.id.network_error_box);
        sendRetryButton = (Button) sendEmptyView.findViewById(R.id.network_error_btn_refresh);
        Button emptyDataJumpButton2 = (Button) sendEmptyView.findViewById(R.id.emptyDataJumpButton);
        emptyDataJumpTitle2.setText(R.string.str_never_send_zan);
        emptyDataJumpButton2.setText(R.string.str_got_to_recommend);
        sendEmptyBox.setVisibility(View.VISIBLE);
        emptyDataJumpButton2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(mContext, MainBox.class);
                mainIntent.putExtra("tabName", "recommend");
                startActivity(mainIntent);
                finish();
                setActivityInAnimation();
            }
        });

        // 加载分页视图
        pageViews = new ArrayList<View>();
        // The same page layout is inflated twice, so each page has its own copy of
        // messageBoxLikePageviewListview. The findViewById calls below therefore return two
        // separate list widgets.
        receivePageView = getLayoutInflater().inflate(
                R.layout.messagebox_like_pageview, null);
        sendPageView = getLayoutInflater().inflate(
                R.layout.messagebox_like_pageview, null);
        // Insertion order fixes the page indices: 0 is received and 1 is sent. currentPage,
        // onPageSelected and the tab clicks all depend on this order.
        pageViews.add(receivePageView);
        pageViews.add(sendPageView);

        // 收到的赞列表
        receiveListView = (PullToRefreshListView) receivePageView
                .findViewById(R.id.messageBoxLikePageviewListview);
        sendListView = (PullToRefreshListView) sendPageView
                .findViewById(R.id.messageBoxLikePageviewListview);

        // 收到的赞适配器
        receiveAdapter = new ReceiveAdapter(this);
        receiveListView.setAdapter(receiveAdapter);
        // Starts in pull-from-end mode, so only pulling past the bottom (the next page) is offered
        // at first. The handler switches to Mode.BOTH after a first page arrives, which also
        // enables pull-down refresh.
        receiveListView.setMode(Mode.PULL_FROM_END);
        receiveListView.setPullToRefreshOverScrollEnabled(false);
        receiveListView
                .setOnRefreshListener(new OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Resetting to page 1 makes the handler clear receiveItems before adding
                        // the fresh results, so a refresh replaces the list instead of appending
                        // to it.
                        receivePage = 1;
                        loadReceiveList();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Requests receivePage as it stands. The handler has already advanced it
                        // after the previous non-empty page, so this fetches the next page.
                        loadReceiveList();
                    }
                });

        // 发出的赞列表适配器
        sendAdapter = new SendAdapter(this);
        sendListView.setAdapter(sendAdapter);
        sendListView.setMode(Mode.PULL_FROM_END);
        sendListView.setPullToRefreshOverScrollEnabled(false);
        sendListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Same reset as the received list: page 1 makes the handler clear sendItems before
                // adding.
                sendPage = 1;
                loadSendList();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                loadSendList();
            }
        });

        // 适配器
        pagerAdapter = new LikePagerAdapter();
        // 绑定适配器
        viewPager.setAdapter(pagerAdapter);
        // Page 0 is shown first, so its tab starts disabled. onPageSelected later disables
        // whichever tab matches the visible page and enables the other.
        receiveTabButton.setEnabled(false);
        // 监听器
        viewPager.setOnPageChangeListener(new PageChangeListener());
        backButton.setOnClickListener(this);
        receiveTabButton.setOnClickListener(this);
        sendTabButton.setOnClickListener(this);
        receiveRetryButton.setOnClickListener(this);
        sendRetryButton.setOnClickListener(this);

        // Only the received list is requested here; the sent list waits until page 1 is first
        // selected (see sendLoaded in onPageSelected).
        loadReceiveList();
    }

    /**
     * loadReceiveList(加载收到的赞列表)
     */
    public synchronized void loadReceiveList() {
        // The page is read into a local and sent as-is; the handler advances receivePage, not this
        // method. Storing the returned id in receiveRequestId lets onReponse tell this response
        // apart from the sent-list one. A newer call overwrites the id, so only the latest
        // received-list request is recognized.
        int page = receivePage;
        // type=1 selects received likes and type=2 sent likes. pageSize is fixed at 10, so page 3
        // asks for records 21 to 30 in the server's paging.
        receiveRequestId = httpService.sendRequestWithParams(this, new String[] {
                "cmiajax/?",
                "mod=relation&func=praiselist&page=" + page + "&pagesize="
                        + pageSize + "&type=1" }, null, "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
        // The dialog is shown only on the first load or after a retry button resets
        // receiveFirstLoad. Paging and pull-to-refresh therefore run without it.
        if (receiveFirstLoad) {
            receiveFirstLoad = false;
            showDialog(6);
        }
    }

    /**
     * loadSendList(加载发出的赞列表)
     */
    public synchronized void loadSendList() {
        // Mirrors loadReceiveList for the sent list, with sendPage, sendRequestId, sendFirstLoad
        // and type=2.
        int page = sendPage;
        sendRequestId = httpService.sendRequestWithParams(this, new String[] {
                "cmiajax/?",
                "mod=relation&func=praiselist&page=" + page + "&pagesize="
                        + pageSize + "&type=2" }, null, "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
        if (sendFirstLoad) {
            sendFirstLoad = false;
            showDialog(6);
        }
    }

    /**
     * Reads the whole body into a String, finds which list it belongs to by comparing id with the
     * stored request ids, and hands it to the handler. The UI is never touched directly here. An
     * id that matches neither list is read and then ignored.
     */
    @Override
    public synchronized void onReponse(Object id, InputStream stream) throws IOException {
        // The stream is read fully before dispatch, because only the resulting String is carried
        // in the Message.
        String result = new String(CommonUtils.readBytes(stream));
        if (id.equals(receiveRequestId)) {
            // The request is cancelled once its body has been read, before the parsed result is
            // posted.
            httpService.cancelRequest(id);

            // 向handler中发送标识
            Message msg = handler.obtainMessage();
            // what=1 routes to the received-list branch, what=2 to the sent-list branch, and
            // what=3 comes from onEvent for connection errors.
            msg.what = 1;
            msg.obj = result;
            handler.sendMessage(msg);
        } else if (id.equals(sendRequestId)) {
            httpService.cancelRequest(id);
            // 向handler中发送标识
            Message msg = handler.obtainMessage();
            msg.what = 2;
            msg.obj = result;
            handler.sendMessage(msg);
        }
    }

    /**
     * A no-argument Handler binds to the thread that creates it. This field is initialized while
     * the activity is constructed, so handleMessage runs on the UI thread, where the lists and
     * views may be changed.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Cases 1 and 2 run the same parse-and-display steps for the received and sent lists.
            // Case 3 shows a connection error on whichever page is current.
            switch (msg.what) {
            // 处理收到的赞信息
            case 1:
                ChatManager ccr;
                try {
                    String result = msg.obj.toString();
                    LikeItem mdc;
                    JSONObject object = new JSONObject(result);
                    JSONObject jsono;
                    // Any retcode other than 1 skips parsing entirely. The code after the try
                    // still refreshes the adapter and ends the refresh, but receivePage is not
                    // advanced, so the next pull asks for the same page again.
                    if (object.optInt("retcode") == 1) {
                        JSONArray data = object.optJSONArray("data");
                        // If "data" is absent, optJSONArray yields null and the length call
                        // throws. The catch branch then shows the same empty or end-of-list state
                        // as an empty array.
                        if (data.length() > 0) {
                            ccr = ServiceLocator.getInstance(
                                    getApplicationContext())
                                    .getChatManager();
                            // receivePage is 1 only on the first fetch or after a pull-down reset,
                            // so this is where old items are dropped before the new page is added.
                            if (receivePage == 1) {
                                // 清空列表
                                receiveItems.clear();
                                // Switching to BOTH after the first non-empty page enables
                                // pull-down refresh as well as loading more.
                                receiveListView
                                        .onRefreshComplete(Mode.BOTH);
                            }
                            for (int i = 0; i < data.length(); i++) {
                                jsono = data.getJSONObject(i);
                                int gid = jsono.optInt("gid");
                                // Only entries whose gid is 1 or 4 become rows; others are
                                // skipped. A page of 10 entries may therefore add fewer than 10
                                // items.
                                if (gid == 1 || gid == 4) {
                                    mdc = new LikeItem();
                                    mdc.feedId = jsono.optString("feedid");
                                    mdc.oid = jsono.optString("oid");
                                    mdc.feedDesc = jsono
                                            .optString("feed_showdesc");
                                    mdc.time = jsono.optInt("time");
                                    mdc.isNew = jsono.optInt("is_new");
                                    mdc.online = jsono.optInt("online");
                                    mdc.avatarUrl = jsono
                                            .optString("its_avatar");

                                    // If an entry has no "itsInfo" object, optJSONObject returns
                                    // null and the chained call throws. The rest of that page is
                                    // abandoned in the catch branch, and the items added before it
                                    // stay in the list.
                                    mdc.nickname = jsono
                                            .optJSONObject("itsInfo")
                                            .optString("nick");
                                    // The sex text is compared with the str_man resource and
                                    // stored as "1" on a match and "0" otherwise. The adapters
                                    // pass this value to CommonUtils.loadAvatar.
                                    mdc.sex = jsono.optJSONObject("itsInfo")
                                            .optString("sex")
                                            .equals(getString(R.string.str_man)) ? "1"
                                            : "0";
                                    mdc.feedImageShow = jsono
                                            .optInt("feed_img_show");
                                    mdc.feedType = jsono.optInt("feed_type");
                                    // feedImage is set only when the key exists; otherwise it
                                    // stays null and getView hides the image view.
                                    if (jsono.has("feed_img")) {
                                        mdc.feedImage = jsono
                                                .optString("feed_img");
                                    }
                                    mdc.contentType = jsono.optString("contentType");
                                    // 添加对象到集合
                                    receiveItems.add(mdc);
                                    // Passes each user's online state and content type to the chat
                                    // manager. The -1 and null arguments are sent unchanged.
                                    ccr.updateContact(mdc.oid, null, -1,
                                            mdc.online, -1, mdc.contentType);
                                }
                            }
                            // The page advances once per non-empty response, whatever the gid
                            // filter kept. For example, the first load uses page 1 and leaves
                            // receivePage at 2, so the next pull-up asks for page 2.
                            receivePage++;
                        } else {
                            // An empty page with no items yet shows the "never received" box and
                            // disables pulling. An empty page after earlier pages instead marks
                            // the end of the list.
                            if (receiveItems.size() <= 0) {
                                receiveEmptyBox.setVisibility(View.VISIBLE);
                                receiveErrorBox.setVisibility(View.GONE);
                                receiveListView.setEmptyView(receiveEmptyView);
                                receiveListView.setMode(Mode.DISABLED);
                            } else {
                                receiveListView.isEnd(Mode.PULL_FROM_START);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Parse failures reach the same two outcomes as an empty page, chosen by
                    // whether any items are already shown.
                    e.printStackTrace();
                    if (receiveItems.size() <= 0) {
                        receiveEmptyBox.setVisibility(View.VISIBLE);
                        receiveErrorBox.setVisibility(View.GONE);
                        receiveListView.setEmptyView(receiveEmptyView);
                        receiveListView.setMode(Mode.DISABLED);
                    } else {
                        receiveListView.isEnd(Mode.PULL_FROM_START);
                    }
                }
                // Runs on every path through case 1, including a failed or non-1 retcode, so the
                // spinner and dialog are always cleared.
                receiveAdapter.notifyDataSetChanged();
                receiveListView.onRefreshComplete();
                dismissMyDialog(-1);
                break;
            // Same steps as case 1, but for sendItems, sendPage, sendListView and the sent-list
            // empty views.
            case 2:
                ChatManager ccs;
                try {
                    String result = msg.obj.toString();
                    LikeItem mds;
                    JSONObject object = new JSONObject(result);
                    JSONObject jsono;
                    if (object.optInt("retcode") == 1) {
                        JSONArray data = object.optJSONArray("data");
                        if (data.length() > 0) {
                            ccs = ServiceLocator.getInstance(
                                    getApplicationContext())
                                    .getChatManager();
                            if (sendPage == 1) {
                                // 清空列表
                                sendItems.clear();
                                sendListView.onRefreshComplete(Mode.BOTH);
                            }

                            for (int i = 0; i < data.length(); i++) {
                                jsono = data.getJSONObject(i);
                                int gid = jsono.optInt("gid");
                                if (gid == 1 || gid == 4) {
                                    mds = new LikeItem();
                                    mds.feedId = jsono.optString("feedid");
                                    mds.oid = jsono.optString("oid");
                                    mds.feedDesc = jsono
                                            .optString("feed_showdesc");
                                    mds.time = jsono.optInt("time");
                                    mds.isNew = jsono.optInt("is_new");
                                    mds.online = jsono.optInt("online");
                                    mds.avatarUrl = jsono
                                            .optString("its_avatar");

                                    mds.nickname = jsono
                                            .optJSONObject("itsInfo")
                                            .optString("nick");
                                    mds.sex = jsono.optJSONObject("itsInfo")
                                            .optString("sex")
                                            .equals(getString(R.string.str_man)) ? "1"
                                            : "0";
                                    mds.feedImageShow = jsono
                                            .optInt("feed_img_show");
                                    mds.feedType = jsono.optInt("feed_type");
                                    if (jsono.has("feed_img")) {
                                        mds.feedImage = jsono
                                                .optString("feed_img");
                                    }
                                    mds.contentType = jsono.optString("contentType");
                                    // 添加对象到集合
                                    sendItems.add(mds);
                                    ccs.updateContact(mds.oid, null, -1,
                                            mds.online, -1, mds.contentType);
                                }
                            }
                            sendPage++;
                        } else {
                            if (sendItems.size() <= 0) {
                                sendEmptyBox.setVisibility(View.VISIBLE);
                                sendErrorBox.setVisibility(View.GONE);
                                sendListView.setEmptyView(sendEmptyView);
                                sendListView.setMode(Mode.DISABLED);
                            } else {
                                sendListView.isEnd(Mode.PULL_FROM_START);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (sendItems.size() <= 0) {
                        sendEmptyBox.setVisibility(View.VISIBLE);
                        sendErrorBox.setVisibility(View.GONE);
                        sendListView.setEmptyView(sendEmptyView);
                        sendListView.setMode(Mode.DISABLED);
                    } else {
                        sendListView.isEnd(Mode.PULL_FROM_START);
                    }
                }
                sendAdapter.notifyDataSetChanged();
                sendListView.onRefreshComplete();
                dismissMyDialog(-1);
                break;
            // Triggered by onEvent on a connection error. Only the page in currentPage is updated,
            // so an error that arrives while the other page is visible goes to that page instead.
            case 3:
                dismissMyDialog(-1);
                // With no items the error box replaces the "no data" box and pulling is disabled;
                // the retry button then restarts loading. With items already shown, a toast
                // appears and the refresh spinner is stopped.
                if (currentPage == 0) {
                    if (receiveItems.size() <= 0) {
                        receiveEmptyBox.setVisibility(View.GONE);
                        receiveErrorBox.setVisibility(View.VISIBLE);
                        receiveListView.setEmptyView(receiveEmptyView);
                        receiveListView.setMode(Mode.DISABLED);
                    } else {
                        CommonUtils.showToast(mContext,
                                getString(R.string.network_error_str));
                        receiveListView.onRefreshComplete();
                    }
                } else if (currentPage == 1) {
                    if (sendItems.size() <= 0) {
                        sendEmptyBox.setVisibility(View.GONE);
                        sendErrorBox.setVisibility(View.VISIBLE);
                        sendListView.setEmptyView(sendEmptyView);
                        sendListView.setMode(Mode.DISABLED);
                    } else {
                        CommonUtils.showToast(mContext,
                                getString(R.string.network_error_str));
                        sendListView.onRefreshComplete();
                    }
                }
                break;
            }
        }
    };

    @Override
    public void onFileDownloaded(Object id, InputStream stream)
            throws IOException {
    }

    @Override
    public void onClick(View paramView) {
        // A retry resets the first-load flag so the dialog shows again, then re-requests the
        // current page number; the page counter is not reset. The retry buttons' ids are not
        // matched below, so they end in the default branch.
        if (paramView.equals(receiveRetryButton)) {
            receiveFirstLoad = true;
            loadReceiveList();
        } else if (paramView.equals(sendRetryButton)) {
            sendFirstLoad = true;
            loadSendList();
        }
        // The tab buttons only move the pager; onPageSelected then updates the tab states and may
        // trigger the first sent-list load.
        switch (paramView.getId()) {
        case R.id.messageBoxLikeReceiveListButton:
            viewPager.setCurrentItem(0, true);
            break;
        case R.id.messageBoxLikeSendListButton:
            viewPager.setCurrentItem(1, true);
            break;
        case R.id.header_btn_left:
            goBack();
            break;
        default:
            break;
        }
    }

    @Override
    public void onEvent(Object paramObject, String paramString) {
        super.onEvent(paramObject, paramString);
        // Only this event string is acted on here, after super.onEvent has run; it is forwarded as
        // message 3 so the error UI is updated on the handler's thread.
        if (paramString.equals("com.galtaza.http.ConnectionError")) {
            handler.sendEmptyMessage(3);
        }
    }

    /**
     * 收到赞适配器
     */
    public class ReceiveAdapter extends BaseAdapter {
        /**
         * The adapter keeps no copy of the data: getCount and getView read the outer receiveItems,
         * so the handler's changes take effect on notifyDataSetChanged.
         */
        private final Context context;

        public ReceiveAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return receiveItems.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the position, not the LikeItem; getView reads receiveItems directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            // A fresh holder is filled only when a new row is inflated. A recycled row replaces it
            // with the holder stored in its tag, which keeps the previous row's imageRequest so it
            // can be cancelled.
            ViewHolder vh = new ViewHolder();

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.messagebox_like_list_item_tpl, null);
                vh.avatarView = (ImageView) convertView
                        .findViewById(R.id.messageLikeAvatar);
                vh.nicknameView = (TextView) convertView
                        .findViewById(R.id.messageLikeNickname);
                vh.timeView = (TextView) convertView
                        .findViewById(R.id.messageLikeTime);
                vh.titleView = (TextView) convertView
                        .findViewById(R.id.messageLikeTitle);
                vh.descView = (TextView) convertView
                        .findViewById(R.id.messageLikeDesc);
                vh.imageView = (ImageView) convertView
                        .findViewById(R.id.messageLikeImg);
                vh.descBoxView = (LinearLayout) convertView
                        .findViewById(R.id.messageLikeDescBox);
                vh.newView = (ImageView) convertView
                        .findViewById(R.id.messageLikeUserNewImg);
                vh.onlineView = (ImageView) convertView
                        .findViewById(R.id.messageLikeUserOnline);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            final LikeItem mdc = receiveItems.get(position);

            // Cancels the avatar load started for this recycled row's previous item, so a late
            // response cannot draw the wrong avatar.
            if (vh.imageRequest != null) {
                vh.imageRequest.cancelRequest();
            }
            vh.imageRequest = CommonUtils.loadAvatar(volleyImageLoader,
                    mdc.avatarUrl, vh.avatarView, mdc.sex);
            vh.nicknameView.setText(mdc.nickname);
            vh.timeView.setText(CommonUtils.formatTime(context,
                    String.valueOf(mdc.time)));
            // Removes a and img tags from the description before emoticon conversion. A null or
            // empty result hides the description view below.
            String content = CommonUtils.stripTags(mdc.feedDesc, "a,img");

            // For feedType 99 the row shows only the say-hello title, and the description box is
            // hidden whatever the content or image.
            if (mdc.feedType == 99) {
                vh.titleView.setText(R.string.str_get_say_hello);

                vh.descBoxView.setVisibility(View.GONE);
            } else {
                boolean isDescShow = true;
                boolean isImgShow = true;
                if (mdc.feedType == 94) {
                    vh.titleView.setText(R.string.str_get_zan_photo);
                } else {
                    vh.titleView.setText(R.string.str_get_zan_news);
                }
                // The text goes through FaceConversionUtil into a SpannableString;
                // LinkMovementMethod makes any link spans in it clickable.
                if (content != null && !CommonUtils.isEmpty(content)) {
                    SpannableString spannableString = FaceConversionUtil
                            .getInstace().getExpressionStringAll(mContext,
                                    content, vh.descView, 0);
                    vh.descView.setText(spannableString);
                    vh.descView.setMovementMethod(LinkMovementMethod
                            .getInstance());
                    vh.descView.setVisibility(View.VISIBLE);
                } else {
                    isDescShow = false;
                    vh.descView.setVisibility(View.GONE);
                }

                if (mdc.feedImage != null && !CommonUtils.isEmpty(mdc.feedImage)) {
                    imageLoader.displayImage(mdc.feedImage, vh.imageView);
                    vh.imageView.setVisibility(View.VISIBLE);
                } else {
                    isImgShow = false;
                    vh.imageView.setVisibility(View.GONE);
                }
                // The description box is hidden only when both its text and its image are hidden,
                // so a row with neither leaves no empty gap.
                if (isDescShow || isImgShow) {
                    vh.descBoxView.setVisibility(View.VISIBLE);
                } else {
                    vh.descBoxView.setVisibility(View.GONE);
                }
            }

            // Every row sets both visibility states explicitly, because recycled views keep
            // whatever the previous item set.
            if (mdc.isNew == 1) {
                vh.newView.setVisibility(View.VISIBLE);
            } else {
                vh.newView.setVisibility(View.GONE);
            }
            // 是否在线 0零表示不显示，1表示PC在线、2表示APP在线、3表示IOS在线
            if (mdc.online == 1) {
                vh.onlineView.setVisibility(View.VISIBLE);
                vh.onlineView.setImageResource(R.drawable.icn_zaixian);
            } else if (mdc.online == 2) {
                vh.onlineView.setVisibility(View.VISIBLE);
                vh.onlineView.setImageResource(R.drawable.icn_zaixian_app);
            } else if (mdc.online == 3) {
                vh.onlineView.setVisibility(View.VISIBLE);
                vh.onlineView.setImageResource(R.drawable.icn_zaixian_ios);
            } else {
                vh.onlineView.setVisibility(View.GONE);
            }

            // 监听器
            vh.avatarView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View paramView) {
                    // position and mdc are final captures, so each click opens the item that was
                    // bound when this row was last drawn.
                    openProfile(mdc.oid, mdc.nickname, position);
                }
            });
            vh.nicknameView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View paramView) {
                    openProfile(mdc.oid, mdc.nickname, position);
                }
            });

            // The tag is set on every call, so both newly inflated and recycled rows carry the
            // holder for the next reuse.
            convertView.setTag(vh);
            return convertView;
        }

        /**
         * Opens HomeMain with the user's uid and nickname, then clears the item's new flag and
         * redraws, which hides its new marker.
         */
        private void openProfile(String uid, String nickname, int position) {
            Intent profileIntent = new Intent(context, HomeMain.class);
            profileIntent.putExtra("uid", uid);
            profileIntent.putExtra("nickname", nickname);
            MessageLike.this.startActivity(profileIntent);
            MessageLike.this.setActivityInAnimation();

            receiveItems.get(position).isNew = 0;
            receiveAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 发出赞适配器
     */
    public class SendAdapter extends BaseAdapter {

        /**
         * Same row binding as ReceiveAdapter, but it reads sendItems and uses the "send" title
         * strings.
         */
        private final Context context;

        public SendAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return sendItems.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            ViewHolder vh = new ViewHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.messagebox_like_list_item_tpl, null);
                vh.avatarView = (ImageView) convertView
                        .findViewById(R.id.messageLikeAvatar);
                vh.nicknameView = (TextView) convertView
                        .findViewById(R.id.messageLikeNickname);
                vh.timeView = (TextView) convertView
                        .findViewById(R.id.messageLikeTime);
                vh.titleView = (TextView) convertView
                        .findViewById(R.id.messageLikeTitle);
                vh.descView = (TextView) convertView
                        .findViewById(R.id.messageLikeDesc);
                vh.imageView = (ImageView) convertView
                        .findViewById(R.id.messageLikeImg);
                vh.descBoxView = (LinearLayout) convertView
                        .findViewById(R.id.messageLikeDescBox);
                vh.newView = (ImageView) convertView
                        .findViewById(R.id.messageLikeUserNewImg);
                vh.onlineView = (ImageView) convertView
                        .findViewById(R.id.messageLikeUserOnline);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Binding below matches ReceiveAdapter step for step; only the list and the title
            // resources differ.
            final LikeItem mdc = sendItems.get(position);

            if (vh.imageRequest != null) {
                vh.imageRequest.cancelRequest();
            }
            vh.imageRequest = CommonUtils.loadAvatar(volleyImageLoader,
                    mdc.avatarUrl, vh.avatarView, mdc.sex);
            vh.nicknameView.setText(mdc.nickname);
            vh.timeView.setText(CommonUtils.formatTime(context,
                    String.valueOf(mdc.time)));
            String content = CommonUtils.stripTags(mdc.feedDesc, "a,img");

            if (mdc.feedType == 99) {
                vh.titleView.setText(R.string.str_send_say_hello);
                vh.descBoxView.setVisibility(View.GONE);
            } else {
                boolean isDescShow = true;
                boolean isImgShow = true;
                if (mdc.feedType == 94) {
                    vh.titleView.setText(R.string.str_send_zan_photo);
                } else {
                    vh.titleView.setText(R.string.str_send_zan_news);
                }
                if (content != null && !CommonUtils.isEmpty(content)) {
                    SpannableString spannableString = FaceConversionUtil
                            .getInstace().getExpressionStringAll(mContext,
                                    content, vh.descView, 0);
                    vh.descView.setText(spannableString);
                    vh.descView.setMovementMethod(LinkMovementMethod
                            .getInstance());
                    vh.descView.setVisibility(View.VISIBLE);
                } else {
                    isDescShow = false;
                    vh.descView.setVisibility(View.GONE);
                }
                if (mdc.feedImage != null && !CommonUtils.isEmpty(mdc.feedImage)) {
                    imageLoader.displayImage(mdc.feedImage, vh.imageView);
                    vh.imageView.setVisibility(View.VISIBLE);
                } else {
                    isImgShow = false;
                    vh.imageView.setVisibility(View.GONE);
                }
                if (isDescShow || isImgShow) {
                    vh.descBoxView.setVisibility(View.VISIBLE);
                } else {
                    vh.descBoxView.setVisibility(View.GONE);
                }
            }
            if (mdc.isNew == 1) {
                vh.newView.setVisibility(View.VISIBLE);
            } else {
                vh.newView.setVisibility(View.GONE);
            }
            // 是否在线 0零表示不显示，1表示PC在线、2表示APP在线、3表示IOS在线
            if (mdc.online == 1) {
                vh.onlineView.setVisibility(View.VISIBLE);
                vh.onlineView.setImageResource(R.drawable.icn_zaixian);
            } else if (mdc.online == 2) {
                vh.onlineView.setVisibility(View.VISIBLE);
                vh.onlineView.setImageResource(R.drawable.icn_zaixian_app);
            } else if (mdc.online == 3) {
                vh.onlineView.setVisibility(View.VISIBLE);
                vh.onlineView.setImageResource(R.drawable.icn_zaixian_ios);
            } else {
                vh.onlineView.setVisibility(View.GONE);
            }

            // 监听器
            vh.avatarView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View paramView) {
                    openProfile(mdc.oid, mdc.nickname, position);
                }
            });
            vh.nicknameView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View paramView) {
                    openProfile(mdc.oid, mdc.nickname, position);
                }
            });

            convertView.setTag(vh);
            return convertView;
        }

        private void openProfile(String uid, String nickname, int position) {
            Intent profileIntent = new Intent(context, HomeMain.class);
            profileIntent.putExtra("uid", uid);
            profileIntent.putExtra("nickname", nickname);
            MessageLike.this.startActivity(profileIntent);
            MessageLike.this.setActivityInAnimation();
            // Clears the new flag on the sent-list item and redraws the sent list, as the received
            // adapter does for its own list.
            sendItems.get(position).isNew = 0;
            sendAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Shared by both adapters and stored as each row view's tag. The fields are filled only when a
     * row is first inflated.
     */
    public class ViewHolder {
        ImageView avatarView;
        TextView nicknameView;
        TextView timeView;
        TextView titleView;
        TextView descView;
        ImageView imageView;
        LinearLayout descBoxView;
        ImageView onlineView;
        ImageView newView;
        /**
         * The pending avatar load for this row, kept so that getView can cancel it when the row is
         * reused.
         */
        public VolleyImageLoader.VolleyImageResponse imageRequest;
    }

    /**
     * Keeps currentPage, the tab enable states and the lazy sent-list load in step with the
     * visible page.
     */
    private class PageChangeListener implements OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            // The handler's case 3 reads currentPage to decide which list shows a connection
            // error.
            currentPage = arg0;
            if (arg0 == 0) {
                receiveTabButton.setEnabled(false);
                sendTabButton.setEnabled(true);
            } else if (arg0 == 1) {
                receiveTabButton.setEnabled(true);
                sendTabButton.setEnabled(false);
                // sendLoaded ensures the sent list is requested only the first time page 1 is
                // shown; later visits rely on pulls and retry.
                if (!sendLoaded) {
                    sendLoaded = true;
                    loadSendList();
                }
            }
        }
    }

    /**
     * 翻页适配器
     */
    private class LikePagerAdapter extends PagerAdapter {

        /**
         * Removes the page view that instantiateItem added for this position.
         */
        @Override
        public void destroyItem(View v, int position, Object obj) {
            // 删除页卡
            ((ViewPager) v).removeView(pageViews.get(position));
        }

        @Override
        public void finishUpdate(View arg0) {

        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(View v, int position) {
            // 添加页卡
            ((ViewPager) v).addView(pageViews.get(position));
            // The page view itself is returned as the page key, which is why isViewFromObject
            // compares by reference.
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public Parcelable saveState() {
            // Returns no saved state, so the pager adapter stores nothing for restoreState to
            // read.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled by goBack and the event is consumed, so the default finish never runs
        // for the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 带finish动画的返回更新
     */
    public void goBack() {
        // Starts MainBox with tabName "messageBox" instead of just closing, then calls
        // finish(true).
        Intent mainIntent = new Intent(mContext, MainBox.class);
        mainIntent.putExtra("tabName", "messageBox");
        mContext.startActivity(mainIntent);
        finish(true);
    }
}
