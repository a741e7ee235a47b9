/*
 * Runs the first signup screen, which switches between three panels: a yes/no hardware question, a
 * username-plus-quick-key form, and a five-group registration key form. Each form is checked
 * locally and then sent through SignupAdapter as a task. The listener attached in onResume reads
 * each result and either opens SignupPasswordActivity, moves on to the full key form, or shows an
 * error. The cancel button works as a back button through the same panels, and the TextWatcher
 * methods on the activity move focus across the key groups while the user types.
 */
package com.selvevo.shared.view.Registration;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.ProjectSettings;
import com.selvevo.shared.controller.SignupAdapter;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.model.CSEditText;
import com.selvevo.shared.model.CustomEditText;
import com.selvevo.shared.model.MobileRegistrationUserResponse;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.ValidationUtils;

public class SignupWelcomeActivity extends BaseActivity implements TextWatcher {
	/**
	 * Length of each registration key group, and of the quick key, which is later copied into the
	 * first group.
	 */
	private static final int GROUP_LEN = 5;
	private static final int MAX_KEY_LEN = GROUP_LEN;

	SignupAdapter _signupAdapter;
	View _hardwareCheckView, _quickKeyView, _fullRegKeyView, _loadingBar;
	private LinearLayout haveModletButton;
	private LinearLayout dontHaveModletButton;
	private ImageView cancelButton;
	private View quickKeyNextButton;
	private View fullRegKeyNextButton;

	private CustomEditText quickKeyField;

	private CustomEditText usernameField;

	private CSEditText regKey1EditText, regKey2EditText, regKey3EditText, regKey4EditText, regKey5EditText;
	private CSEditText[] regKeyFields;
	private View regKey5;
	private ScrollView scroll;
	/**
	 * Text length of the focused key group after the previous change. It is shared by all five
	 * groups, and its start value of -2 keeps a first change to empty from moving focus back.
	 */
	private int prevLen = -2;
	/**
	 * Set just before the quick key field trims itself, so the change that setText fires is
	 * skipped instead of being trimmed again; that skipped change clears it.
	 */
	private boolean quickKeyInTextChange = false;
	
	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		setContentView(R.layout.signup_welcome);

		_hardwareCheckView = findViewById(R.id.hardware_check_view);
		_quickKeyView = findViewById(R.id.quick_key_view);
		_fullRegKeyView = findViewById(R.id.full_reg_key_view);
		
		// The hardware question is the starting panel; the cancel handler and the show/hide
		// methods below switch panels by these three visibilities.
		_hardwareCheckView.setVisibility(View.VISIBLE);
		_quickKeyView.setVisibility(View.GONE);
		_fullRegKeyView.setVisibility(View.GONE);
		
		haveModletButton = findViewById(R.id.have_modlet);
		dontHaveModletButton = findViewById(R.id.dont_have_modlet);
		
		usernameField = findViewById(R.id.username);
		usernameField.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
		quickKeyField = findViewById(R.id.quickKey);
		quickKeyField.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
		quickKeyField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
			}
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				if (quickKeyInTextChange) {
					quickKeyInTextChange = false;
				} else {
					String s = charSequence.toString();
					if (s.length() > MAX_KEY_LEN) {
						quickKeyInTextChange = true;
						// Keeps the first group, e.g. "ABCDEFG" becomes "ABCDE".
						quickKeyField.setText(s.substring(0, MAX_KEY_LEN));
					}
				}
			}
			@Override
			public void afterTextChanged(Editable editable) {
				// Keeps the field and the next button under it in view while the user types.
				scroll.scrollTo(0, quickKeyField.getBottom() + quickKeyNextButton.getHeight());
			}
		});
		quickKeyField.setOnEditorActionListener((textView, actionId, keyEvent) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				quickKeyNextButton.callOnClick();
			}
		// Returning false leaves the IME to do its own handling after the click.
		return false;
		});
		
		_loadingBar = findViewById(R.id.signup_welcome_loading_bar);
		_loadingBar.setVisibility(View.INVISIBLE);

		scroll = findViewById(R.id.scroll);
		cancelButton = findViewById(R.id.signup_welcome_cancel_button);
		cancelButton.setOnClickListener(view -> {
			// Steps back one panel: full key to quick key, quick key to the hardware question, and
			// only from the hardware question does it close the activity.
			if (_fullRegKeyView.getVisibility() == View.VISIBLE) {
				showQuickKey();
			} else if (_quickKeyView.getVisibility() == View.VISIBLE) {
				hideKeys();
			} else {
				finish();
			}
		});
		
		quickKeyNextButton = findViewById(R.id.quick_key_next);
		fullRegKeyNextButton = findViewById(R.id.full_reg_key_next);
		fullRegKeyNextButton.setVisibility(View.GONE);

		_signupAdapter = new SignupAdapter(this);

		View regKey1 = _fullRegKeyView.findViewById(R.id.reg1_ll);
		View regKey2 = _fullRegKeyView.findViewById(R.id.reg2_ll);
		View regKey3 = _fullRegKeyView.findViewById(R.id.reg3_ll);
		View regKey4 = _fullRegKeyView.findViewById(R.id.reg4_ll);
		regKey5 = _fullRegKeyView.findViewById(R.id.reg5_ll);
		regKey1EditText = regKey1.findViewById(R.id.reg_key_edit_text_input);
		regKey2EditText = regKey2.findViewById(R.id.reg_key_edit_text_input);
		regKey3EditText = regKey3.findViewById(R.id.reg_key_edit_text_input);
		regKey4EditText = regKey4.findViewById(R.id.reg_key_edit_text_input);
		regKey5EditText = regKey5.findViewById(R.id.reg_key_edit_text_input);

		regKey1EditText.addTextChangedListener(this);
		regKey2EditText.addTextChangedListener(this);
		regKey3EditText.addTextChangedListener(this);
		regKey4EditText.addTextChangedListener(this);
		regKey5EditText.addTextChangedListener(this);
		
		regKey1EditText.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
		regKey2EditText.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
		regKey3EditText.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
		regKey4EditText.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
		regKey5EditText.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
		// Only the last group gets a Done action, which submits like the next button.
		regKey5EditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

		regKey5EditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				fullRegKeyNextButton.callOnClick();
			}
		return false;
		});

		regKeyFields = new CSEditText[] {
				regKey1EditText, regKey2EditText, regKey3EditText, regKey4EditText, regKey5EditText
		};

		for (CSEditText regKeyField : regKeyFields) {
			// Runs when a group gains focus and also when it loses focus; only gaining focus asks
			// for the soft keyboard.
			regKeyField.setOnFocusChangeListener((view, hasFocus) -> {
				setFocus(regKeyField);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (hasFocus) {
					imm.showSoftInput(regKeyField, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		}

		haveModletButton.setOnClickListener(view -> showQuickKey());
							
		dontHaveModletButton.setOnClickListener(view -> {
        	// ACTION_VIEW opens the shop address in whatever app handles it, usually a browser.
        	Intent shop = new Intent(Intent.ACTION_VIEW, Uri.parse(ProjectSettings.SHOP_URL));
        	startActivity(shop);
		});

		quickKeyNextButton.setOnClickListener(view -> {
			// The email is checked before the quick key, so with both wrong only the email error
			// is shown.
			if (!ValidationUtils.validateEmail(usernameField.getText().toString())) {
				showErrorDialog(R.string.invalid_email);

			} else if (!quickKeyIsValid()) {
				showErrorDialog(R.string.invalid_quickKey);

			} else {
				_signupAdapter.requestTask(SignupAdapter.SignupTask.GET_USER_INFO_FROM_QUICK_KEY,
						usernameField.getText().toString(), quickKeyField.getText().toString());
			}
		});

		fullRegKeyNextButton.setOnClickListener(view -> {
			if (!regKeyValid()) {
				showErrorDialog(R.string.invalid_reg_key);
			} else {
				_signupAdapter.requestTask(SignupAdapter.SignupTask.GET_USER_INFO_FROM_FULL_REG_KEY, constructRegKey());
			}
		});
	}
	
	private void debugKey() {
		String regKey = "00000-00000-00000-00000-00000";
		String[] parts = regKey.split("-");
		quickKeyField.setText(parts[0]);
		regKey1EditText.setText(parts[0]);
		regKey2EditText.setText(parts[1]);
		regKey3EditText.setText(parts[2]);
		regKey4EditText.setText(parts[3]);
		regKey5EditText.setText(parts[4]);
	}
	
	private void setFocus(CSEditText focusEditText) {
		for (CSEditText editText : regKeyFields) {
			editText.setHideCursor(true);
		}
		focusEditText.setHideCursor(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (_signupAdapter != null) {
			// Set on each resume rather than once in doOnCreate, so the adapter's results always
			// come back to this activity.
			_signupAdapter.setListener(new SelveVoTaskLauncherListener() {
				@Override
				public void notifyTaskStarted(SelveVoTaskLauncher sender, SelveVoTaskType task, Object ...  params) {
					updateUiDuringWait(true);
				}
	
				@Override
				public void notifyTaskComplete(SelveVoTaskLauncher sender, SelveVoTaskType task, Object resultObj, Object ...  params) {
					updateUiDuringWait(false);
					if (task == SignupAdapter.SignupTask.GET_USER_INFO_FROM_QUICK_KEY) {
						MobileRegistrationUserResponse result = (MobileRegistrationUserResponse) resultObj;
						// A missing user sends the user on to the full key form rather than to an
						// error; the error callback below does the same for the "User not found"
						// message.
						if (result == null || !result.UserFound) {
							showFullKey();
						} else {
							SignupPasswordActivity.startSignupPasswordActivity(SignupWelcomeActivity.this, _signupAdapter);
						}
					} else if (task == SignupAdapter.SignupTask.GET_USER_INFO_FROM_FULL_REG_KEY) {
						MobileRegistrationUserResponse result = (MobileRegistrationUserResponse) resultObj;
						if (result == null || !result.RegKeyIsValid) {
							showErrorDialog(R.string.reg_key_not_found);
						} else {
							SignupPasswordActivity.startSignupPasswordActivity(SignupWelcomeActivity.this, _signupAdapter);
						}
					}
				}
				
				@Override
				public void notifyTaskError(SelveVoTaskLauncher sender, SelveVoTaskType task, String errMess, Object ...  params) {
					updateUiDuringWait(false);
					// The text is compared exactly, so any other wording of a missing user shows
					// up as a plain error dialog.
					if (task == SignupAdapter.SignupTask.GET_USER_INFO_FROM_QUICK_KEY && "User not found".equals(errMess)) {
						showFullKey();
					} else {
						showErrorDialog(errMess);
					}
				}

				@Override
				public void notifyTaskProgressUpdate(SelveVoTaskLauncher sender, SelveVoTaskType task, Object ... values) {
					
				}

				@Override
				public void notifyTaskCanceled(SelveVoTaskLauncher sender, SelveVoTaskType task, Object ...  params) {
					updateUiDuringWait(false);
				}
				
			});
	
		}
	}

	/**
	 * Joins the groups in regKeyFields order with dashes, e.g. "1A2B3", "4C5D6", "7E8F9", "00AB1",
	 * "CDEF2" give "1A2B3-4C5D6-7E8F9-00AB1-CDEF2"; the next button only calls it after
	 * regKeyValid passes.
	 */
	private String constructRegKey() {
		String result = "";
		for (int i = 0; i < regKeyFields.length; ++i) {
			result += get(regKeyFields[i]) + (i < regKeyFields.length - 1 ? "-" : "");
		}
		return result;
	}
	
	private boolean regKeyValid() {
		boolean result = false;
		// "{5}+" is a possessive quantifier in Java regex, so each group must be exactly five hex
		// digits; "1A2B" and "1A2B3C" both fail.
		String pattern = "^[A-Fa-f0-9]{" + GROUP_LEN + "}+$";
		for (CustomEditText customEditText : regKeyFields) {
			String value = get(customEditText);
			// Stops at the first bad group.
			if (!value.matches(pattern)) {
				return result;
			}
		}
		result = true;
		return result;
	}
	
	@Override
	public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) { }

	// Moves focus between the registration key groups as they fill up or are emptied
	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		// Uses the focused view, not the field that fired, because all five groups share this
		// watcher; with focus elsewhere nothing happens.
		View current = getCurrentFocus();
		if (current == null || !(current instanceof CSEditText)) {
			return;
		}
		CSEditText focusedField = (CSEditText) current;

		focusedField.setHideCursor(false);
		String text = get(focusedField);
		int newLen = text.length();

		// Backspacing a group to empty moves back one group, e.g. group 3 going from "A" (prevLen
		// 1) to "" goes to group 2; a group that is already empty does not jump again.
		if (newLen == 0 && newLen < prevLen) {
			focusPrev(focusedField);

		} else if (newLen > GROUP_LEN) {
			String newCh = "" + text.charAt(text.length() - 1);
			String sub = text.substring(0, text.length() - 1);
			focusedField.setText(sub);
			focusNext(focusedField, newCh);

		} else if (newLen == GROUP_LEN && focusedField != regKey5EditText) {
			focusNext(focusedField, "");
		}

		// Saved after the branches so that the next call compares against this length.
		prevLen = newLen;

		// Groups 3 to 5 are low on the screen, so the view scrolls to keep the next button
		// visible.
		if (focusedField == regKey5EditText) {
			scroll.scrollTo(0, regKey5.getBottom() + fullRegKeyNextButton.getHeight());

		} else if (focusedField == regKey4EditText || focusedField == regKey3EditText) {
			scroll.scrollTo(0, focusedField.getBottom() + fullRegKeyNextButton.getHeight());
		}
	}

	@Override
	public void afterTextChanged(Editable editable) {
	}

	/**
	 * Focuses the field, shows its cursor, and appends the character carried over from the
	 * previous group (an empty string carries nothing).
	 */
	private void focus(CustomEditText field, String newCh) {
		field.requestFocus();
		scrollToBottom(field);
		if (field instanceof CSEditText) {
			((CSEditText)field).setHideCursor(false);
		}
		field.append(newCh);
	}

	/**
	 * Hides the cursor in the group being left; for group 5 there is no next group, so only the
	 * cursor is hidden.
	 */
	private void focusNext(CSEditText cur, String newCh) {
		cur.setHideCursor(true);
		if (cur.equals(regKey1EditText)) {
			focus(regKey2EditText, newCh);
		} else if (cur.equals(regKey2EditText)) {
			focus(regKey3EditText, newCh);
		} else if (cur.equals(regKey3EditText)) {
			focus(regKey4EditText, newCh);
		} else if (cur.equals(regKey4EditText)) {
			focus(regKey5EditText, newCh);
		}
	}

	private void scrollToBottom(final View v) {
		// The scroll is posted to a later message on this thread's queue instead of running now,
		// so it happens after the focus change in progress has been handled.
		new Handler().post(() -> scroll.scrollTo(0, v.getBottom()));
	}

	/**
	 * Moves one group back without changing any text; group 1 has no earlier group, so only its
	 * cursor is hidden.
	 */
	private void focusPrev(CSEditText cur) {
		cur.setHideCursor(true);
		if (cur.equals(regKey2EditText)) {
			regKey1EditText.requestFocus();
			scrollToBottom(regKey1EditText);
		} else if (cur.equals(regKey3EditText)) {
			regKey2EditText.requestFocus();
			scrollToBottom(regKey2EditText);
		} else if (cur.equals(regKey4EditText)) {
			regKey3EditText.requestFocus();
			scrollToBottom(regKey3EditText);
		} else if (cur.equals(regKey5EditText)) {
			regKey4EditText.requestFocus();
			scrollToBottom(regKey4EditText);
		}
	}

	private String get(CustomEditText editText) {
		// Strips all whitespace and uppercases, so pasted keys with spaces still match the hex
		// patterns and are sent in one form.
		return editText.getText().toString().replaceAll("\\s","").toUpperCase();
	}
	
	
	private boolean quickKeyIsValid() {
		// Only checks for one or more hex digits; the length is limited to five by the quick key
		// text watcher, and an empty key fails.
		String pattern = "^[A-Fa-f0-9]+$";
		String value = get(quickKeyField);
		return value.matches(pattern);
	}
	
	private void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding needs a window token from the focused view; with nothing focused the keyboard is
		// left as it is.
		if (getCurrentFocus() != null) {
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	private void showQuickKey() {
		hideKeyboard();
		_hardwareCheckView.setVisibility(View.GONE);
		_fullRegKeyView.setVisibility(View.GONE);
		_quickKeyView.setVisibility(View.VISIBLE);
		quickKeyNextButton.setVisibility(View.VISIBLE);
		fullRegKeyNextButton.setVisibility(View.GONE);
		// While a key form is shown, the cancel icon becomes a back arrow to match the step-back
		// behaviour.
		cancelButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.back, null));
	}
	
	private void showFullKey() {
		hideKeyboard();
		// Fills group 1 with the quick key held by the adapter and starts the user on group 2.
		regKey1EditText.setText(_signupAdapter.getQuickKey());
		regKey2EditText.requestFocus();
		regKey2EditText.setHideCursor(false);
		_hardwareCheckView.setVisibility(View.GONE);
		_quickKeyView.setVisibility(View.GONE);
		_fullRegKeyView.setVisibility(View.VISIBLE);
		quickKeyNextButton.setVisibility(View.GONE);
		fullRegKeyNextButton.setVisibility(View.VISIBLE);
		cancelButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.back, null));
	}
	
	private void hideKeys() {
		hideKeyboard();
		_quickKeyView.setVisibility(View.GONE);
		_fullRegKeyView.setVisibility(View.GONE);
		_hardwareCheckView.setVisibility(View.VISIBLE);
		// Back on the first panel, cancel closes the activity, so the icon returns to a close
		// mark.
		cancelButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.close, null));
	}
	
	/**
	 * Shows the loading bar and locks every input and both next buttons while a task runs, and
	 * undoes this on completion, error or cancel.
	 */
	private void updateUiDuringWait(boolean isInWaitMode) {
		_loadingBar.setVisibility(isInWaitMode ? View.VISIBLE : View.INVISIBLE);
		usernameField.setEnabled(!isInWaitMode);
		quickKeyField.setEnabled(!isInWaitMode);
		quickKeyNextButton.setEnabled(!isInWaitMode);
		regKey1EditText.setEnabled(!isInWaitMode);
		regKey2EditText.setEnabled(!isInWaitMode);
		regKey3EditText.setEnabled(!isInWaitMode);
		regKey4EditText.setEnabled(!isInWaitMode);
		regKey5EditText.setEnabled(!isInWaitMode);
		fullRegKeyNextButton.setEnabled(!isInWaitMode);
	}
}
