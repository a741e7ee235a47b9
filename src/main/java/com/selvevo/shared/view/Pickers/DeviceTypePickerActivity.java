package com.selvevo.shared.view.Pickers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.CommissioningAdapter;
import com.selvevo.shared.model.Commissioning.ResponseApplianceType;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.view.BaseActivity;

/**
 * List screen for choosing the device type of one channel; the choice goes back to the
 * commissioning adapter along with the channel position given at launch.
 */
public class DeviceTypePickerActivity extends BaseActivity {
    // Local reference to commissioning adapter object used to call adapter methods from this activity
    private static CommissioningAdapter _commissioningAdapter;
    /**
     * Channel the chosen type applies to; set only by chooseDeviceType and passed unchanged to
     * setDeviceTypeId.
     */
    private static int _channelPosition;

    private CustomTextView _title;
    public ListView deviceTypeList;
    private View mBack;
    public ResponseApplianceType[] appTypeList;

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        // Restored after the process died, the set-up is gone: the picker closes, with no result
        if (_commissioningAdapter == null) {
            finish();
            return;
        }
        setContentView(R.layout.full_page_list_view_layout);
        _title = findViewById(R.id.full_page_list_title);
        _title.setText(R.string.dev_type_picker);

        deviceTypeList = findViewById(R.id.full_page_list_view);
        mBack = findViewById(R.id.back);
        // Read once here, so the list shows the types the adapter held when the screen was
        // created. The name array below is indexed to match it.
        appTypeList = _commissioningAdapter.getDeviceTypes();

        // Create a list of device type names
        String[] nameStrings = new String[appTypeList.length];
        for (int i = 0; i < appTypeList.length; i++) {
            nameStrings[i] = appTypeList[i].Name;
        }

        // This class determines the view for each item in the list
        class dataListAdapter extends BaseAdapter {
            public int getCount() {
                return nameStrings.length;
            }

            public Object getItem(int position) {
                // Always null; the click handler indexes appTypeList by position instead.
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

                // Set the text view to the name of the current device type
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

        // Set the deviceTypeList to be created with the data list adapter class
        deviceTypeList.setAdapter(new dataListAdapter());

        // Define callback function for when the user selects an item from the list
        deviceTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                // Using position to get clicked device type from array
                ResponseApplianceType itemValue = appTypeList[position];
                // Pairs the type with the channel stored at launch; a later chooseDeviceType call
                // overwrites that static channel.
                _commissioningAdapter.setDeviceTypeId(itemValue, _channelPosition);
                finish();
            }
        });

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed rather than finish, so any override of back handling
                // in the activity chain still runs.
                onBackPressed();
            }
        });

    }

    /**
     * Sets both statics before startActivity, since doOnCreate and the click handler read them;
     * open this picker only through here.
     */
    public static void chooseDeviceType(Activity currentActivity, CommissioningAdapter commAdapter, int channelPosition) {
        _commissioningAdapter = commAdapter;
        _channelPosition = channelPosition;
        currentActivity.startActivity(new Intent(currentActivity, DeviceTypePickerActivity.class));
    }

}
