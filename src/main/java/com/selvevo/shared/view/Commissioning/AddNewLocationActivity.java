/*
 * Collects a name for a new location and hands it, with an address id, to a commissioning adapter.
 * A caller uses addNewLocation, which parks the adapter and id in static fields before starting
 * the screen. The screen reads them back when Save passes validation, and closes at once if the
 * adapter is missing.
 */
package com.selvevo.shared.view.Commissioning;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.CommissioningAdapter;
import com.selvevo.shared.model.CustomEditText;
import com.selvevo.shared.model.SelveVoValidationResult;
import com.selvevo.shared.view.BaseActivity;

public class AddNewLocationActivity extends BaseActivity {
    private CustomEditText _locationName;
    private View _backButton;
    private View _saveButton;
    /**
     * Static so the values set by addNewLocation reach the instance the system creates; each call
     * overwrites the previous ones.
     */
    private static int _addressId;

    private static CommissioningAdapter _commissioningAdapter;

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        // Restored after process death the adapter is gone, so there is nothing to add a location to.
        if (_commissioningAdapter == null) {
            finish();
            return;
        }
        setContentView(R.layout.add_location);

        _locationName = findViewById(R.id.loc_name);
        _backButton = findViewById(R.id.add_loc_back_button);
        _saveButton = findViewById(R.id.save_button);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listeners are set in onResume rather than in doOnCreate, so each resume replaces them
        // with fresh ones.
        _backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelveVoValidationResult result = validateView();
                if (!result.isValid) {
                    showErrorDialog(result.errorMessage);
                }
                else {
                    _commissioningAdapter.setNewLocation(_locationName.getText().toString(), _addressId);
                }
            }
        });
    }

    private SelveVoValidationResult validateView() {
        String locNameStr = _locationName.getText().toString();

        // Only a zero-length name is refused; any single character, a space included, passes.
        if (locNameStr.length() < 1) {
            return new SelveVoValidationResult(getResources().getString(R.string.new_loc_name_req));
        }

        return new SelveVoValidationResult();
    }

    public static void addNewLocation(Activity activity, CommissioningAdapter commissioningAdapter, int addressId) {
        // Both statics are assigned before startActivity, because the new instance reads them only
        // later, in doOnCreate and on Save.
        _commissioningAdapter = commissioningAdapter;
        _addressId = addressId;
        Intent intent = new Intent(activity, AddNewLocationActivity.class);
        activity.startActivity(intent);
    }
}
