/*
 * Declares the operations the app's network layer offers: start, stop and reset. It has three ways
 * to send a request: with a map of post data, as an upload stream under a form name, or with
 * neither. Each is tagged with request and server types and returns an Object. It also covers
 * cancelling and checking by an Object id, removing a callback, and session calls for login,
 * reLogin, logout, the token and parsing a user profile.
 */
package com.galtaza.service.callback;

import com.galtaza.service.login.UserProfile;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Sends the app's requests to the backend and hands each reply to its ResponseCallback.
 * HttpConnection sends them itself; ConnectionPool spreads them over several HttpConnections.
 */
public interface HttpRequestSender {
    public void start();

    public void stop();

    public Object sendRequestWithParams(ResponseCallback sender, String[] request,
            HashMap<String, String> postData, String requestType, String serverType);

    public Object sendUploadRequest(ResponseCallback sender, String[] request, String formName,
            InputStream is, String requestType, String serverType);

    public Object sendDirectRequest(ResponseCallback sender, String[] request, String requestType,
            String serverType);

    public void unregisterListener(ResponseCallback sender);

    public void cancelRequest(Object id);

    public boolean reLogin();

    public void reset();

    public boolean isCancelled(Object id);

    public int getErrorCode();

    public String getToken();

    public int getServiceType();

    public UserProfile parseUserInfo(String userinfo, String username, String password,
            String loginType, int openType, String openId);

    public String getUrlPrefix();

    public void logout();

    public byte[] login(AutoLoginHelper loginHelper) throws Exception;
}
