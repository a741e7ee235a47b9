package com.selvevo.shared.model;

public class Appliance extends SelveVoObject implements Comparable<Appliance> { 
	 
	 
	/**
	 * Sorts ascending by id alone; explicit comparisons instead of subtraction cannot overflow for
	 * ids far apart.
	 */
	@Override
	public int compareTo(Appliance compareObject) {
	    //ascending order
	    return this.id < compareObject.id ? -1 : this.id == compareObject.id ? 0 : 1;
	}
	
	public Integer thermostatId;	// null if not associated with a thermostat
	public Integer modletId;	// null if not associated with a modlet
	public SelveVoObject location;
	public Boolean isModletBN;
	public boolean isPluggedIn;
	public boolean isPoweredOn;
	public boolean hasEnabledCurrentOrFutureDrEvents; // True if any current or future DR event is enabled for the given Modlet
	public boolean hasAnyCurrentOrFutureDrEvents;
	
	public String modletMacAddress;
	public SelveVoObject applianceType;
	
	public boolean dongleIsOK;
	public boolean modletIsOK;
	public boolean remoteIsOK;
	public boolean isThermostatted;
	
	/**
	 * These temperatures are nullable Integers, so unbox only after a null check.
	 */
	public Integer temperature;
	public Integer targetTemperature;
	/**
	 * Each record holds average power or total energy over 24 hours, a week and a month.
	 */
	public EnergyRecord averagePower;
	public EnergyRecord totalEnergy;
	
	/**
	 *  This object is used as one of the fields inside another object, to contain information about appliance level aggregate power usage statistics.
	 */
	public static class EnergyRecord {
		public double last24hrs;
		public double lastWeek;
		public double lastMonth;
	}

} // end of Appliance class
