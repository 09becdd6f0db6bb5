/*
 * Lets the user pick one of three relationship statuses, stored as "0", "1" or "2", and save it to
 * the server. onCreate reads the current value from the profile held by userManager and checks the
 * matching radio button. Tapping a row updates the radios and the status field, and the save
 * button sends that value through httpService. The reply arrives in onReponse and is passed to the
 * handler, which does the UI work. Only a success reply copies status into the profile and closes
 * the screen.
 */
package com.galtaza.activity.center;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;


public class FriendsStatus extends BaseActivity implements OnClickListener, ResponseCallback
{
	public final static String DATA_KEY ="friends_status_data";
	private static final int MSG_SAVE_RESULT = 0;
	private static final int MSG_ERROR = 1;
	private Button backButton, saveButton;
	private TextView titleView;
	
	private RelativeLayout doingLayout;
	private RadioButton doingRadio;
	
	private RelativeLayout datingLayout;
	private RadioButton datingRadio;
	
	private RelativeLayout loverLayout;
	private RadioButton loverRadio;
	
	/**
	 * Current selection, sent by submitStatus and written to the profile only after the server
	 * accepts it; it holds the profile's value from onCreate until a row is tapped.
	 */
	private String status="";
	/**
	 * Handle returned by sendRequestWithParams; onReponse compares each reply's id against it to
	 * recognise the save result.
	 */
	private Object requestId;

	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Both senders put a String in obj (the error path an empty one), so toString is never
			// called on null here.
			String result = msg.obj.toString();
			switch (msg.what)
			{
			case MSG_SAVE_RESULT:
				try
				{
					JSONObject json = new JSONObject(result);
					// Success needs both retcode 1 and this exact retmean text. Any other reply,
					// including one without retmean, counts as a failure and keeps the screen
					// open.
					if (json.getInt("retcode") == 1 && "CMI_AJAX_RET_CODE_SUCC".equals(json.optString("retmean")) )
					{
						CommonUtils.showToast(mContext, getString(R.string.str_save_successful));
						// The local profile changes only after the server accepted the value, so a
						// failed save leaves the stored status as it was.
						userManager.getProfile().status = status;
						userManager.updateProfile(userManager.getProfile());
						finish(true);
					}else
					{
						CommonUtils.showToast(mContext, getString(R.string.str_save_failed));
						
					}
				} catch (JSONException e1)
				{
					CommonUtils.showToast(mContext, getString(R.string.str_save_failed));
					e1.printStackTrace();
				}
				// Reached on success, on rejection and on a parse error, so the progress dialog
				// opened by submitStatus is closed in each case.
				dismissMyDialog(-1);
				break;

			case MSG_ERROR:
				String error = getString(R.string.network_error_str);
				CommonUtils.showToast(mContext, error);
				dismissMyDialog(-1);
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends_status);

		mContext = this;

		backButton=(Button)findViewById(R.id.header_btn_left);
		saveButton=(Button)findViewById(R.id.header_right_btn);
		titleView=(TextView)findViewById(R.id.header_text_center);
		
		this.doingLayout=(RelativeLayout)findViewById(R.id.friends_status_rl_doing);
		this.doingRadio=(RadioButton)findViewById(R.id.friends_status_cb_doing);
		
		this.datingLayout=(RelativeLayout)findViewById(R.id.friends_status_rl_dating);
		this.datingRadio=(RadioButton)findViewById(R.id.friends_status_cb_dating);
		
		this.loverLayout=(RelativeLayout)findViewById(R.id.friends_status_rl_lover);
		this.loverRadio=(RadioButton)findViewById(R.id.friends_status_cb_lover);
		
		// If the stored value is not one of the three codes, no radio is checked, and saving
		// without tapping a row sends that value unchanged.
		status=userManager.getProfile().status;
		
		// "0" doing, "1" dating, "2" lover
		if ("0".equals(status))
		{
			this.doingRadio.setChecked(true);
		}else if("1".equals(status))
		{
			this.datingRadio.setChecked(true);
		}else if ("2".equals(status))
		{
			this.loverRadio.setChecked(true);
		}
		
		backButton.setText(R.string.str_get_friend_state);
		saveButton.setText(R.string.str_save);

		Drawable back_icn = getResources().getDrawable(R.drawable.icn_back);
		backButton.setBackgroundResource(R.drawable.button_right_header_selector);
		backButton.setCompoundDrawablesWithIntrinsicBounds(back_icn, null, null, null);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setBackgroundResource(R.drawable.button_right_header_selector);
		
		this.datingLayout.setOnClickListener(this);
		this.doingLayout.setOnClickListener(this);
		this.loverLayout.setOnClickListener(this);
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}

	@Override
	public void onReponse(Object id, InputStream is) throws IOException
	{
		String result = new String(CommonUtils.readBytes(is));
		// The request is released once its body has been read, before the text is handed to the
		// handler.
		httpService.cancelRequest(id);

		Message msg = handler.obtainMessage();
		msg.obj = result;
		if (id.equals(this.requestId))
		{
			msg.what = MSG_SAVE_RESULT;
		}
		handler.sendMessage(msg);
	}

	@Override
	public void onFileDownloaded(Object id, InputStream is) throws IOException
	{

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.friends_status_rl_doing:
			// Each row branch checks its own radio and clears the other two, so exactly one is
			// shown checked and it matches status.
			this.doingRadio.setChecked(true);
			this.datingRadio.setChecked(false);
			this.loverRadio.setChecked(false);
			status = "0";
			break;
		case R.id.friends_status_rl_dating:
			this.doingRadio.setChecked(false);
			this.datingRadio.setChecked(true);
			this.loverRadio.setChecked(false);
			status = "1";
			break;
		case R.id.friends_status_rl_lover:
			this.doingRadio.setChecked(false);
			this.datingRadio.setChecked(false);
			this.loverRadio.setChecked(true);
			status = "2";
			break;
		case R.id.header_btn_left: 
			finish(true);
			break;
		case R.id.header_right_btn:
			submitStatus();
			break;
		default:
			break;
		}
	}
	
	private void submitStatus(){
		// Opens the progress dialog that the handler closes with dismissMyDialog once a reply or a
		// connection error arrives.
		showDialog(6);
		
		JSONObject param = new JSONObject();
		try
		{
			// form becomes a JSON object text such as {"status":"1"}, which is appended to the
			// query string as it is.
			param.put("status", this.status);
			String form = String.valueOf(param);
			requestId = httpService.sendRequestWithParams(this, new String[] {"cmiajax/?", "mod=profile&func=updateStatus&form=" + form }, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	
	@Override
	public void onEvent(Object sender, String event)
	{
		// A connection error is turned into MSG_ERROR so the dialog is closed and a toast shown on
		// the handler's thread; the event is still passed on to the base class.
		if (event.equals("com.galtaza.http.ConnectionError"))
		{
			Message msg = new Message();
			msg.obj = "";
			msg.what = MSG_ERROR;
			handler.sendMessage(msg);
		}

		super.onEvent(sender, event);
	}

	
	
}
