/*
 * Carries seven integer ids, from location through house, across an Android Parcel. writeToParcel
 * writes them in a fixed order. The CREATOR's readFromParcel rebuilds a new instance by reading
 * them back in that order, and the generic createFromParcel and newArray only hand off to the
 * typed helpers.
 */
package com.galtaza.activity.homepage;

import android.os.Parcel;
import android.os.Parcelable;

public class EditInformationDataCell implements Parcelable {
	/**
	 * Must stay a public static field named CREATOR, because Android looks up the unparcelling
	 * factory by that name.
	 */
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
			// Same order as writeToParcel: locationId through houseId.
			editInfo.locationId=arg0.readInt();
			editInfo.subLocationId=arg0.readInt();
			editInfo.childId=arg0.readInt();
			editInfo.salaryId=arg0.readInt();
			editInfo.careerId=arg0.readInt();
			editInfo.carId=arg0.readInt();
			editInfo.houseId=arg0.readInt();
			return editInfo;
		}

		public EditInformationDataCell[] newCellArray(int arg0) {
			return new EditInformationDataCell[arg0];
		}
	};
	/**
	 * Public fields start at 0 on a new instance. Their order in the Parcel is set by
	 * writeToParcel, not by the order they are declared in.
	 */
	public int locationId;
	public int subLocationId;
	public int childId;
	public int salaryId;
	public int careerId;
	public int carId;
	public int houseId;

	/**
	 * Returns 0 because only ints are written, so the Parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel arg0, int arg1) {
		arg0.writeInt(locationId);
		arg0.writeInt(subLocationId);
		arg0.writeInt(childId);
		arg0.writeInt(salaryId);
		arg0.writeInt(careerId);
		arg0.writeInt(carId);
		arg0.writeInt(houseId);
		
	}
}
