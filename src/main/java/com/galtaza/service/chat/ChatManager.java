/*
 * Acts as the per-user front end to chat storage. Each method opens the MessageDatabase for the
 * current profile uid on first use, then forwards to it and maps session rows into ChatContact
 * objects. While no profile is logged in, the database stays unopened and methods fall back to
 * null, 0, false or an empty list. close() releases the database and clears the field, so the next
 * call reopens it for whichever profile is current then. The MessageDispatcher is held here for
 * callers that register listeners and dispatch events.
 */
package com.galtaza.service.chat;

import android.content.Context;
import android.database.Cursor;

import com.galtaza.service.ServiceLocator;
import com.galtaza.service.login.ProfileManager;
import com.galtaza.service.login.UserProfile;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.MessageDatabase;

import java.util.ArrayList;
import java.util.List;

public class ChatManager {
	public Context context;
	/**
	 * Null until openDb finds a profile, and null again after close. Every method checks it before
	 * use.
	 */
	protected MessageDatabase dbHelper; // 数据库操作助手
	/**
	 * The dispatcher is created with the manager and close() never touches it, so listeners
	 * registered through getDispatcher survive close().
	 */
	protected MessageDispatcher dispatcher = new MessageDispatcher();

	public ChatManager(Context context) {
		this.context = context;
	}

	public MessageDispatcher getDispatcher() {
		return dispatcher;
	}

	public void close() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	// 必须用户登录成功后才能操作数据库
	protected void openDb() {
		// The profile is read on every call, so the database opened belongs to the user logged in
		// at that moment. With no profile, dbHelper stays null.
		ProfileManager profileManager = ServiceLocator.getInstance(context)
				.getUserInfoProvider();
		UserProfile user = profileManager.getProfile();

		if (user != null) {
			dbHelper = MessageDatabase.getInstance(context, user.uid);
		}
	}

	public ChatContact insertChat(ChatListItem chat, String ctime) {
		if (dbHelper == null) {
			openDb();
		}
		ChatContact con = null;

		// Returns null when the database cannot be opened, chat is null, or ctime is null or
		// empty. In those cases nothing is written.
		if ((dbHelper != null) && (chat != null)) {
			if (ctime == null || CommonUtils.isEmpty(ctime))
				return null;
			// The row is written before the contact is built. The returned contact mirrors the
			// item with the parser's field pairing, for example chat.ownerId becomes its nickname
			// and chat.online becomes its distance.
			dbHelper.insertChat(chat, ctime);
			con = new ChatContact(dbHelper);
			con.initialize(context);
			con.setUid(chat.chatId);
			con.setNickName(chat.ownerId);
			con.setThumbnailUrl(chat.name);
			con.setUnreadCount(chat.unread);
			con.setUserSex(chat.enabled);
			con.setGid(chat.groupId);
			con.setOnline(chat.age);
			con.setDistance(chat.online);
			con.setContentType(chat.contentType);
		}
		return con;
	}

	public void updateContact(String uid, String avatarUrl, int gid,
			int onlineState, int distance, String contentType) {
		if (dbHelper == null) {
			openDb();
		}
		// An empty uid is ignored instead of being passed to the database.
		if (dbHelper != null && !CommonUtils.isEmpty(uid)) {
			dbHelper.updateContact(uid, avatarUrl, gid, onlineState, distance, contentType);
		}
	}

	public void updateContact(String uid, String avatarUrl, int gid,
			int onlineState, int distance) {
		if (dbHelper == null) {
			openDb();
		}
		if (dbHelper != null && !CommonUtils.isEmpty(uid)) {
			// Calls the database overload that takes no content type.
			dbHelper.updateContact(uid, avatarUrl, gid, onlineState, distance);
		}
	}

	public ChatContact toSession(ChatListItem chat) {
		if (dbHelper == null) {
			openDb();
		}
		// Builds a contact from a list item without writing anything. Unlike insertChat, it sets
		// no user sex and does not check whether the database opened.
		ChatContact con = new ChatContact(dbHelper);
		con.initialize(context);
		con.setUid(chat.chatId);
		con.setNickName(chat.ownerId);
		con.setThumbnailUrl(chat.name);
		con.setUnreadCount(chat.unread);
		con.setOnline(chat.age);
		con.setGid(chat.groupId);
		con.setDistance(chat.online);
		con.setContentType(chat.contentType);
		return con;
	}

	/**
	 * 获取数据库中最近会话列表
	 */
	public List<ChatContact> getAllSessions() {
		List<ChatContact> rtnList = null;

		if (dbHelper == null) {
			openDb();
		}

		if (dbHelper != null) {
			// Returns null, not an empty list, when there are no rows, so callers must check for
			// null as getSessionCount does.
			Cursor cursor = dbHelper.getAllSessions();

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					rtnList = new ArrayList<ChatContact>();

					while (cursor.moveToNext()) {
						// Each contact shares this manager's dbHelper, and columns are read by
						// name. This list fills ctime and status but not sex or distance.
						ChatContact con = new ChatContact(dbHelper);

						con.initialize(context);
						con.setUid(cursor.getString(cursor
								.getColumnIndex("contact_uid")));
						con.setNickName(cursor.getString(cursor
								.getColumnIndex("nickname")));
						con.setThumbnailUrl(cursor.getString(cursor
								.getColumnIndex("avatar")));
						con.setUnreadCount(cursor.getInt(cursor
								.getColumnIndex("new_msg_count")));
						con.setLastMsg(cursor.getString(cursor
								.getColumnIndex("last_msg")));
						con.setCtime(cursor.getString(cursor
								.getColumnIndex("ctime")));
						con.setStatus(cursor.getInt(cursor
								.getColumnIndex("lastmsg_status")));
						con.setGid(cursor.getInt(cursor.getColumnIndex("gid")));
						con.setOnline(cursor.getInt(cursor
								.getColumnIndex("online_state")));
						con.setContentType(cursor.getString(cursor
								.getColumnIndex("contentType")));
						rtnList.add(con);
					}
				}
			}

			cursor.close();
		}
		return rtnList;
	}

	/**
	 * 获取数据库中最近会话列表
	 */
	public List<ChatContact> getSessionsPage(int pageNo, int pageSize) {
		List<ChatContact> rtnList = null;

		if (dbHelper == null) {
			openDb();
		}

		if (dbHelper != null) {
			// The paged and before-time variants read the same columns as getAllSessions plus sex
			// and distance.
			Cursor cursor = dbHelper.getSessionsPage(pageNo, pageSize);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					rtnList = new ArrayList<ChatContact>();

					while (cursor.moveToNext()) {
						ChatContact con = new ChatContact(dbHelper);

						con.initialize(context);
						con.setUid(cursor.getString(cursor
								.getColumnIndex("contact_uid")));
						con.setNickName(cursor.getString(cursor
								.getColumnIndex("nickname")));
						con.setThumbnailUrl(cursor.getString(cursor
								.getColumnIndex("avatar")));
						con.setUnreadCount(cursor.getInt(cursor
								.getColumnIndex("new_msg_count")));
						con.setLastMsg(cursor.getString(cursor
								.getColumnIndex("last_msg")));
						con.setCtime(cursor.getString(cursor
								.getColumnIndex("ctime")));
						con.setStatus(cursor.getInt(cursor
								.getColumnIndex("lastmsg_status")));
						con.setUserSex(cursor.getInt(cursor
								.getColumnIndex("sex")));
						con.setGid(cursor.getInt(cursor.getColumnIndex("gid")));
						con.setOnline(cursor.getInt(cursor
								.getColumnIndex("online_state")));
						con.setDistance(cursor.getInt(cursor
								.getColumnIndex("distance")));
						con.setContentType(cursor.getString(cursor
								.getColumnIndex("contentType")));
						rtnList.add(con);
					}
				}
			}

			cursor.close();
		}
		return rtnList;
	}

	/**
	 * 
	 * @param lastTime
	 *            最后一条seesion的时间戳
	 * @param length
	 *            要获取的条数
	 */
	public List<ChatContact> getSessionsBefore(long lastTime, int length) {
		List<ChatContact> rtnList = null;

		if (dbHelper == null) {
			openDb();
		}

		if (dbHelper != null) {
			// lastTime and length are passed straight through. The ordering and the comparison
			// used are left to MessageDatabase.getSessionsBefore.
			Cursor cursor = dbHelper.getSessionsBefore(lastTime, length);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					rtnList = new ArrayList<ChatContact>();

					while (cursor.moveToNext()) {
						ChatContact con = new ChatContact(dbHelper);

						con.initialize(context);
						con.setUid(cursor.getString(cursor
								.getColumnIndex("contact_uid")));
						con.setNickName(cursor.getString(cursor
								.getColumnIndex("nickname")));
						con.setThumbnailUrl(cursor.getString(cursor
								.getColumnIndex("avatar")));
						con.setUnreadCount(cursor.getInt(cursor
								.getColumnIndex("new_msg_count")));
						con.setLastMsg(cursor.getString(cursor
								.getColumnIndex("last_msg")));
						con.setCtime(cursor.getString(cursor
								.getColumnIndex("ctime")));
						con.setStatus(cursor.getInt(cursor
								.getColumnIndex("lastmsg_status")));
						con.setUserSex(cursor.getInt(cursor
								.getColumnIndex("sex")));
						con.setGid(cursor.getInt(cursor.getColumnIndex("gid")));
						con.setOnline(cursor.getInt(cursor
								.getColumnIndex("online_state")));
						con.setDistance(cursor.getInt(cursor
								.getColumnIndex("distance")));
						con.setContentType(cursor.getString(cursor
								.getColumnIndex("contentType")));
						rtnList.add(con);
					}
				}
			}

			cursor.close();
		}

		return rtnList;
	}

	public ChatContact getSession(String cid) {
		if (dbHelper == null) {
			openDb();
		}
		ChatContact rtnContactItem = null;

		if ((dbHelper != null) && (cid != null) && (!CommonUtils.isEmpty(cid))) {
			// Only the first matching row is read. ctime and status are not filled here, unlike in
			// the list queries.
			Cursor cursor = dbHelper.getSession(cid);
			int rcount = cursor.getCount();

			if (rcount > 0) {
				cursor.moveToNext();
				rtnContactItem = new ChatContact(dbHelper);
				rtnContactItem.initialize(context);
				rtnContactItem.setUid(cursor.getString(cursor
						.getColumnIndex("contact_uid")));
				rtnContactItem.setNickName(cursor.getString(cursor
						.getColumnIndex("nickname")));
				rtnContactItem.setThumbnailUrl(cursor.getString(cursor
						.getColumnIndex("avatar")));
				rtnContactItem.setUnreadCount(cursor.getInt(cursor
						.getColumnIndex("new_msg_count")));
				rtnContactItem.setLastMsg(cursor.getString(cursor
						.getColumnIndex("last_msg")));
				rtnContactItem.setUserSex(cursor.getInt(cursor
						.getColumnIndex("sex")));
				rtnContactItem
						.setGid(cursor.getInt(cursor.getColumnIndex("gid")));
				rtnContactItem.setDistance(cursor.getInt(cursor
						.getColumnIndex("distance")));
				rtnContactItem.setOnline(cursor.getInt(cursor
						.getColumnIndex("online_state")));
				rtnContactItem.setContentType(cursor.getString(cursor
						.getColumnIndex("contentType")));
			}
			cursor.close();
		}
		return rtnContactItem;
	}

	/**
	 * 根据cid删除记录
	 * 
	 * @param cid
	 *            好友id
	 */
	public boolean deleteSession(String cid) {
		boolean delResult = false;

		if (dbHelper == null) {
			openDb();
		}

		if (dbHelper != null) {
			int num = dbHelper.deleteSession(cid);

			// Returns true only when the database reports at least one deleted row. An unopened
			// database gives false.
			if (num > 0) {
				delResult = true;
			}
		}

		return delResult;
	}

	public boolean clearAll() {
		boolean delAll = false;

		if (dbHelper == null) {
			openDb();
		}

		if (dbHelper != null) {
			dbHelper.clearAll();
		}

		return delAll;
	}

	public int insertMessage(ChatListItem chatItem) {
		if (dbHelper == null) {
			openDb();
		}
		if (dbHelper == null) {
			return 0;
		}
		// Maps the list item onto the database arguments with the same field pairing the parser
		// uses. The constants 0L, -1 and -1 fill the remaining slots. Returns 0 when no database
		// is open.
		return dbHelper.insertMessage(chatItem.chatId, chatItem.ownerId,
				chatItem.name, chatItem.thumb, chatItem.avatar, chatItem.age,
				chatItem.signature, chatItem.unread, chatItem.enabled,
				chatItem.groupId, 0L, -1, -1, chatItem.contentType);
	}

	public void removeMessage(String cid) {
		if (dbHelper == null) {
			openDb();
		}

		if (dbHelper != null) {
			dbHelper.removeMessage(cid);
		}
	}

	/**
	 * 清除特定会话的会话历史
	 * 
	 * @param cid
	 */
	public void clearMessages(String cid) {
		if (dbHelper == null) {
			openDb();
		}

		if (dbHelper != null) {
			dbHelper.clearMessages(cid);
		}
	}

	public List<ChatContact> getRecentSessions() {
		List<ChatContact> rtnList = null;

		if (dbHelper == null) {
			openDb();
		}

		if (dbHelper != null) {
			// Same query as getAllSessions but reads fewer columns: no ctime, status, sex or
			// distance. It backs the count and unread totals below.
			Cursor cursor = dbHelper.getAllSessions();

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					rtnList = new ArrayList<ChatContact>();

					while (cursor.moveToNext()) {
						ChatContact con = new ChatContact(dbHelper);

						con.initialize(context);
						con.setUid(cursor.getString(cursor
								.getColumnIndex("contact_uid")));
						con.setNickName(cursor.getString(cursor
								.getColumnIndex("nickname")));
						con.setThumbnailUrl(cursor.getString(cursor
								.getColumnIndex("avatar")));
						con.setUnreadCount(cursor.getInt(cursor
								.getColumnIndex("new_msg_count")));
						con.setLastMsg(cursor.getString(cursor
								.getColumnIndex("last_msg")));
						con.setGid(cursor.getInt(cursor.getColumnIndex("gid")));
						con.setOnline(cursor.getInt(cursor
								.getColumnIndex("online_state")));
						con.setContentType(cursor.getString(cursor
								.getColumnIndex("contentType")));
						rtnList.add(con);
					}
				}
			}

			cursor.close();
		}

		return rtnList;
	}

	/**
	 * 获取最近会话的数目
	 */
	public int getSessionCount() {
		// Builds every contact just to count them. getMessageCount below gets the same number from
		// the cursor directly.
		List<ChatContact> contacts = getRecentSessions();

		return (contacts == null) ? 0 : contacts.size();
	}

	public long getTotalUnread() {
		long totalCount = 0;

		List<ChatContact> contacts = getRecentSessions();

		if (contacts != null) {
			for (int i = 0; i < contacts.size(); i++) {
				// Adds up each contact's getVersion() value, then clamps a negative sum to 0. For
				// example, 3 and -5 give -2, which is returned as 0. No sessions gives 0.
				totalCount += contacts.get(i).getVersion();
			}

			totalCount = (totalCount < 0) ? 0 : totalCount;
		}

		return totalCount;
	}

	public void clearUnread(String contactUid) {
		if (dbHelper == null) {
			openDb();
		}

		if (dbHelper != null) {
			dbHelper.clearUnread(contactUid);
		}
	}

	public void updateUnread(String contactUid, int unreadCount) {
		if (dbHelper == null) {
			openDb();
		}
		if (dbHelper != null) {
			// The two nulls fill the database's remaining parameters. resetUnread below makes the
			// same call with 0.
			dbHelper.updateUnread(contactUid, unreadCount, null, null);
		}
	}
	/**
	 * 更新最后一条消息内容
	 */
	public void updateLastMessage(String cid, String lastMsg, String ctime, String contentType) {
		if (dbHelper == null) {
			openDb();
		}
		if (dbHelper != null) {
			dbHelper.updateMessageRecord(cid, lastMsg,
					1, ctime, contentType);
		}
	}

	public void resetUnread(String contactId) {
		if (dbHelper == null) {
			openDb();
		}
		if (dbHelper != null) {
			dbHelper.updateUnread(contactId, 0, null, null);
		}
	}

	/**
	 * 获取特定会话顺序消息历史，提供分页操作
	 * 
	 * @param oid
	 *            对方的id
	 * @param num
	 *            获取第几页
	 * @param pageSize
	 *            第页的条数
	 */
	public ArrayList<ChatItem> getChatMessages(String oid, int num,
			int pageSize) {
		// Starts from an empty list, so a missing database or an empty oid returns an empty list,
		// never null. num and pageSize reach the database unchanged.
		ArrayList<ChatItem> chatList = new ArrayList<ChatItem>();

		if (dbHelper == null) {
			openDb();
		}
		if ((dbHelper != null) && (oid != null)
				&& (!CommonUtils.isEmpty(oid))) {
			chatList = dbHelper.getChatMessages(oid, num, pageSize);
		}
		return chatList;
	}

	/**
	 * 获取特定msgid之后的消息
	 */
	public ArrayList<ChatItem> getMessagesAfter(String uid, long msgid,
			int counter) {
		ArrayList<ChatItem> chatList = new ArrayList<ChatItem>();

		if (dbHelper == null) {
			openDb();
		}
		if ((dbHelper != null) && (uid != null) && (!CommonUtils.isEmpty(uid))) {
			chatList = dbHelper.getMessagesAfter(uid, msgid, counter);
		}
		return chatList;
	}

	/**
	 * 
	 * 获取特定时间之前的短聊消息 ，提供分页操作
	 * 
	 * @param oid
	 *            对方的id
	 * @param ctime
	 *            掌聊的最后获取时间
	 * @param pageSize
	 *            第页的条数
	 * 
	 * */
	public ArrayList<ChatItem> getMessagesBefore(String oid, long ctime,
			int pageSize) {
		ArrayList<ChatItem> chatList = new ArrayList<ChatItem>();
		if (dbHelper == null) {
			openDb();
		}
		if ((dbHelper != null) && (oid != null)
				&& (!CommonUtils.isEmpty(oid))) {
			chatList = dbHelper.getMessagesBefore(oid, ctime, pageSize);
		}
		return chatList;
	}

	/**
	 * 获取特定会话的一条最新消息
	 * 
	 * @param uid
	 *            对方的id
	 */
	public ChatItem getLatestChat(String uid) {

		if (dbHelper == null) {
			openDb();
		}

		ChatItem chatItem = null;
		if ((dbHelper != null) && (uid != null)
				&& (CommonUtils.getLength(uid) > 0)) {
			chatItem = dbHelper.getLatestChat(uid);

		}

		return chatItem;
	}

	/**
	 * 查询有特定id的聊天消息
	 */
	public ChatItem getChatMessageById(String msgid) {
		if (dbHelper == null) {
			openDb();
		}

		ChatItem chatItem = null;
		if ((dbHelper != null) && !CommonUtils.isEmpty(msgid)
				&& CommonUtils.toLong(msgid) > 0) {
			chatItem = dbHelper.getChatMessageById(Long.valueOf(msgid).longValue());

		}

		return chatItem;
	}

	/**
	 * 根据标识移除消息历史
	 * 
	 * @param msgid
	 */
	public boolean removeMessageById(String msgid) {
		int retcode = 0;

		if (dbHelper == null) {
			openDb();
		}

		if (dbHelper != null) {

			// Unlike removeChatById, the id is not checked for null or empty before the database
			// call. Both methods report true for any nonzero result.
			retcode = dbHelper.removeChatById(msgid);
		}

		return (retcode == 0) ? false : true;
	}

	/**
	 * 移除消息历史
	 * 
	 * @param msgid
	 */
	public boolean removeChatById(String msgid) {
		int retcode = 0;

		if (dbHelper == null) {
			openDb();
		}

		if (dbHelper != null && msgid != null
				&& !CommonUtils.isEmpty(msgid)) {

			retcode = dbHelper.removeChatById(msgid);

		}

		return (retcode == 0) ? false : true;

	}

	public boolean deleteSessionByUid(String contactUid) {
		int retcode = 0;

		if (dbHelper == null) {
			openDb();
		}

		if (dbHelper != null) {

			// Makes the same database call as deleteSession but returns true for any nonzero
			// result, not only for positive ones.
			retcode = dbHelper.deleteSession(contactUid);
		}

		return (retcode == 0) ? false : true;
	}

	/**
	 * 获取会话总数
	 */
	public int getMessageCount() {
		int totalNum = 0;

		if (dbHelper == null) {
			openDb();
		}
		if (dbHelper != null) {
			Cursor cursor = dbHelper.getAllSessions();

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					// Counts session rows, not messages, by taking the cursor count of
					// getAllSessions.
					totalNum = cursor.getCount();
				}
			}

			cursor.close();
		}

		return totalNum;
	}

	/**
	 * 获取与指定联系人的消息数。
	 * 
	 * @param uid
	 *            对方的id
	 */
	public int countMessages(String uid) {
		int totalNum = 0;

		if (dbHelper == null) {
			openDb();
		}

		if (dbHelper != null) {
			totalNum = dbHelper.countMessages(uid);
		}
		return totalNum;
	}

	/**
	 * 获取与指定联系人的未读消息数。
	 * 
	 * @param uid
	 *            对方的id
	 */
	public int countUnreadMessages(String uid) {
		int totalNum = 0;

		if (dbHelper == null) {
			openDb();
		}

		if (dbHelper != null) {
			totalNum = dbHelper.countUnreadMessages(uid);
		}

		return totalNum;
	}

	public void updateImageSize(int msgId, float[] currSize) {
		if (dbHelper == null) {
			openDb();
		}

		if (dbHelper != null) {
			// currSize is passed through unchanged, and msgId is the int form of a message id.
			dbHelper.updateImageSize(msgId, currSize);
		}
	}
}
