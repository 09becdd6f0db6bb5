package com.galtaza.server;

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
            server.data.sysMsg(u.uid, "Welcome", "<p>Welcome</p>");
            return String.valueOf(u.uid);
        }
    }

    /** Writes the account off, as the service does for a cancelled member. */
    public static void cancel(BackendServer server, String mobile) {
        synchronized (server.data) {
            server.data.byAccount(mobile).gid = "9";
        }
    }
}
