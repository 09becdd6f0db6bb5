/*
 * Draws an arc that sweeps from 0 to 360 degrees over a set time, starting at a given angle. start
 * posts a runnable to a background HandlerThread, which adds 50 ms per tick, redraws through
 * postInvalidate and reports a step to the listener every 500 ms. onDraw turns the elapsed share
 * into the sweep. Detaching quits the thread, and reattaching builds a new one that resumes an
 * unfinished run.
 */
package com.galtaza.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.View;

import com.galtaza.R;

public class CircleRotateImageView extends View{
	public CircleRotateImageView(Context context) {
		super(context);
		init();
	}
	public CircleRotateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public CircleRotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public void setOnNextAnimationComplete(OnNextAnimationComplete onNextAnimationComplete) {
		this.animationComplete = onNextAnimationComplete;
		currentTime=0;
	}
	private Paint paint;
	private int outCircle,inCircle;
	private RectF rect;
	private float ovallen;
	private HandlerThread handlerThread;
	private Handler handler;
	private Runnable runnable;
	private float totalTime=3000;
	private int currentTime=0;
	private OnNextAnimationComplete animationComplete;	
	private void init() {
		outCircle = getResources().getDimensionPixelSize(R.dimen.global_px138dp);
		inCircle= getResources().getDimensionPixelSize(R.dimen.global_px120dp);
		// The stroke width is half the difference of the two sizes, and the rect is inset by half
		// the stroke so the stroke stays inside the outCircle square: sizes of 138 and 120 px give
		// a 9 px stroke and a rect from 4.5 to 133.5.
		ovallen=(outCircle-inCircle)/2f;
		paint = new Paint();
		paint.setAntiAlias(true); // 抗锯齿
		paint.setColor(getResources().getColor(R.color.global_font_color1));
		paint.setStyle(Paint.Style.STROKE);//描边
		paint.setStrokeWidth(ovallen);
		rect=new RectF(ovallen/2f,ovallen/2f, outCircle-ovallen/2f, outCircle-ovallen/2f);
		// 在后台线程中每50毫秒推进一次进度并重绘
        handlerThread = new HandlerThread("rotate");  
        handlerThread.start();  
        handler = new Handler(handlerThread.getLooper());
        runnable=new Runnable() {
			public void run() {
				currentTime+=50;//时间求和
				postInvalidate();
				// The listener is called without a null check, so one must be set before start;
				// with totalTime 3000 a run takes 60 ticks and reports steps 1 to 6.
				if(currentTime %500==0){
					animationComplete.onAnimationComplete(currentTime/500);
				}
				//自然结束
				if(currentTime==totalTime){
					handler.removeCallbacks(this);
					if(!isSelf){
						handlerThread.quit();
					}
				}else{
					handler.postDelayed(this, 50);
				}
			}
		};
	}
	private boolean isSelf=false;
	private float startAngle;
	public void start(float totalTime,float startAngle,boolean isSelf) {
		// A new run is accepted only when idle or finished, so calls made during a run are
		// ignored; setOnNextAnimationComplete resets currentTime to 0 and so reopens this guard.
		if(currentTime<=0 || currentTime==this.totalTime){
			this.totalTime=totalTime;//时长
			this.startAngle=startAngle;//起始角度
			currentTime=0;
			this.isSelf=isSelf;
			handler.post(runnable);
		}

	}
	private boolean detached=false;
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(detached){
			detached=false;
			handlerThread = new HandlerThread("rotate");
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper());
			// The runnable reads the handler field on each tick, so it picks up this new handler.
			if(currentTime>0 && currentTime!=totalTime){
				handler.post(runnable);
			}
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		handlerThread.quit();
		detached=true;
		super.onDetachedFromWindow();
	}
	public void setSexColor(int colorResid){
		paint.setColor(getResources().getColor(colorResid));
	}
	@Override
	protected void onDraw(Canvas canvas) {
		float angle =  (currentTime/totalTime)*360;
		canvas.drawArc(rect, startAngle, angle, false, paint);
	}
	public interface OnNextAnimationComplete{
		public void onAnimationComplete(int step);
	}
}
