/*
 * Plain public-field record of one Modlet; boxed types let each value be null.
 */
package com.selvevo.shared.model;

public class Modlet {
	public Integer id;
	public String name;
	public Integer thermostatId;
	public String macAddress;
	public Boolean isModletBN;
}
