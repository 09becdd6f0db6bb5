/*
 * Callback interface for delivering loaded id strings and chat list items.
 */
package com.galtaza.service.chat;

import java.util.ArrayList;

public interface ChatListCallback {
	public void onIdsLoaded(ArrayList<String> ids);
	public void onChatListLoaded(ArrayList<ChatListItem> chatListItems);
}
