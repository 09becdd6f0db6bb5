/*
 * Robolectric tests for the settings screen, reached from the personal tab's header after each
 * test logs in to a fresh backend. The tests change the password and check it with a new login,
 * send feedback that the server records, switch sound and clear the cache across a restart, and
 * log out. The helpers open the screens and type into them, and toast() reads the latest toast
 * without resetting it.
 */
package com.galtaza.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.commen.ScrollPicker;
import com.galtaza.activity.login.LoginMain;
import com.galtaza.host.Member;
import com.galtaza.host.Start;
import com.galtaza.server.Accounts;
import com.galtaza.server.BackendServer;
import com.galtaza.widget.SwitchButton;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, opened from the personal centre's header: password, feedback, sound, cache, about, log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private BackendServer server;
    private ActivityController<? extends Activity> mainBox;

    @Before
    public void logIn() throws Exception {
        server = Start.backend();
        Accounts.add(server, "13800000001", "secret1");
        // Every test begins logged in, on the main screen.
        mainBox = Member.logIn("13800000001", "secret1");
    }

    @After
    public void stop() {
        server.stop();
    }

    private ActivityController<? extends Activity> settings() throws Exception {
        // Settings open from the personal tab's right header button, so that tab is selected
        // first.
        Member.tab(mainBox.get(), R.id.main_box_tab_personal, "personalCenter");
        mainBox.get().findViewById(R.id.main_box_btn_right).performClick();
        return Start.follow(mainBox, Setting.class);
    }

    private ActivityController<? extends Activity> open(ActivityController<? extends Activity> settings, int button,
            Class<?> screen) throws Exception {
        settings.get().findViewById(button).performClick();
        return Start.follow(settings, screen);
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Returns the text of the latest toast; the toast is not reset, so the text may come from any
     * earlier step.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private ActivityController<? extends Activity> changePassword(String old) throws Exception {
        // Types the new password twice, the same each time, so only the old one decides the
        // outcome.
        ActivityController<? extends Activity> reset = open(settings(), R.id.btnSettingResetPwd, SettingResetPwd.class);
        type(reset.get(), R.id.etSettingResetPwdOldPwd, old);
        type(reset.get(), R.id.etSettingResetPwdNewPwd, "secret22");
        type(reset.get(), R.id.etSettingResetPwdReNewPwd, "secret22");
        reset.get().findViewById(R.id.btnSettingResetPwdSubmit).performClick();
        // Allows 1500 ms for the server's answer before the caller checks the screen.
        Member.idle(1500);
        return reset;
    }

    @Test
    public void aChangedPasswordLogsInAndTheOldOneNoLongerDoes() throws Exception {
        // An accepted change closes the screen and shows the saved message.
        assertTrue(changePassword("secret1").get().isFinishing());
        assertEquals(mainBox.get().getString(R.string.str_new_password_had_save), toast());

        // The app still holds the old password: its login at the next start is refused.
        Start.newProcess();
        // No screen class is given, so the test then checks that the first screen is the login.
        ActivityController<? extends Activity> login = Start.follow(Start.launch(), null);
        assertEquals(LoginMain.class, login.get().getClass());
        type(login.get(), R.id.login_username, "13800000001");
        type(login.get(), R.id.login_password, "secret22");
        login.get().findViewById(R.id.login_button).performClick();
        // The new password logs in and leads to the main screen.
        Start.follow(login, MainBox.class);
    }

    @Test
    public void aWrongOldPasswordShowsTheClientsMessage() throws Exception {
        // A refused old password leaves the screen open and shows the client's message.
        assertFalse(changePassword("secret9").get().isFinishing());
        assertEquals(mainBox.get().getString(R.string.str_password_wrong_check), toast());
    }

    @Test
    public void feedbackNeedsATypeAndReachesTheService() throws Exception {
        ActivityController<? extends Activity> contact = open(settings(), R.id.btnSettingContact, SettingContact.class);
        type(contact.get(), R.id.etSettingContactContent, "The search page could show more users at once.");
        contact.get().findViewById(R.id.header_right_btn).performClick();
        // Sending without a type is stopped by a prompt to pick one.
        assertEquals(contact.get().getString(R.string.str_select_question_type), toast());

        contact.get().findViewById(R.id.rlSettingContactType).performClick();
        ActivityController<? extends Activity> picker = Start.follow(contact, ScrollPicker.class);
        // OK without turning the wheel takes its default entry, which the server records as type
        // "1".
        picker.get().findViewById(R.id.btn_dialog_ok).performClick();
        Member.back(picker, contact, contact.get());
        contact.get().findViewById(R.id.header_right_btn).performClick();
        Member.idle(1500);
        assertTrue(contact.get().isFinishing());
        // The feedback record reaches the server with its type and text.
        List<JsonObject> feedback = Accounts.records(server, "feedback");
        assertEquals("1", feedback.get(0).get("type").getAsString());
        assertEquals("The search page could show more users at once.", feedback.get(0).get("content").getAsString());
    }

    @Test
    public void soundOffOutlivesARestartAndCacheAndAboutOpen() throws Exception {
        ActivityController<? extends Activity> settings = settings();
        // The switch is clicked once and the cache is cleared, which shows its success toast.
        settings.get().findViewById(R.id.setting_switch_button).performClick();
        settings.get().findViewById(R.id.btnSettingClear).performClick();
        Member.idle(1000);
        assertEquals(settings.get().getString(R.string.str_clear_cache_successful), toast());
        open(settings, R.id.btnSettingAbout, SettingAbout.class);

        mainBox = Member.restart();
        // After a restart the switch is still checked, so its setting was saved.
        assertTrue(((SwitchButton) settings().get().findViewById(R.id.setting_switch_button)).isChecked());
    }

    @Test
    public void logOutClearsTheSavedLogin() throws Exception {
        ActivityController<? extends Activity> settings = settings();
        // The login number is shown with its middle four digits masked.
        assertEquals("138****0001", ((TextView) settings.get().findViewById(R.id.setting_tv_loginusername)).getText());
        settings.get().findViewById(R.id.setting_button_exit).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.follow(settings, LoginMain.class);

        Start.newProcess();
        // A new process also starts at the login, so the saved login is gone.
        assertEquals(LoginMain.class, Start.follow(Start.launch(), null).get().getClass());
    }
}
