/*
 * Shows one picked-up drift bottle passed in the intent under "bottle", either as text or as a
 * voice clip described by JSON in its content. A voice clip starts downloading when the screen
 * opens; a tap plays it from the local cache or retries until it is there. A single MediaPlayer is
 * stopped on pause, stop and destroy and released on destroy. Replying goes through ChatContact,
 * which reports back on mHandler with message 203; success opens the chat with the sender.
 * Responses to a contact-list request are matched by request id and written to the chat store.
 */
package com.galtaza.activity.driftbottle;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galtaza.R;
import com.galtaza.log.Logger;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.homepage.HomeReport;
import com.galtaza.activity.message.ChatMain;
import com.galtaza.util.CommonUtils;
import com.galtaza.bean.PickupBottleInfo;
import com.galtaza.bean.ReadBottleInfo;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.chat.ChatContact;
import com.galtaza.service.chat.ChatJsonParser;
import com.galtaza.service.chat.ChatListItem;
import com.galtaza.service.chat.ChatManager;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.file.FileCache;
import com.galtaza.service.file.StorageUtils;
import com.galtaza.widget.FaceConversionUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadBottle extends BaseActivity implements View.OnClickListener, ResponseCallback {
	private TextView bottle_pickup;
	
	/**
	 * Deserialized from the intent extra "bottle"; its data supplies the nickname, location, age,
	 * uid and content used throughout.
	 */
	private PickupBottleInfo bottle;
	/**
	 * Built with mHandler, so the result of sendPickedBottleReply arrives in handleMessage.
	 */
	private ChatContact currentContact;
	PickupBottle ci;
	private Object getContactIDLoad;
	private ChatListItem cli;
	
	public final static int INBOX = 1;
	public final static int OUTBOX = 2;
	public Voices v;
	boolean flag = true;
	/**
	 * Time of the last accepted reply tap; starting at 0 makes the first tap always pass the
	 * 100-second check.
	 */
	private long clickTime = 0;
	
	/**
	 * Position of the clip now playing, -1 before any playback; readyForPlayingVoice compares
	 * against it to toggle playback off.
	 */
	protected int playPosition = -1;
	/**
	 * Created in the constructor and reused for every clip; released in onDestroy, after which it
	 * must not be touched.
	 */
	protected MediaPlayer mMediaPlayer;
	
	private View chatVoiceSenderIcon;//播放图标
	boolean chatVoiceSenderIconflag = true;
	private Button headerBtnLeft;
	
	/**
	 * Sent as pageSize in the contact-list query.
	 */
	private final int pageSize = 10;

  private void setPageTitle(String titleName) {
    headerBtnLeft.setText(titleName);
  }
	
	public ReadBottle() {
		mMediaPlayer = new MediaPlayer();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_bottle);
		bottle = (PickupBottleInfo) getIntent().getSerializableExtra("bottle");
		currentContact = new ChatContact(getApplicationContext(), mHandler);
		mContext = this;
		headerBtnLeft = (Button) findViewById(R.id.header_btn_left);
		headerBtnLeft.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_back), null, null, null);
    headerBtnLeft.setVisibility(View.VISIBLE);
    if (!CommonUtils.isEmpty("漂流瓶")) {
      setPageTitle("漂流瓶");
    }
    headerBtnLeft.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        finish();
      }
    });
    TextView nickname = (TextView) findViewById(R.id.textView2);
		TextView age = (TextView) findViewById(R.id.textView1);
		TextView content = (TextView) findViewById(R.id.textView4);
		View chatVoiceSenderBox = findViewById(R.id.chatVoiceSenderBox);
		// Type "1" is shown as text; any other type, or a null type, is treated as a voice bottle.
		if (bottle != null && bottle.getData().getType() != null && bottle.getData().getType().equals("1")) {
		  String contentRead = bottle.getData().getContent();
      // HTML is stripped before expression codes are turned into a SpannableString for the
      // TextView.
      contentRead = CommonUtils.filterHtml(contentRead);
		  SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionStringAll(this,
              contentRead,null,-10);
      content.setText(spannableString);
		} else {
			chatVoiceSenderBox.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
			Gson gson = new Gson();
			try {
				// Content is parsed as a Voices descriptor; any parse failure is caught and leaves
				// v null, so no download or tap handler is set up below.
				v = gson.fromJson(bottle.getData().getContent(), Voices.class);
                v.toString();
                TextView chatVoiceSenderLength = (TextView) findViewById(R.id.chatVoiceSenderLength);
                // Duration is shown followed by a seconds mark, e.g. a dur of 5 displays as 5″.
                chatVoiceSenderLength.setText(String.valueOf(v.getDur())+"″");
			} catch (Exception e) {
              e.printStackTrace();
			}
			// Downloading starts when the screen opens, so the file may already be cached by the
			// first tap. A content that is no voice descriptor leaves nothing to fetch or play.
			if (v != null) {
				hotfixManager.downloadFile(v.getUrl());
				findViewById(R.id.chatVoiceSenderButtonBox).setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View arg0) {
	                  readyForPlayingVoice(0);
	                }
	            });
			}
		}
		nickname.setText(bottle.getData().getNick());
		age.setText("来自" + bottle.getData().getLocation() + "," + bottle.getData().getAge() + "岁");
        init();
	}
	
	private void init() {
		TextView bottle_throw = (TextView) findViewById(R.id.bottle_throw);
		bottle_pickup = (TextView) findViewById(R.id.bottle_pickup);
        TextView homereprot= (TextView) findViewById(R.id.homereprot);
        homereprot.setText("举报");
        bottle_throw.setOnClickListener(this);
		bottle_pickup.setOnClickListener(this);
		homereprot.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.homereprot:
		   Intent mIntent = new Intent(mContext,HomeReport.class);
		   // The report screen always gets the sender's uid and nickname; the content is added
		   // only for text bottles, so voice JSON is never sent as report text.
		   mIntent.putExtra("uid", bottle.getData().getUid());
		   mIntent.putExtra("nickname", bottle.getData().getNick());
		   if (bottle != null && bottle.getData().getType() != null && bottle.getData().getType().equals("1")) {
	            mIntent.putExtra("content", bottle.getData().getContent());
	        }
		   startActivity(mIntent);
		   break;
		case R.id.bottle_throw://继续抛瓶子
			// Throwing another bottle opens the throw animation and closes this screen.
			startActivity(new Intent(this, ChuckAnimation.class));
			finish();
			break;
		case R.id.bottle_pickup://回复双方瓶子信息，进入对话列表

			// Accepts a tap only if more than 100000 ms (100 s) have passed since the last
			// accepted one. Example: an accepted tap at t sets clickTime to t and disables the
			// button; if a failed reply re-enables it and the user taps again at t+30 s, the else
			// branch shows a wait toast instead of resending.
			if(System.currentTimeMillis() - clickTime > 100*1000){
				clickTime = System.currentTimeMillis();
				bottle_pickup.setEnabled(false);
				currentContact.sendPickedBottleReply(bottle, mContext);
			}else {
				bottle_pickup.setEnabled(true);
				CommonUtils.showToast(this, "您已经点击过一次了，请稍后再试");
			}
			break;
		default:
			break;
		}
	}

	
	@Override
	protected void onPause()
    {
        // Stopping before and after the superclass call ensures nothing keeps playing once the
        // screen is no longer in front.
        clearPlayingVoice();
        super.onPause();
        clearPlayingVoice();
    }
	
	@Override
	protected void onStop()
    {
        clearPlayingVoice();
        super.onStop();
        clearPlayingVoice();
    }
	
	@Override
	protected void onDestroy()
    {
        clearPlayingVoice();
        super.onDestroy();
        clearPlayingVoice();
        // Released last, after any playback has been stopped and reset.
        mMediaPlayer.release();
    }
	
	/**
	 * Runs on the thread that created the activity, so it may update views and start activities
	 * directly.
	 */
	Handler mHandler = new Handler()
    {
        ReadBottleInfo recode;
        @Override
        public void handleMessage(Message msg)
        {
        	switch (msg.what)
            {
            case 203: // result of replying to the bottle
                try
                {
                    // The reply result arrives as a serialized ReadBottleInfo in the message
                    // bundle under "bottle".
                    recode = (ReadBottleInfo) msg.getData().getSerializable("bottle");
                    // Retcode "1" means the reply succeeded: the chat with the bottle's sender
                    // opens and this screen closes.
                    if (recode.getRetcode().equals("1"))
                    {
                        Intent getLonelyUid =new Intent(mContext,ChatMain.class);
                        getLonelyUid.putExtra("chatUid", bottle.getData().getUid());
                        getLonelyUid.putExtra("nickName", bottle.getData().getNick());
                        getLonelyUid.putExtra("title", "漂流瓶");
                        startActivity(getLonelyUid);
                        finish();
                    }
                    else {
                    	// On failure the reply button is re-enabled so the user can try again,
                    	// subject to the 100-second check in onClick.
                    	bottle_pickup.setEnabled(true);
                        CommonUtils.showToast(ReadBottle.this, "回应失败请重新捞取");
                    }
                
                }catch (Exception e) {
                	bottle_pickup.setEnabled(true);
                	CommonUtils.showToast(ReadBottle.this, "回应失败请重新捞取");
				}
                break;
            }
            super.handleMessage(msg);
        }

    };
    
    private void readyForPlayingVoice(final int position)
    {

        // Tapping the same position while it plays acts as stop; any other case (re)starts
        // playback.
        if (mMediaPlayer.isPlaying() && position == playPosition)
        {
            clearPlayingVoice();
        }
        else
        {

       
        fileStore = new FileCache();//内置存储器对象。
        v.getUrl();
        // FileCache maps the clip URL to a local path; an empty path means no cached file, so
        // voiceFile stays null.
        String voicePath = fileStore.getFilePath(v.getUrl());
            File voiceFile = null;
            if(!CommonUtils.isEmpty(voicePath)){
         	   voiceFile = new File(voicePath);
            }
           
            if (voiceFile != null && voiceFile.exists())
            {
                // playPosition is recorded before playing so a second tap can find and stop this
                // clip.
                playPosition = position;
                playVoice(voicePath);
                chatVoiceSenderIcon = findViewById(R.id.chatVoiceSenderIcon);
                // The animated icon is used only if playback actually started; playVoice swallows
                // errors, in which case the static icon is shown.
                if (mMediaPlayer.isPlaying()) {
                     // The animation resource is looked up by name at runtime, and the view's
                     // background is cast to AnimationDrawable to start it.
                     int resId = getResources().getIdentifier("video_play_left", "anim", getPackageName());
                     chatVoiceSenderIcon.setBackgroundResource(resId);
                     AnimationDrawable rocketAnimation = (AnimationDrawable) chatVoiceSenderIcon.getBackground();
                     rocketAnimation.start();
                 }else {
                	 chatVoiceSenderIcon.setBackgroundResource(R.drawable.xiaoxi_liaotian_icn_yuyinweidu_fachu);
				}
            }
            else
            {
               
             
                 // Without external storage the clip cannot be cached, so the user is told and no
                 // retry is scheduled.
                 if (!StorageUtils.isExternalStorageAvailable())
                 {
                     CommonUtils.showToast(this, getString(R.string.str_not_install_sd_card));
                 }
                
                 else {
                     // file not downloaded yet: fetch it and retry later
                     Logger.warn("debug-test", getString(R.string.str_no_file_can_not_play));

                     hotfixManager.downloadFile(v.getUrl());
                     // The file is not cached yet. Download it and retry in 2000 ms. While the
                     // file is still missing and a card is present, each retry schedules another
                     // until the screen is closed.
                     new Handler().postDelayed(new Runnable()
                     {
                         @Override
                         public void run()
                         {
                             if (!isFinishing()) {
                                 readyForPlayingVoice(playPosition);
                             }
                         }
                     }, 2000);
                 }
            }
        }
    }
    
    /**
     * Acts only when the player is playing: stop, then reset to the idle state so a new data
     * source can be set, then restore the static icon. Exceptions are printed and swallowed, so it
     * can be called from any lifecycle method.
     */
    public void clearPlayingVoice()
    {
        try
        {
            if (mMediaPlayer.isPlaying())
            {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                chatVoiceSenderIcon.setBackgroundResource(R.drawable.xiaoxi_liaotian_icn_yuyinweidu_fachu);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }
    
    private void playVoice(String name)
    {
        try
        {
            if (mMediaPlayer.isPlaying())
            {
                mMediaPlayer.stop();
            }
            // reset is always needed because setDataSource is only accepted in the idle state,
            // e.g. after a previous clip finished.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(name);
            // prepare blocks until the local file is ready; a bad or unreadable file throws and is
            // handled by the catch below.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            
            // When the clip ends, the player is reset and the icon returns to its static image.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    clearPlayingVoice();
                    chatVoiceSenderIcon.setBackgroundResource(R.drawable.xiaoxi_liaotian_icn_yuyinweidu_fachu);
                }
                
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            clearPlayingVoice();
        }
    }
    
    private void getContactsLoad() {
		// Builds the query mod=msg&func=get_contacts&bottle_new=1&pageSize=10.
		StringBuilder sb = new StringBuilder();
		sb.append("mod=msg&func=get_contacts");
        sb.append("&bottle_new=").append("1");	
		sb.append("&pageSize=").append(pageSize);
		// The returned handle is kept so onReponse can tell this request's response apart from
		// others.
		getContactIDLoad = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?",
                sb.toString()}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}
    
    @Override
    public void onReponse(Object id, InputStream isData) throws IOException {
    	// The whole stream is read into a string before the id check, so responses to other
    	// requests are read but ignored.
    	String str = new String(CommonUtils.readBytes(isData));
        if (id.equals(getContactIDLoad)) {
          httpService.cancelRequest(id);
          AgentApplication.soundOn = false;
          try {
              Logger.warn("debug-test", "messageBox--str:" + str);
                JSONObject jsonObject = new JSONObject(str);
                int retcode = jsonObject.optInt("retcode");
                String alldata = jsonObject.optString("data");
                // Data is processed only when retcode is 1 and the data field is non-empty.
                if( retcode == 1 && !CommonUtils.isEmpty(alldata)) {
                    JSONArray data = jsonObject.optJSONArray("data");
                    if(data.length() > 0) {
                        ChatManager chatRepository = ServiceLocator.getInstance(this).getChatManager();
                        for (int i = 0; i < data.length(); i++) {
                            String resultStr = data.optString(i);
                            JSONObject result = new JSONObject(resultStr);
                            // Entries whose allmsg is present and zero or less have no messages
                            // and are skipped.
                            if(result.has("allmsg")&& result.optInt("allmsg") <= 0) {
                              continue;
                            }
                            cli = ChatJsonParser.parseChatListItem(resultStr, mContext);
                            // Only sessions in group 1 or 4 are kept; any other group, or an entry
                            // whose enabled value equals the user's own uid, has its session
                            // deleted by chat id under both keys and is skipped.
                            if((cli.groupId != 1 && cli.groupId != 4)
                                    || userManager.getProfile().uid.equals(new StringBuilder().append(cli.enabled).toString())) {
                                chatRepository.deleteSession(cli.chatId);
                                chatRepository.deleteSessionByUid(cli.chatId);
                                continue;
                            }
                            // A session row is inserted only when the item has a thumb; offline
                            // messages are stored in either case.
                            if(cli != null && cli.thumb != null) {
                                chatRepository.insertChat(cli, cli.thumb);
                            }
                            ChatJsonParser.storeOfflineMessages(ReadBottle.this, data.optJSONObject(i).optString("msg"));
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

}
