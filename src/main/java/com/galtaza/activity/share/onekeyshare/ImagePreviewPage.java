/*
 * Shows one bitmap, scaled to fit, on a translucent dark full-screen ImageView in the host
 * activity and closes on any tap. setPicture may be called before or after onCreate.
 */
package com.galtaza.activity.share.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import cn.sharesdk.framework.FakeActivity;

public class ImagePreviewPage extends FakeActivity implements View.OnClickListener {
	private Bitmap bitmap;
	private ImageView imageView;

	/** 设置图片 */
	public void setPicture(Bitmap pic) {
		bitmap = pic;
		if (imageView != null) {
			imageView.setImageBitmap(pic);
		}
	}

	@Override
	public void onCreate() {
		imageView = new ImageView(activity);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setBackgroundColor(0xC0000000);
		imageView.setOnClickListener(this);
		activity.setContentView(imageView);
		
		// A bitmap set before the view existed is applied here, unless it has since been recycled.
		if (bitmap != null && !bitmap.isRecycled()) {
			imageView.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}

}
