package com.d.a.b.f;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/** Stand-in for the app's obfuscated copy of Universal Image Loader's ImageLoadingListener; it is the served one. */
public interface a_2 extends ImageLoadingListener {
}
