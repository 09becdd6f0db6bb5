/*
 * Holds the friend-search conditions as one Parcel-able value: an age range, location and hometown
 * ids at province and city level, an education id, and a comma-separated string of marriage ids.
 * writeToParcel writes seven ints and then the string. readFromParcel, reached through
 * createFromParcel, reads them back in the same order into a new instance. FriendsEdit keeps one
 * of these as its form state and passes it to the picker screen under its DATA_KEY extra.
 */
package com.galtaza.activity.homepage;

import android.os.Parcel;
import android.os.Parcelable;

public class EditFriendsDataCell implements Parcelable {
	/**
	 * The system looks up this field by name, so it must stay public static and be called CREATOR.
	 * The generic methods only hand off to readFromParcel and newCellArray.
	 */
	public static final Parcelable.Creator<EditFriendsDataCell> CREATOR=new Parcelable.Creator(){
		public EditFriendsDataCell readFromParcel(Parcel arg0) {
			EditFriendsDataCell editFriendsDataCell = new EditFriendsDataCell();
			editFriendsDataCell.minAge=arg0.readInt();
			editFriendsDataCell.maxAge=arg0.readInt();
			editFriendsDataCell.locationProvinceId=arg0.readInt();
			editFriendsDataCell.locationCityId=arg0.readInt();
			editFriendsDataCell.educationId=arg0.readInt();
			editFriendsDataCell.homeProvinceId=arg0.readInt();
			editFriendsDataCell.homeCityId=arg0.readInt();
			// The read order here must match writeToParcel, with the seven ints first and then the
			// string. Parcel.readString gives back null if null was written, so marriageIds can
			// come back as null.
			editFriendsDataCell.marriageIds=arg0.readString();
			return editFriendsDataCell;
		}

		public EditFriendsDataCell[] newCellArray(int arg0) {
			return new EditFriendsDataCell[arg0];
		}

		@Override
		public Object createFromParcel(Parcel arg0) {
			return readFromParcel(arg0);
		}

		@Override
		public Object[] newArray(int arg0) {
			return newCellArray(arg0);
		}
		
	};
	
	/**
	 * Returns 0 because the Parcel holds only ints and one string, with no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel arg0, int arg1) {
		arg0.writeInt(minAge);
		arg0.writeInt(maxAge);
		arg0.writeInt(locationProvinceId);
		arg0.writeInt(locationCityId);
		arg0.writeInt(educationId);
		arg0.writeInt(homeProvinceId);
		arg0.writeInt(homeCityId);
		arg0.writeString(marriageIds);
		
	}
	
	public int minAge;			//最小 年龄
	public int maxAge;			//最大 年龄
	public int locationProvinceId;	//所在省
	public int locationCityId;		//所在市
	public int educationId;		//学历
	public int homeProvinceId;				//指定省 籍贯
	public int homeCityId;			//指定市 籍贯
	public String marriageIds;		//婚姻类型   “,”分割

}
