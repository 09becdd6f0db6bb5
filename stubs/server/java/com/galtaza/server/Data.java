/*
 * Part of the stand-in for the app's backend, which can't be had (see BackendServer).
 * Everything the server knows, held in memory, and the views of a user that several calls share.
 */
package com.galtaza.server;

import static com.galtaza.server.Json.obj;
import static com.galtaza.server.Json.str;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Data {
    static final String[] AVATAR_SIZES = {"70", "150", "200", "280"};
    static final long SYSTEM_UID = 1;
    private static final String[] STARS = {"Capricorn", "Aquarius", "Pisces", "Aries", "Taurus", "Gemini",
        "Cancer", "Leo", "Virgo", "Libra", "Scorpio", "Sagittarius"};
    private static final int[] STAR_START_DAY = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
    private static final String[] PETS = {"Rat", "Ox", "Tiger", "Rabbit", "Dragon", "Snake", "Horse", "Goat",
        "Monkey", "Rooster", "Dog", "Pig"};

    final BackendServer server;
    final Map<Long, User> users = new LinkedHashMap<Long, User>();
    final Map<String, Long> sessions = new HashMap<String, Long>();
    final Map<String, Long> keepHashes = new HashMap<String, Long>();
    /** (open_type:open_id) of QQ, Weibo and partner accounts to the account bound to them. */
    final Map<String, Long> openIds = new HashMap<String, Long>();
    /** Partner-site accounts by user name (the partner's sign-in is a stand-in, see LoginApi). */
    final Map<String, JsonObject> partners = new HashMap<String, JsonObject>();
    final Set<String> states = new HashSet<String>();
    final Set<String> checkCodes = new HashSet<String>();
    /** Verification codes by purpose and account, as a user would read them in an SMS or mail. */
    final Map<String, Code> codes = new HashMap<String, Code>();
    /** Password reset tokens by enp. */
    final Map<String, String[]> resets = new HashMap<String, String[]>();
    /** Records nothing reads back: event checkpoints, complaints, feedback, push bindings, logs. */
    final Map<String, List<JsonObject>> records = new HashMap<String, List<JsonObject>>();
    final Map<Long, Photo> photos = new LinkedHashMap<Long, Photo>();
    final List<Edge> focus = new ArrayList<Edge>();
    final List<Edge> blacks = new ArrayList<Edge>();
    final List<Edge> visits = new ArrayList<Edge>();
    final Set<String> skips = new HashSet<String>();
    /** Users each user has a mutual like with and not yet seen in the list. */
    final Map<Long, Set<Long>> newMutual = new HashMap<Long, Set<Long>>();
    final List<Praise> praises = new ArrayList<Praise>();
    final Map<Long, Msg> msgs = new LinkedHashMap<Long, Msg>();
    final Map<Long, SysMsg> sysMsgs = new LinkedHashMap<Long, SysMsg>();
    final Map<Long, Bottle> bottles = new LinkedHashMap<Long, Bottle>();
    final Map<Long, Feed> feeds = new LinkedHashMap<Long, Feed>();
    final Map<Long, Tag> tags = new LinkedHashMap<Long, Tag>();
    final Map<Long, Topic> topics = new LinkedHashMap<Long, Topic>();
    /** The newest release the update check offers, as the operator uploaded it; none at first. */
    Release release;
    final Map<Long, Comment> comments = new LinkedHashMap<Long, Comment>();
    final List<Notice> notices = new ArrayList<Notice>();
    private long nextUid = 100001;
    private long nextId = 1000;

    Data(BackendServer server) {
        this.server = server;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** One increasing sequence for photos, messages, feeds, topics and the rest. */
    long id() {
        return nextId++;
    }

    User newUser() {
        User u = new User();
        u.uid = nextUid++;
        u.registered = now();
        users.put(u.uid, u);
        return u;
    }

    User user(String uid) {
        return users.get(Json.toLong(uid));
    }

    User byAccount(String account) {
        for (User u : users.values()) {
            if (!account.isEmpty() && (account.equalsIgnoreCase(u.email) || account.equals(u.mobile))) {
                return u;
            }
        }
        return null;
    }

    void record(String kind, JsonObject what) {
        List<JsonObject> list = records.get(kind);
        if (list == null) {
            records.put(kind, list = new ArrayList<JsonObject>());
        }
        what.addProperty("time", now());
        list.add(what);
        BackendServer.log(kind + " " + what);
    }

    /** Issues a code for purpose:account and "sends" it: the log shows it, as a user reads an SMS. */
    String issueCode(String purpose, String account) {
        Code c = code(purpose, account);
        c.value = String.valueOf(100000 + Call.random(900000));
        c.expires = now() + 30 * 60;
        c.last = now();
        c.sent++;
        BackendServer.log("code for " + account + " (" + purpose + "): " + c.value);
        return c.value;
    }

    Code code(String purpose, String account) {
        String key = purpose + ":" + account;
        Code c = codes.get(key);
        String day = today();
        if (c == null || !day.equals(c.day)) {
            codes.put(key, c = new Code());
            c.day = day;
        }
        return c;
    }

    /** 1 right, -1 wrong, -2 expired. */
    int checkCode(String purpose, String account, String value) {
        Code c = codes.get(purpose + ":" + account);
        if (c == null || c.value == null || !c.value.equals(value)) {
            return -1;
        }
        return c.expires < now() ? -2 : 1;
    }

    static String today() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) + "-" + c.get(Calendar.DAY_OF_YEAR);
    }

    SysMsg sysMsg(long to, String title, String content) {
        SysMsg m = new SysMsg();
        m.iid = id();
        m.to = to;
        m.title = title;
        m.content = content;
        m.time = now();
        sysMsgs.put(m.iid, m);
        Push.system(this, m);
        return m;
    }

    boolean blocked(long owner, long other) {
        return edge(blacks, owner, other) != null;
    }

    static Edge edge(List<Edge> edges, long from, long to) {
        for (Edge e : edges) {
            if (e.from == from && e.to == to) {
                return e;
            }
        }
        return null;
    }

    boolean focuses(long from, long to) {
        return edge(focus, from, to) != null;
    }

    Set<Long> mutualNews(long uid) {
        Set<Long> s = newMutual.get(uid);
        if (s == null) {
            newMutual.put(uid, s = new LinkedHashSet<Long>());
        }
        return s;
    }

    Praise praise(long from, int type, long ref) {
        for (Praise p : praises) {
            if (p.from == from && p.type == type && p.ref == ref) {
                return p;
            }
        }
        return null;
    }

    int praiseCount(int type, long ref) {
        int n = 0;
        for (Praise p : praises) {
            n += p.type == type && p.ref == ref ? 1 : 0;
        }
        return n;
    }

    /** The new-item counts of msg/countnew. */
    JsonObject counts(User me) {
        int like = 0, user = 0, seen = 0, sys = 0, feed = 0, fans = 0, topic = 0;
        for (Praise p : praises) {
            like += p.to == me.uid && p.isNew ? 1 : 0;
        }
        for (Msg m : msgs.values()) {
            user += m.to == me.uid && !m.read && !m.delTo ? 1 : 0;
        }
        for (Edge e : visits) {
            seen += e.to == me.uid && e.isNew ? 1 : 0;
        }
        for (SysMsg m : sysMsgs.values()) {
            sys += m.to == me.uid && m.readTime == 0 && !m.deleted ? 1 : 0;
        }
        for (Feed f : feeds.values()) {
            feed += !f.deleted && f.uid != me.uid && f.feedid > me.feedSeen ? 1 : 0;
        }
        for (Edge e : focus) {
            fans += e.to == me.uid && e.isNew ? 1 : 0;
        }
        for (Notice n : notices) {
            topic += n.to == me.uid && !n.read ? 1 : 0;
        }
        return obj("like", like, "mutual", mutualNews(me.uid).size(), "user", user, "seen", seen, "sys", sys,
            "feed", feed, "fans", fans, "topicmsg", topic);
    }

    // ---- views of a user ----

    String imageUrl(long pid, String size) {
        return server.base() + "img/" + pid + "_" + size + ".jpg";
    }

    JsonObject avatar(User u) {
        JsonObject a = new JsonObject();
        for (String size : AVATAR_SIZES) {
            a.addProperty(size, avatarUrl(u, size));
        }
        return a;
    }

    /** The user's avatar, or the default one whose path holds common/default_. */
    String avatarUrl(User u, String size) {
        if (u.avatarImage != 0 && photos.containsKey(u.avatarImage)) {
            return imageUrl(u.avatarImage, size);
        }
        return server.base() + "common/default_" + ("1".equals(u.get("sex")) ? "m" : "f") + "_" + size + ".png";
    }

    /** 2 = in the Android app now, 0 = away. */
    int online(User u) {
        return System.currentTimeMillis() - u.lastSeen < 15 * 60 * 1000 ? 2 : 0;
    }

    /** Kilometres between two users, 0 when either has no position. */
    static int distance(User a, User b) {
        if (a == null || (a.lat == 0 && a.lng == 0) || (b.lat == 0 && b.lng == 0)) {
            return 0;
        }
        double la1 = Math.toRadians(a.lat), la2 = Math.toRadians(b.lat);
        double d = Math.sin(la1) * Math.sin(la2)
            + Math.cos(la1) * Math.cos(la2) * Math.cos(Math.toRadians(a.lng - b.lng));
        return (int) Math.round(6371 * Math.acos(Math.min(1, d)));
    }

    int photoCount(User u) {
        int n = 0;
        for (Photo p : photos.values()) {
            n += p.owner == u.uid && "album".equals(p.kind) ? 1 : 0;
        }
        return n;
    }

    static int age(User u) {
        String[] b = u.get("birthday").split("-");
        if (b.length < 3) {
            return 0;
        }
        Calendar now = Calendar.getInstance();
        int y = Json.toInt(b[0], 0), m = Json.toInt(b[1], 1), d = Json.toInt(b[2], 1);
        int age = now.get(Calendar.YEAR) - y;
        int month = now.get(Calendar.MONTH) + 1;
        return month < m || (month == m && now.get(Calendar.DAY_OF_MONTH) < d) ? age - 1 : age;
    }

    static String star(User u) {
        String[] b = u.get("birthday").split("-");
        if (b.length < 3) {
            return "";
        }
        int m = Json.toInt(b[1], 1) - 1, d = Json.toInt(b[2], 1);
        return STARS[(d >= STAR_START_DAY[m] ? m + 1 : m) % 12];
    }

    static String birthpet(User u) {
        int y = Json.toInt(u.get("birthday").split("-")[0], 0);
        return y == 0 ? "" : PETS[((y - 1900) % 12 + 12) % 12];
    }

    /** Percent of the profile's fields that are filled in. */
    static int completed(User u) {
        String[] fields = {"nick", "sex", "birthday", "height", "weight", "body", "education", "salary", "marriage",
            "live_location", "hometown", "household", "house", "car", "career", "company", "work_states", "smoke",
            "drink", "child", "childplan", "marriageplan", "intro"};
        int filled = 0;
        for (String f : fields) {
            String v = u.get(f);
            filled += v.isEmpty() || "0".equals(v) ? 0 : 1;
        }
        return filled * 100 / fields.length;
    }

    /** The user with codes, as getPartUserInfo gives it. */
    JsonObject partInfo(User u, User viewer) {
        JsonObject o = u.p.deepCopy();
        o.addProperty("uid", String.valueOf(u.uid));
        o.addProperty("gid", u.gid);
        o.addProperty("age", age(u));
        o.addProperty("star", star(u));
        o.addProperty("birthpet", birthpet(u));
        o.addProperty("isHasAvatar", u.avatarImage != 0 ? 1 : 0);
        o.addProperty("completed", completed(u));
        o.add("avatar", avatar(u));
        o.add("verify", obj("status", verify(u)));
        o.addProperty("last_login", u.lastLogin);
        o.addProperty("register_time", u.registered);
        o.addProperty("online", online(u));
        o.addProperty("distance", distance(viewer, u));
        return o;
    }

    static JsonObject verify(User u) {
        return obj("identity", u.identity == 2 ? 1 : 0, "mobile", u.mobileVerified ? 1 : 0, "car", 0, "email",
            u.email.isEmpty() ? 0 : 1, "education", 0, "income", 0, "property", 0, "marriage", 0, "house", 0, "video", 0);
    }

    /** The short user view the relation, visit, praise and topic lists show. */
    JsonObject itsInfo(User u) {
        return obj("uid", String.valueOf(u.uid), "nick", u.get("nick"), "age", age(u), "live_location",
            Labels.location(u.get("live_location")), "live_sublocation", Labels.location(u.get("live_sublocation")),
            "salary", Labels.label("salary", u.get("salary")), "sex", Labels.sex(u.get("sex")),
            "gid", u.gid, "contentType", "");
    }

    static final class User {
        long uid;
        String email = "";
        String mobile = "";
        String password = "";
        /** 1 member, 4 identity verified ("V"), 3 banned, 9 written off. */
        String gid = "1";
        long registered;
        long lastLogin;
        long lastSeen;
        double lat;
        double lng;
        String keepHash;
        /** The profile's fields, as codes. */
        JsonObject p = new JsonObject();
        /** Partner requirements: min_age, max_age, education, locations, homelocation, marriage. */
        JsonObject conditions = new JsonObject();
        Set<Long> tags = new LinkedHashSet<Long>();
        List<String> hobbies = new ArrayList<String>();
        /** The users fate/getAppFateList handed out since the last login. */
        Set<Long> dealt = new HashSet<Long>();
        /** The album photo chosen as avatar and the cropped image made of it. */
        long avatarPid;
        long avatarImage;
        /** Identity check: 0 none, 1 under review, 2 passed, 3 rejected. */
        int identity;
        String truename = "";
        String idcard = "";
        boolean mobileVerified;
        long feedSeen;
        int tagPage;

        String get(String k) {
            return str(p, k);
        }

        String username() {
            return email.isEmpty() ? mobile : email;
        }
    }

    static final class Release {
        int ver;
        String name;
        String content;
        String file;
        byte[] bytes;
    }

    static final class Code {
        String value;
        String day;
        long expires;
        long last;
        int sent;
    }

    static final class Photo {
        long pid;
        long owner;
        /** album, avatar (a cropped avatar image), picture (for a feed), chat or certificate. */
        String kind;
        int status = 1;
        String title = "";
        long time;
        boolean published;
        int width;
        int height;
    }

    /** A like (focus), a blacklisting or a visit from one user to another. */
    static final class Edge {
        long from;
        long to;
        long time;
        boolean isNew = true;

        Edge(long from, long to) {
            this.from = from;
            this.to = to;
            this.time = now();
        }
    }

    /** A praise: 99 a hello to a user, 94 a like of a photo (ref pid), 0 a like of a feed (ref feedid). */
    static final class Praise {
        long from;
        long to;
        int type;
        long ref;
        long time = now();
        boolean isNew = true;
    }

    static final class Msg {
        long iid;
        long from;
        long to;
        /** text, voice, picture, bottle-text or bottle-voice. */
        String type;
        String content;
        long time = now();
        boolean read;
        /** Handed to the receiver by get_contacts or get_user_msg. */
        boolean delivered;
        boolean delFrom;
        boolean delTo;
    }

    static final class SysMsg {
        long iid;
        long to;
        String title;
        String content;
        long time;
        long readTime;
        boolean deleted;
    }

    static final class Bottle {
        long bid;
        long owner;
        /** 1 text, 2 voice ({"url","dur"}). */
        int type;
        String content;
        long time = now();
        Set<Long> pickers = new LinkedHashSet<Long>();
    }

    static final class Feed {
        long feedid;
        long uid;
        int type;
        String desc;
        List<Long> pids = new ArrayList<Long>();
        long time = now();
        boolean deleted;
    }

    static final class Tag {
        long id;
        String tag;
        int type;
    }

    static final class Topic {
        long id;
        long owner;
        String subject;
        String description;
        long addtime = now();
        long lastmodify = addtime;
        int pv;
        /** 1 vote of several options, 2 a two-sided PK, 3 plain. */
        int showType = 3;
        Map<Long, String> options = new LinkedHashMap<Long, String>();
        Map<Long, Long> votes = new LinkedHashMap<Long, Long>();
    }

    static final class Comment {
        long id;
        long tid;
        long uid;
        String content;
        int standFor;
        long time = now();
        long parent;
        Set<Long> likes = new LinkedHashSet<Long>();
    }

    /** A topic message: a comment on my topic or ("3") a reply to my comment. */
    static final class Notice {
        long to;
        long from;
        long tid;
        long comment;
        String type;
        boolean read;
        long time = now();
    }
}
