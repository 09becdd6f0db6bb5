/*
 * Screen for writing a new topic from a subject and a content field, with submit enabled only
 * while both trimmed texts have at least 2 characters and the content held to 1000 characters with
 * a live counter. The texts are kept as a draft in UserConfig when the user leaves through the
 * header back button or the back key, restored in initData, and cleared after a successful submit.
 * submitTopic sends the form through httpService and keeps the request id; onReponse and onEvent
 * turn the outcome into codes 100 to 103 that the handler handles on the main thread.
 */
package com.galtaza.activity.topic;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.UserConfig;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateTopicActivity extends BaseActivity implements View.OnClickListener{
	
	private Button backButton;
	private Button submitButton;
	private EditText contentEdit;
	private EditText subjectEdit;
	private TextView contentLengthView;
	
	/**
	 * Id of the pending submit request; onReponse handles only responses whose id equals it.
	 */
	private Object requestId;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_topic);
		mContext = this;
		getViews();
		initData();
	}

	private void getViews() {
		
		backButton = (Button)findViewById(R.id.header_btn_left);
		submitButton = (Button)findViewById(R.id.header_right_btn);
		contentEdit = (EditText)findViewById(R.id.create_topic_content);
		subjectEdit = (EditText)findViewById(R.id.create_topic_subject);
		contentLengthView = (TextView)findViewById(R.id.create_topic_content_length);
	}

	private void initData() {
		
		backButton.setText(R.string.str_create_topic);
		backButton.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.icn_back), null, null, null);
		submitButton.setText(R.string.str_submit);
		submitButton.setVisibility(View.VISIBLE);
		// Starts disabled; the watchers below enable it once both fields qualify.
		submitButton.setEnabled(false);
		backButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		contentEdit.addTextChangedListener(new TextWatcher() {
			      
			private CharSequence lastText;
			private int selectionStart;
			private int selectionEnd;
			    
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				lastText = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				
				String subjectString = subjectEdit.getText().toString().trim();
				String contentString = contentEdit.getText().toString().trim();
				// Trimmed lengths count, so a subject of " a " trims to "a" with length 1 and
				// keeps submit disabled.
				if(subjectString.length() >= 2 && contentString.length() >= 2) {
					submitButton.setEnabled(true);
				} else {
					submitButton.setEnabled(false);
				}
				
				int number = s.length();
				contentLengthView.setText(String.valueOf(number) + "/" + 1000);
				selectionStart = contentEdit.getSelectionStart();
				selectionEnd = contentEdit.getSelectionEnd();
				// Above 1000 characters, a toast is shown and the character before the cursor is
				// removed, along with any selection and as many more characters before the cursor as
				// are needed to bring the text back to the limit in one pass.
				if (lastText.length() > 1000) {
					CommonUtils.showToast(mContext, getString(R.string.str_can_not_show_more));
					
					// Example: 1003 characters, cursor at 500 with no selection. The excess is 3,
					// so from = max(0, min(499, 500 - 3)) = 497, and deleting 497 to 500 leaves
					// 1000. setText then runs this watcher again at 1000, which trims nothing.
					int from = Math.max(0, Math.min(selectionStart - 1, selectionEnd - (s.length() - 1000)));
					s.delete(from, selectionEnd);
					int tempSelection = from;
					contentEdit.setText(s);
					contentEdit.setSelection(tempSelection);    
				}
			}
		});
		// Repeats the submit check so that edits to the subject alone also update the button.
		subjectEdit.addTextChangedListener(new TextWatcher() {
		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				
				String subjectString = subjectEdit.getText().toString().trim();
				String contentString = contentEdit.getText().toString().trim();
				if(subjectString.length() >= 2 && contentString.length() >= 2) {
					submitButton.setEnabled(true);
				} else {
					submitButton.setEnabled(false);
				}
			}
		});
		// The watchers are attached before the draft is restored so that setText runs them,
		// updating the counter and the button. Content is set first while the subject is still
		// empty; the subject's setText then re-runs the check with both values.
		String subjectString = UserConfig.getUserString(mContext, "create_topic_subject");
		String contentString = UserConfig.getUserString(mContext, "create_topic_content");
		contentEdit.setText(contentString);
		subjectEdit.setText(subjectString);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			CommonUtils.hideSoftInput(mContext, (View) subjectEdit);
			// Saves the current texts as the draft before closing, so they come back the next time
			// the screen opens.
			UserConfig.putUserString(mContext, "create_topic_subject", subjectEdit.getText().toString());
			UserConfig.putUserString(mContext, "create_topic_content", contentEdit.getText().toString());
			finish(true);
			break;
			
		case R.id.header_right_btn:
			submitTopic();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onReponse(Object id, InputStream isData) throws IOException {
		// Reads the whole body into a String with the platform default charset; the request is
		// cancelled for any id, but only the submit request is parsed.
		String str = new String(CommonUtils.readBytes(isData));
		httpService.cancelRequest(id);
		
		if (id.equals(requestId)) {
			// The progress dialog is dismissed here, so the failure codes 101 and 102 do not need
			// to dismiss it.
			dismissMyDialog(-1);
			try {
				JSONObject createTopicData = new JSONObject(str);
				
				int createTopicRetcode = createTopicData.optInt("retcode");
				String createTopicRetmean = createTopicData.optString("retmean");
				
				// Success needs both retcode 1 and the matching retmean; retcode -1 maps to the
				// limit message, and any other value, including a missing retcode read as 0, maps
				// to failure.
				if (createTopicRetcode == 1 && "CMI_AJAX_RET_CODE_SUCC".equals(createTopicRetmean)) {
					handler.sendEmptyMessage(100);
				} else if (createTopicRetcode == -1) {
					handler.sendEmptyMessage(102);
				} else {
					handler.sendEmptyMessage(101);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(101);
			}
		}
	}
	
	private void submitTopic() {
		
		try {
			JSONObject form = new JSONObject();
			// Both fields go into a JSON form that is URL-encoded with Uri.encode and appended to
			// the query string.
			form.put("title", subjectEdit.getText());
			form.put("description", contentEdit.getText());
			
			String s = form.toString();
			requestId = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?",
					"mod=topicNew&func=add_topic_app&form=" + Uri.encode(s) }, null, "REQUEST_TYPE_DATA",
					"SERVER_TYPE_NORMAL");
			// Shown only after the request is sent; if put throws, no request is made and no
			// dialog appears.
			showDialog(6);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Created as the activity is constructed, so messages run on the main thread and may touch
	 * views and finish the screen.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {

			switch (msg.what) {
			
			case 100:
				// A successful submit empties both draft keys so the next create screen starts
				// blank.
				UserConfig.putUserString(mContext, "create_topic_subject", "");
				UserConfig.putUserString(mContext, "create_topic_content", "");
				CommonUtils.showToast(mContext, getString(R.string.str_create_topic_success));
				finish(true);
				break;
			case 101:
				CommonUtils.showToast(mContext, getString(R.string.str_create_topic_failed));
				break;
			case 102:
				CommonUtils.showToast(mContext, getString(R.string.str_create_topic_limit));
				break;
			case 103:// 网络异常
				// Connection errors do not pass through onReponse, so the dialog is dismissed here
				// instead.
				dismissMyDialog(-1);
				CommonUtils.showToast(mContext, getString(R.string.str_network_error_send_news_failed));
				break;
					
			default:
				break;
			}
		}
	};
	
	@Override
	public void onEvent(Object requester, String eventType) {
		
		if (eventType.equals("com.galtaza.http.ConnectionError") || eventType.equals("NETWORK_CONNECTION_OFF")) {
			
			handler.sendEmptyMessage(103);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// The back key saves the draft and closes like the header button, returning true so the
		// event is consumed; other keys go to the superclass.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			UserConfig.putUserString(mContext, "create_topic_subject", subjectEdit.getText().toString());
			UserConfig.putUserString(mContext, "create_topic_content", contentEdit.getText().toString());
			finish(true);
		}else{
			ret=super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
