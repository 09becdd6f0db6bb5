/*
 * Pick-up animation screen: an image animates on open, and when that animation ends a bottle is
 * requested through ChatContact if a network is available. The handler given to ChatContact
 * receives what 2103 with a serialized PickupBottleInfo under the key "bottle". It validates the
 * bottle and posts what 1 on success or 2 on failure. On 1 the bottle image animates, and when
 * that ends this screen finishes and opens ReadBottle with the bottle; on 2 a busy toast appears.
 */
package com.galtaza.activity.driftbottle;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.galtaza.R;
import com.galtaza.activity.BaseActivity;
import com.galtaza.bean.Data;
import com.galtaza.bean.PickupBottleInfo;
import com.galtaza.service.chat.ChatContact;
import com.galtaza.util.CommonUtils;
import com.galtaza.util.NetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

@SuppressLint("HandlerLeak") 
public class PickupBottle extends BaseActivity {
	public static int flag;
	private ImageView yuwang;
	private ImageView laopingzi;
	private Animation myAnimation;
	private ChatContact currentContact;
	private Timer timer;
	private Button headerBtnLeft;
	Handler handler = new Handler() {
		
		// Held in the handler so the bottle parsed in the 2103 step is still available when the
		// case-1 animation ends and is passed to ReadBottle.
		private PickupBottleInfo bottle;
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			
			case 2103:
				
				// A missing bundle entry, null data or a failed cast throws here and becomes a
				// what-2 message, so the user sees the busy toast instead of a crash.
				try {
					bottle = (PickupBottleInfo) msg.getData().getSerializable(
							"bottle");
					Data data=bottle.getData();
					data.getAge();
					
					// Success is re-posted as a new what-1 message, so the animation starts in a
					// later handler pass.
					Message ms = new Message();
					ms.what = 1;
					handler.sendMessage(ms);
				} catch (final Exception e) {
					Message ms = new Message();
					ms.what = 2;
					handler.sendMessage(ms);

				}

				break;
			case 1:
				// The first animation is cancelled and yuwang hidden before laopingzi is shown and
				// animated.
				myAnimation.cancel();
				yuwang.setVisibility(View.GONE);
				laopingzi.setVisibility(View.VISIBLE);

				// 动画监听
				
				Animation myAnimationlao = AnimationUtils.loadAnimation(
						PickupBottle.this, R.anim.translatelao);
				laopingzi.setAnimation(myAnimationlao);
				myAnimationlao.start();
				// Fill-after keeps the bottle image at its end position until the screen closes.
				myAnimationlao.setFillAfter(true);
				myAnimationlao.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation arg0) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation arg0) {
						// Finishing before starting ReadBottle removes this screen from the back
						// stack, so Back from ReadBottle does not return here.
						PickupBottle.this.finish();
						Intent mIntent=new Intent(PickupBottle.this,ReadBottle.class);
						Bundle mBundle=new Bundle();
						mBundle.putSerializable("bottle", bottle);
						mIntent.putExtras(mBundle);
						PickupBottle.this.startActivity(mIntent);
					}
				});
				
				
				break;
			case 2:
				CommonUtils.showToast(PickupBottle.this,
						"同时捞瓶子的人太多了\n请稍后重试,或先去扔个瓶子");
				break;
			}
			super.handleMessage(msg);
		}

	};
	private void setPageTitle(String titleName) {
		headerBtnLeft.setText(titleName);
	}
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pickup_bottle);
		
		// ChatContact gets the application context and this handler, through which the pickup
		// result is expected.
		this.currentContact = new ChatContact(this.getApplicationContext(),
				handler);
		
		yuwang = (ImageView) this.findViewById(R.id.activity_pickup_yuwang);
		laopingzi = (ImageView) this
				.findViewById(R.id.activity_pickup_laopingzi);
		// The request is fired from this animation's end listener, so nothing is requested until
		// the animation finishes.
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.translate);
		yuwang.setAnimation(myAnimation);
		// 动画监听
		
		myAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// Without a network, no request is sent and only a toast is shown, leaving the
				// screen as it is.
				if (NetUtils.hasNetwork(PickupBottle.this)) {
					currentContact.requestBottle();
				} else {
					CommonUtils.showToast(PickupBottle.this, "网络状况不佳，请稍后重试");
				}
				
				
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onReponse(Object id, InputStream in) throws IOException {
		String result = new String(CommonUtils.readBytes(in));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press finishes the screen; key repeats from a held button fall
		// through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
