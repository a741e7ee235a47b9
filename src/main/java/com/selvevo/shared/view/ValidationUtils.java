package com.selvevo.shared.view;

import java.util.regex.Pattern;

/**
 * Checks for the sign-up forms. The fields are upper-cased as they are typed, so the checks
 * accept either case.
 */
public class ValidationUtils {

	private static final Pattern EMAIL = Pattern.compile(
			"^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * True for a single address of the form name@domain.tld.
	 */
	public static boolean validateEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
