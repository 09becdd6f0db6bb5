/*
 * Adjusts the ShareSDK third-party login screen as it opens by hiding the ShareSDK logo and
 * turning off its pop-up animation; closing the screen needs no cleanup here.
 */
package com.galtaza.activity.login;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class LoginAuthorizeAdapter extends AuthorizeAdapter {
	//点击第三方平台的登录界面后调用该方法
	@Override
	public void onCreate() {
		hideShareSDKLogo();
		disablePopUpAnimation();
		
		
		getPlatformName();//社交化组件的第三方平台名称
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		sp.edit();
		sp.getInt("trueAuthPlatform", -1);
	}

	@Override
	public void onDestroy() {
		
	}
}
