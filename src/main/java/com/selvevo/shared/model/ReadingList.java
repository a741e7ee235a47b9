/*
 * Holds energy readings for one time period and passes them between Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor mirror each other field by field,
 * and the platform calls CREATOR to rebuild an instance. A Parcel carries no field names, so the
 * order of writes must match the order of reads exactly.
 */
package com.selvevo.shared.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvevo.shared.communication.SelveVoClient;

import java.util.Arrays;

public class ReadingList extends SelveVoObject implements Parcelable {

	public SelveVoClient.TimePeriod timePeriod;
	public double[] totalEnergy;
	public double averagePower;
	public String appliances;
	public String startDate;
	public String endDate;
	public Reading[] readings;
	public int[] filteredAppliances;
	
	public ReadingList() {
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes fields in a fixed order that the private constructor reads back; a new field has to
	 * go in at the same spot in both.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeSerializable(timePeriod);
		parcel.writeDoubleArray(totalEnergy);
		parcel.writeDouble(averagePower);
		parcel.writeString(appliances);
		parcel.writeString(startDate);
		parcel.writeString(endDate);
		// Each Reading is written through its own Parcelable code with no flags and rebuilt by
		// Reading.CREATOR; a null array is written as a marker and comes back as null.
		parcel.writeTypedArray(readings, 0);
		parcel.writeIntArray(filteredAppliances);
	}

	@Override
	public String toString() {
		return 
			"TimePeriod: " + timePeriod.toString() + "; "
				+ "TotalEnergy: " + Arrays.toString(totalEnergy) + "; "
				+ "AveragePower: " + averagePower + "; "
				+ "Appliances: " + appliances + "; "
				+ "StartDate: " + startDate + "; "
				+ "EndDate" + endDate + "; "
				+ "Readings: " + Arrays.toString(readings) + "; "
				+ "FilteredAppliances: " + Arrays.toString(filteredAppliances) + ";";
	}
	
	/**
	 * Required by the Parcelable contract; the platform looks up this static field to rebuild
	 * ReadingList objects and arrays of them.
	 */
	public static final Parcelable.Creator<ReadingList> CREATOR = new Parcelable.Creator<ReadingList>() {
        @Override
        public ReadingList createFromParcel(Parcel in) {
            return new ReadingList(in);
        }

        @Override
        public ReadingList[] newArray(int size) {
            return new ReadingList[size];
        }
    };

    private ReadingList(Parcel in) {
    	// readSerializable returns an Object, so this cast has to match the type written first in
    	// writeToParcel.
    	timePeriod = (SelveVoClient.TimePeriod) in.readSerializable();
    	totalEnergy = in.createDoubleArray();
    	averagePower = in.readDouble();
    	appliances = in.readString();
    	startDate = in.readString();
    	endDate = in.readString();
    	readings = in.createTypedArray(Reading.CREATOR);
    	filteredAppliances = in.createIntArray();
    }
}
