/*
 * Wraps an alerts array; the field stays null until assigned.
 */
package com.selvevo.shared.model;

public class AlertList {
	public Alert[] alerts;
}
