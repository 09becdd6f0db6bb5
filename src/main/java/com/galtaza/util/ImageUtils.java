package com.galtaza.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galtaza.activity.imagescan.BitmapLoader;

import java.io.File;

/**
 * Image sizes for display: fitting a size into a bound, and the sample size to decode a file at.
 */
public class ImageUtils {

    /**
     * The size scaled down so that its longer side is at most maxSize, as {width, height}. A size
     * that already fits is kept: 300x150 with 150 gives 150x75, 100x50 stays 100x50.
     */
    public static float[] calculateScaledSize(int width, int height, int maxSize) {
        float scale = Math.min(1f, (float) maxSize / Math.max(width, height));
        return new float[] { width * scale, height * scale };
    }

    public static float[] calculateScaledSize(Bitmap bitmap, int maxSize) {
        return calculateScaledSize(bitmap.getWidth(), bitmap.getHeight(), maxSize);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
        float[] size = calculateScaledSize(bitmap, maxSize);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) size[0]), Math.max(1, (int) size[1]), true);
    }

    /**
     * The inSampleSize that decodes the image file at about the given size, 1 when it is smaller.
     */
    public static int calculateInSampleSize(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return BitmapLoader.calculateInSampleSize(options, width, height);
    }
}
