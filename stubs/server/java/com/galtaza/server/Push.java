/*
 * The backend's side of push (the push service itself is a stand-in, see
 * com.baidu.android.pushservice.PushManager): a user's device binds a channel with push/set_pushid,
 * and a message to the user is written to the channel bound last, on this machine's loopback
 * interface. A new channel bound for a user tells the one before that the user logged in elsewhere.
 */
package com.galtaza.server;

import static com.galtaza.server.Json.obj;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class Push {
    private Push() {
    }

    /** Called before the binding is recorded: the user's earlier channel gets 120 (logged in elsewhere). */
    static void bind(Data data, long uid, String channelId) {
        String before = channel(data, uid);
        if (before != null && !before.equals(channelId)) {
            write(before, obj("cmd", "120"));
        }
    }

    /** 122: a chat message; the app fetches it by iid. */
    static void chat(Data data, Data.Msg m) {
        send(data, m.to, obj("cmd", "122", "nick", nick(data, m.from), "from", String.valueOf(m.from), "iid",
            String.valueOf(m.iid), "desc", "text".equals(m.type) || "bottle-text".equals(m.type) ? m.content : m.type));
    }

    /** 123: a system message; the app fetches it by iid. */
    static void system(Data data, Data.SysMsg m) {
        send(data, m.to, obj("cmd", "123", "from", Data.SYSTEM_UID, "iid", String.valueOf(m.iid), "timer", m.time));
    }

    /**
     * 124: a like of one of the user's feeds (type 0), which the app fetches, or a hello (type 99), whose feed id is
     * the user's uid and 99, which the app reads as a greeting.
     */
    static void like(Data data, Data.Praise p) {
        if ((p.type == 0 || p.type == 99) && p.isNew) {
            send(data, p.to, obj("cmd", "124", "nick", nick(data, p.from), "from", String.valueOf(p.from), "timer",
                p.time, "feedid", p.type == 0 ? String.valueOf(p.ref) : p.ref + "99"));
        }
    }

    /** 125: a visit of the user's page; 126: a like that made the two like each other. */
    static void member(Data data, String cmd, long from, long to) {
        send(data, to, obj("cmd", cmd, "nick", nick(data, from), "from", String.valueOf(from), "timer", Data.now()));
    }

    /** 132: a comment on the user's topic (type 1) or a reply to the user's comment (type 3). */
    static void topic(Data data, Data.Notice n) {
        send(data, n.to, obj("cmd", "132", "type", Json.toInt(n.type, 1), "nick", nick(data, n.from)));
    }

    private static String nick(Data data, long uid) {
        Data.User u = data.users.get(uid);
        return u == null ? "" : u.get("nick");
    }

    private static void send(Data data, long uid, JsonObject message) {
        String channel = channel(data, uid);
        if (channel != null) {
            write(channel, message);
        }
    }

    /** The channel the user bound last, null if none. */
    private static String channel(Data data, long uid) {
        List<JsonObject> binds = data.records.get("push");
        for (int i = binds == null ? -1 : binds.size() - 1; i >= 0; i--) {
            if (binds.get(i).get("uid").getAsLong() == uid) {
                return binds.get(i).get("channelid").getAsString();
            }
        }
        return null;
    }

    /** A device that is gone leaves the message undelivered, as the push service would. */
    private static void write(String channel, JsonObject message) {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(channel));
             OutputStream out = s.getOutputStream()) {
            out.write(message.toString().getBytes(StandardCharsets.UTF_8));
            BackendServer.log("push to " + channel + ": " + message);
        } catch (IOException | NumberFormatException e) {
            BackendServer.log("push to " + channel + " not delivered: " + e);
        }
    }
}
