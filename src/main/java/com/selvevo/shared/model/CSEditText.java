package com.selvevo.shared.model;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A CustomEditText whose cursor can be hidden, so that one field of a group shows it.
 */
public class CSEditText extends CustomEditText {

	public CSEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHideCursor(boolean hide) {
		setCursorVisible(!hide);
	}
}
