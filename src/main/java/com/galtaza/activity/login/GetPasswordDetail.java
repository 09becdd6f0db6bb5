/*
 * Runs the second step of password recovery, in email or phone mode depending on the "type" extra.
 * In email mode a captcha is generated locally by ValidateImageView. Submitting first asks the
 * server to check the address, and only retcode -2 leads to verifyEmailCode, which compares the
 * captcha locally and opens ResetPasswordEmail. In phone mode the code button asks the server to
 * check the number, and only retcode -2 goes on to request an SMS code and start a 60-second Timer
 * countdown. Submitting then sends the code, and retcode 1 opens ResetPassword with the returned
 * enp and key. Server replies come in through onReponse, are matched against the stored request
 * IDs, and are passed to the handler with codes 1, 2, 7 or 8; the countdown adds codes 5 and 6.
 */
package com.galtaza.activity.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galtaza.R;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;
import com.galtaza.log.Logger;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;
import com.galtaza.widget.ValidateImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class GetPasswordDetail extends BaseActivity implements TextWatcher,
        View.OnClickListener, View.OnFocusChangeListener, ResponseCallback {
    private EditText usernameEdit;
    private Button clearButton;
    private Button submitButton;
    private Button backButton;
    private Button authCodeButton;
    private ValidateImageView authCodeImage;
    private EditText authCodeEdit;
    /**
     * Each ID field holds the handle returned by httpService for one kind of request, and
     * onReponse routes replies by comparing against them. Until a request is sent the field is
     * null, and id.equals(null) is false, so that branch cannot match.
     */
    private Object sendCodeRequestId;
    private Object checkCodeRequestId;
    private Object checkMobileRequestId;
    private Object checkEmailRequestId;
    /** 验证码 */
    private String captchaCode;
    /**
     * Holds the account of the current request. It is trimmed in submitEmail and verifyMobileCode
     * but stored untrimmed in sendMobileAuthCode, and it is passed to the next screen.
     */
    private String userAccount;
    /** 用户选择找回密码方式：email：1 手机：2 */
    private int type = 0;
    /**
     * Seconds left before the code button is enabled again. It is decremented on the Timer thread
     * and reset to 60 in handler case 5.
     */
    private int countdown = 60;
    /**
     * Created lazily after a successful SMS send, then cancelled and set back to null in handler
     * case 5.
     */
    private Timer countdownTimer = null;
    private TimerTask countdownTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_password_detail);
        this.mContext = this;

        backButton = (Button) findViewById(R.id.header_btn_left);
        usernameEdit = (EditText) findViewById(R.id.getpwdDetailUsername);
        submitButton = (Button) findViewById(R.id.getpwdDetailSubmit);
        clearButton = (Button) findViewById(R.id.getpwdDetailUsernameDel);
        authCodeButton = (Button) findViewById(R.id.btnGetAuthCode);
        authCodeImage = (ValidateImageView) findViewById(R.id.ivShowAuthCode);
        authCodeEdit = (EditText) findViewById(R.id.getpwdDetailAuthcode);

        backButton.setText(R.string.str_get_password);
        backButton.setCompoundDrawablesWithIntrinsicBounds(this.getResources()
                .getDrawable(R.drawable.icn_back), null, null, null);

        if (this.getIntent().hasExtra("type"))
            type = this.getIntent().getIntExtra("type", 0);

        switch (type) {
            case 1:
                submitButton.setText(R.string.str_reset_password);
                // 邮箱
                usernameEdit.setHint(R.string.str_login_email);
                usernameEdit.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                // Email mode shows the captcha right away; phone mode never calls refreshCaptcha.
                refreshCaptcha();
                break;
            case 2:
                submitButton.setText(R.string.str_next_step);
                // 手机
                usernameEdit.setHint(R.string.phone_number_title);
                usernameEdit.setInputType(InputType.TYPE_CLASS_PHONE);
                // 限制输入的长度
                usernameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                        11) });
                authCodeButton.setText(Html
                        .fromHtml(getString(R.string.str_get_auth_code)));
                // The get-code button is made visible only in phone mode.
                authCodeButton.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // Both fields share one TextWatcher. onTextChanged rereads both, so it does not matter
        // which field fired.
        usernameEdit.addTextChangedListener(this);
        authCodeEdit.addTextChangedListener(this);
        submitButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        authCodeButton.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        // Only the account field gets a focus listener, which shows or hides the clear button.
        usernameEdit.setOnFocusChangeListener(this);

        AgentApplication ag = (AgentApplication) mContext
                .getApplicationContext();
        ag.addOtherActivity(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.getpwdDetailUsernameDel:
                usernameEdit.requestFocus();
                usernameEdit.setText("");
                break;
            // Tapping the code button does not send an SMS directly. It first checks the number,
            // and the send happens only from handler case 7 on retcode -2.
            case R.id.btnGetAuthCode:
                checkMobile();
                break;
            case R.id.ivShowAuthCode:
                // Tapping the image draws a new captcha and clears the typed answer.
                refreshCaptcha();
                break;
            case R.id.getpwdDetailSubmit:
                if (type == 1) {
                    // 邮箱
                    submitEmail();
                } else {
                    // 手机
                    verifyMobileCode();
                }
                break;
            case R.id.header_btn_left:
                finish(true);
                break;
            default:
                break;
        }
    }

    /** 验证码 */
    public void refreshCaptcha() {
        // getValidataAndSetImage both draws the image and returns its text. The text is kept for
        // the local comparison in verifyEmailCode, which relies on this field having been set.
        captchaCode = authCodeImage.getValidataAndSetImage();
        authCodeImage.setVisibility(View.VISIBLE);
        authCodeEdit.setText("");
        authCodeEdit.requestFocus();
        CommonUtils.showSoftInput(mContext, authCodeEdit);
    }

    /** 提交邮箱 */
    public void submitEmail() {
        userAccount = usernameEdit.getText().toString().trim();
        String authCode = authCodeEdit.getText().toString().trim();

        // The address is checked locally before any network call; an empty or badly formed address
        // stops here with a toast.
        if (CommonUtils.isEmpty(userAccount)
                || !CommonUtils.isValidEmail(userAccount)) {
            CommonUtils.showToast(mContext,
                    getString(R.string.str_please_input_real_email));
            return;
        }

        if (CommonUtils.isEmpty(authCode)) {
            CommonUtils.showToast(mContext,
                    getString(R.string.str_auth_code_wrong));
            return;
        }

        // 检查邮箱地址
        checkEmailRequestId = httpService.sendRequestWithParams(
                this,
                new String[] {
                        "cmiajax/?",
                        "mod=register&func=check_email&email="
                                + userAccount }, null,
                "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
        // The dialog with id 2 stays open until handler case 8 or verifyEmailCode calls
        // dismissMyDialog(2).
        this.showDialog(2);
    }

    /** 判断是否存在此手机号码 */
    public void checkMobile() {
        // Unlike the other entry points, this value is not trimmed before validation.
        String mobile = usernameEdit.getText().toString();
        if (CommonUtils.isEmpty(mobile)
                || !CommonUtils.isMobileNumber(mobile)) {
            CommonUtils.showToast(mContext,
                    getString(R.string.str_please_input_real_phone_number));
            return;
        }

        checkMobileRequestId = httpService.sendRequestWithParams(
                this,
                new String[] {
                        "cmiajax/?",
                        "mod=register&func=check_mobile&mobile=" + mobile },
                null, "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
        // This dialog stays open while the -2 path in case 7 chains into sendMobileAuthCode. The
        // other case 7 branches, and later case 1, call dismissMyDialog(-1).
        this.showDialog(2);
    }

    /** 发送短信验证码 */
    public void sendMobileAuthCode() {
        try {
            userAccount = usernameEdit.getText().toString();
            if (CommonUtils.isEmpty(userAccount)
                    || !CommonUtils.isMobileNumber(userAccount)) {
                CommonUtils.showToast(mContext,
                        getString(R.string.str_phone_number_wrong));
                return;
            }

            // The form is built as JSON, for example {"type":"mobile","account":"..."}, and then
            // Uri.encode makes it safe to place in the query string.
            JSONObject form = new JSONObject();
            form.put("type", "mobile");
            form.put("account", userAccount);
            String s = form.toString();

            sendCodeRequestId = httpService
                    .sendRequestWithParams(this, new String[] { "cmiajax/?",
                                    "mod=login&func=doSendAuthcode&form=" + Uri.encode(s) }, null,
                            "REQUEST_TYPE_DATA",
                            "SERVER_TYPE_NORMAL");
        } catch (Exception e) {
            e.printStackTrace();
            // JSONObject.put or the request call may throw. The dialog opened by checkMobile is
            // then closed here, because no reply will come to close it.
            dismissMyDialog(-1);
        }
    }

    /** 验证邮箱验证码 */
    public void verifyEmailCode() {
        // Both sides are lower-cased, so the check ignores case: "aB3x" matches "AB3X".
        String authCode = authCodeEdit.getText().toString().trim()
                .toLowerCase();
        if (!authCode.equals(captchaCode.toLowerCase())) {
            CommonUtils.showToast(mContext,
                    getString(R.string.str_auth_code_wrong));
        } else {
            Intent resetIntent = new Intent(mContext,
                    ResetPasswordEmail.class);
            resetIntent.putExtra("userName", userAccount);
            this.startActivity(resetIntent);
            // On a match, finishing here drops this screen from the back stack. On a mismatch the
            // user stays to retry with the same captcha.
            finish();
            setActivityInAnimation();
        }
        // Runs on both outcomes, closing the dialog opened by submitEmail.
        dismissMyDialog(2);
    }

    /** 验证短信验证码 */
    public void verifyMobileCode() {
        userAccount = usernameEdit.getText().toString().trim();
        String authCode = authCodeEdit.getText().toString().trim();

        // An empty errorMsg means the input is valid. The phone number is checked before the code,
        // so only the first problem is reported.
        String errorMsg = "";
        if (CommonUtils.isEmpty(userAccount)
                || !CommonUtils.isMobileNumber(userAccount))
            errorMsg = getString(R.string.str_phone_number_wrong);
        else if (CommonUtils.isEmpty(authCode))
            errorMsg = getString(R.string.str_auth_code_wrong);

        if (CommonUtils.isEmpty(errorMsg))
            try {
                JSONObject form = new JSONObject();
                form.put("type", "mobile");
                form.put("code", authCode);
                form.put("account", userAccount);
                String s = form.toString();

                checkCodeRequestId = httpService.sendRequestWithParams(this,
                        new String[] {
                                "cmiajax/?",
                                "mod=login&func=doCheckAuthcode&form=" + Uri.encode(s) },
                        null, "REQUEST_TYPE_DATA",
                        "SERVER_TYPE_NORMAL");
                // The dialog opens only after the request call returns. If JSONObject or the
                // request throws, it never opens and only a stack trace is printed.
                this.showDialog(2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            CommonUtils.showToast(mContext, errorMsg);
    }

    /** 解析返回内容 */
    @Override
    public void onReponse(Object id, InputStream data) throws IOException {
        // The whole body is read into memory and decoded with the platform default charset.
        String str = new String(CommonUtils.readBytes(data));

        if (id.equals(sendCodeRequestId)) {
            // Each branch cancels the answered request through httpService before passing the body
            // on.
            httpService.cancelRequest(id);

            // onReponse may be called off the main thread, so the body goes to the handler. The
            // handler is created during activity construction and processes the message on the
            // main thread, where the views can be changed.
            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.obj = str;
            handler.sendMessage(msg);
        } else if (id.equals(checkCodeRequestId)) {

            httpService.cancelRequest(id);

            Message msg = handler.obtainMessage();
            msg.what = 2;
            msg.obj = str;
            handler.sendMessage(msg);
        } else if (id.equals(checkMobileRequestId)) {
            httpService.cancelRequest(id);

            Message msg = handler.obtainMessage();
            msg.what = 7;
            msg.obj = str;
            handler.sendMessage(msg);
        } else if (id.equals(checkEmailRequestId)) {
            httpService.cancelRequest(id);

            Message msg = handler.obtainMessage();
            msg.what = 8;
            msg.obj = str;
            handler.sendMessage(msg);
        }
    }

    /**
     * Nothing is downloaded on this screen, so this ResponseCallback method does nothing.
     */
    @Override
    public void onFileDownloaded(Object id, InputStream data)
            throws IOException {

    }

    /**
     * Message codes: 1 is the SMS send reply, 2 the SMS code check, 7 the phone number check and 8
     * the email check. Codes 5 and 6 come from the countdown, 5 when it ends and 6 on each tick.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String str;
            switch (msg.what) {
                case 1: // 短信验证码
                    try {
                        dismissMyDialog(-1);

                        str = msg.obj.toString();
                        Logger.warn("jdoe-test",
                                "registerMobileEntry-getcode-str:" + str);
                        JSONObject result = new JSONObject(str);
                        // optInt returns 0 when retcode is missing or not a number, which lands in
                        // the generic failure toast.
                        int retcode = result.optInt("retcode");

                        if (retcode == 1) {
                            // 1:成功
                            authCodeButton.setText(R.string.str_60s_get_again);
                            // The button stays disabled until case 5 enables it again, which
                            // blocks a new send during the countdown.
                            authCodeButton.setEnabled(false);
                            CommonUtils
                                    .showToast(mContext,
                                            getString(R.string.str_auth_code_msg_sent));
                            authCodeEdit.requestFocus();

                            // Timer and task are created only if missing; case 5 clears both so
                            // the next send builds fresh ones.
                            if (countdownTimer == null)
                                countdownTimer = new Timer();
                            if (countdownTask == null)
                                countdownTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Runs once per second on the Timer's own thread, so it
                                        // only posts messages and leaves the views to the handler.
                                        // Starting from 60, the 60th tick brings countdown to 0
                                        // and posts 5.
                                        countdown--;
                                        if (countdown <= 0) {
                                            handler.sendEmptyMessage(5);
                                        } else {
                                            handler.sendEmptyMessage(6);
                                        }
                                    }
                                };
                            // The first tick comes after one second, then one every second.
                            countdownTimer
                                    .schedule(countdownTask, 1000, 1000);
                        } else if (retcode == -1) {
                            // -1:三次出错后，一天后再来
                            CommonUtils.showToast(mContext,
                                    getString(R.string.str_send_3_one_day));
                        } else {
                            CommonUtils
                                    .showToast(mContext,
                                            getString(R.string.str_send_auth_code_failed));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2: // 验证 手机验证码
                    try {
                        dismissMyDialog(-1);

                        str = msg.obj.toString();
                        JSONObject result = new JSONObject(str);
                        Logger.warn("jdoe-test",
                                "registerMobileEntry-checkcode-retcode:" + result.optInt("retcode"));
                        JSONObject data;
                        switch (result.optInt("retcode")) {
                            case 1:
                                // If the reply has no "data" object, data is null. The next line
                                // then throws into the catch below, and the screen stays as it is.
                                data = result.optJSONObject("data");
                                String enp = data.optString("enp");
                                String key = data.optString("key");

                                Intent mobileIntent = new Intent(mContext,
                                        ResetPassword.class);
                                // enp and key are added only when non-empty, while the username is
                                // always passed on.
                                if (!CommonUtils.isEmpty(enp))
                                    mobileIntent.putExtra("enp", enp);
                                if (!CommonUtils.isEmpty(key))
                                    mobileIntent.putExtra("key", key);
                                mobileIntent.putExtra("username", userAccount);

                                startActivity(mobileIntent);
                                finish();
                                setActivityInAnimation();
                                break;
                            case -1:
                                CommonUtils
                                        .showToast(mContext,
                                                getString(R.string.str_phone_number_or_auth_code_wrong));
                                break;
                            case -2:
                                CommonUtils.showToast(mContext,
                                        getString(R.string.str_auth_code_wrong));
                                break;
                            case -3:
                                CommonUtils
                                        .showToast(mContext,
                                                getString(R.string.str_auth_code_overdue));
                                break;
                            case -4:
                                CommonUtils
                                        .showToast(mContext,
                                                getString(R.string.str_no_user_of_the_phone_number));
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Restores the button, resets the counter and cancels the Timer's thread. Nulling
                // both fields lets the next successful send start again.
                case 5:
                    authCodeButton.setText(Html
                            .fromHtml(getString(R.string.str_get_auth_code)));
                    authCodeButton.setEnabled(true);
                    countdown = 60;
                    countdownTask = null;
                    countdownTimer.cancel();
                    countdownTimer = null;
                    break;
                case 6:
                    // Each tick shows the remaining seconds before the suffix string; for example,
                    // countdown 42 gives "42" followed by str_s_get_again.
                    authCodeButton.setText(new StringBuilder().append(countdown)
                            .append(getString(R.string.str_s_get_again))
                            .toString());
                    break;
                // Only retcode -2 goes on to send the SMS. Retcodes 1 and -1 show the same no-user
                // toast, and any other value shows the validation failure.
                case 7:
                    try {
                        str = msg.obj.toString();
                        JSONObject result = new JSONObject(str);
                        switch (result.optInt("retcode")) {
                            case 1:
                                CommonUtils
                                        .showToast(mContext,
                                                getString(R.string.str_no_user_of_the_phone_number));
                                dismissMyDialog(-1);
                                break;
                            case -1:
                                CommonUtils
                                        .showToast(mContext,
                                                getString(R.string.str_no_user_of_the_phone_number));
                                dismissMyDialog(-1);
                                break;
                            case -2:
                                // The dialog opened in checkMobile stays open here; case 1 or the
                                // catch in sendMobileAuthCode closes it.
                                sendMobileAuthCode();
                                break;
                            default:
                                CommonUtils
                                        .showToast(mContext,
                                                getString(R.string.str_validation_phone_fialed));
                                dismissMyDialog(-1);
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        CommonUtils
                                .showToast(mContext,
                                        getString(R.string.str_validation_phone_fialed));
                        // Malformed JSON also closes the dialog, so the screen is not left
                        // blocked.
                        dismissMyDialog(-1);
                    }
                    break;
                // Only retcode -2 moves on to the local captcha check. Every other path shows a
                // toast and closes dialog 2.
                case 8:
                    try {
                        str = msg.obj.toString();
                        JSONObject result = new JSONObject(str);
                        switch (result.optInt("retcode")) {
                            case 1:
                                CommonUtils
                                        .showToast(mContext,
                                                getString(R.string.str_validation_email_failed));
                                dismissMyDialog(2);
                                break;
                            case -1:
                                CommonUtils
                                        .showToast(mContext,
                                                getString(R.string.str_validation_email_failed));
                                dismissMyDialog(2);
                                break;
                            case -2:
                                // verifyEmailCode closes dialog 2 itself, whether or not the
                                // captcha matches.
                                verifyEmailCode();
                                break;
                            default:
                                CommonUtils
                                        .showToast(mContext,
                                                getString(R.string.str_validation_email_failed_1));
                                dismissMyDialog(2);
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        CommonUtils
                                .showToast(mContext,
                                        getString(R.string.str_validation_email_failed_1));
                        dismissMyDialog(2);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only onTextChanged does work among the TextWatcher methods; this one and beforeTextChanged
     * are left empty.
     */
    @Override
    public void afterTextChanged(Editable arg0) {

    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
            int arg3) {

    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        // The arguments are ignored, and both fields are read again so the button states always
        // reflect the current text of each field.
        String username = usernameEdit.getText().toString();
        String authCode = authCodeEdit.getText().toString();

        // 用户名输入
        if (usernameEdit.hasFocus()) {
            // The clear button is updated only while the account field has focus. The submit
            // button is enabled only when both fields are non-empty.
            if (username.length() > 0)
                clearButton.setVisibility(View.VISIBLE);
            else
                clearButton.setVisibility(View.GONE);
        }

        // 邮箱、手机
        if (username.length() > 0 && authCode.length() > 0)
            submitButton.setEnabled(true);
        else
            submitButton.setEnabled(false);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the account field is registered, but the ID check keeps other views from changing
        // the clear button.
        if (v.getId() == R.id.getpwdDetailUsername) {
            String usernameTxt = usernameEdit.getText().toString();

            // The clear button appears only when the account field has focus and holds text;
            // losing focus always hides it.
            if (hasFocus && !CommonUtils.isEmpty(usernameTxt))
                clearButton.setVisibility(View.VISIBLE);
            else
                clearButton.setVisibility(View.GONE);
        }

    }
}
