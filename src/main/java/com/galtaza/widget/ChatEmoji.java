package com.galtaza.widget;

/**
 * One face of a face set: its code in text ("[smile]"), its set (1 default, 2 emoji, 3 cartoon),
 * the name of its drawable, under which a cartoon face also has its animation, and the drawable's id.
 */
public class ChatEmoji {
	private final int faceType;
	private final String faceName;
	private final String character;
	private final int id;

	public ChatEmoji(int faceType, String faceName, String character, int id) {
		this.faceType = faceType;
		this.faceName = faceName;
		this.character = character;
		this.id = id;
	}

	public int getFaceType() {
		return faceType;
	}

	public String getFaceName() {
		return faceName;
	}

	public String getCharacter() {
		return character;
	}

	public int getId() {
		return id;
	}
}
