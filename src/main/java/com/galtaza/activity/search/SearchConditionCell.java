package com.galtaza.activity.search;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data passed into the picker and updated by the selection; as the search conditions it travels
 * between the search screens under "searchData". Only the search conditions (sex, avatar, the
 * locations, age, height, marriage, education, salary, house and auto) are written to a Parcel.
 */
public class SearchConditionCell implements Parcelable {
	/** Age */
	public int age;
	/** Avatar identity */
	public int avatar;
	/** Birth year information */
	public int birthYear;
	/** Birth Month information */
	public int birthMonth;
	/** Birth day information */
	public int birthDay;
	/** Car information */
	public int auto;
	/** Location information */
	public int location;
	/** Sub-location information */
	public int subLocation;
	/** Hukou location */
	public int hukouLocation;
	/** Hukou sub-location */
	public int hukouSubLocation;
	/** Ancestral home location */
	public int jiguanLocation;
	/** Ancestral home sub-location */
	public int jiguanSubLocation;
	/** Career Information */
	public int career;
	/** Children's information */
	public int child;
	/** Body shape */
	public int body_size;
	/** Child plan */
	public int child_plan;
	/** Company type */
	public int company_type;
	/** Drinks */
	public int drink;
	/** Plan for marriage */
	public int marriage_plan;
	/** Smoking */
	public int smoke;
	/** Work status */
	public int work_state;
	/** Education */
	public int education;
	/** Monthly income */
	public int salary;
	/** Marital status */
	public int marriage;
	/** Sex */
	public int sex;
	/** Minimum age */
	public int minAge;
	/** Maximum age */
	public int maxAge;
	/** Minimum height */
	public int minHeight;
	/** Maximum height */
	public int maxHeight;
	/** House information */
	public int house;
	/** Single height value */
	public int height;
	/** Financial habits */
	public int money;
	/** Reporting Category */
	public int report_type;
	/** Certificate type */
	public int papers_type;
	/** Friend marital status */
	public String[] friend_marriage;
	/** Question type */
	public int question_type;

	public static final Parcelable.Creator<SearchConditionCell> CREATOR = new Parcelable.Creator<SearchConditionCell>() {
		// Reads in the order writeToParcel writes.
		public SearchConditionCell createFromParcel(Parcel source) {
			SearchConditionCell cell = new SearchConditionCell();
			cell.sex = source.readInt();
			cell.avatar = source.readInt();
			cell.location = source.readInt();
			cell.subLocation = source.readInt();
			cell.hukouLocation = source.readInt();
			cell.hukouSubLocation = source.readInt();
			cell.minAge = source.readInt();
			cell.maxAge = source.readInt();
			cell.minHeight = source.readInt();
			cell.maxHeight = source.readInt();
			cell.marriage = source.readInt();
			cell.education = source.readInt();
			cell.salary = source.readInt();
			cell.house = source.readInt();
			cell.auto = source.readInt();
			return cell;
		}

		public SearchConditionCell[] newArray(int size) {
			return new SearchConditionCell[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(sex);
		dest.writeInt(avatar);
		dest.writeInt(location);
		dest.writeInt(subLocation);
		dest.writeInt(hukouLocation);
		dest.writeInt(hukouSubLocation);
		dest.writeInt(minAge);
		dest.writeInt(maxAge);
		dest.writeInt(minHeight);
		dest.writeInt(maxHeight);
		dest.writeInt(marriage);
		dest.writeInt(education);
		dest.writeInt(salary);
		dest.writeInt(house);
		dest.writeInt(auto);
	}
}
