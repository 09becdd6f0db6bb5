/*
 * Describes one conversation entry with its contact details and counters, passed between Android
 * components as a Parcelable. writeToParcel writes all 23 fields, and readFromParcel reads them
 * back in the same order, which differs from the declaration order. Equality and hashCode both
 * rest only on chatId and ownerId.
 */
package com.galtaza.service.chat;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatListItem implements Parcelable {

    public String chatId;
    public String ownerId;
    public String name;
    public String avatar;
    public int type;
    public String thumb;
    public int age;
    public String signature;
    public String url;
    public String content;
    public int rank;
    public int state;
    public int count;
    public int flag;
    public int level;
    public int position;

    public int style;
    /**
     * These defaults hold only for items built with new; readFromParcel overwrites them with the
     * parceled values.
     */
    public int unread = -1;
    public int enabled = 1;
    public int distance = 0;
    public int groupId;
    public int online;
    public String contentType;

    public String getContentType() {

        return contentType;
    }

    public void setContentType(String contentType) {

        this.contentType = contentType;
    }

    /**
     * Android finds this field by the name CREATOR; the raw Creator delegates to the typed
     * helpers.
     */
    public static final Creator<ChatListItem> CREATOR = new Creator() {

        // The order must match writeToParcel exactly. A change in one list without the other makes
        // later reads land on the wrong fields, for example an int read where a string was
        // written.
        public ChatListItem readFromParcel(Parcel p) {

            ChatListItem item = new ChatListItem();
            item.chatId = p.readString();
            item.ownerId = p.readString();
            item.type = p.readInt();
            item.content = p.readString();
            item.state = p.readInt();
            item.count = p.readInt();
            item.flag = p.readInt();
            item.level = p.readInt();
            item.position = p.readInt();
            item.style = p.readInt();
            item.name = p.readString();
            item.avatar = p.readString();
            item.age = p.readInt();
            item.signature = p.readString();
            item.unread = p.readInt();
            item.thumb = p.readString();
            item.url = p.readString();
            item.rank = p.readInt();
            item.enabled = p.readInt();
            item.groupId = p.readInt();
            item.online = p.readInt();
            item.distance = p.readInt();
            item.contentType = p.readString();
            return item;
        }

        public ChatListItem[] newArrayOf(int size) {

            return new ChatListItem[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {

            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {

            return newArrayOf(size);
        }
    };

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Written in a different order from the field declarations, so keep edits in step with
        // readFromParcel rather than with the field list.
        dest.writeString(this.chatId);
        dest.writeString(this.ownerId);
        dest.writeInt(this.type);
        dest.writeString(this.content);
        dest.writeInt(this.state);
        dest.writeInt(this.count);
        dest.writeInt(this.flag);
        dest.writeInt(this.level);
        dest.writeInt(this.position);
        dest.writeInt(this.style);
        dest.writeString(this.name);
        dest.writeString(this.avatar);
        dest.writeInt(this.age);
        dest.writeString(this.signature);
        dest.writeInt(this.unread);
        dest.writeString(this.thumb);
        dest.writeString(this.url);
        dest.writeInt(this.rank);
        dest.writeInt(this.enabled);
        dest.writeInt(this.groupId);
        dest.writeInt(this.online);
        dest.writeInt(this.distance);
        dest.writeString(this.contentType);
    }

    @Override
    public boolean equals(Object object) {

        boolean equals = true;
        // The same instance is equal; a non-ChatListItem, including null, is not.
        if (this == object) {
            equals = true;
        } else {
            if (object instanceof ChatListItem) {
                ChatListItem chatListItem = (ChatListItem) object;
                // A null chatId or ownerId matches only another null.
                equals = (chatListItem.chatId == null ? this.chatId == null : chatListItem.chatId.equals(this.chatId))
                        && (chatListItem.ownerId == null ? this.ownerId == null : chatListItem.ownerId.equals(this.ownerId));
            } else {
                equals = false;
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {

        // String.valueOf turns a null chatId into "null", and a null ownerId appends "null".
        // Example: chatId "7" with ownerId "9" hashes "79". The pairs "1" with "23" and "12" with
        // "3" both hash "123", which is allowed because equals still tells them apart.
        return new StringBuilder(String.valueOf(this.chatId)).append(this.ownerId).toString().hashCode();
    }
}
