/*
 * Orders ChatUser entries newest first by parsing their time strings as longs; a null,
 * non-positive or unparsable time compares as equal to anything.
 */
package com.galtaza.activity.message;

import java.util.Comparator;

public class UserTimeComparator implements Comparator{

	@Override
	public int compare(Object object1, Object object2) {
		return compareByTime((ChatUser)object1, (ChatUser)object2);
	}
	
	public int compareByTime(ChatUser user1, ChatUser user2){
		int ret = 0;
		try{
			if(user1.time==null || user2.time==null) return ret;
			long time1 = Long.valueOf(user1.time);
			long time2 = Long.valueOf(user2.time);
			if(time1<=0||time2<=0) return ret;
			if( time1 > time2 ) {
				ret = -1;
			}else if( time1 < time2){
				ret = 1;
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
}
