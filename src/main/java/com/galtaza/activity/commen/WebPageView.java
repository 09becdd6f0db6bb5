/*
 * Hosts a hybrid web page in a pull-to-refresh WebView, with a native header, chat input bar and
 * share dialog that page scripts drive through a JavaScript bridge. onCreate picks the start URL,
 * wires views and listeners, and hands the views and uiHandler to the bridge object; onResume and
 * onPause register and release the shake sensor and the go-back broadcast receiver in pairs. Page
 * navigation resets the header and input bar, and off-host links leave the app. uiHandler message
 * codes trigger cache-clear feedback, an update check whose reply comes back through onReponse, or
 * a re-login.
 */
package com.galtaza.activity.commen;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.square.ShakeManager;
import com.galtaza.log.Logger;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.update.UpdateService;
import com.galtaza.service.callback.HttpConnection;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.ShareDialog;
import com.galtaza.util.UserConfig;
import com.galtaza.widget.FaceRelativeLayout;
import com.galtaza.widget.pulltorefresh.PullToRefreshBase;
import com.galtaza.widget.pulltorefresh.PullToRefreshWebView;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class WebPageView extends BaseActivity{
	private WebView webview;
	private ShakeManager mShakeListener = null;
	/**
	 * Start page, used unless the intent carries a "url" extra and the cached operateID is 1, 2 or
	 * 3. Its host also decides which links stay inside the WebView.
	 */
	private String url="http://www.app.example/";//默认地址
	/**
	 * True while a pull-to-refresh reload is running, so that page loads it starts skip the
	 * loading dialog; onPageFinished sets it back to false.
	 */
	private boolean pull_state = false;
	private LinearLayout squareInputBox;
	private Button btnSendMsg;
	/**聊天面板*/
	private FaceRelativeLayout faceLayout; 
	private Button btnCartoon, btnImgsend;
	private LinearLayout faceChatInputLayout; 
    private LinearLayout imBtnChattingSetmodeInput;
	private ImageButton ibtnFace;
	private EditText myTv;
	/**
	 * Bridge exposed to page scripts as "IZXAPP"; it receives the views and uiHandler in onCreate
	 * so scripts can control native UI.
	 */
	private JSApiInterface mJsApiInterface;
	
	private Button headerRightBtn, headerBtnLeftBack;
	private RelativeLayout headerRlLeft;
	private TextView headerRlLeftTv;
	@Override
	@SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webpageview);
		mContext=this;
		
		/*获取url*/
		if(getIntent().hasExtra("url")){
			 SharedPreferences global_settings = PreferenceManager.getDefaultSharedPreferences(mContext);
			 global_settings.getString("PHPSESSID", "");  
			 global_settings.getString("USERINFO", "");  
			 global_settings.getString("KEEPHASH", "");
			 String operateID = ServiceLocator.getInstance(mContext).getCacheManager().get("operateID");
			 int opID = CommonUtils.toInt(operateID);
			 // operateID comes from the cache as a string. With 1 the caller's URL is used, 2 and
			 // 3 pick fixed hybrid-app URLs, and any other value (including an unparsable one)
			 // keeps the default address.
			 if(opID==1){
				 url = getIntent().getStringExtra("url");
			 }else if(opID==2){
				 url = "http://mobile.app.example/hybridApp/";
			 }else if(opID==3){
				 url = "http://m.app-test.example/hybridApp/";
			 } 
		}
		Logger.verbose("dev-test","square---url:"+url);
		pullWebview = (PullToRefreshWebView) findViewById(R.id.squareWebview);
		webview = pullWebview.getRefreshableView();//PullToRefreshWebView中的WebView对象
		
		/*聊天界面*/
		faceLayout = (FaceRelativeLayout)this.findViewById(R.id.FaceRelativeLayout); 
        imBtnChattingSetmodeInput = (LinearLayout)this.findViewById(R.id.btn_setting_msg_face_box); 
        btnImgsend = (Button)findViewById(R.id.btn_setting_imgsend);
        btnCartoon = (Button)findViewById(R.id.face_button_cartoon);
		
		faceChatInputLayout = (LinearLayout)findViewById(R.id.faceChatInputLayout); 
		squareInputBox = (LinearLayout)findViewById(R.id.squareInputBox); 
		btnSendMsg = (Button)findViewById(R.id.btn_setting_msg);
		myTv = (EditText)findViewById(R.id.setting_msg_txtbox);
		ibtnFace = (ImageButton)findViewById(R.id.buttonChattingSetmodeFace);
		
		//调整布局为原始状态
		FrameLayout.LayoutParams mFrameLayout =(FrameLayout.LayoutParams)faceChatInputLayout.getLayoutParams();
		// Resets the input layout's left margin to its base value; the same layout params are read
		// and written back.
		mFrameLayout.leftMargin = getResources().getDimensionPixelOffset(R.dimen.global_px10dp);
		faceChatInputLayout.setLayoutParams(mFrameLayout);
		
//		title
		headerRightBtn = (Button)this.findViewById(R.id.header_right_btn);
		headerRightBtn.setText("分享");

		headerBtnLeftBack = (Button)this.findViewById(R.id.header_btn_left_can_back);//返回
		headerRlLeft =  (RelativeLayout)this.findViewById(R.id.header_rl_left);//返回
		headerRlLeftTv =  (TextView)this.findViewById(R.id.header_rl_tv);//返回
		// The header starts in back-button mode; setLeftBtnTitle can switch it to the plain title
		// view.
		headerRlLeft.setVisibility(View.GONE);
		headerBtnLeftBack.setVisibility(View.VISIBLE);
		headerBtnLeftBack.setText("返回");
		
		//表情区域容器
		imBtnChattingSetmodeInput.setVisibility(View.GONE);
		btnCartoon.setVisibility(View.GONE);
		btnImgsend.setVisibility(View.GONE);
		//聊天框容器
		squareInputBox.setVisibility(View.GONE);
		//发送按钮显示隐藏
		btnSendMsg.setVisibility(View.VISIBLE);
        
        webview.getSettings().setJavaScriptEnabled(true);//启用JS脚本
        //zoom
        webview.getSettings().setSupportZoom(false);  
        webview.getSettings().setBuiltInZoomControls(false); 
        //设置自适应屏幕，两者合用
        webview.getSettings().setUseWideViewPort(false);
        // Ignores the page's viewport width and fits content to the screen, with zooming turned
        // off above.
        webview.getSettings().setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        //安卓程序内可以打开所有链接
        webview.setWebViewClient(new HelloWebViewClient());
        
        //init shake
        mShakeListener = new ShakeManager(this);
        mShakeListener.setOnShakeListener(new MyShakeListener()); 
        
        //init pulllistview
        pullWebview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Refresh only from the top edge, with no scrolling during a refresh, so a reload cannot
        // be triggered twice by dragging.
        pullWebview.setScrollingWhileRefreshingEnabled(false);
        pullWebview.setPullToRefreshOverScrollEnabled(false);//设置是否允许超出边缘拉动
        
        //init JsApi
        mJsApiInterface = new JSApiInterface(this,"WebPageView",this);
        // Page scripts reach mJsApiInterface under the global name IZXAPP.
        webview.addJavascriptInterface(mJsApiInterface, "IZXAPP");
        pullWebview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>()  
        {  
        	@Override
			public void onRefresh(PullToRefreshBase<WebView> refreshView)  
        	{  
        		// pull_state is set after reload() is requested; onPageStarted reads it to
        		// suppress the loading dialog for this reload.
        		webview.reload(); 
        		pull_state = true;
        	}  
         }); 
        
        /******js使用******/
        mJsApiInterface.set_webView(webview);
        mJsApiInterface.set_inputBox(squareInputBox);
        mJsApiInterface.set_pullWebView(pullWebview);
        mJsApiInterface.set_faceView(faceLayout);
        mJsApiInterface.set_enableControl(ibtnFace, myTv, btnSendMsg);
        // The bridge gets uiHandler, so bridge calls can post message codes that handleMessage
        // processes on the main thread.
        mJsApiInterface.set_handler(uiHandler);
        mJsApiInterface.set_webPageBtn(headerBtnLeftBack);
    	mJsApiInterface.set_webPageShareBtn(headerRightBtn);
    	
        webview.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returns whatever hideFaceView returns: true consumes the touch so the WebView
				// does not see it, false lets it through.
				return faceLayout.hideFaceView();
			}
        });
      //send_msg
      	btnSendMsg.setOnClickListener(new OnClickListener(){
  			@Override
  			public void onClick(View v) {
  				// JSONObject.quote escapes the text into a double-quoted JavaScript string
  				// literal, so quotes or newlines typed by the user cannot break the IZXJS_SendMsg
  				// call.
  				webview.loadUrl("javascript:IZXJS_SendMsg("+JSONObject.quote(myTv.getText().toString())+")");
  				faceLayout.hideFaceView();
  				myTv.setText("");
  			}
          });
			
			//download
		    webview.setDownloadListener(new DownloadListener() {
		            // Downloads are not handled in the WebView; the URL is passed to whichever app
		            // handles ACTION_VIEW for it.
		            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {  
		                Uri uri = Uri.parse(url);  
		                Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
		                startActivity(intent);     
		            }  
		        });  
		  //返回
		  headerBtnLeftBack.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(webview.canGoBack()){
						webview.goBack();
					}else finish();
				}
	       });
		//分享
		  headerRightBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Share text and URL are read from per-user settings under MainBox keys; the
					// same text fills both the title and the details of the dialog.
					String share_text = UserConfig.getUserString(mContext, MainBox.squareShareTextKey);
					String share_url  = UserConfig.getUserString(mContext, MainBox.squareShareUrlKey);
       				ShareDialog shareDialog = new ShareDialog(mContext,R.style.Dialog_loading);
       				shareDialog.setCanceledOnTouchOutside(true);
       				shareDialog.setCancelable(true);
       				shareDialog.setText(share_text);
       				shareDialog.setDetails(share_text);
       				shareDialog.setUrl(share_url);
       				shareDialog.setShareType(1);
       				shareDialog.show();  
				}
	       });
    }
	
	/**
	 * Back walks the WebView history first and closes the activity only at the first page;
	 * returning true consumes the key either way.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(webview.canGoBack()){
				webview.goBack();
			}else finish();
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	} 

	@Override
	protected void onResume() {
		super.onResume();
		// Loads the start URL only when nothing has loaded yet or the start page is showing, so
		// returning from another screen keeps any page reached by navigation. Example: after going
		// from url to url+"list", resume does not reload.
		String cur_url = webview.getUrl();
		if(CommonUtils.isEmpty(cur_url) || cur_url.equals(url))//刚启动时
			webview.loadUrl(url);
		/******shake******/
		if (mShakeListener != null)
			mShakeListener.register();
		IntentFilter mFilter = new IntentFilter();   
		mFilter.addAction(WEBVIEW_GOBACK);   
		// Registered here and unregistered in onPause; the two calls must stay paired or
		// unregisterReceiver fails.
		this.registerReceiver(mReceiver, mFilter);
		/*hide send image button*/
		faceLayout.setHideSendImageBtnStatus(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mShakeListener != null)
			mShakeListener.unregister();
		this.unregisterReceiver(mReceiver);
		faceLayout.setHideSendImageBtnStatus(false);
	}
	
	/**
	 * Broadcast action asking this screen to step back in its web history.
	 */
	private final static String WEBVIEW_GOBACK = "com.galtaza.activity.square.webview.goback";
	private final long firstTime = 0;  
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A matching action steps back when history exists; otherwise, including any other
			// action, the activity finishes.
			if(WEBVIEW_GOBACK.equals(action) && webview.canGoBack()){
				webview.goBack();
			}else finish();
		}
	};

    
     /**
      * Keeps same-host pages in the WebView and resets the native UI on each page load.
      */
     private class HelloWebViewClient extends WebViewClient {
    	 @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	Uri target = Uri.parse(url);
        	String host = target.getHost();
        	if(host != null && WebPageView.this.url != null && !host.equalsIgnoreCase(Uri.parse(WebPageView.this.url).getHost())){
        		startActivity(new Intent(Intent.ACTION_VIEW, target));
        		return true;
        	}
        	view.loadUrl(url);
        	return true;
        }
    	 
    	 @Override
       public void onPageStarted(WebView view, String url, Bitmap favicon) {
           super.onPageStarted(view, url, favicon);
           // Each new page hides the share button, input bar and face panel; the page must show
           // them again through the bridge if it needs them.
           headerRightBtn.setVisibility(View.GONE);
           squareInputBox.setVisibility(View.GONE);
           faceLayout.hideFaceView();
           // Dialog 6 is the loading dialog; it is skipped during pull-to-refresh, which shows its
           // own indicator.
           if(!pull_state)
        	   showDialog(6);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {  
        	dismissMyDialog(-1);
            pull_state = false;
            // At the first page of history, the back button's label is reset to the default "返回"
            // in case setLeftBtnTitle changed it.
            if(!webview.canGoBack()){
            	headerBtnLeftBack.setText("返回");
            }
        }       
    }
    
    public class MyShakeListener implements ShakeManager.OnShakeListener {
		@Override
		public void onShake() {
			// Forwards a device shake to the page's IZXJS_Shack function; the sensor is registered
			// only between onResume and onPause.
			webview.loadUrl("javascript:IZXJS_Shack()");
		}
	}

    /**
     * 更新标题
     */
    public void setLeftBtnTitle(final String title,final boolean canBack){
    	// Posts to the UI thread so callers on any thread can change the header. canBack shows the
    	// title on the back button; otherwise it shows the plain title view and hides the button.
    	WebPageView.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(canBack){
					headerBtnLeftBack.setText(title);
					headerRlLeft.setVisibility(View.GONE);
					headerBtnLeftBack.setVisibility(View.VISIBLE);
				}else{
					headerRlLeftTv.setText(title);
					headerRlLeft.setVisibility(View.VISIBLE);
					headerBtnLeftBack.setVisibility(View.GONE);
				}
			}
    	});
    }
    private PullToRefreshWebView pullWebview;
    /**
     * Request id returned by checkUpdate; onReponse compares against it to recognise the update
     * reply.
     */
    private Object upgradeID;
    /**
     * Created on the main thread with the activity, so each message code runs there. Code 1 ends
     * the loading dialog after a cache clear, 2 reports the app is current, 5 starts an update
     * check, and 6 tries to log in again. Other codes are ignored.
     */
    public Handler uiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1://清理缓存
				dismissMyDialog(-1);
				CommonUtils.showToast(mContext, getString(R.string.str_clear_cache_successful));			
				break;
			case 2:
				CommonUtils.showToast(mContext, getString(R.string.str_the_latest_version));
				break;
			case 5:
					checkUpdate();
				break;
			case 6:
				reLogin();
				break;
			default:
			}
		}
	};
	
	private void checkUpdate(){
		showDialog(6);
		// Builds "mod=ad&func=getUpdateClientInfo&form=" followed by JSON holding the channel and
		// version name; if building the JSON throws, the request is still sent with an empty form
		// value.
		StringBuilder sb = new StringBuilder();
		sb.append("mod=ad&func=getUpdateClientInfo");
		sb.append("&form=");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("channelid", HttpConnection.getMetaData(mContext, "UMENG_CHANNEL"));
			jsonObject.put("version", CommonUtils.getVersionName(mContext));
			sb.append(jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		upgradeID = httpService.sendRequestWithParams(this, 
									new String[]{"cmiajax/?", sb.toString()},
									null, 
									"REQUEST_TYPE_DATA", 
									"SERVER_TYPE_NORMAL");
	}
	
	@Override
	public void onReponse(final Object id, InputStream data) throws IOException {
		
		// The whole body is read before the request is cancelled, so the stream is consumed first.
		String str = new String(CommonUtils.readBytes(data));
		httpService.cancelRequest(id);
		//检查更新 start		
		if(id.equals(upgradeID)){
			dismissMyDialog(-1);
			try {
				Logger.warn("dev-test","setting--upgrade--str:"+str);
                JSONObject jsonObject = new JSONObject(str);
                int retcode = jsonObject.optInt("retcode");
                int curVerCode = CommonUtils.getVersionCode(mContext);
				// retcode 1 prompts only when the server's "ver" is higher than the installed
				// version code. Example: ver 12 against 11 shows the prompt; 11 against 11 shows
				// nothing at all. Any other retcode posts code 2 for the "latest version" toast.
				if(retcode == 1){//有更新
					JSONObject dataObj = jsonObject.optJSONObject("data");
					if (dataObj.has("ver_name") && dataObj.has("ver")) {
						int getVerCode = dataObj.getInt("ver");
						if (getVerCode > curVerCode) {// 有新版本
							String upContent = getString(R.string.str_update_new_version);
							// An empty or absent update_content falls back to the built-in update
							// text.
							if (dataObj.has("update_content") && !CommonUtils.isEmpty(dataObj.getString("update_content"))){
								upContent = dataObj.getString("update_content");
							}
							final String downUrl = dataObj.getString("dl_address");
							showUpgradeLayer(upContent, downUrl);
						}
					}
				}
				else {//无更新
					 uiHandler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				Logger.warn("dev-test","setting--upgrade--error:"+e);
				e.printStackTrace();
			}			
		}
		//检查更新 end
	}
	
	@SuppressLint("HandlerLeak")
	public void showUpgradeLayer(final String upContent,final String downUrl){
		WebPageView.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.warn("dev-test","setting---更新提示");
				// The dialog replies through this Handler; only what == 1 (confirm) starts
				// UpdateService with the download URL, and every other reply is ignored.
				CommonUtils.showConfirmDialog(mContext, getString(R.string.stt_notice_update), upContent, 2, new Handler() {
					@Override
					public void dispatchMessage(Message msg) {
						switch (msg.what) {
						case 1:// 更新
								Intent upIntent = new Intent(mContext, UpdateService.class);
								upIntent.putExtra("url", downUrl);
								startService(upIntent);
								break;
						default:
								break;
						}
					}
				});
			}
		});
	}
	
	private void reLogin(){
		// On success, broadcasts "com.activity.square.refresh" with reloadUrl=true so receivers
		// can reload. On failure, shows a prompt to log in again, whose reply handler takes no
		// action.
		boolean relogin = httpService.reLogin();
		if(relogin){//登陆成功
			Intent intent = new Intent();
			intent.setAction("com.activity.square.refresh");
			intent.putExtra("reloadUrl", true);
			sendBroadcast(intent);
		}
		else{//登陆失败
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					CommonUtils.showConfirmDialog(mContext, "请重新登陆后再次尝试", 1, new Handler(){

						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {

							default:
								break;
							}
						}
					});
				}
				
			});
		}
	}
}
