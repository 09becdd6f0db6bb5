/*
 * Drives the login page's third-party sign-in buttons and the square page's share flow against the
 * local backend that LoginTestBase starts, with ShareSDK.setAccount standing in for the platform's
 * own sign-in. An id the server does not know leads to Register, and the intent carries the
 * platform's id. Once that id is bound to MOBILE's existing account, the same button, and the next
 * app start, go straight to MainBox on its message tab. The share test hands share text to the
 * page's script bridge, then follows the share dialogs until the app posts its notification.
 */
package com.galtaza.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.galtaza.R;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.commen.JSApiInterface;
import com.galtaza.activity.register.Register;
import com.galtaza.host.Member;
import com.galtaza.host.Start;
import com.galtaza.server.Accounts;
import com.galtaza.widget.pulltorefresh.PullToRefreshWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Log in with a QQ or Weibo id, and share through the share kit. */
@RunWith(RobolectricTestRunner.class)
public class PlatformLoginAndShareTest extends LoginTestBase {

    /**
     * Clears both platform accounts after each test, so an id set by one test is never still
     * signed in when the next test starts.
     */
    @After
    public void signOutOfThePlatforms() {
        ShareSDK.setAccount(QZone.NAME, null);
        ShareSDK.setAccount(SinaWeibo.NAME, null);
    }

    @Test
    public void unboundQqIdGoesToRegisterWithItsId() throws Exception {
        // No server account is bound to this QQ id yet, so the QQ button ends on Register. Its
        // intent must carry openType 1, the platform id exactly as set, and some nonempty state
        // value.
        ShareSDK.setAccount(QZone.NAME, "qq-1001");
        Intent extras = Start.follow(Member.platformSignIn(Member.loginPage(), R.id.openpfButtonQQ), Register.class)
                .get().getIntent();
        assertEquals(1, extras.getIntExtra("openType", 0));
        assertEquals("qq-1001", extras.getStringExtra("openId"));
        assertTrue(extras.getStringExtra("state").length() > 0);
    }

    @Test
    public void boundWeiboIdLogsInThenAgainAtTheNextStart() throws Exception {
        // MOBILE must already exist on the server, because bindExistingAccount logs in with it
        // from Register and links wb-2002 to that account.
        Accounts.add(server, MOBILE, PASSWORD);
        ShareSDK.setAccount(SinaWeibo.NAME, "wb-2002");
        bindExistingAccount(Start.follow(Member.platformSignIn(Member.loginPage(), R.id.openpfButtonWeibo),
                Register.class));
        // After the logout, the same Weibo id now skips Register and opens MainBox on its message
        // tab. The server's profile lists the bound id as the single entry "2:wb-2002".
        ActivityController<? extends Activity> box = Start.follow(Member.platformSignIn(relaunchLoggedOut(),
                R.id.openpfButtonWeibo), MainBox.class);
        assertEquals("messageBox", box.get().getIntent().getStringExtra("tabName"));
        assertEquals("[\"2:wb-2002\"]", Accounts.profile(server, MOBILE).getJSONArray("bound").toString());
        // The next start logs in again with the saved Weibo id.
        Member.idle(1000);
        // The guides are closed before the restart. The restarted app must again land on the
        // message tab, using the Weibo id it saved.
        Member.closeGuides();
        assertEquals("messageBox", Member.restart().get().getIntent().getStringExtra("tabName"));
    }

    @Test
    public void squarePageSharedToWeiboIsToldDone() throws Exception {
        Accounts.add(server, MOBILE, PASSWORD);
        // Only a logged-in member reaches the square tab, so the test logs in with the password
        // account first.
        Activity box = Member.logIn(MOBILE, PASSWORD).get();
        // The square page's script hands the app its share text and link, and shows the share button.
        Activity square = Member.tab(box, R.id.main_box_tab_square, "square");
        WebView page = ((PullToRefreshWebView) square.findViewById(R.id.squareWebview)).getRefreshableView();
        // The object registered on the WebView under "IZXAPP" is what the page's script calls. The
        // test calls its two methods directly, in the order a page would: share data first, then
        // the button.
        JSApiInterface script = (JSApiInterface) shadowOf(page).getJavascriptInterface("IZXAPP");
        script.IZXAPP_setShareData("Meet us on the square", "http://127.0.0.1/square");
        script.IZXAPP_showShareBtn();
        Member.idle(100);
        // The header's right button opens the share dialog. Its share_sina entry then opens the
        // edit page as the newest dialog.
        box.findViewById(R.id.main_box_btn_right).performClick();
        Member.idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_sina).performClick();
        Dialog editPage = ShadowDialog.getLatestDialog();
        // The edit box joins the share text and the link with a fixed separator between them.
        assertEquals("Meet us on the square...详情>>http://127.0.0.1/square",
                ((TextView) editPage.findViewById(R.id.share_edit_text)).getText().toString());
        editPage.findViewById(R.id.share_edit_send).performClick();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending must post at least one notification. Only the first one is checked, and its text
        // must be the share_completed string.
        Notification told = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.share_completed), told.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
