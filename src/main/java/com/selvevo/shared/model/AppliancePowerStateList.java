/*
 * Wraps an array of power states; null until assigned.
 */
package com.selvevo.shared.model;

public class AppliancePowerStateList {
	public AppliancePowerState[] appliancePowerStates;
}
