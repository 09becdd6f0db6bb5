/*
 * Exercises the personal centre tab and the member's own profile page against a per-test backend,
 * with one account logged in and the personal tab opened before each test. A Media content
 * provider registered under MediaStore.AUTHORITY serves as the device's gallery, so album picks
 * list files the test wrote to the cache directory. Screens opened for a result go through
 * openForResult with the one-slot request array, and answer then replies to request[0], so each
 * opened screen must be answered before the next open replaces the slot. Edits are checked both on
 * the server through Accounts.profile and on the screens that reload them.
 */
package com.galtaza.activity.center;

import static com.galtaza.activity.register.RegisterTest.answer;
import static com.galtaza.activity.register.RegisterTest.openForResult;
import static com.galtaza.activity.register.RegisterTest.pick;
import static com.galtaza.activity.register.RegisterTest.pickFromAlbum;
import static com.galtaza.activity.register.RegisterTest.text;
import static com.galtaza.activity.register.RegisterTest.type;
import static com.galtaza.activity.register.RegisterTest.until;
import static com.galtaza.activity.register.RegisterTest.untilToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.commen.ClipPhoto;
import com.galtaza.activity.commen.ShowPhotoActivity;
import com.galtaza.activity.homepage.DetailsEdit;
import com.galtaza.activity.homepage.FriendsEdit;
import com.galtaza.activity.homepage.HomeMain;
import com.galtaza.activity.homepage.InformationEdit;
import com.galtaza.activity.homepage.IntroduceEdit;
import com.galtaza.activity.imagescan.ImageScanActivity;
import com.galtaza.host.Member;
import com.galtaza.host.Start;
import com.galtaza.server.Accounts;
import com.galtaza.server.BackendServer;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.login.UserProfile;
import com.galtaza.widget.pulltorefresh.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The personal centre and the member's own profile: avatar, album, dating status, blocked list and the editors. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCenterTest {
    private static final String MOBILE = "13800000031";
    private BackendServer server;
    /**
     * The uid Accounts.add returns for MOBILE; the centre's ID line must show it after the id
     * prefix.
     */
    private String me;
    private ActivityController<? extends Activity> box;
    private Activity centre;
    /**
     * Controller of the latest profile page home() opened, kept so Member.back can return from it
     * to the centre.
     */
    private ActivityController<? extends Activity> homePage;
    /**
     * A one-element array so lambdas and helpers can write it; it holds the last activity started
     * for a result, which answer replies to.
     */
    private final ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];

    /** The device's media store: the photos in its gallery, and the scanner, which leaves a scanned file where it is. */
    public static class Media extends ContentProvider {
        /**
         * Paths that query returns, one DATA row each in insertion order; the gallery is empty
         * until a test adds to it.
         */
        final List<String> gallery = new ArrayList<String>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor photos = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            for (String path : gallery) {
                photos.addRow(new Object[] {path});
            }
            return photos;
        }
        /**
         * Any method name gets the same answer: the path argument wrapped as a file Uri under
         * EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        /**
         * The remaining operations do nothing: no type, no inserted Uri, zero rows changed.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    private Media media;

    @Before
    public void logIn() throws Exception {
        // The provider is set up before login so it is already registered when a screen queries
        // images.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        server = Start.backend();
        me = Accounts.add(server, MOBILE, "secret1");
        box = Member.logIn(MOBILE, "secret1");
        // Every test starts from the personal tab's activity returned here.
        centre = Member.tab(box.get(), R.id.main_box_tab_personal, "personalCenter");
    }

    @After
    public void stopBackend() throws Exception {
        // The idle lets pending replies land before the process is reset and the server stopped.
        Member.idle(1000);
        Start.newProcess();
        server.stop();
    }

    private static UserProfile profile() {
        return ServiceLocator.getInstance(RuntimeEnvironment.getApplication()).getUserInfoProvider().getProfile();
    }

    /** The member's own profile page, opened from the centre. */
    private HomeMain home() throws Exception {
        centre.findViewById(R.id.personal_center_rl_information).performClick();
        homePage = Start.follow(box, HomeMain.class);
        // The wait lets the page load the profile from the server before callers read its views.
        Member.idle(1500);
        return (HomeMain) homePage.get();
    }

    /** Types into the input dialog the screen opened and confirms it. */
    private static void input(String text) {
        // The latest alert dialog is the one the clicked row opened; the cast fails if its view is
        // not an EditText.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Saves the editor and hands its result back to the profile page. */
    private void save(HomeMain home, Activity editor) throws Exception {
        editor.findViewById(R.id.header_right_btn).performClick();
        // answer runs only once the editor is finishing, so it hands back the saved result; the
        // idle then lets the page refresh.
        until(editor::isFinishing);
        answer(home, request[0], editor);
        Member.idle(1000);
    }

    @Test
    public void theCentreShowsTheMemberAndTellsWhenNobodyIsBlocked() throws Exception {
        // "Ann" is the nickname the test account starts with.
        assertEquals("Ann", text(centre, R.id.personal_center_tv_nick));
        assertEquals(centre.getString(R.string.home_main_text_str_id) + me, text(centre, R.id.personal_center_tv_id));
        // A new member's dating status shows entry 0 of profile_status_array; the status test
        // moves it to entry 1.
        assertEquals(centre.getResources().getStringArray(R.array.profile_status_array)[0],
                text(centre, R.id.personal_center_tv_friends_state));
        centre.findViewById(R.id.personal_center_rl_shield).performClick();
        // With nobody blocked, clicking the row gives the no-data toast.
        untilToast(centre.getString(R.string.str_no_shield_data));
    }

    @Test
    public void aBlockedMemberIsListedAndUnblocked() throws Exception {
        // Accounts.member creates Bob on the server, and the like call with true is what puts him
        // on the member's blocked list here.
        Accounts.like(server, me, Accounts.member(server, "13800000032", "1", "Bob", "1988-1-1", 1), true);
        centre.findViewById(R.id.personal_center_rl_shield).performClick();
        Activity list = Start.follow(box, ShiledManage.class).get();
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.shiled_manage_list)).getRefreshableView();
        // The list fills from a server reply, so the count of 1 is awaited before the row is
        // built.
        until(() -> rows.getAdapter().getCount() == 1);
        ViewGroup row = (ViewGroup) rows.getAdapter().getView(0, null, rows);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.user_nick)).getText().toString());
        // A long press offers unblocking; confirming sends it, and the adapter count must drop to
        // 0.
        row.findViewById(R.id.black_list_item).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        untilToast(list.getString(R.string.str_cancel_shield_successful));
        assertEquals(0, rows.getAdapter().getCount());
        centre.findViewById(R.id.personal_center_rl_shield).performClick();
        // With the list empty again, the row is back to the no-data toast.
        untilToast(centre.getString(R.string.str_no_shield_data));
    }

    @Test
    public void theDatingStatusIsSavedAndShown() throws Exception {
        centre.findViewById(R.id.personal_center_rl_friends).performClick();
        ActivityController<? extends Activity> status = Start.follow(box, FriendsStatus.class);
        status.get().findViewById(R.id.friends_status_rl_dating).performClick();
        status.get().findViewById(R.id.header_right_btn).performClick();
        until(status.get()::isFinishing);
        // Member.back returns from the finished status screen to the centre inside box.
        Member.back(status, box, centre);
        // The server stores the chosen status as "1", matching entry 1 now shown in the centre.
        assertEquals("1", Accounts.profile(server, MOBILE).getString("status"));
        assertEquals(centre.getResources().getStringArray(R.array.profile_status_array)[1],
                text(centre, R.id.personal_center_tv_friends_state));
    }

    /** Clips the photo the centre passed to ClipPhoto and hands the clip back; returns the avatar's new URL. */
    private String clipAndUpload(String before) throws Exception {
        // ClipPhoto is opened from the request the centre started; its OK result is answered back
        // to the centre, which uploads it.
        ClipPhoto clip = openForResult(centre, ClipPhoto.class, request);
        clip.findViewById(R.id.clip_photo_btn_ok).performClick();
        answer(centre, request[0], clip);
        untilToast(centre.getString(R.string.str_upload_avatar_successful));
        // The URL is re-read from the profile until it differs from before, so the value returned
        // is the new one.
        until(() -> !before.equals(profile().avatarUrl70));
        return profile().avatarUrl70;
    }

    @Test
    public void theAvatarIsSetFromTheCameraAndChangedFromTheAlbum() throws Exception {
        String before = profile().avatarUrl70;
        // A new account starts with a default avatar, whose URL contains common/default_.
        assertTrue(before.contains("common/default_"));
        centre.findViewById(R.id.personal_center_iv_avatar).performClick();
        // Item 1 of the avatar dialog starts the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        until(() -> {
            // The centre may start other activities for a result first; the loop drains them until
            // an ACTION_IMAGE_CAPTURE intent, and until retries while none has started.
            do {
                request[0] = shadowOf(centre).getNextStartedActivityForResult();
            } while (request[0] != null && !MediaStore.ACTION_IMAGE_CAPTURE.equals(request[0].intent.getAction()));
            return request[0] != null;
        });
        ShadowActivity.IntentForResult camera = request[0];
        // The camera intent names its output file in EXTRA_OUTPUT; a 640x480 PNG is written there
        // as the photo taken.
        FileOutputStream shot = new FileOutputStream(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, shot);
        shot.close();
        // As with a camera given EXTRA_OUTPUT, the result carries no data; the picture is only in
        // the file.
        shadowOf(centre).receiveResult(camera.intent, Activity.RESULT_OK, null);
        String taken = clipAndUpload(before);
        // An uploaded avatar is served from an /img/ path instead of the default.
        assertTrue(taken.contains("/img/"));

        centre.findViewById(R.id.personal_center_iv_avatar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A short idle lets the album pick start before pickFromAlbum answers it.
        Member.idle(100);
        pickFromAlbum(centre);
        // The second upload must yield a URL different from the camera one.
        assertNotEquals(taken, clipAndUpload(taken));
    }

    @Test
    public void albumPhotosAreAddedFromTheGalleryAndDeleted() throws Exception {
        // Two 640x480 PNGs are written to the cache directory and listed in media.gallery, so the
        // album screen has exactly two images.
        for (int i = 0; i < 2; i++) {
            File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery" + i + ".png");
            FileOutputStream out = new FileOutputStream(photo);
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            media.gallery.add(photo.getPath());
        }
        HomeMain home = home();
        ViewGroup strip = (ViewGroup) home.findViewById(R.id.home_main_photo_scrollview);
        // With no album photos yet, the strip holds only the add tile.
        assertEquals(1, strip.getChildCount());
        // The first tile adds photos: from the album, in the app's gallery page.
        strip.getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ImageScanActivity scan = openForResult(home, ImageScanActivity.class, request);
        GridView grid = (GridView) scan.findViewById(R.id.image_scan_grid);
        // Items 0 and 1 are both selected, so the strip grows from 1 to 3 children: the add tile
        // plus two uploaded photos.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        scan.findViewById(R.id.image_scan_btn_ok).performClick();
        answer(home, request[0], scan);
        until(() -> strip.getChildCount() == 3);

        // Child 1 is the first uploaded photo, opened full size in ShowPhotoActivity.
        strip.getChildAt(1).findViewById(R.id.home_main_photo).performClick();
        ShowPhotoActivity shown = openForResult(home, ShowPhotoActivity.class, request);
        shown.findViewById(R.id.header_right_imgbtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        untilToast(shown.getString(R.string.str_delete_successful));
        shown.findViewById(R.id.header_btn_left).performClick();
        // The left header button closes the viewer, and its result goes back to the page.
        answer(home, request[0], shown);
        // The page reads the album again from the server.
        until(() -> strip.getChildCount() == 2);
    }

    @Test
    public void eachEditorSavesAndTheProfilePageReadsItBack() throws Exception {
        // The completeness text is read before editing so the test can check that it changes once
        // fields are filled.
        String completeness = text(centre, R.id.personal_center_tv_information_integrity);
        HomeMain home = home();
        home.findViewById(R.id.home_main_ibtn_information).performClick();
        InformationEdit info = openForResult(home, InformationEdit.class, request);
        // The basic information needs every field.
        info.findViewById(R.id.header_right_btn).performClick();
        untilToast(info.getString(R.string.str_must_input));
        info.findViewById(R.id.information_edit_rl_nick).performClick();
        input("Annie");
        // Each pick opens a chooser and takes the given index; the labels are read afterwards, as
        // the texts shown come from the arrays.
        pick(info, R.id.information_edit_rl_area, R.id.province, 2);
        pick(info, R.id.information_edit_rl_child, R.id.singleChoice, 1);
        pick(info, R.id.information_edit_rl_salary, R.id.singleChoice, 2);
        pick(info, R.id.information_edit_rl_career, R.id.singleChoice, 3);
        pick(info, R.id.information_edit_rl_house, R.id.singleChoice, 1);
        pick(info, R.id.information_edit_rl_car, R.id.singleChoice, 1);
        // The chosen labels are kept to compare with the newly opened profile page later.
        String salary = text(info, R.id.information_edit_tv_salary), career = text(info, R.id.information_edit_tv_career);
        save(home, info);

        home.findViewById(R.id.home_main_ibtn_details_information).performClick();
        DetailsEdit details = openForResult(home, DetailsEdit.class, request);
        details.findViewById(R.id.details_edit_rl_company).performClick();
        input("Acme");
        pick(details, R.id.details_edit_rl_smoke, R.id.singleChoice, 1);
        String smoke = text(details, R.id.details_edit_tv_smoke);
        save(home, details);

        home.findViewById(R.id.home_main_ibtn_friends).performClick();
        FriendsEdit friends = openForResult(home, FriendsEdit.class, request);
        pick(friends, R.id.friends_edit_rl_education, R.id.singleChoice, 3);
        String education = text(friends, R.id.friends_edit_tv_education);
        save(home, friends);

        JSONObject saved = Accounts.profile(server, MOBILE);
        assertEquals("Annie", saved.getString("nick"));
        // Salary index 2 is saved as "3", one more than the list index picked.
        assertEquals("3", saved.getString("salary"));
        assertEquals("Acme", saved.getString("company_name"));
        // Back in the centre, then a new profile page, which shows what the server returns.
        home.finish();
        // The page is finished and backed out of so the centre refreshes its nickname and
        // completeness.
        Member.back(homePage, box, centre);
        assertEquals("Annie", text(centre, R.id.personal_center_tv_nick));
        assertNotEquals(completeness, text(centre, R.id.personal_center_tv_information_integrity));
        // A second home() opens a new page whose fields come from the server, not from the edited
        // page.
        home = home();
        assertEquals(salary, text(home, R.id.home_main_tv_salary));
        assertEquals(career, text(home, R.id.home_main_tv_professional));
        assertEquals("Acme", text(home, R.id.home_main_tv_details_company));
        assertEquals(smoke, text(home, R.id.home_main_tv_details_smoke));
        assertEquals(education, text(home, R.id.home_main_tv_friends_education));
    }

    @Test
    public void theIntroductionAndATagAreSavedAndAnEmptyIntroductionIsRefused() throws Exception {
        HomeMain home = home();
        home.findViewById(R.id.home_main_ibtn_introduce).performClick();
        IntroduceEdit edit = openForResult(home, IntroduceEdit.class, request);
        // The idle lets the editor finish loading before typing into it.
        Member.idle(1000);
        String intro = "I like walking in the hills on weekends.";
        type(edit, R.id.introduce_edit_et_introduce, intro);
        AutoCompleteTextView tagInput = (AutoCompleteTextView) edit.findViewById(R.id.introduce_edit_et_add_tag);
        tagInput.setText("hiking");
        // The done action adds the typed tag; the static tagCount is awaited until it reaches 1.
        tagInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        until(() -> IntroduceEdit.tagCount == 1);
        save(home, edit);
        JSONObject saved = Accounts.profile(server, MOBILE);
        assertEquals(intro, saved.getString("intro"));
        // The tag typed as "hiking" is stored capitalised as "Hiking".
        assertEquals("[\"Hiking\"]", saved.getJSONArray("tags").toString());
        assertEquals(intro, text(home, R.id.home_main_tv_introduce));

        // The editor reads it back from the server; emptied, it is refused and nothing is sent.
        home.findViewById(R.id.home_main_ibtn_introduce).performClick();
        IntroduceEdit again = openForResult(home, IntroduceEdit.class, request);
        until(() -> intro.equals(text(again, R.id.introduce_edit_et_introduce)));
        type(again, R.id.introduce_edit_et_introduce, "");
        again.findViewById(R.id.header_right_btn).performClick();
        // An empty introduction is refused with the more-than-20 toast, and the server keeps the
        // earlier text.
        untilToast(again.getString(R.string.str_introduce_need_more_than_20));
        assertEquals(intro, Accounts.profile(server, MOBILE).getString("intro"));
    }
}
