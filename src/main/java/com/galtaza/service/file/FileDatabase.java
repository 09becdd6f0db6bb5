package com.galtaza.service.file;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the Universal Image Loader that screens show photos with, and its display options for
 * big photos and for thumbnails. Both keep images in memory and on disk; thumbnails are decoded
 * with half the bytes per pixel.
 */
public class FileDatabase {

    public DisplayImageOptions bigPhotoOptions;

    public DisplayImageOptions smallPhotoOptions;

    protected ImageLoader database;

    public void init(Context context) {
        bigPhotoOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        smallPhotoOptions = new DisplayImageOptions.Builder().cloneFrom(bigPhotoOptions)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // A loader of its own, not the shared ImageLoader.getInstance(); the constructor is protected.
        database = new ImageLoader() {};
        database.init(new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(bigPhotoOptions)
                .build());
    }

    public ImageLoader getDatabase() {
        return database;
    }
}
