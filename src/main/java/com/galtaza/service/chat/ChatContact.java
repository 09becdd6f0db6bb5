/*
 * Holds one chat partner's profile fields and sends that partner's chat messages, bottle requests
 * and bottle replies over HTTP, then handles the server replies. Each send stores the returned
 * request id in pendingRequests with a marker: the local row id for a chat message, -1 for a
 * bottle send or bottle request, and -2 for a reply to a picked bottle. onReponse reads that
 * marker to choose how to parse the reply. Chat replies update the database row and fire
 * dispatcher events, while bottle replies are parsed with Gson and posted to the UI Handler. A
 * ConnectionError event marks every pending chat message with status 2101.
 */
package com.galtaza.service.chat;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galtaza.bean.PickupBottleInfo;
import com.galtaza.bean.ReadBottleInfo;
import com.galtaza.log.Logger;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.HttpRequestSender;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.event.EventBus;
import com.galtaza.service.event.EventListener;
import com.galtaza.service.file.FileCache;
import com.galtaza.service.login.UserProfile;
import com.galtaza.service.pushservice.MyPushListener;
import com.galtaza.service.pushservice.MyPushUtils;
import com.galtaza.service.pushservice.PushMsgItem;
import com.galtaza.service.pushservice.protocol.Protocol;
import com.galtaza.util.Base64Utils;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.MessageDatabase;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话人
 */
public class ChatContact implements EventListener,ChatRepository,ResponseCallback,MyPushListener {
	/**
	 * Maps each request id returned by sendRequestWithParams to its marker. Entries are added by
	 * the synchronized send methods and removed by onReponse when the reply arrives, or by onEvent
	 * when the connection fails.
	 */
	private final HashMap<Object, Long>	pendingRequests	= new HashMap<Object, Long>();
	/**
	 * Event names dispatched through the chat manager's dispatcher with this contact as the
	 * source.
	 */
	public static final String		EVENT_NEW_CHAT_ITEM	= "com.galtaza.service.chat.ChatContact.CONTACT_EVENT_NEW_CHAT_ITEM";
	public static final String		EVENT_CHAT_ITEM_UPDATE	= "com.galtaza.service.chat.ChatContact.CONTACT_EVENT_CHAT_ITEM_UPDATE";
	public static final String		EVENT_REFRESH_ITEM	= "com.galtaza.service.chat.ChatContact.CONTACT_EVENT_REFRESH_ITEM";
	/**
	 * The MSG_SYNCHRONIZE_* and MSG_GET_BOTTLE_MSG names are chosen by addErrorListener from the
	 * numeric codes 2000 to 2103.
	 */
	public static final String		MSG_SYNCHRONIZE_ERR_AUTH	= "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_AUTH";
	public static final String		MSG_SYNCHRONIZE_FAILED	= "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_FAILED";
	public static final String		MSG_SYNCHRONIZE_ERR_TEASER	= "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_TEASER";
	public static final String		MSG_SYNCHRONIZE_ERR_SEX	= "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_SEX";
	public static final String		MSG_SYNCHRONIZE_ERR_BLACK_SITE	= "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_BLACK_SITE";
	public static final String		MSG_SYNCHRONIZE_ERR_BLACK_SELF	= "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_BLACK_SELF";
	public static final String		MSG_SYNCHRONIZE_ERR_DATE	= "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_DATE";
	public static final String		MSG_SYNCHRONIZE_ERR_LEOBUD	= "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_LEOBUD";
	public static final String		MSG_SYNCHRONIZE_ERR_EVERYDAY_LIMIT	= "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_EVERYDAY_LIMIT";
	public static final String		MSG_SYNCHRONIZE_ERR_EVERYDAY_NEW	= "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_EVERYDAY_NEW";
	public static final String		MSG_SYNCHRONIZE_ERR_NO_SERVICE	= "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_NO_SERVICE";
	public static final String		MSG_SYNCHRONIZE_ERR_EXPIRE_SERVICE	= "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_EXPIRE_SERVICE";
	public static final String		MSG_SYNCHRONIZE_ERR_EXPIRE_MAN_SERVICE	= "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_EXPIRE_MAN_SERVICE";
	public static final String		MSG_SYNCHRONIZE_ERR_EXPIRE_MAN_SERVICE_END	= "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_EXPIRE_MAN_SERVICE_END";
	public static final String		MSG_SYNCHRONIZE_ERR_BLACK_OPP	= "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_BLACK_OPP";
	public static final String		MSG_SYNCHRONIZE_ERR_NO_AUTH	= "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_NO_AUTH";
	public static final String		MSG_SYNCHRONIZE_ERR_WAIT_AUTH	= "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_WAIT_AUTH";
	public static final String		MSG_SYNCHRONIZE_ERR_UPLOAD_ARM_ERROR	= "com.galtaza.service.chat.ChatContact.MSG_SYNCHRONIZE_ERR_UPLOAD_ARM_ERROR";
	public static final String		MSG_GET_BOTTLE_MSG	= "com.galtaza.service.chat.ChatContact.MSG_GET_DRTFT_BOTTLE_MSG";

	public static String			EVENT_ERROR_EVENT	= "com.galtaza.service.chat.ChatContact.CONTACT_EVENT_ERROR_EVENT";

	private final ArrayList<ChatItem>		chatItems	= new ArrayList<ChatItem>();
	private String				uid;
	private String				nickName;
	private int				online;
	private String				contentType;
	private int				userSex;
	private String				thumbnailUrl;
	private String				ctime;
	private int					unreadCount;
	private String				lastMsg;
	private Context				context;
	/**
	 * The current user's profile. After a successful chat send, onReponse writes the contact id
	 * into its lastChatUid.
	 */
	private UserProfile		chatRecordDao;
	private FileCache			fileCacheManager;
	private HttpRequestSender	requestSender;
	private EventBus			eventBus;
	private MessageDatabase		dbHelper;
	private int gid;
	/**
	 * Receives bottle results from postPickupBottle and postReadBottle. Only the two-argument
	 * constructor sets it, so bottle requests need a contact built that way.
	 */
	Handler uiHandler;
	/**
	 * Holds the last parsed reply to sendPickedBottleReply, or null when that reply could not be
	 * parsed.
	 */
	private ReadBottleInfo		readBottleInfo;

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	private int	distance;
	private int	status;

	/**
	 * Wires the profile, HTTP sender, file cache and event bus from ServiceLocator, then
	 * subscribes to ConnectionError so pending sends can be failed. dbHelper is set only by the
	 * MessageDatabase constructor.
	 */
	public ChatContact(Context context){
		this.context = context;
		this.chatRecordDao = ServiceLocator.getInstance(context).getUserInfoProvider().getProfile();
		this.requestSender = ServiceLocator.getInstance(context).getHttpSession();
		this.fileCacheManager = ServiceLocator.getInstance(context).getFileStore();
		this.eventBus = ServiceLocator.getInstance(context).getEventDispatcher();
		eventBus.subscribe(this, "com.galtaza.http.ConnectionError");
	}
	/**
	 * Same wiring as the Context constructor, and also keeps the Handler that bottle results are
	 * posted to.
	 */
	public ChatContact(Context context,Handler hander){
		this.context = context;
		this.uiHandler=hander;
		this.chatRecordDao = ServiceLocator.getInstance(context).getUserInfoProvider().getProfile();
		this.requestSender = ServiceLocator.getInstance(context).getHttpSession();
		this.fileCacheManager = ServiceLocator.getInstance(context).getFileStore();
		this.eventBus = ServiceLocator.getInstance(context).getEventDispatcher();
		eventBus.subscribe(this, "com.galtaza.http.ConnectionError");
	}

	/**
	 * Sets only dbHelper. The context, sender, file cache and event bus stay null until initialize
	 * is called, so call initialize before sending.
	 */
	public ChatContact(MessageDatabase database){
		this.dbHelper = database;
	}

	/**
	 * 初始化用户服务
	 */
	public void initialize(Context context){
		// Repeats the Context constructor's wiring, including the ConnectionError subscription,
		// for a contact built from a database.
		this.context = context;
		this.chatRecordDao = ServiceLocator.getInstance(context).getUserInfoProvider().getProfile();
		this.requestSender = ServiceLocator.getInstance(context).getHttpSession();
		this.fileCacheManager = ServiceLocator.getInstance(context).getFileStore();
		this.eventBus = ServiceLocator.getInstance(context).getEventDispatcher();
		eventBus.subscribe(this, "com.galtaza.http.ConnectionError");
	}

	public ArrayList<ChatItem> getChatItems() {
	    return chatItems;
    }

	public String getLastMsg() {
	    return lastMsg;
    }

	public void setLastMsg(String lastString) {
		this.lastMsg = lastString;
    }

	public int getUserSex() {
	    return this.userSex;
    }

	public void setUserSex(int sex) {
		this.userSex = sex;
    }

	public void setCtime(String lastTime) {
		this.ctime = lastTime;
    }

	public String getCtime() {
	    return this.ctime;
    }

	public void setStatus(int status) {
		this.status = status;
    }

	public int getStatus() {
	    return this.status;
    }

	/**
	 * These ChatRepository accessors return contact fields: the table name is the nickname, the
	 * database name is the thumbnail URL, the version is the unread count, and the id column is
	 * the uid.
	 */
	@Override
	public String getTableName() {
		return nickName;
    }

	@Override
	public String getDatabaseName() {
		return thumbnailUrl;
    }

	@Override
	public int getVersion() {
		return unreadCount;
    }

	@Override
	public String getIdColumn() {
		return uid;
    }

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public void setUnreadCount(int cnt) {
		this.unreadCount = cnt;
	}

	public void setGid(int gid){
		this.gid = gid;
	}

	public int getGid(){
		return this.gid;
	}

	public void setOnline(int online) {
		this.online = online;
	}

	public int getOnline() {
		return this.online;
	}

	/**
	 * 设置聊天距离
	 */
	public void setDistance(int distance) {
		this.distance = distance;
	}

	/**
	 * 获取聊天距离
	 */
	public int getDistance() {
		return this.distance;
	}

	/**
	 * 分页加载聊天记录
	 */
	public List<ChatItem> loadChatItems(Integer maxRowId) {
		List<ChatItem> maps = new ArrayList<ChatItem>();
		// Without a uid the method returns an empty list and never touches the database. Otherwise
		// it passes paging by maxRowId to dbHelper.
		if (uid == null || CommonUtils.isEmpty(uid))
			return maps;
		maps = dbHelper.getChatItems(uid, maxRowId);
		return maps;
	}

	/**
	 * Always answers false, whatever timestamp is passed.
	 */
	@Override
    public boolean exists(Long localTimestamp) {
	    return false;
    }

	/**
	 * 插入聊天记录
	 */
	public long saveChatItem(ChatItem item, Context context) {
		return dbHelper.insert(item, context);
	}

	/**
	 * 更新聊天记录
	 */
	public void updateChatItem(ChatItem item) {
		dbHelper.update(item);
	}

	protected void registerUpdateListener() {
		// Dispatches EVENT_CHAT_ITEM_UPDATE with this contact as the source. It needs the context
		// field to be set.
		ChatManager manager = ServiceLocator.getInstance(context).getChatManager();
		MessageDispatcher dispatcher = manager.getDispatcher();
		dispatcher.dispatch(this, EVENT_CHAT_ITEM_UPDATE);
	}

	/**
	 * 获得item最新状态
	 */
	public ChatItem getChatItem(long id) {
		// The long id is narrowed with intValue, so ids above Integer.MAX_VALUE wrap around. For
		// example, 2147483648 becomes -2147483648.
		return dbHelper.getChatItemById(Long.valueOf(id).intValue());
	}

	/**
	 * 发送聊天消息（文字、语音、图片）
	 */
	@Override
	public synchronized long insert(ChatItem chatItem, Context context) {
		// Stores the context for later dispatcher calls. It then makes sure the item has a row id,
		// builds a request from the MIME type and records the id as this request's marker.
		this.context = context;
		long msgID;
		// An id of 0 means the item has not been stored yet. A nonzero id, as on a resend, reuses
		// the existing row and skips the insert.
		if (chatItem.getId() == 0) {
			msgID = dbHelper.insert(chatItem, context);
			chatItem.setId((int) msgID);
			// Records this content as the conversation's latest entry with status 2 and the
			// current time in milliseconds as a string.
			dbHelper.updateMessageRecord(chatItem.getContactId(), chatItem.getContent(), 2, System.currentTimeMillis() + "",
					chatItem.getContentType());
		} else {
			msgID = chatItem.getId();
		}
		// The uid field is overwritten with the item's contact. onReponse later reads this field
		// back as the contact id of the answered message.
		uid = chatItem.getContactId();
		Object httpId = null;
		StringBuilder sb = new StringBuilder();
		// Only three MIME types are handled. For any other type no request is sent, httpId stays
		// null, and the row id is stored under a null key.
		if (chatItem.getMimeType().equals("text/plain")) {
			// 发送文字
			sb.append("mod=msg&func=sendmsg&source=app");
			sb.append("&oid=");
			sb.append(uid);
			sb.append("&content=");
			// Text is URL-encoded through encodeParam. For example, "a b&c" becomes "a+b%26c".
			sb.append(encodeParam(chatItem.getContent()));
			// The path and the query go as a two-element array. Text has no body map, so null is
			// passed.
			httpId = requestSender.sendRequestWithParams(ChatContact.this, new String[] { "cmiajax/?", sb.toString() }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} else if (chatItem.getMimeType().equals("audio/amr")) {
			// 发送语音
			sb.append("mod=msg&func=sendvoice&source=app");
			sb.append("&oid=");
			sb.append(uid);
			sb.append("&dur=");
			sb.append(chatItem.getVoiceLength());
			HashMap<String, String> data = new HashMap<String, String>();
			InputStream is = null;
			// The voice file is read whole from the file cache, Base64-encoded into "is", and sent
			// with form field name "file". If opening or reading fails, the error is printed and
			// the request still goes out with an empty map.
			try {
				is = fileCacheManager.openStream(chatItem.getVoiceUrl());
				if (is != null) {
					byte[] bytes = CommonUtils.readBytes(is);
					if (bytes != null) {
						is = new ByteArrayInputStream(bytes);
						data.put("is", Base64Utils.encode(is));
						data.put("formName", "file");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				CommonUtils.closeQuietly(is);
			}
			httpId = requestSender.sendRequestWithParams(ChatContact.this, new String[] { "cmiajax/?", sb.toString() }, data, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} else if (chatItem.getMimeType().equals("image/jpeg")) {
			sb.append("mod=msg&func=sendpic&source=app");
			sb.append("&oid=");
			sb.append(uid);

			HashMap<String, String> data = new HashMap<String, String>();
			InputStream is = null;
			try {
				is = fileCacheManager.openStream(chatItem.getVoiceUrl());
				if (is != null) {
					byte[] bytes = CommonUtils.readBytes(is);
					if (bytes != null) {
						is = new ByteArrayInputStream(bytes);
						data.put("is", Base64Utils.encode(is));
						data.put("formName", "file");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				CommonUtils.closeQuietly(is);
			}
			httpId = requestSender.sendRequestWithParams(ChatContact.this, new String[] { "cmiajax/?", sb.toString() }, data, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		}
		// The positive row id as marker tells onReponse to treat the reply as a chat-message
		// receipt.
		pendingRequests.put(httpId, msgID);
		return msgID;
	}
	public synchronized void sendPickedBottleReply(PickupBottleInfo pickupBottleInfo,Context context){
		this.context = context;
		Object httpId = null;
		// Marker -2 makes onReponse parse the reply as ReadBottleInfo and post it to the Handler
		// with what 203.
		long msgID=-2;
		StringBuilder sb = new StringBuilder();
		String type;
		// Bottle type "1" is sent as bottle-text. Any other value is sent as bottle-voice.
		if (pickupBottleInfo.getData().getType().equals("1")) {
			type="bottle-text";
		}else{
			type="bottle-voice";
		}
			// 发送文字
			sb.append("mod=msg&" + "func=send_after_get_bottle&bid=" + pickupBottleInfo.getData().getBid() + "&bottle=" + type + "&source=app");
			sb.append("&content=");
			sb.append(pickupBottleInfo.getData().getContent());
			sb.append("&oid=");
			sb.append(pickupBottleInfo.getData().getUid());
			httpId = requestSender.sendRequestWithParams(ChatContact.this, new String[] { "cmiajax/?", sb.toString() }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
			pendingRequests.put(httpId, msgID);
	}
	public synchronized void sendBottleMessage(String msg, Context context,String mimeType,ChatItem chatItem) {
		this.context = context;
		// Marker -1 makes onReponse parse the reply as PickupBottleInfo and post it with what
		// 2103. No local row is written for these sends.
		long msgID=-1;
		Object httpId = null;
		StringBuilder sb = new StringBuilder();

		// chatItem is read only by the voice and image branches, so text sends may pass null for
		// it.
		if (mimeType.equals("text/plain")) {
			// 发送文字
			sb.append("mod=msg&func=sendbottlemsg&source=app");
			sb.append("&content=");
			sb.append(encodeParam(msg));
			String[] url =new String[] { "cmiajax/?", sb.toString() };
			// The text branch fetches the sender again with the given context, so it works even
			// when the field was never wired. The voice and image branches use the existing field.
			requestSender = ServiceLocator
					.getInstance(context)
					.getHttpSession();
			requestSender.toString();
			httpId = requestSender.sendRequestWithParams(this, new String[] { "cmiajax/?", sb.toString() }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} else if (mimeType.equals("audio/amr")) {
			// 发送语音
			sb.append("mod=msg&func=sendbottlevoice&source=app");
			sb.append("&dur=");
			sb.append(chatItem.getVoiceLength());
			HashMap<String, String> data = new HashMap<String, String>();
			InputStream is = null;
			try {
				is = fileCacheManager.openStream(chatItem.getVoiceUrl());
				if (is != null) {
					byte[] bytes = CommonUtils.readBytes(is);
					if (bytes != null) {
						is = new ByteArrayInputStream(bytes);
						data.put("is", Base64Utils.encode(is));
						data.put("formName", "file");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				CommonUtils.closeQuietly(is);
			}
			httpId = requestSender.sendRequestWithParams(ChatContact.this, new String[] { "cmiajax/?", sb.toString() }, data, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} else if (mimeType.equals("image/jpeg")) {
			// Images are sent under the same sendbottlevoice function as voice, with oid taken
			// from the uid field.
			sb.append("mod=msg&func=sendbottlevoice&source=app");
			sb.append("&oid=");
			sb.append(uid);

			HashMap<String, String> data = new HashMap<String, String>();
			InputStream is = null;
			try {
				is = fileCacheManager.openStream(chatItem.getVoiceUrl());
				if (is != null) {
					byte[] bytes = CommonUtils.readBytes(is);
					if (bytes != null) {
						is = new ByteArrayInputStream(bytes);
						data.put("is", Base64Utils.encode(is));
						data.put("formName", "file");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				CommonUtils.closeQuietly(is);
			}
			httpId = requestSender.sendRequestWithParams(ChatContact.this, new String[] { "cmiajax/?", sb.toString() }, data, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		}
		pendingRequests.put(httpId, msgID);
	}

	/**
	 * 删除所有聊天的记录（当前版本未实现）
	 */
	@Override
	public boolean removeAll(List<String> list) {
		// Always throws, so callers cannot use it to clear records.
		throw new RuntimeException("not impl in this version");
	}

	/**
	 * 通知新的聊天记录
	 */
	@Override
	public boolean update(ChatItem item) {
		// The item argument is not read. The method only dispatches EVENT_NEW_CHAT_ITEM for this
		// contact and always returns true.
		ChatManager chatManager = ServiceLocator.getInstance(context).getChatManager();
		MessageDispatcher dispatcher = chatManager.getDispatcher();
		dispatcher.dispatch(this, EVENT_NEW_CHAT_ITEM);
		return true;
	}

	/**
	 * 分发聊天事件
	 */
	public boolean addListener(ChatContact listener, String event) {
		// Dispatches the given event with listener as the source, and always returns true.
		ChatManager chatManager = ServiceLocator.getInstance(context).getChatManager();
		MessageDispatcher dispatcher = chatManager.getDispatcher();
		dispatcher.dispatch(listener, event);
		return true;
	}

	/**
	 * 按错误码分发聊天错误事件
	 */
	public boolean addErrorListener(ChatContact listener, int msgError) {
		ChatManager chatManager = ServiceLocator.getInstance(context).getChatManager();
		MessageDispatcher dispatcher = chatManager.getDispatcher();
		// Maps an error code to an event name. For example, 2007 becomes
		// MSG_SYNCHRONIZE_ERR_EVERYDAY_LIMIT. A code with no case, such as 2013, dispatches the
		// empty string.
		String event = "";
		switch (msgError) {
			case 2000:
				event = MSG_SYNCHRONIZE_ERR_AUTH;
				break;
			case 2001:
				event = MSG_SYNCHRONIZE_ERR_TEASER;
				break;
			case 2002:
				event = MSG_SYNCHRONIZE_ERR_SEX;
				break;
			case 2003:
				event = MSG_SYNCHRONIZE_ERR_BLACK_SITE;
				break;
			case 2004:
				event = MSG_SYNCHRONIZE_ERR_BLACK_SELF;
				break;
			case 2005:
				event = MSG_SYNCHRONIZE_ERR_DATE;
				break;
			case 2006:
				event = MSG_SYNCHRONIZE_ERR_LEOBUD;
				break;
			case 2007:
				event = MSG_SYNCHRONIZE_ERR_EVERYDAY_LIMIT;
				break;
			case 2008:
				event = MSG_SYNCHRONIZE_ERR_EVERYDAY_NEW;
				break;
			case 2009:
				event = MSG_SYNCHRONIZE_ERR_NO_SERVICE;
				break;
			case 2010:
				event = MSG_SYNCHRONIZE_ERR_EXPIRE_SERVICE;
				break;
			case 2011:
				event = MSG_SYNCHRONIZE_ERR_EXPIRE_MAN_SERVICE;
				break;
			case 2012:
				event = MSG_SYNCHRONIZE_ERR_EXPIRE_MAN_SERVICE_END;
				break;
			case 2014:
				event = MSG_SYNCHRONIZE_ERR_BLACK_OPP;
				break;
			case 2099:
				event = MSG_SYNCHRONIZE_ERR_NO_AUTH;
				break;
			case 2100:
				event = MSG_SYNCHRONIZE_ERR_WAIT_AUTH;
				break;
			case 2101:
				event = MSG_SYNCHRONIZE_FAILED;
				break;
			case 2102:
				event = MSG_SYNCHRONIZE_ERR_UPLOAD_ARM_ERROR;
				break;
			case 2103:
				event = MSG_GET_BOTTLE_MSG;
				break;
			default:
				break;
		}
		dispatcher.dispatch(listener, event);
		return true;
	}

	/**
	 * 处理来自服务器的聊天消息：通知新消息； 更新最后一条聊天记录
	 */
	public void handleIncomingMessage(ChatItem item, Context context) {
		// The dispatcher's listener map is keyed by contact id. The last-message summary is
		// updated in both paths, before the open-conversation check.
		ChatManager chatManager = ServiceLocator.getInstance(context).getChatManager();
		MessageDispatcher dispatcher = ServiceLocator.getInstance(context).getChatManager().getDispatcher();
		Map<String, List<MessageListener>> disMap = dispatcher.getListeners();
		// 更新chatmanager内存对应的LAST MESSAGE
		chatManager.updateLastMessage(item.getContactId(), item.getContent(), item.getTimeStamp(), item.getContentType());
		// 当前聊天会话同步聊天并更新
		if (disMap != null && disMap.containsKey(item.getContactId())) {
			// 插入新消息
			update(item);
			// When the conversation is open, the message is removed from the chat manager, which
			// skips voice messages. The message must also have a non-empty server id that parses
			// to a value above 0.
			if (!item.getMimeType().equals("audio/amr") && !CommonUtils.isEmpty(item.getMsgId()) && CommonUtils.toLong(item.getMsgId()) > 0) {
				chatManager.removeMessage(item.getMsgId());
			}
		} else {
			// With no open conversation for the sender, the message box is told to refresh, the
			// chat manager's clearUnread is called, and the message is stored as a push item.
			CommonUtils.sendActionBroadcast(context, "com.galtaza.activity.message.messageBox", "updateInfo");
			chatManager.clearUnread(item.getContactId());
			// 保存推送消息
			PushMsgItem pushMsgItem = new PushMsgItem();
			pushMsgItem.cmd = "122";
			pushMsgItem.nick = item.getNickname();
			pushMsgItem.uid = item.getContactId();
			pushMsgItem.content = item.getContent();
			pushMsgItem.contentType = item.getContentType();
			MyPushUtils.savePushMsg(context, pushMsgItem);
		}
	}

	/**
	 * 处理聊天记录： 更新最后一条聊天记录
	 */
	public void notifyChatItemUpdate(ChatItem item, Context context) {
		// The last message is always updated. The update event fires only when a listener is
		// registered under the item's contact id.
		ChatManager chatManager = ServiceLocator.getInstance(context).getChatManager();
		MessageDispatcher dispatcher = ServiceLocator.getInstance(context).getChatManager().getDispatcher();
		Map<String, List<MessageListener>> disMap = dispatcher.getListeners();
		// 更新chatmanager内存对应的LAST MESSAGE
		chatManager.updateLastMessage(item.getContactId(), item.getContent(), item.getTimeStamp(), item.getContentType());
		// 当前聊天会话同步聊天并更新
		if (disMap != null && disMap.containsKey(item.getContactId())) {
			addListener(this, EVENT_CHAT_ITEM_UPDATE);
		}
	}

	/**
	 * 刷新聊天记录
	 */
	public void notifyRefresh(String uid, Context context) {
		// Fires EVENT_REFRESH_ITEM only if a listener is registered under the given uid, and
		// changes nothing otherwise.
		MessageDispatcher dispatcher = ServiceLocator.getInstance(context).getChatManager().getDispatcher();
		Map<String, List<MessageListener>> disMap = dispatcher.getListeners();
		// 当前聊天会话同步聊天并更新
		if (disMap != null && disMap.containsKey(uid)) {
			addListener(this, EVENT_REFRESH_ITEM);
		}
	}

	/**
	 * 删除聊天记录
	 */
	@Override
	public boolean delete(ChatItem chatItem) {
		// Uses the local row id as a string as the message id, and returns the chat manager's
		// removal result.
		String id = String.valueOf(chatItem.getId());
		return isMessageRead(id);
	}

	/**
	 * 按消息id删除本地聊天记录
	 */
	public boolean isMessageRead(String msgId) {
		ChatManager chatManager = ServiceLocator.getInstance(context).getChatManager();
		// Removes the stored chat with this id through the chat manager and returns its result.
		return chatManager.removeChatById(msgId);
	}

	/**
	 * 删除最近联系人会话
	 */
	public boolean checkContactFlag(String uid) {
		ChatManager chatManager = ServiceLocator.getInstance(context).getChatManager();
		// Deletes the recent-contact session for uid through the chat manager and returns its
		// result.
		return chatManager.deleteSessionByUid(uid);
	}

	/* 接收消息回执并回调 */
	@Override
	public synchronized void onReponse(Object httpId, InputStream is) throws IOException {
		// The request id must still be in pendingRequests; an unknown id makes get return null and
		// the unboxing throws. The senders and this method are synchronized, so a quick reply waits
		// until its sender has recorded the id (else the request stayed queued and was sent again).
		// The entry is removed before the reply is handled, so a later ConnectionError no longer
		// marks this message as failed.
		long msgID = pendingRequests.get(httpId).longValue();
		pendingRequests.remove(httpId);
		requestSender.cancelRequest(httpId);
		// The three marker checks exclude each other, so a reply goes through at most one branch.
		if(msgID==-2){
			// The whole body is read and decoded with the platform default charset.
			String bottleJson = new String(CommonUtils.readBytes(is));
			Logger.warn("dev-test", "chatContact-发送聊天信息返回嫖客漂流瓶捞取："+bottleJson);
			Gson gson = new Gson();
			try {
				readBottleInfo=gson.fromJson(bottleJson.trim(), ReadBottleInfo.class);
				postReadBottle(readBottleInfo);
			} catch (Exception e) {
				// On a parse failure null is posted, so the UI still gets a reply.
				readBottleInfo = null;
				postReadBottle(readBottleInfo);
				e.printStackTrace();
			}
		}
		// Replies to a bottle send or bottle request. If parsing fails, an empty PickupBottleInfo
		// is posted so the UI still gets a reply.
		if(msgID==-1){
			String bottleJson = new String(CommonUtils.readBytes(is));
			Logger.warn("dev-test", "chatContact-发送聊天信息返回："+bottleJson);
			Gson gson = new Gson();
			try {
				PickupBottleInfo pickupBottleInfo=gson.fromJson(bottleJson.trim(), PickupBottleInfo.class);
				postPickupBottle(pickupBottleInfo);
			} catch (Exception e) {
				e.printStackTrace();
				postPickupBottle(new PickupBottleInfo());
			}
		}
		// 大于0时代表点对点消息
		if (msgID > 0) {
			String pushBack = new String(CommonUtils.readBytes(is));
			Logger.warn("dev-test", "chatContact-发送聊天信息返回："+pushBack);
			ChatItem message;
			try {
				JSONObject purchasePushBack = new JSONObject(pushBack);
				int statusCode;
				// 更新本地状态和服务器状态
				message = dbHelper.getChatItemById((int) msgID);
				message.setBoxType(2);
				message.setContactId(uid);
				// If the JSON has no retcode, the row is not updated and no event fires.
				if (purchasePushBack.has("retcode")) {
					statusCode = purchasePushBack.optInt("retcode");
					// retcode 1 means the send succeeded.
					if (statusCode == 1) {
						JSONObject getData = purchasePushBack.optJSONObject("data");
						if (getData.has("timer")) {
							// The server time is appended with "000", which turns seconds into
							// milliseconds. For example, "123" becomes "123000".
							message.setTimeStamp((getData.optString("timer")) + "000");
						}
						statusCode = 1;
						// Records this contact as lastChatUid on the shared profile after a
						// successful send.
						chatRecordDao.lastChatUid = message.getContactId();
						String id = getData.optString("iid");
						message.setStatus(statusCode);
						if (!CommonUtils.isEmpty(id))
							message.setMsgId(id);
						// The cached voice or image file is renamed to the server's url, so its
						// local path matches the name the server returned. Images also store the
						// server thumbnail.
						if (message.getMimeType().equals("audio/amr")) {
							String filename = getData.optString("url");
							fileCacheManager.renameFile(message.getVoiceUrl(), filename, null);
							message.setVoiceUrl(filename);
						} else if (message.getMimeType().equals("image/jpeg")) {
							String filename = getData.optString("url");
							String thubcnailName = getData.optString("thumb");
							fileCacheManager.renameFile(message.getVoiceUrl(), filename, "");
							message.setVoiceUrl(filename);
							message.setThumbnail(thubcnailName);
						}
						// 更新聊天会话的状态
						updateChatItem(message);
						dbHelper.updateMessageRecord(message.getContactId(), message.getContent(), statusCode, message.getTimeStamp(), message.getContentType());
						addListener(this, EVENT_CHAT_ITEM_UPDATE);
					} else {
						// 获取服务错误码
						JSONObject getDatas = purchasePushBack.optJSONObject("data");
						int code = getDatas.optInt("code");
						int msgError;
						// A retcode of -4 always gives 2101. Otherwise data.code is mapped. For
						// example, retcode 0 with code -7 gives 2007, which addErrorListener
						// dispatches as MSG_SYNCHRONIZE_ERR_EVERYDAY_LIMIT.
						if (statusCode == -4) {
							msgError = 2101;
						} else if (code == 0) {
							msgError = 2000;
						} else if (code == -1) {
							msgError = 2001;
						} else if (code == -2) {
							msgError = 2002;
						} else if (code == -3) {
							msgError = 2003;
						} else if (code == -4) {
							// Code -4 is reported as 2102 for voice messages and as 2004 for all
							// other types.
							if (message.getMimeType().equals("audio/amr")) {
								msgError = 2102;
							} else {
								msgError = 2004;
							}
						} else if (code == -5) {
							msgError = 2005;
						} else if (code == -6) {
							msgError = 2006;
						} else if (code == -7) {
							msgError = 2007;
						} else if (code == -8) {
							msgError = 2008;
						} else if (code == -9) {
							msgError = 2009;
						} else if (code == -10) {
							msgError = 2010;
						} else if (code == -11) {
							msgError = 2011;
						} else if (code == -12) {
							msgError = 2012;
						} else if (code == -14) {
							msgError = 2014;
						} else if (code == -99) {
							msgError = 2099;
						} else if (code == -100) {
							msgError = 2100;
						} else {
							// Any code not listed above falls back to 2101.
							msgError = 2101;
						}
						message.setStatus(msgError);
						updateChatItem(message);
						dbHelper.updateMessageRecord(message.getContactId(), message.getContent(), msgError, message.getTimeStamp(), message.getContentType());
						addErrorListener(this, msgError);
					}
				}
			} catch (JSONException e) {
				// A reply that is not valid JSON marks the row 2101. It fires the update event,
				// not an error event.
				e.printStackTrace();
				message = dbHelper.getChatItemById((int) msgID);
				message.setBoxType(2);
				message.setContactId(uid);
				int statusCode = 2101;
				message.setStatus(statusCode);
				updateChatItem(message);
				dbHelper.updateMessageRecord(message.getContactId(), message.getContent(), statusCode, message.getTimeStamp(), message.getContentType());
				addListener(this, EVENT_CHAT_ITEM_UPDATE);
			}

		}
	}

	@Override
	public void onFileDownloaded(Object httpId, InputStream is) throws IOException {
	}
	/**
	 * 网络异常时将所有未完成的发送标记为失败
	 */
	@Override
	public void onEvent(Object source, String event) {
		// Only ConnectionError is handled. Other events are ignored.
		if (event.equals("com.galtaza.http.ConnectionError")) {
			if (pendingRequests != null) {
				// 更新数据库，commit chatItems变更动作
				Set<Map.Entry<Object, Long>> results = pendingRequests.entrySet();
				Iterator<Map.Entry<Object, Long>> iter = results.iterator();
				// Uses Iterator.remove so entries can be dropped while the loop runs without a
				// ConcurrentModificationException. Every pending chat message is marked 2101 and
				// the map ends up empty.
				while (iter.hasNext()) {
					Map.Entry<Object, Long> entry = iter.next();
					// Example: a marker of 42 becomes the string "42" and then the row id 42.
					String val = entry.getValue().toString();
					iter.remove();
					// Bottle markers are removed but skipped, so bottle sends get no failure
					// status and no event.
					if (entry.getValue().longValue() < 0)
						continue;
					ChatItem message = dbHelper.getChatItemById(Long.valueOf(val).intValue());
					int statusCode = 2101;
					message.setStatus(statusCode);
					updateChatItem(message);
					dbHelper.updateMessageRecord(message.getContactId(), message.getContent(), statusCode, message.getTimeStamp(), message.getContentType());
					// Each failed chat message is written as 2101 to its row and to the
					// conversation summary, and one error event is dispatched for it.
					addErrorListener(this, statusCode);
				}
			}
		}
	}
	/**
	 * 取消网络监听
	 */
	public void unregisterListener() {
		// 取消网络异常监听
		eventBus.unsubscribe(this, "com.galtaza.http.ConnectionError");
	}
	/**
	 * Push data is ignored by this contact. File downloads, handled by the empty method above, are
	 * ignored too.
	 */
	@Override
	public void onDataReceived(Protocol p) {
	}

	//发送捡起一个瓶子并获得回复消息
	public synchronized void requestBottle() {
		// Marker -1 sends the reply through the PickupBottleInfo branch of onReponse. The sender
		// is looked up with the context field, so that field must already be set.
		long msgID=-1;
		StringBuilder sb = new StringBuilder();
		sb.append("mod=msg&func=getbottle&source=app");
		String[] url=new String[] { "cmiajax/?", sb.toString() };
		requestSender = ServiceLocator
				.getInstance(context)
				.getHttpSession();
		requestSender.toString();
		Object httpId = null;
		httpId = requestSender.sendRequestWithParams(this, new String[] { "cmiajax/?", sb.toString() }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		pendingRequests.put(httpId, msgID);
	}
	private void postPickupBottle(PickupBottleInfo bottleInfo){
		// Sends the result under Bundle key "bottle" with what 2103. uiHandler must not be null.
		Message message=new Message();
		Bundle data=new Bundle();
		data.putSerializable("bottle", bottleInfo);
		message.setData(data);
		message.what=2103;
		uiHandler.sendMessage(message);
	}
	private void postReadBottle(ReadBottleInfo bottle){
		// Sends under the same "bottle" key with what 203, so the Handler can tell a read-bottle
		// reply from a picked-up bottle.
		Message message=new Message();
		Bundle data=new Bundle();
		data.putSerializable("bottle", bottle);
		message.setData(data);
		message.what=203;
		uiHandler.sendMessage(message);
	}
	private static String encodeParam(String value) {
		// A null value comes back as null, and StringBuilder then appends it as the text "null".
		// UTF-8 is always supported, so the fallback that returns the raw value is not reached.
		if (value == null)
			return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

}
