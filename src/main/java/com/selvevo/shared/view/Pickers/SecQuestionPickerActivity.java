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
 * This class is the controller for the List based security question selection screen.
 */

public class SecQuestionPickerActivity extends BaseActivity {

    private CustomTextView _title;
    /**
     * Static so chooseSecQuestion can hand the adapter over before the activity exists; the click
     * handler reads it.
     */
    private static SignupAdapter _signupAdapter;

    public ListView secQuestionList;

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        // Restored after the process died, the sign-up is gone: the picker closes, with no result
        if (_signupAdapter == null) {
            finish();
            return;
        }

        setContentView(R.layout.full_page_list_view_layout);
        _title = findViewById(R.id.full_page_list_title);
        _title.setText(R.string.sec_question_picker);

        secQuestionList = findViewById(R.id.full_page_list_view);

        View back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Create a list of security questions for the user
        final String[] values = new String[]
                {
                        getResources().getString(R.string.sec_question1_full),
                        getResources().getString(R.string.sec_question2_full),
                        getResources().getString(R.string.sec_question3_full),
                        getResources().getString(R.string.sec_question4_full),
                        getResources().getString(R.string.sec_question5_full)
                };
        // Short nicknames for the security questions, matched by index
        final String[] shortValues = new String[]
                {
                        getResources().getString(R.string.sec_question1_nick),
                        getResources().getString(R.string.sec_question2_nick),
                        getResources().getString(R.string.sec_question3_nick),
                        getResources().getString(R.string.sec_question4_nick),
                        getResources().getString(R.string.sec_question5_nick)
                };


        // This class determines the view for each item in the list
        class dataListAdapter extends BaseAdapter {
            public int getCount() {
                // Row count comes from values alone, so shortValues needs at least as many entries
                // or clicking a later row indexes past its end.
                return values.length;
            }

            public Object getItem(int position) {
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

                // Set the text view to the current security question
                text.setText(values[position]);

                // Unlike the other pickers, rows here get no alternating background.
                return row;
            }
        }

        // Set the secQuestionList to be created with the data list adapter class
        secQuestionList.setAdapter(new dataListAdapter());

        // Define callback function for when the user selects an item from the list
        secQuestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                // Using position to get clicked question and its nickname from the arrays
                String itemValue = values[position];
                // Same index into shortValues: the two arrays must keep the same length and order,
                // e.g. position 2 pairs sec_question3_full with sec_question3_nick.
                String shortValue = shortValues[position];
                // Full text and nickname go to the adapter together in one call before finish().
                _signupAdapter.setSecurityQuestion(itemValue, shortValue);
                finish();
            }
        });

    }

    /**
     * Stores the adapter before startActivity, since the click handler reads it; open this picker
     * only through here.
     */
    public static void chooseSecQuestion(Activity currentActivity, SignupAdapter signupAdapter) {
        _signupAdapter = signupAdapter;
        currentActivity.startActivity(new Intent(currentActivity, SecQuestionPickerActivity.class));
    }
}
