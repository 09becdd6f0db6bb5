/*
 * Runs the screen where a user enters an existing account's username and password to bind it to a
 * third-party login, then signs in and opens the main screen. The openId, openType and state
 * extras from the launching intent set up the request. A click on the login button validates the
 * input and sends one of two bind requests; openType 3 picks which. Every server reply comes back
 * through onReponse, which matches it against the stored request handles. A successful bind leads
 * to a user info request, then possibly a message count request, and finally a MainBox tab. A
 * failed bind shows a toast and fetches a fresh state value for the next attempt.
 */
package com.galtaza.activity.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galtaza.R;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.MainBox;
import com.galtaza.log.Logger;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.login.UserProfile;
import com.galtaza.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 描述：用户登录功能
 */
public class LoginHaveAccount extends BaseActivity implements View.OnClickListener, ResponseCallback {

    private Button backButton;//返回按钮
    private EditText usernameEdit;//账号输入框
    private EditText passwordEdit;//密码输入框
    private Button usernameClearButton;//清除用户名按钮
    private Button passwordClearButton;//清除密码按钮
    private Button loginButton;//登录按钮
    /**
     * Stays 0 when the intent has no openType extra; the value 3 sends the login button to the
     * doJiayuanBind path in onClick.
     */
    private int openType = 0;//第三方登录类型
    private String openId;//第三方登录对应的ID
    /**
     * Appended as the state parameter of the next bind request, and replaced whenever a
     * doPrevetCall reply carries retcode 1.
     */
    private String state;//服务器下发的state参数

    //网络请求
    private Object userInfoRequest;//获取用户信息
    /**
     * onReponse routes each reply by comparing its id with these handles, so a reply is matched
     * against the most recently sent request of each kind.
     */
    private Object preventCallRequest;//请求state参数
    private Object openIdBindRequest;//绑定izhenxin用户
    private Object jiayuanBindRequest;//绑定已有嘉缘用户
    private Object messageCountRequest;//请求消息数

    /**
     * Kept from the last bind attempt so the user info reply can pass the same credentials to
     * parseUserInfo.
     */
    private String username;
    private String password;
    /**
     * A Handler built with no arguments uses the looper of the thread that creates the activity,
     * so onReponse can post toasts through it.
     */
    private final Handler messageHandler = new Handler() {//提示信息
        @Override
        public void handleMessage(Message msg) {
            // Only what == 1 is handled, showing the message object's text as a toast; other codes
            // are ignored.
            switch (msg.what) {
            case 1:
                CommonUtils.showToast(mContext, msg.obj.toString());
                break;

            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jyentry);
        mContext = this;

        backButton = (Button) findViewById(R.id.header_btn_left);
        usernameEdit = (EditText) findViewById(R.id.jylogin_username);
        passwordEdit = (EditText) findViewById(R.id.jylogin_password);
        usernameClearButton = (Button) findViewById(R.id.jylogin_username_del);
        passwordClearButton = (Button) findViewById(R.id.jylogin_password_del);
        loginButton = (Button) findViewById(R.id.jylogin_button);

        // Shows the clear button only while the username field holds text; clearing the field
        // through onClick hides it again through this watcher.
        usernameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 如果数据不为空的时候，执行按钮的可见操作
                if (s.length() > 0) {
                    usernameClearButton.setVisibility(View.VISIBLE);
                } else {
                    usernameClearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //当输入框获得焦点时，改变输入边框的样式
        usernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Passing 0 resets both fields to the normal background without marking either
                    // as an error.
                    highlightError(0);
                }
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 如果数据不为空的时候，执行按钮的可见操作
                if (s.length() > 0) {
                    passwordClearButton.setVisibility(View.VISIBLE);
                } else {
                    passwordClearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //当输入框获得焦点时，改变输入边框的样式
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    highlightError(0);
                }
            }
        });

        //接收传递过来的参数
        if (getIntent().hasExtra("openId")) {
            openId = getIntent().getStringExtra("openId");
        }
        if (getIntent().hasExtra("openType")) {
            // Falls back to 0, which later keeps open_type and open_id out of the doOpenidBind
            // form.
            openType = getIntent().getIntExtra("openType", 0);
        }
        if (getIntent().hasExtra("state")) {
            state = getIntent().getStringExtra("state");
        }
        // Relabels the header's left button and gives it a back icon; its clicks go to
        // finish(true) in onClick.
        backButton.setText(R.string.str_binding_account);
        backButton.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.icn_back), null, null, null);
        backButton.setOnClickListener(this);
        passwordClearButton.setOnClickListener(this);
        usernameClearButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        // Registers this activity with the application object.
        AgentApplication ag = (AgentApplication) mContext.getApplicationContext();
        ag.addOtherActivity(this);
    }

    /**
     * 描述：发生错误时输入框高亮显示
     */
    public void highlightError(int errorId) {
        // Both fields are reset first, so at most one field shows the error background after the
        // call.
        usernameEdit.setBackgroundResource(R.drawable.edittext_bg);
        passwordEdit.setBackgroundResource(R.drawable.edittext_bg);
        // 1 marks the username field, 2 the password field; 0 or any other value only resets both.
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
        // Setting a background resource can replace a view's padding with the drawable's own, so
        // the padding is reapplied after every background change.
        int padding = getResources().getDimensionPixelSize(R.dimen.global_px15dp);
        usernameEdit.setPadding(padding, padding, padding, 0);
        passwordEdit.setPadding(padding, padding, padding, 0);
        // Requests focus again for whichever field already had it, keeping focus where it was
        // after the background swap.
        if (usernameEdit.isFocused()) {
            usernameEdit.requestFocus();
        } else if (passwordEdit.isFocused()) {
            passwordEdit.requestFocus();
        }
    }

    /**
     * 描述：监听函数
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.jylogin_username_del://删除用户名输入框内容
            // Focus moves to the field before it is cleared; the empty text then makes the
            // TextWatcher hide this clear button.
            usernameEdit.requestFocus();
            usernameEdit.setText("");
            break;
        case R.id.jylogin_password_del://删除密码输入框内容
            passwordEdit.requestFocus();
            passwordEdit.setText("");
            break;
        case R.id.jylogin_button://登录
            // Only 3 takes the first branch; any other value, including the default 0, binds
            // through doOpenidBind.
            if (openType == 3) {
                //绑定已有嘉缘网的账号
                bindJiayuanAccount();
            } else {
                //绑定izhenxin用户
                bindOpenIdAccount();
            }
            break;
        case R.id.header_btn_left://返回
            finish(true);
            break;

        default:
            break;
        }
    }

    /**
     * 描述：第三方账号绑定嘉缘网已有嘉缘账号
     */
    private synchronized void bindJiayuanAccount() {
        //获取输入框的内容
        username = usernameEdit.getText().toString();//获取账号输入内容
        password = passwordEdit.getText().toString();//获取密码输入内容
        // Checks run in order and only the first failure is reported; for example, a valid mobile
        // number with the password "abc12" passes the first three checks and fails the length
        // check, since 5 is below 6.
        String errMsg = "";
        if (CommonUtils.isEmpty(username)) {
            //判断账号输入框是否为空
            errMsg = getString(R.string.str_please_input_account);
        } else if (CommonUtils.isEmpty(password)) {
            //判断密码输入框内容是否为空
            errMsg = getString(R.string.str_please_input_password_1);
        } else if (!CommonUtils.isMobileNumber(username) && !CommonUtils.isValidEmail(username)) {
            //账号格式验证
            errMsg = getString(R.string.str_account_wrong);
        } else if (password.length() < 6 || password.length() > 20) {
            //密码长度验证
            errMsg = getString(R.string.str_password_error);
        }

        // A non-empty errMsg means validation failed, so only a toast is shown and nothing is
        // sent.
        if (!CommonUtils.isEmpty(errMsg)) {
            CommonUtils.showToast(mContext, errMsg);
        } else {
            StringBuilder sb = new StringBuilder();
            // Builds the query "mod=login&func=doJiayuanBind", and the form and state are appended
            // after it.
            sb.append("mod=").append("login").append("&func=").append("doJiayuanBind");
            try {
                JSONObject form = new JSONObject();
                form.put("username", username);
                form.put("password", password);
                // onClick only calls this method when openType is 3, so open_id and open_type 3
                // are added whenever openId is non-empty.
                if (openType == 3) {
                    if (openId != null && !CommonUtils.isEmpty(openId)) {
                        form.put("open_id", openId);
                        form.put("open_type", 3);
                    }
                }

                // The device location from the task runner goes into the form as lng and lat.
                Location loc = ServiceLocator.getInstance(getApplicationContext()).getTaskRunner().getLocation();
                form.put("lng", loc.getLongitude());
                form.put("lat", loc.getLatitude());
                // The form travels as JSON text after "&form=", e.g.
                // &form={"username":...,"password":...,"lng":...,"lat":...}.
                sb.append("&form=").append(form.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // state goes last when present, e.g. "...&form={...}&state=abc".
            if (state != null && !CommonUtils.isEmpty(state)) {
                sb.append("&state=").append(state);
            }

            // The returned handle is stored so onReponse can recognize this reply.
            jiayuanBindRequest = httpService.sendRequestWithParams(this, new String[] {"cmiajax/?", sb.toString() }, null,
                    "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
            // Dialog 1 stays up until a reply handler calls dismissMyDialog(-1); on a successful
            // bind it stays through the user info request.
            showDialog(1);
        }

    }

    /**
     * 描述：请求新的state参数
     */
    public synchronized void requestPreventCall() {
        // Called after each bind reply that does not go on to loadUserInfo; the reply to this
        // request replaces the state field.
        StringBuilder sb = new StringBuilder();
        sb.append("mod=").append("login").append("&func=").append("doPrevetCall");
        preventCallRequest = httpService.sendRequestWithParams(this, new String[] {"cmiajax/?", sb.toString() }, null,
                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    /**
     * 描述：第三方账号绑定izhenxin账号
     */
    private synchronized void bindOpenIdAccount() {
        //获取输入框的内容
        username = usernameEdit.getText().toString();//获取账号输入内容
        password = passwordEdit.getText().toString();//获取密码输入内容
        String errMsg = "";
        if (CommonUtils.isEmpty(username)) {
            //判断账号输入框是否为空
            errMsg = getString(R.string.str_please_input_account);
        } else if (CommonUtils.isEmpty(password)) {
            //判断密码输入框内容是否为空
            errMsg = getString(R.string.str_please_input_password_1);
        } else if (!CommonUtils.isMobileNumber(username) && !CommonUtils.isValidEmail(username)) {
            //账号格式验证
            errMsg = getString(R.string.str_account_wrong);
        } else if (password.length() < 6 || password.length() > 20) {
            //密码长度验证
            errMsg = getString(R.string.str_password_error);
        }

        if (!CommonUtils.isEmpty(errMsg)) {
            CommonUtils.showToast(mContext, errMsg);
        } else {
            StringBuilder sb = new StringBuilder();
            // Same query layout as the other bind method, but with func=doOpenidBind.
            sb.append("mod=").append("login").append("&func=").append("doOpenidBind");
            try {
                JSONObject form = new JSONObject();
                form.put("username", username);
                form.put("password", password);
                // open_type and open_id are added only when both values arrived with the intent;
                // without extras the form carries just the credentials and location.
                if (openType > 0) {
                    if (openId != null && !CommonUtils.isEmpty(openId)) {
                        form.put("open_type", openType);
                        form.put("open_id", openId);
                    }
                }

                Location loc = ServiceLocator.getInstance(getApplicationContext()).getTaskRunner().getLocation();
                form.put("lng", loc.getLongitude());
                form.put("lat", loc.getLatitude());
                sb.append("&form=").append(form.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (state != null && !CommonUtils.isEmpty(state)) {
                sb.append("&state=").append(state);
            }
            openIdBindRequest = httpService.sendRequestWithParams(this, new String[] {"cmiajax/?", sb.toString() }, null,
                    "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
            showDialog(1);
        }

    }

    /**
     * 描述：获取用户信息
     */
    private synchronized void loadUserInfo(String uid) {
        try {
            JSONObject params = new JSONObject();
            // The uid goes in as a JSON string, e.g. form={"uid":"123"}.
            params.put("uid", uid);
            String s = params.toString();

            userInfoRequest = httpService.sendRequestWithParams(this, new String[] {"cmiajax/?", "mod=profile&func=getPartUserInfo&form=" + s }, null,
                    "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 描述：请求消息数
     */
    private synchronized void loadMessageCount() {
        StringBuilder sb = new StringBuilder();
        // Asks the server for the user's new-item counts, which decide which MainBox tab opens.
        sb.append("mod=").append("msg").append("&func=").append("countnew");

        messageCountRequest = httpService.sendRequestWithParams(this, new String[] {"cmiajax/?", sb.toString() }, null,
                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    /**
     * 描述：处理服务器返回结果
     */
    @Override
    public synchronized void onReponse(Object id, InputStream isData) throws IOException {
        // Reads the whole reply body into one string before any dispatch.
        String str = new String(CommonUtils.readBytes(isData));

        // The reply id is compared with each stored handle in turn; a reply that matches none of
        // them is ignored.
        if (id.equals(openIdBindRequest)) {
            //第三方账号绑定结果
            httpService.cancelRequest(id);
            String errMsg;
            try {
                errMsg = "";
                JSONObject json = new JSONObject(str);
                // optInt yields 0 when retcode is missing, which falls to the default failure
                // message.
                switch (json.optInt("retcode")) {
                case 1: {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // The first colon-separated field of the USERINFO preference is used as the
                    // uid; for "123:xyz" that is "123".
                    String userInfo = preferences.getString("USERINFO", "");
                    String[] allUserinfo = userInfo.split("\\:");
                    // With no saved USERINFO the default "" splits to one empty element, so the
                    // bind is reported as failed.
                    if (!CommonUtils.isEmpty(allUserinfo[0]) && CommonUtils.toInt(allUserinfo[0]) > 0) {
                        //调用获取用户信息接口
                        loadUserInfo(allUserinfo[0]);
                        // Returning here skips dismissing the dialog and refreshing state, because
                        // login continues with the user info request.
                        return;
                    } else {
                        errMsg = getString(R.string.str_account_login_failed);
                    }
                    break;
                }
                default:
                    errMsg = getString(R.string.str_account_login_failed);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                errMsg = getString(R.string.str_account_login_failed);
            }

            // Failure path only: the dialog is closed, a toast is posted, and a new state is
            // fetched for a retry.
            dismissMyDialog(-1);
            CommonUtils.sendMessage(messageHandler, 1, errMsg);
            //重新获取state
            requestPreventCall();

        } else if (id.equals(userInfoRequest)) {
            //获取用户信息
            httpService.cancelRequest(id);
            try {
                JSONObject json = new JSONObject(str);
                int retcode = json.optInt("retcode");
                UserProfile userProfile = null;
                switch (retcode) {
                case 1:
                    String s = json.optString("data");
                    if (s != null && !CommonUtils.isEmpty(s)) {
                        // parseUserInfo gets the stored credentials, the "openid" type, and the
                        // third-party type and id; userProfile stays null when data is empty.
                        userProfile = httpService.parseUserInfo(s, username, password, "openid", openType, openId);
                    }

                    // identity 0 goes straight to the search tab; any other identity, or a null
                    // profile, continues with the message count request.
                    if (userProfile != null && userProfile.identity == 0) {
                        //进入搜索界面
                        Intent searchIntent = new Intent(mContext, MainBox.class);
                        searchIntent.putExtra("tabName", "search");
                        startActivity(searchIntent);
                        // The activity finishes before the loginSuccess broadcast is sent.
                        finish();
                        //通知登录成功
                        CommonUtils.sendActionBroadcast(mContext, "com.galtaza.service.startServicePoolService", "loginSuccess");
                        setActivityInAnimation();
                    } else {
                        //请求消息数
                        loadMessageCount();
                    }
                    break;

                default:
                    // A retcode other than 1 ends the flow with a failure toast and leaves this
                    // screen open.
                    dismissMyDialog(-1);
                    CommonUtils.sendMessage(messageHandler, 1, getString(R.string.str_account_login_failed));
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse error only closes the dialog; no toast is shown and the screen stays
                // open.
                dismissMyDialog(-1);
            }
        } else if (id.equals(messageCountRequest)) {
            //消息数返回结果
            httpService.cancelRequest(id);
            try {
                JSONObject json = new JSONObject(str);
                int retcode = json.optInt("retcode");

                switch (retcode) {
                case 1: {
                    int like, mutual, user, seen, sys, topicCount;
                    long feed;
                    int fans;
                    JSONObject data = json.optJSONObject("data");
                    // optInt gives 0 for missing keys; if data itself is missing, the resulting
                    // exception is caught below and the search tab opens.
                    like = data.optInt("like");
                    mutual = data.optInt("mutual");
                    user = data.optInt("user");
                    seen = data.optInt("seen");
                    sys = data.optInt("sys");
                    // feed is read as an int, stored as a long, and passed to setGlobalCount
                    // separately from the total.
                    feed = data.optInt("feed");
                    fans = data.optInt("fans");
                    topicCount = data.optInt("topicmsg");

                    long chatCount = ServiceLocator.getInstance(
                            getApplicationContext()).getChatManager().getTotalUnread();
                    // user and feed are left out of the total; for example, like 2, mutual 1, chat
                    // 3, seen 0, sys 0, fans 4 and topicmsg 1 give 11.
                    long totalCount = like + mutual + chatCount + seen + sys + fans + topicCount;
                    setGlobalCount(totalCount, feed);
                    // The recommend tab opens only when user, sys, like, seen and mutual are all
                    // zero or less; fans, feed, topicmsg and unread chats do not affect this
                    // choice.
                    if (user <= 0 && sys <= 0 && like <= 0 && seen <= 0
                            && mutual <= 0) {
                        Intent recommendIntent = new Intent(mContext, MainBox.class);
                        recommendIntent.putExtra("tabName", "recommend");
                        startActivity(recommendIntent);
                    } else {
                        Intent msgIntent = new Intent(mContext, MainBox.class);
                        msgIntent.putExtra("tabName", "messageBox");
                        startActivity(msgIntent);
                    }
                    break;
                }
                default:
                    // Any retcode other than 1 still completes the login and opens the search tab.
                    Intent searchIntent = new Intent(mContext, MainBox.class);
                    searchIntent.putExtra("tabName", "search");
                    startActivity(searchIntent);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Intent searchIntent = new Intent(mContext, MainBox.class);
                searchIntent.putExtra("tabName", "search");
                startActivity(searchIntent);
            }
            //通知登录成功
            CommonUtils.sendActionBroadcast(mContext, "com.galtaza.service.startServicePoolService", "loginSuccess");
            // Reached for every reply to the count request, whatever the retcode.
            finish();
            setActivityInAnimation();
        }
        else if (id.equals(jiayuanBindRequest)) {
            // Handles the reply to doJiayuanBind; each negative retcode maps to its own message.
            httpService.cancelRequest(id);
            String errMsg;
            try {
                errMsg = "";
                Logger.warn("jdoe-test", "LoginHaveAccount---str:"+str);//打印信息
                JSONObject json = new JSONObject(str);
                switch (json.optInt("retcode")) {
                case 1: {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                    String userInfo = preferences.getString("USERINFO", "");
                    String[] allUserinfo = userInfo.split("\\:");
                    // Same uid lookup from USERINFO as the other bind reply; success continues
                    // with loadUserInfo and keeps the dialog up.
                    if (!CommonUtils.isEmpty(allUserinfo[0]) && CommonUtils.toInt(allUserinfo[0]) > 0) {
                        //调用获取用户信息接口
                        loadUserInfo(allUserinfo[0]);
                        return;
                    } else {
                        errMsg = getString(R.string.str_login_failed);
                    }
                    break;
                }
                case -1: {
                    //参数错误
                    errMsg = getString(R.string.str_parameter_wrong);
                    break;
                }
                case -2: {
                    //账号或密码错误
                    errMsg = getString(R.string.str_account_or_password_wrong);
                    break;
                }
                case -3: {
                    //绑定的嘉缘uid已存在
                    errMsg = getString(R.string.str_jayuan_uid_exist);
                    break;
                }
                case -4: {
                    //绑定的Izhenxin uid已存在
                    errMsg = getString(R.string.str_galtaza_uid_exist);
                    break;
                }
                case -5: {
                    //绑定失败
                    errMsg = getString(R.string.str_binding_failed);
                    break;
                }
                case -6: {
                    //非法操作
                    errMsg = getString(R.string.str_illegal_access);
                    break;
                }
                case -7: {
                    //登录失败
                    errMsg = getString(R.string.str_login_failed);
                    break;
                }
                // Codes not listed leave errMsg as the empty string, and it is still posted below.
                default:
                    break;
                }
            } catch (Exception e) {
                // An unparsable reply is reported with the parameter error message.
                errMsg = getString(R.string.str_parameter_wrong);
                e.printStackTrace();
            }

            // Posts the message before closing the dialog, then refreshes state so the next
            // attempt sends a new value.
            CommonUtils.sendMessage(messageHandler, 1, errMsg);
            dismissMyDialog(-1);
            //重新获取state
            requestPreventCall();

        } else if (id.equals(preventCallRequest)) {
            //state参数返回结果
            httpService.cancelRequest(id);
            try {
                JSONObject json = new JSONObject(str);
                int retcode = json.optInt("retcode");
                // Only retcode 1 replaces state; any other reply, or a parse failure, keeps the
                // previous value.
                switch (retcode) {
                case 1: {
                    state = json.optString("data");
                    break;
                }

                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFileDownloaded(Object id, InputStream isData) throws IOException {

    }
}
