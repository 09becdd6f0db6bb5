/*
 * Tests the Volley image loader that FileSyncer provides, against a backend replacement started on
 * a free port for each test and stopped after it. waitFor alternates short sleeps with main-looper
 * time until its check holds. One test shows a served image and then gets the same URL answered at
 * once from memory; the other expects an error for an image the server does not have.
 */
package com.galtaza.service.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.galtaza.server.BackendServer;

import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VolleyImageLoaderTest {

    private BackendServer server;
    private String base;
    private VolleyImageLoader loader;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(Files.createTempDirectory("backend").toFile());
        // Port 0 asks for a free port, and start returns the one chosen, which forms the base URL.
        base = "http://127.0.0.1:" + server.start(0) + "/";
        FileSyncer syncer = new FileSyncer();
        syncer.init(RuntimeEnvironment.getApplication());
        loader = syncer.getImageLoader();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until the check holds, as Volley delivers there from its threads. */
    private void waitFor(Callable<Boolean> check) throws Exception {
        // At most 200 rounds of a 20 ms sleep plus 200 ms of looper time; if the check never holds
        // it simply returns and the test's own assertion fails.
        for (int i = 0; i < 200 && !check.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    @Test
    public void imageIsShownThenServedFromMemory() throws Exception {
        final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        loader.loadImage(base + "common/default_m_150.png", VolleyImageLoader.getImageListener(view));
        waitFor(() -> view.getDrawable() != null);
        // The served default image is expected to be 150 pixels wide.
        assertEquals(150, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

        // Only the cache can answer before the main looper runs again.
        ImageView again = new ImageView(RuntimeEnvironment.getApplication());
        loader.loadImage(base + "common/default_m_150.png", VolleyImageLoader.getImageListener(again));
        // No looper time passes between the call and this check, so the drawable must have been
        // set during loadImage itself.
        assertNotNull(again.getDrawable());
    }

    @Test
    public void missingImageReportsError() throws Exception {
        final VolleyError[] error = new VolleyError[1];
        // Only the error is recorded; start and success are ignored.
        loader.loadImage(base + "img/999_150.jpg", new VolleyImageLoader.ImageLoadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResponse(VolleyImageLoader.VolleyImageResponse response, boolean isImmediate) {
            }

            @Override
            public void onErrorResponse(VolleyError e) {
                error[0] = e;
            }
        });
        waitFor(() -> error[0] != null);
        // Fails if no error arrived within waitFor's rounds.
        assertNotNull(error[0]);
    }
}
