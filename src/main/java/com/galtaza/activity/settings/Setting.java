/*
 * Runs the settings screen. onCreate binds the views, shows a masked form of the logged-in
 * username and a version label whose suffix depends on the cached operateID, then registers this
 * activity as the listener for the buttons and the sound switch. Clicks open the password, contact
 * and about screens, clear the image and file caches on a pool thread, confirm logout, or send an
 * update-check request. Replies arrive in onReponse, which matches the request id stored by
 * checkUpdate and either offers a download through UpdateService or posts a toast through
 * messageHandler.
 */
package com.galtaza.activity.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.log.Logger;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.login.LoginMain;
import com.galtaza.util.ThreadPoolHelper;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.UserConfig;
import com.galtaza.service.callback.HttpConnection;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.update.UpdateService;
import com.galtaza.widget.SwitchButton;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Acts as its own click, switch and HTTP response callback, so each handler below dispatches on a
 * view id or a request id.
 */
public class Setting extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ResponseCallback{
	
	/**
	 * These hold the ids returned by httpService.sendRequestWithParams. onReponse compares each incoming id against
	 * them to pick a branch.
	 */
	private Object resetPwdRequestId,updateRequestId;
	private Button exitButton;
	private Button resetPwdButton;
	private Button contactButton;
	private Button clearButton;
	private Button checkUpdateButton;
	private Button aboutButton;
	private Button headerLeftButton;
	private TextView versionText;
	private TextView usernameText;
	private SwitchButton switchButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		// Set before the later steps that read mContext, such as the UserConfig lookup for the
		// sound switch.
		mContext = this;
		
		exitButton = (Button)findViewById(R.id.setting_button_exit);
		usernameText = (TextView)findViewById(R.id.setting_tv_loginusername);
		resetPwdButton = (Button)findViewById(R.id.btnSettingResetPwd);
		contactButton = (Button)findViewById(R.id.btnSettingContact);
		clearButton = (Button)findViewById(R.id.btnSettingClear);
		checkUpdateButton = (Button)findViewById(R.id.btnSettingCheckUpdate);
		aboutButton = (Button)findViewById(R.id.btnSettingAbout);
		versionText = (TextView)findViewById(R.id.settingTvVersion);
		switchButton = (SwitchButton)findViewById(R.id.setting_switch_button);
		
		headerLeftButton = (Button)findViewById(R.id.header_btn_left);
		headerLeftButton.setText(R.string.str_system_setting);
		// The back icon is placed to the left of the header text.
		Drawable back_icn = getResources().getDrawable(R.drawable.icn_back);
		headerLeftButton.setBackgroundResource(R.drawable.button_right_header_selector);
		headerLeftButton.setCompoundDrawablesWithIntrinsicBounds(back_icn, null, null, null);
		
		// 处理渠道
		if(HttpConnection.getMetaData(getApplicationContext(), "UMENG_CHANNEL").equals("126")) {
			// 126渠道不提供检查更新
			checkUpdateButton.setVisibility(View.GONE);
		}
		
		// Yields either a partly starred email or mobile number, or a generic "other account"
		// label.
		String username = getMaskedUsername();
		usernameText.setText(username);
		
		//获取版本号
		String versionCode = CommonUtils.getVersionName(this);
		
		String operateID = ServiceLocator.getInstance(getApplicationContext())
				                              .getCacheManager().get("operateID");
		// 1 shows the plain version name, 2 and 3 append the str_prepare or str_test string, and
		// any other value leaves versionText as the layout set it; for example "2" with version
		// name 1.0 gives the version string, then "1.0", then the prepare string.
		int ocdt = CommonUtils.toInt(operateID);
		switch (ocdt) {
		case 1:
			versionText.setText(getString(R.string.str_version)+versionCode);
			break;
		case 2:
			versionText.setText(getString(R.string.str_version)+versionCode
					+getString(R.string.str_prepare));
			break;
		case 3:
			versionText.setText(getString(R.string.str_version)+versionCode
					+getString(R.string.str_test));
			break;
		default:
			break;
		}// end switch
		
		exitButton.setOnClickListener(this);
		resetPwdButton.setOnClickListener(this);
		contactButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		checkUpdateButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this);
		// The stored state is applied before the listener is attached, so restoring it does not
		// write the same value back through onCheckedChanged.
		switchButton.setChecked(UserConfig.getUserBoolean(mContext, "setting_sound_off_on"));
		switchButton.setOnCheckedChangeListener(this);
		headerLeftButton.setOnClickListener(this);
	}

	/**
	 * An empty name or a null profile, or a name that is neither a valid email nor a mobile
	 * number, returns str_other_login_account. Otherwise the name is partly masked, keeping its
	 * first character and its visible tail.
	 */
	public String getMaskedUsername(){
		String backName = "";
		String name = "";
		if(userManager.getProfile()!=null) name = userManager.getProfile().username;
		if (CommonUtils.isEmpty(name) || (!CommonUtils.isValidEmail(name) && !CommonUtils.isMobileNumber(name))){
			backName = getString(R.string.str_other_login_account);
		}else{
			if(CommonUtils.isValidEmail(name)){
				// Hides every character between the first one and the "@", and keeps the "@" and
				// the domain as they are.
				String replaceStr = name.substring(1, name.indexOf("@"));
				String allReplace = "********************";
				int replaceLen = replaceStr.length();
				StringBuilder replace = new StringBuilder(allReplace);
				while (replace.length() < replaceLen) replace.append('*');
				replace.setLength(replaceLen);
				backName = name.substring(0, 1) + replace + name.substring(name.indexOf("@"));
			}else if(CommonUtils.isMobileNumber(name)){
				String replaceStr = name.substring(3, 7);
				// Keeps the first three and the last digits and stars positions 3 to 6, so
				// "12345678901" becomes "123****8901".
				backName = name.substring(0, 3) + "****" + name.substring(7);
			}
		}
		return backName;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
          case R.id.btnSettingResetPwd:// 重置密码
        	  Intent resetPwdIntent = new Intent(this,SettingResetPwd.class);
        	  startActivity(resetPwdIntent);
        	  setActivityInAnimation();
			break;
          case R.id.btnSettingContact:// 联系客服
        	  Intent contactIntent = new Intent(this,SettingContact.class);
        	  startActivity(contactIntent);
        	  setActivityInAnimation();
        	  break;
          case R.id.btnSettingClear:// 清除缓存
        	  // Dialog 4 stays up until messageHandler receives message 1 from the worker below.
        	  showDialog(4);
        	  ThreadPoolHelper.execute(new Runnable(){
				@Override
				public void run() {
					imageLoader.clearMemoryCache();
		    		imageLoader.clearDiskCache();
		    		fileStore.clearCache();
		    		// The clearing runs on a pool thread, and the dismissal and toast are handed
		    		// to messageHandler, which is bound to the thread that built the activity.
		    		messageHandler.sendEmptyMessage(1);
				}
        	  });
			break;
          case R.id.btnSettingCheckUpdate:// 检查更新
        	  checkUpdate();
        	  break;
          case R.id.btnSettingAbout:// 关于
        	  Intent aboutIntent = new Intent(this,SettingAbout.class);
        	  startActivity(aboutIntent);
        	  setActivityInAnimation();
        	  break;
          case R.id.setting_button_exit:// 退出
        	  CommonUtils.showConfirmDialog(this, getString(R.string.str_reminder),
        			  getString(R.string.str_sure_log_off),
        			  getString(R.string.str_cancel),
        			  getString(R.string.str_ok),
        			  new Handler(){
						@Override
						public void handleMessage(Message msg) {
						  switch (msg.what) {
							case 1://确认退出
								logout();
								break;
							default:break;
                      }// end switch
					 }
        		  });
        	  break;
          case R.id.header_btn_left://返回
        	  finish(true);
        	  break;
		default:break;
		}// end switch
	}
	
	/**
	 * Case 1 ends the cache clear started in onClick; case 2 is sent from onReponse when the
	 * update reply's retcode is not 1.
	 */
	protected Handler messageHandler = new Handler(){
		public void handleMessage(android.os.Message msg){
			switch (msg.what) {
			case 1://清除缓存成功
				dismissMyDialog(-1);
				CommonUtils.showToast(Setting.this, 
				  Setting.this.getString(R.string.str_clear_cache_successful));
				break;
			case 2:// 当前已经是最新版本.
				CommonUtils.showToast(Setting.this, 
					Setting.this.getString(R.string.str_the_latest_version)); 
			default:break;
			}// end switch
		};
	};

	/**
	 * 退出登录
	 */
	private void logout(){
		// Clears the stored login through CommonUtils.logout, opens LoginMain, and finishes this
		// screen so it is not left on the back stack.
		showDialog(3);
		//清空配置
		CommonUtils.logout(this);
		//跳转到登录页面
		Intent LoginIntent = new Intent(this,LoginMain.class);
		startActivity(LoginIntent);
		finish();
		setActivityInAnimation();
		dismissMyDialog(-1);
	}
	
	@Override
	public void onReponse(Object id, InputStream isData) throws IOException {
		// Reads the whole stream into a String using the platform default charset before branching
		// on which request it answers.
		String str = new String(CommonUtils.readBytes(isData));
		if(id.equals(resetPwdRequestId)){//重置密码响应
			httpService.cancelRequest(id);
			try{
				JSONObject result = new JSONObject(str);
				int retcode = result.optInt("retcode");
				// Only retcode 1 removes the USERINFO and uname entries from the default
				// preferences, and commit writes them synchronously; other codes and parse errors
				// change nothing.
				if (retcode==1){
					SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					SharedPreferences.Editor editorDefault = preferences.edit();
					editorDefault.remove("USERINFO");
					editorDefault.remove("uname");
					editorDefault.commit();
				}  
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if(id.equals(updateRequestId)){
			// Closes the dialog 6 that checkUpdate opened, whatever the reply contains.
			dismissMyDialog(-1);
			httpService.cancelRequest(updateRequestId);
			try{
				Logger.warn("likai-test", "setting--upgrade--str:"+str);
				JSONObject result = new JSONObject(str);
				int retcode = result.optInt("retcode");
				// 获取当前版本
				int curVerCode = CommonUtils.getVersionCode(mContext);
				if(retcode == 1) {
					JSONObject data = result.optJSONObject("data");
					if(data.has("ver_name") && data.has("ver")) {
						int getVerCode = data.getInt("ver");
						// The dialog appears only when the server's integer "ver" is above the
						// installed version code; an equal or lower one shows nothing, and so does
						// a reply missing "ver" or "ver_name".
						if(getVerCode > curVerCode) {
							String upContent = getString(R.string.str_update_new_version);
							// Falls back to the generic str_update_new_version text when
							// update_content is absent or empty.
							if(data.has("update_content") && !CommonUtils.isEmpty(data.getString("update_content"))) {
								upContent = data.getString("update_content");
							} 
							String downUrl = data.getString("dl_address");
							showUpdateDialog(upContent, downUrl);
						}
					}
				}else{
					// Any retcode other than 1, including 0 when retcode is absent, is reported as
					// already up to date.
					messageHandler.sendEmptyMessage(2);
				}
			}catch(Exception e){}
		}
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {}
	
	//更新APP
	@SuppressWarnings("deprecation")
	public void showUpdateDialog(final String upContent, final String downUrl) {
		// Wraps the dialog in runOnUiThread so it is built on the UI thread whatever thread calls
		// this method.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.warn("likai-test", "setting---更新提示");
				CommonUtils.showConfirmDialog(Setting.this,
						Setting.this.getString(R.string.stt_notice_update),
						upContent,
						2, new Handler() {
							@Override
							public void dispatchMessage(Message msg) {
								// This handler overrides dispatchMessage, so the choice is read
								// here rather than in handleMessage.
								switch (msg.what) {
								case 1:// 点击[立刻去更新]
									Intent upIntent = new Intent(
											mContext, UpdateService.class);
									upIntent.putExtra("url", downUrl);
									// Passes the download address to UpdateService as the "url"
									// extra.
									startService(upIntent);
									break;
								default:
									break;
								}// end switch
							}
						});
			}
		});
	}
	
	//检查更新
	public void checkUpdate(){
		// Dialog 6 stays up until onReponse matches updateRequestId.
		showDialog(6);
		StringBuilder sb = new StringBuilder();
		sb.append("mod=ad&func=getUpdateClientInfo");
		
		sb.append("&form=");
		try{
			JSONObject form = new JSONObject();
			form.put("channelid", HttpConnection.getMetaData(getApplicationContext(), "UMENG_CHANNEL"));
			form.put("version", CommonUtils.getVersionName(this));
			// The form is a JSON object with the UMENG_CHANNEL metadata and the version name; if
			// building it throws, "&form=" is sent with an empty value.
			sb.append(form.toString());
			
		}catch(Exception e){
			e.printStackTrace();
		}
		// Keeping the returned id lets onReponse recognise this reply and cancel the request.
		updateRequestId = httpService.sendRequestWithParams(this,
				new String[]{"cmiajax/?",sb.toString()},
				null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	
	@Override
	public void onCheckedChanged(CompoundButton button, boolean check) {
		switch (button.getId()) {
		case R.id.setting_switch_button:// 声音开关
			// Persists the new state under the same key onCreate reads, so the switch is restored
			// on the next visit.
			UserConfig.putUserBoolean(mContext, "setting_sound_off_on", check);
			break;
		default:break;
		}// end switch
	}
	
	
}
