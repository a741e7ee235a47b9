/*
 * Builds one prebuilt row view per thermostat for a list of air conditioners and loads and changes
 * them through background tasks. A GET_ALL_AIR_CONDITIONERS task fetches a ThermostatList through
 * the client in doTask. onTaskPostExecute then clears the rows and the id map and rebuilds them in
 * list order, so a row's position matches its index in the thermostat array. The other tasks send
 * power, target temperature or demand-response changes and leave the rows as they are. Static
 * helpers convert temperatures between Fahrenheit, the scale thermostat values are read in, and
 * the scale chosen in SmartACView.temperatureFormat.
 */
package com.selvevo.shared.controller;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevo.shared.R;
import com.selvevo.shared.SelveVoApp;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.model.Thermostat;
import com.selvevo.shared.model.ThermostatList;
import com.selvevo.shared.model.ConnectivityStatusDialog;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.EditSmartAcActivity;
import com.selvevo.shared.view.SmartACView;

import java.util.StringTokenizer;

public class AirConditionerListAdapter extends SelveVoBaseDataListAdapter {
    /**
     * Reset to false at the start of each full reload and set true while building any row whose
     * target or thermostat change is still pending; being static, it is shared by every instance.
     */
    public static boolean isAutoUpdate = false;
    /**
     * Maps thermostat id to row position; filled in addAirConditioner and emptied in clear.
     */
    private SparseIntArray idToPosMap;
    /**
     * Null until the first GET_ALL_AIR_CONDITIONERS result arrives; getItem reads it directly.
     */
    private ThermostatList airCondList = null;

    public AirConditionerListAdapter(BaseActivity activity) {
        super(activity);
        idToPosMap = new SparseIntArray();
    }

    /**
     * When needsConversionFromFToUiUnit is true, temp is taken as Fahrenheit and converted for a
     * Celsius display, so 72 shows as "22°C"; when false the number is shown as is, with the
     * current unit letter appended.
     */
    public static void setUiTemperatureTextFromInt(TextView text, int temp, boolean needsConversionFromFToUiUnit) {
        text.setText(Integer.toString(needsConversionFromFToUiUnit && SmartACView.temperatureFormat == SmartACView.E_TemperatureScale_Celsius ? f2c(temp) : temp) + "\u00B0" + getTempUnitString());
    }

    /**
     * Reads back text written by setUiTemperatureTextFromInt: "22°C" splits at the degree sign
     * into "22". Text that does not start with an integer makes parseInt throw, and empty text
     * makes nextToken throw.
     */
    public static int getTempIntFromString(TextView text, boolean convertToF) {
        String tempString = text.getText().toString();
        StringTokenizer tok = new StringTokenizer(tempString, "\u00B0");
        int temp = Integer.parseInt(tok.nextToken());
        // Conversion happens only when requested and the UI is in Celsius; Fahrenheit text comes
        // back unchanged.
        if (convertToF && SmartACView.temperatureFormat == SmartACView.E_TemperatureScale_Celsius) {
            temp = c2f(temp);
        }
        return temp;
    }

    public static int fTempToCorrectUnit(int fTemp) {
        return SmartACView.temperatureFormat == SmartACView.E_TemperatureScale_Celsius ? f2c(fTemp) : fTemp;
    }

    private static String getTempUnitString() {
        return SmartACView.temperatureFormat == SmartACView.E_TemperatureScale_Celsius ? "C" : "F";
    }

    /**
     * Both conversions round to the nearest degree, so they are not exact inverses: f2c(71) gives
     * 22, and c2f(22) gives round(71.6) = 72.
     */
    private static int c2f(int c) {
        return (int) Math.round((c * 9.0 / 5.0) + 32);
    }

    /**
     * Example: f = 72 gives 5 * 40 / 9 = 22.2, which rounds to 22.
     */
    public static int f2c(int f) {
        return (int) Math.round(5.0 * (f - 32) / 9.0);
    }

    /**
     * Passed as params[0]; doTask reads params[1] as the Thermostat for the last three tasks and
     * params[2] as the target Integer for SET_TAR_TEMPERATURE.
     */
    public enum AirCondTask implements SelveVoTaskType {
        GET_ALL_AIR_CONDITIONERS, TOGGLE_AIR_COND_POWER, SET_TAR_TEMPERATURE, SET_DEMAND_RESPONSE_FLAG
    }

    @Override
    public void clear() {
        // The id map is cleared along with the rows so no id keeps pointing at a removed position.
        super.clear();
        idToPosMap.clear();
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.air_conditioner_group_item;
    }

    @Override
    public Thermostat getItem(int pos) {
        // Positions line up with airCondList.thermostats because rows are added in that array's
        // order.
        return airCondList.thermostats[pos];
    }

    @Override
    public View getView(int index, View convView, ViewGroup parent) {
        // Rows are built ahead of time, so the stored view for index is returned and convView is
        // not reused.
        View result = views.get(index);

        // Stripes by position: even rows get listGrayOdd and odd rows get white.
        if (index % 2 == 0) {
            result.setBackgroundResource(R.color.listGrayOdd);
        } else {
            result.setBackgroundResource(R.color.white);
        }
        return result;
    }

    public int getItemPosById(int id) {
        // Returns -1 for an id that has no row.
        return idToPosMap.get(id, -1);
    }

    public void addAirConditioner(Thermostat item) {
        // views.size() is read before the add, so it equals the new row's index; a repeated id
        // overwrites the earlier mapping.
        idToPosMap.put(item.id, views.size());
        views.add(createAirCondView(item));
    }

    private View createAirCondView(final Thermostat item) {
        View view = LayoutInflater.from(context).inflate(R.layout.air_conditioner_group_item, null);

        ImageView connStatus = view.findViewById(R.id.connection_status);
        // Shown as on only when the dongle, the modlet and the remote all report OK; the click
        // handler below uses the same test.
        connStatus.setBackgroundResource(item.dongleIsOK && item.modletBNIsOK && item.remoteIsOK ? R.drawable.state_on
                : R.drawable.state_offline);

        CustomTextView airNameView = view.findViewById(R.id.air_cond_name);
        if (item.appName != null) {
            airNameView.setText(item.appName);
            // Names shorter than 20 characters get 20sp text; longer names keep the size set in
            // the layout.
            if (item.appName.length() < 20) {
                airNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            }
        }

        ImageView connectionStatusView = view.findViewById(R.id.connection_status);

        int titleColor;
        // Units with heating enabled get an orange title, all others a blue one.
        if (item.heatingEnabled) {
            titleColor = Color.parseColor("#e64200");
        } else {
            titleColor = Color.parseColor("#0699e3");
        }
        airNameView.setTextColor(titleColor);

        ImageView heatingOrCoolingImage = view.findViewById(R.id.heating_or_cooling_image);

        CustomTextView thermMode = view.findViewById(R.id.air_cond_mode);
        thermMode.setText(item.thermState ? "thermostat mode" : "off mode");
        CustomTextView current = view.findViewById(R.id.current_value);
        setUiTemperatureTextFromInt(current, item.currentT, true);
        CustomTextView target = view.findViewById(R.id.target_value);
        setUiTemperatureTextFromInt(target, item.targetT, true);
        CustomTextView targetPending = view.findViewById(R.id.targ_pending);
        CustomTextView thermPending = view.findViewById(R.id.therm_pending);

        // Either pending flag shows its marker and raises isAutoUpdate; nothing in this method
        // lowers it.
        if (item.targPending) {
            targetPending.setVisibility(View.VISIBLE);
            isAutoUpdate = true;
        } else {
            targetPending.setVisibility(View.INVISIBLE);
        }
        if (item.thermPending) {
            thermPending.setVisibility(View.VISIBLE);
            isAutoUpdate = true;
        } else {
            thermPending.setVisibility(View.INVISIBLE);
        }

        CustomTextView drState = view.findViewById(R.id.dr_state);
        // The label appears only when there are current or future DR events, and its text and
        // color tell whether any of them is enabled.
        if (item.hasAnyCurrentOrFutureDrEvents()) {
            drState.setVisibility(View.VISIBLE);
            Resources r = context.getResources();
            boolean enabled = item.hasEnabledCurrentOrFutureDrEvents();
            drState.setText(enabled ? "DR Enabled" : "DR Disabled");
            drState.setTextColor(enabled ? r.getColor(R.color.dr_enabled_text) : r.getColor(R.color.dr_disabled_text));
        } else {
            drState.setVisibility(View.INVISIBLE);
        }

        // Captured so the click listener can hand this adapter to the edit screen.
        final AirConditionerListAdapter adapter = this;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fully connected units open the editor; otherwise the dialog is given the three
                // link states so it can show which failed.
                if (item.dongleIsOK && item.modletBNIsOK && item.remoteIsOK) {
                    EditSmartAcActivity.editSmartAc(context, item, adapter);
                } else {
                    ConnectivityStatusDialog.showConnStatusDialog(context, item.dongleIsOK, item.modletBNIsOK,
                            item.remoteIsOK, true);
                }
            }
        });

        return view;
    }

    @Override
    public void onTaskPreExecute(Object... params) {
        // No task needs preparation; a bad cast of params[0] is caught and ignored.
        try {
            AirCondTask task = (AirCondTask) params[0];
            switch (task) {
                default:
                    break;
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public Object doTask(Object... params) throws Exception {
        Object result = null;
        // Any failure is shown through the app's error message and thrown on to onTaskError.
        try {
            AirCondTask task = (AirCondTask) params[0];
            switch (task) {
                case GET_ALL_AIR_CONDITIONERS:
                    result = context.getClient().getAllAirConditioners();
                    break;
                case TOGGLE_AIR_COND_POWER:
                    result = context.getClient().toggleThermPower((Thermostat) params[1]);
                    break;
                case SET_TAR_TEMPERATURE:
                    result = context.getClient().setTargetTemperature((Thermostat) params[1], (Integer) params[2]);
                    break;
                case SET_DEMAND_RESPONSE_FLAG:
                    result = context.getClient().setDemandResponseEnabled((Thermostat) params[1]);
                default:
                    break;
            }
        } catch (Throwable thr) {
            ((SelveVoApp) context.getApplication()).showErrorMessage(thr.getMessage(),
                    AirConditionerListAdapter.class.getSimpleName());
            throw thr;
        }
        return result;
    }

    @Override
    public void onTaskPostExecute(Object result, Object... params) {
        // Only a full load changes the rows; results of the other tasks are not used here.
        AirCondTask task = (AirCondTask) params[0];
        switch (task) {
            case GET_ALL_AIR_CONDITIONERS: {
                // Clearing first also empties the id map, so positions restart at 0 for the new
                // list.
                clear();
                airCondList = (ThermostatList) result;
                isAutoUpdate = false;
                for (Thermostat therm : airCondList.thermostats) {
                    addAirConditioner(therm);
                }
                notifyDataSetChanged();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onTaskError(Throwable e, Object... params) {
        // No task needs error handling here; everything, including a bad cast of params[0], is
        // swallowed.
        try {
            AirCondTask task = (AirCondTask) params[0];
            switch (task) {
                default:
                    break;
            }
        } catch (Throwable ignored) {
        }
    }
}
