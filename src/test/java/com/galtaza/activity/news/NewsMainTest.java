/*
 * Robolectric tests that drive the news feed against a backend started fresh for each test, with
 * two members, Ann and Bob, and a fake gallery registered for the picture picker. news() logs a
 * member in, or switches to them on the same MainBox, and opens the feed from the messages tab.
 * write() picks pictures, fills CreateNews, taps send and captures the intent meant for
 * SendNewsService. handle() and send() then run that service by hand, since Robolectric does not.
 * rows() and pictures() read what the feed has drawn. The mainBox and guides fields carry state
 * between calls within one test.
 */
package com.galtaza.activity.news;

import static com.galtaza.activity.register.RegisterTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.center.CertificationFaster;
import com.galtaza.activity.commen.ShowPhotoActivity;
import com.galtaza.activity.imagescan.ImageScanActivity;
import com.galtaza.host.Member;
import com.galtaza.host.Start;
import com.galtaza.server.Accounts;
import com.galtaza.server.BackendServer;
import com.galtaza.widget.pulltorefresh.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The news feed: posting text and pictures, reading others' posts and their pictures, liking and deleting. */
@RunWith(RobolectricTestRunner.class)
public class NewsMainTest {
    /**
     * Started anew in members() for every test and stopped in stop(), so no posts or likes carry
     * over between tests.
     */
    private BackendServer server;
    /**
     * Whatever Accounts.member returned for Bob; tests compare it with the chatUid extra and pass
     * it to Accounts.newCounts and Accounts.post.
     */
    private String bob;
    /**
     * Stays null until the first news() call, which then logs in; any later call switches member
     * on this same controller.
     */
    private ActivityController<? extends Activity> mainBox;
    /** The guides the news screen opened last. */
    private String guides;

    /** The device's gallery: three pictures on its memory card. */
    public static class Gallery extends ContentProvider {
        /**
         * Writes three fresh 200-pixel-square PNGs, a, b and c, into the app's external files
         * directory on each query, so the files exist when the picker reads them. It returns one
         * row per file, in that order, each holding only the file's path; the cursor therefore
         * suits a query for a single column.
         */
        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (String name : new String[] { "a", "b", "c" }) {
                File file = new File(getContext().getExternalFilesDir(null), name + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    // query cannot throw the checked exception from writing the file, so it is
                    // rethrown unchecked and fails the test.
                    throw new IllegalStateException(e);
                }
                cursor.addRow(new Object[] { file.getPath() });
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Reports the provider as loaded; there is nothing to set up.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Only query serves data; the other operations return null or 0 and change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Before
    public void members() throws Exception {
        server = Start.backend();
        Accounts.member(server, "13800000001", "0", "Ann", "1990-5-20", 1);
        bob = Accounts.member(server, "13800000002", "1", "Bob", "1988-1-1", 1);
        // Registers Gallery under the "media" authority, so the app's queries of that authority
        // reach the three pictures above.
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Logs the member in and opens the news from the messages tab. */
    private ActivityController<? extends Activity> news(String mobile) throws Exception {
        // Ann and Bob share the password "secret1", so one test can act as Bob and then as Ann
        // without a second MainBox.
        mainBox = mainBox == null ? Member.logIn(mobile, "secret1") : Member.switchTo(mobile, "secret1");
        Member.tab(mainBox.get(), R.id.main_box_tab_message, "messageBox");
        // Closes any guide first so it does not cover the news entry on the messages tab.
        Member.closeGuides();
        ((MainBox) mainBox.get()).getLocalActivityManager().getCurrentActivity()
            .findViewById(R.id.message_box_tv_news).performClick();
        // The feed loads over the network, so the guide is closed and recorded only after waiting;
        // the first test expects "NewsMainGuide" here.
        ActivityController<? extends Activity> news = Start.follow(mainBox, NewsMain.class);
        Member.idle(1500);
        guides = Member.closeGuides();
        return news;
    }

    /** Posts text with the first pictures of the gallery (none: by a long press), as the app sends it. */
    private void post(ActivityController<? extends Activity> news, String text, int pictures) throws Exception {
        send(write(news, text, pictures));
    }

    /** Writes the post and taps send; returns what the app asked SendNewsService to do. */
    private Intent write(ActivityController<? extends Activity> news, String text, int pictures) throws Exception {
        View write = news.get().findViewById(R.id.header_right_imgbtn);
        // With no pictures, a long press opens CreateNews directly. Otherwise a click shows a
        // dialog whose first item opens ImageScanActivity.
        if (pictures == 0) {
            write.performLongClick();
        } else {
            write.performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            ActivityController<? extends Activity> scan = Start.follow(news, ImageScanActivity.class);
            GridView grid = (GridView) scan.get().findViewById(R.id.image_scan_grid);
            for (int i = 0; i < pictures; i++) {
                // Selects the first pictures cells of the grid, passing i as both position and id,
                // which matches the gallery's order a, b, c.
                grid.performItemClick(null, i, i);
            }
            scan.get().findViewById(R.id.image_scan_btn_ok).performClick();
            // Returns the picker's result to the feed, which then starts CreateNews with the
            // chosen pictures.
            Member.back(scan, news, news.get());
        }
        ActivityController<? extends Activity> create = Start.follow(news, CreateNews.class);
        // A post sent leaves no draft behind.
        assertEquals("", text(create.get().getWindow().getDecorView(), R.id.create_news_et_news));
        ((EditText) create.get().findViewById(R.id.create_news_et_news)).setText(text);
        create.get().findViewById(R.id.header_right_btn).performClick();
        Member.idle(1000);
        Intent send;
        // Other services may have been started before this one, so the queue of started services
        // is drained until the SendNewsService intent comes up.
        do {
            send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!send.getComponent().getClassName().equals(SendNewsService.class.getName()));
        return send;
    }

    /** Runs SendNewsService as Android would, which Robolectric doesn't. */
    private static void send(Intent intent) throws Exception {
        // The extra three seconds give the service's replies time to reach the main looper and
        // update the feed.
        handle(intent);
        Member.idle(3000);
    }

    /** Starts SendNewsService and destroys it once it has handled the intent, as Android does. */
    private static void handle(Intent intent) throws Exception {
        // Creates the service and delivers the intent once, with flags 0 and start id 1; until()
        // polls until the service stops itself, and only then is it destroyed.
        ServiceController<SendNewsService> service = Robolectric.buildService(SendNewsService.class, intent).create()
            .startCommand(0, 1);
        until(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    /** The feed's rows on the screen. */
    private static List<View> rows(ActivityController<? extends Activity> news) {
        // The pull-to-refresh widget wraps the real ListView. Its children include header and
        // empty views, so only children containing news_main_list_rl count as post rows. Since
        // these are the ListView's children, only rows currently laid out are returned.
        ListView list = ((PullToRefreshListView) news.get().findViewById(R.id.news_main_list)).getRefreshableView();
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.news_main_list_rl) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Walks the view tree depth first, collecting both the grid pictures and the single-picture
     * view. It does not descend below a match, and it returns the same list it was given, so calls
     * can share one list.
     */
    private static List<ImageView> pictures(View view, List<ImageView> found) {
        if (view.getId() == R.id.news_main_iv_photos || view.getId() == R.id.news_main_iv_one_photo) {
            found.add((ImageView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pictures(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void aPostWithTwoPicturesAppearsInAnotherUsersFeedWithBothPictures() throws Exception {
        post(news("13800000002"), "Two pictures", 2);
        ActivityController<? extends Activity> news = news("13800000001");
        assertEquals("NewsMainGuide", guides);
        List<View> rows = rows(news);
        assertEquals(1, rows.size());
        assertEquals("Bob", text(rows.get(0), R.id.user_nick));
        assertEquals("Two pictures", text(rows.get(0), R.id.user_news));
        List<ImageView> pictures = pictures(rows.get(0), new ArrayList<ImageView>());
        assertEquals(2, pictures.size());
        // The pictures arrive after the row does, so the wait lets the downloads replace the
        // placeholders.
        Member.idle(1500);
        for (ImageView picture : pictures) {
            // The gallery's picture, from the server, in place of the 64-pixel placeholder.
            assertEquals(200, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        }
        pictures.get(1).performClick();
        ActivityController<? extends Activity> viewer = Start.follow(news, ShowPhotoActivity.class);
        View screen = viewer.get().getWindow().getDecorView();
        // The second of two pictures was tapped, so the viewer's title reads the photo label
        // followed by "2 / 2".
        assertEquals(viewer.get().getString(R.string.str_photo) + "2 / 2", text(screen, R.id.header_btn_left));
        // A like there is the post's, which the feed shows on return.
        screen.findViewById(R.id.show_photo_ibtn_like_news).performClick();
        Member.idle(1500);
        screen.findViewById(R.id.header_btn_left).performClick();
        Member.back(viewer, news, news.get());
        assertEquals("1", text(rows(news).get(0), R.id.tv_zan_number));
        // The count is Bob's because the like goes to his post's author.
        assertEquals(1, Accounts.newCounts(server, bob).get("like").getAsInt());
    }

    @Test
    public void aPictureLeftFromAPostThatNeverWentOutDoesNotGoOutWithTheNext() throws Exception {
        // Leaves Bob with a picture from a post that was never published. The next post must still
        // show only its own one picture, not two.
        Accounts.unpublishedPicture(server, bob);
        post(news("13800000002"), "One picture", 1);
        View row = rows(news("13800000001")).get(0);
        assertEquals("One picture", text(row, R.id.user_news));
        assertEquals(1, pictures(row, new ArrayList<ImageView>()).size());
    }

    /** Bob has posted the text; Ann opens the news, with Bob's post in its first row. */
    private ActivityController<? extends Activity> annReadsBobsPost(String text) throws Exception {
        Accounts.post(server, bob, text);
        return news("13800000001");
    }

    @Test
    public void anEmptyFeedSendsToTheSearch() throws Exception {
        ActivityController<? extends Activity> news = news("13800000001");
        View search = news.get().findViewById(R.id.empty_news_view_btn_search);
        assertTrue(search.isShown());
        search.performClick();
        // The search button restarts MainBox with the tabName extra set to "search" instead of
        // opening a new screen.
        assertEquals("search", Start.follow(news, MainBox.class).get().getIntent().getStringExtra("tabName"));
    }

    @Test
    public void aPullDownLoadsTheNewPostsNewestFirst() throws Exception {
        ActivityController<? extends Activity> news = annReadsBobsPost("Old");
        Accounts.post(server, bob, "New");
        // Dragging the list from 200 to 400 pulls it down, which asks the server for posts newer
        // than "Old". The toast reports one new post.
        Member.drag(news.get().findViewById(R.id.news_main_list), 200, 400);
        Member.idle(2000);
        assertEquals("1" + news.get().getString(R.string.str_x_news), ShadowToast.getTextOfLatestToast());
        List<View> rows = rows(news);
        assertEquals("New", text(rows.get(0), R.id.user_news));
        assertEquals("Old", text(rows.get(1), R.id.user_news));
    }

    @Test
    public void aLikeCountsOnce() throws Exception {
        View row = rows(annReadsBobsPost("Like me")).get(0);
        row.findViewById(R.id.news_main_button_zan).performClick();
        Member.idle(1500);
        assertEquals("1", text(row, R.id.tv_zan_number));
        // A second tap on the button and a tap on the count both leave the count at one, and the
        // server also records a single like.
        row.findViewById(R.id.news_main_button_zan).performClick();
        row.findViewById(R.id.tv_zan_number).performClick();
        Member.idle(1500);
        assertEquals("1", text(row, R.id.tv_zan_number));
        assertEquals(1, Accounts.newCounts(server, bob).get("like").getAsInt());
    }

    @Test
    public void aMessageFromTheFeedAsksAnUncertifiedMemberForCertification() throws Exception {
        ActivityController<? extends Activity> news = annReadsBobsPost("Write me");
        rows(news).get(0).findViewById(R.id.new_main_button_msg).performClick();
        // Ann is not certified, so messaging Bob from his post opens CertificationFaster with
        // Bob's id in place of a chat.
        assertEquals(bob, Start.follow(news, CertificationFaster.class).get().getIntent().getStringExtra("chatUid"));
    }

    @Test
    public void aDeletedPostIsGone() throws Exception {
        ActivityController<? extends Activity> news = news("13800000002");
        post(news, "Keep", 0);
        post(news, "Delete", 0);
        // Reopening the feed reloads it from the server, which lists the newer post first.
        news = news("13800000002");
        List<View> rows = rows(news);
        assertEquals("Delete", text(rows.get(0), R.id.user_news));
        assertEquals("Keep", text(rows.get(1), R.id.user_news));
        // Liking one's own post is refused with a toast rather than counted.
        rows.get(1).findViewById(R.id.news_main_button_zan).performClick();
        assertEquals(news.get().getString(R.string.str_can_not_interact_by_youself), ShadowToast.getTextOfLatestToast());
        rows.get(0).findViewById(R.id.btn_delete_news).performClick();
        // Deletion waits for this confirmation dialog; the positive button sends the request to
        // the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Member.idle(1500);
        assertEquals("Keep", text(rows(news).get(0), R.id.user_news));
        assertEquals(1, rows(news).size());
        // Ann's feed comes from the server too, so the post is gone there as well, not only from
        // Bob's screen.
        rows = rows(news("13800000001"));
        assertEquals(1, rows.size());
        assertEquals("Keep", text(rows.get(0), R.id.user_news));
        // Only one's own posts can be deleted.
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.btn_delete_news).getVisibility());
    }

    @Test
    public void aPostThatFailsIsKeptAsADraftTheNotificationReopens() throws Exception {
        ActivityController<? extends Activity> news = news("13800000002");
        // handle() runs the service without the idle that send() adds, so its replies stay queued
        // on the main looper.
        handle(write(news, "Not yet", 1));
        // The picture's reply is in, but the network is gone before the post itself.
        long start = System.currentTimeMillis();
        // Polls until the main looper has a task pending, which is the picture's reply. The server
        // is then stopped before that task runs, so the post request itself fails.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() - start < 20000);
            Thread.sleep(20);
        }
        server.stop();
        Member.idle(3000);
        // The failure posts notification 1, whose content intent reopens CreateNews with the
        // unsent text kept as a draft.
        Notification failed = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        Intent open = shadowOf(failed.contentIntent).getSavedIntent();
        Activity create = Robolectric.buildActivity(CreateNews.class, open).setup().get();
        assertEquals("Not yet", text(create.getWindow().getDecorView(), R.id.create_news_et_news));
    }
}
