/*
 * Carries one user record (id, nickname, avatar URL, sex, location, age, reason, creation time)
 * through an Android Parcel. writeToParcel flattens the fields, and CREATOR rebuilds a new
 * instance by reading them back in the same sequence.
 */
package com.galtaza.activity.center;

import android.os.Parcel;
import android.os.Parcelable;

public class BlackUserData implements Parcelable {
    public String userId;
    public String nickname;
    public String avatarUrl;
    public int sex;
    public String location;
    public int age;
    public String reason;
    public String createTime;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order and types here must match createFromParcel exactly: six strings and two ints are
        // interleaved, so moving one write without the matching read shifts every later field.
        dest.writeString(userId);
        dest.writeString(nickname);
        dest.writeString(avatarUrl);
        dest.writeInt(sex);
        dest.writeString(location);
        dest.writeInt(age);
        dest.writeString(reason);
        dest.writeString(createTime);
    }

	public final static Parcelable.Creator<BlackUserData> CREATOR = new Creator() {

		public BlackUserData createFromParcel(Parcel source) {
			BlackUserData data = new BlackUserData();
			data.userId = source.readString();
			data.nickname = source.readString();
			data.avatarUrl = source.readString();
			data.sex = source.readInt();
			data.location = source.readString();
			data.age = source.readInt();
			data.reason = source.readString();
			data.createTime = source.readString();
			return data;
		}

		public BlackUserData[] newArray(int size) {
			return new BlackUserData[size];
		}
	};
}
