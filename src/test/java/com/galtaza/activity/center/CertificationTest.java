/*
 * Checks the certification screens end to end against a backend started per test, with one account
 * already logged in through Member.logIn. Tests share the box controller, reach the centre through
 * centre(), and read the centre's results from the static fields CertificationActivity.phoneStatus
 * and authStatus. Each flow types into a screen, clicks, then waits with until or untilToast for
 * the server's reply before asserting. Teardown idles, starts a new process and stops the server,
 * so no reply spills into the next test.
 */
package com.galtaza.activity.center;

import static com.galtaza.activity.register.RegisterTest.pick;
import static com.galtaza.activity.register.RegisterTest.pickFromAlbum;
import static com.galtaza.activity.register.RegisterTest.text;
import static com.galtaza.activity.register.RegisterTest.type;
import static com.galtaza.activity.register.RegisterTest.until;
import static com.galtaza.activity.register.RegisterTest.untilToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.commen.AuthDialog;
import com.galtaza.host.Member;
import com.galtaza.host.Start;
import com.galtaza.server.Accounts;
import com.galtaza.server.BackendServer;
import com.galtaza.service.ServiceLocator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The certification centre and its phone, ID-number and document-photo certifications, for a
 * member logged in from the start.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificationTest {
    private static final String MOBILE = "13800000021", PASSWORD = "secret1";
    private BackendServer server;
    /**
     * The logged-in main box, kept so every test can click its tabs and follow the activities
     * started from it.
     */
    private ActivityController<? extends Activity> box;

    @Before
    public void logIn() throws Exception {
        server = Start.backend();
        Accounts.add(server, MOBILE, PASSWORD);
        box = Member.logIn(MOBILE, PASSWORD);
    }

    @After
    public void stopBackend() throws Exception {
        // What the app still has on its way to the screens arrives before the next test starts.
        Member.idle(1500);
        // The process is reset and the server stopped only after the idle above, so late replies
        // still reach a live server.
        Start.newProcess();
        server.stop();
    }

    /** Opens the centre from the personal centre's tab and waits for both statuses. */
    private ActivityController<? extends Activity> centre() throws Exception {
        // The cast relies on the login having landed on MainBox; the current tab's activity is
        // then read from its LocalActivityManager.
        MainBox main = (MainBox) box.get();
        main.findViewById(R.id.main_box_tab_personal).performClick();
        main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.personal_center_rl_certification)
                .performClick();
        // Statuses that no reply gives, to wait for the centre's own.
        CertificationActivity.phoneStatus = -1;
        CertificationActivity.authStatus = -1;
        ActivityController<? extends Activity> centre = Start.follow(box, CertificationActivity.class);
        // The wait ends only when both fields differ from -1, so a second centre() call in one
        // test reads statuses fetched after its earlier changes.
        until(() -> CertificationActivity.phoneStatus != -1 && CertificationActivity.authStatus != -1);
        return centre;
    }

    @Test
    public void phoneIsCertifiedWithTheCodeSentToIt() throws Exception {
        ActivityController<? extends Activity> centre = centre();
        // Before certifying, the phone tick is GONE; the test ends by asserting it VISIBLE in a
        // newly opened centre.
        assertEquals(View.GONE, centre.get().findViewById(R.id.certification_iv_phone).getVisibility());
        centre.get().findViewById(R.id.certification_rl_phone).performClick();
        ActivityController<? extends Activity> phone = Start.follow(centre, CertificationPhone.class);
        Activity screen = phone.get();
        type(screen, R.id.certification_phone_et_number, MOBILE);
        screen.findViewById(R.id.certification_phone_btn_get_code).performClick();
        untilToast(screen.getString(R.string.str_auth_code_msg_sent));
        // server.lastCode returns the code the backend sent to MOBILE, so the test reads it
        // instead of an SMS.
        String code = server.lastCode(MOBILE);
        // Picks a code sure to differ from the sent one: if the sent code is 000000 it types
        // 111111, otherwise 000000, and the screen must toast the wrong-code message.
        type(screen, R.id.certification_phone_et_code, code.equals("000000") ? "111111" : "000000");
        screen.findViewById(R.id.certification_phone_btn_ok).performClick();
        untilToast("Wrong number or code");

        type(screen, R.id.certification_phone_et_code, code);
        screen.findViewById(R.id.certification_phone_btn_ok).performClick();
        ActivityController<? extends Activity> changer = Start.follow(phone, CertificationChangePhone.class);
        // The number is shown masked: MOBILE 13800000021 keeps its first three and last four
        // digits, giving 138****0021 after the title prefix.
        assertEquals(screen.getString(R.string.title_activity_certification6) + "138****0021",
                text(changer.get(), R.id.certification_change_phone_tv_number));
        // Changing the number certifies another one the same way.
        changer.get().findViewById(R.id.certification_change_phone_btn_ok).performClick();
        Activity again = Start.follow(changer, CertificationPhone.class).get();
        // The reopened phone screen now shows its change link, since the member has a certified
        // number.
        assertEquals(View.VISIBLE, again.findViewById(R.id.certification_phone_tv_change).getVisibility());
        // centre() opens a new centre and waits for fresh statuses, so the tick reflects what the
        // server recorded.
        assertEquals(View.VISIBLE, centre().get().findViewById(R.id.certification_iv_phone).getVisibility());
    }

    @Test
    public void identityIsCertifiedByNameAndIdNumber() throws Exception {
        ActivityController<? extends Activity> centre = centre();
        assertEquals(View.GONE, centre.get().findViewById(R.id.certification_iv_id).getVisibility());
        centre.get().findViewById(R.id.certification_rl_id).performClick();
        ActivityController<? extends Activity> choice = Start.follow(centre, CertificationID.class);
        // No certification exists yet, so the had-photo label is hidden on the choice screen.
        assertEquals(View.GONE, choice.get().findViewById(R.id.certification_id_tv_had_photo).getVisibility());
        choice.get().findViewById(R.id.certification_id_rl_id).performClick();
        ActivityController<? extends Activity> faster = Start.follow(choice, CertificationFaster.class);
        Activity screen = faster.get();
        type(screen, R.id.certification_faster_name, "Ann Lee");
        // A wrong check digit, then a man's number for a woman, then hers.
        type(screen, R.id.certification_faster_id, "110105194912310021");
        // Each submit uses the header's right button; the toast after it is the error expected for
        // that number.
        screen.findViewById(R.id.header_right_btn).performClick();
        untilToast(screen.getString(R.string.name_or_number_error));
        type(screen, R.id.certification_faster_id, "110105194912310011");
        screen.findViewById(R.id.header_right_btn).performClick();
        untilToast(screen.getString(R.string.id_sex_error));
        type(screen, R.id.certification_faster_id, "11010519491231002X");
        screen.findViewById(R.id.header_right_btn).performClick();
        untilToast(screen.getString(R.string.str_certification_successful));
        // A successful certification finishes the fast-certification screen by itself.
        assertTrue(screen.isFinishing());
        // Member.back returns from the finished screen to the choice screen, whose had-ID label
        // must then show.
        Member.back(faster, choice, choice.get());
        assertTrue(choice.get().findViewById(R.id.certification_id_tv_had_id).isShown());
        ActivityController<? extends Activity> after = centre();
        assertEquals(View.VISIBLE, after.get().findViewById(R.id.certification_iv_id).getVisibility());
        // The name-and-number flow leaves authStatus at 2, whereas the photo flow below leaves it
        // at 1.
        assertEquals(2, CertificationActivity.authStatus);
        after.get().findViewById(R.id.certification_rl_id).performClick();
        TextView passed = Start.follow(after, CertificationID.class).get()
                .findViewById(R.id.certification_id_tv_had_photo);
        // After passing, the choice screen reuses the had-photo label for the passed document,
        // whose text must end with "ID card".
        assertTrue(passed.isShown() && passed.getText().toString().endsWith("ID card"));
    }

    @Test
    public void aDocumentPhotoOfAPickedKindGoesUpForReview() throws Exception {
        ActivityController<? extends Activity> centre = centre();
        centre.get().findViewById(R.id.certification_rl_id).performClick();
        ActivityController<? extends Activity> choice = Start.follow(centre, CertificationID.class);
        choice.get().findViewById(R.id.certification_id_rl_photo).performClick();
        ActivityController<? extends Activity> photo = Start.follow(choice, CertificationPhoto.class);
        Activity screen = photo.get();
        // pick opens the type chooser and takes item 1 of its singleChoice list; the label must
        // then show entry 1 of profile_papers_array.
        pick(screen, R.id.certification_photo_rl_type, R.id.singleChoice, 1);
        assertEquals(screen.getResources().getStringArray(R.array.profile_papers_array)[1],
                text(screen, R.id.certification_photo_tv_type));

        screen.findViewById(R.id.certification_photo_ibtn_add).performClick();
        // Item 0 of the source dialog is followed by pickFromAlbum, the same pairing the avatar
        // test uses for the album.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pickFromAlbum(screen);
        // Submitting uploads the photo; the toast says it awaits review and the screen finishes.
        screen.findViewById(R.id.header_right_btn).performClick();
        untilToast(screen.getString(R.string.str_upload_certificate_successful_wait_check_1));
        assertTrue(screen.isFinishing());
        Member.back(photo, choice, choice.get());
        assertTrue(choice.get().findViewById(R.id.certification_id_tv_had_photo).isShown());
        // The centre learns from the server that the document is being checked.
        centre();
        assertEquals(1, CertificationActivity.authStatus);
    }

    @Test
    public void theDailyPromptCertifiesThePhone() throws Exception {
        // The mutual-likes list asks an uncertified member once a day.
        MainBox main = (MainBox) box.get();
        main.findViewById(R.id.main_box_tab_message).performClick();
        main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.message_box_tv_each).performClick();
        // Opening the mutual-likes list as an uncertified member brings up AuthDialog, followed
        // from the main box.
        ActivityController<? extends Activity> prompt = Start.follow(box, AuthDialog.class);
        Activity screen = prompt.get();
        type(screen, R.id.authDialogEtMobile, MOBILE);
        screen.findViewById(R.id.authDialogBtnAuthCode).performClick();
        untilToast(screen.getString(R.string.str_auth_code_msg_sent));
        // The code the backend sent is typed directly, so only the success path is checked here.
        type(screen, R.id.authDialogEtCode, server.lastCode(MOBILE));
        screen.findViewById(R.id.authDialogBtnOk).performClick();
        untilToast(screen.getString(R.string.str_certification_successful));
        assertTrue(screen.isFinishing());
        // Besides the toast, the locally held profile must now mark the phone certified with
        // mobileAuth 1.
        assertEquals(1, ServiceLocator.getInstance(RuntimeEnvironment.getApplication()).getUserInfoProvider()
                .getProfile().mobileAuth);
        // A centre opened afterwards agrees with the server and shows the phone tick.
        assertEquals(View.VISIBLE, centre().get().findViewById(R.id.certification_iv_phone).getVisibility());
    }
}
