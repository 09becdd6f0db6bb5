package com.galtaza.widget;

import android.content.Context;
import android.text.SpannableString;
import android.widget.TextView;

import com.galtaza.log.Logger;
import com.galtaza.service.chat.FaceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The faces of FaceManager as ChatEmoji, split into the default, emoji and cartoon sets, and the
 * conversion of face codes in text into pictures. The faces are loaded on first use.
 */
public class FaceConversionUtil extends FaceManager {
	/** Faces per picker page by set: the picker's columns (6, 7 and 4) times three rows. */
	private static final int[] PAGE_SIZES = { 0, 18, 21, 12 };
	private static FaceConversionUtil instance;

	/** The pages of the set last chosen with getFileText. */
	public List<List<ChatEmoji>> emojiLists = new ArrayList<List<ChatEmoji>>();
	private final List<ChatEmoji> emojis = new ArrayList<ChatEmoji>();

	public static synchronized FaceConversionUtil getInstace() {
		if (instance == null) {
			instance = new FaceConversionUtil();
		}
		return instance;
	}

	private synchronized void load(Context context) {
		if (faceNames != null) {
			return;
		}
		try {
			loadFaces(context.getApplicationContext());
		} catch (Exception e) {
			// Without its faces the text is shown as it is.
			Logger.error("FaceConversionUtil", "faces not loaded: " + e);
			faceNames = new ArrayList<String>();
			faceIds = new ArrayList<Integer>();
			faceIndex = new HashMap<String, Integer>();
			return;
		}
		for (int i = 0; i < faceIds.size(); i++) {
			int id = faceIds.get(i);
			emojis.add(new ChatEmoji(faceTypes.get(i), context.getResources().getResourceEntryName(id),
					faceNames.get(i), id));
		}
	}

	/**
	 * Makes the faces of one set (1 default, 2 emoji, 3 cartoon) the picker's pages in emojiLists.
	 */
	public void getFileText(Context context, int type) {
		load(context);
		List<ChatEmoji> faces = new ArrayList<ChatEmoji>();
		for (ChatEmoji emoji : emojis) {
			if (emoji.getFaceType() == type) {
				faces.add(emoji);
			}
		}
		List<List<ChatEmoji>> pages = new ArrayList<List<ChatEmoji>>();
		for (int start = 0; start < faces.size(); start += PAGE_SIZES[type]) {
			pages.add(faces.subList(start, Math.min(start + PAGE_SIZES[type], faces.size())));
		}
		emojiLists = pages;
	}

	/**
	 * The text with each face code shown as its picture; a null text gives an empty one.
	 */
	public SpannableString getExpressionStringAll(Context context, String text, TextView textView, int id) {
		load(context);
		return buildSpannable(text == null ? "" : text);
	}

	/**
	 * The face whose code is the whole text, or null.
	 */
	public ChatEmoji getChatEmoji(String text) {
		for (ChatEmoji emoji : emojis) {
			if (emoji.getCharacter().equals(text)) {
				return emoji;
			}
		}
		return null;
	}

	/**
	 * How many face codes the text holds.
	 */
	public int getFaceNumFromContent(Context context, String text) {
		load(context);
		int count = 0;
		for (String face : faceNames) {
			for (int at = text.indexOf(face); at != -1; at = text.indexOf(face, at + face.length())) {
				count++;
			}
		}
		return count;
	}

	/** Drops the decoded pictures; they are decoded again when next shown. */
	public void clearAll() {
		if (bitmapCache != null) {
			bitmapCache.clear();
		}
	}
}
