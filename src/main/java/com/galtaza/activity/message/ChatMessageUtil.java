/*
 * Helpers for chat lists: maxItemId returns the largest item id, or 0 for an empty list, and
 * fileExists checks a path on disk.
 */
package com.galtaza.activity.message;

import com.galtaza.service.chat.ChatItem;

import java.io.File;
import java.util.List;

public class ChatMessageUtil {
	
	public static int maxItemId(List<ChatItem> currentItems) {
		int maxId = 0;
		for (ChatItem item : currentItems) {
			if (item.getId() > maxId) {
				maxId = item.getId();
			}
		}

		return maxId;
	}
	
	public static boolean fileExists(String filename) {
	      File file = new File(filename);
		  return file.exists();
	}

}
