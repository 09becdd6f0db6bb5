/*
 * Drives ChatMain end to end against the local backend. Before each test, two members are created
 * on the server and only AMY is certified. Each test logs one member in, reaches the chat from the
 * search list's message button, from the other's profile or from the message box, and checks the
 * rows in the chat's list. logOutAndChatAs switches sides through the app's own logout in Setting
 * and a fresh login, so both ends take turns on this one device and share the same server. Replies
 * come from network threads, so tests wait with until or Member.idle before they assert.
 */
package com.galtaza.activity.message;

import static com.galtaza.activity.register.RegisterTest.pickFromAlbum;
import static com.galtaza.activity.register.RegisterTest.type;
import static com.galtaza.activity.register.RegisterTest.until;
import static com.galtaza.activity.register.RegisterTest.untilToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.galtaza.R;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.center.CertificationFaster;
import com.galtaza.activity.homepage.HomeMain;
import com.galtaza.activity.login.LoginMain;
import com.galtaza.activity.settings.Setting;
import com.galtaza.host.Member;
import com.galtaza.host.Start;
import com.galtaza.server.Accounts;
import com.galtaza.server.BackendServer;
import com.galtaza.service.StartServicePoolService;
import com.galtaza.service.chat.ChatItem;
import com.galtaza.service.chat.UpdateAllContacts;
import com.galtaza.util.CommonUtils;
import com.galtaza.widget.pulltorefresh.PullToRefreshListView;

import java.net.URL;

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
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Sam and Amy chat on this device, each logged in in turn (or Amy elsewhere, as the server records);
 * each opens the chat from the message button of the other's row in the search, from the other's
 * profile or from the message box.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMainTest {
    /**
     * Both mobiles are also the login names, and every login in this class uses the password
     * "secret1".
     */
    private static final String SAM = "13800000001", AMY = "13800000002";
    /** The app's data folder, which the service pool's uninstall watcher watches; removed after each test. */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private String sam, amy;
    /**
     * mainBox always holds the current main screen and chatScreen the last chat that fromSearch
     * opened. logOutAndChatAs needs both of them to unwind the chat before it logs out.
     */
    private ActivityController<? extends Activity> mainBox, chatScreen;

    @Before
    public void members() throws Exception {
        server = Start.backend();
        sam = Accounts.member(server, SAM, "1", "Sam", "1990-5-20", 1);
        amy = Accounts.member(server, AMY, "0", "Amy", "1988-1-1", 1);
        // Only AMY is certified here. Tests that send as SAM certify him first, and two tests
        // leave him uncertified so that they reach the certification gate.
        Accounts.certifyMobile(server, amy);
    }

    @After
    public void stop() throws Exception {
        // Runs the main thread for a second so that work still queued can finish. Push work and
        // the server stop only after that.
        Member.idle(1000);
        PushManager.stopWork(app);
        server.stop();
    }

    /** Opens the profile (or, with message, the chat) of the search's first result, of the other sex. */
    private Activity fromSearch(boolean message) throws Exception {
        Activity page = Member.tab(mainBox.get(), R.id.main_box_tab_search, "search");
        Member.closeGuides();
        ListView list = ((PullToRefreshListView) page.findViewById(R.id.search_list_listview)).getRefreshableView();
        // Position 0 is not a search result, so the first result is row 1. The test waits until
        // the adapter holds more than one entry.
        until(() -> list.getAdapter().getCount() > 1);
        View row = list.getAdapter().getView(1, null, list);
        // The row's message button opens ChatMain. Its big box opens the HomeMain profile instead.
        // In both cases the new screen is followed from mainBox.
        row.findViewById(message ? R.id.button_search_msg : R.id.searchBigBox).performClick();
        ActivityController<? extends Activity> next = Start.follow(mainBox, message ? ChatMain.class : HomeMain.class);
        // This is stored even when a profile opened, and logOutAndChatAs later closes it as the
        // chat.
        chatScreen = next;
        // Gives the new screen a moment and a half to load its first data before the caller reads
        // it.
        Member.idle(1500);
        return next.get();
    }

    private ChatMain chat(String mobile) throws Exception {
        mainBox = Member.logIn(mobile, "secret1");
        return (ChatMain) fromSearch(true);
    }

    /**
     * The member leaves the chat and logs out in the settings; mobile logs in on the login page that
     * opens, and opens the chat.
     */
    private ChatMain logOutAndChatAs(String mobile) throws Exception {
        // The header's left button leaves the chat. The lifecycle is then stepped by hand, in the
        // order Android uses when it returns to the activity below: pause the chat, restart and
        // resume the main screen, then stop and destroy the chat.
        chatScreen.get().findViewById(R.id.header_btn_left).performClick();
        Member.idle(100);
        chatScreen.pause();
        mainBox.restart().resume();
        chatScreen.stop().destroy();
        // On the personal tab, the header's right button opens Setting. The exit button, confirmed
        // in its alert, logs the member out and leads to LoginMain.
        mainBox.get().findViewById(R.id.main_box_tab_personal).performClick();
        mainBox.get().findViewById(R.id.main_box_btn_right).performClick();
        ActivityController<? extends Activity> setting = Start.follow(mainBox, Setting.class);
        setting.get().findViewById(R.id.setting_button_exit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityController<? extends Activity> login = Start.follow(setting, LoginMain.class);
        type(login.get(), R.id.login_username, mobile);
        type(login.get(), R.id.login_password, "secret1");
        login.get().findViewById(R.id.login_button).performClick();
        // mainBox is replaced by the main screen of the new login, so fromSearch follows from it
        // rather than from the one logged out.
        mainBox = Start.follow(login, MainBox.class);
        Member.idle(1000);
        Member.closeGuides();
        return (ChatMain) fromSearch(true);
    }

    private static ListView list(ChatMain chat) {
        return ((PullToRefreshListView) chat.findViewById(R.id.chatMessageShowbox)).getRefreshableView();
    }

    /** The rows the chat shows: box (1 received, 2 sent), status (1 sent), content. */
    private static String shown(ChatMain chat) {
        // Starts at 1 because position 0 is left out of every listing. For example, one sent text
        // followed by a received face gives "2/1 Hello Amy, 1/1 [smile]". An empty chat gives "".
        String rows = "";
        for (int i = 1; i < list(chat).getAdapter().getCount(); i++) {
            ChatItem row = (ChatItem) list(chat).getAdapter().getItem(i);
            rows += (rows.isEmpty() ? "" : ", ") + row.getBoxType() + "/" + row.getStatus() + " " + row.getContent();
        }
        return rows;
    }

    private static ChatItem last(ChatMain chat) {
        // Reads position count-1. If only position 0 exists, that is position 0 itself, so callers
        // check for a count above 1 first.
        return (ChatItem) list(chat).getAdapter().getItem(list(chat).getAdapter().getCount() - 1);
    }

    private static void send(ChatMain chat, String text) throws Exception {
        type(chat, R.id.setting_msg_txtbox, text);
        chat.findViewById(R.id.btn_setting_msg).performClick();
        // Returns once the last row's status is no longer 2. Callers then check the status they
        // expect, such as 1 for sent.
        until(() -> last(chat).getStatus() != 2);
    }

    /** The grid of the face panel's first page. */
    private static GridView faces(View root) {
        // Depth-first search that returns the first GridView in tree order, or null. A view that
        // is not a ViewGroup fails the loop's condition at once, so leaves are never searched
        // further.
        if (root instanceof GridView) {
            return (GridView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            GridView found = faces(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void twoUsersExchangeATextAndAnEmoji() throws Exception {
        // SAM must be certified before his first send is accepted, which the later tests do the
        // same way.
        Accounts.certifyMobile(server, sam);
        ChatMain chat = chat(SAM);
        send(chat, "Hello Amy");
        assertEquals("2/1 Hello Amy", shown(chat));

        // Amy's chat, empty on this device at first, asks the server after a few seconds.
        ChatMain hers = logOutAndChatAs(AMY);
        // AMY's chat starts empty on this device, so this waits for the server to deliver SAM's
        // line.
        until(() -> !shown(hers).isEmpty());
        assertEquals("1/1 Hello Amy", shown(hers));
        hers.findViewById(R.id.buttonChattingSetmodeFace).performClick();
        Member.idle(300);
        GridView faces = faces(hers.findViewById(R.id.vp_contains));
        // Item 0 of the face panel's first page puts a face into the text box, and it is sent with
        // the send button. SAM later sees it as "[smile]".
        faces.performItemClick(faces.getAdapter().getView(0, null, faces), 0, 0);
        hers.findViewById(R.id.btn_setting_msg).performClick();
        until(() -> last(hers).getStatus() == 1);
        // A cartoon face goes as soon as it is picked.
        hers.findViewById(R.id.face_button_cartoon).performClick();
        Member.idle(300);
        GridView cartoons = faces(hers.findViewById(R.id.vp_contains));
        // The cartoon panel's item 0 is sent without the send button. The wait ends only when it
        // is the last row with status 1.
        cartoons.performItemClick(cartoons.getAdapter().getView(0, null, cartoons), 0, 0);
        until(() -> "[hello]".equals(last(hers).getContent()) && last(hers).getStatus() == 1);

        ChatMain his = logOutAndChatAs(SAM);
        until(() -> shown(his).contains("[hello]"));
        // In SAM's list, row 2 is the plain face and row 3 the cartoon. Row 2 must draw as one
        // ImageSpan, and row 3 must show an animated image.
        assertEquals("2/1 Hello Amy, 1/1 [smile], 1/1 [hello]", shown(his));
        View bubble = list(his).getAdapter().getView(2, null, list(his));
        CharSequence face = ((TextView) bubble.findViewById(R.id.chat_text_sender)).getText();
        assertEquals(1, ((Spanned) face).getSpans(0, face.length(), ImageSpan.class).length);
        View cartoon = list(his).getAdapter().getView(3, null, list(his)).findViewById(R.id.chat_image_sender);
        assertEquals(View.VISIBLE, cartoon.getVisibility());
        assertTrue(cartoon.getBackground() instanceof AnimationDrawable);
    }

    @Test
    public void aReplyReachesTheOpenChatByPush() throws Exception {
        Accounts.certifyMobile(server, sam);
        // The app's data folder is pointed into the rule's temporary folder before the service
        // pool is created.
        app.getApplicationInfo().dataDir = folder.newFolder("data").getPath();
        Robolectric.buildService(StartServicePoolService.class).create();
        ChatMain chat = chat(SAM);
        // Waits until the server has a "push" record, so the pushes for the lines written below
        // have somewhere to go.
        until(() -> !Accounts.records(server, "push").isEmpty());
        send(chat, "Hello Amy");
        // Two lines of one second come by two pushes, each fetched, and show as written.
        Accounts.wrote(server, amy, sam, "Ni hao", 0);
        Accounts.wrote(server, amy, sam, "Second line 42", 0);
        until(() -> shown(chat).contains("Ni hao") && shown(chat).contains("Second line 42"));
        assertEquals("2/1 Hello Amy, 1/1 Ni hao, 1/1 Second line 42", shown(chat));
    }

    @Test
    public void olderMessagesComeByPage() throws Exception {
        Accounts.certifyMobile(server, sam);
        // m2 and m3, on both sides of the first page's edge, were written in the same second.
        for (int i = 1; i <= 12; i++) {
            // The last argument runs 12 for m1, 10 for m2, 10 for m3 (13-3) and down to 1 for m12.
            // So m2 shares m3's value, and the first page of ten holds m3 to m12.
            Accounts.wrote(server, amy, sam, "m" + i, i == 2 ? 10 : 13 - i);
        }
        ChatMain chat = chat(SAM);
        until(() -> !shown(chat).isEmpty());
        assertEquals(10, list(chat).getAdapter().getCount() - 1);
        assertTrue(shown(chat).startsWith("1/1 m3, "));
        // Scrolls to the top and drags the list down to load the older page. m1 and m2 must then
        // come before m3, with no row lost or repeated, for 12 rows in all.
        list(chat).setSelection(0);
        Member.idle(300);
        Member.drag(chat.findViewById(R.id.chatMessageShowbox), 200, 400);
        until(() -> shown(chat).startsWith("1/1 m1, 1/1 m2, 1/1 m3, "));
        assertEquals(12, list(chat).getAdapter().getCount() - 1);
    }

    @Test
    public void aPictureFromTheAlbumIsSentAndServedBack() throws Exception {
        Accounts.certifyMobile(server, sam);
        ChatMain chat = chat(SAM);
        chat.findViewById(R.id.btn_setting_imgsend).performClick();
        // Picks the dialog's item 0; pickFromAlbum then supplies the album picture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pickFromAlbum(chat);
        until(() -> list(chat).getAdapter().getCount() > 1 && last(chat).getStatus() == 1);
        // The picture's URL is read from getVoiceUrl. The server must serve it back at 640 by 480,
        // with a thumbnail 150 wide.
        Bitmap served = BitmapFactory.decodeStream(new URL(last(chat).getVoiceUrl()).openStream());
        assertEquals(640, served.getWidth());
        assertEquals(480, served.getHeight());
        assertEquals(150, BitmapFactory.decodeStream(new URL(last(chat).getThumbnail()).openStream()).getWidth());
    }

    @Test
    public void aVoiceHeldForASecondIsSentAndHeardByTheOther() throws Exception {
        Accounts.certifyMobile(server, sam);
        ChatMain chat = chat(SAM);
        chat.findViewById(R.id.buttonChattingSetmodeInput).performClick();
        Member.idle(200);
        // Voice input mode has to be on before the hold. holdToTalk returns the bytes the recorder
        // produced, and the served file must match them byte for byte.
        byte[] voice = Member.holdToTalk(chat.findViewById(R.id.buttonChatVoice), chat.recorder);
        until(() -> list(chat).getAdapter().getCount() > 1 && last(chat).getStatus() == 1);
        assertEquals("audio/amr", last(chat).getMimeType());
        assertEquals(1, last(chat).getVoiceLength());
        assertArrayEquals(voice, CommonUtils.readBytes(new URL(last(chat).getVoiceUrl()).openStream()));

        // Amy's chat shows it unheard; a tap fetches the file and plays it, and it shows heard.
        ChatMain hers = logOutAndChatAs(AMY);
        until(() -> !shown(hers).isEmpty());
        assertEquals("1/1 " + hers.getString(R.string.str_voice_msg), shown(hers));
        View row = list(hers).getAdapter().getView(1, null, list(hers));
        assertEquals(View.VISIBLE, row.findViewById(R.id.chatVoiceSenderIsRead).getVisibility());
        // Every media source is given a 1000 ms length with no delay, so that playback started by
        // the tap can finish. The unheard marker then turns INVISIBLE.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        row.findViewById(R.id.chatVoiceSenderButtonBox).performClick();
        until(() -> list(hers).getAdapter().getView(1, null, list(hers)).findViewById(R.id.chatVoiceSenderIsRead)
            .getVisibility() == View.INVISIBLE);
    }

    @Test
    public void aLongPressCopiesOrDeletesAndADeletedMessageIsGoneFromBothSides() throws Exception {
        Accounts.certifyMobile(server, sam);
        ChatMain chat = chat(SAM);
        send(chat, "Keep this");
        send(chat, "Oops");
        list(chat).getAdapter().getView(1, null, list(chat)).findViewById(R.id.chat_text_recever).performLongClick();
        // In the long-press dialog, item 1 copies the bubble's text, so the clipboard must hold
        // "Keep this".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Member.idle(100);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Keep this", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        View bubble = list(chat).getAdapter().getView(2, null, list(chat));
        bubble.findViewById(R.id.chat_text_recever).performLongClick();
        // Item 0 of the same dialog deletes the row. "Oops", in row 2, must leave the list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        until(() -> !shown(chat).contains("Oops"));
        assertEquals("2/1 Keep this", shown(chat));

        // Opened again, the chat shows what this device and the server keep.
        ChatMain again = logOutAndChatAs(SAM);
        Member.idle(1500);
        assertEquals("2/1 Keep this", shown(again));
    }

    @Test
    public void suggestedOpenersFloatOverTheChat() throws Exception {
        Accounts.certifyMobile(server, sam);
        ChatMain chat = chat(SAM);
        until(() -> chat.findViewById(R.id.floating_window).getVisibility() == View.VISIBLE);
        TextView title = (TextView) chat.findViewById(R.id.floating_window_tv_title);
        assertEquals("Same city", title.getText().toString());
        // One refresh changes the title and text to the next opener and hides the refresh button.
        chat.findViewById(R.id.floating_window_btn_refresh).performClick();
        assertEquals("Say hello", title.getText().toString());
        assertEquals("Hi Amy, nice to meet you!",
            ((TextView) chat.findViewById(R.id.floating_window_tv_text)).getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.floating_window_btn_refresh).getVisibility());
    }

    @Test
    public void messagingFromAProfileAsksForCertificationAndThenOpensTheChat() throws Exception {
        // SAM stays uncertified here, so the profile's message button leads to certification and
        // not straight to the chat.
        mainBox = Member.logIn(SAM, "secret1");
        Activity home = fromSearch(false);
        home.findViewById(R.id.home_main_header_button_msg).performClick();
        ChatMain chat = certifyOnTheOfferedPage();
        Member.idle(1500);
        send(chat, "Hello Amy");
        assertEquals("2/1 Hello Amy", shown(chat));
        // The header's profile button opens Amy's profile.
        chat.findViewById(R.id.header_right_imgbtn).performClick();
        // The header's right button must start HomeMain for AMY's uid.
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeMain.class.getName(), profile.getComponent().getClassName());
        assertEquals(amy, profile.getStringExtra("uid"));
    }

    @Test
    public void aReplyFromTheUncertifiedIsRefusedThenResentAfterCertification() throws Exception {
        // Two lines of one second, which the contacts come with newest first.
        Accounts.wrote(server, amy, sam, "Hi Sam", 0);
        Accounts.wrote(server, amy, sam, "Second line 42", 0);
        mainBox = Member.logIn(SAM, "secret1");
        // The contacts the service pool refreshes after login fill the message box.
        Robolectric.buildService(UpdateAllContacts.class).create().startCommand(0, 1);
        ListView box = (ListView) ((ActivityGroup) mainBox.get()).getLocalActivityManager().getActivity("messageBox")
            .findViewById(R.id.message_box_lv);
        until(() -> box.getAdapter().getCount() > 1);
        // Position 1 is the first conversation, because position 0 of the box's list is not a
        // contact.
        box.performItemClick(null, 1, 0);
        ChatMain chat = (ChatMain) Start.follow(mainBox, ChatMain.class).get();
        until(() -> !shown(chat).isEmpty());
        type(chat, R.id.setting_msg_txtbox, "Hello Amy");
        chat.findViewById(R.id.btn_setting_msg).performClick();
        // An uncertified sender is refused with the str_send_failed_15 toast.
        untilToast(chat.getString(R.string.str_send_failed_15));

        // Certified, Sam is back in the chat, and resends the message that failed.
        ChatMain again = certifyOnTheOfferedPage();
        // The refused line is listed last with status 2099.
        until(() -> shown(again).endsWith("2/2099 Hello Amy"));
        // Row 3 is the refused line. Its left status icon offers a resend, which is confirmed, and
        // the line must end with status 1.
        list(again).getAdapter().getView(3, null, list(again)).findViewById(R.id.chat_msg_status_left).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> last(again).getStatus() == 1);
        assertEquals("1/1 Hi Sam, 1/1 Second line 42, 2/1 Hello Amy", shown(again));
    }

    /** The ID certification page the chat gate opened: Sam certifies, and it opens the chat with Amy. */
    private ChatMain certifyOnTheOfferedPage() throws Exception {
        // The chat gate opened CertificationFaster from mainBox. The header's right button submits
        // the typed name and ID number, and the page then opens the chat with AMY's uid.
        ActivityController<? extends Activity> faster = Start.follow(mainBox, CertificationFaster.class);
        type(faster.get(), R.id.certification_faster_name, "Sam Li");
        type(faster.get(), R.id.certification_faster_id, "110105194912310011");
        faster.get().findViewById(R.id.header_right_btn).performClick();
        ChatMain chat = (ChatMain) Start.follow(faster, ChatMain.class).get();
        assertEquals(amy, chat.getIntent().getStringExtra("chatUid"));
        return chat;
    }
}
