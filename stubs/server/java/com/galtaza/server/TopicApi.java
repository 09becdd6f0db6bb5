/*
 * Part of the stand-in for the app's backend, which can't be had (see BackendServer).
 * topicNew/*: topics, votes, comments and replies, and the topic messages they leave.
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
import java.util.Map;

final class TopicApi {
    static final int PER_DAY = 3;
    static final int PAGE = 10;

    private TopicApi() {
    }

    static void register(BackendServer s) {
        s.on("topicNew/getTopicTotal", c -> ok(c.data.topics.size()));
        s.on("topicNew/getAllTopic", c -> {
            List<Data.Topic> all = RelationApi.newestFirst(new ArrayList<Data.Topic>(c.data.topics.values()));
            Collections.sort(all, (a, b) -> Long.compare(b.lastmodify, a.lastmodify));
            JsonArray rows = new JsonArray();
            for (Data.Topic t : c.page(all)) {
                rows.add(item(c, t));
            }
            return ok(rows);
        });
        s.on("topicNew/getHotTopic", c -> {
            List<Data.Topic> all = new ArrayList<Data.Topic>(c.data.topics.values());
            Collections.sort(all, (a, b) -> heat(c.data, b) - heat(c.data, a));
            return ok(keyed(c, all));
        });
        s.on("topicNew/getMySendTopicList", c -> {
            List<Data.Topic> mine = new ArrayList<Data.Topic>();
            for (Data.Topic t : RelationApi.newestFirst(new ArrayList<Data.Topic>(c.data.topics.values()))) {
                boolean commented = false;
                for (Data.Comment m : c.data.comments.values()) {
                    commented |= m.tid == t.id && m.uid == c.uid();
                }
                if (t.owner == c.uid() || commented) {
                    mine.add(t);
                }
            }
            return ok(keyed(c, mine));
        });
        s.on("topicNew/get_topic_num", c -> ok(createdToday(c)));
        s.on("topicNew/add_topic_app", c -> {
            if (createdToday(c) >= PER_DAY) {
                return fail(-1, "At most " + PER_DAY + " topics a day");
            } else if (c.f("title").trim().isEmpty()) {
                return fail(-2, "Please give a title");
            }
            Data.Topic t = topic(c.data, c.uid(), c.f("title").trim(), c.f("description"), 3);
            return ok(String.valueOf(t.id));
        });
        s.on("topicNew/topic_info", TopicApi::info);
        s.on("topicNew/updateTopicPv", c -> touch(c, t -> t.pv++));
        s.on("topicNew/get_target_comment_countall", c -> ok(comments(c.data, c.pl("tid")).size()));
        s.on("topicNew/hot_comment", c -> {
            List<Data.Comment> liked = new ArrayList<Data.Comment>();
            for (Data.Comment m : comments(c.data, c.pl("tid"))) {
                if (!m.likes.isEmpty()) {
                    liked.add(m);
                }
            }
            Collections.sort(liked, (a, b) -> b.likes.size() - a.likes.size());
            return ok(comments(c, liked.subList(0, Math.min(3, liked.size()))));
        });
        s.on("topicNew/commentList", c -> ok(comments(c, c.page(comments(c.data, c.pl("tid"))))));
        s.on("topicNew/docomment", c -> comment(c, 0));
        s.on("topicNew/reply_comment", c -> comment(c, Json.toLong(c.f("parent_id"))));
        s.on("topicNew/updateTopicLastmodifytime", c -> touch(c, t -> t.lastmodify = Data.now()));
        // Comment and like counts are counted when asked for; there is nothing to update.
        s.on("topicNew/updateTopicCommentCnt", c -> touch(c, t -> { }));
        s.on("topicNew/updateTopicZanCnt", c -> touch(c, t -> { }));
        s.on("topicNew/checkIsVote", c -> {
            Data.Topic t = c.data.topics.get(c.pl("tid"));
            Long vote = t == null ? null : t.votes.get(c.uid());
            return ok(vote == null ? "" : String.valueOf(vote));
        });
        s.on("topicNew/doVotePost", c -> {
            Data.Topic t = c.data.topics.get(c.pl("tid"));
            if (t == null || !t.options.containsKey(c.pl("optionid"))) {
                return fail(-2, "No such option");
            } else if (t.votes.containsKey(c.uid())) {
                return fail(-1, "You have voted already");
            }
            t.votes.put(c.uid(), c.pl("optionid"));
            return ok();
        });
        s.on("topicNew/showVoteResult", c -> {
            Data.Topic t = c.data.topics.get(c.pl("tid"));
            if (t == null) {
                return fail(-1, "No such topic");
            }
            JsonObject result = obj("subject", t.subject, "total", t.votes.size());
            for (Map.Entry<Long, String> o : t.options.entrySet()) {
                result.add(String.valueOf(o.getKey()), Json.json(new Object[] {o.getValue(), String.valueOf(o.getKey()),
                    Collections.frequency(t.votes.values(), o.getKey())}));
            }
            return ok(obj(String.valueOf(t.id), result));
        });
        s.on("topicNew/deleteTopic", c -> {
            Data.Topic t = c.data.topics.get(c.pl("tid"));
            if (t == null || t.owner != c.uid()) {
                return fail(-2, "Only its author can delete a topic");
            } else if (comments(c.data, t.id).size() > 5) {
                return fail(-1, "A topic with more than 5 comments can't be deleted");
            }
            c.data.topics.remove(t.id);
            c.data.comments.values().removeIf(m -> m.tid == t.id);
            c.data.notices.removeIf(n -> n.tid == t.id);
            return ok();
        });
        s.on("topicNew/get_choose_template", c -> ok());
        s.on("topicNew/topicmsg", TopicApi::notices);
        Data.Topic vote = topic(s.data, 0, "Where would you go on a first date?", "Pick one and tell us why.", 1);
        for (String option : new String[] {"A quiet cafe", "A walk in the park", "A film", "Dinner"}) {
            vote.options.put(s.data.id(), option);
        }
        Data.Topic pk = topic(s.data, 0, "Should the man always pay on a date?", "Take a side.", 2);
        pk.options.put(s.data.id(), "1|Yes, he should");
        pk.options.put(s.data.id(), "2|No, share the bill");
        pk.addtime = pk.lastmodify = vote.addtime - 60;
    }

    private interface Change {
        void apply(Data.Topic t);
    }

    private static JsonObject touch(Call c, Change change) {
        Data.Topic t = c.data.topics.get(c.pl("tid"));
        if (t == null) {
            return fail(-1, "No such topic");
        }
        change.apply(t);
        return ok();
    }

    private static Data.Topic topic(Data data, long owner, String subject, String description, int showType) {
        Data.Topic t = new Data.Topic();
        t.id = data.id();
        t.owner = owner;
        t.subject = subject;
        t.description = description;
        t.showType = showType;
        data.topics.put(t.id, t);
        return t;
    }

    private static int createdToday(Call c) {
        int n = 0;
        for (Data.Topic t : c.data.topics.values()) {
            n += t.owner == c.uid() && t.addtime / 86400 == Data.now() / 86400 ? 1 : 0;
        }
        return n;
    }

    private static int heat(Data data, Data.Topic t) {
        return t.pv + 10 * comments(data, t.id).size();
    }

    /** Comments of a topic, newest first. */
    private static List<Data.Comment> comments(Data data, long tid) {
        List<Data.Comment> out = new ArrayList<Data.Comment>();
        for (Data.Comment m : data.comments.values()) {
            if (m.tid == tid) {
                out.add(0, m);
            }
        }
        return out;
    }

    private static JsonObject item(Call c, Data.Topic t) {
        Data.User o = c.data.users.get(t.owner);
        return obj("addtime", t.addtime, "description", t.description, "is_hot", heat(c.data, t) >= 30 ? 1 : 0,
            "subject", t.subject, "subjectid", String.valueOf(t.id), "pv", t.pv, "nick", o == null ? "" : o.get("nick"),
            "is_sys", o == null ? 1 : 0, "avatar", o == null ? "" : c.data.avatarUrl(o, "70"), "sex",
            o == null ? "" : sex(o));
    }

    /** The topic screens compare sex with the literal "男", not with the app's str_man. */
    private static String sex(Data.User u) {
        return "1".equals(u.get("sex")) ? "男" : "女";
    }

    private static JsonObject its(Call c, Data.User u) {
        JsonObject its = c.data.itsInfo(u);
        its.addProperty("sex", sex(u));
        return its;
    }

    /** The hot and my-topics lists: {"total":N,"0":{item},"1":{item},...}, pv written as "1,234". */
    private static JsonObject keyed(Call c, List<Data.Topic> all) {
        JsonObject out = obj("total", all.size());
        List<Data.Topic> page = c.page(all);
        for (int i = 0; i < page.size(); i++) {
            JsonObject item = item(c, page.get(i));
            item.addProperty("pv", String.format("%,d", page.get(i).pv));
            out.add(String.valueOf(i), item);
        }
        return out;
    }

    private static JsonObject info(Call c) {
        Data.Topic t = c.data.topics.get(c.pl("tid"));
        if (t == null) {
            return fail(-1, "No such topic");
        }
        Data.User o = c.data.users.get(t.owner);
        JsonObject options = new JsonObject();
        for (Map.Entry<Long, String> e : t.options.entrySet()) {
            options.add(String.valueOf(e.getKey()), obj("optionid", String.valueOf(e.getKey()), "option", e.getValue()));
        }
        JsonObject info = item(c, t);
        info.addProperty("url", "");
        info.addProperty("location", o == null ? "" : Labels.location(o.get("live_location"), o.get("live_sublocation")));
        info.addProperty("age", o == null ? "" : String.valueOf(Data.age(o)));
        info.addProperty("userid", String.valueOf(t.owner));
        info.addProperty("isOnline", o == null ? 0 : c.data.online(o));
        info.addProperty("vote_status", t.votes.containsKey(c.uid()) ? -9 : 1);
        info.addProperty("show_type", t.showType);
        info.add("options", options);
        return ok(obj(String.valueOf(t.id), info));
    }

    private static JsonArray comments(Call c, List<Data.Comment> list) {
        JsonArray rows = new JsonArray();
        for (Data.Comment m : list) {
            Data.User u = c.data.users.get(m.uid);
            Data.Comment parent = c.data.comments.get(m.parent);
            Data.User to = parent == null ? null : c.data.users.get(parent.uid);
            JsonObject its = its(c, u);
            if ("9".equals(u.gid)) {
                its.addProperty("gid", "已注销会员");
            }
            rows.add(obj("itsInfo", its, "comment_time", m.time, "itsavatar", c.data.avatarUrl(u, "70"), "online",
                c.data.online(u), "comment_content", m.content, "stand_for", m.standFor, "reply_content",
                parent == null ? "" : parent.content, "isilike", m.likes.contains(c.uid()) ? 1 : 0, "zanCount",
                m.likes.size(), "is_reply", parent == null ? 0 : 1, "id", String.valueOf(m.id), "reply_nick",
                to == null ? "" : to.get("nick"), "reply_uid", to == null ? "" : String.valueOf(to.uid)));
        }
        return rows;
    }

    /** A comment on a topic, or (parent) a reply to a comment; its author's topic message follows. */
    private static JsonObject comment(Call c, long parentId) {
        Data.Topic t = c.data.topics.get(Json.toLong(c.f("vote_id")));
        Data.Comment parent = c.data.comments.get(parentId);
        if (t == null || (parentId != 0 && parent == null)) {
            return fail(-1, "No such topic or comment");
        } else if (c.f("content").trim().isEmpty()) {
            return fail(-2, "Please write something");
        }
        Data.Comment m = new Data.Comment();
        // The app likes a comment as feed (id / 100) * 100 + 95 (snsfeed/like&source=topic): ids end in 00.
        m.id = c.data.id() * 100;
        m.tid = t.id;
        m.uid = c.uid();
        m.content = c.f("content").trim();
        m.standFor = Json.toInt(c.f("stand_for"), 0);
        m.parent = parentId;
        c.data.comments.put(m.id, m);
        long to = parent != null ? parent.uid : t.owner;
        if (to != 0 && to != c.uid()) {
            Data.Notice n = new Data.Notice();
            n.to = to;
            n.from = c.uid();
            n.tid = t.id;
            n.comment = m.id;
            n.type = parent != null ? "3" : "1";
            c.data.notices.add(n);
            Push.topic(c.data, n);
        }
        return ok(String.valueOf(m.id));
    }

    /** My topic messages, newest first: where the comment stands (numberP page, numberT index). */
    private static JsonObject notices(Call c) {
        List<Data.Notice> mine = new ArrayList<Data.Notice>();
        for (Data.Notice n : RelationApi.newestFirst(c.data.notices)) {
            if (n.to == c.uid()) {
                mine.add(n);
            }
        }
        JsonArray rows = new JsonArray();
        for (Data.Notice n : c.page(mine)) {
            Data.User u = c.data.users.get(n.from);
            Data.Comment m = c.data.comments.get(n.comment), parent = c.data.comments.get(m.parent);
            int at = comments(c.data, n.tid).indexOf(m);
            rows.add(obj("itsInfo", its(c, u), "status", 1, "online", c.data.online(u), "its_avatar",
                c.data.avatarUrl(u, "70"), "content", m.content, "message_time_str", String.valueOf(n.time),
                "show_red_point", !n.read, "subjectid", String.valueOf(n.tid), "comment_index_type", n.type,
                "my_content", parent == null ? "" : parent.content, "my_subject", c.data.topics.get(n.tid).subject,
                "numberT", at % PAGE, "numberP", at / PAGE + 1));
            n.read = true;
        }
        return ok(rows);
    }
}
