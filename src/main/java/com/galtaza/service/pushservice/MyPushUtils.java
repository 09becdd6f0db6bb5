/*
 * Turns incoming push messages into Android status-bar notifications. savePushMsg reads a
 * PushMsgItem's command code and builds a string map with keys such as cmd, desc, nick, uid, url,
 * topic_id and show_title, then hands it to showNotification. showNotification applies hour and
 * interval rules kept in UserConfig, gets the title from getNoticeTitle and the tap target from
 * getIntent, sets sound and vibration from the ringer mode, and posts the notification.
 * Topic-comment pushes are batched first: commenters' nicks pile up in a per-type JSON string in
 * UserConfig and are released as a single notification. Two separate helpers turn a chat protocol
 * into a ChatItem and send a broadcast.
 */
package com.galtaza.service.pushservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;

import com.galtaza.R;
import com.galtaza.log.Logger;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.Enter;
import com.galtaza.activity.commen.WebPageView;
import com.galtaza.activity.homepage.HomeMain;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.UserConfig;
import com.galtaza.util.DateUtils;
import com.galtaza.service.chat.ChatItem;
import com.galtaza.service.pushservice.protocol.PushChatProtocol;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushUtils {

	/**
	 * Command codes are compared by string equality against PushMsgItem.cmd and the map key "cmd".
	 * Each code picks the wording, the target screen, the throttling and the notification slot in
	 * the methods below.
	 */
	public static final String GALTAZA_OFFLINE = "120"; // 离线
	public static final String GALTAZA_CHAT = "122"; // 聊天
	public static final String GALTAZA_SYSTEM = "123"; // 系统消息
	public static final String GALTAZA_LIKE = "124"; // 喜欢
	public static final String GALTAZA_SEEN = "125"; // 访客
	public static final String GALTAZA_MUTUAL_LIKE = "126"; // 互相喜欢
	public static final String GALTAZA_CHAT_TXT = "127"; // 普通文字聊天消息
	public static final String GALTAZA_CHAT_VOICE = "128"; // 语音聊天消息
	public static final String GALTAZA_CALL_DEFINED = "129"; // 普通通知：直接打开主界面
	public static final String GALTAZA_PROFILE = "130"; // 普通通知：直接打开个人信息
	public static final String GALTAZA_WEBVIEW = "131"; // 普通通知：直接打开网页
	public static final String GALTAZA_TOPIC = "132"; // 话题消息
	public static final String GALTAZA_TOPIC_DETAILS = "133";//话题详情；
	public static final String GALTAZA_SQUARE="134";//广场
	public static final String GALTAZA_DEFINED = "200"; // 普通通知
	
	/**
	 * A new SimpleDateFormat is built from the given pattern on each call, and the current time is
	 * formatted with it.
	 */
	public static String getNowTime(String dateformat) {
		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateformat);
		String hehe = dateFormat.format(now);
		return hehe;
	}

	/**
	 * The result starts as the app name. Codes 122 and 123 wrap the nick as "[nick]" plus fixed
	 * wording, and codes 129, 133 and 134 use show_title when it is non-empty. Every other code,
	 * an unknown code or a null cmd keeps the app name. Example: cmd "122" with nick "Amy" gives
	 * "[Amy]发来了私信", and a missing nick gives "[]发来了私信".
	 */
	public static String getNoticeTitle(Context mContext, String cmd, String show_title, HashMap<String, String> item) {
		String rtn = mContext.getResources().getString(R.string.app_name);
		String push_uid = "";
		String push_desc = "";
		String push_nick = "";
		if (item.containsKey("uid") && !CommonUtils.isEmpty(item.get("uid"))) {
			push_uid = item.get("uid");
		}
		if (item.containsKey("desc") && !CommonUtils.isEmpty(item.get("desc"))) {
			push_desc = item.get("desc");
		}
		if (item.containsKey("nick") && !CommonUtils.isEmpty(item.get("nick"))) {
			push_nick = item.get("nick");
		}

		if (item.containsKey("nick") && !CommonUtils.isEmpty(item.get("nick"))) {
			push_nick = item.get("nick");
		}
		// A non-empty show_title in the map overrides the show_title argument, so the argument is
		// used only when the map lacks one.
		if (item.containsKey("show_title") &&	!CommonUtils.isEmpty(item.get("show_title"))) {
			show_title = item.get("show_title");
		}
		if (cmd != null) {
			if (cmd.equals(GALTAZA_CHAT)) {
				// 聊天
				rtn = "[" + push_nick + "]" + "发来了私信";
			} else if (cmd.equals(GALTAZA_SYSTEM)) {
				// 系统消息
				rtn = "[" + push_nick + "]" + "发来了系统消息";
			} else if (cmd.equals(GALTAZA_LIKE)) {
				// 喜欢
				rtn = mContext.getResources().getString(R.string.app_name);
			} else if (cmd.equals(GALTAZA_SEEN)) {
				// 访客
				rtn = mContext.getResources().getString(R.string.app_name);
			} else if (cmd.equals(GALTAZA_MUTUAL_LIKE)) {
				// 互相喜欢
				rtn = mContext.getResources().getString(R.string.app_name);
			} else if (cmd.equals(GALTAZA_DEFINED)) {
				rtn = mContext.getResources().getString(R.string.app_name);
			} else if (cmd.equals(GALTAZA_CALL_DEFINED)) {
				if (CommonUtils.isEmpty(show_title)) {
					rtn = mContext.getResources().getString(R.string.app_name);
				} else {
					rtn = show_title;
				}
			} else if (cmd.equals(GALTAZA_PROFILE)) {
				rtn = mContext.getResources().getString(R.string.app_name);
			} else if (cmd.equals(GALTAZA_WEBVIEW)) {
				rtn = mContext.getResources().getString(R.string.app_name);
			} else if (cmd.equals(GALTAZA_TOPIC)) {
				rtn = mContext.getResources().getString(R.string.app_name);
			} else if (cmd.equals(GALTAZA_TOPIC_DETAILS)){
				if(CommonUtils.isEmpty(show_title))
					rtn=mContext.getResources().getString(R.string.app_name);
				else
					rtn=show_title;
			}else if(cmd.equals(GALTAZA_SQUARE)){
				if(CommonUtils.isEmpty(show_title))
					rtn=mContext.getResources().getString(R.string.app_name);
				else
					rtn=show_title;
			}
		}
		return rtn;
	}

	/**
	 * Codes 122 to 126, 132, 133 and 134 open Enter with from=notifybar and a "to" extra naming
	 * the screen. Codes 200 and 129 open Enter with no extras, 130 opens HomeMain with uid and
	 * nickname, and 131 opens WebPageView with the url. Values missing or empty in the map are put
	 * as null extras.
	 */
	public static Intent getIntent(Context context,HashMap<String, String> item) {
		Intent intent=new Intent();
		
		String push_cmd = null ;
		String push_uid = null;
		String push_nick = null;
		String push_iid = null;
		String url = null;
		String topic_id = null;
		
		if (item.containsKey("cmd") && !CommonUtils.isEmpty(item.get("cmd"))) {
			push_cmd = item.get("cmd");
		}
		if (item.containsKey("uid") && !CommonUtils.isEmpty(item.get("uid"))) {
			push_uid = item.get("uid");
		}
		if (item.containsKey("nick") && !CommonUtils.isEmpty(item.get("nick"))) {
			push_nick = item.get("nick");
		}
		if (item.containsKey("msgId") && !CommonUtils.isEmpty(item.get("msgId"))) {
			push_iid = item.get("msgId");
		}
		if (item.containsKey("url") && !CommonUtils.isEmpty(item.get("url"))) {
			url = item.get("url");
		}
		if (item.containsKey("topic_id") && !CommonUtils.isEmpty(item.get("topic_id"))) {
			topic_id = item.get("topic_id");
		}
		// A missing or empty cmd falls to the else branch and opens Enter plainly. A non-empty but
		// unrecognised cmd returns an intent with no target class set.
		if (!CommonUtils.isEmpty(push_cmd)) {
			if (push_cmd.equals(GALTAZA_CHAT)) {
				// 聊天
				intent.setClass(context, Enter.class);
				intent.putExtra("chatUid", push_uid);
				intent.putExtra("nickName", push_nick);
				intent.putExtra("from", "notifybar");
				intent.putExtra("to", "ChatMain");
			} else if (push_cmd.equals(GALTAZA_SYSTEM)) {
				// 系统消息
				intent.setClass(context, Enter.class);
				intent.putExtra("iid", push_iid);
				intent.putExtra("from", "notifybar");
				intent.putExtra("to", "MessageSystemDetail");
			} else if (push_cmd.equals(GALTAZA_LIKE)) {
				// 喜欢
				intent.setClass(context, Enter.class);
				intent.putExtra("from", "notifybar");
				intent.putExtra("to", "MessageLike");
			} else if (push_cmd.equals(GALTAZA_SEEN)) {
				// 访客
				intent.setClass(context, Enter.class);
				intent.putExtra("from", "notifybar");
				intent.putExtra("to", "MessageSeen");
			} else if (push_cmd.equals(GALTAZA_MUTUAL_LIKE)) {
				// 互相喜欢
				intent.setClass(context, Enter.class);
				intent.putExtra("from", "notifybar");
				intent.putExtra("to", "MessageEach");
			} else if (push_cmd.equals(GALTAZA_DEFINED)) {
				intent.setClass(context, Enter.class);
			}else if(push_cmd.equals(GALTAZA_CALL_DEFINED)){
				intent.setClass(context, Enter.class);
			}else if(push_cmd.equals(GALTAZA_PROFILE)){
				intent.setClass(context, HomeMain.class);
				intent.putExtra("uid", push_uid);
				intent.putExtra("nickname", push_nick);
			}else if(push_cmd.equals(GALTAZA_WEBVIEW)){
				intent.setClass(context, WebPageView.class);
				intent.putExtra("url", url);
			}else if(push_cmd.equals(GALTAZA_TOPIC)){
				intent.setClass(context, Enter.class);
				intent.putExtra("from", "notifybar");
				intent.putExtra("to", "MessageTopic");
			}else if(push_cmd.equals(GALTAZA_TOPIC_DETAILS)){
				intent.setClass(context, Enter.class);
				intent.putExtra("from", "notifybar");
				intent.putExtra("to", "TopicDetails");
				intent.putExtra("topic_id", topic_id);
			}else if(push_cmd.equals(GALTAZA_SQUARE)){
				intent.setClass(context, Enter.class);
				intent.putExtra("from", "notifybar");
				intent.putExtra("to", "Square");
			}
		}else{
			intent.setClass(context, Enter.class);
		}
		return intent;
	}

	/**
	 * The "cmd" value is read with no checks and is then used in equals calls, so the map must
	 * contain a non-null cmd or a NullPointerException follows.
	 */
	public static void showNotification(Context mContext,HashMap<String, String> items) {
		String push_cmd = items.get("cmd");
		String push_uid = "";
		String push_desc = "";
		String push_nick = "";
		String push_avatar = "";
		String show_title = "";
		if (items.containsKey("uid")&& !CommonUtils.isEmpty(items.get("uid"))) {
			push_uid = items.get("uid");
		}
		if (items.containsKey("desc")&& !CommonUtils.isEmpty(items.get("desc"))) {
			push_desc = items.get("desc");
		}
		if (items.containsKey("nick")&& !CommonUtils.isEmpty(items.get("nick"))) {
			push_nick = items.get("nick");
		}
		if (items.containsKey("nick")&& !CommonUtils.isEmpty(items.get("nick"))) {
			push_avatar = items.get("nick");
		}
		if (items.containsKey("show_title")&& !CommonUtils.isEmpty(items.get("show_title"))) {
			show_title = items.get("show_title");
		}
		// This UserConfig key holds the time in milliseconds of the last notification that counted
		// toward the interval limit below.
		String key = "config_push_timestamp";
		// In the background, a notification is shown only while DateUtils.getCurrentHour() is
		// between 9 and 21 inclusive; otherwise the method returns without posting. In the
		// foreground, every push is shown and the timestamp is always refreshed. Exempt codes in
		// the background leave the timestamp alone.
		if(!AgentApplication.foreground){
			int currHour = DateUtils.getCurrentHour();
			if(currHour >=9 &&  currHour <= 21){//9：00-21：00后台标题栏提醒
				//聊天、普通通知、话题、话题详情、广场除外，每次都提醒
				if(!push_cmd.equals(GALTAZA_CHAT) && !push_cmd.equals(GALTAZA_CALL_DEFINED) && !push_cmd.equals(GALTAZA_TOPIC) && !push_cmd.equals(GALTAZA_SQUARE) && !push_cmd.equals(GALTAZA_TOPIC_DETAILS)){
					long limitTime=UserConfig.getUserLong(mContext, key);
					long currTime =System.currentTimeMillis();
					// Integer division truncates the elapsed milliseconds to whole minutes.
					long lostTime=(currTime-limitTime)/(1000*60);
					//如果距上次提醒的时间小于4分钟，不推送；
					if(limitTime > 0 && lostTime < 4){
						Logger.warn("dev-test", "mypushUtils----小于5分钟，不予推送");
						return;
					}
					UserConfig.putUserLong(mContext, key, currTime);
				}
			}else return;//后台时仅在9：00-21：00提醒
		}else
		UserConfig.putUserLong(mContext, key, System.currentTimeMillis());
		
		// The body text is desc, which is an empty string when the map has no non-empty desc.
		String notifySlideTitle=getNoticeTitle(mContext, push_cmd,show_title, items);
        String notifyContent=push_desc;
		//create the notification
		Notification notification = new Notification(R.drawable.icon_status_bar,notifyContent, System.currentTimeMillis());
		AudioManager audio=(AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		// In normal ringer mode, the user setting "setting_sound_off_on" being true silences the
		// notification; otherwise it uses DEFAULT_ALL and also vibrates for 1000 ms directly.
		// Vibrate mode clears the sound, keeps only the default vibration and adds the same 1000
		// ms vibration. Silent mode clears both sound and vibration.
		switch (audio.getRingerMode()) {
		case AudioManager.RINGER_MODE_NORMAL:
			// 音量选在了声音
			if(UserConfig.getUserBoolean(mContext, "setting_sound_off_on")){
				notification.sound=null;
				notification.vibrate=null;
			}else{// 音量打开，声音打开，震动打开
				notification.defaults = Notification.DEFAULT_ALL;
				Vibrator vibNormal = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
				vibNormal.vibrate(1000);  // 震动1秒
			}
			break;
		case AudioManager.RINGER_MODE_SILENT:
			//静音
			notification.sound=null;
			notification.vibrate=null;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			//震动
			notification.sound=null;
			notification.defaults = Notification.DEFAULT_VIBRATE;
			Vibrator mVibrator1 = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			mVibrator1.vibrate(1000);  // 震动1秒
			break;
		default:
			break;
		}
		Intent notificationIntent = getIntent(mContext, items);
		// The request code comes from the cmd via CommonUtils.toInt, which gives each command its
		// own PendingIntent. FLAG_UPDATE_CURRENT rewrites the extras of an existing PendingIntent
		// with the same code, so tapping opens the latest payload, such as the newest chat uid.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, CommonUtils.toInt(push_cmd), notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		// Assigning the flags replaces any others with FLAG_AUTO_CANCEL, so the notification is
		// removed when tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.icon = R.drawable.icon_status_bar;
		notification.setLatestEventInfo(mContext, notifySlideTitle, push_desc,contentIntent);
		// Chat uses id 1, topic uses id 2, and every other code shares id 0. A new notification
		// therefore replaces the previous one in the same slot, so at most three are visible at
		// once.
		int notificationId=0;
		if(push_cmd.equals(GALTAZA_CHAT)){
			//聊天
			notificationId=1;
		}else if(push_cmd.equals(GALTAZA_TOPIC)){
			notificationId = 2;
		}
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The old entry in this slot is removed before notify, so the new one is posted fresh
		// instead of updating the old one in place.
		nm.cancel(notificationId);//先取消原来的消息提醒
		nm.notify(notificationId, notification);
	}
	
	/**
	 * 将推送消息转换为通知并显示
	 * @param itemCmd 推送消息
	 */
	public static void savePushMsg(Context mContext,PushMsgItem itemCmd){
		String cmd=itemCmd.cmd;
		HashMap<String, String> items = new HashMap<String, String>();
		if(cmd.equals(GALTAZA_CHAT)){//122----message : [xxx]发来了私信
			items.clear();
			StringBuilder sb = new StringBuilder();
			sb.append("["+itemCmd.nick+"]发来了私信，你可真受欢迎啊！");
			items.put("cmd",cmd);
			items.put("uid", itemCmd.uid);
			try {
				items.put("desc",itemCmd.content);
			} catch (Exception e2) {
				items.put("desc",sb.toString());
			}
			items.put("nick",itemCmd.nick);
			showNotification(mContext, items);
		}else if(cmd.equals(GALTAZA_SYSTEM)){//123----系统消息：[xxx]发来了系统消息;msgId
			items.clear();
			StringBuilder sb = new StringBuilder();
			sb.append("["+itemCmd.nick+"]发来了系统消息");
			items.put("cmd",cmd);
			items.put("uid", itemCmd.uid);
			try {
				items.put("desc",itemCmd.content);
			} catch (Exception e2) {
				items.put("desc",sb.toString());
			}
			items.put("nick",itemCmd.nick);
			items.put("msgId", itemCmd.msgId);
			showNotification(mContext, items);
		}else if(cmd.equals(GALTAZA_LIKE)){//124----type: 1-like, 2-call
			items.clear();
			StringBuilder sb = new StringBuilder();
			// Type 1 gives the like wording and type 2 the greeting wording. Any other type leaves
			// desc as an empty string.
			if(itemCmd.type ==1)
				sb.append("["+itemCmd.nick+"]赞了你，你可真受欢迎啊！");
			else if(itemCmd.type == 2)
				sb.append("["+itemCmd.nick+"]向你打了招呼，赶快去看看吧！");
			items.put("cmd",cmd);
			items.put("uid", itemCmd.uid);
			items.put("desc",sb.toString());
			items.put("nick",itemCmd.nick);
			showNotification(mContext, items);
		}else if(cmd.equals(GALTAZA_SEEN)){//125----访客
			items.clear();
			String sb = "["+itemCmd.nick+"]对你有好感，浏览了你的主页。";
			items.put("cmd",cmd);
			items.put("uid", itemCmd.uid);
			items.put("desc",""+sb);
			items.put("nick",itemCmd.nick);
			showNotification(mContext, items);
		}else if(cmd.equals(GALTAZA_MUTUAL_LIKE)){//126----互相喜欢
			items.clear();
			String sb = "["+itemCmd.nick+"]喜欢你，TA可真有眼光^_^";
			items.put("cmd",cmd);
			items.put("uid", itemCmd.uid);
			items.put("desc",""+sb);
			items.put("nick",itemCmd.nick);
			showNotification(mContext, items);
		}else if(cmd.equals(GALTAZA_DEFINED)){//200--- 普通通知
			items.clear();
			items.put("cmd",cmd);
			items.put("uid", itemCmd.uid);
			items.put("desc", itemCmd.content);
			items.put("nick", itemCmd.nick);
			showNotification(mContext, items);
		}else if(cmd.equals(GALTAZA_CALL_DEFINED)){//129------普通通知: 直接打开主界面
			items.clear();
			items.put("cmd", cmd);
			items.put("desc", itemCmd.content);
			items.put("show_title", itemCmd.show_title);
			showNotification(mContext, items);
		}else if(cmd.equals(GALTAZA_PROFILE)){//130------ 普通通知: 直接打开个人信息
			items.clear();
			items.put("cmd", cmd);
			items.put("uid", itemCmd.uid);
			items.put("nick", itemCmd.nick);
			String title=itemCmd.title;
			// An empty push title falls back to fixed recommendation text, so the body is never
			// blank.
			if(CommonUtils.isEmpty(title)){
				title="为您推荐1位优质会员，快来看看吧";
			}
			items.put("desc", title);
			showNotification(mContext, items);
		}else if(cmd.equals(GALTAZA_WEBVIEW)){//131------ 普通通知: 直接打开网页
			items.clear();
			items.put("cmd", cmd);
			items.put("url", itemCmd.url);
			String title=itemCmd.title;
			if(CommonUtils.isEmpty(title)){
				title="有新福利来啦！！";
			}
			items.put("desc", title);
			showNotification(mContext, items);
		}else if(cmd.equals(GALTAZA_TOPIC)){//132----话题消息(评论）30分钟间隔内合并消息条数；
			// Topic pushes are batched per topic_comment_type using two UserConfig keys.
			// "topic_comment_<type>" holds the time of the last shown batch, and
			// "topic_names_<type>" holds a JSON object whose keys are the nicks of commenters that
			// were held back.
			long time_comment = UserConfig.getUserLong(mContext, "topic_comment_" + itemCmd.topic_comment_type);
			long currTime =System.currentTimeMillis();
			long lostTime=(currTime-time_comment)/(1*60*1000);
			int currHour = DateUtils.getCurrentHour();
			// A push is held back if it arrives within 30 minutes of the last shown batch, or in
			// the background outside hours 9 to 21. Example: last batch at 10:00 and a comment at
			// 10:20 gives lostTime 20, so it is held; a comment at 10:31 gives 31, so it is shown.
			if((time_comment > 0 && lostTime < 30) || (!AgentApplication.foreground && (currHour < 9 || currHour > 21))){
				String nameNow = UserConfig.getUserString(mContext, "topic_names_" + itemCmd.topic_comment_type);
				if(CommonUtils.isEmpty(nameNow)){
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject();
						// The nick is stored as a JSON key, so several comments from the same nick
						// while held back are counted once.
						jsonObj.put(itemCmd.nick, "");
						UserConfig.putUserString(mContext, "topic_names_" + itemCmd.topic_comment_type, jsonObj.toString());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}else{
					try {
						JSONObject jsonObj = new JSONObject(nameNow);
						jsonObj.put(itemCmd.nick, "");
						UserConfig.putUserString(mContext, "topic_names_" + itemCmd.topic_comment_type, jsonObj.toString());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}else{
				// A shown batch resets the timer, counts the current sender plus every held nick,
				// and then clears the held list. Example: held {"A":"","B":""} and current nick C
				// gives names_count 3 and the text "C等3个人回复了您的话题，快来看看吧！".
				UserConfig.putUserLong(mContext, "topic_comment_" + itemCmd.topic_comment_type, System.currentTimeMillis());
				String namesNow = UserConfig.getUserString(mContext, "topic_names_" + itemCmd.topic_comment_type);
				int names_count = 1;
				if(!CommonUtils.isEmpty(namesNow)){
					try {
						JSONObject jsonObj = new JSONObject(namesNow);
						// A stored string that cannot be parsed leaves the count at 1.
						names_count += jsonObj.length();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				UserConfig.putUserString(mContext, "topic_names_" + itemCmd.topic_comment_type, "");
				items.clear();
				StringBuilder sb = new StringBuilder();
				sb.append(itemCmd.nick);
				if(names_count > 1){
					sb.append("等" + names_count + "个人");
				}
				// Type 3 uses the comment-reply wording, and any other type uses the topic-reply
				// wording.
				if(itemCmd.topic_comment_type == 3){
					sb.append("回复了您的评轮，快来看看吧！");
				}else
				sb.append("回复了您的话题，快来看看吧！");
				items.put("cmd",cmd);
				items.put("desc",sb.toString());
				items.put("nick",itemCmd.nick);
				// Topics are exempt from the 4-minute limit in showNotification, but still pass
				// its hour check.
				showNotification(mContext, items);
			}
		}else if(cmd.equals(GALTAZA_TOPIC_DETAILS)){//133----话题详情
			items.clear();
			items.put("cmd", cmd);
			// Codes 133 and 134 take the body from desc, not content, and the title from
			// show_title.
			items.put("desc", itemCmd.desc);
			items.put("topic_id", itemCmd.topic_id);
			items.put("show_title", itemCmd.show_title);
			showNotification(mContext, items);
		}else if(cmd.equals(GALTAZA_SQUARE)){//134---广场
			items.clear();
			items.put("cmd", cmd);
			items.put("desc", itemCmd.desc);
			items.put("show_title", itemCmd.show_title);
			showNotification(mContext, items);
			
		}
	}
	
	/**
	 * PushChatProtocol--转换为 chat item
	 * @param cp     PushChatProtocol 
	 * @return chat item
	 */
	public static ChatItem getChatItem(PushChatProtocol cp){
		ChatItem ci = new ChatItem();
		ci.setContactId(cp.getFromUid());
		ci.setTimeStamp(cp.getTimeStamp());
		ci.setContent(cp.getChatmsg());
		ci.setBoxType(1);
		ci.setMsgId(cp.getMsgId());
		ci.setAck(0);
		ci.setMimeType("text/plain");
		ci.setStatus(1);
		return ci;
	}
	
	/**
	 * send broadcast
	 * @param context
	 * @param intentName broadcast action
	 * @param bd extras
	 */
	public static void sendBroadcast(Context context,String intentName,Bundle bd){
		// The intent's action is intentName and the Bundle's entries become its extras. It goes
		// out as an ordinary broadcast to the receivers registered for that action.
		Intent intent = new Intent(intentName);
		intent.putExtras(bd);
		context.sendBroadcast(intent);
	}
}
