/*
 * Lists the sign-up's web-app addresses on a full-page screen and hands the tapped one back to the
 * SignupAdapter. chooseAddress stores the adapter in a static field and then starts the activity,
 * so it must run first. doOnCreate reads that field, builds the row texts and wires up the list
 * and the back button. A tap calls SetActiveAddress and closes the screen; back closes it with no
 * change.
 */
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
import com.selvevo.shared.controller.SignupAdapter;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.model.MobileRegAddress;
import com.selvevo.shared.view.BaseActivity;

public class AddressPickerActivity extends BaseActivity {
    /**
     * Static so that the adapter set in chooseAddress is visible to the new activity instance;
     * each later call replaces it.
     */
    private static SignupAdapter _signupAdapter;

    private CustomTextView _title;
    private View mBack;
    public ListView addressList;
    public MobileRegAddress[] webAppAddresses;

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        // Restored after the process died, the sign-up is gone: the picker closes, with no result
        if (_signupAdapter == null) {
            finish();
            return;
        }
        setContentView(R.layout.full_page_list_view_layout);
        _title = findViewById(R.id.full_page_list_title);
        _title.setText(R.string.address_picker);

        addressList = findViewById(R.id.full_page_list_view);
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The array's order fixes the row positions, and the click handler indexes this same array
        // by position, so rows and addresses stay matched.
        webAppAddresses = _signupAdapter.getWebAppAddresses().ResponseAddresses;

        // Parallel arrays: index i holds the Name and the AddressOne of the same address, so row 2
        // shows element 2's name above its first address line.
        String[] addressNameStrings = new String[webAppAddresses.length];
        String[] addressOneStrings = new String[webAppAddresses.length];
        for (int i = 0; i < webAppAddresses.length; ++i) {
            addressNameStrings[i] = webAppAddresses[i].Name;
            addressOneStrings[i] = webAppAddresses[i].AddressOne;
        }

        class dataListAdapter extends BaseAdapter {
            public int getCount() {
                // The count equals the number of addresses, so with zero addresses the list is
                // simply empty.
                return addressNameStrings.length;
            }

            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                // The id equals the position, which is also the index into webAppAddresses.
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = getLayoutInflater();

                View row = inflater.inflate(R.layout.full_page_list_item_with_italic_subitem_layout, parent, false);

                CustomTextView text1 = row.findViewById(R.id.list_item_text1);
                CustomTextView text2 = row.findViewById(R.id.list_item_text2);

                text1.setText(addressNameStrings[position]);
                text2.setText(addressOneStrings[position]);

                // Set to grey if this is an even row
                if (position % 2 == 0) {
                    // Position 0 is grey, 1 is white, 2 is grey again, giving alternating stripes.
                    row.setBackgroundResource(R.color.newListGray);
                } else {
                    row.setBackgroundResource(R.color.white);
                }
                return row;
            }
        }

        addressList.setAdapter(new dataListAdapter());

        // Define callback function for when the user selects an item from the list
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                // Using position to get the clicked address from webAppAddresses
                MobileRegAddress itemValue = webAppAddresses[position];
                // The element from the array is passed to the adapter, and the caller gets the
                // choice through the adapter rather than through an activity result.
                _signupAdapter.SetActiveAddress(itemValue);
                finish();
            }
        });

    }

    public static void chooseAddress(Activity currentActivity, SignupAdapter signupAdapter) {
        // This is set before startActivity because doOnCreate reads it and closes the screen if it
        // is null.
        _signupAdapter = signupAdapter;
        currentActivity.startActivity(new Intent(currentActivity, AddressPickerActivity.class));
    }
}
