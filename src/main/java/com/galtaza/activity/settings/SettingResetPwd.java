/*
 * Lets a signed-in user change their password from three fields: the current password, the new one
 * and a confirmation. The text and focus listeners keep each clear button and the submit button in
 * step with the fields. submit validates the input, sends the JSON form through httpService,
 * stores the returned handle in requestId, shows dialog 6 and disables submit. onReponse forwards
 * a matching reply to handler as message 1, and a connection error event becomes message 2.
 * handler then shows a toast for the server retcode, dismisses the dialog and re-enables submit.
 */
package com.galtaza.activity.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.json.JSONObject;

public class SettingResetPwd extends BaseActivity implements
		TextWatcher,
		View.OnClickListener,
		View.OnFocusChangeListener,
		ResponseCallback {
	
	private Button btnBack;
	private EditText etOldPwd;
	private Button btnOldPwdClear;
	private EditText etNewPwd;
	private Button btnNewPwdClear;
	private EditText etReNewPwd;
	private Button btnReNewPwdClear;
	private Button btnSubmit;
	
	/**
	 * Handle returned by httpService.sendRequestWithParams for the current change request. onReponse ignores any reply whose
	 * id does not equal it.
	 */
	private Object requestId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_reset_pwd);
		
		// mContext is the context the toasts in submit and handler are shown with.
		mContext = this;
		
		btnBack = (Button) findViewById(R.id.header_btn_left);
		etOldPwd = (EditText) findViewById(R.id.etSettingResetPwdOldPwd);
		btnOldPwdClear = (Button) findViewById(R.id.btnSettingResetPwdOldPwdDel);
		etNewPwd = (EditText) findViewById(R.id.etSettingResetPwdNewPwd);
		btnNewPwdClear = (Button) findViewById(R.id.btnSettingResetPwdNewPwdDel);
		etReNewPwd = (EditText) findViewById(R.id.etSettingResetPwdReNewPwd);
		btnReNewPwdClear = (Button) findViewById(R.id.btnSettingResetPwdReNewPwdDel);
		btnSubmit = (Button) findViewById(R.id.btnSettingResetPwdSubmit);
		
		btnBack.setText(R.string.str_change_password);
		btnBack.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_back), null, null, null);
		
		// All three fields share this one TextWatcher, so every edit makes onTextChanged recompute
		// all three clear buttons and the submit state, not just the edited field's.
		etOldPwd.addTextChangedListener(this);
		etNewPwd.addTextChangedListener(this);
		etReNewPwd.addTextChangedListener(this);
		
		btnBack.setOnClickListener(this);
		btnOldPwdClear.setOnClickListener(this);
		btnNewPwdClear.setOnClickListener(this);
		btnReNewPwdClear.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
		
		etOldPwd.setOnFocusChangeListener(this);
		etNewPwd.setOnFocusChangeListener(this);
		etReNewPwd.setOnFocusChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 当点击 当前密码 的清除 的button 的时候, 清除当前密码 editText 中的值
		case R.id.btnSettingResetPwdOldPwdDel:
			// Focus moves before the text is cleared, so the onTextChanged fired by setText sees
			// this field focused and empty and hides its clear button.
			etOldPwd.requestFocus();
			etOldPwd.setText("");
			break;
		// 当点击 新密码 的清除 button 的时候, 清除 新密码 editText 中的值
		case R.id.btnSettingResetPwdNewPwdDel:
			etNewPwd.requestFocus();
			etNewPwd.setText("");
			break;
		// 当点击 确认新密码 的清空 button 的时候, 清除 确认新密码 editText中的值
		case R.id.btnSettingResetPwdReNewPwdDel:
			etReNewPwd.requestFocus();
			etReNewPwd.setText("");
			break;
		// 当点击 修改
		case R.id.btnSettingResetPwdSubmit:
			submit();
			break;
		case R.id.header_btn_left:
			finish(true);
			break;
		}
		
	}
	
	/**
	 * 提交修改密码的请求
	 */
	private void submit() {
		// Values are trimmed, so whitespace alone counts as empty and lengths are measured without
		// edge spaces: "  abc123  " counts as 6.
		String oldPwd = etOldPwd.getText().toString().trim();
		String newPwd = etNewPwd.getText().toString().trim();
		String renewPwd = etReNewPwd.getText().toString().trim();
		
		// Only the first failing check sets errMsg, and an empty errMsg means every check passed.
		// A 5-character current password gives the wrong-password message even when the new
		// passwords also differ. A confirmation that is empty or out of the 6 to 20 range gets the
		// same message as a mismatch.
		String errMsg = "";
		if (CommonUtils.isEmpty(oldPwd)) {
			errMsg = getString(R.string.str_password_wrong_check);
		} else if (!(oldPwd.length() >= 6 && oldPwd.length() <= 20)) {
			errMsg = getString(R.string.str_password_wrong_check);
		} else if (CommonUtils.isEmpty(newPwd)) {
			errMsg = getString(R.string.str_new_password_need_6_20_check);
		} else if (!(newPwd.length() >= 6 && newPwd.length() <= 20)) {
			errMsg = getString(R.string.str_new_password_need_6_20_check);
		} else if (CommonUtils.isEmpty(renewPwd)) {
			errMsg = getString(R.string.str_password_not_equal_check);
		} else if (!(renewPwd.length() >= 6 && renewPwd.length() <= 20)) {
			errMsg = getString(R.string.str_password_not_equal_check);
		} else if (!newPwd.equals(renewPwd)) {
			errMsg = getString(R.string.str_password_not_equal_check);
		}

		if (!CommonUtils.isEmpty(errMsg)) {
			// 检测错误, 提示错误信息
			CommonUtils.showToast(mContext, errMsg);
		} else {
			// 没有错误, 发送请求
			try {
				JSONObject form = new JSONObject();
				
				form.put("oldpwd", oldPwd);
				form.put("newpwd", newPwd);
				
				// The whole JSON form travels URL-encoded as the single value of the form query
				// parameter, so its braces and quotes arrive as percent escapes.
				String s = URLEncoder.encode(form.toString(), "UTF-8");
				requestId = httpService.sendRequestWithParams(this, new String[]{"cmiajax/?", "mod=profile&func=changePwd&form="+s}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
				// Dialog id 6 matches dismissMyDialog(6) in handler. Submit stays disabled until
				// handler gets a reply or a connection failure, so a second click cannot send
				// another request.
				showDialog(6);
				btnSubmit.setEnabled(false);
			} catch(Exception e) {
				// On an exception no toast is shown and the submit button keeps its state.
				e.printStackTrace();
			}

		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		String oldPwd = etOldPwd.getText().toString().trim();
		String newPwd = etNewPwd.getText().toString().trim();
		String renewPwd = etReNewPwd.getText().toString().trim();
		
		// A clear button is visible only for the focused field, and only while its trimmed text is
		// non-empty.
		if (etOldPwd.hasFocus()) {
			if (oldPwd.length() > 0) {
				btnOldPwdClear.setVisibility(View.VISIBLE);
			} else {
				btnOldPwdClear.setVisibility(View.GONE);
			}
		} else {
			btnOldPwdClear.setVisibility(View.GONE);
		}
		
		if (etNewPwd.hasFocus()) {
			if (newPwd.length() > 0) {
				btnNewPwdClear.setVisibility(View.VISIBLE);
			} else {
				btnNewPwdClear.setVisibility(View.GONE);
			}
		} else {
			btnNewPwdClear.setVisibility(View.GONE);
		}
		
		if (etReNewPwd.hasFocus()) {
			if (renewPwd.length() > 0) {
				btnReNewPwdClear.setVisibility(View.VISIBLE);
			} else {
				btnReNewPwdClear.setVisibility(View.GONE);
			}
		} else {
			btnReNewPwdClear.setVisibility(View.GONE);
		}
	
		// Submit needs only all three trimmed fields to be non-empty. The 6 to 20 length and match
		// checks wait until submit.
		if (oldPwd.length() > 0 && newPwd.length() > 0 && renewPwd.length() > 0) {
			btnSubmit.setEnabled(true);
		} else {
			btnSubmit.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	
	/**
	 * The Handler is created on the thread that builds the activity, so the toasts, the dialog
	 * dismissal and the button changes run there. Message 1 carries a reply body in obj; message 2
	 * signals a connection error.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int retcode;
			String dataStr;
			
			switch(msg.what) {
			case 1: // 提交修改密码的请求结果
				dataStr = msg.obj.toString();
				try {
					JSONObject obj = new JSONObject(dataStr);
					// optInt gives 0 when retcode is absent or not numeric. Like any other
					// unlisted code, 0 shows no toast but still dismisses the dialog and
					// re-enables submit.
					retcode = obj.optInt("retcode");
					switch(retcode) {
					case -5:
						CommonUtils.showToast(mContext, getString(R.string.str_change_password_failed));
						break;
					case -4:
						CommonUtils.showToast(mContext, getString(R.string.str_password_wrong_check));
						break;
					case -3:
						CommonUtils.showToast(mContext, getString(R.string.new_password_not_legal));
						break;
					// 没登录
					case -2:
						CommonUtils.showToast(mContext, getString(R.string.str_no_login_error));
						break;
					case -1:
						CommonUtils.showToast(mContext, getString(R.string.str_parameter_wrong));
						break;
					// 修改成功
					case 1:
						CommonUtils.showToast(mContext, getString(R.string.str_new_password_had_save));
						// After a success the activity finishes, and the code below still
						// dismisses the dialog and re-enables the button.
						finish(true);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				dismissMyDialog(6);
				btnSubmit.setEnabled(true);
				
				break;
				
			// receive the request failed signal
			case 2:
				// Re-enables submit so the user can try again after a connection error.
				btnSubmit.setEnabled(true);
				break;
			}
			
		}
	};

	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		// The body is read in full before the id is checked, so replies to other requests are
		// consumed and then dropped.
		String str = new String(CommonUtils.readBytes(data));
		if (id.equals(requestId)) {
			httpService.cancelRequest(id);
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.obj = str;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data)
			throws IOException {
	}

	@Override
	public void onEvent(Object source, String event) {
		// The base class handles the event first; only the connection error string then maps to
		// message 2.
		super.onEvent(source, event);
		if (event.equals("com.galtaza.http.ConnectionError")) {
			handler.sendEmptyMessage(2);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// A field's clear button shows on gaining focus only if its text is non-empty and hides on
		// losing focus. This test uses untrimmed text, so a field holding only spaces shows it
		// here but not in onTextChanged.
		if (v.getId() == R.id.etSettingResetPwdOldPwd) {
			String oldTxt = etOldPwd.getText().toString();
			if (hasFocus && !CommonUtils.isEmpty(oldTxt)) {
				btnOldPwdClear.setVisibility(View.VISIBLE);
			} else {
				btnOldPwdClear.setVisibility(View.GONE);
			}
		}
		
		if (v.getId() == R.id.etSettingResetPwdNewPwd) {
			String newTxt = etNewPwd.getText().toString();
			if (hasFocus && !CommonUtils.isEmpty(newTxt)) {
				btnNewPwdClear.setVisibility(View.VISIBLE);
			} else {
				btnNewPwdClear.setVisibility(View.GONE);
			}
		}		
		
		if (v.getId() == R.id.etSettingResetPwdReNewPwd) {
			String renewTxt = etReNewPwd.getText().toString();
			if (hasFocus && !CommonUtils.isEmpty(renewTxt)) {
				btnReNewPwdClear.setVisibility(View.VISIBLE);
			} else {
				btnReNewPwdClear.setVisibility(View.GONE);
			}
		}		
		
	}
	
}
