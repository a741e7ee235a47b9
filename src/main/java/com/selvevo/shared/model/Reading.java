/*
 * Power reading that travels between Android components as a Parcelable, written as epochSeconds
 * then power.
 */
package com.selvevo.shared.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One power reading: when, in epoch seconds, and how much. A power of -1 marks a gap.
 */
public class Reading implements Parcelable {
	public long epochSeconds;
	public long power;

	public Reading(long epochSeconds, long power) {
		this.epochSeconds = epochSeconds;
		this.power = power;
	}

	@Override
	public String toString() {
		// A reading at 60 seconds with power 250 prints as "60:250".
		return epochSeconds + ":" + power;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(epochSeconds);
		parcel.writeLong(power);
	}

	public static final Parcelable.Creator<Reading> CREATOR = new Parcelable.Creator<Reading>() {
		@Override
		public Reading createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first readLong fills epochSeconds,
			// matching the order writeToParcel uses.
			return new Reading(in.readLong(), in.readLong());
		}

		@Override
		public Reading[] newArray(int size) {
			return new Reading[size];
		}
	};
}
