/*
 * Main drift bottle screen: the pick-up button opens PickupBottle directly, while the throw button
 * first sends an identity authentication request. onReponse parses that reply and copies its data
 * into static fields of CertificationActivity. It then opens ThrowBottle when the status is 1, or
 * DriftBottleCertificationPhone otherwise. Every response, whatever its id, is also forwarded to
 * mHandler, whose dismissInitDialog closes the loading dialog depending on a set of boolean flags.
 */
package com.galtaza.activity.driftbottle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.center.CertificationActivity;
import com.galtaza.activity.center.DriftBottleCertificationPhone;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.chat.ChatContact;
import com.galtaza.service.chat.MessageListener;
import com.galtaza.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 漂流瓶主界面
 * 
 */
public class DriftBottleMainActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, MessageListener, ResponseCallback {

    private TextView activity_get_drift_bottle;
    private TextView activity_thirow_drift_bottle;
	private Button headerBtnLeft;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driftbottle_main);
        Intent intent = getIntent();
        
        // init must run after setContentView so findViewById can locate the header and button
        // views.
        init();
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent arg1) {
        return false;
    }

    @Override
    public void handleMsg(ChatContact contact, String message) {
    }

    private static final int FLAG_GET_IDENTITY_AUTH = 26;
    
    private Button btnSettingMsg;

	private UserInfo mUserInfo;

	/**
	 * Handle returned by httpService for the pending authentication request; onReponse compares
	 * each incoming id against it to recognise the reply.
	 */
	private Object getIdentityAuthId;
    
    /** 发起获取用户验证信息 的 请求 */
    private synchronized void getIdentityAuth() {
        // Dialog 6 serves as the loading indicator; onReponse calls dismissMyDialog(-1) once the
        // reply has been handled.
        showDialog(6);
        StringBuilder sb = new StringBuilder();
        sb.append("mod=authenticate&");
        sb.append("func=");
        sb.append("getSMZAuth");
        // The path and the query string mod=authenticate&func=getSMZAuth go as a two-element
        // array, and the reply is delivered to onReponse with the returned id.
        getIdentityAuthId = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?", sb.toString() }, null,
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    public void init(){
		headerBtnLeft = (Button) findViewById(R.id.header_btn_left);

		headerBtnLeft.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_back), null, null, null);
		headerBtnLeft.setVisibility(View.VISIBLE);
		if(!CommonUtils.isEmpty("漂流瓶")){
			setPageTitle("漂流瓶");
		}
		// The left header button only closes this screen.
		headerBtnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
        activity_get_drift_bottle = (TextView) findViewById(R.id.activity_get_drift_bottle);
        activity_thirow_drift_bottle = (TextView) findViewById(R.id.activity_thirow_drift_bottle);
        // Both buttons route to this activity's onClick, which switches on the view id.
        activity_get_drift_bottle.setOnClickListener(this);
        activity_thirow_drift_bottle.setOnClickListener(this);
    }
    
    private void setPageTitle(String titleName) {
		headerBtnLeft.setText(titleName);
	}
    
	/**
	 * Receives a message for every server response posted by onReponse; the switch on msg.what has
	 * no cases, so the only effect is dismissInitDialog.
	 */
	private final Handler mHandler = new Handler() {

		public void handleMessage(final Message msg) {

			DriftBottleMainActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					switch (msg.what) {
					
					}
				}
			});
			dismissInitDialog();
		}

		private void dismissInitDialog() {

			// Dialog 6 closes only once user conditions, info and photos are all loaded and
			// getSearchUserList is unset; when mySelf is false, getSameTags must also be set.
			if (getUserConditions && getUserInfo && getUserPhotos) {
				if (getSearchUserList) {
					return;
				}
				if (mySelf) {
					dismissMyDialog(6);
				} else {
					if (getSameTags) {
						dismissMyDialog(6);
					}
				}
			}

		}
	};
	/*** 初始化是否 初始化成功 **/
	private boolean getUserInfo = false;
	private boolean getUserPhotos = false;
	private boolean getUserConditions = false;
	private boolean getSameTags = false;
	private boolean getSearchUserList = false;
	private boolean mySelf = false;
	
	private class UserInfo {

		public String gid;
		public String avatar150;
		public String avatar280;
		public String avatar_pid;
		public String sex;
		public int likeAvatarCnt;
		public String isHasAvatar;
		public int islikeAvatar;
		public String black;
	}
	

	@Override
	public synchronized void onReponse(Object id,InputStream in) throws IOException {
		// The whole stream is read into a string before the request is cancelled.
		String result = new String(CommonUtils.readBytes(in));
		httpService.cancelRequest(id);
		final Message msg = mHandler.obtainMessage();
		msg.obj = result;
		
		 // Only the identity-auth reply is parsed here; replies with other ids are just forwarded
		 // to mHandler below.
		 if (id.equals(getIdentityAuthId)) {// 用户验证身份信息
				httpService.cancelRequest(id);
					try {
						JSONObject json = new JSONObject(msg.obj.toString());
						// Success needs both retcode 1 and retmean equal to
						// CMI_AJAX_RET_CODE_SUCC; otherwise retmean itself becomes the toast text.
						if (json.getInt("retcode") == 1
								&& "CMI_AJAX_RET_CODE_SUCC"
								.equals(json.optString("retmean"))) {
							// Results go into static fields of CertificationActivity, shared
							// across the process, rather than into this activity.
							CertificationActivity.authStatus = json.optJSONObject("data")
									.optInt("status");
							CertificationActivity.idPass = json.optJSONObject("data").optInt(
									"idpass");
							CertificationActivity.express = json.optJSONObject("data").optInt(
									"express");
							CertificationActivity.passText = json.optJSONObject("data").optString(
									"pass");
							CertificationActivity.checkText = json.optJSONObject("data").optString(
									"check");
							CertificationActivity.unpassText = json.optJSONObject("data").optString(
									"unpass");
							CertificationActivity.lastAuthStatus = json.optJSONObject("data").optInt(
									"idcardstatus");
							CertificationActivity.lastPhoneStatus = json.optJSONObject("data").optInt(
									"mobilestatus");
							// Status 1 opens the throw screen. Any other value sends the user to
							// phone certification first, including 0, which optInt returns when
							// status is absent.
							switch (CertificationActivity.authStatus) {
							case 1:
								Intent photoIntent = new Intent(mContext, ThrowBottle.class);
								startActivity(photoIntent);
								setActivityInAnimation();
								break;
							default:
								Intent identity = new Intent(mContext, DriftBottleCertificationPhone.class);
								startActivity(identity);
								setActivityInAnimation();
								break;
							}
						} else {
							CommonUtils.showToast(mContext, json.optString("retmean"));
						}
					} catch (JSONException e) {
						// A malformed reply body shows the generic network error string.
						CommonUtils.showToast(mContext,getString(R.string.network_error_str));
						e.printStackTrace();
					}
				// The dialog is dismissed after success, failure or a parse error alike.
				dismissMyDialog(-1);
			}
			// The raw reply text travels in msg.obj.
			mHandler.sendMessage(msg);
		}
	

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.activity_get_drift_bottle:
			Intent intent=new Intent(this,PickupBottle.class);
			startActivity(intent);
			break;
		case R.id.activity_thirow_drift_bottle:
			getIdentityAuth();
			break;
		}
	}

}
