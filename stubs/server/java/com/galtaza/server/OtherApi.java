/*
 * Part of the stand-in for the app's backend, which can't be had (see BackendServer).
 * search/getSearchInfo, fate/getAppFateList (recommendations), authenticate/* (mobile and identity
 * checks), and the stand-ins for the ad and update service, push binding and click logs.
 */
package com.galtaza.server;

import static com.galtaza.server.Json.child;
import static com.galtaza.server.Json.fail;
import static com.galtaza.server.Json.obj;
import static com.galtaza.server.Json.ok;
import static com.galtaza.server.Json.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class OtherApi {
    private static final String MOBILE = "1\\d{10}";

    private OtherApi() {
    }

    static void register(BackendServer s) {
        s.on("search/getSearchInfo", OtherApi::search);
        s.on("fate/getAppFateList", OtherApi::fate);
        s.on("authenticate/getIdentityAuth", c -> ok(identity(c.me)));
        s.on("authenticate/getSMZAuth", c -> {
            // status 1: the member is certified by name, with a verified identity or mobile.
            JsonObject o = identity(c.me);
            o.addProperty("status", c.me.identity == 2 || c.me.mobileVerified ? 1 : 0);
            o.addProperty("idcardstatus", c.me.identity);
            o.addProperty("mobilestatus", c.me.mobileVerified ? 2 : 0);
            return ok(o);
        });
        s.on("authenticate/getMobileAuth", c -> {
            String m = c.me.mobile;
            return ok(obj("status", c.me.mobileVerified ? 2 : 0, "data",
                m.length() == 11 ? m.substring(0, 3) + "****" + m.substring(7) : m));
        });
        s.on("authenticate/mobileCode", c -> {
            String mobile = c.f("mobile");
            Data.User owner = c.data.byAccount(mobile);
            Data.Code code = c.data.code("auth", mobile);
            if (!mobile.matches(MOBILE)) {
                return fail(-1, "Invalid mobile number");
            } else if (owner != null && owner != c.me) {
                return fail(-3, c.server.texts.get("str_had_register"));
            } else if (Data.now() - code.last < 60 || code.sent >= 3) {
                return fail(-2, "Please wait a minute");
            }
            c.data.issueCode("auth", mobile);
            return ok();
        });
        s.on("authenticate/authMobileCode", c -> {
            int r = c.data.checkCode("auth", c.f("mobile"), c.f("code"));
            if (r != 1) {
                return r == -2 ? fail(-3, "The code has expired") : fail(-5, "Wrong number or code");
            }
            c.data.codes.remove("auth:" + c.f("mobile"));
            c.me.mobile = c.f("mobile");
            c.me.mobileVerified = true;
            return ok();
        });
        s.on("authenticate/authID", OtherApi::authId);
        s.on("authenticate/authenticateUpload", c -> {
            Data.Photo p = c.server.storeImage(c.me, "certificate", c.files.get("upload"));
            if (p == null) {
                return fail(-5, "The photo is too small");
            }
            c.me.identity = 1;
            return ok();
        });
        // No ad service stands behind this: there is never an ad.
        s.on("ad/getADInfo", c -> fail(-1, "No ad"));
        s.on("ad/getUpdateClientInfo", c -> c.data.release == null ? fail(-1, "You have the latest version")
            : ok(obj("ver", c.data.release.ver, "ver_name", c.data.release.name, "update_content",
                c.data.release.content, "dl_address", c.server.base() + "release/" + c.data.release.file)));
        s.on("push/set_pushid", c -> {
            Push.bind(c.data, c.uid(), c.p("channelid"));
            c.data.record("push", obj("uid", c.uid(), "pushid", c.p("pushid"), "channelid", c.p("channelid")));
            return ok();
        });
        s.on("log/cpc", c -> {
            c.data.record("cpc", obj("c", c.p("c")));
            return ok();
        });
    }

    /**
     * The square's hybrid page for the session its URL names: members to visit, message or see the
     * photos of, topics, drift bottles, phone certification, avatar and the update check, each a
     * call to the app's IZXAPP bridge. Without a session it asks the app to log in again.
     */
    static String square(Data data, String query) {
        Long me = null;
        for (String kv : (query == null ? "" : query).split("&")) {
            me = kv.startsWith("session_id=") ? data.sessions.get(kv.substring(11)) : me;
        }
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Square</title></head><body ");
        if (me == null) {
            return page.append("onload=\"IZXAPP.IZXAPP_relogin()\"></body></html>").toString();
        }
        page.append("onload=\"IZXAPP.IZXAPP_SetTitle('Square');IZXAPP.IZXAPP_setShareData('Meet new people in the square', '")
            .append(data.server.base()).append("hybridApp/');IZXAPP.IZXAPP_showShareBtn()\">\n");
        for (Data.User u : data.users.values()) {
            if (u.uid != me && listed(u) && !data.blocked(u.uid, me)) {
                String who = "'" + u.uid + "','" + u.get("nick").replaceAll("[^\\p{L}\\p{N} ]", "") + "'";
                page.append("<p><a href=\"javascript:IZXAPP.IZXAPP_Profile(").append(who).append(")\">")
                    .append(u.get("nick").replace("<", "&lt;")).append("</a> <a href=\"javascript:IZXAPP.IZXAPP_Chat(")
                    .append(who).append(")\">Message</a> <a href=\"javascript:IZXAPP.IZXAPP_ShowPhotos(").append(who)
                    .append(")\">Photos</a></p>\n");
            }
        }
        return page.append("<p><a href=\"javascript:IZXAPP.IZXAPP_startActivity('com.galtaza.activity.topic.TopicActivity')\">")
            .append("Topics</a></p>\n<p><a href=\"javascript:IZXAPP.IZXAPP_startActivity(")
            .append("'com.galtaza.activity.driftbottle.DriftBottleMainActivity')\">Drift bottles</a></p>\n")
            .append("<p><a href=\"javascript:IZXAPP.IZXAPP_startPhoneCertification()\">Certify your phone</a></p>\n")
            .append("<p><a href=\"javascript:IZXAPP.IZXAPP_ShowAvatarDialog()\">Change your avatar</a></p>\n")
            .append("<p><a href=\"javascript:IZXAPP.IZXAPP_CheckUpgrade()\">Check for updates</a></p>\n</body></html>")
            .toString();
    }

    private static boolean listed(Data.User u) {
        return "1".equals(u.gid) || "4".equals(u.gid);
    }

    /** Users matching the conditions, the latest active first, with flags relative to the viewer. */
    private static JsonObject search(Call c) {
        JsonObject q = child(c.form(), "conditions");
        List<Data.User> found = new ArrayList<Data.User>();
        for (Data.User u : c.data.users.values()) {
            if (u != c.me && listed(u) && !c.data.blocked(u.uid, c.uid()) && matches(c, u, q)) {
                found.add(u);
            }
        }
        found.sort((a, b) -> Long.compare(b.lastSeen, a.lastSeen));
        JsonArray rows = new JsonArray();
        String searching = c.server.texts.get("str_seaching_friend_title");
        for (Data.User u : Call.page(found, Json.toInt(c.f("page"), 1), Json.toInt(c.f("pagesize"), 10))) {
            String status = u.get("status");
            rows.add(obj("uid", String.valueOf(u.uid), "nick", u.get("nick"), "age", String.valueOf(Data.age(u)), "sex",
                u.get("sex"), "location", Labels.location(u.get("live_location"), u.get("live_sublocation")),
                "live_location", u.get("live_location"), "live_sublocation", u.get("live_sublocation"), "height",
                u.get("height"), "birthpet", Data.birthpet(u), "education", Labels.label("education", u.get("education")),
                "salary", Labels.label("salary", u.get("salary")), "salary_true", Json.toInt(u.get("salary"), 0),
                "avatar", c.data.avatar(u), "online", c.data.online(u), "is_like",
                c.data.praise(c.uid(), 99, u.uid) != null ? 1 : 0, "is_focus", c.data.focuses(c.uid(), u.uid) ? 1 : 0,
                "photocount", c.data.photoCount(u), "gid", u.gid, "real_status",
                status.isEmpty() || "0".equals(status) ? searching : "Not looking now"));
        }
        return ok(obj("userinfo", rows));
    }

    private static boolean matches(Call c, Data.User u, JsonObject q) {
        int age = Data.age(u), height = Json.toInt(u.get("height"), 0);
        int minAge = Json.toInt(str(q, "min_age"), 0), maxAge = Json.toInt(str(q, "max_age"), 0);
        String sex = str(q, "sex");
        return (sex.isEmpty() || sex.equals(u.get("sex"))) && (!"1".equals(str(q, "avatar")) || u.avatarImage != 0)
            && same(q, "live_location", u) && same(q, "live_sublocation", u) && same(q, "marriage", u)
            && same(q, "house", u) && same(q, "car", u) && same(q, "household", u) && same(q, "household_sub", u)
            && atLeast(q, "education", u) && atLeast(q, "salary", u)
            && age >= minAge && (maxAge <= 0 || maxAge >= 61 || age <= maxAge)
            && height >= Json.toInt(str(q, "min_height"), 0)
            && (Json.toInt(str(q, "max_height"), 0) <= 0 || height <= Json.toInt(str(q, "max_height"), 0));
    }

    /** An unset (absent or 0) condition matches anyone. */
    private static boolean same(JsonObject q, String k, Data.User u) {
        String want = str(q, k);
        return want.isEmpty() || "0".equals(want) || want.equals(u.get(k));
    }

    /** Search codes count in tens (20 = the second step), the profile's in ones. */
    private static boolean atLeast(JsonObject q, String k, Data.User u) {
        int want = Json.toInt(str(q, k), 0);
        return Json.toInt(u.get(k), 0) >= (want >= 10 ? want / 10 : want);
    }

    /**
     * The recommendation deck: users of the other sex with a real avatar and photos, inside the
     * viewer's partner conditions, not yet liked or skipped, not blocked either way, and not handed
     * out since the viewer's login: the app adds each page to the cards it holds.
     */
    private static JsonObject fate(Call c) {
        Data.User me = c.me;
        JsonObject cond = me.conditions;
        int minAge = Json.toInt(str(cond, "min_age"), 0), maxAge = Json.toInt(str(cond, "max_age"), 0);
        String place = str(cond, "locations").split(",")[0];
        List<String> marriage = Arrays.asList(str(cond, "marriage").split(","));
        List<Data.User> deck = new ArrayList<Data.User>();
        for (Data.User u : c.data.users.values()) {
            int age = Data.age(u);
            boolean wanted = age >= minAge && (maxAge <= 0 || maxAge >= 61 || age <= maxAge)
                && (place.isEmpty() || "0".equals(place) || place.equals(u.get("live_location")))
                && (str(cond, "marriage").isEmpty() || marriage.contains(u.get("marriage")))
                && atLeast(cond, "education", u);
            if (u != me && listed(u) && !u.get("sex").equals(me.get("sex")) && wanted && u.avatarImage != 0
                && c.data.photoCount(u) > 0 && !c.data.focuses(me.uid, u.uid) && !c.data.skips.contains(me.uid + ":" + u.uid)
                && !c.data.blocked(me.uid, u.uid) && !c.data.blocked(u.uid, me.uid) && !me.dealt.contains(u.uid)) {
                deck.add(u);
            }
        }
        deck.sort((a, b) -> Long.compare(b.lastSeen, a.lastSeen));
        JsonArray rows = new JsonArray();
        for (Data.User u : deck.subList(0, Math.min(deck.size(), Math.max(1, Json.toInt(c.f("nums"), 10))))) {
            me.dealt.add(u.uid);
            rows.add(obj("age", Data.age(u), "avatar", c.data.avatarUrl(u, "280"), "nickname", u.get("nick"),
                "photo_count", String.valueOf(c.data.photoCount(u)), "reason", reason(c, u), "uid", String.valueOf(u.uid),
                "avatar_pid", String.valueOf(u.avatarPid), "isilike", c.data.praise(me.uid, 94, u.avatarPid) != null ? 1 : 0,
                "wholikefeedcount", c.data.praiseCount(94, u.avatarPid)));
        }
        return ok(rows);
    }

    private static String reason(Call c, Data.User u) {
        for (Long t : u.tags) {
            if (c.me.tags.contains(t)) {
                return "You both like " + c.data.tags.get(t).tag;
            }
        }
        if (!u.get("live_location").isEmpty() && u.get("live_location").equals(c.me.get("live_location"))) {
            return "In your city";
        }
        return c.data.focuses(u.uid, c.uid()) ? "Likes you" : "Fits what you look for";
    }

    private static JsonObject identity(Data.User u) {
        // pass names the certificates the member has passed: the ID card once its number is verified.
        return obj("status", u.identity, "idpass", u.identity == 2 ? 1 : 0, "express", 0, "pass",
            u.identity == 2 ? "ID card" : "", "check", "Your document is being checked", "unpass",
            "Your document was not accepted, please try again");
    }

    /**
     * Checks an 18-digit ID number: its check digit, its birth date, its sex digit against the
     * profile, and that no other account uses it. -4 a wrong number, -13 the wrong sex, -9 used.
     */
    private static JsonObject authId(Call c) {
        String name = c.f("truename").trim(), id = c.f("idcard").trim().toUpperCase();
        if (name.isEmpty() || id.isEmpty()) {
            return fail(-1, "Please give your name and ID number");
        } else if (!id.matches("\\d{17}[\\dX]") || !validDate(id.substring(6, 14))) {
            return fail(-4, "The name and ID number don't match");
        }
        int sum = 0;
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        if ("10X98765432".charAt(sum % 11) != id.charAt(17)) {
            return fail(-4, "The name and ID number don't match");
        } else if ((id.charAt(16) - '0') % 2 != Json.toInt(c.me.get("sex"), 0)) {
            return fail(-13, "The ID number doesn't fit your sex");
        }
        for (Data.User u : c.data.users.values()) {
            if (u != c.me && id.equals(u.idcard)) {
                return fail(-9, c.server.texts.get("str_had_register_2"));
            }
        }
        c.me.truename = name;
        c.me.idcard = id;
        c.me.identity = 2;
        c.me.gid = "1".equals(c.me.gid) ? "4" : c.me.gid;
        c.data.sysMsg(c.uid(), "Identity verified", "<p>Your identity is verified.</p>");
        return ok();
    }

    private static boolean validDate(String yyyymmdd) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        f.setLenient(false);
        try {
            return f.parse(yyyymmdd).getTime() < System.currentTimeMillis();
        } catch (ParseException e) {
            return false;
        }
    }
}
