/*
 * Part of the stand-in for the app's backend, which can't be had (see BackendServer).
 * One cmiajax call: its parameters (body first, then the query), its uploaded files, its session.
 */
package com.galtaza.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds one request from an HttpExchange. The constructor fills params from the body,
 * form-encoded or multipart, and then from the raw query. It fills files from multipart parts that
 * carry a filename, and cookies from the Cookie header. session() must run before handlers read
 * me, and login() queues the Set-Cookie lines BackendServer sends back. Handlers then read values
 * through p, pi, pl and f, and cut lists with page.
 */
final class Call {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Takes the first name= value in a part's header, quoted or not, up to a quote, semicolon or
     * line end.
     */
    private static final Pattern NAME = Pattern.compile("name=\"?([^\";\\r\\n]*)");
    /** The shape URLEncoder gives a value (an escape or a space's +); the client encodes some values once more itself. */
    private static final Pattern ENCODED = Pattern.compile("[A-Za-z0-9.*_+%-]*(%[0-9A-Fa-f]{2}|\\+)[A-Za-z0-9.*_+%-]*");

    final BackendServer server;
    final Data data;
    final Map<String, String> params = new HashMap<String, String>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    final Map<String, String> cookies = new HashMap<String, String>();
    final List<String> setCookies = new ArrayList<String>();
    /**
     * Null until session() or login() finds a user; open calls without a session leave it null.
     */
    Data.User me;
    private JsonObject form;

    Call(BackendServer server, HttpExchange ex, byte[] body) {
        this.server = server;
        this.data = server.data;
        // String.valueOf turns a missing header into "null", so startsWith needs no null check.
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else {
            pairs(new String(body, StandardCharsets.UTF_8), true);
        }
        // The body is read first and pairs keeps a key's first value, so a body value wins over a
        // query value of the same name.
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            pairs(query, false);
        }
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                int eq = c.indexOf('=');
                // Pieces with nothing before '=' are skipped; a repeated cookie name keeps its
                // last value.
                if (eq > 0) {
                    cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
        }
    }

    private void pairs(String s, boolean body) {
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            // A pair without '=' is a key with value ""; the empty key an empty body yields is
            // skipped below.
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!k.isEmpty() && !params.containsKey(k)) {
                // Only body values get the second decoding; query values are decoded once.
                params.put(k, body ? decodeAgain(v) : v);
            }
        }
    }

    /** The client leaves text names unquoted and its text values as given. */
    private void multipart(byte[] b, String boundary) {
        // ISO-8859-1 maps each byte to one char, so offsets in head equal offsets in b.
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> at = new ArrayList<Integer>();
        for (int i = 0; i + delim.length <= b.length; i++) {
            int j = 0;
            while (j < delim.length && b[i + j] == delim[j]) {
                j++;
            }
            if (j == delim.length) {
                at.add(i);
                // Resumes after the match so the same delimiter bytes are not counted twice.
                i += delim.length - 1;
            }
        }
        for (int n = 0; n < at.size(); n++) {
            int from = at.get(n) + delim.length;
            int to = n + 1 < at.size() ? at.get(n + 1) : b.length;
            String head = new String(b, from, Math.min(to - from, 1024), StandardCharsets.ISO_8859_1);
            int end = head.indexOf("\r\n\r\n");
            // A part whose first 1024 bytes hold no blank line, such as the closing delimiter's
            // tail, gets an empty head, finds no name and is skipped.
            Matcher m = NAME.matcher(end < 0 ? "" : head.substring(0, end));
            if (!m.find()) {
                continue;
            }
            int start = from + end + 4;
            // Drops the CRLF before the next delimiter, so stored bytes end where the client's
            // did.
            if (to - start >= 2 && b[to - 2] == '\r' && b[to - 1] == '\n') {
                to -= 2;
            }
            byte[] content = java.util.Arrays.copyOfRange(b, start, Math.max(start, to));
            // Parts naming a filename go to files under their field name; others become params and
            // overwrite any earlier value.
            if (head.substring(0, end).contains("filename=")) {
                files.put(m.group(1), content);
            } else {
                params.put(m.group(1), decodeAgain(new String(content, StandardCharsets.UTF_8)));
            }
        }
    }

    private static String decode(String s) {
        try {
            // Malformed escapes leave the string as it came instead of failing the call.
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String decodeAgain(String v) {
        // Example: a%252Bb decodes once to a%2Bb, matches, and becomes a+b; "hello world" holds a
        // space, doesn't match and stays.
        return ENCODED.matcher(v).matches() ? decode(v) : v;
    }

    /** The user of the session the cookies name; KEEPHASH alone opens a new session. */
    void session() {
        Long uid = data.sessions.get(String.valueOf(cookies.get("PHPSESSID")));
        if (uid == null) {
            uid = data.keepHashes.get(String.valueOf(cookies.get("KEEPHASH")));
            if (uid != null) {
                // login opens a fresh session and queues new cookies, so a client holding only
                // KEEPHASH is signed in again.
                login(data.users.get(uid));
            }
        }
        me = uid == null ? null : data.users.get(uid);
        if (me != null) {
            // lastSeen feeds Data.online, which counts a user as present for 15 minutes after a
            // call.
            me.lastSeen = System.currentTimeMillis();
        }
    }

    /** Opens a session for u and sets the cookies the client keeps. */
    void login(Data.User u) {
        String sid = token();
        data.sessions.put(sid, u.uid);
        // The keep hash is made once per user and reused, so KEEPHASH cookies from earlier logins
        // keep working.
        if (u.keepHash == null) {
            u.keepHash = token();
            data.keepHashes.put(u.keepHash, u.uid);
        }
        u.lastLogin = Data.now();
        // Clearing dealt lets the fate list hand out users again.
        u.dealt.clear();
        u.lastSeen = System.currentTimeMillis();
        me = u;
        cookie("PHPSESSID", sid);
        cookie("USERINFO", u.uid + ":" + u.keepHash.substring(0, 8));
        cookie("uname", u.username());
        cookie("KEEPHASH", u.keepHash);
    }

    private void cookie(String name, String value) {
        try {
            setCookies.add(name + "=" + URLEncoder.encode(value, "UTF-8") + "; Path=/");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String token() {
        // Setting the top bit makes each toHexString exactly 16 digits, so a token is always 32
        // hex characters and the 8-character USERINFO prefix always exists.
        return Long.toHexString(RANDOM.nextLong() | Long.MIN_VALUE) + Long.toHexString(RANDOM.nextLong() | Long.MIN_VALUE);
    }

    static int random(int bound) {
        return RANDOM.nextInt(bound);
    }

    /** A parameter, "" when absent. */
    String p(String k) {
        String v = params.get(k);
        return v == null ? "" : v;
    }

    int pi(String k, int dflt) {
        return Json.toInt(p(k), dflt);
    }

    long pl(String k) {
        return Json.toLong(p(k));
    }

    /**
     * Parsed once and cached; later changes to params don't reach it.
     */
    JsonObject form() {
        if (form == null) {
            form = Json.parse(p("form"));
        }
        return form;
    }

    /** A field of the form parameter, "" when absent. */
    String f(String k) {
        return Json.str(form(), k);
    }

    /** The page the page and pagesize (or pageSize) parameters ask for; pages count from 1. */
    <T> List<T> page(List<T> all) {
        return page(all, pi("page", 1), pi("pagesize", pi("pageSize", 10)));
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        // Page and size below 1 count as 1. Example: 25 items, page 3, size 10 gives from 20 and
        // items 20 to 24; page 4 gives an empty list.
        int from = (Math.max(1, page) - 1) * Math.max(1, size);
        return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + Math.max(1, size)));
    }

    long uid() {
        // Only for calls that need a session; on open calls me can be null.
        return me.uid;
    }
}
