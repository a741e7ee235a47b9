package com.selvevo.shared.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.selvevo.shared.R;

/**
 * An EditText in one of the app's fonts, chosen by the typeface and typeface_style attributes.
 */
public class CustomEditText extends EditText {

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray values = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomEditText, 0, 0);
		setTypeface(CustomFonts.getCustomFont(context, values.getInteger(R.styleable.CustomEditText_typeface, 0),
				values.getInteger(R.styleable.CustomEditText_typeface_style, CustomFonts.regular)));
		values.recycle();
	}
}
