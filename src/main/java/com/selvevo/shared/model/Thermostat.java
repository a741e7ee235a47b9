/*
 * Holds the status of one thermostat and formats its temperatures for display. Demand-response
 * state is kept as an ordinal in drStatus and read back through the cached DrStatuses array.
 * Temperature strings use the scale chosen in SmartACView.temperatureFormat and treat stored
 * values as Fahrenheit.
 */
package com.selvevo.shared.model;

import com.selvevo.shared.view.SmartACView;

/**
 * 
 * @Thermostat
 * Data format, Holds data for thermostats.
 *
 */
public class Thermostat {

	/**
	 * Cached copy of the enum values, so the status checks can index by ordinal without calling
	 * values() each time.
	 */
	private final DrStatuses[] DrStatusValues = DrStatuses.values(); 
	
	public String appName;
	public String macAddress;
	public int applianceId;
    public int id;
    public int drStatus = 0;//use ordinal values from DR Statuses enum listed below
    public boolean dongleIsOK;
	public boolean thermState;
	public boolean thermPending;
	public int currentT;
	public int targetT;
	public boolean targPending;
	public int lastTempReading;
	public int lastMinReading;
	public boolean heatingEnabled;
	public boolean modletBNIsOK;
	public boolean remoteIsOK;
	public String thermStateString;
	
	public enum DrStatuses{
		NONE,
		OPTED_OUT,
		OPTED_IN,
	}
	
	public boolean hasAnyCurrentOrFutureDrEvents() {
		// The length check keeps an out-of-range drStatus from throwing; for example, drStatus 5
		// returns false instead of indexing past the three statuses.
		return (DrStatusValues.length > drStatus) && (DrStatusValues[drStatus] != DrStatuses.NONE);
	}
	
	public boolean hasEnabledCurrentOrFutureDrEvents() {
		return (DrStatusValues.length > drStatus) && (DrStatusValues[drStatus] == DrStatuses.OPTED_IN);
	}
	
	public void updateDrStatus(boolean isDrEnabled) {
		// Sets only OPTED_IN (2) or OPTED_OUT (1) and never goes back to NONE.
		drStatus = (isDrEnabled) ? (DrStatuses.OPTED_IN.ordinal()) : (DrStatuses.OPTED_OUT.ordinal());
	}
	
	public String getTargetTemperature(){
		// Integer math truncates toward zero: targetT 75 gives 43*5=215, then 215/9=23, so the
		// text reads 23C.
		int celsiusValue =(targetT-32)*5/9;
		StringBuffer str = new StringBuffer();
		str.append(SmartACView.temperatureFormat == SmartACView.E_TemperatureScale_Fahrenheit ? targetT : celsiusValue);
		str.append(SmartACView.temperatureFormat == SmartACView.E_TemperatureScale_Fahrenheit ? "F":"C");
		return str.toString();
	}
	
	public String getTargetTemperatureWithoutUnit(){
		int celsiusValue =(targetT-32)*5/9;
		StringBuffer str = new StringBuffer();
		str.append(SmartACView.temperatureFormat == SmartACView.E_TemperatureScale_Fahrenheit ?   targetT  : celsiusValue);
		return str.toString();
	}
	
public String getCurrentTemperature(){
	int celsiusValue =(currentT-32)*5/9;
	StringBuffer str = new StringBuffer();
		str.append(SmartACView.temperatureFormat == SmartACView.E_TemperatureScale_Fahrenheit ? currentT : celsiusValue);
	    str.append(SmartACView.temperatureFormat == SmartACView.E_TemperatureScale_Fahrenheit ? "F":"C");
		return str.toString();
	}

}
