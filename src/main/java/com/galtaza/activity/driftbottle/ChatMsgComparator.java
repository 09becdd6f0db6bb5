/*
 * Orders chat items oldest first by parsing each item's timestamp string as a long; any pair it
 * cannot rank by time compares as equal.
 */
package com.galtaza.activity.driftbottle;

import com.galtaza.service.chat.ChatItem;

import java.util.Comparator;

public class ChatMsgComparator implements Comparator<ChatItem> {
    @Override
    public int compare(ChatItem msg1, ChatItem msg2) {
        int rt = 0;


        try {
            if (msg1.getTimeStamp() != null && msg2.getTimeStamp() != null) {
                long time1 = Long.valueOf(msg1.getTimeStamp());
                long time2 = Long.valueOf(msg2.getTimeStamp());
                // Both times must be positive; a null, zero, negative or unparsable timestamp
                // leaves rt at 0, so 0 versus 500 ties.
                if(time1 > 0 && time2 >0){
                    if (time1 > time2) {
                        rt = 1;
                    } else if (time1 < time2) {
                        rt = -1;
                    }
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rt;
    }

}
