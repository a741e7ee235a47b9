package com.selvevo.shared.view.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selvevo.shared.R;
import com.selvevo.shared.view.BaseActivity;

/**
 * Shows the terms of use. Agreeing stores "agreedToTerms" in the "onboardViewed" preferences,
 * which the sign-up form reads on its next resume to submit itself; Back leaves without agreeing.
 */
public class TermsWebViewActivity extends BaseActivity {

	/**
	 * Set with the Java system property selvevo.terms.url.
	 */
	public static final String TERMS_URL = System.getProperty("selvevo.terms.url", "https://primary.example/terms");

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		WebView webView = new WebView(this);
		// Links inside the terms open in this view instead of a browser.
		webView.setWebViewClient(new WebViewClient());
		layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		Button agree = new Button(this);
		agree.setText(R.string.agree);
		agree.setOnClickListener(v -> {
			SharedPreferences prefs = getSharedPreferences("onboardViewed", Context.MODE_PRIVATE);
			prefs.edit().putBoolean("agreedToTerms", true).commit();
			finish();
		});
		layout.addView(agree, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(layout);
		webView.loadUrl(TERMS_URL);
	}
}
