/*
 * Drives the modlet configuration screen through Robolectric on the screen stack kept by
 * SetupTestBase. configure() signs in, starts the configuring screen for one MAC and returns the
 * configure screen that it opens next. The picker helpers read rows from the shared full-page list
 * and click one, and back() then returns to the configure screen with that choice applied. Each
 * test presses next and reads the server's record back through a separately signed-in client, to
 * check the name, type and location that were typed or picked. The last test clears each screen's
 * static adapter field and checks that a screen restored from a Bundle finishes itself.
 */
package com.selvevo.shared.commissioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevo.shared.R;
import com.selvevo.shared.communication.ModletApClient;
import com.selvevo.shared.controller.CommissioningAdapter;
import com.selvevo.shared.model.Appliance;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Commissioning.AddNewLocationActivity;
import com.selvevo.shared.view.Commissioning.AddThermostatActivity;
import com.selvevo.shared.view.Commissioning.ConfigureModletActivity;
import com.selvevo.shared.view.Commissioning.CongratulationsActivity;
import com.selvevo.shared.view.Dashboard.activity.ConfiguringModletActivity;
import com.selvevo.shared.view.Pickers.DeviceTypePickerActivity;
import com.selvevo.shared.view.Pickers.LocationPickerActivity;
import com.selvevo.shared.view.Pickers.ModletAddressPickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 2: the modlet's name, device, device type, location and address, and the update. */
public class ConfigureModletTest extends SetupTestBase {

    /** Signed in, the modlet with the given MAC has reported; the app waits for it, adds it. */
    private ConfigureModletActivity configure(String email, String password, String mac) throws Exception {
        // open() pauses and stops whatever screen was on top before the signed-in screen is built.
        BaseActivity signedIn = open(signIn(email, password));
        // Only the access-point modlet is given the home network here; other MACs, such as the
        // two-channel one, go straight to the configuring screen.
        if (mac.equals(AP_MODLET_MAC)) {
            ModletApClient ap = new ModletApClient();
            // The assert fails the test at this line if the access point refuses the network
            // settings, rather than leaving it to time out later while waiting for the modlet.
            assertTrue(ap.postConfigNetwork("<network><client><wireless><ssid>HomeNet</ssid><password>home-secret</password>"
                    + "<channel>6</channel><security>WPA2-PERSONAL</security><wepauth></wepauth></wireless></client></network>"));
            // The mode switch is posted only after the network settings have been accepted.
            assertTrue(ap.postSwitchMode());
        }
        // Each call builds a fresh CommissioningAdapter that carries the MAC through every later
        // setup screen.
        ConfiguringModletActivity.startConfiguringModletActivity(signedIn, new CommissioningAdapter(signedIn, mac));
        // openNext() ticks the looper clock until the app starts an activity, so the first screen
        // started must be the configuring screen.
        assertTrue(openNext() instanceof ConfiguringModletActivity);
        // The screen the configuring screen starts is returned with its type inferred from the
        // caller, so a cast error follows if a different screen opens.
        return openNext();
    }

    /**
     * A fresh view is asked of the adapter for each position, so rows that were never laid out are
     * still read; textId varies because the address picker uses list_item_text1 and the other
     * pickers use list_item_text.
     */
    private static List<String> rows(Activity picker, int textId) {
        ListView lv = picker.findViewById(R.id.full_page_list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(textId)).getText().toString());
        }
        return names;
    }

    /**
     * Position and id are both passed as the row index.
     */
    private static void pick(Activity picker, int row) {
        ListView lv = picker.findViewById(R.id.full_page_list_view);
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
        // The picker must finish itself, because back() pops it and resumes the screen beneath it.
        assertTrue(picker.isFinishing());
    }

    /**
     * Reads the message of the latest alert dialog and dismisses that dialog, so it expects that a
     * dialog has just been shown.
     */
    private static String errorShown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String m = shadowOf(d).getMessage().toString();
        d.dismiss();
        return m;
    }

    @Test
    public void thePickersSetAddressLocationAndTypeAndTheUpdateSendsThem() throws Exception {
        ConfigureModletActivity configure = configure(EMAIL, PASSWORD, AP_MODLET_MAC);
        // Before any pick, the location field shows the account's first location, upper-cased.
        assertEquals("HOME", text(configure, R.id.location_input));
        assertEquals(android.view.View.VISIBLE, configure.findViewById(R.id.address_ll).getVisibility());

        // choosing the office address moves the modlet to the location there
        configure.findViewById(R.id.address_input).performClick();
        Activity addresses = openNext();
        List<String> names = rows(addresses, R.id.list_item_text1);
        // The account holds two addresses, so row 1 is the second one.
        assertEquals(2, names.size());
        pick(addresses, 1);
        configure = back();
        // The address field shows the picked row upper-cased, and the location follows that
        // address.
        assertEquals(names.get(1).toUpperCase(), text(configure, R.id.address_input));
        assertEquals("OFFICE", text(configure, R.id.location_input));

        // the location picker lists the account's locations; a new one is made at that address
        configure.findViewById(R.id.location_input).performClick();
        Activity locations = openNext();
        assertEquals(Arrays.asList("Home", "Office"), rows(locations, R.id.list_item_text));
        locations.findViewById(R.id.new_list_item).performClick();
        Activity newLocation = openNext();
        newLocation.findViewById(R.id.save_button).performClick();
        // Saving with an empty name shows the name-required dialog and leaves the new-location
        // screen open.
        assertEquals(newLocation.getString(R.string.new_loc_name_req), errorShown());
        type(newLocation, R.id.loc_name, "Garage");
        newLocation.findViewById(R.id.save_button).performClick();
        // The first back() pops the finished new-location screen, and the second pops the location
        // picker to return to the configure screen.
        back();
        configure = back();
        assertEquals("GARAGE", text(configure, R.id.location_input));

        configure.findViewById(R.id.device_type).performClick();
        Activity types = openNext();
        // Index 2 in this order is "Lamp", which is the row picked next.
        assertEquals(Arrays.asList("Air conditioner", "dehumidifier", "Lamp", "Office equipment", "Other"),
                rows(types, R.id.list_item_text));
        pick(types, 2);
        configure = back();
        assertEquals("LAMP", text(configure, R.id.device_type));
        type(configure, R.id.device_name, "Desk lamp");
        configure.findViewById(R.id.next_button).performClick();
        // This single-channel modlet goes on to the thermostat step after next.
        assertEquals(AddThermostatActivity.class.getName(), next().getComponent().getClassName());

        // The record is read back through a new signed-in client, not through the app's own state.
        Appliance lamp = applianceOn(account(EMAIL, PASSWORD), AP_MODLET_MAC);
        assertEquals("Desk lamp", lamp.name);
        assertEquals("Lamp", lamp.applianceType.name);
        assertEquals("Garage", lamp.location.name);
        assertNotEquals(1, lamp.location.id);   // a new location, not location 1 renamed
    }

    @Test
    public void pickingAnAddressAfterANewLocationTakesTheLocationThere() throws Exception {
        ConfigureModletActivity configure = configure(EMAIL, PASSWORD, AP_MODLET_MAC);
        configure.findViewById(R.id.location_input).performClick();
        openNext().findViewById(R.id.new_list_item).performClick();
        Activity newLocation = openNext();
        type(newLocation, R.id.loc_name, "Shed");
        newLocation.findViewById(R.id.save_button).performClick();
        back();
        configure = back();
        assertEquals("SHED", text(configure, R.id.location_input));

        configure.findViewById(R.id.address_input).performClick();
        pick(openNext(), 0);
        configure = back();
        assertEquals("HOME", text(configure, R.id.location_input));
        configure.findViewById(R.id.next_button).performClick();
        assertEquals(AddThermostatActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("Home", applianceOn(account(EMAIL, PASSWORD), AP_MODLET_MAC).location.name);
    }

    @Test
    public void aTwoChannelModletNeedsItsNameAndEveryDeviceItsNameAndType() throws Exception {
        // This MAC is a two-channel modlet, which shows the modlet-name field and hides the
        // address row.
        ConfigureModletActivity configure = configure(SETUP_EMAIL, SETUP_PASSWORD, "001DC9A0B2D4");
        assertEquals(android.view.View.VISIBLE, configure.findViewById(R.id.modlet_name).getVisibility());
        assertEquals(android.view.View.GONE, configure.findViewById(R.id.address_ll).getVisibility());
        // The three required fields are checked in order: modlet name, then device name, then
        // device type. Each error is shown alone, and the field is then filled before the next one
        // is checked.
        type(configure, R.id.modlet_name, "");
        configure.findViewById(R.id.next_button).performClick();
        assertEquals(configure.getString(R.string.mod_name_required), errorShown());
        type(configure, R.id.modlet_name, "Garage strip");
        type(configure, R.id.device_name, "");
        configure.findViewById(R.id.next_button).performClick();
        assertEquals(configure.getString(R.string.dev_name_required), errorShown());
        type(configure, R.id.device_name, "Freezer");
        type(configure, R.id.device_type, "");
        configure.findViewById(R.id.next_button).performClick();
        assertEquals(configure.getString(R.string.dev_type_required), errorShown());
        // A device type that is typed in, without using the picker, is accepted.
        type(configure, R.id.device_type, "AIR CONDITIONER");
        configure.findViewById(R.id.next_button).performClick();
        // more than one channel: no thermostat step
        assertEquals(CongratulationsActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("Freezer", applianceOn(account(SETUP_EMAIL, SETUP_PASSWORD), "001DC9A0B2D4").name);
    }

    @Test
    public void typedFieldsOutlastAPickerAndTheUpdateSendsThem() throws Exception {
        ConfigureModletActivity configure = configure(EMAIL, PASSWORD, AP_MODLET_MAC);
        type(configure, R.id.device_name, "Desk lamp");
        type(configure, R.id.brand, "Acme");
        configure.findViewById(R.id.device_type).performClick();
        pick(openNext(), 2);
        configure = back();
        assertEquals("LAMP", text(configure, R.id.device_type));
        assertEquals("Desk lamp", text(configure, R.id.device_name));
        assertEquals("Acme", text(configure, R.id.brand));
        configure.findViewById(R.id.next_button).performClick();
        assertEquals(AddThermostatActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("Desk lamp", applianceOn(account(EMAIL, PASSWORD), AP_MODLET_MAC).name);
    }

    @Test
    public void screensRestoredAfterProcessDeathWithoutTheirAdapterClose() {
        // Each of these five screens gets the same check.
        for (Class<? extends android.app.Activity> screen : java.util.Arrays.asList(ConfigureModletActivity.class, AddNewLocationActivity.class,
                DeviceTypePickerActivity.class, LocationPickerActivity.class, ModletAddressPickerActivity.class)) {
            // Clearing the static adapter stands for process death, where static fields are lost
            // but the saved Bundle remains.
            ReflectionHelpers.setStaticField(screen, "_commissioningAdapter", null);
            // create(new Bundle()) runs onCreate as a restore would, and the screen must finish
            // itself when it has no adapter.
            assertTrue(Robolectric.buildActivity(screen).create(new Bundle()).get().isFinishing());
        }
    }
}
