package com.galtaza.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galtaza.service.chat.ChatItem;
import com.galtaza.service.chat.ChatListItem;
import com.galtaza.service.chat.ChatRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One user's chat store: the messages (ChatItem rows keyed by a local _id, msg_id being the
 * server's id) and the sessions, one row a contact, read by ChatManager under the column names
 * below.
 */
public class MessageDatabase extends SQLiteOpenHelper implements ChatRepository {
	private static final int VERSION = 1;
	private static final String MESSAGES = "chat_msg";
	private static final String SESSIONS = "chat_session";
	/** Newest first; messages of one second by the server's id, as written, whatever order they were stored in. */
	private static final String NEWEST_FIRST = "ctime DESC, CAST(msg_id AS INTEGER) DESC, _id DESC";
	private static final Map<String, MessageDatabase> instances = new HashMap<String, MessageDatabase>();

	private MessageDatabase(Context context, String uid) {
		super(context.getApplicationContext(), "chat_" + uid + ".db", null, VERSION);
	}

	public static synchronized MessageDatabase getInstance(Context context, String uid) {
		MessageDatabase db = instances.get(uid);
		if (db == null) {
			db = new MessageDatabase(context, uid);
			instances.put(uid, db);
		}
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + MESSAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT,"
				+ " contact_uid TEXT, content TEXT, mime_type TEXT, content_type TEXT, box_type INTEGER,"
				+ " status INTEGER, ctime INTEGER, is_ack INTEGER, voice_length INTEGER, voice_url TEXT,"
				+ " thumbnail TEXT, width INTEGER, height INTEGER)");
		db.execSQL("CREATE TABLE " + SESSIONS + " (contact_uid TEXT PRIMARY KEY, nickname TEXT, avatar TEXT,"
				+ " new_msg_count INTEGER, last_msg TEXT, ctime INTEGER, lastmsg_status INTEGER, sex INTEGER,"
				+ " gid INTEGER, online_state INTEGER, distance INTEGER, contentType TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public int getVersion() {
		return VERSION;
	}

	@Override
	public String getTableName() {
		return MESSAGES;
	}

	@Override
	public String getIdColumn() {
		return "_id";
	}

	/** Whether a message with this server id is stored. */
	@Override
	public boolean exists(Long msgId) {
		return getChatMessageById(msgId) != null;
	}

	/** Stores the message; returns its local id. */
	@Override
	public long insert(ChatItem msg, Context ctx) {
		return getWritableDatabase().insert(MESSAGES, null, values(msg));
	}

	/** Rewrites the stored message of the item's local id; an item not stored yet is inserted. */
	@Override
	public boolean update(ChatItem msg) {
		if (msg.getId() > 0) {
			return getWritableDatabase().update(MESSAGES, values(msg), "_id=?",
					new String[] { String.valueOf(msg.getId()) }) > 0;
		}
		return insert(msg, null) > 0;
	}

	@Override
	public boolean delete(ChatItem msg) {
		return removeChatById(String.valueOf(msg.getId())) > 0;
	}

	/** Deletes the messages of these local ids. */
	@Override
	public boolean removeAll(List<String> chatIdList) {
		int n = 0;
		for (String id : chatIdList) {
			n += removeChatById(id);
		}
		return n > 0;
	}

	public ChatItem getChatItemById(int id) {
		List<ChatItem> items = messages("_id=?", new String[] { String.valueOf(id) }, "_id", null);
		return items.isEmpty() ? null : items.get(0);
	}

	/** The message of this server id, null if none. */
	public ChatItem getChatMessageById(long msgId) {
		List<ChatItem> items = messages("msg_id=?", new String[] { String.valueOf(msgId) }, "_id", null);
		return items.isEmpty() ? null : items.get(0);
	}

	/** The contact's messages after the local id maxRowId (all of them for null), oldest first. */
	public List<ChatItem> getChatItems(String uid, Integer maxRowId) {
		return messages("contact_uid=? AND _id>?", new String[] { uid, String.valueOf(maxRowId == null ? 0 : maxRowId) },
				"_id", null);
	}

	/** Page num (from 1) of the contact's messages, newest first. */
	public ArrayList<ChatItem> getChatMessages(String oid, int num, int pageSize) {
		return messages("contact_uid=?", new String[] { oid }, NEWEST_FIRST,
				Math.max(0, num - 1) * pageSize + "," + pageSize);
	}

	/** Up to counter of the contact's messages after the local id msgid, oldest first. */
	public ArrayList<ChatItem> getMessagesAfter(String uid, long msgid, int counter) {
		return messages("contact_uid=? AND _id>?", new String[] { uid, String.valueOf(msgid) }, "_id",
				String.valueOf(counter));
	}

	/**
	 * The pageSize newest of the contact's messages not newer than ctime (ctime 0 sets no bound),
	 * oldest first. Messages of ctime's own second come again, as others of that second may not have
	 * been shown yet; ChatMain drops those it shows.
	 */
	public ArrayList<ChatItem> getMessagesBefore(String oid, long ctime, int pageSize) {
		ArrayList<ChatItem> page = ctime == 0
				? messages("contact_uid=?", new String[] { oid }, NEWEST_FIRST, String.valueOf(pageSize))
				: messages("contact_uid=? AND ctime<=?", new String[] { oid, String.valueOf(ctime) },
						NEWEST_FIRST, String.valueOf(pageSize));
		Collections.reverse(page);
		return page;
	}

	public ChatItem getLatestChat(String uid) {
		List<ChatItem> items = getMessagesBefore(uid, 0, 1);
		return items.isEmpty() ? null : items.get(0);
	}

	public int countMessages(String uid) {
		return count(MESSAGES, "contact_uid=?", uid);
	}

	/** Received messages not yet read. */
	public int countUnreadMessages(String uid) {
		return count(MESSAGES, "contact_uid=? AND box_type=1 AND is_ack=0", uid);
	}

	/** Marks the message of this local id read. */
	public void markRead(ChatItem ci) {
		ContentValues v = new ContentValues();
		v.put("is_ack", 1);
		getWritableDatabase().update(MESSAGES, v, "_id=?", new String[] { String.valueOf(ci.getId()) });
	}

	/** Marks the message of this server id read. */
	public void removeMessage(String msgId) {
		ContentValues v = new ContentValues();
		v.put("is_ack", 1);
		getWritableDatabase().update(MESSAGES, v, "msg_id=?", new String[] { msgId });
	}

	public void updateImageSize(int id, float[] size) {
		ContentValues v = new ContentValues();
		v.put("width", (int) size[0]);
		v.put("height", (int) size[1]);
		getWritableDatabase().update(MESSAGES, v, "_id=?", new String[] { String.valueOf(id) });
	}

	/** Deletes the message of this local id; returns the rows deleted. */
	public int removeChatById(String id) {
		return getWritableDatabase().delete(MESSAGES, "_id=?", new String[] { id });
	}

	/** Deletes the contact's messages. */
	public void clearMessages(String cid) {
		getWritableDatabase().delete(MESSAGES, "contact_uid=?", new String[] { cid });
	}

	public void clearAll() {
		getWritableDatabase().delete(MESSAGES, null, null);
		getWritableDatabase().delete(SESSIONS, null, null);
	}

	/**
	 * Stores the session in ChatListItem's fields as ChatJsonParser.parseChatListItem fills them:
	 * chatId the uid, ownerId the nickname, name the avatar, signature the last message, unread,
	 * enabled the sex, age the online state, online the distance. A session with no last message (a
	 * sync that brings no new one) keeps the stored session's last message.
	 */
	public void insertChat(ChatListItem chat, String ctime) {
		String lastMsg = chat.signature, contentType = chat.contentType;
		Cursor c = getSession(chat.chatId);
		try {
			if (lastMsg == null && c.moveToFirst()) {
				lastMsg = c.getString(c.getColumnIndex("last_msg"));
				contentType = c.getString(c.getColumnIndex("contentType"));
			}
		} finally {
			c.close();
		}
		insertMessage(chat.chatId, chat.ownerId, chat.name, ctime, chat.name, chat.age, lastMsg, chat.unread,
				chat.enabled, chat.groupId, chat.online, chat.state, 0, contentType);
	}

	/** Stores a session, replacing the contact's earlier one; returns its row id. thumb and flag are not kept. */
	public int insertMessage(String uid, String nickname, String avatar, String ctime, String thumb, int online,
			String lastMsg, int unread, int sex, int gid, long distance, int status, int flag, String contentType) {
		ContentValues v = new ContentValues();
		v.put("contact_uid", uid);
		v.put("nickname", nickname);
		v.put("avatar", avatar);
		v.put("ctime", ctime);
		v.put("online_state", online);
		v.put("last_msg", lastMsg);
		v.put("new_msg_count", Math.max(0, unread));
		v.put("sex", sex);
		v.put("gid", gid);
		v.put("distance", distance);
		v.put("lastmsg_status", status);
		v.put("contentType", contentType);
		return (int) getWritableDatabase().insertWithOnConflict(SESSIONS, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateContact(String uid, String avatarUrl, int gid, int onlineState, int distance) {
		updateContact(uid, avatarUrl, gid, onlineState, distance, null);
	}

	/** A null avatar or content type leaves the stored one. */
	public void updateContact(String uid, String avatarUrl, int gid, int onlineState, int distance,
			String contentType) {
		ContentValues v = new ContentValues();
		if (avatarUrl != null) {
			v.put("avatar", avatarUrl);
		}
		if (contentType != null) {
			v.put("contentType", contentType);
		}
		v.put("gid", gid);
		v.put("online_state", onlineState);
		v.put("distance", distance);
		updateSession(uid, v);
	}

	/** The session's last message, its status and time. */
	public void updateMessageRecord(String uid, String lastMsg, int status, String ctime, String contentType) {
		ContentValues v = new ContentValues();
		v.put("last_msg", lastMsg);
		v.put("lastmsg_status", status);
		v.put("ctime", ctime);
		v.put("contentType", contentType);
		updateSession(uid, v);
	}

	/** Sets the unread count, and the last message and time where given. */
	public void updateUnread(String uid, int count, String lastMsg, String ctime) {
		ContentValues v = new ContentValues();
		v.put("new_msg_count", count);
		if (lastMsg != null) {
			v.put("last_msg", lastMsg);
		}
		if (ctime != null) {
			v.put("ctime", ctime);
		}
		updateSession(uid, v);
	}

	public void clearUnread(String uid) {
		updateUnread(uid, 0, null, null);
	}

	/** Every session, the latest first. */
	public Cursor getAllSessions() {
		return sessions(null, null, null);
	}

	/** Page pageNo (from 1) of the sessions, the latest first. */
	public Cursor getSessionsPage(int pageNo, int pageSize) {
		return sessions(null, null, Math.max(0, pageNo - 1) * pageSize + "," + pageSize);
	}

	public Cursor getSessionsBefore(long lastTime, int length) {
		return sessions("ctime<?", new String[] { String.valueOf(lastTime) }, String.valueOf(length));
	}

	public Cursor getSession(String cid) {
		return sessions("contact_uid=?", new String[] { cid }, null);
	}

	/** Deletes the contact's session; returns the rows deleted. */
	public int deleteSession(String cid) {
		return getWritableDatabase().delete(SESSIONS, "contact_uid=?", new String[] { cid });
	}

	private void updateSession(String uid, ContentValues v) {
		getWritableDatabase().update(SESSIONS, v, "contact_uid=?", new String[] { uid });
	}

	private Cursor sessions(String selection, String[] args, String limit) {
		return getReadableDatabase().query(SESSIONS, null, selection, args, null, null,
				"ctime DESC", limit);
	}

	private int count(String table, String selection, String arg) {
		Cursor c = getReadableDatabase().query(table, new String[] { "COUNT(*)" }, selection, new String[] { arg },
				null, null, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	private ArrayList<ChatItem> messages(String selection, String[] args, String order, String limit) {
		ArrayList<ChatItem> items = new ArrayList<ChatItem>();
		Cursor c = getReadableDatabase().query(MESSAGES, null, selection, args, null, null, order, limit);
		try {
			while (c.moveToNext()) {
				ChatItem ci = new ChatItem();
				ci.setId(c.getInt(c.getColumnIndex("_id")));
				ci.setMsgId(c.getString(c.getColumnIndex("msg_id")));
				ci.setContactId(c.getString(c.getColumnIndex("contact_uid")));
				ci.setContent(c.getString(c.getColumnIndex("content")));
				ci.setMimeType(c.getString(c.getColumnIndex("mime_type")));
				ci.setContentType(c.getString(c.getColumnIndex("content_type")));
				ci.setBoxType(c.getInt(c.getColumnIndex("box_type")));
				ci.setStatus(c.getInt(c.getColumnIndex("status")));
				ci.setTimeStamp(String.valueOf(c.getLong(c.getColumnIndex("ctime"))));
				ci.setAck(c.getInt(c.getColumnIndex("is_ack")));
				ci.setVoiceLength(c.getInt(c.getColumnIndex("voice_length")));
				ci.setVoiceUrl(c.getString(c.getColumnIndex("voice_url")));
				ci.setThumbnail(c.getString(c.getColumnIndex("thumbnail")));
				ci.setWidth(c.getInt(c.getColumnIndex("width")));
				ci.setHeight(c.getInt(c.getColumnIndex("height")));
				items.add(ci);
			}
		} finally {
			c.close();
		}
		return items;
	}

	private static ContentValues values(ChatItem ci) {
		ContentValues v = new ContentValues();
		v.put("msg_id", ci.getMsgId());
		v.put("contact_uid", ci.getContactId());
		v.put("content", ci.getContent());
		v.put("mime_type", ci.getMimeType());
		v.put("content_type", ci.getContentType());
		v.put("box_type", ci.getBoxType());
		v.put("status", ci.getStatus());
		v.put("ctime", CommonUtils.toLong(ci.getTimeStamp()));
		v.put("is_ack", ci.getAck());
		v.put("voice_length", ci.getVoiceLength());
		v.put("voice_url", ci.getVoiceUrl());
		v.put("thumbnail", ci.getThumbnail());
		v.put("width", ci.getWidth());
		v.put("height", ci.getHeight());
		return v;
	}
}
