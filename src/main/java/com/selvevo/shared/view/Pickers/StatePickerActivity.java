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
import com.selvevo.shared.view.BaseActivity;

/**
 * List screen for choosing a state from the list the signup adapter supplies.
 */
public class StatePickerActivity extends BaseActivity {
    /**
     * Static so chooseState can hand the adapter over before the activity exists; doOnCreate reads
     * it.
     */
    private static SignupAdapter _signupAdapter;

    private CustomTextView _title;
    public ListView stateList;

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        // Restored after the process died, the sign-up is gone: the picker closes, with no result
        if (_signupAdapter == null) {
            finish();
            return;
        }
        setContentView(R.layout.full_page_list_view_layout);
        _title = findViewById(R.id.full_page_list_title);
        _title.setText(R.string.state_picker);

        stateList = findViewById(R.id.full_page_list_view);

        View back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Get the list of states for the user
        final String[] values = _signupAdapter.getStateList();


        // This class determines the view for each item in the list
        class dataListAdapter extends BaseAdapter {
            public int getCount() {
                // Matches the array read once in doOnCreate; an empty array gives an empty screen.
                return values.length;
            }

            public Object getItem(int position) {
                // Always null; the click handler indexes values by position instead.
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

                // Set the text view to the name of the current state
                text.setText(values[position]);

                // Set to grey if this is an even row
                if (position % 2 == 0) {
                    row.setBackgroundResource(R.color.newListGray);
                } else {
                    row.setBackgroundResource(R.color.white);
                }

                return row;
            }
        }

        // Set the stateList to be created with the data list adapter class
        stateList.setAdapter(new dataListAdapter());

        // Define callback function for when the user selects an item from the list
        stateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                // Using position to get clicked state from array
                String itemValue = values[position];
                // Stored before finish(), so the choice is already set when the calling screen
                // comes back.
                _signupAdapter.setSelectedState(itemValue);
                finish();
            }
        });

    }

    /**
     * Stores the adapter before startActivity because doOnCreate reads it; open this picker only
     * through here.
     */
    public static void chooseState(Activity currentActivity, SignupAdapter signupAdapter) {
        _signupAdapter = signupAdapter;
        currentActivity.startActivity(new Intent(currentActivity, StatePickerActivity.class));
    }

}
