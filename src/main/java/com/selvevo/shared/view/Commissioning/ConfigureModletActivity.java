/*
 * Collects the name, address, location and device details for a modlet being commissioned, reading
 * and writing every value through the shared static CommissioningAdapter. Creation reads the
 * adapter once to decide which optional rows exist. Each resume shows or hides those rows,
 * refreshes the prefills and rewires the picker and button handlers. Pressing next validates the
 * form, pushes the values into the adapter and requests the UPDATE_DEFAULT_WIFI_MODLET task. That
 * task's listener callbacks drive the loading bar and send the user to the thermostat step, the
 * congratulations screen or an error dialog.
 */
package com.selvevo.shared.view.Commissioning;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.CommissioningAdapter;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.model.CustomEditText;
import com.selvevo.shared.model.SelveVoValidationResult;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Pickers.DeviceTypePickerActivity;
import com.selvevo.shared.view.Pickers.LocationPickerActivity;
import com.selvevo.shared.view.Pickers.ModletAddressPickerActivity;

public class ConfigureModletActivity extends BaseActivity {
    /**
     * Static because the adapter is not carried in the Intent. It must be set through
     * configureModlet before the activity is created, or the screen closes at once.
     */
    private static CommissioningAdapter _commissioningAdapter;

    private RelativeLayout addressCont;
    private RelativeLayout locationCont;
    private RelativeLayout deviceTypeCont;
    private View _loadingBar;

    private CustomEditText modletName;
    private CustomEditText addressInput;
    private CustomEditText locationInput;
    private CustomEditText deviceName;
    private CustomEditText deviceType;
    private CustomEditText brand;
    private CustomEditText model;
    private View nextButton;
    private View cancelButton;

    /**
     * Active address id, reread from the adapter on each resume and passed to the location picker,
     * so it follows whatever the address picker last chose.
     */
    private int _selectedAddressId;
    private boolean showAddressDropdown;
    private boolean showLocationDropdown;
    /**
     * Read once in doOnCreate and used only to derive showModletName.
     */
    private int modletChannelCount;
    private boolean showModletName;
    // Set once the typed fields hold their prefills; later resumes keep what the user typed.
    private boolean typedFieldsPrefilled;

    public static void configureModlet(Activity activity, CommissioningAdapter commissioningAdapter) {
        _commissioningAdapter = commissioningAdapter;
        Intent intent = new Intent(activity, ConfigureModletActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        // Restored after process death the adapter is gone, and with it the modlet to configure.
        if (_commissioningAdapter == null) {
            finish();
            return;
        }
        setContentView(R.layout.configure_modlet);

        _loadingBar = findViewById(R.id.config_modlet_loading_bar);
        // INVISIBLE rather than GONE keeps the bar's space, so showing it during a task does not
        // shift the layout.
        _loadingBar.setVisibility(View.INVISIBLE);

        cancelButton = findViewById(R.id.config_modlet_cancel_button);
        nextButton = findViewById(R.id.next_button);
        modletName = findViewById(R.id.modlet_name);
        addressCont = findViewById(R.id.address_ll);
        addressInput = findViewById(R.id.address_input);
        locationCont = findViewById(R.id.location_ll);
        locationInput = findViewById(R.id.location_input);
        deviceName = findViewById(R.id.device_name);
        deviceTypeCont = findViewById(R.id.device_type_ll);
        deviceType = findViewById(R.id.device_type);
        brand = findViewById(R.id.brand);
        model = findViewById(R.id.model);

        // "Done" on the last field acts like pressing the next button
        model.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                            @Override
                                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                                    // Runs the next button's listener, which onResume
                                                    // installs, so the keyboard action validates and
                                                    // submits exactly like a tap.
                                                    nextButton.callOnClick();
                                                }
                                                // Returning false leaves the action unconsumed, so
                                                // the framework's default handling still runs.
                                                return false;
                                            }
                                        }
        );

        // With one address or none there is nothing to pick, so the address row is hidden; two or
        // more addresses show it.
        showAddressDropdown = _commissioningAdapter.getAddresses().length > 1;
        showLocationDropdown = _commissioningAdapter.getShowLocationDropdown();
        modletChannelCount = _commissioningAdapter.getDefaultModletChannelCount();
        // A count of 1 hides the modlet name field; any other count, such as 2 or 0, shows it and
        // makes it required.
        showModletName = modletChannelCount != 1;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // GONE removes a row from the layout entirely, so hidden rows leave no gap. The flags are
        // fixed at creation, so every resume gives the same result.
        if (showAddressDropdown) {
            addressCont.setVisibility(View.VISIBLE);
        } else {
            addressCont.setVisibility(View.GONE);
        }
        if (showLocationDropdown) {
            locationCont.setVisibility(View.VISIBLE);
        } else {
            locationCont.setVisibility(View.GONE);
        }
        if (showModletName) {
            modletName.setVisibility(View.VISIBLE);
        } else {
            modletName.setVisibility(View.GONE);
        }

        _selectedAddressId = _commissioningAdapter.getActiveAddressId();

        // Runs on every resume, so picker choices appear on return. The fields the user types
        // into are filled only the first time.
        setPrefills();

        // Handlers are reassigned on each resume. Every picker call passes the shared adapter, and
        // the location picker gets the address id read above.
        cancelButton.setOnClickListener(view -> ConfigureModletActivity.this.onBackPressed());
        deviceTypeCont.setOnClickListener(view -> DeviceTypePickerActivity.chooseDeviceType(ConfigureModletActivity.this, _commissioningAdapter, 1));
        deviceType.setOnClickListener(view -> DeviceTypePickerActivity.chooseDeviceType(ConfigureModletActivity.this, _commissioningAdapter, 1));
        locationCont.setOnClickListener(view -> LocationPickerActivity.chooseLocation(ConfigureModletActivity.this, _commissioningAdapter, _selectedAddressId));
        locationInput.setOnClickListener(view -> LocationPickerActivity.chooseLocation(ConfigureModletActivity.this, _commissioningAdapter, _selectedAddressId));
        addressCont.setOnClickListener(view -> ModletAddressPickerActivity.chooseAddress(ConfigureModletActivity.this, _commissioningAdapter));
        addressInput.setOnClickListener(view -> ModletAddressPickerActivity.chooseAddress(ConfigureModletActivity.this, _commissioningAdapter));
        nextButton.setOnClickListener(view -> {
            SelveVoValidationResult viewVal = validateView();
            // Only the first failing check's message is shown, and nothing is written to the
            // adapter until every check passes.
            if (!viewVal.isValid) {
                showErrorDialog(viewVal.errorMessage);

            } else {
                // The adapter is given a name only when the field is shown; a single-channel
                // modlet gets none from this screen.
                if (showModletName) {
                    _commissioningAdapter.setModletName(modletName.getText().toString());
                }
                // Brand and model go in as typed, possibly empty, because validateView does not
                // check them. Device index 1 matches the index used for the prefills and the
                // device type picker.
                _commissioningAdapter.setDevice(deviceName.getText().toString(), brand.getText().toString(), model.getText().toString(), 1);
                // The outcome is reported through the listener set below, not as a return value.
                _commissioningAdapter.requestTask(CommissioningAdapter.CommissioningTask.UPDATE_DEFAULT_WIFI_MODLET);
            }
        });

        // Set on each resume. The callbacks toggle the loading bar and route on the task result.
        _commissioningAdapter.setListener(new SelveVoTaskLauncherListener() {
            @Override
            public void notifyTaskStarted(SelveVoTaskLauncher taskLauncher, SelveVoTaskType taskType, Object... params) {
                _loadingBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void notifyTaskProgressUpdate(SelveVoTaskLauncher taskLauncher, SelveVoTaskType taskType, Object... parameters) {

            }

            @Override
            public void notifyTaskComplete(SelveVoTaskLauncher taskLauncher, SelveVoTaskType taskType, Object resultObj, Object... params) {
                _loadingBar.setVisibility(View.INVISIBLE);
                // The result is read as a success flag: true moves on, false shows the fixed
                // update error.
                Boolean result = (Boolean)resultObj;

                if (result) {
                    // A modlet for which modletIsBn is true and that is not a dehumidifier goes to
                    // the thermostat step. Every other successful update goes straight to
                    // congratulations, flagged as having no thermostat.
                    if (_commissioningAdapter.modletIsBn() && !_commissioningAdapter.isDehumidifier()) {
                        AddThermostatActivity.startAddThermActivity(ConfigureModletActivity.this, _commissioningAdapter);
                    } else {
                        CongratulationsActivity.startCongratsActivity(ConfigureModletActivity.this, false);
                    }
                }else {
                    showErrorDialog(R.string.update_modlet_error);
                }
            }

            @Override
            public void notifyTaskCanceled(SelveVoTaskLauncher taskLauncher, SelveVoTaskType taskType, Object... params) {

            }

            @Override
            public void notifyTaskError(SelveVoTaskLauncher taskLauncher, SelveVoTaskType taskType, String errMess, Object... params) {
                _loadingBar.setVisibility(View.INVISIBLE);
                // The launcher's own message is shown as given, unlike the fixed string used for a
                // false result.
                showErrorDialog(errMess);
            }
        });
    }

    /**
     * Picker-driven fields (address and location when shown, and device type) are rewritten on
     * every call, so a picker choice appears on return. The typed fields (modlet name, device
     * name, brand, model) are filled only until typedFieldsPrefilled is set at the end. Every
     * value is upper-cased, so an adapter name such as Kitchen displays as KITCHEN.
     */
    private void setPrefills() {
        if (showModletName && !typedFieldsPrefilled) {
            modletName.setText(_commissioningAdapter.getDefaultModletName().toUpperCase());
        }
        if (showAddressDropdown) {
            addressInput.setText(_commissioningAdapter.getAddressName().toUpperCase());
        }
        if (showLocationDropdown) {
            locationInput.setText(_commissioningAdapter.getLocationName().toUpperCase());
        }
        if (!typedFieldsPrefilled) {
            deviceName.setText(_commissioningAdapter.getDeviceName(1).toUpperCase());
        }
        deviceType.setText(_commissioningAdapter.getDeviceTypeName(1).toUpperCase());
        if (!typedFieldsPrefilled) {
            brand.setText(_commissioningAdapter.getDeviceBrandName(1).toUpperCase());
            model.setText(_commissioningAdapter.getDeviceModelName(1).toUpperCase());
        }
        typedFieldsPrefilled = true;
    }

    /**
     * Checks run in a fixed order: modlet name, location, address, device name, device type. The
     * first empty field wins, so with the name shown and both name and device name empty, only
     * mod_name_required is returned. Hidden fields are skipped, brand and model are not checked,
     * and the no-argument result means valid.
     */
    private SelveVoValidationResult validateView() {
        if (showModletName) {
            String modName = modletName.getText().toString();
            if (modName.length() < 1) {
                return new SelveVoValidationResult(getResources().getString(R.string.mod_name_required));
            }
        }
        if (showLocationDropdown) {
            String location = locationInput.getText().toString();
            if (location.length() < 1) {
                return new SelveVoValidationResult(getResources().getString(R.string.loc_required));
            }
        }
        if (showAddressDropdown) {
            String modAddress = addressInput.getText().toString();
            if (modAddress.length() < 1) {
                return new SelveVoValidationResult(getResources().getString(R.string.mod_address_required));
            }
        }

        String devName = deviceName.getText().toString();
        if (devName.length() < 1) {
            return new SelveVoValidationResult(getResources().getString(R.string.dev_name_required));
        }
        String devType = deviceType.getText().toString();
        if (devType.length() < 1) {
            return new SelveVoValidationResult(getResources().getString(R.string.dev_type_required));
        }
        return new SelveVoValidationResult();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation through the shared exit dialog instead of closing this
        // screen; the cancel button routes here too.
        ReadyToSetUpActivity.exitSetupFlowDialog(this);
    }
}
