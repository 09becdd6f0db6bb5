/*
 * Runs phone certification in two requests. The get-code button checks the number and asks the
 * server for an SMS code, and the OK button sends the number with the typed code. Both requests go
 * through httpService with this activity as the callback. onReponse reads the body, matches the
 * request id against codeRequestId or authRequestId, and hands the text to handler, which updates
 * the UI. A successful code request starts a 60-second countdown that keeps the get-code button
 * unclickable. A successful verification stores a masked number in CertificationActivity and opens
 * CertificationChangePhone.
 */
package com.galtaza.activity.center;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone certification screen. It requests an SMS code, then submits the phone and the code.
 * Replies from httpService arrive in onReponse and are passed to handler, tagged by request id.
 */
public class CertificationPhone extends BaseActivity implements View.OnClickListener, ResponseCallback {
	/**
	 * These what values tell handler which request a response body belongs to.
	 */
	private final static int CODE_SENT_WHAT = 0;
	private final static int AUTH_DONE_WHAT = 1;
	
    private Button headerLeftButton;
	private EditText phoneInput, codeInput;
	private Button clearPhoneButton;
	private Button getCodeButton, okButton;
	private TextView changePhoneText;
	/**
	 * These are the ids returned by httpService for the latest code and verification requests;
	 * onReponse compares against them with equals, so a newer request replaces the earlier id.
	 */
	private Object codeRequestId, authRequestId;
	/**
	 * Seconds left before the get-code button is enabled again; the countdown resets it to 60 when
	 * it ends.
	 */
	private int countdownSeconds = 60;
	
	/**
	 * The handler is created on the activity's thread, so messages sent from onReponse are handled
	 * there, where touching views is allowed.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj表示从服务器端返回的数据信息；这里是JSON字符串
			String rsp = msg.obj.toString();
			
			switch (msg.what) {
			case CODE_SENT_WHAT:
				try {
					JSONObject obj = new JSONObject(rsp);
					// Success needs both retcode "1" and the success retmean. Any other reply
					// shows its retmean, except the already-registered text, which gets its own
					// toast.
					if ("1".equals(obj.optString("retcode"))
							&& "CMI_AJAX_RET_CODE_SUCC".equals(obj.optString("retmean"))) {
						CommonUtils.showToast(mContext, getString(R.string.str_auth_code_msg_sent));
						
						getCodeButton.setClickable(false);
						// The first tick is one second away, so the button keeps its old text
						// until then.
						handler.postDelayed(countdownTask, 1000);
					} else if (obj.optString("retmean").equals(getString(R.string.str_had_register))) {						
						CommonUtils.showToast(mContext, getString(R.string.str_had_register_1));
					} else {
						CommonUtils.showToast(mContext, obj.optString("retmean"));
					}
				} catch (JSONException e) {
					e.printStackTrace();						
					CommonUtils.showToast(mContext, getString(R.string.str_system_wrong));
				}
				break;
					
			case AUTH_DONE_WHAT:
				try {
					JSONObject obj3 = new JSONObject(rsp);
					if ("1".equals(obj3.optString("retcode"))
							&& "CMI_AJAX_RET_CODE_SUCC".equals(obj3.optString("retmean"))) {
						// The step id passed to registerStep depends only on whether the profile's
						// sex is "0".
						if ("0".equals(userManager.getProfile().sex)) {
	   						ServiceLocator.getInstance(mContext).getUserStore().registerStep("200432", userManager.getProfile().uid);
						} else {
	   						ServiceLocator.getInstance(mContext).getUserStore().registerStep("200431", userManager.getProfile().uid);
						}
						String pn = phoneInput.getText() + "";
						CertificationActivity.phoneStatus = 2;
						// The masking keeps the first three and last four characters of the
						// current input, e.g. 13812345678 becomes 138****5678. It relies on the
						// field still holding at least seven characters.
						CertificationActivity.phoneNumber = pn.substring(0, 3) + "****" + pn.substring(pn.length() - 4, pn.length());
						
						Intent intent = new Intent(mContext, CertificationChangePhone.class);
						// If CertificationChangePhone is already in the task, CLEAR_TOP closes the
						// screens above it instead of stacking a second copy; finish() then
						// removes this screen.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
						setActivityInAnimation();
					} else {
						CommonUtils.showToast(mContext, obj3.optString("retmean"));
					}
				} catch (JSONException e2) {
					e2.printStackTrace();
					CommonUtils.showToast(mContext, getString(R.string.str_system_wrong));
				}						
				break;
			}
		}
	};

	// 验证码倒计时，每秒刷新一次按钮文字
	Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			// While seconds remain, each tick reposts itself, shows the count and then decrements.
			// The button therefore reads 60 down to 1, and the 61st tick restores the label and
			// clickability.
			if (countdownSeconds > 0) {		
				handler.postDelayed(countdownTask, 1000);
				getCodeButton.setText("" + countdownSeconds + getString(R.string.str_s_get_again));
				countdownSeconds--;
			} else {
				getCodeButton.setText(R.string.get_auth_code);
				getCodeButton.setClickable(true);
				countdownSeconds = 60;
			}
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certification_phone);
        
        mContext = this;
        
        headerLeftButton = (Button) findViewById(R.id.header_btn_left);
		phoneInput = (EditText) findViewById(R.id.certification_phone_et_number);
		codeInput = (EditText) findViewById(R.id.certification_phone_et_code);
		okButton = (Button) findViewById(R.id.certification_phone_btn_ok);
		getCodeButton = (Button) findViewById(R.id.certification_phone_btn_get_code);
		clearPhoneButton = (Button) findViewById(R.id.certification_phone_btn_del);
		changePhoneText = (TextView) findViewById(R.id.certification_phone_tv_change);
		// Only the presence of the extra, not its value, decides whether the change-phone note
		// shows.
		if (getIntent().hasExtra("certification_change_phone_data")) {
			changePhoneText.setVisibility(View.VISIBLE);
		} else {
			changePhoneText.setVisibility(View.GONE);
		}
        
     	headerLeftButton.setText(R.string.title_activity_certification_phone);
    	Drawable LeftDrable = getResources().getDrawable(R.drawable.icn_back);
    	headerLeftButton.setBackgroundResource(R.drawable.button_right_header_selector);
    	headerLeftButton.setCompoundDrawablesWithIntrinsicBounds(LeftDrable, null, null, null);
   	 	headerLeftButton.setOnClickListener(this);
   	 	okButton.setOnClickListener(this);
   	 	getCodeButton.setOnClickListener(this);
   	 	clearPhoneButton.setOnClickListener(this);
		
		codeInput.addTextChangedListener(new TextWatcher() {
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	// OK is clickable only while both fields are non-empty; the exact 11-digit length
	        	// is checked later in onClick.
	        	if (s.length() > 0) {
	        		if (phoneInput.getText().length() > 0) {
	        			okButton.setClickable(true);
	        		} else {
	        			okButton.setClickable(false);
	        		}
	        	} else {
	        		okButton.setClickable(false);
	        	}
	        }
	        @Override
	        public void beforeTextChanged(CharSequence s, int start,int count, int after) {}			        
	        @Override
	        public void afterTextChanged(Editable arg0) {}
	    });
		
		phoneInput.addTextChangedListener(new TextWatcher() {
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	if (s.length() > 0) {
	        		clearPhoneButton.setVisibility(View.VISIBLE);
	        		if (codeInput.getText().length() > 0) {
	        			okButton.setClickable(true);
	        		} else {
	        			okButton.setClickable(false);
	        		}
	        	} else {	      
	        		okButton.setClickable(false);
	        		clearPhoneButton.setVisibility(View.GONE);
	        	}
	        }
	        @Override
	        public void beforeTextChanged(CharSequence s, int start,int count, int after) {}			        
	        @Override
	        public void afterTextChanged(Editable arg0) {}
	    });
		
		// This runs after setOnClickListener, which makes a view clickable. The OK button
		// therefore starts disabled unless a code and an 11-character number are already present.
		if (codeInput.getText().length() <= 0 || phoneInput.getText().length() != 11) {
			okButton.setClickable(false);
		}
		
		// The clear button shows only while the phone field has both focus and text.
		phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (phoneInput.getText().length() > 0) {
						clearPhoneButton.setVisibility(View.VISIBLE);
					} else {
						clearPhoneButton.setVisibility(View.GONE);
					}
				} else {
					clearPhoneButton.setVisibility(View.GONE);
				}
			}
		});
    }
    
	private void sendMobileCode(String mobile) {
       	try {
			JSONObject form = new JSONObject();
		 	form.put("mobile", mobile);
		 	// Concatenating the object gives its JSON text, e.g. {"mobile":"13812345678"}, which
		 	// becomes the form parameter of the request.
		 	String reqForm = form+"";
    		codeRequestId = httpService.sendRequestWithParams(this,
    				new String[] {
					"cmiajax/?",
					"mod=authenticate&func=mobileCode&form=" + reqForm
				}, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	private void verifyMobileCode(String mobile, String code) {
       	try {
			JSONObject form = new JSONObject();
		 	form.put("mobile", mobile);
		 	form.put("code", code);
		 	String reqForm = form+"";
    		authRequestId = httpService.sendRequestWithParams(this,
    				new String[] {
					"cmiajax/?",
					"mod=authenticate&func=authMobileCode&form=" + reqForm
				}, null, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		String mobile, code;
		switch (v.getId()) {
		case R.id.certification_phone_btn_del:
			// 清除输入内容
			phoneInput.setText("");
			phoneInput.requestFocus();
			break;
			
		case R.id.certification_phone_btn_get_code:
			mobile = phoneInput.getText() + "";
			
			// The number must pass CommonUtils.isMobileNumber before a code is requested; focus
			// then moves to the code field so the SMS code can be typed next.
			if (!CommonUtils.isMobileNumber(mobile)) {
				CommonUtils.showToast(mContext, getString(R.string.str_please_input_real_phone_number));
				break;
			}
			codeInput.requestFocus();
			sendMobileCode(mobile);
			break;
			
		case R.id.certification_phone_btn_ok:
			mobile = phoneInput.getText() + "";
			code = codeInput.getText() + "";
			
			// Only the number's length is checked here; the code is sent as whatever text the
			// field holds.
			if (mobile.length() != 11) {
				CommonUtils.showToast(mContext, getString(R.string.str_please_input_real_phone_number));
				break;
			}
			verifyMobileCode(mobile, code);
			break;
			
		case R.id.header_btn_left:
			finish(true);
			break;
		}
	}

	@Override
	public void onFileDownloaded(Object objId, InputStream in) throws IOException {}

	@Override
	public void onReponse(Object objId, InputStream in) throws IOException {
		// new String decodes the body with the platform default charset before handler parses it
		// as JSON.
		String str = new String(CommonUtils.readBytes(in));
		httpService.cancelRequest(objId);
		
		Message msg = handler.obtainMessage();
		msg.obj = str;
		if (objId.equals(codeRequestId)) {
			msg.what = CODE_SENT_WHAT;
		} else if (objId.equals(authRequestId)) {
			msg.what = AUTH_DONE_WHAT;
		}
		
        handler.sendMessage(msg);
	}
}
