/*
 * Checks each list page of MessageBox against the local backend. Before each test, ann and bob are
 * created, and likes, messages or topics are written straight to the server before the app logs
 * in. logIn reuses the running app for every login after the first. open and back move between the
 * message tab and a page, and back looks up box again each time. Rows are read through adapters'
 * getView between header and footer views, and awaitRows polls until the list loads. The
 * server-side counts are checked through Accounts.newCounts. Some tests open pages from push
 * intents built into Enter, or act as another phone over HTTP through call.
 */
package com.galtaza.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.Enter;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.commen.AuthDialog;
import com.galtaza.activity.homepage.HomeMain;
import com.galtaza.activity.topic.TopicDetailsActivity;
import com.galtaza.host.Member;
import com.galtaza.host.Start;
import com.galtaza.server.Accounts;
import com.galtaza.server.BackendServer;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.ServerConfig;
import com.galtaza.service.pushservice.MyPushUtils;
import com.galtaza.widget.pulltorefresh.PullToRefreshListView;

import java.net.URI;
import java.util.HashMap;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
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

/**
 * The message box's lists, reached from its tab: likes and hellos, visitors, mutual likes with
 * fans and follows, system messages and topic notices, and the new counts that reading clears.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxListsTest {
    private BackendServer server;
    private String ann, bob;
    private ActivityController<? extends Activity> mainBox;
    private MessageBox box;

    @Before
    public void members() throws Exception {
        server = Start.backend();
        ann = Accounts.add(server, "13800000001", "secret1");
        bob = Accounts.member(server, "13800000002", "1", "Bob", "1988-1-1", 1);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Logs in on the app and opens the message box tab. */
    private void logIn(String mobile) throws Exception {
        // The first call starts the app and logs in. Later calls switch the logged-in member on
        // the same main screen. In both cases box becomes the message tab's activity.
        mainBox = mainBox == null ? Member.logIn(mobile, "secret1") : Member.switchTo(mobile, "secret1");
        box = (MessageBox) Member.tab(mainBox.get(), R.id.main_box_tab_message, "messageBox");
    }

    /** Taps an entry of the message box and waits for its page to load. */
    private ActivityController<? extends Activity> open(int entry, Class<?> page) throws Exception {
        box.findViewById(entry).performClick();
        // The page is started from mainBox, so it is followed from there. Waiting a moment and a
        // half lets it load its list.
        ActivityController<? extends Activity> screen = Start.follow(mainBox, page);
        Member.idle(1500);
        return screen;
    }

    /** Leaves a page of the message box as its back key does, back to the message tab. */
    private void back(ActivityController<? extends Activity> page) throws Exception {
        page.get().findViewById(R.id.header_btn_left).performClick();
        // The back button leads to MainBox again. box is looked up again from its local activity
        // manager, so that later checks read the tab as it is after the return.
        mainBox = Start.follow(page, MainBox.class);
        Member.idle(1500);
        box = (MessageBox) ((MainBox) mainBox.get()).getLocalActivityManager().getActivity("messageBox");
    }

    /** The list of a page, found by its id inside the view given. */
    private static ListView list(View in, int id) {
        return ((PullToRefreshListView) in.findViewById(id)).getRefreshableView();
    }

    /** The row views' text of the id given, joined by spaces. */
    private static String rows(ListView list, int id) {
        String out = "";
        // Skips header and footer views. For example, with one header, one footer and a count of
        // 4, only positions 1 and 2 are read. An empty list gives "".
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            out += ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText() + " ";
        }
        return out.trim();
    }

    /** The rows' text once it reads as expected (the list loads while the main thread runs), or after 10 seconds. */
    public static String awaitRows(ListView list, int id, String expected) throws InterruptedException {
        // Polls at most 100 times, 100 ms apart. It returns the last text read even if that text
        // differs, so the caller's assertEquals shows the actual rows.
        for (int i = 0; i < 100 && !rows(list, id).equals(expected); i++) {
            Member.idle(100);
        }
        return rows(list, id);
    }

    private static View row(ListView list, int i) {
        // Index i counts from the first data row, past the header views.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    private static void confirm() throws InterruptedException {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Member.idle(1500);
    }

    /** The phone certification prompt MessageEach opens once a day. */
    private static ActivityController<AuthDialog> authPrompt() {
        // The prompt is the next activity started. It is built from that same intent. Tests that
        // do not need it pause, stop and destroy it right away.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthDialog.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AuthDialog.class, next).setup();
    }

    /** The list of the page's tab whose adapter is of the type given. */
    public static ListView tab(Activity page, Class<?> adapter) {
        int[] pagers = {R.id.messageBoxEachViewPager, R.id.messageBoxLikeViewPager, R.id.messageBoxSeenViewPager};
        ViewGroup pager = null;
        for (int id : pagers) {
            // Keeps the first of the three pagers the page has. Once one is found, the ternary
            // stops calling findViewById.
            pager = pager == null ? (ViewGroup) page.findViewById(id) : pager;
        }
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = list(pager.getChildAt(i), R.id.messageBoxLikePageviewListview);
            Adapter a = list.getAdapter();
            // A list with header or footer views wraps its adapter in HeaderViewListAdapter, so
            // the wrapped adapter is tested against the type given. If no page matches, an
            // AssertionError is thrown.
            if (adapter.isInstance(a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a)) {
                return list;
            }
        }
        throw new AssertionError("no tab of " + adapter.getSimpleName());
    }

    @Test
    public void aHelloAndAVisitOfOneUserShowInBothUsersListsAndReadingClearsTheCounts() throws Exception {
        // bob likes ann before she logs in. Row 0 of her first list opens bob's home, where she
        // views him and taps the like button. The server must then count one new like and one new
        // visit for bob.
        Accounts.like(server, bob, ann, false);
        logIn("13800000001");
        ActivityController<? extends Activity> each = open(R.id.message_box_tv_each, MessageEach.class);
        authPrompt().pause().stop().destroy();
        row(list(each.get().getWindow().getDecorView(), R.id.messageBoxLikePageviewListview), 0).findViewById(R.id.messageSeenBox).performClick();
        ActivityController<? extends Activity> home = Start.follow(each, HomeMain.class);
        Member.idle(2000);
        home.get().findViewById(R.id.home_main_header_button_zan).performClick();
        Member.idle(1500);
        assertEquals(1, Accounts.newCounts(server, bob).get("like").getAsInt());
        assertEquals(1, Accounts.newCounts(server, bob).get("seen").getAsInt());

        Member.back(home, each, each.get());
        back(each);
        ActivityController<? extends Activity> likes = open(R.id.message_box_tv_like, MessageLike.class);
        likes.get().findViewById(R.id.messageBoxLikeSendListButton).performClick();
        // The send tab of ann's likes, and her own visits tab, show Bob. The opposite tabs stay
        // empty.
        assertEquals("Bob", awaitRows(tab(likes.get(), MessageLike.SendAdapter.class), R.id.messageLikeNickname, "Bob"));
        assertEquals("", rows(tab(likes.get(), MessageLike.ReceiveAdapter.class), R.id.messageLikeNickname));
        back(likes);
        ActivityController<? extends Activity> seen = open(R.id.message_box_tv_seen, MessageSeen.class);
        seen.get().findViewById(R.id.messageBoxSeenMyListButton).performClick();
        assertEquals("Bob", awaitRows(tab(seen.get(), MessageSeen.MyListAdapter.class), R.id.messageSeenNickname, "Bob"));
        assertEquals("", rows(tab(seen.get(), MessageSeen.OppoListAdapter.class), R.id.messageSeenNickname));

        logIn("13800000002");
        // bob's like entry shows the count as "(1)". Opening each list shows Ann, and after the
        // return both labels are the plain strings again, with no count.
        assertTrue(text(box, R.id.message_box_tv_like).endsWith("(1)"));
        likes = open(R.id.message_box_tv_like, MessageLike.class);
        assertEquals("Ann", awaitRows(tab(likes.get(), MessageLike.ReceiveAdapter.class), R.id.messageLikeNickname, "Ann"));
        back(likes);
        seen = open(R.id.message_box_tv_seen, MessageSeen.class);
        assertEquals("Ann", awaitRows(tab(seen.get(), MessageSeen.OppoListAdapter.class), R.id.messageSeenNickname, "Ann"));
        back(seen);
        assertEquals(text(box, R.id.message_box_tv_like), box.getString(R.string.message_box_like));
        assertEquals(text(box, R.id.message_box_tv_seen), box.getString(R.string.message_box_seen));
    }

    @Test
    public void mutualLikesFansAndFollowsListAndALongPressUnfollows() throws Exception {
        String carl = Accounts.member(server, "13800000003", "1", "Carl", "1988-1-1", 1);
        // bob and ann like each other, and ann alone likes carl, so ann has one mutual like, one
        // fan and two follows.
        Accounts.like(server, bob, ann, false);
        Accounts.like(server, ann, bob, false);
        Accounts.like(server, ann, carl, false);
        logIn("13800000001");
        assertTrue(text(box, R.id.message_box_tv_each).endsWith("(1)"));
        ActivityController<? extends Activity> each = open(R.id.message_box_tv_each, MessageEach.class);
        authPrompt().pause().stop().destroy();
        assertEquals("Bob", awaitRows(tab(each.get(), MessageEach.LikeMeAdapter.class), R.id.messageSeenNickname, "Bob"));
        each.get().findViewById(R.id.messageBoxEachListButton).performClick();
        Member.idle(1500);
        assertEquals("Bob", awaitRows(tab(each.get(), MessageEach.MutualAdapter.class), R.id.messageSeenNickname, "Bob"));
        each.get().findViewById(R.id.messageBoxMyListButton).performClick();
        Member.idle(1500);
        ListView follows = tab(each.get(), MessageEach.FocusAdapter.class);
        // The follows tab lists Carl before Bob. Viewing the fans list sets ann's new fan count to
        // 0 on the server.
        assertEquals("Carl Bob", awaitRows(follows, R.id.messageSeenNickname, "Carl Bob"));
        assertEquals(0, Accounts.newCounts(server, ann).get("fans").getAsInt());

        // Long-pressing row 1, Bob, and confirming unfollows him. That also removes him from the
        // mutual list.
        row(follows, 1).findViewById(R.id.messageSeenBox).performLongClick();
        confirm();
        assertEquals("Carl", awaitRows(follows, R.id.messageSeenNickname, "Carl"));
        assertEquals("", awaitRows(tab(each.get(), MessageEach.MutualAdapter.class), R.id.messageSeenNickname, ""));
        back(each);
        each = open(R.id.message_box_tv_each, MessageEach.class);
        // The prompt was already shown in this test, so opening the page again starts no activity.
        assertNull("the prompt shows once a day", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        each.get().findViewById(R.id.messageBoxMyListButton).performClick();
        Member.idle(1500);
        assertEquals("Carl", awaitRows(tab(each.get(), MessageEach.FocusAdapter.class), R.id.messageSeenNickname, "Carl"));
    }

    @Test
    public void thePromptOfMutualLikesCertifiesThePhoneWithTheCodeSentToIt() throws Exception {
        logIn("13800000001");
        open(R.id.message_box_tv_each, MessageEach.class);
        AuthDialog prompt = authPrompt().get();
        ((EditText) prompt.findViewById(R.id.authDialogEtMobile)).setText("13800000001");
        prompt.findViewById(R.id.authDialogBtnAuthCode).performClick();
        Member.idle(1500);
        // The server keeps the last code sent to this mobile. The code typed next is chosen to
        // differ from it: if the real code is 000000, 111111 is typed, otherwise 000000.
        String code = server.lastCode("13800000001");
        ((EditText) prompt.findViewById(R.id.authDialogEtCode)).setText(code.equals("000000") ? "111111" : "000000");
        prompt.findViewById(R.id.authDialogBtnOk).performClick();
        Member.idle(1500);
        // The wrong code keeps the prompt open with the wrong-code toast. The real code then
        // certifies the phone, closes the prompt and sets the stored profile's mobileAuth to 1.
        assertEquals(prompt.getString(R.string.str_phone_number_or_auth_code_wrong_check), ShadowToast.getTextOfLatestToast());
        ((EditText) prompt.findViewById(R.id.authDialogEtCode)).setText(code);
        prompt.findViewById(R.id.authDialogBtnOk).performClick();
        Member.idle(1500);
        assertEquals(prompt.getString(R.string.str_certification_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isFinishing());
        assertEquals(1, ServiceLocator.getInstance(prompt).getUserInfoProvider().getProfile().mobileAuth);
    }

    @Test
    public void systemMessagesAreReadThenDeletedByALongPressOrPickedAndTheirCountDrops() throws Exception {
        Accounts.systemMessage(server, ann, "Photo approved", "<p>Your photo is approved.</p>");
        logIn("13800000001");
        // The count of 2 is the message added here plus the "Welcome" message the list also shows.
        assertTrue(text(box, R.id.message_box_tv_system).endsWith("(2)"));
        ActivityController<? extends Activity> list = open(R.id.message_box_tv_system, MessageSystem.class);
        ListView rows = list(list.get().getWindow().getDecorView(), R.id.messageBoxSystemListView);
        assertEquals("Photo approved Welcome", awaitRows(rows, R.id.messageBoxSystemTitle, "Photo approved Welcome"));
        // Row 1 is "Welcome". Reading it leaves one unread system message on the server.
        row(rows, 1).findViewById(R.id.messageBoxSystemTop).performClick();
        ActivityController<? extends Activity> detail = Start.follow(list, MessageSystemDetail.class);
        Member.idle(1500);
        assertEquals("Welcome", text(detail.get(), R.id.messageSystemDetailTitle));
        assertEquals(1, Accounts.newCounts(server, ann).get("sys").getAsInt());
        detail.get().findViewById(R.id.header_btn_left).performClick();
        Member.back(detail, list, list.get());

        // A long press with confirmation deletes "Welcome". Edit mode then picks row 0, which
        // raises the edit button's label to a count of 1. The second click deletes the pick and
        // hides the button.
        row(rows, 1).findViewById(R.id.messageBoxSystemTop).performLongClick();
        confirm();
        assertEquals("Photo approved", rows(rows, R.id.messageBoxSystemTitle));
        Button edit = (Button) list.get().findViewById(R.id.header_right_btn);
        edit.performClick();
        row(rows, 0).findViewById(R.id.messageBoxSystemDelCb).performClick();
        assertEquals("删除(1)", edit.getText().toString());
        edit.performClick();
        Member.idle(1500);
        assertEquals(View.GONE, edit.getVisibility());
        back(list);
        assertEquals(box.getString(R.string.message_box_system), text(box, R.id.message_box_tv_system));
        list = open(R.id.message_box_tv_system, MessageSystem.class);
        // Both messages are gone, so the label is plain and the reopened list holds no messages.
        assertEquals(0, ((MessageSystem) list.get()).messages.size());
    }

    @Test
    public void aSystemMessageOpensFromItsNotificationAndBackLeadsToTheMessageTab() throws Exception {
        logIn("13800000001");
        HashMap<String, String> push = new HashMap<String, String>();
        push.put("cmd", "123");
        // The push map's cmd and msgId are turned into an intent by MyPushUtils.getIntent. Enter,
        // built from that intent, must open the detail of that exact message.
        push.put("msgId", Accounts.systemMessage(server, ann, "Photo approved", "<p>Your photo is approved.</p>"));
        ActivityController<? extends Activity> enter = Robolectric.buildActivity(Enter.class,
            MyPushUtils.getIntent(box, push)).setup();
        ActivityController<? extends Activity> detail = Start.follow(enter, MessageSystemDetail.class);
        Member.idle(1500);
        assertEquals("Photo approved", text(detail.get(), R.id.messageSystemDetailTitle));
        // Only this message was read, so the server still counts "Welcome" as new.
        assertEquals(1, Accounts.newCounts(server, ann).get("sys").getAsInt());
        detail.get().findViewById(R.id.header_btn_left).performClick();
        assertEquals("messageBox", Start.follow(detail, MainBox.class).get().getIntent().getStringExtra("tabName"));
    }

    /** A request from a phone other than the app's, logged in as mobile; returns the reply's data. */
    private String call(String mobile, String query) throws Exception {
        ServerConfig settings = new ServerConfig();
        settings.load(RuntimeEnvironment.getApplication(), "http_config.xml");
        // DefaultHttpClient keeps its cookies between requests, so the query runs in the session
        // that the login post opened.
        DefaultHttpClient phone = new DefaultHttpClient();
        String reply = "";
        for (String q : new String[] {"mod=login&func=doLogin&form={\"username\":\"" + mobile
                + "\",\"password\":\"secret1\"}", query}) {
            // The multi-argument URI constructor quotes characters not allowed in a query, such as
            // quotes and braces in the form.
            reply = EntityUtils.toString(phone.execute(new HttpPost(new URI("http", settings.host + ":" + settings.port,
                "/cmiajax/", q, null))).getEntity());
        }
        // Only the last reply, the query's, is parsed. Its "data" string is returned, for example
        // the new topic's id.
        return new JSONObject(reply).getString("data");
    }

    @Test
    public void aCommentOnMyTopicShowsInTopicNoticesAndOpensTheTopic() throws Exception {
        // ann creates the topic over HTTP, and bob comments on it to ann's uid, so ann's topic
        // notice count is 1 at login.
        String topic = call("13800000001", "mod=topicNew&func=add_topic_app&form={\"title\":\"Cats\",\"description\":\"\"}");
        call("13800000002", "mod=topicNew&func=docomment&form={\"vote_id\":\"" + topic
            + "\",\"content\":\"Cats are fine\",\"stand_for\":0,\"to_uid\":\"" + ann + "\"}");
        logIn("13800000001");
        assertTrue(text(box, R.id.message_box_tv_topic).endsWith("(1)"));
        ActivityController<? extends Activity> notices = open(R.id.message_box_tv_topic, MessageTopic.class);
        ListView rows = list(notices.get().getWindow().getDecorView(), R.id.messageBoxTopicListView);
        assertEquals("Bob", awaitRows(rows, R.id.messageTopicNickname, "Bob"));
        // Opening the notices sets the server's topic count to 0. Tapping the comment opens the
        // topic by its id.
        assertEquals(0, Accounts.newCounts(server, ann).get("topicmsg").getAsInt());
        View row = row(rows, 0);
        assertEquals("Cats are fine", ((TextView) row.findViewById(R.id.messageTopicComment)).getText().toString());
        row.findViewById(R.id.messageTopicComment).performClick();
        assertEquals(topic, Start.follow(notices, TopicDetailsActivity.class).get().getIntent().getStringExtra("topic_id"));
    }

    @Test
    public void aNewChatShowsItsUnreadCountInTheConversationsUntilItIsRead() throws Exception {
        Accounts.certifyMobile(server, bob);
        // bob is certified before he sends the single line "hi" to ann over HTTP.
        call("13800000002", "mod=msg&func=sendmsg&source=app&oid=" + ann + "&content=hi");
        logIn("13800000001");
        Member.syncConversations(box);
        ListView conversations = (ListView) box.findViewById(R.id.message_box_lv);
        View bobRow = row(conversations, 0);
        assertEquals("Bob", text(bobRow, R.id.message_box_item_tv_nick));
        assertEquals("hi", text(bobRow, R.id.message_box_item_tv_msg));
        // After a sync, bob's row shows his line and an unread count of 1. A second sync with
        // nothing new must change neither of them.
        assertEquals("1", text(bobRow, R.id.message_box_item_tv_count));
        // The next sync brings no new message; the row keeps the last one.
        Member.syncConversations(box);
        bobRow = row(conversations, 0);
        assertEquals("hi", text(bobRow, R.id.message_box_item_tv_msg));
        assertEquals("1", text(bobRow, R.id.message_box_item_tv_count));

        // The position passed includes the header views, so the click lands on the first data row.
        conversations.performItemClick(bobRow, conversations.getHeaderViewsCount(), 0);
        ActivityController<? extends Activity> chat = Start.follow(mainBox, ChatMain.class);
        Member.idle(2000);
        // Opening the chat clears ann's new chat count on the server. Back on the tab, the row's
        // count view is GONE.
        assertEquals(0, Accounts.newCounts(server, ann).get("user").getAsInt());
        chat.get().findViewById(R.id.header_btn_left).performClick();
        Member.idle(200);
        Member.back(chat, mainBox, box);
        assertEquals(View.GONE, row(conversations, 0).findViewById(R.id.message_box_item_tv_count).getVisibility());
    }

    @Test
    public void notificationsOfLikesVisitsMutualLikesAndTopicsOpenTheirListsWhoseBackLeadsToTheMessageTab() throws Exception {
        logIn("13800000001");
        Class<?>[] pages = {MessageLike.class, MessageSeen.class, MessageEach.class, MessageTopic.class};
        // Each cmd is paired by index with the page it must open, for example "124" with
        // MessageLike.
        String[] cmds = {"124", "125", "126", "132"};
        for (int i = 0; i < cmds.length; i++) {
            HashMap<String, String> push = new HashMap<String, String>();
            push.put("cmd", cmds[i]);
            ActivityController<? extends Activity> page = Start.follow(Robolectric.buildActivity(Enter.class,
                MyPushUtils.getIntent(box, push)).setup(), pages[i]);
            Member.idle(1000);
            page.get().findViewById(R.id.header_btn_left).performClick();
            // Every page opened from a push leads back, through its header button, to MainBox on
            // the message tab.
            assertEquals("messageBox", Start.follow(page, MainBox.class).get().getIntent().getStringExtra("tabName"));
        }
    }
}
