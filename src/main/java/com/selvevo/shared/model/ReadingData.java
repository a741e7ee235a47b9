package com.selvevo.shared.model;

/**
 * The readings of one appliance.
 */
public class ReadingData {
	public int applianceId;
	public Reading[] readings;
}
