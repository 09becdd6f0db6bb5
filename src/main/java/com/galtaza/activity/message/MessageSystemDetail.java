/*
 * Shows one system message. onCreate reads the iid extra and an optional from extra, then calls
 * loadDetail, which requests the message with autostatus=1 and keeps the request id. onReponse
 * forwards a matching reply to handler, which sets the title, loads the content as HTML into the
 * WebView and then calls dismissMyDialog. Back, from either the header button or the hardware key,
 * goes through goBack, which reopens MainBox on its messageBox tab only when from is "notifybar".
 */
package com.galtaza.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.activity.MainBox;
import com.galtaza.log.Logger;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 系统消息详情
 * 
 */
public class MessageSystemDetail extends BaseActivity implements
		OnClickListener, ResponseCallback {

	private Button headerLeftButton;

	private TextView titleView;
	private WebView contentView;

	private String messageId;

	private Object requestId;
	private String content;

    /**
     * Defaults to "messageSystem"; goBack checks only for "notifybar", so any other value just
     * finishes the screen.
     */
    private String from = "messageSystem";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_system_detail);
		mContext = this;

		headerLeftButton = (Button) findViewById(R.id.header_btn_left);
		
		titleView = (TextView) findViewById(R.id.messageSystemDetailTitle);
		contentView = (WebView) findViewById(R.id.messageSystemDetailContent);
		contentView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		contentView.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
		
		// header
		headerLeftButton.setText("系统消息");
		headerLeftButton.setCompoundDrawablesWithIntrinsicBounds( getResources().getDrawable(R.drawable.icn_back), null, null, null);

        // Without an iid extra, messageId stays null and string concatenation puts iid=null into
        // the request.
        if (getIntent().hasExtra("iid")) {
			messageId = getIntent().getStringExtra("iid");
		}

        if (getIntent().hasExtra("from")) {
            from = getIntent().getStringExtra("from");
        }

        loadDetail();
		
        headerLeftButton.setOnClickListener(this);
	}

    /**
     * Synchronized like onReponse, so a reply delivered on another thread sees the assigned
     * requestId.
     */
    public synchronized void loadDetail() {
        String messageId = this.messageId;
        requestId = httpService.sendRequestWithParams(this, new String[] { "cmiajax/?", "mod=msg&func=get_sysmsg&iid=" +  messageId + "&autostatus=1"} , null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");

        showDialog(6);
    }

	@Override
	public synchronized void onReponse(Object id, InputStream data) throws IOException {
		String str = new String(CommonUtils.readBytes(data));
		// Replies to other requests are read but otherwise ignored.
		if (id.equals(requestId)) {
			httpService.cancelRequest(id);
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.obj = str;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			goBack();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Created on the main thread during activity construction, so handleMessage runs there and may
	 * touch the views.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
                try {
                    String str = msg.obj.toString();
					
                    Logger.warn("debug-test", "messageSystemDetail-str:" + str);

					JSONObject result = new JSONObject(str);

					int retcode = result.optInt("retcode");
					// A reply with another retcode leaves the views blank and shows no toast; a
					// missing data object throws, and the catch shows the data-error toast.
					if (retcode == 1) {
						JSONObject data = result.optJSONObject("data");
						
						String title = data.optString("title");
                        content = data.optString("content");
						
                        titleView.setText(title);
                        // A null base URL with text/html and utf-8 renders the content string as
                        // HTML.
                        contentView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					CommonUtils.showToast(MessageSystemDetail.this, getString(R.string.str_data_error));
				}

				// Reached on both success and failure.
				dismissMyDialog(-1);
				break;
			}
		}
	};

    public void goBack() {
        if (from.equals("notifybar")) {
            Intent mainIntent = new Intent(mContext,MainBox.class) ;
            mainIntent.putExtra("tabName","messageBox");
            startActivity(mainIntent);
        }
    	finish(true);
    }

}
