/*
 * Exercises the login flows, using the server, app, MOBILE, PASSWORD and helpers such as type,
 * click, idleUntil and relaunchLoggedOut that the class inherits from LoginTestBase. Each test
 * seeds an account with Accounts, then types into fields and clicks buttons that must lead to the
 * expected activity. It checks the landing tab, the stored uid, the toasts, or the service pool
 * broadcast that sentLoginSuccess looks for. The partner flow goes through JYEntryActivity, and
 * both password reset flows end in newPasswordLogsIn, which logs in once from the reset screen and
 * again from a fresh login page.
 */
package com.galtaza.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galtaza.R;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.register.Register;
import com.galtaza.host.Member;
import com.galtaza.host.Start;
import com.galtaza.server.Accounts;
import com.galtaza.service.ServiceLocator;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Log in with a password or a partner-site account, bind one to an account, reset a password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends LoginTestBase {

    @Test
    public void mobileAndPasswordLogInToTheMessagesAndStartTheServicePool() throws Exception {
        String uid = Accounts.add(server, MOBILE, PASSWORD);
        ActivityController<? extends Activity> login = Member.loginPage();
        type(login, R.id.login_username, MOBILE);
        type(login, R.id.login_password, PASSWORD);
        // The member has an unread system message, so the messages tab opens.
        assertEquals("messageBox", click(login, R.id.login_button, MainBox.class).get().getIntent().getStringExtra("tabName"));
        // The current uid read through ServiceLocator is the seeded account's, so the session was
        // stored.
        assertEquals(uid, ServiceLocator.getInstance(app).getUserInfoProvider().getCurrentUid());
        assertTrue(sentLoginSuccess());
    }

    @Test
    public void aPasswordWithAnAmpersandLogsIn() throws Exception {
        // The ampersand must reach the server intact, or the login would not lead to MainBox.
        Accounts.add(server, MOBILE, "salt&pepper");
        ActivityController<? extends Activity> login = Member.loginPage();
        type(login, R.id.login_username, MOBILE);
        type(login, R.id.login_password, "salt&pepper");
        click(login, R.id.login_button, MainBox.class);
    }

    @Test
    public void emptyFieldAndWrongPasswordShowTheClientsMessage() throws Exception {
        Accounts.add(server, MOBILE, PASSWORD);
        ActivityController<? extends Activity> login = Member.loginPage();
        type(login, R.id.login_password, PASSWORD);
        // The username field is empty, so the client stops with its own toast.
        login.get().findViewById(R.id.login_button).performClick();
        assertEquals(app.getString(R.string.str_please_input_phone_or_email), ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_username, MOBILE);
        type(login, R.id.login_password, "wrong-1");
        login.get().findViewById(R.id.login_button).performClick();
        String wrong = app.getString(R.string.str_username_or_password_wrong);
        // The wrong-password toast comes only after the server answers, so the test idles until it
        // shows.
        idleUntil(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(wrong, ShadowToast.getTextOfLatestToast());
        // Getting the same controller back shows that no new screen was opened.
        assertSame(login, Start.follow(login, null));
    }

    @Test
    public void partnerAccountRegistersUnboundThenBindsAnAccountAndLogsInWithIt() throws Exception {
        Accounts.add(server, MOBILE, PASSWORD);
        ActivityController<? extends Activity> register = partnerLogin(Member.loginPage(), Register.class);
        Intent extras = register.get().getIntent();
        assertEquals(3, extras.getIntExtra("openType", 0));
        // The partner cell carries the email typed on the partner screen, and its openId is also
        // passed as its own extra.
        JYLoginDataCell partner = extras.getParcelableExtra("jyData");
        assertEquals("jy@example.com", partner.email);
        assertEquals(partner.openId, extras.getStringExtra("openId"));
        assertTrue(extras.getStringExtra("state").length() > 0);
        // LoginHaveAccount binds the partner id to the existing account and logs in.
        assertEquals("search", bindExistingAccount(register).get().getIntent().getStringExtra("tabName"));
        // Once the partner id is bound, the same partner login after a logout goes straight to
        // MainBox.
        ActivityController<? extends Activity> box = partnerLogin(relaunchLoggedOut(), MainBox.class);
        assertEquals("recommend", box.get().getIntent().getStringExtra("tabName"));
        assertTrue(sentLoginSuccess());
    }

    @Test
    public void passwordResetByPhoneLogsInWithTheNewPassword() throws Exception {
        Accounts.add(server, MOBILE, PASSWORD);
        ActivityController<? extends Activity> detail = click(click(Member.loginPage(), R.id.getPasswordButton,
                GetPassword.class), R.id.buttonUseMobile, GetPasswordDetail.class);
        type(detail, R.id.getpwdDetailUsername, MOBILE);
        detail.get().findViewById(R.id.btnGetAuthCode).performClick();
        // The code is sent in the background, so the test waits until the server has recorded one
        // for the mobile.
        idleUntil(() -> server.lastCode(MOBILE) != null);
        type(detail, R.id.getpwdDetailAuthcode, server.lastCode(MOBILE));
        newPasswordLogsIn(click(detail, R.id.getpwdDetailSubmit, ResetPassword.class), MOBILE);
    }

    @Test
    public void passwordResetByEmailLogsInWithTheNewPassword() throws Exception {
        String email = "ann@example.com";
        Accounts.addEmail(server, Accounts.add(server, MOBILE, PASSWORD), email);
        ActivityController<? extends Activity> detail = click(click(Member.loginPage(), R.id.getPasswordButton,
                GetPassword.class), R.id.buttonUseEmail, GetPasswordDetail.class);
        type(detail, R.id.getpwdDetailUsername, email);
        // The picture code the screen drew, as the user reads it off the image.
        Field shown = GetPasswordDetail.class.getDeclaredField("captchaCode");
        // Reading the field by reflection needs setAccessible, whatever its declared access.
        shown.setAccessible(true);
        type(detail, R.id.getpwdDetailAuthcode, (String) shown.get(detail.get()));
        ActivityController<? extends Activity> mail = click(detail, R.id.getpwdDetailSubmit, ResetPasswordEmail.class);
        // The mailed code is likewise awaited on the server before it is typed.
        idleUntil(() -> server.lastCode(email) != null);
        type(mail, R.id.imageAuthCodeReset, server.lastCode(email));
        newPasswordLogsIn(click(mail, R.id.btnResetOk, ResetPassword.class), email);
    }

    /** ResetPassword sets the password and logs in; after a logout the new password logs in again. */
    private void newPasswordLogsIn(ActivityController<? extends Activity> reset, String account) throws Exception {
        type(reset, R.id.etRestPwdNewPwd, "newpass1");
        // The reset screen logs in directly, which must also send the loginSuccess broadcast.
        click(reset, R.id.btnRestPwdToLogin, MainBox.class);
        assertTrue(sentLoginSuccess());
        // A fresh login page after logout shows that the new password is what the server now
        // holds.
        ActivityController<? extends Activity> login = relaunchLoggedOut();
        type(login, R.id.login_username, account);
        type(login, R.id.login_password, "newpass1");
        click(login, R.id.login_button, MainBox.class);
    }

    private ActivityController<? extends Activity> partnerLogin(ActivityController<? extends Activity> login,
            Class<?> next) throws Exception {
        ActivityController<? extends Activity> partner = click(login, R.id.openpfButtonJy, JYEntryActivity.class);
        type(partner, R.id.jylogin_username, "jy@example.com");
        type(partner, R.id.jylogin_password, "jypass1");
        return click(partner, R.id.jylogin_button, next);
    }

    private boolean sentLoginSuccess() {
        // Goes through every broadcast the app sent in the test and returns true at the first one
        // with the service pool action and loginSuccess.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.galtaza.service.startServicePoolService".equals(sent.getAction())
                    && "loginSuccess".equals(sent.getStringExtra("action"))) {
                return true;
            }
        }
        return false;
    }
}
