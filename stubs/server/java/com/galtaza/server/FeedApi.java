/*
 * Part of the stand-in for the app's backend, which can't be had (see BackendServer).
 * snsfeed/*: feeds, their likes, hellos to users and likes of photos.
 */
package com.galtaza.server;

import static com.galtaza.server.Json.env;
import static com.galtaza.server.Json.fail;
import static com.galtaza.server.Json.obj;
import static com.galtaza.server.Json.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

final class FeedApi {
    private FeedApi() {
    }

    static void register(BackendServer s) {
        s.on("snsfeed/get_feed_list", c -> {
            List<Data.Feed> all = feeds(c, 0);
            JsonArray rows = new JsonArray();
            for (Data.Feed f : Call.page(all, Json.toInt(c.f("page"), 1), Json.toInt(c.f("pagesize"), 10))) {
                Data.User u = c.data.users.get(f.uid);
                rows.add(obj("gid", u.gid, "is_black", c.data.blocked(c.uid(), u.uid) ? "1" : "0", "uid",
                    String.valueOf(u.uid), "sex", u.get("sex"), "nick", u.get("nick"), "age", Data.age(u),
                    "feed_pic_count", f.pids.size(), "avatar", c.data.avatar(u), "online", c.data.online(u),
                    "is_focus", c.data.focuses(c.uid(), u.uid) ? 1 : 0, "location",
                    Labels.location(u.get("live_location"), u.get("live_sublocation")), "feed", feed(c, f)));
            }
            if (!all.isEmpty()) {
                c.me.feedSeen = Math.max(c.me.feedSeen, all.get(0).feedid);
            }
            return ok(rows);
        });
        s.on("snsfeed/new_feed", c -> ok(c.data.counts(c.me).get("feed")));
        s.on("snsfeed/get_feed_by_uid", c -> {
            Data.User u = c.p("oid").isEmpty() ? c.me : c.data.user(c.p("oid"));
            if (u == null) {
                return fail(-1, "No such user");
            }
            JsonArray rows = new JsonArray();
            for (Data.Feed f : Call.page(feeds(c, u.uid), Json.toInt(c.f("page"), 1), Json.toInt(c.f("pagesize"), 20))) {
                rows.add(u == c.me ? obj("uid", String.valueOf(u.uid), "feed", feed(c, f)) : feed(c, f));
            }
            return ok(u == c.me ? obj("resultJson", rows) : rows);
        });
        s.on("snsfeed/get_feed", c -> {
            Data.User u = c.data.user(c.p("oid"));
            Data.Feed f = c.data.feeds.get(c.pl("feedid"));
            // A hello to me has my uid and 99 for its feed id (Push.like), and no feed.
            boolean hello = u != null && c.p("feedid").equals(c.uid() + "99") && c.data.praise(u.uid, 99, c.uid()) != null;
            if (u == null || !hello && (f == null || f.deleted)) {
                return fail(-1, "No such feed");
            }
            return ok(obj("userinfo", obj("uid", String.valueOf(u.uid), "nick", u.get("nick"), "sex",
                Json.toInt(u.get("sex"), 0), "avatar", c.data.avatar(u)), "feed", hello ? null : feed(c, f)));
        });
        s.on("snsfeed/publish_dyn", FeedApi::publish);
        s.on("snsfeed/like", c -> {
            if ("topic".equals(c.p("source"))) {
                Data.Comment comment = c.data.comments.get(c.pl("feedid") / 100 * 100);
                if (comment == null) {
                    return fail(-1, "No such comment");
                }
                return comment.likes.add(c.uid()) ? ok() : fail(-2, "Already liked");
            }
            Data.Feed f = c.data.feeds.get(c.pl("feedid"));
            if (f == null || f.deleted) {
                return fail(-1, "No such feed");
            } else if (c.data.praise(c.uid(), 0, f.feedid) != null) {
                return fail(-2, "Already liked");
            }
            return praise(c, f.uid, 0, f.feedid);
        });
        s.on("snsfeed/like_user", c -> {
            Data.User u = c.data.user(c.p("oid"));
            if (u == null || u == c.me) {
                return fail(-1, "No such user");
            } else if (c.data.praise(c.uid(), 99, u.uid) != null) {
                return env(2, "You have said hello already", 2);
            }
            return praise(c, u.uid, 99, u.uid);
        });
        s.on("snsfeed/like_user_photo", c -> {
            Data.Photo p = c.data.photos.get(c.pl("photoid"));
            if (p == null) {
                return fail(-1, "No such photo");
            } else if (c.data.praise(c.uid(), 94, p.pid) != null) {
                return fail(-2, c.server.texts.get("str_had_zan_1"));
            }
            return praise(c, p.owner, 94, p.pid);
        });
        s.on("snsfeed/delete_feed", c -> {
            Data.Feed f = c.data.feeds.get(c.pl("feedid"));
            if (f == null || f.uid != c.uid() || f.deleted) {
                return fail(-1, "No such feed");
            }
            f.deleted = true;
            return ok();
        });
    }

    /** Feeds newest first: one user's (uid), or (0) everyone's. */
    private static List<Data.Feed> feeds(Call c, long uid) {
        List<Data.Feed> out = new ArrayList<Data.Feed>();
        for (Data.Feed f : RelationApi.newestFirst(new ArrayList<Data.Feed>(c.data.feeds.values()))) {
            if (!f.deleted && (uid == 0 || f.uid == uid)) {
                out.add(f);
            }
        }
        return out;
    }

    static JsonObject feed(Call c, Data.Feed f) {
        JsonObject pids = new JsonObject();
        for (Long pid : f.pids) {
            pids.add(String.valueOf(pid), PhotoApi.feedPicture(c.data, pid));
        }
        return obj("time", f.time, "type", f.type, "data", obj("desc", f.desc, "pids", f.pids.isEmpty() ? "" : pids),
            "islike", c.data.praise(c.uid(), 0, f.feedid) != null ? 1 : 0, "like", c.data.praiseCount(0, f.feedid),
            "feedid", String.valueOf(f.feedid), "uid", String.valueOf(f.uid), "gid", c.data.users.get(f.uid).gid,
            "birthinfo", "", "birthicon", "");
    }

    /** Text (type 100), or text with the user's unpublished pictures named in pid (type 140). */
    private static JsonObject publish(Call c) {
        Data.Feed f = new Data.Feed();
        JsonElement ids;
        try {
            ids = JsonParser.parseString(c.p("pid").isEmpty() ? "[]" : c.p("pid"));
        } catch (RuntimeException e) {
            return fail(-1, "Wrong pictures");
        }
        for (JsonElement id : ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray()) {
            Data.Photo p = c.data.photos.get(Json.toLong(id.getAsString()));
            if (p != null && p.owner == c.uid() && "picture".equals(p.kind) && !p.published) {
                p.published = true;
                f.pids.add(p.pid);
            }
        }
        f.desc = c.p("tvalue").trim();
        if (f.desc.isEmpty() && f.pids.isEmpty()) {
            return fail(-1, "Please write something");
        }
        f.feedid = c.data.id();
        f.uid = c.uid();
        f.type = f.pids.isEmpty() ? 100 : 140;
        c.data.feeds.put(f.feedid, f);
        return ok(String.valueOf(f.feedid));
    }

    private static JsonObject praise(Call c, long to, int type, long ref) {
        Data.Praise p = new Data.Praise();
        p.from = c.uid();
        p.to = to;
        p.type = type;
        p.ref = ref;
        p.isNew = to != c.uid();
        c.data.praises.add(p);
        Push.like(c.data, p);
        return ok();
    }
}
