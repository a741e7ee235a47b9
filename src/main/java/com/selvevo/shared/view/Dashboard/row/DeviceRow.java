/*
 * Builds and binds one dashboard list row for an appliance, showing its name, event texts,
 * temperatures, a status label, a background image and an on/off button. getView inflates the row
 * layout or reuses a recycled one through the ViewHolder kept in the view's tag, then refills
 * every view from the row's DeviceItem and its Appliance. The row's click opens a
 * DeviceDetailsFragment; the button toggles power on a background AsyncTask and posts UI changes
 * back to the main looper. Label strings are static, loaded once by init and shared by all rows
 * and by ViewHolder. Both click handlers cast the Activity to DashboardActivity, so rows must be
 * hosted there.
 */
package com.selvevo.shared.view.Dashboard.row;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.DevicesLoader;
import com.selvevo.shared.model.Appliance;
import com.selvevo.shared.model.AppliancePowerState;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.model.Thermostat;
import com.selvevo.shared.view.Dashboard.ThermostatVisibility;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;
import com.selvevo.shared.view.Dashboard.adapter.ListViewAdapter;
import com.selvevo.shared.view.Dashboard.fragment.DeviceDetailsFragment;
import com.selvevo.shared.view.Dashboard.item.DeviceItem;

import lombok.Data;

/**
 * One dashboard row per appliance; its bound views are rebuilt on every getView call, so state
 * lives in item, not in the views.
 */
public class DeviceRow implements Row {

    /**
     * Bundle key that SwitchHandler reads the new power state from.
     */
    private static final String STATE = "STATE";
    /**
     * Static label text shared by every row; init fills each one only while it is still null, so
     * the first row's activity decides the text for all later rows.
     */
    private static String na;
    private static String deg;
    private static String on;
    private static String off;

    /**
     * Row position used only to choose the background; the factory passes the adapter's item count
     * at creation.
     */
    private Integer idx;

    DeviceItem item;
    private Handler handler;
    Activity activity;

    /**
     * init runs here so the static labels exist before getView, reset or LocalUpdater read them.
     */
    public DeviceRow(Activity activity, DeviceItem item, int idx) {
        this.activity = activity;
        this.item = item;
        this.idx = idx;
        init();
    }

    /**
     * Each label is checked on its own, so one that is still null is loaded without reloading the
     * others.
     */
    private void init() {
        if (na == null)
            na = activity.getString(R.string.t_na);
        if (on == null)
            on = activity.getString(R.string.on).toUpperCase();
        if (off == null)
            off = activity.getString(R.string.off).toUpperCase();
        if (deg == null)
            deg = activity.getString(R.string.deg_sym);
    }

    @Override
    public RowType getRowType() {
        return RowType.DEVICE_ROW;
    }


    /**
     * Standard view recycling: convertView, when given, already carries a ViewHolder in its tag,
     * so lookups by id happen only on first inflation.
     */
    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            // Inflated with a null parent, so layout params from the root of the row layout are
            // not applied by a parent.
            rowView = inflater.inflate(R.layout.row_all_devices, null);
            holder = new ViewHolder();

            holder.openDetails = rowView.findViewById(R.id.all_devices_item_rl); // to load details

            holder.name = rowView.findViewById(R.id.devices_name);
            holder.temperatureVal = rowView.findViewById(R.id.devices_degree);
            // Setters come from the Lombok @Data annotation on ViewHolder.
            holder.setTargetTempVal(rowView.findViewById(R.id.setto_val));
            holder.setTargetTempTxt(rowView.findViewById(R.id.setto_txt));
            holder.setTargetTemp(rowView.findViewById(R.id.setto_ll));
            holder.nextEventDeg = rowView.findViewById(R.id.devices_next_event_degree);
            holder.event = rowView.findViewById(R.id.devices_event_title);
            holder.eventDesc = rowView.findViewById(R.id.devices_event_description);
            holder.modeTxt = rowView.findViewById(R.id.devices_mode);
            holder.onOff = rowView.findViewById(R.id.devices_btn_on_off); // ON/OFF

            holder.pg = rowView.findViewById(R.id.pg_sw);
            holder.offline = rowView.findViewById(R.id.devices_offline);

            holder.bg = rowView.findViewById(R.id.all_devices_bg);

            holder.clock = rowView.findViewById(R.id.clock1);
            holder.eventClock = rowView.findViewById(R.id.devices_next_event_timer);
            holder.eventTitle = rowView.findViewById(R.id.devices_event_title);
            // tempCircle shares its id with nextEventDeg, eventTitle with event, and mode with
            // modeTxt, so these pairs are the same view.
            holder.tempCircle = rowView.findViewById(R.id.devices_next_event_degree);
            holder.locIcon = rowView.findViewById(R.id.devices_location_image);
            holder.mode = rowView.findViewById(R.id.devices_mode);

            holder.drState = rowView.findViewById(R.id.dr_state);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // Clears temperature views to their hidden placeholder state before this item's data is
        // applied, so a recycled row keeps nothing from its previous item.
        holder.reset();

        // These views are hidden first; because three of them alias the event and mode views, the
        // setVal calls below show them again only when the item holds a value.
        holder.clock.setVisibility(View.GONE);
        holder.eventTitle.setVisibility(View.GONE);
        holder.eventClock.setVisibility(View.GONE);
        holder.tempCircle.setVisibility(View.GONE);
        holder.locIcon.setVisibility(View.GONE);
        holder.mode.setVisibility(View.GONE);

        holder.name.setText(item.getName());
        // A null value hides the view; for example 18 becomes "18" followed by the deg label.
        setVal(item.getNextEventDegrees(), holder.nextEventDeg, deg);
        setVal(item.getEventTitle(), holder.event);
        setVal(item.getEventDescription(), holder.eventDesc);
        setVal(item.getMode(), holder.modeTxt);

        Appliance a = item.getAppliance();
        // Passes the appliance's connection and temperature fields to LocalUpdater, whose update
        // method sets temperature visibility and text per DisplayMode.
        holder.setAll(a.isModletBN, a.thermostatId, a.remoteIsOK, a.temperature, a.targetTemperature);

        // The thermostat lookup may return null; the isInDr check guards every later use of t.
        Thermostat t = DevicesLoader.getInstance().getThermostat(a.thermostatId);
        ThermostatVisibility.DisplayMode displayMode = ThermostatVisibility.testDisplayMode(a.isModletBN, a.thermostatId, a.remoteIsOK, a.temperature);
        // True only when a thermostat was found, the display mode is SHOW_TEMPERATURE and the
        // thermostat reports current or future events via hasAnyCurrentOrFutureDrEvents.
        boolean isInDr = (null != t && null != displayMode && displayMode.equals(ThermostatVisibility.DisplayMode.SHOW_TEMPERATURE))
                && (t.hasAnyCurrentOrFutureDrEvents());
        Resources res = rowView.getResources();
        holder.drState.setVisibility(View.VISIBLE);
        if (isInDr) {
            // Picks both text and colour from hasEnabledCurrentOrFutureDrEvents, so the on and off
            // states each get their own string and colour.
            boolean dr = t.hasEnabledCurrentOrFutureDrEvents();
            holder.drState.setText(dr ? res.getString(R.string.dr_on) : res.getString(R.string.dr_off));
            holder.drState.setTextColor(dr ? res.getColor(R.color.devices_bg_btn_on) : res.getColor(R.color.devices_bg_btn_off));
            holder.drState.setVisibility(View.VISIBLE);
        } else {
            // Without events the label is white and shows the first matching condition: modletIsOK
            // false wins over remoteIsOK false, which wins over isThermostatted; for example, with
            // both modlet and remote not OK only the m_off text shows.
            holder.drState.setTextColor(Color.WHITE);

            if (!a.modletIsOK) {
                holder.drState.setText(res.getString(R.string.m_off));
            } else if (!a.remoteIsOK) {
                holder.drState.setText(res.getString(R.string.r_off));
            } else if (a.isThermostatted) {
                holder.drState.setText(res.getString(R.string.t_m));
            } else {
                holder.drState.setText("");
            }
        }

        // The mod 3 test comes first, so idx 0 and 6 get item_3, 2 and 4 get item_2, and 1 and 5
        // get item_1; final so the click lambda can pass it to the details fragment.
        final Integer bg;
        if (idx % 3 == 0)
            bg = R.drawable.bg_all_devices_item_3;
        else if (idx % 2 == 0)
            bg = R.drawable.bg_all_devices_item_2;
        else
            bg = R.drawable.bg_all_devices_item_1;

        holder.bg.setImageResource(bg);
        // Captured by the button lambda and the AsyncTask inside it, which update this holder's
        // views after the request ends.
        final ViewHolder finalHolder = holder;
        // Set again on each bind, so a recycled row opens the appliance now bound to it; a, bg and
        // displayMode are captured at bind time.
        holder.openDetails.setOnClickListener(view -> {
            String mac = a.modletMacAddress;
            DeviceDetailsFragment details = DeviceDetailsFragment.newInstance(a.id, a.thermostatId, a.name, a.temperature, a.targetTemperature, a.isPoweredOn, bg, displayMode, mac);
            // Replaces whatever is in fragment_container, then tells the activity which appliance
            // is selected and switches the top bar to the expanded device layout.
            activity.getFragmentManager().beginTransaction().replace(R.id.fragment_container, details).commit();
            ((DashboardActivity) activity).selectApp(a);
            ((DashboardActivity) activity).setTopBar(DashboardActivity.TopBarSetup.EXPANDED_DEVICE);
        });

        // Same state-to-appearance mapping as setmBtnOnOff; the two must stay in step or the
        // button will look different after a toggle.
        if (item.isOn()) {
            holder.onOff.setText(on);
            holder.onOff.setBackground(activity.getResources().getDrawable(R.drawable.btn_square_on));
            holder.bg.setColorFilter(activity.getResources().getColor(R.color.devices_low_alpha));
        } else {
            holder.onOff.setText(off);
            holder.onOff.setBackground(activity.getResources().getDrawable(R.drawable.btn_square_off));
            holder.bg.setColorFilter(activity.getResources().getColor(R.color.devices_high_alpha));
        }

        // Shows pg, runs the power toggle off the main thread, and hides pg again on success, null
        // result or exception.
        holder.onOff.setOnClickListener(view -> {
            finalHolder.pg.setVisibility(View.VISIBLE);
            // doInBackground runs on a worker thread, so every view change inside it is posted to
            // the main looper, the only thread allowed to touch views.
            new AsyncTask<Appliance, Integer, Boolean>() {
                @Override
                protected Boolean doInBackground(Appliance... params) {
                    try {
                        // Network call through the activity's client; it returns the appliance's
                        // power state after the toggle.
                        AppliancePowerState state = ((DashboardActivity) activity).getClient().toggleAppliancePower(item.getAppliance());
                        // A null state keeps item unchanged and shows an error dialog instead of
                        // updating the button.
                        if (state != null) {
                            // item is updated before the post, so setmBtnOnOff on the main thread
                            // reads the new state.
                            item.setOn(state.isPoweredOn);
                            new Handler(Looper.getMainLooper()).post(() -> {
                                setmBtnOnOff(finalHolder);
                                finalHolder.pg.setVisibility(View.GONE);
                            });
                            return item.isOn();

                        } else {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                finalHolder.pg.setVisibility(View.GONE);
                                ((DashboardActivity) activity).showErDialog("Switching power", "PowerState is null");
                            });
                        }
                    } catch (Exception e) {
                        // Any exception from the client is printed and its message shown in an
                        // error dialog; item keeps its previous power state.
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(() -> {
                            finalHolder.pg.setVisibility(View.GONE);
                            ((DashboardActivity) activity).showErDialog("PowerState exception", e.getMessage());
                        });
                    }
                    // Reached after a null state or an exception; only success returns a value.
                    return null;
                }
            }.execute(item.getAppliance());
        });

        return rowView;
    }

    /**
     * Same as the three-argument form with no suffix.
     */
    private boolean setVal(Object val, TextView tv) {
        return setVal(val, tv, null);
    }

    /**
     * Shows tv only when val is non-null and returns whether it did; for example val 7 with suffix
     * "x" shows "7x", while null hides tv and leaves its old text.
     */
    private boolean setVal(Object val, TextView tv, String suffix) {
        boolean has = (val != null);
        tv.setVisibility(has ? View.VISIBLE : View.GONE);
        if (has)
            tv.setText(val.toString() + (suffix == null ? "" : suffix));
        return has;
    }

    /**
     * Unlike setVal, never hides tv: a null value shows the na label, otherwise val plus the
     * optional suffix.
     */
    private void setTemp(Object val, TextView tv, String suffix) {
        boolean has = (val != null);
        tv.setText(has ? (val.toString() + (suffix == null ? "" : suffix)) : na);
    }

    /**
     * Called from the main looper after a successful toggle; reads item.isOn(), so item must be
     * updated first.
     */
    final void setmBtnOnOff(DeviceRow.ViewHolder holder) {
        if (item.isOn()) {
            holder.onOff.setBackground(activity.getResources().getDrawable(R.drawable.btn_square_on));
            holder.bg.setColorFilter(activity.getResources().getColor(R.color.devices_low_alpha));
            holder.onOff.setText(on);
        } else {
            holder.onOff.setText(off);
            holder.onOff.setBackground(activity.getResources().getDrawable(R.drawable.btn_square_off));
            holder.bg.setColorFilter(activity.getResources().getColor(R.color.devices_high_alpha));
        }
    }

    /**
     * Handler that takes a power state from a message and hands it to a Switcher callback.
     */
    private static class SwitchHandler extends Handler {
        private DeviceItem item;
        private Switcher switcher;

        private SwitchHandler(DeviceItem i, Switcher sw) {
            item = i;
            switcher = sw;
        }

        @Override
        public void handleMessage(Message msg) {
            // Bundle.getBoolean returns false when STATE is absent, so a message without data
            // reads as off.
            Boolean isOn = msg.getData().getBoolean(STATE);
            // The item is updated before the callback, so doSwitch sees the new state.
            item.setIsOn(isOn);
            switcher.doSwitch();
        }

        /**
         * Callback run on the handler's thread once the item holds the new state.
         */
        public interface Switcher {
            void doSwitch();
        }
    }

    @Data
    static class ViewHolder {
        CustomTextView name;
        CustomTextView temperatureVal;
        CustomTextView nextEventDeg;
        CustomTextView event;
        CustomTextView eventDesc;
        CustomTextView targetTempTxt;
        CustomTextView targetTempVal;

        CustomTextView modeTxt;
        CustomTextView onOff;

        CustomTextView drState;
        View targetTemp;
        View pg;
        View offline;
        View openDetails; // to load details

        ImageView bg;

        View clock;
        View eventTitle;
        View eventClock;
        View tempCircle;
        View locIcon;
        View mode;

        /**
         * Lets equals reject subclasses that refuse to match a plain ViewHolder; equals checks it
         * both ways.
         */
        public boolean canEqual(Object other) {
            return other instanceof ViewHolder;
        }

        /**
         * Two holders are equal when each of the 21 view fields is equal, with two nulls counting
         * as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof ViewHolder)) return false;
            final ViewHolder other = (ViewHolder) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$name = this.getName();
            final Object other$name = other.getName();
            if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
            final Object this$temperatureVal = this.getTemperatureVal();
            final Object other$temperatureVal = other.getTemperatureVal();
            if (this$temperatureVal == null ? other$temperatureVal != null : !this$temperatureVal.equals(other$temperatureVal))
                return false;
            final Object this$nextEventDeg = this.getNextEventDeg();
            final Object other$nextEventDeg = other.getNextEventDeg();
            if (this$nextEventDeg == null ? other$nextEventDeg != null : !this$nextEventDeg.equals(other$nextEventDeg))
                return false;
            final Object this$event = this.getEvent();
            final Object other$event = other.getEvent();
            if (this$event == null ? other$event != null : !this$event.equals(other$event)) return false;
            final Object this$eventDesc = this.getEventDesc();
            final Object other$eventDesc = other.getEventDesc();
            if (this$eventDesc == null ? other$eventDesc != null : !this$eventDesc.equals(other$eventDesc))
                return false;
            final Object this$targetTempTxt = this.getTargetTempTxt();
            final Object other$targetTempTxt = other.getTargetTempTxt();
            if (this$targetTempTxt == null ? other$targetTempTxt != null : !this$targetTempTxt.equals(other$targetTempTxt))
                return false;
            final Object this$targetTempVal = this.getTargetTempVal();
            final Object other$targetTempVal = other.getTargetTempVal();
            if (this$targetTempVal == null ? other$targetTempVal != null : !this$targetTempVal.equals(other$targetTempVal))
                return false;
            final Object this$modeTxt = this.getModeTxt();
            final Object other$modeTxt = other.getModeTxt();
            if (this$modeTxt == null ? other$modeTxt != null : !this$modeTxt.equals(other$modeTxt)) return false;
            final Object this$onOff = this.getOnOff();
            final Object other$onOff = other.getOnOff();
            if (this$onOff == null ? other$onOff != null : !this$onOff.equals(other$onOff)) return false;
            final Object this$drState = this.getDrState();
            final Object other$drState = other.getDrState();
            if (this$drState == null ? other$drState != null : !this$drState.equals(other$drState)) return false;
            final Object this$targetTemp = this.getTargetTemp();
            final Object other$targetTemp = other.getTargetTemp();
            if (this$targetTemp == null ? other$targetTemp != null : !this$targetTemp.equals(other$targetTemp))
                return false;
            final Object this$pg = this.getPg();
            final Object other$pg = other.getPg();
            if (this$pg == null ? other$pg != null : !this$pg.equals(other$pg)) return false;
            final Object this$offline = this.getOffline();
            final Object other$offline = other.getOffline();
            if (this$offline == null ? other$offline != null : !this$offline.equals(other$offline)) return false;
            final Object this$openDetails = this.getOpenDetails();
            final Object other$openDetails = other.getOpenDetails();
            if (this$openDetails == null ? other$openDetails != null : !this$openDetails.equals(other$openDetails))
                return false;
            final Object this$bg = this.getBg();
            final Object other$bg = other.getBg();
            if (this$bg == null ? other$bg != null : !this$bg.equals(other$bg)) return false;
            final Object this$clock = this.getClock();
            final Object other$clock = other.getClock();
            if (this$clock == null ? other$clock != null : !this$clock.equals(other$clock)) return false;
            final Object this$eventTitle = this.getEventTitle();
            final Object other$eventTitle = other.getEventTitle();
            if (this$eventTitle == null ? other$eventTitle != null : !this$eventTitle.equals(other$eventTitle))
                return false;
            final Object this$eventClock = this.getEventClock();
            final Object other$eventClock = other.getEventClock();
            if (this$eventClock == null ? other$eventClock != null : !this$eventClock.equals(other$eventClock))
                return false;
            final Object this$tempCircle = this.getTempCircle();
            final Object other$tempCircle = other.getTempCircle();
            if (this$tempCircle == null ? other$tempCircle != null : !this$tempCircle.equals(other$tempCircle))
                return false;
            final Object this$locIcon = this.getLocIcon();
            final Object other$locIcon = other.getLocIcon();
            if (this$locIcon == null ? other$locIcon != null : !this$locIcon.equals(other$locIcon)) return false;
            final Object this$mode = this.getMode();
            final Object other$mode = other.getMode();
            if (this$mode == null ? other$mode != null : !this$mode.equals(other$mode)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Folds the same 21 fields in equals order, multiplying by 59 each step and using 0
            // for null, so equal holders give equal hashes.
            final int PRIME = 59;
            int result = 1;
            final Object $name = this.getName();
            result = result * PRIME + ($name == null ? 0 : $name.hashCode());
            final Object $temperatureVal = this.getTemperatureVal();
            result = result * PRIME + ($temperatureVal == null ? 0 : $temperatureVal.hashCode());
            final Object $nextEventDeg = this.getNextEventDeg();
            result = result * PRIME + ($nextEventDeg == null ? 0 : $nextEventDeg.hashCode());
            final Object $event = this.getEvent();
            result = result * PRIME + ($event == null ? 0 : $event.hashCode());
            final Object $eventDesc = this.getEventDesc();
            result = result * PRIME + ($eventDesc == null ? 0 : $eventDesc.hashCode());
            final Object $targetTempTxt = this.getTargetTempTxt();
            result = result * PRIME + ($targetTempTxt == null ? 0 : $targetTempTxt.hashCode());
            final Object $targetTempVal = this.getTargetTempVal();
            result = result * PRIME + ($targetTempVal == null ? 0 : $targetTempVal.hashCode());
            final Object $modeTxt = this.getModeTxt();
            result = result * PRIME + ($modeTxt == null ? 0 : $modeTxt.hashCode());
            final Object $onOff = this.getOnOff();
            result = result * PRIME + ($onOff == null ? 0 : $onOff.hashCode());
            final Object $drState = this.getDrState();
            result = result * PRIME + ($drState == null ? 0 : $drState.hashCode());
            final Object $targetTemp = this.getTargetTemp();
            result = result * PRIME + ($targetTemp == null ? 0 : $targetTemp.hashCode());
            final Object $pg = this.getPg();
            result = result * PRIME + ($pg == null ? 0 : $pg.hashCode());
            final Object $offline = this.getOffline();
            result = result * PRIME + ($offline == null ? 0 : $offline.hashCode());
            final Object $openDetails = this.getOpenDetails();
            result = result * PRIME + ($openDetails == null ? 0 : $openDetails.hashCode());
            final Object $bg = this.getBg();
            result = result * PRIME + ($bg == null ? 0 : $bg.hashCode());
            final Object $clock = this.getClock();
            result = result * PRIME + ($clock == null ? 0 : $clock.hashCode());
            final Object $eventTitle = this.getEventTitle();
            result = result * PRIME + ($eventTitle == null ? 0 : $eventTitle.hashCode());
            final Object $eventClock = this.getEventClock();
            result = result * PRIME + ($eventClock == null ? 0 : $eventClock.hashCode());
            final Object $tempCircle = this.getTempCircle();
            result = result * PRIME + ($tempCircle == null ? 0 : $tempCircle.hashCode());
            final Object $locIcon = this.getLocIcon();
            result = result * PRIME + ($locIcon == null ? 0 : $locIcon.hashCode());
            final Object $mode = this.getMode();
            result = result * PRIME + ($mode == null ? 0 : $mode.hashCode());
            return result;
        }

        /**
         * Lists every view field by name, in field order.
         */
        public String toString() {
            return "DeviceRow.ViewHolder(name=" + this.getName() + ", temperatureVal=" + this.getTemperatureVal() + ", nextEventDeg=" + this.getNextEventDeg() + ", event=" + this.getEvent() + ", eventDesc=" + this.getEventDesc() + ", targetTempTxt=" + this.getTargetTempTxt() + ", targetTempVal=" + this.getTargetTempVal() + ", modeTxt=" + this.getModeTxt() + ", onOff=" + this.getOnOff() + ", drState=" + this.getDrState() + ", targetTemp=" + this.getTargetTemp() + ", pg=" + this.getPg() + ", offline=" + this.getOffline() + ", openDetails=" + this.getOpenDetails() + ", bg=" + this.getBg() + ", clock=" + this.getClock() + ", eventTitle=" + this.getEventTitle() + ", eventClock=" + this.getEventClock() + ", tempCircle=" + this.getTempCircle() + ", locIcon=" + this.getLocIcon() + ", mode=" + this.getMode() + ")";
        }

        public ViewHolder() {
        }

        /**
         * Needs all view fields bound first and reads the static na label, which init must already
         * have filled.
         */
        public void reset() {
            targetTemp.setVisibility(View.GONE);
            targetTempTxt.setVisibility(View.GONE);
            targetTempVal.setVisibility(View.GONE);
            temperatureVal.setVisibility(View.GONE);
            temperatureVal.setText(na);
            targetTempVal.setText(na);
        }

        /**
         * The holder's fields, not its arguments, are what LocalUpdater.update changes.
         */
        public void setAll(Boolean isModletBN, Integer thermostatId, Boolean remoteIsOk, Integer temperature, Integer targetTemperature) {
            new LocalUpdater(isModletBN, thermostatId, remoteIsOk, temperature, targetTemperature);
        }

        /**
         * Inner, not static, so update can reach the enclosing holder's views through
         * ViewHolder.this.
         */
        private class LocalUpdater extends ThermostatVisibility.Updater {
            public LocalUpdater(Boolean isModletBN, Integer thermostatId, Boolean remoteIsOk, Integer temperature, Integer targetTemperature) {
                super(isModletBN, thermostatId, remoteIsOk, temperature, targetTemperature);
            }

            @Override
            public void update(ThermostatVisibility.DisplayMode displayMode) {
                // Each update starts from reset, so only the case below decides what is visible.
                ViewHolder.this.reset();
                switch (displayMode) {
                    // Leaves every temperature view hidden, as reset already set it.
                    case HIDE_ALL:
                        ViewHolder.this.temperatureVal.setVisibility(View.GONE);
                        break;
                    // Shows current and target values; for example temperature 21 and target 23
                    // become "21" and "23", each followed by the deg label.
                    case SHOW_TEMPERATURE:
                        ViewHolder.this.temperatureVal.setVisibility(View.VISIBLE);
                        ViewHolder.this.targetTemp.setVisibility(View.VISIBLE);
                        ViewHolder.this.targetTempTxt.setVisibility(View.VISIBLE);
                        ViewHolder.this.targetTempVal.setVisibility(View.VISIBLE);
                        ViewHolder.this.temperatureVal.setText(getTemperature().toString() + deg);
                        ViewHolder.this.targetTempVal.setText(getTargetTemperature().toString() + deg);
                        break;
                    // Any other mode shows only the current-temperature view, with the na label.
                    default:
                        ViewHolder.this.temperatureVal.setVisibility(View.VISIBLE);
                        ViewHolder.this.temperatureVal.setText(na);
                        break;
                }
            }
        }
    }

    /**
     * Builds a DeviceRow from an appliance, using the adapter's current count as the row index.
     */
    public static class DevicesRowFactory extends Row.Factory {

        @Override
        public Row newRow(Activity activity, Appliance a, ListViewAdapter lvAd) {
            // The fourth DeviceItem argument is the negation of isPluggedIn, so an unplugged
            // appliance passes true.
            return new DeviceRow(activity, new DeviceItem(a, a.name, a.isPoweredOn, !a.isPluggedIn), lvAd.getCount());
        }

        @Override
        public Row newRow(Activity activity, Appliance a, ListViewAdapter lvAd, Integer currentT, Integer targetT) {
            // Same as the three-argument form, but also passes current and target temperatures to
            // the DeviceItem.
            return new DeviceRow(activity, new DeviceItem(a, a.name, a.isPoweredOn, !a.isPluggedIn, currentT, targetT), lvAd.getCount());
        }

    }

}
