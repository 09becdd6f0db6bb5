/*
 * Routing activity with no layout: it reads destination extras from its intent, starts the
 * matching screen and finishes. Without both from and to it opens MainBox on the recommend tab
 * when a profile is loaded, and Splash otherwise. With from set to notifybar, to picks a message,
 * chat, topic or square screen, and the ids it needs are passed along. BaseActivity.gotoEnter
 * starts it when the app restarts.
 */
package com.galtaza.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galtaza.activity.message.ChatMain;
import com.galtaza.activity.message.MessageEach;
import com.galtaza.activity.message.MessageLike;
import com.galtaza.activity.message.MessageSeen;
import com.galtaza.activity.message.MessageSystemDetail;
import com.galtaza.activity.message.MessageTopic;
import com.galtaza.activity.topic.TopicDetailsActivity;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.login.ProfileManager;
import com.galtaza.util.CommonUtils;

public class Enter extends Activity {
	private String from;
	private String to;
	/**
	 * These default to empty strings, so a missing extra is forwarded as an empty string rather
	 * than null.
	 */
	private String iid="";
	private String chatUid="";
	private String nickName="";
	private String topicId ="";
	private ProfileManager userManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userManager = ServiceLocator.getInstance(getApplicationContext()).getUserInfoProvider();
		if (getIntent().hasExtra("from")) {
			from = getIntent().getStringExtra("from");
		}
		if (getIntent().hasExtra("to")) {
			to = getIntent().getStringExtra("to");
		}
		if (getIntent().hasExtra("iid")) {
			iid = getIntent().getStringExtra("iid");
		}
		if (getIntent().hasExtra("chatUid")) {
			chatUid = getIntent().getStringExtra("chatUid");
		}
		if (getIntent().hasExtra("nickName")) {
			nickName = getIntent().getStringExtra("nickName");
		}
		
		if (getIntent().hasExtra("topic_id")) {
			topicId = getIntent().getStringExtra("topic_id");
		}
	}	

	@Override
	protected void onResume() {
		super.onResume();
		// Routing happens in onResume rather than onCreate, and every path ends in finish, so the
		// activity only stays for the moment it takes to route.
		if (CommonUtils.isEmpty(from) || CommonUtils.isEmpty(to)) {
			if(userManager.getProfile()!=null){
				Intent intentMainBox = new Intent(Enter.this, MainBox.class);
				intentMainBox.putExtra("tabName","recommend");
				startActivity(intentMainBox);
			}else{
				Intent intentSplash = new Intent(Enter.this, Splash.class);
				startActivity(intentSplash);
			}			
		} else {
			// A from value other than notifybar starts nothing, and the activity just finishes.
			if (from.equals("notifybar")) {
				Intent notifyBarIntent = new Intent();
				if (to.equals("MessageSystemDetail")) {
					notifyBarIntent.setClass(Enter.this,
							MessageSystemDetail.class);
					notifyBarIntent.putExtra("iid",iid);
					notifyBarIntent.putExtra("from","notifybar");		
				} else if (to.equals("ChatMain")) {
					notifyBarIntent.setClass(Enter.this, ChatMain.class);
					notifyBarIntent.putExtra("chatUid",chatUid);
					notifyBarIntent.putExtra("nickName",nickName);
					notifyBarIntent.putExtra("from","notifybar");
				}else if(to.equals("MessageLike")){
					notifyBarIntent.setClass(Enter.this, MessageLike.class);
					notifyBarIntent.putExtra("from","notifybar");
				}else if(to.equals("MessageSeen")){
					notifyBarIntent.setClass(Enter.this, MessageSeen.class);
					notifyBarIntent.putExtra("from","notifybar");
				}else if(to.equals("MessageEach")){
					notifyBarIntent.setClass(Enter.this, MessageEach.class);
					notifyBarIntent.putExtra("from","notifybar");
				}else if(to.equals("MessageTopic")) {
					notifyBarIntent.setClass(Enter.this, MessageTopic.class);
					notifyBarIntent.putExtra("from","notifybar");
				}else if(to.equals("TopicDetails")) {
          notifyBarIntent.setClass(Enter.this, TopicDetailsActivity.class);
          notifyBarIntent.putExtra("from", "notifybar");
          notifyBarIntent.putExtra("topic_id", topicId);
        }else if(to.equals("Square")){
          notifyBarIntent.setClass(Enter.this, MainBox.class);
          notifyBarIntent.putExtra("tabName","square");
				}else if (userManager.getProfile() != null){
					notifyBarIntent.setClass(Enter.this, MainBox.class);
					notifyBarIntent.putExtra("tabName","recommend");
				} else {
					notifyBarIntent.setClass(Enter.this, Splash.class);	
				}
				startActivity(notifyBarIntent);
			}
		}
		// Runs on every path, so this router never remains on the back stack.
		finish();
	}
}
