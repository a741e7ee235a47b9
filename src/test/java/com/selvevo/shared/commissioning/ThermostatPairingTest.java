package com.selvevo.shared.commissioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.CommissioningAdapter;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Commissioning.AddThermostatActivity;
import com.selvevo.shared.view.Commissioning.CongratulationsActivity;
import com.selvevo.shared.view.Commissioning.NonSwipeableViewPager;
import com.selvevo.shared.view.Commissioning.WaitForThermostatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Job 3: pairing a thermostat with a modlet on the account ("connect thermostat"). */
public class ThermostatPairingTest extends SetupTestBase {

    /** The modlet set up and on the account, signed in. */
    private BaseActivity signedInWithModlet() throws Exception {
        // The modlet is set up and added before signing in, so the dashboard has one device to
        // list.
        modletSetUpBefore();
        return open(signIn(SETUP_EMAIL, SETUP_PASSWORD));
    }

    /** Dashboard, Devices, the modlet's device, and its "connect thermostat" button. */
    private AddThermostatActivity connectThermostatFromItsDevice() throws Exception {
        BaseActivity dashboard = signedInWithModlet();
        dashboard.findViewById(R.id.devices_ll).performClick();
        // The device list loads over the network on a real thread, so the clock ticks until
        // exactly one row is shown.
        waitTicking(() -> {
            ListView devices = dashboard.findViewById(R.id.all_devices_listview);
            return devices != null && devices.getChildCount() == 1;
        });
        ((ListView) dashboard.findViewById(R.id.all_devices_listview)).getChildAt(0)
                .findViewById(R.id.all_devices_item_rl).performClick();
        // The connect-thermostat button is waited for until it is shown, after the device's detail
        // has loaded.
        waitTicking(() -> {
            View connect = dashboard.findViewById(R.id.btn_conn_therm);
            return connect != null && connect.isShown();
        });
        dashboard.findViewById(R.id.btn_conn_therm).performClick();
        return openNext();
    }

    @Test
    public void theSearchRunsUntilTheThermostatJoins() throws Exception {
        AddThermostatActivity add = connectThermostatFromItsDevice();
        add.findViewById(R.id.next_button).performClick();
        WaitForThermostatActivity waiting = openNext();
        NonSwipeableViewPager pager = waiting.findViewById(R.id.pager);
        // The search pager has four pages; the first carries the first search message.
        assertEquals(4, pager.getAdapter().getCount());
        View page = pager.getChildAt(0);
        assertEquals(waiting.getString(R.string.therm_search_1), ((android.widget.TextView) page.findViewById(R.id.step_message)).getText().toString());
        View step = page.findViewById(R.id.step_image);
        // Visibility is sampled and compared after each 500 ms tick: it flips after the first tick
        // and is back to the start after the second.
        int shown = step.getVisibility();
        tick(500);
        assertNotEquals(shown, step.getVisibility());  // the step image blinks
        tick(500);
        assertEquals(shown, step.getVisibility());

        // openNext() keeps ticking through the join checks until the congratulations screen is
        // started.
        CongratulationsActivity congrats = openNext();
        assertEquals(congrats.getString(R.string.ac_congrats_instructions), text(congrats, R.id.congrats_instructions));
        // A thermostat id of zero or more on the appliance shows that the server recorded the
        // pairing.
        assertTrue(applianceOn(account(SETUP_EMAIL, SETUP_PASSWORD), AP_MODLET_MAC).thermostatId >= 0);
    }

    @Test
    public void leavingTheAppDuringTheSearchEndsItWithoutAnErrorScreen() throws Exception {
        AddThermostatActivity add = connectThermostatFromItsDevice();
        add.findViewById(R.id.next_button).performClick();
        openNext();
        screens.get(screens.size() - 1).pause().stop();   // home button while the first check runs
        // Two settles run more than eleven seconds of clock, and no error screen may be started in
        // that time.
        settleRealTime();
        settleRealTime();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aModletNotOnTheAccountGetsTheServersReason() throws Exception {
        // a modlet the account doesn't hold, as a stale screen could name it
        BaseActivity signedIn = signedInWithModlet();
        // The adapter names a MAC the account does not hold.
        AddThermostatActivity.startAddThermActivity(signedIn, new CommissioningAdapter(signedIn, "001DC9FFFFFF"));
        AddThermostatActivity add = openNext();
        add.findViewById(R.id.next_button).performClick();
        // The server's reply comes on a real thread, so the clock ticks until a dialog appears;
        // its message is the server's text as given.
        waitTicking(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No modlet with MAC 001DC9FFFFFF on this account",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Lets the replies to requests already sent arrive (on real threads), the clock standing. */
    private static void replies() throws InterruptedException {
        // Sleeps so replies arrive, then runs only the tasks already due, leaving the clock where
        // it is.
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSearchPausedAndResumedRunsOneChainOfChecks() throws Exception {
        AddThermostatActivity add = connectThermostatFromItsDevice();
        add.findViewById(R.id.next_button).performClick();
        openNext();
        ActivityController<?> waiting = screens.get(screens.size() - 1);
        replies();                              // the first check: not joined, the next in 5 s
        // The pause and resume come one second into the five-second wait after the first check.
        tick(1000);
        waiting.pause().resume();               // a brief look at another screen
        replies();                              // the second check
        tick(4500);
        replies();
        // the thermostat joins at the third check, five seconds after the resume's
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(CongratulationsActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void theStepImageKeepsItsPaceWhenTheScreenComesBackAtOnce() throws Exception {
        AddThermostatActivity add = connectThermostatFromItsDevice();
        add.findViewById(R.id.next_button).performClick();
        WaitForThermostatActivity waiting = openNext();
        View step = ((NonSwipeableViewPager) waiting.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.step_image);
        // The screen is stopped and restarted 250 ms in. If the blink restarts at the resume, it
        // flips at 750 and 1250 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        screens.get(screens.size() - 1).pause().stop().restart().resume();
        // The samples at 800 and 1200 ms both lie between those two flips, so they must match.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(550));
        int shown = step.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(shown, step.getVisibility());   // one blink each 500 ms
    }

    @Test
    public void thermostatScreensRestoredAfterTheProcessDiedClose() {
        // Clearing both static adapters stands for a process that died with its screens saved.
        ReflectionHelpers.setStaticField(AddThermostatActivity.class, "_commissioningAdapter", null);
        ReflectionHelpers.setStaticField(WaitForThermostatActivity.class, "_commissioningAdapter", null);
        // setup(new Bundle()) runs the full start-up as a restore would; each screen must finish
        // itself when it has no adapter.
        assertTrue(Robolectric.buildActivity(AddThermostatActivity.class).setup(new Bundle()).get().isFinishing());
        assertTrue(Robolectric.buildActivity(WaitForThermostatActivity.class).setup(new Bundle()).get().isFinishing());
    }
}
