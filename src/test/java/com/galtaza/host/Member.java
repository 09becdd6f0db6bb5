/*
 * The host's part for tests: a member using the app on this device, from the app's start, as the
 * user would, and what Android does around the screens the member goes through.
 */
package com.galtaza.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galtaza.R;
import com.galtaza.activity.GuideNew;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.login.LoginMain;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.chat.UpdateAllContacts;
import com.galtaza.service.callback.HttpConnection;
import com.galtaza.util.CommonUtils;

import cn.sharesdk.framework.ShareSDKUIShell;

import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

public final class Member {
    private Member() {
    }

    /** Runs the main thread for about ms, while the app's network threads answer. */
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** A new start of the app, from the launcher through the guide and the login page to the main screen. */
    public static ActivityController<? extends Activity> logIn(String mobile, String password) throws Exception {
        return logIn(loginPage(), mobile, password);
    }

    /** Logs the member on the device out, as the settings do, and another in on the login page the app opens. */
    public static ActivityController<? extends Activity> switchTo(String mobile, String password) throws Exception {
        CommonUtils.logout(RuntimeEnvironment.getApplication());
        Start.newProcess();
        return logIn(Start.follow(Start.launch(), LoginMain.class), mobile, password);
    }

    private static ActivityController<? extends Activity> logIn(ActivityController<? extends Activity> screen,
            String mobile, String password) throws Exception {
        ((EditText) screen.get().findViewById(R.id.login_username)).setText(mobile);
        ((EditText) screen.get().findViewById(R.id.login_password)).setText(password);
        screen.get().findViewById(R.id.login_button).performClick();
        return mainBox(screen);
    }

    /** A new start of the app, from the launcher through the guide to the login page. */
    public static ActivityController<? extends Activity> loginPage() throws Exception {
        Start.newProcess();
        ActivityController<? extends Activity> screen = Start.follow(Start.launch(), GuideNew.class);
        screen.get().findViewById(R.id.guide_new_btn_login).performClick();
        return Start.follow(screen, LoginMain.class);
    }

    /**
     * Taps a platform's sign-in button (QQ, Weibo) on the login page. On the platform's page that
     * opens, the user signs in, as the account the run handed ShareSDK, once the app's requests
     * are answered, as a user takes that long. Returns the page, closing.
     */
    public static ActivityController<? extends Activity> platformSignIn(ActivityController<? extends Activity> login,
            int button) throws Exception {
        login.get().findViewById(button).performClick();
        ActivityController<? extends Activity> page = Start.follow(login, ShareSDKUIShell.class);
        HttpConnection http = (HttpConnection) ServiceLocator.getInstance(page.get()).getHttpSession();
        for (int i = 0; i < 50 && http.getQueueSize() > 0; i++) {
            idle(100);
        }
        idle(300);
        ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
        return page;
    }

    /** A new start of the app with the login it saved, which opens the main screen. */
    public static ActivityController<? extends Activity> restart() throws Exception {
        Start.newProcess();
        return mainBox(Start.launch());
    }

    private static ActivityController<? extends Activity> mainBox(ActivityController<? extends Activity> screen)
            throws Exception {
        screen = Start.follow(screen, MainBox.class);
        idle(1000);
        closeGuides();
        return screen;
    }

    /** Taps away each guide the app opened over the screen, as a new user does; returns their names. */
    public static String closeGuides() throws Exception {
        String names = "";
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
                && next.getComponent().getClassName().endsWith("Guide")) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ActivityController<? extends Activity> guide = Robolectric.buildActivity(Class.forName(
                next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            ((ViewGroup) guide.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
            guide.pause().stop().destroy();
            names += next.getComponent().getClassName().replaceAll(".*\\.", "") + " ";
        }
        return names.trim();
    }

    /** Taps a tab of the main screen and waits for its page to load; returns the page. */
    public static Activity tab(Activity mainBox, int tab, String name) throws InterruptedException {
        mainBox.findViewById(tab).performClick();
        idle(2000);
        return ((ActivityGroup) mainBox).getLocalActivityManager().getActivity(name);
    }

    /**
     * The screen finished: as Android does, hands its result to the caller that started it, brings
     * the screen under it back and destroys the finished one.
     */
    public static void back(ActivityController<? extends Activity> screen, ActivityController<? extends Activity> under,
            Activity caller) throws InterruptedException {
        Activity done = screen.get();
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
            shadowOf(done).getResultIntent());
        screen.pause();
        under.restart().resume();
        screen.stop().destroy();
        idle(1000);
    }

    /** A finger's drag over the view from fromY to toY, as one pulls a list to refresh it. */
    public static void drag(View view, int fromY, int toY) {
        int[] ys = {fromY, fromY + Integer.signum(toY - fromY) * 20, toY, toY};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, actions[i], 100, ys[i], 0));
        }
    }

    /**
     * Holds the talk button a little over a second while the microphone fills the file the voice
     * recorder's MediaRecorder writes, then lets go; returns what was recorded.
     */
    public static byte[] holdToTalk(View talk, Object voiceRecorder) throws Exception {
        int[] at = new int[2];
        talk.getLocationInWindow(at);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        byte[] voice = "#!AMR\n0123456789".getBytes();
        FileOutputStream mic = new FileOutputStream(((ShadowMediaRecorder) Shadow.extract(
            ReflectionHelpers.getField(voiceRecorder, "recorder"))).getOutputPath());
        mic.write(voice);
        mic.close();
        Thread.sleep(1300);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 1300, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        return voice;
    }

    /**
     * The service pool's periodic tick on the message tab: its conversations sync with the server
     * (UpdateAllContacts, which the host runs, as Robolectric runs no started service).
     */
    public static void syncConversations(Activity box) throws Exception {
        box.sendBroadcast(new Intent("com.galtaza.activity.message.messageBox").putExtra("action", "updateOnline"));
        idle(200);
        Intent sync = null;
        for (Intent started; (started = shadowOf(box).getNextStartedService()) != null;) {
            sync = started.getComponent().getClassName().equals(UpdateAllContacts.class.getName()) ? started : sync;
        }
        Robolectric.buildService(UpdateAllContacts.class, sync).create().startCommand(0, 1);
        idle(1500);
    }
}
