package com.galtaza.activity.login;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Profile of a partner-site ("JY") account, taken at login to pre-fill registration; passed on to
 * Register and RegisterDetail under "jyData". sex stays -1 unless the account gives 1 (male) or
 * 0 (female).
 */
public class JYLoginDataCell implements Parcelable {
	public String openId;
	public String nickname;
	public String introduce;
	public String mobile;
	public String email;
	public int sex = -1;
	public int height;
	public int marriage;
	public int education;
	public int salary;
	public int province;
	public int city;

	public static final Parcelable.Creator<JYLoginDataCell> CREATOR = new Parcelable.Creator<JYLoginDataCell>() {
		// Reads in the order writeToParcel writes.
		public JYLoginDataCell createFromParcel(Parcel source) {
			JYLoginDataCell cell = new JYLoginDataCell();
			cell.openId = source.readString();
			cell.nickname = source.readString();
			cell.introduce = source.readString();
			cell.mobile = source.readString();
			cell.email = source.readString();
			cell.sex = source.readInt();
			cell.height = source.readInt();
			cell.marriage = source.readInt();
			cell.education = source.readInt();
			cell.salary = source.readInt();
			cell.province = source.readInt();
			cell.city = source.readInt();
			return cell;
		}

		public JYLoginDataCell[] newArray(int size) {
			return new JYLoginDataCell[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(openId);
		dest.writeString(nickname);
		dest.writeString(introduce);
		dest.writeString(mobile);
		dest.writeString(email);
		dest.writeInt(sex);
		dest.writeInt(height);
		dest.writeInt(marriage);
		dest.writeInt(education);
		dest.writeInt(salary);
		dest.writeInt(province);
		dest.writeInt(city);
	}
}
