package com.galtaza.service.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolleyImageLoaderTest {

    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private VolleyImageLoader loader;

    @Before
    public void setUp() throws IOException {
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        final byte[] body = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/avatar.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                hits.incrementAndGet();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        FileSyncer syncer = new FileSyncer();
        syncer.init(RuntimeEnvironment.getApplication());
        loader = syncer.getImageLoader();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper until the check holds, as Volley delivers there from its threads. */
    private void waitFor(java.util.concurrent.Callable<Boolean> check) throws Exception {
        for (int i = 0; i < 200 && !check.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    @Test
    public void imageIsShownThenServedFromMemory() throws Exception {
        final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        loader.loadImage(url("/avatar.png"), VolleyImageLoader.getImageListener(view));
        waitFor(() -> view.getDrawable() != null);
        assertEquals(4, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

        ImageView again = new ImageView(RuntimeEnvironment.getApplication());
        loader.loadImage(url("/avatar.png"), VolleyImageLoader.getImageListener(again));
        assertNotNull(again.getDrawable());
        assertEquals(1, hits.get());
    }

    @Test
    public void missingImageReportsError() throws Exception {
        final VolleyError[] error = new VolleyError[1];
        loader.loadImage(url("/missing.png"), new VolleyImageLoader.ImageLoadListener() {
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
        assertEquals(404, error[0].networkResponse.statusCode);
    }
}
