/*
 * Loads image files into Bitmaps on a background thread, shrinks them toward a requested size, and
 * keeps them in a shared in-memory LRU cache sized to a quarter of the heap. On a cache hit the
 * caller gets the Bitmap back at once. On a miss it gets null, and the decoded Bitmap arrives
 * later through LoadCallback on the caller's own thread by way of a Handler. Decoding runs on one
 * worker thread, so loads are handled one at a time in submission order. Bitmaps that leave the
 * cache are wrapped in soft references and added to a public static set.
 */
package com.galtaza.activity.imagescan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapLoader {
    // 方便清除Bitmap的缓存引用
    public static final HashSet<SoftReference<Bitmap>> recycledBitmaps = new HashSet<SoftReference<Bitmap>>();
    // Bitmap的内存缓存
    private LruCache<String, Bitmap> memoryCache;
    // 执行加载图片任务的线程池
    private final ExecutorService executor = Executors.newFixedThreadPool(1);

    private BitmapLoader() {
        // 获取最大的运行内存
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // 给内存缓存一个运行内存的1/4大小
        int cacheSize = maxMemory / 4;

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            // Runs both when an entry is evicted for space and when put replaces an existing key.
            // In either case the old Bitmap is wrapped in a SoftReference and kept in
            // recycledBitmaps.
            @Override
            protected void entryRemoved(boolean evicted, String key,
                    Bitmap oldValue, Bitmap newValue) {
                // 把移除的Bitmap添加到软引用，方便清理内存
                recycledBitmaps.add(new SoftReference<Bitmap>(oldValue));
            }

            /**
             * 获取Bitmap的大小
             */
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Reports size in KB to match the cache budget. Example: a 1000x500 bitmap with
                // 4000 row bytes gives 4000 × 500 / 1024 = 1953. Because of integer division, a
                // bitmap under 1 KB counts as 0.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    /**
     * Created eagerly when the class loads, so a single cache and a single worker thread serve the
     * whole process.
     */
    private static BitmapLoader instance = new BitmapLoader();

    public static BitmapLoader getInstance() {
        return instance;
    }

    public interface LoadCallback {
        void onBitmapLoaded(Bitmap bitmap, String path);
    }

    /**
     * Loads at full size: with no Point both target dimensions are 0, and calculateInSampleSize
     * then returns 1.
     */
    public Bitmap loadBitmap(String path, LoadCallback mCallBack) {
        return loadBitmap(path, null, mCallBack);
    }

    public Bitmap loadBitmap(final String path, final Point mPoint,
            final LoadCallback mCallBack) {
        // A hit returns here without calling the callback. A miss returns null and the callback
        // fires after decoding.
        Bitmap bitmap = this.getMemoryCache(path);
        // The no-argument Handler binds to the calling thread's Looper. So loadBitmap must be
        // called on a thread that has one, and the callback runs on that thread. On a miss,
        // mCallBack must not be null.
        final Handler mHander = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                mCallBack.onBitmapLoaded((Bitmap) msg.obj, path);
            }
        };

        if (bitmap == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // BitmapFactory.decodeFile returns null when the file cannot be decoded. The
                    // callback then receives null, and putMemoryCache stores nothing.
                    Bitmap mBitmap = decodeSampledBitmap(path,
                            mPoint == null ? 0 : mPoint.x,
                            mPoint == null ? 0 : mPoint.y);
                    Message msg = mHander.obtainMessage();
                    msg.obj = mBitmap;
                    mHander.sendMessage(msg);
                    // The result is cached after the message is posted. Two calls for the same
                    // uncached path both queue a decode, and putMemoryCache keeps only the first
                    // Bitmap.
                    putMemoryCache(path, mBitmap);
                }
            });
        }
        return bitmap;
    }

    /**
     * 将图片添加到内存缓存
     * 
     * @param key
     * @param bitmap
     *            要缓存的图片
     */
    private void putMemoryCache(String key, Bitmap bitmap) {
        // Skips keys that are already cached, so an earlier Bitmap is never replaced and
        // entryRemoved is not triggered.
        if (this.getMemoryCache(key) == null) {
            if (bitmap != null)
                memoryCache.put(key, bitmap);
        }
    }

    /**
     * 获取缓存的图片
     * 
     * @param key
     * @return
     */
    private Bitmap getMemoryCache(String key) {
        return memoryCache.get(key);
    }

    /**
     * 压缩图片
     * 
     * @param path
     * @param viewWidth
     * @param viewHeight
     * @return
     */
    private Bitmap decodeSampledBitmap(String path, int viewWidth,
            int viewHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: it fills outWidth and outHeight without allocating pixel memory, so
        // calculateInSampleSize can read the raw size cheaply.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, viewWidth,
                viewHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 计算缩放比例
     * 
     * @param options
     * @param viewWidth
     * @param viewHeight
     * @return
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
            int viewWidth, int viewHeight) {
        // A zero in either dimension means no target size, so the image is decoded at full size.
        if ((viewWidth == 0) || (viewHeight == 0)) {
            return 1;
        }
        // Raw image's width and height
        final int width = options.outWidth;
        final int height = options.outHeight;

        int inSampleSize = 1;
        // Worked example: a 2000x1000 image for a 400x300 view gives widthRatio round(5.0)=5 and
        // heightRatio round(3.33)=3, so 3 is returned. An image no larger than the view in both
        // dimensions keeps 1.
        if (width > viewWidth || height > viewHeight) {
            // Calculate ratios of width and height
            final int widthRatio = Math.round((float) width
                    / (float) viewWidth);
            final int heightRatio = Math.round((float) height
                    / (float) viewHeight);

            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee a final image with both dimensions larger than or equal
            // to the requested height and width.
            inSampleSize = (widthRatio < heightRatio ? widthRatio : heightRatio);
        }
        return inSampleSize;
    }
}
