/*
 * Holds a single demand-response enabled flag, which stays false unless set through the
 * one-argument constructor.
 */
package com.selvevo.shared.model;

public class DemandResponseSettings {

	boolean enabled;
	
	public DemandResponseSettings() {
		
	}
	
	public DemandResponseSettings(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
}
