package com.galtaza.server;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Tests' access to the backend replacement's accounts, as the service's operators have. */
public class Accounts {

    /** A member with a mobile number, a password and one unread system message; returns the uid. */
    public static String add(BackendServer server, String mobile, String password) {
        synchronized (server.data) {
            Data.User u = server.data.newUser();
            u.mobile = mobile;
            u.password = password;
            u.p.addProperty("nick", "Ann");
            u.p.addProperty("sex", "0");
            u.p.addProperty("birthday", "1990-5-20");
            u.p.addProperty("status", "0");
            server.data.sysMsg(u.uid, "Welcome", "<p>Welcome</p>");
            return String.valueOf(u.uid);
        }
    }

    /**
     * The account's stored profile fields, with its tags' names under "tags" and the open ids
     * bound to it ("type:id") under "bound".
     */
    public static JSONObject profile(BackendServer server, String account) throws JSONException {
        synchronized (server.data) {
            Data.User u = server.data.byAccount(account);
            JSONObject profile = new JSONObject(u.p.toString());
            JSONArray tags = new JSONArray();
            for (Long id : u.tags) {
                tags.put(server.data.tags.get(id).tag);
            }
            JSONArray bound = new JSONArray();
            for (Map.Entry<String, Long> e : server.data.openIds.entrySet()) {
                if (e.getValue() == u.uid) {
                    bound.put(e.getKey());
                }
            }
            return profile.put("tags", tags).put("bound", bound);
        }
    }

    /** Writes the account off, as the service does for a cancelled member. */
    public static void cancel(BackendServer server, String mobile) {
        synchronized (server.data) {
            server.data.byAccount(mobile).gid = "9";
        }
    }

    /** Bans the account, as the service's operators do (gid 3). */
    public static void ban(BackendServer server, String mobile) {
        synchronized (server.data) {
            server.data.byAccount(mobile).gid = "3";
        }
    }

    /** The member's mobile number is certified, as authenticate/authMobileCode does it. */
    public static void certifyMobile(BackendServer server, String uid) {
        synchronized (server.data) {
            server.data.user(uid).mobileVerified = true;
        }
    }

    /** A bottle the member has thrown, of a type (1 text, 2 voice) and with the content the server keeps. */
    public static void bottle(BackendServer server, String uid, int type, String content) {
        synchronized (server.data) {
            Data.Bottle b = new Data.Bottle();
            b.bid = server.data.id();
            b.owner = Long.parseLong(uid);
            b.type = type;
            b.content = content;
            server.data.bottles.put(b.bid, b);
        }
    }

    /** Gives the member the server's interest tags of these names. */
    public static void tags(BackendServer server, String uid, String... names) {
        synchronized (server.data) {
            for (String name : names) {
                server.data.user(uid).tags.add(ProfileApi.tag(server.data, name).id);
            }
        }
    }

    /** A text feed the member posts, as snsfeed/publish_dyn stores it. */
    public static void post(BackendServer server, String uid, String text) {
        synchronized (server.data) {
            Data.Feed f = new Data.Feed();
            f.feedid = server.data.id();
            f.uid = Long.parseLong(uid);
            f.type = 100;
            f.desc = text;
            server.data.feeds.put(f.feedid, f);
        }
    }

    /** A picture the member uploaded for a post that never went out. */
    public static void unpublishedPicture(BackendServer server, String uid) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB), "png", png);
        synchronized (server.data) {
            server.storeImage(server.data.user(uid), "picture", png.toByteArray());
        }
    }

    /** A member in Beijing of the sex given, with an avatar cut from the first of its album photos; returns the uid. */
    public static String member(BackendServer server, String mobile, String sex, String nick, String birthday,
            int photos) throws IOException {
        String uid = add(server, mobile, "secret1");
        synchronized (server.data) {
            Data.User u = server.data.user(uid);
            u.p.addProperty("sex", sex);
            u.p.addProperty("nick", nick);
            u.p.addProperty("birthday", birthday);
            u.p.addProperty("live_location", "11");
            u.p.addProperty("live_sublocation", "1101");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB), "png", png);
            for (int i = 0; i < photos; i++) {
                long pid = server.storeImage(u, "album", png.toByteArray()).pid;
                u.avatarPid = i == 0 ? pid : u.avatarPid;
            }
            u.avatarImage = server.storeImage(u, "avatar", png.toByteArray()).pid;
            return uid;
        }
    }

    /** The member likes (or blocks) another, as relation/add_focus (add_black) records it from the member's phone. */
    public static void like(BackendServer server, String uid, String other, boolean block) {
        synchronized (server.data) {
            (block ? server.data.blacks : server.data.focus).add(new Data.Edge(Long.parseLong(uid), Long.parseLong(other)));
        }
    }

    /** What the member's app reads from msg/countnew: new likes and hellos, new mutual likes and the rest. */
    public static JsonObject newCounts(BackendServer server, String uid) {
        synchronized (server.data) {
            return server.data.counts(server.data.user(uid));
        }
    }

    /** Sends the member a system message, as the service does; returns its id. */
    public static String systemMessage(BackendServer server, String uid, String title, String content) {
        synchronized (server.data) {
            return String.valueOf(server.data.sysMsg(Long.parseLong(uid), title, content).iid);
        }
    }

    /** Uploads a release, which the update check then offers, as the service's operators do. */
    public static void release(BackendServer server, int ver, String name, String content, String file, byte[] bytes) {
        synchronized (server.data) {
            server.data.release = new Data.Release();
            server.data.release.ver = ver;
            server.data.release.name = name;
            server.data.release.content = content;
            server.data.release.file = file;
            server.data.release.bytes = bytes;
        }
    }

    /** A chat message the member wrote to the other minutes ago, stored as msg/sendmsg stores it. */
    public static void wrote(BackendServer server, String uid, String other, String text, int minutes) {
        synchronized (server.data) {
            MsgApi.message(server.data, Long.parseLong(uid), Long.parseLong(other), "text", text).time -= minutes * 60;
        }
    }

    /** Gives the member a mail address as a second account name. */
    public static void addEmail(BackendServer server, String uid, String email) {
        synchronized (server.data) {
            server.data.user(uid).email = email;
        }
    }

    /** How many bottles drift in the sea, picked up or not. */
    public static int bottles(BackendServer server) {
        synchronized (server.data) {
            return server.data.bottles.size();
        }
    }

    /** What the service recorded of a kind (push bindings, uninstalls, ...), oldest first. */
    public static List<JsonObject> records(BackendServer server, String kind) {
        synchronized (server.data) {
            List<JsonObject> list = server.data.records.get(kind);
            return list == null ? new ArrayList<JsonObject>() : new ArrayList<JsonObject>(list);
        }
    }
}
