/*
 * Exercises CommonUtils helpers under Robolectric. It covers account checks, number parsing with
 * zero fallbacks, HTML filtering and tag stripping, distance and relative-time formatting, and the
 * in-app ad switch. It also covers logout, the confirm and list dialogs, and wrapping views into
 * rows. Dialog helpers answer through a Handler on the main looper; the tests idle that looper
 * before reading replies.
 */
package com.galtaza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.galtaza.R;
import com.galtaza.service.CommonEventNames;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.login.ProfileManager;
import com.galtaza.service.login.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Message> replies = new ArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copies the message because the handled instance can be recycled after handleMessage
            // returns, which would blank what the tests read later.
            Message copy = new Message();
            copy.copyFrom(msg);
            replies.add(copy);
        }
    };

    @Test
    public void accountValidation() {
        // Eleven digits are needed: here a second digit of 3 passes and 2 fails, ten digits fail,
        // and null gives false rather than throwing.
        assertTrue(CommonUtils.isMobileNumber("13812345678"));
        assertFalse(CommonUtils.isMobileNumber("12812345678"));
        assertFalse(CommonUtils.isMobileNumber("1381234567"));
        assertFalse(CommonUtils.isMobileNumber(null));
        assertTrue(CommonUtils.isValidEmail("ann.lee@mail.example.com"));
        // A domain without a dotted suffix fails, and a bare number is not an email.
        assertFalse(CommonUtils.isValidEmail("ann@mail"));
        assertFalse(CommonUtils.isValidEmail("13812345678"));
    }

    @Test
    public void numbersFallBackToZero() {
        // Parsing is decimal, so 09 gives 9; unparsable text, null and the empty string all give
        // 0.
        assertEquals(9, CommonUtils.toInt("09"));
        assertEquals(0, CommonUtils.toInt("abc"));
        assertEquals(0, CommonUtils.toInt(null));
        assertEquals(1390491859500L, CommonUtils.toLong("1390491859500"));
        assertEquals(0, CommonUtils.toLong(""));
    }

    @Test
    public void textAndDistance() {
        // Tags are dropped while escaped text stays escaped: <b>hi</b> becomes hi, the real <br/>
        // disappears, and &lt;br/&gt; survives unchanged.
        assertEquals("hi &lt;br/&gt;", CommonUtils.filterHtml("<b>hi</b> <br/>&lt;br/&gt;"));
        // Only the listed tags are removed, matched regardless of case, and their inner text
        // stays; the unlisted <i> tag survives whole.
        assertEquals("see pic <i>x</i>",
                CommonUtils.stripTags("<a href=\"u\">see</a> pic<IMG src=\"p.png\"/> <i>x</i>", "a,img"));
        // Metres become kilometres at the given decimals: 2345 gives 2.345, which rounds up to
        // 2.35 at two places; 12000 at one place gives 12.0.
        assertEquals("2.35", CommonUtils.formatDistance(2345, 2));
        assertEquals("12.0", CommonUtils.formatDistance(12000, 1));
    }

    @Test
    public void inAppSwitchFollowsChannelAndVersion() {
        // The rule is a comma list of channels plus an optional colon and minimum version. Channel
        // 100 passes at version 1, and 205 needs at least 30, so 29 fails. An unlisted channel
        // fails, * admits any channel, and an empty rule turns the ad off.
        assertTrue(CommonUtils.isInAppAd("100,205:30", 1, "100"));
        assertTrue(CommonUtils.isInAppAd("100,205:30", 30, "205"));
        assertFalse(CommonUtils.isInAppAd("100,205:30", 29, "205"));
        assertFalse(CommonUtils.isInAppAd("100", 30, "300"));
        assertTrue(CommonUtils.isInAppAd("*:10", 12, "300"));
        assertFalse(CommonUtils.isInAppAd("", 12, "300"));
    }

    @Test
    public void timesInSecondsOrMillisReadRelativeToNow() {
        long now = System.currentTimeMillis();
        // Both a seconds value and a milliseconds value for five minutes ago must read as 5
        // followed by minuteBefore, and the current time must read as rightnow.
        String fiveMinutesAgo = 5 + context.getString(R.string.minuteBefore);
        assertEquals(fiveMinutesAgo, CommonUtils.formatTime(context, String.valueOf(now / 1000 - 300)));
        assertEquals(fiveMinutesAgo, CommonUtils.formatTime(context, String.valueOf(now - 300000)));
        assertEquals(context.getString(R.string.rightnow), CommonUtils.formatTime(context, String.valueOf(now)));
    }

    @Test
    public void logoutForgetsTheSavedLoginAndStopsPolling() {
        ProfileManager users = ServiceLocator.getInstance(context).getUserInfoProvider();
        UserProfile user = new UserProfile();
        user.uid = "1001";
        users.setProfile(user);
        // The profile is already removed before logout, and logout must still leave no profile and
        // an empty current uid.
        users.removeProfile("1001");
        CommonUtils.logout(context);

        assertNull(users.getProfile());
        assertTrue(CommonUtils.isEmpty(users.getCurrentUid()));
        // Logout's last broadcast must be START_SERVICE_POOL with loginOut as its action extra.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(CommonEventNames.START_SERVICE_POOL, last.getAction());
        assertEquals("loginOut", last.getStringExtra("action"));
    }

    @Test
    public void confirmDialogRepliesWithItsCodes() {
        // The short form's cancel button replies with what 0.
        CommonUtils.showConfirmDialog(context, "Delete?", 2, handler);
        click(DialogInterface.BUTTON_NEGATIVE);
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("position", "4");
        data.put("okStatus", "301");
        // The longer form takes a data map: OK replies with okStatus parsed to the what code 301,
        // and carries the map itself as obj.
        CommonUtils.showConfirmDialog(context, "Resend", "Send again?", 2, handler, data);
        click(DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, replies.get(0).what);
        assertEquals(301, replies.get(1).what);
        assertEquals("4", ((HashMap<?, ?>) replies.get(1).obj).get("position"));
    }

    @Test
    public void listDialogSendsThePickedIndex() {
        // Picking item 1 replies with what 400, the code passed in, and a HashMap whose keyid
        // holds the index as a string.
        CommonUtils.showListDialog(context, "Photo", new String[] { "album", "camera" }, handler, 400, null, true);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(400, replies.get(0).what);
        assertEquals("1", ((HashMap<?, ?>) replies.get(0).obj).get("keyid"));
    }

    @Test
    public void viewsWrapIntoRowsThatFitTheWidth() {
        // Each view is a third of the screen wide and 10 is added as spacing, so a third view no
        // longer fits on a row: five views make rows of 2, 2 and 1.
        int third = CommonUtils.getScreenWidth(context) / 3;
        View[] views = new View[5];
        for (int i = 0; i < views.length; i++) {
            views[i] = new View(context);
            views[i].setMinimumWidth(third);
        }
        LinearLayout container = new LinearLayout(context);
        CommonUtils.addViewsToLayout(container, views, context, 10);

        assertEquals(3, container.getChildCount());
        assertEquals(2, ((LinearLayout) container.getChildAt(0)).getChildCount());
        assertEquals(1, ((LinearLayout) container.getChildAt(2)).getChildCount());
    }

    /**
     * Clicks the given button on the most recently shown dialog.
     */
    private void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    }
}
