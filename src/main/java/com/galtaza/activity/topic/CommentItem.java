package com.galtaza.activity.topic;

/**
 * One comment of a topic with its author, as TopicDetailsActivity reads it or builds it for a
 * comment just sent. isReply 1 means it answers the comment of replyUid/replyNick, whose text is
 * replyContent.
 */
public class CommentItem {
	public String id;
	public String uid;
	public String nick;
	public String sex;
	public String age;
	public String location;
	public String avatar;
	public int online;
	public String time;
	public String content;
	public int standFor;
	public int isLiked;
	public int likeCount;
	public int isReply;
	public String replyContent;
	public String replyNick;
	public String replyUid;
	public int commentCount;
}
