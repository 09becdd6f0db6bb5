/*
 * Resets a forgotten password and then signs the user straight in. The new password is posted with
 * the enp and key extras from the previous screen. Each server reply arrives in onReponse, is
 * matched to the request id field it belongs to and is posted to handler, whose cases chain the
 * next request: a reset success triggers login, a login success triggers a user-info fetch, and
 * that triggers the unread-count fetch. The count reply picks the MainBox tab to open, broadcasts
 * loginSuccess and closes this screen. newPassword and userName are shared by submit, login and
 * user-info caching, so submitPasswordReset must run first.
 */
package com.galtaza.activity.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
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
import com.galtaza.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword extends BaseActivity implements TextWatcher,View.OnClickListener,ResponseCallback{

	private EditText newPasswordField; 
	private Button backButton,loginButton,showPasswordButton;
	private String resetEnp,resetKey,userName,newPassword;
	/**
	 * Ids returned by httpService for the four requests; onReponse compares an arriving id against
	 * each with equals, so a reply is handled only if it matches the latest request of that kind.
	 */
	private Object resetRequestId,loginRequestId,userInfoRequestId,countRequestId;
    /**
     * Replies come in as msg.what 1 (reset), 2 (login), 3 (user info) or 5 (count), with the
     * response text in msg.obj. The body is posted with runOnUiThread so toasts, dialogs and
     * activity starts run on the UI thread. Any other code is ignored.
     */
    public Handler handler = new Handler(){  
        public void handleMessage(final Message msg) {
        	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String str = "";
					JSONObject result;
					switch(msg.what)
			        {
			            case 1:/*reset password*/
			            	try{
                                str = msg.obj.toString();
                                Logger.warn("jdoe-test", "resetpassword-str:"+str);
                                result = new JSONObject(str);
                                // Only retcode 1 counts as success. Every other value, including 0
                                // when the key is absent because optInt falls back to 0, shows the
                                // failure toast and closes reset dialog 2.
                                int retCode = result.optInt("retcode");
                                switch(retCode){
                                	case 1:
                                		//success
                                		loginAfterReset();
                                		break;
                                	case -1:
                                	case -2:
                                	case -3:
                                	case -4:
                                	default:
                                		CommonUtils.showToast(mContext,
													getString(R.string.str_reset_password_failed));
                                		dismissMyDialog(2);
                                		break;
                                }
			            	}
			            	catch (Exception e) {
								// An unparsable reply closes the dialog without a toast, leaving
								// the user on this screen to try again.
								e.printStackTrace();
								dismissMyDialog(2);
							}
			                break;
			            case 2:/*login*/
				            try{
				                str = msg.obj.toString();
				                Logger.warn("jdoe-test", "LoginMain-login-str:"+str);
		                        result = new JSONObject(str);
		                        int retCode = result.optInt("retcode");
		                        // Login success needs retcode 1, and data then tells the case: -1
		                        // means wrong name or password, -2 means a blocked user, and 1
		                        // means logged in.
		                        int retData = result.optInt("data");
		                        if(1 == retCode){//success
									if (retData == -1) {
										dismissMyDialog(1);
										CommonUtils.showToast(mContext,
												getString(R.string.str_username_or_password_wrong));
									} else if (retData == -2) {
										dismissMyDialog(1);
										CommonUtils.showToast(mContext,
												getString(R.string.str_black_user));
									}
									else if(retData == 1){
										SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
										// The cached USERINFO string is split on colons and its
										// first field is used as the user id, e.g. "1024:..."
										// gives "1024". With no cached value, splitting "" still
										// yields one empty element, so index 0 exists and the
										// empty check sends it to the dismiss branch. A value that
										// is not a positive number does the same.
										String userInfo = sp.getString("USERINFO", "");
										String[] userInfoSplit = userInfo.split("\\:");
										if (!CommonUtils.isEmpty(userInfoSplit[0])&&CommonUtils.toLong(userInfoSplit[0])>0) {
											fetchUserInfo(userInfoSplit[0]);
										}
										else{
											dismissMyDialog(1);
										}
									}
		                        }
		                        else{
		                        	// Any retcode other than 1 just closes login dialog 1, with no
		                        	// toast.
		                        	dismissMyDialog(1);
		                        }
		        			}
		                    catch (JSONException e) {
		                		e.printStackTrace();
		                		dismissMyDialog(1);
		                	}
		                break;
			            case 3:/*userinfo*/
			            	try{
			            		str = msg.obj.toString();
			            		Logger.warn("jdoe-test", "loginmain-userinfo:"+str);
			            		result = new JSONObject(str);
			            		int retCode = result.optInt("retcode");
			            		// On success the profile is cached and the count request is sent.
			            		// The early return skips the dismiss below, so the loading dialog
			            		// stays up until the count reply arrives. A failed retcode or a
			            		// parse error falls through to dismissMyDialog(-1).
			            		if(retCode == 1){
			                		String userInfo = result.optString("data");
	                				//cache login user info
	                				if(userInfo!=null&&!CommonUtils.isEmpty(userInfo)){
	    								// Caching is skipped when data is empty, but the count
	    								// request still goes out. The user name and new password
	    								// used here are passed along with the profile.
	    								httpService.parseUserInfo(userInfo, userName, newPassword, "normal", 0, null);
	    							}
	                				fetchMessageCount();
	                				return;
			                    }
			            		
			            	}catch(Exception e){
			            		e.printStackTrace();
			            	}
			            	dismissMyDialog(-1);
			                break;
			            case 5:/*count*/
			            	try{
			            		str = msg.obj.toString();
			    				result = new JSONObject(str);
			    				int retCode = result.optInt("retcode");
			    				if(retCode==1){
			    					// If data is missing, optJSONObject returns null and the next
			    					// line throws; the catch below then opens the recommend tab.
			    					JSONObject data = result.optJSONObject("data");
			        				int like = data.optInt("like");
			        				int mutual = data.optInt("mutual");
			        				int seen = data.optInt("seen");
			        				int sys = data.optInt("sys");
			        				long feed = data.optInt("feed");
			        				int fans = data.optInt("fans");
			        				int topicMsg = data.optInt("topicmsg");
			        				long notReadBackUp = ServiceLocator.getInstance(getApplicationContext()).getChatManager().getTotalUnread();
			        				// The badge total adds every counter except feed, which goes
			        				// to setGlobalCount separately; e.g. like 2, mutual 1, chat
			        				// unread 3, seen 0, sys 0, fans 4 and topicmsg 1 give 11.
			        				long totalMsg = like+sys+mutual+notReadBackUp+seen+fans+topicMsg;
			        				setGlobalCount(totalMsg, feed);
			        				// Only chat unread, sys, like, seen and mutual choose the tab.
			        				// With all of them at zero the recommend tab opens even when
			        				// fans or topicmsg are positive, e.g. fans 4 alone still lands
			        				// on recommend.
			        				if(notReadBackUp<=0&&sys<=0&&like<=0&&seen<=0&&mutual<=0){//jump to recommendation box
				                        Intent it = new Intent(mContext,MainBox.class);
				                        it.putExtra("tabName", "recommend");
				                        startActivity(it);
			        				}
			        				else{//if recent contact exist,jump to recentContact box
					                    Intent it = new Intent(mContext,MainBox.class);
					                    it.putExtra("tabName", "messageBox");
					                    startActivity(it);
			        				}
	            					
			    				}
			    				else{//jump to recommendation box
			    					Intent it = new Intent(mContext, MainBox.class);
			    					it.putExtra("tabName", "recommend");
			    					startActivity(it);
			    				}
			    			} catch (Exception e) {
								e.printStackTrace();
								//jump to recommendation box
								Intent it = new Intent(mContext, MainBox.class);
								it.putExtra("tabName",
										"recommend");
								startActivity(it);
							}
			                // Reached after every count outcome (success, failure or exception),
			                // so the loginSuccess broadcast, the dismissal and finish all happen
			                // once MainBox has been started.
			                CommonUtils.sendActionBroadcast(ResetPassword.this, "com.galtaza.service.startServicePoolService", "loginSuccess");	
							dismissMyDialog(-1);
							finish();
							setActivityInAnimation();
			    			break;
			            default:
			                break;
			        }
				}
			});     
        }  
      };
	//程序入口
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The view lookups must follow setContentView, and mContext is set here because the
        // handler and the toasts use it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        mContext = this;
        backButton = (Button)findViewById(R.id.header_btn_left);
        loginButton = (Button)findViewById(R.id.btnRestPwdToLogin);
        newPasswordField = (EditText)findViewById(R.id.etRestPwdNewPwd);
        showPasswordButton = (Button)findViewById(R.id.btnRestPwdNewPwdShowPwd);
        backButton.setText(R.string.str_get_password);
        backButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_back), null, null, null);
        // The enp and key extras come from the code-check screen and are sent back unchanged on
        // submit. A missing extra leaves the field null, and JSONObject.put with a null value
        // drops that key from the form.
        if(getIntent().hasExtra("enp")){
        	resetEnp = getIntent().getStringExtra("enp");
		}
        if(getIntent().hasExtra("key")){
        	resetKey = getIntent().getStringExtra("key");
		}
        if(getIntent().hasExtra("username")){
        	userName = getIntent().getStringExtra("username");
		}
        
        loginButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        showPasswordButton.setOnClickListener(this);
        
        newPasswordField.addTextChangedListener(this);
        AgentApplication ag = ((AgentApplication)mContext.getApplicationContext());  
        ag.addOtherActivity(this);
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.header_btn_left:
			finish(true);
			break;
		case R.id.btnRestPwdToLogin://submit password
			submitPasswordReset();
			break;
		case R.id.btnRestPwdNewPwdShowPwd:
			// The shown state is recognised only by the exact value the else branch sets. Any
			// other input type, such as the password type set when hiding, counts as hidden, so
			// the first tap shows the text unless the layout already uses that exact value.
			if(newPasswordField.getInputType()==InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD){//shown, hide it
				newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			else{//hidden, show it
				newPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			// Puts the caret back at the end of the text after the input type change, so typing
			// continues where it left off.
			newPasswordField.setSelection(newPasswordField.getText().length());
			break;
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
		String newPwd = newPasswordField.getText().toString();
		// The button enables at six characters counted before trimming, while submit trims and
		// then checks 6 to 20; e.g. "  abcd  " (8 chars) enables the button but submits as "abcd"
		// and gets the length toast.
		if(newPwd.length()>=6){
			loginButton.setEnabled(true);
		}
		else{
			loginButton.setEnabled(false);
		}
	}
	
	
	
	/**
	 * submit the password,json format is:{"password":"xxxx","enp":"xxx","key":"xxxxx"}
	 */
	public void submitPasswordReset(){
		try{
			newPassword = newPasswordField.getText().toString().trim();
			if(CommonUtils.isEmpty(newPassword)||newPassword.length()<6||newPassword.length()>20){
				CommonUtils.showToast(mContext, getString(R.string.str_password_need_6_20));
				return;
			}
			// The form is serialized to JSON and URL-encoded into the form query value. The
			// returned id is kept so onReponse routes the reply to case 1, and dialog 2 shows
			// while the request is pending.
			JSONObject form = new JSONObject();
			form.put("password", newPassword);
			form.put("enp", resetEnp);
			form.put("key", resetKey);
			String f = form.toString();
			resetRequestId = httpService.sendRequestWithParams(this, new String[]{"cmiajax/?","mod=login&func=doFindPassword&form="+Uri.encode(f)},
	    			null,"REQUEST_TYPE_DATA","SERVER_TYPE_NORMAL");
	    	showDialog(2);
			
		}
		catch (Exception e) {
			// Failures while building or sending are only logged, so no dialog is shown and no
			// reply is routed.
			e.printStackTrace();
		}
	}
	
	/**
	 * when reset password success,login to remove to next  
	 */
	public void loginAfterReset(){
		//have reseted, directly login
		String error = "";
		//check password
		if(CommonUtils.isEmpty(newPassword)||newPassword.length()<6||newPassword.length()>20){
			// This repeats the 6 to 20 range check from submitPasswordReset on the stored
			// newPassword. If it fails, only a toast is shown and no login request is sent.
			error = getString(R.string.str_password_need_6_20);
		}
		
		//all parameter is ok,do login
		if(!CommonUtils.isEmpty(error)){
			CommonUtils.showToast(mContext, error);
		}
		else{
			try{
				JSONObject form = new JSONObject();
				form.put("username", userName);
				form.put("password", newPassword);
				// Longitude and latitude from loc go into the login form along with the user name
				// from the intent and the new password.
				form.put("lng", loc.getLongitude());
				form.put("lat", loc.getLatitude());
				String f = form.toString();
				loginRequestId = httpService.sendRequestWithParams(this, new String[]{"cmiajax/?","mod=login&func=doLogin&form="+Uri.encode(f)},
		    			null,"REQUEST_TYPE_DATA","SERVER_TYPE_NORMAL");
				// Reset dialog 2 is swapped for login dialog 1, which handler case 2 closes on
				// failure.
				dismissMyDialog(2);
				//show loading message
		        showDialog(1);
			}catch(JSONException e){
				e.printStackTrace();
				dismissMyDialog(2);
			}
		}
	}
	
	/**
	 * get the userInfo and then jump to MainBox 
	 * @param userId
	 */
	public void fetchUserInfo(String userId){
		try {
            JSONObject form = new JSONObject();
            // Asks for part of the profile of the given uid; the reply is routed to handler case
            // 3.
            form.put("uid", userId);
            String f = form.toString();
            userInfoRequestId = httpService.sendRequestWithParams(this, new String[]{"cmiajax/?","mod=profile&func=getPartUserInfo&form="+f},
                    null,"REQUEST_TYPE_DATA","SERVER_TYPE_NORMAL");
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
     * get message count
     */
    public void fetchMessageCount(){
    	StringBuilder param = new StringBuilder("mod=msg&func=countnew");
        // The count request carries no form; its reply is routed to handler case 5.
        countRequestId = httpService.sendRequestWithParams(this,new String[]{"cmiajax/?",param.toString()},null,"REQUEST_TYPE_DATA","SERVER_TYPE_NORMAL");
    }

	@Override
	public void onFileDownloaded(Object arg0, InputStream arg1)
			throws IOException {
		
		
	}

	@Override
	public void onReponse(Object requestId, InputStream is) throws IOException {
		// The whole body is read into a String with the platform default charset before matching.
		// The matched request is cancelled in httpService, and the text is posted to handler under
		// that request's code. A reply whose id matches none of the four fields is dropped.
		String str = new String(CommonUtils.readBytes(is));
		if(requestId.equals(resetRequestId)){
			httpService.cancelRequest(requestId);
			Message msg = handler.obtainMessage();
	        msg.what = 1;
	        msg.obj = str;
	        handler.sendMessage(msg);
		}
		else if(requestId.equals(loginRequestId)){
			httpService.cancelRequest(requestId);
			Message msg = handler.obtainMessage();
	        msg.what = 2;
	        msg.obj = str;
	        handler.sendMessage(msg);
		}
		else if(requestId.equals(userInfoRequestId)){
			httpService.cancelRequest(requestId);
			Message msg = handler.obtainMessage();
	        msg.what = 3;
	        msg.obj = str;
	        handler.sendMessage(msg);
		}
		else if(requestId.equals(countRequestId)){
			httpService.cancelRequest(requestId);
			Message msg = handler.obtainMessage();
	        msg.what = 5;
	        msg.obj = str;
	        handler.sendMessage(msg);
		}
		
	}
}
