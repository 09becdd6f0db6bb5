/*
 * Lets the user send a question to customer service. A type is chosen through ScrollPicker and
 * returned in onActivityResult, and the text is capped at maxLength with a live counter.
 * submitQuestion validates both, posts them as URL-encoded JSON and stores the request id.
 * onReponse hands the matching reply to submitHandler, which shows the outcome, dismisses the
 * progress dialog and closes the screen on success.
 */
package com.galtaza.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.log.Logger;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.commen.ScrollPicker;
import com.galtaza.util.CommonUtils;
import com.galtaza.service.callback.ResponseCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.json.JSONObject;

public class SettingContact extends BaseActivity implements TextWatcher,View.OnClickListener,ResponseCallback {
	
	/**
	 * Carries the current selection to ScrollPicker.
	 */
	public static final String QUESTION_TYPE_EXTRA = "question_type_data";
	
	private Button backButton;
	private Button submitButton;
	private RelativeLayout typeRow;
	private TextView typeText;
	private EditText contentEdit;
	private TextView countText;
	
	/**
	 * Enforced by the LengthFilter in onCreate and the trimming in afterTextChanged, and shown as
	 * the counter's denominator.
	 */
	private final int maxLength = 1000;
	private final int pickerRequestCode = 101;//类型
	/**
	 * Only this result code from the picker is accepted; any other result leaves the selection
	 * unchanged.
	 */
	private final int pickerResultCode = 227;
	/**
	 * 0 means no type chosen yet, which submitQuestion rejects.
	 */
	private int selectedType=0;// 类型
	
	private Object requestId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_contact);
		
		mContext = this;
		
		backButton = (Button)findViewById(R.id.header_btn_left);
		submitButton = (Button)findViewById(R.id.header_right_btn);
		typeRow = (RelativeLayout)findViewById(R.id.rlSettingContactType);
		typeText = (TextView)findViewById(R.id.tvSettingContactContent);
		contentEdit = (EditText)findViewById(R.id.etSettingContactContent);
		countText = (TextView)findViewById(R.id.tvSettingContactCount);
		
		backButton.setText(R.string.str_contact_customer);
		backButton.setCompoundDrawablesWithIntrinsicBounds(
				   getResources().getDrawable(R.drawable.icn_back),null, null, null);
		
		submitButton.setText(R.string.str_submit);
		submitButton.setVisibility(View.VISIBLE);
		
		backButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		typeRow.setOnClickListener(this);
		
		contentEdit.addTextChangedListener(this);
		contentEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops the parent from taking over the gesture so the text box can scroll its own
				// content; returning false lets the EditText still handle the touch normally.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	       case R.id.rlSettingContactType:// 类型
	    	   Intent typeIntent = new Intent(mContext, ScrollPicker.class);
	    	   typeIntent.putExtra("type", "questionType");
	    	   typeIntent.putExtra(QUESTION_TYPE_EXTRA, selectedType);
	    	   typeIntent.putExtra("scrollDataType", 1);
	    	   startActivityForResult(typeIntent, pickerRequestCode);
	    	   break;
	       case R.id.header_btn_left:// 返回
	    	   finish(true);
	    	   break;
	       case R.id.header_right_btn:// 提交
	    	   submitQuestion();
	    	   break;
		default:break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//选择问题类型
		if(requestCode==pickerRequestCode){
			switch(resultCode){
			  case pickerResultCode:
				  String itemName = data.getExtras().getString("itemName");
				  // The picker's itemId is shifted by one, so item "0" becomes type 1 and 0 stays
				  // reserved for "none chosen".
				  selectedType = CommonUtils.toInt(data.getExtras().getString("itemId"))+1;
				  typeText.setText(itemName);
				  typeText.setTextColor(getResources().getColor(R.color.global_font_color2));
				  break;
			  default:break;
			}// end switch
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 提交问题
	 */
	public void submitQuestion(){
		final String content = contentEdit.getText().toString().trim();
		// Checks run in order: the type first, then the trimmed text, which must have at least 20
		// characters; a 19-character message only gets the limit toast.
		if(selectedType<=0){
			CommonUtils.showToast(mContext, getString(R.string.str_select_question_type));
		}else if(CommonUtils.isEmpty(content) || content.length()<20){
			CommonUtils.showToast(mContext,getString(R.string.str_question_limit_20));
		}else{
			try{
				JSONObject form = new JSONObject();
				form.put("type", selectedType);
				form.put("content", content);
				String s = form.toString();
				requestId = httpService.sendRequestWithParams(
				    this,
				    new String[]{"cmiajax/?",
							"mod=profile&func=add_managerMsg&form="+URLEncoder.encode(s, "UTF-8")},
					null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
				// Dialog 6 is shown only after the request is sent, and submitHandler dismisses
				// it.
				showDialog(6);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onReponse(Object id, InputStream isData) throws IOException {
		String str = new String(CommonUtils.readBytes(isData));
		// Replies for other ids are read and ignored. The matching body is posted to submitHandler
		// so the toasts and finish run on the handler's thread.
		if(id.equals(requestId)){
			 httpService.cancelRequest(id);
			 Message msg = submitHandler.obtainMessage();
			 msg.what=1;
			 msg.obj=str;
			 submitHandler.sendMessage(msg);
		}
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {}
	
	public  Handler submitHandler = new Handler() {  
        public void handleMessage(Message msg) {   
            switch (msg.what) {  
            case 1:
            	String str = msg.obj.toString();
            	try {
					Logger.warn("likai-test", "settingContact-str:"+str);
					JSONObject result = new JSONObject(str);
					int retcode = result.optInt("retcode");
					// 1 shows the success toast and closes the screen; -2 and -1 show their error
					// toasts; any other code shows nothing.
					switch (retcode) {
					case 1: // 成功,关闭当前页面
						CommonUtils.showToast(SettingContact.this.mContext,
								SettingContact.this.getString(R.string.str_submit_successful));
						SettingContact.this.finish(true);
						break;
					case -2: // 存储失败,请重试
						CommonUtils.showToast(SettingContact.this.mContext,
								SettingContact.this.getString(R.string.str_save_failed));
						break;
					case -1: // 缺少必要数据
						CommonUtils.showToast(SettingContact.this.mContext,
							    SettingContact.this.getString(R.string.str_must_have_data));
						break;
					default:
						break;
					}// end switch
				} catch (Exception e) {
					e.printStackTrace();
				}
            	// Sits after the try, so the dialog is dismissed even when parsing fails.
            	SettingContact.this.dismissMyDialog(6);
            	break;
            }  
        }  
    };
    
    //EditText Listener
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		int number = s.length();
		// Shows the current length against the cap, for example "25/1000".
		countText.setText(number+"/"+maxLength);
		final int selection = contentEdit.getSelectionStart();
		final int selectionEnd = contentEdit.getSelectionEnd();
		if (s.length() > maxLength) {
			// When the text goes over the cap, the span from the character before the cursor to
			// the selection end is removed, and the text and cursor are set again.
			s.delete(selection-1,selectionEnd);
			int tempSel = selection;
			contentEdit.setText(s);
			contentEdit.setSelection(tempSel);
		}
	}
}
