/*
 * Dialog for choosing an event's start and end date and time, returned to the calling fragment as
 * four epoch-millisecond values. onViewCreated starts every value at "now", except the end time,
 * which is one hour later. Each label's picker overwrites only its own field. Set passes the
 * fields to sendResult, which calls the target fragment's onActivityResult. Cancel and onPause
 * dismiss without a result. The caller must register a target fragment before showing the dialog,
 * because sendResult dereferences getTargetFragment().
 */
package com.selvevo.shared.view.Dashboard.fragment;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.selvevo.shared.R;
import com.selvevo.shared.model.CustomTextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimePickerFragment extends DialogFragment {

    private CustomTextView mStartDate, mEndDate, mStartTime, mEndTime;
    private Button mSet, mCancel;
    /**
     * Set in onViewCreated from the activity's configuration. It is used for every Calendar
     * created here.
     */
    private Locale current;
    /**
     * Both formats use the JVM default locale, not the current field, to render the labels.
     */
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT),
            timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    /**
     * Intent extra keys for the result. Each carries a long in epoch milliseconds.
     */
    public final static String START_DATE = "start_date";
    public final static String START_TIME = "start_time";
    public final static String END_DATE = "end_date";
    public final static String END_TIME = "end_time";

    /**
     * sendResult is called with this value, so the target sees 1 as the resultCode.
     */
    public final static int REQUEST_CODE = 1;
    public final static int RESULT_CODE = 2;

    /**
     * Each value is a full timestamp. The date fields keep the time of day at which they were
     * picked, and the time fields keep the date on which their picker opened. A consumer must
     * therefore take the day from the date fields and the hour and minute from the time fields.
     */
    private long startDate, endDate, startTime, endTime;


    static TimePickerFragment newInstance() {
        TimePickerFragment f = new TimePickerFragment();
        return f;
    }


    @Override
    public void onStart() {
        super.onStart();

        // The dialog's window has attributes to change only once the dialog is starting, so
        // dimming is applied here. It gives a 60% dim behind the dialog.
        final Window window = getDialog().getWindow();
        final WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.6f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Set event time please");
        // Inflated with a null parent, so the root's layout_ params in the layout file are not
        // applied by a container.
        return inflater.inflate(R.layout.fragment_time_picker, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mStartDate = view.findViewById(R.id.events_start_date);
        mStartTime = view.findViewById(R.id.events_start_time);
        mEndDate = view.findViewById(R.id.events_end_date);
        mEndTime = view.findViewById(R.id.events_end_time);
        mSet = view.findViewById(R.id.event_time_set);
        mCancel = view.findViewById(R.id.event_time_cancel);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        current = getActivity().getResources().getConfiguration().locale;
        final Calendar c = Calendar.getInstance(current);

        startDate = c.getTimeInMillis();
        endDate = c.getTimeInMillis();
        startTime = c.getTimeInMillis();

        mStartDate.setText(dateFormat.format(new Date(c.getTimeInMillis())));
        mEndDate.setText(dateFormat.format(new Date(c.getTimeInMillis())));

        mStartTime.setText(timeFormat.format(c.getTimeInMillis()));
        // Calendar is lenient, so hour 24 rolls over. For example, 23:30 becomes 00:30 of the next
        // day in endTime, while endDate still holds today.
        c.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY) + 1);
        mEndTime.setText(timeFormat.format(c.getTimeInMillis()));

        endTime = c.getTimeInMillis();


        mStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh Calendar set to now is built on each click, so the picker opens on today
                // rather than on the previous choice. onDateSet replaces only year, month and day,
                // keeping the current hour, minute and second.
                final Calendar c = Calendar.getInstance(current);
                int year = c.get(Calendar.YEAR);
                int monthOfYear = c.get(Calendar.MONTH);
                int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
                final DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        mStartDate.setText(dateFormat.format(new Date(c.getTimeInMillis())));
                        startDate = c.getTimeInMillis();
                    }
                }, year, monthOfYear, dayOfMonth);
                dialog.show();
            }
        });

        mEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the start date, but it writes mEndDate and endDate.
                final Calendar c = Calendar.getInstance(current);
                int year = c.get(Calendar.YEAR);
                int monthOfYear = c.get(Calendar.MONTH);
                int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
                final DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        mEndDate.setText(dateFormat.format(new Date(c.getTimeInMillis())));
                        endDate = c.getTimeInMillis();
                    }
                }, year, monthOfYear, dayOfMonth);
                dialog.show();
            }
        });

        mStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens at the current hour and minute. The stored result keeps today's date with
                // the chosen hour and minute, while seconds and milliseconds stay at the click
                // moment.
                final Calendar c = Calendar.getInstance(current);
                final TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, minute);
                        mStartTime.setText(timeFormat.format(c.getTimeInMillis()));
                        startTime = c.getTimeInMillis();
                    }
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(getActivity().getApplicationContext()));
                dialog.show();
            }
        });

        mEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The modulo keeps the suggested hour in 0–23. Opened at 23:10, the picker shows
                // 00:10, but picking it stores today's 00:10, because c is never advanced a day.
                final Calendar c = Calendar.getInstance(current);
                final TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, minute);
                        mEndTime.setText(timeFormat.format(c.getTimeInMillis()));
                        endTime = c.getTimeInMillis();
                    }
                }, (c.get(Calendar.HOUR_OF_DAY) + 1) % 24, c.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(getActivity().getApplicationContext()));
                dialog.show();
            }
        });

        mSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is sent before dismiss, while the target link is still usable.
                sendResult(REQUEST_CODE);
                dismiss();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause, such as leaving the screen, closes the dialog and discards the picks without
        // sending a result.
        dismiss();
    }

    /**
     * Passes the target request code registered by the caller along with the given result code.
     * All four extras are always included, even if the user changed nothing.
     */
    private void sendResult(int resultCode) {
        Intent intent = new Intent();
        intent.putExtra(START_DATE, startDate);
        intent.putExtra(START_TIME, startTime);
        intent.putExtra(END_DATE, endDate);
        intent.putExtra(END_TIME, endTime);
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, intent);
    }

}
