/*
 * Carries a validation outcome: the message constructor marks it invalid, and the no-argument one
 * marks it valid with an empty message.
 */
package com.selvevo.shared.model;

public class SelveVoValidationResult {

	public boolean isValid;
	public String errorMessage;
	
	public SelveVoValidationResult(String errorMessage) {
		this.isValid = false;
		this.errorMessage = errorMessage;
	}
	
	public SelveVoValidationResult() {
		this.isValid = true;
		this.errorMessage = "";
	}
	
}
