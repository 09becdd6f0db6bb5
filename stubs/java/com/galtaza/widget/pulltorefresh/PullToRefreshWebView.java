/*
 * Stand-in for PullToRefreshWebView of Chris Banes' Android-PullToRefresh library (see
 * PullToRefreshBase): own code with the members the app calls.
 */
package com.galtaza.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class PullToRefreshWebView extends PullToRefreshBase<WebView> {

	/**
	 * Unlike the library's constructors, these set no refresh listener that reloads the page and
	 * no chrome client that ends the refresh when loading completes.
	 */
	public PullToRefreshWebView(Context context) {
		super(context);
	}

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected WebView createRefreshableView(Context context, AttributeSet attrs) {
		WebView webView = new WebView(context, attrs);
		webView.setId(android.R.id.content);
		return webView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		WebView webView = getRefreshableView();
		float contentHeight = webView.getContentHeight() * webView.getScale();
		return webView.getScrollY() >= (int) Math.floor(contentHeight) - webView.getHeight();
	}
}
