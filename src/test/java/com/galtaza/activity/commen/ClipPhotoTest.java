/*
 * Drives the photo clipping activity under Robolectric with a generated PNG and checks both
 * outcomes the avatar flow relies on. setUp gives the emulated connectivity service an active
 * Wi-Fi network before any activity is built. clipPhoto writes a blank image of the requested size
 * into the cache directory and packs the clip bounds into the intent, and each test builds the
 * activity from that intent. A 600 by 400 photo yields a square clip of at least 280 pixels next
 * to the unclipped photo, while a 200 by 300 photo is refused with the small-photo result code.
 */
package com.galtaza.activity.commen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galtaza.R;
import com.galtaza.service.ServiceLocator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ClipPhotoTest {

    @Before
    public void setUp() {
        // A device's active network has a type name, which the file cache asks for.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The factory arguments carry no type name, so the name is written into the field by
        // reflection on the next line.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // This runs in @Before, so every activity built in a test already sees this network as
        // active.
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
    }

    /** What the avatar screens send: a picked photo, cut square between 280 and 1024 pixels. */
    private Intent clipPhoto(int width, int height) throws IOException {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // A new TYPE_INT_RGB image has all pixels zero, which is enough here because only its
        // width and height matter to the clip bounds.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", photo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipPhoto.class);
        intent.putExtra("path", photo.getPath());
        intent.putExtra("minWidth", 280);
        intent.putExtra("minHeight", 280);
        intent.putExtra("maxWidth", 1024);
        intent.putExtra("maxHeight", 1024);
        intent.putExtra("isSquare", true);
        intent.putExtra("isAvatar", true);
        return intent;
    }

    @Test
    public void photoIsClippedToASquareAvatar() throws IOException {
        // setup() runs create, start and resume, so the activity has read its extras and laid out
        // the OK button before the click.
        ClipPhoto activity = Robolectric.buildActivity(ClipPhoto.class, clipPhoto(600, 400)).setup().get();
        activity.findViewById(R.id.clip_photo_btn_ok).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The registration reads the clip back from the file cache by this key.
        String path = shadow.getResultIntent().getStringExtra("path");
        assertEquals(ServiceLocator.getInstance(activity).getFileStore().getFilePath("clip_photo_temp"), path);
        Bitmap clip = BitmapFactory.decodeFile(path);
        assertEquals(clip.getWidth(), clip.getHeight());
        assertTrue(clip.getWidth() >= 280);
        // The avatarPath extra points to the whole photo, which keeps its width of 600, alongside
        // the clipped square.
        Bitmap whole = BitmapFactory.decodeFile(shadow.getResultIntent().getStringExtra("avatarPath"));
        assertEquals(600, whole.getWidth());
    }

    @Test
    public void photoBelowTheMinimumReturns500() throws IOException {
        ClipPhoto activity = Robolectric.buildActivity(ClipPhoto.class, clipPhoto(200, 300)).setup().get();
        // A width of 200 is below minWidth 280, so the result code is already set once setup()
        // returns, with no click at all.
        assertEquals(ClipPhoto.RESULT_PHOTO_SMALL, shadowOf(activity).getResultCode());
    }
}
