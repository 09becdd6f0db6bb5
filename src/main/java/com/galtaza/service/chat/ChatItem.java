/*
 * Carries one chat message and its contact details between Android components as a Parcelable.
 * writeToParcel and CREATOR.readFromParcel must handle fields in the same order and with the same
 * types, because a Parcel stores values without names. Two items count as equal when contactId and
 * timeStamp match, and hashCode uses the same two fields, so items work as HashMap or HashSet
 * keys.
 */
package com.galtaza.service.chat;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatItem implements Parcelable {

    /**
     * Set by callers through setId and parceled first; equals ignores it.
     */
    private int id;
    private String contactId;
    private String content;
    private String mimeType;
    /**
     * Int flags such as boxType, status, isAck and playing are stored as given; nothing here
     * checks their range.
     */
    private int boxType;
    private int status;
    private String timeStamp;
    private String msgId;
    private int isAck;
    private int voiceLength;
    private String voiceUrl;
    private String thumbnail;
    private int width;
    private int height;
    private int playing;
    private String nickname;
    private String avatar;
    private int sex;
    private int groupId;
    private int online;
    /**
     * Left out of both writeToParcel and readFromParcel, so it is 0 on any item rebuilt from a
     * Parcel.
     */
    private int distance;
    /**
     * Public, yet also reached through a getter and setter; both paths change the same field.
     */
    public String contentType;

    public String getContentType() {

        return contentType;
    }

    public void setContentType(String contentType) {

        this.contentType = contentType;
    }

    public int getId() {

        return id;
    }

    public void setId(int id) {

        this.id = id;
    }

    public int getBoxType() {

        return boxType;
    }

    public void setBoxType(int boxType) {

        this.boxType = boxType;
    }

    public String getMsgId() {

        return this.msgId;
    }

    public void setMsgId(String id) {

        this.msgId = id;
    }

    /**
     * The accessor names differ from the field: getAck and setAck read and write isAck.
     */
    public int getAck() {

        return this.isAck;
    }

    public void setAck(int ack) {

        this.isAck = ack;
    }

    public String getContent() {

        return this.content;
    }

    public void setContent(String content) {

        this.content = content;
    }

    public String getMimeType() {

        return mimeType;
    }

    public void setMimeType(String mimeType) {

        this.mimeType = mimeType;
    }

    public int getStatus() {

        return status;
    }

    public void setStatus(int status) {

        this.status = status;
    }

    public String getTimeStamp() {

        return this.timeStamp;
    }

    public void setTimeStamp(String timeStamp) {

        this.timeStamp = timeStamp;
    }

    public String getContactId() {

        return this.contactId;
    }

    public void setContactId(String userId) {

        this.contactId = userId;
    }

    /**
     * voiceLength, voiceUrl, thumbnail, width and height are plain values set by callers; nothing
     * here ties them to mimeType.
     */
    public void setVoiceLength(int length) {

        this.voiceLength = length;
    }

    public int getVoiceLength() {

        return this.voiceLength;
    }

    public void setVoiceUrl(String url) {

        this.voiceUrl = url;
    }

    public String getVoiceUrl() {

        return this.voiceUrl;
    }

    public void setThumbnail(String thumbnail) {

        this.thumbnail = thumbnail;
    }

    public String getThumbnail() {

        return this.thumbnail;
    }

    public void setWidth(int width) {

        this.width = width;
    }

    public int getWidth() {

        return this.width;
    }

    public void setHeight(int height) {

        this.height = height;
    }

    public int getHeight() {

        return this.height;
    }

    public void setPlaying(int is) {

        this.playing = is;
    }

    public int getPlaying() {

        return this.playing;
    }

    public void setNickname(String nickname) {

        this.nickname = nickname;
    }

    public String getNickname() {

        return this.nickname;
    }

    public void setAvatar(String avatar) {

        this.avatar = avatar;
    }

    public String getAvatar() {

        return this.avatar;
    }

    public void setSex(int sex) {

        this.sex = sex;
    }

    public int getSex() {

        return this.sex;
    }

    public void setGroupId(int id) {

        this.groupId = id;
    }

    public int getGroupId() {

        return this.groupId;
    }

    public void setOnline(int online) {

        this.online = online;
    }

    public int getOnline() {

        return this.online;
    }

    public void setDistance(int distance) {

        this.distance = distance;
    }

    public int getDistance() {

        return this.distance;
    }

    /**
     * Android looks up a public static field named CREATOR to rebuild items; createFromParcel and
     * newArray only delegate to the typed helpers below.
     */
    public static final Creator<ChatItem> CREATOR = new Creator() {

        // Reads 21 values in the exact order writeToParcel wrote them. A field added to one method
        // but not the other shifts every later read onto the wrong value.
        public ChatItem readFromParcel(Parcel p) {

            ChatItem item = new ChatItem();
            item.id = p.readInt();
            item.contactId = p.readString();
            item.content = p.readString();
            item.mimeType = p.readString();
            item.boxType = p.readInt();
            item.status = p.readInt();
            item.timeStamp = p.readString();
            item.msgId = p.readString();
            item.isAck = p.readInt();
            item.voiceLength = p.readInt();
            item.voiceUrl = p.readString();
            item.thumbnail = p.readString();
            item.width = p.readInt();
            item.height = p.readInt();
            item.playing = p.readInt();
            item.nickname = p.readString();
            item.avatar = p.readString();
            item.sex = p.readInt();
            item.groupId = p.readInt();
            item.online = p.readInt();
            item.contentType = p.readString();
            return item;
        }

        // Used by newArray so that Parcel can allocate arrays of items.
        public ChatItem[] newArrayOf(int size) {

            return new ChatItem[size];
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

        // Strings go through writeString, which also handles null, so null text fields come back
        // as null.
        dest.writeInt(this.id);
        dest.writeString(this.contactId);
        dest.writeString(this.content);
        dest.writeString(this.mimeType);
        dest.writeInt(this.boxType);
        dest.writeInt(this.status);
        dest.writeString(this.timeStamp);
        dest.writeString(this.msgId);
        dest.writeInt(this.isAck);
        dest.writeInt(this.voiceLength);
        dest.writeString(this.voiceUrl);
        dest.writeString(this.thumbnail);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.playing);
        dest.writeString(this.nickname);
        dest.writeString(this.avatar);
        dest.writeInt(this.sex);
        dest.writeInt(this.groupId);
        dest.writeInt(this.online);
        dest.writeString(this.contentType);
    }

    @Override
    public boolean equals(Object object) {

        boolean equals = true;
        // The same instance is equal without looking at fields, and any non-ChatItem, including
        // null, is unequal.
        if (this != object) {
            if (object instanceof ChatItem) {
                ChatItem chatItem = (ChatItem) object;
                // Only contactId and timeStamp count, so two items with different content or msgId
                // but the same contact and time are equal.
                equals = chatItem.contactId.equals(this.contactId) && chatItem.timeStamp.equals(this.timeStamp);
            } else {
                equals = false;
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {

        // Null fields hash as 0. Example: a contactId hash of 5 and a timeStamp hash of 7 give 31
        // * 5 + 7 = 162.
        int hash = this.contactId != null ? this.contactId.hashCode() : 0;
        hash = 31 * hash + (this.timeStamp != null ? this.timeStamp.hashCode() : 0);
        return hash;
    }

}
