package com.b.a.a;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;

/** Stand-in for the app's obfuscated copy of android-async-http's AsyncHttpClient: the served class, with the obfuscated names the app calls. */
public class a_2 extends AsyncHttpClient {
    /** cancelRequests */
    public void a(Context context, boolean mayInterruptIfRunning) {
        cancelRequests(context, mayInterruptIfRunning);
    }

    /** get */
    public RequestHandle b(String url, c responseHandler) {
        return get(url, responseHandler);
    }
}
