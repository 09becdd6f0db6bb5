/*
 * Screen for writing and throwing a drift bottle as typed text, an emoji from the hidden box, a
 * picked photo, or a voice clip recorded while the voice button is held. Each send path builds a
 * ChatItem and passes it to currentContact.sendBottleMessage; the text and voice paths then open
 * ChuckAnimation and finish this screen. Voice capture depends on flag (1 idle, 2 recording), a
 * Timer that counts whole seconds into voiceTm and posts message 500 to mHandler near the limit,
 * and mPollTask, which redraws the level icon every 100 ms. The chat partner's profile is
 * requested over HTTP and matched in onReponse through profileId. onNewIntent resets the
 * per-conversation state and runs initView again.
 */
package com.galtaza.activity.driftbottle;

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
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.message.VoiceRecorder;
import com.galtaza.activity.register.PhotoPicker;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.ImageUtils;
import com.galtaza.util.MessageDatabase;
import com.galtaza.util.NetUtils;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.chat.ChatItem;
import com.galtaza.service.chat.ChatListItem;
import com.galtaza.service.chat.ChatContact;
import com.galtaza.service.chat.ChatManager;
import com.galtaza.service.chat.MessageDispatcher;
import com.galtaza.service.chat.MessageListener;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.widget.FaceRelativeLayoutDrift;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * This instance is the click listener for the buttons, the touch listener for the voice button, a
 * dispatcher listener whose handleMsg ignores events, and the HTTP callback for its own requests.
 */
public class ThrowBottle extends BaseActivity 
    implements View.OnClickListener, View.OnTouchListener, MessageListener, ResponseCallback {
	/**
	 * Taken from the "chatUid" extra and left unchanged when the extra is absent; used in request
	 * parameters and as a dispatcher event key.
	 */
	private String chatUid = "";
	private String nickName = "";
    /**
     * Uid of the signed-in profile, or "" when there is none; it selects the per-user
     * MessageDatabase in sendImgMsg.
     */
    private String currentUid = "";
    private Button btnSettingMsg;
    private Button btnSettingImgMsg;
	private Object getDirectMsg;
	private Object getFirstPageHistoryMsgID;
	private Object getHistoryMsgID;
	private Object delId;
	private int delMsgPosition;
    private Button headerBtnLeft;   
    private ImageButton headerRightImgbtn;
    private FaceRelativeLayoutDrift faceLayout;
    /**
     * Turns the results for request codes 123 and 456 into a file; onNewIntent replaces it.
     */
    private PhotoPicker upload = new PhotoPicker();
    /**
     * Set only in onDestroy so that noListener unsubscribes even when the screen is off.
     */
    private boolean destroying = false;
    public File file;
    private Button buttonChatVoice;
    private RelativeLayout voiceLayer;
    private View throwbottle_close;
    private TextView touchEventShowBox;
    private ImageView ivVoiceShow;
    private ImageView ivVoiceCancelShow;
    private ImageView ivVoiceIconShow;
    private EditText myTv;
    private EditText myTvHide;
    private EditText throw_bottle_textview;
    private View headerView;
    private TextView chatmainMsgSecurityTxt;
    private TextView chatMessageCountDown;
    /**
     * At 60 counted seconds the timer stops incrementing and mHandler ends and sends the
     * recording.
     */
    private final int TOTAL_VIOCE_LENGTH = 60; // 设置录音时间最长60秒
    /**
     * Recordings that counted fewer seconds than this are deleted instead of sent. The first tick
     * comes 1000 ms after start, so a press shorter than one second leaves voiceTm at 0.
     */
    private final int MIN_VOICE_LENGTH = 1; // 设置录音时间最短1秒

    private ChatListItem current;
    private ChatContact currentContact;
    /**
     * Chosen by getNewUserinfo; true makes onReponse update the stored contact, false posts the
     * parsed profile as message 5.
     */
    private boolean isRefreshUserinfo = false;
	/**
	 * The value "notifybar" makes backToMessageBox open MainBox before finishing.
	 */
	private String from = "messageBox";
	/**
	 * Written by the Timer thread in startTime and read on the UI thread by onPause, onTouch and
	 * mHandler.
	 */
	private int voiceTm = 0;
	private Timer voiceTimer = null;
	private TimerTask voiceTask = null;
	private final ArrayList<FloatingWindowData> floatingWindowDatas = new ArrayList<FloatingWindowData>();
	private int currentType = -1;	//当前录音层显示类型 -1:初始化状态；0：取消发送状态；1：录音状态；2：录音结束状态
	private boolean exchange_status = false;
	protected String voiceName;
	protected VoiceRecorder mSensor;
	protected static final int POLL_INTERVAL = 100;
	/**
	 * 1 means idle and 2 means recording; ACTION_DOWN only starts a recording at 1, and ACTION_UP,
	 * moves and onPause only act at 2.
	 */
	protected int flag = 1;
	protected Handler voiceHandler = new Handler();
	/**
	 * Reschedules itself every POLL_INTERVAL ms, so it keeps running until stop() removes it; each
	 * start() needs a matching stop().
	 */
	protected Runnable mPollTask = new Runnable() {
        public void run() {
                double amp = mSensor.getAmplitude();		//获取录音强度
                updateDisplay(amp);
                voiceHandler.postDelayed(mPollTask, POLL_INTERVAL);
        }       
	};
	private Object profileId;
	private Object getIdentityAuthId;
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pausing during a recording ends it the same way as lifting the finger over the button:
		// it is sent if long enough, otherwise its file is deleted. Sending also finishes the
		// screen.
		if(flag == 2){
        	stop();
        	flag = 1;
        	setVoiceLayerShow(2);
        	if (voiceTm < MIN_VOICE_LENGTH) {
				deleteVoiceFile();
				}else{
				sendVoiceMsg(voiceTm,voiceName,true);
				}
		}
	}
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	setContentView(R.layout.activity_throw_bottle);   
    	
        currentContact = new ChatContact(getApplicationContext());
		mContext = this;
		btnSettingMsg = (Button) findViewById(R.id.btn_setting_msg);
		btnSettingImgMsg = (Button) findViewById(R.id.btn_setting_imgsend);
        headerBtnLeft = (Button) findViewById(R.id.header_btn_left);
        myTv = (EditText) findViewById(R.id.setting_msg_txtbox); 
        myTvHide = (EditText) findViewById(R.id.setting_msg_txtbox_hide); 
        // The hint reads roughly "fate starts with this bottle".
        myTv.setHint("缘分从这个瓶子开始…");
    	myTv.setText("");
        myTv.setFocusable(true);
        myTv.requestFocus();
        
        // About one second later, a Timer thread shows the soft keyboard for myTv unless the emoji
        // panel is open.
        Timer timer = new Timer();  
        timer.schedule(new TimerTask() 
        {  
            @Override
            public void run() 
            {   
            	// The field is copied to a local first because onDestroy sets faceLayout to null,
            	// and the check and the use must see the same object.
            	FaceRelativeLayoutDrift shownFaceLayout = faceLayout;
            	if(shownFaceLayout != null && !shownFaceLayout.getFaceLayerShowStatus())
            	{
            		InputMethodManager inputManager = (InputMethodManager)myTv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
            		inputManager.showSoftInput(myTv, 0);  		
            	}
            }  
        }, 998);    
        headerRightImgbtn = (ImageButton) findViewById(R.id.header_right_imgbtn);
        faceLayout = (FaceRelativeLayoutDrift) findViewById(R.id.FaceRelativeLayout);
        
        buttonChatVoice = (Button) findViewById(R.id.buttonChatVoice);
	    throwbottle_close = findViewById(R.id.throwbottle_close);
	    voiceLayer = (RelativeLayout) findViewById(R.id.voiceLayer1);
	    touchEventShowBox = (TextView) findViewById(R.id.touchEventShowBox1);
	    ivVoiceShow = (ImageView)findViewById(R.id.ivVoiceShow1);
	    ivVoiceCancelShow = (ImageView)findViewById(R.id.ivVoiceCancelShow1);
	    ivVoiceIconShow = (ImageView)findViewById(R.id.ivVoiceIconShow1);
	    chatMessageCountDown = (TextView) findViewById(R.id.chatMessageCountDown1);
	    
	    throwbottle_close.setOnClickListener(this);
        CommonUtils.init(mContext);
        headerView = LayoutInflater.from(mContext).inflate(R.layout.chat_msg_security_header, null);
        chatmainMsgSecurityTxt = (TextView) headerView.findViewById(R.id.chatmainMsgSecurityTxt);
        headerBtnLeft.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_back), null, null, null);
        

		// Hides the emoji panel when the text box gains focus, so the keyboard and the panel are
		// not shown together.
		myTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus==true && faceLayout.getFaceLayerShowStatus())
				{
					faceLayout.hideFaceView();
				}
            }
        });
		// 表情输入到隐藏文本框后直接发送
				myTvHide.addTextChangedListener(new TextWatcher() {
				@Override	
				public void afterTextChanged(Editable s) {
					// This only acts while the face layout reports cartoon-face input, and it
					// clears that flag afterwards. submitContent(…, 2) empties myTvHide, which
					// fires this watcher again with length 0, and the length check skips that
					// second call.
					if(faceLayout.getCartoonFaceInStatus() && s.length() > 0)
					{
						String content = myTvHide.getText().toString().trim();
						if(!CommonUtils.isEmpty(content)){
							submitContent(content,2);
						}
						faceLayout.setCartoonFaceInStatus(false);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
        });  
		
		mSensor = new VoiceRecorder(this);
		// Without a profile, currentUid stays "".
		if(userManager.getProfile() != null){
			currentUid = userManager.getProfile().uid;
		}
		
		btnSettingMsg.setOnClickListener(this);
		headerBtnLeft.setOnClickListener(this);
		headerRightImgbtn.setOnClickListener(this);
		btnSettingImgMsg.setOnClickListener(this);
		
		// Recording is driven entirely by touch events on this one button.
		buttonChatVoice.setOnTouchListener(this);
		
        // Called last because it uses headerBtnLeft and mHandler, which must already be set up.
        initView();
    }
    
	@Override
    protected void onNewIntent(Intent intent){
    	super.onNewIntent(intent);
    	
    	// Replacing the stored intent makes initView read the new extras. chatUid and from keep
    	// their previous values when the new intent lacks them, while nickName is reset just
    	// below.
    	this.setIntent(intent);
    	
    	nickName = "";
		if (currentContact != null) {
			currentContact.unregisterListener();
		}
		// The old contact's listener is unregistered first so that it stops receiving events
		// before being replaced.
		currentContact = new ChatContact(getApplicationContext());
    	voiceTimer = null;
    	voiceTask = null;
		// Stops the amplitude polling left over from an earlier recording.
		voiceHandler.removeCallbacks(mPollTask);
    	file = null;
    	upload = new PhotoPicker();
    	// Drops the dispatcher subscriptions tied to the old chatUid before initView loads the new
    	// one.
    	noListener();
    	
    	initView();
    }

    public void initView() {
    	
		// Each extra overrides its field only when present.
		if (this.getIntent().hasExtra("chatUid"))
			chatUid = this.getIntent().getStringExtra("chatUid");
		if (this.getIntent().hasExtra("nickName"))
			nickName = this.getIntent().getStringExtra("nickName");
		if (this.getIntent().hasExtra("from"))
			from = this.getIntent().getStringExtra("from");
		
        headerBtnLeft.setVisibility(View.VISIBLE);
        
        String header_nick = "漂流瓶";

        if(!CommonUtils.isEmpty(header_nick))
        {
        	 setPageTitle(header_nick);
        	
        }
        
        // Loads the partner profile, first from the cached session if one exists and then from the
        // server.
        getChatProfile();

    }
    
    /**
     * Sends mod=msg&func=directmsg for chatUid and keeps the request handle in getDirectMsg.
     */
    public void getDirectMsg() {
		String getDirectMsgUrl = "cmiajax/?";
		String getDirectMsgParams = "mod=msg&func=directmsg&oid=" + chatUid;
		getDirectMsg = httpService.sendRequestWithParams(this, new String[] { getDirectMsgUrl, getDirectMsgParams }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");	
    }   
    
    /**
     * Requests the identity authentication status and keeps the handle in getIdentityAuthId.
     */
    private void getIdentityAuth(){
    	String params = new StringBuffer().append("mod=authenticate&func=getIdentityAuth").toString();
		getIdentityAuthId = httpService.sendRequestWithParams(this, new String[] {"cmiajax/?", params},  
				null, "REQUEST_TYPE_DATA",  "SERVER_TYPE_NORMAL");
    }
    
    /**
     * Returns the smallest positive numeric message id and skips empty or non-positive ones; 0
     * means none was found. For example, ids "0", "15", "", "7" give 7. The 0 start value acts as
     * "unset", which is why the first positive id is taken without comparison.
     */
    private long getMinMsgId(ArrayList<ChatItem> chatItems) {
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
	 * Same scan as getMinMsgId but over timestamps; for example "1700", "0", "1500" give 1500, and
	 * a list with no positive value gives 0.
	 */
	private long getMinTimestamp(ArrayList<ChatItem> chatItems) {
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
	 * Sends a del_msg request with the message type, the chat partner (oid) and the message id
	 * (iid), then calls showDialog(5).
	 */
	public void deleteChatInfo(String msgId, String msgType) {
		String delMsgIdUrl = "cmiajax/?";
		String delMsgIdParams = "mod=msg&func=del_msg&type=" + msgType + "&oid=" + chatUid + "&iid=" + msgId;
		delId = httpService.sendRequestWithParams(this, new String[] { delMsgIdUrl, delMsgIdParams }, null, "REQUEST_TYPE_DATA","SERVER_TYPE_NORMAL");
		showDialog(5);
	}
	
	/**
	 * type 1 comes from the send button and type 2 from the hidden emoji box; only type 2 clears
	 * its source box. Empty content shows a toast and sends nothing.
	 */
	public void submitContent(String content,int type) {
		
		if(CommonUtils.isEmpty(content)){
			CommonUtils.showToast(this, getString(R.string.str_please_input_message));
		}else{
			
			// A new outgoing item with id 0 and msgId "0", marked with box type 2, status 2 and
			// content type "bottle-text".
			ChatItem item = new ChatItem();
			item.setContent(content);
			item.setBoxType(2);
			item.setTimeStamp(String.valueOf(System.currentTimeMillis()));
			item.setContactId(chatUid);
			item.setMimeType("text/plain");
			item.setStatus(2);
			item.setMsgId("0");
			item.setId(0);
			item.setContentType("bottle-text");
			sendMsg(content,"text/plain",item,true);
			if(type == 2)
				myTvHide.setText("");
		}
	}
	
	/**
	 * With a network connection, the message is handed off, the throw animation starts and this
	 * screen finishes. Without one, a toast appears and the screen stays, so the text is kept for
	 * another try. Nothing happens if currentContact is null.
	 */
	private void sendMsg(String content,String type,ChatItem ci,boolean isNew) {
		if (currentContact != null) {
			if (NetUtils.hasNetwork(this)) {
				currentContact.sendBottleMessage(content,ThrowBottle.this,type,ci);

				Intent intent = new Intent(ThrowBottle.this, ChuckAnimation.class);
				startActivity(intent);
				finish();
				
			} else {
				CommonUtils.showToast(ThrowBottle.this, "网络状况不佳，请稍后重试");
			}
		}
	}

	/**
	 * voiceName is the timestamp string the recording was started with; it is stored as both the
	 * voice url and the thumbnail.
	 */
	private void sendVoiceMsg(int voiceLen,String voiceName,boolean isNew) {
		
		ChatItem voiceItem = new ChatItem();
		voiceItem.setBoxType(2);
		voiceItem.setTimeStamp(String.valueOf(System.currentTimeMillis()));
		voiceItem.setMimeType("audio/amr");
		voiceItem.setStatus(2);
		voiceItem.setVoiceLength(voiceLen);
		voiceItem.setVoiceUrl(voiceName);
		voiceItem.setThumbnail(voiceName);
		voiceItem.setAck(0);
		voiceItem.setContent(getString(R.string.str_voice_msg));
		
		if(NetUtils.hasNetwork(this))
		{
			// Voice bottles go out with empty text content and mime type audio/amr; as with text,
			// success leaves this screen.
			currentContact.sendBottleMessage("", ThrowBottle.this,"audio/amr",voiceItem);
			Intent intent = new Intent(ThrowBottle.this, ChuckAnimation.class);
			startActivity(intent);
			finish();
			
		}
		else
			CommonUtils.showToast(ThrowBottle.this, "网络状况不佳，请稍后重试");
		
	}

	/**
	 * picName names a bitmap already saved in fileStore. The image is decoded once only to compute
	 * the display size.
	 */
	private void sendImgMsg(String picName,boolean isNew){
			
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
			Bitmap bmpSrc = BitmapFactory.decodeStream(picStream);
			CommonUtils.closeQuietly(picStream);
			// With a bound of 150, calculateScaledSize returns width in [0] and height in [1],
			// which are stored as ints.
			float[] reSize = ImageUtils.calculateScaledSize(bmpSrc, 150);
			
			imageItem.setWidth((int)reSize[0]);
			imageItem.setHeight((int)reSize[1]);
			
			// A fresh item has id 0, so it is inserted into the per-user database, and the row key
			// becomes its id before sending.
			if (imageItem.getId() == 0) {
				MessageDatabase cdb = MessageDatabase.getInstance(mContext, currentUid);
		    	long keyId = cdb.insert(imageItem, mContext);
		    	imageItem.setId((int) keyId);
	    	}
			// Unlike the text and voice paths, a photo send does not start the animation or finish
			// the screen.
			if(NetUtils.hasNetwork(this))
				currentContact.sendBottleMessage("", this, imageItem.getMimeType(), imageItem);

			else
				CommonUtils.showToast(ThrowBottle.this, "网络状况不佳，请稍后重试");
				    	
	}
    
    @Override
    public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_setting_msg:
		{
			// The length check counts raw characters, spaces included: 9 characters are rejected
			// with a "at least 10 characters" toast and 10 are sent. isFastClick keeps rapid taps
			// from stacking toasts.
			String content = myTv.getText().toString();
			if ((content == null) || (content.length() <= 9))
			{
				if(!NetUtils.isFastClick())
					CommonUtils.showToast(ThrowBottle.this, "至少输入10个字");
			}else{
				submitContent(content,1);
			}
			break;
		}
			
		case R.id.btn_setting_imgsend:
			showImageDialog();
			
			break;
		// Closes without the notification-bar handling that the header back button does.
		case R.id.throwbottle_close:
			ThrowBottle.this.finish();
			break;			
			
		case R.id.header_btn_left:				
			backToMessageBox();
			break;
		}
	}
     
	public void showImageDialog(){
		// Offers the choice to select a photo or take a picture; mHandler and 400 are passed to
		// showListDialog.
		String[] arrayClick = new String[]{getString(R.string.str_select_photo),getString(R.string.str_take_picture)};
		CommonUtils.showListDialog(mContext, getString(R.string.str_select_picture), arrayClick , mHandler, 400, null, true);
		
	}
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes go through the same picker handling; other codes only reach super.
		switch (requestCode) {

		case 123:
		case 456:
			File file_photo = upload.handleActivityResult(requestCode, resultCode, data);
			if (file_photo != null) {
				try {
					BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
	                // inSampleSize is computed from the file and the screen size so that the
	                // decoded bitmap is downsampled.
	                bitmapFactoryOptions.inSampleSize = ImageUtils.calculateInSampleSize(file_photo, GLOBAL_SCREEN_WIDTH, GLOBAL_SCREEN_HEIGHT);
	                // The bitmap is decoded from the "chatUploadImage" entry in fileStore, while
	                // the EXIF angle is read from file_photo.
	                InputStream imgStream = fileStore.openStream("chatUploadImage");
	                Bitmap bit = BitmapFactory.decodeStream(imgStream, null, bitmapFactoryOptions);
	                if (imgStream != null) {
	                	imgStream.close();
	                }
	                //按照图片EXIF信息中的角度旋转图片
					int degrees = PhotoPicker.readExifRotation(file_photo.getAbsolutePath());
					// Turns the bitmap upright using its EXIF angle; a 0 angle leaves it as
					// decoded.
					if (degrees != 0 ) {
						bit = PhotoPicker.rotateBitmap(bit, degrees);
					}
					
					// Saves the result under the current time in milliseconds and sends it by that
					// name. Any exception along the way is printed and the photo is dropped.
					String imgName = String.valueOf(System.currentTimeMillis());
					fileStore.saveBitmap(bit, imgName);
					sendImgMsg(imgName, true );
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Dispatcher events are received but ignored here.
	 */
	@Override
	public void handleMsg(ChatContact cc,String event){
		
	}
	
	@Override
	public void onReponse(Object id, InputStream is) throws IOException {
		String resultStr = new String(CommonUtils.readBytes(is));
        
	    if (id.equals(profileId)) {
	    	// The request is cancelled once its response arrives.
	    	httpService.cancelRequest(id);
		    
		    if(isRefreshUserinfo){
				// In refresh mode the parsed values update the stored contact, current takes the
				// new name, and message 108 is posted. parseProfile never returns null, so this
				// block runs even when parsing failed.
				ChatListItem userCli = parseProfile(resultStr);
				if (userCli != null) {
					ChatManager chatRepository = ServiceLocator.getInstance(getApplicationContext()).getChatManager();
					chatRepository.updateContact(chatUid, userCli.name, userCli.groupId, userCli.age, userCli.online, userCli.contentType);
					if (current != null)
						current.name = userCli.name;
					mHandler.sendEmptyMessage(108);
				}	
		    }else{
				Message mess = mHandler.obtainMessage();
				mess.what = 5;
				mess.obj = parseProfile(resultStr);
				mHandler.sendMessage(mess);	
		    	
		    }
	    }
	    
	    
	}

	protected ChatListItem getCurrent(){
        return this.current;
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {
		
	}
	

	/**
	 * Subscribes this screen to each listed chat event and to chatUid, but only when current is
	 * set. noListener removes the same names, so any event added here must also be added there.
	 */
	private void onlyCurrentListener() {

		MessageDispatcher dispatcher = ServiceLocator.getInstance(getApplicationContext()).getChatManager().getDispatcher();
		if (current != null) {		
			dispatcher.addListener("com.galtaza.service.chat.ChatContact.CONTACT_EVENT_CHAT_ITEM_UPDATE", this);
			dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_AUTH", ThrowBottle.this);
			dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_TEASER", ThrowBottle.this);
			dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_SEX", ThrowBottle.this);
			dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_BLACK_SITE", ThrowBottle.this);
			dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_BLACK_SELF", ThrowBottle.this);
			dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_DATE", ThrowBottle.this);
			dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_LEOBUD", ThrowBottle.this);
			dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_EVERYDAY_LIMIT", ThrowBottle.this);
			dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_EVERYDAY_NEW", ThrowBottle.this);
			dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_NO_SERVICE", ThrowBottle.this);
			dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_EXPIRE_SERVICE", ThrowBottle.this);
			dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_BLACK_OPP", ThrowBottle.this);
			dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_FAILED", ThrowBottle.this);
			dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_NO_AUTH", ThrowBottle.this);
			dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_WAIT_AUTH", ThrowBottle.this);
			dispatcher.addListener("com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_UPLOAD_ARM_ERROR", ThrowBottle.this);
			dispatcher.addListener("com.galtaza.service.chat.ChatContact.CONTACT_EVENT_REFRESH_ITEM", this);
			dispatcher.addListener(chatUid, this);		

		}
	}

	/**
	 * Unsubscribes while the screen is on or this screen is being destroyed, and current is set,
	 * then clears every listener on the dispatcher.
	 */
	private void noListener() {
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // With the screen off and not destroying, this method does nothing.
        if(pm.isScreenOn() || destroying) {

			MessageDispatcher dispatcher = ServiceLocator.getInstance(getApplicationContext()).getChatManager().getDispatcher();
			if (current != null) {		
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
				dispatcher.removeListener(this, "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_UPLOAD_ARM_ERROR");
				dispatcher.removeListener(this, "com.galtaza.service.chat.ChatContact.CONTACT_EVENT_REFRESH_ITEM");
				dispatcher.removeListener(this, chatUid);		
				dispatcher.clearListeners();

			}
        }       
	}
	
	/**
	 * When the partner has a latest chat item, its content, timestamp and type become the
	 * contact's last message.
	 */
	private void updateLastChatMsg() {
		if (chatUid != null && !CommonUtils.isEmpty(chatUid)) {
			ChatManager chatRepository = ServiceLocator.getInstance(getApplicationContext()).getChatManager();
			ChatItem ci = chatRepository.getLatestChat(chatUid);
			if (ci != null) {
				chatRepository.updateLastMessage(chatUid, ci.getContent(), ci.getTimeStamp(), ci.getContentType());
			} else {
				chatRepository.updateLastMessage(chatUid, "", String.valueOf(System.currentTimeMillis()), ci.getContentType());
			}
		}
	}
	
	/**
	 * With a cached session, a ChatListItem built from it is posted as message 5 right away and
	 * the server copy is fetched in refresh mode. Without one, the server reply itself becomes
	 * message 5.
	 */
	private void getChatProfile(){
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
			
			Message mess = mHandler.obtainMessage();
			mess.what = 5;
			mess.obj = currentUser;
			mHandler.sendMessage(mess);

			getNewUserinfo(true);
		} else {
			getNewUserinfo(false);
		}
	}

	private void setPageTitle(String titleName) {
		headerBtnLeft.setText(titleName);
	}
	
	private void getNewUserinfo(boolean isRefresh){
		
		// Set before the request is sent so that onReponse sees the mode for this reply.
		isRefreshUserinfo = isRefresh;
		try {	
				
				/* 获取用户资料，参数：{uid，用户uid} */
				JSONObject params = new JSONObject();
				params.put("uid", chatUid);
				String s = params.toString();
				String url = "cmiajax/?";
				// The JSON is appended unencoded; chatUid "123" gives
				// mod=profile&func=getPartUserInfo&form={"uid":"123"}. If building it throws,
				// profileId keeps its previous handle.
				String userinfoParams = new StringBuffer().append("mod=profile&func=getPartUserInfo&form=").append(s).toString();
				profileId = httpService.sendRequestWithParams(this, new String[]{url, userinfoParams},  
						null, "REQUEST_TYPE_DATA",  "SERVER_TYPE_NORMAL");
	        } catch (Exception e) {
				e.printStackTrace();
			}		
	}
	
	/**
	 * Returns a new, non-null item in every case; it keeps default fields unless retcode is 1.
	 * Each present key fills one slot, and the slots follow the same layout getChatProfile uses
	 * for the cached contact (for example "online" goes into age and "distance" into online). A
	 * missing "data" or "avatar" object throws inside the try and returns what was filled so far.
	 */
	private ChatListItem parseProfile(String jsonStr) {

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
				
				if (datas.has("isHasAvatar")){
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
	
/*
 *  处理手机back键事件
 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back is always consumed: the first press closes an open emoji panel, and a press with
		// the panel closed leaves the screen.
		boolean retVal;
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			boolean isFaceLayerShown = this.faceLayout.getFaceLayerShowStatus();
			if(isFaceLayerShown)
			{
				faceLayout.hideFaceView();
			}
			else
			{
				backToMessageBox();
			}
			
			retVal=true;
		}
		else
		{
			retVal = super.onKeyDown(keyCode, event);
		}

		return retVal;
	}
	
	/**
	 * 封装一个统一的返回方法，用于处理左上角返回键Button和手机返回键的返回
	 */
	private void backToMessageBox()
	{
		// Shared by the header button and the back key: it hides the emoji panel, posts 302,
		// reopens MainBox on its messageBox tab only when launched from the notification bar, then
		// calls finish(true).
		faceLayout.hideFaceView();
		mHandler.sendEmptyMessage(302);
		if (from.equals("notifybar")) {
			Intent backIntent = new Intent(ThrowBottle.this, MainBox.class);
			backIntent.putExtra("tabName", "messageBox");
			startActivity(backIntent);
		}

		finish(true);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {     
      switch(v.getId()){
         case R.id.buttonChatVoice: 
     		 // The button's position in its window is compared with the raw screen coordinates of
     		 // the touch.
     		 int[] location = new int[2];  
    		 v.getLocationInWindow(location);  //获取在当前窗口内的绝对坐标  
    		 float eventRawX = event.getRawX();
    		 float eventRawY =event.getRawY();
    		 int btnStartY = location[1];
    		 int btnStartX = location[0];   
             // A press starts recording only when idle, when the external storage directory
             // exists, and when the touch lies below and to the right of the button's top-left
             // corner. The file name is the current time in milliseconds.
             if(event.getAction() == MotionEvent.ACTION_DOWN && flag == 1){
             	if(!Environment.getExternalStorageDirectory().exists()){  
         			CommonUtils.showToast(mContext, getString(R.string.str_not_install_sd_card));
         			break;  
                 }
             	if(eventRawY>btnStartY && eventRawX>btnStartX){ 
                 	setVoiceLayerShow(1);
                 	long voiceT = System.currentTimeMillis();
                 	voiceName = String.valueOf(voiceT);
    				start(voiceName);
    				flag = 2 ;
             	}
             }else if (event.getAction() == MotionEvent.ACTION_UP && flag ==2) {
            	stop();
            	flag = 1;
            	setVoiceLayerShow(2);
            	if(eventRawY > btnStartY){
            		if (voiceTm < MIN_VOICE_LENGTH) {
    					deleteVoiceFile();
    					CommonUtils.showToast(ThrowBottle.this, "语音时间太短");
    				}else{
    					sendVoiceMsg(voiceTm,voiceName,true);
    				}					 	               			
            	}else{
            		deleteVoiceFile();
            	}
            } else if(flag == 2){
             	if ( eventRawY < btnStartY-100) {
             		setVoiceLayerShow(0);
				}else{
					setVoiceLayerShow(1);
				}
             	
             }
           break;
      
      }
        // Returning false lets the button's own touch handling run as well.
        return false;   
     }
	
    /**
	 * @param type 类型 0：取消发送；1：正常录音；2：结束录音，隐藏录音层
	 */
	private void setVoiceLayerShow(int type){
    	// Each case applies only when the type changes, so repeated move events do not redo the
    	// view updates. Case 2 only hides the layer.
    	switch(type){
	    	case 0:
	    		if ( currentType != type ) {
					voiceLayer.setVisibility(View.VISIBLE);
					ivVoiceIconShow.setVisibility(View.GONE);
					ivVoiceShow.setVisibility(View.GONE);
					ivVoiceCancelShow.setVisibility(View.VISIBLE);
					touchEventShowBox.setBackgroundColor(getResources().getColor(R.color.global_dialog_cancel_bg));
					touchEventShowBox.setText(R.string.str_cancel_send_msg);					
					currentType = type;
				}
	    		break;
	    		
	    	case 1:
	    		if ( currentType != type ) {
					voiceLayer.setVisibility(View.VISIBLE);
					ivVoiceIconShow.setVisibility(View.VISIBLE);
					ivVoiceShow.setVisibility(View.VISIBLE);
					ivVoiceCancelShow.setVisibility(View.GONE);
					touchEventShowBox.setBackgroundColor(getResources().getColor(R.color.transparent));
					touchEventShowBox.setText(R.string.str_cancel_send);
					currentType = type;
				}
    			
	    		break;
		    	case 2:
		    		if ( currentType != type ) {
						voiceLayer.setVisibility(View.GONE);
						currentType = type;
					}
	    			
		    		break;
    	}
    }
	
	/**
	 * Deletes <cache dir>/<voiceName> if that file exists; otherwise nothing happens.
	 */
	public void deleteVoiceFile(){
		File tempVoicefile = new File(new StringBuilder(String.valueOf(fileStore.getCacheDirPath())).append("/").append(voiceName).toString());
		if (tempVoicefile.exists()) { 
			tempVoicefile.delete();
		}
	}
    
    private void startTime() {

		// Every recording counts from zero.
		voiceTm = 0;	

		if (voiceTimer == null) {
			voiceTimer = new Timer();
		}

		if (voiceTask == null) {
			voiceTask = new TimerTask() {

				public void run() {

					// Caps the counter at 60. From second 50 each tick posts 500, so the countdown
					// shows 10 seconds left at the 50th tick.
					if (voiceTm < TOTAL_VIOCE_LENGTH) {
						voiceTm += 1;
					}

					if (voiceTm >= 50 && voiceTm <= TOTAL_VIOCE_LENGTH) {

						mHandler.sendEmptyMessage(500);
					}
				}
			};
		}

		// The first tick comes after one second and then one every second. A cancelled Timer
		// cannot be scheduled again, which is why stopTime discards it.
		voiceTimer.schedule(voiceTask, 1000, 1000);
	}
    
    private void stopTime() {
		// Cancelling and nulling both objects makes the next startTime build fresh ones.
		if (voiceTimer != null) {			
			voiceTimer.cancel();
			voiceTimer = null;
		}

		if (voiceTask != null) {
			voiceTask.cancel();
			voiceTask = null;
		}
		
		chatMessageCountDown.setVisibility(View.GONE);
	}

	/**
	 * Created on the thread that builds the activity, so posts from the Timer thread are handled
	 * there.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 500: {
					
					// With voiceTm at 52, this shows 60 - 52 = 8 seconds left.
					int lostTime = TOTAL_VIOCE_LENGTH - voiceTm;
					String lostTxt = new StringBuilder()
								.append(getString(R.string.str_record_time))
								.append(lostTime)
								.append(getString(R.string.str_second)).toString();
					chatMessageCountDown.setText(lostTxt);
					
					if (chatMessageCountDown.getVisibility() == View.GONE) {
						chatMessageCountDown.setVisibility(View.VISIBLE);
					}
					// At the limit, recording ends without a release: the countdown hides after
					// 1.5 s, flag returns to 1, and the clip is sent, which finishes the screen.
					if (voiceTm == TOTAL_VIOCE_LENGTH) {
						new Handler().postDelayed(new Runnable(){
						    public void run() {
						    	chatMessageCountDown.setVisibility(View.GONE);
						    }
						}, 1500);
						
						stop();
						
			        	flag =1;
			        	setVoiceLayerShow(2);
						sendVoiceMsg(voiceTm,voiceName,true);
					}
					
			}
				break;
		}
	}
};
    
    private  void start(String s) {
    	// Order: start the recorder, then the seconds timer, then the first amplitude poll 100 ms
    	// later.
    	mSensor.startRecording(s);
		//开始计时
		startTime();
    	voiceHandler.postDelayed(mPollTask, POLL_INTERVAL);
    }

    private  void stop() {
    	// Polling is removed before the recorder stops so mPollTask does not query it afterwards;
    	// the icon then drops back to the lowest level.
    	voiceHandler.removeCallbacks(mPollTask);
        mSensor.stopRecording();
        ivVoiceShow.setImageResource(R.drawable.amp1);
        
        //停止计时
		stopTime();
		
    }

    private void updateDisplay(double signalEMA) {
    	// Truncates the level and shows one icon per pair of values: 4.7 becomes 4 and shows amp3.
    	// Values of 12 or more, and negative ones, fall to amp7.
    	int signal = (int)signalEMA;
    	switch (signal) {
                case 0:
                case 1:
                        ivVoiceShow.setImageResource(R.drawable.amp1);
                        break;
                case 2:
                case 3:
                		ivVoiceShow.setImageResource(R.drawable.amp2);

                        break;
                case 4:
                case 5:
                		ivVoiceShow.setImageResource(R.drawable.amp3);
                        break;
                case 6:
                case 7:
                		ivVoiceShow.setImageResource(R.drawable.amp4);
                        break;
                case 8:
                case 9:
                		ivVoiceShow.setImageResource(R.drawable.amp5);
                        break;
                case 10:
                case 11:
                		ivVoiceShow.setImageResource(R.drawable.amp6);
                        break;
                default:
                		ivVoiceShow.setImageResource(R.drawable.amp7);
                        break;
    	}
    }

    /**
     * Holds a title and text; instances go in floatingWindowDatas.
     */
    public class FloatingWindowData {
		public String title;
		public String text;
	}
    

    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	// Clears the unread count only when a session exists for chatUid.
    	ChatManager chatRepository = ServiceLocator.getInstance(getApplicationContext()).getChatManager();
    	ChatContact checkContact = chatRepository.getSession(chatUid);

    	if(checkContact != null)
    		chatRepository.resetUnread(chatUid);
    	
    	// Set before noListener so that the unsubscribe runs even with the screen off.
    	destroying = true;
    	noListener();

		if (current != null)
			current = null;

		if (currentContact != null) {
			currentContact.unregisterListener();
		}
		if (faceLayout != null)
			faceLayout = null;
		
		// Stops the recorder in case the screen is destroyed during a recording.
		if(mSensor != null)
			mSensor.stopRecording();
    }
 
}
