/*
 * Static helpers for the chat screens: the highest message ID in a list, and whether a file path
 * exists.
 */
package com.galtaza.activity.driftbottle;

import com.galtaza.service.chat.ChatItem;

import java.io.File;
import java.util.List;

public class ChatUtils {
    
    /**
     * 获取当前最大的消息ID
     */
    public static int getMaxChatItemId(List<ChatItem> currentItems) {

        // Starting at 0 means an empty list, or one with only non-positive IDs, yields 0.
        int maxId = 0;

        for (ChatItem item : currentItems) {
            if (item.getId() > maxId) {
                maxId = item.getId();
            }
        }

        return maxId;
    }
    
    public static boolean isFileExists(String filename){
        File f = new File(filename);
        return f.exists();
    }
}
