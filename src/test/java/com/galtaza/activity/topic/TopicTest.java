/*
 * Tests the topic screens against a backend that has one member, Sam, and already lists two
 * topics, VOTE and PK. openTopics must run first: it logs in, opens the topics entry from the
 * messages tab and stores the TopicActivity in topics. The other helpers all depend on it: they
 * read the three tab lists, create topics, refresh, open a topic's detail screen and send
 * comments. Member.back hands a finished screen's result to its caller and resumes the screen
 * below. Lists are read through their adapters, so rows reflect the adapter's data rather than
 * what is drawn.
 */
package com.galtaza.activity.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.host.Member;
import com.galtaza.host.Start;
import com.galtaza.server.Accounts;
import com.galtaza.server.BackendServer;
import com.galtaza.widget.pulltorefresh.PullToRefreshListView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Topics from the messages tab: the lists, creating one, comments and replies, votes and deleting one's own. */
@RunWith(RobolectricTestRunner.class)
public class TopicTest {
    /**
     * The server lists these two before any created topic, VOTE first. Row 1 is therefore the
     * option vote and row 2 is the support-or-against vote.
     */
    private static final String VOTE = "Where would you go on a first date?", PK = "Should the man always pay on a date?";
    private BackendServer server;
    private ActivityController<? extends Activity> topics;

    @Before
    public void member() throws Exception {
        server = Start.backend();
        // openTopics logs in with "secret1", so this member must accept that password.
        Accounts.member(server, "13800000001", "1", "Sam", "1990-5-20", 1);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Logs in and opens the topics from the messages tab, on its list of all topics. */
    private void openTopics() throws Exception {
        ActivityController<? extends Activity> mainBox = Member.logIn("13800000001", "secret1");
        Member.tab(mainBox.get(), R.id.main_box_tab_message, "messageBox").findViewById(R.id.message_box_tv_topics)
            .performClick();
        // Start.follow takes the activity that the tap on the topics entry started from the main
        // screen.
        topics = Start.follow(mainBox, TopicActivity.class);
        Member.idle(1500);
    }

    /** The list of a tab: 0 all, 1 hot, 2 mine. */
    private PullToRefreshListView pullList(int tab) {
        // The activity keeps its tab pages in the private pageViews field, in the order all, hot,
        // mine, so a tab index picks its page.
        List<View> pages = ReflectionHelpers.getField(topics.get(), "pageViews");
        return (PullToRefreshListView) pages.get(tab).findViewById(R.id.topicPageviewListview);
    }

    private ListView list(int tab) {
        return pullList(tab).getRefreshableView();
    }

    private static String subjects(ListView list) {
        String subjects = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only TopicItem entries add their subject, so header or footer rows add nothing and
            // an empty list yields "".
            subjects += item instanceof TopicItem ? ((TopicItem) item).subject + "; " : "";
        }
        return subjects;
    }

    private void tab(int button) throws InterruptedException {
        topics.get().findViewById(button).performClick();
        Member.idle(1500);
    }

    private void create(String subject) throws Exception {
        // The header's right button opens the creation screen, and the same button id on that
        // screen submits the topic.
        topics.get().findViewById(R.id.header_right_btn).performClick();
        ActivityController<? extends Activity> create = Start.follow(topics, CreateTopicActivity.class);
        ((EditText) create.get().findViewById(R.id.create_topic_subject)).setText(subject);
        ((EditText) create.get().findViewById(R.id.create_topic_content)).setText("What do you think?");
        create.get().findViewById(R.id.header_right_btn).performClick();
        Member.idle(1000);
        // Hands the creation screen's result back to the topic list and resumes it.
        Member.back(create, topics, topics.get());
    }

    /** Drags the list of all topics down from its top, as a user refreshes it. */
    private void pullAll() throws InterruptedException {
        View pull = pullList(0);
        // The finger goes down at y 100, moves 20 px, drags to 400 and lifts, at x 100, 20 ms
        // apart.
        int[] ys = {100, 120, 400, 400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, actions[i], 100, ys[i], 0));
        }
        Member.idle(1500);
    }

    /** Taps a topic's row (row 1 is the first topic) taps times, and returns the screens it opens. */
    private ActivityController<? extends Activity> open(int tab, int row, int taps) throws Exception {
        // Row 0 is the list header, so row 1 is the first topic. The row view is built fresh from
        // the adapter, not taken from the screen.
        View box = list(tab).getAdapter().getView(row, null, list(tab)).findViewById(R.id.topic_list_item_box);
        // Each tap may start its own detail screen; only the first is followed here, and callers
        // follow any others themselves.
        for (int i = 0; i < taps; i++) {
            box.performClick();
        }
        ActivityController<? extends Activity> details = Start.follow(topics, TopicDetailsActivity.class);
        Member.idle(1500);
        return details;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void send(Activity details, String text) throws InterruptedException {
        ((EditText) details.findViewById(R.id.setting_msg_txtbox)).setText(text);
        details.findViewById(R.id.btn_setting_msg).performClick();
        Member.idle(1000);
    }

    /** The comment rows of a topic's screen, with the row of its header at 0. */
    private static View comment(Activity details, int row) {
        // Row 0 is the topic's header, so comments start at row 1, and each call builds a fresh
        // row from the current adapter data.
        ListView list = ((PullToRefreshListView) details.findViewById(R.id.topicDetailsListView)).getRefreshableView();
        return list.getAdapter().getView(row, null, list);
    }

    @Test
    public void allHotAndMineList() throws Exception {
        openTopics();
        assertEquals(VOTE + "; " + PK + "; ", subjects(list(0)));
        tab(R.id.topic_btn_hot);
        assertEquals(VOTE + "; " + PK + "; ", subjects(list(1)));
        tab(R.id.topic_btn_participate);
        // The mine tab holds no topics until the member creates or joins one, and its empty view
        // then shows the no-participation text.
        assertEquals("", subjects(list(2)));
        assertEquals(topics.get().getString(R.string.str_topic_no_participate_data),
            ((TextView) list(2).getEmptyView().findViewById(R.id.empty_topic_layout_tv_title)).getText().toString());
    }

    @Test
    public void aCreatedTopicShowsInAllAndMineAndAFourthTheSameDayIsRefused() throws Exception {
        openTopics();
        for (int i = 1; i <= 3; i++) {
            create("Topic " + i);
        }
        // Only the last of the three creations is checked for the success toast.
        assertEquals(topics.get().getString(R.string.str_create_topic_success), ShadowToast.getTextOfLatestToast());
        // Refreshes the all list before it is read; created topics then come first, newest on top,
        // ahead of the two seeded ones.
        pullAll();
        assertEquals("Topic 3; Topic 2; Topic 1; " + VOTE + "; " + PK + "; ", subjects(list(0)));
        tab(R.id.topic_btn_participate);
        assertEquals("Topic 3; Topic 2; Topic 1; ", subjects(list(2)));

        // A fourth creation the same day is refused on the list itself: a limit toast shows and no
        // creation screen starts.
        topics.get().findViewById(R.id.header_right_btn).performClick();
        Member.idle(1000);
        assertEquals(topics.get().getString(R.string.str_create_topic_limit), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void aReplyShowsUnderItsCommentAndACommentIsLikedOnce() throws Exception {
        openTopics();
        ActivityController<? extends Activity> screen = open(0, 1, 1);
        Activity details = screen.get();
        assertEquals(VOTE, text(details, R.id.topic_details_subject));
        // Sam does not own VOTE, so no delete button shows.
        assertEquals(View.GONE, details.findViewById(R.id.topic_details_btn_delete).getVisibility());
        send(details, "A walk");
        // These toasts are compared with literal text, not with string resources.
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        // Tapping a comment's reply button turns the send button into a reply button, so the next
        // message is a reply to that comment.
        comment(details, 1).findViewById(R.id.topic_details_item_button_msg).performClick();
        Member.idle(300);
        assertEquals(details.getString(R.string.str_reply), text(details, R.id.btn_setting_msg));
        send(details, "In the rain");
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
        comment(details, 2).findViewById(R.id.topic_details_item_button_zan).performClick();
        Member.idle(1000);

        // Leaves the topic and opens it again, so the rows come from a fresh load from the server.
        Member.back(screen, topics, topics.get());
        details = open(0, 1, 1).get();
        View liked = comment(details, 1), reply = comment(details, 2);
        // After reloading, the liked comment is "A walk" with one like, shown first under the
        // hot-comments title, and its like button is disabled. The reply below it quotes Sam's "A
        // walk".
        assertEquals("热门评论", text(liked, R.id.topic_details_item_comment_title));
        assertEquals("In the rain", text(reply, R.id.topic_details_item_comments));
        assertEquals(View.VISIBLE, reply.findViewById(R.id.topic_details_item_old_box).getVisibility());
        assertEquals("Sam:", text(reply, R.id.topic_details_item_old_nick));
        assertEquals("A walk", text(reply, R.id.topic_details_item_old_comment));
        assertEquals("A walk", text(liked, R.id.topic_details_item_comments));
        assertEquals("1", text(liked, R.id.topic_details_item_tv_zan_number));
        assertTrue(!liked.findViewById(R.id.topic_details_item_button_zan).isEnabled());
    }

    @Test
    public void aSecondVoteBySameUserIsRefused() throws Exception {
        openTopics();
        // Tapping PK twice starts two detail screens; the second is the activity started after the
        // first, followed from it.
        ActivityController<? extends Activity> first = open(0, 2, 2), second = Start.follow(first,
            TopicDetailsActivity.class);
        Member.idle(1500);
        first.get().findViewById(R.id.topic_details_support).performClick();
        Member.idle(1000);
        assertEquals("投票成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(first.get(), R.id.topic_details_vs_support_count));
        // The same member voting against on the second screen is refused, because the first
        // screen's support vote already counted.
        second.get().findViewById(R.id.topic_details_against).performClick();
        Member.idle(1000);
        assertEquals("投票失败，请稍后重试！", ShadowToast.getTextOfLatestToast());

        Member.back(second, first, first.get());
        Member.back(first, topics, topics.get());
        Activity again = open(0, 2, 1).get();
        // Once the member has voted, reopening hides the voting buttons and shows the counts 1 and
        // 0. Their new comment carries the vote icon.
        assertEquals(View.GONE, again.findViewById(R.id.topic_details_vs_vote_rl).getVisibility());
        assertEquals("1", text(again, R.id.topic_details_vs_support_count));
        assertEquals("0", text(again, R.id.topic_details_vs_against_count));
        send(again, "He should");
        assertEquals(View.VISIBLE, comment(again, 1).findViewById(R.id.topic_details_icn_vs).getVisibility());
    }

    @Test
    public void aVoteAmongOptionsShowsEachOptionsShare() throws Exception {
        openTopics();
        Activity details = open(0, 1, 1).get();
        ViewGroup options = (ViewGroup) details.findViewById(R.id.topic_details_vote);
        // VOTE offers four options; tapping the second hides them and shows each option's share in
        // its place.
        assertEquals(4, options.getChildCount());
        options.getChildAt(1).findViewById(R.id.topic_details_vote_item).performClick();
        Member.idle(1000);
        ViewGroup shares = (ViewGroup) details.findViewById(R.id.topic_details_vote_proportion);
        assertEquals(View.GONE, options.getVisibility());
        // With this one vote as the only vote, the chosen second option shows 100% and the first
        // shows 0%.
        assertEquals("2、A walk in the park 100%", text(shares.getChildAt(1), R.id.topic_details_vote_name) + " "
            + text(shares.getChildAt(1), R.id.topic_details_vote_proportion));
        assertEquals("0%", text(shares.getChildAt(0), R.id.topic_details_vote_proportion));
    }

    @Test
    public void theOwnerDeletesItsTopicUnlessItHasMoreThanFiveComments() throws Exception {
        openTopics();
        create("Busy");
        create("Mine");
        pullAll();
        // After the refresh, Mine is row 1 and Busy is row 2; Busy is opened here to give it six
        // comments.
        ActivityController<? extends Activity> details = open(0, 2, 1);
        for (int i = 0; i < 6; i++) {
            send(details.get(), "Comment " + i);
        }
        details.get().findViewById(R.id.topic_details_btn_delete).performClick();
        Member.idle(1000);
        // Six comments is more than five, so the owner's delete is refused with a toast.
        assertEquals("评论数多于5条不能删除该话题", ShadowToast.getTextOfLatestToast());
        Member.back(details, topics, topics.get());

        details = open(0, 1, 1);
        assertEquals("Mine", text(details.get(), R.id.topic_details_subject));
        // The header's right button on an owned topic shows a dialog, which is dismissed without
        // choosing anything.
        details.get().findViewById(R.id.header_right_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        details.get().findViewById(R.id.topic_details_btn_delete).performClick();
        Member.idle(1000);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        Member.back(details, topics, topics.get());
        // The deleted topic is gone from the all list on returning, before any refresh, and a
        // refresh keeps the same list.
        assertEquals("Busy; " + VOTE + "; " + PK + "; ", subjects(list(0)));
        pullAll();
        assertEquals("Busy; " + VOTE + "; " + PK + "; ", subjects(list(0)));
    }
}
