/*
 * Covers the devices and smart AC tabs of the main control page, opened by MainControlTestBase.
 * The tests tap and drag switch handles, read where a switch sits from its handle's right margin,
 * and check the appliance or thermostat state through the client. The looper clock is run forward
 * for animations. For the smart AC editor, real time and looper time both pass, so that steps from
 * holding + or - settle. Rows are fetched again after each change because the list may rebind its
 * child views.
 */
package com.selvevo.shared.maincontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.selvevo.shared.R;
import com.selvevo.shared.model.Appliance;
import com.selvevo.shared.model.Thermostat;
import com.selvevo.shared.view.EditSmartAcActivity;
import com.selvevo.shared.view.SmartACView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class DevicesSmartAcTest extends MainControlTestBase {

    /**
     * Switches to the tab and lets 50 ms of looper time pass before reading. getChildAt takes a
     * position among the children on screen, not an adapter position.
     */
    private View row(int tabId, int listId, int i) {
        main.findViewById(tabId).performClick();
        runFor(50);
        return ((ListView) page(tabId).findViewById(listId)).getChildAt(i);
    }

    /**
     * A smaller right margin means the switch is on: in the first test the lamp, which is on, has
     * a smaller margin than the printer, which is off.
     */
    private static int handleMargin(View row) {
        return ((RelativeLayout.LayoutParams) row.findViewById(R.id.slider_handle_off).getLayoutParams()).rightMargin;
    }

    /**
     * Reads from the server through the client each time and wraps checked exceptions. An id the
     * server does not list fails with AssertionError.
     */
    private boolean poweredOn(int applianceId) {
        try {
            for (Appliance a : main.getClient().getAllAppliances().appliances) {
                if (a.id == applianceId) return a.isPoweredOn;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("no appliance " + applianceId);
    }

    /**
     * The given value becomes the event's x coordinate; y is fixed at 10 and there is no meta
     * state.
     */
    private static void touch(View v, int action, float rawX) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, rawX, 10, 0);
        v.dispatchTouchEvent(e);
    }

    @Test
    public void devicesTabTogglesAppliancesByTapAndDrag() {
        open(EMAIL, PASSWORD);
        assertEquals("(2)", text(page(R.id.nav_devices), R.id.device_count));
        View lamp = row(R.id.nav_devices, R.id.device_list, 0);
        View printer = row(R.id.nav_devices, R.id.device_list, 1);
        assertEquals("Desk lamp", text(lamp, R.id.device_item_name));
        assertEquals("Printer", text(printer, R.id.device_item_name));
        int on = handleMargin(lamp), off = handleMargin(printer);
        assertTrue(on < off);

        // a tap slides the printer's switch on, and the printer is switched on at the server
        printer.findViewById(R.id.on_off_toggle).performClick();
        // 400 ms of looper time lets the slide animation finish before the margin is compared.
        runFor(400);
        assertEquals(on, handleMargin(printer));
        // Appliance 4 is the printer row; the server update is waited for.
        waitFor(() -> poweredOn(4));

        // dragging the lamp's handle all the way left switches it off
        View handle = lamp.findViewById(R.id.slider_handle_off);
        // A drag from x 470 through 200 to 0 ends at the far left and leaves the lamp's handle at
        // the off margin.
        touch(handle, MotionEvent.ACTION_DOWN, 470);
        touch(handle, MotionEvent.ACTION_MOVE, 200);
        touch(handle, MotionEvent.ACTION_UP, 0);
        runFor(400);
        assertEquals(off, handleMargin(lamp));
        waitFor(() -> !poweredOn(3));
    }

    @Test
    public void failedToggleOrOfflineRowPutsTheSwitchBackOrTellsWhy() {
        open(EMAIL, PASSWORD);
        View printer = row(R.id.nav_devices, R.id.device_list, 1);
        int off = handleMargin(printer);
        // the server does not know this appliance any more: the toggle fails
        main.deviceListAdapter.getItem(1).id = 99;
        printer.findViewById(R.id.on_off_toggle).performClick();
        runFor(400);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // After the failure the switch slides back to off and appliance 4 stays off at the server.
        assertEquals(off, handleMargin(printer));
        assertFalse(poweredOn(4));

        // a row that cannot be reached: its switch is covered, and the cover tells why
        Appliance lamp = main.deviceListAdapter.getItem(0);
        lamp.modletIsOK = false;
        // Both calls are needed: the adapter rebuilds its data and then redraws, and the row is
        // fetched again afterwards.
        main.deviceListAdapter.refreshListData();
        main.deviceListAdapter.notifyDataSetChanged();
        View lampRow = row(R.id.nav_devices, R.id.device_list, 0);
        visible(lampRow.findViewById(R.id.toggle_inactive_cover));
        lampRow.findViewById(R.id.toggle_inactive_cover).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Modlet: not connected"));
    }

    @Test
    public void smartAcListShowsUnitsAndItsEditorSavesTargetPowerAndDr() throws Exception {
        // The first smart AC row shows its mode, current and target temperature and DR state. The
        // test switches units through the menu and back, then opens the editor, holds + for two
        // steps, and turns power and DR off before saving.
        open(EMAIL, PASSWORD);
        visible(main.findViewById(R.id.relativeLayout_smartac));
        View smartAc = page(R.id.nav_smartAC);
        assertEquals("(2)", text(smartAc, R.id.ac_count));
        View living = row(R.id.nav_smartAC, R.id.air_cond_list, 0);
        assertEquals("Living room AC", text(living, R.id.air_cond_name));
        assertEquals("thermostat mode", text(living, R.id.air_cond_mode));
        assertEquals("78°F", text(living, R.id.current_value));
        assertEquals("72°F", text(living, R.id.target_value));
        assertEquals("DR Enabled", text(living, R.id.dr_state));

        // the menu offers °C on this tab; the list reloads in °C
        RoboMenu menu = new RoboMenu(main);
        // Create and then prepare, as the activity does, so the visibility checks see the prepared
        // menu.
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.temp_in_c).isVisible());
        assertFalse(menu.findItem(R.id.temp_in_f).isVisible());
        shadowOf(main).clickMenuItem(R.id.temp_in_c);
        // Conversion example: 72°F is about 22.2°C and shows as 22°C, while 78°F is about 25.6°C
        // and shows as 26°C.
        waitFor(() -> text(row(R.id.nav_smartAC, R.id.air_cond_list, 0), R.id.target_value).equals("22°C"));
        assertEquals("26°C", text(row(R.id.nav_smartAC, R.id.air_cond_list, 0), R.id.current_value));
        shadowOf(main).clickMenuItem(R.id.temp_in_f);
        waitFor(() -> text(row(R.id.nav_smartAC, R.id.air_cond_list, 0), R.id.target_value).equals("72°F"));

        row(R.id.nav_smartAC, R.id.air_cond_list, 0).performClick();
        EditSmartAcActivity edit = started(main, EditSmartAcActivity.class);
        assertEquals("72°F", text(edit.findViewById(android.R.id.content), R.id.smart_ac_targ));
        // The save bar stays hidden until something in the editor changes.
        assertFalse(edit.findViewById(R.id.ac_details_save_container).getVisibility() == View.VISIBLE);

        // hold + for about two steps
        View plus = edit.findViewById(R.id.temp_plus_btn);
        touch(plus, MotionEvent.ACTION_DOWN, 0);
        waitFor(() -> text(edit.findViewById(android.R.id.content), R.id.smart_ac_targ).equals("74°F"));
        touch(plus, MotionEvent.ACTION_UP, 0);
        // Both real time and looper time pass after release, so a further step would show up as
        // 75°F.
        Thread.sleep(400);
        runFor(50);
        assertEquals("74°F", text(edit.findViewById(android.R.id.content), R.id.smart_ac_targ));
        visible(edit.findViewById(R.id.ac_details_save_container));

        // power off and DR off, then save
        edit.findViewById(R.id.therm_toggle).findViewById(R.id.on_off_toggle).performClick();
        edit.findViewById(R.id.dr_toggle).findViewById(R.id.on_off_toggle).performClick();
        runFor(400);
        edit.findViewById(R.id.ac_details_save_button).performClick();
        assertTrue(edit.isFinishing());

        waitFor(() -> text(row(R.id.nav_smartAC, R.id.air_cond_list, 0), R.id.air_cond_mode).equals("off mode")
                && text(row(R.id.nav_smartAC, R.id.air_cond_list, 0), R.id.target_value).equals("74°F"));
        assertEquals("DR Disabled", text(row(R.id.nav_smartAC, R.id.air_cond_list, 0), R.id.dr_state));
        Thermostat saved = main.getClient().getAllAirConditioners().thermostats[0];
        // The saved target, power and DR states are read back from the server, not from the list.
        assertEquals(74, saved.targetT);
        assertFalse(saved.thermState);
        assertFalse(saved.hasEnabledCurrentOrFutureDrEvents());
    }

    private EditSmartAcActivity editFirstAc() {
        row(R.id.nav_smartAC, R.id.air_cond_list, 0).performClick();
        return started(main, EditSmartAcActivity.class);
    }

    private static String target(EditSmartAcActivity edit) {
        return text(edit.findViewById(android.R.id.content), R.id.smart_ac_targ);
    }

    /** Holds + or - until the target shows the given text, then lets go. */
    private static void holdUntil(EditSmartAcActivity edit, int button, String shown) {
        View b = edit.findViewById(button);
        touch(b, MotionEvent.ACTION_DOWN, 0);
        waitFor(() -> target(edit).equals(shown));
        touch(b, MotionEvent.ACTION_UP, 0);
    }

    @Test
    public void targetStepsStopAtTheLimitsInEitherUnitAndReleaseStopsThem() throws Exception {
        open(EMAIL, PASSWORD);
        Thermostat therm = main.getClient().getAllAirConditioners().thermostats[0];
        main.getClient().setTargetTemperature(therm, 90); // past the upper limit
        page(R.id.nav_smartAC).findViewById(R.id.update_smartAC).performClick();
        waitFor(() -> text(row(R.id.nav_smartAC, R.id.air_cond_list, 0), R.id.target_value).equals("90°F"));

        EditSmartAcActivity edit = editFirstAc();
        touch(edit.findViewById(R.id.temp_plus_btn), MotionEvent.ACTION_DOWN, 0);
        Thread.sleep(400);
        runFor(10);
        touch(edit.findViewById(R.id.temp_plus_btn), MotionEvent.ACTION_UP, 0);
        // Holding + at 90°F leaves it at 90°F, because no step goes past the upper limit.
        assertEquals("90°F", target(edit));
        // the next press is not held up by the last one
        holdUntil(edit, R.id.temp_minus_btn, "84°F");
        touch(edit.findViewById(R.id.temp_plus_btn), MotionEvent.ACTION_DOWN, 0);
        Thread.sleep(600);
        runFor(10);
        touch(edit.findViewById(R.id.temp_plus_btn), MotionEvent.ACTION_UP, 0);
        // From 84°F, a 600 ms hold plus 10 ms of looper time gives exactly two steps, to 86°F.
        assertEquals("86°F", target(edit));
        holdUntil(edit, R.id.temp_minus_btn, "85°F");
        edit.finish();

        // in °C the limits are 10..30 and the saved target goes to the server in °F
        shadowOf(main).clickMenuItem(R.id.temp_in_c);
        // 90°F is about 32.2°C and shows as 32°C.
        waitFor(() -> text(row(R.id.nav_smartAC, R.id.air_cond_list, 0), R.id.target_value).equals("32°C"));
        edit = editFirstAc();
        holdUntil(edit, R.id.temp_minus_btn, "29°C");
        holdUntil(edit, R.id.temp_minus_btn, "10°C");
        Thread.sleep(400);
        runFor(10);
        // Held further past 10°C, the target stays at the lower limit.
        assertEquals("10°C", target(edit));
        holdUntil(edit, R.id.temp_plus_btn, "21°C");
        edit.findViewById(R.id.ac_details_save_button).performClick();
        waitFor(() -> text(row(R.id.nav_smartAC, R.id.air_cond_list, 0), R.id.target_value).equals("21°C"));
        // 21°C is 69.8°F, which is stored as 70.
        assertEquals(70, main.getClient().getAllAirConditioners().thermostats[0].targetT);
    }
}
