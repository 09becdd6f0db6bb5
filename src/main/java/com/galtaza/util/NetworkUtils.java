/*
 * Network helpers that set process-wide HTTP proxy system properties, open an HttpURLConnection
 * for a URL, and split a query string into a key-value map.
 */
package com.galtaza.util;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class NetworkUtils {
	public static void useProxy() {
		// These are JVM-wide system properties, so every later connection that honours
		// http.proxyHost is affected.
		Properties systemProperties = System.getProperties();
		systemProperties.setProperty("http.proxyHost","10.1.1.101");
		systemProperties.setProperty("http.proxyPort","808");
	}
	
	public static HttpURLConnection openConnection(Context ctx, URL url) throws IOException {
		HttpURLConnection conn = null;
		// The cast assumes an http or https URL; other schemes return a different connection type
		// and the cast throws.
		conn = (HttpURLConnection) url.openConnection();
		return conn;
	}
	
	public static boolean isNetworkAvailable(){
		return true;
	}
	
	/**
	 * 解析 返回消息中的 url 参数,格式如下:<br>
	 * strUrlParam=k=v&p1=v1&p2=v2&k3=v3 <br>
	 * result={k=v,p1=v1,p2=v2,k3=v3} <br>
	 * &kx=vy----->Map.put(kx,vy)<br>
	 *  */
	public static Map<String, String> parseUrlParams(String URL){
		Map<String, String> mapRequest = new HashMap<String, String>();
		String strUrlParam = URL;
		// Splitting at the first '=' only keeps any later '=' in the value; for example, "a=b=c&d"
		// gives a mapped to "b=c" and d mapped to "". A repeated key keeps its last value.
		String[] arrSplit = strUrlParam.split("[&]");
		for (String strSplit : arrSplit) {
			String[] arrSplitEqual = null;
			arrSplitEqual = strSplit.split("[=]", 2);
			// 解析出键值
			if (arrSplitEqual.length > 1) {
				// 正确解析
				mapRequest.put(arrSplitEqual[0], arrSplitEqual[1]);

			} else {
				if (!CommonUtils.isEmpty(arrSplitEqual[0])) {
					// 只有参数没有值，值记为空串
					mapRequest.put(arrSplitEqual[0], "");
				}
			}
		}
		return mapRequest;
	}
}
