/*
 * First screen of phone sign-up: the user asks the server to text a code, then enters it with a
 * password, and once the server confirms the code, moves on to RegisterDetail. Both HTTP requests
 * go through httpService with this activity as the callback. onReponse matches the returned id
 * against sendCodeRequestId or checkCodeRequestId and forwards the body to handler as message 1 or
 * 2. The handler then parses retcode, shows toasts and drives a 60-second resend countdown fed by
 * a Timer thread. Each request opens dialog 2, and its response closes it.
 */
package com.galtaza.activity.register;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;
import com.galtaza.log.Logger;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RegisterMobileEntry extends BaseActivity implements View.OnClickListener, ResponseCallback {

    private Button backButton;
    private TextView titleText;
    private Button nextButton;
    private EditText mobileEdit;
    private Button authCodeButton;
    private EditText authCodeEdit;
    private EditText passwordEdit;
    private CheckBox provisionCheckBox;
    private Button provisionTextButton;

    private String mobileNumber;
    private String password;
    private String authCode;

    /**
     * Ids returned by sendRequestWithParams; onReponse compares against them to route a response,
     * so a response whose id matches neither is ignored.
     */
    private Object sendCodeRequestId;
    private Object checkCodeRequestId;

    /**
     * Seconds left before a code can be requested again; the timer thread decrements it, and the
     * handler resets it to 60 when it reaches 0.
     */
    private int countdown = 60;
    private Timer countdownTimer = null;
    private TimerTask countdownTask = null;

    /**
     * Created in a field initializer, so it is bound to the Looper of the thread constructing the
     * activity and runs every case there, whichever thread calls onReponse or the timer.
     */
    public Handler handler = new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            String str;
            switch (msg.what) {
                // what 1 is the send-code response and what 2 is the check-code response. Both
                // values are set in onReponse. The countdown posts 4 each second and 3 at its end.
                case 1:
                    // 发送验证码的结果
                    try {
                        str = msg.obj.toString();
                        Logger.warn("dev-test", "registerMobileEntry-getcode-str:" + str);

                        JSONObject rootObject = new JSONObject(str);
                        // optInt yields 0 when retcode is absent or not a number, which lands in
                        // the failure branch below.
                        int retcode = rootObject.optInt("retcode");

                        if (retcode == 1) {
                            // 发送成功，按钮显示60秒后重新获取并设置为不能点击
                            authCodeButton.setText(R.string.str_60s_get_again);
                            authCodeButton.setEnabled(false);
                            CommonUtils.showToast(mContext, getString(R.string.str_auth_code_msg_sent));
                            // The timer and task are created only when missing and are cleared in
                            // case 3, so a send after a finished countdown starts a fresh one.
                            if (countdownTimer == null)
                                countdownTimer = new Timer();
                            if (countdownTask == null)
                                countdownTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        countdown--;
                                        // Runs on the Timer thread once a second after a
                                        // one-second delay: starting from 60, the first tick
                                        // leaves 59 and posts 4, and the sixtieth tick leaves 0
                                        // and posts 3.
                                        handler.sendEmptyMessage(countdown <= 0 ? 3 : 4);
                                    }
                                };
                            countdownTimer.schedule(countdownTask, 1000, 1000);
                        } else if (retcode == -1) {
                            // 发送验证码超过3次，不能发送
                            CommonUtils.showToast(mContext, getString(R.string.str_send_3_one_day));
                        } else {
                            // 验证码发送失败
                            CommonUtils.showToast(mContext, getString(R.string.str_send_auth_code_failed));
                        }
                    } catch (Exception e) {
                        // A malformed body or any other error is printed, and the dialog is still
                        // dismissed below.
                        e.printStackTrace();
                    }
                    // Closes the dialog opened by requestAuthCode, whatever the outcome.
                    dismissDialog(2);
                    break;
                case 2:
                    // 校验验证码
                    try {
                        str = msg.obj.toString();
                        Logger.warn("dev-test", "registerMobileEntry-checkcode-str:" + str);
                        JSONObject rootObject = new JSONObject(str);
                        int retcode = rootObject.optInt("retcode");
                        // A retcode outside 1, -1, -2 and -3, including the 0 from a missing
                        // field, shows nothing and leaves the user on this screen.
                        switch (retcode) {
                            case 1:
                                // 短信验证码校验成功，带上手机号和密码进入注册
                                Intent regIntent = new Intent(mContext, RegisterDetail.class);
                                regIntent.putExtra("regType", 2); // 代表是手机号注册
                                regIntent.putExtra("username", mobileNumber);
                                regIntent.putExtra("password", password); // 带上密码
                                regIntent.putExtra("authCode", authCode);
                                startActivity(regIntent);
                                // Finishing removes this screen from the back stack, so going back
                                // from RegisterDetail does not return here.
                                finish();
                                setActivityInAnimation();
                                break;
                            case -1:
                                CommonUtils.showToast(mContext, getString(R.string.str_auth_code_wrong)); // 验证码错误
                                break;
                            case -2:
                                CommonUtils.showToast(mContext, getString(R.string.str_auth_code_overdue)); // 验证码已过期
                                break;
                            case -3:
                                CommonUtils.showToast(mContext, getString(R.string.str_system_wrong)); // 系统错误
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Closes the dialog opened by checkInput, whatever the retcode was.
                    dismissDialog(2);
                    break;
                case 3:
                    // 倒计时结束，可以重新获取
                    authCodeButton.setText(Html.fromHtml(getString(R.string.str_get_auth_code)));
                    authCodeButton.setEnabled(true);
                    // Resets state so the next successful send builds a new Timer and TimerTask,
                    // since a cancelled java.util.Timer cannot be scheduled again.
                    countdown = 60;
                    countdownTask = null;
                    countdownTimer.cancel();
                    countdownTimer = null;
                    break;
                case 4:
                    // Example: with countdown at 42, the button reads 42 followed by the
                    // str_s_get_again text.
                    authCodeButton.setText(countdown + getString(R.string.str_s_get_again));
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_mobile_entry);

        // Set before anything below uses it for the application lookup, and before later toasts
        // and intents.
        mContext = this;

        backButton = (Button) findViewById(R.id.header_btn_left);
        titleText = (TextView) findViewById(R.id.header_text_center);
        nextButton = (Button) findViewById(R.id.header_right_btn);
        mobileEdit = (EditText) findViewById(R.id.regMobile);
        authCodeButton = (Button) findViewById(R.id.getAuthCodeButton);
        authCodeEdit = (EditText) findViewById(R.id.authCode);
        passwordEdit = (EditText) findViewById(R.id.regPassword);
        provisionCheckBox = (CheckBox) findViewById(R.id.regProvision);
        provisionTextButton = (Button) findViewById(R.id.regProvisionTxt);

        backButton.setText(R.string.str_back);
        titleText.setText(R.string.str_register_step_1);
        nextButton.setText(R.string.str_next_step);
        nextButton.setVisibility(View.VISIBLE);

        // 协议文字按 HTML 显示
        provisionTextButton.setText(Html.fromHtml(getString(R.string.str_agree_agreement)));

        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        authCodeButton.setOnClickListener(this);
        provisionTextButton.setOnClickListener(this);

        AgentApplication ag = (AgentApplication) mContext.getApplicationContext();
        ag.addOtherActivity(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_btn_left:
                finish(true);
                break;
            case R.id.header_right_btn:
                checkInput();
                break;
            case R.id.getAuthCodeButton:
                requestAuthCode();
                break;

            case R.id.regProvisionTxt:
                // 跳转到注册协议界面
                Intent provisionIntent = new Intent(mContext, Provision.class);
                startActivity(provisionIntent);
                setActivityInAnimation();
                break;
        }
    }

    public void checkInput() {
        mobileNumber = mobileEdit.getText().toString();
        authCode = authCodeEdit.getText().toString();
        password = passwordEdit.getText().toString();

        // Checks run in order, and only the first failure is reported; an empty errorMsg means
        // every check passed. Example: a valid number and code with the password 12345 stop at the
        // 6-to-20 length rule.
        String errorMsg = "";
        if (CommonUtils.isEmpty(mobileNumber)) {
            errorMsg = getString(R.string.str_please_input_phone_number);
        } else if (!CommonUtils.isMobileNumber(mobileNumber)) {
            errorMsg = getString(R.string.str_please_input_real_phone_number);
        } else if (CommonUtils.isEmpty(authCode)) {
            errorMsg = getString(R.string.str_please_input_auth_code_1);
        } else if (CommonUtils.isEmpty(password)) {
            errorMsg = getString(R.string.str_please_set_password);
        } else if (password.length() < 6 || password.length() > 20) {
            errorMsg = getString(R.string.str_password_need_6_20);
        } else if (!provisionCheckBox.isChecked()) {
            errorMsg = getString(R.string.str_please_read_agreement);
        }

        if (!CommonUtils.isEmpty(errorMsg)) {
            CommonUtils.showToast(mContext, errorMsg);
        } else {
            // 输入有效，提交给服务器校验验证码
            String mobile = mobileNumber;
            String authcode = authCode;
            String shortUrl = "cmiajax/?";
            // The mobile and mobile_code values are concatenated into the query as typed, after
            // the checks above.
            String longUrl = "mod=register&func=check_mobilecode&mobile=" + mobile + "&mobile_code=" + authcode;

            checkCodeRequestId = httpService.sendRequestWithParams(this, new String[] { shortUrl, longUrl }, null,
                    "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");

            // Dialog 2 stays up until the handler's case 2 dismisses it.
            showDialog(2);
        }
    }

    /**
     * 请求服务器发送验证码，发送成功后显示60s后重新获取
     */
    public void requestAuthCode() {
        String mobile = mobileEdit.getText().toString();
        // Only the number is checked here; the code and password are validated later, in
        // checkInput.
        if (!CommonUtils.isEmpty(mobile) && CommonUtils.isMobileNumber(mobile)) {
            // 请求服务器发送验证码
            String shortUrl = "cmiajax/?";
            String longUrl = "mod=register&func=sendMobileCode&mobile=" + mobile;

            sendCodeRequestId = httpService.sendRequestWithParams(this, new String[] { shortUrl, longUrl }, null,
                    "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
            showDialog(2);
        } else {
            CommonUtils.showToast(mContext, getString(R.string.str_please_input_real_phone_number));
        }
    }

    @Override
    public void onReponse(Object requestId, InputStream in) throws IOException {
        // The whole body is read into a String with the platform default charset before it is
        // routed.
        String str = new String(CommonUtils.readBytes(in));

        if (requestId.equals(sendCodeRequestId)) {
            // The request is cancelled with httpService after its body has been read, and the body
            // is then passed on as message 1.
            httpService.cancelRequest(sendCodeRequestId);
            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.obj = str;
            handler.sendMessage(msg);
        } else if (requestId.equals(checkCodeRequestId)) {
            // 校验验证码
            httpService.cancelRequest(checkCodeRequestId);
            Message msg = handler.obtainMessage();
            msg.what = 2;
            msg.obj = str;
            handler.sendMessage(msg);
        }
    }

    /**
     * This screen sends only data requests, so this callback has no work.
     */
    @Override
    public void onFileDownloaded(Object url, InputStream is) throws IOException {
    }
}
