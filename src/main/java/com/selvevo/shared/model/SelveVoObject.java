package com.selvevo.shared.model;

/**
 * The id and name that every server object carries.
 */
public class SelveVoObject {
	public int id;
	public String name;
}
