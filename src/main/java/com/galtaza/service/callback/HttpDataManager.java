/*
 * Sends the app's account and profile requests through the shared HTTP sender and receives every
 * response as their ResponseCallback. Each response is routed by comparing its id with the id
 * stored for each kind of request. init must run first, because the senders and handlers use the
 * sender, profile manager and event bus it fetches. On retcode 1, profile responses copy fields
 * into the current profile and save it; the avatar response also sends a broadcast. Automatic
 * login is a chain: autoLogin either logs in directly or asks for a state value and then binds the
 * open id with it. A successful login or bind reads a uid from the USERINFO preference and
 * requests partial user info, whose data goes back to the sender for parsing together with the
 * saved credentials.
 */
package com.galtaza.service.callback;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.galtaza.log.Logger;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.event.EventBus;
import com.galtaza.service.login.ProfileManager;
import com.galtaza.service.login.UserProfile;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.DeviceUtils;
import com.galtaza.util.FileNameUtil;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDataManager implements ResponseCallback {

    protected Context context;

    /**
     * Ids returned by sendRequestWithParams, one field per kind of request. onReponse matches
     * incoming ids against them with equals, and sending another request of the same kind
     * overwrites the stored id.
     */
    protected Object loginRequest;
    protected Object cancelAccountRequest;
    protected Object avatarRequest;
    protected Object pushBindRequest;
    protected Object hobbyRequest;
    protected Object userInfoRequest;
    /**
     * Holds the id of the getUserMoreinfo request sent by requestUserInfo.
     */
    protected Object requestManager;
    /**
     * Id of the first step of an open-id login. Its response supplies the state used by
     * bindOpenId.
     */
    protected Object preventCallRequest;
    protected Object jiayuanBindRequest;
    protected Object openidBindRequest;
    protected Object registerRequest;
    protected Object readRequest;
    protected Object conditionsRequest;
    /**
     * Set by sendCpcLog. requestPartUserInfo stores its id in userInfoRequest instead.
     */
    protected Object partUserInfoRequest;

    /**
     * Sender from init. Every request here goes through it, and each response branch calls its
     * cancelRequest with the handled id.
     */
    protected HttpRequestSender requestManager2;

    /**
     * openType, openId, userName and password are copied from the stored profile by autoLogin. The
     * bind and login requests read them, and parseUserInfo receives them once partial user info
     * arrives.
     */
    private int openType;
    private String openId;
    /**
     * Data value from a successful prevent-call response, appended as the state parameter of both
     * bind requests.
     */
    private String state;
    private String userName;
    private String password;

    /**
     * "normal" after a plain login, "openid" once bindOpenId runs. Passed to parseUserInfo.
     */
    private String loginType;

    protected ProfileManager userManager;

    protected EventBus eventSender;

    /**
     * Must run before any request method; otherwise requestManager2, userManager and eventSender
     * are still null.
     */
    public synchronized void init(Context connetx) {
        this.context = connetx;
        this.requestManager2 = ServiceLocator.getInstance(connetx).getHttpSession();
        this.userManager = ServiceLocator.getInstance(connetx).getUserInfoProvider();
        this.eventSender = ServiceLocator.getInstance(connetx).getEventDispatcher();
    }

    public synchronized void sendCpcLog(String cpc) {
        String[] urls = new String[2];

        urls[0] = "cmiajax/?";
        // As in every request here, the first entry is the path and the second is the query; the
        // cpc value is appended as given.
        urls[1] = "mod=log&func=cpc&c=" + cpc;
        partUserInfoRequest = requestManager2.sendRequestWithParams(this, urls, null, "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    /**
     * Does nothing for an empty num. An empty uniq falls back to the device id, converted by
     * FileNameUtil.toSafeName.
     */
    public synchronized void registerStep(String num, String uniq) {
        if (!CommonUtils.isEmpty(num)) {

            if (CommonUtils.isEmpty(uniq)) {
                uniq = FileNameUtil.toSafeName(DeviceUtils.getDeviceId(context));
            }

            String[] urls = new String[2];

            urls[0] = "cmiajax/?";
            urls[1] = "mod=register&func=reg_step_checkpoint&num="
                    + num + "&uniq=" + uniq;

            registerRequest = requestManager2.sendRequestWithParams(this, urls, null, "REQUEST_TYPE_DATA",
                    "SERVER_TYPE_NORMAL");
        }

    }

    /**
     * The uid is sent inside a JSON form. The response branch copies the returned details into the
     * current profile and saves it with updateProfile.
     */
    public void requestUserInfo(String uid) {
        try {

            JSONObject jobj = new JSONObject();
            jobj.put("uid", uid);
            String mform = jobj.toString();
            String[] urls = new String[2];
            urls[0] = "cmiajax/?";
            urls[1] = "mod=profile&func=getUserMoreinfo&form="
                    + mform;

            Object requestId = requestManager2.sendRequestWithParams(this, urls, null,
                    "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");

            requestManager = requestId;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void requestUserConditions(String uid) {
        try {

            JSONObject jobj = new JSONObject();
            jobj.put("uid", uid);
            // Sends dict as false next to the uid. The response fills the profile's partner
            // conditions: ages, education, home and current locations, and marriage.
            jobj.put("dict", false);
            String mform = jobj.toString();
            String[] urls = new String[2];
            urls[0] = "cmiajax/?";
            urls[1] = "mod=profile&func=getUserConditions&form="
                    + mform;

            Object requestId = requestManager2.sendRequestWithParams(this, urls, null,
                    "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");

            conditionsRequest = requestId;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The response replaces the profile's hobby array unless the data is null.
     */
    public void requestUserHobby(String uid) {
        try {

            JSONObject jobj = new JSONObject();
            jobj.put("uid", uid);
            String mform = jobj.toString();
            String[] urls = new String[2];
            urls[0] = "cmiajax/?";
            urls[1] = "mod=profile&func=get_userHobby_app&form="
                    + mform;

            Object requestId = requestManager2.sendRequestWithParams(this, urls, null,
                    "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");

            hobbyRequest = requestId;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void requestUserAvatar(String uid) {
        try {

            String[] urls = new String[2];
            urls[0] = "cmiajax/?";
            // Unlike the profile requests, the uid goes directly into the query rather than inside
            // a JSON form.
            urls[1] = "mod=photo&func=get_user_avatar&uid="
                    + uid;

            Object requestId = requestManager2.sendRequestWithParams(this, urls, null,
                    "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");

            avatarRequest = requestId;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The response is only logged.
     */
    public void bindPush(String channelid, String pushid) {

        try {

            String[] urls = new String[2];
            urls[0] = "cmiajax/?";
            urls[1] = "mod=push&func=set_pushid&pushid="
                    + pushid + "&channelid=" + channelid;

            pushBindRequest = requestManager2.sendRequestWithParams(this, urls, null,
                    "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sent only while a profile is loaded, and its id is stored in cancelAccountRequest. A data
     * value of 1 in the reply dispatches the cancel-account event; any other value is saved as the
     * profile's gid.
     */
    public void checkPermission() {
        try {
            UserProfile currentUser = userManager.getProfile();
            if (currentUser != null) {
                String[] urls = new String[2];
                urls[0] = "cmiajax/?";
                StringBuilder cancelstr = new StringBuilder();

                cancelstr.append("mod=login&func=check_permission");

                urls[1] = cancelstr.toString();
                cancelAccountRequest = requestManager2.sendRequestWithParams(this, urls, null,
                        "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the last logged-in uid and does nothing when that uid is empty or has no stored
     * profile. The credentials are copied into fields because doLogin, bindOpenId and the
     * userInfoRequest branch read them later. Other open types send nothing.
     */
    public void autoLogin() {
        ProfileManager userManager = ServiceLocator.getInstance(context).getUserInfoProvider();

        String lastLoginId = userManager.getCurrentUid();
        if (!CommonUtils.isEmpty(lastLoginId)) {
            UserProfile uinfo = userManager.getProfileByUid(lastLoginId);
            if (uinfo != null) {
                userName = uinfo.username;
                password = uinfo.password;
                openType = uinfo.openType;
                openId = uinfo.openId;

                // type 0 is a plain account login, the others bind an open id after a prevent call
                if (openType == 0) {
                    if (!CommonUtils.isEmpty(password) && !CommonUtils.isEmpty(userName)) {
                        loginType = "normal";
                        doLogin();
                    }
                } else if (openType == 1 || openType == 2) {
                    if (!CommonUtils.isEmpty(openId)) {
                        preventCall();
                    }
                } else if (openType == 3) {

                    if (!CommonUtils.isEmpty(openId) && !CommonUtils.isEmpty(password)) {
                        preventCall();
                    }

                }
            }
        }

    }

    /**
     * Sends username, password and the task runner's current longitude and latitude as a JSON
     * form. The response is handled in the loginRequest branch.
     */
    private void doLogin() {
        try {
            Location mCurrentLocation = ServiceLocator.getInstance(context).getTaskRunner().getLocation();

            JSONObject jobj = new JSONObject();
            jobj.put("username", userName);
            jobj.put("password", password);
            jobj.put("lng", mCurrentLocation.getLongitude());
            jobj.put("lat", mCurrentLocation.getLatitude());

            String loginParams = jobj.toString();
            String[] urls = new String[2];
            urls[0] = "cmiajax/?";

            StringBuilder loginstr = new StringBuilder();
            loginstr.append("mod=login&func=doLogin&form=").append(loginParams);

            urls[1] = loginstr.toString();
            loginRequest = requestManager2.sendRequestWithParams(this, urls, null, "REQUEST_TYPE_DATA",
                    "SERVER_TYPE_NORMAL");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The response branch stores the returned data in state and then calls bindOpenId, so the bind
     * always follows this call rather than being sent directly.
     */
    private void preventCall() {
        String[] urls = new String[2];
        urls[0] = "cmiajax/?";
        StringBuilder preventstr = new StringBuilder();

        preventstr.append("mod=login&func=doPrevetCall");

        urls[1] = preventstr.toString();
        preventCallRequest = requestManager2.sendRequestWithParams(this, urls, null,
                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");

    }

    /**
     * Chooses the endpoint from openType. Type 3 calls doJiayuanBind with open_type fixed at 3,
     * and types 1 and 2 call doOpenidBind with their own type; both append state. loginType
     * becomes "openid" before the check, even when no request is sent.
     */
    private void bindOpenId() {

        loginType = "openid";

        Location mCurrentLocation = ServiceLocator.getInstance(context).getTaskRunner().getLocation();
        if (openType == 3) {

            try {
                JSONObject jobj = new JSONObject();
                jobj.put("open_id", openId);
                jobj.put("open_type", 3);
                jobj.put("lng", mCurrentLocation.getLongitude());
                jobj.put("lat", mCurrentLocation.getLatitude());

                String bindparam = jobj.toString();

                String[] urls = new String[2];
                urls[0] = "cmiajax/?";
                StringBuilder bindstr = new StringBuilder();
                bindstr.append("mod=login&func=doJiayuanBind&form=").append(bindparam)
                        .append("&state=").append(state);
                urls[1] = bindstr.toString();
                jiayuanBindRequest = requestManager2.sendRequestWithParams(this, urls, null,
                        "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (openType == 2 || openType == 1) {

            try {
                JSONObject jobj = new JSONObject();
                jobj.put("open_type", openType);
                jobj.put("open_id", openId);
                jobj.put("lng", mCurrentLocation.getLongitude());
                jobj.put("lat", mCurrentLocation.getLatitude());

                String bindparam = jobj.toString();
                String[] urls = new String[2];

                urls[0] = "cmiajax/?";
                StringBuilder bindstr = new StringBuilder();
                bindstr.append("mod=login&func=doOpenidBind&form=").append(bindparam)
                        .append("&state=").append(state);
                urls[1] = bindstr.toString();
                openidBindRequest = requestManager2.sendRequestWithParams(this, urls, null,
                        "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * The id goes to userInfoRequest. Any exception here is dropped without printing.
     */
    public void requestPartUserInfo(String uid) {

        try {

            JSONObject jobj = new JSONObject();
            jobj.put("uid", uid);
            String mform = jobj.toString();
            String[] urls = new String[2];
            urls[0] = "cmiajax/?";
            urls[1] = "mod=profile&func=getPartUserInfo&form="
                    + mform;

            Object requestId = requestManager2.sendRequestWithParams(this, urls, null,
                    "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");

            userInfoRequest = requestId;
        } catch (Exception e) {
        }

    }

    /**
     * Marks messages between the two uids as read. The response is only untracked.
     */
    public void setMessageRead(String uid, String from_uid) {
        String[] urls = new String[2];

        urls[0] = "cmiajax/?";
        urls[1] = "mod=msg&func=set_onread&iid=" + uid + "&oid="
                + from_uid;

        readRequest = requestManager2.sendRequestWithParams(this, urls, null, "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");

    }

    /**
     * Synchronized like init and the cpc and register senders. The whole body is read into a
     * string first, then the first field equal to reqId chooses the branch. An id that matches no
     * field is read and ignored.
     */
    @Override
    public synchronized void onReponse(Object reqId, InputStream is) throws IOException {
        // new String(byte[]) decodes the body with the platform default charset.
        String responseStr = new String(CommonUtils.readBytes(is));
        if (reqId.equals(requestManager)) {
            requestManager2.cancelRequest(reqId);

            try {
                JSONObject jobj = new JSONObject(responseStr);
                int code = jobj.optInt("retcode");

                // Only retcode 1 counts as success. optInt returns 0 when the key is missing, so a
                // reply without retcode is ignored.
                if (code == 1) {

                    JSONObject dobj = jobj.optJSONObject("data");
                    // optString yields an empty string for a missing key, so absent fields
                    // overwrite earlier values with "". This branch saves with updateProfile,
                    // while the other profile branches call setProfile.
                    userManager.getProfile().child = dobj.optString("child");
                    userManager.getProfile().career = dobj.optString("career");
                    userManager.getProfile().company = dobj.optString("company");
                    userManager.getProfile().companyName = dobj.optString("company_name");

                    userManager.getProfile().workStates = dobj.optString("work_states");
                    userManager.getProfile().smoke = dobj.optString("smoke");
                    userManager.getProfile().drink = dobj.optString("drink");
                    userManager.getProfile().money = dobj.optString("money");

                    userManager.getProfile().childPlan = dobj.optString("childplan");
                    userManager.getProfile().marriagePlan = dobj.optString("marriageplan");
                    userManager.getProfile().intro = dobj.optString("intro");
                    JSONObject verify = dobj.optJSONObject("verify");
                    // Income comes from the nested path data.verify.status.income, as an int.
                    JSONObject status = verify.optJSONObject("status");
                    int incomeInt = status.optInt("income");
                    userManager.getProfile().income = incomeInt;
                    String tagsinfo = dobj.optString("tagsinfo");
                    userManager.getProfile().tags = tagsinfo;

                    userManager.updateProfile(userManager.getProfile());

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (reqId.equals(conditionsRequest)) {
            requestManager2.cancelRequest(reqId);

            try {
                JSONObject jobj = new JSONObject(responseStr);
                int code = jobj.optInt("retcode");

                if (code == 1) {

                    JSONObject dobj = jobj.optJSONObject("data");

                    userManager.getProfile().minAge = dobj.optString("min_age");
                    userManager.getProfile().maxAge = dobj.optString("max_age");
                    userManager.getProfile().friendsEducation = dobj.optString("education");

                    // Both home-location parts default to "0" when homelocation, its location
                    // array, or that array's entries are missing. Otherwise entries 0 and 1 are
                    // used; for example, ["10","1001"] gives "10" and "1001".
                    if (dobj.optJSONObject("homelocation") != null) {
                        if (dobj.optJSONObject("homelocation").has("location")) {
                            JSONArray homeLocation = dobj.optJSONObject("homelocation").optJSONArray(
                                    "location");
                            if (homeLocation.length() > 0) {
                                userManager.getProfile().friendsHomeLocation = homeLocation
                                        .getString(0);
                                userManager.getProfile().friendsHomeSubLocation = homeLocation
                                        .getString(1);
                            } else {
                                userManager.getProfile().friendsHomeLocation = "0";
                                userManager.getProfile().friendsHomeSubLocation = "0";
                            }
                        } else {
                            userManager.getProfile().friendsHomeLocation = "0";
                            userManager.getProfile().friendsHomeSubLocation = "0";
                        }

                    } else {
                        userManager.getProfile().friendsHomeLocation = "0";
                        userManager.getProfile().friendsHomeSubLocation = "0";
                    }

                    // Here the first element of locations is itself an array, and its entries 0
                    // and 1 become the two location values; an empty locations array gives "0" for
                    // both.
                    if (dobj.optJSONArray("locations").length() > 0) {
                        JSONArray locations = dobj.optJSONArray("locations").getJSONArray(0);
                        userManager.getProfile().friendsLocations = locations.getString(0);
                        userManager.getProfile().friendsSubLocations = locations.getString(1);
                    } else {
                        userManager.getProfile().friendsLocations = "0";
                        userManager.getProfile().friendsSubLocations = "0";
                    }

                    JSONArray marriage = dobj.optJSONArray("marriage");
                    // The marriage array is replaced only when the reply has entries. An empty
                    // array leaves the previous values in place.
                    if (marriage.length() > 0) {
                        userManager.getProfile().friendsMarriage = new String[marriage.length()];
                        for (int i = 0; i < marriage.length(); i++) {
                            userManager.getProfile().friendsMarriage[i] = marriage.getString(i);
                        }
                    }

                    userManager.setProfile(userManager.getProfile());

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (reqId.equals(hobbyRequest)) {
            requestManager2.cancelRequest(reqId);

            try {
                JSONObject jobj = new JSONObject(responseStr);
                int code = jobj.optInt("retcode");

                if (code == 1) {
                    // optString turns a JSON null into the text "null", so this check skips
                    // replies whose data is null.
                    if (!jobj.optString("data").equals("null")) {
                        JSONArray hobby = jobj.optJSONArray("data");

                        userManager.getProfile().hobby = new String[hobby.length()];

                        for (int i = 0; i < hobby.length(); i++) {
                            userManager.getProfile().hobby[i] = hobby.getString(i);
                        }

                        userManager.setProfile(userManager.getProfile());

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (reqId.equals(avatarRequest)) {

            requestManager2.cancelRequest(reqId);

            try {
                JSONObject jobj = new JSONObject(responseStr);
                int code = jobj.optInt("retcode");

                if (code == 1) {

                    UserProfile currentUser = userManager.getProfile();

                    // Key "0" means the avatar is set with avatarAudit 0 and haveAvatar 1. Key "1"
                    // sets avatarAudit 1 and sets haveAvatar only when the profile's 70-pixel URL
                    // is not a common default or cartoon path. With neither key, only avatarAudit
                    // becomes 1.
                    if (jobj.optJSONObject("data").has("0")) {
                        JSONObject tempObject = jobj.optJSONObject("data").optJSONObject("0");

                        if (tempObject != null && tempObject.length() > 0) {
                            currentUser.avatarUrl70 = tempObject.optString("70");
                            currentUser.avatarUrl150 = tempObject.optString("150");
                            currentUser.avatarUrl200 = tempObject.optString("200");
                            currentUser.avatarUrl280 = tempObject.optString("280");
                            currentUser.avatarAudit = 0;
                            currentUser.haveAvatar = 1;
                            userManager.setProfile(currentUser);
                        }
                    } else if (jobj.optJSONObject("data").has("1")) {
                        JSONObject tempObject = jobj.optJSONObject("data").optJSONObject("1");
                        if (tempObject != null && tempObject.length() > 0) {
                            currentUser.avatarUrl70 = tempObject.optString("70");
                            currentUser.avatarUrl150 = tempObject.optString("150");
                            currentUser.avatarUrl200 = tempObject.optString("200");
                            currentUser.avatarUrl280 = tempObject.optString("280");
                            currentUser.avatarAudit = 1;
                            if (userManager.getProfile().avatarUrl70 != null
                                    && userManager.getProfile().avatarUrl70
                                            .indexOf("common/default_") == -1
                                    && userManager.getProfile().avatarUrl70
                                            .indexOf("common/cartoon_") == -1) {
                                userManager.getProfile().haveAvatar = 1;
                            }
                            userManager.setProfile(currentUser);
                        }

                    } else {
                        currentUser.avatarAudit = 1;
                        userManager.setProfile(currentUser);
                    }
                    // The update broadcast is sent for every retcode 1 reply, whichever key was
                    // present.
                    Intent updataIntent = new Intent();
                    updataIntent.setAction("com.galtaza.center.updateAvatar");
                    context.sendBroadcast(updataIntent);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (reqId.equals(pushBindRequest)) {
            requestManager2.cancelRequest(reqId);
            Logger.warn("dev-test", "httpDataManager-发送push绑定信息:" + responseStr);
        } else if (reqId.equals(partUserInfoRequest)) {
            requestManager2.cancelRequest(reqId);
        } else if (reqId.equals(cancelAccountRequest)) {
            requestManager2.cancelRequest(reqId);

            try {

                Logger.warn("dev-test", "httpDataManager--cancelAccountID-str:" + responseStr);

                JSONObject jobj = new JSONObject(responseStr);
                int code = jobj.optInt("retcode");
                if (code == 1) {
                    // 取消帐号
                    int data = jobj.optInt("data");
                    // A data value of 1 means the account is cancelled. Any other value, including
                    // 0 when data is missing, is stored as gid text; for example, 5 becomes "5".
                    if (data == 1) {
                        eventSender.dispatch(this,
                                "com.galtaza.service.CommonEventNames.GALTAZA_CANCEL_ACCOUNT");
                    } else {
                        userManager.getProfile().gid = data + "";

                        userManager.setProfile(userManager.getProfile());
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (reqId.equals(loginRequest)) {

            requestManager2.cancelRequest(reqId);
            try {

                Logger.warn("dev-test", "httpDataManager-userLoginID-str:" + responseStr);

                JSONObject jobj = new JSONObject(responseStr);
                int code = jobj.optInt("retcode");
                int data = jobj.optInt("data");

                if (code == 1) {
                    // Login succeeds only when both retcode and data equal 1. The uid is the text
                    // of the USERINFO preference before its first colon: "123:x" gives "123",
                    // which passes toInt > 0 and triggers requestPartUserInfo. Only JSONException
                    // is caught in this branch.
                    if (data == 1) {

                        String uid = "";

                        SharedPreferences preferences = PreferenceManager
                                .getDefaultSharedPreferences(context);
                        String userInfo = preferences.getString("USERINFO", "");

                        if (!userInfo.equals("")) {
                            String[] tempStr = userInfo.split("\\:");
                            uid = tempStr[0];
                        }

                        if (!CommonUtils.isEmpty(uid)) {
                            if (CommonUtils.toInt(uid) > 0) {
                                requestPartUserInfo(uid);
                            }

                        }

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (reqId.equals(userInfoRequest)) {

            requestManager2.cancelRequest(reqId);
            try {
                JSONObject jobj = new JSONObject(responseStr);
                int code = jobj.optInt("retcode");

                if (code == 1) {

                    String userInfo = jobj.optString("data");

                    // Hands the raw data string to the sender along with the credentials and login
                    // type saved by autoLogin, or the fields' defaults if autoLogin never ran.
                    if (userInfo != null && !CommonUtils.isEmpty(userInfo))

                        requestManager2.parseUserInfo(userInfo, userName, password, loginType, openType,
                                openId);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (reqId.equals(readRequest)) {
            requestManager2.cancelRequest(reqId);

        } else if (reqId.equals(registerRequest)) {

            requestManager2.cancelRequest(reqId);

            Logger.warn("dev-test", "httpDataManager--sendRegisterStaticsId--str:" + responseStr);

        } else if (reqId.equals(preventCallRequest)) {
            requestManager2.cancelRequest(reqId);

            try {

                JSONObject jobj = new JSONObject(responseStr);
                int code = jobj.optInt("retcode");

                // The second step of the open-id chain. openType is still the value set by
                // autoLogin, which decides the bind endpoint.
                if (code == 1) {
                    state = jobj.optString("data");
                    bindOpenId();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (reqId.equals(jiayuanBindRequest)) {
            requestManager2.cancelRequest(reqId);
            try {

                Logger.warn("dev-test",
                        "httpDataManager--checkJyAccountBindID-str:" + responseStr);
                JSONObject jobj = new JSONObject(responseStr);

                // Only retcode 1 acts, with the same USERINFO uid lookup as the login branch.
                // Every other code just ends tracking.
                switch (jobj.optInt("retcode")) {
                    case 1:
                        String uid = "";

                        SharedPreferences preferences = PreferenceManager
                                .getDefaultSharedPreferences(context);
                        String userInfo = preferences.getString("USERINFO", "");
                        if (!userInfo.equals("")) {
                            String[] tempStr = userInfo.split("\\:");
                            uid = tempStr[0];
                        }
                        Logger.warn("dev-test", "splash-checkjybind-0:" + uid);

                        if (!CommonUtils.isEmpty(uid)) {
                            if (CommonUtils.toInt(uid) > 0) {
                                requestPartUserInfo(uid);
                            }

                        }
                        break;

                    default:
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (reqId.equals(openidBindRequest)) {
            requestManager2.cancelRequest(reqId);

            try {

                Logger.warn("dev-test", "httpDataManager--openLoginID-str:" + responseStr);

                JSONObject jobj = new JSONObject(responseStr);

                // Same success handling as the previous bind branch: on retcode 1, a uid above
                // zero from USERINFO leads to a partial user info request.
                switch (jobj.optInt("retcode")) {
                    case 1:

                        String uid = "";

                        SharedPreferences preferences = PreferenceManager
                                .getDefaultSharedPreferences(context);
                        String userInfo = preferences.getString("USERINFO", "");

                        if (!userInfo.equals("")) {
                            String[] tempStr = userInfo.split("\\:");
                            uid = tempStr[0];
                        }

                        if (!CommonUtils.isEmpty(uid)) {
                            if (CommonUtils.toInt(uid) > 0) {
                                requestPartUserInfo(uid);
                            }

                        }
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * No-op. Every request from this class is sent as a data request and is handled in onReponse.
     */
    @Override
    public void onFileDownloaded(Object reqId, InputStream is) throws IOException {

    }

}
