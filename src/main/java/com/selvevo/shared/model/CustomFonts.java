/*
 * Resolves a font-family code and a style code to an Android Typeface loaded from the app's
 * assets. Each face is cached in its own static field, so later calls with the same pair reuse it
 * instead of reading the asset again. Callers pass plain ints, such as the values
 * CustomToggleButton reads from layout attributes. An unrecognised family code is treated as PT
 * Sans, and an unrecognised style as regular.
 */
package com.selvevo.shared.model;

import android.content.Context;
import android.graphics.Typeface;

public class CustomFonts {

	// constants
	private static final int PT_SANS = 0;
	/**
	 * Family codes are compared in getCustomFont; the private ones can only be reached by passing
	 * the raw integer, as CustomToggleButton does with its typeface attribute.
	 */
	private static final int ROBOTO_SLAB = 1;
	private static final int NEVIS = 2;
	private static final int QUICKSAND = 3;
	public static final int OPENSANS = 4;
	
	/**
	 * Style codes are the inner switch key; a family with no case for a style gets its regular
	 * face, so ROBOTO_SLAB with italic (2) returns RobotoSlab-Regular.
	 */
	public static final int regular = 0;
	public static final int bold = 1;
	public static final int italic = 2;
	public static final int bold_italic = 3;
	
	// references
	private static Typeface pt_sans_typeface_instance = null;
	/**
	 * Each static slot holds one loaded face; null means not yet loaded, and a slot stays filled
	 * once set.
	 */
	private static Typeface pt_sans_typeface_bold_instance = null;
	private static Typeface pt_sans_typeface_italic_instance = null;
	private static Typeface pt_sans_typeface_bold_italic_instance = null;
	
	private static Typeface roboto_slab_typeface_instance = null;
	private static Typeface roboto_slab_typeface_bold_instance = null;
	/**
	 * Nevis and Quicksand have a single face each, so the style argument is ignored for them.
	 */
	private static Typeface nevis_typeface_bold_instance = null;
	private static Typeface quicksand_typeface_bold_instance = null;
	private static Typeface opensans_bold_instance = null;
	private static Typeface opensans_bolditalic_instance = null;
	private static Typeface opensans_italic_instance = null;
	private static Typeface opensans_regular_instance = null;
	
	/**
	 * Returns the cached face for the family and style pair, loading it from assets through the
	 * context only on first use. Example: (OPENSANS=4, bold_italic=3) loads
	 * OpenSans-BoldItalic.ttf once, and every later call with that pair returns the same instance.
	 */
	public static Typeface getCustomFont(Context context, int typeFace, int typeFaceStyle) {
		
		Typeface ret = null;
		
		switch (typeFace) {
		
		case (ROBOTO_SLAB):
			switch (typeFaceStyle) {
			case bold:
				if (roboto_slab_typeface_bold_instance == null) {
					roboto_slab_typeface_bold_instance = Typeface.createFromAsset(context.getAssets(), "RobotoSlab-Bold.ttf");
				}
				ret = roboto_slab_typeface_bold_instance;
				break;
			case regular:
			// Regular and any unknown style share this branch and the regular face.
			default:
				if (roboto_slab_typeface_instance == null) {
					roboto_slab_typeface_instance = Typeface.createFromAsset(context.getAssets(), "RobotoSlab-Regular.ttf");
				}
				ret = roboto_slab_typeface_instance;
				break;
			}
			break;
		case NEVIS:
			if (nevis_typeface_bold_instance == null) {
				nevis_typeface_bold_instance = Typeface.createFromAsset(context.getAssets(), "nevis.ttf");
			}
			ret = nevis_typeface_bold_instance;
			break;
		case QUICKSAND:
			if (quicksand_typeface_bold_instance == null) {
				quicksand_typeface_bold_instance = Typeface.createFromAsset(context.getAssets(), "Quicksand-Bold.ttf");
			}
			ret = quicksand_typeface_bold_instance;
			break;
		case OPENSANS:
			switch (typeFaceStyle) {
			case bold:
				if (opensans_bold_instance == null) {
					opensans_bold_instance = Typeface.createFromAsset(context.getAssets(), "OpenSans-Bold.ttf");
				}
				ret = opensans_bold_instance;
				break;
			case italic:
				if (opensans_italic_instance == null) {
					opensans_italic_instance = Typeface.createFromAsset(context.getAssets(), "OpenSans-Italic.ttf");
				}
				ret = opensans_italic_instance;
				break;
			case bold_italic:
				if (opensans_bolditalic_instance == null) {
					opensans_bolditalic_instance = Typeface.createFromAsset(context.getAssets(), "OpenSans-BoldItalic.ttf");
				}
				ret = opensans_bolditalic_instance;
				break;
			case regular:
			default:
				if (opensans_regular_instance == null) {
					opensans_regular_instance = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");
				}
				ret = opensans_regular_instance;
				break;
			}
			break;
		case PT_SANS:
		// Unknown family codes, for example 7, land here and get PT Sans in the requested style.
		default:
			switch (typeFaceStyle) {
			case bold:
				if (pt_sans_typeface_bold_instance == null) {
					pt_sans_typeface_bold_instance = Typeface.createFromAsset(context.getAssets(), "PT_Sans-Web-Bold.ttf");
				}
				ret = pt_sans_typeface_bold_instance;
				break;
			case italic:
				if (pt_sans_typeface_italic_instance == null) {
					pt_sans_typeface_italic_instance = Typeface.createFromAsset(context.getAssets(), "PT_Sans-Web-Italic.ttf");
				}
				ret = pt_sans_typeface_italic_instance;
				break;
			case bold_italic:
				if (pt_sans_typeface_bold_italic_instance == null) {
					pt_sans_typeface_bold_italic_instance = Typeface.createFromAsset(context.getAssets(), "PT_Sans-Web-BoldItalic.ttf");
				}
				ret = pt_sans_typeface_bold_italic_instance;
				break;
			case regular:
			default:
				if (pt_sans_typeface_instance == null) {
					pt_sans_typeface_instance = Typeface.createFromAsset(context.getAssets(), "PT_Sans-Web-Regular.ttf");
				}
				ret = pt_sans_typeface_instance;
				break;
			}
			break;
		}
		
		// load the default if something went wrong
		if (ret == null) {
			// A face created here is not stored in any slot, so it is loaded again each time this
			// branch runs.
			ret = Typeface.createFromAsset(context.getAssets(), "PT_Sans-Web-Regular.ttf");
		}
		
		return ret;
		
	}
	
}
