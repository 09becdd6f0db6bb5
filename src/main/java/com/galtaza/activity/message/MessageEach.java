package com.galtaza.activity.message;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.format.DateFormat;
import android.view.KeyEvent;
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
import com.galtaza.activity.MainBox;
import com.galtaza.activity.commen.AuthDialog;
import com.galtaza.activity.homepage.HomeMain;
import com.galtaza.log.Logger;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.chat.ChatManager;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.UserConfig;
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
 * 
 * @Description: 消息 - 相互喜欢
 */
public class MessageEach extends BaseActivity implements OnClickListener, ResponseCallback {

    /**
     * One pull-to-refresh list per page, each looked up inside its own page view, which is
     * inflated from the same messagebox_like_pageview layout.
     */
    private PullToRefreshListView mutualListView;
    private PullToRefreshListView likeMeListView;
    private PullToRefreshListView focusListView;

    /**
     * Each list's empty view is inflated from empty_data_tpl and holds both the "go to recommend"
     * jump box and a network error box. The response handlers show the jump box and hide the error
     * box, and messageHandler does the reverse.
     */
    private View mutualEmptyView;
    private View likeMeEmptyView;
    private View focusEmptyView;

    /**
     * Jump boxes are visible once a list has finished loading with no rows. A connection error
     * hides them so the network error box can show in their place.
     */
    private LinearLayout    mutualEmptyJumpBox;
    private LinearLayout     likeMeEmptyJumpBox;
    private LinearLayout    focusEmptyJumpBox;
    
    /**
     * Header back button; onClick routes it to backToMain, which opens the messageBox tab of
     * MainBox.
     */
    private Button          headerLeftButton;
    /* 相互喜欢 */
    private Button          mutualTabButton;
    /* TA喜欢我的 */
    private Button          likeMeTabButton;
    /* 我喜欢TA */
    private Button          focusTabButton;
    /* ViewPager */
    private ViewPager       pager;
    /* ViewPager Adapter */
    private PageAdapter     pageAdapter;
    /**
     * Page order is like-me, mutual, focus. Indices 0, 1 and 2 must stay in step with the tab
     * buttons' setCurrentItem calls, the onPageSelected branches and the currentTab checks in
     * messageHandler.
     */
    private ArrayList<View> pageViews;
    /* Page View */
    private View            mutualPage;
    private View            likeMePage;
    private View            focusPage;

    /* 相互喜欢-TA喜欢我-我喜欢TA-列表适配 */
    private MutualAdapter     mutualAdapter;
    private LikeMeAdapter     likeMeAdapter;
    private FocusAdapter      focusAdapter;

    /* 相互喜欢 请求ID */
    private Object mutualRequest;
    /* 我喜欢 请求ID */
    private Object focusRequest;
    /* 取消喜欢 请求ID */
    private Object cancelFocusRequest;
    /* TA喜欢我 请求ID */
    private Object likeMeRequest;
    /* 获取消息数量 */
    private Object countRequest;
    
    /* 相互喜欢列表 */
    protected ArrayList<UserItem> mutualList = new ArrayList<UserItem>();
    /* 我喜欢列表 */
    protected ArrayList<UserItem> focusList = new ArrayList<UserItem>();
    /* TA喜欢我列表 */
    protected ArrayList<UserItem> likeMeList = new ArrayList<UserItem>();
    /* 相互喜欢当前查询分页数 */
    private int   mutualPageNumber = 1;
    /* 每页记录数 */
    private final int   pageSize = 10;
    /* 我喜欢当前查询分页数 */
    private int   focusPageNumber = 1;
    /* TA喜欢我当前查询分页数 */
    private int   likeMePageNumber = 1;
    /* 当前选项卡 */
    private int   currentTab = 0;
    /* 我喜欢列表是否已经加载 */
    private boolean focusLoaded = false;
    /* 相互喜欢列表是否已经加载 */
    private boolean mutualLoaded = false;

    /**
     * Shown by messageHandler when a connection error arrives while the mutual list is still
     * empty. Its retry button sets mutualFirstLoad back to true and requests the current mutual
     * page again.
     */
    private LinearLayout mutualNetworkErrorBox;
    private Button mutualRetryButton;

    /**
     * Unread badges on the like-me and mutual tabs. They are filled from intent extras or the
     * countnew response, and hidden again after that list's response has been handled.
     */
    private TextView likeMeCountView;
    private TextView mutualCountView;
    
    /**
     * Network error box and retry button inside the focus empty view. They are used the same way
     * as the mutual pair.
     */
    private LinearLayout focusNetworkErrorBox;
    private Button focusRetryButton;

    /**
     * Network error box and retry button inside the like-me empty view. They are used the same way
     * as the mutual pair.
     */
    private LinearLayout likeMeNetworkErrorBox;
    private Button likeMeRetryButton;

    /* 记录取消喜欢的位置 */
    private int pendingCancelPosition = 0;

    /** 相互喜欢列表第一次请求 */
    private boolean mutualFirstLoad = true;
    /** TA喜欢我的列表第一次请求 */
    private boolean likeMeFirstLoad = true;
    /** 我喜欢列表第一次请求 */
    private boolean focusFirstLoad = true;
    
    /**
     * Uids already added to each list. Parsing uses them to skip a user who appears again on a
     * later page. They are cleared together with their list, only when a page-1 response carries
     * rows.
     */
    private final ArrayList<String> mutualIds = new ArrayList<String>();
    private final ArrayList<String> focusIds = new ArrayList<String>();
    private final ArrayList<String> likeMeIds = new ArrayList<String>();
    /**
     * One-time hint over the focus page. It is shown when focus rows exist, the focus page is on
     * screen and the "message_each_guide" user flag is unset; tapping it hides it and sets the
     * flag.
     */
    private LinearLayout guideLayout;

    /**
     * Builds the three pages and their empty views, wires the refresh listeners and click
     * handlers, then requests the unread counts and the first like-me page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_each);
        // mContext is used below by the inflaters, intents and dialogs, so it is set before any of
        // them.
        mContext = this;
        Intent intent = getIntent();
        headerLeftButton     = (Button)findViewById(R.id.header_btn_left);
        mutualTabButton         = (Button)findViewById(R.id.messageBoxEachListButton);
        focusTabButton         = (Button)findViewById(R.id.messageBoxMyListButton);
        pager               = (ViewPager)findViewById(R.id.messageBoxEachViewPager);
        likeMeTabButton  = (Button)findViewById(R.id.messageBoxLikeMeListButton);
        likeMeCountView  = (TextView)findViewById(R.id.messageBoxLikeMeListCount);
        mutualCountView = (TextView)findViewById(R.id.messageBoxEachListCount);
        guideLayout = (LinearLayout)findViewById(R.id.message_each_guide);
        headerLeftButton.setText(R.string.str_like);

        headerLeftButton.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.icn_back), null, null, null);

        // The mutual badge appears only for a positive eachCount extra. When the extra is absent
        // or is zero, the badge keeps its layout-defined visibility.
        if(null != intent && intent.hasExtra("eachCount")){
            int eachCount = intent.getIntExtra("eachCount", 0);
            if(eachCount > 0){
                mutualCountView.setVisibility(View.VISIBLE);
                mutualCountView.setText(eachCount+"");
            }
        }
        
        // Same rule for the like-me badge, using the fansCount extra.
        if(null != intent && intent.hasExtra("fansCount")){
            int fansCount = intent.getIntExtra("fansCount", 0);
            if(fansCount > 0){
                likeMeCountView.setVisibility(View.VISIBLE);
                likeMeCountView.setText(fansCount+"");
            }
        }
        // This empty view is only attached to the list later, by setEmptyView in the response or
        // error paths. Until then an empty list shows nothing.
        mutualEmptyView = LayoutInflater.from(mContext).inflate(R.layout.empty_data_tpl, null);
        TextView    emptyDataJumpTitle = (TextView)mutualEmptyView.findViewById(R.id.emptyDataJumpTitle);
        mutualEmptyJumpBox = (LinearLayout)mutualEmptyView.findViewById(R.id.emptyDataJumpBox);
        mutualNetworkErrorBox = (LinearLayout)mutualEmptyView.findViewById(R.id.network_error_box);
        mutualRetryButton     = (Button)mutualEmptyView.findViewById(R.id.network_error_btn_refresh);
        Button      emptyDataJumpButton = (Button)mutualEmptyView.findViewById(R.id.emptyDataJumpButton);
        emptyDataJumpTitle.setText(R.string.str_nobody_like_each_other);
        emptyDataJumpButton.setText(R.string.str_got_to_recommend);
        // The jump box starts visible. The network error box is only toggled on later, by
        // messageHandler.
        mutualEmptyJumpBox.setVisibility(View.VISIBLE);
        // The empty-state button opens the recommend tab of MainBox and finishes this activity, so
        // back does not return here.
        emptyDataJumpButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(mContext, MainBox.class);
                intent.putExtra("tabName", "recommend");
                startActivity(intent);
                finish();
                setActivityInAnimation();
            }
        });
        // Empty view for the focus list, built the same way as the mutual one but with its own
        // title text.
        focusEmptyView = LayoutInflater.from(mContext).inflate(R.layout.empty_data_tpl, null);
        TextView focusEmptyJumpTitle = (TextView)focusEmptyView.findViewById(R.id.emptyDataJumpTitle);
        focusEmptyJumpBox = (LinearLayout)focusEmptyView.findViewById(R.id.emptyDataJumpBox);
        focusNetworkErrorBox = (LinearLayout)focusEmptyView.findViewById(R.id.network_error_box);
        focusRetryButton     = (Button)focusEmptyView.findViewById(R.id.network_error_btn_refresh);
        Button      focusEmptyJumpButton = (Button)focusEmptyView.findViewById(R.id.emptyDataJumpButton);
        focusEmptyJumpTitle.setText(R.string.str_not_focus_anybody);
        focusEmptyJumpButton.setText(R.string.str_got_to_recommend);
        focusEmptyJumpBox.setVisibility(View.VISIBLE);
        focusEmptyJumpButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, MainBox.class);
                intent.putExtra("tabName", "recommend");
                startActivity(intent);
                finish();
                setActivityInAnimation();
            }
        });
        // Empty view for the like-me list, built the same way with its own title text.
        likeMeEmptyView = LayoutInflater.from(mContext).inflate(R.layout.empty_data_tpl, null);
        TextView    likeMeEmptyJumpTitle = (TextView)likeMeEmptyView.findViewById(R.id.emptyDataJumpTitle);
        likeMeEmptyJumpBox = (LinearLayout)likeMeEmptyView.findViewById(R.id.emptyDataJumpBox);
        likeMeNetworkErrorBox = (LinearLayout)likeMeEmptyView.findViewById(R.id.network_error_box);
        likeMeRetryButton     = (Button)likeMeEmptyView.findViewById(R.id.network_error_btn_refresh);
        Button      likeMeEmptyJumpButton = (Button)likeMeEmptyView.findViewById(R.id.emptyDataJumpButton);
        likeMeEmptyJumpTitle.setText(R.string.str_nobody_like);
        likeMeEmptyJumpButton.setText(R.string.str_got_to_recommend);
        likeMeEmptyJumpBox.setVisibility(View.VISIBLE);
        likeMeEmptyJumpButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(mContext, MainBox.class);
                intent.putExtra("tabName", "recommend");
                startActivity(intent);
                finish();
                setActivityInAnimation();
            }
        });
        pageViews = new ArrayList<View>();
        /* 初始化相互喜欢PageView */
        mutualPage = getLayoutInflater().inflate(R.layout.messagebox_like_pageview, null);
        /* 初始化我喜欢PageView */
        focusPage = getLayoutInflater().inflate(R.layout.messagebox_like_pageview, null);
        /* 初始化TA喜欢PageView */
        likeMePage = getLayoutInflater().inflate(R.layout.messagebox_like_pageview, null);
        // The add order fixes the page indices: likeMePage is 0, mutualPage is 1 and focusPage is
        // 2.
        pageViews.add(likeMePage);
        pageViews.add(mutualPage);
        pageViews.add(focusPage);
        
        /***** 相互喜欢 *****/
        mutualListView = (PullToRefreshListView) mutualPage.findViewById(R.id.messageBoxLikePageviewListview);
        /***** 我喜欢 *****/
        focusListView = (PullToRefreshListView) focusPage.findViewById(R.id.messageBoxLikePageviewListview);
        /***** TA喜欢我 *****/
        likeMeListView = (PullToRefreshListView) likeMePage.findViewById(R.id.messageBoxLikePageviewListview);
        /**
         * 相互喜欢列表
         */
        mutualAdapter = new MutualAdapter();
        // The adapters read the activity's lists directly, so those lists must be changed before
        // notifyDataSetChanged is called.
        mutualListView.setAdapter(mutualAdapter);
        /* 设置模式 */
        mutualListView.setMode(Mode.BOTH);
        /* 取消overscroll效果 */
        mutualListView.setPullToRefreshOverScrollEnabled(false);
        /* 设置刷新监听器 */
        mutualListView.setOnRefreshListener(new OnRefreshListener2 <ListView>() {
            // Pull-down resets the page to 1, so the response clears the old rows before adding
            // the new ones. The clear only happens when that response actually carries rows.
            @Override public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                mutualPageNumber = 1;
                loadMutualList();
            }
            // Pull-up reuses the current page number, which the response handler has already moved
            // one past the last non-empty page it received.
            @Override public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) { loadMutualList(); }
        });
        /**
         * 我喜欢列表
         */
        focusAdapter = new FocusAdapter();
        focusListView.setAdapter(focusAdapter);
        /* 设置模式 */
        focusListView.setMode(Mode.BOTH);
        /* 取消overscroll效果 */
        focusListView.setPullToRefreshOverScrollEnabled(false);
        /* 设置刷新监听器 */
        focusListView.setOnRefreshListener(new OnRefreshListener2 <ListView>() {
            // Pull-down on the focus list restarts at page 1, with the same clear-on-data
            // behaviour as the mutual list.
            @Override public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                focusPageNumber = 1;
                loadFocusList();
            }
            // Pull-up on the focus list requests the next unread page.
            @Override public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) { loadFocusList(); }
        });
        /**
         * TA喜欢我列表
         */
        likeMeAdapter = new LikeMeAdapter();
        likeMeListView.setAdapter(likeMeAdapter);
        /* 设置模式 */
        likeMeListView.setMode(Mode.PULL_FROM_END);
        /* 取消overscroll效果 */
        likeMeListView.setPullToRefreshOverScrollEnabled(false);
        /* 设置刷新监听器 */
        likeMeListView.setOnRefreshListener(new OnRefreshListener2 <ListView>() {
            // The like-me list starts in PULL_FROM_END mode, so only pull-up loading is offered at
            // first. The pull-down handler is still registered for when the mode changes.
            @Override public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                likeMePageNumber = 1;
                loadLikeMeList();
            }
            // Pull-up on the like-me list requests the next page.
            @Override public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) { loadLikeMeList(); }
        });
        
        
        // The page-change listener is attached only after setCurrentItem(0). For that reason the
        // initial tab-button states are set by hand below, instead of through onPageSelected.
        pageAdapter = new PageAdapter();
        pager.setAdapter(pageAdapter);
        pager.setCurrentItem(0, true);
        // 设置选项卡可点击状态
        mutualTabButton.setEnabled(true);
        // The disabled button marks the selected tab. Here that is like-me, because page 0 is
        // shown first.
        likeMeTabButton.setEnabled(false);
        focusTabButton.setEnabled(true);
        pager.setOnPageChangeListener(new PageChangeListener());

        // 加载未读消息数
        loadNewCount();
        // 加载“TA喜欢我”列表 - 默认第一次加载此列表
        loadLikeMeList();
        // This activity's onClick dispatches the header button, the three tab buttons, the guide
        // overlay and the three retry buttons.
        headerLeftButton.setOnClickListener(this);
        mutualTabButton.setOnClickListener(this);
        focusTabButton.setOnClickListener(this);
        likeMeTabButton.setOnClickListener(this);
        guideLayout.setOnClickListener(this);
        mutualRetryButton.setOnClickListener(this);
        focusRetryButton.setOnClickListener(this);
        likeMeRetryButton.setOnClickListener(this);
    }

    /**
     * 
     * @Description: 取消喜欢某人
     * @param uid
     */
    private synchronized void deleteFocus(String uid){
        // Shows loading dialog 6 before sending the request. The cancelFocusRequest branch of
        // onReponse dismisses it. A second call replaces the stored tag, so only the latest delete
        // response is matched.
        showDialog(6);
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("mod=relation&func=delete_focus&oid=")
                  .append(uid);
        cancelFocusRequest = httpService.sendRequestWithParams(this, 
                new String[] {"cmiajax/?", urlBuilder.toString()}, 
                null,
                "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    @Override
    protected void onResume(){
        // The auth check runs only when a profile is loaded. The list patches below also require a
        // profile and at least one row.
        super.onResume();
        // One index variable is reused for every scan below, and each scan resets it to 0 first.
        int z = 0;
        /** 检测用户权限 */
        if(null != userManager.getProfile()){
            
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            Editor editor = sharedPreferences.edit();
            String key = "authLayerDateTime";
            // The empty default means a user who was never prompted always differs from today's
            // value, so the prompt opens.
            String tmpValue = sharedPreferences.getString(key, "");
            String value = DateFormat.format("yyyyMMdd", System.currentTimeMillis()) + userManager.getProfile().uid; 
            // The auth prompt shows at most once per day per user. The stored value is the current
            // yyyyMMdd day followed by the uid, so it changes when either the day or the logged-in
            // user changes. Users with a certified mobile (mobileAuth 1) never see it.
            if(!tmpValue.equals(value)
                    && userManager.getProfile().mobileAuth != 1){
                /** 打开认证提示界面 */
                Intent authDialogIntent = new Intent(this, AuthDialog.class);
                startActivity(authDialogIntent);
                // The key is written right after the prompt is started. Coming back to this screen
                // the same day as the same user therefore skips it.
                editor.putString(key, value);
                editor.commit();
            }
        }
        
        // Applies changes made on other screens, read from profile fields, to lists that are
        // already loaded.
        if(mutualList.size() > 0){
            // Removes only the first row with the cancelled uid. The uid lists keep each uid to at
            // most one row.
            if(userManager.getProfile() != null && !CommonUtils.isEmpty(userManager.getProfile().cancelledFocusUid)){
                z = 0;
                for(; z<mutualList.size(); z++){
                    if(mutualList.get(z).uid.equals(userManager.getProfile().cancelledFocusUid)){
                        mutualList.remove(z);
                        break;
                    }
                }
                // Called even when no row matched; a refresh with unchanged data is harmless.
                mutualAdapter.notifyDataSetChanged();
            }
            /*
             * 主页的"发消息" 按钮
             */
            if(userManager.getProfile() != null && !CommonUtils.isEmpty(userManager.getProfile().lastChatUid)){
                // Marks every row whose uid matches the last chatted user as a sender. getView
                // then hides that row's isSender icon.
                z = 0;
                for(; z<mutualList.size(); z++){
                    if(mutualList.get(z).uid.equals(userManager.getProfile().lastChatUid)){
                        // 我发过消息了
                        mutualList.get(z).isSender = 1;
                    }
                }
                mutualAdapter.notifyDataSetChanged();
            }
        }
        
        if(focusList.size() > 0){
            if(userManager.getProfile() != null && !CommonUtils.isEmpty(userManager.getProfile().cancelledFocusUid)){
                z = 0;
                for(; z<focusList.size(); z++){
                    if(focusList.get(z).uid.equals(userManager.getProfile().cancelledFocusUid)){
                        focusList.remove(z);
                        break;
                    }
                }
                focusAdapter.notifyDataSetChanged();
            }
            /*
             * 主页的"发消息" 按钮
             */
            if(userManager.getProfile() != null && !CommonUtils.isEmpty(userManager.getProfile().lastChatUid)){
                z = 0;
                for(; z<focusList.size(); z++){
                    if(focusList.get(z).uid.equals(userManager.getProfile().lastChatUid)){
                        // 我发过消息了
                        focusList.get(z).isSender = 1;
                    }
                }
                focusAdapter.notifyDataSetChanged();
            }
        }
        
        // Only lastChatUid applies to the like-me list; cancelledFocusUid is not checked here.
        if(likeMeList.size() > 0){
            /*
             * 主页的"发消息" 按钮
             */
            if(userManager.getProfile() != null && !CommonUtils.isEmpty(userManager.getProfile().lastChatUid)){
                // Sender marking for the like-me list. As the existing note says, removal by
                // cancelledFocusUid does not apply here.
                z = 0;
                for(; z<likeMeList.size(); z++){
                    if(likeMeList.get(z).uid.equals(userManager.getProfile().lastChatUid)){
                        // 我发过消息了
                        likeMeList.get(z).isSender = 1;
                    }
                }
                likeMeAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * 
     * @Description: TA喜欢我列表
     */
    public synchronized void loadLikeMeList(){
        // Builds the query from the current page number. For example, on page 1 it gives
        // "mod=relation&func=attentionlist&page=1&pagesize=10&type=1". The page number is not
        // changed here; only a non-empty response advances it.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("mod=relation&func=attentionlist&page=")
        .append(likeMePageNumber)
        .append("&pagesize=")
        .append(pageSize)
        .append("&type=")
        .append(1);
        /* 获取列表 */
        likeMeRequest = httpService.sendRequestWithParams(this, 
            new String[] {"cmiajax/?", urlBuilder.toString()}, 
            null,
            "REQUEST_TYPE_DATA",
            "SERVER_TYPE_NORMAL");
        // The loading dialog is shown only on the first request, or after a retry button sets the
        // flag again. Later pull loads show no dialog.
        if (likeMeFirstLoad) {
            likeMeFirstLoad = false;
            showDialog(6);
        }
    }
    /**
     * 
     * @Description: 相互喜欢
     */
    public synchronized void loadMutualList(){
        // Same query shape as the like-me list, with type 3.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("mod=relation&func=attentionlist&page=")
        .append(mutualPageNumber)
        .append("&pagesize=")
        .append(pageSize)
        .append("&type=")
        /* 3：相互喜欢 2：我喜欢 1：TA喜欢我 */
        .append(3);
        /* 获取列表 */
        mutualRequest = httpService.sendRequestWithParams(this, 
            new String[] {"cmiajax/?", urlBuilder.toString()}, 
            null,
            "REQUEST_TYPE_DATA",
            "SERVER_TYPE_NORMAL");
        // Dialog rule as for the like-me list: first load or retry only.
        if (mutualFirstLoad) {
            mutualFirstLoad = false;
            showDialog(6);
        }
    }

    /**
     * 
     * @Description: 我喜欢
     */
    public synchronized void loadFocusList(){
        // Same query shape as the like-me list, with type 2.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("mod=relation&func=attentionlist&page=")
        .append(focusPageNumber)
        .append("&pagesize=")
        .append(pageSize)
        .append("&type=")
        /* 3：相互喜欢 2：我喜欢 1：TA喜欢我 */
        .append(2);
        /* 获取列表 */
        focusRequest = httpService.sendRequestWithParams(this, 
            new String[] {"cmiajax/?", urlBuilder.toString()}, 
            null,
            "REQUEST_TYPE_DATA",
            "SERVER_TYPE_NORMAL");
        // Dialog rule as for the like-me list: first load or retry only.
        if (focusFirstLoad) {
            focusFirstLoad = false;
            showDialog(6);
        }
    }

    /**
     * Handles every response sent with this activity as callback. It is synchronized like the load
     * methods, so list and page changes from separate calls do not interleave. View changes are
     * posted with runOnUiThread.
     */
    @Override
    public synchronized void onReponse(Object requestTag, final InputStream is) throws IOException {
        // The body is read fully into a String using the platform default charset, before the tag
        // is checked.
        final String str = new String(CommonUtils.readBytes(is));
        /* 消息数量 */
        if (requestTag.equals(countRequest)) {
            httpService.cancelRequest(requestTag);
            try {
                JSONObject  json = new JSONObject(str);
                // optInt yields 0 when retcode is missing, so such a reply is treated as a failure
                // and nothing is updated.
                int         retcode = json.optInt("retcode");
                if (1 == retcode) {
                    // A missing data object makes the next read throw. The catch below swallows
                    // it, so the counts stay as they were.
                    JSONObject data = json.optJSONObject("data");
                    int likeCount = data.optInt("like");
                    int seenCount = data.optInt("seen");
                    int sysCount = data.optInt("sys");
                    long feedCount = data.optLong("feed");
                    final int eachCount = data.optInt("mutual");
                    int fansCount = data.optInt("fans");
                    int topicCount = data.optInt("topicmsg");
                    // 会话消息数量
                    long localUserCount = ServiceLocator.getInstance(getApplicationContext()).getChatManager().getTotalUnread();
                    // Example: like 2, mutual 1, local chat 3, seen 0, sys 1, fans 4 and topic 0
                    // sum to 11. feedCount is passed separately, not added in.
                    long totalNewMsgCount = likeCount + eachCount + localUserCount + seenCount + sysCount + fansCount + topicCount;
                    setGlobalCount(totalNewMsgCount, feedCount);
                    // - 更新相互喜欢数量
                    if(eachCount > 0){
                        runOnUiThread(new Runnable() { @Override public void run() {
                            mutualCountView.setText(eachCount + "");
                            mutualCountView.setVisibility(View.VISIBLE);
                        }});
                    }
                }
            } catch (Exception e) { e.printStackTrace(); }
        } else
        /* TA喜欢我列表 */
        if (requestTag.equals(likeMeRequest)) {
            httpService.cancelRequest(requestTag);
            try {
                // Logs the full response body under the "dev-test" tag.
                Logger.warn("dev-test", "messageLikeMe-喜欢我的-str:" + str);
                JSONObject json = new JSONObject(str);
                int retcode = json.optInt("retcode");
                if (1 == retcode) {
                    // optJSONArray returns null when data is missing or is not an array. The
                    // length call then throws, and the catch shows the empty state.
                    JSONArray arr = json.optJSONArray("data");
                    // A page with rows is appended. An empty page means the list has reached its
                    // end.
                    if (arr.length() > 0) {
                        final ChatManager cm = ServiceLocator.getInstance(getApplicationContext()).getChatManager();
                        // Clearing happens only after page 1 returns rows, so a failed or empty
                        // refresh keeps the rows already shown. Each non-empty page then moves the
                        // page number up by one; for example, 10 rows on page 1 make the next
                        // pull-up ask for page 2.
                        if (likeMePageNumber == 1) {
                            likeMeList.clear();
                            likeMeIds.clear();
                            runOnUiThread(new Runnable() { public void run() {
                                /* 下拉刷新完成 */
                                likeMeListView.onRefreshComplete(Mode.BOTH);
                            }});
                        }
                        // Only entries with gid 1 or 4 become rows. Other entries are skipped, but
                        // they still count toward the server's page size.
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject data = arr.optJSONObject(i);
                            int gid = data.optInt("gid");
                            if(gid == 1 || gid == 4){
                                // A missing itsInfo throws here. The rest of the page is lost and
                                // the page number is not advanced.
                                JSONObject itsInfo = data.optJSONObject("itsInfo");
                                UserItem item = new UserItem();
                                item.uid = itsInfo.optString("uid");
                                // indexOf scans the uid list, so a user already loaded from an
                                // earlier page is skipped.
                                if(likeMeIds.indexOf(item.uid) == -1){
                                  likeMeIds.add(item.uid);
                                  item.time = data.optString("time");
                                  item.avatar = data.optString("its_avatar");
                                  item.nickname = itsInfo.optString("nick");
                                  item.age = itsInfo.optInt("age");
                                  item.location = itsInfo.optString("live_location");
                                  item.subLocation = itsInfo.optString("live_sublocation");
                                  item.salary = itsInfo.optString("salary"); //月薪
                                  item.online     = data.optInt("online");// 在线状态
                                  item.status = data.optInt("status");// 新喜欢通知
                                  item.photoCount = data.optInt("photocount");// 照片数
                                  item.isSender = data.optInt("is_sender");// 我是否发送过消息
                                  // sexFlag is "1" when the sex text equals the localized str_man
                                  // string and "0" otherwise. loadAvatar receives it in getView.
                                  item.sexFlag = itsInfo.optString("sex").equals(getString(R.string.str_man)) ? "1" : "0";
                                  
                                  likeMeList.add(item);
                                  // Passes the row's uid and online state to the chat manager.
                                  // extra is still null here, since nothing in this activity
                                  // assigns it.
                                  cm.updateContact(item.uid, null, -1, item.online, -1, item.extra);
                                }
                            }
                        }
                        /* 页数 */
                        likeMePageNumber++;
                    } else {
                        // No rows on this page. An empty list gets the empty view with its jump
                        // box and pulling disabled. A non-empty list instead gets isEnd with
                        // PULL_FROM_START.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (likeMeList.size() <= 0) {
                                    likeMeEmptyJumpBox.setVisibility(View.VISIBLE);
                                    likeMeNetworkErrorBox.setVisibility(View.GONE);
                                    
                                    likeMeListView.setEmptyView(likeMeEmptyView);
                                    likeMeListView.setMode(Mode.DISABLED);
                                } else {
                                    likeMeListView.isEnd(Mode.PULL_FROM_START);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Parse errors and null reads land here and get the same UI handling as an empty
                // page.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (likeMeList.size() <= 0) {
                            likeMeEmptyJumpBox.setVisibility(View.VISIBLE);
                            likeMeNetworkErrorBox.setVisibility(View.GONE);
                            
                            likeMeListView.setEmptyView(likeMeEmptyView);
                            likeMeListView.setMode(Mode.DISABLED);
                        } else {
                            likeMeListView.isEnd(Mode.PULL_FROM_START);
                        }
                    }
                });
            }
            // Runs after both success and failure. It refreshes the adapter, ends the refresh
            // indicator, hides the like-me badge and dismisses the loading dialog.
            runOnUiThread(new Runnable() {
                public void run() {
                    /* 更新列表 */
                    likeMeAdapter.notifyDataSetChanged();
                    /* 下拉刷新完成 */
                    likeMeListView.onRefreshComplete();
                    
                    likeMeCountView.setText("");
                    likeMeCountView.setVisibility(View.GONE);
                    /* 隐藏加载对话框 */
                    dismissMyDialog(-1);
                }
            });
        } else
        /* 相互喜欢列表 */
        if (requestTag.equals(mutualRequest)) {
            // Mutual list response. It is parsed the same way as the like-me branch and uses
            // mutualIds for duplicate checks.
            httpService.cancelRequest(requestTag);
            try {
                // Logs the full body under the "dev-test" tag.
                Logger.warn("dev-test", "messageEach-相互喜欢-str:" + str);
                JSONObject json = new JSONObject(str);
                int retcode = json.optInt("retcode");
                if (1 == retcode) {
                    JSONArray arr = json.optJSONArray("data");
                    if (arr.length() > 0) {
                        final ChatManager cm = ServiceLocator.getInstance(getApplicationContext()).getChatManager();
                        // Page 1 with rows replaces the old rows. Later pages append.
                        if (mutualPageNumber == 1) {
                            mutualList.clear();
                            mutualIds.clear();
                            runOnUiThread(new Runnable() { public void run() {
                                /* 下拉刷新完成 */
                                mutualListView.onRefreshComplete(Mode.BOTH);
                            }});
                        }
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject data = arr.optJSONObject(i);
                            int gid = data.optInt("gid");
                            // Same gid 1 or 4 filter as the like-me branch.
                            if(gid == 1 || gid == 4){
                                JSONObject itsInfo = data.optJSONObject("itsInfo");
                                UserItem item = new UserItem();
                                item.uid = itsInfo.optString("uid");
                                // Skips users already in the mutual list.
                                if(mutualIds.indexOf(item.uid) == -1){
                                    mutualIds.add(item.uid);
                                  item.time = data.optString("time");
                                  item.avatar = data.optString("its_avatar");
                                  item.nickname = itsInfo.optString("nick");
                                  item.age = itsInfo.optInt("age");
                                  item.location = itsInfo.optString("live_location");
                                  item.subLocation = itsInfo.optString("live_sublocation");
                                  item.salary = itsInfo.optString("salary"); //月薪
                                  item.online     = data.optInt("online");// 在线状态
                                  item.status = data.optInt("status");// 新喜欢通知
                                  item.photoCount = data.optInt("photocount");// 照片数
                                  item.isSender = data.optInt("is_sender");// 我是否发送过消息
                                  item.sexFlag = itsInfo.optString("sex").equals(getString(R.string.str_man)) ? "1" : "0";
                                  
                                  mutualList.add(item);
                                  cm.updateContact(item.uid, null, -1, item.online, -1, item.extra);
                                }
                            }
                        }
                        /* 页数 */
                        mutualPageNumber++;
                    } else {
                        // Empty page: show the empty view and disable pulling for an empty list,
                        // otherwise mark the end.
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if (mutualList.size() <= 0) {
                                    mutualEmptyJumpBox.setVisibility(View.VISIBLE);
                                    mutualNetworkErrorBox.setVisibility(View.GONE);
                                    
                                    mutualListView.setEmptyView(mutualEmptyView);
                                    mutualListView.setMode(Mode.DISABLED);
                                } else {
                                    mutualListView.isEnd(Mode.PULL_FROM_START);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Failure handling matches the empty-page case above.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (mutualList.size() <= 0) {
                            mutualEmptyJumpBox.setVisibility(View.VISIBLE);
                            mutualNetworkErrorBox.setVisibility(View.GONE);
                            
                            mutualListView.setEmptyView(mutualEmptyView);
                            mutualListView.setMode(Mode.DISABLED);
                        } else {
                            mutualListView.isEnd(Mode.PULL_FROM_START);
                        }
                    }
                });
            }
            // Always runs: refresh the adapter, end the refresh, hide the mutual badge and dismiss
            // the dialog.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    /* 更新列表 */
                    mutualAdapter.notifyDataSetChanged();
                    /* 刷新完成 */
                    mutualListView.onRefreshComplete();
                    
                    mutualCountView.setText("");
                    mutualCountView.setVisibility(View.GONE);
                    /* 隐藏加载对话框 */
                    dismissMyDialog(-1);
                }
            });
        } 
        /* 我喜欢列表 */
        else if (requestTag.equals(focusRequest)) {
            httpService.cancelRequest(requestTag);
            try {
                JSONObject json = new JSONObject(str);
                int retcode = json.optInt("retcode");
                if (1 == retcode) {
                    JSONArray arr = json.optJSONArray("data");
                    if (arr.length() > 0) {
                        final ChatManager cm = ServiceLocator.getInstance(getApplicationContext()).getChatManager();
                        // Page 1 with rows replaces the focus rows and their uid list.
                        if (focusPageNumber == 1) {
                            focusList.clear();
                            focusIds.clear();
                            runOnUiThread(new Runnable() { public void run() {
                                /* 下拉刷新完成 */
                                focusListView.onRefreshComplete(Mode.BOTH);
                            }});
                        }

                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject data = arr.optJSONObject(i);
                            int gid = data.optInt("gid");
                            // Same gid 1 or 4 filter as the other lists.
                            if(gid == 1 || gid == 4){
                                JSONObject itsInfo = data.optJSONObject("itsInfo");
                                UserItem item = new UserItem();
                                item.uid = itsInfo.optString("uid");
                                // Skips users already in the focus list.
                                if(focusIds.indexOf(item.uid) == -1){
                                    focusIds.add(item.uid);
                                  item.time = data.optString("time");
                                  item.avatar = data.optString("its_avatar");
                                  item.nickname = itsInfo.optString("nick");
                                  item.age = itsInfo.optInt("age");
                                  item.location = itsInfo.optString("live_location");
                                  item.subLocation = itsInfo.optString("live_sublocation");
                                  item.salary = itsInfo.optString("salary"); //月薪
                                  item.online     = data.optInt("online");// 在线状态
                                  // Unlike the other two lists, status is read from the "is_new"
                                  // field here, not "status".
                                  item.status = data.optInt("is_new");// 新喜欢通知
                                  item.photoCount = data.optInt("photocount");// 照片数
                                  item.isSender = data.optInt("is_sender");// 我是否发送过消息
                                  item.sexFlag = itsInfo.optString("sex").equals(getString(R.string.str_man)) ? "1" : "0";
                                   
                                  focusList.add(item);
                                  cm.updateContact(item.uid, null, -1, item.online, -1, item.extra);
                                }
                            }
                        }

                        // 设置导航显示
                        if(focusList.size() > 0 && !UserConfig.getUserBoolean(mContext, "message_each_guide")) {
                            // The guide appears only if the focus page is the one showing when the
                            // response arrives. Otherwise it waits for a later response that
                            // arrives while that page is shown.
                            if(pager.getCurrentItem() == 2){
                                runOnUiThread(new Runnable() { public void run() {
                                    guideLayout.setVisibility(View.VISIBLE);
                                }});
                            } 
                        } 
                        /* 页数 */
                        focusPageNumber++;
                    } else {
                        // Empty page: show the empty view and disable pulling for an empty list,
                        // otherwise mark the end.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (focusList.size() <= 0) {
                                    focusEmptyJumpBox.setVisibility(View.VISIBLE);
                                    focusNetworkErrorBox.setVisibility(View.GONE);
                                    
                                    focusListView.setEmptyView(focusEmptyView);
                                    focusListView.setMode(Mode.DISABLED);
                                } else {
                                    focusListView.isEnd(Mode.PULL_FROM_START);
                                }
                            }
                        });
                    }
                }
            
            } catch (Exception e) {
                // Failure handling matches the empty-page case above.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (focusList.size() <= 0) {
                            focusEmptyJumpBox.setVisibility(View.VISIBLE);
                            focusNetworkErrorBox.setVisibility(View.GONE);
                            focusListView.setEmptyView(focusEmptyView);
                            focusListView.setMode(Mode.DISABLED);
                        } else {
                            focusListView.isEnd(Mode.PULL_FROM_START);
                        }
                    }
                });
            }
            // Always runs. No badge belongs to this tab, so only the adapter, the refresh
            // indicator and the dialog are handled.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    /* 更新列表 */
                    focusAdapter.notifyDataSetChanged();
                    /* 刷新完成 */
                    focusListView.onRefreshComplete();
                    /* 隐藏加载对话框 */
                    dismissMyDialog(-1);
                }
            });
        } 
        /* 取消喜欢 */
        else if (requestTag.equals(cancelFocusRequest)) {
            // Succeeds only when the reply parses and retcode is 1. A parse failure leaves state
            // false, and the user sees the failure toast.
            boolean state = false;
            try {
                JSONObject json = new JSONObject(str);
                int retcode = json.optInt("retcode");
                if (1 == retcode) {
                    state = true;
                }
            } catch (JSONException e) { e.printStackTrace(); }
            // A final copy, so the posted Runnable can read the result.
            final boolean _S = state;
            runOnUiThread(new Runnable() { public void run() {
                dismissMyDialog(-1);
                if (_S) {
                    // The uid is read through the position recorded at long press, before that row
                    // is removed. The same user is then removed from the mutual list, first match
                    // only.
                    String oid = focusList.get(pendingCancelPosition).uid;
                    for(int i=0; i<mutualList.size(); i++){
                        if(mutualList.get(i).uid.equals(oid)){
                            mutualList.remove(i);
                            mutualAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    // 更新我喜欢列表
                    focusList.remove(pendingCancelPosition);
                    focusAdapter.notifyDataSetChanged();
                } else {
                    // Shows a fixed failure toast and leaves both lists unchanged.
                    CommonUtils.showToast(mContext, "取消喜欢失败");
                }
            }});
        }
    }

    @Override
    public void onFileDownloaded(Object requestTag, InputStream is) throws IOException {}

    /**
     * Retry buttons first set their list's first-load flag, so the loading dialog shows again, and
     * then reload the current page number. The id switch after that handles tabs, the guide and
     * the header.
     */
    @Override
    public void onClick(View v) {
        if(v.equals(mutualRetryButton)) {
            mutualFirstLoad = true;
            loadMutualList();
        } else if(v.equals(focusRetryButton)){
            focusFirstLoad = true;
            loadFocusList();
        } else if(v.equals(likeMeRetryButton)){
            likeMeFirstLoad = true;
            loadLikeMeList();
        }
        // The retry buttons share an id that no case matches, so they fall through to default.
        switch(v.getId()){
            case R.id.messageBoxLikeMeListButton:{
                // Tab buttons map to page indices 0, 1 and 2. onPageSelected then updates
                // currentTab and the button states.
                pager.setCurrentItem(0, true);
            } break;
            case R.id.messageBoxEachListButton:{
                pager.setCurrentItem(1, true);
            } break;
            case R.id.messageBoxMyListButton:{
                pager.setCurrentItem(2, true);
            } break;
            // Dismissing the guide stores the user flag, so the focus response never shows the
            // guide again.
            case R.id.message_each_guide:{
                guideLayout.setVisibility(View.GONE);
                UserConfig.putUserBoolean(mContext, "message_each_guide", true);
            } break;
            // The header button has no break, so it falls into default, which does nothing.
            case R.id.header_btn_left:
            {
                backToMain();
            }
            default : {} break;
        }
    }
    
    /**
     * Only the connection-error event is handled here. It is passed to messageHandler as what 3 so
     * the views change on the handler's thread.
     */
    @Override
    public void onEvent(Object eventSource, String eventName) {
        super.onEvent(eventSource, eventName);
        if(eventName.equals("com.galtaza.http.ConnectionError")){
            messageHandler.sendEmptyMessage(3);
        }
    }
    
    /**
     * Created without a Looper, so it uses the thread that constructs the activity. The error
     * branch acts only on the list of the current tab.
     */
    public Handler messageHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 3:
                dismissMyDialog(-1);
                // An empty list shows the network error box in place of the jump box and turns
                // pulling off. A list with rows keeps them, shows a toast and ends the refresh.
                if (currentTab == 1) {
                    if(mutualList.size() <= 0 ){
                        mutualEmptyJumpBox.setVisibility(View.GONE);
                        mutualNetworkErrorBox.setVisibility(View.VISIBLE);
                        
                        mutualListView.setEmptyView(mutualEmptyView);
                        mutualListView.setMode(Mode.DISABLED);
                    } else {
                        CommonUtils.showToast(mContext, getString(R.string.network_error_str));
                        mutualListView.onRefreshComplete();
                    }
                } else if (currentTab == 2) {
                    if(focusList.size() <= 0){
                        focusEmptyJumpBox.setVisibility(View.GONE);
                        focusNetworkErrorBox.setVisibility(View.VISIBLE);
                        focusListView.setEmptyView(focusEmptyView);
                        focusListView.setMode(Mode.DISABLED);
                    } else {
                        CommonUtils.showToast(mContext, getString(R.string.network_error_str));
                        focusListView.onRefreshComplete();
                    }
                } else if(currentTab == 0){
                    if(likeMeList.size() <= 0){
                        likeMeEmptyJumpBox.setVisibility(View.GONE);
                        likeMeNetworkErrorBox.setVisibility(View.VISIBLE);
                        
                        likeMeListView.setEmptyView(likeMeEmptyView);
                        likeMeListView.setMode(Mode.DISABLED);
                    } else {
                        CommonUtils.showToast(mContext, getString(R.string.network_error_str));
                        likeMeListView.onRefreshComplete();
                    }
                }
                break;
            }
        }
    };

    @SuppressLint("NewApi")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always goes to the messageBox tab of MainBox and returns true, so the default back
        // handling never runs.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            backToMain();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    /**
     * Opens MainBox with tabName "messageBox" and then finishes this activity.
     */
    public void backToMain(){
        Intent intent = new Intent(mContext, MainBox.class);
        intent.putExtra("tabName", "messageBox");
        mContext.startActivity(intent);
        finish(true);
    }
    
    /**
     * 
     * @Description: 加载未读消息数
     */
    public synchronized void loadNewCount(){
        // The countnew response is handled in the countRequest branch of onReponse, which updates
        // the global counts and the mutual badge.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("mod=msg&func=countnew");
        countRequest = httpService.sendRequestWithParams(this, 
            new String[] {"cmiajax/?", urlBuilder.toString()}, 
            null,
            "REQUEST_TYPE_DATA",
            "SERVER_TYPE_NORMAL");
    }

    /**
     * 
     * @Description: 用户实体类
     */
    public class UserItem extends ChatUser {
        /**
         * Rows are filled in onReponse from each entry's itsInfo object and its top-level fields.
         */
        public String uid;
        public int age;
        public String location; // live_location
        public String subLocation; // live_sublocation
        public int    photoCount; // photo count
        public String avatar;
        public String nickname;
        /**
         * sex is never assigned in this activity. Gender reaches the views through sexFlag.
         */
        public int    sex;
        public String salary;
        /**
         * The meaning of status depends on the adapter. MutualAdapter shows the new icon when it
         * is 0, while LikeMeAdapter and FocusAdapter show it when it is 1.
         */
        public int    status; // 新喜欢通知
        /**
         * Values 1, 2 and 3 each pick an online icon in getView. Any other value hides the icon.
         */
        public int    online; // online - 1：网站在线 2：手机APP在线 3：IOS在线
        public int    isSender; // 我是否发送过消息
        // 性别：1 男 0 女
        public String sexFlag;
        /**
         * Passed to updateContact when a row is parsed. Nothing in this activity sets it.
         */
        public String extra;
    }
    /**
     * 
     * 相互喜欢
     *
     */
    public class MutualAdapter extends BaseAdapter {
        /**
         * Row count reads mutualList directly. getItem returns the position itself rather than the
         * row.
         */
        @Override public int getCount(){ return mutualList.size(); }
        @Override public Object getItem(int position){ return position; }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh holder is filled only for a newly inflated row. A recycled row brings back
            // the holder stored in its tag by setTag at the end.
            ViewHolder holder = new ViewHolder();
            if(null == convertView){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.messagebox_seen_list_item_tpl, null);
                holder.box = (RelativeLayout) convertView.findViewById(R.id.messageSeenBox);
                holder.avatar = (ImageView) convertView.findViewById(R.id.messageSeenAvatar);
                holder.nickname = (TextView) convertView.findViewById(R.id.messageSeenNickname);
                holder.time  = (TextView) convertView.findViewById(R.id.messageSeenTime);
                holder.info  = (TextView) convertView.findViewById(R.id.messageSeenInfo);
                holder.online  = (ImageView) convertView.findViewById(R.id.messageSeenUserOnline);
                holder.newImg  = (ImageView) convertView.findViewById(R.id.messageSeenUserNewImg);
                holder.isSender  = (ImageView) convertView.findViewById(R.id.messageSeenIsSender);
            } else{ holder = (ViewHolder) convertView.getTag(); }
            // Closures below capture this row object and its position for the click handler.
            final UserItem userItem = mutualList.get(position);
            /* 显示用户头像 */
            CommonUtils.loadAvatar(volleyImageLoader, userItem.avatar, holder.avatar, userItem.sexFlag);
            /* 显示用户昵称 */
            holder.nickname.setText(userItem.nickname);
            /* 显示时间 */
            long time = CommonUtils.toLong(userItem.time);
            // The time string is turned into a long and back into a string before formatting.
            holder.time.setText(CommonUtils.formatTime(mContext, String.valueOf(time)));
            /* 显示用户信息 */
            StringBuilder infoBuilder = new StringBuilder();
            // Builds the info line. For example, age 25, location "A", sub-location "B" and 3
            // photos give 25+str_age, " | AB" and " | 3"+str_photos.
            if(userItem.age > 0){
                infoBuilder.append(userItem.age+getString(R.string.str_age));
            } else {
                // An age of 0 or less shows the str_check_ing text in place of an age.
                infoBuilder.append(getString(R.string.str_check_ing));
            }
            infoBuilder.append(" | ");
            infoBuilder.append(userItem.location+userItem.subLocation);
            // The photo part, with its separator, is added only when the count is above 0.
            if(userItem.photoCount > 0){
                infoBuilder.append(" | ");
                infoBuilder.append(userItem.photoCount+getString(R.string.str_photos));
            }
            holder.info.setText(infoBuilder.toString());
            /*
             * 进入用户主页
             */
            holder.box.setOnClickListener(new OnClickListener(){
                // Opens the user's HomeMain page with the "messageEach" extra. It then sets status
                // to 1, which hides this adapter's new icon.
                @Override public void onClick(View v) {
                    Intent intent = new Intent(mContext, HomeMain.class);
                    intent.putExtra("uid", userItem.uid);
                    intent.putExtra("nickname", userItem.nickname);
                    intent.putExtra("messageEach", true);
                    startActivity(intent);
                    setActivityInAnimation();
                    mutualList.get(position).status = 1;
                    mutualAdapter.notifyDataSetChanged();
                }
            });
            /* 显示用户状态 */
            if(userItem.online == 1) {
                // Online value 1 shows icn_zaixian, 2 shows icn_zaixian_app and 3 shows
                // icn_zaixian_ios.
                holder.online.setVisibility(View.VISIBLE);
                holder.online.setImageResource(R.drawable.icn_zaixian);
            } else if(userItem.online == 2){
                holder.online.setVisibility(View.VISIBLE);
                holder.online.setImageResource(R.drawable.icn_zaixian_app);
            } else if(userItem.online == 3){
                holder.online.setVisibility(View.VISIBLE);
                holder.online.setImageResource(R.drawable.icn_zaixian_ios);
            } else {
                holder.online.setVisibility(View.GONE);
            }
            
            // In the mutual list the new icon is shown for status 0 and hidden otherwise.
            if(userItem.status == 0){
                holder.newImg.setVisibility(View.VISIBLE);
            } else {
                holder.newImg.setVisibility(View.GONE);
            }
            
            // isSender 1 hides the not-yet-messaged icon. onResume sets it for the last chatted
            // user.
            if(userItem.isSender == 1){
                holder.isSender.setVisibility(View.GONE);
            } else {
                holder.isSender.setVisibility(View.VISIBLE);
            }
            // Stores the holder so a recycled view can reuse it in the else branch above.
            convertView.setTag(holder);
            return convertView;
        }
    }
    /**
     * 
     * TA喜欢我
     *
     */
    public class LikeMeAdapter extends BaseAdapter {
        /**
         * Adapter for the like-me page. Its getView builds rows the same way as MutualAdapter.
         */
        @Override public int getCount() { return likeMeList.size(); }
        @Override public Object getItem(int position) { return position; }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses the holder from the recycled view's tag, or fills a new one after inflating.
            ViewHolder holder = new ViewHolder();
            if(null == convertView)
            {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.messagebox_seen_list_item_tpl, null);
                holder.box = (RelativeLayout) convertView.findViewById(R.id.messageSeenBox);
                holder.avatar = (ImageView) convertView.findViewById(R.id.messageSeenAvatar);
                holder.nickname = (TextView) convertView.findViewById(R.id.messageSeenNickname);
                holder.time  = (TextView) convertView.findViewById(R.id.messageSeenTime);
                holder.info  = (TextView) convertView.findViewById(R.id.messageSeenInfo);
                holder.online  = (ImageView) convertView.findViewById(R.id.messageSeenUserOnline);
                holder.newImg  = (ImageView) convertView.findViewById(R.id.messageSeenUserNewImg);
                holder.isSender  = (ImageView) convertView.findViewById(R.id.messageSeenIsSender);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // Row data comes from likeMeList at this position.
            final UserItem userItem = likeMeList.get(position);
            CommonUtils.loadAvatar(volleyImageLoader, userItem.avatar, holder.avatar, userItem.sexFlag);
            /* 显示用户昵称 */
            holder.nickname.setText(userItem.nickname);
            /* 显示时间 */
            long time = CommonUtils.toLong(userItem.time);
            holder.time.setText(CommonUtils.formatTime(mContext, String.valueOf(time)));
            /* 显示用户信息 */
            StringBuilder infoBuilder = new StringBuilder();
            // Info line: age or str_check_ing, then " | " and the location, then the photo count
            // if above 0.
            if(userItem.age > 0){
                infoBuilder.append(userItem.age+getString(R.string.str_age));
            } else {
                infoBuilder.append(getString(R.string.str_check_ing));
            }
            infoBuilder.append(" | ");
            infoBuilder.append(userItem.location+userItem.subLocation);
            if(userItem.photoCount > 0){
                infoBuilder.append(" | ");
                infoBuilder.append(userItem.photoCount+getString(R.string.str_photos));
            }
            holder.info.setText(infoBuilder.toString());
            /*
             * 进入用户主页
             */
            holder.box.setOnClickListener(new OnClickListener(){
                // Opens the user's HomeMain page and sets status to 0, which hides this adapter's
                // new icon.
                @Override public void onClick(View v) {
                    Intent intent = new Intent(mContext, HomeMain.class);
                    intent.putExtra("uid", userItem.uid);
                    intent.putExtra("nickname", userItem.nickname);
                    intent.putExtra("messageEach", true);
                    startActivity(intent);
                    setActivityInAnimation();
                    
                    likeMeList.get(position).status = 0;
                    likeMeAdapter.notifyDataSetChanged();
                }
            });
            /* 显示用户状态 */
            if(userItem.online == 1) {
                // Same online icon mapping as MutualAdapter.
                holder.online.setVisibility(View.VISIBLE);
                holder.online.setImageResource(R.drawable.icn_zaixian);
            } else if(userItem.online == 2){
                holder.online.setVisibility(View.VISIBLE);
                holder.online.setImageResource(R.drawable.icn_zaixian_app);
            } else if(userItem.online == 3){
                holder.online.setVisibility(View.VISIBLE);
                holder.online.setImageResource(R.drawable.icn_zaixian_ios);
            } else {
                holder.online.setVisibility(View.GONE);
            }
            
            // Here the new icon follows status 1, the reverse of MutualAdapter.
            if(userItem.status == 1){
                holder.newImg.setVisibility(View.VISIBLE);
            } else {
                holder.newImg.setVisibility(View.GONE);
            }
            // Hidden once the user has been messaged.
            if(userItem.isSender == 1){
                holder.isSender.setVisibility(View.GONE);
            } else {
                holder.isSender.setVisibility(View.VISIBLE);
            }
            // Stores the holder for reuse.
            convertView.setTag(holder);
            return convertView;
        }
    }
    /**
     * 
     * 我喜欢
     *
     */
    public class FocusAdapter extends BaseAdapter {
        @Override public int getCount() { return focusList.size(); }
        @Override public Object getItem(int position) { return position; }
        @Override public long getItemId(int position) { return position; }
        @SuppressLint("ClickableViewAccessibility")
        @Override public View getView(final int position, View convertView, ViewGroup parent) {
            // Same holder reuse as the other adapters.
            ViewHolder holder = new ViewHolder();
            if(null == convertView)
            {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.messagebox_seen_list_item_tpl, null);
                holder.box = (RelativeLayout) convertView.findViewById(R.id.messageSeenBox);
                holder.avatar = (ImageView) convertView.findViewById(R.id.messageSeenAvatar);
                holder.nickname = (TextView) convertView.findViewById(R.id.messageSeenNickname);
                holder.time  = (TextView) convertView.findViewById(R.id.messageSeenTime);
                holder.info  = (TextView) convertView.findViewById(R.id.messageSeenInfo);
                holder.online  = (ImageView) convertView.findViewById(R.id.messageSeenUserOnline);
                holder.newImg  = (ImageView) convertView.findViewById(R.id.messageSeenUserNewImg);
                holder.isSender  = (ImageView) convertView.findViewById(R.id.messageSeenIsSender);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // Row data comes from focusList. The long-press closure captures both this row and its
            // position.
            final UserItem userItem = focusList.get(position);
            /* 显示用户头像 */
            CommonUtils.loadAvatar(volleyImageLoader, userItem.avatar, holder.avatar, userItem.sexFlag);
            /* 显示用户昵称 */
            holder.nickname.setText(userItem.nickname);
            /* 显示时间 */
            long time = CommonUtils.toLong(userItem.time);
            holder.time.setText(CommonUtils.formatTime(mContext, String.valueOf(time)));
            /* 显示用户信息 */
            StringBuilder infoBuilder = new StringBuilder();
            // Info line built with the same rules as the other adapters.
            if(userItem.age > 0){
                infoBuilder.append(userItem.age+getString(R.string.str_age));
            } else {
                infoBuilder.append(getString(R.string.str_check_ing));
            }
            infoBuilder.append(" | ");
            infoBuilder.append(userItem.location+userItem.subLocation);
            if(userItem.photoCount > 0){
                infoBuilder.append(" | ");
                infoBuilder.append(userItem.photoCount+getString(R.string.str_photos));
            }
            holder.info.setText(infoBuilder.toString());
            /*
             * 点击用户
             */
            holder.box.setOnClickListener(new OnClickListener(){
                // Opens the user's HomeMain page and sets status to 0, which hides this adapter's
                // new icon.
                @Override public void onClick(View v) {
                    Intent intent = new Intent(mContext, HomeMain.class);
                    intent.putExtra("uid", userItem.uid);
                    intent.putExtra("nickname", userItem.nickname);
                    intent.putExtra("messageEach", true);
                    startActivity(intent);
                    setActivityInAnimation();
                    
                    focusList.get(position).status = 0;
                    focusAdapter.notifyDataSetChanged();
                }
            });
            /*
             * 长按用户
             */
            holder.box.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The handler goes to the confirm dialog. Only a message with what 1 starts
                    // the delete; any other message does nothing.
                    if(null != userItem){
                        final String oid = userItem.uid;
                        Handler h = new Handler(){
                            public void handleMessage(Message msg) {
                                switch(msg.what){
                                    case 1 : {
                                        /* 记录位置 */
                                        pendingCancelPosition = position;
                                        deleteFocus(oid);
                                    }break;
                                    default : break;
                                }
                            }
                        };
                        // Shows the confirm dialog with the handler above.
                        CommonUtils.showConfirmDialog(mContext, "确定取消喜欢？", 2, h);
                    }
                    
                    // Returning true consumes the long press so the click does not also fire.
                    return true;
                }
            });
            /* 显示用户状态 */
            if(userItem.online == 1) {
                // Same online icon mapping as MutualAdapter.
                holder.online.setVisibility(View.VISIBLE);
                holder.online.setImageResource(R.drawable.icn_zaixian);
            } else if(userItem.online == 2){
                holder.online.setVisibility(View.VISIBLE);
                holder.online.setImageResource(R.drawable.icn_zaixian_app);
            } else if(userItem.online == 3){
                holder.online.setVisibility(View.VISIBLE);
                holder.online.setImageResource(R.drawable.icn_zaixian_ios);
            } else {
                holder.online.setVisibility(View.GONE);
            }
            
            // The new icon follows status 1, which this branch reads from "is_new".
            if(userItem.status == 1){
                holder.newImg.setVisibility(View.VISIBLE);
            } else {
                holder.newImg.setVisibility(View.GONE);
            }
            
            // Hidden once the user has been messaged.
            if(userItem.isSender == 1){
                holder.isSender.setVisibility(View.GONE);
            } else {
                holder.isSender.setVisibility(View.VISIBLE);
            }
            // Stores the holder for reuse.
            convertView.setTag(holder);
            return convertView;
        }
    }

    /**
     * Serves the three pre-inflated pages from pageViews. Pages are added and removed by index,
     * and isViewFromObject compares identity because instantiateItem returns the view itself.
     */
    private class PageAdapter extends PagerAdapter {
        @Override public void destroyItem(View container, int position, Object obj) { ((ViewPager) container).removeView(pageViews.get(position)); }
        @Override public void finishUpdate(View container) {}
        @Override public int getCount() { return pageViews.size(); }
        @Override public Object instantiateItem(View container, int position) { ((ViewPager) container).addView(pageViews.get(position)); return pageViews.get(position); }
        @Override public boolean isViewFromObject(View view, Object object){ return view == object; }
        @Override public void restoreState(Parcelable state, ClassLoader loader) {}
        /**
         * Returns null, so the pager saves no adapter state.
         */
        @Override public Parcelable saveState() { return null; }
        @Override public void startUpdate(View container) {}
    }

    /**
     * Keeps currentTab and the tab buttons in step with the pager, and starts each lazy list load.
     */
    private class PageChangeListener implements OnPageChangeListener {
        @Override public void onPageScrollStateChanged(int state) {}
        @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        @Override 
        public void onPageSelected(int position) {
            // messageHandler reads currentTab to decide which list's error state to show.
            currentTab = position;
            if (position == 0) {
                mutualTabButton.setEnabled(true);
                focusTabButton.setEnabled(true);
                likeMeTabButton.setEnabled(false);
            } else if (position == 1) {
                mutualTabButton.setEnabled(false);
                focusTabButton.setEnabled(true);
                likeMeTabButton.setEnabled(true);
                // The flag is set before the request and never reset. The mutual list is fetched
                // automatically only on the first visit; after that only pulls and retry load it.
                if (!mutualLoaded) {
                    mutualLoaded = true;
                    // 加载“相互喜欢”列表
                    loadMutualList();
                }
            } else if (position == 2) {
                mutualTabButton.setEnabled(true);
                focusTabButton.setEnabled(false);
                likeMeTabButton.setEnabled(true);
                if (!focusLoaded) {
                    focusLoaded = true;
                    // 加载“我喜欢”列表
                    loadFocusList();
                }
            }
        }
    }
    
    /**
     * Holds the views of one row. The adapters store it in the row's tag so recycled rows skip the
     * findViewById lookups.
     */
    public class ViewHolder{
        RelativeLayout box;
        ImageView avatar;
        TextView nickname;
        TextView time;
        TextView info;
        ImageView online;
        ImageView newImg;
        ImageView isSender;
    }
}
