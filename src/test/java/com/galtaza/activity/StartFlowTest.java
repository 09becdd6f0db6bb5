/*
 * Drives the app's launch routes against a backend started fresh for each test, with one account
 * registered under MOBILE and PASSWORD and stopped afterwards. Each test asserts the screen
 * reached: a guide then the login on two cold launches, the main box after a saved login, and the
 * login once the server cancels the account.
 */
package com.galtaza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.login.LoginMain;
import com.galtaza.activity.message.MessageBox;
import com.galtaza.host.Member;
import com.galtaza.host.Start;
import com.galtaza.server.Accounts;
import com.galtaza.server.BackendServer;
import com.galtaza.service.ServiceLocator;
import com.galtaza.util.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: the launcher's routes, a saved login into MainBox's tab, a written-off account back to LoginMain. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    private static final String MOBILE = "13800000001", PASSWORD = "secret1";
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Start.backend();
        Accounts.add(server, MOBILE, PASSWORD);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void coldStartWithoutLoginOpensTheGuideFirstThenLogin() throws Exception {
        Start.newProcess();
        assertTrue(Start.follow(Start.launch(), GuideNew.class).get() instanceof GuideNew);
        // The same launch in a second process must land on LoginMain, so the guide is expected on
        // the first cold start only.
        Start.newProcess();
        assertTrue(Start.follow(Start.launch(), LoginMain.class).get() instanceof LoginMain);
    }

    @Test
    public void savedLoginLogsInAgainAndOpensTheMessagesTabForTheUnreadMessage() throws Exception {
        Member.logIn(MOBILE, PASSWORD);
        // The cast to MainBox fails the test if the saved login led to any other screen.
        MainBox box = (MainBox) Member.restart().get();
        assertTrue(box.getLocalActivityManager().getCurrentActivity() instanceof MessageBox);
        // The badge must read "1", the one unread message the test expects the new account to
        // have.
        assertEquals("1", ((TextView) box.findViewById(R.id.main_box_tv_count)).getText().toString());
    }

    @Test
    public void writtenOffAccountIsSentBackToLogin() throws Exception {
        ActivityController<? extends Activity> box = Member.logIn(MOBILE, PASSWORD);
        // The account is cancelled on the server only, while the app still holds its logged-in
        // session.
        Accounts.cancel(server, MOBILE);
        // Back in the app, the page in front asks login/check_permission again.
        box.pause().resume();
        // The idle lets the check reach the server and its reply raise the alert dialog clicked
        // next.
        Member.idle(3000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Start.follow(box, LoginMain.class).get() instanceof LoginMain);
        // Besides showing LoginMain, the app must have cleared the stored uid, which
        // CommonUtils.isEmpty checks.
        assertTrue(CommonUtils.isEmpty(ServiceLocator.getInstance(RuntimeEnvironment.getApplication())
            .getUserInfoProvider().getCurrentUid()));
    }
}
