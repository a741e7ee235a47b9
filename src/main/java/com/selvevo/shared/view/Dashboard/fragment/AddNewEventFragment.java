/*
 * Holds the form for a new dashboard event, with a title, a time, a device, an action and a
 * location. On attach it registers itself as the save callback of the hosting DashboardActivity,
 * which later calls onSavePressed. Tapping the time field opens a TimePickerFragment dialog whose
 * result comes back through onActivityResult and is stored in resultDate. The device and action
 * fields open list dialogs that write the chosen item into the field. On save it builds a location
 * row or a time row, hides the keyboard and switches the activity to the events screen and top
 * bar.
 */
package com.selvevo.shared.view.Dashboard.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.DevicesLoader;
import com.selvevo.shared.model.CustomEditText;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;
import com.selvevo.shared.view.Dashboard.row.EventsLocationRow;
import com.selvevo.shared.view.Dashboard.row.EventsTimeRow;
import com.selvevo.shared.view.Dashboard.row.Row;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AddNewEventFragment extends Fragment implements OnSavedPressedCallback {

    /**
     * Shows either the timestamp taken when the view was created or the hour range returned by the
     * time dialog.
     */
    private CustomTextView mTime;
    private CustomTextView mDevice;
    private CustomTextView mAction;
    private CustomTextView mSetLocation;
    private CustomEditText mTitle;
    /**
     * Default date-time format for the current locale, used for the initial display and for saving
     * when no range was picked.
     */
    private DateFormat dateFormat = DateFormat.getDateTimeInstance();
    /**
     * Set once in onViewCreated and reused by onSavePressed while resultDate is still null.
     */
    private Date date;
    /**
     * Fixed choices for the action dialog; the clicked index maps straight into this array.
     */
    private String[] actions = {"Turn on", "Turn off"};
    /**
     * Stays null until the time dialog returns; onSavePressed treats null as "no range picked".
     */
    private String resultDate = null;

    /**
     * Takes no arguments; all state is set up in onViewCreated.
     */
    public static AddNewEventFragment newInstance() {
        AddNewEventFragment fragment = new AddNewEventFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registers this fragment as the activity's save callback;
        // fails if the activity is not a DashboardActivity
        try {
            ((DashboardActivity) activity).mCallback = this;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params on the layout root are not resolved
        // against the container; the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_add_event, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These fields are null until this runs, so the click handlers and onSavePressed depend on
        // the view having been created.
        mTime = view.findViewById(R.id.event_set_time);
        mDevice = view.findViewById(R.id.event_device_picker);
        mAction = view.findViewById(R.id.event_action_picker);
        mSetLocation = view.findViewById(R.id.event_set_location);
        mTitle = view.findViewById(R.id.event_name_input);
        date = new Date();
        date.setTime(System.currentTimeMillis());
        mTime.setText(dateFormat.format(date));

        mTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment;
                // Any earlier "dialog" fragment is removed in the same transaction so only one
                // picker is shown; the back stack entry lets Back dismiss it.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // Create and show the dialog.
                newFragment = TimePickerFragment.newInstance();
                newFragment.show(ft, "dialog");
                // This request code must match the check in onActivityResult.
                newFragment.setTargetFragment(AddNewEventFragment.this, TimePickerFragment.REQUEST_CODE);
            }
        });

        mDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetched on each click so the current appliances are listed; final so the
                // listener can index it with the clicked position.
                final String[] devices = DevicesLoader.getInstance().getAppliances();
                createListDialog(devices,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mDevice.setText(devices[which]);
                            }
                        }
                ).show();
            }
        });

        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createListDialog(actions,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mAction.setText(actions[which]);
                            }
                        }
                ).show();
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        // Only the picker's request code is handled; both extras default to 0 if absent.
        if (requestCode == TimePickerFragment.REQUEST_CODE) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(data.getLongExtra(TimePickerFragment.START_TIME, 0));
            // Only the hour of day is kept and minutes are dropped; c is left at the end time, so
            // the printed date is the end time's date.
            final int startHour = c.get(Calendar.HOUR_OF_DAY);
            c.setTimeInMillis(data.getLongExtra(TimePickerFragment.END_TIME, 0));
            final int endHour = c.get(Calendar.HOUR_OF_DAY);
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            // Hours stay in the 0 to 23 range even on a 12-hour clock, e.g. start 9 and end 17
            // give "9 - 17pm" followed by a space and the short date; with a 24-hour clock the
            // suffix is empty.
            resultDate = startHour + " - "
                    + endHour + (android.text.format.DateFormat.is24HourFormat(getActivity().getApplicationContext()) ? "" : getAmPm(startHour, endHour))
                    + " " + dateFormat.format(new Date(c.getTimeInMillis()));
            mTime.setText(resultDate);
        }
    }

    /**
     * Empty when start equals end, otherwise "am" for end 0 to 11 and "pm" for 12 and above, e.g.
     * (9, 11) gives "am", (9, 12) gives "pm" and (5, 5) gives "".
     */
    private String getAmPm(int start, int end) {
        return start == end ? "" : (end == 0 ? "am" : (end < 12 ? "am" : (end == 12 ? "pm" : "pm")));
    }

    /**
     * Presets the dialog to the current hour and minute in the configured locale; 24-hour mode
     * follows the system setting.
     */
    private TimePickerDialog createTimePickerDialog(TimePickerDialog.OnTimeSetListener listener) {
        Locale current = getActivity().getResources().getConfiguration().locale;
        Calendar c = Calendar.getInstance(current);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        return new TimePickerDialog(
            getActivity(), listener, hour, minute, android.text.format.DateFormat.is24HourFormat(getActivity()));
    }

    /**
     * The listener receives the clicked index; cancelable, so dismissing by Back closes the dialog
     * without calling it.
     */
    private AlertDialog createListDialog(String[] array, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(array, listener);
        builder.setCancelable(true);
        return builder.create();
    }

    @Override
    public void onSavePressed() {
        Row row = null;
        // Location text that differs from the set_location placeholder means a location was
        // chosen, so a location row is built instead of a time row.
        if(mSetLocation.getText() != null &&
                !mSetLocation.getText().equals(getActivity().getResources().getString(R.string.set_location))) {
            // The row carries the title, the action text and a fixed location text.
            row = new EventsLocationRow(mTitle.getText().toString(), mAction.getText().toString(), "Somewhere", View.GONE);
        } else {
            if(resultDate == null) { //set the current time
                row = new EventsTimeRow(getActivity(), mTitle.getText().toString(), dateFormat.format(date), View.GONE, EventsTimeRow.EventType.ACTIVE);
            } else {
                row = new EventsTimeRow(getActivity(), mTitle.getText().toString(), resultDate, View.GONE, EventsTimeRow.EventType.ACTIVE);
            }
        }
        // The keyboard is hidden with the title field's window token before navigating, so it does
        // not stay open over the events screen.
        if(row != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTitle.getWindowToken(), 0);
            ((DashboardActivity)getActivity()).openFragment(DashboardActivity.MenuScreen.EVENTS);
            ((DashboardActivity)getActivity()).setTopBar(DashboardActivity.TopBarSetup.EVENTS);
        }
    }
}
