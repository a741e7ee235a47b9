/*
 * Walks a new user through adding a Wi-Fi modlet: sign in, tap the device list's add button,
 * choose the home network from the modlet's access point list, type its password, name the device
 * and skip the thermostat. It then reads back the account and the modlet's network config. Further
 * tests cover a modlet that rejoins an earlier setup, and the configuring and facts wait screens
 * when they are paused, stopped or finished early. Each screen is opened from the intent the
 * previous one started, using helpers inherited from SetupTestBase.
 */
package com.selvevo.shared.commissioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.selvevo.shared.R;
import com.selvevo.shared.communication.ModletApClient;
import com.selvevo.shared.communication.SelveVoClient;
import com.selvevo.shared.controller.CommissioningAdapter;
import com.selvevo.shared.model.Appliance;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Commissioning.AddThermostatActivity;
import com.selvevo.shared.view.Commissioning.ConfigureModletActivity;
import com.selvevo.shared.view.Commissioning.CongratulationsActivity;
import com.selvevo.shared.view.Commissioning.ReadyToSetUpActivity;
import com.selvevo.shared.view.Commissioning.WaitForModletFactsActivity;
import com.selvevo.shared.view.Dashboard.activity.ConfiguringModletActivity;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;
import com.selvevo.shared.view.WifiModletAp.ApErrorActivity;
import com.selvevo.shared.view.WifiModletAp.ApPasswordActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Job 1: a new user adds a Wi-Fi modlet from the dashboard's add button. */
public class AddWifiModletTest extends SetupTestBase {

    /**
     * Signs in with the setup account, then taps the devices tab and the add button. The add
     * button must lead straight to the ready-to-set-up screen, which is returned for
     * readyToApList.
     */
    private Activity dashboardToReady() {
        DashboardActivity dashboard = open(signIn(SETUP_EMAIL, SETUP_PASSWORD));
        dashboard.findViewById(R.id.devices_ll).performClick();
        dashboard.findViewById(R.id.add_button).performClick();
        Activity ready = openNext();
        assertTrue(ready instanceof ReadyToSetUpActivity);
        return ready;
    }

    /**
     * Taps the row for the given SSID, types the password and presses Next. The next screen must
     * be the configuring wait, which is returned so a test can either follow it or watch it for a
     * dialog.
     */
    private Activity apListToConfiguring(Activity list, String ssid, String password) {
        tapApRow(list, ssid);
        ApPasswordActivity pw = openNext();
        type(pw, R.id.ap_password, password);
        pw.findViewById(R.id.next_button).performClick();
        Activity configuring = openNext();
        assertTrue(configuring instanceof ConfiguringModletActivity);
        return configuring;
    }

    @Test
    public void addsAModletThroughItsAccessPointAndNamesItsDevice() throws Exception {
        Activity list = readyToApList(dashboardToReady());
        // strongest first, the unnamed network dropped, "Other network" last
        assertEquals(Arrays.asList("HomeNet", "CafeGuest", "OldRouter", "Neighbour5G", "Other network…"), apRows(list));
        // The header over the rows reads the choose-network string rather than a loading or error
        // title.
        assertEquals(list.getString(R.string.choose_network), text(list, R.id.ap_super_title));

        apListToConfiguring(list, "HomeNet", "home-secret");
        // the modlet left its access point mode, so the phone is back on the home network
        wifi("\"HomeNet\"");
        // The SSID above is given in quotes, the form Android's WifiInfo.getSSID() returns for a
        // UTF-8 network name.
        ConfigureModletActivity configure = openNext();
        // The modlet's device type shows upper-cased on the configure screen before any name is
        // typed.
        assertEquals("AIR CONDITIONER", text(configure, R.id.device_type));
        type(configure, R.id.device_name, "Bedroom AC");
        configure.findViewById(R.id.next_button).performClick();

        // a single-channel modlet that is not a dehumidifier goes on to the thermostat
        AddThermostatActivity addTherm = openNext();
        addTherm.findViewById(R.id.skip_text).performClick();
        // Skipping asks for confirmation; the positive button accepts the skip, which leads on to
        // the congratulations screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CongratulationsActivity congrats = openNext();
        assertEquals(congrats.getString(R.string.congrats_instructions), text(congrats, R.id.congrats_instructions));
        congrats.findViewById(R.id.finish_button).performClick();
        DashboardActivity dashboard = openNext();
        // Lets the work started by finishing run in real time before the devices tab is opened.
        settleRealTime();
        dashboard.findViewById(R.id.devices_ll).performClick();
        // The list view is looked up on every check because it may not exist until the devices tab
        // is built. Exactly one row means only the new appliance is on the account.
        waitTicking(() -> {
            ListView devices = dashboard.findViewById(R.id.all_devices_listview);
            return devices != null && devices.getAdapter().getCount() == 1;
        });

        // the modlet joined the home network and is on the account with the device as named
        SelveVoClient client = account(SETUP_EMAIL, SETUP_PASSWORD);
        // The appliance is looked up by the modlet's MAC, so this check holds whatever order the
        // account lists its appliances in.
        Appliance added = applianceOn(client, AP_MODLET_MAC);
        assertEquals("Bedroom AC", added.name);
        assertEquals("House", added.location.name);
        assertEquals("Air conditioner", added.applianceType.name);
        // The \\A delimiter matches only at the start of input, so Scanner.next() returns the
        // whole response body as one token.
        String network = new java.util.Scanner(new java.net.URL(ModletApClient.modletApBaseUrl
                + "/gainspan/system/config/network").openStream()).useDelimiter("\\A").next();
        // Mode client together with the HomeNet SSID shows the modlet left access point mode to
        // join the home network.
        assertTrue(network, network.startsWith("<network><mode>client</mode>"));
        assertTrue(network, network.contains("<ssid>HomeNet</ssid>"));
    }

    @Test
    public void aRejoinedModletSkipsItsConfigurationAndOffersTheThermostat() throws Exception {
        // The modlet is marked as set up before, so the configuring wait reports a rejoin instead
        // of opening the configure screen.
        modletSetUpBefore();

        Activity configuring = apListToConfiguring(readyToApList(dashboardToReady()), "HomeNet", "home-secret");
        // The rejoin dialog comes from background checks, so the test waits with the clock ticking
        // rather than reading it at once.
        waitTicking(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog rejoined = ShadowAlertDialog.getLatestAlertDialog();
        org.junit.Assert.assertEquals(configuring.getString(R.string.modlet_rejoined),
                org.robolectric.Shadows.shadowOf(rejoined).getMessage().toString());
        rejoined.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the rejoin goes straight to the thermostat screen and skips the configure
        // screen.
        assertEquals(AddThermostatActivity.class.getName(), next().getComponent().getClassName());
    }

    /**
     * A MAC the server never reports, so every discovery check fails and the wait runs through to
     * its give-up path.
     */
    private static final String NEVER_REPORTS = "001DC9000000";

    /** Waits, without the clock running on, until the wait screen has counted its checks so far. */
    private static void checksCounted(Activity wait, int count) {
        // The counter is read by reflection. waitFor only idles the main looper and sleeps in real
        // time, so no scheduled delay elapses while it waits.
        waitFor(() -> (int) ReflectionHelpers.getField(wait, "commissioningAttemptCounter") == count);
    }

    @Test
    public void aWaitPausedWithACheckQueuedStillMakesAllItsChecks() throws Exception {
        BaseActivity signedIn = open(signIn(SETUP_EMAIL, SETUP_PASSWORD));
        ConfiguringModletActivity.startConfiguringModletActivity(signedIn, new CommissioningAdapter(signedIn, NEVER_REPORTS));
        checksCounted(openNext(), 1);  // reachable; the first discovery check waits its five seconds
        // Pausing and resuming while the first check is queued must neither drop it nor queue a
        // second; the counter staying at one shows no extra check began.
        screens.get(screens.size() - 1).pause().resume();
        checksCounted(screens.get(screens.size() - 1).get(), 1);
        // Each settle lets outstanding checks finish in real time, and three are enough here to
        // reach the give-up.
        for (int i = 0; i < 3; i++) {
            settleRealTime();
        }
        // The error screen is started from the activity rather than the application context, so
        // the application's shadow records nothing.
        assertNull(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(ApErrorActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aClosingWaitThatCannotReachTheServerShowsNothing() {
        BaseActivity signedIn = open(signIn(SETUP_EMAIL, SETUP_PASSWORD));
        ConfiguringModletActivity.startConfiguringModletActivity(signedIn, new CommissioningAdapter(signedIn, AP_MODLET_MAC));
        // Nothing listens on localhost port 1, so every check after this fails to connect.
        SelveVoClient.apiBaseURL = "http://localhost:1/restapi";
        Activity configuring = openNext();
        // Finishing the wait at once means every failure arrives while the screen is closing.
        configuring.finish();
        // Ten counted attempts show the wait ran through its failures, yet no dialog may appear
        // for a finishing screen.
        waitTicking(() -> (int) ReflectionHelpers.getField(configuring, "commissioningAttemptCounter") == 10);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aRejoinReportedToAClosingWaitShowsNothing() throws Exception {
        modletSetUpBefore();
        BaseActivity signedIn = open(signIn(SETUP_EMAIL, SETUP_PASSWORD));
        ConfiguringModletActivity.startConfiguringModletActivity(signedIn, new CommissioningAdapter(signedIn, AP_MODLET_MAC));
        // The configuring wait is closed at once, and four settles give the rejoin report time to
        // reach the finished screen.
        openNext().finish();
        for (int i = 0; i < 4; i++) {
            settleRealTime();
        }
        // The same check is repeated on the facts wait screen, which also must show no dialog once
        // finished.
        WaitForModletFactsActivity.startFactsPagerActivity(signedIn, new CommissioningAdapter(signedIn, AP_MODLET_MAC));
        openNext().finish();
        for (int i = 0; i < 4; i++) {
            settleRealTime();
        }
        // getLatestAlertDialog() is null only if no alert dialog was created during this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aFactsWaitLeftMidCheckDoesNotGiveUpAndLetsGoOfItsAdapterWhenClosed() throws Exception {
        BaseActivity signedIn = open(signIn(SETUP_EMAIL, SETUP_PASSWORD));
        CommissioningAdapter adapter = new CommissioningAdapter(signedIn, NEVER_REPORTS);
        WaitForModletFactsActivity.startFactsPagerActivity(signedIn, adapter);
        checksCounted(openNext(), 1);
        // Moves the scheduler clock five seconds so the first discovery check is sent before the
        // screen is paused and stopped.
        tick(5000);  // the first discovery check is sent
        screens.get(screens.size() - 1).pause().stop();
        // Two real-time settles let the sent check fail while the screen is stopped, and no
        // give-up screen may be started.
        settleRealTime();
        settleRealTime();
        assertNull(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Destroying the screen must clear the adapter's listener, so the adapter holds no
        // reference to the destroyed activity.
        screens.remove(screens.size() - 1).destroy();
        assertNull(adapter.getListener());
    }
}
