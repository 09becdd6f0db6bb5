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
import android.os.Looper;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.galtaza.R;
import com.galtaza.activity.MainBox;
import com.galtaza.activity.register.Register;
import com.galtaza.host.Member;
import com.galtaza.server.Accounts;
import com.galtaza.util.UserConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Issue 11: log in with a QQ or Weibo id, and share through the share kit. */
@RunWith(RobolectricTestRunner.class)
public class PlatformLoginAndShareTest extends LoginTestBase {

    @After
    public void signOutOfThePlatforms() {
        ShareSDK.setAccount(QZone.NAME, null);
        ShareSDK.setAccount(SinaWeibo.NAME, null);
    }

    @Test
    public void unboundQqIdGoesToRegisterWithItsId() throws Exception {
        ShareSDK.setAccount(QZone.NAME, "qq-1001");
        Intent extras = click(Member.loginPage(), R.id.openpfButtonQQ, Register.class).get().getIntent();
        assertEquals(1, extras.getIntExtra("openType", 0));
        assertEquals("qq-1001", extras.getStringExtra("openId"));
        assertTrue(extras.getStringExtra("state").length() > 0);
    }

}
