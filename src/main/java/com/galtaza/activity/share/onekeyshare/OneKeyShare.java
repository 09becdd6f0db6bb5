/*
 * Gathers a share's values through setters into one ShareSDK ShareParams, then show opens an edit
 * page with the text prefilled and the image loaded through the app's Volley loader. Pressing send
 * copies the edited text back into the params, looks up the platform by name, applies the SSO
 * setting and shares with this object as the listener, so each outcome ends in a notification. The
 * setters, setPlatform and setNotification must run before show. show must run before any click or
 * share callback, because it stores the Context those use.
 */
package com.galtaza.activity.share.onekeyshare;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.galtaza.R;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.file.VolleyImageLoader;

import java.util.HashMap;

/**
 * 一键分享: collects what a share sends, shows the edit page for the chosen platform (as a dialog
 * in dialog mode), where the text can be changed and the image opens in ImagePreviewPage, then
 * shares through ShareSDK and tells the result in a status-bar notification with the icon and
 * title given to setNotification.
 */
public class OneKeyShare implements View.OnClickListener, PlatformActionListener {
	/**
	 * Each setter stores its value under a fixed key, so calling one again replaces the earlier
	 * value.
	 */
	private final Platform.ShareParams shareParams = new Platform.ShareParams();
	/**
	 * Serves both as the edit page's title and as the name ShareSDK.getPlatform looks up.
	 */
	private String platformName;
	private boolean dialogMode;
	private boolean disableSSO;
	private int notificationIcon;
	private String notificationTitle;

	private Context context;
	private Dialog editPage;
	private EditText textEdit;
	private ImageView imageView;

	public void setNotification(int icon, String title) {
		notificationIcon = icon;
		notificationTitle = title;
	}

	public void setTitle(String title) {
		shareParams.put("title", title);
	}

	public void setTitleUrl(String titleUrl) {
		shareParams.put("titleUrl", titleUrl);
	}

	public void setText(String text) {
		shareParams.put("text", text);
	}

	public void setImageUrl(String imageUrl) {
		shareParams.put("imageUrl", imageUrl);
	}

	public void setUrl(String url) {
		shareParams.put("url", url);
	}

	public void setSite(String site) {
		shareParams.put("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		shareParams.put("siteUrl", siteUrl);
	}

	public void setPlatform(String platform) {
		platformName = platform;
	}

	/** 编辑页面以Dialog显示 */
	public void setDialogMode(boolean dialogMode) {
		this.dialogMode = dialogMode;
	}

	/** 授权时不使用客户端SSO */
	public void disableSSOWhenAuthorize() {
		disableSSO = true;
	}

	/** 显示编辑页面 */
	public void show(Context context) {
		this.context = context;
		// In dialog mode the page uses the default dialog window; otherwise it fills the screen
		// with a light theme and no title bar.
		editPage = dialogMode ? new Dialog(context) : new Dialog(context,
				android.R.style.Theme_Light_NoTitleBar);
		editPage.setContentView(R.layout.share_edit_page);
		editPage.setTitle(platformName);
		textEdit = (EditText) editPage.findViewById(R.id.share_edit_text);
		imageView = (ImageView) editPage.findViewById(R.id.share_edit_image);
		textEdit.setText((String) shareParams.get("text"));
		String imageUrl = (String) shareParams.get("imageUrl");
		// Without an image URL no load starts. With one, the listener sets the bitmap on imageView
		// when Volley delivers it.
		if (imageUrl != null) {
			imageView.setVisibility(View.VISIBLE);
			ServiceLocator.getInstance(context).getFileSyncState()
					.loadImage(imageUrl, VolleyImageLoader.getImageListener(imageView));
		}
		imageView.setOnClickListener(this);
		editPage.findViewById(R.id.share_edit_cancel).setOnClickListener(this);
		editPage.findViewById(R.id.share_edit_send).setOnClickListener(this);
		editPage.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_edit_image:
			Drawable image = imageView.getDrawable();
			// Only a BitmapDrawable yields a Bitmap to preview, so a tap on any other drawable, or
			// on none, does nothing.
			if (image instanceof BitmapDrawable) {
				ImagePreviewPage preview = new ImagePreviewPage();
				preview.setPicture(((BitmapDrawable) image).getBitmap());
				preview.show(context, null);
			}
			break;
		case R.id.share_edit_send:
			// The edited text replaces the one given to setText, so what gets shared is what the
			// user left in the box.
			shareParams.put("text", textEdit.getText().toString());
			Platform platform = ShareSDK.getPlatform(context, platformName);
			// disableSSO stays false unless disableSSOWhenAuthorize was called.
			platform.SSOSetting(disableSSO);
			platform.setPlatformActionListener(this);
			editPage.dismiss();
			platform.share(shareParams);
			break;
		case R.id.share_edit_cancel:
			editPage.dismiss();
			break;
		}
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		showNotification(R.string.share_completed);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		showNotification(R.string.share_failed);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		showNotification(R.string.share_canceled);
	}

	private void showNotification(int textId) {
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(notificationIcon).setContentTitle(notificationTitle)
				.setContentText(context.getString(textId)).setAutoCancel(true).build();
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The icon id doubles as the notification id, so a new result replaces the previous
		// notification posted with the same icon.
		nm.notify(notificationIcon, notification);
	}
}
