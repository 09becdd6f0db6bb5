/*
 * Runs the app's HTTP traffic through one background worker that drains a shared queue of
 * requests. The send methods wrap the caller's URL parts, form parameters and optional upload
 * stream in an HttpRequest, add it to requestQueue under that queue's lock, and wake the worker
 * through its monitor. The worker takes the first queued id as currentRequestId, joins a base
 * prefix chosen by request and server type with the request's URL parts, and sends a GET or POST
 * on a fresh client. The response body then goes to the sender's ResponseCallback through
 * processResponse. Login, re-login and user-info refresh reuse the same executeRequest path and
 * keep session cookies in cookieStore and in the default SharedPreferences. initialize must run
 * before start, because the worker needs serverConfig, preferences and eventManager.
 */
package com.galtaza.service.callback;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.galtaza.R;
import com.galtaza.log.Logger;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.event.EventBus;
import com.galtaza.service.event.EventListener;
import com.galtaza.service.login.ProfileManager;
import com.galtaza.service.login.UserProfile;
import com.galtaza.util.Base64Utils;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.DateUtils;
import com.galtaza.util.NetUtils;
import com.galtaza.util.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Acts both as the request sender handed to callers and as an event listener. Its only reaction to
 * an event is to drop all queued work when a connection error is announced.
 */
public class HttpConnection implements EventListener, HttpRequestSender {
    /**
     * Shared by every instance and changed only while holding the class lock in
     * handleConnectionFailure. This means at most one connection-error event is being dispatched
     * at any moment, even when several threads fail together.
     */
    protected volatile static boolean errorEventFiring = false;
    protected static final String METHOD_POST = "POST";
    protected static final String METHOD_GET = "GET";

    /**
     * These cached base prefixes are built lazily from serverConfig on first use. The getters hand
     * out copies; locationBaseUrl is the exception and is rebuilt on every call.
     */
    protected StringBuilder adBaseUrl;
    protected StringBuilder locationBaseUrl;
    protected StringBuilder resizedImageBaseUrl;
    protected StringBuilder daliBaseUrl;

    /**
     * Holds pending requests keyed by UUID. Every read and write is made while synchronized on
     * this object, including from the worker thread.
     */
    protected RequestTracker requestQueue = new RequestTracker();
    /**
     * Null while stopped. Its monitor is what the idle worker waits on and what the send methods
     * notify.
     */
    protected RequestWorker workerThread = null;
    /**
     * Set only by fetchRequestId. The response handlers use it to find the sender and to remove
     * the finished request.
     */
    protected UUID currentRequestId = null;
    protected volatile String token = null;
    protected volatile String lastRequestUrl = null;
    protected ServerConfig serverConfig = new ServerConfig();
    /**
     * Starts at 1, set to 0 once login gets a usable answer, and set back to 1 by resetState.
     */
    protected int loginState = 1;
    /**
     * Holds the last retcode read by login or fetchUserInfo. Integer.MIN_VALUE marks a network or
     * parse failure, and reLogin uses that value to skip the account-error event.
     */
    protected int errorCode = 0;
    public String requestUrl;
    public String userId;

    /**
     * The same boundary text appears in the multipart Content-Type header and in the body written
     * by writeMultipart, so the two must stay identical.
     */
    protected final String multipartBoundary = "--------boundary";
    protected StringBuilder baseUrl;
    protected DefaultHttpClient httpClient;
    protected SharedPreferences preferences;
    protected Context context;
    protected EventBus eventManager;
    /**
     * While true, every send method returns null instead of queuing, so nothing new is added while
     * the queue is being cleared.
     */
    protected boolean inErrorHandling = false;

    public String phpSessionId;
    /**
     * Copied from the last client in saveCookies and installed into each new per-request client in
     * executeRequest. This is how the session carries over even though clients are thrown away
     * after every call.
     */
    public CookieStore cookieStore;

    /**
     * When true, no ConnectionError event is dispatched. After five failed attempts the worker
     * also reprocesses the current request instead of clearing the queue.
     */
    public boolean autoRetry = false;
    protected boolean networkAvailable = true;
    protected volatile boolean running = false;
    protected int loginFailures = 0;
    protected boolean autoStart = true;
    protected boolean standalone = true;
    protected boolean pooled = false;

    public HttpConnection() {
    }

    /**
     * Picks the config file from the cached "operateID" value. 2 selects the preonline file, 3
     * selects the test file, and 1 or any other value selects http_config.xml. For example, "3"
     * gives toInt 3 and loads http_config_test.xml.
     */
    public void initialize(Context context) throws Exception {
        this.context = context;

        String operateID = ServiceLocator.getInstance(this.context)
                                         .getCacheManager()
                                         .get("operateID");
        int opID = CommonUtils.toInt(operateID);

        switch (opID) {
        case 1:
            this.serverConfig.load(this.context, "http_config.xml");

            break;

        case 2:
            this.serverConfig.load(this.context, "http_config_preonline.xml");

            break;

        case 3:
            this.serverConfig.load(this.context, "http_config_test.xml");

            break;

        default:
            this.serverConfig.load(this.context, "http_config.xml");
        }

        // Keeps the default preferences so handleJsonResponse can record the once-a-day re-login
        // date.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.eventManager = ServiceLocator.getInstance(this.context).getEventDispatcher();
    }

    @Override
    public void start() {
        if (!this.running) {
            this.running = true;
            startWorker();
        }
    }

    protected synchronized void startWorker() {
        if (this.workerThread == null) {
            this.workerThread = new RequestWorker();

            // No reference to the thread is kept. The worker ends only by seeing its stopRequested
            // flag at the top of its loop.
            Thread t = new Thread(this.workerThread);
            t.start();
        }
    }

    /**
     * Wakes every thread waiting on the given object. The caller does not need to hold that
     * object's lock first.
     */
    protected void notifyLock(Object oo) {
        synchronized (oo) {
            oo.notifyAll();
        }
    }

    @Override
    public void stop() {
        if (this.running) {
            this.running = false;
            stopWorker();
        }
    }

    /**
     * Sets the stop flag, then notifies the worker so a 2-second idle wait ends early. After that
     * it drops the reference and clears the queue. A request already in flight still runs to
     * completion on the old thread.
     */
    protected void stopWorker() {
        if (this.workerThread != null) {
            this.workerThread.stop();

            synchronized (this.workerThread) {
                this.workerThread.notifyAll();
            }

            this.workerThread = null;
            resetState();
        }
    }

    /**
     * Accepts exactly four type names, case-insensitively, and throws RuntimeException for
     * anything else. A null type fails with NullPointerException. Of the send methods, only
     * sendDirectRequest calls this check.
     */
    protected void checkRequestType(String type) {
        if (!type.equalsIgnoreCase("REQUEST_TYPE_DATA") && !type.equalsIgnoreCase(
                    "REQUEST_TYPE_DIRECT") &&
                !type.equalsIgnoreCase("REQUEST_TYPE_RESIZED_IMAGE") &&
                !type.equalsIgnoreCase("REQUEST_TYPE_AUDIO")) {
            throw new RuntimeException("request type not recognized");
        }
    }

    /**
     * Turns both null and "" into null, so later code tests only for null.
     */
    protected String nullIfEmpty(String str) {
        return ((str == null) || (str.length() == 0)) ? null : str;
    }

    /**
     * Queues a POST whose form parameters come from request[1] plus a device field. Upload bytes
     * are taken from Base64 text under the postData key "is", and the multipart field name from
     * "formName". It does not check running, so requests can queue before start. It returns the
     * tracker's UUID, or null while error handling is in progress. For example,
     * request[1]="&mod=a&func=b" with username "u" gives fileName "&mod=a&func=b&device=u", which
     * executeRequest later splits into three form fields.
     */
    @Override
    public Object sendRequestWithParams(
        ResponseCallback sender,
        String[]         request,
        HashMap<String, String> postData,
        String           requestType,
        String           serverType) {
        UUID uuid = null;

        if (!this.inErrorHandling) {
            HttpRequest hr = new HttpRequest();
            hr.urls = request;

            if (postData == null) {
                hr.data = null;
                hr.description = "upload";
            } else {
                // If decoding throws, data stays null and the request is sent as a URL-encoded
                // form instead of multipart.
                if (postData.get("is") != null) {
                    try {
                        hr.data = Base64Utils.decodeToStream(postData.get("is"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (postData.get("formName") != null) {
                    hr.description = postData.get("formName");
                } else {
                    hr.description = "upload";
                }

            }


            hr.requestType = requestType;
            hr.serverType = serverType;

            ProfileManager userManager = ServiceLocator.getInstance(this.context).getUserInfoProvider();
            UserProfile    profile     = userManager.getProfile();

            // This fixed fallback is kept only when the profile is null, because reading username
            // then throws and is swallowed. A profile whose username is null produces
            // "&device=null".
            String cnameString = "13800000000";

            try {
                cnameString = profile.username;
            } catch (Exception e) {
            }

            hr.fileName = request[1] + "&device=" + cnameString;

            // A third URL element overrides the form name. An empty one sets it to null, and
            // writeMultipart then falls back to "upload".
            if (request.length > 2) {
                hr.description = nullIfEmpty(request[2]);
            }

            if (this.requestQueue != null ) {

                synchronized (this.requestQueue) {

                    uuid = this.requestQueue.addRequest(sender, hr);

                }

            }

            // Copies the worker into a local first. If stopWorker sets the field to null
            // meanwhile, the lock and notify still use a non-null object.
            RequestWorker worker = this.workerThread;
            if (worker != null) {

                synchronized (worker) {

                    worker.notifyAll();

                }

            }
        }

        return uuid;
    }
    /**
     * 发送请求  is类型
     * */
    @Override
    public Object sendUploadRequest(
            ResponseCallback sender,
            String[] request,
            String formName,
            InputStream is,
            String   requestType,
            String   serverType) {
        //UUID即Universally Unique Identifier(通用唯一识别码)
        UUID uuid = null;

        // Works like sendRequestWithParams, but uses the caller's stream as the multipart file
        // body as-is. The stream is read later on the worker thread inside writeMultipart, so the
        // caller must keep it open until the response arrives.
        if (this.inErrorHandling) {
            return uuid;
        }


        HttpRequest hr = new HttpRequest();
        hr.urls = request;

        if (is != null) {
            try {
                hr.data = is;
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
        // Here the form name comes from the argument. A third URL element set below still takes
        // precedence over it.
        if(CommonUtils.isEmpty(formName)) {
            hr.description = "upload";
        } else {
            hr.description = formName;
        }



        hr.requestType = requestType;
        hr.serverType = serverType;



        ProfileManager userManager = ServiceLocator.getInstance(context).getUserInfoProvider();
        UserProfile profile = userManager.getProfile();

        String cnameString = "13800000000";

        try {
            cnameString = profile.username;
        } catch (Exception e) {
        }
        hr.fileName = request[1] + "&device=" + cnameString;

        if (request.length > 2) {
            hr.description = nullIfEmpty(request[2]);
        }


        if (this.requestQueue != null ) {

            synchronized (this.requestQueue) {

                uuid = this.requestQueue.addRequest(sender, hr);

            }

        }

        if (this.workerThread != null) {

            synchronized (this.workerThread) {

                this.workerThread.notifyAll();

            }

        }

        return uuid;
    }
    /**
     * Throws if start was never called. It returns null without queuing if there is no worker. The
     * type is validated, and empty urls[1] is written back as null into the caller's own array, so
     * the worker appends nothing for it. No fileName is set, so executeRequest sends this as a
     * POST with an empty URL-encoded body.
     */
    @Override
    public Object sendDirectRequest(
        ResponseCallback sender,
        String[]         request,
        String           requestType,
        String           serverType) {
        UUID uuid = null;

        if (!this.inErrorHandling) {
            if (!this.running) {
                throw new RuntimeException("HTTP service has not been started.");
            }

            if (this.workerThread != null) {
                checkRequestType(requestType);

                HttpRequest hr = new HttpRequest();

                hr.urls = request;
                hr.urls[1] = nullIfEmpty(request[1]);
                hr.requestType = requestType;
                hr.serverType = serverType;

                if (request.length > 2) {
                    hr.description = nullIfEmpty(request[2]);
                }

                synchronized (this.requestQueue) {
                    uuid = this.requestQueue.addRequest(sender, hr);
                }

                synchronized (this.workerThread) {
                    this.workerThread.notifyAll();
                }
            }
        }

        return uuid;
    }

    /**
     * Removes queued work tied to this callback through the tracker, so a departing screen gets no
     * later responses.
     */
    @Override
    public void unregisterListener(ResponseCallback sender) {
        synchronized (this.requestQueue) {
            this.requestQueue.removeBySender(sender);
        }
    }

    /**
     * The id must be the UUID returned by a send method. Any other type fails the cast with
     * ClassCastException.
     */
    @Override
    public void cancelRequest(Object id) {
        synchronized (this.requestQueue) {
            this.requestQueue.removeRequest((UUID)id);
        }
    }

    /**
     * Stores the head of the queue as the current request and returns it. The worker calls this
     * again in its error and idle checks, and each call overwrites currentRequestId.
     */
    protected UUID fetchRequestId() {
        synchronized (this.requestQueue) {
            this.currentRequestId = this.requestQueue.getFirstRequestId();
        }

        return this.currentRequestId;
    }

    /**
     * Decodes the body as UTF-8 and returns true if it contains any of three exact token-error
     * fragments. The matching is literal, with no spaces allowed. For example, a body of
     * {"retcode":-1025,"error":"invalid token"} returns true, while "retcode": -1025 with a space
     * does not match.
     */
    protected boolean isTokenInvalid(byte[] data) throws IOException {
        synchronized (this.requestQueue) {
            this.requestQueue.getRequest(this.currentRequestId);
        }

        // assuming charset is UTF-8
        String str;

        try {
            str = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IOException();
        }

        boolean ret = (-1 != str.indexOf("\"msg\":\"invalid parameter: token\""));

        ret = ret || (-1 != str.indexOf("\"msg\":\"miss user token\""));
        ret = ret || (-1 != str.indexOf("\"retcode\":-1025,\"error\":\"invalid token\""));

        return ret;
    }

    /**
     *返回是否进行过重新登录
     */
    @Override
    public boolean reLogin() {
        // Makes up to three attempts. An attempt is retried only when something inside throws, for
        // example a wrapped MalformedURLException from login. A null login result without a
        // network or parse failure dispatches ACCOUNT_ERROR. The method returns false only when
        // all three attempts threw.
        int    retry = 0;
        byte[] b     = null;

        while (retry < 3) {
            try {
                AutoLoginHelper loginHelper = new AutoLoginHelper(this.context);

                UserProfile userInfo = ServiceLocator.getInstance(context).getUserInfoProvider().getProfile();
                loginHelper.setUserInfo(userInfo);
                b = login(loginHelper);

                if (b == null) {
                    if (this.errorCode != Integer.MIN_VALUE) {
                        ServiceLocator.getInstance(context).getEventDispatcher().dispatch(this, "com.galtaza.service.CommonEventNames.ACCOUNT_ERROR");
                    }
                }else{
                    Logger.warn("likai-test", "httpServiceImpl-后台刷新登录状态成功");
                }

                break;
            } catch (Exception e) {
                retry++;
                continue;
            }
        }
        return (retry < 3);
    }

    /**
     * Empties the queue and restores the login fields to their start values. stopWorker and reset
     * both rely on this.
     */
    public void resetState() {
        synchronized (this.requestQueue) {
            this.requestQueue.clear();
        }

        this.currentRequestId = null;
        loginState = 1;
        errorCode = 0;
    }

    /**
     *流转入json
     */
    protected void handleJsonResponse(InputStream is, String url) throws IOException,
        HttpException {
        // Reads the whole body, then flips the token check so that tokenInvalid ends up true only
        // when the body was read and has no token error. Otherwise it throws HttpException, which
        // processResponse turns into a full queue clear. After delivering a copy to the sender, it
        // may re-login synchronously. This happens when retcode is "-2002", or when the stored
        // "everyDayReloginFlag" differs from today's date. The stored date is then updated. All of
        // this runs on the worker thread inside the synchronized processResponse.
        boolean  tokenInvalid = false;
        byte[]   data         = null;

        try {
                data = CommonUtils.readBytes(is);

                tokenInvalid = isTokenInvalid(data);
                // Inverts the meaning in place: a clean body becomes true and a token error
                // becomes false.
                if (!tokenInvalid) {
                    tokenInvalid = true;
                } else {
                    tokenInvalid = false;
                }
        } catch (IOException ex) {
            throw ex;
        } catch (Exception e) {

        }

        // Also reached when reading failed with a non-IO exception, because tokenInvalid then
        // stays at its initial false. For example, a body with "miss user token" gives
        // isTokenInvalid true, the flip makes it false, and HttpException is thrown here.
        if (!tokenInvalid) {
            throw new HttpException();
        }

        ResponseCallback reqer;

        synchronized (requestQueue) {
            reqer = requestQueue.getSender(currentRequestId);
        }

        if (reqer != null) {
            //data输入流
            InputStream dataStream = new ByteArrayInputStream(data);
            //回调方法与数据输入流
            reqer.onReponse(currentRequestId, dataStream);

            if(data != null){
                // This conversion uses the platform default charset, unlike the UTF-8 decode in
                // isTokenInvalid.
                String str = new String(data);

                try {
                    if(!CommonUtils.isEmpty(str)) {
                        JSONObject resJson = new JSONObject(str);
                        String currDate = DateUtils.getCurrentDate();
                        //判断如果这次请求结果返回的状态码为未登录，则刷新登录状态
                        if(resJson.optString("retcode").equals("-2002")) {
                            reLogin();
                            //保存上次发请求的时间，以便每天重新登录1次
                            SharedPreferences.Editor et = preferences.edit();
                            et.putString("everyDayReloginFlag", currDate);
                            et.commit();
                        } else {
                            //判断当天是否有进行过登录操作
                            String saveDate = preferences.getString("everyDayReloginFlag", null);
                            // This makes a re-login happen at most once per calendar date in
                            // normal responses. If the stored date equals today's, nothing is
                            // sent.
                            if(saveDate == null || !saveDate.equals(currDate)) {
                                reLogin();
                                //保存上次发请求的时间，以便每天重新登录1次
                                SharedPreferences.Editor et = preferences.edit();
                                et.putString("everyDayReloginFlag", currDate);
                                et.commit();
                            }
                        }
                    }
                   // Reached only when the body parsed as JSON or was empty. A parse error jumps
                   // to the silent catch, so non-JSON text is never written to the file store.
                   ServiceLocator.getInstance(context).getFileStore().writeText(str, url);
                }catch (Exception e){
                   
                }
            }

            CommonUtils.closeQuietly(dataStream);
        }
    }

    public void onConnected() {
    }

    /**
     * Passes the raw bytes to the sender, or null when the body is absent or empty. The token
     * check runs only after delivery, so the sender still receives a token-error body before
     * HttpException is thrown.
     */
    protected void handleResponse(InputStream is) throws HttpException, IOException {
        ResponseCallback reqer;

        synchronized (this.requestQueue) {
            reqer = this.requestQueue.getSender(this.currentRequestId);
        }

        byte[] data = null;

        if (is != null) {
            try {
                data = CommonUtils.readBytes(is);
            } catch (IOException ex) {
                throw ex;
            }
        }

        if (reqer != null) {
            if ((data == null) || (data.length <= 0)) {
                reqer.onReponse(this.currentRequestId, null);
            } else {
                InputStream tmp = new ByteArrayInputStream(data);

                try {
                    reqer.onReponse(this.currentRequestId, tmp);
                } finally {
                    CommonUtils.closeQuietly(tmp);
                }
            }
        }

        try {
            if ((data != null) && isTokenInvalid(data)) {
                throw new HttpException();
            }

            return;
        } catch (HttpException ex) {
            throw ex;
        }
    }

    /**
     * Synchronized on this connection. It chooses the handler by request type: null, DIRECT and
     * RESIZED_IMAGE get raw bytes, and any other type (DATA, AUDIO) goes through JSON handling.
     * The request is removed only after success. HttpException clears the whole queue, an
     * IOException propagates with the request still queued so the worker retries it, and a request
     * cancelled meanwhile has its body ignored.
     */
    protected synchronized void processResponse(InputStream is, String url) throws IOException {
        HttpRequest hr;

        synchronized (this.requestQueue) {
            hr = this.requestQueue.getRequest(this.currentRequestId);
        }

        if (hr != null) {
            try {
                if ((hr.requestType == null) ||
                        hr.requestType.equalsIgnoreCase("REQUEST_TYPE_DIRECT") ||
                        hr.requestType.equalsIgnoreCase("REQUEST_TYPE_RESIZED_IMAGE")) {
                    handleResponse(is);
                } else {
                    handleJsonResponse(is, url);
                }

                synchronized (this.requestQueue) {
                    this.requestQueue.removeRequest(this.currentRequestId);
                }
            } catch (HttpException ex) {
                 handleConnectionFailure(true);
            }
        }
    }

    /**
     * Shutting down the connection manager releases every connection of this client, so a client
     * cannot be reused afterwards.
     */
    protected void closeClient(HttpClient hc) {
        hc.getConnectionManager().shutdown();
    }

    //取得接口前缀
    @Override
    public String getUrlPrefix() {
        String result = "";
        try {
            StringBuilder sb = getBaseUrl("REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
            result = sb.toString() + "cmiajax/?";
        }catch (Exception e){
            StringBuilder sb = getServicePrefix();
            result = sb.toString() + "cmiajax/?";
            e.printStackTrace();
        }
        return result;
    }
    //依据Url发请求的类型取得BaseUrl
    protected StringBuilder getBaseUrl(String reqType, String svrType) {
        // Returns a fresh copy that the caller may append to. The result is null for DIRECT,
        // AUDIO, null or any unrecognized type. The worker then treats urls[0] as a complete URL.
        StringBuilder sb = null;
        if ("REQUEST_TYPE_RESIZED_IMAGE".equals(reqType)) {//获取缩略图请求
            sb = getResizedImageBase();
        } else if ("REQUEST_TYPE_DATA".equals(reqType)) {//获取数据
            //判断服务器类型
            if ("SERVER_TYPE_LOCATION".equals(svrType)) {
                sb = getLocationBase(true);
            } else if ("SERVER_TYPE_ADSYSTEM".equals(svrType)) {
                sb = getAdSystemBase();
            } else if ("SERVER_TYPE_DALI".equals(svrType)) {
                sb = getDaliBase();
            } else {
                sb = getServicePrefix();
            }
        } else if ((reqType != null) &&
                           (reqType.equalsIgnoreCase(
                                   "REQUEST_TYPE_DIRECT") ||
                           reqType.equalsIgnoreCase("REQUEST_TYPE_DIRECT"))) {
            sb = null;
        }

        return sb;
    }

    protected void fireConnectionError() {
        // Dispatched through the event bus only when autoRetry is off. onEvent reacts to the same
        // event name.
        if ((!this.autoRetry) && (this.eventManager != null)) {
            this.eventManager.dispatch(this, "com.galtaza.http.ConnectionError");
        }
    }

    protected void handleConnectionFailure(boolean fireEvent) {
        // The flag is raised first so no send method queues work while the queue is being emptied.
        // Dropped requests get no callback.
        this.inErrorHandling = true;

        // Checks the flag once without the lock and again under the class lock. A thread that
        // finds an event already being dispatched skips dispatching but still clears its queue.
        if (fireEvent && !errorEventFiring) {
            synchronized (HttpConnection.class) {
                if (!errorEventFiring) {
                    errorEventFiring = true;
                    fireConnectionError();
                    errorEventFiring = false;
                }
            }
        }

        synchronized (this.requestQueue) {
            this.requestQueue.clear();
        }

        this.inErrorHandling = false;
    }

    /**
     *设置请求头部信息
     */
    protected void setRequestHeaders(
        HttpRequestBase hrb,
        URL             url,
        boolean         upload, String dataType) {
    	//是否进行共用参数设置
    	if(dataType != null && dataType.equals("REQUEST_TYPE_DATA")){
	    	// Common headers go only on DATA requests: keep-alive, charset, a User-Agent built
	    	// from version, channel, OS, screen size and model, and a form Content-Type for
	    	// non-uploads. Uploads of any type get the multipart Content-Type with the shared
	    	// boundary.
	    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			int phoneWidth   = wm.getDefaultDisplay().getWidth();
		    int phoneHeight  = wm.getDefaultDisplay().getHeight();
			String softVersion = CommonUtils.getVersionName(context);
			String androidSdkVer = CommonUtils.getOsVersion();
			String channelIdString = getMetaData(context,"UMENG_CHANNEL");
			String phoneModelString = CommonUtils.getPhoneModel();
	    	hrb.setHeader("Connection", "Keep-Alive");
			hrb.setHeader("Charset", "UTF-8");
	    	// For example, version "1.0", channel "5", OS "8.0", a 1080x1920 display and model "X"
	    	// give
	    	// "app-name:galtaza-app-android;app-ver:1.0;channelID:5;android-ver:8.0;dp:1080x1920;phoneModelX".
	    	hrb.setHeader("User-Agent", "app-name:galtaza-app-android;app-ver:"+ softVersion +";channelID:"+ channelIdString +";android-ver:"+ androidSdkVer +";dp:"+ phoneWidth +"x"+ phoneHeight +";phoneModel"+ phoneModelString);
	    	if(!upload){
	    		hrb.setHeader("Content-Type","application/x-www-form-urlencoded");
	    	}
        }
        if (upload) {
            hrb.setHeader("Content-Type","multipart/form-data; boundary="+multipartBoundary);
        }
    }

	/**
	 * Reads an application meta-data entry through Bundle.getInt and turns it into text. A missing
	 * or non-integer entry therefore yields "0". The result is null when an argument is null, the
	 * package is not found or there is no meta-data.
	 */
	public static String getMetaData(Context context, String metaKey) {
        String metaValue = null;
        if (context == null || metaKey == null) {
            return metaValue;
        }
        try {
            ApplicationInfo appInfo = context.getPackageManager()
		            .getApplicationInfo(context.getPackageName(),
				            PackageManager.GET_META_DATA);
            if (appInfo != null) {
                Bundle metaData = appInfo.metaData;
                if (metaData != null) {
                    metaValue = metaData.getInt(metaKey)+"";
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        	
        }
        return metaValue;
    }

    /**
     * Every request and login call builds its own client with 15-second connect and read timeouts,
     * and closes it afterwards.
     */
    protected DefaultHttpClient createClient(int errCound) {
        DefaultHttpClient c = new DefaultHttpClient();
        //设置连接超时
        HttpConnectionParams.setConnectionTimeout(c.getParams(), 15000);
        //设置socket超时
        HttpConnectionParams.setSoTimeout(c.getParams(), 15000);
        c.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");      
        return c;
    }

    /**
     * When Wi-Fi is off and the system reports a default proxy host, all routes of the client go
     * through that host and port.
     */
    protected void setProxy(Context context, HttpClient client) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        if (!wifiManager.isWifiEnabled()) {
            String proxyHost = Proxy.getDefaultHost();
            int    proxyPort = Proxy.getDefaultPort();

            if (!TextUtils.isEmpty(proxyHost)) {
                HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
        }
    }

    /**
     * Writes one file part when a stream is given. Its field name is the description, or "upload"
     * when there is none, or "stream" for AUDIO, and its filename is always image.png. Each
     * parameter parsed from fileName follows as a text part, and the closing delimiter comes last.
     * For example, fileName "&a=1&device=u" adds parts named a and device after the file.
     */
    protected void writeMultipart(OutputStream os, InputStream is, HttpRequest hr)
        throws IOException {
        if (is != null) {
            os.write(("--" + multipartBoundary) .getBytes());
            os.write("\r\n".getBytes());

            String reqType = hr.requestType;
            String formDataName = "upload";
            if(hr.description != null && !"".equals(hr.description)){
            	formDataName = hr.description;
            }
            if("REQUEST_TYPE_AUDIO".equals(reqType)){
				formDataName = "stream";
			}			
            String describe = "Content-Disposition: form-data; name=\"" + formDataName + "\"; filename=\"image.png\"";
            os.write(describe.getBytes());
            os.write("\r\n".getBytes());

            String tip = "Content-Type:application/octet-stream";
            os.write(tip.getBytes());
            os.write("\r\n".getBytes());
            os.write("\r\n".getBytes());

            // Copies in 4 KB chunks until end of stream. The input stream is left open for its
            // owner.
            byte[] data = new byte[4096];
            int l;

            while ((l = is.read(data)) != -1) {
                os.write(data, 0, l);
            }

            os.write("\r\n".getBytes());
        }

        String param = hr.fileName;
        // Parameters are parsed only when fileName contains '&'. Text part names are written
        // without quotes.
        if(param != null && param.indexOf("&") != -1){
        	String temp1 = "--" + multipartBoundary + "\r\n";
        	Map<String, String> data = NetworkUtils.parseUrlParams(param);
	    	Iterator<Entry<String, String>> iter = data.entrySet().iterator();
	    	while (iter.hasNext()) {
	    		Entry entry = iter.next();
	    		String name = entry.getKey().toString();
	    		String value = entry.getValue().toString();
	    		os.write(temp1.getBytes());
                String str = "Content-Disposition: form-data; name=" + name + "\r\n";
	            os.write(str.getBytes());	          
	            os.write("\r\n".getBytes());	            
	            String t1 = value + "\r\n";
	            os.write(t1.getBytes());
	        }
        }
        // The closing delimiter is written even when there were no parts at all.
        os.write(("--" + multipartBoundary + "--\r\n").getBytes());

        os.flush();        
    }

    /**
     * The multi-argument URI constructor quotes illegal characters and turns every '%' into %25.
     * Replacing %25 afterwards restores escapes that were already in the URL. For example, "a%20b"
     * becomes "a%2520b" and then "a%20b" again, while "{" still becomes %7B.
     */
    protected URI toUri(URL url) {
        URI uri = null;

        try {
            String query = url.getQuery();

            uri = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath(), query, null);
            uri = new URI(uri.toString().replace("%25", "%"));
        } catch (URISyntaxException ex) {
            throw new RuntimeException(ex);
        }

        return uri;
    }

    /**
     * Makes one attempt, since the loop runs only for ec 0, and rethrows the IOException. A null
     * hr means a GET, as used by login and user info. hr with data means a multipart POST.
     * Otherwise it sends a URL-encoded POST built from fileName. Cookies are installed before the
     * call and saved after it. Non-IO exceptions propagate unchanged.
     */
    protected HttpResponse executeRequest(URL url, HttpRequest hr, DefaultHttpClient hc)
        throws IOException {
        HttpResponse rep = null;
        IOException  uhe = null;

        for (int ec = 0; ec != 1; ec++) {
            try {
                uhe = null;

                HttpUriRequest request;

                if (hr != null) {
                    HttpPost post = new HttpPost(toUri(url));
                    if (hr.data != null) {

                        // The whole multipart body is buffered in memory before sending, so memory
                        // use grows with the upload size.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                        writeMultipart(baos, hr.data, hr);
                        HttpEntity formEntity = new ByteArrayEntity(baos.toByteArray());

                        CommonUtils.closeQuietly(baos);

                        ((HttpPost)post).setEntity(formEntity);

                        request = post;
                    } else {
                        List<NameValuePair> pairList = new ArrayList<NameValuePair>();
                        NameValuePair pair;
                        String param = hr.fileName;
                        if(param != null && param.indexOf("&") != -1){
                        	Map<String, String> data = NetworkUtils.parseUrlParams(param);
                	    	Iterator<Entry<String, String>> iter = data.entrySet().iterator();
                	    	while (iter.hasNext()) {
                	    		Entry entry = iter.next();
                	    		String name = entry.getKey().toString();
                	    		String value = entry.getValue().toString();
                	    		pair = new BasicNameValuePair(name,value);
                                pairList.add(pair);//input得到的是一个绑定了name与value的类
                	        }
                        }
            		    HttpEntity requestHttpEntity = new UrlEncodedFormEntity(pairList,HTTP.UTF_8);	
	            		((HttpPost)post).setEntity(requestHttpEntity);
                        request = post;
                    }                        
                } else {
                    request = new HttpGet(toUri(url));
                }

                //设置请求头信息
                setRequestHeaders((HttpRequestBase)request, url,
                        (hr != null) && (hr.data != null), hr != null ? hr.requestType : null);

                if(cookieStore != null){
					hc.setCookieStore(cookieStore);
				}
                
                rep = hc.execute(request);
                //缓存cookie
                saveCookies(hc, rep);
            } catch (IOException ex) {
                uhe = ex;
            }

            if (uhe == null) {
                return rep;
            }
        } //end for

        // Only reached when the single attempt failed, so uhe is non-null here.
        throw uhe;
    }
    
    @Override
    public void logout() {
    	// Clears the identity fields and closes the chat manager. Queued requests and stored
    	// cookies are left in place.
    	requestUrl = null;
    	userId 	   = null;
    	token 	   = null;
		ServiceLocator.getInstance(context).getChatManager().close();
    }

    @Override
    public byte[] login(AutoLoginHelper loginHelper) throws Exception{
    	// Builds the login URL from the helper and the service prefix, and returns null at once if
    	// either part is empty. When retcode is not 1, it asks tryLogin for fresh credentials and
    	// calls itself again. When retcode is 1, it returns the refreshed user info. A body
    	// without retcode is returned as-is. A malformed URL is rethrown wrapped. Any other
    	// failure sets errorCode to Integer.MIN_VALUE, clears the queue and returns null.
    	byte[] bs = null;
		InputStream is = null;
		URL url = null;
		DefaultHttpClient client = createClient(0);
		// The field lets reset close the client if it is still in use. The finally block below
		// closes it in every case anyway.
		httpClient = client;
		byte[] data;

		try {
			StringBuilder servicePrifix = getServicePrefix();
			String[] url2 = loginHelper.buildLoginUrls(servicePrifix);

			if(CommonUtils.isEmpty(url2[0]) || CommonUtils.isEmpty(url2[1])){
				return bs;
			}
            Logger.warn("dali-test", "address:" + url2[0]);
			url = new URL(url2[0] + url2[1]);
			HttpResponse resp = executeRequest(url, null, client);
			is = resp.getEntity().getContent();
			data = CommonUtils.readBytes(is);

			String response = CommonUtils.bytesToString(data);
			JSONObject j = new JSONObject(response);

			if(j.has("retcode")){
				errorCode = j.getInt("retcode");
				if(errorCode != 1){
					boolean b = tryLogin(loginHelper);
					if(b){
						// The nested call uses its own client. The return still runs this call's
						// finally block, which closes the outer client.
						data = login(loginHelper); //重试登录
						return data;
					}else{
						return bs;
					}
				}
                else {
                    Logger.warn("likai-test", "httpserviceimpl---刷新用户信息");
	    			data = fetchUserInfo();//刷新信息
	    		}
			}
			// Marks a completed login only on the paths that fall through here, which are retcode
			// 1 or no retcode.
			loginState = 0;
		//进行异常捕捉
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			throw new Exception(ex);
		} catch (Exception e) {
			e.printStackTrace();
			errorCode = Integer.MIN_VALUE;
			handleConnectionFailure(true);
			return bs;
		}finally{
			CommonUtils.closeQuietly(is);
			closeClient(client);
		}
		return data;    	
    }
	
	// 刷新用户信息个人中心与各种缓存信息
	protected byte[] fetchUserInfo() {
		// Takes the uid from the first colon-separated field of the USERINFO preference that
		// saveCookies stored. A request is made only when that uid is positive. For example,
		// "123:abc" gives uid "123" and the URL
		// prefix+"cmiajax/?mod=profile&func=getPartUserInfo&form={"uid":"123"}", whose braces
		// toUri escapes. A retcode other than 1, or any exception, returns null. On success the
		// "data" object updates the profile through parseUserInfo.
		byte[] data = null;
		InputStream is = null;
		URL url = null;
		DefaultHttpClient hc = null;

		hc = createClient(0);

		try{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context); 
			String userInfo = preferences.getString("USERINFO", "");
			String[] allUserinfo = userInfo.split("\\:"); //cookie中的USERINFO值

			if(!CommonUtils.isEmpty(allUserinfo[0]) && CommonUtils.toInt(allUserinfo[0]) > 0){
                String uid = allUserinfo[0];

    			StringBuilder loginUrl = getServicePrefix();
    			loginUrl.append("cmiajax/?mod=profile&func=getPartUserInfo");

    			loginUrl.append("&form=");
				JSONObject params = new JSONObject();
				params.put("uid", uid);
				loginUrl.append(params.toString());
    			String getUinfoUrl = loginUrl.toString();

    			url = new URL(getUinfoUrl);
    			HttpResponse resp = executeRequest(url, null, hc);
    			is = resp.getEntity().getContent();
    			data = CommonUtils.readBytes(is);

    			String response = CommonUtils.bytesToString(data);

    			JSONObject j = new JSONObject(response);

    			if(j.has("retcode")){
    				errorCode = j.optInt("retcode");
    				if(errorCode != 1){
    					data = null;
    				}else{
    					String userinfo = j.optString("data");
    					
    					if(userInfo != null && !CommonUtils.isEmpty(userInfo)){
        					parseUserInfo(userinfo, null, null, "normal", 0, null);
        				}
    				}
    			}
            }
		}catch(Exception e){
			e.printStackTrace();
			data = null;
		}finally{
			CommonUtils.closeQuietly(is);
			closeClient(hc);
		}
		return data;
	}

    /**
     * Loops until stopped. Each iteration either sends the head request or waits idle, and it
     * creates and closes a client on every pass.
     */
    class RequestWorker implements Runnable {
        HttpResponse lastResponse = null;
        InputStream lastStream = null;
        protected boolean stopRequested = false;

        public void stop() {
            this.stopRequested = true;
        }

        @Override
		public void run() {
            // Counts consecutive attempts that did not complete. It is raised before each attempt
            // and reset after success or when there is no network. When it reaches 5, the queue is
            // cleared, or the request is reprocessed under autoRetry.
            int errCound = 0;

            while (true) {
                UUID reqID = fetchRequestId();
                DefaultHttpClient hc = createClient(errCound);

                if (stopRequested) {
                    break;
                } else {
                    try {
                        if (reqID != null) {
                            URL url;
                            StringBuilder sb;
                            HttpRequest hr;

                            //请求成功或无网络时清零，出错时累计
                            errCound++;

                            // With no network the whole queue is dropped. The event fires only if
                            // the head is still the same UUID object, because == compares
                            // references.
                            if (!NetUtils.hasNetwork(context)) {
                            	synchronized (HttpConnection.this.requestQueue) {
                            		handleConnectionFailure(fetchRequestId() == reqID);
                            	}
                                errCound = 0;
                            } else {
                            	synchronized (HttpConnection.this.requestQueue) {
                                    hr = HttpConnection.this.requestQueue.getRequest(reqID);
                            	}

                            	// If the request was cancelled since fetchRequestId, hr is null.
                            	// The resulting NullPointerException is swallowed by the Throwable
                            	// catch and counts toward errCound.
                            	sb = getBaseUrl(hr.requestType, hr.serverType);
                            	if (sb != null) {
                            		sb.append(hr.urls[0]);
                            	} else {
                            		String url2 = hr.urls[0];
                            		sb = new StringBuilder();

                            		sb.append(url2);
                            	}

                                String req = hr.urls[1];                                
                                if (req != null) {
                                    sb.append(req);
                                }

                                String tmp = sb.toString();
                                Logger.warn("dali-test", "address:" + tmp);
                                url = new URL(tmp);

                                lastResponse = executeRequest(url, hr, hc);
                                lastStream = lastResponse.getEntity()
                                                         .getContent();

                                // After a stop request the body is discarded, and the queue is
                                // cleared by stopWorker anyway.
                                if (!stopRequested) {
                                	//connection on
                                    eventManager.dispatch(this, "NETWORK_CONNECTION_ON");

                                    processResponse(lastStream, tmp);
                                }
                                errCound = 0;
                            }
                        } else {

                            // Checks the queue again while holding the worker monitor. The send
                            // methods need that same monitor to notify, so a request added after
                            // this check always ends the 2-second wait.
                            synchronized (this) {
                            	if (fetchRequestId() == null) {

                            		this.wait(2000); // need to wait for 2 seconds
                            	}
                            }
                        }
                    } catch (InterruptedException ex) {
                    } catch (MalformedURLException ex) {
                    }catch (IOException ex) {
                        ex.printStackTrace();
                    } catch (Throwable ex) {
                    }  finally {
                        CommonUtils.closeQuietly(lastStream);
                        closeClient(hc);
                    }
                }

                // Five failed passes in a row end here. With autoRetry on, the current request is
                // reprocessed with no body. Otherwise the queue is cleared, with the event only if
                // the head is unchanged.
                if (errCound == 5) {
                    errCound = 0;

                    if (autoRetry) {
                        try {
                            processResponse(null, null);
                        } catch (IOException ex) {
                            ;
                        }
                    } else {
                    	synchronized (requestQueue) {
                    		handleConnectionFailure(fetchRequestId() == reqID);
                    	}
                    }
                }
            }
        }
    }

    @Override
    public void reset() {
        if (this.httpClient != null) {
            closeClient(this.httpClient);
        }

        resetState();
    }

    protected StringBuilder getServicePrefix() {
        if (this.baseUrl == null) {
            this.baseUrl = new StringBuilder();
            this.baseUrl.append("http://");

            if (!CommonUtils.isEmpty(this.serverConfig.host)) {
                this.baseUrl.append(this.serverConfig.host);
            }

            if (this.serverConfig.port > 0) {
                this.baseUrl.append(":").append(this.serverConfig.port);
            }

            this.baseUrl.append("/");

            if (this.serverConfig.basePath != null) {
                this.baseUrl.append(this.serverConfig.basePath).append("/");
            }
        }

        return new StringBuilder(this.baseUrl);
    }

    protected StringBuilder getAdSystemBase() {
        // Unlike the service prefix, the port is always appended here, even when it is 0.
        if (this.adBaseUrl == null) {
            this.adBaseUrl = new StringBuilder();
            this.adBaseUrl.append("http://").append(serverConfig.adHost)
                          .append(":").append(serverConfig.adPort).append("/");

            if (this.serverConfig.adPath != null) {
                this.adBaseUrl.append(this.serverConfig.adPath).append("/");
            }
        }

        return new StringBuilder(this.adBaseUrl);
    }

    protected StringBuilder getLocationBase(boolean needBasePath) {
        // Rebuilt on every call. A false needBasePath leaves out the path, and getBaseUrl always
        // passes true.
        this.locationBaseUrl = new StringBuilder();
        this.locationBaseUrl.append("http://").append(serverConfig.locationHost)
                            .append(":").append(serverConfig.locationPort).append("/");

        if (needBasePath && (this.serverConfig.locationPath != null)) {
            this.locationBaseUrl.append(this.serverConfig.locationPath).append("/");
        }

        return new StringBuilder(this.locationBaseUrl);
    }

    protected StringBuilder getResizedImageBase() {
        if (this.resizedImageBaseUrl == null) {
            this.resizedImageBaseUrl = new StringBuilder();
            this.resizedImageBaseUrl.append("http://").append(serverConfig.imageHost)
                                    .append(":").append(serverConfig.imagePort).append("/");

            if (this.serverConfig.imagePath != null) {
                this.resizedImageBaseUrl.append(this.serverConfig.imagePath).append("/");
            }
        }

        return new StringBuilder(this.resizedImageBaseUrl);
    }

    protected StringBuilder getDaliBase() {
        if (this.daliBaseUrl == null) {
            this.daliBaseUrl = new StringBuilder();
            this.daliBaseUrl.append("http://").append(serverConfig.daliHost)
                            .append(":").append(serverConfig.daliPort).append("/");

            if (this.serverConfig.daliPath != null) {
                this.daliBaseUrl.append(this.serverConfig.daliPath).append("/");
            }
        }

        return new StringBuilder(this.daliBaseUrl);
    }

    protected NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context
                .CONNECTIVITY_SERVICE);

        return connectivityManager.getActiveNetworkInfo();
    }

    protected boolean isWifi() {
        // Calls getActiveNetworkInfo twice. The result is true only when the type name contains
        // "WIFI", and false when there is no active network.
        return (getActiveNetworkInfo() != null)
            ? getActiveNetworkInfo().getTypeName().contains("WIFI") : false;
    }

    @Override
    public boolean isCancelled(Object id) {
        // Always throws, so callers cannot query cancellation through this sender.
        throw new RuntimeException("not been implemented");
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public void onEvent(Object source, String event) {
        // Passing false clears the queue without dispatching the event again, so handling the
        // event does not trigger another one.
        if (event.equals("com.galtaza.http.ConnectionError")) {
            handleConnectionFailure(false);
        }
    }

    protected void onNetworkChanged() {
        // With autoStart on, the worker is restarted only if start was called. With it off, the
        // worker is stopped and the queue cleared.
        if (this.autoStart) {
            if (this.running) {
                startWorker();
            }
        } else {
            stopWorker();
        }
    }

    @Override
    public String getToken() {
        return this.token;
    }
    public int getQueueSize() {
        // Read under the queue lock so the count matches the tracker's state at that moment.
        synchronized (requestQueue){
            return requestQueue.size();
        }
    }
	@Override
	public int getServiceType() {	
		return 1;
	}
	@Override
	public UserProfile parseUserInfo(final String userinfo, String username, String password, String loginType, int openType, String openId) {

		// Copies fields from the JSON into a new profile. A username or password left empty falls
		// back to the stored profile with the same uid. The JSON must contain "avatar" and
		// "verify.status" objects and a birthday with three dash-separated parts. Otherwise the
		// exception is caught and null is returned with nothing updated. On success it sets the
		// profile and current uid, removes the cached copy and asks the user store to reload it.
		// Null or empty input returns null.
		UserProfile getUserInfo = new UserProfile();
		JSONObject getData = null;
		JSONObject avatarData = null;
		String [] birthArray = null;
		String currLoginUid = null;
		
		try {						
			if(userinfo != null && !CommonUtils.isEmpty(userinfo)){
				ProfileManager userManager = ServiceLocator.getInstance(context).getUserInfoProvider();

				getData = new JSONObject(userinfo);
				currLoginUid = getData.optString("uid");
				getUserInfo.uid = getData.optString("uid");
				getUserInfo.sex = getData.optString("sex");
				getUserInfo.nickname = getData.optString("nick");
				getUserInfo.height = getData.optString("height");
				getUserInfo.age = getData.optString("age");
				getUserInfo.salary = getData.optInt("salary");
				getUserInfo.education = getData.optString("education");
				getUserInfo.marriage = getData.optString("marriage");
				getUserInfo.liveLocation = getData.optString("live_location");
				getUserInfo.liveSubLocation = getData.optString("live_sublocation");
				getUserInfo.birth = getData.optString("birthday");
				getUserInfo.house = getData.optString("house");
				getUserInfo.car = getData.optString("car");
				getUserInfo.status = getData.optString("status");
				getUserInfo.gid = getData.optString("gid");
				getUserInfo.score = getData.optString("score");
				getUserInfo.birthPet = getData.optString("birthpet");
				getUserInfo.haveAvatar = getData.optInt("isHasAvatar");
				getUserInfo.completed = getData.optString("completed");//是否需要完善个人信息
				
				if(username != null && !CommonUtils.isEmpty(username)){
					getUserInfo.username = username;
				}else{
					if(userManager.getProfileByUid(currLoginUid) != null){
						getUserInfo.username = userManager.getProfileByUid(currLoginUid).username;
					}					
				}
				
				if(password != null && !CommonUtils.isEmpty(password)){
					getUserInfo.password = password;
				}else{		
					if(userManager.getProfileByUid(currLoginUid) != null){
						getUserInfo.password = userManager.getProfileByUid(currLoginUid).password;
					}
				}	
											
				//个人资料字段处理
				getUserInfo.star = getData.optString("star");
				getUserInfo.weight = getData.optString("weight");
				getUserInfo.body = getData.optString("body");
				getUserInfo.household = getData.optString("household");
				getUserInfo.householdSub = getData.optString("household_sub");
				getUserInfo.homeTownLocation = getData.optString("hometown");
				getUserInfo.homeTownSubLocation = getData.optString("hometown_sub");
				
				avatarData = getData.optJSONObject("avatar");
				// The default avatar URL uses the 150 size, the same value as avatarUrl150.
				getUserInfo.avatarUrl = avatarData.optString("150");
				getUserInfo.avatarUrl70 = avatarData.optString("70");
				getUserInfo.avatarUrl150 = avatarData.optString("150");
				getUserInfo.avatarUrl200 = avatarData.optString("200");
				getUserInfo.avatarUrl280 = avatarData.optString("280");
				if(!CommonUtils.isEmpty(getUserInfo.birth)){
					// For example, "1985-7-31" splits into year "1985", month "7" and day "31".
					// Fewer parts throw and end the whole parse with null.
					birthArray = getUserInfo.birth.split("\\-");//"birth":"1985-7-31"
					getUserInfo.birthYear = birthArray[0];
					getUserInfo.birthMonth = birthArray[1];
					getUserInfo.birthDay = birthArray[2];
				}
				
				JSONObject verifyData = getData.optJSONObject("verify");
				JSONObject verifyStatus = verifyData.optJSONObject("status");
				getUserInfo.identity = verifyStatus.optInt("identity");
				getUserInfo.mobileAuth = verifyStatus.optInt("mobile");
				getUserInfo.avatarAudit = 1;
				if(getData.has("last_login")){
					// Appending three zeros turns a seconds timestamp into millisecond text, so
					// "1500000000" becomes "1500000000000".
					getUserInfo.lastLoginTime = getData.optString("last_login") + "000"; //解决毫秒单位问题
				}
				if(getData.has("register_time")){
                    //解决毫秒单位问题
					getUserInfo.registerTime = getData.optString("register_time") + "000";
				}
				//第三方登录需要
				if(!CommonUtils.isEmpty(loginType)){
					getUserInfo.loginType = loginType;
				}
				getUserInfo.openType = openType;
				if(!CommonUtils.isEmpty(openId)){
					getUserInfo.openId = openId;
				}

				//刷新缓存信息
				userManager.setProfile(getUserInfo);
				userManager.setCurrentUid(currLoginUid);
                // 刷新的用户登录的用户信息删除缓存并存储至Cache中
                userManager.removeProfile(currLoginUid);
                ServiceLocator.getInstance(context).getUserStore().requestUserInfo(currLoginUid);

				return getUserInfo;
			}						   			
		} catch (Exception e) {		
			e.printStackTrace();
		} 
		return null;
	}

    public boolean tryLogin(AutoLoginHelper loginHelper) {
        // Sends the same login URL as login. It succeeds only when retcode is 1 and the body has
        // "md5pass", and it stores the uid and md5pass in the helper for the next login call.
        // Network or parse failures set errorCode to Integer.MIN_VALUE and clear the queue.
        boolean ret = false;

        InputStream is = null;
        DefaultHttpClient hc = createClient(0);

        try {
            String[] url2 = loginHelper.buildLoginUrls(getServicePrefix());

            URL url = new URL(url2[0] + url2[1]);
            HttpResponse resp = executeRequest(url, null, hc);
    		is = resp.getEntity().getContent();
            byte[] b = CommonUtils.readBytes(is);
            String response = CommonUtils.bytesToString(b);
            JSONObject j = new JSONObject(response);

            if(!j.has("retcode")){
            	return ret;
            }
            
            int resultCode = j.getInt("retcode");

            if(resultCode != 1){
            	return ret;
            }
            
            if(j.has("uid")){
            	loginHelper.setUid(j.getString("uid"));
            }
            
            if(!j.has("md5pass")){
            	return ret;
            }
            
            loginHelper.setPassword(j.getString("md5pass"));
            ret = true;
        } catch (Exception e) {            
            errorCode = Integer.MIN_VALUE;
            handleConnectionFailure(true);
        }finally{
        	CommonUtils.closeQuietly(is);
        	closeClient(hc);
        }

        return ret;
    }

    /**
     *保存cookie
     */
    public  void saveCookies(DefaultHttpClient hc, HttpResponse httpResponse) {
		// Adopts the client's cookie store so the next executeRequest installs it. Four named
		// cookies are copied into preferences after replacing %3A with ':', %2F with '/' and %7C
		// with the vertical_bar string resource. For example, "12%3Aab%2Fc" is stored as
		// "12:ab/c". commit writes synchronously on the calling thread.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context); 
		SharedPreferences.Editor editor = preferences.edit();
		cookieStore = hc.getCookieStore();
		List<Cookie> cookies = cookieStore.getCookies();
		
		//存储cookie
		for(int i = 0;i < cookies.size();i++){
			if("PHPSESSID".equals(cookies.get(i).getName())){
				// The field keeps the raw cookie value, while the preference gets the partly
				// decoded text.
				phpSessionId = cookies.get(i).getValue();
				String cookiePhpsessid = cookies.get(i).getValue();
				cookiePhpsessid = cookiePhpsessid.replace("%7C", context.getString(R.string.vertical_bar)).replace("%3A", ":").replace("%2F", "/");
				editor.putString("PHPSESSID", cookiePhpsessid);
			}
			if("USERINFO".equals(cookies.get(i).getName())){
				String cookieUserinfo = cookies.get(i).getValue();
				cookieUserinfo = cookieUserinfo.replace("%7C", context.getString(R.string.vertical_bar)).replace("%3A", ":").replace("%2F", "/");
				editor.putString("USERINFO", cookieUserinfo);
			}
			if("uname".equals(cookies.get(i).getName())){
				String cookieUname = cookies.get(i).getValue();
				cookieUname = cookieUname.replace("%7C", context.getString(R.string.vertical_bar)).replace("%3A", ":").replace("%2F", "/");
				editor.putString("uname", cookieUname);
			}
			if("KEEPHASH".equals(cookies.get(i).getName())){
				String cookieUserinfo = cookies.get(i).getValue();
				cookieUserinfo = cookieUserinfo.replace("%7C", context.getString(R.string.vertical_bar)).replace("%3A", ":").replace("%2F", "/");
				editor.putString("KEEPHASH", cookieUserinfo);
			}
		}
		editor.commit();
	}
}
