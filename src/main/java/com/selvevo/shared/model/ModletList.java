/*
 * Wrapper holding an array of Modlet records in its modlets field.
 */
package com.selvevo.shared.model;

public class ModletList {
	public Modlet[] modlets;
}
