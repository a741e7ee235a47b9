package com.selvevo.shared.dashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selvevo.shared.R;
import com.selvevo.shared.communication.SelveVoClient;
import com.selvevo.shared.communication.SelveVoClient2;
import com.selvevo.shared.controller.DevicesLoader;
import com.selvevo.shared.model.CustomNumberPicker;
import com.selvevo.shared.model.Reading;
import com.selvevo.shared.view.Commissioning.ReadyToSetUpActivity;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;
import com.selvevo.shared.view.Dashboard.activity.LogoutActivity;
import com.selvevo.shared.view.Dashboard.fragment.AddNewEventFragment;
import com.selvevo.shared.view.Dashboard.fragment.DashboardFragment;
import com.selvevo.shared.view.Dashboard.fragment.DeviceDetailsFragment;
import com.selvevo.shared.view.Dashboard.fragment.DevicesFragment;
import com.selvevo.shared.view.Dashboard.fragment.EventsListFragment;
import com.selvevo.shared.view.Dashboard.fragment.RewardsFragment;
import com.selvevo.shared.view.Dashboard.fragment.RewardsListFragment;
import com.selvevo.shared.view.Dashboard.fragment.SupportFragment;
import com.selvevo.shared.view.Dashboard.fragment.TimePickerFragment;
import com.selvevo.shared.view.LoginActivity;
import com.selvevo.shared.view.Onboarding.SetupOnboardActivityZigBee;
import com.selvevo.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import lecho.lib.hellocharts.view.ColumnChartView;

/** The dashboard's jobs, each from the sign-in screen through the screens a user taps. */
public class DashboardJobsTest extends DashboardTestBase {

    @Test
    public void homeShowsTwoDevicesAndPointsAndItsLinksOpenTheirScreens() throws Exception {
        open();
        ListView list = rows(R.id.devices, 2);
        // Each row compares as its shown fields joined with "|": name, current temperature,
        // target, demand-response state and power.
        assertEquals("Living room AC|78°|72°|Saving on|ON", row(list, 0));
        assertEquals("Bedroom AC|75°|70°|Thermostat|OFF", row(list, 1));
        // The rewards group fills in separately from the device rows, so it needs its own wait.
        waitFor(() -> dash.findViewById(R.id.rewards_group).getVisibility() == View.VISIBLE);
        assertEquals("1250", ((TextView) dash.findViewById(R.id.points)).getText().toString());
        assertTrue(dash.findViewById(R.id.rewards_ll).isEnabled());

        // a pull reloads from the server
        server("/appliance/powerstate/set", "appliance_power_states=2,1");
        ((SwipeRefreshLayout.OnRefreshListener) fragment()).onRefresh();
        // The write to appliance 2 happens only on the server, so the second row reaching ON shows
        // that onRefresh fetched again.
        waitFor(() -> row(list, 1).endsWith("|ON"));

        dash.findViewById(R.id.all_devices).performClick();
        waitFor(() -> fragment() instanceof DevicesFragment);
        dash.findViewById(R.id.home_ll).performClick();
        // screen() is checked as well because the new fragment's view may not exist yet when the
        // fragment is swapped in.
        waitFor(() -> fragment() instanceof DashboardFragment && screen() != null);
        screen().findViewById(R.id.rewards_details).performClick();
        waitFor(() -> fragment() instanceof RewardsFragment);
    }

    @Test
    public void devicesListShowsEveryRowAndTheAddButtonStartsSetUp() {
        open();
        dash.findViewById(R.id.devices_ll).performClick();
        // Four rows, two thermostats and two plain appliances; the plain ones show "-" for both
        // temperatures and an empty demand-response field.
        ListView list = rows(R.id.all_devices_listview, 4);
        assertEquals("Devices", title());
        assertEquals("Living room AC|78°|72°|Saving on|ON", row(list, 0));
        assertEquals("Bedroom AC|75°|70°|Thermostat|OFF", row(list, 1));
        assertEquals("Desk lamp|-|-||ON", row(list, 2));
        assertEquals("Printer|-|-||OFF", row(list, 3));
        // The expected background resource for each row, compared by the resource id each drawable
        // was created from.
        int[] backgrounds = {R.drawable.bg_all_devices_item_3, R.drawable.bg_all_devices_item_1,
                R.drawable.bg_all_devices_item_2, R.drawable.bg_all_devices_item_3};
        for (int i = 0; i < 4; i++) {
            ImageView bg = list.getChildAt(i).findViewById(R.id.all_devices_bg);
            assertEquals(backgrounds[i], shadowOf(bg.getDrawable()).getCreatedFromResId());
        }

        View add = dash.findViewById(R.id.add_button);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        // With the onboarding preference at its default, the add button starts the Wi-Fi set-up
        // path.
        assertEquals(ReadyToSetUpActivity.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
        // commit writes the preference synchronously, so the next click already sees onboardIsWifi
        // as false and starts ZigBee set-up instead.
        dash.getSharedPreferences("onboardViewed", Context.MODE_PRIVATE).edit().putBoolean("onboardIsWifi", false).commit();
        add.performClick();
        assertEquals(SetupOnboardActivityZigBee.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowButtonTogglesPower() throws Exception {
        open();
        dash.findViewById(R.id.devices_ll).performClick();
        ListView list = rows(R.id.all_devices_listview, 4);
        // The third row, the desk lamp, goes from ON to OFF, and the server's record for appliance
        // 3 must agree.
        list.getChildAt(2).findViewById(R.id.devices_btn_on_off).performClick();
        waitFor(() -> row(list, 2).endsWith("|OFF"));
        assertFalse(poweredOn(3));

        // a toggle that fails takes its spinner down with the error
        String api = SelveVoClient.apiBaseURL;
        // Pointing the client at port 1 on localhost makes the next request fail.
        SelveVoClient.apiBaseURL = "http://localhost:1/restapi";
        list.getChildAt(2).findViewById(R.id.devices_btn_on_off).performClick();
        waitFor(() -> list.getChildAt(2).findViewById(R.id.pg_sw).getVisibility() == View.GONE);
        // The URL is restored before the assertion, so a failing check cannot leave the static URL
        // broken for later tests.
        SelveVoClient.apiBaseURL = api;
        // The devices list titles its error "PowerState exception", which differs from the details
        // screen's title below.
        assertEquals("PowerState exception", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** Opens the first home row's details and waits for its refresh and chart. */
    private View openDetails() {
        // open() starts the dashboard, and the first home row is then clicked to open its details
        // screen.
        open();
        ListView list = rows(R.id.devices, 2);
        list.getChildAt(0).findViewById(R.id.all_devices_item_rl).performClick();
        // Waits until the details fragment shows its demand-response layout and a target
        // temperature, and until either the chart or the "na" placeholder is visible, because the
        // readings load separately.
        waitFor(() -> fragment() instanceof DeviceDetailsFragment && screen() != null
                && screen().findViewById(R.id.dr_layout).getVisibility() == View.VISIBLE
                && !shown(screen(), R.id.device_set_temperature).isEmpty()
                && (screen().findViewById(R.id.chart).getVisibility() == View.VISIBLE
                || screen().findViewById(R.id.na).getVisibility() == View.VISIBLE));
        return screen();
    }

    @Test
    public void detailsSetTemperatureToggleDemandResponseAndPowerAndDrawTheWeek() throws Exception {
        View details = openDetails();
        assertEquals("Living room AC", title());
        assertEquals(" 78°", shown(details, R.id.device_big_degrees));
        assertEquals("72°", shown(details, R.id.device_set_temperature));
        assertEquals("Saving on", shown(details, R.id.dr_state));
        assertEquals("On", shown(details, R.id.devices_btn_on_off));

        // the week's readings, one column per day, oldest first, as the screen asked for them
        Reading[] readings = dash.getClient().getReadings(SelveVoClient.TimePeriod.WEEK, "1").readings;
        // Builds the expected columns the same way the screen should. Each reading goes to index 6
        // minus its age in days, so today lands in column 6 and six days ago in column 0; for
        // example, a reading from 2 days ago fills index 4.
        float[] expected = new float[7];
        boolean[] set = new boolean[7];
        LocalDate today = LocalDate.now();
        for (Reading r : readings) {
            // The age is counted in calendar days in the system time zone, so a future reading
            // gets a negative age and is skipped.
            long ago = ChronoUnit.DAYS.between(Instant.ofEpochSecond(r.epochSeconds).atZone(ZoneId.systemDefault()).toLocalDate(), today);
            // set[] keeps only the first reading seen for each day, and a day with no reading
            // stays at 0f.
            if (ago >= 0 && ago < 7 && !set[6 - (int) ago]) {
                expected[6 - (int) ago] = r.power;
                set[6 - (int) ago] = true;
            }
        }
        ColumnChartView chart = details.findViewById(R.id.chart);
        // Each column's first value is read, so the chart is compared as one number per day.
        float[] columns = new float[chart.getColumnChartData().getColumns().size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = chart.getColumnChartData().getColumns().get(i).getValues().get(0).getValue();
        }
        // A zero delta means the values must match exactly.
        assertArrayEquals(expected, columns, 0f);
        assertEquals(View.GONE, details.findViewById(R.id.na).getVisibility());

        CustomNumberPicker picker = details.findViewById(R.id.devices_number_picker);
        // The picker holds indexes 0 to 119 mapped to display strings, so the current index must
        // show "72°".
        assertEquals(0, picker.getMinValue());
        assertEquals(119, picker.getMaxValue());
        assertEquals("72°", picker.getDisplayedValues()[picker.getValue()]);
        details.findViewById(R.id.set_tmp_rl).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.number_picker_ll).getVisibility());
        assertEquals(View.GONE, dash.findViewById(R.id.bottom_bar).getVisibility());
        // Index 75 is expected to display "75°", as the check after saving confirms.
        picker.setValue(75);
        details.findViewById(R.id.save_button).performClick();
        // The screen shows the new target and closes the picker at once, while the server write
        // lands later and is waited on below.
        assertEquals("75°", shown(details, R.id.device_set_temperature));
        assertEquals(View.GONE, details.findViewById(R.id.number_picker_ll).getVisibility());
        assertEquals(View.VISIBLE, dash.findViewById(R.id.bottom_bar).getVisibility());
        waitFor(() -> thermostatTarget(1) == 75);

        details.findViewById(R.id.dr_state).performClick();
        waitFor(() -> shown(details, R.id.dr_state).equals("Saving off"));
        assertEquals(1, thermostat(1).get("drStatus").getAsInt());

        details.findViewById(R.id.devices_btn_on_off).performClick();
        // The spinner going away marks the end of the power call; after that the label and the
        // server must both show off.
        waitFor(() -> details.findViewById(R.id.pg_sw).getVisibility() == View.GONE);
        assertEquals("Off", shown(details, R.id.devices_btn_on_off));
        assertFalse(poweredOn(1));

        // the top-bar button is back here
        dash.findViewById(R.id.rewards_top_bar_btn).performClick();
        waitFor(() -> fragment() instanceof DashboardFragment);
        assertEquals("Dashboard", title());
    }

    /**
     * Wraps the checked exception so the call can be used inside a waitFor condition.
     */
    private int thermostatTarget(int id) {
        try {
            return thermostat(id).get("targetT").getAsInt();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void detailsSaveTheTemperatureWhileAReloadHasEmptiedTheApplianceList() {
        View details = openDetails();
        // a reload under way: the thermostats are back, the appliances not yet
        DevicesLoader.getInstance().setAppliances(new java.util.ArrayList<>());
        details.findViewById(R.id.set_tmp_rl).performClick();
        ((CustomNumberPicker) details.findViewById(R.id.devices_number_picker)).setValue(66);
        details.findViewById(R.id.save_button).performClick();
        waitFor(() -> thermostatTarget(1) == 66);
    }

    @Test
    public void detailsStillSaveTheTemperatureAfterTheAppComesBackToTheFront() {
        View details = openDetails();
        // Takes the activity through a full background-to-foreground cycle before using the
        // details screen it had already opened.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> true);
        details.findViewById(R.id.set_tmp_rl).performClick();
        ((CustomNumberPicker) details.findViewById(R.id.devices_number_picker)).setValue(68);
        details.findViewById(R.id.save_button).performClick();
        waitFor(() -> thermostatTarget(1) == 68);
    }

    @Test
    public void detailsRefreshAgainAfterARefreshFindsNoAppliance() throws Exception {
        View details = openDetails();
        // for one refresh the stand-in's thermostat has no appliance
        Object state = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(StandInServer.class, "running"), "state");
        JsonObject therm = ((JsonObject) ReflectionHelpers.getField(state, "root")).getAsJsonArray("accounts").get(0)
                .getAsJsonObject().getAsJsonArray("thermostats").get(0).getAsJsonObject();
        // An applianceId of 0 leaves the first thermostat without a matching appliance for the
        // next refresh.
        therm.addProperty("applianceId", 0);
        // The broadcast starts a refresh, and the sleep plus runFor give it real time and looper
        // time to finish before the id is put back.
        dash.sendBroadcast(new Intent(DashboardActivity.ACTION_AUTO_UPDATE));
        waitFor(() -> true);
        Thread.sleep(1000);
        runFor(100);
        therm.addProperty("applianceId", 1);
        // The new target is set only on the server, so the screen can show 65° only by refreshing
        // again after the refresh that found no appliance.
        server("/thermostat/targettemperature/set", "thermostat_target_temperatures=1,65");
        // Sends the broadcast again on each check until the screen has caught up.
        waitFor(() -> {
            dash.sendBroadcast(new Intent(DashboardActivity.ACTION_AUTO_UPDATE));
            return shown(details, R.id.device_set_temperature).equals("65°");
        });
    }

    @Test
    public void aFailedPowerToggleIsReportedOnceNotOnTheNextToggle() throws Exception {
        View details = openDetails();
        String api = SelveVoClient.apiBaseURL;
        SelveVoClient.apiBaseURL = "http://localhost:1/restapi";
        details.findViewById(R.id.devices_btn_on_off).performClick();
        // The details screen reports the failure in a dialog titled "Power state exception", takes
        // its spinner down, and the server's power state stays on.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Power state exception", shadowOf(failed).getTitle().toString());
        assertEquals(View.GONE, details.findViewById(R.id.pg_sw).getVisibility());
        failed.dismiss();
        assertTrue(poweredOn(1));

        SelveVoClient.apiBaseURL = api;
        details.findViewById(R.id.devices_btn_on_off).performClick();
        waitFor(() -> details.findViewById(R.id.pg_sw).getVisibility() == View.GONE);
        // The sleep and runFor give any late error dialog time to appear before the last check.
        Thread.sleep(300);
        runFor(100);
        assertEquals("Off", shown(details, R.id.devices_btn_on_off));
        assertFalse(poweredOn(1));
        // The latest dialog must still be the one already dismissed, so the successful toggle did
        // not report the old failure again.
        assertTrue(failed == ShadowAlertDialog.getLatestAlertDialog() && !failed.isShowing());
    }

    @Test
    public void alertsListShowsEachAlertExpandingMarksItReadAndTheBroadcastReloads() throws Exception {
        open();
        dash.findViewById(R.id.events_ll).performClick();
        // Waits for all three alert groups, because the adapter fills in only after the alerts
        // load.
        waitFor(() -> fragment() instanceof EventsListFragment && screen() != null
                && ((ExpandableListView) screen().findViewById(R.id.alert_expandable_list)).getExpandableListAdapter().getGroupCount() == 3);
        assertEquals("Alerts", title());
        ExpandableListView list = screen().findViewById(R.id.alert_expandable_list);
        // Lays the list out so getChildAt returns the rows in the order shown.
        layout();
        String[][] shownAlerts = {{"Demand response event tomorrow", "7 / 12"}, {"Printer left on", "6 / 20"}, {"Welcome to SelveVo", "5 / 1"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(shownAlerts[i][0], shown(list.getChildAt(i), R.id.subject));
            assertEquals(shownAlerts[i][1], shown(list.getChildAt(i), R.id.date));
        }

        // Expanding group 0 puts its message at child position 1, and the server must then mark
        // alert 1 read while alert 3 stays unread.
        list.performItemClick(list.getChildAt(0), 0, 0);
        layout();
        assertEquals("Your living room AC will take part in an energy-saving event from 2 pm to 6 pm.",
                shown(list.getChildAt(1), R.id.mess_text));
        waitFor(() -> alertStatus(1).equals("read"));
        assertEquals("unread", alertStatus(3));

        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Keeps the current group view, so a new instance after the broadcast shows that the
        // adapter rebuilt from reloaded data.
        View first = adapter.getGroupView(0, false, null, list);
        dash.sendBroadcast(new Intent(DashboardActivity.ACTION_AUTO_UPDATE));
        waitFor(() -> adapter.getGroupView(0, false, null, list) != first);
        assertEquals(3, adapter.getGroupCount());
        assertEquals("Demand response event tomorrow", shown(adapter.getGroupView(0, false, null, list), R.id.subject));
    }

    @Test
    public void aNewEventsTimeRangeTakesAnAmPmSuffixOnATwelveHourClockOnly() {
        open();
        dash.openFragment(DashboardActivity.MenuScreen.ADD_EVENT);
        waitFor(() -> fragment() instanceof AddNewEventFragment && screen() != null);
        for (String clock : new String[]{"24", "12"}) {
            // Sets the system 12/24-hour setting before each pick. On "24" the range must end in
            // plain numbers; on "12" the second number must carry "am" or "pm" directly.
            Settings.System.putString(dash.getContentResolver(), Settings.System.TIME_12_24, clock);
            screen().findViewById(R.id.event_set_time).performClick();
            waitFor(() -> dash.getFragmentManager().findFragmentByTag("dialog") != null);
            ((TimePickerFragment) dash.getFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.event_time_set).performClick();
            waitFor(() -> true);
            String time = shown(screen(), R.id.event_set_time);
            assertTrue(clock + ": " + time, time.matches(clock.equals("24") ? "\\d+ - \\d+ \\S+" : "\\d+ - \\d+[ap]m \\S+"));
        }
    }

    private String alertStatus(int id) {
        try {
            for (JsonElement e : server("/alert/retrieve", "x=").getAsJsonArray("alerts")) {
                if (e.getAsJsonObject().get("id").getAsInt() == id) {
                    return e.getAsJsonObject().get("status").getAsString();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    @Test
    public void rewardsShowTotalLatestAndEveryActivityAndRedeemOpensTheRewardsPage() {
        open();
        // The rewards tab is enabled before the group is shown, so both are waited on before the
        // click.
        waitFor(() -> dash.findViewById(R.id.rewards_ll).isEnabled() && dash.findViewById(R.id.rewards_group).getVisibility() == View.VISIBLE);
        dash.findViewById(R.id.rewards_ll).performClick();
        waitFor(() -> fragment() instanceof RewardsFragment && screen() != null && screen().findViewById(R.id.pg).getVisibility() == View.GONE);
        View rewards = screen();
        assertEquals("Rewards", title());
        assertEquals("1250", shown(rewards, R.id.total_points));
        assertEquals("2024-07-10 18:00", shown(rewards, R.id.latest_activity_date));
        assertEquals("Took part in the July 10 event", shown(rewards, R.id.latest_activity_descr));
        assertEquals("100 points", shown(rewards, R.id.latest_activity_points));

        rewards.findViewById(R.id.redeem).performClick();
        // Redeem opens the rewards web page with a VIEW intent instead of a screen inside the app.
        Intent page = shadowOf(dash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://points.rewards.example", page.getDataString());

        rewards.findViewById(R.id.see_all).performClick();
        waitFor(() -> fragment() instanceof RewardsListFragment && screen() != null && screen().findViewById(R.id.pg).getVisibility() == View.GONE);
        assertEquals("All rewards", title());
        assertEquals("1250", shown(screen(), R.id.points));
        ListView all = rows(R.id.rewards_list, 3);
        // Each row compares as date, description and points joined with "|", in the order the list
        // shows them.
        String[] activity = {"07-10|Took part in the July 10 event|100", "06-10|Reached 240 in the 2048 game|25", "05-01|Joined SelveVo|1125"};
        for (int i = 0; i < 3; i++) {
            View r = all.getChildAt(i);
            assertEquals(activity[i], shown(r, R.id.latest_activity_date) + "|" + shown(r, R.id.event_tv) + "|" + shown(r, R.id.latest_activity_points));
        }

        // On the full list the top-bar button goes back to the rewards summary.
        dash.findViewById(R.id.rewards_top_bar_btn).performClick();
        waitFor(() -> fragment() instanceof RewardsFragment);
        assertEquals("Rewards", title());
    }

    @Test
    public void withoutARewardsTokenHomeHidesRewardsAndDisablesTheTab() {
        // Signs in, waits for the rewards token, then logs only the rewards client out before
        // building the dashboard, so the dashboard starts without a token.
        Intent next = signIn(EMAIL, PASSWORD);
        waitFor(() -> SelveVoClient2.getInstance().isTokenValid());
        SelveVoClient2.getInstance().logout();
        dash = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        waitFor(() -> !dash.findViewById(R.id.rewards_ll).isEnabled());
        assertEquals(View.GONE, dash.findViewById(R.id.rewards_header).getVisibility());
        assertEquals(View.GONE, dash.findViewById(R.id.rewards_group).getVisibility());
    }

    @Test
    public void drawerOpensFromTheTopBarAndLeadsToSupportAndAlerts() {
        open();
        View close = dash.findViewById(R.id.close);
        // The close button is visible only while the drawer is open.
        assertFalse(close.isShown());
        dash.findViewById(R.id.rewards_top_bar_btn).performClick();
        assertTrue(close.isShown());
        dash.findViewById(R.id.messages).performClick();
        waitFor(() -> fragment() instanceof SupportFragment);
        assertEquals("Call support", title());
        // runFor lets the drawer's closing finish before the button is checked again.
        runFor(500);
        assertFalse(close.isShown());

        dash.findViewById(R.id.rewards_top_bar_btn).performClick();
        dash.findViewById(R.id.alerts).performClick();
        waitFor(() -> fragment() instanceof EventsListFragment);
        assertEquals("Alerts", title());

        // back on a top-level screen leaves for the launcher and keeps the dashboard
        dash.onBackPressed();
        // Back on a top-level screen starts the home launcher instead of finishing the dashboard.
        assertTrue(shadowOf(dash).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(dash.isFinishing());
    }

    @Test
    public void logOutAsksFirstCancelStaysAndConfirmSignsBothClientsOut() {
        open();
        // Cancel must leave both the dashboard and the data client signed in.
        LogoutActivity confirm = logoutScreen();
        confirm.findViewById(R.id.cancel).performClick();
        answer(confirm);
        assertFalse(dash.isFinishing());
        assertTrue(dash.getClient().isLoggedIn());

        confirm = logoutScreen();
        confirm.findViewById(R.id.log_out).performClick();
        answer(confirm);
        // Confirming finishes the dashboard, returns to sign-in, and signs out both clients.
        assertTrue(dash.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SelveVoClient2.getInstance().isTokenValid());
        assertFalse(dash.getClient().isLoggedIn());
    }

    /**
     * The intent logoutScreen captured, which answer passes back, so logoutScreen must run before
     * each answer.
     */
    private ShadowActivity.IntentForResult asked;

    private LogoutActivity logoutScreen() {
        dash.findViewById(R.id.rewards_top_bar_btn).performClick();
        dash.findViewById(R.id.log_out).performClick();
        // The log-out item starts LogoutActivity for a result, and that activity is then built
        // from the same intent.
        asked = shadowOf(dash).getNextStartedActivityForResult();
        assertEquals(LogoutActivity.class.getName(), asked.intent.getComponent().getClassName());
        return Robolectric.buildActivity(LogoutActivity.class, asked.intent).setup().get();
    }

    private void answer(LogoutActivity confirm) {
        // The confirm screen must finish itself, and its result code is then delivered to the
        // dashboard as if the activity had returned.
        assertTrue(confirm.isFinishing());
        shadowOf(dash).receiveResult(asked.intent, shadowOf(confirm).getResultCode(), null);
        waitFor(() -> true);
    }
}
