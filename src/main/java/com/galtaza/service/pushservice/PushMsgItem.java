/*
 * Holds one decoded push message, whose fields MyPushUtils.savePushMsg reads according to cmd.
 * Equality depends only on msgId, and ordering puts larger timelong values first.
 */
package com.galtaza.service.pushservice;

public class PushMsgItem implements Comparable {
	public String cmd;

	public String desc;

	public String title;

	public String uid;

	public String show_title = "";

	public String topic_id = "";

	public String url;

	public String nick;
	
	public String avatar;
	
	public String content;
	
	public int sex;
	
	public String contentType;
	
	public int type;  // 喜欢
	
	public String date;  //消息时间
	
	public long timelong;
	
	public String msgId="";
	
	public boolean isSystemMail=false;
	
	public int topic_comment_type;

	public String getMsgId() {
		return msgId;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PushMsgItem other = (PushMsgItem) obj;
		// msgId defaults to "", but if it is set to null, this equals call throws.
		if (!getMsgId().equals(other.getMsgId()))
			return false;
		return true;
	}
	
	@Override
	public int compareTo(Object another) {
		int rtn = 0;
		if(another instanceof PushMsgItem) {
			PushMsgItem item = (PushMsgItem)another;
			if(this.timelong > item.timelong) {
				rtn = -1;
			} else if(this.timelong < item.timelong) {
				rtn= 1;
			}
		}
		return rtn;
	}
}
