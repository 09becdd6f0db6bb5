/*
 * Shows one topic: a header with the poster's details and either a numbered multi-option poll
 * (showType 1), a two-sided support/against vote (showType 2), or no voting (showType 3), followed
 * by a paged comment list with hot comments pinned above the regular ones, and an input bar that
 * posts comments or replies. Each request method stores the handle returned by httpService in its
 * own field, and onReponse compares the incoming id with those fields to route the JSON body. Most
 * results are sent as Messages to the handler, so view changes happen in handleMessage. Loading
 * runs as a chain: topic info, then vote result (and check vote for voted vs topics), then hot
 * comments, then the comment list. The fields page, showType, standFor, the option ids and the
 * shared comments list link these steps.
 */
package com.galtaza.activity.topic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.homepage.HomeMain;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.LocationLookup;
import com.galtaza.util.ShareDialog;
import com.galtaza.widget.FaceConversionUtil;
import com.galtaza.widget.FaceRelativeLayout;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase;
import com.galtaza.widget.pulltorefresh.PullToRefreshListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicDetailsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Poster's uid, taken from the topic info "userid". It is sent as to_uid with new comments and
	 * passed to HomeMain when the poster's avatar, nick, age or area is tapped.
	 */
	private String ownerUid; 
	private String ownerNick; 
	private LinearLayout inputBox; 
	private PullToRefreshListView listView;
	private ImageView avatarView;
	private ImageView onlineView;
	private TextView timeView;
	private TextView ageView;
	private TextView areaView;
	private TextView nickView;
	private TextView subjectView;
	private TextView contentView;

    private Button imageSendButton; 
    private LinearLayout faceBoxLayout; 
    private Button cartoonButton; 
	private TextView supportContentView;
	private TextView againstContentView;
	private LinearLayout vsLayout;
	private LinearLayout voteLayout;
	private LinearLayout voteProportionLayout;
	private TextView supportCountView;
	private TextView againstCountView;
	private TextView voteTotalView;
	private ProgressBar voteProgressBar;
	private TextView voteCountView;
	private ImageView supportImage;
	private ImageView againstImage;
	private String supportOptionId;
	private String againstOptionId;
	private String votedOptionId;
	private int supportCount;
	private int againstCount;
	private int voteTotal;
	/**
	 * Each of these holds the handle returned by the matching sendRequestWithParams call, so
	 * onReponse can tell responses apart by equals. A new request of the same kind overwrites its
	 * handle, so a response to an earlier one no longer matches its branch.
	 */
	private Object pvRequest;
	private Object topicInfoRequest;
	private Object commentRequest;
	private Object replyRequest;
	private Object lastModifyRequest;
	private Object commentListRequest;
	private Object commentCountRequest;
	private Object checkVoteRequest;
	private Object voteRequest;
	private Object voteResultRequest;
	private Object deleteRequest;
	private Object likeRequest;
	private Object hotCommentRequest;
	private Object commentCountAllRequest;
	/**
	 * Read first from the "topic_id" extra, then replaced by the topic's "subjectid" once topic
	 * info is shown. Every later request uses the value at the time it is built.
	 */
	private String topicId; 
	/**
	 * Copy of topicId taken when the delete request is sent, and returned to the caller in the
	 * result intent on success.
	 */
	private String deletedTopicId; 
	/**
	 * From the topic info "vote_status". The code branches only on 1, where the vote controls are
	 * shown, and -9, where results are drawn instead. Other values leave the default visibility.
	 */
	private int voteStatus; 
	/**
	 * From the topic info "show_type". 0 closes the page, 1 builds the poll, 2 builds the vs
	 * block, 3 hides all voting. It also decides whether parseComment keeps stand_for and which
	 * view updateVoteCount writes to.
	 */
	private int showType; 
	/**
	 * Every success check in this class requires retcode 1 together with a retmean equal to this
	 * string. The delete branch is the only one that also looks at retcode -1.
	 */
	private final static String retMeanSuccess = "CMI_AJAX_RET_CODE_SUCC";
	private Button headerLeftButton;
	private Button headerRightButton;
	private String shareUrl; 

	/**
	 * 0 means the send button posts a new comment and 1 means it replies to
	 * comments[replyCommentPosition]. MSG_DOCOMMENT_DOING sets 1 and clearInput resets it to 0.
	 */
	private int inputMode = 0; 

	/**
	 * Codes for handler messages. Most are sent from onReponse after a response is parsed.
	 * MSG_DOCOMMENT_DOING and MSG_LIKE_COMMENT carry an Integer list position in msg.obj. The
	 * handler is given to CommentAdapter, and 400 is a separate literal code used for network
	 * errors.
	 */
	private final static int MSG_DOCOMMENT_SHOW_LIST_NO_DATA = 104;
	private final static int MSG_DOCOMMENT_DOING = 100;
	private final static int MSG_DOCOMMENT_SUCCESS = 101;
	private final static int MSG_DOCOMMENT_FAILED = 102;
	private final static int MSG_COMMENT_LIST_SUCCESS = 103;
	private final static int MSG_LIKE_COMMENT = 105;
	private final static int MSG_REPLY_SUCCESS = 106;
	private final static int MSG_REPLY_FAILED = 107;
	private final static int MSG_VOTE_SUCCESS = 108;
	private final static int MSG_VOTE_FAILED = 109;
	private final static int MSG_VOTE_RESULT = 110;
	private final static int MSG_DELETE_SUCCESS = 111;
	private final static int MSG_DELETE_FAILED = 112;
	private final static int MSG_DELETE_FAILED_COMMENT_TOO_MORE = 113;
	private final static int MSG_LIKE_COMMENT_SUCCESS = 114;

	/**
	 * Index into comments, which starts with the hot comments, so it counts them too. It is set by
	 * MSG_DOCOMMENT_DOING and read by submitReply.
	 */
	private int replyCommentPosition; 
	private String replyContent;
	private String replyNick;
	private String replyUid;
	/**
	 * Index into comments of the row being liked. The like response handler reads it to find the
	 * comment id.
	 */
	private int likePosition; 
	/**
	 * Next page number to request. Pull-down resets it to 1, and each MSG_COMMENT_LIST_SUCCESS
	 * increments it after appending. An intent extra may start it at a later page.
	 */
	private int page = 1;
	private final int pageSize = 10;
	/**
	 * Backing list shared by reference with CommentAdapter. The hot comments come first, then the
	 * regular pages in request order, and locally added comments are inserted at index
	 * hotComments.size().
	 */
	private final ArrayList<CommentItem> comments = new ArrayList<CommentItem>();
	private CommentAdapter adapter;
	/**
	 * Total comment count from get_target_comment_countall. parseComment copies it into each item,
	 * and addLocalComment increments it first. Items parsed before that response arrives keep the
	 * earlier value, which is 0 on the first load.
	 */
	private int commentCount;
	/**
	 * The "data" value of a successful comment or reply response. It becomes the id of the item
	 * that addLocalComment inserts.
	 */
	private String newCommentId; 
	/**
	 * Input text captured at submit time, so the local item shows what was sent even after
	 * clearInput empties the box.
	 */
	private String commentContent; 
	private TextView deleteTextView;
	private LinearLayout voteProgressLayout;
	private RelativeLayout vsVoteLayout;
	/**
	 * Poll result JSON saved when the user has not voted yet (voteStatus other than -9). After a
	 * successful poll vote, MSG_VOTE_SUCCESS draws the proportions from it plus the new vote
	 * without another request.
	 */
	private String voteDataJson;
	/**
	 * 1 marks a system topic. The poster-profile clicks do nothing while it is 1, and the default
	 * keeps them inert until topic info sets the real value.
	 */
	private int isSys = 1; 
	/**
	 * Side sent with comments and replies: 0 none, 1 support, 2 against. It is set by the
	 * check-vote response or by a successful vs vote.
	 */
	private int standFor = 0; 
	/**
	 * The list position to jump to once, after the first successful list load, when the intent
	 * carried "details_page".
	 */
	private int scrollIndex = 0;
	private boolean needScroll = false;
	/**
	 * Intent "from" value. goBack compares it with "notifybar" to decide whether to open MainBox
	 * first.
	 */
	private String fromSource = "";
	/**
	 * Latest hot comments. They are copied to the front of comments when page 1 loads, and their
	 * count offsets both local inserts and scroll positions.
	 */
	private final ArrayList<CommentItem> hotComments = new ArrayList<CommentItem>();
	private TextView userSexView;
	private TextView userSexDivider; 
	private TextView userDivider; 

	private FaceRelativeLayout mFaceRelativeLayout;
	private LinearLayout faceChatInputLayout;
	private ImageButton btnChattingSetFace;
	private EditText settingMsgTxtBox;

	private Button btn_setting_msg;
	private TextView emptyTextView;

	/**
	 * Network error layout, inflated once. The 400 case sets it as the list's empty view, and its
	 * retry button is routed to onClick.
	 */
	private View view;

	private Button retry_button;

	/**
	 * Builds the screen, wires listeners and sends the first requests. getIntent().getExtras()
	 * must be non-null and must contain "topic_id".
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_details);
		this.mContext = this;
		ShareSDK.initSDK(this);
		Intent intent = getIntent();
		topicId = intent.getExtras().getString("topic_id");

		// An incoming page and index make the first list request start at that page and scroll to
		// the index after it loads.
		if (intent.hasExtra("details_page")) {
			needScroll = true;
			page = intent.getExtras().getInt("details_page");
			scrollIndex = intent.getExtras().getInt("details_index");
		}
		if (intent.hasExtra("from")) {
			fromSource = intent.getExtras().getString("from");
		}

		headerLeftButton = (Button) findViewById(R.id.header_btn_left);
		headerRightButton = (Button) findViewById(R.id.header_right_btn);

		listView = (PullToRefreshListView) findViewById(R.id.topicDetailsListView);
		inputBox = (LinearLayout) findViewById(R.id.topicDetailsInputBox);

        mFaceRelativeLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
        faceChatInputLayout = (LinearLayout) findViewById(R.id.faceChatInputLayout);
        btn_setting_msg = (Button) findViewById(R.id.btn_setting_msg);
        settingMsgTxtBox = (EditText) findViewById(R.id.setting_msg_txtbox);
        btnChattingSetFace = (ImageButton) findViewById(R.id.buttonChattingSetmodeFace);
        
        view = getLayoutInflater().inflate(R.layout.network_error_news_layout, null);
        retry_button = ((Button) view.findViewById(R.id.network_error_btn_refresh));

        // The cast assumes faceChatInputLayout's parent is a FrameLayout. The margin is set before
        // the layout is drawn.
        FrameLayout.LayoutParams layoutParam =(FrameLayout.LayoutParams)faceChatInputLayout.getLayoutParams();
        layoutParam.leftMargin = getResources().getDimensionPixelOffset(
                R.dimen.global_px10dp
                );
        faceChatInputLayout.setLayoutParams(layoutParam);

        faceBoxLayout = (LinearLayout) findViewById(R.id.btn_setting_msg_face_box);
        imageSendButton = (Button) findViewById(R.id.btn_setting_imgsend);
        cartoonButton = (Button) findViewById(R.id.face_button_cartoon);

        // The face box, cartoon button and image send button are hidden, so the input bar only
        // types text. The send button is relabelled to comment and reused for replies.
        faceBoxLayout.setVisibility(View.GONE);
        cartoonButton.setVisibility(View.GONE);
        imageSendButton.setVisibility(View.GONE);
        btn_setting_msg.setVisibility(View.VISIBLE);
        btn_setting_msg.setText(R.string.str_comment);
        mFaceRelativeLayout.setHideSendImageBtnStatus(true);

		headerLeftButton.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.icn_back), null, null,
				null);
		headerRightButton.setText(R.string.str_share);
		headerRightButton.setVisibility(View.VISIBLE);
        settingMsgTxtBox.setHint(R.string.str_topic_comment_hint1);
		
		// initHeader runs before setAdapter, because older ListView versions accept header views
		// only before an adapter is set.
		initHeader();
		// The adapter gets the handler so that rows can post messages such as reply or like
		// requests back to this activity.
		adapter = new CommentAdapter(mContext, handler, volleyImageLoader,
				comments);
		listView.setAdapter(adapter);

		// Mode.BOTH enables both pull-down refresh and pull-up paging. Completion handlers later
		// narrow the mode to PULL_FROM_START when there is nothing more to load.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		
		headerLeftButton.setOnClickListener(this);
		headerRightButton.setOnClickListener(this);
		retry_button.setOnClickListener(this);
		// Any touch on the list resets the input to comment mode. Returning false leaves the touch
		// to the list, so scrolling still works.
		listView.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				clearInput();
				return false;
			}
		});
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down restarts from page 1 and refreshes the total and the hot comments. The
				// hot comments response then requests the list, and because page is 1 the list is
				// rebuilt rather than appended.
				page = 1;
				requestCommentCountAll();
				requestHotComments();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up requests the current page, which the previous successful load already
				// advanced.
				requestCommentList();
			}
		});
        btn_setting_msg.setOnClickListener(this);
        // These four requests go out in parallel. The comment list is not requested here, because
        // it follows the chain topic info, then hot comments.
        requestTopicPv();
		requestTopicInfo();
		requestCommentCountAll();
		requestChooseTemplate();
		settingMsgTxtBox.addTextChangedListener(new TextWatcher() {
			private CharSequence lastText;
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Keeps the latest full text, so afterTextChanged can check its length.
				lastText = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
                selectionStart = settingMsgTxtBox.getSelectionStart();
                selectionEnd = settingMsgTxtBox.getSelectionEnd();
				// limit the input to 200 characters
				if (lastText.length() > 200) {
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
                    settingMsgTxtBox.setText(s);
                    settingMsgTxtBox.setSelection(tempSelection);
				}
			}
		});
	}

	/**
	 * Returning to the screen always drops any half-written reply state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		clearInput();
	}

	/**
	 * Only acts while the input box is enabled. It empties the text, restores the comment hint and
	 * button label, hides the face panel and keyboard, and sets inputMode back to 0 so the next
	 * send posts a new comment. It is called on resume, on list touch and after a successful
	 * comment or reply.
	 */
	private void clearInput() {
        if(settingMsgTxtBox.isEnabled()) {
            settingMsgTxtBox.setText("");
            settingMsgTxtBox.setHint(R.string.str_topic_comment_hint1);
            btn_setting_msg.setText(R.string.str_comment);
            mFaceRelativeLayout.hideFaceView();
            CommonUtils.hideSoftInput(mContext, settingMsgTxtBox);
            inputMode = 0;
        }
	}

	/**
	 * Hides the keyboard so it does not stay on screen over the next activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		CommonUtils.hideSoftInput(mContext, settingMsgTxtBox);
	}

	/**
	 * Inflates the topic header and binds its views into fields for showTopicInfo and the vote
	 * handlers. The header is added to the list, so it takes ListView position 0, and scroll
	 * targets elsewhere add 1 for it.
	 */
	private void initHeader() {
		View headerView = getLayoutInflater().inflate(R.layout.topic_details_header, null);
		userSexView = (TextView) headerView.findViewById(R.id.topic_details_user_sex);
		userSexDivider = (TextView) headerView.findViewById(R.id.topic_details_user_divider_sex);
		userDivider = (TextView) headerView.findViewById(R.id.topic_details_user_divider);
		avatarView = (ImageView) headerView.findViewById(R.id.topic_details_user_avatar);
		onlineView = (ImageView) headerView.findViewById(R.id.topic_details_user_online);
		timeView = (TextView) headerView.findViewById(R.id.topic_details_time);
		ageView = (TextView) headerView.findViewById(R.id.topic_details_user_age);
		areaView = (TextView) headerView.findViewById(R.id.topic_details_user_area);
		nickView = (TextView) headerView.findViewById(R.id.topic_details_user_nick);
		subjectView = (TextView) headerView.findViewById(R.id.topic_details_subject);
		contentView = (TextView) headerView.findViewById(R.id.topic_details_content);

		supportContentView = (TextView) headerView.findViewById(R.id.topic_details_support_content);
		againstContentView = (TextView) headerView.findViewById(R.id.topic_details_against_content);

		supportImage = (ImageView) headerView.findViewById(R.id.topic_details_support);
		againstImage = (ImageView) headerView.findViewById(R.id.topic_details_against);

		voteTotalView = (TextView) headerView.findViewById(R.id.topic_details_vs_vote_count);
		voteProgressBar = (ProgressBar) headerView.findViewById(R.id.topic_details_vs_progress);
		voteCountView = (TextView) headerView.findViewById(R.id.topic_details_vote_count);
		voteLayout = (LinearLayout) headerView.findViewById(R.id.topic_details_vote);
		voteProportionLayout = (LinearLayout) headerView.findViewById(R.id.topic_details_vote_proportion);
		supportCountView = (TextView) headerView.findViewById(R.id.topic_details_vs_support_count);
		againstCountView = (TextView) headerView.findViewById(R.id.topic_details_vs_against_count);
		vsLayout = (LinearLayout) headerView.findViewById(R.id.topic_details_vs);
		vsVoteLayout = (RelativeLayout) headerView.findViewById(R.id.topic_details_vs_vote_rl);
		voteProgressLayout = (LinearLayout) headerView.findViewById(R.id.topic_details_vs_ll_progress);
		
		deleteTextView = (TextView) headerView.findViewById(R.id.topic_details_btn_delete);
		emptyTextView = (TextView) headerView.findViewById(R.id.topic_details_list_no_data);

		// Fake bold is applied to the paint, so the subject renders bold without a bold typeface.
		subjectView.getPaint().setFakeBoldText(true);

		deleteTextView.setOnClickListener(this);

		againstImage.setOnClickListener(this);
		supportImage.setOnClickListener(this);
		ageView.setOnClickListener(this);
		areaView.setOnClickListener(this);
		avatarView.setOnClickListener(this);
		nickView.setOnClickListener(this);

		listView.getRefreshableView().addHeaderView(headerView);
	}

	/**
	 * Routes every click registered in this class. The send button's meaning depends on inputMode.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// In reply mode the reply goes to the comment chosen earlier. Otherwise a new top-level
		// comment is posted with the current standFor.
		case R.id.btn_setting_msg:
			if (inputMode == 1)
				submitReply(replyCommentPosition);
			else
				submitComment();
			break;
		case R.id.header_btn_left:
			goBack();
			break;
		// The share text is built from whatever the subject and content views show at the moment,
		// and the URL comes from the topic info. Before topic info arrives, these are empty or
		// null.
		case R.id.header_right_btn:

        ShareDialog shareDialog = new ShareDialog(mContext,
                R.style.Dialog_loading);
        shareDialog.setCanceledOnTouchOutside(true);
        shareDialog.setCancelable(true);
        String details = "话题讨论：" + "【" + subjectView.getText() + "】" + contentView.getText().toString();
        String text = "话题讨论：" + subjectView.getText();
        shareDialog.setText(text);
        shareDialog.setUrl(shareUrl);
        shareDialog.setImageUrl("");
        shareDialog.setDetails(details);
        shareDialog.show();
			break;
		// Retry restarts the whole loading chain, since hot comments and the list follow from
		// topic info.
		case R.id.network_error_btn_refresh:
		    showDialog(6);
			requestTopicInfo();
			break;
		case R.id.topic_details_user_avatar:
		case R.id.topic_details_user_nick:
        case R.id.topic_details_user_age:
        case R.id.topic_details_user_area:
			// System topics have no user profile to open, so these taps are ignored when isSys is
			// 1.
			if (isSys != 1) {
                Intent intent = new Intent(mContext, HomeMain.class);
                intent.putExtra("uid", ownerUid);
                intent.putExtra("nickname", ownerNick);
                startActivity(intent);
                setActivityInAnimation();
            }

			break;
		case R.id.topic_details_btn_delete:

			requestDeleteTopic();

			break;
		case R.id.topic_details_support:
			CommonUtils.playClickAnimation(supportImage);

			submitVote(supportOptionId);
			// The count is raised by the success handler, which then displays it without
			// re-reading server counts.
			break;
		case R.id.topic_details_against:
			CommonUtils.playClickAnimation(againstImage);

			submitVote(againstOptionId);
			break;
		default:
			break;
		}
	}

    
    /**
     * 话题浏览数
     */
    private synchronized void requestTopicPv() {
        // Sends the page-view update for the topic. onReponse has no branch for pvRequest, so the
        // response is read and then ignored.
        String[] url = { "cmiajax/?", "mod=topicNew&func=updateTopicPv&tid="
				+ topicId };
		pvRequest = httpService.sendRequestWithParams(this, url, null,
				"REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
    }

    
	private synchronized void requestTopicInfo() {
		// The dialog stays up after topic info succeeds. It is dismissed when the comment list
		// response arrives, or in the 400 case.
		showDialog(6);
		String[] url = { "cmiajax/?", "mod=topicNew&func=topic_info&tid="
				+ topicId };
		topicInfoRequest = httpService.sendRequestWithParams(this, url, null,
				"REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}
	/**
	 * 该话题一共多少条评论
	 */
	private synchronized void requestCommentCountAll() {
		// The "data" integer of a successful response becomes commentCount.
		String[] url = { "cmiajax/?", 
				"mod=topicNew&func=get_target_comment_countall&tid=" + topicId };
		commentCountAllRequest = httpService.sendRequestWithParams(this, url, null,
				"REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	/**
	 * Sends the input text as a new comment. The form is a JSON object with the topic id, content,
	 * standFor and the poster's uid, and it is URL-encoded into the query. A JSONException from
	 * building it dismisses the dialog and sends nothing.
	 */
	private synchronized void submitComment() {
		try {
			showDialog(6);
			// Saved in a field so that addLocalComment can show the sent text after clearInput
			// empties the box.
			commentContent = settingMsgTxtBox.getText().toString();
			JSONObject obj = new JSONObject();
			obj.put("vote_id", topicId);
			obj.put("content", commentContent);
			obj.put("stand_for", standFor);
			
			obj.put("to_uid", ownerUid);
			String str = obj.toString();
			String[] url = { "cmiajax/?", "mod=topicNew&func=docomment&form=" + Uri.encode(str) };

			commentRequest = httpService.sendRequestWithParams(this, url, null,
					"REQUEST_TYPE_DATA",
					"SERVER_TYPE_NORMAL");
		} catch (JSONException e) {
			e.printStackTrace();
			dismissMyDialog(-1);
		}
	}

	/**
	 * Replies to comments[reply_comment_position]. The position must be valid for the current
	 * list, which includes the hot comments at its front.
	 */
	private synchronized void submitReply(int reply_comment_position) {
		try {
			showDialog(6);
			commentContent = settingMsgTxtBox.getText().toString();
			// The target's content, nick and uid are kept in fields, so the local echo from
			// addLocalComment can show what was replied to.
			replyContent = comments.get(reply_comment_position).content;
			replyNick = comments.get(reply_comment_position).nick;
			replyUid = comments.get(reply_comment_position).uid;
			JSONObject obj = new JSONObject();
			obj.put("vote_id", topicId);
			obj.put("content", commentContent);
			// Reply type 3 with the parent comment id and that comment author's uid. The JSON is
			// appended to the query as-is.
			obj.put("reply_type", 3);
			obj.put("parent_id", comments.get(reply_comment_position).id);
			obj.put("stand_for", standFor);
			obj.put("to_comment_uid", comments.get(reply_comment_position).uid);

			String str = obj.toString();
			String[] url = { "cmiajax/?", "mod=topicNew&func=reply_comment&form="
					+ str };

            replyRequest = httpService.sendRequestWithParams(this, url, null,
                    "REQUEST_TYPE_DATA",
                    "SERVER_TYPE_NORMAL");
        } catch (JSONException e) {
            e.printStackTrace();
            dismissMyDialog(-1);
        }
    }

    /**
     * Sent after a successful comment or reply. No onReponse branch matches lastModifyRequest, so
     * its response is only read.
     */
    private synchronized void requestLastModifyTime() {
        String[] url = { "cmiajax/?",
                "mod=topicNew&func=updateTopicLastmodifytime&tid=" + topicId };
        lastModifyRequest = httpService.sendRequestWithParams(this, url, null,
                "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    /**
     * Sent together with the last-modify update after a successful comment or reply. Its response
     * matches no onReponse branch.
     */
    private synchronized void requestCommentCount() {
        String[] url = { "cmiajax/?",
                "mod=topicNew&func=updateTopicCommentCnt&tid=" + topicId };
        commentCountRequest = httpService.sendRequestWithParams(this, url, null,
                "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    /**
     * The page comes from the field at call time. The handler increments it only after a
     * successful load, so a failed load retries the same page on the next pull.
     */
    private synchronized void requestCommentList() {
        String[] url = { "cmiajax/?",
                "mod=topicNew&func=commentList&tid=" + topicId + "&page=" + page
                + "&pageSize=10" };
        commentListRequest = httpService.sendRequestWithParams(this, url, null,
                "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    /**
     * 获取该话题热门评论
     */
    private synchronized void requestHotComments() {
        // The response fills hotComments and then always requests the comment list, even when it
        // fails.
        String[] url = { "cmiajax/?", 
				"mod=topicNew&func=hot_comment&tid="
				+ topicId };
        hotCommentRequest = httpService.sendRequestWithParams(this, url, null,
                "REQUEST_TYPE_DATA",  
                "SERVER_TYPE_NORMAL");
        
    }

    /**
     * Asks which option the current user picked. The response sets standFor to 1 or 2 when it
     * matches supportOptionId or againstOptionId.
     */
    private synchronized void requestCheckVote() {
        String[] url = { "cmiajax/?", "mod=topicNew&func=checkIsVote&tid="
                + topicId };
        checkVoteRequest = httpService.sendRequestWithParams(this, url, null,
                "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    /**
     * Also used for poll options. The parameter shadows the field of the same name. The chosen id
     * is kept in votedOptionId so the success handler knows which count to raise.
     */
    private synchronized void submitVote(String supportOptionId) {
        votedOptionId = supportOptionId;
        showDialog(6);
        String[] url = { "cmiajax/?", "mod=topicNew&func=doVotePost&tid="
                + topicId + "&optionid=" + supportOptionId };
        voteRequest = httpService.sendRequestWithParams(this, url, null,
                "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    /**
     * The raw response is passed to MSG_VOTE_RESULT, which draws counts according to showType and
     * voteStatus.
     */
    private synchronized void requestVoteResult() {
        String[] url = { "cmiajax/?", "mod=topicNew&func=showVoteResult&tid="
                + topicId };
        voteResultRequest = httpService.sendRequestWithParams(this, url, null,
                "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    private synchronized void requestDeleteTopic() {
        showDialog(6);
        String[] url = { "cmiajax/?", "mod=topicNew&func=deleteTopic&tid="
                + topicId };
        // The id is copied before the request goes out, so the result intent reports the topic
        // that was actually deleted.
        deletedTopicId = topicId;
        deleteRequest = httpService.sendRequestWithParams(this, url, null,
                "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }
    
    /**
     * The returned handle is not kept, so the response matches no onReponse branch.
     */
    private synchronized void requestChooseTemplate() {
        String[] url = { "cmiajax/?", "mod=topicNew&func=get_choose_template&tid="
                + topicId };
        httpService.sendRequestWithParams(this, url, null,
                "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    /**
     * oid is the liked comment's author uid. feedid is the value derived from the comment id in
     * the MSG_LIKE_COMMENT handler.
     */
    private synchronized void likeComment(String oid, long feedid) {
        showDialog(6);
        String[] url = { "cmiajax/?",
                "mod=snsfeed&func=like&source=topic&oid=" + oid + "&feedid="
                + feedid };
        likeRequest = httpService.sendRequestWithParams(this, url, null,
                "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    /**
     * Sent after a successful like. The handle is not kept, so the response is ignored.
     */
    private synchronized void requestZanCount() {
        String[] url = { "cmiajax/?",
                "mod=topicNew&func=updateTopicZanCnt&tid=" + topicId };
        httpService.sendRequestWithParams(this, url, null,
                "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    /**
     * Receives every response for this activity under the same instance lock as the request
     * methods. It matches the id against the stored handles, parses the JSON, and hands UI work to
     * the handler or to runOnUiThread.
     */
    @Override
    public synchronized void onReponse(Object id, InputStream isData) throws IOException {
        // The whole body is read into memory and decoded with the platform default charset. The
        // request is then cancelled to release it.
        String json = new String(CommonUtils.readBytes(isData));
        httpService.cancelRequest(id);
        if (id.equals(topicInfoRequest)) {

            showTopicInfo(json);

        } else if (id.equals(commentRequest)) {
            dismissMyDialog(-1);
            try {
                JSONObject data = new JSONObject(json);
                int retcode = data.optInt("retcode");
                String retmean = data.optString("retmean");

                // After a successful comment, the new id is stored before the success message, so
                // addLocalComment can use it. The two follow-up updates are then sent, and the
                // return skips the failure message.
                if (retcode == 1 && retMeanSuccess.equals(retmean)) {
                    newCommentId = data.optString("data");
                    handler.sendEmptyMessage(MSG_DOCOMMENT_SUCCESS);

                    requestLastModifyTime();
                    requestCommentCount();


                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(MSG_DOCOMMENT_FAILED);
        } else if (id.equals(replyRequest)) {

            dismissMyDialog(-1);
            try {
                JSONObject data = new JSONObject(json);
                int retcode = data.optInt("retcode");
                String retmean = data.optString("retmean");

                if (retcode == 1 && retMeanSuccess.equals(retmean)) {
                    newCommentId = data.optString("data");
                    handler.sendEmptyMessage(MSG_REPLY_SUCCESS);

                    requestLastModifyTime();
                    requestCommentCount();

                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(MSG_REPLY_FAILED);
        } else if (id.equals(commentListRequest)) {
            try {
                dismissMyDialog(-1);
                JSONObject data = new JSONObject(json);
                int retcode = data.optInt("retcode");
                String retmean = data.optString("retmean");
                if (retcode == 1 && retMeanSuccess.equals(retmean)) {
                    // A missing or empty "data" array falls through to
                    // MSG_DOCOMMENT_SHOW_LIST_NO_DATA, which marks the end of paging.
                    JSONArray array = data.optJSONArray("data");

                    if (array.length() > 0) {

                        ArrayList<CommentItem> pageItems = new ArrayList<CommentItem>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject itemData = array.optJSONObject(i);
                            CommentItem item = new CommentItem();
                            // Comments from cancelled accounts are dropped, so a page can hold
                            // fewer than ten items.
                            boolean cancelClient = parseComment(itemData, item);
                            if (!cancelClient)
                                pageItems.add(item);
                        }
                        // The page is passed in msg.obj. The merge into comments happens in the
                        // handler, which also decides between replacing and appending by page.
                        Message msg = new Message();
                        msg.what = MSG_COMMENT_LIST_SUCCESS;
                        msg.obj = pageItems;
                        handler.sendMessage(msg);
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(MSG_DOCOMMENT_SHOW_LIST_NO_DATA);
        } else if (id.equals(checkVoteRequest)) {
            try {
                JSONObject data = new JSONObject(json);
                int retcode = data.optInt("retcode");
                String retmean = data.optString("retmean");
                if (retcode == 1 && retMeanSuccess.equals(retmean)) {
                    String userOption = data.optString("data");
                    // The response holds the user's chosen option id. A value matching neither
                    // option leaves standFor unchanged.
                    if (userOption.equals(supportOptionId)) {
                        standFor = 1;
                    } else if (userOption.equals(againstOptionId)) {
                        standFor = 2;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (id.equals(voteRequest)) {
            try {
                dismissMyDialog(-1);
                JSONObject data = new JSONObject(json);
                int retcode = data.optInt("retcode");
                String retmean = data.optString("retmean");
                if (retcode == 1 && retMeanSuccess.equals(retmean)) {
                    handler.sendEmptyMessage(MSG_VOTE_SUCCESS);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(MSG_VOTE_FAILED);
        } else if (id.equals(voteResultRequest)) {

            Message msg = new Message();
            msg.what = MSG_VOTE_RESULT;
            msg.obj = json;
            handler.sendMessage(msg);

        } else if (id.equals(deleteRequest)) {
            dismissMyDialog(-1);
            try {
                JSONObject data = new JSONObject(json);
                int retcode = data.optInt("retcode");
                String retmean = data.optString("retmean");

                if (retcode == 1 && retMeanSuccess.equals(retmean)) {

                    handler.sendEmptyMessage(MSG_DELETE_SUCCESS);

                    return;

                } else if (retcode == -1) {
                    handler.sendEmptyMessage(MSG_DELETE_FAILED_COMMENT_TOO_MORE);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(MSG_DELETE_FAILED);

        } else if (id.equals(likeRequest)) {

            // The raw body is forwarded. MSG_LIKE_COMMENT_SUCCESS checks retcode and updates the
            // liked rows.
            Message msg = new Message();
            msg.obj = json;
            msg.what = MSG_LIKE_COMMENT_SUCCESS;
            handler.sendMessage(msg);

        } else if (id.equals(hotCommentRequest)) {
            try {
                JSONObject data = new JSONObject(json);
                int retcode = data.optInt("retcode");
                String retmean = data.optString("retmean");
                if (retcode == 1 && retMeanSuccess.equals(retmean)) {
                    JSONArray array = data.optJSONArray("data");
                    if (array.length() > 0) {
                        // hotComments is cleared only when the new array has items. An empty or
                        // failed response keeps the previous hot comments.
                        hotComments.clear();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject itemData = array.optJSONObject(i);
                            CommentItem item = new CommentItem();
                            boolean cancelClient = parseComment(itemData, item);
                            if (!cancelClient)
                                hotComments.add(item);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Called whatever the hot comments outcome, so the list always loads after them.
            requestCommentList();
        } else if (id.equals(commentCountAllRequest)) {
            try {
                JSONObject data = new JSONObject(json);
                int retcode = data.optInt("retcode");
                String retmean = data.optString("retmean");
                if (retcode == 1 && retMeanSuccess.equals(retmean)) {
                    commentCount = data.optInt("data");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
	}

    /**
     * Fills the item from the JSON data; returns true when the commenter's account is cancelled and the comment is skipped.
     */
    private boolean parseComment(JSONObject itemData, CommentItem item) {
        // Reads "itsInfo" for the author fields and reads everything else from the item itself.
        JSONObject itsInfo = itemData.optJSONObject("itsInfo");
        String itsInfoGid = itsInfo.optString("gid");
        if ("已注销会员".equals(itsInfoGid)) {
        	return true;
        }
        item.uid = itsInfo.optString("uid");

		item.nick = itsInfo.optString("nick");
		String sexString = itsInfo.optString("sex");
		// sex becomes "1" only when the value equals 男, and "0" for anything else, including an
		// empty value.
		item.sex = "男".equals(sexString) ? "1" : "0";
		item.age = new StringBuilder().append(itsInfo.optString("age"))
				.append("岁").toString();
		String live_location = itsInfo.optString("live_location");
		String live_sublocation = itsInfo.optString("live_sublocation");
		// City and sub-location are joined unless they are equal. For example, "A" and "B" give
		// "AB", while "A" and "A" give "A".
		if (!TextUtils.equals(live_location, live_sublocation)) {
            live_location = new StringBuilder().append(live_location)
                    .append(live_sublocation).toString();
        }
        item.location = live_location;
        item.time = CommonUtils.formatTime(mContext,
                itemData.optString("comment_time"));
		item.avatar = itemData.optString("itsavatar");
		
		// The current user's own comments always get online value 2, whatever the server reports.
		if (userManager.getProfile().uid.equals(item.uid)) {
			item.online = 2;
		}else {
			item.online = itemData.optInt("online");
		}
		
        item.content = itemData.optString("comment_content");
        if (!CommonUtils.isEmpty(item.content)) {
            // Line-break tags in the content become spaces, so the text stays on one line.
            item.content = item.content.replace("<br />", " ");
        }
        // stand_for is kept only for vs topics. This relies on showType being set before parsing,
        // which holds because topic info requests the hot comments only after setting it.
        if(showType == 2) {
        	item.standFor = itemData.optInt("stand_for");
        } else {
        	item.standFor = 0;
        }
        
		// optString returns an empty string, not null, for a missing key, so the tag replacement
		// runs on an empty string at worst.
		item.replyContent = itemData.optString("reply_content");
		if (item.replyContent != null) {
			if (item.replyContent.indexOf("<br />") != -1)
				item.replyContent = item.replyContent.replace("<br />", " ");
		}
		item.isLiked = itemData.optInt("isilike");

		item.likeCount = itemData.optInt("zanCount");
		item.isReply = itemData.optInt("is_reply");
		item.id = itemData.optString("id");
		item.replyNick = itemData.optString("reply_nick");
		item.replyUid = itemData.optString("reply_uid");
		// A snapshot of the total at parse time. It is not updated when commentCount changes
		// later.
		item.commentCount = commentCount;
		return false;
    }

    /**
     * Parses the topic info response. The outer JSON is checked on the calling thread and all view
     * work runs in runOnUiThread. A failure or JSONException sends code 400, which the handler
     * treats as a network error.
     */
    private void showTopicInfo(String json) {
        try {
            final JSONObject data = new JSONObject(json);
            int retcode = data.optInt("retcode");
            String retmean = data.optString("retmean");
            if (retcode == 1 && retMeanSuccess.equals(retmean)) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // "data" is an object keyed by the topic id. The lookup uses topicId from
                        // the intent, before it is replaced below.
                        JSONObject topicObj = data.optJSONObject("data").optJSONObject(
                                topicId);
                        String addtime = topicObj.optString("addtime");
                       String showTm = CommonUtils.formatTime(mContext,
                                addtime);
                        String subjectStr = topicObj.optString("subject");
                        String content = topicObj.optString("description");

                        // HTML is filtered first, then escaped line-break text is removed and
                        // &quot; is turned back into a double quote. Empty content is left as it
                        // is.
                        if (!CommonUtils.isEmpty(content))
                        	content = CommonUtils.filterHtml(content) // 将html标签替换掉
                            .replace("&lt;br/&gt;", "")
                            .replace("&quot;", "\"");
                        if (!CommonUtils.isEmpty(subjectStr)) {
                            subjectStr = subjectStr.replace("&quot;", "\"");
                        }
                        shareUrl = topicObj.optString("url");
                        ownerNick = topicObj.optString("nick");
                        String location = topicObj.optString("location");
                        String avatar = topicObj.optString("avatar");
                        String sexString = topicObj.optString("sex");
                        String sex = "男".equals(sexString) ? "1" : "0";
                        String age = topicObj.optString("age");
                        ownerUid = topicObj.optString("userid");

                        int isOnline = topicObj.optInt("isOnline");
                        // As with comments, the current user viewing their own topic gets online
                        // value 2.
                        if (userManager.getProfile().uid.equals(ownerUid)) {
                            isOnline = 2;
                        }

						voteStatus = topicObj.optInt("vote_status");
						showType = topicObj.optInt("show_type");
						// From here on, every request uses the server's subjectid, including the
						// vote result, check vote and hot comment requests sent below.
						topicId = topicObj.optString("subjectid");

                        // Converts emoticon codes in the content into image spans before display.
                        SpannableString spannableString = FaceConversionUtil
                                .getInstace().getExpressionStringAll(mContext, content,
                                        contentView, 0);
                        contentView.setText(spannableString);

                        subjectView.setText(subjectStr);
                        timeView.setText(showTm);
                        areaView.setText(location);
                        nickView.setText(ownerNick);
                        isSys = topicObj.optInt("is_sys");

						// System topics get a fixed icon and header title, and the age and sex
						// fields are hidden. isSys also disables the profile taps in onClick.
						if (isSys == 1) {
							avatarView.setImageResource(R.drawable.icn_topic_header);
							headerLeftButton.setText("小爱话题");
							userDivider.setVisibility(View.GONE);
							ageView.setVisibility(View.GONE);
							userSexView.setVisibility(View.GONE);
                            userSexDivider.setVisibility(View.GONE);
						} else {

                            userDivider.setVisibility(View.VISIBLE);
                            ageView.setVisibility(View.VISIBLE);
                            userSexView.setVisibility(View.VISIBLE);
                            userSexDivider.setVisibility(View.VISIBLE);

                            ageView.setText(age);
                            userSexView.setText(sexString);

                            // The delete control is shown only when the logged-in user owns a
                            // non-system topic.
                            if (userManager.getProfile().uid.equals(ownerUid)) {
                                headerLeftButton.setText("我的话题");
						    	deleteTextView.setVisibility(View.VISIBLE);
						    } else {
                                headerLeftButton.setText(ownerNick + "的话题");
                            }

                            CommonUtils
                                    .loadAvatar(volleyImageLoader, avatar, avatarView, sex);
                        }
                        // 设置在线状态
                        if (isOnline == 1) {
                            onlineView.setVisibility(View.VISIBLE);
                            onlineView.setImageResource(R.drawable.icn_zaixian);
                        } else if (isOnline == 2) {
                            onlineView.setVisibility(View.VISIBLE);
                            onlineView
                                    .setImageResource(R.drawable.icn_zaixian_app);
                        } else if(isOnline == 3){
                        	onlineView.setVisibility(View.VISIBLE);
                        	onlineView.setImageResource(R.drawable.icn_zaixian_ios);
                        }else {
                            onlineView.setVisibility(View.GONE);
                        }
                        // showType 0 shows a not-found toast and closes the page, so nothing after
                        // it loads.
                        if (showType == 0) {
                        	CommonUtils.showToast(mContext, "话题不存在");
                        	finish(true);
						} else if (showType == 1) {
                            vsLayout.setVisibility(View.GONE);
                            voteCountView.setVisibility(View.VISIBLE);
                            // With voteStatus 1 the option rows are shown for voting. With -9 they
                            // are hidden, and MSG_VOTE_RESULT adds proportion rows instead.
                            if (voteStatus == 1) {
                                voteLayout.setVisibility(View.VISIBLE);
                                voteProportionLayout.setVisibility(View.GONE);
                            } else if (voteStatus == -9) {
                                voteLayout.setVisibility(View.GONE);
                            }

                            // One row is inflated per option, numbered from 1 in iterator order.
                            // Each row's click submits its own optionid, captured as a final
                            // local.
                            JSONObject options = topicObj.optJSONObject("options");
                            Iterator<String> keys = options.keys();
                            int optionNo = 1;
                            while (keys.hasNext()) {
                                JSONObject option = options.optJSONObject(keys.next());
                                final String optionid = option.optString("optionid");
                                String optionName = option.optString("option");
                                View layout = getLayoutInflater().inflate(
                                        R.layout.topic_details_vote, null);
                                LinearLayout item = (LinearLayout) layout
                                        .findViewById(R.id.topic_details_vote_item);
                                TextView optionNoView = (TextView) layout
                                        .findViewById(R.id.topic_details_option_no);
                                TextView optionNameView = (TextView) layout
                                        .findViewById(R.id.topic_details_option_name);

                                optionNoView.setText(new StringBuilder()
                                        .append(optionNo++).toString());
                                optionNameView.setText(optionName);
                                item.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        submitVote(optionid);
                                    }
                                });
                                voteLayout.addView(layout);
                            }

                            // 获取投票结果
                            requestVoteResult();
                        } else if (showType == 2) {
                            // vs topic: voteStatus 1 shows the two vote buttons. -9 hides them and
                            // asks which side the user took, so later comments carry that
                            // standFor.
                            vsLayout.setVisibility(View.VISIBLE);
                            if (voteStatus == 1) {
                                vsVoteLayout.setVisibility(View.VISIBLE);
                                voteProgressLayout.setVisibility(View.GONE);
                            } else if (voteStatus == -9) {
                                requestCheckVote();
                                vsVoteLayout.setVisibility(View.GONE);
                            }

                            voteCountView.setVisibility(View.GONE);
                            voteLayout.setVisibility(View.GONE);
                            voteProportionLayout.setVisibility(View.GONE);

                            JSONObject vs_options = topicObj
                                    .optJSONObject("options");

                            // The first key the iterator yields becomes the support option. Each
                            // later key becomes the against option, so with two options the second
                            // one is against.
                            Iterator<String> it = vs_options.keys();
                            int index = 0;
                            while (it.hasNext()) {

                                if (index == 0) {
                                    supportOptionId = it.next().toString();
                                    JSONObject zhengOption = vs_options
                                            .optJSONObject(supportOptionId);
                                    String supportString = zhengOption
                                                    .optString("option");
                                    // Only the text after the first "|" is shown when there is
                                    // one. For example, "x|y" shows "y" and "a|b|c" shows "b",
                                    // while text without a bar is shown whole.
                                    String[] supportStringSplit = supportString.split("\\|");

                                    if(supportStringSplit.length>1) {
                                        supportContentView.setText(supportStringSplit[1]);
                                    }
                                    else {
                                        supportContentView.setText(supportString);
                                    }
                                } else {
                                    againstOptionId = it.next().toString();
                                    JSONObject fanOption = vs_options
                                            .optJSONObject(againstOptionId);
                                    String againstString = fanOption
                                                    .optString("option");
                                    String[] againstStringSplit = againstString.split("\\|");
                                    if(againstStringSplit.length>1) {
                                        againstContentView.setText(againstStringSplit[1]);
                                    }
                                    else {
                                        againstContentView.setText(againstString);
                                    }
                                }
                                
                                index++;
                            }

                            // Posted to the handler so it runs after layout, when both heights are
                            // measured. Both views are set to the taller height: 120 and 80 become
                            // 120 and 120. Equal heights are left alone.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    int h1 = againstContentView.getHeight();// 获取第一个textview的相对布局中实际的高度值
                                    int h2 = supportContentView.getHeight();// 获取第二个textview的相对布局中实际的高度值
                                    if (h1 > h2) {
                                        supportContentView.setHeight(h1);
                                        againstContentView.setHeight(h1);
                                    } else if (h1 < h2) {
                                        againstContentView.setHeight(h2);
                                        supportContentView.setHeight(h2);
                                    }
                                    
                                }
                            });

                            // 获取投票结果
                            requestVoteResult();
                        } else if (showType == 3) {
                            vsLayout.setVisibility(View.GONE);
                            voteCountView.setVisibility(View.GONE);
                            voteLayout.setVisibility(View.GONE);
                            voteProportionLayout.setVisibility(View.GONE);
                        }
                        requestHotComments(); // 拉去加精评论
                    }
                });
            } else {
                // Code 400 is the same one used for connection errors. It dismisses the dialog and
                // shows the error view when the list is empty.
                handler.sendEmptyMessage(400);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(400);
        }
    }

    /**
     * Clears the hide-send-image flag set in onCreate and stops the ShareSDK that onCreate
     * started.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFaceRelativeLayout.setHideSendImageBtnStatus(false);
        ShareSDK.stopSDK();
    }

    /**
     * Built during activity construction, so it is bound to the main thread's looper. That lets
     * handleMessage change views, and it is the only place that mutates comments after loading.
     */
    private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOCOMMENT_DOING:
                // Switches the input to reply mode for the row in msg.obj, but only while input is
                // enabled. The face panel is hidden and the keyboard shown after a 100 ms delay.
                if(settingMsgTxtBox.isEnabled()) {
                    settingMsgTxtBox.setText("");
                    settingMsgTxtBox.setHint(R.string.str_topic_comment_hint2);
                    btn_setting_msg.setText(R.string.str_reply);
                    inputMode = 1;
                    replyCommentPosition = (Integer) msg.obj;

					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mFaceRelativeLayout.hideFaceView();
                            CommonUtils.showSoftInput(mContext, settingMsgTxtBox);
						}
					}, 100);
				}

				break;
			case MSG_DOCOMMENT_SUCCESS:
				clearInput();
				CommonUtils.showToast(mContext, "评论成功");
				
				
				// The new comment is inserted right after the hot comments. Position
				// hotComments.size() + 1 in the ListView is that row, because the header takes
				// position 0.
				addLocalComment(0);
				((ListView)listView.getRefreshableView()).setSelection(hotComments.size() + 1);
				break;
			case MSG_DOCOMMENT_FAILED:
				CommonUtils.showToast(mContext,
						"评论失败，请稍后再试!");
				break;
			case MSG_COMMENT_LIST_SUCCESS:
				// Page 1 rebuilds the list as the hot comments followed by the page. Later pages
				// are appended.
				if (page == 1) {
					comments.clear();
					comments.addAll(hotComments);
				}
				comments.addAll((ArrayList<CommentItem>) msg.obj);
				// With items, both pull directions stay enabled. With none, only pull-down
				// remains, and the empty text in the header is shown.
				if (comments.size() > 0) {
				    emptyTextView.setVisibility(View.GONE);
                    listView.onRefreshComplete(PullToRefreshBase.Mode.BOTH);
                } else {
                    emptyTextView.setVisibility(View.VISIBLE);
                    listView.onRefreshComplete(PullToRefreshBase.Mode.PULL_FROM_START);
                }
				inputBox.setVisibility(View.VISIBLE);
				// Advanced only here, so the next pull-up asks for the following page.
				page++;
				adapter.setHotCommentCount(hotComments.size());
				adapter.notifyDataSetChanged();
				// The scroll from the intent happens once, after the first load that brings rows.
				if (needScroll) {
					needScroll = false;
					((ListView) listView.getRefreshableView()).setSelection(scrollIndex);
				}
				break;
			case MSG_DOCOMMENT_SHOW_LIST_NO_DATA:
				inputBox.setVisibility(View.VISIBLE);
				// A further page with no data: when rows already exist, isEnd stops pull-up paging
				// and keeps pull-down refresh.
				if (comments.size() <= 0) {
                    emptyTextView.setVisibility(View.VISIBLE);
                    listView.onRefreshComplete(PullToRefreshBase.Mode.PULL_FROM_START);
                } else {
                    emptyTextView.setVisibility(View.GONE);
				    listView.isEnd(PullToRefreshBase.Mode.PULL_FROM_START);
				}
				break;
			case MSG_LIKE_COMMENT:
				likePosition = (Integer) msg.obj;
				
				// The comment id must parse as a long. Its last two digits are replaced with 95:
				// id 1234567 gives 1234500 + 95 = 1234595, which is sent as feedid.
				long nowTm = Long.valueOf(comments.get(likePosition).id); 
		    	nowTm = (long) (nowTm / 100) * 100 + 95;
				String oid = comments.get(likePosition).uid;
				likeComment(oid, nowTm);
				break;
			case MSG_REPLY_SUCCESS:
				clearInput();
				CommonUtils.showToast(mContext, "回复成功");

				// The reply is inserted after the hot comments, as with a comment. The list then
				// scrolls to position 1, the first row below the header.
				addLocalComment(1);
				((ListView)listView.getRefreshableView()).setSelection(1);
				break;

			case MSG_REPLY_FAILED:
				CommonUtils.showToast(mContext,
						"回复失败，请稍后再试!");
				break;
			case MSG_VOTE_SUCCESS:
				CommonUtils.showToast(mContext, "投票成功");
				// The button is set back to comment, since a vote does not start a reply.
				btn_setting_msg.setText(R.string.str_comment);
                if (showType == 1) {
					// The user's vote is counted locally: the total gains 1 and the chosen option
					// gains 1, so the proportions include it without another request.
					voteTotal += 1;
					try {
						JSONObject option = new JSONObject(
								voteDataJson);
						Iterator<String> keys = option.keys();
						int optionNo = 1;
                        // The bar width available to each option is the screen width minus a 140dp
                        // resource offset. A share of 0.25 of 600 px gives a 150 px bar and the
                        // label "25%".
                        int optionProportionWidth = CommonUtils.getScreenWidth(mContext)
                                - getResources()
                                        .getDimensionPixelOffset(R.dimen.global_px140dp);
                        while (keys.hasNext()) {
                            String optionid = keys.next();
							// keys会得到多余的数据
							if ("subject".equals(optionid)
									|| "total".equals(optionid)) {
								continue;
							}
                            View layout = getLayoutInflater()
                                    .inflate(
                                            R.layout.topic_details_vote_proportion,
                                            null);
                            JSONArray optionValues = option.optJSONArray(optionid);
                            // Each option entry is an array with the option name at index 0 and
                            // the vote count at index 2.
                            String optionName = optionValues.getString(0);
							int voteCount = optionValues.optInt(2);
							if (optionid.equals(votedOptionId)) {
								voteCount += 1;
							}
                            TextView optionView = (TextView) layout
                                    .findViewById(R.id.topic_details_vote_name);
							TextView optionProportionView = (TextView) layout
									.findViewById(R.id.topic_details_vote_proportion);
                            TextView optionProportionWidthView = (TextView) layout
                                    .findViewById(R.id.topic_details_vote_proportion2);
							// For example, 3 votes of a total of 12 gives 0.25, which is 25% after
							// truncation.
							float proportion = (float) voteCount / voteTotal;
                            optionProportionWidthView
                                    .getLayoutParams().width = (int) (optionProportionWidth * proportion);
							optionView.setText(new StringBuilder()
									.append(optionNo++).append("、")
									.append(optionName).toString());
							String proportionStr = new StringBuilder()
									.append((int) (100 * proportion))
									.append("%").toString();
							optionProportionView.setText(proportionStr);
							voteProportionLayout.addView(layout);
						}
						// Option rows are swapped for result rows, so the user cannot vote again
						// in this view.
						voteLayout.setVisibility(View.GONE);
						voteProportionLayout.setVisibility(View.VISIBLE);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					updateVoteCount(voteTotal, "人已投票，以下是投票结果");
				} else if (showType == 2) {
					// Any option other than support counts as against.
					if (supportOptionId.equals(votedOptionId)) {
						supportCount++;
					} else {
						againstCount++;
					}
					int allVoteCount = supportCount + againstCount;
					againstCountView.setText(new StringBuilder().append(
							againstCount).toString());
					supportCountView.setText(new StringBuilder().append(
							supportCount).toString());
					// The support share as a whole percentage, truncated. For example, 3 support
					// and 1 against gives 75. supportCount or againstCount was just raised above,
					// so allVoteCount is at least 1 here.
					int progress = (int) ((float) supportCount / allVoteCount * 100);
					voteProgressBar.setProgress(progress);
					voteProgressLayout.setVisibility(View.VISIBLE);
					vsVoteLayout.setVisibility(View.GONE);
					voteProgressLayout.setVisibility(View.VISIBLE);
					updateVoteCount(allVoteCount, null);

					// Later comments and replies are sent with the side just chosen.
					if (supportOptionId.equals(votedOptionId)) {
						standFor = 1;
					} else {
						standFor = 2;
					}

				}

				break;
			case MSG_VOTE_FAILED:
				CommonUtils.showToast(mContext, "投票失败，请稍后重试！");
				break;
			// The first key of "data" selects the topic's result object. For a poll the user has
			// voted on, result rows are drawn. For one they have not, the JSON is saved for
			// MSG_VOTE_SUCCESS. For vs, the counts are read at index 2 of each option's array.
			case MSG_VOTE_RESULT:

				try {
					JSONObject data = new JSONObject(msg.obj.toString());
					int retcode = data.optInt("retcode");
					String retmean = data.optString("retmean");
					if (retcode == 1
							&& retMeanSuccess.equals(retmean)) {

                        JSONObject result = data.optJSONObject("data");
						Iterator<String> keys = result.keys();
						if (keys.hasNext()) {
							String key = keys.next();
							JSONObject topicObj = result.optJSONObject(key);
							// The total is stored in the field, so a later vote can add 1 to it
							// and use it as the denominator.
							voteTotal = topicObj.optInt("total");
							if (showType == 1) {
								if (voteStatus == -9) {
                                    int optionNo = 1;
                                    int optionProportionWidth = CommonUtils
                                            .getScreenWidth(mContext)
                                            - getResources()
                                                    .getDimensionPixelOffset(
                                                            R.dimen.global_px140dp);
                                    Iterator<String> optionKeys = topicObj
                                            .keys();
                                    while (optionKeys.hasNext()) {
                                        String optionid = optionKeys.next();

                                        // keys会得到多余的数据，过滤过去
                                        if ("subject".equals(optionid)
                                                || "total".equals(optionid)) {
                                            continue;
                                        }

                                        View layout = getLayoutInflater()
                                                .inflate(
                                                        R.layout.topic_details_vote_proportion,
                                                        null);
                                        JSONArray optionValues = topicObj
                                                .optJSONArray(optionid);
                                        String optionName = optionValues
                                                .getString(0);
                                        int voteCount = optionValues.optInt(2);

                                        TextView optionView = (TextView) layout
                                                .findViewById(R.id.topic_details_vote_name);
                                        TextView optionProportionView = (TextView) layout
                                                .findViewById(R.id.topic_details_vote_proportion);
                                        TextView optionProportionWidthView = (TextView) layout
                                                .findViewById(R.id.topic_details_vote_proportion2);
                                        float proportion = (float) voteCount
                                                / voteTotal;
                                        optionProportionWidthView
                                                .getLayoutParams().width = (int) (optionProportionWidth * proportion);
                                        optionView
                                                .setText(new StringBuilder()
                                                        .append(optionNo++)
                                                        .append("、")
                                                        .append(optionName)
                                                        .toString());

                                        String proportionStr = new StringBuilder()
                                                .append((int) (100 * proportion))
                                                .append("%").toString();
                                        optionProportionView
                                                .setText(proportionStr);
                                        voteProportionLayout.addView(layout);
                                    }

                                    voteProportionLayout.setVisibility(View.VISIBLE);
                                    updateVoteCount(voteTotal, "人已投票，以下是投票结果");
								} else {
									// Not voted yet: the result object is kept as text and rows
									// are drawn only after the user votes.
									voteDataJson = result
											.optString(key);
                                    updateVoteCount(voteTotal, null);
								}
							} else if (showType == 2) {
								JSONArray supportArray = topicObj
                                        .optJSONArray(supportOptionId);
								supportCount = supportArray.optInt(2);
								JSONArray againstArray = topicObj
                                        .optJSONArray(againstOptionId);
								againstCount = againstArray.optInt(2);
								int allVoteCount = supportCount + againstCount;
								if (voteStatus == -9) {
									againstCountView
											.setText(new StringBuilder().append(
													againstCount).toString());
									supportCountView
											.setText(new StringBuilder().append(
													supportCount).toString());
									// For example, 3 support and 1 against give 75 as the progress
									// value.
									int progress = (int) ((float) supportCount
											/ allVoteCount * 100);
									voteProgressBar.setProgress(progress);
									voteProgressLayout
											.setVisibility(View.VISIBLE);
								} else
									updateVoteCount(allVoteCount, null);
							}

						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			// Result code 12 with the deleted id tells the caller which topic to remove, and then
			// the page closes.
			case MSG_DELETE_SUCCESS:
				CommonUtils.showToast(mContext, "删除成功");
				Intent intent = new Intent();
				intent.putExtra("topic_id", deletedTopicId);
				setResult(12, intent);
				finish(true);
				break;

			case MSG_DELETE_FAILED:
				CommonUtils.showToast(mContext, "删除失败");
				break;
			case MSG_DELETE_FAILED_COMMENT_TOO_MORE:
				CommonUtils.showToast(mContext, "评论数多于5条不能删除该话题");
				break;
			case MSG_LIKE_COMMENT_SUCCESS:
				dismissMyDialog(-1);
				try {
					JSONObject data = new JSONObject(msg.obj.toString());
					int retcode = data.optInt("retcode");
					// On retcode 1 the server like count is updated, and every row whose id
					// matches is marked liked and incremented. The same comment can appear once as
					// a hot comment and once in the regular pages.
					if (retcode == 1) {
						requestZanCount();
						String zanCommentID = comments.get(likePosition).id;
						for (int i = 0; i < comments.size(); i++) {
							if (comments.get(i).id.equals(zanCommentID)) {
								comments.get(i).isLiked = 1;
								comments.get(i).likeCount++;
							}
						}

						adapter.notifyDataSetChanged();
						return;
					}
					// Any other retcode shows the server's retmean text. A NullPointerException
					// while parsing shows the generic network error.
					CommonUtils.showToast(mContext, data.optString("retmean"));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					CommonUtils.showToast(mContext,
							getString(R.string.network_error_str));
				}
				break;

			// Network or load failure. With no comments, the error layout becomes the list's empty
			// view and the input bar is hidden. Otherwise the input stays, and refreshing ends in
			// Mode.BOTH.
			case 400: {
			    dismissMyDialog(-1);
				CommonUtils.showToast(mContext,
						TopicDetailsActivity.this.getString(R.string.network_error_str));
                if (comments.size() <= 0) {
					listView.setEmptyView(view);
					inputBox.setVisibility(View.GONE);
                } else {
                    inputBox.setVisibility(View.VISIBLE);
				}
                listView.onRefreshComplete(PullToRefreshBase.Mode.BOTH);
                break;
            }

			default:
				break;
			}
		}

		// Builds the count line with the number coloured. For 25 and a message, the first two
		// characters get the colour. A null message falls back to the default vote-result string.
		private void updateVoteCount(int voteTotal, String message) {
			if (message == null) {
				message = getString(R.string.str_vote_to_result);
            }
            String countString = new StringBuilder(String.valueOf(voteTotal)).toString();
			int count = countString.length();
			SpannableString sp = new SpannableString(countString + message);
			sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bg_fen1)), 0,
					count, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			// vs topics write to the vs counter and polls to the poll counter. Other showType
			// values write nothing.
			if (showType == 2) {
				voteTotalView.setText(sp);
			} else if (showType == 1) {
				voteCountView.setText(sp);
			}
		}
	};

	/**
	 * Adds the just-sent comment or reply locally, so it appears without reloading. Fields come
	 * from the logged-in profile, and the location is resolved from profile codes with the same
	 * join rule as parseComment. The item is placed at the top of the regular comments.
	 */
	private void addLocalComment(int is_reply) {
		// Incremented before the item is built, so the new item's commentCount includes itself.
		commentCount++;
		CommentItem item = new CommentItem();
		item.uid = userManager.getProfile().uid;
		item.nick = userManager.getProfile().nickname;
		item.age = new StringBuilder().append(userManager.getProfile().age).append("岁")
				.toString();
		item.sex = userManager.getProfile().sex;
		int cityId = LocationLookup.indexOfWorkLocationCode(mContext, userManager.getProfile().liveLocation);
		int subCityId = LocationLookup.indexOfWorkSubLocationCode(mContext, cityId,
				userManager.getProfile().liveSubLocation);
		String live_location = LocationLookup.workLocationName(mContext, cityId);
		String live_sublocation = LocationLookup.workSubLocationName(mContext, cityId,
				subCityId, false);
		if (!TextUtils.equals(live_location, live_sublocation)) {
            live_location = new StringBuilder().append(live_location)
                    .append(live_sublocation).toString();
        }
        item.location = live_location;
        // The current time in milliseconds, as a string, goes through the same formatter as server
        // comment times.
        item.time = CommonUtils.formatTime(mContext,
                new StringBuilder(String.valueOf(System.currentTimeMillis())).toString());
		item.avatar = userManager.getProfile().avatarUrl;
		item.online = 2;
		item.isLiked = 0;
		item.likeCount = 0;
		item.isReply = is_reply;
		item.content = commentContent;
		// replyNick and replyUid hold whatever the last submitReply stored. replyContent is
		// blanked when is_reply is 0.
		item.replyNick = replyNick;
		item.replyUid = replyUid;
		item.commentCount = commentCount;
		if (is_reply == 0) {
			item.replyContent = "";
		} else {
			item.replyContent = replyContent;
		}
		item.id = newCommentId;
		item.standFor = standFor;
		// Inserting at hotComments.size() keeps the pinned hot comments above the new item.
		comments.add(hotComments.size(), item);
		adapter.notifyDataSetChanged();
		emptyTextView.setVisibility(View.GONE);

	}

	/**
	 * A connection error or a network-off event both end in the 400 case, which stops refresh and
	 * may show the error view.
	 */
	@Override
	public void onEvent(Object obj, String action) {
		super.onEvent(obj, action);
		if (action.equals("com.galtaza.http.ConnectionError")) {
			handler.sendEmptyMessage(400);
		}
		if(action.equals("NETWORK_CONNECTION_OFF")) {
			handler.sendEmptyMessage(400);
		}
	}
	
	/**
	 * When opened from the notification bar, MainBox is started on its square tab before this page
	 * closes, so the user does not land outside the app.
	 */
	public void goBack() {
		if (fromSource.equals("notifybar")) {
			Intent intent = new Intent(mContext, MainBox.class);
			intent.putExtra("tabName", "square");
			mContext.startActivity(intent);
		}
		finish(true);
	}
	
	/**
	 * Back always goes through goBack and is consumed by returning true. Other keys use the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		boolean value = true;
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			goBack();
		} else {
			value=super.onKeyDown(keyCode, event);
		}
		return value;
	}

}
