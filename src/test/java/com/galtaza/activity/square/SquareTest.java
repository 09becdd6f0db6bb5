/*
 * Tests the square tab against a backend server started for each test, with one member logged in
 * and a second member, Bob, registered. The WebView renders nothing here, so the square page is
 * fetched over HTTP from the URL it last loaded. The link with a given text is found in that page,
 * and the method it names is called by reflection on the "IZXAPP" bridge. Each test then checks
 * what the app did in response: the activity it started next, a toast, a dialog, or the started
 * update service and the install screen.
 */
package com.galtaza.activity.square;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.galtaza.R;
import com.galtaza.activity.commen.WebPageView;
import com.galtaza.activity.homepage.HomeMain;
import com.galtaza.activity.topic.TopicActivity;
import com.galtaza.host.Member;
import com.galtaza.host.Start;
import com.galtaza.server.Accounts;
import com.galtaza.server.BackendServer;
import com.galtaza.service.pushservice.MyPushUtils;
import com.galtaza.service.update.UpdateService;
import com.galtaza.widget.pulltorefresh.PullToRefreshWebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The square tab: the hybrid page the server serves, whose links call the app's IZXAPP bridge, and the update check. */
@RunWith(RobolectricTestRunner.class)
public class SquareTest {
    private BackendServer server;
    private ActivityController<? extends Activity> mainBox;
    private Activity square;

    /**
     * Runs before each test, so every test starts from the square tab of a fresh login with both
     * accounts already on the server.
     */
    @Before
    public void logIn() throws Exception {
        server = Start.backend();
        Accounts.add(server, "13800000001", "secret1");
        Accounts.member(server, "13800000002", "1", "Bob", "1988-1-1", 1);
        mainBox = Member.logIn("13800000001", "secret1");
        square = Member.tab(mainBox.get(), R.id.main_box_tab_square, "square");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Taps the page's link with the text given, as the WebView would run it: the page is read from
     * the URL the square loaded, and the bridge method its link names is called with its arguments.
     */
    private void tap(String text) throws Exception {
        tap(square, text);
    }

    /**
     * Shared by the square and by a WebPageView opened from a push, since both hold their WebView
     * under the squareWebview id.
     */
    private static void tap(Activity screen, String text) throws Exception {
        WebView web = ((PullToRefreshWebView) screen.findViewById(R.id.squareWebview)).getRefreshableView();
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL is the assertion message, so a failure shows which page was actually loaded.
        assertTrue(url, url.contains("/hybridApp/?session_id="));
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The text is put into the pattern unescaped, so it must hold no regex metacharacters. For
        // a link written as javascript:IZXAPP.m('7','x')">Bob<, group 1 is m and group 2 is
        // '7','x'.
        Matcher link = Pattern.compile("javascript:IZXAPP\\.(\\w+)\\(([^)]*)\\)\">" + text + "<").matcher(page);
        assertTrue(page, link.find());
        // Quotes are dropped and the rest is split on commas, so every argument is a String.
        // '7','x' becomes {"7","x"}, an empty group becomes no arguments, and a space after a
        // comma is kept.
        Object[] args = link.group(2).isEmpty() ? new Object[0] : link.group(2).replace("'", "").split(",");
        Object bridge = shadowOf(web).getJavascriptInterface("IZXAPP");
        // Every public method with that name and argument count is called, overloads included. If
        // none matches, nothing is called and no error is raised.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(link.group(1)) && m.getParameterCount() == args.length) {
                m.invoke(bridge, args);
            }
        }
        // Gives the app's network threads time to answer before the test checks the next screen.
        Member.idle(1500);
    }

    @Test
    public void thePagesLinksOpenTheNativeScreensTheyName() throws Exception {
        tap("Bob");
        assertEquals("Bob", Start.follow(mainBox, HomeMain.class).get().getIntent().getStringExtra("nickname"));
        tap("Topics");
        Start.follow(mainBox, TopicActivity.class);
    }

    @Test
    public void aWebPageAPushNamesOpensInTheAppAndItsLinksCallTheBridge() throws Exception {
        WebView web = ((PullToRefreshWebView) square.findViewById(R.id.squareWebview)).getRefreshableView();
        HashMap<String, String> push = new HashMap<String, String>();
        // The push carries cmd "131" and the square's own URL, which MyPushUtils turns into the
        // intent that starts a WebPageView.
        push.put("cmd", "131");
        push.put("url", shadowOf(web).getLastLoadedUrl());
        ActivityController<? extends Activity> page = Robolectric.buildActivity(WebPageView.class,
            MyPushUtils.getIntent(square, push)).setup();
        // Links on the pushed page must reach the same bridge, so tapping Bob there opens the
        // member's page just as it does on the square.
        tap(page.get(), "Bob");
        assertEquals("Bob", Start.follow(page, HomeMain.class).get().getIntent().getStringExtra("nickname"));
    }

    @Test
    public void anUpdateNewerThanTheAppIsOfferedAndDownloaded() throws Exception {
        tap("Check for updates");
        // With no release stored on the server, the check reports that the app is already the
        // latest version.
        assertEquals(square.getString(R.string.str_the_latest_version), ShadowToast.getTextOfLatestToast());

        byte[] apk = "a new version".getBytes(StandardCharsets.UTF_8);
        // Stores a release with version code 2 and the APK bytes, which the next check offers in a
        // dialog whose message is the release notes.
        Accounts.release(server, 2, "1.1", "Faster chat", "galtaza-1.1.apk", apk);
        tap("Check for updates");
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Faster chat", shadowOf(offer).getMessage());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Member.idle(200);
        // Robolectric only records started services, so the last recorded intent is taken as the
        // download and run by hand in an UpdateService.
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        Intent download = started.get(started.size() - 1);
        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        Intent install = null;
        // Polls for at most 100 rounds of about 100 ms each, stopping at the first activity the
        // download starts.
        for (int i = 0; i < 100 && install == null; i++) {
            Member.idle(100);
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file named by the install intent's data must hold exactly the bytes the release
        // served.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }
}
