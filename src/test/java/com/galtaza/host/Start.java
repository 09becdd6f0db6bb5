/*
 * The start command (README: mvn -B -o test -Dtest=Start). It does the host's part only: it
 * starts the backend replacement on the port the shipped settings name, lets Robolectric create
 * the manifest's Application, starts the manifest's launcher and, as Android would, each screen
 * the app starts after it. It prints the screen reached and saves its picture to
 * target/start.png. Tests use the same steps (launch, follow, newProcess, backend), knowing the
 * app, as the host does, by its manifest and settings.
 */
package com.galtaza.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.galtaza.server.BackendServer;
import com.galtaza.service.callback.ServerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServerConfig settings = new ServerConfig();
        settings.load(app, "http_config.xml");
        BackendServer server = new BackendServer(new File("target/server-data"));
        server.start(settings.port);
        try {
            Activity screen = follow(launch(), null).get();
            System.out.println("Screen reached: " + screen.getClass().getName());
            View root = screen.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            FileOutputStream out = new FileOutputStream("target/start.png");
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } finally {
            server.stop();
        }
    }

    /** Starts the manifest's launcher activity as the home screen does. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // A device has an Android id, a mounted memory card with room on it, and networks with
        // type names; Robolectric's has none of them.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);
        ConnectivityManager networks = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : networks.getAllNetworkInfo()) {
            ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
            .asSubclass(Activity.class), intent).setup();
    }

    /**
     * Runs the main thread and, as Android does, starts each screen the app opens and stops the
     * one it covers, until one of the class wanted opens (then returns it) or, with none wanted,
     * until no screen opened for two seconds (then returns the last). Gives up after 30 seconds.
     */
    public static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> screen,
            Class<?> wanted) throws Exception {
        long start = System.currentTimeMillis(), quietSince = start;
        while (System.currentTimeMillis() - start < 30000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                // An action alone: the package manager picks the activity whose filter takes it.
                next.setComponent(next.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
            }
            if (next != null && next.getComponent() != null) {
                ActivityController<? extends Activity> covered = screen.pause();
                screen = open(next);
                covered.stop();
                if (covered.get().isFinishing()) {
                    covered.destroy();
                }
                quietSince = System.currentTimeMillis();
                if (screen.get().getClass() == wanted) {
                    return screen;
                }
            } else if (wanted == null && System.currentTimeMillis() - quietSince > 2000) {
                return screen;
            } else {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("still on " + screen.get().getClass().getName());
    }

    /** Starts the backend replacement on a free port in a new folder and points the app's settings at it. */
    public static BackendServer backend() throws IOException {
        BackendServer server = new BackendServer(Files.createTempDirectory("backend").toFile());
        int port = server.start(0);
        FileWriter settings = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(),
            "http_config.xml"));
        settings.write("<server><host>127.0.0.1</host><port>" + port + "</port></server>");
        settings.close();
        return server;
    }

    /**
     * A new process: the app's singletons and counters start over, its files stay (Robolectric
     * keeps static fields from one run to the next).
     */
    public static void newProcess() throws Exception {
        Field locator = field("com.galtaza.service.ServiceLocator", "instance");
        Object services = locator.get(null);
        if (services != null) {
            Object http = services.getClass().getMethod("getHttpSession").invoke(services);
            http.getClass().getMethod("stop").invoke(http);
        }
        locator.set(null, null);
        ((Map<?, ?>) field("com.galtaza.util.MessageDatabase", "instances").get(null)).clear();
        field("com.galtaza.activity.AgentApplication", "totalCount").setLong(null, 0);
        field("com.galtaza.activity.AgentApplication", "newsCount").setLong(null, 0);
    }

    private static Field field(String type, String name) throws Exception {
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
