/*
 * Lets the user report another user: the target uid, nickname and optional prefilled text come
 * from the launching intent, a TextWatcher keeps the text and its counter at no more than 1000
 * characters, and a ScrollPicker launched for a result sets the reason. Submitting sends a JSON
 * form through httpService and stores the returned requestId. The reply or a connection error
 * arrives through ResponseCallback and is posted to a Handler, which shows a toast, closes the
 * screen on success and dismisses the dialog. reasonId is shared between the picker result and
 * submitReport.
 */
package com.galtaza.activity.homepage;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.AgentApplication;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.commen.ScrollPicker;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeReport extends BaseActivity implements View.OnClickListener,
		ResponseCallback {
	/**
	 * Intent extra keys, read by onCreate and passed to the picker in onClick.
	 */
	public static final String EXTRA_REPORT_DATA = "home_report_data";
	public static final String EXTRA_NICKNAME = "nickname";
	public static final String EXTRA_UID = "uid";
	/**
	 * Handler message codes, set in onReponse and onEvent.
	 */
	private static final int MSG_REPORT_RESULT = 0;
	private static final int MSG_NETWORK_ERROR = 1;
	public static final int REQUEST_CODE_SCROLL_PICKER = 1000;
	private EditText reportEdit;
	private TextView maxLengthText;
	private RelativeLayout typeLayout, titleLayout;
	private TextView nickText, typeText;
	private Button leftButton, rightButton;
	/**
	 * The id returned by sendRequestWithParams, compared with the id passed to onReponse.
	 */
	private Object requestId;
	private String targetUid;
	/**
	 * Starts at 0, matching allItems[0], which onCreate shows until the picker returns another
	 * reason.
	 */
	private int reasonId = 0;
	private String content;
	private String nickname;
	/**
	 * Created when the activity is constructed on its main thread, so handleMessage runs there and
	 * can touch views and toasts posted from the network callbacks.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String str = msg.obj.toString();
			switch (msg.what) {
			case MSG_REPORT_RESULT:
				try {
					JSONObject data = new JSONObject(str);
					// Success needs both retcode 1 and that retmean string. Any other retmean is
					// shown to the user as it stands.
					if (data.getInt("retcode") == 1 && "CMI_AJAX_RET_CODE_SUCC".equals(data.optString("retmean"))){
						CommonUtils.showToast(mContext, getString(R.string.str_report_successful)); 
						finish(true);
					}else{
						CommonUtils.showToast(mContext, data.optString("retmean"));
					}
				} catch (JSONException e) {
					CommonUtils.showToast(mContext, getString(R.string.str_report_failed));
					e.printStackTrace();
				}
				// Reached on the success, server-failure and parse-error paths alike.
				dismissMyDialog(-1);
				break;
			case MSG_NETWORK_ERROR:
				// The message's obj is the empty string set in onEvent, so the toString call above
				// has a value.
				String error = getString(R.string.network_error_str);
				CommonUtils.showToast(mContext, error);
				dismissMyDialog(-1);
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_report);
		mContext = this;
		Intent mIntent = getIntent();
		targetUid = mIntent.getStringExtra(EXTRA_UID);
		nickname = mIntent.getStringExtra(EXTRA_NICKNAME);
		try{
			// The "content" extra prefills the report text and is optional.
			content = mIntent.getStringExtra("content");
		}catch(Exception e){
		}
		leftButton = (Button) findViewById(R.id.header_btn_left);
		rightButton = (Button) findViewById(R.id.header_right_btn);
		maxLengthText = (TextView) findViewById(R.id.home_report_tv_max_lenght);
		reportEdit = (EditText) findViewById(R.id.home_report_et_report);
		if (content != null && content.length()>0){
			// For example, a 1200-character extra is cut to its first 1000, and the counter reads
			// "1000/1000".
			if (content.length() > 1000){
				content = content.substring(0, 1000);
			}
			reportEdit.setText(content);
			int number = content.length();
			maxLengthText.setText(String.valueOf(number) + "/" + 1000);
		}
		nickText = (TextView) findViewById(R.id.home_report_nick);
		typeText = (TextView) findViewById(R.id.home_report_tv_type);
		typeLayout = (RelativeLayout) findViewById(R.id.home_report_type);
		titleLayout = (RelativeLayout) findViewById(R.id.home_report_rl_title);
		titleLayout.setBackgroundDrawable(null);
		nickText.setText(nickname);
		String[] allItems = getResources().getStringArray(R.array.complain_reason_array);
		leftButton.setText(R.string.str_report);
		rightButton.setText(R.string.str_submit);
		typeText.setText(allItems[0]);
		Drawable back_icn = getResources().getDrawable(R.drawable.icn_back);
		leftButton.setBackgroundResource(R.drawable.button_right_header_selector);
		leftButton.setCompoundDrawablesWithIntrinsicBounds(back_icn, null, null, null);
		rightButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		typeLayout.setOnClickListener(this);
		reportEdit.addTextChangedListener(new TextWatcher() {
			private int selStart;
			private int selEnd;
			private CharSequence lastText;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Holds the text after the edit, for the limit check in afterTextChanged.
				lastText = s;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
				// Shows the length before the edit. afterTextChanged then overwrites it with the
				// new length.
				int number = s.length();
				maxLengthText.setText(String.valueOf(number) + "/" + 1000); 
			}
				
			@Override
			public void afterTextChanged(Editable s) {
				int number = s.length();
				maxLengthText.setText(String.valueOf(number) + "/" + 1000);
				// The cursor position after the edit locates the character to remove.
				selStart = reportEdit.getSelectionStart();
				selEnd = reportEdit.getSelectionEnd();
				// Over the limit: drop the last typed character and restore the cursor
				if (lastText.length() > 1000){
					CommonUtils.showToast(mContext, getString(R.string.str_can_not_show_more));
					// For example, typing at the end of 1000 characters gives a cursor at 1001,
					// and this deletes the range 1000–1001.
					s.delete(selStart - 1, selEnd);
					int tempSelection = selStart;
					reportEdit.setText(s);
					reportEdit.setSelection(tempSelection);
				}
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_report_type:
			Intent reportTypeIntent = new Intent(mContext, ScrollPicker.class);
			reportTypeIntent.putExtra("type", "report_type");
			reportTypeIntent.putExtra("scrollDataType", 1);
			// The picker takes the reason as a code from 1, as it does every profile choice.
			reportTypeIntent.putExtra(EXTRA_REPORT_DATA, reasonId + 1);
			startActivityForResult(reportTypeIntent,REQUEST_CODE_SCROLL_PICKER);
			break;
		case R.id.header_btn_left:
			finish(true);
			break;
		case R.id.header_right_btn:
			String report_size = ""+reportEdit.getText();
			// Submits only at 20 or more characters. An empty box asks for a reason, and 1–19
			// characters give the 20-character minimum message.
			if (report_size.length() >= 20){
				submitReport();
			}else if (report_size.length() == 0){
				CommonUtils.showToast(mContext,getString(R.string.str_input_report_reason));
			}else{
				CommonUtils.showToast(mContext,getString(R.string.str_report_limit_20));
			}
			
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AgentApplication.foreground = true;
		switch (requestCode) {
		case REQUEST_CODE_SCROLL_PICKER:
			switch (resultCode) {
			// 224 is the picker's success code. Its itemId string is parsed into reasonId and its
			// itemName replaces the shown reason.
			case 224:
				String itemName = data.getExtras().getString("itemName");
				reasonId = Integer.valueOf(data.getExtras().getString("itemId"));
				typeText.setText(itemName);
						break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void submitReport() {
		// Opens the dialog that the handler dismisses when the reply or a network error arrives.
		showDialog(6);
		JSONObject jsForm;
		try {
		    jsForm = new JSONObject();
		    JSONObject info = new JSONObject();
			info.put("touid", targetUid);
			info.put("reason", reasonId);
			info.put("content", ""+reportEdit.getText());
			jsForm.put("info", info);
			// The form is JSON such as {"info":{"touid":"…","reason":0,"content":"…"}}, appended
			// URL-encoded after form= in the query.
			String form = String.valueOf(jsForm);
			// Saved before any reply can arrive, so onReponse can compare it.
			requestId = httpService
					.sendRequestWithParams(this,
							new String[] {
									"cmiajax/?",
									"mod=profile&func=add_complain&form="
											+ Uri.encode(form)
									}, null, "REQUEST_TYPE_DATA",
							"SERVER_TYPE_NORMAL");
		} catch (JSONException e) {
			// On a JSON error no request is sent.
			e.printStackTrace();
		}
	}

	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		// Runs on the network callback's thread. The whole body is read here, and the view work is
		// passed to the handler.
		String str = new String(CommonUtils.readBytes(data));
		// The request is removed from httpService before dispatch, once the stream has been fully read.
		httpService.cancelRequest(id);
		Message msg = handler.obtainMessage();
		msg.obj = str;
		if (id.equals(requestId)) {
			msg.what = MSG_REPORT_RESULT;
		}
		handler.sendMessage(msg);
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {
	}

	@Override
	public void onEvent(Object source, String event) {
		// Only the connection-error event is handled here. All events still reach BaseActivity
		// below.
		if (event.equals("com.galtaza.http.ConnectionError")) {
			Message msg = new Message();
			msg.obj = "";
			msg.what = MSG_NETWORK_ERROR;
			handler.sendMessage(msg);
		}
		super.onEvent(source, event);
	}
}
