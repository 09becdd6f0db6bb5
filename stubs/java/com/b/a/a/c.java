package com.b.a.a;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * Stand-in for the app's obfuscated copy of android-async-http's AsyncHttpResponseHandler: the
 * served class, whose callbacks reach the obfuscated names the app overrides.
 */
public class c extends AsyncHttpResponseHandler {
    @Override
    public final void onStart() {
        a();
    }

    @Override
    public final void onFinish() {
        b();
    }

    @Override
    public final void onRetry() {
        c();
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        a(statusCode, headers, responseBody);
    }

    /** onStart */
    public void a() {
    }

    /** onFinish */
    public void b() {
    }

    /** onRetry */
    public void c() {
    }

    /** onSuccess */
    public void a(int statusCode, Header[] headers, byte[] responseBody) {
    }
}
