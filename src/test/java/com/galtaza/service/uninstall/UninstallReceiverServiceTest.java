/*
 * Runs the uninstall watcher for real. The test finds the single receiver registered for the
 * uninstall action and starts the service pool until that receiver holds a positive watcher pid.
 * It then hands the watcher a uid through a loginSuccess broadcast. Finally it deletes the data
 * folder and waits for the BackendServer to record an uninstall carrying that uid. The uid is sent
 * only after the watcher runs, and the folder is removed only after a pause shows that no early
 * report was made.
 */
package com.galtaza.service.uninstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import com.galtaza.host.Start;
import com.galtaza.server.Accounts;
import com.galtaza.server.BackendServer;
import com.galtaza.service.CommonEventNames;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.StartServicePoolService;
import com.galtaza.service.login.UserProfile;
import com.galtaza.util.CommonUtils;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UninstallReceiverServiceTest {
    /** Removed after the test whatever its outcome, so the watcher ends with it. */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The service pool's broadcast reaches the manifest's receiver, which loads libgaltaza and starts
     * the watcher; after a login the pool hands it the uid, and it reports to the backend
     * replacement once the app's data folder is gone.
     */
    @Test
    public void theWatcherReportsTheUninstallOnceTheDataFolderIsGone() throws Exception {
        Start.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        BackendServer server = Start.backend();
        try {
            File data = folder.newFolder("data");
            // Set before the pool starts, so the watcher is created over the temporary folder.
            app.getApplicationInfo().dataDir = data.getPath();
            List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(
                new Intent("com.galtaza.uninstall.listenser"));
            // Exactly one receiver must answer the action, so receivers.get(0) below is the one
            // the pool's broadcast reaches.
            assertEquals(1, receivers.size());

            Robolectric.buildService(StartServicePoolService.class).create();
            // Allows ten seconds of wall time, running pending main-looper work each round, until
            // the receiver's watcher pid becomes positive.
            long end = System.currentTimeMillis() + 10000;
            while (watcher(receivers.get(0)) <= 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue(watcher(receivers.get(0)) > 0);
            UserProfile me = new UserProfile();
            me.uid = "4242";
            ServiceLocator.getInstance(app).getUserInfoProvider().setProfile(me);
            CommonUtils.sendActionBroadcast(app, CommonEventNames.START_SERVICE_POOL, "loginSuccess");
            shadowOf(Looper.getMainLooper()).idle();
            // After a 1.5 second pause with the folder still present, no uninstall record may
            // exist; a report sent merely on receiving the uid would fail here.
            Thread.sleep(1500);
            assertTrue(Accounts.records(server, "uninstall").isEmpty());

            // File.delete removes only an empty folder, so the files go first, and each delete is
            // asserted so a leftover fails the test.
            for (File f : data.listFiles()) {
                assertTrue(f.delete());
            }
            assertTrue(data.delete());
            end = System.currentTimeMillis() + 10000;
            // Waits up to ten more seconds of wall time for the first uninstall record to appear.
            while (Accounts.records(server, "uninstall").isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            // The record's from field must be android-1, and its uid must be the one set on the
            // profile before the broadcast.
            assertEquals("android-1", Accounts.records(server, "uninstall").get(0).get("from").getAsString());
            assertEquals("4242", Accounts.records(server, "uninstall").get(0).get("uid").getAsString());
        } finally {
            server.stop();
        }
    }

    /**
     * Reads the receiver's private mObserverProcessPid by reflection; zero or less means the
     * watcher has not started.
     */
    private static int watcher(BroadcastReceiver receiver) {
        return ReflectionHelpers.<Integer>getField(receiver, "mObserverProcessPid");
    }
}
