package com.galtaza.activity.homepage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Seven ints written and read in the same fixed order. The Parcel has no field names or version,
 * so both sides must change together.
 */
public class EditInformationDataCell implements Parcelable {
	public static final Parcelable.Creator<EditInformationDataCell> CREATOR=new Parcelable.Creator(){

		@Override
		public Object createFromParcel(Parcel arg0) {
			return readFromParcel(arg0);
		}

		@Override
		public Object[] newArray(int arg0) {
			
			return newCellArray(arg0);
		}
		
		public EditInformationDataCell readFromParcel(Parcel arg0) {
			EditInformationDataCell editInfo=new EditInformationDataCell();
			// Same order as writeToParcel: value1 through value7.
			editInfo.value1=arg0.readInt();
			editInfo.value2=arg0.readInt();
			editInfo.value3=arg0.readInt();
			editInfo.value4=arg0.readInt();
			editInfo.value5=arg0.readInt();
			editInfo.value6=arg0.readInt();
			editInfo.value7=arg0.readInt();
			return editInfo;
		}

		public EditInformationDataCell[] newCellArray(int arg0) {
			return new EditInformationDataCell[arg0];
		}
	};
	public int value1;
	public int value2;
	public int value3;
	public int value4;
	public int value5;
	public int value6;
	public int value7;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel arg0, int arg1) {
		arg0.writeInt(value1);
		arg0.writeInt(value2);
		arg0.writeInt(value3);
		arg0.writeInt(value4);
		arg0.writeInt(value5);
		arg0.writeInt(value6);
		arg0.writeInt(value7);
		
	}
}
