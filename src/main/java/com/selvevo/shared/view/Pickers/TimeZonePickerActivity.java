/*
 * Lets the user pick one time zone from lists held by the shared SignupAdapter and hands the
 * choice back to the screen that opened the picker. chooseTimeZone stores the adapter and the list
 * mode in static fields, then starts this activity for a result with TIME_ZONE_REQUEST_CODE.
 * doOnCreate reads those statics and fills a ListView with the abbreviated or full list. Tapping
 * the "See full list" row reopens the picker in full mode; tapping a zone stores it on the adapter
 * and returns it under TIME_ZONE_TEXT. The caller passes its onActivityResult arguments to
 * readTimeZoneResult, which copies the zone into an EditText.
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
import android.widget.EditText;
import android.widget.ListView;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.SignupAdapter;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.view.BaseActivity;

public class TimeZonePickerActivity extends BaseActivity {


    //region Fields
    private static final String TIME_ZONE_TEXT = "TIME_ZONE_TEXT";
    /**
     * Request code the picker is started with; readTimeZoneResult ignores results that carry any
     * other code.
     */
    public static final int TIME_ZONE_REQUEST_CODE = 1001;

    /**
     * Both statics are written only by chooseTimeZone and read in doOnCreate, so the picker must
     * be opened through chooseTimeZone. Starting it directly would leave _signupAdapter null (the
     * picker then closes), or left over from an earlier launch.
     */
    private static boolean _showFullList;
    private static SignupAdapter _signupAdapter;
    private CustomTextView _title;
    public ListView timeZoneListView;
    /**
     * Rows in display order; a row's position indexes this array in both the list adapter and the
     * click handler.
     */
    public String[] timeZoneList;
    //endregion

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        // Restored after the process died, the sign-up is gone: the picker closes, with no result
        if (_signupAdapter == null) {
            finish();
            return;
        }
        setContentView(R.layout.full_page_list_view_layout);

        _title = findViewById(R.id.full_page_list_title);
        _title.setText(R.string.tz_picker);

        timeZoneListView = findViewById(R.id.full_page_list_view);

        // Closing here sets no result, so the caller gets RESULT_CANCELED and readTimeZoneResult
        // leaves its field unchanged.
        findViewById(R.id.back).setOnClickListener(v -> TimeZonePickerActivity.this.finish());

        // Show either the full or the abbreviated time zone list
        timeZoneList = _showFullList ? _signupAdapter.getFullTimeZoneList() : _signupAdapter.getAbbreviatedTimeZoneList();

        // Reads timeZoneList from the activity on every call, so the row count is always the array
        // length.
        class dataListAdapter extends BaseAdapter {
            @Override
            public int getCount() {
                return timeZoneList.length;
            }

            @Override
            public Object getItem(int position) {
                // No item object is supplied; the click handler reads the array by position
                // instead.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                LayoutInflater inflater = getLayoutInflater();
                // A fresh row is inflated on every call; the recycled view passed in is not used.
                View row = inflater.inflate(R.layout.full_page_list_item_layout, viewGroup, false);

                CustomTextView text1 = row.findViewById(R.id.list_item_text);
                text1.setText(timeZoneList[position]);
                // The "See full list" entry is matched case-insensitively and drawn green; the
                // click handler tests the same string, so both checks must change together.
                if (timeZoneList[position].equalsIgnoreCase("See full list")){
                    text1.setTextColor(getResources().getColor(R.color.close_text_green));
                }

                return row;
            }
        }
        timeZoneListView.setAdapter(new dataListAdapter());
        timeZoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String itemValue = timeZoneList[position];

                if (itemValue.equalsIgnoreCase("See full list")){
                    // Reopens the picker in full-list mode, and the finish that follows leaves
                    // only the new picker on screen.
                    chooseTimeZone(TimeZonePickerActivity.this, _signupAdapter, true);
                    finish();
                } else {
                    // The choice is recorded on the shared adapter as well as returned in the
                    // result intent.
                    _signupAdapter.setSelectedTimeZone(itemValue);
                    Intent data = new Intent();
                    data.putExtra(TIME_ZONE_TEXT, itemValue);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
    }

    //region Public Methods
    public static void chooseTimeZone(Activity context, SignupAdapter signupAdapter, boolean showFullList){

        _signupAdapter = signupAdapter;
        _showFullList = showFullList;

        Intent intent = new Intent(context, TimeZonePickerActivity.class);
        // If a picker is already in the task, the activities above it are cleared and that
        // instance is brought forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivityForResult(intent, TIME_ZONE_REQUEST_CODE);
    }
    //endregion

    //region Helper Methods
    public static void readTimeZoneResult(int requestCode, int resultCode, Intent data, EditText timeZoneEdit) {

        if (requestCode == TIME_ZONE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Reads the zone that the picker stored under TIME_ZONE_TEXT when it finished with
                // RESULT_OK.
                String text = data.getStringExtra(TIME_ZONE_TEXT);
                timeZoneEdit.setText(text);
            }
        }
    }
    //endregion

}
