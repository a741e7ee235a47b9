/*
 * Wraps an appliances array; the field stays null until assigned.
 */
package com.selvevo.shared.model;

public class ApplianceList {
	public Appliance[] appliances;
}
