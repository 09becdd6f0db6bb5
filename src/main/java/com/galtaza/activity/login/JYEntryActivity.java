/*
 * Drives a username-and-password login screen whose success path is a chain of server requests.
 * doLogin checks the two fields and sends the login request. onReponse matches each reply against
 * the stored request id and either starts the next request or ends the flow. A successful login
 * leads to the bind request. A bind reply then leads to either the partial user-info request and
 * message count before opening MainBox, or the prevent-call request before opening Register. The
 * chained steps share the uid, password, state and loginData fields, so each step reads what an
 * earlier reply wrote.
 */
package com.galtaza.activity.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;

import com.galtaza.R;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.register.Register;
import com.galtaza.log.Logger;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.login.UserProfile;
import com.galtaza.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Acts as its own click, focus and response listener, so every request sent with `this` as
 * callback returns through onReponse.
 */
public class JYEntryActivity extends BaseActivity implements OnClickListener,
        OnFocusChangeListener, ResponseCallback {

    private Button backButton = null;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private Button usernameClearButton;
    private Button passwordClearButton;
    /**
     * Both are captured from the fields at each doLogin call. password is reused later when
     * parseUserInfo builds the stored profile.
     */
    private String account;
    private String password;
    private Button loginButton;
    /**
     * Each id is the value returned by sendRequestWithParams and is compared with equals in
     * onReponse to pick the reply handler. A reply whose id matches none of the five ids is read
     * and then ignored.
     */
    private Object loginRequestId;
    private Object jiayuanBindRequestId;
    private Object preventCallRequestId;
    /**
     * Starts as the "state" intent extra, or null if there is none. It is sent with the bind
     * request and is overwritten by the prevent-call reply before being passed to Register.
     */
    private String state;
    /**
     * Set from the login reply. It is used as open_id for binding and as openId for Register.
     */
    private String uid;
    /**
     * Filled field by field from the login reply and handed whole to Register as the "jyData"
     * extra.
     */
    private final JYLoginDataCell loginData = new JYLoginDataCell();
    private Object partUserInfoRequestId;
    private Object msgCountRequestId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the views, then the listeners. The clear buttons start in whatever visibility the
        // layout gives them until text or focus changes.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jyentry);
        mContext = this;
        backButton = (Button) findViewById(R.id.header_btn_left);
        usernameEdit = (EditText) findViewById(R.id.jylogin_username);
        passwordEdit = (EditText) findViewById(R.id.jylogin_password);
        usernameClearButton = (Button) findViewById(R.id.jylogin_username_del);
        passwordClearButton = (Button) findViewById(R.id.jylogin_password_del);
        loginButton = (Button) findViewById(R.id.jylogin_button);
        // Shows the clear button whenever the text is non-empty, whatever the focus. onFocusChange
        // below applies a stricter rule, and the later event wins.
        usernameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.length() > 0) {
                    usernameClearButton.setVisibility(View.VISIBLE);
                } else {
                    usernameClearButton.setVisibility(View.GONE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        usernameEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showFieldError(0);
                }

            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.length() > 0) {
                    passwordClearButton.setVisibility(View.VISIBLE);
                } else {
                    passwordClearButton.setVisibility(View.GONE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwordEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showFieldError(0);
                }

            }
        });

        // Without this extra, state stays null until a prevent-call reply sets it.
        if (getIntent().hasExtra("state")) {
            state = getIntent().getStringExtra("state");
        }
        backButton.setText(R.string.str_login_by_jayuan_account);
        Drawable backDrawable = getResources().getDrawable(R.drawable.icn_back);
        backButton.setCompoundDrawablesWithIntrinsicBounds(backDrawable, null,
                null, null);

        backButton.setOnClickListener(this);
        passwordClearButton.setOnClickListener(this);
        usernameClearButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        // replaces the focus listeners set above
        usernameEdit.setOnFocusChangeListener(this);
        passwordEdit.setOnFocusChangeListener(this);
        // Registers this activity with the application object; mContext must already be set for
        // this cast to work.
        AgentApplication agentApp = ((AgentApplication) mContext
                .getApplicationContext());
        agentApp.addOtherActivity(this);
    }

    /**
     * The clear buttons refocus their field before emptying it, so the text watcher hides the
     * button again once the field is empty.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.jylogin_username_del:
                usernameEdit.requestFocus();
                usernameEdit.setText("");
                break;
            case R.id.jylogin_password_del:
                passwordEdit.requestFocus();
                passwordEdit.setText("");
                break;
            case R.id.jylogin_button:
                doLogin();
                break;
            case R.id.header_btn_left:
                this.finish(true);
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in order, so only the first problem is shown. An empty account wins over an empty
     * password, and an empty password wins over a bad length.
     */
    private synchronized void doLogin() {
        account = usernameEdit.getText().toString();
        password = passwordEdit.getText().toString();
        String errMsg = "";
        if (CommonUtils.isEmpty(account)) {
            errMsg = getString(R.string.str_please_input_account);
        } else if (CommonUtils.isEmpty(password)) {
            errMsg = getString(R.string.str_please_input_password_1);
        } else if (password.length() < 6 || password.length() > 20) {
            errMsg = getString(R.string.str_password_error);
        }

        if (!CommonUtils.isEmpty(errMsg)) {
            CommonUtils.showToast(mContext, errMsg);
        } else {
            try {
                JSONObject form = new JSONObject();
                form.put("username", account);
                form.put("password", password);
                // The JSON form is URL-encoded because it is appended as the value of the form
                // query parameter.
                String s = URLEncoder.encode(form.toString(), "UTF-8");

                loginRequestId = httpService
                        .sendRequestWithParams(this, new String[]{"cmiajax/?",
                                        "mod=login&func=doAuthJiayuanLogin&form=" + s}, null,
                                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
                // Dialog 1 stays up through the chained requests. Failure paths close it with
                // dismissMyDialog(-1), and success paths leave by finishing the activity.
                showDialog(1);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * The uid parameter shadows the field. Callers pass the first segment of the stored USERINFO
     * preference, not the login uid.
     */
    private synchronized void requestPartUserInfo(String uid) {
        try {
            JSONObject params = new JSONObject();
            params.put("uid", uid);
            String s = URLEncoder.encode(params.toString(), "UTF-8");
            partUserInfoRequestId = httpService.sendRequestWithParams(this,
                    new String[]{"cmiajax/?",
                            "mod=profile&func=getPartUserInfo&form=" + s}, null,
                    "REQUEST_TYPE_DATA",
                    "SERVER_TYPE_NORMAL");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Takes no parameters. The reply is the unread-count object handled in the msgCountRequestId
     * branch.
     */
    private synchronized void requestMsgCount() {
        StringBuilder mParams = new StringBuilder();
        mParams.append("mod=msg&func=countnew");
        msgCountRequestId = httpService.sendRequestWithParams(this, new String[]{"cmiajax/?",
                mParams.toString()}, null, "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    /**
     * Sends the login uid with open_type 3 and the current location. Any exception here ends the
     * flow with a failure toast and closes the dialog.
     */
    private synchronized void bindJiayuan(String uid) {
        try {
            // If getLocation returns null, the getLongitude call throws and the catch below
            // reports failure.
            Location loc = ServiceLocator.getInstance(getApplicationContext())
                    .getTaskRunner().getLocation();
            JSONObject form = new JSONObject();
            form.put("open_id", uid);
            form.put("open_type", 3);
            form.put("lng", loc.getLongitude());
            form.put("lat", loc.getLatitude());
            String s = URLEncoder.encode(form.toString(), "UTF-8");
            // String.valueOf turns a null state into the text "null", so the server then receives
            // state=null rather than an empty value.
            String currentState = URLEncoder.encode(String.valueOf(state), "UTF-8");
            jiayuanBindRequestId = httpService
                    .sendRequestWithParams(this, new String[]{"cmiajax/?",
                                    "mod=login&func=doJiayuanBind&form=" + s + "&state=" + currentState}, null,
                            "REQUEST_TYPE_DATA",
                            "SERVER_TYPE_NORMAL");
        } catch (Exception e) {
            e.printStackTrace();
            dismissMyDialog(-1);
            CommonUtils.sendMessage(handler, 1, getString(R.string.str_login_failed_try_again));
        }
    }

    /**
     * Reached only from a bind reply with retcode -7. Its reply decides whether Register is
     * opened.
     */
    public synchronized void requestPreventCall() {
        StringBuilder mParams = new StringBuilder();
        mParams.append("mod=login&func=doPrevetCall");
        preventCallRequestId = httpService.sendRequestWithParams(this, new String[]{"cmiajax/?",
                mParams.toString()}, null, "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    /**
     * Passing 0 only resets both fields to the normal background. Passing 1 or 2 also focuses and
     * highlights the username or password field, and any other value behaves like 0.
     */
    private void showFieldError(int errorId) {
        usernameEdit.setBackgroundResource(R.drawable.edittext_bg);
        passwordEdit.setBackgroundResource(R.drawable.edittext_bg);
        if (errorId > 0) {
            switch (errorId) {
                case 1:
                    usernameEdit.requestFocus();
                    usernameEdit.setBackgroundResource(R.drawable.textfield_bg_error);
                    break;
                case 2:
                    passwordEdit.requestFocus();
                    passwordEdit.setBackgroundResource(R.drawable.textfield_bg_error);
                    break;
                default:
                    break;
            }
        }
        // 设置内边框
        int padding = getResources().getDimensionPixelSize(R.dimen.global_px15dp);
        // setBackgroundResource can replace a view's padding with the drawable's own padding, so
        // the padding is set again after the backgrounds change.
        usernameEdit.setPadding(padding, padding, padding, 0);
        passwordEdit.setPadding(padding, padding, padding, 0);

        // Calls requestFocus again on whichever field already has focus, after the backgrounds and
        // padding have been replaced.
        if (usernameEdit.isFocused()) {
            usernameEdit.requestFocus();
        } else if (passwordEdit.isFocused()) {
            passwordEdit.requestFocus();
        }
    }

    /**
     * The whole stream is read into a String with the platform default charset before any branch
     * runs. Each branch cancels its own request id first, then parses the JSON.
     */
    @Override
    public synchronized void onReponse(Object id, InputStream isData) throws IOException {
        String str = new String(CommonUtils.readBytes(isData));
        // The login reply is a JSON object with retcode and, on success, a data object.
        if (id.equals(loginRequestId)) {
            httpService.cancelRequest(id);
            try {
                Logger.warn("debug-test", "jyentryactivyt-----str-login:" + str);
                JSONObject result = new JSONObject(str);
                int retcode = result.optInt("retcode");
                if (retcode == 1) {
                    // If data is absent, optJSONObject returns null and the next call throws. The
                    // catch then closes the dialog without a toast.
                    JSONObject data = result.optJSONObject("data");
                    loginData.openId = data.optString("uid");
                    String sex = data.optString("sex");
                    loginData.height = data.optInt("height");
                    int marriage = data.optInt("marriage");
                    int education = data.optInt("education");
                    loginData.province = data.optInt("work_location");
                    loginData.city = data.optInt("work_sublocation");
                    loginData.nickname = data.optString("nickname");
                    String email = data.optString("email");
                    loginData.introduce = data.optString("note");
                    String mobile = data.optString("mobile");
                    int income = data.optInt("income");
                    // The mobile is kept only if it passes isMobileNumber, and the email only if it
                    // passes isValidEmail. Otherwise the field keeps its previous value, and the
                    // username choice below falls back to the other one.
                    if (mobile != null && !CommonUtils.isEmpty(mobile)) {
                        if (CommonUtils.isMobileNumber(mobile)) {
                            loginData.mobile = mobile;
                        }
                    }
                    if (email != null && !CommonUtils.isEmpty(email)) {
                        if (CommonUtils.isValidEmail(email)) {
                            loginData.email = email;
                        }
                    }
                    // Values above 3 become 0, so 5 gives 0 while 2 stays 2. Negative values pass
                    // through unchanged.
                    loginData.marriage = marriage > 3 ? 0 : marriage;
                    // "m" gives sex 1 and "f" gives sex 0. Any other value leaves loginData.sex as
                    // it was.
                    if (sex != null && sex.equals("m")) {
                        loginData.sex = 1;
                    } else if (sex != null && sex.equals("f")) {
                        loginData.sex = 0;
                    }
                    // Divides by ten with integer division and adds one. For example 25 gives 3
                    // and 9 gives 1, while 0 or below leaves the field unchanged.
                    if (education > 0) {
                        loginData.education = (education / 10) + 1;
                    }
                    if (income > 0) {
                        // Integer division, so 45 becomes 4 and 9 becomes 0. A value of 0 or below
                        // leaves loginData.salary unchanged.
                        loginData.salary = income / 10;
                    }
                    uid = data.optString("uid");

                    // Only a retcode of 1 reaches the bind step. Any other code shows the
                    // account-or-password toast.
                    bindJiayuan(uid);
                } else {
                    CommonUtils.sendMessage(handler, 1,
                            getString(R.string.str_login_failed_check_account_or_password));
                    dismissMyDialog(-1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                dismissMyDialog(-1);
            }
        } else if (id.equals(jiayuanBindRequestId)) {
            httpService.cancelRequest(id);
            try {
                Logger.warn("debug-test", "jyEctryActivity--str:" + str);
                JSONObject result = new JSONObject(str);
                int retcode = result.optInt("retcode");
                switch (retcode) {
                    case 1:
                        SharedPreferences sp = PreferenceManager
                                .getDefaultSharedPreferences(mContext);
                        String userInfo = sp.getString(
                                "USERINFO", "");
                        // The preference is split on colons. With an empty or missing preference
                        // the array is [""], so element 0 is empty and the else branch reports
                        // failure. A value of "123:x" yields "123", which is positive, so the
                        // request goes ahead.
                        String[] allUserinfo = userInfo.split("\\:");
                        Logger.warn("debug-test",
                                "JYEntryActivity-checkjybind-0:" + allUserinfo[0]);
                        if (!CommonUtils.isEmpty(allUserinfo[0])
                                && CommonUtils.toInt(allUserinfo[0]) > 0) {
                            this.requestPartUserInfo(allUserinfo[0]);
                        } else {
                            dismissMyDialog(-1);
                            CommonUtils.sendMessage(handler, 1, getString(R.string.str_login_failed_try_again));
                        }
                        break;
                    case -7:
                        requestPreventCall();
                        break;
                    default:
                        dismissMyDialog(-1);
                        CommonUtils.sendMessage(handler, 1, getString(R.string.str_login_failed_try_again));
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
                dismissMyDialog(-1);
            }

        } else if (id.equals(partUserInfoRequestId)) {
            httpService.cancelRequest(id);
            try {
                JSONObject result = new JSONObject(str);
                int retcode = result.optInt("retcode");
                if (retcode == 1) {
                    // An empty or absent data string skips parsing and leaves userInfo null, which
                    // routes to requestMsgCount.
                    String data = result.optString("data");
                    UserProfile userInfo = null;
                    if (data != null && !CommonUtils.isEmpty(data)) {
                        // prefer the mobile number, then the e-mail, as the login name
                        String username = "";
                        if (!CommonUtils.isEmpty(loginData.mobile)) {
                            username = loginData.mobile;
                        } else if (!CommonUtils.isEmpty(loginData.email)) {
                            username = loginData.email;
                        }
                        // Passes the cached password, the "openid" type, open type 3 and the login
                        // uid along with the chosen username.
                        userInfo = httpService.parseUserInfo(data, username,
                                password, "openid", 3, uid);
                    }
                    // This path opens the recommend tab, broadcasts loginSuccess and finishes
                    // without closing the dialog itself.
                    if (userInfo != null && userInfo.identity == 0) {
                        Logger.warn("debug-test", "jyentry------1");
                        Intent intent = new Intent(mContext, MainBox.class);
                        intent.putExtra("tabName", "recommend");
                        startActivity(intent);
                        CommonUtils
                                .sendActionBroadcast(
                                        mContext,
                                        "com.galtaza.service.startServicePoolService",
                                        "loginSuccess");
                        finish();
                        setActivityInAnimation();

                    } else {
                        requestMsgCount();
                    }

                } else {
                    dismissMyDialog(-1);
                    CommonUtils.sendMessage(handler, 1, getString(R.string.str_login_failed_try_again));
                }
            } catch (Exception e) {
                e.printStackTrace();
                dismissMyDialog(-1);
            }
        } else if (id.equals(msgCountRequestId)) {
            httpService.cancelRequest(id);
            try {

                JSONObject result = new JSONObject(str);
                int retcode = result.optInt("retcode");
                if (retcode == 1) {
                    JSONObject data = result.optJSONObject("data");

                    int likeCount = data.optInt("like");
                    int eachCount = data.optInt("mutual");
                    data.optInt("user");
                    int seenCount = data.optInt("seen");
                    int sysCount = data.optInt("sys");
                    // The feed count is kept out of the total and passed to setGlobalCount on its
                    // own.
                    long feedCount = data.optInt("feed");
                    int fansCount = data.optInt("fans");
                    int topicCount = data.optInt("topicmsg");
                    long alluserCount = ServiceLocator
                            .getInstance(this.getApplicationContext())
                            .getChatManager().getTotalUnread();
                    // The total adds chat unread to six server counts. For example, chat 2, like 1
                    // and the rest 0 give 3.
                    long totalCount = alluserCount + likeCount + eachCount
                            + seenCount + sysCount + fansCount
                            + topicCount;
                    setGlobalCount(totalCount, feedCount);
                    // The tab choice looks only at chat, sys, like, seen and mutual. If only fans
                    // is 4, the total is 4 but the recommend tab still opens.
                    if (alluserCount <= 0 && sysCount <= 0 && likeCount <= 0
                            && seenCount <= 0 && eachCount <= 0) {
                        Logger.warn("debug-test", "jyentry------3");
                        Intent intent = new Intent(mContext, MainBox.class);
                        intent.putExtra("tabName", "recommend");
                        startActivity(intent);
                    } else {
                        Logger.warn("debug-test", "jyentry------2");
                        Intent intent = new Intent(mContext, MainBox.class);
                        intent.putExtra("tabName", "messageBox");
                        startActivity(intent);
                    }

                } else {
                    // A non-1 retcode, or an exception while parsing, such as a missing data
                    // object, opens the search tab.
                    Intent intent = new Intent(mContext, MainBox.class);
                    intent.putExtra("tabName", "search");
                    startActivity(intent);
                }

            } catch (Exception e) {
                Logger.warn("debug-test", "jyentry------4");
                e.printStackTrace();
                Intent intent = new Intent(mContext, MainBox.class);
                intent.putExtra("tabName", "search");
                startActivity(intent);
            }

            CommonUtils.sendActionBroadcast(mContext,
                    "com.galtaza.service.startServicePoolService",
                    "loginSuccess");
            JYEntryActivity.this.finish();
            setActivityInAnimation();
        } else if (id.equals(preventCallRequestId)) {
            httpService.cancelRequest(id);
            try {
                JSONObject result = new JSONObject(str);
                int retcode = result.optInt("retcode");
                if (retcode == 1) {
                    // The reply's data string becomes the state passed on to Register.
                    state = result.optString("data");
                    Intent intent = new Intent(mContext, Register.class);
                    intent.putExtra("openType", 3);// openType is 3;
                    intent.putExtra("openId", uid);
                    intent.putExtra("state", state);
                    intent.putExtra("jyData", loginData);
                    startActivity(intent);
                    finish();
                    setActivityInAnimation();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            dismissMyDialog(-1);
        }
    }

    /**
     * File downloads are not used by this screen, so this callback does nothing.
     */
    @Override
    public void onFileDownloaded(Object id, InputStream data) throws IOException {
    }

    /**
     * The username and password checks are separate ifs. A clear button shows only while its field
     * is focused and non-empty; losing focus always hides it.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.jylogin_username) {
            String userTxt = usernameEdit.getText().toString();
            if (hasFocus && !CommonUtils.isEmpty(userTxt)) {
                usernameClearButton.setVisibility(View.VISIBLE);
            } else {
                usernameClearButton.setVisibility(View.GONE);
            }
        }
        if (v.getId() == R.id.jylogin_password) {
            String pwdTxt = passwordEdit.getText().toString();
            if (hasFocus && !CommonUtils.isEmpty(pwdTxt)) {
                passwordClearButton.setVisibility(View.VISIBLE);
            } else {
                passwordClearButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Handles only what 1 and shows msg.obj as a toast. The failure paths above send their text
     * through here via CommonUtils.sendMessage.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:
                    CommonUtils.showToast(mContext, msg.obj.toString());
                    break;
                default:
                    break;
            }

        }
    };

}
