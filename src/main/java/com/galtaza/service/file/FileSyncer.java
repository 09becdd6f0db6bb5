package com.galtaza.service.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Builds the app's Volley request queue (with its disk cache under the app's cache folder) and
 * the image loader over it, which keeps loaded images in memory up to an eighth of the heap.
 */
public class FileSyncer {

    protected VolleyImageLoader imageLoader;

    public void init(Context context) {
        final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(
                (int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
        imageLoader = new VolleyImageLoader(Volley.newRequestQueue(context), new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return bitmaps.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                bitmaps.put(url, bitmap);
            }
        });
    }

    public VolleyImageLoader getImageLoader() {
        return imageLoader;
    }
}
