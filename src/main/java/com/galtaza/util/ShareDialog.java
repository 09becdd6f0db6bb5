/*
 * Shows six share buttons; a click logs analytics steps through the user store, starts a
 * OneKeyShare request for the matching platform and dismisses the dialog. Callers set text, url,
 * details, imageUrl and shareType through the setters before a button is pressed. Share types 1
 * and 0 pick two separate sets of event codes, and the profile's sex field splits each set again;
 * other types log nothing but still share. QQ and both WeChat targets send the text field, while
 * the others send details plus the link, cut to a length cap.
 */
package com.galtaza.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.galtaza.R;
import com.galtaza.activity.share.onekeyshare.OneKeyShare;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.login.ProfileManager;

public class ShareDialog extends Dialog implements
		android.view.View.OnClickListener {
	/**
	 * Bound in onCreate; every one of them routes to onClick.
	 */
	private TextView wechatView , wechatFriendsView , sinaView , qqView , qqZoneView , msgView;
	private String text;
	private String url;
	private String imageUrl;
	private String details;
	/**
	 * Only 0 and 1 produce analytics events in onClick; any value still shares.
	 */
	private int shareType = 0;
	private ProfileManager userInfo;
	/**
	 * Kept for service lookups, string resources and showing the share editor.
	 */
	private final Context context;
	/**
	 * Cap for the QQ and WeChat text and for the Weibo and QZone message; SMS uses the smaller
	 * limit below.
	 */
	private static final int MAX_TEXT_LENGTH = 140;
	private static final int SHORT_MESSAGE_LIMIT = 70;

	public ShareDialog(Context context) {
		super(context);
		this.context = context;
	}

	public ShareDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public ShareDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share_dialog);
		wechatView = (TextView) findViewById(R.id.share_wechat);
		wechatFriendsView = (TextView) findViewById(R.id.share_wechatFriends);
		sinaView = (TextView) findViewById(R.id.share_sina);
		qqView = (TextView) findViewById(R.id.share_qq);
		qqZoneView = (TextView) findViewById(R.id.share_qqZone);
		msgView = (TextView) findViewById(R.id.share_msg);
		// onClick reads the profile's sex and uid through this on every click.
		userInfo = ServiceLocator.getInstance(context).getUserInfoProvider();
		wechatView.setOnClickListener(this);
		wechatFriendsView.setOnClickListener(this);
		sinaView.setOnClickListener(this);
		qqView.setOnClickListener(this);
		qqZoneView.setOnClickListener(this);
		msgView.setOnClickListener(this);
	}

	public String getText() {
		return text;
	}

	/**
	 * Read by shareTo for QQ and both WeChat targets, where null throws when its length is read;
	 * shareTo overwrites it for SMS.
	 */
	public void setText(String text) {
		this.text = text;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Needed for every target; Weibo, QZone and SMS read its length, so null there throws.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * When CommonUtils.isEmpty reports it empty, a fixed default image link is used; Weibo and SMS
	 * never get an image.
	 */
	public void setImageUrl(String imgUrl) {
		this.imageUrl = imgUrl;
	}
	
	public String getDetails() {
		return details;
	}

	/**
	 * Message body for Weibo, QZone and SMS; null there throws when shareTo reads its length.
	 */
	public void setDetails(String detailsString) {
		this.details = detailsString;
	}
	
	public int getShareType() {
		return shareType;
	}

	public void setShareType(int shareType) {
		this.shareType = shareType;
	}

	@Override
	public void onClick(View v) {
		// 按分享类型和用户类型记录统计事件
		if(getShareType() == 1){
			// sex "0" selects one event pair and any other value, null included, selects the
			// other. These two events fire for every button, before the per-platform one below.
			if ("0".equals(userInfo.getProfile().sex)) {
				// Each step records an event code with the profile's uid; the service locator and
				// profile are fetched again on every call.
				ServiceLocator.getInstance(context).getUserStore().registerStep("200512",userInfo.getProfile().uid);
				ServiceLocator.getInstance(context).getUserStore().registerStep("200514",userInfo.getProfile().uid);
			} else {
				ServiceLocator.getInstance(context).getUserStore().registerStep("200511",userInfo.getProfile().uid);
				ServiceLocator.getInstance(context).getUserStore().registerStep("200513",userInfo.getProfile().uid);
			}
		}else if(getShareType() == 0){
			if ("0".equals(userInfo.getProfile().sex)) {
				ServiceLocator.getInstance(context).getUserStore().registerStep("200528",userInfo.getProfile().uid);
				ServiceLocator.getInstance(context).getUserStore().registerStep("200530",userInfo.getProfile().uid);
			} else {
				ServiceLocator.getInstance(context).getUserStore().registerStep("200527",userInfo.getProfile().uid);
				ServiceLocator.getInstance(context).getUserStore().registerStep("200529",userInfo.getProfile().uid);
			}
		}
		// Each case logs one more platform-specific event using the same type and sex rules,
		// then shares and dismisses. An id not listed logs only the general events.
		switch (v.getId()) {
		case R.id.share_wechat:
			if(getShareType() == 1){
				if ("0".equals(userInfo.getProfile().sex)) {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200516",userInfo.getProfile().uid);
				} else {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200515",userInfo.getProfile().uid);
				}
			}else if(getShareType() == 0){
				if ("0".equals(userInfo.getProfile().sex)) {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200532",userInfo.getProfile().uid);
				} else {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200531",userInfo.getProfile().uid);
				}
			}
			shareTo(Wechat.NAME);
			dismiss();
			break;
		// This button targets WeChat Moments, while the plain WeChat button shares to a chat.
		case R.id.share_wechatFriends:
			if(getShareType() == 1){
				if ("0".equals(userInfo.getProfile().sex)) {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200518",userInfo.getProfile().uid);
				} else {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200517",userInfo.getProfile().uid);
				}
			}else if(getShareType() == 0){
				if ("0".equals(userInfo.getProfile().sex)) {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200534",userInfo.getProfile().uid);
				} else {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200533",userInfo.getProfile().uid);
				}
			}
			shareTo(WechatMoments.NAME);
			dismiss();
			break;
		case R.id.share_sina:
			if(getShareType() == 1){
				if ("0".equals(userInfo.getProfile().sex)) {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200520",userInfo.getProfile().uid);
				} else {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200519",userInfo.getProfile().uid);
				}
			}else if(getShareType() == 0){
				if ("0".equals(userInfo.getProfile().sex)) {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200536",userInfo.getProfile().uid);
				} else {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200535",userInfo.getProfile().uid);
				}
			}
			shareTo(SinaWeibo.NAME);
			dismiss();
			break;
		case R.id.share_qq:
			if(getShareType() == 1){
				if ("0".equals(userInfo.getProfile().sex)) {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200522",userInfo.getProfile().uid);
				} else {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200521",userInfo.getProfile().uid);
				}
			}else if(getShareType() == 0){
				if ("0".equals(userInfo.getProfile().sex)) {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200538",userInfo.getProfile().uid);
				} else {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200537",userInfo.getProfile().uid);
				}
			}
			shareTo(QQ.NAME);
			dismiss();
			break;
		case R.id.share_qqZone:
			if(getShareType() == 1){
				if ("0".equals(userInfo.getProfile().sex)) {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200524",userInfo.getProfile().uid);
				} else {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200523",userInfo.getProfile().uid);
				}
			}else if(getShareType() == 0){
				if ("0".equals(userInfo.getProfile().sex)) {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200540",userInfo.getProfile().uid);
				} else {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200539",userInfo.getProfile().uid);
				}
			}
			shareTo(QZone.NAME);
			dismiss();
			break;
		case R.id.share_msg:
			if(getShareType() == 1){
				if ("0".equals(userInfo.getProfile().sex)) {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200526",userInfo.getProfile().uid);
				} else {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200525",userInfo.getProfile().uid);
				}
			}else if(getShareType() == 0){
				if ("0".equals(userInfo.getProfile().sex)) {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200542",userInfo.getProfile().uid);
				} else {
					ServiceLocator.getInstance(context).getUserStore().registerStep("200541",userInfo.getProfile().uid);
				}
			}
			shareTo(ShortMessage.NAME);
			dismiss();
			break;
		}
	}

	/**
	 * 各平台单独处理
	 */
	private void shareTo(String name) {
        // A fresh request object per click, so nothing carries over from an earlier share.
        OneKeyShare oks = new OneKeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.setNotification(R.drawable.icon_status_bar , context.getString(R.string.app_name));
        oks.setTitle(context.getString(R.string.app_name));
        // Weibo, QZone and SMS build their message from details plus the link; QQ and both WeChat
        // targets use the text field.
        if (!QQ.NAME.equals(name) && !Wechat.NAME.equals(name) && !WechatMoments.NAME.equals(name)) {
    		int textLength = getDetails().length();
    		int urlLength = getUrl().length();
    		int showLength = MAX_TEXT_LENGTH;
    		if (ShortMessage.NAME.equals(name)) {
    			showLength = SHORT_MESSAGE_LIMIT;
    			// Overwrites the stored text with the app name, a newline and details; the message
    			// sent below is still built from details.
    			setText(context.getString(R.string.app_name) + "\n" + getDetails());
    		}
    		// Ten characters are budgeted beside the url. With the SMS cap of 70, a 30-char url
    		// and 50-char details, 50+30+10=90 exceeds 70, so details are cut to 70-40=30 chars.
    		if(textLength + urlLength + 10 > showLength ) {
    			// In this branch the cut length is always below details' length, so substring
    			// stays in range; max gives an empty cut when the url alone fills the cap.
    			String tempText = getDetails().substring(0, Math.max(0, showLength - (urlLength + 10))) + "..." + "详情>>";
    			oks.setText(tempText + getUrl());
    		} else {
    			// The suffix is appended even though nothing was cut.
    			oks.setText(getDetails() + "..." + "详情>>" + getUrl());
    		}
    	} else {
    		int textLength = getText().length();
    		// Text over 140 chars is cut to exactly 140; for Moments the same string also replaces
    		// the app-name title set above.
    		if(textLength > MAX_TEXT_LENGTH){
    	    	String tempText = text.substring(0, MAX_TEXT_LENGTH);
    	    	oks.setText(tempText);
    	    	if (WechatMoments.NAME.equals(name)) {
    	    		oks.setTitle(tempText);
				}
    	    }else{
    	    	oks.setText(getText());
    	    	if (WechatMoments.NAME.equals(name)) {
    	    		oks.setTitle(getText());
				}
    	    }
    	}
        // Weibo and SMS get no image; every other target gets the caller's image or the default.
        if (!SinaWeibo.NAME.equals(name) && !ShortMessage.NAME.equals(name)) {
        	if(CommonUtils.isEmpty(imageUrl)){
				oks.setImageUrl("http://images.example/img/topicNew/sys_512.png");//分享图片默认图
			} else {
				oks.setImageUrl(imageUrl);
			}
		}
        // QQ and QZone carry the link as title link and site link, WeChat targets as the share
        // link; Weibo and SMS have it only inside the text.
        if (QZone.NAME.equals(name) || QQ.NAME.equals(name)) {
        	oks.setTitleUrl(getUrl());
        	oks.setSiteUrl(getUrl());
        	oks.setSite(context.getString(R.string.app_name));
		} else if (Wechat.NAME.equals(name) || WechatMoments.NAME.equals(name)) {
			oks.setUrl(getUrl());
		}
        // 令编辑页面显示为Dialog模式
        oks.setDialogMode(true);
        oks.setPlatform(name);
		oks.show(context);
	}
}
