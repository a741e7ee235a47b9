package com.selvevo.shared.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * A NumberPicker whose range is the list of values it displays.
 */
public class CustomNumberPicker extends NumberPicker {

	public CustomNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setDisplayedValues(String[] displayedValues) {
		// The old values must fit the new range while it changes.
		super.setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(displayedValues == null ? 0 : displayedValues.length - 1);
		super.setDisplayedValues(displayedValues);
	}
}
