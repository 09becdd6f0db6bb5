package com.galtaza.activity.register;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Registration data passed between screens as a Parcelable. Only the fields written in
 * writeToParcel survive the trip. unusedText and unusedCount come back as null and 0.
 */
public class RegisterDataCell implements Parcelable {
    public String userName;
    public String userAddress;

    public int userType = -1;
    public String userCode;

    public int levelOne = 0;
    public int levelTwo = 0;
    public int levelThree = 0;

    public int statusFlagA;
    public int statusFlagB;
    public int statusFlagC = 0;
    public int countA;
    public int countB;
    public int countC;
    public int countD;
    public int scoreA;
    public int scoreB;
    public int scoreC;
    public String noteText;
    public String remarkText;

    /**
     * 不写入 Parcel
     */
    public String unusedText;

    /**
     * 不写入 Parcel
     */
    public int unusedCount = 0;

    /**
     * Android looks up this field by the exact name CREATOR when it rebuilds the object from a
     * Parcel.
     */
    public static final Parcelable.Creator<RegisterDataCell> CREATOR = new CellCreator();
    static class CellCreator implements Parcelable.Creator {
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        public Object[] newArray(int size) {
            return createArray(size);
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Adding, removing or
         * reordering a field on only one side shifts every later value into the wrong field.
         */
        public RegisterDataCell readFromParcel(Parcel source) {
            RegisterDataCell cell = new RegisterDataCell();
            cell.userName = source.readString();
            cell.userAddress = source.readString();
            cell.userType = source.readInt();
            cell.userCode = source.readString();
            cell.levelOne = source.readInt();
            cell.levelTwo = source.readInt();
            cell.levelThree = source.readInt();
            cell.statusFlagA = source.readInt();
            cell.statusFlagB = source.readInt();
            cell.statusFlagC = source.readInt();
            cell.countA = source.readInt();
            cell.countB = source.readInt();
            cell.countC = source.readInt();
            cell.countD = source.readInt();
            cell.scoreA = source.readInt();
            cell.scoreB = source.readInt();
            cell.scoreC = source.readInt();
            cell.noteText = source.readString();
            cell.remarkText = source.readString();
            return cell;
        }

        public RegisterDataCell[] createArray(int size) {
            return new RegisterDataCell[size];
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with readFromParcel. Strings and ints are read back by position,
        // not by name.
        dest.writeString(userName);
        dest.writeString(userAddress);
        dest.writeInt(userType);
        dest.writeString(userCode);
        dest.writeInt(levelOne);
        dest.writeInt(levelTwo);
        dest.writeInt(levelThree);
        dest.writeInt(statusFlagA);
        dest.writeInt(statusFlagB);
        dest.writeInt(statusFlagC);
        dest.writeInt(countA);
        dest.writeInt(countB);
        dest.writeInt(countC);
        dest.writeInt(countD);
        dest.writeInt(scoreA);
        dest.writeInt(scoreB);
        dest.writeInt(scoreC);
        dest.writeString(noteText);
        dest.writeString(remarkText);
    }
}
