/*
 * Holds twelve integer profile-detail values and carries them through an Android Parcel.
 * writeToParcel writes each value as one int, from body to marriagePlan. The CREATOR builds a
 * fresh instance and reads the ints back in that same sequence. The Parcel stores only raw ints,
 * so what each number stands for has to be agreed between the screens that read and write it.
 */
package com.galtaza.activity.homepage;

import android.os.Parcel;
import android.os.Parcelable;

public class EditDetailsDataCell implements Parcelable {
	/**
	 * Raw-typed Creator: createFromParcel and newArray return Object and hand off to the typed
	 * helpers readFromParcel and newCellArray below. The system finds this field by the name
	 * CREATOR, so it must stay public, static and named exactly that.
	 */
	public static final Parcelable.Creator<EditDetailsDataCell> CREATOR=new Parcelable.Creator(){
		public EditDetailsDataCell readFromParcel(Parcel arg0) {
			EditDetailsDataCell editDetails =new EditDetailsDataCell();
			// Reads follow the writeToParcel order from body to marriagePlan. A field added, dropped
			// or swapped on one side only shifts every later value.
			editDetails.body=arg0.readInt();
			editDetails.household=arg0.readInt();
			editDetails.householdSub=arg0.readInt();
			editDetails.hometown=arg0.readInt();
			editDetails.hometownSub=arg0.readInt();
			editDetails.companyType=arg0.readInt();
			editDetails.workState=arg0.readInt();
			editDetails.smoke=arg0.readInt();
			editDetails.drink=arg0.readInt();
			editDetails.money=arg0.readInt();
			editDetails.childPlan=arg0.readInt();
			editDetails.marriagePlan=arg0.readInt();
			return editDetails;
		}

		public EditDetailsDataCell[] newCellArray(int arg0) {
			return new EditDetailsDataCell[arg0];
		}

		@Override
		public Object createFromParcel(Parcel arg0) {
			return readFromParcel(arg0);
		}

		@Override
		public Object[] newArray(int size) {
			return newCellArray(size);
		}
		
	};
	
	/**
	 * Returns 0 because only plain ints are written, with no file descriptors or other special
	 * objects.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel arg0, int arg1) {
		arg0.writeInt(body);
		arg0.writeInt(household);
		arg0.writeInt(householdSub);
		arg0.writeInt(hometown);
		arg0.writeInt(hometownSub);
		arg0.writeInt(companyType);
		arg0.writeInt(workState);
		arg0.writeInt(smoke);
		arg0.writeInt(drink);
		arg0.writeInt(money);
		arg0.writeInt(childPlan);
		arg0.writeInt(marriagePlan);
	}
	
	/**
	 * An instance built by the no-arg constructor in readFromParcel starts with every field at 0
	 * until the reads fill it.
	 */
	public int body;			
	public int household;			
	public int householdSub;			
	public int hometown;			
	public int hometownSub;			
	public int companyType;			
	public int workState;			
	public int smoke;			
	public int drink;			
	public int money;			
	public int childPlan;			
	public int marriagePlan;			
}
