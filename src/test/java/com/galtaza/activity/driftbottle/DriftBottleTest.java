/*
 * Runs drift bottle scenarios end to end against a backend started fresh for each test, with two
 * members: Ann, whose mobile is not certified, and Bob, whose mobile is. bottles logs a member in,
 * or switches to them after the first login of the test, then opens the bottles from the messages
 * tab. throwScreen walks Ann through phone certification before the throw screen opens, thrown
 * waits for the throw animation to close and the server to hold the bottle, and pickUp follows the
 * net screen to the read screen. Each test then checks what the other member sees or what the
 * server recorded.
 */
package com.galtaza.activity.driftbottle;

import static com.galtaza.activity.register.RegisterTest.type;
import static com.galtaza.activity.register.RegisterTest.until;
import static com.galtaza.activity.register.RegisterTest.untilToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.center.DriftBottleCertificationPhone;
import com.galtaza.activity.homepage.HomeReport;
import com.galtaza.activity.message.ChatMain;
import com.galtaza.host.Member;
import com.galtaza.host.Start;
import com.galtaza.server.Accounts;
import com.galtaza.server.BackendServer;
import com.galtaza.service.ServiceLocator;
import com.galtaza.widget.pulltorefresh.PullToRefreshListView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drift bottles, from the messages tab: throwing one (text or voice, after the phone certification
 * the screen asks for), picking one up and reading it, replying, throwing it back and reporting its
 * sender.
 */
@RunWith(RobolectricTestRunner.class)
public class DriftBottleTest {
    /**
     * Mobiles of the two members, and bottles logs either of them in with the same password.
     */
    private static final String ANN = "13800000001", BOB = "13800000002";
    /**
     * The exact toast text the last test waits for when a pick-up finds no bottle.
     */
    private static final String NONE_LEFT = "同时捞瓶子的人太多了\n请稍后重试,或先去扔个瓶子";
    private BackendServer server;
    private String ann;
    /**
     * Stays false until the first login of a test; after that, bottles moves the device to another
     * member through Member.switchTo instead of a fresh login.
     */
    private boolean loggedIn;

    @Before
    public void members() throws Exception {
        server = Start.backend();
        // Ann's uid is kept to compare with the chat target and the complaint records; only Bob's
        // mobile is certified, which is why throwScreen has Ann certify hers.
        ann = Accounts.member(server, ANN, "0", "Ann", "1990-5-20", 1);
        Accounts.certifyMobile(server, Accounts.member(server, BOB, "1", "Bob", "1988-1-1", 1));
    }

    @After
    public void stop() throws Exception {
        // Idles before the process is reset and the server stopped, so pending work from the test
        // is given time first.
        Member.idle(1000);
        Start.newProcess();
        server.stop();
    }

    /** The member logs in on this phone and opens the drift bottles from the messages tab. */
    private ActivityController<? extends Activity> bottles(String mobile) throws Exception {
        ActivityController<? extends Activity> box = loggedIn ? Member.switchTo(mobile, "secret1")
            : Member.logIn(mobile, "secret1");
        loggedIn = true;
        Member.tab(box.get(), R.id.main_box_tab_message, "messageBox").findViewById(R.id.message_box_tv_bottle)
            .performClick();
        // Start.follow is used throughout to move from one screen's controller to the controller
        // of the screen the click opened.
        return Start.follow(box, DriftBottleMainActivity.class);
    }

    /**
     * Ann opens the throw screen: the drift bottles ask her to certify her phone first, then take
     * her back, and a second tap opens it.
     */
    private ActivityController<? extends Activity> throwScreen() throws Exception {
        ActivityController<? extends Activity> main = bottles(ANN);
        main.get().findViewById(R.id.activity_thirow_drift_bottle).performClick();
        // Because Ann's mobile is not certified, the first tap lands on the certification screen
        // rather than the throw screen.
        ActivityController<? extends Activity> phone = Start.follow(main, DriftBottleCertificationPhone.class);
        Activity screen = phone.get();
        type(screen, R.id.certification_phone_et_number, ANN);
        screen.findViewById(R.id.certification_phone_btn_get_code).performClick();
        untilToast(screen.getString(R.string.str_auth_code_msg_sent));
        // The test reads back the last code the server sent to the number and types it, as a user
        // would from the message.
        type(screen, R.id.certification_phone_et_code, server.lastCode(ANN));
        screen.findViewById(R.id.certification_phone_btn_ok).performClick();
        // After certification the flow returns to the bottle main screen, where a second tap
        // finally opens ThrowBottle.
        main = Start.follow(phone, DriftBottleMainActivity.class);
        main.get().findViewById(R.id.activity_thirow_drift_bottle).performClick();
        return Start.follow(main, ThrowBottle.class);
    }

    /** The bottle flies off, its screen closes by itself and the bottle is in the sea. */
    private void thrown(ActivityController<? extends Activity> screen) throws Exception {
        final Activity chuck = Start.follow(screen, ChuckAnimation.class).get();
        // Both conditions are needed, since the animation closing alone does not show the server
        // stored the bottle; the count stays at one when a picked bottle is thrown back, as in the
        // last test.
        until(() -> chuck.isFinishing() && Accounts.bottles(server) == 1);
    }

    /** Ann throws a text bottle. */
    private void annThrows(String words) throws Exception {
        ActivityController<? extends Activity> thrower = throwScreen();
        type(thrower.get(), R.id.setting_msg_txtbox, words);
        thrower.get().findViewById(R.id.btn_setting_msg).performClick();
        thrown(thrower);
    }

    /** Picks up a bottle: the net, then the bottle read. */
    private static ActivityController<? extends Activity> pickUp(ActivityController<? extends Activity> main)
            throws Exception {
        main.get().findViewById(R.id.activity_get_drift_bottle).performClick();
        // Two hops: first the net screen, then the read screen it opens once a bottle is found.
        return Start.follow(Start.follow(main, PickupBottle.class), ReadBottle.class);
    }

    @Test
    public void aBottleThrownByOneUserIsPickedUpByAnotherAndAnswered() throws Exception {
        ActivityController<? extends Activity> thrower = throwScreen();
        type(thrower.get(), R.id.setting_msg_txtbox, "Too short");
        thrower.get().findViewById(R.id.btn_setting_msg).performClick();
        // The first text is under the client's minimum length, so it is refused with this toast
        // and the screen stays open for the second try.
        untilToast("至少输入10个字");
        type(thrower.get(), R.id.setting_msg_txtbox, "Hello from the sea, who finds this?");
        thrower.get().findViewById(R.id.btn_setting_msg).performClick();
        thrown(thrower);

        ActivityController<? extends Activity> reading = pickUp(bottles(BOB));
        Activity read = reading.get();
        assertEquals("Ann", text(read, R.id.textView2));
        // This line joins the place from Ann's server record with the age computed from her birth
        // date.
        assertEquals("来自Beijing Dongcheng,36岁", text(read, R.id.textView1));
        assertEquals("Hello from the sea, who finds this?", text(read, R.id.textView4));
        read.findViewById(R.id.bottle_pickup).performClick();
        ActivityController<? extends Activity> chatting = Start.follow(reading, ChatMain.class);
        Activity chat = chatting.get();
        // The chat is opened with Ann's uid, so Bob's reply goes to the thrower.
        assertEquals(ann, chat.getIntent().getStringExtra("chatUid"));
        // The reply opens a chat with the thrower on her bottle.
        final ListView messages = ((PullToRefreshListView) chat.findViewById(R.id.chatMessageShowbox))
            .getRefreshableView();
        // The bottle text arrives in the chat as a received message, which is what received
        // collects.
        until(() -> received(messages).contains("Hello from the sea, who finds this?"));
        type(chat, R.id.setting_msg_txtbox, "I found it, hello Ann");
        chat.findViewById(R.id.btn_setting_msg).performClick();
        // The server counts one new user message for Ann once Bob's reply is sent.
        until(() -> Accounts.newCounts(server, ann).get("user").getAsInt() == 1);
        // The chat is closed before the device switches to Ann.
        chatting.pause().stop().destroy();

        // Ann's conversations, synchronised with the bottle conversations, have Bob's answer.
        Activity tab = Member.tab(Member.switchTo(ANN, "secret1").get(), R.id.main_box_tab_message, "messageBox");
        Member.syncConversations(tab);
        ListView conversations = (ListView) tab.findViewById(R.id.message_box_lv);
        // Bob's conversation is expected at position 1 of Ann's synchronised list.
        View bob = conversations.getAdapter().getView(1, null, conversations);
        assertEquals("Bob", text(bob, R.id.message_box_item_tv_nick));
        assertEquals("I found it, hello Ann", text(bob, R.id.message_box_item_tv_msg));
    }

    @Test
    public void aVoiceBottleIsHeardByTheOneWhoPicksItUp() throws Exception {
        ActivityController<? extends Activity> throwing = throwScreen();
        ThrowBottle thrower = (ThrowBottle) throwing.get();
        // holdToTalk presses the voice button with the activity's sensor and returns the recorded
        // bytes; their length is compared later with the downloaded file.
        byte[] voice = Member.holdToTalk(thrower.findViewById(R.id.buttonChatVoice), thrower.mSensor);
        thrown(throwing);

        ActivityController<? extends Activity> reading = pickUp(bottles(BOB));
        ReadBottle read = (ReadBottle) reading.get();
        assertEquals(View.VISIBLE, read.findViewById(R.id.chatVoiceSenderBox).getVisibility());
        // The length label shows the duration of the recording.
        assertEquals("1″", text(read, R.id.chatVoiceSenderLength));
        // The voice comes down to the phone as it opens.
        until(() -> new File(String.valueOf(ServiceLocator.getInstance(read).getFileStore().getFilePath(read.v.getUrl())))
            .length() == voice.length);
        // The phone plays the voice when it is tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ServiceLocator.getInstance(read).getFileStore()
            .getFilePath(read.v.getUrl())), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // MediaInfo(1000, 0) registers a duration of 1000 ms with no preparation delay for that
        // file, so the shadow player can start at once.
        read.findViewById(R.id.chatVoiceSenderButtonBox).performClick();
        assertTrue(read.mMediaPlayer.isPlaying());
        // Closing the screen lets the player go.
        reading.pause().stop().destroy();
        // END is the shadow state after release, so destroying the screen released its player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(read.mMediaPlayer).getState());
    }

    @Test
    public void aVoiceBottleWithoutItsVoiceStillOpens() throws Exception {
        // A bottle with an empty voice URL is seeded straight on the server; the read screen must
        // still show the sender, and tapping play must not start the player.
        Accounts.bottle(server, ann, 2, "");
        ReadBottle read = (ReadBottle) pickUp(bottles(BOB)).get();
        assertEquals("Ann", text(read, R.id.textView2));
        read.findViewById(R.id.chatVoiceSenderButtonBox).performClick();
        assertFalse(read.mMediaPlayer.isPlaying());
    }

    @Test
    public void aBottleThrownBackIsNotPickedUpAgainAndWithNoneLeftTheClientSaysSo() throws Exception {
        annThrows("A message in a bottle for anyone");
        ActivityController<? extends Activity> main = bottles(BOB);
        ActivityController<? extends Activity> reading = pickUp(main);
        // Throwing the bottle back closes the read screen at once and plays the throw animation,
        // after which thrown finds the bottle count back at one.
        reading.get().findViewById(R.id.bottle_throw).performClick();
        assertTrue(reading.get().isFinishing());
        thrown(reading);
        main.get().findViewById(R.id.activity_get_drift_bottle).performClick();
        Start.follow(main, PickupBottle.class);
        // Ann's bottle was the only one in the sea and Bob threw it back, so his next pick-up ends
        // in the no-bottle toast instead of reading it again.
        untilToast(NONE_LEFT);
    }

    @Test
    public void theSenderOfABottleIsReported() throws Exception {
        annThrows("Send me money and I will send you love");
        ActivityController<? extends Activity> reading = pickUp(bottles(BOB));
        reading.get().findViewById(R.id.homereprot).performClick();
        // The report screen opened from the read screen names the bottle's sender.
        Activity report = Start.follow(reading, HomeReport.class).get();
        assertEquals("Ann", text(report, R.id.home_report_nick));
        report.findViewById(R.id.header_right_btn).performClick();
        untilToast(report.getString(R.string.str_report_successful));
        // The complaint stores Ann as its target and the bottle text as its content.
        assertEquals(ann, Accounts.records(server, "complaint").get(0).get("touid").getAsString());
        assertEquals("Send me money and I will send you love",
            Accounts.records(server, "complaint").get(0).get("content").getAsString());
    }

    private static String text(Activity screen, int id) {
        // Searches the whole decor view so that an id anywhere in the window is found.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The texts of the messages the chat shows as received. */
    private static String received(ListView list) {
        String texts = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A null row, or a row without a chat_text_sender view, adds nothing.
            TextView in = row == null ? null : (TextView) row.findViewById(R.id.chat_text_sender);
            // Each received text ends with a newline, so contains matches against whole messages
            // joined in list order.
            texts += in == null ? "" : in.getText() + "\n";
        }
        return texts;
    }
}
