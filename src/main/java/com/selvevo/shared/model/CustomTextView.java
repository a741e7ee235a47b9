package com.selvevo.shared.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selvevo.shared.R;

/**
 * A TextView in one of the app's fonts, chosen by the typeface and typeface_style attributes.
 */
public class CustomTextView extends TextView {

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray values = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomTextView, 0, 0);
		setTypeface(CustomFonts.getCustomFont(context, values.getInteger(R.styleable.CustomTextView_typeface, 0),
				values.getInteger(R.styleable.CustomTextView_typeface_style, CustomFonts.regular)));
		values.recycle();
	}
}
