package com.galtaza.activity.homepage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Twelve ints carried between screens. writeToParcel and CREATOR must handle the fields in the
 * same order, since a Parcel stores values by position and not by name.
 */
public class EditDetailsDataCell implements Parcelable {
	public static final Parcelable.Creator<EditDetailsDataCell> CREATOR=new Parcelable.Creator(){
		public EditDetailsDataCell readFromParcel(Parcel arg0) {
			EditDetailsDataCell editDetails =new EditDetailsDataCell();
			// Reads follow the writeToParcel order from value1 to value12. A field added, dropped
			// or swapped on one side only shifts every later value.
			editDetails.value1=arg0.readInt();
			editDetails.value2=arg0.readInt();
			editDetails.value3=arg0.readInt();
			editDetails.value4=arg0.readInt();
			editDetails.value5=arg0.readInt();
			editDetails.value6=arg0.readInt();
			editDetails.value7=arg0.readInt();
			editDetails.value8=arg0.readInt();
			editDetails.value9=arg0.readInt();
			editDetails.value10=arg0.readInt();
			editDetails.value11=arg0.readInt();
			editDetails.value12=arg0.readInt();
			return editDetails;
		}

		public EditDetailsDataCell[] newCellArray(int arg0) {
			return new EditDetailsDataCell[arg0];
		}

		@Override
		public Object createFromParcel(Parcel arg0) {
			// Delegates to the typed reader so both paths build the object the same way.
			return readFromParcel(arg0);
		}

		@Override
		public Object[] newArray(int size) {
			return newCellArray(size);
		}
		
	};
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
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
		arg0.writeInt(value8);
		arg0.writeInt(value9);
		arg0.writeInt(value10);
		arg0.writeInt(value11);
		arg0.writeInt(value12);
	}
	
	public int value1;			
	public int value2;			
	public int value3;			
	public int value4;			
	public int value5;			
	public int value6;			
	public int value7;			
	public int value8;			
	public int value9;			
	public int value10;			
	public int value11;			
	public int value12;			
}
