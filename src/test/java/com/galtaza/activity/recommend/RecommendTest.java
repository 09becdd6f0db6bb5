/*
 * Robolectric tests for the recommendation tab, run against a backend that each test starts fresh
 * and seeds with accounts. The setup logs in as the first account and opens the tab. Each test
 * then taps the stack of cards, the match panel or the photo viewers, and checks both what the
 * views show and the counts the server reports for the affected users. Everything runs in order on
 * the test thread, with fixed idle waits between each action and the checks that follow it.
 */
package com.galtaza.activity.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.center.CertificationFaster;
import com.galtaza.activity.commen.ShowPhotoActivity;
import com.galtaza.activity.homepage.HomeMain;
import com.galtaza.host.Member;
import com.galtaza.host.Start;
import com.galtaza.server.Accounts;
import com.galtaza.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Recommendations: the cards of the users the server picks, liking and skipping them, and their
 * photos in the recommendation's viewer and in the profile's.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
    /**
     * Started in logIn before every test and stopped in stop after it, so no likes or counts carry
     * over from one test to the next.
     */
    private BackendServer server;
    /**
     * User ids handed back by Accounts, kept for the accounts whose server counts the tests read
     * or whose id must arrive in an intent.
     */
    private String me, bob, carl, dan;
    /**
     * The logged-in main screen; after Member.restart a test replaces both it and cards, because
     * the old ones belong to the screen that was shut down.
     */
    private ActivityController<? extends Activity> mainBox;
    /**
     * The recommendation tab returned by Member.tab, whose views the helpers read and click.
     */
    private Recommend cards;

    @Before
    public void logIn() throws Exception {
        server = Start.backend();
        me = Accounts.add(server, "13800000001", "secret1");
        // The first test expects only Bob, Carl and Dan to come up, in that order, and then an
        // empty tab, so Eve, Finn and Gus are the seeded accounts it expects the server to leave
        // out.
        bob = Accounts.member(server, "13800000002", "1", "Bob", "1988-1-1", 2);
        carl = Accounts.member(server, "13800000003", "1", "Carl", "1988-1-1", 1);
        dan = Accounts.member(server, "13800000004", "1", "Dan", "1988-1-1", 1);
        Accounts.member(server, "13800000005", "0", "Eve", "1988-1-1", 1);
        Accounts.member(server, "13800000006", "1", "Finn", "1988-1-1", 0);
        Accounts.like(server, Accounts.member(server, "13800000007", "1", "Gus", "1988-1-1", 1), me, true);
        mainBox = Member.logIn("13800000001", "secret1");
        // The tab is opened by its id and its name, and the returned object is cast so that its
        // views can be searched.
        cards = (Recommend) Member.tab(mainBox.get(), R.id.main_box_tab_recommend, "recommend");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Reads the text of a view in the tab; the id must belong to a TextView or the cast throws.
     */
    private String shown(int id) {
        return ((TextView) cards.findViewById(id)).getText().toString();
    }

    private void tap(int id) throws InterruptedException {
        cards.findViewById(id).performClick();
        // The 1500 ms lets the server call and the card change that a click starts finish before
        // the caller asserts.
        Member.idle(1500);
    }

    /** A tap on the top card, which opens the user's photos. */
    private ActivityController<? extends Activity> openPhotos() throws Exception {
        View card = cards.findViewById(R.id.recommend_main_ll_user_info2);
        // A press and a release at the same point, 50 ms apart, with no move events in between, so
        // the card receives a plain tap.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // Start.follow returns the photo viewer that the tap started from the main screen.
        return Start.follow(mainBox, ShowPhotos.class);
    }

    /** A drag over the pager's width to the left, as a finger turns a page. */
    private static void swipe(ViewPager pager) throws InterruptedException {
        pager.beginFakeDrag();
        // A drag of the pager's whole width to the left, which takes it one page forward; the
        // following idle lets the page settle and the title update.
        pager.fakeDragBy(-pager.getWidth());
        pager.endFakeDrag();
        Member.idle(500);
    }

    @Test
    public void likeAndSkipMoveThroughTheUsersOfTheOtherSexWithPhotosWhoDidNotBlockMe() throws Exception {
        // The first visit to the tab shows its guide, and closeGuides returns the name of the
        // guide it closed.
        assertEquals("RecommendGuide", Member.closeGuides());
        // The nick2 views belong to the top card and the nick views to the card beneath it: after
        // Bob is liked, Carl moves from nick to nick2.
        assertEquals("Bob", shown(R.id.recommend_main_tv_nick2));
        assertEquals("Carl", shown(R.id.recommend_main_tv_nick));
        tap(R.id.recommend_main_tv_like);
        assertEquals("Carl", shown(R.id.recommend_main_tv_nick2));
        tap(R.id.recommend_main_tv_not_like);
        assertEquals("Dan", shown(R.id.recommend_main_tv_nick2));
        // With Dan on top nobody is left to wait beneath him, so the lower card's info is hidden.
        assertEquals(View.GONE, cards.findViewById(R.id.recommend_main_ll_user_info).getVisibility());
        tap(R.id.recommend_main_tv_like);
        // Liking the last card empties the tab; the match panel stays hidden because Dan never
        // liked back.
        assertEquals(View.VISIBLE, cards.findViewById(R.id.empty_news_layout).getVisibility());
        assertEquals(View.GONE, cards.findViewById(R.id.recommend_like_each_other_ll).getVisibility());
        // Bob and Dan were liked, so each should have one new fan and the sum should be 2; Carl
        // was skipped and stays at 0.
        assertEquals(2, Accounts.newCounts(server, bob).get("fans").getAsInt()
            + Accounts.newCounts(server, dan).get("fans").getAsInt());
        assertEquals(0, Accounts.newCounts(server, carl).get("fans").getAsInt());

        // After a restart the tab is still empty, so the server does not offer again the users
        // already liked or skipped.
        mainBox = Member.restart();
        cards = (Recommend) Member.tab(mainBox.get(), R.id.main_box_tab_recommend, "recommend");
        assertEquals(View.VISIBLE, cards.findViewById(R.id.empty_news_layout).getVisibility());
    }

    @Test
    public void likingSomeoneWhoLikesMeShowsTheMatchAndTellsBothAndMessagingAsksForCertification() throws Exception {
        Accounts.like(server, bob, me, false);
        tap(R.id.recommend_main_tv_like);
        assertEquals(View.VISIBLE, cards.findViewById(R.id.recommend_like_each_other_ll).getVisibility());
        assertEquals("Bob", shown(R.id.like_each_other_tv_nick));
        // The match is counted for both sides: one new mutual for Bob and one for me.
        assertEquals(1, Accounts.newCounts(server, bob).get("mutual").getAsInt());
        assertEquals(1, Accounts.newCounts(server, me).get("mutual").getAsInt());
        tap(R.id.recommend_like_each_other_btn_msg);
        // The message button closes the match panel and, for this account, opens certification
        // carrying Bob's id as chatUid.
        assertEquals(View.GONE, cards.findViewById(R.id.recommend_like_each_other_ll).getVisibility());
        assertEquals(bob, Start.follow(mainBox, CertificationFaster.class).get().getIntent().getStringExtra("chatUid"));
    }

    @Test
    public void aUsersPhotosPageThroughAndOneCanBeLiked() throws Exception {
        ActivityController<? extends Activity> photos = openPhotos();
        // The viewer loads its photos from the server before the title and the pager can be read.
        Member.idle(1500);
        Button title = (Button) photos.get().findViewById(R.id.header_btn_left);
        Button like = (Button) photos.get().findViewById(R.id.show_photo_view_btn_right);
        ViewPager pager = (ViewPager) photos.get().findViewById(R.id.show_photo_viewPager);
        // Bob's card has three photos in this viewer, and the title counts them starting from 1.
        assertEquals("Photo 1 / 3", title.getText().toString());
        swipe(pager);
        swipe(pager);
        // After two swipes the viewer is on the last photo; only the end of the title is checked.
        assertTrue(title.getText().toString().endsWith("3 / 3"));
        like.performClick();
        Member.idle(1500);
        // After the like the button shows the count 1 and is disabled, and the server has one like
        // recorded for Bob.
        assertEquals("1", like.getText().toString());
        assertFalse(like.isEnabled());
        assertEquals(1, Accounts.newCounts(server, bob).get("like").getAsInt());

        // The left header button closes the viewer; the test then returns to the tab and opens the
        // viewer again.
        title.performClick();
        Member.back(photos, mainBox, cards);
        photos = openPhotos();
        // The reopened viewer receives in its intent the like given before, so the earlier like is
        // remembered.
        assertEquals(1, photos.get().getIntent().getIntExtra("show_photo_avatar_like", 0));

        Member.idle(1000);
        // This button leads from the viewer to the user's profile (HomeMain).
        photos.get().findViewById(R.id.show_photo_view_btn_left).performClick();
        ActivityController<? extends Activity> home = Start.follow(photos, HomeMain.class);
        Member.idle(2000);
        home.get().findViewById(R.id.home_main_photo).performClick();
        Activity viewer = Start.follow(home, ShowPhotoActivity.class).get();
        like = (Button) viewer.findViewById(R.id.show_photo_btn_like);
        like.performClick();
        Member.idle(1500);
        assertFalse(like.isEnabled());
        // A like from the profile's own photo viewer counts separately from the first one, which
        // brings Bob's total to 2.
        assertEquals(2, Accounts.newCounts(server, bob).get("like").getAsInt());
    }
}
