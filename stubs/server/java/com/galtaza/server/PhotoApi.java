/*
 * Part of the stand-in for the app's backend, which can't be had (see BackendServer).
 * photo/*: the album, the avatar, and the pictures waiting to go out with a feed. There is no
 * reviewer here, so uploads count as approved at once.
 */
package com.galtaza.server;

import static com.galtaza.server.Json.fail;
import static com.galtaza.server.Json.obj;
import static com.galtaza.server.Json.ok;

import com.google.gson.JsonObject;

import java.io.File;

final class PhotoApi {
    static final int MAX_ALBUM = 30;

    private PhotoApi() {
    }

    static void register(BackendServer s) {
        s.on("photo/upload_user_photo", c -> {
            if (c.data.photoCount(c.me) >= MAX_ALBUM) {
                return fail(-12, "At most " + MAX_ALBUM + " photos");
            }
            Data.Photo p = c.server.storeImage(c.me, "album", c.files.get("upload"));
            return p == null ? fail(-5, "The photo is too small") : ok(String.valueOf(p.pid));
        });
        s.on("photo/upload_user_avatar", c -> {
            Data.Photo p = c.server.storeImage(c.me, "avatar", c.files.get("upload"));
            if (p == null) {
                return fail(-5, "The photo is too small");
            }
            Data.Photo from = c.data.photos.get(c.pl("pid"));
            c.me.avatarPid = from != null && from.owner == c.uid() ? from.pid : 0;
            c.me.avatarImage = p.pid;
            return ok();
        });
        s.on("photo/get_user_avatar", c -> {
            Data.User u = c.data.user(c.p("uid"));
            return u == null ? fail(-1, "No such user")
                : ok(u.avatarImage == 0 ? new JsonObject() : obj("1", c.data.avatar(u)));
        });
        s.on("photo/get_user_photo", c -> {
            Data.User u = c.data.user(c.p("uid"));
            if (u == null) {
                return fail(-1, "No such user");
            }
            JsonObject album = new JsonObject();
            for (Data.Photo p : c.data.photos.values()) {
                if (p.owner == u.uid && "album".equals(p.kind) && (p.status == 1 || u == c.me)) {
                    album.add(String.valueOf(p.pid), obj("70", c.data.imageUrl(p.pid, "70"), "150",
                        c.data.imageUrl(p.pid, "150"), "550", c.data.imageUrl(p.pid, "550"), "title", p.title,
                        "status", String.valueOf(p.status), "likecount", c.data.praiseCount(94, p.pid),
                        "islike", c.data.praise(c.uid(), 94, p.pid) != null ? 1 : 0));
                }
            }
            return ok(obj("photo", album));
        });
        s.on("photo/delete_user_photo", c -> delete(c, "album"));
        s.on("photo/upload_user_picture", c -> {
            Data.Photo p = c.server.storeImage(c.me, "picture", c.files.get("upload"));
            return p == null ? fail(-5, "The photo is too small") : ok(String.valueOf(p.pid));
        });
        s.on("photo/get_user_unpub_picture", c -> {
            JsonObject out = new JsonObject();
            for (Data.Photo p : c.data.photos.values()) {
                if (p.owner == c.uid() && "picture".equals(p.kind) && !p.published) {
                    out.add(String.valueOf(p.pid), feedPicture(c.data, p.pid));
                }
            }
            return ok(out);
        });
        s.on("photo/delete_user_picture", c -> delete(c, "picture"));
    }

    static JsonObject feedPicture(Data data, long pid) {
        return obj("580", data.imageUrl(pid, "580"), "130", data.imageUrl(pid, "130"));
    }

    private static JsonObject delete(Call c, String kind) {
        Data.Photo p = c.data.photos.get(c.pl("pid"));
        if (p == null || p.owner != c.uid() || !kind.equals(p.kind) || p.published) {
            return fail(-1, "No such photo");
        }
        c.data.photos.remove(p.pid);
        new File(c.server.folder, "img/" + p.pid).delete();
        if (c.me.avatarPid == p.pid) {
            c.me.avatarPid = 0;
        }
        return ok();
    }
}
