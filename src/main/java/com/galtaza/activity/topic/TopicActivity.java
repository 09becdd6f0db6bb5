/*
 * Shows three paged topic lists (all, hot and participate) as pages of a ViewPager, with tab
 * buttons, pull-to-refresh, and previous and next buttons on each list. Each fetch goes through
 * httpService and stores its returned handle in a field. onReponse matches a response against
 * those handles, parses the JSON into TopicItem lists and posts a message code to handler, which
 * updates paging controls, empty views and the progress dialog. The all list needs two calls in
 * order: requestTopicTotal first, then requestAllTopics once MSG_TOPIC_TOTAL has stored allTotal;
 * the hot and participate lists load their first page only when their tab is first selected. The
 * header's right button checks a create-topic limit before opening CreateTopicActivity, and a
 * child activity's result can remove a deleted topic from the lists.
 */
package com.galtaza.activity.topic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.MainBox;
import com.galtaza.util.CommonUtils;
import com.galtaza.widget.ViewPagerAdapter;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase.Mode;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.galtaza.widget.pulltorefresh.PullToRefreshListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so one onClick serves the header buttons, the tab buttons and
 * the three retry buttons; network replies and events arrive through the onReponse and onEvent
 * overrides.
 */
public class TopicActivity extends BaseActivity implements View.OnClickListener {

    /**
     * A list response is parsed only when retcode is 1 and retmean equals this string; any other
     * pair is treated as an empty result.
     */
    private static final String RET_CODE_SUCCESS = "CMI_AJAX_RET_CODE_SUCC";

    private  Button allTabButton, hotTabButton, participateTabButton;
    private  Button headerLeftButton, headerRightButton;
    private  ViewPager viewPager;
    private  ViewPagerAdapter pagerAdapter;
    private  PullToRefreshListView allListView, hotListView, participateListView;
    private  TopicListAdapter allAdapter, hotAdapter, participateAdapter;

    /**
     * Handles returned by httpService.sendRequestWithParams. onReponse compares against them to tell
     * responses apart, and each one is overwritten by the next request of its kind.
     */
    private  Object allTopicRequest, hotTopicRequest, participateRequest, createCheckRequest, topicTotalRequest;
    /**
     * Each tab has its own empty view, inflated separately and attached with setEmptyView only
     * when that tab's list is empty; inside it, the no-data title and the network-error box are
     * toggled so that only one of them shows.
     */
    private  View allEmptyView, hotEmptyView, participateEmptyView;
    private  TextView allEmptyTitle, hotEmptyTitle, participateEmptyTitle;
    /**
     * Retry buttons inside the empty views; onClick tells them apart by reference, because all
     * three come from the same layout and share one id.
     */
    private  Button allRetryButton, hotRetryButton, participateRetryButton;
    private  LinearLayout allNetworkError, hotNetworkError, participateNetworkError;

    /**
     * Sent as the pageSize query parameter and used to turn a total count into a page count.
     */
    private  final int pageSize = 50;
    /**
     * Total topic count for the all tab, set in the MSG_TOPIC_TOTAL case; the hot and participate
     * totals travel in msg.obj instead of a field.
     */
    private   int allTotal;
    /**
     * Current 1-based page for each tab, changed by the header and footer buttons and reset to 1
     * by pull-to-refresh.
     */
    private   int allPage = 1;
    private   int participatePage = 1;
    private   int hotPage = 1;
    /**
     * Page views in pager order: index 0 is all, 1 is hot, 2 is participate; the same indexes are
     * used by onPageSelected and by the network-error case.
     */
    private  final ArrayList<View> pageViews = new ArrayList<View>();
    private  final ArrayList<TopicItem> allTopics = new ArrayList<TopicItem>();
    private  final ArrayList<TopicItem> hotTopics = new ArrayList<TopicItem>();
    private  final ArrayList<TopicItem> participateTopics = new ArrayList<TopicItem>();
    /**
     * Header boxes hold the previous-page button and footer boxes the next-page button; the
     * no-more text sits in the footer layout and takes the footer box's place on the last page.
     */
    private  LinearLayout allHeaderBox, allFooterBox;
    private  LinearLayout hotHeaderBox, hotFooterBox;
    private  LinearLayout participateHeaderBox, participateFooterBox;
    private  TextView allNoMoreText, hotNoMoreText, participateNoMoreText;
    /**
     * Lazy-load flags: the hot and participate tabs fetch their first page only the first time
     * their page is selected, after which these stay false and later fetches come from refresh,
     * paging or retry.
     */
    private  boolean needHotLoad = true;
    private  boolean needParticipateLoad = true;
    /**
     * Set when the launching intent has a fromMsg extra; back and the header back button then open
     * MainBox on the square tab before finishing.
     */
    private  boolean fromMessage = false;

    /**
     * Message codes posted to handler: the LOADED codes mean a list was refilled, the EMPTY and
     * END codes mean no items or a failed or unparsable response, and MSG_NETWORK_ERROR a
     * connection problem.
     */
    private static final int MSG_ALL_LOADED = 100;
    private static final int MSG_ALL_EMPTY = 101;
    private static final int MSG_PARTICIPATE_LOADED = 102;
    private static final int MSG_PARTICIPATE_END = 103;
    private static final int MSG_TOPIC_TOTAL = 104;
    private static final int MSG_HOT_LOADED = 105;
    private static final int MSG_HOT_EMPTY = 106;
    private static final int MSG_NETWORK_ERROR = 400;

    /**
     * Keeps the tab buttons in step with the pager: the button of the selected page is disabled to
     * mark it and the other two are enabled.
     */
    private final OnPageChangeListener pageChangeListener = new OnPageChangeListener() {

        @Override
        public void onPageSelected(int arg0) {
            if(arg0 == 0) {
                hotTabButton.setEnabled(true);
                allTabButton.setEnabled(false);
                participateTabButton.setEnabled(true);
            } else if(arg0 == 1) {
                allTabButton.setEnabled(true);
                hotTabButton.setEnabled(false);
                participateTabButton.setEnabled(true);
                // The first visit to the hot page triggers its initial fetch; needHotLoad is
                // cleared after sending, so swiping back later does not fetch again.
                if(needHotLoad) {
                    showDialog(6);
                    requestHotTopics();
                    needHotLoad = false;
                }
            } else if(arg0 == 2) {
                allTabButton.setEnabled(true);
                hotTabButton.setEnabled(true);
                participateTabButton.setEnabled(false);
                // Same one-time first load for the participate page, with the flag cleared before
                // the request is sent.
                if(needParticipateLoad) {
                    needParticipateLoad = false;
                    showDialog(6);
                    requestParticipateTopics();
                }
            }
        }
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {}

        @Override
        public void onPageScrollStateChanged(int arg0) {}
    };

    /**
     * Applies parsed results to the views. onReponse only refills the lists and posts a code here,
     * so adapter notifications, visibility changes and most dialog dismissals happen on the
     * handler's thread.
     */
    private final Handler handler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {

            switch(msg.what) {

                case MSG_ALL_LOADED:
                    // The header box with the previous-page button is hidden on page 1, where
                    // there is no earlier page.
                    if(allPage == 1) {
                        allHeaderBox.setVisibility(View.GONE);
                    } else {
                        allHeaderBox.setVisibility(View.VISIBLE);
                    }
                    int total2;
                    // Page count is the ceiling of allTotal / pageSize: 120 topics gives 120 % 50
                    // = 20, so 120 / 50 + 1 = 3 pages, while 100 topics gives exactly 2.
                    if(allTotal % pageSize == 0) {
                        total2 = allTotal / pageSize;
                    } else {
                        total2 = allTotal / pageSize + 1;
                    }
                    // On the last page the footer box gives way to the no-more text; for example,
                    // allPage 3 of 3 hides the next-page button.
                    if(allPage == total2) {
                        allFooterBox.setVisibility(View.GONE);
                        allNoMoreText.setVisibility(View.VISIBLE);
                    } else {
                        allNoMoreText.setVisibility(View.GONE);
                        allFooterBox.setVisibility(View.VISIBLE);
                    }
                    allAdapter.notifyDataSetChanged();
                    ((ListView)allListView.getRefreshableView()).setSelection(1);
                    allListView.onRefreshComplete(Mode.PULL_FROM_START);
                    dismissMyDialog(-1);
                    break;
                case MSG_ALL_EMPTY:
                    // With nothing listed yet, the empty view is attached with its no-data title;
                    // if older items are still listed (lists are cleared only when new items
                    // arrive), the list is just marked as ended instead.
                    if(allTopics.size() <= 0) {
                        allListView.setEmptyView(allEmptyView);
                        allEmptyTitle.setVisibility(View.VISIBLE);
                        allNetworkError.setVisibility(View.GONE);
                    } else {
                        allListView.isEnd(Mode.PULL_FROM_START);
                    }
                    dismissMyDialog(-1);
                    break;
                // Unlike the all tab, the participate total comes in msg.obj, and the dialog was
                // already dismissed in onReponse, so this case does not dismiss it.
                case MSG_PARTICIPATE_LOADED:
                    if(participatePage == 1) {
                        participateHeaderBox.setVisibility(View.GONE);
                    } else {
                        participateHeaderBox.setVisibility(View.VISIBLE);
                    }
                    // Ceiling division again: a total of 51 gives 51 / 50 + 1 = 2 pages, so the
                    // footer hides once participatePage reaches 2.
                    int total = (Integer) msg.obj;
                    int total1;
                    if(total % pageSize == 0) {
                        total1 = total / pageSize;
                    } else {
                        total1 = total / pageSize + 1;
                    }
                    if(participatePage == total1) {
                        participateFooterBox.setVisibility(View.GONE);
                        participateNoMoreText.setVisibility(View.VISIBLE);
                    } else {
                        participateNoMoreText.setVisibility(View.GONE);
                        participateFooterBox.setVisibility(View.VISIBLE);
                    }
                    participateAdapter.notifyDataSetChanged();
                    participateListView.onRefreshComplete(Mode.PULL_FROM_START);
                    break;
                // No dialog dismissal here either; the participate branch of onReponse dismissed
                // it before parsing.
                case MSG_PARTICIPATE_END:
                    if(participateTopics.size() <= 0) {
                        participateListView.setEmptyView(participateEmptyView);
                        participateEmptyTitle.setVisibility(View.VISIBLE);
                        participateNetworkError.setVisibility(View.GONE);
                    }  else {
                        participateListView.isEnd(Mode.PULL_FROM_START);
                    }
                    break;
                // Second step of every all-tab load: the body is parsed for its integer data
                // field, and only a positive count leads to the page request for the current
                // allPage.
                case MSG_TOPIC_TOTAL:
                    try {
                        JSONObject data = new JSONObject(msg.obj.toString());
                        allTotal = data.optInt("data");
                        if(allTotal > 0) {
                            requestAllTopics();
                        } else {
                            // A zero or missing count (optInt gives 0) shows the empty view and
                            // ends the refresh without requesting a page.
                            allListView.setEmptyView(allEmptyView);
                            allListView.onRefreshComplete(Mode.PULL_FROM_START);
                            dismissMyDialog(-1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // An unparsable count is reported through the network-error case, which
                        // applies it to whichever tab is showing.
                        handler.sendEmptyMessage(MSG_NETWORK_ERROR);
                    }

                    break;
                case MSG_HOT_LOADED:
                    if(hotPage == 1) {
                        hotHeaderBox.setVisibility(View.GONE);
                    } else {
                        hotHeaderBox.setVisibility(View.VISIBLE);
                    }
                    // The hot total arrives in msg.obj; 150 topics divide evenly into 3 pages, so
                    // the footer hides when hotPage is 3.
                    int total3 = (Integer) msg.obj;
                    int hotTotal1;
                    if(total3 % pageSize == 0) {
                        hotTotal1 = total3 / pageSize;
                    } else {
                        hotTotal1 = total3 / pageSize + 1;
                    }
                    if(hotPage == hotTotal1) {
                        hotFooterBox.setVisibility(View.GONE);
                        hotNoMoreText.setVisibility(View.VISIBLE);
                    } else {
                        hotNoMoreText.setVisibility(View.GONE);
                        hotFooterBox.setVisibility(View.VISIBLE);
                    }
                    hotAdapter.notifyDataSetChanged();
                    ((ListView)hotListView.getRefreshableView()).setSelection(1);
                    hotListView.onRefreshComplete(Mode.PULL_FROM_START);
                    dismissMyDialog(-1);
                    break;
                case MSG_HOT_EMPTY:
                    if(hotTopics.size() <= 0) {
                        hotListView.setEmptyView(hotEmptyView);
                        hotEmptyTitle.setVisibility(View.VISIBLE);
                        hotNetworkError.setVisibility(View.GONE);
                    }  else {
                        hotListView.isEnd(Mode.PULL_FROM_START);
                    }
                    dismissMyDialog(-1);
                    break;
                // The message carries no tab, so the tab is chosen by pager position; the
                // network-error box replaces the empty title only when that tab has no items,
                // otherwise only the toast appears.
                case MSG_NETWORK_ERROR:
                    dismissMyDialog(-1);
                    int index = viewPager.getCurrentItem();
                    CommonUtils.showToast(mContext, getString(R.string.network_error_str));
                    switch (index) {
                        case 0:
                            if(allTopics.size() <= 0) {
                                allListView.setEmptyView(allEmptyView);
                                allEmptyTitle.setVisibility(View.GONE);
                                allNetworkError.setVisibility(View.VISIBLE);
                            }
                            allListView.onRefreshComplete(Mode.PULL_FROM_START);
                            break;
                        case 1:
                            if(hotTopics.size() <= 0) {
                                hotListView.setEmptyView(hotEmptyView);
                                hotEmptyTitle.setVisibility(View.GONE);
                                hotNetworkError.setVisibility(View.VISIBLE);
                            }
                            hotListView.onRefreshComplete(Mode.PULL_FROM_START);
                            break;
                        case 2:
                            if(participateTopics.size() <= 0) {
                                participateListView.setEmptyView(participateEmptyView);
                                participateEmptyTitle.setVisibility(View.GONE);
                                participateNetworkError.setVisibility(View.VISIBLE);
                            }
                            participateListView.onRefreshComplete(Mode.PULL_FROM_START);
                            break;
                    }
                    break;
            }
        }

    };

    /**
     * Builds the three pages, wires each list, attaches the pager adapter and listeners, and
     * starts the all tab's load through initAllPage; mContext is set first because the init
     * methods inflate views and build adapters with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic);
        mContext = this;
        allTabButton = (Button) findViewById(R.id.topic_btn_all);
        hotTabButton = (Button) findViewById(R.id.topic_btn_hot);
        participateTabButton = (Button) findViewById(R.id.topic_btn_participate);
        viewPager = (ViewPager) findViewById(R.id.topic_view_pager);
        headerLeftButton = (Button) findViewById(R.id.header_btn_left);
        headerRightButton = (Button) findViewById(R.id.header_right_btn);
        // Only the presence of the fromMsg extra matters; its value is never read.
        if(getIntent().hasExtra("fromMsg")) {
            fromMessage = true;
        }
        headerLeftButton.setText(R.string.str_topic);
        headerLeftButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_back), null, null, null);
        headerRightButton.setText(R.string.str_topic_create);
        headerRightButton.setVisibility(View.VISIBLE);
        // The three pages are separate inflations of the same layout, so each init method looks up
        // the same list id inside its own page view.
        View pager1 = getLayoutInflater().inflate(R.layout.topic_pageview, null);
        View pager2 = getLayoutInflater().inflate(R.layout.topic_pageview, null);
        View pager3 = getLayoutInflater().inflate(R.layout.topic_pageview, null);
        pageViews.add(pager1);
        pageViews.add(pager2);
        pageViews.add(pager3);
        initAllPage(pager1);
        initHotPage(pager2);
        initParticipatePage(pager3);
        pagerAdapter = new ViewPagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        viewPager.setCurrentItem(0);
        // The all button is disabled directly to mark page 0 as selected at start.
        allTabButton.setEnabled(false);
        headerLeftButton.setOnClickListener(this);
        headerRightButton.setOnClickListener(this);
        allTabButton.setOnClickListener(this);
        hotTabButton.setOnClickListener(this);
        participateTabButton.setOnClickListener(this);
    }

    /**
     * Sets up the all tab and, unlike the other tabs, starts its first load at once. The header
     * and footer rows hold the previous and next buttons, and all three boxes start hidden until
     * MSG_ALL_LOADED decides which to show.
     */
    private void initAllPage(View pager1) {
        allListView = (PullToRefreshListView) pager1.findViewById(R.id.topicPageviewListview);
        allEmptyView = LayoutInflater.from(mContext).inflate(R.layout.empty_topic_layout, null);
        allEmptyTitle = (TextView) allEmptyView.findViewById(R.id.empty_topic_layout_tv_title);
        allNetworkError = (LinearLayout) allEmptyView.findViewById(R.id.topic_network_error);
        allRetryButton = (Button) allEmptyView.findViewById(R.id.network_error_btn_refresh);
        allRetryButton.setOnClickListener(this);
        allEmptyTitle.setText(R.string.str_topic_no_data);
        allListView.setMode(Mode.PULL_FROM_START);
        allListView.setOnRefreshListener(new OnRefreshListener<ListView>(){
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-to-refresh returns to page 1 and restarts from the total, so the page count
                // is recomputed from a fresh allTotal.
                allPage = 1;
                requestTopicTotal();
            }});
        View headerView = getLayoutInflater().inflate(R.layout.topic_list_header_view, null);
        View footerView = getLayoutInflater().inflate(R.layout.topic_list_footer_view, null);
        Button btnHeader = (Button) headerView.findViewById(R.id.topic_list_header_btn);
        Button btnFooter = (Button) footerView.findViewById(R.id.topic_list_footer_btn);
        allHeaderBox = (LinearLayout) headerView.findViewById(R.id.topic_list_header_box);
        allFooterBox = (LinearLayout) footerView.findViewById(R.id.topic_list_footer_box);
        allNoMoreText = (TextView) footerView.findViewById(R.id.topic_list_no_more_txt);
        allNoMoreText.setVisibility(View.GONE);
        allFooterBox.setVisibility(View.GONE);
        allHeaderBox.setVisibility(View.GONE);
        btnHeader.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showDialog(6);
                // Previous page never goes below 1; at page 1 the same page is reloaded, and each
                // page change fetches the total again before the page itself.
                if(allPage > 1) {
                    allPage--;
                    requestTopicTotal();
                } else {
                    allPage = 1;
                    requestTopicTotal();
                }
            }});

        btnFooter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(6);
                // Next page has no upper bound here; MSG_ALL_LOADED hides the footer box that
                // holds this button on the last page.
                allPage++;
                requestTopicTotal();
            }
        });
        // Header and footer are added before setAdapter, which ListView.addHeaderView requires on
        // older platform versions.
        allListView.getRefreshableView().addHeaderView(headerView);
        allListView.getRefreshableView().addFooterView(footerView);
        allAdapter = new TopicListAdapter(allTopics, mContext, volleyImageLoader);
        allListView.setAdapter(allAdapter);
        // Initial load of the default tab: the dialog is shown, the total is fetched, and
        // MSG_TOPIC_TOTAL then requests page 1.
        showDialog(6);
        requestTopicTotal();
    }

    /**
     * Same wiring as the all tab, but paging and refresh call requestHotTopics directly, since hot
     * responses carry their own total, and no request is sent here because the first load waits
     * for the page to be selected.
     */
    private void initHotPage(View pager2) {
        hotListView = (PullToRefreshListView) pager2.findViewById(R.id.topicPageviewListview);
        hotEmptyView = LayoutInflater.from(mContext).inflate(R.layout.empty_topic_layout, null);
        hotEmptyTitle = (TextView) hotEmptyView.findViewById(R.id.empty_topic_layout_tv_title);
        hotNetworkError = (LinearLayout) hotEmptyView.findViewById(R.id.topic_network_error);
        hotRetryButton = (Button) hotEmptyView.findViewById(R.id.network_error_btn_refresh);
        hotRetryButton.setOnClickListener(this);
        hotEmptyTitle.setText(R.string.str_topic_no_data);
        hotListView.setMode(Mode.PULL_FROM_START);
        hotListView.setOnRefreshListener(new OnRefreshListener<ListView>(){
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Refresh returns to page 1 and fetches it directly.
                hotPage = 1;
                requestHotTopics();
            }});
        View headerView = getLayoutInflater().inflate(R.layout.topic_list_header_view, null);
        View footerView = getLayoutInflater().inflate(R.layout.topic_list_footer_view, null);
        Button btnHeader = (Button) headerView.findViewById(R.id.topic_list_header_btn);
        Button btnFooter = (Button) footerView.findViewById(R.id.topic_list_footer_btn);
        hotHeaderBox = (LinearLayout) headerView.findViewById(R.id.topic_list_header_box);
        hotFooterBox = (LinearLayout) footerView.findViewById(R.id.topic_list_footer_box);
        hotNoMoreText = (TextView) footerView.findViewById(R.id.topic_list_no_more_txt);
        hotNoMoreText.setVisibility(View.GONE);
        hotFooterBox.setVisibility(View.GONE);
        hotHeaderBox.setVisibility(View.GONE);
        btnHeader.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showDialog(6);
                // Previous page stops at 1 and reloads page 1 when already there.
                if(hotPage > 1) {
                    hotPage--;
                    requestHotTopics();
                } else {
                    hotPage = 1;
                    requestHotTopics();
                }
            }});

        btnFooter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(6);
                // Next page is bounded only by the footer box being hidden on the last page.
                hotPage++;
                requestHotTopics();
            }
        });
        hotListView.getRefreshableView().addHeaderView(headerView);
        hotListView.getRefreshableView().addFooterView(footerView);
        hotAdapter = new TopicListAdapter(hotTopics, mContext, volleyImageLoader);
        hotListView.setAdapter(hotAdapter);
    }

    /**
     * Mirrors initHotPage for the participate list, with its own no-data text; its first load also
     * waits for page selection.
     */
    private void initParticipatePage(View pager3) {
        participateListView = (PullToRefreshListView) pager3.findViewById(R.id.topicPageviewListview);
        participateEmptyView = LayoutInflater.from(mContext).inflate(R.layout.empty_topic_layout, null);
        participateEmptyTitle = (TextView) participateEmptyView.findViewById(R.id.empty_topic_layout_tv_title);
        participateNetworkError = (LinearLayout) participateEmptyView.findViewById(R.id.topic_network_error);
        participateRetryButton = (Button) participateEmptyView.findViewById(R.id.network_error_btn_refresh);
        participateEmptyTitle.setText(R.string.str_topic_no_participate_data);
        participateRetryButton.setOnClickListener(this);
        participateListView.setMode(Mode.PULL_FROM_START);
        participateListView.setOnRefreshListener(new OnRefreshListener<ListView>(){
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                participatePage = 1;
                requestParticipateTopics();
            }});
        View headerView = getLayoutInflater().inflate(R.layout.topic_list_header_view, null);
        View footerView = getLayoutInflater().inflate(R.layout.topic_list_footer_view, null);
        Button btnHeader = (Button) headerView.findViewById(R.id.topic_list_header_btn);
        Button btnFooter = (Button) footerView.findViewById(R.id.topic_list_footer_btn);
        participateHeaderBox = (LinearLayout) headerView.findViewById(R.id.topic_list_header_box);
        participateFooterBox = (LinearLayout) footerView.findViewById(R.id.topic_list_footer_box);
        participateNoMoreText = (TextView) footerView.findViewById(R.id.topic_list_no_more_txt);
        participateNoMoreText.setVisibility(View.GONE);
        participateFooterBox.setVisibility(View.GONE);
        participateHeaderBox.setVisibility(View.GONE);
        btnHeader.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showDialog(6);
                if(participatePage > 1) {
                    participatePage--;
                    requestParticipateTopics();
                } else {
                    participatePage = 1;
                    requestParticipateTopics();
                }
            }});

        btnFooter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(6);
                participatePage++;
                requestParticipateTopics();
            }
        });
        participateListView.getRefreshableView().addHeaderView(headerView);
        participateListView.getRefreshableView().addFooterView(footerView);
        participateAdapter = new TopicListAdapter(participateTopics, mContext, volleyImageLoader);
        participateListView.setAdapter(participateAdapter);
    }

    /**
     * Works in two passes: retry buttons are matched by reference since they share one id, then
     * tab and header buttons by id. A retry click also reaches the switch, but its id is not
     * listed there.
     */
    @Override
    public void onClick(View v) {
        if(v.equals(allRetryButton)) {
            showDialog(6);
            // Retry reads the total again and then requests the current allPage.
            requestTopicTotal();
        } else if(v.equals(participateRetryButton)) {
            showDialog(6);
            requestParticipateTopics();
        } else if(v.equals(hotRetryButton)) {
            showDialog(6);
            requestHotTopics();
        }
        switch (v.getId()) {
            case R.id.topic_btn_all:
                // Tab clicks only move the pager; onPageSelected then updates the buttons and runs
                // any first load.
                viewPager.setCurrentItem(0, true);
                break;
            case R.id.topic_btn_hot:
                viewPager.setCurrentItem(1, true);
                break;
            case R.id.topic_btn_participate:
                viewPager.setCurrentItem(2, true);
                break;
            case R.id.header_btn_left:
                // When opened from a message, MainBox is started with tabName square before this
                // activity finishes.
                if(fromMessage) {
                    Intent intent = new Intent(mContext, MainBox.class);
                    intent.putExtra("tabName", "square");
                    startActivity(intent);
                }
                finish(true);
                break;
            case R.id.header_right_btn:
                // Creating a topic first asks the server for a count; onReponse opens
                // CreateTopicActivity only when that count is below 3.
                checkCreateLimit();
                break;
        }
    }

    /**
     * Reads the whole body into a string, then finds the request it answers by comparing id with
     * the stored handles; an id equal to none of them is ignored. Each matched handle is cancelled
     * with httpService before its body is used, and view changes are left to handler except for
     * the dialog and the limit toast.
     */
    @Override
    public synchronized void onReponse(Object id, InputStream isData) throws IOException {
        // Decoded with the platform default charset.
        String str = new String(CommonUtils.readBytes(isData));
        if(id.equals(allTopicRequest)) {
            httpService.cancelRequest(id);
            try {
                JSONObject allTopicData = new JSONObject(str);
                int allTopicRetcode = allTopicData.optInt("retcode");
                String allTopicRetmean = allTopicData.optString("retmean");
                // Success needs both retcode 1 and the expected retmean; any other pair, an empty
                // data array or a JSON error posts MSG_ALL_EMPTY.
                if(allTopicRetcode == 1 && RET_CODE_SUCCESS.equals(allTopicRetmean)) {
                    // For the all list, data is a JSON array already in display order; the hot and
                    // participate responses use an object with numbered keys instead.
                    JSONArray allTopicArray = allTopicData.optJSONArray("data");
                    if(allTopicArray.length() > 0) {
                        // The list is cleared only once a non-empty page has arrived, so an empty
                        // or failed response keeps the items already shown.
                        allTopics.clear();
                        for(int i = 0; i < allTopicArray.length(); i++) {
                            JSONObject allTopicItemData = allTopicArray.optJSONObject(i);
                            TopicItem itemData = new TopicItem();
                            itemData.addTime = allTopicItemData.optString("addtime");
                            itemData.description = allTopicItemData.optString("description");
                            // Descriptions go through filterHtml, then the encoded line-break tag
                            // is removed and &quot; becomes a double quote. Subjects only get the
                            // quote replacement.
                            if(!CommonUtils.isEmpty(itemData.description)) {
                                itemData.description = CommonUtils.filterHtml(itemData.description);
                                itemData.description = itemData.description.replace("&lt;br/&gt;","");
                                itemData.description = itemData.description.replace("&quot;", "\"");
                            }
                            itemData.isHot = allTopicItemData.optInt("is_hot");
                            itemData.subject = allTopicItemData.optString("subject");
                            if(!CommonUtils.isEmpty(itemData.subject)) {
                                itemData.subject = itemData.subject.replace("&quot;", "\"");
                            }
                            itemData.subjectId = allTopicItemData.optString("subjectid");
                            itemData.pv = allTopicItemData.optInt("pv");
                            itemData.nick = allTopicItemData.optString("nick");
                            itemData.isSys = allTopicItemData.optInt("is_sys");
                            itemData.avatar = allTopicItemData.optString("avatar");
                            itemData.sex = allTopicItemData.optString("sex");
                            allTopics.add(itemData);
                        }
                        handler.sendEmptyMessage(MSG_ALL_LOADED);
                    } else {
                        handler.sendEmptyMessage(MSG_ALL_EMPTY);
                    }
                } else {
                    handler.sendEmptyMessage(MSG_ALL_EMPTY);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(MSG_ALL_EMPTY);
            }
        } else if(id.equals(participateRequest)) {
            httpService.cancelRequest(id);
            try {
                // The participate dialog is dismissed here, before parsing, so the handler cases
                // for this list skip it.
                dismissMyDialog(-1);
                JSONObject participateTopicData = new JSONObject(str);
                int participateTopicRetcode = participateTopicData.optInt("retcode");
                String participateTopicRetmean = participateTopicData.optString("retmean");
                if(participateTopicRetcode == 1 && RET_CODE_SUCCESS.equals(participateTopicRetmean)) {
                    // data is an object holding a total plus one entry per item under
                    // integer-string keys.
                    JSONObject participateDatas = participateTopicData.optJSONObject("data");
                    int total = participateDatas.optInt("total");
                    if(total > 0) {
                        // Items are keyed by numeric position; sort the keys to keep their order
                        Iterator<String> keys = participateDatas.keys();
                        ArrayList<Integer> keyList = new ArrayList<Integer>();
                        while(keys.hasNext()) {
                            String item = keys.next();
                            if(!"data".equals(item)) {
                                if(!"total".equals(item)) {
                                    // Keys other than data and total must parse as integers;
                                    // converting them lets the sort put 2 before 10, where string
                                    // order would put 10 first.
                                    keyList.add(Integer.valueOf(item));
                                }
                            }
                        }
                        Collections.sort(keyList);
                        participateTopics.clear();
                        for(int i = 0; i < keyList.size(); i++) {
                            String key = "" + String.valueOf(keyList.get(i));
                            // getJSONObject throws JSONException when a key's value is not an
                            // object, which ends the whole parse with MSG_PARTICIPATE_END.
                            JSONObject participateTopicItemData = participateDatas.getJSONObject(key);
                            if(participateTopicItemData != null) {
                                TopicItem itemData = new TopicItem();
                                itemData.addTime = participateTopicItemData.optString("addtime");
                                itemData.description = participateTopicItemData.optString("description");
                                if(!CommonUtils.isEmpty(itemData.description)) {
                                    itemData.description = CommonUtils.filterHtml(itemData.description);
                                    itemData.description = itemData.description.replace("&lt;br/&gt;","");
                                    itemData.description = itemData.description.replace("&quot;", "\"");
                                }
                                itemData.isHot = participateTopicItemData.optInt("is_hot");
                                itemData.subject = participateTopicItemData.optString("subject");
                                if(!CommonUtils.isEmpty(itemData.subject)) {
                                    itemData.subject = itemData.subject.replace("&quot;", "\"");
                                }
                                itemData.subjectId = participateTopicItemData.optString("subjectid");
                                itemData.pv = participateTopicItemData.optInt("pv");
                                itemData.nick = participateTopicItemData.optString("nick");
                                itemData.isSys = participateTopicItemData.optInt("is_sys");
                                itemData.avatar = participateTopicItemData.optString("avatar");
                                itemData.sex = participateTopicItemData.optString("sex");
                                participateTopics.add(itemData);
                            }
                        }
                        Message msg = new Message();
                        msg.what = MSG_PARTICIPATE_LOADED;
                        // The total is boxed into msg.obj for the page-count calculation in
                        // handler.
                        msg.obj = total;
                        handler.sendMessage(msg);
                    } else {
                        // A total of 0 posts the end message; the handler shows the
                        // no-participation title only if the list is still empty.
                        handler.sendEmptyMessage(MSG_PARTICIPATE_END);
                    }
                } else {
                    handler.sendEmptyMessage(MSG_PARTICIPATE_END);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(MSG_PARTICIPATE_END);
            }
        } else if(id.equals(createCheckRequest)) {
            httpService.cancelRequest(id);
            dismissMyDialog(-1);
            try {
                JSONObject data = new JSONObject(str);
                // Three or more means the limit is reached: a toast is shown and
                // CreateTopicActivity is not opened. A count below 3, or a body that fails to
                // parse, falls through and opens it.
                int num = data.optInt("data");
                if(num >= 3) {
                    // The toast goes through runOnUiThread because this runs inside onReponse
                    // rather than in handler.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            CommonUtils.showToast(mContext, getString(R.string.str_create_topic_limit));
                        }
                    });
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(mContext, CreateTopicActivity.class);
            startActivity(intent);
            setActivityInAnimation();
        } else if(id.equals(topicTotalRequest)) {
            httpService.cancelRequest(id);
            Message msg = new Message();
            msg.what = MSG_TOPIC_TOTAL;
            msg.obj = str;
            handler.sendMessage(msg);
        } else if(id.equals(hotTopicRequest)) {
            httpService.cancelRequest(id);
            try {
                JSONObject hotTopicData = new JSONObject(str);
                int allTopicRetcode = hotTopicData.optInt("retcode");
                String allTopicRetmean = hotTopicData.optString("retmean");
                if(allTopicRetcode == 1 && RET_CODE_SUCCESS.equals(allTopicRetmean)) {
                    JSONObject hotDatas = hotTopicData.optJSONObject("data");
                    int total = hotDatas.optInt("total");
                    if(total > 0) {
                        // Items are keyed by numeric position; sort the keys to keep their order
                        Iterator<String> keys = hotDatas.keys();
                        ArrayList<Integer> keyList = new ArrayList<Integer>();
                        while(keys.hasNext()) {
                            String item = keys.next();
                            if(!"data".equals(item)) {
                                if(!"total".equals(item)) {
                                    keyList.add(Integer.valueOf(item));
                                }
                            }
                        }
                        Collections.sort(keyList);
                        hotTopics.clear();
                        for(int i = 0; i < keyList.size(); i++) {
                            String key = "" + String.valueOf(keyList.get(i));
                            JSONObject hotTopicItemData = hotDatas.getJSONObject(key);
                            if(hotTopicItemData != null) {
                                TopicItem itemData = new TopicItem();
                                itemData.addTime = hotTopicItemData.optString("addtime");
                                itemData.description = hotTopicItemData.optString("description");
                                if(!CommonUtils.isEmpty(itemData.description)) {
                                    itemData.description = CommonUtils.filterHtml(itemData.description);
                                    itemData.description = itemData.description.replace("&lt;br/&gt;","");
                                    itemData.description = itemData.description.replace("&quot;", "\"");
                                }
                                itemData.isHot = hotTopicItemData.optInt("is_hot");
                                itemData.subject = hotTopicItemData.optString("subject");
                                if(!CommonUtils.isEmpty(itemData.subject)) {
                                    itemData.subject = itemData.subject.replace("&quot;", "\"");
                                }
                                itemData.subjectId = hotTopicItemData.optString("subjectid");
                                // Hot items send pv as a string that may contain thousands
                                // separators, so "1,234" becomes 1234; an empty value becomes 0.
                                String pv_format = hotTopicItemData.optString("pv");
                                if(!CommonUtils.isEmpty(pv_format)) {
                                    itemData.pv = Integer.valueOf(pv_format.replace(",", ""));
                                } else {
                                    itemData.pv = 0;
                                }
                                itemData.nick = hotTopicItemData.optString("nick");
                                itemData.isSys = hotTopicItemData.optInt("is_sys");
                                itemData.avatar = hotTopicItemData.optString("avatar");
                                itemData.sex = hotTopicItemData.optString("sex");
                                hotTopics.add(itemData);
                            }
                        }
                        Message msg = new Message();
                        msg.what = MSG_HOT_LOADED;
                        msg.obj = total;
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(MSG_HOT_EMPTY);
                    }
                } else {
                    handler.sendEmptyMessage(MSG_HOT_EMPTY);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure on the hot list, including a non-object item, posts
                // MSG_HOT_EMPTY, which keeps any items already shown.
                handler.sendEmptyMessage(MSG_HOT_EMPTY);
            }
        }
    }

    /**
     * Requests getAllTopic for allPage and stores the handle so onReponse can recognise the reply;
     * page 2 sends mod=topicNew&func=getAllTopic&page=2&pageSize=50.
     */
    private synchronized void requestAllTopics() {
        String s = "page=" + allPage;
        allTopicRequest = httpService.sendRequestWithParams(this, new String[] {"cmiajax/?", "mod=topicNew&func=getAllTopic&" + s +"&pageSize=" + pageSize}, null,
                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    /**
     * Same request shape for getMySendTopicList at participatePage.
     */
    private synchronized void requestParticipateTopics() {
        String s = "page=" + participatePage;
        participateRequest = httpService.sendRequestWithParams(this, new String[] {"cmiajax/?", "mod=topicNew&func=getMySendTopicList&" + s + "&pageSize=" + pageSize}, null,
                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    /**
     * Sends get_topic_num and shows the dialog; onReponse dismisses the dialog when the count
     * arrives.
     */
    private synchronized void checkCreateLimit() {
        StringBuilder sb = new StringBuilder();
        sb.append("mod=topicNew&func=get_topic_num");
        createCheckRequest = httpService.sendRequestWithParams(this, new String[] {"cmiajax/?", sb.toString()}, null,  "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
        showDialog(6);
    }

    /**
     * First step of every all-tab load; it sends no page number, and the current allPage is used
     * later when MSG_TOPIC_TOTAL calls requestAllTopics.
     */
    private synchronized void requestTopicTotal() {
        StringBuilder sb = new StringBuilder();
        sb.append("mod=topicNew&func=getTopicTotal");
        topicTotalRequest = httpService.sendRequestWithParams(this, new String[] {"cmiajax/?", sb.toString()}, null,  "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    /**
     * Requests getHotTopic for hotPage; the response's own total drives the footer, so no separate
     * count request is needed.
     */
    private synchronized void requestHotTopics() {
        String s = "page=" + hotPage;
        hotTopicRequest = httpService.sendRequestWithParams(this, new String[] {"cmiajax/?", "mod=topicNew&func=getHotTopic&" + s + "&pageSize=" + pageSize}, null,
                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    /**
     * Request code 0 with result code 12 reports a deleted topic whose id is in the topic_id
     * extra. Entries with that subjectId are removed from the three lists and the adapter of each
     * changed list is notified; the all and participate loops stop at the first match.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 0 && resultCode == 12) {
            String delTopicId = data.getExtras().getString("topic_id");
            for(int i = 0; i < allTopics.size(); i++) {
                if(allTopics.get(i).subjectId.equals(delTopicId)) {
                    allTopics.remove(i);
                    allAdapter.notifyDataSetChanged();
                    break;
                }
            }
            for(int i = 0; i< participateTopics.size(); i++) {
                if(participateTopics.get(i).subjectId.equals(delTopicId)) {
                    participateTopics.remove(i);
                    participateAdapter.notifyDataSetChanged();
                    break;
                }
            }
            for(int i = 0; i < hotTopics.size(); i++) {
                if(hotTopics.get(i).subjectId.equals(delTopicId)) {
                    hotTopics.remove(i);
                    hotAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onEvent(Object source, String event) {
        super.onEvent(source, event);
        // A connection error from the HTTP layer and loss of network both map to
        // MSG_NETWORK_ERROR, after the event has been passed to the base class.
        if(event.equals("com.galtaza.http.ConnectionError")) {
            handler.sendEmptyMessage(MSG_NETWORK_ERROR);
        }
        if(event.equals("NETWORK_CONNECTION_OFF")) {
            handler.sendEmptyMessage(MSG_NETWORK_ERROR);
        }
    }

    /**
     * Back after a message launch reopens MainBox on the square tab, finishes, and returns true to
     * consume the key; other keys, and back otherwise, are left to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isKey = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(fromMessage) {
                    Intent intent = new Intent(mContext, MainBox.class);
                    intent.putExtra("tabName", "square");
                    startActivity(intent);
                    finish(true);
                } else {
                    isKey = super.onKeyDown(keyCode, event);
                }
                break;
            default:
                isKey = super.onKeyDown(keyCode, event);
        }
        return isKey;
    }
}
