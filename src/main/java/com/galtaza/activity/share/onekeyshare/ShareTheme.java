/*
 * The two share-panel styles, classic and sky blue.
 */
package com.galtaza.activity.share.onekeyshare;

public enum ShareTheme {
	/** 经典风格 */
	CLASSIC,

	/** 天蓝风格 */
	SKYBLUE
}
