package com.d.a.b.f;

import android.view.View;

import com.d.a.b.a.b;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Stand-in for the app's obfuscated copy of Universal Image Loader's SimpleImageLoadingListener: the
 * served class, whose failure callback hands the app its obfuscated FailReason.
 */
public class d extends SimpleImageLoadingListener implements a_2 {
    @Override
    public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        onLoadingFailed(imageUri, view, new b(failReason));
    }

    public void onLoadingFailed(String imageUri, View view, b failReason) {
    }
}
