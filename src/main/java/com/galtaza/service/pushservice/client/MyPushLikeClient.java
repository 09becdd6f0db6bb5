/*
 * Turns a like push of kind "124" into a notice. onDataReceived derives a feed type from the feed
 * id and requests the feed and sender details. onReponse matches the reply, builds a
 * pushLikeDataCell from feed and user info, and doResponse stores it. getLikeInfo reads the shared
 * cp and feedType fields when recording a request, so onDataReceived sets them first; likeRequests
 * and likeTypes keep each request's own values so a later push can't change them before its reply.
 */
package com.galtaza.service.pushservice.client;

import android.content.Context;

import com.galtaza.R;
import com.galtaza.log.Logger;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.HttpRequestSender;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.chat.ChatContact;
import com.galtaza.service.chat.ChatItem;
import com.galtaza.service.chat.ChatListItem;
import com.galtaza.service.chat.ChatManager;
import com.galtaza.service.pushservice.MyPushListener;
import com.galtaza.service.pushservice.MyPushService;
import com.galtaza.service.pushservice.MyPushUtils;
import com.galtaza.service.pushservice.PushMsgItem;
import com.galtaza.service.pushservice.protocol.Protocol;
import com.galtaza.service.pushservice.protocol.PushLikeProtocol;
import com.galtaza.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPushLikeClient implements ResponseCallback,
		MyPushListener {
	/**
	 * Current push; overwritten by each push and by each reply restored from likeRequests.
	 */
	protected PushLikeProtocol cp;
	/**
	 * 1 or 2, set per push and restored per reply; doResponse copies it into the saved push item.
	 */
	protected int feedType;
	private Context mContext;
	/**
	 * Id of the latest request only; pending requests are tracked by the two maps keyed by id.
	 */
	private Object getLikeInfoID;
	private HttpRequestSender requestSender;
	private Map<Object, PushLikeProtocol> likeRequests = new HashMap<Object, PushLikeProtocol>();
	private Map<Object, Integer> likeTypes = new HashMap<Object, Integer>();

	/**
	 * 事件处理
	 * 
	 */
	public void init(Context ctx, final MyPushService ss) {
		this.mContext = ctx;
		if (!ss.listeners.contains("124", this)) {
			ss.registerListener("124", this);
		}
	}

	@Override
	public void onDataReceived(Protocol p) {
		cp = (PushLikeProtocol) p;
		this.requestSender = ServiceLocator.getInstance(mContext)
				.getHttpSession();
		String feedid = String.valueOf(cp.feedId);
		String oid = cp.fromUid;
		// A feed id ending in "99" gives type 2, any other type 1; e.g. 12399 gives 2 and 12345
		// gives 1. Type 2 replies skip feed parsing and get the say-hello title.
		if (feedid.endsWith("99")) {
			feedType = 2;
		} else {
			feedType = 1;
		}
		// Both ids must be non-empty before any request is sent.
		if (!CommonUtils.isEmpty(feedid) && !CommonUtils.isEmpty(oid)) {
			getLikeInfo(oid, feedid);
		}

	}

	protected void getLikeInfo(String oid, String feedid) {
		getLikeInfoID = requestSender.sendRequestWithParams(this, new String[] {
				"cmiajax/?",
				"mod=snsfeed&func=get_feed&" + "oid=" + oid + "&"
						+ "feedid=" + feedid }, null,
				"REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
		// Keyed by the returned request id, so onReponse can find which push and type it answers.
		likeRequests.put(getLikeInfoID, cp);
		likeTypes.put(getLikeInfoID, feedType);
	}

	@Override
	public void onReponse(Object id, InputStream isData) throws IOException {
		String str = new String(CommonUtils.readBytes(isData));
		// Replies to unknown ids are read but otherwise ignored; known ones are removed from both
		// maps, so each is handled once.
		if (likeRequests.containsKey(id)) {
			cp = likeRequests.remove(id);
			// Restored here before doResponse reads it.
			feedType = likeTypes.remove(id);
			requestSender.cancelRequest(id);
			try {
				Logger.warn("dev-test", "mypushLikeClient--str:" + str);
				JSONObject result = new JSONObject(str);
				int retcode = result.optInt("retcode");
				// Only retcode 1 is handled; other codes drop the push without a notice.
				if (retcode == 1) {
					JSONObject data = result.optJSONObject("data");
					JSONObject oppUserinfo = data.optJSONObject("userinfo");

					pushLikeDataCell dldc = new pushLikeDataCell();

					// Feed details are read only for type 1; the feed's own type code picks which
					// fields hold the description and image.
					if (feedType == 1) {
						JSONObject feedInfo = data.optJSONObject("feed");
						String type = feedInfo.optString("type");
						// These codes take their description from feed.data.desc and set no image.
						if (type.equals("100") || type.equals("120")
								|| type.equals("150") || type.equals("121")) {
							dldc.feedDesc = feedInfo.optJSONObject("data")
									.optString("desc");
						} else if (type.equals("110")) {
							// 110 生日
							dldc.feedDesc = feedInfo.optString("birthinfo");
							dldc.feedImg = feedInfo.optString("birthicon");
						} else if (type.equals("130")) {
							// For 130, pids is an array, and its first entry's "580" and "130"
							// values become image and thumbnail.
							JSONObject imgWall = feedInfo.optJSONObject("data");
							JSONArray fids = imgWall.optJSONArray("pids");
							if (fids != null && fids.length() > 0) {
								JSONObject imgInfo = fids.optJSONObject(0);
								dldc.feedImg = imgInfo.optString("580");
								dldc.feedImgThumb = imgInfo.optString("130");
							}
							dldc.feedDesc = feedInfo.optJSONObject("data")
									.optString("desc");
						} else if (type.equals("140") || type.equals("101")) {
							// For 140 and 101, pids is an object keyed by id, and only the first
							// key from its iterator is used, so the chosen image follows the JSON
							// object's key order.
							JSONObject imgWall = feedInfo.optJSONObject("data");
							JSONObject fids = imgWall.optJSONObject("pids");
							if (fids != null && fids.length() > 0) {
								Iterator<String> it = fids.keys();
								if (it.hasNext()) {
									String pid = (String) it.next();
									JSONObject oneImg = fids
											.optJSONObject(pid);
									dldc.feedImg = oneImg.optString("580");
									dldc.feedImgThumb = oneImg.optString("130");
								}
							}
							dldc.feedDesc = feedInfo.optJSONObject("data")
									.optString("desc");
						}
						// Type 1 feeds with other codes still get this title, with description and
						// image left null.
						dldc.feedTitle = mContext
								.getString(R.string.str_get_zan_news);
					} else {
						dldc.feedTitle = mContext
								.getString(R.string.str_get_say_hello);
					}

					dldc.fromUid = oppUserinfo.optString("uid");
					dldc.fromNick = oppUserinfo.optString("nick");
					dldc.fromSex = oppUserinfo.optInt("sex");
					// The avatar is the "150" entry of the sender's avatar object.
					dldc.fromAvatar = oppUserinfo.optJSONObject("avatar")
							.optString("150");
					// The timestamp comes from the push, not the reply.
					dldc.timeStamp = cp.timeStamp;
					doResponse(dldc);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onFileDownloaded(Object id, InputStream isData)
			throws IOException {

	}

	/**
	 * 处理服务器返回
	 * 
	 */
	protected void doResponse(pushLikeDataCell dc) {
		ChatManager chatManager = ServiceLocator.getInstance(mContext)
				.getChatManager();
		// update chatList
		ChatContact chatContact = chatManager.getSession(dc.fromUid);
		int count = chatManager.countMessages(dc.fromUid);
		// A session and placeholder item are made only when the sender has no session and no
		// stored messages, so later likes from a known contact add nothing to the chat.
		if (chatContact == null && count <= 0) {
			// create chat contact
			ChatListItem cli = new ChatListItem();
			cli.chatId = dc.fromUid;
			cli.ownerId = dc.fromNick;
			cli.name = dc.fromAvatar;
			cli.unread = 0;
			cli.signature = dc.feedTitle;

			chatContact = chatManager.toSession(cli);

			// A null session skips the item, but the broadcast and push message below still
			// happen.
			if (chatContact != null) {
				ChatItem ci = new ChatItem();

				// 设置消息内容
				ci.setMsgId("0");
				// The item uses message id "0" and mime type "dynamic", its content is a JSON
				// object of feed title and description, and its timestamp gets three zeros
				// appended, e.g. "1234" to "1234000".
				ci.setStatus(1);
				ci.setBoxType(1);
				ci.setContactId(dc.fromUid);
				ci.setTimeStamp(dc.timeStamp + "000");
				ci.setAck(1);
				ci.setAvatar(dc.fromAvatar);
				ci.setNickname(dc.fromNick);

				ci.setVoiceUrl(dc.feedImg);
				ci.setThumbnail(dc.feedImgThumb);
				ci.setMimeType("dynamic");
				try {
					JSONObject content = new JSONObject();
					content.put("title", dc.feedTitle);
					content.put("desc", dc.feedDesc);
					ci.setContent(content.toString());
				} catch (Exception e) {
					// If building the JSON fails, the item is saved without content.
					e.printStackTrace();
				}

				chatContact.saveChatItem(ci, mContext);
			}

		}
		// 发出更新消息数量标记
		CommonUtils.sendActionBroadcast(mContext,
				"com.galtaza.activity.message.messageBox", "updateCount");
		// The count broadcast and the push message run for every handled reply, new contact or
		// not.
		PushMsgItem item = new PushMsgItem();
		item.cmd = "124";
		item.nick = dc.fromNick;
		item.uid = dc.fromUid;
		item.sex = dc.fromSex;
		item.type = feedType;
		MyPushUtils.savePushMsg(mContext, item);
	}

	/**
	 * Values gathered from one reply and handed to doResponse.
	 */
	protected class pushLikeDataCell {
		public String fromUid;
		public String fromNick;
		public int fromSex;
		public int feedType;
		public String feedImg;
		public String feedImgThumb;
		public String feedTitle;
		public String feedDesc;
		public String fromAvatar;
		public String timeStamp;
	}
}
