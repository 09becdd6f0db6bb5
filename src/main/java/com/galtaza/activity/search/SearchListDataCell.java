/*
 * Moves one search-result user between Android components as a Parcelable. writeToParcel puts its
 * 22 public fields into the Parcel in declaration order: 16 strings, then 5 ints, then the string
 * realStatus. CREATOR.createFromParcel reads them back in the same order into a new instance.
 * Numbers such as age, height and salary travel as strings, exactly as stored.
 */
package com.galtaza.activity.search;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One user of the search results; the result list goes to HomeMain under "searchData".
 */
public class SearchListDataCell implements Parcelable {
	public String uid;
	public String nick;
	public String sex;
	public String age;
	public String height;
	public String location;
	public String liveLocation;
	public String liveSubLocation;
	public String birthpet;
	public String education;
	public String salary;
	public String salaryTrue;
	public String avatar70;
	public String avatar150;
	public String avatar200;
	public String avatar280;
	public int online;
	public int isLike;
	public int isFocus;
	public int photoCount;
	public int gid;
	public String realStatus;

	/**
	 * Android locates this static field by name when it rebuilds the object. newArray only
	 * allocates an empty array of the requested size.
	 */
	public static final Parcelable.Creator<SearchListDataCell> CREATOR = new Parcelable.Creator<SearchListDataCell>() {
		// Reads in the order writeToParcel writes.
		public SearchListDataCell createFromParcel(Parcel source) {
			SearchListDataCell cell = new SearchListDataCell();
			cell.uid = source.readString();
			cell.nick = source.readString();
			cell.sex = source.readString();
			cell.age = source.readString();
			cell.height = source.readString();
			cell.location = source.readString();
			cell.liveLocation = source.readString();
			cell.liveSubLocation = source.readString();
			cell.birthpet = source.readString();
			cell.education = source.readString();
			cell.salary = source.readString();
			cell.salaryTrue = source.readString();
			cell.avatar70 = source.readString();
			cell.avatar150 = source.readString();
			cell.avatar200 = source.readString();
			cell.avatar280 = source.readString();
			cell.online = source.readInt();
			cell.isLike = source.readInt();
			cell.isFocus = source.readInt();
			cell.photoCount = source.readInt();
			cell.gid = source.readInt();
			cell.realStatus = source.readString();
			return cell;
		}

		public SearchListDataCell[] newArray(int size) {
			return new SearchListDataCell[size];
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because nothing written here is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Keep this sequence identical to createFromParcel. realStatus comes after the ints, so
		// moving it on one side only makes the reader take string data as ints and leaves every
		// later field wrong.
		dest.writeString(uid);
		dest.writeString(nick);
		dest.writeString(sex);
		dest.writeString(age);
		dest.writeString(height);
		dest.writeString(location);
		dest.writeString(liveLocation);
		dest.writeString(liveSubLocation);
		dest.writeString(birthpet);
		dest.writeString(education);
		dest.writeString(salary);
		dest.writeString(salaryTrue);
		dest.writeString(avatar70);
		dest.writeString(avatar150);
		dest.writeString(avatar200);
		dest.writeString(avatar280);
		dest.writeInt(online);
		dest.writeInt(isLike);
		dest.writeInt(isFocus);
		dest.writeInt(photoCount);
		dest.writeInt(gid);
		dest.writeString(realStatus);
	}
}
