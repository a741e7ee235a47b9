package com.selvevo.shared.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selvevo.shared.AppTestBase;
import com.selvevo.shared.model.Appliance;
import com.selvevo.shared.model.CountrySelectionEnum;
import com.selvevo.shared.model.ModletApXml.ModletApListItem;
import com.selvevo.shared.model.ReadingList;
import com.selvevo.shared.model.ReloginRequiredException;
import com.selvevo.shared.model.SelveVoClientListener;
import com.selvevo.shared.model.StateProvince;
import com.selvevo.shared.model.Thermostat;
import com.selvevo.shared.model.UpdateRequiredException;
import com.selvevo.standin.StandInServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own clients against the stand-in servers started from the seed file.
 */
public class StandInClientTest extends AppTestBase {

    /**
     * Collects listener callbacks in the order they arrive; it starts empty in every test because
     * JUnit 4 creates a new test instance for each test method.
     */
    private final List<String> notices = new ArrayList<>();

    private SelveVoClient newClient() {
        // The token URL is built from the static apiBaseURL when this runs, so it follows whatever
        // base URL is set at that moment.
        SelveVoClient client = new SelveVoClient(RuntimeEnvironment.getApplication(), "key", "secret",
                SelveVoClient.apiBaseURL + "/oauth/tAuthAccessToken/Retrieve", "properties");
        // Each callback becomes a short tagged string, either "relogin: " plus the reason or
        // "update", so the assertions can compare plain text.
        client.setListener(new SelveVoClientListener() {
            @Override
            public void notifyReloginRequired(String reason) {
                notices.add("relogin: " + reason);
            }

            @Override
            public void notifyUpdateRequired() {
                notices.add("update");
            }
        });
        return client;
    }

    /**
     * Fetches the whole appliance list from the server on every call, so the result shows server
     * state rather than an earlier object; it returns null when no id matches.
     */
    private static Appliance appliance(SelveVoClient client, int id) throws Exception {
        for (Appliance a : client.getAllAppliances().appliances) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void signsInAndWritesReadBack() throws Exception {
        SelveVoClient client = newClient();
        assertTrue(client.login(EMAIL, PASSWORD));
        assertTrue(client.isLoggedIn());

        Appliance plug = appliance(client, 2);
        boolean wasOn = plug.isPoweredOn;
        // Checks the state in the toggle's reply, then checks a fresh fetch, so both the response
        // and the stored state must have flipped.
        assertEquals(!wasOn, client.toggleAppliancePower(plug).isPoweredOn);
        assertEquals(!wasOn, appliance(client, 2).isPoweredOn);

        Thermostat therm = client.getAllAirConditioners().thermostats[0];
        client.setTargetTemperature(therm, 70);
        assertEquals(70, client.getAllAirConditioners().thermostats[0].targetT);
        // a thermostat's power toggle answers with the new state, as the appliance's does
        boolean thermWasOn = therm.thermState;
        assertEquals(!thermWasOn, client.toggleThermPower(therm).isPoweredOn);
        assertTrue(notices.isEmpty());
    }

    @Test
    public void stateListMapsCountryCodesAndAYearOfReadingsHasEnergy() throws Exception {
        SelveVoClient client = newClient();
        // Called before login, so the state list must be available without a session.
        StateProvince[] states = client.getStateDropdownList("A1B2C-3D4E5-F6071-82930-ABCDE");
        assertEquals(CountrySelectionEnum.UnitedStates, states[0].CountrySelection);
        assertEquals(CountrySelectionEnum.Canada, states[states.length - 1].CountrySelection);

        assertTrue(client.login(EMAIL, PASSWORD));
        // Every yearly total must be positive; the loop puts no bound on how many there are.
        ReadingList year = client.getReadings(SelveVoClient.TimePeriod.YEAR, "all");
        for (double kWh : year.totalEnergy) {
            assertTrue(kWh > 0);
        }
    }

    @Test
    public void wrongPasswordAtLoginReturnsFalse() throws Exception {
        SelveVoClient client = newClient();
        // A bad password returns false rather than throwing, and it fires neither listener
        // callback.
        assertFalse(client.login(EMAIL, "wrong"));
        assertFalse(client.isLoggedIn());
        assertTrue(notices.isEmpty());
    }

    @Test
    public void unknownTokenOnADataCallLogsOutAndAsksForRelogin() throws Exception {
        SelveVoClient client = newClient();
        assertTrue(client.login(EMAIL, PASSWORD));
        // the stand-in forgets its tokens when it starts again from the seed
        StandInServer.startOrReset(Integer.getInteger("selvevo.standin.port"), null);
        try {
            client.getAlerts();
            fail("a 401 must throw");
        } catch (ReloginRequiredException expected) {
        }
        assertFalse(client.isLoggedIn());
        assertEquals(1, notices.size());
        // "relogin: " is 9 characters, so a length above 9 means the listener received a non-empty
        // reason.
        assertTrue(notices.get(0), notices.get(0).startsWith("relogin: ") && notices.get(0).length() > 9);
    }

    @Test
    public void status501AsksForAnUpdate() throws Exception {
        SelveVoClient client = newClient();
        // A seeded account whose data calls answer 501, which stands for an out-of-date app.
        assertTrue(client.login("OLDAPP@SELVEVO.EXAMPLE", "old-pass-3"));
        try {
            client.getAllAirConditioners();
            fail("a 501 must throw");
        } catch (UpdateRequiredException expected) {
        }
        // Exactly one notice, and it is the update notice, so a 501 must not also report a
        // relogin.
        assertEquals(List.of("update"), notices);
    }

    @Test
    public void otherStatusThrowsTheBodyText() throws Exception {
        SelveVoClient client = newClient();
        assertTrue(client.login(EMAIL, PASSWORD));
        Thermostat therm = client.getAllAirConditioners().thermostats[0];
        try {
            client.setTargetTemperature(therm, 200);
            fail("a 400 must throw");
        } catch (Exception e) {
            // For a 400 the exception message is the response body text unchanged.
            assertEquals("Target temperature must be between 45 and 90 F", e.getMessage());
        }
        // The failed write must not have changed the local thermostat object.
        assertNotEquals(200, therm.targetT);
        // the failed call leaves the client usable
        assertEquals(therm.targetT, client.getAllAirConditioners().thermostats[0].targetT);
    }

    @Test
    public void accessPointListAndReversedMac() throws Exception {
        ModletApClient ap = new ModletApClient();
        assertEquals("001dc9a0b1c2", ap.getModletApMacAddress());

        List<ModletApListItem> list = ap.getApList();
        assertEquals(5, list.size());
        ModletApListItem first = list.get(0);
        assertEquals("HomeNet", first.ssid);
        assertEquals(42, first.rssi);
        assertEquals("6", first.channel);
    }

    @Test
    public void rewardsLoginAndSummary() {
        // One-element arrays let the anonymous Token and the lambdas store values the test reads
        // afterwards.
        String[] token = new String[1];
        List<String> told = new ArrayList<>();
        SelveVoClient2 rewards = SelveVoClient2.getInstance();
        // Login stores the token through setToken, emits it to onNext and then completes, so told
        // should hold the token followed by "done".
        rewards.login(EMAIL, PASSWORD, new SelveVoClient2.Token() {
            @Override
            public void setToken(String t) {
                token[0] = t;
            }

            @Override
            public String getToken() {
                return token[0];
            }

            @Override
            public void clearToken() {
                token[0] = null;
            }
        }).subscribe(told::add, e -> told.add("error"), () -> told.add("done"));
        // the caller is told the login succeeded
        waitFor(() -> told.size() == 2);
        assertEquals(List.of(token[0], "done"), told);
        assertTrue(rewards.isTokenValid());

        SelveVoClient2.Summary[] summary = new SelveVoClient2.Summary[1];
        // An error fails the test at once with the error's message, so the wait below does not
        // simply time out.
        rewards.getRewardsSummary().subscribe(s -> summary[0] = s, e -> fail(e.getMessage()));
        waitFor(() -> summary[0] != null);
        assertTrue(summary[0].getTotalPoints() > 0);
        assertTrue(summary[0].getLatestActivity().getPoints() != null);

        // Logout must clear the stored token through clearToken.
        rewards.logout();
        assertNull(token[0]);
    }
}
