/*
 * Carries one target temperature, set at construction and still publicly writable.
 */
package com.selvevo.shared.model;

public class TargetTemperatureInfo {
	public int targetTemperature;

	public TargetTemperatureInfo(int targetTemperature) {
		this.targetTemperature = targetTemperature;
	}
}
