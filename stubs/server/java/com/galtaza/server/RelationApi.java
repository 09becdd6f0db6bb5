/*
 * Part of the stand-in for the app's backend, which can't be had (see BackendServer).
 * relation/*: likes (focus) and mutual likes, skips, the blacklist, visits, and the praise list.
 */
package com.galtaza.server;

import static com.galtaza.server.Json.fail;
import static com.galtaza.server.Json.obj;
import static com.galtaza.server.Json.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class RelationApi {
    private RelationApi() {
    }

    static void register(BackendServer s) {
        s.on("relation/add_focus", c -> {
            Data.User o = other(c);
            if (o == null) {
                return fail(-1, "No such user");
            } else if (c.data.blocked(o.uid, c.uid()) || c.data.blocked(c.uid(), o.uid)) {
                return fail(-3, c.server.texts.get("str_shield_can_not_interact_1"));
            }
            if (!c.data.focuses(c.uid(), o.uid)) {
                c.data.focus.add(new Data.Edge(c.uid(), o.uid));
                if (c.data.focuses(o.uid, c.uid())) {
                    c.data.mutualNews(c.uid()).add(o.uid);
                    c.data.mutualNews(o.uid).add(c.uid());
                    Push.member(c.data, "126", c.uid(), o.uid);
                }
            }
            return ok();
        });
        s.on("relation/delete_focus", c -> {
            c.data.focus.remove(Data.edge(c.data.focus, c.uid(), c.pl("oid")));
            c.data.mutualNews(c.uid()).remove(c.pl("oid"));
            c.data.mutualNews(c.pl("oid")).remove(c.uid());
            return ok();
        });
        s.on("relation/check_mutual", c -> {
            Data.User o = other(c);
            if (o == null || !c.data.focuses(c.uid(), o.uid) || !c.data.focuses(o.uid, c.uid())) {
                return fail(-1, "Not mutual");
            }
            JsonObject out = ok();
            out.addProperty("oid", String.valueOf(o.uid));
            out.addProperty("oid_nick", o.get("nick"));
            return out;
        });
        s.on("relation/do_not_like", c -> {
            c.data.skips.add(c.uid() + ":" + c.pl("oid"));
            return ok();
        });
        s.on("relation/attentionlist", RelationApi::attention);
        s.on("relation/add_black", c -> {
            Data.User o = other(c);
            if (o == null) {
                return fail(-1, "No such user");
            }
            if (!c.data.blocked(c.uid(), o.uid)) {
                c.data.blacks.add(new Data.Edge(c.uid(), o.uid));
            }
            return ok();
        });
        s.on("relation/delete_black", c -> c.data.blacks.remove(Data.edge(c.data.blacks, c.uid(), c.pl("oid")))
            ? ok() : fail(-1, "Not in your blacklist"));
        s.on("relation/get_black", c -> {
            List<Data.User> users = new ArrayList<Data.User>();
            for (Data.Edge e : newestFirst(c.data.blacks)) {
                if (e.from == c.uid()) {
                    users.add(c.data.users.get(e.to));
                }
            }
            JsonArray rows = new JsonArray();
            for (Data.User u : c.page(users)) {
                rows.add(obj("uid", String.valueOf(u.uid), "age", Data.age(u), "nick", u.get("nick"), "online",
                    c.data.online(u), "photocount", c.data.photoCount(u), "sex", u.get("sex"), "location",
                    Labels.location(u.get("live_location"), u.get("live_sublocation")), "avatar",
                    obj("70", c.data.avatarUrl(u, "70"))));
            }
            return ok(obj("userinfo", rows));
        });
        s.on("relation/add_look", c -> {
            Data.User o = other(c);
            if (o != null && o != c.me) {
                c.data.visits.remove(Data.edge(c.data.visits, c.uid(), o.uid));
                c.data.visits.add(new Data.Edge(c.uid(), o.uid));
                Push.member(c.data, "125", c.uid(), o.uid);
            }
            return ok();
        });
        s.on("relation/visitlist", c -> {
            boolean mine = c.pi("type", 1) == 1;
            JsonArray rows = new JsonArray();
            for (Data.Edge e : c.page(edges(c, c.data.visits, mine))) {
                JsonObject row = row(c, c.data.users.get(mine ? e.from : e.to), e.time);
                row.addProperty("is_new", e.isNew ? 1 : 0);
                rows.add(row);
                e.isNew &= !mine;
            }
            return ok(rows);
        });
        s.on("relation/praiselist", RelationApi::praises);
    }

    private static Data.User other(Call c) {
        return c.data.user(c.p("oid"));
    }

    static <T> List<T> newestFirst(List<T> list) {
        List<T> copy = new ArrayList<T>(list);
        Collections.reverse(copy);
        return copy;
    }

    /** Edges to me (toMe) or from me, newest first, leaving out users I blacklisted. */
    private static List<Data.Edge> edges(Call c, List<Data.Edge> all, boolean toMe) {
        List<Data.Edge> out = new ArrayList<Data.Edge>();
        for (Data.Edge e : newestFirst(all)) {
            if ((toMe ? e.to : e.from) == c.uid() && !c.data.blocked(c.uid(), toMe ? e.from : e.to)) {
                out.add(e);
            }
        }
        return out;
    }

    /** The row every relation list shows for a user. */
    static JsonObject row(Call c, Data.User u, long time) {
        return obj("gid", u.gid, "itsInfo", c.data.itsInfo(u), "time", time, "its_avatar", c.data.avatarUrl(u, "150"),
            "online", c.data.online(u), "photocount", c.data.photoCount(u));
    }

    /** 1 who likes me, 2 whom I like, 3 mutual likes. Reading clears the new-fan and new-mutual marks. */
    private static JsonObject attention(Call c) {
        int type = c.pi("type", 1);
        List<Data.Edge> list = edges(c, c.data.focus, type != 2);
        if (type == 3) {
            List<Data.Edge> mutual = new ArrayList<Data.Edge>();
            for (Data.Edge e : list) {
                if (c.data.focuses(c.uid(), e.from)) {
                    mutual.add(e);
                }
            }
            list = mutual;
        }
        JsonArray rows = new JsonArray();
        for (Data.Edge e : c.page(list)) {
            long oid = type == 2 ? e.to : e.from;
            JsonObject row = row(c, c.data.users.get(oid), e.time);
            boolean isNew = type == 3 ? c.data.mutualNews(c.uid()).remove(oid) : e.isNew;
            row.addProperty("status", isNew ? 1 : 0);
            row.addProperty("is_new", isNew ? 1 : 0);
            boolean sent = false;
            for (Data.Msg m : c.data.msgs.values()) {
                sent |= m.from == c.uid() && m.to == oid;
            }
            row.addProperty("is_sender", sent ? 1 : 0);
            rows.add(row);
            e.isNew &= type != 1;
        }
        return ok(rows);
    }

    /** Hellos (feed_type 99), photo likes (94) and feed likes, 1 received or 2 given. */
    private static JsonObject praises(Call c) {
        boolean received = c.pi("type", 1) == 1;
        List<Data.Praise> list = new ArrayList<Data.Praise>();
        for (Data.Praise p : newestFirst(c.data.praises)) {
            if ((received ? p.to : p.from) == c.uid() && !c.data.blocked(c.uid(), received ? p.from : p.to)) {
                list.add(p);
            }
        }
        JsonArray rows = new JsonArray();
        for (Data.Praise p : c.page(list)) {
            Data.User u = c.data.users.get(received ? p.from : p.to);
            JsonObject row = row(c, u, p.time);
            row.addProperty("oid", String.valueOf(u.uid));
            row.addProperty("feedid", String.valueOf(p.ref));
            row.addProperty("is_new", p.isNew ? 1 : 0);
            row.addProperty("contentType", "");
            Data.Feed f = p.type == 0 ? c.data.feeds.get(p.ref) : null;
            String image = p.type == 94 ? c.data.imageUrl(p.ref, "150")
                : f != null && !f.pids.isEmpty() ? c.data.imageUrl(f.pids.get(0), "130") : "";
            row.addProperty("feed_type", p.type == 0 ? (f == null ? 100 : f.type) : p.type);
            row.addProperty("feed_showdesc", f == null ? "" : f.desc);
            row.addProperty("feed_img_show", image.isEmpty() ? 0 : 1);
            row.addProperty("feed_img", image);
            rows.add(row);
            p.isNew &= !received;
        }
        return ok(rows);
    }
}
