/*
 * Part of the stand-in for the app's backend, which can't be had (see BackendServer).
 * msg/*: chat (text, voice, pictures), conversations, system messages and drift bottles.
 */
package com.galtaza.server;

import static com.galtaza.server.Json.env;
import static com.galtaza.server.Json.fail;
import static com.galtaza.server.Json.obj;
import static com.galtaza.server.Json.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MsgApi {
    private MsgApi() {
    }

    static void register(BackendServer s) {
        s.on("msg/sendmsg", c -> c.p("content").trim().isEmpty() ? refuse(-13) : send(c, "text", c.p("content")));
        s.on("msg/sendvoice", c -> {
            String url = c.server.storeVoice(c.files.get("file"));
            JsonObject out = send(c, "voice", obj("url", url, "dur", c.pi("dur", 0)).toString());
            return with(out, "url", url);
        });
        s.on("msg/sendpic", c -> {
            Data.Photo p = c.server.storeImage(c.me, "chat", c.files.get("file"));
            if (p == null) {
                return refuse(-13);
            }
            String url = c.data.imageUrl(p.pid, "0"), thumb = c.data.imageUrl(p.pid, "150");
            JsonObject out = send(c, "picture",
                obj("url", url, "thumb", thumb, "width", p.width, "height", p.height).toString());
            return with(with(out, "url", url), "thumb", thumb);
        });
        s.on("msg/get_contacts", MsgApi::contacts);
        s.on("msg/get_user_msg", MsgApi::conversation);
        s.on("msg/del_msg", c -> {
            Data.Msg m = c.data.msgs.get(c.pl("iid"));
            if (m != null && m.to == c.uid()) {
                m.delTo = true;
            } else if (m != null && m.from == c.uid()) {
                m.delFrom = true;
            }
            return ok();
        });
        s.on("msg/set_onread", c -> {
            for (Data.Msg m : c.data.msgs.values()) {
                m.read |= m.to == c.uid() && m.from == c.pl("oid");
            }
            return ok();
        });
        s.on("msg/directmsg", MsgApi::openers);
        s.on("msg/listsys", c -> {
            List<Data.SysMsg> mine = new ArrayList<Data.SysMsg>();
            for (Data.SysMsg m : c.data.sysMsgs.values()) {
                if (m.to == c.uid() && !m.deleted) {
                    mine.add(0, m);
                }
            }
            JsonArray rows = new JsonArray();
            for (Data.SysMsg m : c.page(mine)) {
                rows.add(obj("iid", String.valueOf(m.iid), "oid", String.valueOf(Data.SYSTEM_UID), "title", m.title,
                    "sendTime", m.time, "readTime", m.readTime, "status", m.readTime == 0 ? "0" : "1", "timer", m.time));
            }
            return ok(rows);
        });
        s.on("msg/get_sysmsg", c -> {
            Data.SysMsg m = c.data.sysMsgs.get(c.pl("iid"));
            if (m == null || m.to != c.uid() || m.deleted) {
                return ok(false);
            }
            if (c.pi("autostatus", 0) == 1 && m.readTime == 0) {
                m.readTime = Data.now();
            }
            return ok(obj("title", m.title, "content", m.content, "iid", String.valueOf(m.iid), "oid", Data.SYSTEM_UID));
        });
        s.on("msg/del_sysmsg", c -> {
            for (String iid : c.p("iid").split(",")) {
                Data.SysMsg m = c.data.sysMsgs.get(Json.toLong(iid));
                if (m != null && m.to == c.uid()) {
                    m.deleted = true;
                }
            }
            return ok();
        });
        s.on("msg/getbottle", MsgApi::pickBottle);
        s.on("msg/sendbottlemsg", c -> c.p("content").trim().isEmpty() ? env(-1, "Please write something", null)
            : throwBottle(c, 1, c.p("content")));
        s.on("msg/sendbottlevoice", c -> throwBottle(c, 2,
            obj("url", c.server.storeVoice(c.files.get("file")), "dur", c.pi("dur", 0)).toString()));
        s.on("msg/send_after_get_bottle", c -> {
            Data.Bottle b = c.data.bottles.get(c.pl("bid"));
            if (b == null || !b.pickers.contains(c.uid())) {
                return env(-1, "No such bottle", null);
            }
            Data.Msg m = message(c.data, b.owner, c.uid(), b.type == 1 ? "bottle-text" : "bottle-voice", b.content);
            m.read = true;
            return ok(String.valueOf(m.iid));
        });
    }

    private static JsonObject with(JsonObject envelope, String k, String v) {
        envelope.getAsJsonObject("data").addProperty(k, v);
        return envelope;
    }

    /** A refused chat message: data.code, which the client turns into its own message. */
    private static JsonObject refuse(int code) {
        return env(-1, "The message was not sent", obj("code", code));
    }

    static Data.Msg message(Data data, long from, long to, String type, String content) {
        Data.Msg m = new Data.Msg();
        m.iid = data.id();
        m.from = from;
        m.to = to;
        m.type = type;
        m.content = content;
        data.msgs.put(m.iid, m);
        Push.chat(data, m);
        return m;
    }

    /**
     * Stores a message to oid: -99 when I am not certified (-100 while my document is reviewed),
     * -14 when oid blocked me, -4 when I blocked oid, -3 when oid is banned.
     */
    private static JsonObject send(Call c, String type, String content) {
        Data.User to = c.data.user(c.p("oid"));
        if (to == null || to == c.me) {
            return refuse(-13);
        } else if (c.me.identity != 2 && !c.me.mobileVerified) {
            return refuse(c.me.identity == 1 ? -100 : -99);
        } else if (c.data.blocked(to.uid, c.uid())) {
            return refuse(-14);
        } else if (c.data.blocked(c.uid(), to.uid)) {
            return refuse(-4);
        } else if ("3".equals(to.gid) || "9".equals(to.gid)) {
            return refuse(-3);
        }
        Data.Msg m = message(c.data, c.uid(), to.uid, type, content);
        return ok(obj("timer", m.time, "iid", String.valueOf(m.iid)));
    }

    /** A chat message as the requester sees it: type 1 received, 2 sent; status 1 read. */
    static JsonObject view(Data.Msg m, long me) {
        boolean in = m.to == me;
        return obj("iid", String.valueOf(m.iid), "oid", String.valueOf(in ? m.from : m.to), "content-type", m.type,
            "isbottle", m.type.startsWith("bottle") ? 1 : 0, "type", in ? 1 : 2, "timer", m.time, "status",
            m.read ? 1 : 0, "content", m.content);
    }

    private static boolean visible(Data.Msg m, long me) {
        return (m.to == me && !m.delTo) || (m.from == me && !m.delFrom);
    }

    /** The requester's conversations, latest first; msg holds the messages not yet handed to them. */
    private static JsonObject contacts(Call c) {
        Map<Long, List<Data.Msg>> byOther = new LinkedHashMap<Long, List<Data.Msg>>();
        for (Data.Msg m : RelationApi.newestFirst(new ArrayList<Data.Msg>(c.data.msgs.values()))) {
            long other = m.to == c.uid() ? m.from : m.to;
            if (visible(m, c.uid()) && (c.pi("bottle_new", 0) == 1 || !m.type.startsWith("bottle"))) {
                if (!byOther.containsKey(other)) {
                    byOther.put(other, new ArrayList<Data.Msg>());
                }
                byOther.get(other).add(m);
            }
        }
        JsonArray rows = new JsonArray();
        for (Long other : c.page(new ArrayList<Long>(byOther.keySet()))) {
            Data.User u = c.data.users.get(other);
            JsonArray fresh = new JsonArray();
            int unread = 0;
            for (Data.Msg m : byOther.get(other)) {
                unread += m.to == c.uid() && !m.read ? 1 : 0;
                if (m.to == c.uid() && !m.delivered) {
                    fresh.add(view(m, c.uid()));
                    m.delivered = true;
                }
            }
            Data.Msg last = byOther.get(other).get(0);
            rows.add(obj("oid", String.valueOf(other), "newmsg", unread, "time", last.time, "nick", u.get("nick"),
                "avatar", c.data.avatarUrl(u, "70"), "online", c.data.online(u), "gid", u.gid, "distance",
                Data.distance(c.me, u), "msg", fresh, "timer", last.time, "sex", u.get("sex"), "allmsg",
                byOther.get(other).size()));
        }
        return ok(rows);
    }

    /** Messages with oid: the newest page (iid 0) or the page older than iid. */
    private static JsonObject conversation(Call c) {
        Data.User u = c.data.user(c.p("oid"));
        if (u == null) {
            return fail(-1, "No such user");
        }
        long before = c.pl("iid");
        List<Data.Msg> older = new ArrayList<Data.Msg>();
        for (Data.Msg m : RelationApi.newestFirst(new ArrayList<Data.Msg>(c.data.msgs.values()))) {
            boolean between = (m.from == u.uid && m.to == c.uid()) || (m.from == c.uid() && m.to == u.uid);
            if (between && visible(m, c.uid()) && (before <= 0 || m.iid < before)) {
                older.add(m);
            }
        }
        // The page of the newest, oldest first, as the chat reads them.
        List<Data.Msg> page = new ArrayList<Data.Msg>(Call.page(older, 1, c.pi("pageSize", 10)));
        Collections.reverse(page);
        JsonArray msgs = new JsonArray();
        for (Data.Msg m : page) {
            msgs.add(view(m, c.uid()));
            if (m.to == c.uid()) {
                m.delivered = true;
                m.read |= c.pi("autostatus", 0) > 0;
            }
        }
        return ok(obj("avatar", c.data.avatarUrl(u, "70"), "nick", u.get("nick"), "sex", u.get("sex"), "gid", u.gid,
            "online", c.data.online(u), "distance", Data.distance(c.me, u), "msg", msgs));
    }

    /** Openers for a chat with oid, from what the two share and what oid wrote about themselves. */
    private static JsonObject openers(Call c) {
        Data.User u = c.data.user(c.p("oid"));
        if (u == null) {
            return fail(-1, "No such user");
        }
        JsonArray out = new JsonArray();
        for (Long t : u.tags) {
            String tag = c.data.tags.get(t).tag;
            out.add(Json.json(new String[] {c.me.tags.contains(t) ? "You both like " + tag : u.get("nick") + " likes " + tag,
                "Ask about " + tag + ": what got you into it?"}));
        }
        if (!u.get("live_location").isEmpty() && u.get("live_location").equals(c.me.get("live_location"))) {
            out.add(Json.json(new String[] {"Same city", "You both live in "
                + Labels.location(u.get("live_location")) + ". Any favourite places there?"}));
        }
        out.add(Json.json(new String[] {"Say hello", "Hi " + u.get("nick") + ", nice to meet you!"}));
        return ok(out);
    }

    /** A random bottle from the sea: not mine, not picked by me yet, not from someone who blocked me. */
    private static JsonObject pickBottle(Call c) {
        List<Data.Bottle> sea = new ArrayList<Data.Bottle>();
        for (Data.Bottle b : c.data.bottles.values()) {
            if (b.owner != c.uid() && !b.pickers.contains(c.uid()) && !c.data.blocked(b.owner, c.uid())) {
                sea.add(b);
            }
        }
        if (sea.isEmpty()) {
            return env(-1, "No bottle is drifting by now, try again later", null);
        }
        Data.Bottle b = sea.get(Call.random(sea.size()));
        b.pickers.add(c.uid());
        Data.User u = c.data.users.get(b.owner);
        return ok(obj("bid", String.valueOf(b.bid), "uid", String.valueOf(u.uid), "nick", u.get("nick"), "age",
            String.valueOf(Data.age(u)), "location", Labels.location(u.get("live_location"), u.get("live_sublocation")),
            "type", String.valueOf(b.type), "content", b.content));
    }

    private static JsonObject throwBottle(Call c, int type, String content) {
        Data.Bottle b = new Data.Bottle();
        b.bid = c.data.id();
        b.owner = c.uid();
        b.type = type;
        b.content = content;
        c.data.bottles.put(b.bid, b);
        return env(1, Json.SUCC, null);
    }
}
