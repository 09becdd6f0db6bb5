package com.a.a;

import com.google.gson.Gson;

/** Stand-in for the app's obfuscated copy of Gson: wraps the served Gson (final). */
public class f {
    private final Gson gson = new Gson();

    /** fromJson */
    public <T> T a(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
