/*
 * Robolectric tests for registration: the first-run guide's register and mobile entries, and a QQ
 * sign-in that has no account yet. Each test starts a fresh backend and a fresh app process. The
 * app's screens start other screens for a result, but Robolectric only records those starts and
 * never runs them. So openForResult builds the requested screen from the recorded intent, the test
 * works that screen, and answer sends its result back to the screen that asked. The until loop
 * drives the main looper and waits on real time until the server calls complete. The static
 * helpers keep no state of their own.
 */
package com.galtaza.activity.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.GuideNew;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.commen.ClipPhoto;
import com.galtaza.activity.commen.ScrollPicker;
import com.galtaza.activity.homepage.AddTag;
import com.galtaza.activity.homepage.IntroduceEdit;
import com.galtaza.activity.homepage.SelectTag;
import com.galtaza.activity.homepage.TagDetails;
import com.galtaza.activity.login.LoginMain;
import com.galtaza.host.Member;
import com.galtaza.host.Start;
import com.galtaza.server.Accounts;
import com.galtaza.server.BackendServer;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.login.UserProfile;
import com.galtaza.widget.WheelView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qzone.QZone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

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
import org.robolectric.shadows.ShadowToast;

/**
 * Registering from the first-run guide or an unbound QQ sign-in: the SMS step, the profile form,
 * the introduction and tags.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /**
     * The number registered in every test, and the password typed in step 1 that the profile form
     * is later expected to receive.
     */
    private static final String MOBILE = "13900000011", PASSWORD = "secret12";
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Start.backend();
        Start.newProcess();
    }

    @After
    public void stopBackend() throws Exception {
        // Clears the QQ account that the sign-in test sets, so it is gone before any later test
        // starts.
        ShareSDK.setAccount(QZone.NAME, null);
        // What the app still has on its way to the screens arrives before the next test starts.
        Member.idle(1500);
        // The app process is reset before the backend stops.
        Start.newProcess();
        server.stop();
    }

    /** Runs the main thread until the condition holds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // The condition is checked before anything is run, so a condition that already holds
        // returns at once.
        long start = System.currentTimeMillis();
        while (!condition.call()) {
            // Fails after 20 seconds of real time; an exception thrown by the condition ends the
            // wait too.
            assertTrue("timed out", System.currentTimeMillis() - start < 20000);
            // Each round moves the main looper 100 ms forward in simulated time, then sleeps 20 ms
            // of real time so that server calls made off the main thread can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    public static void untilToast(final String text) throws Exception {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Reset once the toast has matched, so a later wait for the same text cannot pass on this
        // old toast.
        ShadowToast.reset();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Sets the field's text directly, with no key events.
     */
    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Opens a picker row, turns the picker's wheel to an entry and hands the picker's answer back. */
    public static void pick(Activity screen, int row, int wheel, int entry) throws Exception {
        screen.findViewById(row).performClick();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // A one-element array, so the lambda inside openForResult can pass the matched request
        // back out.
        ScrollPicker picker = openForResult(screen, ScrollPicker.class, request);
        ((WheelView) picker.findViewById(wheel)).setCurrentItem(entry);
        picker.findViewById(R.id.btn_dialog_ok).performClick();
        // The picker's result code and data go back to the screen that opened the row.
        answer(screen, request[0], picker);
    }

    /**
     * Starts the screen that a test's screen asked for with a result (its latest start, which is
     * then no longer pending), and returns it.
     */
    public static <T extends Activity> T openForResult(final Activity screen, final Class<T> type,
            final ShadowActivity.IntentForResult[] request) throws Exception {
        until(() -> {
            // Takes pending for-result starts one by one, discarding any whose target is not the
            // wanted class, until a match turns up or none remain; discarded starts are gone for
            // good.
            do {
                request[0] = shadowOf(screen).getNextStartedActivityForResult();
            } while (request[0] != null
                    && !new ComponentName(screen, type).equals(request[0].intent.getComponent()));
            return request[0] != null;
        });
        // The same start is also recorded on the application, and taking that record off keeps it
        // from turning up in a later check of started activities.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Built with the recorded intent so the screen gets the extras it was asked with, and
        // carried through setup to a resumed state.
        return Robolectric.buildActivity(type, request[0].intent).setup().get();
    }

    /** Answers the album that the screen opened last with a photo. */
    public static void pickFromAlbum(Activity screen) throws Exception {
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 640 by 480 PNG, so the app can decode an actual image from the album answer.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        // The supplier builds a new stream on each call, so the app can read the photo more than
        // once.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(bytes));
        // Waits until the next pending for-result start is the album pick.
        until(() -> Intent.ACTION_PICK.equals(shadowOf(screen).peekNextStartedActivityForResult().intent.getAction()));
        ShadowActivity.IntentForResult album = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Answers the pick with RESULT_OK and the photo's uri, as a gallery would.
        shadowOf(screen).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(photo));
    }

    public static void answer(Activity screen, ShadowActivity.IntentForResult request, Activity from) {
        // The request's intent tells Robolectric which request the result answers; the code and
        // data are whatever the other screen set with setResult.
        shadowOf(screen).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private ActivityController<? extends Activity> registerScreen() throws Exception {
        // Launch leads to the first-run guide, and its register button leads to Register.
        ActivityController<? extends Activity> guide = Start.follow(Start.launch(), GuideNew.class);
        guide.get().findViewById(R.id.guide_new_btn_register).performClick();
        return Start.follow(guide, Register.class);
    }

    /** Step 1 with the code the SMS brought; returns the profile form it opens. */
    private ActivityController<? extends Activity> passSmsStep(ActivityController<? extends Activity> register,
            String mobile) throws Exception {
        Activity screen = register.get();
        type(screen, R.id.regMobile, mobile);
        screen.findViewById(R.id.getAuthCodeButton).performClick();
        // The code exists on the server only after the app's request reaches it, so the test waits
        // for it before typing it.
        until(() -> server.lastCode(mobile) != null);
        type(screen, R.id.authCode, server.lastCode(mobile));
        type(screen, R.id.regPassword, PASSWORD);
        ((CheckBox) screen.findViewById(R.id.regProvision)).setChecked(true);
        screen.findViewById(R.id.registerButtonMobileNext).performClick();
        return Start.follow(register, RegisterDetail.class);
    }

    /**
     * Step 2: every choice made with the pickers, an avatar from the album or none; returns the
     * introduction screen it opens.
     */
    private ActivityController<? extends Activity> fillProfile(ActivityController<? extends Activity> form,
            String nick, int sex, boolean avatar) throws Exception {
        Activity detail = form.get();
        detail.findViewById(R.id.registerRlNickname).performClick();
        // The nickname row opens a dialog whose view is the EditText the name is typed into.
        AlertDialog nickname = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nickname).getView()).setText(nick);
        nickname.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // For the sex wheel, entry 1 later shows as "Male" and is saved as "1"; for the height
        // wheel, entry 30 later shows as 175 cm.
        pick(detail, R.id.registerRlSex, R.id.singleChoice, sex);
        pick(detail, R.id.register_rl_birthday, R.id.year, 40);
        pick(detail, R.id.register_rl_height, R.id.singleChoice, 30);
        pick(detail, R.id.register_rl_location, R.id.province, 2);
        pick(detail, R.id.register_rl_marriage, R.id.singleChoice, 0);
        pick(detail, R.id.register_rl_education, R.id.singleChoice, 4);
        pick(detail, R.id.register_rl_salary, R.id.singleChoice, 3);
        if (avatar) {
            detail.findViewById(R.id.register_iv_avatar).performClick();
            // The dialog's first item leads to the album, which pickFromAlbum then answers.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            pickFromAlbum(detail);
            ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
            // The chosen photo goes through ClipPhoto, and its OK result is returned to the form
            // before Complete is pressed.
            ClipPhoto clip = openForResult(detail, ClipPhoto.class, request);
            clip.findViewById(R.id.clip_photo_btn_ok).performClick();
            answer(detail, request[0], clip);
            detail.findViewById(R.id.registerButtonComplete).performClick();
        } else {
            detail.findViewById(R.id.registerButtonComplete).performClick();
            // Without an avatar the app asks first; "later" registers as is.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        // Either way the form, once completed, leads to the introduction screen.
        return Start.follow(form, IntroduceEdit.class);
    }

    /**
     * Has the SMS code sent, sends the form with another code and waits for the client's message,
     * then sends it with the right one.
     */
    private void sendAWrongCodeThenTheRightOne(Activity screen, int next, int message) throws Exception {
        type(screen, R.id.regMobile, MOBILE);
        screen.findViewById(R.id.getAuthCodeButton).performClick();
        // Waiting for the sent toast makes sure the server already holds a code for the number.
        untilToast(screen.getString(R.string.str_auth_code_msg_sent));
        // Picks a code that cannot match: if the server sent 000000 the test types 111111, and
        // otherwise it types 000000.
        type(screen, R.id.authCode, "000000".equals(server.lastCode(MOBILE)) ? "111111" : "000000");
        type(screen, R.id.regPassword, PASSWORD);
        ((CheckBox) screen.findViewById(R.id.regProvision)).setChecked(true);
        screen.findViewById(next).performClick();
        // The client's message for a wrong code must appear before the right code is typed and the
        // form sent again.
        untilToast(screen.getString(message));
        type(screen, R.id.authCode, server.lastCode(MOBILE));
        screen.findViewById(next).performClick();
    }

    @Test
    public void stepOneTakesAFreeNumberAndTheCodeSentToIt() throws Exception {
        // A number that already has an account is refused when a code is requested for it.
        Accounts.add(server, "13900000099", "secret1");
        ActivityController<? extends Activity> register = registerScreen();
        Activity screen = register.get();
        type(screen, R.id.regMobile, "13900000099");
        screen.findViewById(R.id.getAuthCodeButton).performClick();
        untilToast(screen.getString(R.string.str_phone_number_exist));

        sendAWrongCodeThenTheRightOne(screen, R.id.registerButtonMobileNext, R.string.str_please_input_real_auth_code);
        // The profile form opens with the number and the password from step 1 in its intent.
        Intent form = Start.follow(register, RegisterDetail.class).get().getIntent();
        assertEquals(MOBILE, form.getStringExtra("username"));
        assertEquals(PASSWORD, form.getStringExtra("password"));
    }

    @Test
    public void theGuidesMobileEntryShowsTheTermsAndChecksTheCode() throws Exception {
        ActivityController<? extends Activity> guide = Start.follow(Start.launch(), GuideNew.class);
        guide.get().findViewById(R.id.guide_new_btn_mobile).performClick();
        ActivityController<? extends Activity> entry = Start.follow(guide, RegisterMobileEntry.class);
        Activity screen = entry.get();
        screen.findViewById(R.id.regProvisionTxt).performClick();
        // The terms link opens Provision, which shows the provision_info text.
        Activity terms = Start.follow(entry, Provision.class).get();
        assertEquals(terms.getString(R.string.provision_info), text(terms, R.id.provisionTxt));

        // This entry screen sends with its header's right button and uses a different message for
        // a wrong code.
        sendAWrongCodeThenTheRightOne(screen, R.id.header_right_btn, R.string.str_auth_code_wrong);
        assertEquals(MOBILE, Start.follow(entry, RegisterDetail.class).get().getIntent().getStringExtra("username"));
        // The button counts down to the minute after which another code can be asked for.
        until(() -> text(screen, R.id.getAuthCodeButton).endsWith(screen.getString(R.string.str_s_get_again)));
    }

    @Test
    public void aNewMemberFillsTheProfileThenTagsAndLandsOnTheMainTabs() throws Exception {
        ActivityController<? extends Activity> form = passSmsStep(registerScreen(), MOBILE);
        Activity detail = form.get();
        ActivityController<? extends Activity> intro = fillProfile(form, "Lin", 1, false);
        // The form shows what the pickers chose: sex entry 1 as "Male" and height entry 30 as 175
        // cm.
        assertEquals("Male", text(detail, R.id.register_tv_sex));
        assertEquals("175" + detail.getString(R.string.str_cm), text(detail, R.id.register_tv_height));
        assertEquals(detail.getString(R.string.str_register_successful), ShadowToast.getTextOfLatestToast());
        // The profile that the app keeps after registering holds the same nickname, sex and
        // height.
        UserProfile me = ServiceLocator.getInstance(RuntimeEnvironment.getApplication()).getUserInfoProvider().getProfile();
        assertEquals("Lin", me.nickname);
        assertEquals("1", me.sex);
        assertEquals("175", me.height);

        // Step 3: hot tags picked from the server's list, a known tag and a new one typed.
        Activity edit = intro.get();
        AutoCompleteTextView tagInput = (AutoCompleteTextView) edit.findViewById(R.id.introduce_edit_et_add_tag);
        // A touch on the empty box drops the hot tags down, once they have come; the first row
        // opens the whole list.
        until(() -> {
            tagInput.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
            return tagInput.isPopupShowing();
        });
        // The listener is called directly for row 0 with no parent or row view, standing in for a
        // tap on that row.
        tagInput.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        SelectTag select = openForResult(edit, SelectTag.class, request);
        ViewGroup offered = (ViewGroup) select.findViewById(R.id.select_tag_ll_main);
        String[] picked = {"Reading", "Travel", "Music", "Movies", "Sports", "Cooking", "Photography"};
        // The server's list arrives later than the screen; the test waits until "Photography", the
        // last tag it needs, is shown, then clicks all seven.
        until(() -> tag(offered, "Photography") != null);
        for (String name : picked) {
            tag(offered, name).performClick();
        }
        select.findViewById(R.id.header_right_btn).performClick();
        answer(edit, request[0], select);
        tagInput.setText("hiking");
        tagInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A typed tag that the server knows is added directly, raising the count from 7 to 8; the
        // saved list shows it as "Hiking".
        until(() -> IntroduceEdit.tagCount == 8);
        tagInput.setText("Kayaking");
        tagInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A tag the server does not know opens AddTag, where row 3 is chosen, and the test waits
        // for that screen to finish before passing its result back.
        AddTag add = openForResult(edit, AddTag.class, request);
        ((ListView) add.findViewById(R.id.add_tag_listview)).performItemClick(null, 3, 3);
        add.findViewById(R.id.header_right_btn).performClick();
        until(() -> add.isFinishing());
        answer(edit, request[0], add);
        assertEquals(9, IntroduceEdit.tagCount);

        // With eight tags or more the last slot shows them all, where one is taken off again.
        ViewGroup shown = (ViewGroup) edit.findViewById(R.id.introduce_edit_ll_tag_parent);
        tag(shown, edit.getString(R.string.str_show_all_tags)).performClick();
        TagDetails details = openForResult(edit, TagDetails.class, request);
        ViewGroup listed = (ViewGroup) details.findViewById(R.id.tag_details_ll);
        tag(listed, "Music").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog takes the tag off, and the test waits until the list no longer
        // shows it, which brings the count from 9 back to 8.
        until(() -> tag(listed, "Music") == null);
        details.findViewById(R.id.header_btn_left).performClick();
        answer(edit, request[0], details);
        assertEquals(8, IntroduceEdit.tagCount);

        type(edit, R.id.introduce_edit_et_introduce, "I like walking in the hills on weekends.");
        edit.findViewById(R.id.introductBtnSave).performClick();
        // Saving the introduction opens the main screen on its search tab.
        MainBox box = (MainBox) Start.follow(intro, MainBox.class).get();
        assertEquals("search", box.getIntent().getStringExtra("tabName"));
        JSONObject saved = Accounts.profile(server, MOBILE);
        assertEquals("I like walking in the hills on weekends.", saved.getString("intro"));
        // The saved order puts the two typed tags first, newest first, then the picked ones
        // without "Music".
        assertEquals("[\"Kayaking\",\"Hiking\",\"Reading\",\"Travel\",\"Movies\",\"Sports\",\"Cooking\","
                + "\"Photography\"]", saved.getJSONArray("tags").toString());
    }

    @Test
    public void aQqSignInWithoutAnAccountRegistersOneAndBindsIt() throws Exception {
        // A signed-in QQ account with no account bound to it, so the sign-in leads to Register.
        ShareSDK.setAccount(QZone.NAME, "qq-2077");
        ActivityController<? extends Activity> guide = Start.follow(Start.launch(), GuideNew.class);
        guide.get().findViewById(R.id.guide_new_btn_login).performClick();
        ActivityController<? extends Activity> login = Start.follow(guide, LoginMain.class);
        ActivityController<? extends Activity> register = Start.follow(Member.platformSignIn(login, R.id.openpfButtonQQ),
                Register.class);
        // On this route Register's header shows its right button.
        assertEquals(View.VISIBLE, register.get().findViewById(R.id.header_right_btn).getVisibility());
        // This account registers with sex entry 0 and an avatar from the album.
        ActivityController<? extends Activity> intro = fillProfile(passSmsStep(register, MOBILE), "Qin", 0, true);
        // Skips the introduction step and goes straight to the main screen.
        intro.get().findViewById(R.id.introductJump).performClick();
        Start.follow(intro, MainBox.class);
        UserProfile me = ServiceLocator.getInstance(RuntimeEnvironment.getApplication()).getUserInfoProvider().getProfile();
        // The app's profile records the QQ login type, the avatar and the open id.
        assertEquals("openid", me.loginType);
        assertEquals(1, me.haveAvatar);
        assertEquals("qq-2077", me.openId);
        JSONObject account = Accounts.profile(server, MOBILE);
        assertEquals("Qin", account.getString("nick"));
        // The server keeps the QQ id bound to the new account as "1:qq-2077".
        assertEquals("[\"1:qq-2077\"]", account.getJSONArray("bound").toString());
    }

    /** The clickable view holding the text given, null if none shows it. */
    static View tag(View root, String name) {
        // A match needs a TextView whose whole text equals the name; from there the search climbs
        // to the nearest view, itself included, that has a click listener.
        if (root instanceof TextView && name.equals(((TextView) root).getText().toString())) {
            View v = root;
            while (!v.hasOnClickListeners()) {
                v = (View) v.getParent();
            }
            return v;
        }
        // Otherwise the search goes depth first through the children in their order, and the first
        // match found wins; a view with no children and no match gives null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = tag(((ViewGroup) root).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
