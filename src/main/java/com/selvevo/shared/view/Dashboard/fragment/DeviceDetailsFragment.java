/*
 * Shows one device's detail screen inside the dashboard: current and target temperature, an on/off
 * switch, a demand-response toggle, a warning panel and a seven-day column chart of power
 * readings. Arguments written by newInstance seed the views in onViewCreated. update() then
 * fetches the thermostat, appliance and modlet on an RxJava io thread and applies them to the
 * views on the main thread, with the updating flag keeping refreshes from overlapping. Power
 * toggling and readings loading run in AsyncTasks that pass results through SwitchHandler and
 * ChartHandler, whose handleMessage runs on the main thread. The host must be a DashboardActivity
 * that implements Interaction, and update() runs again on each resume and on each auto-update
 * broadcast.
 */
package com.selvevo.shared.view.Dashboard.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvevo.shared.R;
import com.selvevo.shared.SelveVoApp;
import com.selvevo.shared.communication.SelveVoClient;
import com.selvevo.shared.controller.CommissioningAdapter;
import com.selvevo.shared.controller.DevicesLoader;
import com.selvevo.shared.model.Appliance;
import com.selvevo.shared.model.CustomNumberPicker;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.model.DemandResponseSettings;
import com.selvevo.shared.model.Modlet;
import com.selvevo.shared.model.Reading;
import com.selvevo.shared.model.ReadingList;
import com.selvevo.shared.model.Thermostat;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Commissioning.AddThermostatActivity;
import com.selvevo.shared.view.Dashboard.ThermostatVisibility;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * The host activity is cast to DashboardActivity in several places and must implement Interaction,
 * which onAttach enforces; the client reached through Interaction backs update() and the
 * demand-response button.
 */
public class DeviceDetailsFragment extends Fragment {
    private static final String THERMOSTAT_ID = "THERMOSTAT_ID";

    /**
     * Keys for the arguments Bundle built by newInstance and read back in onViewCreated and
     * update(); a key left out by newInstance reads back as 0 or false from getInt and getBoolean.
     */
    private static final String ID = "ID";
    private static final String ON = "ON";
    private static final String MAC = "MAC";
    private static final String BG = "BG";
    private static final String NAME = "NAME";
    private static final String T = "T";
    private static final String SETT = "SETT";
    private static final String DISPLAY_MODE = "DISPLAY_MODE";
    /**
     * Filled from R.string.t_na by the first instance to reach onViewCreated, then shared by all
     * later instances because it is static.
     */
    private static String NA;

    /**
     * Bundle keys for the Messages sent to ChartHandler (readings) and SwitchHandler (power
     * state).
     */
    private static final String READINGS = "READINGS";

    private static final String STATE = "STATE";

    /**
     * Cached copy taken from DevicesLoader in onViewCreated; it decides whether the
     * demand-response section is shown and is the thermostat sent when that button is pressed.
     */
    private Thermostat thermostat;
    private Integer thermostatId;

    /**
     * Shows the chart only when there is at least one reading and the largest power value is above
     * zero; otherwise the chart is hidden and the na view is shown. On success it lays out seven
     * day columns, moves todayLabel over today's column and builds a Y axis with five evenly
     * spaced ticks.
     */
    static void buildChart(ColumnChartView chart, Reading[] readings, View na, TextView todayLabel) {
        if (readings.length > 0) {
            // getMaxValue starts from 0, so a non-zero result is always positive, which keeps the
            // Y-axis step below above zero and lets that loop end.
            if (getMaxValue(readings) != 0) {
                chart.setVisibility(View.VISIBLE);
                na.setVisibility(View.GONE);

                // genDays fills today with the index and label of the slot matching the current
                // date; if no slot matches, idx stays 0 and lbl stays null.
                Today today = new Today();
                DayInfo[] daysInfo = genDays(today);
                List<Float> dayIdxs = new ArrayList<>();
                for (float f = 0; f < daysInfo.length; f++) {
                    dayIdxs.add(f);
                }

                todayLabel.setVisibility(View.VISIBLE);
                todayLabel.setText(today.lbl);
                // place the "today" label above the current day's column
                int curColumnTitleOffset = today.idx * 4;
                // Skips a fixed 108-pixel left margin, then adds one column width per day plus 4
                // pixels per day. Example: left 0, width 708, today.idx 6 gives 108 + 24 + (600 /
                // 7 = 85) * 6 = 642.
                int todayLabelOffset = chart.getLeft() + 108 + curColumnTitleOffset + ((chart.getWidth() - 108) / daysInfo.length) * today.idx;
                todayLabel.setX(todayLabelOffset);

                List<String> days = new ArrayList<>();
                for (DayInfo info : daysInfo) {
                    days.add(info.label);
                }
                // X positions are 0 to 6, each labelled with the one-letter day name from genDays.
                Axis axisX = Axis.generateAxisFromCollection(dayIdxs, days);

                // Example: max 100 gives step 25, so the loop adds ticks 0, 25, 50, 75 and 100,
                // each labelled with no decimal places.
                float max = getMaxValue(readings);
                float step = max / 4;
                List<Float> y = new ArrayList<>();
                List<String> yl = new ArrayList<>();
                for (Float i = 0f; i <= max; i += step) {
                    yl.add(String.format("%.0f", i));
                    y.add(i);
                }
                Axis axisY = Axis.generateAxisFromCollection(y, yl);
                axisY.setHasLines(true);

                chart.setInteractive(false);
                axisX.setLineColor(Color.DKGRAY);
                axisY.setLineColor(Color.DKGRAY);
                axisX.setTextColor(Color.DKGRAY);
                axisY.setTextColor(Color.DKGRAY);

                // Each column holds one subcolumn valued from the readings for that day.
                List<Column> columns = genColumns(readings, daysInfo);
                ColumnChartData data = new ColumnChartData(columns);
                data.setAxisXTop(axisX);
                data.setAxisYLeft(axisY);
                data.setValueLabelsTextColor(Color.DKGRAY);
                chart.setColumnChartData(data);
            } else {
                chart.setVisibility(View.GONE);
                na.setVisibility(View.VISIBLE);
            }

        } else {
            chart.setVisibility(View.GONE);
            na.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the largest power value and 0 for an empty array; because the start value is 0,
     * readings that are all negative also give 0.
     */
    private static float getMaxValue(Reading[] readings) {
        float result = 0f;
        for (Reading r : readings) {
            result = Math.max(r.power, result);
        }
        return result;
    }

    /**
     * Builds one column per day. For each day it takes the power of the first reading that falls
     * inside that day, and a day with no matching reading gets 0.
     */
    private static List<Column> genColumns(Reading[] readings, DayInfo[] daysInfo) {
        int numColumns = daysInfo.length;
        List<Column> columns = new ArrayList<>();

        for (int i = 0; i < numColumns; i++) {
            List<SubcolumnValue> values = new ArrayList<>();

            float val = 0;
            long ms = daysInfo[i].ms;
            for (Reading r : readings) {
                if (msTimeFitsDay(r.epochSeconds, ms)) {
                    val = r.power;
                    break;
                }
            }

            // Every column uses the same fixed colour.
            SubcolumnValue sc = new SubcolumnValue(val, Color.parseColor("#8AC451"));
            values.add(sc);
            Column column = new Column(values);
            column.setHasLabels(false);
            column.setHasLabelsOnlyForSelected(false);
            columns.add(column);
        }
        return columns;
    }

    /**
     * Takes time in epoch seconds and dayStart in milliseconds, and tests the half-open range from
     * dayStart up to the same clock time one calendar day later.
     */
    private static boolean msTimeFitsDay(long time, long dayStart) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dayStart);
        // Adding a calendar day instead of a fixed 86,400,000 ms keeps the end at the same clock
        // time when the day has a daylight-saving shift.
        calendar.add(Calendar.DAY_OF_YEAR, 1);

        // Readings carry seconds, so they are scaled to milliseconds before the comparison.
        long timeMillis = time * 1000;
        long dayEnd = calendar.getTimeInMillis();

        return timeMillis >= dayStart && timeMillis < dayEnd;
    }

    /**
     * Returns seven slots, from the start of the day six days ago up to today, with each slot's
     * start time and one-letter day label, and marks today's slot in the given Today holder.
     */
    private static DayInfo[] genDays(Today today) {
        int labelCount = 7;
        Calendar cal = Calendar.getInstance();
        long todayMs = cal.getTimeInMillis();
        // Moves forward by the hours left until midnight. Example: at 15:40, HOUR_OF_DAY is 15, so
        // 9 hours are added, giving 00:40 tomorrow; the three set calls below trim that to 00:00
        // tomorrow.
        cal.add(Calendar.HOUR_OF_DAY, 24 - cal.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);

        // graphEnd is the start of tomorrow; stepping back seven days puts timeOff at the start of
        // the day six days ago.
        long graphEnd =  cal.getTimeInMillis();
        cal.add(java.util.Calendar.DAY_OF_YEAR, -7);
        long timeOff = cal.getTimeInMillis();

        // Splitting the seven-day span into seven equal steps gives one day per step, normally
        // 86,400,000 ms.
        long timeLineStep = (graphEnd - timeOff) / labelCount;

        String datePattern = "M/d";
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
        // Today is found by comparing "M/d" strings, so time of day does not matter; with the
        // range above, the match is normally slot 6.
        String todayFmtd = dateFormat.format(todayMs);

        DayInfo[] dayLabels = new DayInfo[labelCount];
        for (int i = 0; i < dayLabels.length; i++) {
            String dateFormatted = dateFormat.format(timeOff);
            dayLabels[i] = new DayInfo(DeviceDetailsFragment.msecToDay(timeOff), timeOff);
            if (dateFormatted.equals(todayFmtd)) {
                today.idx = i;
                today.lbl = dayLabels[i].label;
            }
            timeOff += timeLineStep;
        }

        return dayLabels;
    }

    /**
     * Maps Calendar.DAY_OF_WEEK (1 for Sunday through 7 for Saturday) to a one-letter initial, so
     * Sunday and Saturday both give "S" and Tuesday and Thursday both give "T".
     */
    public static String msecToDay(long msecs) {
        String result = "";

        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date(msecs));
        int dow = cal.get(java.util.Calendar.DAY_OF_WEEK);

        switch (dow) {
            case 1:
                result = "S";
                break;
            case 2:
                result = "M";
                break;
            case 3:
                result = "T";
                break;
            case 4:
                result = "W";
                break;
            case 5:
                result = "T";
                break;
            case 6:
                result = "F";
                break;
            case 7:
                result = "S";
                break;
        }
        return result;
    }

    /**
     * Packs the display values into the fragment's arguments. Null values are left out of the
     * Bundle and read back later as 0 or false; name is always stored, and displayMode must not be
     * null because getVal is called on it.
     */
    public static DeviceDetailsFragment newInstance(Integer id, Integer thermostatId, String name, Integer t, Integer setT, Boolean on, Integer bg,
                                                    ThermostatVisibility.DisplayMode displayMode, String mac) {
        DeviceDetailsFragment f = new DeviceDetailsFragment();
        Bundle b = new Bundle();
        b.putString(NAME, name);
        if (id != null) {
            b.putInt(ID, id);
        }
        if (thermostatId != null) {
            b.putInt(THERMOSTAT_ID, thermostatId);
        }

        if (t != null)
            b.putInt(T, t);

        if (setT != null)
            b.putInt(SETT, setT);

        if (bg != null)
            b.putInt(BG, bg);

        if (on != null)
            b.putBoolean(ON, on);

        if (mac != null)
            b.putString(MAC, mac);

        // Stored as its int value and turned back into the enum with DisplayMode.fromInt in
        // update().
        b.putInt(DISPLAY_MODE, displayMode.getVal());

        f.setArguments(b);
        return f;
    }

    /**
     * Number-picker state: the picker index equals the temperature, and tempVs holds the label
     * shown for each index.
     */
    private CustomNumberPicker mNumberPicker;
    private CustomTextView mSetTemp;
    private CustomTextView mOnOffBtn;


    /**
     * Current temperature shown in the large text view; it starts from the T argument and is
     * replaced by appliance data in update().
     */
    private Integer t;
    private boolean isOn;
    private String powerStateErrorMessage;
    private boolean powerStateError = false;
    private SwitchHandler handler;
    private TextView drButton;

    private View setTempRl;
    private LinearLayout mNumberPickerLayout;
    private ImageView mNumberPickerBtn;
    private View mSave;

    /**
     * Labels for picker indexes 0 to 119, built by genValues(120).
     */
    private String[] tempVs;

    private ColumnChartView chart;
    private View pg;
    private View na;
    private TextView today;
    /**
     * The readings and power-state error fields are written on AsyncTask background threads and
     * read in onPostExecute to decide whether to show an error dialog.
     */
    private boolean readingsError = false;
    private ChartHandler chartHandler;
    private String readingsErrorMessage;
    private TextView temperature;

    private View pgSw;

    private TextView errMsg;
    private TextView title;
    private Button btnConnectThermostat;
    private View messageView;
    private String modletMacAddress;

    private View drPg;
    private View drLayout;
    private Drawable d_on;
    private Drawable d_off;
    private Drawable d_dis;

    private String t_na;

    private String degreeSymbol;
    /**
     * True while a refresh started by update() is still in flight. It is set under a lock on the
     * activity so that calls from onViewCreated, onResume and the broadcast receiver cannot start
     * a second refresh.
     */
    private volatile boolean updating = false;

    /**
     * A null target shows the t_na string instead of a number.
     */
    private void updateTargetT(Integer targetT) {
        mSetTemp.setText(targetT != null ? (targetT.toString() + degreeSymbol) : t_na);
    }

    /**
     * Does two things. First it starts an asynchronous chain that loads the thermostat, then its
     * appliance, then that appliance's modlet, and applies the result on the main thread. Second,
     * before that chain returns, it sets the warning and demand-response views from the arguments
     * and the cached thermostat; the asynchronous result usually arrives later and overwrites
     * them.
     */
    private void update() {
        // Checking and setting the flag inside one lock lets only one caller at a time begin a
        // refresh; the others return at once.
        synchronized (getActivity()) {
            if (updating) return;
            updating = true;
        }

        // interaction is null before onAttach and after onDetach, and a negative thermostatId
        // means no thermostat is linked, so both cases fall through to the connect-thermostat
        // message.
        if (interaction != null && thermostatId != null && thermostatId >= 0) {
            // Runs on the io scheduler chosen below. A null thermostat is reported as an error, so
            // the error handler runs and hides the demand-response layout.
            Observable<Thermostat> observable = Observable.create(subscriber -> {
                if (thermostatId < 0) {
                    subscriber.onCompleted();
                } else {
                    try {
                        Thermostat thermostat = interaction.getClient().getThermostat(thermostatId);

                        if (thermostat != null) {
                            subscriber.onNext(thermostat);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new Throwable("Failed to retrieve thermostat with id=" + thermostatId));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        subscriber.onError(e);
                    }
                }
            });

            // Loads the appliance and copies live thermostat state into it. If the appliance
            // lookup fails, the exception is swallowed and null is passed on. With no appliance,
            // the subscriber only ends the refresh.
            observable.map(thermostat -> {
                Appliance appliance = null;
                if (thermostat != null) {
                    if (thermostat.applianceId >= 1) {
                        try {
                            appliance = interaction.getClient().getAppliance(thermostat.applianceId);

                            if (appliance != null) {
                                appliance.dongleIsOK = thermostat.dongleIsOK;
                                appliance.remoteIsOK = thermostat.remoteIsOK;
                                appliance.targetTemperature = thermostat.targetT;
                                appliance.temperature = thermostat.currentT;
                                appliance.hasAnyCurrentOrFutureDrEvents = thermostat.hasAnyCurrentOrFutureDrEvents();
                                appliance.hasEnabledCurrentOrFutureDrEvents = thermostat.hasEnabledCurrentOrFutureDrEvents();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else appliance = null;
                }

                return appliance;
            }).map(appliance -> {
                if (appliance != null) {
                    try {
                        Modlet modlet = interaction.getClient().getModlet(appliance.modletId);

                        if (modlet != null) {
                            appliance.isModletBN = modlet.isModletBN;
                            appliance.modletMacAddress = modlet.macAddress;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return appliance;
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(appliance -> {
                        // A null appliance, meaning none was linked or its lookup failed, leaves
                        // the views as they are and only clears the updating flag.
                        if (appliance != null) {

                            // The picker is moved to the target temperature's index, so that
                            // temperature must lie in 0 to 119, the range of tempVs.
                            t = appliance.temperature;
                            temperature.setText(" " + t.toString() + degreeSymbol);
                            updateTargetT(appliance.targetTemperature);
                            mNumberPicker.setValue(getIdx(appliance.targetTemperature));

                            // Works out the display mode again from live appliance data and
                            // applies it, replacing the mode taken from the arguments.
                            ThermostatVisibility.DisplayMode displayMode =
                                    ThermostatVisibility
                                            .testDisplayMode(appliance.isModletBN, appliance.thermostatId,
                                                    appliance.remoteIsOK, appliance.temperature);
                            updateThermostatMessage(displayMode);

                            // When any current or future demand-response event exists, the warning
                            // panel is hidden even if the display mode just showed it.
                            if (appliance.hasAnyCurrentOrFutureDrEvents) {
                                messageView.setVisibility(View.GONE);
                            }

                            if (appliance.thermostatId < 0) {
                                drLayout.setVisibility(View.GONE);
                            }
                        }

                        synchronized (getActivity()) {
                            updating = false;
                        }
                    }, throwable -> {

                        // On failure the flag is cleared so the next update() can run again, and
                        // the demand-response section is hidden.
                        updating = false;
                        Timber.e(throwable.getMessage());
                        drLayout.setVisibility(View.GONE);
                    });


            // This and the lines below run on the calling thread right after the chain is set up,
            // using the arguments and the thermostat cached in onViewCreated.
            ThermostatVisibility.DisplayMode displayMode =
                    ThermostatVisibility.DisplayMode.fromInt(getArguments().getInt(DISPLAY_MODE));
            updateThermostatMessage(displayMode);

            // The demand-response section appears only when a cached thermostat exists, the mode
            // is SHOW_TEMPERATURE and that thermostat has at least one current or future event.
            boolean showDr = thermostat != null && displayMode != null &&
                    displayMode.equals(ThermostatVisibility.DisplayMode.SHOW_TEMPERATURE);

            showDr = showDr && thermostat.hasAnyCurrentOrFutureDrEvents();

            drLayout.setVisibility(showDr ? View.VISIBLE : View.GONE);

            if (thermostat != null && thermostat.hasAnyCurrentOrFutureDrEvents()) {
                messageView.setVisibility(View.GONE);
            }

            if (showDr) {
                boolean enabled = thermostat.hasEnabledCurrentOrFutureDrEvents();
                updateDrButton(enabled, drButton);
            }
        } else {
            // With no client or no thermostat id, the connect-thermostat prompt is shown and the
            // flag is cleared directly, since no asynchronous work was started.
            updateThermostatMessage(ThermostatVisibility.DisplayMode.SHOW_MESSAGE);
            drLayout.setVisibility(View.GONE);
            updating = false;
        }
    }

    /**
     * Starts with the warning panel and temperature hidden, then each mode turns on only its own
     * views. The temperature-setting row is visible only in SHOW_TEMPERATURE.
     */
    public void updateThermostatMessage(ThermostatVisibility.DisplayMode displayMode) {
            // Resetting both views first keeps a panel shown by an earlier mode from staying on
            // screen.
            messageView.setVisibility(View.GONE);
            temperature.setVisibility(View.GONE);

        switch (displayMode) {
            case HIDE_ALL:
                temperature.setVisibility(View.GONE);
                setTempRl.setVisibility(View.GONE);
                break;

            case SHOW_TEMPERATURE:
                temperature.setVisibility(View.VISIBLE);
                temperature.setText(" " + t.toString() + degreeSymbol);
                setTempRl.setVisibility(View.VISIBLE);
                break;

            // Shows the connect-thermostat prompt with its title and button, and NA in place of
            // the temperature.
            case SHOW_MESSAGE:
                errMsg.setText(getString(R.string.conn_therm_msg));
                title.setVisibility(View.VISIBLE);
                btnConnectThermostat.setVisibility(View.VISIBLE);
                temperature.setVisibility(View.VISIBLE);
                temperature.setText(NA);
                setTempRl.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                break;

            // Any other mode shows the battery-check text; the connect button is made INVISIBLE,
            // so it keeps its space in the layout, while the title is removed.
            default:
                errMsg.setText(getString(R.string.check_batteries));
                title.setVisibility(View.GONE);
                btnConnectThermostat.setVisibility(View.INVISIBLE);
                temperature.setVisibility(View.VISIBLE);
                temperature.setText(NA);
                setTempRl.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                break;

        }
    }

    /**
     * Sets the dashboard top bar to its expanded-device layout; the cast requires the host to be a
     * DashboardActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DashboardActivity)getActivity()).setTopBar(DashboardActivity.TopBarSetup.EXPANDED_DEVICE);
    }

    /**
     * Inflates without attaching, since the fragment manager adds the view to container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_expanded_device, container, false);
    }

    /**
     * Binds every view, fills them from the arguments, wires the click listeners, runs the first
     * update() and starts loading a week of readings for the chart. The fields read by update()
     * must be assigned before that call near the end.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The degree symbol is appended to every temperature label, including the picker values
        // built by genValues.
        degreeSymbol = getResources().getString(R.string.deg_sym);
        t_na = getResources().getString(R.string.t_na);

        // d_dis comes from the same drawable resource as d_off.
        d_on = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.btn_square_on, null);
        d_off = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.btn_square_off, null);
        d_dis = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.btn_square_off, null);

        if (NA == null) {
            NA = getString(R.string.t_na);
        }

        drButton = view.findViewById(R.id.dr_state);

        setTempRl = view.findViewById(R.id.set_tmp_rl);
        mNumberPicker = view.findViewById(R.id.devices_number_picker);
        mNumberPickerLayout = view.findViewById(R.id.number_picker_ll);
        mNumberPickerBtn = view.findViewById(R.id.devices_picker_btn);
        mSetTemp = view.findViewById(R.id.device_set_temperature);
        mOnOffBtn = view.findViewById(R.id.devices_btn_on_off);
        mSave = view.findViewById(R.id.save_button);
        pg = view.findViewById(R.id.pg_chart);
        na = view.findViewById(R.id.na);
        today = view.findViewById(R.id.today);
        pgSw = view.findViewById(R.id.pg_sw);
        messageView = view.findViewById(R.id.warning_root);
        errMsg = messageView.findViewById(R.id.error_message);
        title = messageView.findViewById(R.id.title);
        btnConnectThermostat = messageView.findViewById(R.id.btn_conn_therm);

        // Starts thermostat commissioning for this device's modlet, using the MAC address read
        // from the arguments further down.
        btnConnectThermostat.setOnClickListener(v -> {
            CommissioningAdapter adapter = new CommissioningAdapter(((BaseActivity) getActivity()), modletMacAddress);
            AddThermostatActivity.startAddThermActivity(getActivity(), adapter);
        });

        drLayout = view.findViewById(R.id.dr_layout);

        // getInt returns 0 when no thermostat id was stored, so thermostatId is never null after
        // this line.
        thermostatId = getArguments().getInt(THERMOSTAT_ID);
        // The thermostat is read from the DevicesLoader cache rather than fetched from the client.
        thermostat = DevicesLoader.getInstance().getThermostat(thermostatId);

        ImageView bgIm = view.findViewById(R.id.bg);
        // getInt returns a primitive 0 for a missing key, so the boxed value here is never null.
        Integer bg = getArguments().getInt(BG);
        applianceId = getArguments().getInt(ID);

        if (bg != null) {
            bgIm.setImageResource(bg);
        }

        // Index i shows the label for i degrees, so picker index and temperature are the same
        // number from 0 to 119.
        tempVs = genValues(120);
        mNumberPicker.setDisplayedValues(tempVs);

        // The SETT argument sets the picker's first position; getIdx needs it to lie within 0 to
        // 119.
        Integer sett = getArguments().getInt(SETT);
        mNumberPicker.setValue(getIdx(sett));

        String name = getArguments().getString(NAME);
        ((DashboardActivity) getActivity()).setTitle(name);
        temperature = view.findViewById(R.id.device_big_degrees);
        t = getArguments().getInt(T);

        modletMacAddress = getArguments().getString(MAC);

        // Shows the picked label straight away as the wheel moves, before Save is pressed.
        mNumberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> mSetTemp.setText(""+tempVs[newVal]));

        // Opens or closes the picker panel, flipping the caret icon; the dashboard bottom bar is
        // hidden while the panel is open.
        setTempRl.setOnClickListener(v -> {
            if (mNumberPickerLayout.getVisibility() == View.GONE) {
                mNumberPickerLayout.setVisibility(View.VISIBLE);
                mNumberPickerBtn.setImageResource(R.drawable.caret_up_g);
                ((DashboardActivity) getActivity()).setBottomBarVisible(false);
            } else {
                mNumberPickerLayout.setVisibility(View.GONE);
                mNumberPickerBtn.setImageResource(R.drawable.caret_down_g);
                ((DashboardActivity) getActivity()).setBottomBarVisible(true);
                }
        });

        // Closes the picker and sends the chosen index to DevicesLoader as the new temperature for
        // the appliance id. A failure is only printed, and the displayed value stays as chosen.
        mSave.setOnClickListener(v -> {
            mSetTemp.setText(""+tempVs[mNumberPicker.getValue()]);
            mNumberPickerLayout.setVisibility(View.GONE);
            mNumberPickerBtn.setImageResource(R.drawable.caret);
            ((DashboardActivity) getActivity()).setBottomBarVisible(true);

            try {
                DevicesLoader.getInstance().setTemperature(applianceId, mNumberPicker.getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // The handler is created on the main thread in onViewCreated, so its messages are handled
        // there and can touch views.
        handler = new SwitchHandler(state -> switchOn(state, mOnOffBtn, getString(R.string.on), getString(R.string.off)));

        // A missing ON argument reads as false, so the switch then starts in the off state.
        Boolean on = getArguments().getBoolean(ON);
        switchOn(on, mOnOffBtn, getString(R.string.on), getString(R.string.off));
        // Shows the pgSw progress view and toggles power in the background. The new state reaches
        // the button through SwitchHandler, which also hides the progress view; on failure
        // onPostExecute hides it and shows an error dialog.
        mOnOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pgSw.setVisibility(View.VISIBLE);
                new AsyncTask<Void, Integer, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        Boolean b = null;
                        // Reset on every run because the flag is a field shared with earlier
                        // toggles.
                        powerStateError = false;
                        try {
                            // The background thread cannot touch views, so the new state goes to
                            // the button through a Message to handler.
                            isOn = ((DashboardActivity) getActivity()).togglePower();

                            Bundle bundle = new Bundle();
                            bundle.putBoolean(STATE, isOn);
                            Message message = new Message();
                            message.setData(bundle);
                            handler.sendMessage(message);

                            b = isOn;
                        } catch (Exception e) {
                            e.printStackTrace();
                            powerStateErrorMessage = e.getMessage();
                            powerStateError = true;
                        }

                        return b;
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        super.onPostExecute(aBoolean);

                        if (powerStateError) {
                            pgSw.setVisibility(View.GONE);
                            ((DashboardActivity) getActivity()).showErDialog("Power state exception", String.valueOf(powerStateErrorMessage));
                        }
                    }
                }.execute();

                // Runs right after execute, before the background task finishes, so it uses the
                // isOn value left by the previous toggle; SwitchHandler applies the new state when
                // it arrives.
                switchOn(isOn, mOnOffBtn, getString(R.string.on), getString(R.string.off));
            }
        });

        drPg = view.findViewById(R.id.dr_pg);

        // Acts only when a cached thermostat exists. It sends that thermostat to
        // setDemandResponseEnabled on an io thread and sets the button from the isEnabled value
        // returned.
        drButton.setOnClickListener(v -> {
            if (thermostat != null) {
                drPg.setVisibility(View.VISIBLE);

                // Errors from the client go to onError, which reports them through the
                // application's showErrorMessage and hides the progress view.
                Observable<DemandResponseSettings> observable = Observable.create(subscriber -> {
                    try {
                        DemandResponseSettings demandResponseSettings = interaction.getClient().setDemandResponseEnabled(thermostat);
                        subscriber.onNext(demandResponseSettings);
                    } catch (Exception e) {
                        e.printStackTrace();
                        subscriber.onError(e);
                    }
                });

                observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(demandResponseSettings -> {
                            updateDrButton(demandResponseSettings.isEnabled(), drButton);
                            drPg.setVisibility(View.GONE);
                        }, throwable -> {
                            ((SelveVoApp) getActivity().getApplication()).showErrorMessage(throwable.getMessage(), "setDemandResponseEnabled");
                            drPg.setVisibility(View.GONE);
                        });
            }
        });

        // First refresh. onResume calls update() again, which returns at once if this refresh is
        // still running.
        update();

        chart = view.findViewById(R.id.chart);
        // The chart handler is created on the main thread here, so buildChart runs there.
        chartHandler = new ChartHandler(chart);

        // Loads a week of readings for the appliance in the ID argument. onPreExecute posts a null
        // list so ChartHandler shows the progress view; the loaded list is then posted so the
        // chart is built; a failure shows a dialog only if the activity is still attached.
        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // A null READINGS value is how ChartHandler is told that loading has started.
                Bundle bundle = new Bundle();
                bundle.putParcelable(READINGS, null);
                Message message = new Message();
                message.setData(bundle);
                chartHandler.sendMessage(message);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);

                // readingsError is set only by doInBackground, which finishes before onPostExecute
                // runs.
                if (readingsError) {
                    DashboardActivity da = ((DashboardActivity) getActivity());
                    if (da != null) {
                        da.showErDialog("Failed to retrieve readings", String.valueOf(readingsErrorMessage));
                    }
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean b = null;
                try {
                    // getInt returns 0 when no ID argument was stored, so id is never null here
                    // and the request is made with "0".
                    Integer id = getArguments().getInt(ID);

                    ReadingList readingList = ((DashboardActivity) getActivity()).getClient().getReadings(SelveVoClient.TimePeriod.WEEK, id.toString());

                    Bundle bundle = new Bundle();
                    bundle.putParcelable(READINGS, readingList);
                    Message message = new Message();
                    message.setData(bundle);
                    chartHandler.sendMessage(message);

                    b = isOn;
                } catch (Exception e) {
                    e.printStackTrace();
                    readingsErrorMessage = e.getMessage();
                    readingsError = true;
                }

                return b;
            }
        }.execute();
    }

    /**
     * Sets the button's background and text from the state, loading the drawable afresh on each
     * call.
     */
    private void switchOn(boolean isOn, TextView textView, String onMessage, String offMessage) {
        if (isOn) {
            textView.setBackground(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.btn_square_on, null));
            textView.setText(onMessage);
        } else {
            textView.setBackground(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.btn_square_off, null));
            textView.setText(offMessage);
        }
    }

    /**
     * Example: n = 3 gives "0", "1" and "2", each followed by the degree symbol.
     */
    private String[] genValues(int n) {
        String[] vs = new String[n];
        for (Integer i = 0; i < n; i++) {
            vs[i] = i.toString() + degreeSymbol;
        }
        return vs;
    }

    /**
     * Reads the label at index v and parses it without its last character, which gives back v when
     * the degree symbol is one character long. A v outside 0 to 119 throws
     * ArrayIndexOutOfBoundsException.
     */
    private Integer getIdx(int v) {
        String s = tempVs[v];
        return Integer.parseInt(s.substring(0, s.length() - 1));
    }

    /**
     * The text shows the on or off state. The disabled drawable is used whenever the thermostat's
     * remote is not OK; callers check first that thermostat is not null.
     */
    private void updateDrButton(boolean isOn, TextView btnDrEnabled) {
        btnDrEnabled.setText(isOn ? getString(R.string.dr_on) : getString(R.string.dr_off));
        if (!thermostat.remoteIsOK) {
            btnDrEnabled.setBackground(d_dis);
        } else {
            btnDrEnabled.setBackground(isOn ? d_on : d_off);
        }
    }

    /**
     * Set in onAttach and cleared in onDetach; update() and the receiver check it before using the
     * client.
     */
    private Interaction interaction;

    /**
     * Contract the host activity must meet: it supplies the client used for thermostat, appliance,
     * modlet and demand-response calls.
     */
    public interface Interaction {
        SelveVoClient getClient();
    }

    /**
     * Fails fast with ClassCastException when the host does not implement Interaction.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof Interaction)) {
            throw new ClassCastException(activity.getClass().getName() + " must implement " + Interaction.class.getName());
        }

        interaction = (Interaction) activity;
    }

    /**
     * Clearing interaction before detaching makes later broadcasts and refreshes skip client
     * calls.
     */
    @Override
    public void onDetach() {
        this.interaction = null;
        super.onDetach();
    }

    /**
     * Registers the receiver only while the fragment is resumed; onPause unregisters it, so the
     * two calls stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Each ACTION_AUTO_UPDATE broadcast sent by the dashboard triggers a refresh through
        // Receiver.
        this.getActivity().registerReceiver(updateReceiver, new IntentFilter(DashboardActivity.ACTION_AUTO_UPDATE));

        update();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters the same receiver instance registered in onResume.
        this.getActivity().unregisterReceiver(this.updateReceiver);
    }

    /**
     * One receiver per fragment, so the register and unregister calls refer to the same object.
     */
    private Receiver updateReceiver = new Receiver();
    private Integer applianceId;

    /**
     * Runs update() for each auto-update broadcast while an Interaction is attached.
     */
    class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (interaction != null) {
                update();
            }
        }
    }

    /**
     * Callback that SwitchHandler uses to apply a power state to the on/off button.
     */
    interface Switcher {
        void doSwitch(boolean state);
    }

    /**
     * Delivers the power state from the toggle task to the main thread.
     */
    public class SwitchHandler extends Handler {
        private Switcher switcher;

        private SwitchHandler(Switcher switcher) {
            this.switcher = switcher;
        }

        /**
         * A message without STATE reads as false; after the switch is applied, the pgSw progress
         * view is hidden.
         */
        @Override
        public void handleMessage(Message msg) {
            Boolean on = msg.getData().getBoolean(STATE);
            switcher.doSwitch(on);
            pgSw.setVisibility(View.GONE);
        }
    }

    /**
     * Delivers readings from the loading task to the main thread and builds the chart there.
     */
    public class ChartHandler extends Handler {
        private ColumnChartView chartView;

        public ChartHandler(ColumnChartView chartView) {
            this.chartView = chartView;
        }

        /**
         * A null list means loading has begun and shows the pg progress view; a non-null list
         * hides it and hands the readings to buildChart.
         */
        @Override
        public void handleMessage(Message msg) {
            ReadingList readingList = msg.getData().getParcelable(READINGS);

            if (readingList != null) {
                pg.setVisibility(View.GONE);
                Reading[] readings = readingList.readings;
                buildChart(chartView, readings, na, today);
            } else {
                pg.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Mutable holder that genDays fills, so the index and label of today's slot return alongside
     * the day array.
     */
    private static class Today {
        public int idx;
        public String lbl;
    }

    /**
     * One chart slot: the one-letter day label and the slot's start time in milliseconds, which
     * genColumns matches readings against.
     */
    private static class DayInfo {
        public String label;
        public long ms;

        public DayInfo(String label, long ms) {
            this.label = label;
            this.ms = ms;
        }

    }
}
