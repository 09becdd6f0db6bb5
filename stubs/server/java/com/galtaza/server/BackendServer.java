/*
 * Stand-in for the app's backend, which can't be had: a small working replacement written from the
 * client's calls, not the real service. It answers cmiajax/?mod=X&func=Y with the envelope
 * {"retcode","retmean","data"}, keeps the session in cookies (PHPSESSID, USERINFO, uname, KEEPHASH),
 * holds its data in memory, keeps uploaded files on disk under the folder it is given and serves
 * the image and voice URLs it hands out. Verification codes it "sends" are printed to its log and
 * readable through lastCode(account), as a user reads an SMS.
 *
 * Run: java -cp <classes>:<gson.jar> com.galtaza.server.BackendServer [port] [folder]
 */
package com.galtaza.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {
    /** The calls that need no session; every other call without one gets -2002. */
    private static final Set<String> OPEN = new HashSet<String>(Arrays.asList("ad/getUpdateClientInfo", "log/cpc"));
    private static final Pattern IMAGE = Pattern.compile("/img/(\\d+)_(\\d+)\\.jpg");
    private static final Pattern DEFAULT_AVATAR = Pattern.compile("/common/default_([mf])_(\\d+)\\.png");

    interface Api {
        JsonObject call(Call c) throws Exception;
    }

    final Data data = new Data(this);
    final File folder;
    private final Map<String, Api> routes = new HashMap<String, Api>();
    /** Texts the client compares a retmean with; the app's own strings when they can be read. */
    final Map<String, String> texts = new HashMap<String, String>();
    private HttpServer http;
    private ExecutorService executor;
    private String base = "http://127.0.0.1/";

    public BackendServer(File folder) {
        this.folder = folder;
        new File(folder, "img").mkdirs();
        new File(folder, "voice").mkdirs();
        texts.put("str_had_zan_1", "Already liked");
        texts.put("str_shield_can_not_interact_1", "You have blocked each other");
        texts.put("str_had_register", "This mobile number is already bound");
        texts.put("str_had_register_2", "This ID number is already used");
        texts.put("str_seaching_friend_title", "Looking for a partner");
        loadTexts(new File("src/main/res/values/strings.xml"));
        Labels.load(new File("src/main/res/values/arrays.xml"));
        LoginApi.register(this);
        ProfileApi.register(this);
        PhotoApi.register(this);
        RelationApi.register(this);
        FeedApi.register(this);
        MsgApi.register(this);
        TopicApi.register(this);
        OtherApi.register(this);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(new File(args.length > 1 ? args[1] : "server-data"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        log("listening on " + server.base());
    }

    /** Starts listening; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last verification code sent to a mobile number or mail address, null if none. */
    public String lastCode(String account) {
        synchronized (data) {
            Data.Code last = null;
            for (Map.Entry<String, Data.Code> e : data.codes.entrySet()) {
                if (e.getKey().endsWith(":" + account) && e.getValue().value != null
                    && (last == null || e.getValue().last >= last.last)) {
                    last = e.getValue();
                }
            }
            return last == null ? null : last.value;
        }
    }

    /** Takes the compared texts from the app's strings.xml when the server runs beside it. */
    private void loadTexts(File strings) {
        try {
            String xml = new String(Files.readAllBytes(strings.toPath()), StandardCharsets.UTF_8);
            for (String name : new HashSet<String>(texts.keySet())) {
                Matcher m = Pattern.compile("<string name=\"" + name + "\"[^>]*>(.*?)</string>").matcher(xml);
                if (m.find()) {
                    texts.put(name, Labels.unescape(m.group(1)));
                }
            }
        } catch (IOException e) {
            log("no " + strings + "; using its own texts");
        }
    }

    String base() {
        return base;
    }

    void on(String call, Api api) {
        routes.put(call, api);
    }

    static void log(String line) {
        System.out.println("[server] " + line);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (path.contains("cmiajax")) {
                Call c = new Call(this, ex, body);
                byte[] out = answer(c).toString().getBytes(StandardCharsets.UTF_8);
                send(ex, "application/json; charset=utf-8", out, c.setCookies);
            } else if (path.startsWith("/hybridApp/")) {
                String page;
                synchronized (data) {
                    page = OtherApi.square(data, ex.getRequestURI().getQuery());
                }
                send(ex, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
            } else {
                byte[] file = file(path);
                send(ex, file == null ? null : type(file), file, null);
            }
        } catch (Exception e) {
            log("failed: " + ex.getRequestURI() + " " + e);
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private JsonObject answer(Call c) throws Exception {
        String call = c.p("mod") + "/" + c.p("func");
        Api api = routes.get(call);
        JsonObject out;
        synchronized (data) {
            c.session();
            boolean open = (call.startsWith("login/") && !call.equals("login/check_permission"))
                || call.startsWith("register/") || OPEN.contains(call);
            if (api == null) {
                out = Json.fail(-1, "Unknown call " + call);
            } else if (c.me == null && !open) {
                out = Json.fail(-2002, "Please log in");
            } else {
                out = api.call(c);
            }
        }
        log(call + (c.me == null ? "" : " by " + c.me.uid) + " -> " + out.get("retcode"));
        return out;
    }

    private static void send(HttpExchange ex, String type, byte[] body, List<String> cookies) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        if (cookies != null) {
            for (String c : cookies) {
                ex.getResponseHeaders().add("Set-Cookie", c);
            }
        }
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static String type(byte[] b) {
        if (b.length > 4 && b[0] == '#' && b[1] == '!' && b[2] == 'A') {
            return "audio/amr";
        }
        return b.length > 1 && b[0] == (byte) 0x89 && b[1] == 'P' ? "image/png" : "image/jpeg";
    }

    /** The bytes a file URL names: stored images (scaled to the size asked, 0 the original), voice, default avatars. */
    private byte[] file(String path) throws IOException {
        Matcher m = IMAGE.matcher(path);
        if (m.matches()) {
            File original = new File(folder, "img/" + m.group(1));
            int size = Integer.parseInt(m.group(2));
            byte[] bytes = original.isFile() ? Files.readAllBytes(original.toPath()) : null;
            return bytes == null || size == 0 ? bytes : scaled(bytes, size);
        }
        m = DEFAULT_AVATAR.matcher(path);
        if (m.matches()) {
            int size = Math.min(Integer.parseInt(m.group(2)), 1000);
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0xDDDDDD));
            g.fillRect(0, 0, size, size);
            g.setColor("m".equals(m.group(1)) ? new Color(0x3A7BD5) : new Color(0xE0569B));
            g.fillOval(size / 8, size / 8, size * 3 / 4, size * 3 / 4);
            g.dispose();
            return encode(img, "png");
        }
        synchronized (data) {
            if (data.release != null && path.equals("/release/" + data.release.file)) {
                return data.release.bytes;
            }
        }
        File voice = new File(folder, path);
        return path.matches("/voice/\\d+\\.amr") && voice.isFile() ? Files.readAllBytes(voice.toPath()) : null;
    }

    /** The image no wider than size; bytes that aren't an image are served as they are. */
    private static byte[] scaled(byte[] original, int size) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(original));
        if (img == null || img.getWidth() <= size) {
            return original;
        }
        int h = Math.max(1, img.getHeight() * size / img.getWidth());
        BufferedImage out = new BufferedImage(size, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(img, 0, 0, size, h, null);
        g.dispose();
        return encode(out, "jpg");
    }

    private static byte[] encode(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /**
     * Stores an uploaded image as a photo of the user. Returns null when the image is smaller than
     * the client's -5 answer allows (bytes that aren't a readable image are kept as they are).
     */
    Data.Photo storeImage(Data.User owner, String kind, byte[] bytes) throws IOException {
        BufferedImage img = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        if (bytes == null || bytes.length == 0 || (img != null && Math.min(img.getWidth(), img.getHeight()) < 60)) {
            return null;
        }
        Data.Photo p = new Data.Photo();
        p.pid = data.id();
        p.owner = owner.uid;
        p.kind = kind;
        p.time = Data.now();
        p.width = img == null ? 0 : img.getWidth();
        p.height = img == null ? 0 : img.getHeight();
        Files.write(new File(folder, "img/" + p.pid).toPath(), bytes);
        data.photos.put(p.pid, p);
        return p;
    }

    /** Stores an uploaded voice recording; returns its URL. */
    String storeVoice(byte[] bytes) throws IOException {
        long id = data.id();
        Files.write(new File(folder, "voice/" + id + ".amr").toPath(), bytes == null ? new byte[0] : bytes);
        return base + "voice/" + id + ".amr";
    }
}
