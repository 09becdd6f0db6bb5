package com.galtaza.activity.message;

/**
 * A user listed in the message box; time is the last contact as a numeric string, by which
 * UserTimeComparator sorts.
 */
public class ChatUser {
	public String time;
}
