/*
 * Runs the app's HTTP session against a backend replacement that Start.backend starts on a free
 * port before each test, with Start.newProcess resetting the app's singletons both before and
 * after. The test class is its own ResponseCallback: onReponse parses each reply body as JSON and
 * queues it, and call sends one request and waits for that reply. One test checks the reply
 * envelope and that the server kept a mobile code. The other registers, stores the profile, starts
 * a new process, and expects the first countnew to be refused and the second to succeed.
 */
package com.galtaza.service.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galtaza.host.Start;
import com.galtaza.server.BackendServer;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.login.ProfileManager;
import com.galtaza.service.login.UserProfile;
import com.galtaza.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's HTTP session (ServiceLocator.getHttpSession, an HttpConnection built from the settings
 * in the app's files) against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest implements ResponseCallback {
    /**
     * The number registered with; server.lastCode looks up the code sent to it.
     */
    private static final String MOBILE = "13800000002";

    private BackendServer server;
    /**
     * A blocking queue lets the test thread wait for a reply that the session may deliver from
     * another thread.
     */
    private final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<JSONObject>();

    @Before
    public void start() throws Exception {
        server = Start.backend();
        // The reset comes after backend() has written the settings file, so the session built next
        // reads the new port.
        Start.newProcess();
    }

    @After
    public void stop() throws Exception {
        // Resetting stops the session, so no later test reuses one that points at this stopped
        // server.
        Start.newProcess();
        server.stop();
    }

    @Override
    public void onReponse(Object requestId, InputStream data) throws IOException {
        try {
            // The whole body is decoded as UTF-8; a body that is not JSON becomes an IOException.
            replies.add(new JSONObject(new String(CommonUtils.readBytes(data), "UTF-8")));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * None of these requests download files.
     */
    @Override
    public void onFileDownloaded(Object requestId, InputStream data) {
    }

    private JSONObject call(HttpRequestSender session, String query) throws Exception {
        // The session gets the path prefix and the query string as separate parts.
        session.sendRequestWithParams(this, new String[] {"cmiajax/?", query}, null, "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
        // A null result after 20 seconds fails the assertion below, naming the query.
        JSONObject reply = replies.poll(20, TimeUnit.SECONDS);
        assertNotNull("no reply to " + query, reply);
        return reply;
    }

    @Test
    public void aRequestReachesTheConfiguredServerAndItsEnvelopeComesBack() throws Exception {
        HttpRequestSender session = ServiceLocator.getInstance(RuntimeEnvironment.getApplication()).getHttpSession();
        JSONObject reply = call(session, "mod=register&func=sendMobileCode&mobile=" + MOBILE);
        assertEquals(1, reply.getInt("retcode"));
        assertEquals("CMI_AJAX_RET_CODE_SUCC", reply.getString("retmean"));
        assertNotNull(server.lastCode(MOBILE));
    }

    @Test
    public void aNotLoggedInReplyLogsInAgainWithTheStoredProfile() throws Exception {
        ServiceLocator services = ServiceLocator.getInstance(RuntimeEnvironment.getApplication());
        HttpRequestSender session = services.getHttpSession();
        call(session, "mod=register&func=sendMobileCode&mobile=" + MOBILE);
        // Registration needs the code that the server kept for the number in the previous call.
        JSONObject registered = call(session, "mod=register&func=doRegisterAPP&reg_type=mobile&password=secret1&mobile="
                + MOBILE + "&mobile_code=" + server.lastCode(MOBILE) + "&sex=0&nick=Ann&birthday=1990-3-7"
                + "&height=165&province=11&city=1101&marriage=1&education=5&salary=4");
        assertEquals(1, registered.getInt("retcode"));
        UserProfile me = new UserProfile();
        me.uid = registered.getJSONObject("data").getString("uid");
        me.username = MOBILE;
        me.password = "secret1";
        // Stores the profile and current uid as a logged-in user leaves them.
        services.getUserInfoProvider().setProfile(me);
        services.getUserInfoProvider().setCurrentUid(me.uid);

        // A new process has no session; the profile comes back as BaseActivity restores it.
        Start.newProcess();
        ProfileManager users = ServiceLocator.getInstance(RuntimeEnvironment.getApplication()).getUserInfoProvider();
        users.setProfile(users.getProfileByUid(users.getCurrentUsername()));
        session = ServiceLocator.getInstance(RuntimeEnvironment.getApplication()).getHttpSession();
        // The fresh session has no login, so the first countnew gets retcode -2002; the second
        // gets 1, after the session has logged in again with the stored profile.
        assertEquals(-2002, call(session, "mod=msg&func=countnew").getInt("retcode"));
        assertEquals(1, call(session, "mod=msg&func=countnew").getInt("retcode"));
    }
}
