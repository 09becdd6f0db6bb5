/*
 * Turns a chat push of kind "122", which carries a message id and a sender, into a stored chat
 * message. onDataReceived works out the current user id, loading a saved profile if none is
 * loaded. getMsgContent then asks the server for the sender's recent messages, unless that id is
 * already in the user's message database. onReponse matches the reply through fetches and
 * fetchPushes, builds a ChatItem for the matching message, starts voice downloads or thumbnail
 * loads, and passes it to receiveMsgFromServer, which creates or updates the session and saves the
 * item.
 */
package com.galtaza.service.pushservice.client;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.galtaza.R;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.HttpRequestSender;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.chat.ChatContact;
import com.galtaza.service.chat.ChatItem;
import com.galtaza.service.chat.ChatListItem;
import com.galtaza.service.chat.ChatManager;
import com.galtaza.service.chat.MessageDispatcher;
import com.galtaza.service.chat.MessageListener;
import com.galtaza.service.file.FileDownloader;
import com.galtaza.service.login.ProfileManager;
import com.galtaza.service.login.UserProfile;
import com.galtaza.service.pushservice.MyPushListener;
import com.galtaza.service.pushservice.MyPushService;
import com.galtaza.service.pushservice.protocol.Protocol;
import com.galtaza.service.pushservice.protocol.PushChatProtocol;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.ImageUtils;
import com.galtaza.util.MessageDatabase;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPushChatClient implements ResponseCallback,
		MyPushListener {
	/**
	 * Last push received; each push overwrites it, so the push behind a pending fetch is kept in
	 * fetchPushes instead.
	 */
	protected PushChatProtocol cp;
	private Context mContext;
	protected FileDownloader voiceFileDownloader;
	/**
	 * Uid of the signed-in user, set on each push; it selects the per-user MessageDatabase used
	 * both to skip known messages and to save new ones.
	 */
	private String currentUid;
	/** The pushed id each fetch asks for, by request id: a second push leaves the first's fetch. */
	private final Map<Object, String> fetches = new HashMap<Object, String>();
	/** The push each fetch was sent for, by request id, so a retry asks for the same message. */
	private final Map<Object, PushChatProtocol> fetchPushes = new HashMap<Object, PushChatProtocol>();
	/**
	 * Set on each push and also used by onReponse to cancel the answered request.
	 */
	private HttpRequestSender requestSender;
	private final List<MyPushListener> listeners = new LinkedList<MyPushListener>();

	/**
	 * Built with the no-argument constructor, so it handles messages on the looper of the thread
	 * that created this client; onReponse posts thumbnail loads to it.
	 */
	protected Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// What 100 carries a picture message's thumbnail URL as msg.obj; an empty URL loads
			// nothing.
			case 100:
				String imgUrl = msg.obj.toString();
				if (!CommonUtils.isEmpty(imgUrl)) {
					ServiceLocator.getInstance(mContext)
							.getPushDatabase().loadImage(imgUrl, (ImageLoadingListener) null);
				}
				break;
			default:
				break;
			}
		}
	};

	public void init(Context ctx, final MyPushService ss) {
		this.mContext = ctx;
		voiceFileDownloader = ServiceLocator.getInstance(mContext)
				.getFileIndex();
		// Registers only when not yet listening for "122", so repeated init calls add no second
		// listener.
		if (!ss.listeners.contains("122", this)) {
			ss.registerListener("122", this);
		}
	}

	/**
	 * Registers a socket listener.
	 *
	 * @param sl
	 *            a socket listener
	 */
	public synchronized void registerSocketListener(MyPushListener sl) {
		// Synchronized on this client, the same lock that fetching and reply handling hold.
		listeners.add(sl);
	}

	/**
	 * Removes a socket listener.
	 *
	 * @param sl
	 *            a socket listener
	 */
	public synchronized void removeSocketListener(MyPushListener sl) {
		listeners.remove(sl);
	}

	@Override
	public void onDataReceived(Protocol p) {
		cp = (PushChatProtocol) p;

		requestSender = ServiceLocator.getInstance(mContext).getHttpSession();

		ProfileManager profileManager = ServiceLocator.getInstance(mContext)
				.getUserInfoProvider();
		// With no profile loaded, the stored current username becomes the uid and its saved
		// profile is loaded when one exists; if none exists, currentUid still keeps the username.
		if (profileManager.getProfile() == null) {
			currentUid = profileManager.getCurrentUsername();
			if (!CommonUtils.isEmpty(currentUid)) {
				UserProfile lastUserInfo = profileManager
						.getProfileByUid(currentUid);
				if (lastUserInfo != null) {
					profileManager.setProfile(lastUserInfo);
				}
			}
		}else{
			currentUid = ServiceLocator.getInstance(mContext)
					.getUserInfoProvider().getProfile().uid;
		}
		// An empty uid means no known user, so nothing is fetched.
		if (!CommonUtils.isEmpty(currentUid)) {
			getMsgContent(cp);
		}

	}

	/**
	 * Also called from onReponse to retry; it re-checks the database first, so a message saved in
	 * the meantime is not fetched again.
	 */
	private synchronized void getMsgContent(PushChatProtocol cp) {
		String currMsgId = cp.getMsgId();
		// 检查消息是否已存在
		boolean isHave = MessageDatabase.getInstance(mContext, currentUid)
				.exists(CommonUtils.toLong(currMsgId));
		// The message id is parsed to a long for the lookup; a message already stored ends the
		// handling here.
		if (!isHave) {
			MessageDispatcher dispatcher = ServiceLocator.getInstance(mContext)
					.getChatManager().getDispatcher();
			Map<String, List<MessageListener>> disMap = dispatcher
					.getListeners();
			StringBuilder sb = new StringBuilder();
			// Asks for a page of the sender's latest 10 messages rather than the one id; onReponse
			// picks the pushed id out of that page.
			sb.append("mod=msg&func=get_user_msg");

			sb.append("&bottle_new=1");
			sb.append("&oid=");
			sb.append(cp.getFromUid());
			sb.append("&pageSize=");
			sb.append(10);
			// autostatus is 1 only when the dispatcher has listeners under this sender's uid; a
			// null map, an empty sender or no entry gives 0.
			if (disMap != null && !CommonUtils.isEmpty(cp.getFromUid())
					&& disMap.containsKey(cp.getFromUid())) {
				sb.append("&type=0&autostatus=1");
			} else {
				sb.append("&type=0&autostatus=0");
			}
			// The returned id is the key under which the reply comes back to onReponse.
			Object reqId = requestSender.sendRequestWithParams(this, new String[] {
					"cmiajax/?", sb.toString() }, null,
					"REQUEST_TYPE_DATA",
					"SERVER_TYPE_NORMAL");
			fetches.put(reqId, currMsgId);
			fetchPushes.put(reqId, cp);
		}
	}

	/** Synchronized with getMsgContent, so a quick reply waits until its id is recorded. */
	@Override
	public synchronized void onReponse(Object id, InputStream isData) throws IOException {
		// The body is read before the id check, so replies for unknown ids are still consumed.
		String str = new String(CommonUtils.readBytes(isData));
		String currMsgId = fetches.remove(id);
		PushChatProtocol pushed = fetchPushes.remove(id);
		// A null id means the reply matches no pending fetch, or was handled already since both
		// entries are removed above, and it is ignored.
		if (currMsgId != null) {
			requestSender.cancelRequest(id);
			try {
				JSONObject json = new JSONObject(str);
				int retcode = json.optInt("retcode");
				// Only retcode 1 is parsed; -2002 with a known push retries below, and any other
				// code drops the push.
				if (retcode == 1) {
					JSONObject data = json.optJSONObject("data");
					String avatar = data.optString("avatar");
					String nick = data.optString("nick");
					int sex = data.optInt("sex");
					int gid = data.optInt("gid");
					int online = data.optInt("online");
					// Stays 0 when the reply has no distance key.
					int distance = 0;
					if (data.has("distance")) {
						distance = data.optInt("distance");
					}
					JSONArray jArray = data.optJSONArray("msg");
					if (jArray.length() > 0) {
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject finalData = jArray.getJSONObject(i);
							String msg_id = finalData.optString("iid");
							// The page can hold other messages from the sender; only the entry
							// whose iid equals the pushed id becomes a ChatItem.
							if (currMsgId.equals(msg_id)) {
								String contact_uid = finalData.optString("oid");
								ChatItem ci = new ChatItem();
								// 设置消息内容
								ci.setMsgId(msg_id);
								ci.setStatus(1);
								ci.setBoxType(finalData.optInt("type"));
								ci.setContactId(contact_uid);
								// Appends three zeros, turning a seconds value into milliseconds
								// text, e.g. "1234" becomes "1234000".
								ci.setTimeStamp(finalData.optString("timer")
										+ "000");
								// The server status becomes the ack, though both voice branches
								// reset it to 0.
								ci.setAck(finalData.optInt("status"));
								ci.setAvatar(avatar);
								ci.setNickname(nick);
								ci.setSex(sex);
								ci.setDistance(distance);
								ci.setOnline(online);
								ci.setGroupId(gid);
								String contentType = finalData
										.optString("content-type");
								try{
									finalData.optString("isbottle");
								}catch(Exception e){
									
								}
								
								// For voice, the content field is itself a JSON string holding
								// "dur" and "url"; the display text is a fixed resource string and
								// the download starts at once.
								if (contentType.equals("voice")) {
									ci.setContent(mContext.getString(R.string.str_voice_msg));
									String content = finalData
											.optString("content");
									JSONObject voiceInfo = new JSONObject(
											content);
									int voiceLength = voiceInfo.optInt("dur");
									String voiceName = voiceInfo
											.optString("url");
									ci.setVoiceLength(voiceLength);
									ci.setVoiceUrl(voiceName);
									ci.setMimeType("audio/amr");
									ci.setContentType("voice");
									ci.setAck(0);
									voiceFileDownloader.downloadFile(voiceName);
								} else if (contentType.equals("bottle-voice")) {
									ci.setContent(mContext.getString(R.string.str_voice_msg));
									String content = finalData
											.optString("content");
									JSONObject voiceInfo = new JSONObject(
											content);
									int voiceLength = voiceInfo.optInt("dur");
									String voiceName = voiceInfo
											.optString("url");
									ci.setVoiceLength(voiceLength);
									ci.setVoiceUrl(voiceName);
									ci.setContentType("bottle-voice");
									ci.setMimeType("audio/amr");
									ci.setAck(0);
									voiceFileDownloader.downloadFile(voiceName);
								} else if (contentType.equals("text")) {
									ci.setContentType("text");
									ci.setContent(finalData
											.optString("content"));
									ci.setMimeType("text/plain");
								} else if (contentType.equals("bottle-text")) {
									ci.setContentType("bottle-text");
									ci.setContent(finalData
											.optString("content"));
									ci.setMimeType("text/plain");
								} else if (contentType.equals("picture")) {
									ci.setContentType("picture");
									ci.setContent(mContext.getString(R.string.str_photo_msg));
									String content = finalData
											.optString("content");
									JSONObject imgInfo = new JSONObject(content);
									String imageName = imgInfo
											.optString("url");
									String imageNameThumb = imgInfo
											.optString("thumb");
									ci.setVoiceUrl(imageName);
									ci.setThumbnail(imageNameThumb);
									ci.setMimeType("image/jpeg");
									if (imgInfo.has("width")
											&& imgInfo.has("height")) {
										int originalWidth = imgInfo
												.optInt("width");
										int originalHeight = imgInfo
												.optInt("height");
										// Scaled only when both dimensions are positive, and the
										// float results are truncated toward zero; otherwise width
										// and height stay unset.
										if (originalWidth > 0
												&& originalHeight > 0) {
											float[] scaleSize = ImageUtils
													.calculateScaledSize(originalWidth,
															originalHeight, 150);
											ci.setWidth((int) scaleSize[0]);
											ci.setHeight((int) scaleSize[1]);
										}
									}
									// The thumbnail load is posted to uiHandler as message 100
									// instead of being started inside this callback.
									Message msg = uiHandler
											.obtainMessage();
									msg.what = 100;
									msg.obj = ci.getThumbnail();
									uiHandler.sendMessage(msg);
								}

								// Any other content type still reaches here, with content, content
								// type and mime type unset.
								receiveMsgFromServer(ci);
							}
						}
					} 
				} else{
					// Re-runs getMsgContent with the recorded push, which sends a new request
					// under a new id.
					if(retcode == -2002 && pushed != null){
						getMsgContent(pushed);
					}
				}
			} catch (Exception e) {
				// Any parse or lookup failure is only printed; the map entries are already
				// removed, so the push is not retried.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFileDownloaded(Object id, InputStream isData)
			throws IOException {

	}

	/**
	 * 当有信息推送时执行
	 * 
	 */
	public void receiveMsgFromServer(ChatItem ci) {
		ChatManager chatManager = ServiceLocator.getInstance(mContext)
				.getChatManager();
		// update chatList
		ChatContact chatContact = chatManager.getSession(ci.getContactId());
		// With no session for the contact, a list item is filled from the chat item's fields as
		// mapped below and inserted with the message timestamp and unread 0.
		if (chatContact == null) {
			// create chat contact

			ChatListItem cli = new ChatListItem();
			cli.chatId = ci.getContactId();
			cli.ownerId = ci.getNickname();
			cli.name = ci.getAvatar();
			cli.unread = 0;
			cli.enabled = ci.getSex();
			cli.age = ci.getOnline();
			cli.groupId = ci.getGroupId();
			cli.online = ci.getDistance();
			cli.state = ci.getStatus();
			cli.contentType = ci.getContentType();

			chatContact = (ChatContact) chatManager.insertChat(cli, ci.getTimeStamp());

		} else if (!CommonUtils.isEmpty(ci.getAvatar())) {
			// An existing contact is updated only when the reply carried a non-empty avatar.
			chatManager.updateContact(ci.getContactId(), ci.getAvatar(),
					ci.getGroupId(), ci.getOnline(), ci.getDistance(),
					ci.getContentType());
		}

		MessageDatabase messageDatabase = MessageDatabase.getInstance(
				mContext, currentUid);
		// The lookup uses the item's own id, turned to text and back to a long.
		ChatItem checkCi = messageDatabase.getChatMessageById(CommonUtils.toLong(""
				+ ci.getId()));
		// Only an item not found is saved, and the row id from saveChatItem is narrowed to int and
		// stored on the item.
		if (checkCi == null) {
			// insert new to database
			ci.setId((int) chatContact.saveChatItem(ci, mContext));
		}

		// Runs whether or not the item was newly saved.
		chatContact.handleIncomingMessage(ci, mContext);

	}
}
