package com.galtaza.bean;

import java.io.Serializable;

/**
 * The bottle in a PickupBottleInfo: its id, the thrower and the content. type "1" is a text bottle
 * whose content is the text; a voice bottle's content is the JSON text {"url","dur"}.
 */
public class Data implements Serializable {
	private static final long serialVersionUID = 1L;
	String bid;
	String uid;
	String nick;
	String age;
	String location;
	String type;
	String content;

	public String getBid() {
		return bid;
	}

	public String getUid() {
		return uid;
	}

	public String getNick() {
		return nick;
	}

	public String getAge() {
		return age;
	}

	public String getLocation() {
		return location;
	}

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}
}
