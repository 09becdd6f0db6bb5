package com.galtaza.activity.driftbottle;

/**
 * A voice bottle's content, read by Gson from the JSON text {"url","dur"}: the voice file's
 * address and its length in seconds.
 */
public class Voices {
	String url;
	int dur;

	public String getUrl() {
		return url;
	}

	public int getDur() {
		return dur;
	}
}
