package com.selvevo.shared.model;

public enum CountrySelectionEnum {
	Canada(1), UnitedStates(2);

	private int value;

	private CountrySelectionEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Matches the numeric value. Unknown codes, for example 3, return null.
	 */
	public static CountrySelectionEnum findByValue(int value) {
		for (CountrySelectionEnum v : values()) {
			if (v.getValue() == value) {
				return v;
			}
		}
		return null;
	}
}
