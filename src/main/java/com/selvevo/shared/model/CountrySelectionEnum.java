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
	 * Despite its name, this matches the numeric value. Unknown codes, for example 3, return null.
	 */
	public static CountrySelectionEnum findByAbbr(int abbr) {
		for (CountrySelectionEnum v : values()) {
			if (v.getValue() == abbr) {
				return v;
			}
		}
		return null;
	}
}
