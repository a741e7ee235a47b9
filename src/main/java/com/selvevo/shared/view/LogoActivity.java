package com.selvevo.shared.view;

import android.content.Intent;
import android.os.Bundle;

/**
 * The app's entry screen. It hands over to LoginActivity, which signs in or continues a stored
 * session, and finishes so that Back from the sign-in screen leaves the app.
 */
public class LogoActivity extends BaseActivity {

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}
