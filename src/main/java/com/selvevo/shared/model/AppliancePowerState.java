/*
 * On or off state of one appliance; the one-argument constructor leaves id at 0.
 */
package com.selvevo.shared.model;

public class AppliancePowerState {
	public int id;
	public boolean isPoweredOn;

	public AppliancePowerState() {
	}

	public AppliancePowerState(boolean isPoweredOn) {
		this.isPoweredOn = isPoweredOn;
	}
}
