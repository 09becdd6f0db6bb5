/*
 * Drives the app end to end under Robolectric against the BackendServer that Start.backend() runs.
 * In each test one account is logged in through the service pool while a second account acts over
 * HTTP. The tests then check what reaches the logged-in side as notifications, dialogs, started
 * services and screens. Setup does not return until push is bound, so later sends have a channel.
 * Every asynchronous step is awaited with waitFor, which idles the app between polls. Each test
 * gets its own server and data folder, and stop ends push work and then the server.
 */
package com.galtaza.service.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.baidu.android.pushservice.PushManager;
import com.galtaza.R;
import com.galtaza.activity.Enter;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.login.LoginMain;
import com.galtaza.activity.message.ChatMain;
import com.galtaza.activity.message.MessageBoxListsTest;
import com.galtaza.activity.message.MessageEach;
import com.galtaza.activity.message.MessageLike;
import com.galtaza.host.Member;
import com.galtaza.host.Start;
import com.galtaza.server.Accounts;
import com.galtaza.server.BackendServer;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.StartServicePoolService;
import com.galtaza.service.callback.ServerConfig;
import com.galtaza.service.chat.UpdateAllContacts;

import java.net.URI;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Bob logs in on the app, whose service pool runs; Ann uses another phone (plain HTTP). After the
 * login the pool starts push, which binds its channel on the backend replacement, and the backend
 * pushes through it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushPipelineTest {
    /** The app's data folder, which the service pool's uninstall watcher watches; removed after each test. */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Login form with a fixed password, where %s takes the mobile number; call posts it before
     * every query, so each request runs in a session logged in on that client.
     */
    private static final String LOGIN = "mod=login&func=doLogin&form={\"username\":\"%s\",\"password\":\"secret1\"}";
    private BackendServer server;
    /**
     * Filled from http_config.xml during setup; its host and port address every request that call
     * makes.
     */
    private final ServerConfig settings = new ServerConfig();
    private Application app;
    /**
     * Uid of the sending account; the tests compare chat extras and chat lookups against it.
     */
    private String ann;
    private String bob;

    @Before
    public void logInBob() throws Exception {
        server = Start.backend();
        app = RuntimeEnvironment.getApplication();
        // Points the app's data folder into the temporary folder before the service pool starts,
        // so the uninstall watcher watches a folder the rule removes.
        app.getApplicationInfo().dataDir = folder.newFolder("data").getPath();
        settings.load(app, "http_config.xml");
        ann = Accounts.add(server, "13800000001", "secret1");
        Accounts.certifyMobile(server, ann);
        bob = Accounts.member(server, "13800000002", "1", "Bob", "1988-1-1", 1);
        // A first message sent before the receiving side logs in; the contacts test later expects
        // it as the latest chat, with content hi.
        call(new DefaultHttpClient(), "13800000001", "mod=msg&func=sendmsg&source=app&oid=" + bob + "&content=hi");
        // Creating the pool service and then logging in leads the pool to start push; setup waits
        // until the server holds at least one push record before any test sends.
        Robolectric.buildService(StartServicePoolService.class).create();
        Member.logIn("13800000002", "secret1");
        waitFor(() -> !Accounts.records(server, "push").isEmpty());
    }

    @After
    public void stop() {
        // Push work is stopped first and the server afterwards, so the next test's setup starts
        // push against a new server.
        PushManager.stopWork(app);
        server.stop();
    }

    @Test
    public void aChatMessageArrivesAsANotificationThatOpensTheChat() throws Exception {
        call(new DefaultHttpClient(), "13800000001", "mod=msg&func=sendmsg&source=app&oid=" + bob + "&content=hello");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The chat notification is read under id 1, while tap reads the greeting and mutual-like
        // notifications under id 0.
        waitFor(() -> shadowOf(nm).getNotification(1) != null);
        Notification n = shadowOf(nm).getNotification(1);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The notification's saved intent opens Enter, which must forward to ChatMain with the
        // sender's uid as chatUid.
        Enter enter = Robolectric.buildActivity(Enter.class, tap).setup().get();
        Intent chat = shadowOf(enter).getNextStartedActivity();
        assertEquals(ChatMain.class.getName(), chat.getComponent().getClassName());
        assertEquals(ann, chat.getStringExtra("chatUid"));
        // The pushed message is also stored, so the chat manager's latest chat with the sender
        // holds its text.
        assertEquals("hello", ServiceLocator.getInstance(app).getChatManager().getLatestChat(ann).getContent());
        // Back from a chat the notification opened leads to the message tab.
        ChatMain opened = Robolectric.buildActivity(ChatMain.class, chat).setup().get();
        // The header's left button leaves the chat and must start MainBox on the messageBox tab.
        opened.findViewById(R.id.header_btn_left).performClick();
        Intent back = shadowOf(opened).getNextStartedActivity();
        assertEquals(MainBox.class.getName(), back.getComponent().getClassName());
        assertEquals("messageBox", back.getStringExtra("tabName"));
    }

    @Test
    public void loggingInOnAnotherPhoneEndsTheSession() throws Exception {
        DefaultHttpClient otherPhone = new DefaultHttpClient();
        // Setting a push id for the same account from another client is what must raise the alert
        // on the app's side.
        call(otherPhone, "13800000002", "mod=push&func=set_pushid&pushid=9&channelid=9");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Confirming the alert logs the app out; the half-second idle lets LoginMain start and the
        // profile clear before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Member.idle(500);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginMain.class.getName(), next.getComponent().getClassName());
        assertNull(ServiceLocator.getInstance(app).getUserInfoProvider().getProfile());
    }

    @Test
    public void theServicePoolRefreshesTheContactsAfterLogin() throws Exception {
        Intent started = null;
        // Keeps the last started intent aimed at UpdateAllContacts; if the pool never started it,
        // started stays null and the next assert fails.
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            started = UpdateAllContacts.class.getName().equals(i.getComponent().getClassName()) ? i : started;
        }
        assertNotNull(started);
        // Robolectric does not run started services by itself, so the test builds the service from
        // the recorded intent and starts it with flags 0 and start id 1.
        Robolectric.buildService(UpdateAllContacts.class, started).create().startCommand(0, 1);
        waitFor(() -> ServiceLocator.getInstance(app).getChatManager().getLatestChat(ann) != null);
        assertEquals("hi", ServiceLocator.getInstance(app).getChatManager().getLatestChat(ann).getContent());
        // The session with the sender takes the sender's nickname as its table name.
        assertEquals("Ann", ServiceLocator.getInstance(app).getChatManager().getSession(ann).getTableName());
    }

    @Test
    public void aHelloAndAMutualLikeArriveAsNotificationsThatOpenTheirLists() throws Exception {
        DefaultHttpClient annsPhone = new DefaultHttpClient();
        // A like from the other phone must come through as a greeting notification with exactly
        // this text; tap waits for that text and then follows Enter to MessageLike.
        call(annsPhone, "13800000001", "mod=snsfeed&func=like_user&oid=" + bob);
        Activity likes = tap("[Ann]向你打了招呼，赶快去看看吧！", MessageLike.class).get();
        ListView received = MessageBoxListsTest.tab(likes, MessageLike.ReceiveAdapter.class);
        assertEquals("Ann", MessageBoxListsTest.awaitRows(received, R.id.messageLikeNickname, "Ann"));
        String hello = app.getString(R.string.str_get_say_hello);
        assertEquals(hello, MessageBoxListsTest.awaitRows(received, R.id.messageLikeTitle, hello));

        // Accounts.like records a like from the receiving account to the sender; the sender's
        // follow then makes the like mutual, and that notification leads to MessageEach.
        Accounts.like(server, bob, ann, false);
        call(annsPhone, "13800000001", "mod=relation&func=add_focus&oid=" + bob);
        Activity each = tap("[Ann]喜欢你，TA可真有眼光^_^", MessageEach.class).get();
        // The list button is pressed before the tab with MutualAdapter is looked up and read.
        each.findViewById(R.id.messageBoxEachListButton).performClick();
        ListView mutual = MessageBoxListsTest.tab(each, MessageEach.MutualAdapter.class);
        assertEquals("Ann", MessageBoxListsTest.awaitRows(mutual, R.id.messageSeenNickname, "Ann"));
    }

    /** Taps the notification that reads text once it shows; returns the screen it opens through Enter. */
    private ActivityController<? extends Activity> tap(String text, Class<?> screen) throws Exception {
        // Polls notification id 0 until its text equals text, since an earlier notification may
        // still occupy that id, as the greeting does before the mutual-like test reads it.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(0) != null && text.equals(String.valueOf(
            shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT))));
        Intent tap = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        // Start.follow carries the Enter controller on to the named screen and returns that
        // screen's controller.
        return Start.follow(Robolectric.buildActivity(Enter.class, tap).setup(), screen);
    }

    /** A request from a phone other than the app's, logged in as mobile. */
    private void call(DefaultHttpClient phone, String mobile, String query) throws Exception {
        // Makes two posts on the same client, the login form first and then the query, and reads
        // each response body in full before the next.
        for (String q : new String[] {String.format(LOGIN, mobile), query}) {
            // The query travels in the URI to /cmiajax/ on the configured host and port; the post
            // has no body.
            EntityUtils.toString(phone.execute(new HttpPost(new URI("http", settings.host + ":" + settings.port,
                "/cmiajax/", q, null))).getEntity());
        }
    }

    /**
     * Polls up to 200 rounds with Member.idle(50) between them, then asserts once more, so a
     * timeout fails the test instead of falling through.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Member.idle(50);
        }
        assertTrue(done.call());
    }
}
