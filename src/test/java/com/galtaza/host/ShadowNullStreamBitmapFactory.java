/*
 * The host's part, not the app's: Android's BitmapFactory.decodeStream answers null for a null
 * stream (a picture the file cache no longer holds under that name), which the app checks for;
 * Robolectric's throws. Registered in robolectric.properties.
 */
package com.galtaza.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

@Implements(BitmapFactory.class)
public class ShadowNullStreamBitmapFactory extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        return is == null ? null : ShadowBitmapFactory.decodeStream(is, outPadding, opts);
    }
}
