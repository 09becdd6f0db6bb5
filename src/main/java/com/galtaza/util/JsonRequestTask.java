/*
 * Base for one-shot GET requests: doInBackground fetches the first URL argument off the main
 * thread through NetUtils, and onPostExecute hands the text to the subclass's onResult on the main
 * thread. A null URL or any thrown exception gives a null result, so onResult must accept null.
 */
package com.galtaza.util;

import android.content.Context;
import android.os.AsyncTask;

public abstract class JsonRequestTask extends AsyncTask<String, Integer, String> {

	public Context context;

	public JsonRequestTask(Context context) {
		super();
		this.context = context;
	}

	@Override
	protected String doInBackground(String... params) {
		return fetch(params);
	}

	@Override
	protected void onPostExecute(String result) {
		dispatchResult(result);
	}

	// 服务器GET请求
	protected String fetch(String... params) {
		String returnJSON = null;
		if (params[0] != null) {
			try {
				returnJSON = NetUtils.requestTextWithCacheFallback(context, params[0], "GET", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return returnJSON;
	}

	protected void dispatchResult(String result) {
		onResult(result);
	}

	public abstract void onResult(String result);
}
