/*
 * Collects a new user's name, optional company, time zone and address, checks them, and once the
 * user accepts the terms starts account creation and then a chain of background tasks that picks
 * the next screen. A SignupAdapter handed over through a static field carries the form state
 * between this screen and the state, address and time-zone pickers. onResume reloads the fields
 * from that adapter each time the screen returns, and re-registers listeners on it and on an
 * OnboardAdapter. submitForm copies the fields back and requests CREATE_NEW_USER; the adapter
 * listener then requests LOGIN, and the onboard listener requests GET_IS_WIFI and then
 * GET_MODLET_COUNT, whose result routes to device setup or the dashboard. A shared-preference
 * flag, cleared on creation, lets a later resume submit without the dialog when it reads true and
 * the fields validate.
 */
package com.selvevo.shared.view.Registration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.google.common.base.Strings;
import com.selvevo.shared.R;
import com.selvevo.shared.controller.OnboardAdapter;
import com.selvevo.shared.controller.SignupAdapter;
import com.selvevo.shared.controller.SignupAdapter.AddressInputMethod;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.model.CustomEditText;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.model.MobileRegAddress;
import com.selvevo.shared.model.SelveVoValidationResult;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Commissioning.ReadyToSetUpActivity;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;
import com.selvevo.shared.view.Fragments.TermsWebViewActivity;
import com.selvevo.shared.view.Onboarding.SetupOnboardActivityZigBee;
import com.selvevo.shared.view.Pickers.AddressPickerActivity;
import com.selvevo.shared.view.Pickers.StatePickerActivity;
import com.selvevo.shared.view.Pickers.TimeZonePickerActivity;

import java.util.Arrays;
import java.util.List;

public class SignupInfoActivity extends BaseActivity {

    /**
     * Static so the launcher can hand the adapter to the instance it starts. It outlives this
     * screen and is passed to the picker screens, and onResume creates a fresh one only when
     * nothing was handed over.
     */
    private static SignupAdapter _signupAdapter;
    /**
     * Kept so onDestroy can tell whether the adapter's current listener is still this screen's
     * own.
     */
    private SelveVoTaskLauncherListener _signupListener;
    private OnboardAdapter _onboardAdapter;
    private CustomEditText _firstNameEditText;
    private CustomEditText _lastNameEditText;
    /**
     * Cached from the adapter in onResume. submitForm and validateView both read it, so they rely
     * on a resume having run first; when it is neither of the two handled methods, no address is
     * validated or sent.
     */
    private AddressInputMethod addressInputMethod;

    private CustomEditText _companyNameEditText;
    private View _companyContainer;

    private CustomEditText _address1EditText;
    private CustomEditText _cityEditText;
    /**
     * A text view rather than an edit text; its value comes from the stored address, the adapter's
     * selected state or the state picker opened by tapping it.
     */
    private CustomTextView _state;
    private CustomEditText _zipEditText;

    private View _addressInputContainer;
    private View _stateDropdownContainer;
    private View _addressDropdownContainer;
    private CustomEditText _addressPickerEditText;

    private View _tzDropdownContainer;
    private CustomEditText _tzPickerEditText;

    private View _loadingBar;
    private View submitButton;
    private View backButton;

    /**
     * Stores the adapter in the static field before starting the screen, so the new instance picks
     * it up in its first onResume instead of creating an empty one.
     */
    public static void startSignupInfoActivity(Activity context, SignupAdapter signupAdapter){
        _signupAdapter = signupAdapter;
        Intent intent = new Intent(context, SignupInfoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        // Clears the terms flag on every creation, so the automatic submit at the end of onResume
        // happens only if the flag is set true again after this point; this class itself only ever
        // writes false.
        SharedPreferences appPrefs = getSharedPreferences("onboardViewed", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        prefsEditor.putBoolean("agreedToTerms", false).apply();

        setContentView(R.layout.signup_yourinfo);
        _onboardAdapter = new OnboardAdapter(this);

        _loadingBar = findViewById(R.id.signup_loading_bar);
        _loadingBar.setVisibility(View.INVISIBLE);

        _firstNameEditText = findViewById(R.id.first_name);
        // AllCaps uppercases typed letters in each field, which also lets a postal code typed in
        // lowercase pass the uppercase-only zip pattern in validateView.
        _firstNameEditText.setFilters(new InputFilter[] { new InputFilter.AllCaps() } );

        _lastNameEditText = findViewById(R.id.last_name);
        _lastNameEditText.setFilters(new InputFilter[] { new InputFilter.AllCaps() } );

        _companyNameEditText = findViewById(R.id.company);
        _companyNameEditText.setFilters(new InputFilter[] { new InputFilter.AllCaps() } );

        _address1EditText = findViewById(R.id.address_edit_text);
        _address1EditText.setFilters(new InputFilter[] { new InputFilter.AllCaps() } );

        _cityEditText = findViewById(R.id.city_edit_text);
        _cityEditText.setFilters(new InputFilter[] { new InputFilter.AllCaps() } );

        _state = findViewById(R.id.state_edit_text);
        _state.setFilters(new InputFilter[] { new InputFilter.AllCaps() } );

        _zipEditText = findViewById(R.id.zip_edit_text);
        _zipEditText.setFilters(new InputFilter[] { new InputFilter.AllCaps() } );

        // The caret opens the same time-zone picker as tapping the time-zone field.
        View _tzCaret = findViewById(R.id.timezone_caret);
        _tzCaret.setOnClickListener(view -> pickTimeZone());

        _addressInputContainer = findViewById(R.id.address_input_fields_cont);
        _stateDropdownContainer = findViewById(R.id.state_dropdown_cont);
        _addressDropdownContainer = findViewById(R.id.address_picker_cont);
        _addressPickerEditText = findViewById(R.id.address_picker_edit_text);

        _tzDropdownContainer = findViewById(R.id.tz_picker_cont);
        _tzPickerEditText = findViewById(R.id.tz_picker_edit_text);

        _companyContainer = findViewById(R.id.company_cont);

        // Reads the address picker's visibility as inflated from the layout, before it is hidden
        // below, so this shortcut depends on the layout's initial state. The listener reads
        // submitButton only when Done is pressed, by which time it has been assigned further down;
        // returning false leaves the keyboard's default Done handling in place.
        if(_addressDropdownContainer.getVisibility() == View.INVISIBLE || _addressDropdownContainer.getVisibility() == View.GONE){
            _lastNameEditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    submitButton.callOnClick();
                }
                return false;
            });
        }

        // Both address sections start hidden; onResume shows at most one of them, according to the
        // adapter's input method.
        _addressInputContainer.setVisibility(View.GONE);
        _addressDropdownContainer.setVisibility(View.GONE);

        backButton = findViewById(R.id.signup_info_back_button);
        submitButton = findViewById(R.id.submit_button);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Covers a launch that did not go through startSignupInfoActivity.
        if(_signupAdapter == null){
            _signupAdapter = new SignupAdapter(this);
        }

        // Only non-empty values are written, so text the user already typed survives a resume when
        // the adapter holds nothing for that field.
        String firstName = _signupAdapter.getFirstName();
        if(!Strings.isNullOrEmpty(firstName)){
            _firstNameEditText.setText(firstName);
        }

        String lastName = _signupAdapter.getLastName();
        if(!Strings.isNullOrEmpty(lastName)){
            _lastNameEditText.setText(lastName);
        }

        _companyContainer.setVisibility(_signupAdapter.getShowCompanyName() ? View.VISIBLE : View.GONE);
        // Runs on every resume, so a company name set in the adapter later turns the field
        // read-only on the next resume.
        setCompanyNameField();

        // The time-zone row is shown only for a WiFi key, and its text is refreshed from the
        // adapter's selection each resume.
        if(_signupAdapter != null && _signupAdapter.getKeyIsWiFi()) {
            _tzDropdownContainer.setVisibility(View.VISIBLE);
            _tzPickerEditText.setText(_signupAdapter.getSelectedTimeZone());
        } else {
            _tzDropdownContainer.setVisibility(View.GONE);
        }

        addressInputMethod = _signupAdapter.getAddressInputMethod();
        if(addressInputMethod == AddressInputMethod.SELECT_FROM_LIST_OF_WEB_APP_ADDRESSES){
            _addressDropdownContainer.setVisibility(View.VISIBLE);

            MobileRegAddress selectedAddress = _signupAdapter.getActiveAddress();
            if(selectedAddress != null) {
                // Shows the address's Name when non-empty, otherwise its first line; e.g. a Name
                // of "" with AddressOne "12 MAIN ST" shows "12 MAIN ST". With no active address
                // the field keeps its current text.
                if(selectedAddress.Name != null && !selectedAddress.Name.equals("")) {
                    _addressPickerEditText.setText(selectedAddress.Name);
                } else {
                    _addressPickerEditText.setText(selectedAddress.AddressOne);
                }
            }

        }
        else if(addressInputMethod == AddressInputMethod.USER_INPUT_NEW_ADDRESS){
            _addressInputContainer.setVisibility(View.VISIBLE);

            MobileRegAddress crmAddress = _signupAdapter.getCrmAddress();
            if(crmAddress != null){
                String add1 = crmAddress.AddressOne;
                if(!Strings.isNullOrEmpty(add1)) {
                    _address1EditText.setText(add1);
                }

                String city = crmAddress.City;
                if(!Strings.isNullOrEmpty(city)){
                    _cityEditText.setText(city);
                }

                String state = crmAddress.State;
                if(!Strings.isNullOrEmpty(state)){
                    _state.setText(state);
                }

                String zip = crmAddress.ZipCode;
                if(!Strings.isNullOrEmpty(zip)){
                    _zipEditText.setText(zip);
                }
            }

            // A state chosen in the state picker overrides the state taken from the stored address
            // above.
            String selectedState = _signupAdapter.getSelectedState();
            if(!Strings.isNullOrEmpty(selectedState)){
                _state.setText(selectedState);
            }

            // Moves focus to the zip when the state is filled and the zip is empty, as after
            // returning from the state picker.
            if(_state.getText().toString().length() > 0 && _zipEditText.getText().toString().length() == 0){
                _zipEditText.requestFocus();
            }
        }

        backButton.setOnClickListener(view -> finish());
        // Invalid input shows only the first failing rule. Agree submits, while View terms opens
        // the terms page and closes the dialog without submitting, so the user must tap Submit
        // again.
        submitButton.setOnClickListener(view -> {

            SelveVoValidationResult result = validateView();
            if(!result.isValid){
                showErrorDialog(result.errorMessage);
            }
            else{
                // show terms dialog

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_DialogWhenLarge);
                builder.setMessage(R.string.terms_message)
                        .setTitle(R.string.terms_title)
                        .setNegativeButton(R.string.view_terms, (dialogInterface, which) -> {
                            Intent intent = new Intent(SignupInfoActivity.this, TermsWebViewActivity.class);
                            startActivity(intent);
                        })
                        .setPositiveButton(R.string.agree,(dialogInterface, which) -> {
                            submitForm();
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        _stateDropdownContainer.setOnClickListener(view ->
                StatePickerActivity.chooseState(SignupInfoActivity.this, _signupAdapter));

        _state.setOnClickListener(view ->
                StatePickerActivity.chooseState(SignupInfoActivity.this, _signupAdapter));

        _addressDropdownContainer.setOnClickListener(view ->
                AddressPickerActivity.chooseAddress(SignupInfoActivity.this, _signupAdapter));

        _addressPickerEditText.setOnClickListener(view ->
                AddressPickerActivity.chooseAddress(SignupInfoActivity.this, _signupAdapter));

        _tzDropdownContainer.setOnClickListener(view ->
                TimeZonePickerActivity.chooseTimeZone(SignupInfoActivity.this, _signupAdapter, false));

        _tzPickerEditText.setOnClickListener(view -> pickTimeZone());

        // Re-registered on every resume, replacing whatever listener the adapter held, such as one
        // set by a picker screen; the reference is saved for the check in onDestroy.
        _signupAdapter.setListener(_signupListener = new SelveVoTaskLauncherListener() {
            @Override
            public void notifyTaskStarted(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
                // The wait state turned on here stays on through LOGIN and the onboard tasks; only
                // the modlet count result, an error or a cancel turns it off.
                updateUiDuringWait(true);
            }

            @Override
            public void notifyTaskProgressUpdate(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... values) {

            }

            @Override
            public void notifyTaskComplete(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object resultObj, Object... params) {
                if(task == SignupAdapter.SignupTask.CREATE_NEW_USER){

                    // False means the account was not created and is reported as an existing user;
                    // true continues with LOGIN. The cast and unboxing expect a non-null Boolean.
                    Boolean responseObj = (Boolean)resultObj;
                    if(!responseObj){
                        updateUiDuringWait(false);
                        showErrorDialog(R.string.user_already_exists);
                    }
                    else{
                        _signupAdapter.requestTask(SignupAdapter.SignupTask.LOGIN);
                    }
                }
                else if(task == SignupAdapter.SignupTask.LOGIN){
                    // A successful login hands over to the onboard adapter, whose listener below
                    // continues the chain.
                    _onboardAdapter.requestTask(OnboardAdapter.OnboardTask.GET_IS_WIFI);
                }
            }

            @Override
            public void notifyTaskError(SelveVoTaskLauncher launcher, SelveVoTaskType task, String errMess, Object... params) {
                updateUiDuringWait(false);
                showErrorDialog(errMess);
            }

            @Override
            public void notifyTaskCanceled(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
                updateUiDuringWait(false);
            }
        });

        _onboardAdapter.setListener(new SelveVoTaskLauncherListener() {
            @Override
            public void notifyTaskStarted(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
                updateUiDuringWait(true);
            }

            @Override
            public void notifyTaskProgressUpdate(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... values) {

            }

            @Override
            public void notifyTaskComplete(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object resultObj, Object... params) {
                if (task == OnboardAdapter.OnboardTask.GET_IS_WIFI) {
                    // The WiFi answer is only stored at this step; it is read from the adapter
                    // once the modlet count arrives.
                    _onboardAdapter.requestTask(OnboardAdapter.OnboardTask.GET_MODLET_COUNT);
                }
                else if(task == OnboardAdapter.OnboardTask.GET_MODLET_COUNT){
                    updateUiDuringWait(false);
                    Integer modletCount = (Integer)resultObj;
                    // With zero modlets the user goes to setup, WiFi or ZigBee by getIsWifi, and
                    // this screen stays on the back stack. With one or more, the dashboard opens
                    // with CLEAR_TOP and this screen finishes.
                    if(modletCount == 0){
                        if(_onboardAdapter.getIsWifi()){
                            ReadyToSetUpActivity.startReadyToSetUpActivity(SignupInfoActivity.this);
                        }
                        else{
                            Intent intent = new Intent(SignupInfoActivity.this, SetupOnboardActivityZigBee.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                    else{
                        Intent intent = new Intent(SignupInfoActivity.this, DashboardActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();

                    }
                }
            }

            @Override
            public void notifyTaskError(SelveVoTaskLauncher launcher, SelveVoTaskType task, String errMess, Object... params) {
                updateUiDuringWait(false);
                showErrorDialog(errMess);
            }

            @Override
            public void notifyTaskCanceled(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
                updateUiDuringWait(false);
            }
        });

        // When the flag reads true, the form is re-validated and submitted without showing the
        // terms dialog again; invalid fields leave the screen waiting for input.
        SharedPreferences sharedPref = getSharedPreferences("onboardViewed", Context.MODE_PRIVATE);
        boolean agreedToTerms = sharedPref.getBoolean("agreedToTerms", false);

        if(agreedToTerms) {
            SelveVoValidationResult result = validateView();
            if(result.isValid) {
                submitForm();
            }
        }

    }

    /**
     * Copies the form into the shared adapter and starts CREATE_NEW_USER; the adapter listener
     * drives the rest. Company, typed address and time zone are sent under the same conditions
     * validateView checks them, and both callers run validateView first.
     */
    public void submitForm(){
        _signupAdapter.setNameInfo(_firstNameEditText.getText().toString(), _lastNameEditText.getText().toString());
        if(_signupAdapter.getShowCompanyName()) {
            _signupAdapter.setCompanyName(_companyNameEditText.getText().toString());
        }
        if(addressInputMethod == AddressInputMethod.USER_INPUT_NEW_ADDRESS){
            _signupAdapter.setAddressFromInput(
                    _address1EditText.getText().toString(),
                    _cityEditText.getText().toString(),
                    _state.getText().toString(),
                    _zipEditText.getText().toString());
        }

        if(_signupAdapter.getKeyIsWiFi()){
            _signupAdapter.setSelectedTimeZone(_tzPickerEditText.getText().toString());
        }

        _signupAdapter.requestTask(SignupAdapter.SignupTask.CREATE_NEW_USER);
    }

    private void pickTimeZone(){
        TimeZonePickerActivity.chooseTimeZone(SignupInfoActivity.this, _signupAdapter, false);
    }

    /**
     * Checks fields in display order and returns at the first failure with its message; a result
     * built without a message means valid. E.g. empty first and last names report only
     * first_name_required. Each required check fails only on an empty string, so whitespace-only
     * text passes.
     */
    private SelveVoValidationResult validateView(){
        SelveVoValidationResult result;

        String _firstNameStr = _firstNameEditText.getText().toString();
        if(_firstNameStr.length() < 1) {
            result = new SelveVoValidationResult(getResources().getString(R.string.first_name_required));
            return result;
        }

        String _lastNameStr = _lastNameEditText.getText().toString();
        if(_lastNameStr.length() < 1) {
            result = new SelveVoValidationResult(getResources().getString(R.string.last_name_required));
            return result;
        }

        if(_signupAdapter.getShowCompanyName()) {
            String _companyNameStr = _companyNameEditText.getText().toString();
            if (_companyNameStr.length() < 1) {
                result = new SelveVoValidationResult(getResources().getString(R.string.company_name_required));
                return result;
            }
        }

        // Timezone
        if(_signupAdapter.getKeyIsWiFi()) {
            String _tzString = _tzPickerEditText.getText().toString();
            // The time-zone text must equal an entry of the adapter's full list exactly, so text
            // differing only in case or spacing fails.
            List<String> values = Arrays.asList(_signupAdapter.getFullTimeZoneList());
            if (_tzString.length() < 1 || !(values.contains(_tzString))) {
                result = new SelveVoValidationResult(getResources().getString(R.string.invalid_timezone));
                return result;
            }


        }

        if(addressInputMethod == AddressInputMethod.SELECT_FROM_LIST_OF_WEB_APP_ADDRESSES){
            int _activeAddressId = _signupAdapter.GetActiveAddressId();
            // An active address id of 0 counts as no address chosen.
            if(_activeAddressId == 0){
                result = new SelveVoValidationResult(getResources().getString(R.string.choose_address_required));
                return result;
            }
        }
        else if(addressInputMethod == AddressInputMethod.USER_INPUT_NEW_ADDRESS){
            String _streetAddressStr = _address1EditText.getText().toString();
            String _cityAddressStr = _cityEditText.getText().toString();
            // current state as TextView
            String _stateAddressStr = _state.getText().toString();
            String _zipCodeStr = _zipEditText.getText().toString();

            if (_streetAddressStr.length() < 1) {
                result = new SelveVoValidationResult(getResources().getString(R.string.street_address_required));
                return result;
            }
            if (_cityAddressStr.length() < 1) {
                result = new SelveVoValidationResult(getResources().getString(R.string.city_required));
                return result;
            }
            if (_stateAddressStr.length() < 1) {
                result = new SelveVoValidationResult(getResources().getString(R.string.state_required));
                return result;
            }

            // accepts US zip codes and Canadian postal codes
            String zipPattern = "(^\\d{5}(-\\d{4})?$)|(^[ABCEGHJKLMNPRSTVXY]{1}\\d{1}[A-Z]{1} *\\d{1}[A-Z]{1}\\d{1}$)";

            // E.g. "12345" and "12345-6789" match the first branch; "K1A 0B1" and "K1A0B1" match
            // the second, since spaces between the halves are optional. "1234" fails, and "D1A
            // 1B1" fails because D is outside the first-letter set.
            if (!_zipCodeStr.matches(zipPattern)) {
                result = new SelveVoValidationResult(getResources().getString(R.string.invalid_zip));
                return result;
            }
        }

        result = new SelveVoValidationResult();
        return result;
    }

    @SuppressLint("NewApi")
    private void setCompanyNameField() {
        String companyName = null;
        if (_signupAdapter != null) {
            companyName = _signupAdapter.getCompanyName();
        }


        // Setting a background drawable can replace the view's padding with the drawable's own, so
        // the current padding is saved here and restored at the end.
        final int pl = _companyNameEditText.getPaddingLeft();
        final int pt = _companyNameEditText.getPaddingTop();
        final int pr = _companyNameEditText.getPaddingRight();
        final int pb = _companyNameEditText.getPaddingBottom();

        // A prefilled name stops the field taking focus and gets the gray background.
        // updateUiDuringWait toggles only enabled, so the field stays unfocusable after a wait
        // ends.
        if (companyName != null) {
            _companyNameEditText.setText(companyName);
            _companyNameEditText.setFocusable(false);

            final int sdk = android.os.Build.VERSION.SDK_INT;
            // setBackground exists only from Jelly Bean on; older versions take the deprecated
            // setBackgroundDrawable, and the lint suppression on the method covers this branch.
            if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                _companyNameEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_borderless_gray));
            } else {
                _companyNameEditText.setBackground(getResources().getDrawable(R.drawable.rounded_borderless_gray));
            }

        } else {
            _companyNameEditText.setEnabled(true);
            final int sdk = android.os.Build.VERSION.SDK_INT;
            if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                _companyNameEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_borderless_white));
            } else {
                _companyNameEditText.setBackground(getResources().getDrawable(R.drawable.rounded_borderless_white));
            }
        }

        _companyNameEditText.setPadding(pl, pt, pr, pb);
    }


    /**
     * Shows the loading bar and disables input while a task runs, and reverses both when called
     * with false. The back button, the state dropdown container and the address picker field are
     * left as they are.
     */
    private void updateUiDuringWait(boolean isInWaitMode){
        _loadingBar.setVisibility(isInWaitMode ? View.VISIBLE : View.INVISIBLE);
        _firstNameEditText.setEnabled(!isInWaitMode);
        _lastNameEditText.setEnabled(!isInWaitMode);

        _companyNameEditText.setEnabled(!isInWaitMode);

        _addressDropdownContainer.setEnabled(!isInWaitMode);

        _address1EditText.setEnabled(!isInWaitMode);

        _tzDropdownContainer.setEnabled(!isInWaitMode);
        _tzPickerEditText.setEnabled(!isInWaitMode);

        _cityEditText.setEnabled(!isInWaitMode);
        _state.setEnabled(!isInWaitMode);
        _zipEditText.setEnabled(!isInWaitMode);
        submitButton.setEnabled(!isInWaitMode);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared adapter lets go of this screen, unless the screen below has set its own listener since
        if (_signupAdapter != null && _signupAdapter.getListener() == _signupListener) {
            _signupAdapter.setListener(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result, whatever its request code, goes to the time-zone helper with the time-zone
        // field. State and address choices are not read here; onResume reloads them from the
        // adapter once the picker closes.
        TimeZonePickerActivity.readTimeZoneResult(requestCode, resultCode, data, _tzPickerEditText);
    }

}
