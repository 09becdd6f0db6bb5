/*
 * Exposes methods to JavaScript running in a WebView, so page script can open native screens,
 * change the header title and buttons, toggle an emoji input box and pull-to-refresh, and store
 * share data and red-dot time stamps. The hosting screen builds it with a context, a page name and
 * an activity. It then hands over views and a Handler through the set_ methods; calls that need a
 * view not yet set either throw or, for inputBox and pullWebview, return early. The page name,
 * "WebPageView" or "Square", decides which header views or parent MainBox methods receive title,
 * share-button and animation calls. JavascriptInterface calls arrive off the UI thread, so view
 * changes are posted with runOnUiThread or sent to the Handler.
 */
package com.galtaza.activity.commen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.galtaza.R;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.center.CertificationPhone;
import com.galtaza.activity.homepage.HomeMain;
import com.galtaza.activity.message.ChatMain;
import com.galtaza.activity.recommend.ShowPhotos;
import com.galtaza.activity.square.Square;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.UserConfig;
import com.galtaza.widget.FaceRelativeLayout;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase;
import com.galtaza.widget.pulltorefresh.PullToRefreshWebView;

public class JSApiInterface {
	private final Context ctx;
	private final String pageName;
	private final Activity activity;
	private WebView webView;
	private String url;
	private LinearLayout inputBox;
	private FaceRelativeLayout faceLayout;
	private EditText myTv;
	private ImageButton ibtnFace;
	private Button btnSendMsg;
	private Handler uiHandler;
	private Button webPageBtn;
	private Button webPageShareBtn;
	private PullToRefreshWebView pullWebview;

	/**
	 * Prefix of the per-URL UserConfig keys where IZXAPP_showRedDot keeps the last time stamp it
	 * accepted.
	 */
	public static final String SQUARE_STRING = "square_red_dot_";

	/**
	 * Request codes passed to startActivityForResult, so the hosting activity can tell which
	 * screen returned a result.
	 */
	public static final int REQUEST_CODE_WEBVIEW_SHOW_PHOTO = 1;
	public static final int REQUEST_CODE_WEBVIEW_PHONE_CERTIFICATION = 2;

	/**
	 * Static, so every instance shares it; IZXAPP_startSearchMain sets it to true after switching
	 * to the search tab.
	 */
	public static boolean refreshView = false;

	/**
	 * With pageName "WebPageView" the context must be a WebPageView, and with "Square" it must be
	 * a Square, because setActivityInAnimation casts ctx to that class.
	 */
	public JSApiInterface(final Context context, final String pageName,
			final Activity activity) {
		this.ctx = context;
		this.pageName = pageName;
		this.activity = activity;
	}

	public void set_webView(WebView webView) {
		this.webView = webView;
	}

	public void set_inputBox(LinearLayout inputBox) {
		this.inputBox = inputBox;
	}

	@JavascriptInterface
	public void IZXAPP_ShowPhotos(final String uid, final String nickname) {
		Intent intent = new Intent(ctx, ShowPhotos.class);
		intent.putExtra("show_photos_uid", uid);
		intent.putExtra("show_photos_nick", nickname);
		// The extra marks this launch as coming from a page; the result returns under
		// REQUEST_CODE_WEBVIEW_SHOW_PHOTO.
		intent.putExtra("webview", true);
		activity.startActivityForResult(intent, REQUEST_CODE_WEBVIEW_SHOW_PHOTO);
		setActivityInAnimation();
	}

	@JavascriptInterface
	public void IZXAPP_SetTitle(final String title) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		// && binds tighter than ||, so the title is used when the WebView has history or url
		// equals Square.adUrl. For example, a first page with no history and some other url takes
		// the else branch.
		if (webView != null && webView.canGoBack()
				|| url != null && url.equals(Square.adUrl)) {
			if (pageName.equals("WebPageView")) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webPageBtn.setText(title);
					}
				});
			} else if (pageName.equals("Square")) {
				((MainBox) activity.getParent()).setHeaderTitleOrBack(title,
						true);
			}
		} else {
			if (pageName.equals("WebPageView")) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webPageBtn.setText("返回");
					}
				});
			} else if (pageName.equals("Square")) {
				((MainBox) activity.getParent()).setHeaderTitleOrBack(title,
						false);
			}
		}
			}
		});
	}

	@JavascriptInterface
	public void IZXAPP_ShowFaceBox(final boolean enable) {
		if (inputBox == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (inputBox.getVisibility() != View.VISIBLE) {
					inputBox.setVisibility(View.VISIBLE);
				}
				// myTv, ibtnFace and btnSendMsg come from set_enableControl. The send button is
				// disabled on every call, whatever enable is.
				myTv.setEnabled(enable);
				ibtnFace.setEnabled(enable);
				btnSendMsg.setEnabled(false);
				if (enable) {
					myTv.setHint(R.string.setting_msg_hint);
				} else {
					myTv.setHint(R.string.setting_msg_hint2);
				}
			}
		});
	}

	@JavascriptInterface
	public void IZXAPP_HideFaceBox() {
		// Returns early when there is no box or it is already hidden. Visibility is read on the
		// calling thread, before the hide is posted.
		if (inputBox == null
				|| inputBox.getVisibility() != View.VISIBLE)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Closes the face panel, set through set_faceView, before the box is hidden.
				faceLayout.hideFaceView();
				inputBox.setVisibility(View.GONE);
			}
		});
	}

	@JavascriptInterface
	public void IZXAPP_CheckUpgrade() {
		// Work goes to the Handler from set_handler. The meaning of message 5 here, and 6 in
		// IZXAPP_relogin, belongs to that Handler's owner.
		uiHandler.sendEmptyMessage(5);
	}

	@JavascriptInterface
	public void IZXAPP_Finish() {
		activity.finish();
	}

	@JavascriptInterface
	public void IZXAPP_Dialog(final String content) {
		CommonUtils.showConfirmDialog(ctx, content, 1, null);
	}

	@JavascriptInterface
	public void IZXAPP_Toast(final String content) {
		CommonUtils.showToast(ctx, content);
	}

	@JavascriptInterface
	public void IZXAPP_Profile(final String uid, final String nickName) {
		Intent intent = new Intent(ctx, HomeMain.class);
		intent.putExtra("uid", uid);
		intent.putExtra("nickname", nickName);
		activity.startActivity(intent);
		setActivityInAnimation();
	}

	@JavascriptInterface
	public void IZXAPP_Chat(final String uid, final String nickName) {
		Intent intent = new Intent(ctx, ChatMain.class);
		intent.putExtra("chatUid", uid);
		intent.putExtra("nickName", nickName);
		activity.startActivity(intent);
		setActivityInAnimation();
	}

	private void setActivityInAnimation() {
		// Casts ctx to the page's own activity class; any other page name gets no animation.
		if (pageName.equals("WebPageView")) {
			((WebPageView) ctx).setActivityInAnimation();
		} else if (pageName.equals("Square")) {
			((Square) ctx).setActivityInAnimation();
		}
	}

	@JavascriptInterface
	public void IZXAPP_ShowMenu() {
		// Only pages other than Square get the toast; on Square nothing happens here.
		if (!pageName.equals("Square"))
			IZXAPP_Toast("该页面不支持此功能");
	}

	public void set_pullWebView(
			PullToRefreshWebView pullWebview) {
		this.pullWebview = pullWebview;
	}

	@JavascriptInterface
	public void IZXAPP_DisablePull() {
		if (pullWebview == null)
			return;
		PullToRefreshBase.Mode mode = pullWebview.getMode();
		// Changes the mode only when the view is not already disabled.
		if (!PullToRefreshBase.Mode.DISABLED.equals(mode)) {
			pullWebview.setMode(PullToRefreshBase.Mode.DISABLED);
		}
	}

	@JavascriptInterface
	public void IZXAPP_EnablePull() {
		if (pullWebview == null)
			return;
		PullToRefreshBase.Mode mode = pullWebview.getMode();
		if (PullToRefreshBase.Mode.DISABLED.equals(mode)) {
			// Re-enabling always restores PULL_FROM_START, not whatever mode was set before
			// disabling.
			pullWebview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}

	public String getUrl() {
		return url;
	}

	// Shows the red dot unless the stored time stamp is newer than the given one
	@JavascriptInterface
	public boolean IZXAPP_showRedDot(final String url, final String time_stamp) {
		// Example: stored "100" and incoming "120" stores 120 and returns true; incoming "90"
		// keeps 100 and returns false; equal stamps still show. With nothing stored, the stamp is
		// saved and true is returned. A non-numeric stamp makes Long.valueOf throw
		// NumberFormatException.
		String local_value = UserConfig.getUserString(ctx, SQUARE_STRING + url);
		boolean is_need_show = true;
		if (CommonUtils.isEmpty(local_value)) {
			UserConfig.putUserString(ctx, SQUARE_STRING + url, time_stamp);
		} else {
			long local_time_stamp = Long.valueOf(local_value);
			long time_stamp_long = Long.valueOf(time_stamp);
			if (time_stamp_long >= local_time_stamp) {
				UserConfig.putUserString(ctx, SQUARE_STRING + url, time_stamp);
			} else {
				is_need_show = false;
			}
		}
		return is_need_show;
	}

	public void set_faceView(FaceRelativeLayout faceLayout) {
		this.faceLayout = faceLayout;
	}

	public void set_enableControl(ImageButton ibtnFace, EditText myTv,
			Button btnSendMsg) {
		this.ibtnFace = ibtnFace;
		this.myTv = myTv;
		this.btnSendMsg = btnSendMsg;
	}

	@JavascriptInterface
	public void IZXAPP_reloadUrl() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Needs webView from set_webView; the reload is posted to the UI thread.
				webView.reload();
			}
		});
	}

	@JavascriptInterface
	public void IZXAPP_startSearchMain() {
		// On Square the parent MainBox switches tabs in place. Other pages launch MainBox with
		// tabName "search" and finish themselves.
		if (pageName.equals("Square")) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((MainBox) activity.getParent()).switchTab("search");
					refreshView = true;
				}
			});
		} else {
			Intent intent = new Intent(activity, MainBox.class);
			intent.putExtra("tabName", "search");
			activity.startActivity(intent);
			activity.finish();
		}
	}

	@JavascriptInterface
	public void IZXAPP_startPhoneCertification() {
		Intent intent = new Intent(ctx, CertificationPhone.class);
		// SINGLE_TOP reuses a CertificationPhone already on top of the task instead of stacking a
		// second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivityForResult(intent,
				REQUEST_CODE_WEBVIEW_PHONE_CERTIFICATION);
		setActivityInAnimation();
	}

	@JavascriptInterface
	public void IZXAPP_startActivity(String action) {
		// The action string comes from page script; setPackage limits resolution to components of
		// this app's own package.
		Intent intent = new Intent(action);
		intent.setPackage(ctx.getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
		setActivityInAnimation();
	}

	@JavascriptInterface
	public void IZXAPP_relogin() {
		uiHandler.sendEmptyMessage(6);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@JavascriptInterface
	public void IZXAPP_ShowAvatarDialog() {
		String[] arrayClick = { ctx.getString(R.string.str_select_photo),
				ctx.getString(R.string.str_take_picture) };
		// Shows the select-photo and take-picture choices; uiHandler and the value 3 are passed to
		// CommonUtils to report the pick.
		CommonUtils.showListDialog(ctx,
				ctx.getString(R.string.str_set_avatar_title),
				arrayClick, uiHandler, 3, null, true);
	}

	public void set_handler(Handler uiHandler) {
		this.uiHandler = uiHandler;
	}

	@JavascriptInterface
	public void IZXAPP_setShareData(String textString, String url) {
		// Overwrites earlier values under MainBox's share keys; IZXAPP_showShareBtn is the call
		// that reveals the button.
		UserConfig.putUserString(ctx, MainBox.squareShareTextKey, textString);
		UserConfig.putUserString(ctx, MainBox.squareShareUrlKey, url);
	}

	@JavascriptInterface
	public void IZXAPP_showShareBtn() {
		// WebPageView shows its own header button set through set_webPageShareBtn, while Square
		// delegates to the parent MainBox.
		if (pageName.equals("WebPageView")) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webPageShareBtn.setVisibility(View.VISIBLE);
				}
			});
		} else if (pageName.equals("Square")) {
			((MainBox) activity.getParent()).showShareButton();
		}
	}

	public void set_webPageBtn(Button headerBtnLeftBack) {
		this.webPageBtn = headerBtnLeftBack;
	}

	public void set_webPageShareBtn(Button headerRightBtn) {
		this.webPageShareBtn = headerRightBtn;
	}
}
