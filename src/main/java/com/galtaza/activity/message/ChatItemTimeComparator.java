package com.galtaza.activity.message;

import com.galtaza.service.chat.ChatItem;
import com.galtaza.util.CommonUtils;

import java.util.Comparator;

/**
 * Sorts oldest first, messages of one second by the server's id (a message not yet sent has none and comes first).
 * A null, non-positive or non-numeric timestamp compares as equal to anything.
 */
public class ChatItemTimeComparator implements Comparator{

	@Override
	public int compare(Object object1, Object object2) {
		return compareByTime((ChatItem)object1, (ChatItem)object2);
	}
	
	public int compareByTime(ChatItem msg1, ChatItem msg2){
		int ret = 0;
		try{
			if(msg1.getTimeStamp()==null || msg2.getTimeStamp()==null) return ret;
			long time1 = Long.valueOf(msg1.getTimeStamp());
			long time2 = Long.valueOf(msg2.getTimeStamp());	
			if(time1<=0||time2<=0) return ret;
			if( time1 > time2 ) {
				ret = 1;
			}else if( time1 < time2){
				ret = -1;
			}else{
				ret = Long.compare(CommonUtils.toLong(msg1.getMsgId()), CommonUtils.toLong(msg2.getMsgId()));
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
}
