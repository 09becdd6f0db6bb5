package com.d.a.b;

import android.widget.ImageView;

import com.d.a.b.f.a_2;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Stand-in for the app's obfuscated copy of Universal Image Loader's ImageLoader: the served class
 * (its real names answer too), with the obfuscated names the app calls. Call init before use.
 */
public class d_2 extends ImageLoader {
    public d_2() {
    }

    /** displayImage */
    public void a(String uri, ImageView imageView, ImageLoadingListener listener) {
        displayImage(uri, imageView, listener);
    }

    /** loadImage */
    public void a(String uri, a_2 listener) {
        loadImage(uri, listener);
    }

    /** clearMemoryCache */
    public void d() {
        clearMemoryCache();
    }

    /** pause */
    public void g() {
        pause();
    }

    /** resume */
    public void h() {
        resume();
    }

    /** stop */
    public void i() {
        stop();
    }
}
