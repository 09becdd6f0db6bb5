package com.galtaza.service.file;

import android.content.Context;
import android.graphics.Bitmap;

import com.d.a.b.d_2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the Universal Image Loader that screens show photos with, and its display options for
 * big photos and for thumbnails. Both keep images in memory and on disk; thumbnails are decoded
 * with half the bytes per pixel.
 */
public class FileDatabase {

    public DisplayImageOptions bigPhotoOptions;

    public DisplayImageOptions smallPhotoOptions;

    protected d_2 database;

    public void init(Context context) {
        bigPhotoOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        smallPhotoOptions = new DisplayImageOptions.Builder().cloneFrom(bigPhotoOptions)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        database = new d_2();
        database.init(new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(bigPhotoOptions)
                .build());
    }

    public d_2 getDatabase() {
        return database;
    }
}
