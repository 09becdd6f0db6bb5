/*
 * Part of the stand-in for the app's backend, which can't be had (see BackendServer).
 * login/* and register/*: accounts, sessions, verification codes, password reset, open-id binds;
 * plus profile/getPartUserInfo and msg/countnew, with which every login ends.
 */
package com.galtaza.server;

import static com.galtaza.server.Json.env;
import static com.galtaza.server.Json.fail;
import static com.galtaza.server.Json.obj;
import static com.galtaza.server.Json.ok;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class LoginApi {
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    private static final String MOBILE = "1\\d{10}";

    private LoginApi() {
    }

    static void register(BackendServer s) {
        s.on("login/doLogin", LoginApi::doLogin);
        s.on("login/doPrevetCall", c -> {
            String state = Call.token();
            c.data.states.add(state);
            return ok(state);
        });
        s.on("login/doOpenidBind", c -> bind(c, false));
        s.on("login/doJiayuanBind", c -> bind(c, true));
        s.on("login/doAuthJiayuanLogin", LoginApi::partnerLogin);
        // 1 tells the client the account is written off; any other answer is kept as its gid.
        s.on("login/check_permission", c -> ok("9".equals(c.me.gid) ? 1 : "1".equals(c.me.gid) ? 0 : Json.toInt(c.me.gid, 0)));
        s.on("login/doSendAuthcode", LoginApi::sendAuthCode);
        s.on("login/doCheckAuthcode", LoginApi::checkAuthCode);
        s.on("login/doFindPassword", LoginApi::findPassword);
        s.on("register/check_email", c -> checkAccount(c, c.p("email"), EMAIL));
        s.on("register/check_mobile", c -> checkAccount(c, c.p("mobile"), MOBILE));
        s.on("register/sendMobileCode", c -> sendCode(c, "register", c.p("mobile")));
        s.on("register/check_mobilecode", c -> {
            int r = c.data.checkCode("register", c.p("mobile"), c.p("mobile_code"));
            return r == 1 ? ok() : fail(r, r == -2 ? "The code has expired" : "Wrong code");
        });
        s.on("register/genCheckCode", c -> {
            String code = Call.token();
            c.data.checkCodes.add(code);
            return ok(code);
        });
        s.on("register/doRegisterAPP", LoginApi::register);
        s.on("register/reg_step_checkpoint", c -> record(c, "checkpoint", "num", "uniq"));
        s.on("register/app_uninstall", c -> record(c, "uninstall", "from", "mac", "meiId", "uid"));
        s.on("profile/getPartUserInfo", c -> {
            Data.User u = c.data.user(c.f("uid"));
            return u == null ? fail(-1, "No such user") : ok(c.data.partInfo(u, c.me));
        });
        s.on("msg/countnew", c -> ok(c.data.counts(c.me)));
    }

    /** Bad credentials are still retcode 1, with data -1; a banned account gets -2. */
    private static JsonObject doLogin(Call c) {
        Data.User u = c.data.byAccount(c.f("username"));
        if (u == null || !u.password.equals(c.f("password"))) {
            return ok(-1);
        }
        if ("3".equals(u.gid) || "9".equals(u.gid)) {
            return ok(-2);
        }
        login(c, u);
        JsonObject out = ok(1);
        out.addProperty("uid", String.valueOf(u.uid));
        out.addProperty("md5pass", md5(u.password));
        return out;
    }

    private static void login(Call c, Data.User u) {
        double lat = parse(c.f("lat")), lng = parse(c.f("lng"));
        if (lat != 0 || lng != 0) {
            u.lat = lat;
            u.lng = lng;
        }
        c.login(u);
    }

    private static double parse(String s) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Binds a QQ/Weibo (open_type 1, 2) or partner (3) id to an account and logs in. With a user
     * name and password the account is checked and bound; without, the bound account logs in.
     */
    private static JsonObject bind(Call c, boolean partner) {
        String openId = c.f("open_id"), username = c.f("username");
        if (!c.data.states.contains(c.p("state"))) {
            return fail(-6, "Invalid request, please try again");
        }
        if (openId.isEmpty()) {
            return fail(-1, "Missing parameters");
        }
        String key = (partner ? "3" : c.f("open_type")) + ":" + openId;
        Long bound = c.data.openIds.get(key);
        Data.User u;
        if (username.isEmpty()) {
            if (bound == null) {
                return partner ? fail(-7, "Please register first") : fail(-4, "No account is bound yet");
            }
            u = c.data.users.get(bound);
        } else {
            u = c.data.byAccount(username);
            if (u == null || !u.password.equals(c.f("password"))) {
                return fail(-2, "Wrong account or password");
            }
            if (bound != null && bound != u.uid) {
                return fail(-3, "This id is bound to another account");
            }
            for (java.util.Map.Entry<String, Long> e : c.data.openIds.entrySet()) {
                if (e.getValue() == u.uid && e.getKey().startsWith(key.substring(0, 2)) && !e.getKey().equals(key)) {
                    return fail(-4, "This account is bound to another id");
                }
            }
            c.data.openIds.put(key, u.uid);
        }
        login(c, u);
        return ok();
    }

    /**
     * The partner site's sign-in is a stand-in: the first sign-in with a name opens its partner
     * account with that password; later ones must give the same password.
     */
    private static JsonObject partnerLogin(Call c) {
        String name = c.f("username"), password = c.f("password");
        if (name.isEmpty() || password.isEmpty()) {
            return fail(-1, "Missing parameters");
        }
        JsonObject account = c.data.partners.get(name);
        if (account == null) {
            account = obj("uid", String.valueOf(5000000 + c.data.partners.size() + 1), "password", password,
                "nickname", name, "email", name.matches(EMAIL) ? name : "", "mobile", name.matches(MOBILE) ? name : "");
            c.data.partners.put(name, account);
        } else if (!password.equals(Json.str(account, "password"))) {
            return fail(-2, "Wrong partner account or password");
        }
        JsonObject out = account.deepCopy();
        out.remove("password");
        return ok(out);
    }

    private static JsonObject checkAccount(Call c, String account, String format) {
        if (!account.matches(format)) {
            return fail(-1, "Invalid format");
        }
        return c.data.byAccount(account) != null ? fail(-2, "Already registered") : ok();
    }

    /** 1 sent, -1 three codes a day already, -2 one a minute. */
    private static JsonObject sendCode(Call c, String purpose, String account) {
        Data.Code code = c.data.code(purpose, account);
        if (code.sent >= 3) {
            return fail(-1, "Three codes a day at most");
        }
        if (Data.now() - code.last < 60) {
            return fail(-2, "Please wait a minute");
        }
        c.data.issueCode(purpose, account);
        return ok();
    }

    private static JsonObject sendAuthCode(Call c) {
        String account = c.f("account");
        if (c.data.byAccount(account) == null) {
            return fail(-3, "No such account");
        }
        return sendCode(c, "password", account);
    }

    private static JsonObject checkAuthCode(Call c) {
        String account = c.f("account");
        if (account.isEmpty() || c.f("code").isEmpty()) {
            return fail(-1, "Missing parameters");
        }
        Data.User u = c.data.byAccount(account);
        if (u == null) {
            return fail(-4, "No such account");
        }
        int r = c.data.checkCode("password", account, c.f("code"));
        if (r != 1) {
            return r == -2 ? fail(-3, "The code has expired") : fail(-2, "Wrong code");
        }
        c.data.codes.remove("password:" + account);
        String enp = Call.token(), key = Call.token();
        c.data.resets.put(enp, new String[] {String.valueOf(u.uid), key, String.valueOf(Data.now() + 30 * 60)});
        return ok(obj("enp", enp, "key", key));
    }

    private static JsonObject findPassword(Call c) {
        String[] reset = c.data.resets.get(c.f("enp"));
        String password = c.f("password");
        if (reset == null || !reset[1].equals(c.f("key"))) {
            return fail(-1, "Invalid request");
        }
        if (Json.toLong(reset[2]) < Data.now()) {
            return fail(-2, "The request has expired");
        }
        if (password.length() < 6 || password.length() > 20) {
            return fail(-3, "The password needs 6 to 20 characters");
        }
        c.data.resets.remove(c.f("enp"));
        c.data.user(reset[0]).password = password;
        return ok();
    }

    /**
     * Creates the account and logs it in. Refusals are retcode 1 with a negative data: -1 missing
     * or wrong details, -2 a malformed mail address or number, -3 already registered, -4 a
     * password not of 6 to 20 characters, -5 a wrong or expired SMS code, -6 a wrong check code.
     */
    private static JsonObject register(Call c) throws Exception {
        boolean email = "email".equals(c.p("reg_type"));
        String account = email ? c.p("email") : c.p("mobile"), password = c.p("password");
        String[] birthday = c.p("birthday").split("-");
        if (c.p("nick").trim().isEmpty() || !c.p("sex").matches("[01]") || birthday.length != 3) {
            return env(1, "Please fill in every detail", -1);
        } else if (!account.matches(email ? EMAIL : MOBILE)) {
            return env(1, "Invalid mail address or number", -2);
        } else if (c.data.byAccount(account) != null) {
            return env(1, "Already registered", -3);
        } else if (password.length() < 6 || password.length() > 20) {
            return env(1, "The password needs 6 to 20 characters", -4);
        } else if (!email && c.data.checkCode("register", account, c.p("mobile_code")) != 1) {
            return env(1, "Wrong or expired code", -5);
        } else if (email && !c.data.checkCodes.remove(c.p("validate_code"))) {
            return env(1, "Please try again", -6);
        }
        c.data.codes.remove("register:" + account);
        Data.User u = c.data.newUser();
        if (email) {
            u.email = account;
        } else {
            u.mobile = account;
            u.mobileVerified = true;
        }
        u.password = password;
        for (String k : new String[] {"nick", "sex", "height", "marriage", "education", "salary"}) {
            u.p.addProperty(k, c.p(k).trim());
        }
        u.p.addProperty("birthday", c.p("birthday"));
        u.p.addProperty("live_location", c.p("province"));
        u.p.addProperty("live_sublocation", c.p("city"));
        u.p.addProperty("status", "0");
        u.p.addProperty("score", "0");
        byte[] avatar = c.files.get("upload");
        if (avatar != null) {
            Data.Photo p = c.server.storeImage(u, "avatar", avatar);
            u.avatarImage = p == null ? 0 : p.pid;
        }
        login(c, u);
        c.data.sysMsg(u.uid, "Welcome", "<p>Welcome, " + u.get("nick") + "! Fill in your profile to meet people.</p>");
        return ok(obj("uid", String.valueOf(u.uid)));
    }

    private static JsonObject record(Call c, String kind, String... keys) {
        JsonObject what = new JsonObject();
        for (String k : keys) {
            what.addProperty(k, c.p(k));
        }
        c.data.record(kind, what);
        return ok();
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
