/*
 * Holds an array of thermostats in its single public field.
 */
package com.selvevo.shared.model;

public class ThermostatList {
	public Thermostat[] thermostats;
}
