/*
 * Moves one news-feed entry between Android components as a Parcelable. writeToParcel flattens its
 * 24 public fields (18 strings and 6 ints) into the Parcel in a fixed order.
 * CREATOR.createFromParcel then builds a fresh instance and reads them back in exactly that order.
 * The Parcel carries no field names, so the two lists are the only link between writer and reader.
 */
package com.galtaza.activity.news;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the news feed: the poster and the feed. NewsMain hands the first entry to
 * NewsMainGuide under "guide_data".
 */
public class NewsListDataCell implements Parcelable {
	public String gidText;
	public String isBlack;
	public String uid;
	public String sex;
	public String nickname;
	public String age;
	public int feedPicCount;
	public String avatarUrl70;
	public String avatarUrl150;
	public String avatarUrl200;
	public String avatarUrl280;
	public int online;
	public int gid;
	public int isFocus;
	public String location;
	public String feedTime;
	public String feedType;
	public String desc;
	public String pids;
	public int isLike;
	public int likeCount;
	public String feedId;
	public String birthIcon;
	public String birthInfo;

	/**
	 * Android finds this static field by the name CREATOR when it unparcels the class, for example
	 * from an Intent extra. Renaming it or making it non-static breaks unparceling.
	 */
	public static final Parcelable.Creator<NewsListDataCell> CREATOR = new Parcelable.Creator<NewsListDataCell>() {
		// Reads in the order writeToParcel writes.
		public NewsListDataCell createFromParcel(Parcel source) {
			NewsListDataCell cell = new NewsListDataCell();
			cell.gidText = source.readString();
			cell.isBlack = source.readString();
			cell.uid = source.readString();
			cell.sex = source.readString();
			cell.nickname = source.readString();
			cell.age = source.readString();
			cell.feedPicCount = source.readInt();
			cell.avatarUrl70 = source.readString();
			cell.avatarUrl150 = source.readString();
			cell.avatarUrl200 = source.readString();
			cell.avatarUrl280 = source.readString();
			cell.online = source.readInt();
			cell.gid = source.readInt();
			cell.isFocus = source.readInt();
			cell.location = source.readString();
			cell.feedTime = source.readString();
			cell.feedType = source.readString();
			cell.desc = source.readString();
			cell.pids = source.readString();
			cell.isLike = source.readInt();
			cell.likeCount = source.readInt();
			cell.feedId = source.readString();
			cell.birthIcon = source.readString();
			cell.birthInfo = source.readString();
			return cell;
		}

		public NewsListDataCell[] newArray(int size) {
			return new NewsListDataCell[size];
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because no field written here is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the wire format. If a field is added, removed or moved on one side only,
		// every later value shifts into the wrong field, or a string slot is read as an int.
		dest.writeString(gidText);
		dest.writeString(isBlack);
		dest.writeString(uid);
		dest.writeString(sex);
		dest.writeString(nickname);
		dest.writeString(age);
		dest.writeInt(feedPicCount);
		dest.writeString(avatarUrl70);
		dest.writeString(avatarUrl150);
		dest.writeString(avatarUrl200);
		dest.writeString(avatarUrl280);
		dest.writeInt(online);
		dest.writeInt(gid);
		dest.writeInt(isFocus);
		dest.writeString(location);
		dest.writeString(feedTime);
		dest.writeString(feedType);
		dest.writeString(desc);
		dest.writeString(pids);
		dest.writeInt(isLike);
		dest.writeInt(likeCount);
		dest.writeString(feedId);
		dest.writeString(birthIcon);
		dest.writeString(birthInfo);
	}
}
