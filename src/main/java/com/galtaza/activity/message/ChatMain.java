/*
 * Runs a one-to-one chat screen for the single contact whose id arrives in the starting intent.
 * Stored messages are paged from the local chat store into chatItems, the list the adapter draws.
 * Server replies to the message endpoint are written into the per-user MessageDatabase and then
 * reread page by page. Outgoing text, picture and voice messages are stored locally first and then
 * handed to the ChatContact session. Server replies return through onReponse, matched against the
 * request id fields, and dispatcher events return through handleMsg; both pass screen work to
 * uiHandler as numbered messages. The contact must be loaded before text or voice can be sent,
 * because those send paths check contact.
 */
package com.galtaza.activity.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.center.CertificationFaster;
import com.galtaza.activity.center.CertificationPhoto;
import com.galtaza.activity.driftbottle.ChatListAdapter;
import com.galtaza.activity.homepage.HomeMain;
import com.galtaza.activity.register.PhotoPicker;
import com.galtaza.log.Logger;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.chat.ChatContact;
import com.galtaza.service.chat.ChatItem;
import com.galtaza.service.chat.ChatListItem;
import com.galtaza.service.chat.ChatManager;
import com.galtaza.service.chat.MessageDispatcher;
import com.galtaza.service.chat.MessageListener;
import com.galtaza.service.file.StorageUtils;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.ImageUtils;
import com.galtaza.util.MessageDatabase;
import com.galtaza.util.NetUtils;
import com.galtaza.widget.FaceRelativeLayout;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase;
import com.galtaza.widget.pulltorefresh.PullToRefreshListView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMain extends BaseActivity implements View.OnClickListener, View.OnTouchListener, MessageListener, ResponseCallback {
    public static boolean enabled = true;
    /**
     * Id of the other party, read from the "chatUid" extra. It is sent as oid in every server
     * request and used as the key for every chat manager and dispatcher call, so it must be set
     * before loadContactInfo runs.
     */
    private String chatUid = "";
    /**
     * Display name of the other party. It starts from the "nickName" extra and is replaced in
     * handler case 5 by the ownerId field of the loaded contact, which parseUserInfo fills from
     * the reply's "nick".
     */
    private String nickName = "";
    /**
     * Optional "title" extra. When it is non-empty it wins over nickName as the header text in
     * loadIntentData.
     */
    private String title = "";
    /**
     * Messages currently shown, oldest first after sortChatItems. History pages are prepended,
     * while sends and server merges append and then re-sort. onNewIntent swaps in a new list
     * rather than clearing this one, and loadContact hands the current list to the adapter.
     */
    private ArrayList<ChatItem> chatItems = new ArrayList<ChatItem>();
    /**
     * Smallest positive server message id in chatItems, or 0 when none is known. It is sent as iid
     * by refreshMessages and pollNewMessages. Local unsent rows carry msgId "0", so findMinMsgId
     * skips them.
     */
    private long minMsgId = 0;
    /**
     * Smallest positive timestamp in chatItems, in milliseconds. It is the cursor passed to
     * getMessagesBefore, so each local page reaches further back. It is 0 until the first page
     * arrives.
     */
    private long minTimestamp = 0;
    /**
     * Number of messages asked for per page, both from the server and from the local store.
     */
    private final int pageSize = 10;
    private String userId = "";
    /**
     * Starts the camera or the gallery. Its saved file name "chatUploadImage" is the same name
     * onActivityResult reopens with fileStore, so the two must stay equal.
     */
    private PhotoPicker photoPicker = new PhotoPicker();
    public File photoFile;
    /**
     * Upper limit of a voice recording in seconds. The record timer stops counting here, and
     * handler case 500 stops and sends the recording when the count reaches it.
     */
    private final int maxRecordSeconds = 60;
    /**
     * Value 1. As a voiceState it means idle, with 2 meaning recording. As a setVoiceState
     * argument it shows the recording layer, while defaultState + 1 (2) hides the layer and 0
     * shows the cancel prompt.
     */
    private final int defaultState = 1;
    /**
     * True while the user info request is only a background refresh of a contact that already has
     * a stored session. The userInfo reply branch and handler case 5 read it, so case 5 does not
     * load history a second time.
     */
    private boolean isRefreshingUser = false;
    /**
     * Value of the "from" extra. goBack opens the message tab of MainBox for two of its values
     * before finishing.
     */
    private String fromSource = "messageBox";
    /**
     * Whole seconds elapsed in the current recording, counted by recordTimerTask. A value below 1
     * at release means the recording is discarded instead of sent.
     */
    private int recordSeconds = 0;
    private Timer recordTimer = null;
    private TimerTask recordTimerTask = null;
    /**
     * Floating panel that shows direct messages. It slides horizontally by translationX and stays
     * hidden until a directmsg reply has entries.
     */
    private RelativeLayout floatingWindow = null;
    /**
     * Pixel distance the floating panel moves left when it is collapsed, computed once in onCreate
     * from the screen width.
     */
    private int floatingOffset = 0;
    /**
     * True while the floating panel is collapsed. animateFloatingWindow sets it from the sign of
     * its target, and the show button and the send button read it.
     */
    private boolean floatingHidden = false;
    /**
     * Queue of floating entries. The head is displayed, and the refresh button drops the head to
     * show the next entry.
     */
    private final ArrayList<DirectMessage> directMessages = new ArrayList<DirectMessage>();
    /**
     * Set by loadFloatingData when the loaded messages carry more than one box type. When it is
     * true, the floating panel becomes visible but is not slid open.
     */
    private boolean mixedBoxTypes = false;
    protected static final int SCROLL_THRESHOLD = 100;
    /**
     * Contact record of the other party, set by loadContact. sendTextMessage and sendVoiceMessage
     * do nothing while it is null.
     */
    private ChatListItem contact;
    /**
     * Chat session built from contact by toSession. Sent messages are inserted into it, and
     * refreshChatItems and NEW_CHAT_ITEM events read rows back from it.
     */
    private ChatContact chatContact;
    private ChatListAdapter adapter;
    private FaceRelativeLayout faceLayout;
    /**
     * Index in chatItems of the row being deleted or resent. deleteLocalMessage removes this
     * index, so it must be set before that call, including while a server delete is still waiting
     * for its reply.
     */
    private int clickedPosition;
    /**
     * Id returned for the server delete request. onReponse compares each reply's id with this and
     * the six ids below to decide how to handle it.
     */
    private Object deleteRequestId;
    /**
     * Id of the request sent by refreshMessages. Its reply ends a pull-to-refresh either way.
     */
    private Object pollRequestId;
    /**
     * Id of the request sent by pollNewMessages from the refresh timer.
     */
    private Object refreshRequestId;
    private Object userInfoRequestId;
    private Object historyRequestId;
    private Object identityRequestId;
    private Object directMsgRequestId;
    private PullToRefreshListView chatListView;
    private Button imageSendButton;
    private Button sendButton;
    private Button backButton;
    private ImageButton profileButton;
    private ListView listView;
    private EditText inputEdit;
    private EditText hiddenInput;
    private TextView touchEventText;
    private ImageView voiceShowImage;
    private ImageView voiceCancelImage;
    private ImageView voiceIconImage;
    private RelativeLayout voiceLayer;
    private TextView countDownText;
    private View securityHeader;
    private TextView securityText;
    private ImageButton floatingShowButton;
    private ImageButton floatingRefreshButton;
    private TextView floatingText;
    private TextView floatingTitle;
    private Button voiceButton;
    /**
     * Polling timer, created in onResume and cancelled in onPause. A cancelled java.util.Timer
     * cannot be scheduled again, so each resume builds a new one.
     */
    private Timer refreshTimer;
    /**
     * Set in onDestroy so that unregisterChatEvents removes the listeners even while the screen is
     * off.
     */
    private boolean destroying = false;
    /**
     * Main-thread handler for all screen updates, keyed by msg.what. Network callbacks, dispatcher
     * events, timers and the adapter all post numbered messages here instead of touching views
     * directly.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6:
                    // 初始加载数据
                    if (securityHeader != null) {
                        if (chatItems.size() > 0 && securityText.getVisibility() == View.VISIBLE) {
                            securityText.setVisibility(View.GONE);
                        }
                    }
                    // The cursors are filled here only when still 0. loadChatHistory recomputes
                    // them after every page, so this covers rows that reached the list another
                    // way.
                    if (minMsgId <= 0) {
                        minMsgId = findMinMsgId(chatItems);
                    }
                    if (minTimestamp <= 0) {
                        minTimestamp = findMinTimestamp(chatItems);
                    }
                    // PULL_FROM_START ends the refresh animation and keeps pulling from the top
                    // enabled for the next page.
                    chatListView.onRefreshComplete(PullToRefreshBase.Mode.PULL_FROM_START);
                    adapter.notifyDataSetChanged();
                    // The list has one header view at position 0, so the item at index i sits at
                    // position i + 1. Selecting chatItems.size() therefore scrolls to the last
                    // message.
                    listView.setSelection(chatItems.size());
                    break;
                // A local page was prepended, and msg.obj holds how many new rows it added.
                case 14:
                    // 上拉请求数据完成
                    if (securityHeader != null) {
                        if (chatItems.size() > 0 && securityText.getVisibility() == View.VISIBLE) {
                            securityText.setVisibility(View.GONE);
                        }
                    }
                    chatListView.onRefreshComplete(PullToRefreshBase.Mode.PULL_FROM_START);
                    adapter.notifyDataSetChanged();
                    int loadNum = CommonUtils.toInt(msg.obj.toString());
                    // Keeps the former first message in place. For example, with 10 rows prepended
                    // they occupy positions 1 to 10 after the header, so position 11 is the row
                    // the user was looking at.
                    listView.setSelection(loadNum + 1);
                    break;
                // No new rows arrived. msg.obj is 1 after a pull and 0 after the first load. On an
                // empty chat the first load disables pulling and shows the security hint, while a
                // failed pull keeps pulling enabled and shows the no-more-data toast.
                case 15:
                    // 上拉请求数完成
                    if (chatItems.size() <= 0) {
                        securityText.setVisibility(View.VISIBLE);
                        if (Integer.valueOf(msg.obj.toString()).intValue() == 1) {
                            CommonUtils.showToast(mContext, getString(R.string.str_no_more_data), 2);
                            chatListView.onRefreshComplete(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            chatListView.onRefreshComplete(PullToRefreshBase.Mode.DISABLED);
                        }
                    } else {
                        CommonUtils.showToast(mContext, getString(R.string.str_no_more_data), 2);
                        chatListView.onRefreshComplete(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    break;
                // Rows changed in place or were appended, and only a redraw is needed.
                case 3:
                case 108:
                    adapter.notifyDataSetChanged();
                    break;
                // Reached after deleteLocalMessage has already removed the row, whether the delete
                // was local only or confirmed by the server.
                case 103:
                    dismissMyDialog(-1);
                    adapter.notifyDataSetChanged();
                    break;
                case 104:
                    dismissMyDialog(-1);
                    CommonUtils.showToast(ChatMain.this, getString(R.string.str_message_delete_failed));
                    break;
                // Posted by onEvent on a connection error. Rows whose state may have changed are
                // redrawn as well.
                case 101:
                    CommonUtils.showToast(mContext, getString(R.string.network_error_str));
                    adapter.notifyDataSetChanged();
                    break;
                // Contact data has arrived, either built from the stored session in
                // loadContactInfo or parsed from the user info reply. The adapter receives the sex
                // from enabled and the distance from online, matching how parseUserInfo fills
                // those fields.
                case 5:
                    ChatListItem item = (ChatListItem) msg.obj;
                    if (item != null) {
                        if (!CommonUtils.isEmpty(item.ownerId)) {
                            nickName = item.ownerId;
                            showTitle(nickName);
                        }
                        // 性别
                        adapter.setSex(item.enabled);
                        // 昵称
                        adapter.setNick(nickName);
                        adapter.setDistance(item.online);
                        loadContact(item);
                    }
                    // On the stored-session path, loadContactInfo has already started the first
                    // history load and has set isRefreshingUser, so only the server-only path
                    // starts it here.
                    if (!isRefreshingUser) {
                        loadChatHistory(true);// 初始加载
                    }
                    break;
                // Posted each second during the last ten seconds of a recording. For example,
                // recordSeconds 52 shows 8 seconds left. The literal 60 equals maxRecordSeconds.
                case 500:
                    int lostTime = 60 - recordSeconds;
                    String lostTxt = getString(R.string.str_record_time) + lostTime + getString(R.string.str_second);
                    countDownText.setText(lostTxt);
                    if (countDownText.getVisibility() == View.GONE) {
                        countDownText.setVisibility(View.VISIBLE);
                    }
                    // At the limit the recording ends as if released over the button. The
                    // countdown text stays visible for 1.5 seconds before it is hidden.
                    if (recordSeconds == maxRecordSeconds) {
                        Handler handler = new Handler();
                        Runnable r = new Runnable() {
                            public void run() {
                                countDownText.setVisibility(View.GONE);
                            }
                        };
                        handler.postDelayed(r, 1500);
                        stopRecording();
                        // Returning voiceState to idle here means the later ACTION_UP finds no
                        // recording and does not send the same file a second time.
                        voiceState = defaultState;
                        setVoiceState(defaultState + 1);
                        sendVoiceMessage(recordSeconds, voiceFileName, true);
                    }
                    break;
                case 302:// 点击列表后，隐藏软键盘及表情
                    CommonUtils.hideSoftInput(mContext, chatListView);
                    boolean isFaceLayerShown = faceLayout.getFaceLayerShowStatus();
                    if (isFaceLayerShown) {
                        faceLayout.hideFaceView();
                    }
                    break;
                // Long-press menu result from the adapter. "position" indexes chatItems, "keyid"
                // is the chosen menu entry and "type" is passed on to the server delete. Rows with
                // empty content are ignored.
                case 300:// 消息长按回调
                    HashMap<String, String> result = (HashMap<String, String>) msg.obj;
                    int keyid = CommonUtils.toInt(result.get("keyid"));
                    int curr_position = CommonUtils.toInt(result.get("position"));
                    String msgType = result.get("type");

                    if (curr_position < chatItems.size()) {
                        ChatItem ci = chatItems.get(curr_position);
                        String msgid = ci.getMsgId();
                        String copyContent = ci.getContent();
                        int locMsgId = ci.getId();
                        if (!TextUtils.isEmpty(copyContent)) {
                            switch (keyid) {
                                case 0:// 删除
                                    clickedPosition = curr_position;
                                    // A msgId of 0 or less means the row never reached the server,
                                    // so removing it locally is enough. Otherwise the server
                                    // delete goes first, and its reply removes the row at
                                    // clickedPosition.
                                    if (CommonUtils.toLong(msgid) <= 0) {
                                        deleteLocalMessage(String.valueOf(locMsgId));
                                    } else {
                                        deleteMessageOnServer(msgid, msgType);
                                    }
                                    break;
                                case 1:// 复制
                                    CommonUtils.copyToClipboard(mContext, copyContent);
                                    break;
                            }
                        }
                    }
                    break;
                // Resend of a failed row. The old row is deleted locally first, and then a new
                // copy is sent. Text is rebuilt with id 0 so that saveAndShowMessage stores it as
                // a new row, while pictures and voice reuse the local file name kept in
                // getVoiceUrl.
                case 301:// 消息重发回调
                    HashMap<String, String> resendResult = (HashMap<String, String>) msg.obj;
                    int resendPosition = CommonUtils.toInt(resendResult.get("position"));
                    // A stale position, left after the list changed, is dropped instead of
                    // indexing past the end.
                    if (resendPosition >= chatItems.size()) {
                        break;
                    }

                    ChatItem resendCi = chatItems.get(resendPosition);
                    String msgLocalId = String.valueOf(resendCi.getId());
                    String msgContent = resendCi.getContent();
                    if (!TextUtils.isEmpty(msgLocalId) && !TextUtils.isEmpty(msgContent)) {
                        clickedPosition = resendPosition;
                        deleteLocalMessage(msgLocalId);

                        if (resendCi.getMimeType().equals("text/plain")) {
                            ChatItem resendChatItem = new ChatItem();
                            resendChatItem.setContent(msgContent);
                            resendChatItem.setBoxType(2);
                            resendChatItem.setTimeStamp(String.valueOf(System.currentTimeMillis()));
                            resendChatItem.setContactId(chatUid);
                            resendChatItem.setMimeType("text/plain");
                            resendChatItem.setStatus(2);
                            resendChatItem.setMsgId("0");
                            resendChatItem.setId(0);
                            resendChatItem.setContentType("text");
                            saveAndShowMessage(resendChatItem, true);
                        } else if (resendCi.getMimeType().equals("image/jpeg")) {
                            sendPictureMessage(resendCi.getVoiceUrl(), true);
                        } else if (resendCi.getMimeType().equals("audio/amr")) {
                            sendVoiceMessage(resendCi.getVoiceLength(), resendCi.getVoiceUrl(), true);
                        }
                    }
                    break;
                // Result of showPhotoChooser's dialog. keyid 0 is the gallery and keyid 1 is the
                // camera, matching the order of that dialog's entries. The return statements leave
                // handleMessage without starting either one.
                case 400: // 选择图片
                    HashMap<String, String> picResult = (HashMap<String, String>) msg.obj;
                    int picKeyId = CommonUtils.toInt(picResult.get("keyid"));

                    if (!StorageUtils.isExternalStorageAvailable()) {
                        CommonUtils.showToast(mContext, getString(R.string.str_no_sd_card));
                        return;
                    }

                    if (picKeyId == 1) {// 拍照
                        // The camera is refused while getAvailableStorageGb reports less than 1.
                        if (StorageUtils.getAvailableStorageGb() < 1d) {
                            CommonUtils.showToast(mContext, getString(R.string.str_have_not_enough_memory));
                            return;
                        }
                        photoPicker.startCamera();
                    } else if (picKeyId == 0) {// 选择照片
                        photoPicker.pickImage();
                    }
                    break;
                // Codes 2000 to 2102 come from handleMsg, one for each synchronize outcome event.
                // Each shows its own toast, redraws the rows that refreshChatItems reloaded and
                // scrolls to the bottom.
                case 2000:
                    CommonUtils.showToast(mContext, getString(R.string.str_send_failed_1));
                    adapter.notifyDataSetChanged();
                    listView.setSelection(chatItems.size());
                    break;
                case 2001:
                    adapter.notifyDataSetChanged();
                    listView.setSelection(chatItems.size());
                    break;
                case 2002:
                    CommonUtils.showToast(mContext, getString(R.string.str_send_failed_2));
                    adapter.notifyDataSetChanged();
                    listView.setSelection(chatItems.size());
                    break;
                case 2003:
                    CommonUtils.showToast(mContext, getString(R.string.str_send_failed_3));
                    adapter.notifyDataSetChanged();
                    listView.setSelection(chatItems.size());
                    break;
                case 2004:
                    CommonUtils.showToast(mContext, getString(R.string.str_send_failed_4));
                    adapter.notifyDataSetChanged();
                    listView.setSelection(chatItems.size());
                    break;
                case 2005:
                    CommonUtils.showToast(mContext, getString(R.string.str_send_failed_5));
                    adapter.notifyDataSetChanged();
                    listView.setSelection(chatItems.size());
                    break;
                case 2006:
                    CommonUtils.showToast(mContext, getString(R.string.str_send_failed_6));
                    adapter.notifyDataSetChanged();
                    listView.setSelection(chatItems.size());
                    break;
                case 2007:
                    CommonUtils.showToast(mContext, getString(R.string.str_send_failed_7));
                    adapter.notifyDataSetChanged();
                    listView.setSelection(chatItems.size());
                    break;
                case 2008:
                    CommonUtils.showToast(mContext, getString(R.string.str_send_failed_8));
                    adapter.notifyDataSetChanged();
                    listView.setSelection(chatItems.size());
                    break;
                case 2009:
                    CommonUtils.showToast(mContext, getString(R.string.str_send_failed_9));
                    adapter.notifyDataSetChanged();
                    listView.setSelection(chatItems.size());
                    break;
                case 2010:
                    CommonUtils.showToast(mContext, getString(R.string.str_send_failed_10));
                    adapter.notifyDataSetChanged();
                    listView.setSelection(chatItems.size());
                    break;
                case 2011:
                    CommonUtils.showToast(mContext, getString(R.string.str_send_failed_11));
                    adapter.notifyDataSetChanged();
                    listView.setSelection(chatItems.size());
                    break;
                case 2012:
                    CommonUtils.showToast(mContext, getString(R.string.str_send_failed_12));
                    adapter.notifyDataSetChanged();
                    listView.setSelection(chatItems.size());
                    break;
                case 2014:
                    CommonUtils.showToast(mContext, getString(R.string.str_send_failed_13));
                    adapter.notifyDataSetChanged();
                    listView.setSelection(chatItems.size());
                    break;
                case 2099:
                    CommonUtils.showToast(mContext, getString(R.string.str_send_failed_15));
                    adapter.notifyDataSetChanged();
                    listView.setSelection(chatItems.size());
                    // For this outcome, the identity status is also fetched. Its reply opens one
                    // of the two certification screens.
                    requestIdentityAuth();
                    break;
                case 2100:
                    CommonUtils.showToast(mContext, getString(R.string.str_send_failed_16));
                    adapter.notifyDataSetChanged();
                    listView.setSelection(chatItems.size());
                    break;
                case 2101:
                    CommonUtils.showToast(mContext, getString(R.string.str_send_failed_14));
                    adapter.notifyDataSetChanged();
                    listView.setSelection(chatItems.size());
                    break;
                case 2102:
                    CommonUtils.showToast(mContext, getString(R.string.str_send_failed_17));
                    adapter.notifyDataSetChanged();
                    listView.setSelection(chatItems.size());
                    break;
                case 3000:// 显示浮窗
                    floatingWindow.setVisibility(View.VISIBLE);
                    break;
                case 3001:// 隐藏浮窗
                    floatingWindow.setVisibility(View.GONE);
                    break;
                case 3002: // 展开浮窗
                    // Slides the panel fully into view, to translationX 0, over 500 ms.
                    animateFloatingWindow(0, 500);
                    break;
            }
        }
    };

    /**
     * Finds the views, sets the starting state of the floating panel, attaches the input and list
     * listeners and finally calls loadIntentData. The adapter is created there, so nothing in this
     * method may use adapter before that last call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_main);
        mContext = this;

        // 实例化ui
        chatListView = (PullToRefreshListView) findViewById(R.id.chatMessageShowbox);
        sendButton = (Button) findViewById(R.id.btn_setting_msg);
        imageSendButton = (Button) findViewById(R.id.btn_setting_imgsend);
        backButton = (Button) findViewById(R.id.header_btn_left);
        inputEdit = (EditText) findViewById(R.id.setting_msg_txtbox);
        hiddenInput = (EditText) findViewById(R.id.setting_msg_txtbox_hide);
        inputEdit.setHint(R.string.str_say_something);
        profileButton = (ImageButton) findViewById(R.id.header_right_imgbtn);
        faceLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
        voiceLayer = (RelativeLayout) findViewById(R.id.voiceLayer);
        voiceButton = (Button) findViewById(R.id.buttonChatVoice);
        touchEventText = (TextView) findViewById(R.id.touchEventShowBox);
        voiceShowImage = (ImageView) findViewById(R.id.ivVoiceShow);
        voiceCancelImage = (ImageView) findViewById(R.id.ivVoiceCancelShow);
        voiceIconImage = (ImageView) findViewById(R.id.ivVoiceIconShow);
        countDownText = (TextView) findViewById(R.id.chatMessageCountDown);
        floatingWindow = (RelativeLayout) findViewById(R.id.floating_window);
        floatingShowButton = (ImageButton) findViewById(R.id.floating_window_imbtn_show);
        floatingRefreshButton = (ImageButton) findViewById(R.id.floating_window_btn_refresh);
        floatingText = (TextView) findViewById(R.id.floating_window_tv_text);
        floatingTitle = (TextView) findViewById(R.id.floating_window_tv_title);
        final int screen_width = CommonUtils.getScreenWidth(mContext);
        // The collapsed offset is the screen width minus two dimension resources. For example, a
        // 1080 px screen with 129 px and 60 px resources gives 891, and the panel moves left by
        // that much when hidden.
        floatingOffset = screen_width - getResources().getDimensionPixelOffset(R.dimen.global_px43dp)
                - getResources().getDimensionPixelOffset(R.dimen.global_px20dp);
        // Starts the panel collapsed with a 50 ms animation. The panel is also made invisible
        // further down, so the panel is out of sight until direct messages arrive.
        animateFloatingWindow(0 - floatingOffset, 50);
        listView = chatListView.getRefreshableView();
        securityHeader = LayoutInflater.from(mContext).inflate(R.layout.chat_msg_security_header, null);
        securityText = (TextView) securityHeader.findViewById(R.id.chatmainMsgSecurityTxt);

        // 添加头部安全提示
        listView.addHeaderView(securityHeader);
        backButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_back), null, null, null);
        profileButton.setImageResource(R.drawable.xiaoxi_icn_chakanziliao);
        profileButton.setVisibility(View.VISIBLE);
        // 初始化拍照模块
        photoPicker.setActivity(this);
        photoPicker.setSaveName("chatUploadImage");

        inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // 输入框获得焦点时，如果表情层在显示，立刻隐藏
                if (hasFocus) {
                    boolean isFaceLayerShown = faceLayout.getFaceLayerShowStatus();
                    if (isFaceLayerShown) {
                        faceLayout.hideFaceView();
                    }
                }

            }
        });

        // Sends what the face panel types into the hidden field while its cartoon-face flag is
        // set. Clearing the field inside sendTextMessage fires this watcher again with an empty
        // text, and the length check stops that second call from sending.
        hiddenInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (faceLayout.getCartoonFaceInStatus()) {
                    if (s.length() > 0) {
                        String content = hiddenInput.getText().toString().trim();
                        if (!CommonUtils.isEmpty(content)) {
                            sendTextMessage(content, 2);
                        }
                        faceLayout.setCartoonFaceInStatus(false);
                    }
                }
            }
        });

        // Any touch on the list hides the keyboard and face panel through case 302. Returning
        // false lets the list still scroll and handle clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                uiHandler.sendEmptyMessage(302);
                return false;
            }
        });

        floatingText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CommonUtils.copyToClipboard(mContext, floatingText.getText().toString());
                return true;
            }
        });
        floatingWindow.setVisibility(View.GONE);
        // 初始化语音录制模块
        recorder = new VoiceRecorder(this);
        // 当前登录用户
        if (userManager.getProfile() != null) {
            userId = userManager.getProfile().uid;
        }

        // 注册事件
        sendButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        profileButton.setOnClickListener(this);
        imageSendButton.setOnClickListener(this);
        voiceButton.setOnTouchListener(this);
        floatingShowButton.setOnClickListener(this);
        floatingRefreshButton.setOnClickListener(this);
        loadIntentData();
    }

    /**
     * Moves the floating panel to translationX width over the given time. A negative target marks
     * the panel collapsed and switches the button icon. The animation always starts from 0, so
     * collapsing begins from the open position even when the panel is already collapsed.
     */
    private void animateFloatingWindow(int width, int mAnimationTime) {
        if (width < 0) {
            floatingHidden = true;
            floatingShowButton.setImageResource(R.drawable.icn_xiaoai);
        } else {
            floatingHidden = false;
            floatingShowButton.setImageResource(R.drawable.icn_xiaoai_closed);
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(new Animator[]{ObjectAnimator.ofFloat(floatingWindow, "translationX", new float[]{0.0F, width})});
        set.setDuration(mAnimationTime);
        set.start();
    }

    /**
     * Stops polling and playback. An active recording is finished as if released over the button:
     * recordings under a second are deleted and longer ones are sent.
     */
    @Override
    protected void onPause() {
        super.onPause();
        refreshTimer.cancel();
        adapter.clearPlayingVoice();
        if (voiceState == 2) {
            stopRecording();
            voiceState = defaultState;
            setVoiceState(defaultState + 1);
            if (recordSeconds < 1) {
                deleteTempVoiceFile();
            } else {
                sendVoiceMessage(recordSeconds, voiceFileName, true);
            }
        }
    }

    /**
     * Reuses this screen for the chat named in the new intent. Per-chat state is reset, and
     * listeners are removed while chatUid still names the old chat. loadIntentData then reads the
     * new ids, builds a new adapter and loads the contact again. Extras missing from the new
     * intent keep their old values because those fields are not reset.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // 初始化
        chatItems = new ArrayList<ChatItem>();
        nickName = "";
        minMsgId = 0;
        minTimestamp = 0;
        chatContact = null;
        adapter.clear();
        recordTimer = null;
        recordTimerTask = null;
        handler.removeCallbacks(amplitudeRunnable);
        photoFile = null;
        photoPicker = new PhotoPicker();
        photoPicker.setActivity(this);
        photoPicker.setSaveName("chatUploadImage");
        directMessages.clear();
        // 解除聊天监听
        unregisterChatEvents();
        loadIntentData();
    }

    /**
     * Reads the extras, sets the header text, creates a new adapter wired to uiHandler and starts
     * contact loading. The pull listener fetches older messages through refreshOnPull.
     */
    public void loadIntentData() {
        if (getIntent().hasExtra("chatUid")) {
            chatUid = getIntent().getStringExtra("chatUid");
        }
        if (getIntent().hasExtra("nickName")) {
            nickName = getIntent().getStringExtra("nickName");
        }
        if (getIntent().hasExtra("from")) {
            fromSource = getIntent().getStringExtra("from");
        }
        if (getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
        }

        backButton.setVisibility(View.VISIBLE);
        if (!CommonUtils.isEmpty(title)) {
            showTitle(title);
        } else if (!CommonUtils.isEmpty(nickName)) {
            showTitle(nickName);
        }

        adapter = new ChatListAdapter(this);
        adapter.setHandler(uiHandler);
        chatListView.setAdapter(adapter);
        chatListView.setScrollingWhileRefreshingEnabled(false);
        chatListView.setPullToRefreshOverScrollEnabled(false);
        chatListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshOnPull();
            }
        });
        loadContactInfo();
    }

    /**
     * Polls the server 5 s after resume and then every 3 s, but only while the chat has no rows.
     * The task runs on the timer's own thread.
     */
    @Override
    protected void onResume() {
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (chatItems.size() < 1) {
                    pollNewMessages();
                }
            }
        }, 5000, 3000);
        super.onResume();
    }

    /**
     * Asks the server for messages from the iid cursor onward. The reply is matched by
     * pollRequestId, and that branch ends the pull in every case.
     */
    public synchronized void refreshMessages() {
        pollRequestId = httpService.sendRequestWithParams(this, new String[]{"cmiajax/?",
                        "mod=msg&func=get_user_msg&bottle_new=1&oid=" + chatUid + "&iid=" + minMsgId + "&pageSize=" + pageSize
                                + "&type=0"
                                + "&autostatus=2"
                }, null, "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    /**
     * Sends the same query as refreshMessages. The reply is matched by refreshRequestId, and that
     * branch posts nothing when the reply has no messages.
     */
    public synchronized void pollNewMessages() {
        refreshRequestId = httpService.sendRequestWithParams(this, new String[]{"cmiajax/?",
                        "mod=msg&func=get_user_msg&bottle_new=1&oid=" + chatUid + "&iid=" + minMsgId + "&pageSize=" + pageSize
                                + "&type=0"
                                + "&autostatus=2"
                }, null, "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    /**
     * Fetches the title and text pairs for the floating panel. The reply is matched by
     * directMsgRequestId.
     */
    public synchronized void requestDirectMessages() {
        directMsgRequestId = httpService.sendRequestWithParams(this, new String[]{
                        "cmiajax/?", "mod=msg&func=directmsg&oid=" + chatUid
                }, null, "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    /**
     * Fetches the newest page with iid 0. mergeHistory handles the reply.
     */
    private synchronized void requestLatestMessages() {
        historyRequestId = httpService.sendRequestWithParams(this, new String[]{"cmiajax/?",
                        "mod=msg&func=get_user_msg&bottle_new=1&oid=" + chatUid + "&iid=0&pageSize=" + pageSize
                                + "&type=0"
                                + "&autostatus=2"
                }, null, "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    /**
     * Asks for the identity authentication status. The reply chooses between the two certification
     * screens.
     */
    private synchronized void requestIdentityAuth() {
        StringBuilder sb = new StringBuilder();
        sb.append("mod=authenticate&func=getIdentityAuth");
        identityRequestId = httpService.sendRequestWithParams(this, new String[]{"cmiajax/?", sb.toString()}, null,
                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    /**
     * Offline, a pull reads the next older page from the local store. Online, it asks the server
     * first, and that reply ends in loadChatHistory(false) or in case 15.
     */
    public void refreshOnPull() {
        if (!NetUtils.hasNetwork(mContext)) {
            loadChatHistory(false);
        } else {
            refreshMessages();
        }
    }

    /**
     * Loads the next older local page before minTimestamp on the main looper. New rows are
     * deduplicated by local id, prepended, and used to move both cursors back. Case 14 reports the
     * count of new rows, or case 15 reports an empty page. On the first load it also requests the
     * newest server page and the floating messages.
     */
    private synchronized void loadChatHistory(final boolean isFirst) {
        // 下拉刷新时，给定数据500毫秒的加载时间
        int i1 = chatItems.size() <= 0 ? 0 : 500;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ChatManager chatRepository = ServiceLocator.getInstance(getApplicationContext()).getChatManager();
                ArrayList<ChatItem> loaded = chatRepository.getMessagesBefore(chatUid, minTimestamp, pageSize);
                if (loaded.size() > 0) {
                    ArrayList<ChatItem> chatItem_temp = new ArrayList<ChatItem>();
                    if (chatItems.size() > 0) {
                        // Drops rows already shown, compared by local id. For example, with ids 5
                        // to 14 shown and a page of 3, 4 and 5 loaded, only 3 and 4 are prepended,
                        // and case 14 receives 2.
                        for (int i = 0; i < loaded.size(); i++) {
                            boolean isHave = false;
                            for (int j = 0; j < chatItems.size(); j++) {
                                if (loaded.get(i).getId() == chatItems.get(j).getId()) {
                                    isHave = true;
                                }
                            }
                            if (!isHave) {
                                chatItem_temp.add(loaded.get(i));
                            }
                        }
                    } else {
                        chatItem_temp = loaded;
                    }
                    if (chatItem_temp.size() > 0) {
                        chatItems.addAll(0, chatItem_temp);
                        minMsgId = findMinMsgId(chatItems);
                        minTimestamp = findMinTimestamp(chatItems);
                    }
                    sortChatItems();

                    Message msg = uiHandler.obtainMessage();
                    msg.what = 14;
                    msg.obj = chatItem_temp.size();
                    uiHandler.sendMessage(msg);
                    // Only the first load goes to the server for the newest page and the floating
                    // data, so later pulls do not repeat those requests.
                    if (isFirst) {
                        requestLatestMessages();
                        loadFloatingData();
                    }
                } else {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = 15;
                    // msg.obj 0 tells case 15 this was the first load, so pulling is disabled on
                    // an empty chat. The value 1 marks a pull.
                    if (isFirst) {
                        loadFloatingData();
                        msg.obj = 0;
                    } else {
                        msg.obj = 1;
                    }
                    uiHandler.sendMessage(msg);
                }
            }

            // Sets mixedBoxTypes by comparing each row's box type with the first row's. For
            // example, types 2, 2, 1 set it true at the third row and stop. With fewer than two
            // rows the flag keeps its earlier value. The direct messages are requested either way.
            private void loadFloatingData() {
                Logger.verbose("devlog", "getShowFloatingData");
                int box_type = 1;
                for (int i = 0; i < chatItems.size(); i++) {
                    ChatItem ci = (ChatItem) chatItems.get(i);
                    if (i == 0) {// 获取第一条消息类型
                        box_type = ci.getBoxType();
                    } else {
                        if (ci.getBoxType() != box_type) {// 消息类型混合
                            mixedBoxTypes = true;
                            break;
                        } else {
                            mixedBoxTypes = false;
                        }
                    }
                }
                requestDirectMessages();
            }
        }, i1);
    }

    /**
     * Returns the smallest msgId above 0, or 0 if none exists. For example, msgIds "0", "57" and
     * "42" give 42, because unsent rows with "0" are skipped.
     */
    private long findMinMsgId(ArrayList<ChatItem> chatItems) {
        long minMsgId = 0;
        if (chatItems != null && chatItems.size() > 0) {
            for (int i = 0; i < chatItems.size(); i++) {
                String msgId = chatItems.get(i).getMsgId();
                if (!CommonUtils.isEmpty(msgId)) {
                    long currMsgId = CommonUtils.toLong(msgId);
                    if (currMsgId > 0) {
                        if (minMsgId == 0) {
                            minMsgId = currMsgId;
                        }
                        if (minMsgId > currMsgId) {
                            minMsgId = currMsgId;
                        }
                    }
                }
            }
        }
        return minMsgId;
    }

    /**
     * Returns the smallest timestamp above 0, or 0 if none exists, using the same skipping rule as
     * findMinMsgId.
     */
    private long findMinTimestamp(ArrayList<ChatItem> chatItems) {
        long minTimestamp = 0;
        if (chatItems != null && chatItems.size() > 0) {
            for (int i = 0; i < chatItems.size(); i++) {
                String timestamp = chatItems.get(i).getTimeStamp();
                if (!CommonUtils.isEmpty(timestamp)) {
                    long currTimestamp = CommonUtils.toLong(timestamp);
                    if (currTimestamp > 0) {
                        if (minTimestamp == 0) {
                            minTimestamp = currTimestamp;
                        }
                        if (minTimestamp > currTimestamp) {
                            minTimestamp = currTimestamp;
                        }
                    }
                }
            }
        }
        return minTimestamp;
    }

    /**
     * Removes the row with local id id from storage. The session summary is then updated to the
     * newest remaining message, or, when none is left, the session is deleted and its id is
     * recorded in the profile's lastChatUid. The visible row removed is
     * chatItems[clickedPosition], so the caller must point clickedPosition at the same row as id.
     */
    public void deleteLocalMessage(String id) {
        ChatManager chatManager = ServiceLocator.getInstance(getApplicationContext()).getChatManager();
        chatManager.removeChatById(id);
        ChatItem ci = chatManager.getLatestChat(chatUid);
        if (ci != null) {
            chatManager.updateLastMessage(chatUid, ci.getContent(), ci.getTimeStamp(), ci.getContentType());
        } else {
            chatManager.deleteSession(chatUid);
            userManager.getProfile().lastChatUid = chatUid;
        }
        // 删除消息
        chatItems.remove(clickedPosition);
        uiHandler.sendEmptyMessage(103);
    }

    /**
     * Orders chatItems with ChatItemTimeComparator. Every path that appends or prepends rows calls
     * this before redrawing.
     */
    private void sortChatItems() {
        ChatItemTimeComparator comparator = new ChatItemTimeComparator();
        Collections.sort(chatItems, comparator);
    }

    /**
     * Sends the server delete with the row's type and server id. The reply branch in onReponse
     * either removes the row at clickedPosition or posts 104.
     */
    public synchronized void deleteMessageOnServer(String msgId, String msgType) {
        deleteRequestId = httpService.sendRequestWithParams(this, new String[]{"cmiajax/?",
                "mod=msg&func=del_msg&type=" + msgType + "&oid=" + chatUid + "&iid=" + msgId}, null,
                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
        showDialog(5);
    }

    // 3. Send regular messages
    public void sendTextMessage(String content, int type) {
        // Nothing is sent without a loaded contact, and without a chatContact the item is not
        // stored. In that case the input is also left as it was. Status 2 with msgId "0" marks an
        // unsent row, which findMinMsgId ignores and a long-press delete removes locally. type 2
        // clears the hidden input and any other value clears the main input.
        if (contact != null) {
            if (CommonUtils.isEmpty(content)) {
                CommonUtils.showToast(this, getString(R.string.str_please_input_message));
            } else {
                ChatItem item = new ChatItem();
                item.setContent(content);
                item.setBoxType(2);
                item.setTimeStamp(String.valueOf(System.currentTimeMillis()));
                item.setContactId(chatUid);
                item.setMimeType("text/plain");
                item.setStatus(2);
                item.setMsgId("0");
                item.setId(0);
                item.setContentType("text");
                if (chatContact != null) {
                    saveAndShowMessage(item, true);
                    if (type == 2) {
                        hiddenInput.setText("");
                    } else {
                        inputEdit.setText("");
                    }
                }
            }
        }
    }

    /**
     * Stores the row only when its id is 0, then takes the database key as its local id and
     * updates the conversation summary. The row is then handed to the session. isNew appends it to
     * the visible list.
     */
    private void saveAndShowMessage(ChatItem ci, boolean isNew) {
        if (chatContact != null) {
            if (ci.getId() == 0) {
                MessageDatabase cdb = MessageDatabase.getInstance(mContext, userId);
                long keyId = cdb.insert(ci, mContext);
                ci.setId((int) keyId);
                cdb.updateMessageRecord(ci.getContactId(), ci.getContent(), 2,
                        String.valueOf(System.currentTimeMillis()), ci.getContentType());
            }
            chatContact.insert(ci, ChatMain.this);
            if (isNew) {
                chatItems.add(ci);
                // 通知逐队列中插入一条数据
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds an audio/amr row whose url and thumbnail both hold the local recording name, stores
     * it as a new row and hands it to the session. voiceLen is the recorded whole seconds.
     */
    private void sendVoiceMessage(int voiceLen, String voiceName, boolean isNew) {
        if (contact != null) {
            ChatItem voiceItem = new ChatItem();
            voiceItem.setBoxType(2);
            voiceItem.setTimeStamp(String.valueOf(System.currentTimeMillis()));
            voiceItem.setContactId(chatUid);
            voiceItem.setMimeType("audio/amr");
            voiceItem.setStatus(2);
            voiceItem.setVoiceLength(voiceLen);
            voiceItem.setVoiceUrl(voiceName);
            voiceItem.setThumbnail(voiceName);
            voiceItem.setAck(0);
            voiceItem.setContent(getString(R.string.str_voice_msg));
            voiceItem.setContentType("voice");
            if (voiceItem.getId() == 0) {
                MessageDatabase cdb = MessageDatabase.getInstance(mContext, userId);
                long keyId = cdb.insert(voiceItem, mContext);
                voiceItem.setId((int) keyId);
                cdb.updateMessageRecord(voiceItem.getContactId(), voiceItem.getContent(), 2,
                        String.valueOf(System.currentTimeMillis()), voiceItem.getContentType());
            }
            chatContact.insert(voiceItem, ChatMain.this);
            if (isNew) {
                chatItems.add(voiceItem);
                // 通知逐队列中插入一条数据
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * picName is a fileStore name. The stored picture is decoded only to work out its display size
     * through calculateScaledSize with 150, and the size is saved on the row before it is stored
     * and handed to the session.
     */
    private void sendPictureMessage(String picName, boolean isNew) {
        ChatItem imageItem = new ChatItem();
        imageItem.setBoxType(2);
        imageItem.setTimeStamp(String.valueOf(System.currentTimeMillis()));
        imageItem.setContactId(chatUid);
        imageItem.setMimeType("image/jpeg");
        imageItem.setStatus(2);
        imageItem.setAck(0);
        imageItem.setVoiceUrl(picName);
        imageItem.setThumbnail(picName);
        imageItem.setContent(getString(R.string.str_photo_msg));
        InputStream picStream = fileStore.openStream(picName);
        float[] reSize;
        try {
            reSize = ImageUtils.calculateScaledSize(BitmapFactory.decodeStream(picStream), 150);
        } finally {
            CommonUtils.closeQuietly(picStream);
        }
        imageItem.setWidth((int) reSize[0]);
        imageItem.setHeight((int) reSize[1]);
        imageItem.setContentType(getString(R.string.str_photo_msg));
        if (imageItem.getId() == 0) {
            MessageDatabase cdb = MessageDatabase.getInstance(mContext, userId);
            long keyId = cdb.insert(imageItem, mContext);
            imageItem.setId((int) keyId);
            cdb.updateMessageRecord(imageItem.getContactId(), imageItem.getContent(), 2,
                    String.valueOf(System.currentTimeMillis()), imageItem.getContentType());
        }
        chatContact.insert(imageItem, ChatMain.this);
        if (isNew) {
            chatItems.add(imageItem);
            // 通知逐队列中插入一条数据
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The send button sends the main input and collapses the floating panel if it is shown open.
     * The show button toggles the panel. The refresh button advances the direct message queue, and
     * the header buttons go back or open the contact's profile.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_setting_msg:
                // 4. 发送消息
                String content = inputEdit.getText().toString();
                sendTextMessage(content, 1);
                //发送消息后隐藏浮窗
                if (floatingWindow.getVisibility() == View.VISIBLE && !floatingHidden) {
                    animateFloatingWindow(0 - floatingOffset, 500);
                }
                break;
            case R.id.btn_setting_imgsend:
                showPhotoChooser();
                break;
            case R.id.floating_window_imbtn_show:
                if (floatingHidden) {
                    animateFloatingWindow(0, 500);
                } else {
                    animateFloatingWindow(0 - floatingOffset, 500);
                }
                break;
            case R.id.floating_window_btn_refresh:
                // Shows the next entry. For example, with 3 entries two taps leave one, and the
                // button hides itself on the second tap. A tap with one entry or fewer only hides
                // the button.
                CommonUtils.playClickAnimation(floatingRefreshButton);
                if (directMessages.size() > 1) {
                    directMessages.remove(0);
                    floatingTitle.setText(directMessages.get(0).title);
                    floatingText.setText(directMessages.get(0).text);
                    if (directMessages.size() == 1) {
                        floatingRefreshButton.setVisibility(View.GONE);
                    }
                } else {
                    floatingRefreshButton.setVisibility(View.GONE);
                }
                break;
            case R.id.header_btn_left:
                goBack();
                break;
            case R.id.header_right_imgbtn:
                uiHandler.sendEmptyMessage(302);
                Intent profileInten = new Intent(mContext, HomeMain.class);
                profileInten.putExtra("uid", chatUid);
                profileInten.putExtra("nickname", nickName);
                startActivity(profileInten);
                setActivityInAnimation();
                break;
        }
    }

    /**
     * 显示选择图片方式的列表选项
     */
    public void showPhotoChooser() {
        // The order of this array sets the keyid that case 400 receives: 0 for choosing a photo
        // and 1 for taking one.
        String[] arrayClick = new String[]{getString(R.string.str_select_photo), getString(R.string.str_take_picture)};
        CommonUtils.showListDialog(mContext, getString(R.string.str_select_picture), arrayClick, uiHandler, 400, null, true);
    }

    /**
     * Request codes 123 and 456 are handed to photoPicker. A returned file is decoded from
     * "chatUploadImage" with an inSampleSize fitted to the screen, turned to match its EXIF
     * rotation and saved under the current time in milliseconds. That name is then sent as a
     * picture. Any exception is printed, and nothing is sent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 123:
            case 456:
                File file_photo = photoPicker.handleActivityResult(requestCode, resultCode, data);
                if (file_photo != null) {
                    try {

                        // 使用BitmapFactory进行缩放
                        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                        bitmapFactoryOptions.inSampleSize = ImageUtils.calculateInSampleSize(file_photo,
                                GLOBAL_SCREEN_WIDTH, GLOBAL_SCREEN_HEIGHT);
                        InputStream imageStream = fileStore.openStream("chatUploadImage");
                        Bitmap bitmap;
                        try {
                            bitmap = BitmapFactory.decodeStream(imageStream, null, bitmapFactoryOptions);
                        } finally {
                            CommonUtils.closeQuietly(imageStream);
                        }

                        // 按图片的旋转角度进行旋转
                        int degrees = PhotoPicker.readExifRotation(file_photo.getAbsolutePath());
                        if (degrees != 0) {
                            bitmap = PhotoPicker.rotateBitmap(bitmap, degrees);
                        }

                        String imgName = String.valueOf(System.currentTimeMillis());
                        fileStore.saveBitmap(bitmap, imgName);
                        sendPictureMessage(imgName, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Merges the first history reply into the stored messages and the visible list. */
    private void mergeHistory(String str) {
        // Only retcode 1 is merged. Rows with a positive iid that the database does not know are
        // inserted and appended, and the summary is updated for each of them. Known rows keep
        // their local id and are marked read when the server reports status 1 while the local copy
        // has ack 0.
        try {
            JSONObject json = new JSONObject(str);
            int retcode = json.optInt("retcode");
            if (retcode == 1) {
                JSONObject data = json.optJSONObject("data");
                JSONArray jArray = data.optJSONArray("msg");
                if (jArray.length() > 0) {
                    MessageDatabase cdb = MessageDatabase.getInstance(mContext, userId);
                    // 缓存取回的数据
                    ArrayList<ChatItem> tempGetItems = new ArrayList<ChatItem>();
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject finalData = jArray.getJSONObject(i);
                        String msg_id = finalData.optString("iid");
                        String contact_uid = finalData.optString("oid");
                        String contentType = finalData.optString("content-type");
                        try {
                            finalData.optString("isbottle");
                        } catch (Exception ex) {
                        }

                        ChatItem ci = new ChatItem();
                        ci.setMsgId(msg_id);
                        ci.setStatus(1);
                        ci.setBoxType(finalData.optInt("type"));
                        ci.setContactId(contact_uid);
                        // The server time is in seconds, so appending "000" makes milliseconds, as
                        // "12" becomes "12000".
                        ci.setTimeStamp(finalData.optString("timer") + "000");
                        ci.setAck(finalData.optInt("status"));

                        if (contentType.equals("voice")) {
                            ci.setContentType("voice");
                            ci.setContent(getString(R.string.str_voice_msg));
                            String content = finalData.optString("content");
                            // Voice and picture content is itself a JSON string. A malformed one
                            // throws, and the outer catch then ends the whole merge, leaving the
                            // remaining messages unprocessed.
                            JSONObject voiceInfo = new JSONObject(content);
                            int voiceLength = voiceInfo.optInt("dur");
                            String voiceName = voiceInfo.optString("url");
                            ci.setVoiceLength(voiceLength);
                            ci.setVoiceUrl(voiceName);
                            ci.setMimeType("audio/amr");
                        } else if (contentType.equals("bottle-voice")) {
                            ci.setContentType("bottle-voice");
                            ci.setContent(getString(R.string.str_voice_msg));
                            String content = finalData.optString("content");
                            JSONObject voiceInfo = new JSONObject(content);
                            int voiceLength = voiceInfo.optInt("dur");
                            String voiceName = voiceInfo.optString("url");
                            ci.setVoiceLength(voiceLength);
                            ci.setVoiceUrl(voiceName);
                            ci.setMimeType("audio/amr");
                        } else if (contentType.equals("text")) {
                            ci.setContentType("text");
                            ci.setContent(finalData.optString("content"));
                            ci.setMimeType("text/plain");
                        } else if (contentType.equals("bottle-text")) {
                            ci.setContentType("bottle-text");
                            ci.setContent(finalData.optString("content"));
                            ci.setMimeType("text/plain");
                        } else if (contentType.equals("picture")) {
                            ci.setContentType("picture");
                            ci.setContent(getString(R.string.str_photo_msg));
                            String content = finalData.optString("content");
                            JSONObject imgInfo = new JSONObject(content);
                            String imageName = imgInfo.optString("url");
                            String imageNameThumb = imgInfo.optString("thumb");
                            ci.setVoiceUrl(imageName);
                            ci.setThumbnail(imageNameThumb);
                            ci.setMimeType("image/jpeg");
                            if (imgInfo.has("width") && imgInfo.has("height")) {
                                int originalWidth = imgInfo.optInt("width");
                                int originalHeight = imgInfo.optInt("height");
                                if (originalWidth > 0 && originalHeight > 0) {
                                    float[] scaleSize = ImageUtils.calculateScaledSize(originalWidth, originalHeight,
                                            150);
                                    ci.setWidth((int) scaleSize[0]);
                                    ci.setHeight((int) scaleSize[1]);
                                }
                            }
                        }

                        if (!CommonUtils.isEmpty(msg_id) && CommonUtils.toLong(msg_id) > 0) {
                            ChatItem checkCi = cdb.getChatMessageById(CommonUtils.toLong(msg_id));
                            if (checkCi == null) {
                                ci.setId(CommonUtils.toInt(String.valueOf(cdb.insert(ci, mContext))));
                                chatItems.add(ci);
                                ChatManager chatRepository = ServiceLocator
                                        .getInstance(getApplicationContext()).getChatManager();
                                chatRepository.updateLastMessage(chatUid, ci.getContent(),
                                        String.valueOf(ci.getTimeStamp()),
                                        ci.getContentType());
                            } else {
                                ci.setId(checkCi.getId());
                                if (checkCi.getAck() == 0 && finalData.optInt("status") == 1) {
                                    cdb.markRead(ci);
                                }
                            }
                            tempGetItems.add(ci);
                        }
                    }
                    // Copies each fetched ack onto local rows with the same msgId. It also finds
                    // the newest fetched timestamp and the newest timestamp in chatItems. The
                    // summary is rewritten only when the fetched one is newer, for example when
                    // 9000 fetched against 8000 local writes the fetched message.
                    if (tempGetItems.size() > 0 && chatItems.size() > 0) {
                        String lastMsg = "";
                        String contentType = "";
                        long lastTimeStamp = 0;
                        long lastTimeStampLoc = 0;
                        long maxTimeStamp = 0;
                        // 比较取回数据每条消息ACK值
                        for (int i = 0; i < tempGetItems.size(); i++) {
                            long timeStampGet = CommonUtils.toLong(tempGetItems.get(i).getTimeStamp());
                            if (timeStampGet > maxTimeStamp) {
                                maxTimeStamp = timeStampGet;
                                lastMsg = tempGetItems.get(i).getContent();
                                contentType = tempGetItems.get(i).getContentType();
                                lastTimeStamp = timeStampGet;
                            }
                            long maxTimeStampLoc = 0;
                            for (int j = 0; j < chatItems.size(); j++) {
                                if (tempGetItems.get(i).getMsgId().equals(chatItems.get(j).getMsgId())) {
                                    chatItems.get(j).setAck(tempGetItems.get(i).getAck());
                                }
                                long timeStampLoc = CommonUtils.toLong(chatItems.get(j).getTimeStamp());
                                if (timeStampLoc > maxTimeStampLoc) {
                                    maxTimeStampLoc = timeStampLoc;
                                    lastTimeStampLoc = timeStampLoc;
                                }
                            }
                        }
                        if (lastTimeStamp > lastTimeStampLoc) {
                            ChatManager chatRepository = ServiceLocator.getInstance(getApplicationContext())
                                    .getChatManager();
                            chatRepository.updateLastMessage(chatUid, lastMsg, String.valueOf(lastTimeStamp),
                                    contentType);
                        }
                        sortChatItems();
                        uiHandler.sendEmptyMessage(3);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The senders that record a request's id and this method are synchronized, so a reply that comes
     * back before its id is recorded waits for it (else no branch took it, e.g. the contact's
     * profile, and the chat never showed its messages).
     */
    @Override
    public synchronized void onReponse(Object id, InputStream isData) throws IOException {
        // The body is read whole into a string before the id is compared. Each branch first
        // cancels its own request id, and a reply matching no id is ignored.
        String str = new String(CommonUtils.readBytes(isData));
        // 服务器删消息回调
        if (id.equals(deleteRequestId)) {
            httpService.cancelRequest(id);
            int deleteRetcode = 0;
            try {
                deleteRetcode = new JSONObject(str).optInt("retcode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // clickedPosition still holds the row chosen at the long press. A successful server
            // delete is finished by removing that same row locally.
            // The row leaves the visible list on the UI thread, as the history's reply changes it.
            if (deleteRetcode == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String locMsglId = String.valueOf(chatItems.get(clickedPosition).getId());
                        deleteLocalMessage(locMsglId);
                    }
                });
            } else {
                uiHandler.sendEmptyMessage(104);
            }
            // 服务器请求消息回调
        } else if (id.equals(refreshRequestId)) {
            httpService.cancelRequest(id);
            try {
                JSONObject json = new JSONObject(str);
                int retcode = json.optInt("retcode");
                if (retcode == 1) {
                    JSONObject data = json.optJSONObject("data");
                    JSONArray jArray = data.optJSONArray("msg");
                    if (jArray.length() > 0) {
                        MessageDatabase cdb = MessageDatabase.getInstance(mContext, userId);
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject finalData = jArray.getJSONObject(i);
                            String msg_id = finalData.optString("iid");
                            String contact_uid = finalData.optString("oid");
                            String contentType = finalData.optString("content-type");
                            try {
                                finalData.optString("isbottle");
                            } catch (Exception e) {
                            }

                            ChatItem ci = new ChatItem();
                            ci.setMsgId(msg_id);
                            ci.setStatus(1);
                            ci.setBoxType(finalData.optInt("type"));
                            ci.setContactId(contact_uid);
                            ci.setTimeStamp(finalData.optString("timer") + "000");
                            ci.setAck(finalData.optInt("status"));

                            if (contentType.equals("voice")) {
                                ci.setContentType("voice");
                                ci.setContent(getString(R.string.str_voice_msg));
                                String content = finalData.optString("content");
                                JSONObject voiceInfo = new JSONObject(content);
                                int voiceLength = voiceInfo.optInt("dur");
                                String voiceName = voiceInfo.optString("url");
                                ci.setVoiceLength(voiceLength);
                                ci.setVoiceUrl(voiceName);
                                ci.setMimeType("audio/amr");
                            } else if (contentType.equals("bottle-voice")) {
                                ci.setContentType("bottle-voice");
                                ci.setContent(getString(R.string.str_voice_msg));
                                String content = finalData.optString("content");
                                JSONObject voiceInfo = new JSONObject(content);
                                int voiceLength = voiceInfo.optInt("dur");
                                String voiceName = voiceInfo.optString("url");
                                ci.setVoiceLength(voiceLength);
                                ci.setVoiceUrl(voiceName);
                                ci.setMimeType("audio/amr");
                            } else if (contentType.equals("text")) {
                                ci.setContentType("text");
                                ci.setContent(finalData.optString("content"));
                                ci.setMimeType("text/plain");
                            } else if (contentType.equals("bottle-text")) {
                                ci.setContentType("bottle-text");
                                ci.setContent(finalData.optString("content"));
                                ci.setMimeType("text/plain");
                            } else if (contentType.equals("picture")) {
                                ci.setContentType("picture");
                                ci.setContent(getString(R.string.str_photo_msg));
                                String content = finalData.optString("content");
                                JSONObject imgInfo = new JSONObject(content);
                                String imageName = imgInfo.optString("url");
                                String imageNameThumb = imgInfo.optString("thumb");
                                ci.setVoiceUrl(imageName);
                                ci.setThumbnail(imageNameThumb);
                                ci.setMimeType("image/jpeg");
                                if (imgInfo.has("width") && imgInfo.has("height")) {
                                    int originalWidth = imgInfo.optInt("width");
                                    int originalHeight = imgInfo.optInt("height");
                                    if (originalWidth > 0 && originalHeight > 0) {
                                        float[] scaleSize = ImageUtils.calculateScaledSize(originalWidth, originalHeight,
                                                150);
                                        ci.setWidth((int) scaleSize[0]);
                                        ci.setHeight((int) scaleSize[1]);
                                    }
                                }
                            }

                            // Only messages with a positive server id are stored. getChatMessageById looks
                            // up by server id: a new one is inserted, and a known one keeps its
                            // local row id and is marked read if the server now reports status 1
                            // while the local copy has ack 0.
                            if (!CommonUtils.isEmpty(msg_id) && CommonUtils.toLong(msg_id) > 0) {
                                ChatItem checkCi = cdb.getChatMessageById(CommonUtils.toLong(msg_id));
                                if (checkCi == null) {
                                    ci.setId(CommonUtils.toInt(String.valueOf(cdb.insert(ci, mContext))));
                                    cdb.updateMessageRecord(ci.getContactId(), ci.getContent(), 2,
                                            String.valueOf(System.currentTimeMillis()), ci.getContentType());
                                } else {
                                    ci.setId(checkCi.getId());
                                    if (checkCi.getAck() == 0 && finalData.optInt("status") == 1) {
                                        cdb.markRead(ci);
                                    }
                                    cdb.updateMessageRecord(ci.getContactId(), ci.getContent(), 2,
                                            String.valueOf(System.currentTimeMillis()), ci.getContentType());
                                }
                            }
                        }
                        ChatMain.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadChatHistory(false);
                            }
                        });
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 服务器拉取消息回调
        } else if (id.equals(pollRequestId)) {
            httpService.cancelRequest(id);
            try {
                JSONObject json = new JSONObject(str);
                int retcode = json.optInt("retcode");
                if (retcode == 1) {
                    JSONObject data = json.optJSONObject("data");
                    JSONArray jArray = data.optJSONArray("msg");
                    if (jArray.length() > 0) {
                        MessageDatabase cdb = MessageDatabase.getInstance(mContext, userId);
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject finalData = jArray.getJSONObject(i);
                            String msg_id = finalData.optString("iid");
                            String contact_uid = finalData.optString("oid");
                            String contentType = finalData.optString("content-type");
                            try {
                                finalData.optString("isbottle");
                            } catch (Exception e) {
                            }

                            ChatItem ci = new ChatItem();
                            ci.setMsgId(msg_id);
                            ci.setStatus(1);
                            ci.setBoxType(finalData.optInt("type"));
                            ci.setContactId(contact_uid);
                            ci.setTimeStamp(finalData.optString("timer") + "000");
                            ci.setAck(finalData.optInt("status"));

                            if (contentType.equals("voice")) {
                                ci.setContentType("voice");
                                ci.setContent(getString(R.string.str_voice_msg));
                                String content = finalData.optString("content");
                                JSONObject voiceInfo = new JSONObject(content);
                                int voiceLength = voiceInfo.optInt("dur");
                                String voiceName = voiceInfo.optString("url");
                                ci.setVoiceLength(voiceLength);
                                ci.setVoiceUrl(voiceName);
                                ci.setMimeType("audio/amr");
                            } else if (contentType.equals("bottle-voice")) {
                                ci.setContentType("bottle-voice");
                                ci.setContent(getString(R.string.str_voice_msg));
                                String content = finalData.optString("content");
                                JSONObject voiceInfo = new JSONObject(content);
                                int voiceLength = voiceInfo.optInt("dur");
                                String voiceName = voiceInfo.optString("url");
                                ci.setVoiceLength(voiceLength);
                                ci.setVoiceUrl(voiceName);
                                ci.setMimeType("audio/amr");
                            } else if (contentType.equals("text")) {
                                ci.setContentType("text");
                                ci.setContent(finalData.optString("content"));
                                ci.setMimeType("text/plain");
                            } else if (contentType.equals("bottle-text")) {
                                ci.setContentType("bottle-text");
                                ci.setContent(finalData.optString("content"));
                                ci.setMimeType("text/plain");
                            } else if (contentType.equals("picture")) {
                                ci.setContentType("picture");
                                ci.setContent(getString(R.string.str_photo_msg));
                                String content = finalData.optString("content");
                                JSONObject imgInfo = new JSONObject(content);
                                String imageName = imgInfo.optString("url");
                                String imageNameThumb = imgInfo.optString("thumb");
                                ci.setVoiceUrl(imageName);
                                ci.setThumbnail(imageNameThumb);
                                ci.setMimeType("image/jpeg");
                                if (imgInfo.has("width") && imgInfo.has("height")) {
                                    int originalWidth = imgInfo.optInt("width");
                                    int originalHeight = imgInfo.optInt("height");
                                    if (originalWidth > 0 && originalHeight > 0) {
                                        float[] scaleSize = ImageUtils.calculateScaledSize(originalWidth, originalHeight,
                                                150);
                                        ci.setWidth((int) scaleSize[0]);
                                        ci.setHeight((int) scaleSize[1]);
                                    }
                                }
                            }

                            if (!CommonUtils.isEmpty(msg_id) && CommonUtils.toLong(msg_id) > 0) {
                                ChatItem checkCi = cdb.getChatMessageById(CommonUtils.toLong(msg_id));
                                if (checkCi == null) {
                                    ci.setId(CommonUtils.toInt(String.valueOf(cdb.insert(ci, mContext))));
                                    cdb.updateMessageRecord(ci.getContactId(), ci.getContent(), 2,
                                            String.valueOf(System.currentTimeMillis()), ci.getContentType());
                                } else {
                                    ci.setId(checkCi.getId());
                                    if (checkCi.getAck() == 0 && finalData.optInt("status") == 1) {
                                        cdb.markRead(ci);
                                    }
                                }
                            }
                        }
                        ChatMain.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadChatHistory(false);
                            }
                        });
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = uiHandler.obtainMessage();
            msg.what = 15;
            msg.obj = 1;
            uiHandler.sendMessage(msg);
            // 第一次请求聊天记录回调
        } else if (id.equals(historyRequestId)) {
            httpService.cancelRequest(id);
            // The visible list changes on the UI thread, as the poll's reply changes it, so the
            // list is never laid out between a change and its notice.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mergeHistory(str);
                }
            });
            // 用户信息请求回调
        } else if (id.equals(userInfoRequestId)) {
            httpService.cancelRequest(id);
            // A background refresh updates the stored contact and the adapter's avatar from the
            // new data and redraws. The first load instead posts case 5, which loads the contact
            // and its history. parseUserInfo returns an item even when parsing fails.
            if (isRefreshingUser) {
                ChatListItem userCli = parseUserInfo(str);
                if (userCli != null) {
                    ChatManager chatRepository = ServiceLocator.getInstance(getApplicationContext()).getChatManager();
                    chatRepository.updateContact(chatUid, userCli.name, userCli.groupId, userCli.age, userCli.online,
                            userCli.contentType);
                    contact.name = userCli.name;
                    adapter.setHeadUrl(contact.name);
                    uiHandler.sendEmptyMessage(108);
                }
            } else {
                Message mess = uiHandler.obtainMessage();
                mess.what = 5;
                mess.obj = parseUserInfo(str);
                uiHandler.sendMessage(mess);
            }
        } else if (id.equals(identityRequestId)) {
            httpService.cancelRequest(id);
            try {
                JSONObject data = new JSONObject(str);
                // Both retcode 1 and the success retmean are required. express 1 opens the photo
                // certification screen; any other value opens the faster one with the chat's id
                // and name.
                if (data.getInt("retcode") == 1 && "CMI_AJAX_RET_CODE_SUCC".equals(data.optString("retmean"))) {
                    int express = data.optJSONObject("data").optInt("express");
                    if (express == 1) {
                        Intent photoIntent = new Intent(mContext, CertificationPhoto.class);
                        startActivity(photoIntent);
                        setActivityInAnimation();
                    } else {
                        Intent certificationIntent = new Intent(mContext, CertificationFaster.class);
                        certificationIntent.putExtra("chatUid", chatUid);
                        certificationIntent.putExtra("nickName", nickName);
                        startActivity(certificationIntent);
                        setActivityInAnimation();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (id.equals(directMsgRequestId)) {
            httpService.cancelRequest(id);
            try {
                JSONObject jsonObject = new JSONObject(str);
                Logger.verbose("devlog", "getDirectMsg===" + str);
                // data is an array of two-element arrays, where index 0 is the title and index 1
                // is the text. The entries are appended to the queue on the main thread, and the
                // head is shown. The panel is expanded only when box types are not mixed. Every
                // other outcome hides the panel through 3001.
                if (jsonObject.getInt("retcode") == 1
                        && "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {
                    JSONArray array = jsonObject.optJSONArray("data");
                    if (array.length() > 0) {
                        final ArrayList<DirectMessage> received = new ArrayList<DirectMessage>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONArray subArray = array.optJSONArray(i);
                            String title = subArray.optString(0);
                            String text = subArray.optString(1);
                            DirectMessage data = new DirectMessage();
                            data.title = title;
                            data.text = text;
                            received.add(data);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                directMessages.addAll(received);
                                if (directMessages.size() > 0) {
                                    floatingTitle.setText(directMessages.get(0).title);
                                    floatingText.setText(directMessages.get(0).text);
                                    if (!mixedBoxTypes) {// 消息类型未混合时展开浮窗
                                        uiHandler.sendEmptyMessage(3002);
                                    }
                                    uiHandler.sendEmptyMessage(3000);
                                } else {
                                    uiHandler.sendEmptyMessage(3001);
                                }
                            }
                        });
                    } else {
                        uiHandler.sendEmptyMessage(3001);
                    }

                } else {
                    uiHandler.sendEmptyMessage(3001);
                }
            } catch (JSONException e) {
                uiHandler.sendEmptyMessage(3001);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFileDownloaded(Object id, InputStream data) throws IOException {
    }

    protected ChatListItem getContact() {
        return contact;
    }

    /**
     * Makes cc the current contact and builds its session. The unread count is reset and the
     * listeners are registered, which needs contact set first. The visible list is cleared, and
     * the list and avatar name are given to the adapter when the name is non-empty. The stored
     * contact is rewritten from cc.
     */
    private void loadContact(ChatListItem cc) {
        contact = cc;
        ChatManager chatRepository = ServiceLocator.getInstance(getApplicationContext()).getChatManager();
        chatContact = chatRepository.toSession(contact);
        chatRepository.resetUnread(chatUid);
        // 注册聊天监听
        registerChatEvents();
        if (chatItems != null) {
            chatItems.clear();
        }
        if (chatItems != null && !CommonUtils.isEmpty(contact.name)) adapter.setItemsAndHeadUrl(chatItems, contact.name);
        chatRepository.updateContact(chatUid, contact.name, contact.groupId, contact.age, contact.online, contact.contentType);
    }

    /**
     * Subscribes this screen to the session's update, refresh and synchronize outcome events and
     * to events named by chatUid. Nothing is registered while contact is null.
     */
    private void registerChatEvents() {
        MessageDispatcher dispatcher = ServiceLocator.getInstance(getApplicationContext()).getChatManager()
                .getDispatcher();
        if (contact != null) {
            dispatcher.addListener("com.galtaza.service.chat.ChatContact.CONTACT_EVENT_CHAT_ITEM_UPDATE", this);
            dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_AUTH", this);
            dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_TEASER", this);
            dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_SEX", this);
            dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_BLACK_SITE", this);
            dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_BLACK_SELF", this);
            dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_DATE", this);
            dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_LEOBUD", this);
            dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_EVERYDAY_LIMIT", this);
            dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_EVERYDAY_NEW", this);
            dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_NO_SERVICE", this);
            dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_EXPIRE_SERVICE", this);
            dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_BLACK_OPP", this);
            dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_FAILED", this);
            dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_NO_AUTH", this);
            dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_WAIT_AUTH", this);
            dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_UPLOAD_ARM_ERROR", this);
            dispatcher.addListener("com.galtaza.service.chat.ChatContact.CONTACT_EVENT_REFRESH_ITEM", this);
            dispatcher.addListener(chatUid, this);
        }
    }

    // 5. Unregister the receiving event
    private void unregisterChatEvents() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // 判断是否黑屏
        if (pm.isScreenOn() || destroying) {
            MessageDispatcher dispatcher = ServiceLocator.getInstance(getApplicationContext()).getChatManager()
                    .getDispatcher();
            if (contact != null) {
                dispatcher.removeListener(this, "com.galtaza.service.chat.ChatContact.CONTACT_EVENT_CHAT_ITEM_UPDATE");
                dispatcher.removeListener(this, "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_AUTH");
                dispatcher.removeListener(this, "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_TEASER");
                dispatcher.removeListener(this, "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_SEX");
                dispatcher.removeListener(this, "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_BLACK_SITE");
                dispatcher.removeListener(this, "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_BLACK_SELF");
                dispatcher.removeListener(this, "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_DATE");
                dispatcher.removeListener(this, "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_LEOBUD");
                dispatcher.removeListener(this, "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_EVERYDAY_LIMIT");
                dispatcher.removeListener(this, "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_EVERYDAY_NEW");
                dispatcher.removeListener(this, "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_NO_SERVICE");
                dispatcher.removeListener(this, "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_EXPIRE_SERVICE");
                dispatcher.removeListener(this, "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_BLACK_OPP");
                dispatcher.removeListener(this, "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_FAILED");
                dispatcher.removeListener(this, "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_NO_AUTH");
                dispatcher.removeListener(this, "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_WAIT_AUTH");
                dispatcher.removeListener(this,
                        "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_UPLOAD_ARM_ERROR");
                dispatcher.removeListener(this, "com.galtaza.service.chat.ChatContact.CONTACT_EVENT_REFRESH_ITEM");
                dispatcher.removeListener(this, chatUid);
                dispatcher.clearListeners();
            }
        }
    }

    /**
     * Reloads from the session each row that is still pending (status 2) or that has a server id
     * without an ack, so status changes reach the visible list. For example, a sent row with msgId
     * "0" and status 2 is replaced by its stored copy fetched by local id.
     */
    private void refreshChatItems() {
        if (chatContact != null) {
            for (int i = 0; i < chatItems.size(); i++) {
                ChatItem ci = chatItems.get(i);
                if (ci.getStatus() == 2
                        || (ci.getAck() == 0 && !CommonUtils.isEmpty(ci.getMsgId()) && CommonUtils
                        .toLong(ci.getMsgId()) > 0)) {
                    ci = chatContact.getChatItem((long) ci.getId());
                    chatItems.set(i, ci);
                }
            }
        }
    }

    /**
     * Dispatcher callback. Item updates reload pending rows, redraw through case 6 and create the
     * session with a summary if it is missing. New items are loaded on the main thread. Each
     * synchronize outcome reloads rows and posts its own code from 2000 to 2102. Exceptions are
     * printed and swallowed.
     */
    @Override
    public void handleMsg(ChatContact cc, String event) {
        try {
            // 更新消息状态
            if (event.equals("com.galtaza.service.chat.ChatContact.CONTACT_EVENT_CHAT_ITEM_UPDATE")) {
                if (contact != null && chatItems.size() > 0) {
                    refreshChatItems();
                    uiHandler.sendEmptyMessage(6);
                    // chat表中没有该会话时，插入会话并更新最后一条消息
                    ChatManager chatRepository = ServiceLocator.getInstance(getApplicationContext()).getChatManager();
                    ChatContact ccUser = chatRepository.getSession(chatUid);
                    if (ccUser == null) {
                        chatRepository.insertChat(contact, String.valueOf(System.currentTimeMillis()));
                        chatRepository.updateLastMessage(chatUid, chatItems.get(chatItems.size() - 1).getContent(),
                                String.valueOf(System.currentTimeMillis()),
                                chatItems.get(chatItems.size() - 1).getContentType());
                    }
                }
                // 收到新消息
            } else if (event.equals("com.galtaza.service.chat.ChatContact.CONTACT_EVENT_NEW_CHAT_ITEM")) {
                // New items join the visible list on the UI thread, as the history's reply does.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (chatContact != null) {
                            // Only rows with a local id above the largest one shown are loaded, so
                            // rows already on screen are not added twice.
                            int maxId = ChatMessageUtil.maxItemId(chatItems);
                            addItems(chatContact.loadChatItems(maxId));
                        }
                    }
                });
            } else if (event.equals("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_AUTH")) {
                refreshChatItems();
                uiHandler.sendEmptyMessage(2000);
            } else if (event.equals("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_TEASER")) {
                refreshChatItems();
                uiHandler.sendEmptyMessage(2001);
            } else if (event.equals("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_SEX")) {
                refreshChatItems();
                uiHandler.sendEmptyMessage(2002);
            } else if (event.equals("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_BLACK_SITE")) {
                refreshChatItems();
                uiHandler.sendEmptyMessage(2003);
            } else if (event.equals("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_BLACK_SELF")) {
                refreshChatItems();
                uiHandler.sendEmptyMessage(2004);
            } else if (event.equals("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_DATE")) {
                refreshChatItems();
                uiHandler.sendEmptyMessage(2005);
            } else if (event.equals("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_LEOBUD")) {
                refreshChatItems();
                uiHandler.sendEmptyMessage(2006);
            } else if (event.equals("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_EVERYDAY_LIMIT")) {
                refreshChatItems();
                uiHandler.sendEmptyMessage(2007);
            } else if (event.equals("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_EVERYDAY_NEW")) {
                refreshChatItems();
                uiHandler.sendEmptyMessage(2008);
            } else if (event.equals("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_NO_SERVICE")) {
                refreshChatItems();
                uiHandler.sendEmptyMessage(2009);
            } else if (event.equals("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_EXPIRE_SERVICE")) {
                refreshChatItems();
                uiHandler.sendEmptyMessage(2010);
            } else if (event.equals("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_BLACK_OPP")) {
                refreshChatItems();
                uiHandler.sendEmptyMessage(2014);
            } else if (event.equals("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_FAILED")) {
                refreshChatItems();
                uiHandler.sendEmptyMessage(2101);
            } else if (event.equals("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_NO_AUTH")) {
                refreshChatItems();
                uiHandler.sendEmptyMessage(2099);
            } else if (event.equals("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_WAIT_AUTH")) {
                refreshChatItems();
                uiHandler.sendEmptyMessage(2100);
            } else if (event.equals("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_UPLOAD_ARM_ERROR")) {
                refreshChatItems();
                uiHandler.sendEmptyMessage(2102);
            } else if (event.equals("com.galtaza.service.chat.ChatContact.CONTACT_EVENT_REFRESH_ITEM")) {
                refreshChatItems();
                uiHandler.sendEmptyMessage(108);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends rows, marking text rows as status 1, and skips a row whose msgId equals the previous
     * row in items. For example, msgIds 7, 7, 8 add 7 and 8. Only neighbouring duplicates are
     * removed, and the list is then sorted and redrawn.
     */
    protected void addItems(List<ChatItem> items) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getMimeType().equals("text/plain")) {
                    items.get(i).setStatus(1);
                }
                if (i != 0) {
                    if (items.get(i).getMsgId().equals(items.get(i - 1).getMsgId())) {
                        items.remove(i);
                        i--;
                        continue;
                    }
                }
                chatItems.add(items.get(i));
            }
            sortChatItems();
            uiHandler.sendEmptyMessage(3);
        }
    }

    private void updateContactInfo() {
        if (chatUid != null && !CommonUtils.isEmpty(chatUid)) {
            ChatManager chatRepository = ServiceLocator.getInstance(getApplicationContext()).getChatManager();
            ChatItem ci = chatRepository.getLatestChat(chatUid);
            if (ci != null) {
                chatRepository.updateLastMessage(chatUid, ci.getContent(), ci.getTimeStamp(), ci.getContentType());
            } else {
                chatRepository.updateLastMessage(chatUid, "", String.valueOf(System.currentTimeMillis()), "");
            }
        }
    }

    /**
     * With a stored session, the contact is built from its columns into the same fields case 5
     * reads and posted. The first history load starts at once, and a background user info refresh
     * follows. Without a session, nothing is shown until the server's user info reply posts case
     * 5.
     */
    private void loadContactInfo() {
        ChatManager chatRepository = ServiceLocator.getInstance(getApplicationContext()).getChatManager();
        ChatContact contact = chatRepository.getSession(chatUid);
        if (contact != null) {
            ChatListItem currentUser = new ChatListItem();
            currentUser.chatId = contact.getIdColumn();
            currentUser.name = contact.getDatabaseName();
            currentUser.ownerId = contact.getTableName();
            currentUser.enabled = contact.getUserSex();
            currentUser.groupId = contact.getGid();
            currentUser.online = contact.getDistance();
            currentUser.age = contact.getOnline();
            Message mess = uiHandler.obtainMessage();
            mess.what = 5;
            mess.obj = currentUser;
            uiHandler.sendMessage(mess);
            loadChatHistory(true);

            // (Auto refresh) 刷新个人信息
            requestUserInfo(true);
        } else {
            requestUserInfo(false);
        }
    }

    private void showTitle(String titleName) {
        // The header title is shown as the back button's text.
        backButton.setText(titleName);
    }

    private synchronized void requestUserInfo(boolean isRefresh) {
        // Set before the request goes out, so the reply branch and case 5 see the matching value.
        // The form parameter is the JSON text of {"uid": chatUid}.
        isRefreshingUser = isRefresh;
        try {
            JSONObject params = new JSONObject();
            params.put("uid", chatUid);
            String s1 = params.toString();
            userInfoRequestId = httpService.sendRequestWithParams(this, new String[]{"cmiajax/?",
                            "mod=profile&func=getPartUserInfo&form=" + s1}, null, "REQUEST_TYPE_DATA",
                    "SERVER_TYPE_NORMAL");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the profile reply into a ChatListItem: nick to ownerId, avatar "70" to name,
     * isHasAvatar to rank, sex to enabled, gid to groupId, online to age and distance to online. A
     * reply without retcode 1, or one that fails to parse, yields an item with no fields set
     * instead of null.
     */
    private ChatListItem parseUserInfo(String jsonStr) {
        ChatListItem current = new ChatListItem();
        try {
            JSONObject detail = new JSONObject(jsonStr);
            if (detail.has("retcode") && detail.optInt("retcode") == 1) {
                JSONObject datas = detail.optJSONObject("data");
                if (datas.has("uid")) {
                    String uid = datas.optString("uid");
                    current.chatId = uid;
                }
                if (datas.has("nick")) {
                    current.ownerId = datas.optString("nick");
                }
                if (datas.has("avatar")) {
                    JSONObject avatarObj = datas.optJSONObject("avatar");
                    if (avatarObj.has("70")) {
                        current.name = avatarObj.optString("70");
                    }
                }
                if (datas.has("isHasAvatar")) {
                    current.rank = datas.optInt("isHasAvatar");
                }
                if (datas.has("sex")) {
                    current.enabled = datas.optInt("sex");
                }
                if (datas.has("gid")) {
                    current.groupId = datas.optInt("gid");
                }
                if (datas.has("online")) {
                    current.age = datas.optInt("online");
                }
                if (datas.has("distance")) {
                    current.online = datas.optInt("distance");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return current;
    }

    /**
     * Hides the face panel and keyboard. It opens MainBox on its message tab when the screen came
     * from the notification bar or from the source value tested below, and then finishes in every
     * case.
     */
    private void goBack() {
        faceLayout.hideFaceView();
        uiHandler.sendEmptyMessage(302);
        if (fromSource.equals("notifybar")) {
            Intent backIntent = new Intent(this, MainBox.class);
            backIntent.putExtra("tabName", "messageBox");
            startActivity(backIntent);
        }
        if (fromSource.equals("messsage")) {
            Intent backIntent = new Intent(this, MainBox.class);
            backIntent.putExtra("tabName", "messageBox");
            startActivity(backIntent);
        }
        finish(true);
    }

    /**
     * Back first closes an open face panel, and only a second press leaves the screen. Back is
     * always consumed, and other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean isFaceLayerShown = faceLayout.getFaceLayerShowStatus();
            if (isFaceLayerShown) {
                faceLayout.hideFaceView();
            } else {
                goBack();
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }

    /**
     * Drives recording from the voice button's touches, using raw screen coordinates against the
     * button's top-left corner. Down inside starts a file named with the current millis, and moves
     * while recording switch to the cancel prompt more than 100 px above the top. Release below
     * the top sends recordings of a second or more, and release above it discards them. For
     * example, with the top at 1700, a finger at 1550 shows the prompt and releasing there
     * discards the file.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int[] location = new int[2];
        switch (v.getId()) {
            case R.id.buttonChatVoice:
                // 语音录制，停止语音播放
                adapter.clearPlayingVoice();
                v.getLocationInWindow(location);
                float eventRawX = event.getRawX();
                final float eventRawY = event.getRawY();
                int btnStartY = location[1];
                int btnStartX = location[0];
                if (event.getAction() == MotionEvent.ACTION_DOWN && voiceState == defaultState) {// 说话
                    if (!Environment.getExternalStorageDirectory().exists()) {
                        CommonUtils.showToast(mContext, getString(R.string.str_not_install_sd_card));
                        return false;
                    }
                    if (eventRawY > btnStartY && eventRawX > btnStartX) {// 按住说话
                        setVoiceState(defaultState);
                        long startVoiceT = System.currentTimeMillis();
                        voiceFileName = (String.valueOf(startVoiceT));
                        startRecording(voiceFileName);
                        voiceState = 2;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP && voiceState == 2) {// 松开
                    stopRecording();
                    voiceState = defaultState;
                    setVoiceState(defaultState + 1);
                    if (eventRawY > btnStartY) {// 发送
                        if (recordSeconds < 1) {
                            deleteTempVoiceFile();
                        } else {
                            sendVoiceMessage(recordSeconds, voiceFileName, true);
                        }
                    } else {
                        deleteTempVoiceFile();
                    }
                } else if (voiceState == 2) {// 说话
                    if (eventRawY < btnStartY - 100) {
                        setVoiceState(0);
                    } else {
                        setVoiceState(defaultState);
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Last layout applied by setVoiceState. The value -1 makes the first call apply.
     */
    private int currentVoiceState = -1;

    /**
     * 0 shows the cancel prompt, 1 shows the recording layer and 2 hides it. A call with the state
     * already shown does nothing, so repeated move events do not reset the views.
     */
    private void setVoiceState(int type) {
        switch (type) {
            case 0:// 释放取消发送
                if (currentVoiceState != type) {
                    voiceLayer.setVisibility(View.VISIBLE);
                    voiceIconImage.setVisibility(View.GONE);
                    voiceShowImage.setVisibility(View.GONE);
                    voiceCancelImage.setVisibility(View.VISIBLE);
                    touchEventText.setBackgroundColor(getResources().getColor(R.color.global_dialog_cancel_bg));
                    touchEventText.setText(R.string.str_cancel_send_msg);
                    currentVoiceState = type;
                }
                break;
            case defaultState:// 录音中
                if (currentVoiceState != type) {
                    voiceLayer.setVisibility(View.VISIBLE);
                    voiceIconImage.setVisibility(View.VISIBLE);
                    voiceShowImage.setVisibility(View.VISIBLE);
                    voiceCancelImage.setVisibility(View.GONE);
                    touchEventText.setBackgroundColor(getResources().getColor(R.color.transparent));
                    touchEventText.setText(R.string.str_cancel_send);
                    currentVoiceState = type;
                }
                break;
            case 2:// 隐藏
                if (currentVoiceState != type) {
                    voiceLayer.setVisibility(View.GONE);
                    currentVoiceState = type;
                }
                break;
        }
    }

    /**
     * Delete temporary files
     */
    public void deleteTempVoiceFile() {
        // The file path is the cache directory plus voiceFileName, the name given to
        // startRecording.
        File tempVoicefile = new File(fileStore.getCacheDirPath() + "/" + voiceFileName);
        if (tempVoicefile.exists()) {
            tempVoicefile.delete();
        }
    }

    // 启动一个定时器
    private void startRecordTimer() {
        // Counts recording seconds, starting one second after the call. The count stops at 60 and
        // posts 500 for counts 50 to 60, which shows 10 down to 0 left. Case 500 stops the
        // recording at 60, and that cancels this timer.
        recordSeconds = 0;
        if (recordTimer == null) {
            recordTimer = new Timer();
        }
        if (recordTimerTask == null) {
            recordTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (recordSeconds < maxRecordSeconds) {
                        recordSeconds++;
                    }
                    if (recordSeconds >= maxRecordSeconds - 10 && recordSeconds <= maxRecordSeconds) {
                        uiHandler.sendEmptyMessage(500);
                    }

                }
            };
        }
        recordTimer.schedule(recordTimerTask, 1000L, 1000L);

    }

    // 停掉定时器，释放资源
    private void stopRecordTimer() {
        // Both objects are dropped after cancel because a cancelled Timer or TimerTask cannot be
        // scheduled again. startRecordTimer then builds new ones.
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recordTimerTask != null) {
            recordTimerTask.cancel();
            recordTimerTask = null;
        }
        countDownText.setVisibility(View.GONE);
    }

    /*********** Voice recording function*******************************/
    protected Runnable amplitudeRunnable = new Runnable() {
        @Override
        public void run() {
            double amp = recorder.getAmplitude();
            updateVoiceIcon(amp);
            handler.postDelayed(amplitudeRunnable, 100);
        }
    };
    protected Handler handler = new Handler();
    protected String voiceFileName;
    protected VoiceRecorder recorder;
    /**
     * 1 while idle and 2 while recording. onTouch, onPause and case 500 read it to decide whether
     * a recording is in progress.
     */
    protected int voiceState = defaultState;

    /**
     * Starts the recorder, the amplitude polling and the seconds timer together. stopRecording
     * undoes all three.
     */
    private void startRecording(String name) {
        recorder.startRecording(name);
        // Update voice icon
        handler.postDelayed(amplitudeRunnable, 100);
        // Start timer
        startRecordTimer();
    }

    private void stopRecording() {
        // Delete Runnable
        handler.removeCallbacks(amplitudeRunnable);
        // Stop recording
        recorder.stopRecording();
        voiceShowImage.setImageResource(R.drawable.amp1);
        // Stops timer and turn off the countdown signal
        stopRecordTimer();
    }

    // Update voice size
    private void updateVoiceIcon(double signalEMA) {
        // The amplitude is truncated and grouped in pairs. For example, 4.8 becomes 4 and shows
        // amp3. Values of 12 or more, and negatives, fall to amp7.
        int signal = (int) signalEMA;
        switch (signal) {
            case 0:
            case 1:
                voiceShowImage.setImageResource(R.drawable.amp1);
                break;
            case 2:
            case 3:
                voiceShowImage.setImageResource(R.drawable.amp2);
                break;
            case 4:
            case 5:
                voiceShowImage.setImageResource(R.drawable.amp3);
                break;
            case 6:
            case 7:
                voiceShowImage.setImageResource(R.drawable.amp4);
                break;
            case 8:
            case 9:
                voiceShowImage.setImageResource(R.drawable.amp5);
                break;
            case 10:
            case 11:
                voiceShowImage.setImageResource(R.drawable.amp6);
                break;
            default:
                voiceShowImage.setImageResource(R.drawable.amp7);
                break;
        }
    }

    /*********** Recording end**********************************/

    // 7. Destroys the refresh interface
    @Override
    protected void onDestroy() {
        // Resets the unread count if the session still exists and clears the adapter. destroying
        // is set before unregisterChatEvents so the listeners are removed even with the screen
        // off. Any recording is stopped.
        super.onDestroy();
        ChatManager chatRepository = ServiceLocator.getInstance(getApplicationContext()).getChatManager();
        ChatContact checkContact = chatRepository.getSession(chatUid);
        if (checkContact != null) {
            chatRepository.resetUnread(chatUid);
        }

        if (adapter != null) adapter.clear();
        destroying = true;
        unregisterChatEvents();

        if (contact != null) {
            contact = null;
        }
        if (chatContact != null) {
            chatContact.unregisterListener();
        }
        if (chatItems != null) {
            chatItems.clear();
        }

        if (faceLayout != null) {
            faceLayout = null;
        }

        if (recorder != null) recorder.stopRecording();
    }

    @Override
    public void onEvent(Object source, String event) {
        // A connection error posts 101, which shows the network toast and redraws.
        super.onEvent(source, event);
        if (event.equals("com.galtaza.http.ConnectionError")) {
            uiHandler.sendEmptyMessage(101);
        }
    }

    /**
     * One floating panel entry, built from a two-element array in the directmsg reply.
     */
    public class DirectMessage {
        public String title;
        public String text;
    }
}
