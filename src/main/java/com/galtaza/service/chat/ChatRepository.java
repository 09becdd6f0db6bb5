/*
 * Contract for storing chat messages in a database: names for the database, table and id column, a
 * version number, and insert, update, delete and bulk removal by chat id.
 */
package com.galtaza.service.chat;

import android.content.Context;

import java.util.List;

public interface ChatRepository {

    public String getDatabaseName();

    public int getVersion();

    public String getTableName();

    public String getIdColumn();

    public boolean exists(Long id);

    public long insert(ChatItem msg, Context ctx);

    public boolean update(ChatItem msg);

    public boolean delete(ChatItem msg);

    public boolean removeAll(List<String> chatIdList);

}
