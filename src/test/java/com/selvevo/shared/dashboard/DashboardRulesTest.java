package com.selvevo.shared.dashboard;

import static com.selvevo.shared.view.Dashboard.ThermostatVisibility.DisplayMode.HIDE_ALL;
import static com.selvevo.shared.view.Dashboard.ThermostatVisibility.DisplayMode.SHOW_MESSAGE;
import static com.selvevo.shared.view.Dashboard.ThermostatVisibility.DisplayMode.SHOW_NA;
import static com.selvevo.shared.view.Dashboard.ThermostatVisibility.DisplayMode.SHOW_TEMPERATURE;
import static com.selvevo.shared.view.Dashboard.ThermostatVisibility.testDisplayMode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvevo.shared.ErrorActivity;
import com.selvevo.shared.R;
import com.selvevo.shared.communication.SelveVoClient2;
import com.selvevo.shared.controller.AlertListAdapter;
import com.selvevo.shared.controller.DevicesLoader;
import com.selvevo.shared.model.Alert;
import com.selvevo.shared.model.AlertList;
import com.selvevo.shared.view.Dashboard.ThermostatVisibility.DisplayMode;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;
import com.selvevo.shared.view.Dashboard.activity.LogoutActivity;
import com.selvevo.shared.view.Dashboard.fragment.DashboardFragment;
import com.selvevo.shared.view.Dashboard.fragment.DeviceDetailsFragment;
import com.selvevo.shared.view.Dashboard.fragment.DevicesFragment;
import com.selvevo.shared.view.Dashboard.fragment.RewardsFragment;
import com.selvevo.shared.view.LoginActivity;
import com.selvevo.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The rules the dashboard's jobs rest on: row display modes, loads, chart, back and alert reloads. */
public class DashboardRulesTest extends DashboardTestBase {

    @Test
    public void displayModeFollowsModletThermostatRemoteAndTemperature() {
        // Each case changes one input from the temperature case (true, 0, true, 70) below. A false
        // or null first value hides everything, a -1 or null second value gives the message, and a
        // false third value or a null temperature gives n/a.
        assertEquals(HIDE_ALL, testDisplayMode(false, 1, true, 70));
        assertEquals(HIDE_ALL, testDisplayMode(null, 1, true, 70));
        assertEquals(SHOW_MESSAGE, testDisplayMode(true, -1, true, 70));
        assertEquals(SHOW_MESSAGE, testDisplayMode(true, null, true, 70));
        assertEquals(SHOW_NA, testDisplayMode(true, 1, false, 70));
        assertEquals(SHOW_NA, testDisplayMode(true, 1, true, null));
        assertEquals(SHOW_TEMPERATURE, testDisplayMode(true, 0, true, 70));
        // Every mode must come back from its own int, so getVal and fromInt stay a matching pair.
        for (DisplayMode mode : DisplayMode.values()) {
            assertEquals(mode, DisplayMode.fromInt(mode.getVal()));
        }
        // An int that matches no mode gives null rather than throwing.
        assertNull(DisplayMode.fromInt(4));
    }

    @Test
    public void aReloadOfAlertsShowsTheNewAlertsOnly() {
        // The adapter only needs an activity as its host, so any set-up activity will do here.
        LogoutActivity host = Robolectric.buildActivity(LogoutActivity.class).setup().get();
        AlertListAdapter adapter = new AlertListAdapter(host);
        ExpandableListView list = new ExpandableListView(host);
        // The second GET_ALERTS result must replace the first rather than add to it: two alerts,
        // then one, must leave one group.
        adapter.onTaskPostExecute(alerts("Old one", "Old two"), AlertListAdapter.AlertTask.GET_ALERTS);
        adapter.onTaskPostExecute(alerts("New"), AlertListAdapter.AlertTask.GET_ALERTS);
        assertEquals(1, adapter.getGroupCount());
        assertEquals("New", shown(adapter.getGroupView(0, false, null, list), R.id.subject));
        // The child view shows the alert's message, which alerts() builds as the subject plus "
        // message".
        assertEquals("New message", shown(adapter.getChildView(0, 0, true, null, list), R.id.mess_text));
        // Expanding and collapsing a group must not keep a stale group around: the empty reload
        // below must still leave zero groups.
        adapter.onGroupExpand(0);
        adapter.onGroupCollapse(0);
        adapter.onTaskPostExecute(alerts(), AlertListAdapter.AlertTask.GET_ALERTS);
        assertEquals(0, adapter.getGroupCount());
    }

    /**
     * Builds a list with one alert per subject, ids from 900 upward, the same publish date on each
     * and the message "<subject> message"; with no subjects it gives an empty array, not null.
     */
    private static AlertList alerts(String... subjects) {
        AlertList list = new AlertList();
        list.alerts = new Alert[subjects.length];
        for (int i = 0; i < subjects.length; i++) {
            Alert a = new Alert();
            a.id = 900 + i;
            a.subject = subjects[i];
            a.message = subjects[i] + " message";
            a.publishDate = "20240712083000";
            list.alerts[i] = a;
        }
        return list;
    }

    /** Restarts the stand-in with the demo account changed by the given edit. */
    private static void demoAccount(java.util.function.Consumer<JsonObject> edit) throws Exception {
        // The seed path and port come from system properties, so this only works where the test
        // run sets both.
        String seedPath = System.getProperty("selvevo.standin.seed");
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)).getAsJsonObject();
        // Only the first entry of "accounts" is edited, so that entry must be the demo account the
        // tests sign in with.
        edit.accept(seed.getAsJsonArray("accounts").get(0).getAsJsonObject());
        File changed = File.createTempFile("dashboard-seed", ".json");
        changed.deleteOnExit();
        Files.write(changed.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        StandInServer.startOrReset(Integer.getInteger("selvevo.standin.port"), changed.getPath());
    }

    @Test
    public void anAccountWithPlugsOnlyListsItsAppliancesAndAZeroWeekShowsNa() throws Exception {
        // No thermostats, every appliance unlinked with thermostatId -1, and appliance 4 given
        // zero base and peak watts.
        demoAccount(demo -> {
            demo.add("thermostats", new JsonArray());
            for (JsonElement a : demo.getAsJsonArray("appliances")) {
                a.getAsJsonObject().addProperty("thermostatId", -1);
                if (a.getAsJsonObject().get("id").getAsInt() == 4) {
                    a.getAsJsonObject().getAsJsonObject("watts").addProperty("base", 0);
                    a.getAsJsonObject().getAsJsonObject("watts").addProperty("peak", 0);
                }
            }
        });
        open();
        // The dashboard's short list shows 2 rows; the full devices list must then show all 4
        // appliances.
        rows(R.id.devices, 2);
        dash.findViewById(R.id.devices_ll).performClick();
        ListView list = rows(R.id.all_devices_listview, 4);
        // BN modlets without a thermostat show n/a; the others show no temperature
        assertEquals("Living room AC|n/a|-||ON", row(list, 0));
        assertEquals("Bedroom AC|n/a|-||OFF", row(list, 1));
        assertEquals("Desk lamp|-|-||ON", row(list, 2));
        assertEquals("Printer|-|-||OFF", row(list, 3));

        // The fourth row's details must show the n/a view and hide the chart.
        list.getChildAt(3).findViewById(R.id.all_devices_item_rl).performClick();
        waitFor(() -> fragment() instanceof DeviceDetailsFragment && screen() != null
                && screen().findViewById(R.id.na).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen().findViewById(R.id.chart).getVisibility());
        // the details opened from the devices list go back to it
        dash.findViewById(R.id.rewards_top_bar_btn).performClick();
        waitFor(() -> fragment() instanceof DevicesFragment);
        assertEquals("Devices", title());
        assertEquals(View.VISIBLE, dash.findViewById(R.id.add_button).getVisibility());
    }

    @Test
    public void anAccountWithoutDevicesEndsItsLoadWithAnEmptyList() {
        // The setup account has no devices, so the load must still end as loaded and idle, with
        // the spinner stopped and an empty adapter.
        open("SETUP@SELVEVO.EXAMPLE", "setup-pass-2");
        waitFor(() -> DevicesLoader.getInstance().isLoaded() && !DevicesLoader.getInstance().isLoading());
        waitFor(() -> !((SwipeRefreshLayout) screen().findViewById(R.id.swiperefresh_devices)).isRefreshing());
        assertEquals(0, ((ListView) screen().findViewById(R.id.devices)).getAdapter().getCount());
    }

    @Test
    public void aFailedModletFetchStopsTheSpinner() throws Exception {
        // The failModlets flag on the account makes the modlet fetch fail: the load must stop and
        // the spinner must stop, while isLoaded stays false.
        demoAccount(demo -> demo.addProperty("failModlets", true));
        open();
        SwipeRefreshLayout spinner = screen().findViewById(R.id.swiperefresh_devices);
        waitFor(() -> !DevicesLoader.getInstance().isLoading() && !spinner.isRefreshing());
        assertEquals(false, DevicesLoader.getInstance().isLoaded());
    }

    /** The next screen the app starts of the given class or action, the others passed over. */
    private static Intent startedByApp(String classOrAction) {
        // A one-slot array lets the lambda keep the intent it pulled. Each poll takes the next
        // started activity off the queue, so any non-matching intents before the wanted one are
        // dropped. An intent with a component is matched by class name, one without by its action.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && classOrAction.equals(started[0].getComponent() != null ? started[0].getComponent().getClassName() : started[0].getAction()));
        return started[0];
    }

    /** The error popup the app started last: "title: message" as its dialog shows them. */
    private static String errorPopup() {
        // a copy, as the system hands it on: the PendingIntent keeps the one it sent
        Robolectric.buildActivity(ErrorActivity.class, new Intent(startedByApp("com.selvevo.shared.error"))).setup();
        // The dialog ErrorActivity opened during setup; its title and message make up the returned
        // "title: message" string.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    @Test
    public void eachErrorPopupShowsItsOwnMessage() throws Exception {
        // The rewards button is enabled only once the rewards sign-in has finished, so the test
        // waits for it before clicking.
        open();
        waitFor(() -> dash.findViewById(R.id.rewards_ll).isEnabled());
        // the server forgets the rewards session, then goes away
        StandInServer server = StandInServer.startOrReset(Integer.getInteger("selvevo.standin.port"), System.getProperty("selvevo.standin.seed"));
        dash.findViewById(R.id.rewards_ll).performClick();
        // The restarted server no longer knows the session, so the rewards call gets a 401, shown
        // under the title "Rewards".
        assertEquals("Rewards: 401 Unauthorized", errorPopup());
        // With the server stopped, the next popup must carry "Connection refused", not the 401
        // message from the popup before it.
        server.stop();
        dash.findViewById(R.id.home_ll).performClick();
        String refused = errorPopup();
        assertTrue(refused, refused.startsWith("Rewards: ") && refused.contains("Connection refused"));
    }

    @Test
    public void aRewardsSummaryThatFailsAfterTheUserLeftEndsQuietly() throws Exception {
        open();
        waitFor(() -> dash.findViewById(R.id.rewards_ll).isEnabled());
        int port = Integer.getInteger("selvevo.standin.port");
        // Exceptions no one catches on this thread go into crash from here on, so the final
        // assertNull can see a crash that would end the app on a device.
        keepCrashes();
        StandInServer.startOrReset(port, System.getProperty("selvevo.standin.seed")).stop();
        // a server that takes the request and drops it once the user has gone home
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            // accept gives up after 10 seconds, so the test cannot hang if the app never sends the
            // request.
            server.setSoTimeout(10000);
            dash.findViewById(R.id.rewards_ll).performClick();
            waitFor(() -> fragment() instanceof RewardsFragment && screen() != null);
            // The summary request has been accepted but gets no reply. The user then goes home,
            // and only after that is the connection closed, so the request fails after
            // RewardsFragment is gone.
            Socket summary = server.accept();
            dash.findViewById(R.id.home_ll).performClick();
            waitFor(() -> fragment() instanceof DashboardFragment);
            summary.close();
            // The real-time sleep gives the background request time to fail; runFor then runs
            // whatever it posted to the main thread.
            Thread.sleep(500);
            runFor(100);
        }
        // A second pass after the server socket is closed catches failures that arrive late.
        Thread.sleep(500);
        runFor(100);
        assertNull(crash);
        assertTrue(fragment() instanceof DashboardFragment);
    }

    @Test
    public void aReloadWaitingForTheNetworkIsDroppedOnceTheUserHasMovedOn() {
        open();
        rows(R.id.devices, 2);
        ConnectivityManager cm = (ConnectivityManager) dash.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be put back after each offline refresh.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // each list is pulled while offline and left before the network is back
        shadowOf(cm).setActiveNetworkInfo(null);
        ((SwipeRefreshLayout.OnRefreshListener) fragment()).onRefresh();
        shadowOf(cm).setActiveNetworkInfo(online);
        dash.findViewById(R.id.devices_ll).performClick();
        rows(R.id.all_devices_listview, 4);
        shadowOf(cm).setActiveNetworkInfo(null);
        ((SwipeRefreshLayout.OnRefreshListener) fragment()).onRefresh();
        shadowOf(cm).setActiveNetworkInfo(online);
        dash.findViewById(R.id.home_ll).performClick();
        rows(R.id.devices, 2);
        // After going home the loader must go idle. Five seconds of looper time then let any work
        // posted by the earlier offline refreshes run before the last refresh.
        waitFor(() -> !DevicesLoader.getInstance().isLoading());
        runFor(5000);
        ((SwipeRefreshLayout.OnRefreshListener) fragment()).onRefresh();
        // The final refresh on the dashboard must still stop its spinner.
        waitFor(() -> !((SwipeRefreshLayout) screen().findViewById(R.id.swiperefresh_devices)).isRefreshing());
    }

    @Test
    public void aSessionThatExpiresListsTheDevicesOnceSignedInAgain() throws Exception {
        Intent next = signIn(EMAIL, PASSWORD);
        waitFor(() -> SelveVoClient2.getInstance().isTokenValid());
        StandInServer.startOrReset(Integer.getInteger("selvevo.standin.port"), System.getProperty("selvevo.standin.seed"));
        DashboardActivity expired = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        // The expired session sends the user to the sign-in screen; this intent opens it below.
        Intent notice = startedByApp(LoginActivity.class.getName());
        // the minute's update comes before the user has signed in again
        waitFor(() -> !DevicesLoader.getInstance().isLoading());
        // The periodic update broadcast arrives while the user is still signed out, and waitFor(()
        // -> true) gives the app one turn to handle it.
        expired.sendBroadcast(new Intent(DashboardActivity.ACTION_AUTO_UPDATE));
        waitFor(() -> true);

        // Only the password is typed here, and the sign-in screen opens from the intent the app
        // started.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, notice).setup().get();
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        Intent[] again = new Intent[1];
        waitFor(() -> (again[0] = shadowOf(login).getNextStartedActivity()) != null);
        // The dashboard opened after the new sign-in must list both devices, so the update that
        // came while signed out must not block the reload.
        dash = Robolectric.buildActivity(DashboardActivity.class, again[0]).setup().get();
        rows(R.id.devices, 2);
    }
}
