/*
 * Checks that XmlUserStore writes a profile and the current uid to users.xml in the app's files
 * folder, with the username readable there and the password absent in plain text. It also checks
 * that a second store initialised on the same context reads both back with the password restored.
 */
package com.galtaza.service.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galtaza.util.CommonUtils;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XmlUserStoreTest {

    @Test
    public void aProfileAndItsEncryptedPasswordOutliveARestart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        XmlUserStore store = new XmlUserStore();
        store.init(app);
        UserProfile me = new UserProfile();
        me.uid = "1001";
        me.username = "13800000001";
        me.password = "secret1";
        me.nickname = "Ann";
        store.setProfile(me);
        store.setCurrentUid(me.uid);

        String onDisk = new String(CommonUtils.readBytes(new FileInputStream(new File(app.getFilesDir(), "users.xml"))),
                "UTF-8");
        assertTrue(onDisk.contains("13800000001"));
        // The plain password must not appear in the file, yet the later read must still return it,
        // so the store changes it on write and reverses the change on load.
        assertFalse(onDisk.contains("secret1"));

        // A new instance starts with no state in memory, so everything it returns here comes from
        // the file written above.
        XmlUserStore again = new XmlUserStore();
        again.init(app);
        assertEquals("1001", again.getCurrentUsername());
        UserProfile back = again.getProfileByUid("1001");
        assertEquals("secret1", back.password);
        assertEquals("Ann", back.nickname);
    }
}
