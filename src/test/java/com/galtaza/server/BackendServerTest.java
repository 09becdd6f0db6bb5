package com.galtaza.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The backend replacement's account rules over plain HTTP, in the forms the app's HttpConnection
 * sends: parameters in the URL and again in a form body, files as its lenient multipart, GET for
 * the login helpers, the session in cookies (HttpConnectionTest: the same through the app's session).
 */
public class BackendServerTest {
    private static final String MOBILE = "13800000001";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    private int port;

    @Before
    public void start() throws Exception {
        server = new BackendServer(folder.getRoot());
        port = server.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private JsonObject call(DefaultHttpClient device, String query, boolean post, byte[] file) throws Exception {
        URI uri = new URI("http", "127.0.0.1:" + port, "/cmiajax/", URLDecoder.decode(query, "UTF-8"), null);
        HttpUriRequest request = new HttpGet(uri);
        if (post && file == null) {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            for (String pair : query.split("&")) {
                pairs.add(new BasicNameValuePair(pair.split("=", 2)[0], pair.split("=", 2)[1]));
            }
            request = new HttpPost(uri);
            ((HttpPost) request).setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        } else if (post) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(("----------boundary\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"image.png\"\r\n"
                + "Content-Type:application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(file);
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                body.write(("----------boundary\r\nContent-Disposition: form-data; name=" + kv[0] + "\r\n\r\n" + kv[1]
                    + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            request = new HttpPost(uri);
            request.setHeader("Content-Type", "multipart/form-data; boundary=--------boundary");
            ((HttpPost) request).setEntity(new ByteArrayEntity(body.toByteArray()));
        }
        return JsonParser.parseString(EntityUtils.toString(device.execute(request).getEntity(), "UTF-8"))
            .getAsJsonObject();
    }

    private static String login(String password) {
        return "mod=login&func=doLogin&form={\"username\":\"" + MOBILE + "\",\"password\":\"" + password
            + "\",\"lng\":116.4,\"lat\":39.9}";
    }

    /** Registers by mobile as RegisterDetail does: its own URL-encoding, the avatar as multipart. */
    private String register(DefaultHttpClient device, String code) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB), "png", png);
        JsonObject r = call(device, "mod=register&func=doRegisterAPP&reg_type=mobile&password=secret1&mobile=" + MOBILE
            + "&mobile_code=" + code + "&sex=0&nick=" + URLEncoder.encode("Zoë Li", "UTF-8")
            + "&birthday=1990-3-7&height=165&province=11&city=1101&marriage=1&education=5&salary=4&lat=39.9"
            + "&lng=116.4&f=android-1", true, png.toByteArray());
        assertEquals(1, r.get("retcode").getAsInt());
        return r.get("data").isJsonObject() ? r.getAsJsonObject("data").get("uid").getAsString() : r.get("data").getAsString();
    }

    @Test
    public void registersWithTheSmsCodeThenLogsIn() throws Exception {
        DefaultHttpClient phone = new DefaultHttpClient();
        assertEquals(1, call(phone, "mod=register&func=sendMobileCode&mobile=" + MOBILE, true, null).get("retcode").getAsInt());
        assertEquals("-5", register(phone, "000000"));
        String uid = register(phone, server.lastCode(MOBILE));

        DefaultHttpClient later = new DefaultHttpClient();
        JsonObject in = call(later, login("secret1"), false, null);
        assertEquals(1, in.get("data").getAsInt());
        assertEquals(uid, in.get("uid").getAsString());
        assertTrue(later.getCookieStore().getCookies().toString().contains("USERINFO"));
        JsonObject me = call(later, "mod=profile&func=getPartUserInfo&form={\"uid\":\"" + uid + "\"}", false, null)
            .getAsJsonObject("data");
        assertEquals("Zoë Li", me.get("nick").getAsString());
        assertTrue(me.getAsJsonObject("avatar").get("150").getAsString().contains("/img/"));
    }

    @Test
    public void aWrongPasswordOpensNoSession() throws Exception {
        DefaultHttpClient phone = new DefaultHttpClient();
        call(phone, "mod=register&func=sendMobileCode&mobile=" + MOBILE, true, null);
        register(phone, server.lastCode(MOBILE));
        assertEquals(1, call(phone, "mod=msg&func=countnew", true, null).get("retcode").getAsInt());

        DefaultHttpClient other = new DefaultHttpClient();
        JsonObject refused = call(other, login("secret2"), false, null);
        assertEquals(1, refused.get("retcode").getAsInt());
        assertEquals(-1, refused.get("data").getAsInt());
        assertEquals(-2002, call(other, "mod=msg&func=countnew", true, null).get("retcode").getAsInt());
    }
}
