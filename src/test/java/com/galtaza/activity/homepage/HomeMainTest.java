/*
 * Checks a member's home page as Sam reaches it from his search results, against a backend started
 * fresh for each test with three members. search logs Sam in and returns the results list; open
 * taps the row with a given nickname and follows to HomeMain, keeping its controller in home next
 * to mainBox. tap and swipe perform an action and then idle so the server replies arrive before
 * anything is read. Most tests read the page's views and confirm the effect with Accounts queries
 * on the server, and amysFirstVisitor switches the device to Amy to see the other side of a visit
 * or a block.
 */
package com.galtaza.activity.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.commen.ScrollPicker;
import com.galtaza.activity.message.ChatMain;
import com.galtaza.activity.message.MessageSeen;
import com.galtaza.activity.search.SearchListDataCell;
import com.galtaza.activity.search.SearchMain;
import com.galtaza.host.Member;
import com.galtaza.host.Start;
import com.galtaza.server.Accounts;
import com.galtaza.server.BackendServer;
import com.galtaza.widget.WheelView;
import com.galtaza.widget.pulltorefresh.PullToRefreshListView;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * A member's home page, reached from the search results: what it loads, paging through the
 * results, following, liking a feed, blocking, reporting and the tags; visits, follows, blocks
 * and complaints as the server keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMainTest {
    private BackendServer server;
    /**
     * Uids returned by the server, compared with what pages show and what records hold.
     */
    private String sam, amy, ivy;
    /**
     * The last controllers followed; later Start.follow calls chain from them, so helpers reassign
     * them as the screens move on.
     */
    private ActivityController<? extends Activity> mainBox, home;

    @Before
    public void members() throws Exception {
        server = Start.backend();
        sam = Accounts.member(server, "13800000001", "1", "Sam", "1990-5-20", 1);
        amy = Accounts.member(server, "13800000002", "0", "Amy", "1988-1-1", 2);
        ivy = Accounts.member(server, "13800000003", "0", "Ivy", "1994-1-1", 1);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Sam's search results. */
    private ListView search() throws Exception {
        mainBox = Member.logIn("13800000001", "secret1");
        SearchMain page = (SearchMain) Member.tab(mainBox.get(), R.id.main_box_tab_search, "search");
        Member.closeGuides();
        return ((PullToRefreshListView) page.findViewById(R.id.search_list_listview)).getRefreshableView();
    }

    /** Taps the result row of the nickname and waits for the home page to load. */
    private HomeMain open(ListView results, String nick) throws Exception {
        // Walks every position, headers included, and clicks only SearchListDataCell rows whose
        // nick equals the one given.
        for (int i = 0; i < results.getCount(); i++) {
            Object row = results.getItemAtPosition(i);
            if (row instanceof SearchListDataCell && nick.equals(((SearchListDataCell) row).nick)) {
                // getView with a null convert view builds a fresh row bound to that position;
                // clicking its inner box fires the same listener as a tap on screen.
                results.getAdapter().getView(i, null, results).findViewById(R.id.searchBigBox).performClick();
            }
        }
        home = Start.follow(mainBox, HomeMain.class);
        // Gives the profile request two seconds to return before the page is read.
        Member.idle(2000);
        return (HomeMain) home.get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void tap(Activity screen, int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        Member.idle(1500);
    }

    /** A drag over the pager's width to the left, to the next result. */
    private static void swipe(ViewPager pager) throws InterruptedException {
        pager.beginFakeDrag();
        // Dragging by minus the full width moves the pager one page forward, to the next search
        // result.
        pager.fakeDragBy(-pager.getWidth());
        pager.endFakeDrag();
        Member.idle(2000);
    }

    @Test
    public void aProfileShowsTheUserAndPagesThroughTheResults() throws Exception {
        HomeMain page = open(search(), "Amy");
        assertEquals("Amy", text(page, R.id.header_btn_left));
        assertEquals("ID: " + amy, text(page, R.id.home_main_tv_uid));
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.home_main_photo_scrollview)).getChildCount());
        // Amy's page shows two photos and one entry in the similar-members row.
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.home_main_photo_like_he_scrollview)).getChildCount());

        swipe((ViewPager) page.findViewById(R.id.home_main_parent_pager));
        assertEquals("Ivy", text(page, R.id.header_btn_left));
        // Swiping to Ivy counts as a visit, so her new seen count on the server becomes one.
        assertEquals(1, Accounts.newCounts(server, ivy).get("seen").getAsInt());

        ViewGroup similar = (ViewGroup) page.findViewById(R.id.home_main_photo_like_he_scrollview);
        similar.getChildAt(0).findViewById(R.id.home_main_photo).performClick();
        // A tap in the similar row opens another HomeMain on top of this one, here with Amy.
        Activity next = Start.follow(home, HomeMain.class).get();
        Member.idle(2000);
        assertEquals("Amy", text(next, R.id.header_btn_left));
    }

    @Test
    public void theNextPageOfResultsLoadsAtTheLastProfileOfAPage() throws Exception {
        for (int i = 10; i < 30; i++) {
            // Adds twenty members, M10 to M29, with mobiles 13900000010 to 13900000029, so the
            // results run past a single page.
            Accounts.member(server, "139000000" + i, "0", "M" + i, "1990-1-1", 1);
        }
        // Per the test's name, M27 is the last profile of its page, so the swipe only reaches M28
        // if the next page of results loads.
        HomeMain page = open(search(), "M27");
        swipe((ViewPager) page.findViewById(R.id.home_main_parent_pager));
        assertEquals("M28", text(page, R.id.header_btn_left));
    }

    /** Amy logs in on the device and opens her visitors; returns the first row. */
    private View amysFirstVisitor() throws Exception {
        // Switches the device session to Amy and replaces mainBox, so later follows start from her
        // main box.
        mainBox = Member.switchTo("13800000002", "secret1");
        Activity box = Member.tab(mainBox.get(), R.id.main_box_tab_message, "messageBox");
        // The seen label ends with the count of new visitors, one after Sam's visit.
        assertTrue(text(box, R.id.message_box_tv_seen).endsWith("(1)"));
        box.findViewById(R.id.message_box_tv_seen).performClick();
        home = Start.follow(mainBox, MessageSeen.class);
        Member.idle(1500);
        ListView list = ((PullToRefreshListView) home.get().findViewById(R.id.messageBoxLikePageviewListview))
            .getRefreshableView();
        // Skipping the list's header views reaches the first data row.
        return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
    }

    @Test
    public void openingAProfileRecordsAVisitTheOtherUserSees() throws Exception {
        open(search(), "Amy");
        TextView visitor = (TextView) amysFirstVisitor().findViewById(R.id.messageSeenNickname);
        assertEquals("Sam", visitor.getText().toString());
    }

    @Test
    public void followThenUnfollow() throws Exception {
        HomeMain page = open(search(), "Amy");
        tap(page, R.id.home_main_header_button_guanzhu);
        // The follow button text switches between the two strings, and the server's fan count
        // follows it up to one and back to zero.
        assertEquals(page.getString(R.string.str_has_like), text(page, R.id.home_main_header_button_guanzhu));
        assertEquals(1, Accounts.newCounts(server, amy).get("fans").getAsInt());
        tap(page, R.id.home_main_header_button_guanzhu);
        assertEquals(page.getString(R.string.str_like), text(page, R.id.home_main_header_button_guanzhu));
        assertEquals(0, Accounts.newCounts(server, amy).get("fans").getAsInt());
    }

    @Test
    public void aWrittenOffUserCantBeFollowedGreetedOrMessaged() throws Exception {
        ListView results = search();
        // Amy is cancelled after the results were loaded, so her row still shows in the list Sam
        // already has.
        Accounts.cancel(server, "13800000002");
        HomeMain page = open(results, "Amy");
        tap(page, R.id.home_main_header_button_guanzhu);
        assertEquals(page.getString(R.string.str_had_written_off), ShadowToast.getTextOfLatestToast());
        tap(page, R.id.home_main_header_button_zan);
        assertEquals(page.getString(R.string.str_had_written_off_can_not_say_hello),
            ShadowToast.getTextOfLatestToast());
        // Resetting makes the next check read only the toast from the message button, not an
        // earlier toast with the same text.
        ShadowToast.reset();
        tap(page, R.id.home_main_header_button_msg);
        assertEquals(page.getString(R.string.str_had_written_off), ShadowToast.getTextOfLatestToast());
        JsonObject counts = Accounts.newCounts(server, amy);
        // A sum of zero shows that neither a fan nor a like reached the server.
        assertEquals(0, counts.get("fans").getAsInt() + counts.get("like").getAsInt());
    }

    @Test
    public void aFeedItemIsLikedOnce() throws Exception {
        Accounts.post(server, amy, "Hello from Amy");
        HomeMain page = open(search(), "Amy");
        tap(page, R.id.home_main_btn_news);
        ListView feeds = ((PullToRefreshListView) page.findViewById(R.id.news_main_list)).getRefreshableView();
        View row = feeds.getAdapter().getView(feeds.getHeaderViewsCount(), null, feeds);
        assertEquals("Hello from Amy", ((TextView) row.findViewById(R.id.home_main_user_news)).getText().toString());
        row.findViewById(R.id.home_main_button_zan).performClick();
        Member.idle(1500);
        assertEquals(1, Accounts.newCounts(server, amy).get("like").getAsInt());
        // The row is rebuilt from the adapter so that it shows the updated like count, not the
        // view that was clicked.
        row = feeds.getAdapter().getView(feeds.getHeaderViewsCount(), null, feeds);
        assertEquals("1", ((TextView) row.findViewById(R.id.home_main_tv_zan_number)).getText().toString());
        row.findViewById(R.id.home_main_button_zan).performClick();
        Member.idle(1500);
        // The second tap leaves the count at one, so a feed item is liked only once.
        assertEquals(1, Accounts.newCounts(server, amy).get("like").getAsInt());
    }

    @Test
    public void aBlockedUserCantMessage() throws Exception {
        HomeMain page = open(search(), "Amy");
        // The header button opens the menu holding the shield and report entries.
        tap(page, R.id.header_right_imgbtn);
        tap(page, R.id.home_main_btn_shield);
        assertEquals(page.getString(R.string.str_shield_success), ShadowToast.getTextOfLatestToast());
        tap(page, R.id.home_main_header_button_msg);
        assertEquals(page.getString(R.string.str_had_shield_can_not_interact), ShadowToast.getTextOfLatestToast());
        // The message tap after the block started no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // Amy's mobile is certified before she opens Sam's profile from her visitors and tries to
        // message him.
        Accounts.certifyMobile(server, amy);
        amysFirstVisitor().findViewById(R.id.messageSeenBox).performClick();
        home = Start.follow(home, HomeMain.class);
        Member.idle(2000);
        tap(home.get(), R.id.home_main_header_button_msg);
        Activity chat = Start.follow(home, ChatMain.class).get();
        Member.idle(1000);
        ((EditText) chat.findViewById(R.id.setting_msg_txtbox)).setText("Hello Sam");
        tap(chat, R.id.btn_setting_msg);
        // The send is refused with this toast and Sam's new user-message count stays zero, since
        // he blocked her.
        assertEquals(chat.getString(R.string.str_send_failed_13), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Accounts.newCounts(server, sam).get("user").getAsInt());
    }

    @Test
    public void aBannedUsersProfileShowsBlack() throws Exception {
        ListView results = search();
        // The ban is applied after the results loaded, so the row is still there to open.
        Accounts.ban(server, "13800000002");
        HomeMain page = open(results, "Amy");
        assertTrue(page.isFinishing());
        // The profile finishes on open and the Black screen follows it.
        Start.follow(home, Black.class);
    }

    @Test
    public void aReportGoesToTheServerWithItsReason() throws Exception {
        HomeMain page = open(search(), "Amy");
        tap(page, R.id.header_right_imgbtn);
        tap(page, R.id.home_main_btn_report);
        ActivityController<? extends Activity> report = Start.follow(home, HomeReport.class);
        report.get().findViewById(R.id.home_report_type).performClick();
        ActivityController<? extends Activity> picker = Start.follow(report, ScrollPicker.class);
        ((WheelView) picker.get().findViewById(R.id.singleChoice)).setCurrentItem(2);
        picker.get().findViewById(R.id.btn_dialog_ok).performClick();
        // Returns from the picker to the report screen so its updated text can be read.
        Member.back(picker, report, report.get());
        assertEquals("Harassment", text(report.get(), R.id.home_report_tv_type));
        report.get().findViewById(R.id.home_report_type).performClick();
        picker = Start.follow(report, ScrollPicker.class);
        // Reopening the picker starts at the choice already made.
        assertEquals(2, ((WheelView) picker.get().findViewById(R.id.singleChoice)).getCurrentItem());
        Member.back(picker, report, report.get());
        EditText reason = (EditText) report.get().findViewById(R.id.home_report_et_report);
        reason.setText("Too short");
        tap(report.get(), R.id.header_right_btn);
        // A reason this short is refused with the limit toast; the longer text on the next lines
        // submits and closes the screen.
        assertEquals(report.get().getString(R.string.str_report_limit_20), ShadowToast.getTextOfLatestToast());
        reason.setText("She keeps sending me the same message.");
        tap(report.get(), R.id.header_right_btn);
        assertTrue(report.get().isFinishing());
        JsonObject complaint = Accounts.records(server, "complaint").get(0);
        assertEquals(amy, complaint.get("touid").getAsString());
        assertEquals(2, complaint.get("reason").getAsInt());
    }

    @Test
    public void sharedTagsComeFirstAndAllShowInTagDetails() throws Exception {
        Accounts.tags(server, amy, "Reading", "Travel", "Music", "Movies", "Sports", "Cooking", "Pets", "Games",
            "Coffee");
        // Sam shares Music and Coffee with Amy, so these are the shared tags.
        Accounts.tags(server, sam, "Music", "Coffee");
        HomeMain page = open(search(), "Amy");
        // The guides open one after another as each is tapped; the last tells of the shared tags.
        tap(page, R.id.home_main_ll_guide1);
        tap(page, R.id.home_main_ll_guide4);
        tap(page, R.id.home_main_rl_guide2);
        // The guides are tapped in the order 1, 4, 2, 3, and the third shows the shared tags.
        assertTrue(page.findViewById(R.id.home_main_guide3_tv_tags).isShown());
        tap(page, R.id.home_main_rl_guide3);
        assertFalse(page.findViewById(R.id.home_main_rl_guide3).isShown());
        List<TextView> cells = tags(page.findViewById(R.id.home_main_show_tag_parent), new ArrayList<TextView>());
        // Shared tags come first (Music, Coffee), then Amy's others in her order without the
        // shared ones (Reading, Travel, Movies, Sports, Cooking), which makes seven tags plus a
        // show-all cell as the eighth; Pets and Games are left out.
        assertEquals("Music Coffee Reading Travel Movies Sports Cooking " + page.getString(R.string.str_show_all_tags),
            names(cells));
        // Index 7 is the show-all cell, which opens the tag details.
        cells.get(7).performClick();
        Activity details = Start.follow(home, TagDetails.class).get();
        // The details list all nine of Amy's tags, with the shared ones still first.
        assertEquals("Music Coffee Reading Travel Movies Sports Cooking Pets Games",
            names(tags(details.findViewById(R.id.tag_details_ll), new ArrayList<TextView>())));
    }

    /** The tag cells under the view, in order. */
    private static List<TextView> tags(View view, List<TextView> cells) {
        // A depth-first walk that collects each TextView with the cate_name id in layout order;
        // the loop condition stops at views that are not groups.
        if (view.getId() == R.id.cate_name) {
            cells.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            tags(((ViewGroup) view).getChildAt(i), cells);
        }
        return cells;
    }

    private static String names(List<TextView> cells) {
        String names = "";
        for (TextView cell : cells) {
            names += cell.getText() + " ";
        }
        // trim drops the space left after the last name.
        return names.trim();
    }
}
