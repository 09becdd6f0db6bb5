/*
 * Holds the sign-up answers a user gives across registration screens and flattens them into a
 * Parcel, so they can travel in an Intent or Bundle. writeToParcel and CellCreator.readFromParcel
 * handle the same nineteen values in the same order, because a Parcel is read back by position,
 * not by name.
 */
package com.galtaza.activity.register;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Registration data passed between screens as a Parcelable. Only the fields written in
 * writeToParcel survive the trip. openId and openType come back as null and 0.
 */
public class RegisterDataCell implements Parcelable {
    public String username;
    public String password;

    /**
     * sex starts at -1, and the birth fields and height start at 0; those values round-trip
     * unchanged if they are never set.
     */
    public int sex = -1;
    public String authCode;

    public int birthYear = 0;
    public int birthMonth = 0;
    public int birthDay = 0;

    public int province;
    public int city;
    public int height = 0;
    public int marriage;
    public int education;
    public int salary;
    public int countD;
    public int scoreA;
    public int scoreB;
    public int scoreC;
    public String nickname;
    public String introduce;

    /**
     * 不写入 Parcel
     */
    public String openId;

    /**
     * 不写入 Parcel
     */
    public int openType = 0;

    public static final Parcelable.Creator<RegisterDataCell> CREATOR = new CellCreator();
    /**
     * A raw Parcelable.Creator, so createFromParcel and newArray are typed as Object and delegate
     * to the typed helpers below.
     */
    static class CellCreator implements Parcelable.Creator {
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        public Object[] newArray(int size) {
            return createArray(size);
        }

        public RegisterDataCell readFromParcel(Parcel source) {
            RegisterDataCell cell = new RegisterDataCell();
            // Reads must match writeToParcel one for one: two strings, then sex, then authCode,
            // and so on. Inserting or reordering a field on one side only shifts every later value
            // into the wrong field.
            cell.username = source.readString();
            cell.password = source.readString();
            cell.sex = source.readInt();
            cell.authCode = source.readString();
            cell.birthYear = source.readInt();
            cell.birthMonth = source.readInt();
            cell.birthDay = source.readInt();
            cell.province = source.readInt();
            cell.city = source.readInt();
            cell.height = source.readInt();
            cell.marriage = source.readInt();
            cell.education = source.readInt();
            cell.salary = source.readInt();
            cell.countD = source.readInt();
            cell.scoreA = source.readInt();
            cell.scoreB = source.readInt();
            cell.scoreC = source.readInt();
            cell.nickname = source.readString();
            cell.introduce = source.readString();
            return cell;
        }

        public RegisterDataCell[] createArray(int size) {
            return new RegisterDataCell[size];
        }
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so unset strings arrive as null on the reading side.
        dest.writeString(username);
        dest.writeString(password);
        dest.writeInt(sex);
        dest.writeString(authCode);
        dest.writeInt(birthYear);
        dest.writeInt(birthMonth);
        dest.writeInt(birthDay);
        dest.writeInt(province);
        dest.writeInt(city);
        dest.writeInt(height);
        dest.writeInt(marriage);
        dest.writeInt(education);
        dest.writeInt(salary);
        dest.writeInt(countD);
        dest.writeInt(scoreA);
        dest.writeInt(scoreB);
        dest.writeInt(scoreC);
        dest.writeString(nickname);
        dest.writeString(introduce);
    }
}
