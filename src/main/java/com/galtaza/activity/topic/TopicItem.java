package com.galtaza.activity.topic;

/**
 * One topic of the topic lists, as TopicActivity reads it from the server.
 */
public class TopicItem {
	public String subjectId;
	public String subject;
	public String description;
	public String addTime;
	public int isHot;
	public int isSys;
	public int pv;
	public String nick;
	public String avatar;
	public String sex;
}
