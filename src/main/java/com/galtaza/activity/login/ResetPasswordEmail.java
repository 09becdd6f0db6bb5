/*
 * Checks a password-reset code sent by email before moving on to setting the new password. On
 * start it reads the account from the userName extra, shows it and asks the server to email a
 * code. Replies come back through onReponse, which matches the request id and posts the text to
 * handler. A successful send starts a one-second Timer that counts down from 60 while the resend
 * button stays disabled, and message 3 re-enables the button. A successful code check opens
 * ResetPassword with the enp and key from the reply plus the account as username, then closes this
 * screen.
 */
package com.galtaza.activity.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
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

/**
 * resetPassword
 *
 */
public class ResetPasswordEmail extends BaseActivity implements TextWatcher,View.OnClickListener,ResponseCallback{

	private EditText authCodeField; 
	private Button backButton,submitButton,resendButton;
	private TextView emailText;
	private String account;
	/**
	 * Ids of the latest send and check requests; onReponse uses equals on them to choose handler
	 * case 1 or 2.
	 */
	private Object sendCodeRequestId,checkCodeRequestId;
	//countdown before the code can be sent again; the timer is only created after the code has been sent, so it is null at first.
    private int countdownSeconds = 60;
    /**
     * countdownSeconds is decremented on the Timer thread and read on the UI thread in case 4.
     */
    private Timer countdownTimer = null;
    private TimerTask countdownTask = null;
    /**
     * Created while the activity is constructed, so it is bound to the main looper and its cases
     * can change views directly. Codes are 1 for the send reply, 2 for the check reply, 3 when the
     * countdown finishes and 4 for each countdown tick.
     */
    public Handler handler = new Handler(){  
        public void handleMessage(Message msg) {
        	String str = "";
        	JSONObject result;
        	switch(msg.what)
	        {
	            case 1:/*send authcode*/
	            	try{
	            		// The loading dialog is closed before parsing, so it goes away on success,
	            		// failure or a bad reply.
	            		dismissMyDialog(2);
	            		str = msg.obj.toString();
	                    JSONObject jsonObject = new JSONObject(str);
	                    int retCode = jsonObject.optInt("retcode");
	                    if(retCode == 1){
	                    	CommonUtils.showToast(mContext, getString(R.string.str_had_send_email));
	                    	resendButton.setText(R.string.str_send_again);
	                    	resendButton.setEnabled(false);
	                    	//start timer and the timer is 60s
	                    	if(countdownTimer == null){
	                            countdownTimer = new Timer();
	                        }
	                        if(countdownTask == null){
	                            countdownTask = new TimerTask() {
	                            @Override
	                                public void run() {
	                                    // Runs on the Timer thread every second after a one-second
	                                    // delay, e.g. from 60 the first tick gives 59 and posts 4,
	                                    // and the sixtieth tick reaches 0 and posts 3. Views are
	                                    // changed only from the handler.
	                                    countdownSeconds = countdownSeconds - 1;
	                                    if(countdownSeconds <= 0)
	                                    {
	                                        handler.sendEmptyMessage(3);
	                                    }
	                                    else{
	                                        handler.sendEmptyMessage(4);
	                                    }
	                                }
	                            };
	                        }
	                        // Each send success schedules the task. A TimerTask can be scheduled
	                        // only once and a cancelled Timer refuses new tasks, which is why case
	                        // 3 sets both fields to null so the next success builds new ones.
	                        countdownTimer.schedule(countdownTask, 1000, 1000);	
	                    }
	                    else{
	                    	CommonUtils.showToast(mContext, getString(R.string.str_auth_code_send_failed));
	                    }
	            	}catch(Exception e){
	            		e.printStackTrace();
	            		CommonUtils.showToast(mContext, getString(R.string.str_auth_code_send_failed));
	            	}
	                break;
	        case 2:/*check authcode*/
	            try{
	            	dismissMyDialog(2);
                    str = msg.obj.toString();
                    Logger.warn("jdoe-test", "registerMobileEntry-checkcode-str:"+str);
                    result = new JSONObject(str);
                    int retCode = result.optInt("retcode");
                    // Only retcodes 1 and -1 to -4 are handled. Any other value, including 0 when
                    // retcode is absent, leaves the dialog closed with no toast.
                    switch(retCode){
                    	case 1:
                    		//check authCode success
	            			JSONObject data = result.optJSONObject("data");
	            			// A missing data object makes optJSONObject return null, so the next
	            			// line throws and the catch shows the system-error toast.
	            			String enp = data.optString("enp");
	            			String key = data.optString("key");
	            			Intent intent = new Intent(mContext,ResetPassword.class);
	            			// enp and key are attached only when non-empty; ResetPassword checks
	            			// hasExtra and leaves absent ones null.
	            			if(!CommonUtils.isEmpty(enp)){
	            				intent.putExtra("enp", enp);
	            			}
	            			if(!CommonUtils.isEmpty(key)){
	            				intent.putExtra("key", key);
	            			}
	            			intent.putExtra("username", account);
	            			startActivity(intent);
	            			finish();//jump to new password page
	            			setActivityInAnimation();
                    		break;
                    	case -1://param is wrong
                    		CommonUtils.showToast(mContext,
											getString(R.string.str_parameter_wrong));
	            			break;
                    	case -2://auth error
                    		CommonUtils.showToast(mContext,
											getString(R.string.str_auth_code_error));
	            			break;
                    	case -3://auth code overdue
                    		CommonUtils.showToast(mContext,
											getString(R.string.str_auth_code_overdue));
	            			break;
                    	case -4://server error
                    		CommonUtils.showToast(mContext,
											getString(R.string.str_system_wrong));
	            			break;
                    }
	            }
	            catch (Exception e) {
					e.printStackTrace();
					CommonUtils.showToast(mContext, getString(R.string.str_system_wrong));
				}
	            break;
	        case 3:/*timeout change text to send again*/
	        	// The label is HTML-formatted resource text, and re-enabling the button lets
	        	// onClick call sendAuthCode again.
	        	resendButton.setText(Html.fromHtml(getString(R.string.str_get_again)));
                resendButton.setEnabled(true);
                //cancel timer and reset it to 60s
                countdownSeconds = 60;
                countdownTask = null;
                countdownTimer.cancel();
                countdownTimer = null;
                break;
            case 4:/*send again timer*/
            	// The label is the resource text followed by the remaining seconds and a closing
            	// parenthesis, e.g. 45 gives the text plus "45)".
            	resendButton.setText(getString(R.string.str_send_again_1)+countdownSeconds+")"); 
            	break;
	            default:
	                break;
	        }  
        }  
      };
	//程序入口
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_email);
        mContext = this;
        backButton = (Button)findViewById(R.id.header_btn_left);
        authCodeField = (EditText)findViewById(R.id.imageAuthCodeReset);
        submitButton = (Button)findViewById(R.id.btnResetOk);
        emailText = (TextView)findViewById(R.id.tvResetEmail);
        resendButton = (Button)findViewById(R.id.btnResendEmailAuthcode);
        authCodeField = (EditText)findViewById(R.id.imageAuthCodeReset);
        if(getIntent().hasExtra("userName")){
        	account = getIntent().getStringExtra("userName");
        	emailText.setText(account);
		}
        backButton.setText(R.string.str_get_password);
        backButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_back), null, null, null);
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        resendButton.setOnClickListener(this);
        authCodeField.addTextChangedListener(this);
        // The send request goes out at once from onCreate, after account has been read, so the
        // first code is emailed without a tap. If the userName extra is absent, account stays null
        // and put drops it from the form.
        sendAuthCode();
        AgentApplication ag = ((AgentApplication)mContext.getApplicationContext());  
        ag.addOtherActivity(this);
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.header_btn_left:
			finish(true);
			break;
		case R.id.btnResendEmailAuthcode://send auth code
            sendAuthCode();
			break;
		case R.id.btnResetOk://submit auth code
			submitAuthCode();
			break;
		}
	}
	
	/**
	 * submit auth code 
	 */
	public void submitAuthCode(){
		//get auth code to check
        String value = authCodeField.getText().toString();
        // An empty code shows a toast and sends nothing; onTextChanged already keeps the button
        // disabled while the field is empty.
        if(value==null||CommonUtils.isEmpty(value)){
        	CommonUtils.showToast(mContext, getString(R.string.str_please_input_auth_code_1));
            return;
        }
        try{
        	JSONObject form = new JSONObject();
            form.put("type", "email");
            form.put("code", value);
            form.put("account", account);
            String f = form.toString();
            // The check request carries the email type, the typed code and the account. Its reply
            // is routed to handler case 2, and dialog 2 shows while it runs.
            checkCodeRequestId = httpService.sendRequestWithParams(this, new String[]{"cmiajax/?","mod=login&func=doCheckAuthcode&form="+Uri.encode(f)},
        			null,"REQUEST_TYPE_DATA","SERVER_TYPE_NORMAL");
		    //show loading message
		    showDialog(2);
        }
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * send auth code 
	 */
	public void sendAuthCode(){
		//post account to web server for email auth code
        try{
        	JSONObject form = new JSONObject();
        	form.put("type", "email");
            form.put("account", account);
            String f = form.toString();
            // Each call replaces sendCodeRequestId, so only the reply to the latest send is
            // handled.
            sendCodeRequestId = httpService.sendRequestWithParams(this, new String[]{"cmiajax/?","mod=login&func=doSendAuthcode&form="+Uri.encode(f)},
        			null,"REQUEST_TYPE_DATA","SERVER_TYPE_NORMAL");
		    //show loading message
		    showDialog(2);
        }
        catch (Exception e) {
        	e.printStackTrace();
    	}
	}
	
	@Override
	public void afterTextChanged(Editable arg0) {
		
		
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
		
		
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		String value = authCodeField.getText().toString();
		// Any non-empty text enables submit; no length or format is checked here.
		if(value.length()>0){
			submitButton.setEnabled(true);
		}
		else{
			submitButton.setEnabled(false);
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown and drops queued handler messages, so pending ticks or replies
		// already posted do not touch the views of a destroyed activity.
		if(countdownTimer != null){
			countdownTimer.cancel();
		}
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onFileDownloaded(Object arg0, InputStream arg1)
			throws IOException {
		
		
	}

	@Override
	public void onReponse(Object requestId, InputStream is) throws IOException {
		// Reads the whole reply into a String with the default charset, cancels the matched
		// request in httpService and posts the text to handler. Replies matching neither id are
		// dropped.
		String str = new String(CommonUtils.readBytes(is));
		if(requestId.equals(sendCodeRequestId)){
			httpService.cancelRequest(requestId);
			Message msg = handler.obtainMessage();
	        msg.what = 1;
	        msg.obj = str;
	        handler.sendMessage(msg);
		}
		else if(requestId.equals(checkCodeRequestId)){
			httpService.cancelRequest(requestId);
			Message msg = handler.obtainMessage();
	        msg.what = 2;
	        msg.obj = str;
	        handler.sendMessage(msg);
		}		
	}
}
