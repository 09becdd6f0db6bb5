package com.galtaza.activity.login;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import com.galtaza.R;
import com.galtaza.activity.MainBox;
import com.galtaza.host.Member;
import com.galtaza.host.Start;
import com.galtaza.server.BackendServer;
import com.galtaza.util.CommonUtils;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The backend replacement on this machine, and the app's login screens from its start. */
public abstract class LoginTestBase {
    protected static final String MOBILE = "13800000001", PASSWORD = "secret1";
    protected BackendServer server;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        server = Start.backend();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Logs out, then starts the app again: the login page. */
    protected ActivityController<? extends Activity> relaunchLoggedOut() throws Exception {
        CommonUtils.logout(app);
        Start.newProcess();
        return Start.follow(Start.launch(), LoginMain.class);
    }

    protected static void type(ActivityController<? extends Activity> screen, int id, String text) {
        ((EditText) screen.get().findViewById(id)).setText(text);
    }

    protected static ActivityController<? extends Activity> click(ActivityController<? extends Activity> screen,
            int id, Class<?> next) throws Exception {
        screen.get().findViewById(id).performClick();
        return Start.follow(screen, next);
    }

    /** From Register opened for a third-party id: "use an existing account", MOBILE's. */
    protected ActivityController<? extends Activity> bindExistingAccount(ActivityController<? extends Activity> register)
            throws Exception {
        ActivityController<? extends Activity> have = click(register, R.id.header_right_btn, LoginHaveAccount.class);
        type(have, R.id.jylogin_username, MOBILE);
        type(have, R.id.jylogin_password, PASSWORD);
        return click(have, R.id.jylogin_button, MainBox.class);
    }

    /** Runs the main thread while the network threads answer, until done (at most ten seconds). */
    protected static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 50 && !done.call(); i++) {
            Member.idle(200);
        }
    }
}
