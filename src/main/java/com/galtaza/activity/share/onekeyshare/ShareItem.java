/*
 * Plain public holder for one share entry's icon, title, thumbnail and click listener.
 */
package com.galtaza.activity.share.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

public class ShareItem {

	/** 图标 */
	public Bitmap icon;
	
	/** 显示的名称 */
	public String title;
	
	/** 缩略图 */
	public Bitmap thumbnail;

	/** 点击事件 */
	public View.OnClickListener clickListener;
}
