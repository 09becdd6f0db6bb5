/*
 * Turns server JSON into local chat records. storeOfflineMessages walks an array of offline
 * messages, builds a ChatItem for each entry according to its content-type, starts voice downloads
 * and writes new items to the logged-in user's MessageDatabase. parseChatListItem builds one
 * ChatListItem for the conversation list from a single object and the first message in it. Both
 * methods catch and print every exception, so malformed input yields a partial result rather than
 * an error.
 */
package com.galtaza.service.chat;

import android.content.Context;

import com.galtaza.R;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.file.FileDownloader;
import com.galtaza.service.login.ProfileManager;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.ImageUtils;
import com.galtaza.util.MessageDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatJsonParser {                      //负责管理[和服务器交流过程中,各种json消息的解析]
	/**
	 * 解析离线消息，存入数据库
	 * */
	public static void storeOfflineMessages(Context context,String msgString) {
		// A null string returns at once. A string that CommonUtils.isEmpty reports as empty, or an
		// array of length 0, stores nothing.
		if( msgString==null ) {
			return ;
		}
		try {
			if(!CommonUtils.isEmpty(msgString)){
				JSONArray data=new JSONArray(msgString);
				if(data.length()>0){
					// The database is keyed by the profile uid, so without a logged-in profile the
					// whole batch is skipped.
					ProfileManager profileManager = ServiceLocator.getInstance(context.getApplicationContext()).getUserInfoProvider();
					FileDownloader downloader = ServiceLocator.getInstance(context.getApplicationContext()).getFileIndex();
					if(profileManager.getProfile()!=null){
						MessageDatabase database = MessageDatabase.getInstance(context, profileManager.getProfile().uid);        //获取数据库实例
						// The try block wraps the whole loop. An entry that throws, for example
						// voice content that is not a JSON object, ends the loop in the outer
						// catch. Entries before it stay written and entries after it are never
						// stored.
						for(int i=0; i< data.length(); i++){
							JSONObject result = data.getJSONObject(i);
							ChatItem chatItem = new ChatItem();
							// optString returns an empty string for a missing key, so the equals
							// checks below never meet null. An unknown or missing content-type
							// matches no branch, and the item is still stored with only its id,
							// status, box type, ack, contact and time.
							String msg_id = result.optString("iid");
							String contact_uid = result.optString("oid");
							String contentType = result.optString("content-type");	
							try {
								result.optString("isbottle");	
							} catch (Exception e) {
								// 忽略
							}
							chatItem.setMsgId(msg_id);            //设置消息id
							chatItem.setStatus(1);
							chatItem.setBoxType(result.optInt("type"));
							chatItem.setAck(result.optInt("status"));    //设置消息的状态
							// The content field is itself a JSON string holding dur and url. The
							// url is both stored and passed to the downloader, so fetching starts
							// while the batch is being parsed.
							if( contentType.equals("voice") ) {  //语音类型的消息
								chatItem.setContent(context.getString(R.string.str_voice_msg));
								String content = result.optString("content");
								JSONObject voiceInfo = new JSONObject(content);
								int voiceLength =  voiceInfo.optInt("dur");
								String voiceName = voiceInfo.optString("url");
								chatItem.setVoiceLength(voiceLength);
								chatItem.setVoiceUrl(voiceName);
								chatItem.setMimeType("audio/amr");                    //设置文件类型
								chatItem.setContentType("voice");

								//下载语音文件
								downloader.downloadFile(voiceName);
							} 
							else if( contentType.equals("bottle-voice") ) {
								chatItem.setContent(context.getString(R.string.str_voice_msg));
								String content = result.optString("content");
								JSONObject voiceInfo = new JSONObject(content);
								int voiceLength =  voiceInfo.optInt("dur");
								String voiceName = voiceInfo.optString("url");
								chatItem.setVoiceLength(voiceLength);
								chatItem.setVoiceUrl(voiceName);
								chatItem.setMimeType("audio/amr");                    //设置文件类型
								chatItem.setContentType("bottle-voice");

								//下载语音文件
								downloader.downloadFile(voiceName);
							}else if(contentType.equals("text")){
								chatItem.setContent(result.optString("content"));
								chatItem.setMimeType("text/plain");               //设置文件类型
								chatItem.setContentType("text");
							} else if( contentType.equals("bottle-text") ) {
								chatItem.setContent(result.optString("content"));
								chatItem.setMimeType("text/plain");               //设置文件类型
								chatItem.setContentType("bottle-text");
							}else if(contentType.equals("picture")){
								// A picture stores its full image url through setVoiceUrl and its
								// thumb url as the thumbnail. The display size is set only when
								// width and height are both present and positive; otherwise
								// ChatItem keeps its defaults.
								chatItem.setContent(context.getString(R.string.str_photo_msg));
								String content = result.optString("content");
								JSONObject imgInfo = new JSONObject(content);
								String imageName = imgInfo.optString("url");
								String imageNameThumb = imgInfo.optString("thumb");
								chatItem.setVoiceUrl(imageName);
								chatItem.setThumbnail(imageNameThumb);
								chatItem.setMimeType("image/jpeg");
								chatItem.setContentType(contentType);

								if(imgInfo.has("width") && imgInfo.has("height")) {
									int originalWidth = imgInfo.optInt("width");
									int originalHeight  = imgInfo.optInt("height");
									if(originalWidth>0 && originalHeight>0) {
										float[] scaleSize = ImageUtils.calculateScaledSize(originalWidth, originalHeight, 150);
										chatItem.setWidth((int) scaleSize[0]);
										chatItem.setHeight((int) scaleSize[1]);
									}
								}
							}
							chatItem.setContactId(contact_uid);                          //设置联系人id
							// Appending the text 000 turns seconds into milliseconds, for example
							// 1234567890 becomes 1234567890000. A missing timer leaves just 000.
							chatItem.setTimeStamp(String.valueOf(result.optString("timer"))+"000");       //设置时间戳(秒转为毫秒)
							// Only ids not yet stored are written. For an id already present, delete
							// looks up the parsed item's own local id, which is unset, so the stored
							// message stays.
							if(!database.exists(CommonUtils.toLong(msg_id))) {
								database.update(chatItem);
							} else {
								database.delete(chatItem);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析聊天列表的json，生成实体
	 * */
	public static ChatListItem parseChatListItem(String jsonStr,Context context ) {
		// The item is created before parsing begins. After an exception the caller still gets it,
		// holding whatever fields were set before the failure.
		ChatListItem current = new ChatListItem();
		try {
			JSONObject datas = new JSONObject(jsonStr);
			// Several keys land in fields with other names: nick in ownerId, avatar in name,
			// online in age, distance in online, sex in enabled, time in url and timer in thumb.
			// ChatManager.insertChat and toSession read these fields back with the same pairing,
			// so both sides must change together.
			if(datas.has("oid")){
				current.chatId = datas.optString("oid");	
			}
			if(datas.has("newmsg")){
				current.unread = datas.optInt("newmsg");		
			}
			if(datas.has("time")){
				current.url = datas.optString("time");
			}
			if(datas.has("nick")){
				current.ownerId   = datas.optString("nick");
			}
			if(datas.has("avatar")){
				current.name    = datas.optString("avatar");
			}
			if(datas.has("online")){
				current.age = datas.optInt("online");
			}
			if(datas.has("gid")){
				current.groupId    = datas.optInt("gid");
			}
			if(datas.has("distance")){
				current.online    = datas.optInt("distance");
			}
			if(datas.has("msg")){
				String str    = datas.optString("msg");
				if(str!=null && !CommonUtils.isEmpty(str)){
					// msg holds a JSON array encoded as a string, and only its first element feeds
					// the preview. If that element is not an object, optJSONObject returns null
					// and parsing ends in the catch.
					JSONArray result = new JSONArray(str);
					if(result.length()>0){
					String  contentType   = result.optJSONObject(0).optString("content-type");	
					String content    = result.optJSONObject(0).optString("content");
					try {
						result.optJSONObject(0).optString("isbottle");
					} catch (Exception e) {
						// 忽略
					}
					
					if( contentType.equals("text") ) {
						current.signature = content;
						current.contentType = "text";
						current.setContentType("text");
					} else if( contentType.equals("bottle-text") ) {
						// The bottle variants get the same preview as their plain kinds with a
						// [漂流瓶] prefix. An unknown type leaves signature and contentType unset.
						current.signature = "[漂流瓶]" + content;
						current.contentType ="bottle-text";
						current.setContentType("bottle-text");
					} else if( contentType.equals("voice") ) {
						current.signature = context.getString(R.string.str_voice_msg);
						current.contentType ="voice";
						current.setContentType("voice");
					} else if( contentType.equals("bottle-voice") ) {
						current.signature = "[漂流瓶]" + context.getString(R.string.str_voice_msg);
						current.contentType="bottle-voice";
						current.setContentType("bottle-voice");
					} else if(contentType.equals("picture")) {

						current.signature = context.getString(R.string.str_photo_msg);
						current.contentType ="picture";
						current.setContentType("picture");
					}
				}
				}
			}
			if(datas.has("timer")){
				// Here the seconds are multiplied as a long instead of having text appended, so
				// 1234567890 becomes 1234567890000.
				current.thumb =String.valueOf(datas.optLong("timer")*1000L);
			}
			if(datas.has("sex")){
				current.enabled =datas.optInt("sex");
			}
			
			// distance is forced to 0 on every parse that succeeds. After an exception this line
			// is skipped.
			current.distance = 0;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return current;
	}

}
