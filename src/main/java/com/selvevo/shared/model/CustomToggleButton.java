/*
 * A ToggleButton whose text typeface comes from two custom XML attributes, a family code and a
 * style code. Both are resolved through CustomFonts.getCustomFont.
 */
package com.selvevo.shared.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.selvevo.shared.R;

public class CustomToggleButton extends ToggleButton {

	// constants
	private static final int PT_SANS = 0;
	
	public CustomToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	    parseAttributes(context, attrs);
	}
	
	    public CustomToggleButton(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        parseAttributes(context, attrs);
	    }
	 
	    /**
	     * Built from code with no attributes, so parseAttributes is skipped and the button keeps
	     * the stock ToggleButton typeface instead of PT Sans.
	     */
	    public CustomToggleButton(Context context) {
	        super(context);
	    }
	 
	    /**
	     * Parse the styleable attributes from xml
	     * @param context
	     * @param attrs
	     */
	    private void parseAttributes(Context context, AttributeSet attrs) {
	    	// Reads only the attributes in attrs, with no default style attribute or resource.
	    	TypedArray values = context.getTheme().obtainStyledAttributes(
	                attrs, R.styleable.CustomToggleButton, 0, 0);
	    	
	    	// Missing attributes fall back to family 0 (PT Sans) and the regular style, using the
	    	// same codes as CustomFonts.
	    	int typeface = values.getInteger(R.styleable.CustomToggleButton_typeface, PT_SANS);
	    	int textStyle = values.getInteger(R.styleable.CustomToggleButton_typeface_style, CustomFonts.regular);
	    	
	    	setTypeface(CustomFonts.getCustomFont(context, typeface, textStyle));
	    }
		
	}
