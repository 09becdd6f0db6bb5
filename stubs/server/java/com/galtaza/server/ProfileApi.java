/*
 * Part of the stand-in for the app's backend, which can't be had (see BackendServer).
 * profile/*: the profile page, its edits, partner conditions, tags, password, complaints, feedback.
 */
package com.galtaza.server;

import static com.galtaza.server.Json.child;
import static com.galtaza.server.Json.fail;
import static com.galtaza.server.Json.obj;
import static com.galtaza.server.Json.ok;
import static com.galtaza.server.Json.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class ProfileApi {
    /** Profile fields answered as display texts on the profile page. */
    private static final String[] LABELLED = {"education", "marriage", "salary", "house", "car", "body", "smoke",
        "drink", "child", "childplan", "marriageplan", "work_states", "company", "career", "money"};
    private static final String[] MORE = {"child", "career", "company", "company_name", "work_states", "smoke",
        "drink", "money", "childplan", "marriageplan", "intro"};

    private ProfileApi() {
    }

    static void register(BackendServer s) {
        s.on("profile/getUserInfo", ProfileApi::userInfo);
        s.on("profile/getUserMoreinfo", c -> {
            Data.User u = c.data.user(c.f("uid"));
            if (u == null) {
                return fail(-1, "No such user");
            }
            JsonObject o = new JsonObject();
            for (String k : MORE) {
                o.addProperty(k, u.get(k));
            }
            o.add("verify", obj("status", Data.verify(u)));
            o.addProperty("tagsinfo", tags(c.data, u.tags).toString());
            return ok(o);
        });
        s.on("profile/getUserConditions", ProfileApi::conditions);
        s.on("profile/condition_save", c -> {
            c.me.conditions = child(c.form(), "condition");
            return ok();
        });
        s.on("profile/basicinfo_save", c -> save(c, "basic"));
        s.on("profile/detailinfo_save", c -> save(c, "moreinfo"));
        s.on("profile/aboutme_save", c -> {
            JsonObject about = child(c.form(), "aboutme");
            if (about.has("intro")) {
                c.me.p.addProperty("intro", str(about, "intro"));
            }
            if (about.has("tags")) {
                c.me.tags.clear();
                for (JsonElement id : about.getAsJsonArray("tags")) {
                    if (c.data.tags.containsKey(Json.toLong(id.getAsString()))) {
                        c.me.tags.add(Json.toLong(id.getAsString()));
                    }
                }
            }
            return ok();
        });
        s.on("profile/tag_check", c -> {
            Data.Tag t = tag(c.data, c.f("tagname"));
            return ok(t == null ? obj("chk", "0") : with(tag(t), "chk", "1"));
        });
        s.on("profile/tag_save", c -> {
            String name = c.f("tagname").trim();
            if (name.isEmpty()) {
                return fail(-1, "Please enter a tag");
            }
            Data.Tag t = tag(c.data, name);
            if (t == null) {
                t = newTag(c.data, name, Json.toInt(c.f("type"), 98));
            }
            return ok(tag(t));
        });
        s.on("profile/tags_change", ProfileApi::popularTags);
        s.on("profile/getSameTags", c -> {
            Data.User other = c.data.user(c.f("oid"));
            if (other == null) {
                return fail(-1, "No such user");
            }
            List<Long> same = new ArrayList<Long>(), diff = new ArrayList<Long>();
            for (Long id : other.tags) {
                (c.me.tags.contains(id) ? same : diff).add(id);
            }
            return ok(obj("same", tags(c.data, same), "diff", tags(c.data, diff)));
        });
        s.on("profile/getSimilarUsers", ProfileApi::similar);
        s.on("profile/get_userHobby_app", c -> {
            Data.User u = c.data.user(c.f("uid"));
            List<String> hobbies = new ArrayList<String>();
            for (Long id : u == null ? Collections.<Long>emptySet() : u.tags) {
                hobbies.add(c.data.tags.get(id).tag);
            }
            return ok(hobbies.isEmpty() ? null : hobbies);
        });
        s.on("profile/updateStatus", c -> {
            c.me.p.addProperty("status", c.f("status"));
            return ok();
        });
        s.on("profile/changePwd", c -> {
            String old = c.f("oldpwd"), pw = c.f("newpwd");
            if (old.isEmpty() || pw.isEmpty()) {
                return fail(-1, "Missing parameters");
            } else if (pw.length() < 6 || pw.length() > 20 || pw.contains(" ")) {
                return fail(-3, "The new password needs 6 to 20 characters");
            } else if (!old.equals(c.me.password)) {
                return fail(-4, "The old password is wrong");
            }
            c.me.password = pw;
            return ok();
        });
        s.on("profile/add_complain", c -> {
            JsonObject info = child(c.form(), "info");
            if (c.data.user(str(info, "touid")) == null) {
                return fail(-1, "No such user");
            }
            info.addProperty("from", c.uid());
            c.data.record("complaint", info);
            return ok();
        });
        s.on("profile/add_managerMsg", c -> {
            if (c.f("content").trim().length() < 20) {
                return fail(-1, "Please write at least 20 characters");
            }
            c.data.record("feedback", obj("from", c.uid(), "type", c.f("type"), "content", c.f("content")));
            return ok();
        });
        // Types are the app's tag kinds (AddTag's list): 1 music, 2 film, 3 sport, 4 travel, 6 games,
        // 7 hobbies, 8 reading, 9 food.
        for (String[] t : new String[][] {{"Reading", "8"}, {"Travel", "4"}, {"Music", "1"}, {"Movies", "2"},
            {"Sports", "3"}, {"Cooking", "9"}, {"Photography", "7"}, {"Pets", "7"}, {"Games", "6"}, {"Hiking", "3"},
            {"Painting", "7"}, {"Coffee", "9"}}) {
            newTag(s.data, t[0], Integer.parseInt(t[1]));
        }
    }

    /** The profile page: display texts, and flags relative to the viewer. */
    private static JsonObject userInfo(Call c) {
        Data.User u = c.data.user(c.f("uid"));
        if (u == null) {
            return fail(-1, "No such user");
        }
        JsonObject o = c.data.partInfo(u, c.me);
        for (String k : LABELLED) {
            o.addProperty(k, Labels.label(k, u.get(k)));
        }
        o.addProperty("location", Labels.location(u.get("live_location"), u.get("live_sublocation")));
        o.addProperty("hometown", Labels.location(u.get("hometown"), u.get("hometown_sub")));
        o.addProperty("household", Labels.location(u.get("household"), u.get("household_sub")));
        o.addProperty("black", c.data.blocked(c.uid(), u.uid) ? 1 : 0);
        o.addProperty("islikeAvatar", c.data.praise(c.uid(), 94, u.avatarPid) != null ? 1 : 0);
        o.addProperty("likeAvatarCnt", c.data.praiseCount(94, u.avatarPid));
        o.addProperty("avatar_pid", String.valueOf(u.avatarPid));
        o.addProperty("like", c.data.praise(c.uid(), 99, u.uid) != null ? 1 : 0);
        o.addProperty("focus", c.data.focuses(c.uid(), u.uid) ? 1 : 0);
        o.addProperty("intro", u.get("intro").replace("\n", "<br />"));
        o.add("tags", tags(c.data, u.tags));
        return ok(o);
    }

    /** With dict false the codes the edit screens keep; else texts for the profile page. */
    private static JsonObject conditions(Call c) {
        Data.User u = c.data.user(c.f("uid"));
        if (u == null) {
            return fail(-1, "No such user");
        }
        JsonObject cond = u.conditions;
        String[] at = str(cond, "locations").split(","), home = str(cond, "homelocation").split(",");
        JsonArray marriage = new JsonArray();
        for (String m : str(cond, "marriage").split(",")) {
            if (!m.trim().isEmpty()) {
                marriage.add(m.trim());
            }
        }
        JsonObject o = obj("min_age", Json.toInt(str(cond, "min_age"), 0), "max_age", Json.toInt(str(cond, "max_age"), 0),
            "marriage", marriage);
        if ("false".equals(c.f("dict"))) {
            o.addProperty("education", str(cond, "education"));
            o.add("locations", set(at) ? Json.json(Collections.singletonList(at)) : new JsonArray());
            o.add("homelocation", set(home) ? obj("location", home) : new JsonObject());
        } else {
            o.addProperty("education", Labels.label("education", str(cond, "education")));
            o.addProperty("locations", set(at) ? Labels.location(at[0], at[1]) : "");
            o.addProperty("homelocation", set(home) ? Labels.location(home[0], home[1]) : "");
        }
        return ok(o);
    }

    private static boolean set(String[] location) {
        return location.length == 2 && !"0".equals(location[0]) && !location[0].isEmpty();
    }

    private static JsonObject save(Call c, String part) {
        JsonObject fields = child(c.form(), part);
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            c.me.p.addProperty(e.getKey(), str(fields, e.getKey()));
        }
        return ok();
    }

    /** Ten tags at a time, the most used first; each call shows the next ten. */
    private static JsonObject popularTags(Call c) {
        List<Data.Tag> all = new ArrayList<Data.Tag>(c.data.tags.values());
        Collections.sort(all, (a, b) -> uses(c.data, b) - uses(c.data, a));
        List<Long> page = new ArrayList<Long>();
        int from = all.size() <= 10 ? 0 : (c.me.tagPage++ * 10) % all.size();
        for (int i = 0; i < Math.min(10, all.size()); i++) {
            page.add(all.get((from + i) % all.size()).id);
        }
        return ok(tags(c.data, page));
    }

    private static int uses(Data data, Data.Tag t) {
        int n = 0;
        for (Data.User u : data.users.values()) {
            n += u.tags.contains(t.id) ? 1 : 0;
        }
        return n;
    }

    /** Users of the same sex as uid, the most alike first: shared tags, city, age. */
    private static JsonObject similar(Call c) {
        Data.User u = c.data.user(c.f("uid"));
        if (u == null) {
            return fail(-1, "No such user");
        }
        List<Data.User> found = new ArrayList<Data.User>();
        for (Data.User o : c.data.users.values()) {
            if (o != u && o != c.me && o.get("sex").equals(u.get("sex")) && ("1".equals(o.gid) || "4".equals(o.gid))) {
                found.add(o);
            }
        }
        Collections.sort(found, (a, b) -> likeness(u, b) - likeness(u, a));
        JsonArray out = new JsonArray();
        for (Data.User o : found.subList(0, Math.min(10, found.size()))) {
            out.add(obj("uid", String.valueOf(o.uid), "nick", o.get("nick"), "avatar", c.data.avatarUrl(o, "70")));
        }
        return ok(out);
    }

    private static int likeness(Data.User u, Data.User o) {
        int n = 0;
        for (Long t : o.tags) {
            n += u.tags.contains(t) ? 10 : 0;
        }
        n += o.get("live_location").equals(u.get("live_location")) ? 5 : 0;
        return n - Math.abs(Data.age(o) - Data.age(u));
    }

    static Data.Tag tag(Data data, String name) {
        for (Data.Tag t : data.tags.values()) {
            if (t.tag.equalsIgnoreCase(name.trim())) {
                return t;
            }
        }
        return null;
    }

    private static Data.Tag newTag(Data data, String name, int type) {
        Data.Tag t = new Data.Tag();
        t.id = data.id();
        t.tag = name;
        t.type = type;
        data.tags.put(t.id, t);
        return t;
    }

    static JsonObject tag(Data.Tag t) {
        return obj("id", String.valueOf(t.id), "tag", t.tag, "type", t.type);
    }

    static JsonArray tags(Data data, Iterable<Long> ids) {
        JsonArray a = new JsonArray();
        for (Long id : ids) {
            a.add(tag(data.tags.get(id)));
        }
        return a;
    }

    private static JsonObject with(JsonObject o, String k, String v) {
        o.addProperty(k, v);
        return o;
    }
}
