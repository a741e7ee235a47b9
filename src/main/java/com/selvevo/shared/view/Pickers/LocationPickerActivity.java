package com.selvevo.shared.view.Pickers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.CommissioningAdapter;
import com.selvevo.shared.model.Commissioning.ResponseLocation;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Commissioning.AddNewLocationActivity;

/**
 * List screen for choosing a location, with a button that adds a new location for the address id
 * given at launch.
 */
public class LocationPickerActivity extends BaseActivity {
    // Local reference to commissioning adapter object used to call adapter methods from this activity
    private static CommissioningAdapter _commissioningAdapter;
    /**
     * Address id handed on to AddNewLocationActivity; set only by chooseLocation.
     */
    private static int _addressId;

    private CustomTextView _title;
    public ListView locationListView;
    public ResponseLocation[] locationList;

    private ImageView _newLocationButton;

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        // Restored after the process died, the set-up is gone: the picker closes, with no result
        if (_commissioningAdapter == null) {
            finish();
            return;
        }
        setContentView(R.layout.full_page_list_view_layout);
        _title = findViewById(R.id.full_page_list_title);
        _title.setText(R.string.location_picker);

        locationListView = findViewById(R.id.full_page_list_view);

        locationList = _commissioningAdapter.getLocationList();

        _newLocationButton = findViewById(R.id.new_list_item);

        // Create a list of location nicknames
        String[] nameStrings = new String[locationList.length];
        // nameStrings matches locationList by index, so a clicked row position maps to the same
        // location.
        for (int i = 0; i < locationList.length; i++) {
            nameStrings[i] = locationList[i].Nickname;
        }

        // This class determines the view for each item in the list
        class dataListAdapter extends BaseAdapter {
            public int getCount() {
                return nameStrings.length;
            }

            public Object getItem(int position) {
                // Always null; the click handler indexes locationList by position instead.
                return null;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // Get an inflater for the parent's context
                LayoutInflater inflater = getLayoutInflater();

                // Convert the given layout to a view
                View row = inflater.inflate(R.layout.full_page_list_item_layout, parent, false);

                // Get the view's first text view
                CustomTextView text = row.findViewById(R.id.list_item_text);

                // Set the text view to the name of the current location
                text.setText(nameStrings[position]);

                // Set to grey if this is an even row
                if (position % 2 == 0) {
                    row.setBackgroundResource(R.color.newListGray);
                } else {
                    row.setBackgroundResource(R.color.white);
                }

                return row;
            }
        }

        // Set the locationListView to be created with the data list adapter class
        locationListView.setAdapter(new dataListAdapter());

        // Define callback function for when the user selects an item from the list
        locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                // Using position to get clicked location from array
                ResponseLocation itemValue = locationList[position];
                // Stored before finish(), so the choice is already set when the calling screen
                // comes back.
                _commissioningAdapter.setLocationFromPicker(itemValue);
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every resume; setOnClickListener replaces the earlier listener, so one
        // click still starts only one AddNewLocationActivity.
        _newLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the same adapter and address id on, so the new location screen works on
                // the same commissioning data as this picker.
                AddNewLocationActivity.addNewLocation(LocationPickerActivity.this, _commissioningAdapter, _addressId);
            }
        });

    }

    /**
     * Sets the statics read by doOnCreate, the click handler and onResume before startActivity;
     * open this picker only through here.
     */
    public static void chooseLocation(Activity currentActivity, CommissioningAdapter commAdapter, int addressId) {
        // Make the commissioningAdapter class accessible from this activity
        _commissioningAdapter = commAdapter;
        _addressId = addressId;
        currentActivity.startActivity(new Intent(currentActivity, LocationPickerActivity.class));
    }

}
