package com.selvevo.shared.commissioning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevo.shared.AppTestBase;
import com.selvevo.shared.R;
import com.selvevo.shared.communication.ModletApClient;
import com.selvevo.shared.controller.ProjectSettings;
import com.selvevo.shared.view.Commissioning.ConnectToWifiActivity;
import com.selvevo.shared.view.Commissioning.ReadyToSetUpActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Walks the setup screens as the system would: each screen a user moves on from is paused and
 * stopped, the clock runs on while waiting, and the phone's Wi-Fi is the shadow WifiManager and
 * ConnectivityManager state the test sets.
 */
public abstract class SetupTestBase extends AppTestBase {

    /** The modlet's MAC as the stand-in's access point reports it (bytes reversed). */
    static final String AP_MODLET_MAC = "001DC9A0B1C2";
    static final String SETUP_EMAIL = "SETUP@SELVEVO.EXAMPLE";
    static final String SETUP_PASSWORD = "setup-pass-2";
    /** Nothing listens here: the access point before the phone has joined its network. */
    static final String AP_OUT_OF_REACH = "http://localhost:1/ap";

    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void freshSetupState() {
        ModletApClient.modletApBaseUrl = ProjectSettings.WIFI_MODLET_AP_URL;
        ReadyToSetUpActivity.dialogShown = false;
        ReflectionHelpers.setStaticField(ConnectToWifiActivity.class, "globalSSID", null);
        ReflectionHelpers.setStaticField(com.selvevo.shared.view.Commissioning.AddThermostatActivity.class, "searchRunning", false);
        wifi("\"HomeNet\"");
    }

    /** The phone is connected over Wi-Fi to the given network, SSID quoted as WifiInfo gives it. */
    static void wifi(String ssid) {
        Context c = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
        shadowOf(cm).setActiveNetworkInfo(ni);
    }

    /** Lets the given time pass on the main looper's clock. */
    static void tick(int millis) {
        for (int t = 0; t < millis; t += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** Runs the looper and its clock until the condition holds (replies come on real threads). */
    static void waitTicking(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    /** The next screen the app starts (from any of its screens). */
    static Intent next() {
        Intent[] n = new Intent[1];
        waitTicking(() -> (n[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return n[0];
    }

    /** Opens the screen the intent names; the screen it covers is paused and stopped. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Intent intent) {
        if (!screens.isEmpty()) {
            ActivityController<? extends Activity> top = screens.get(screens.size() - 1);
            if (top.get().isFinishing()) {
                top.pause().stop().destroy();
                screens.remove(screens.size() - 1);
            } else {
                top.pause().stop();
            }
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
            screens.add(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    <T extends Activity> T openNext() {
        return open(next());
    }

    /** Back to the screen under the top one, as after finish(). */
    <T extends Activity> T back() {
        screens.remove(screens.size() - 1).pause().stop().destroy();
        ActivityController<? extends Activity> c = screens.get(screens.size() - 1);
        c.restart().resume();
        @SuppressWarnings("unchecked") T a = (T) c.get();
        return a;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The rows of the access point list, as shown. */
    static List<String> apRows(Activity list) {
        ListView lv = list.findViewById(R.id.ap_list_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            rows.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.ap_list_item_name)).getText().toString());
        }
        return rows;
    }

    static void tapApRow(Activity list, String ssid) {
        ListView lv = list.findViewById(R.id.ap_list_view);
        lv.getAdapter().getView(apRows(list).indexOf(ssid), null, lv).performClick();
    }

    /**
     * From the ready screen to the access point's network list: plug in, go to the Wi-Fi settings
     * and join the modlet's network there, come back.
     */
    Activity readyToApList(Activity ready) {
        ready.findViewById(R.id.lets_begin).performClick();
        Activity plug = openNext();
        plug.findViewById(R.id.plug_got_it_button).performClick();
        ModletApClient.modletApBaseUrl = AP_OUT_OF_REACH;
        Activity connect = openNext();
        ActivityController<? extends Activity> connectScreen = screens.get(screens.size() - 1);
        connect.findViewById(R.id.go_to_settings_button).performClick();
        Intent settings = next();
        if (!android.provider.Settings.ACTION_WIFI_SETTINGS.equals(settings.getAction())) {
            throw new AssertionError("expected the Wi-Fi settings, got " + settings);
        }
        connectScreen.pause().stop();
        // in the settings the user picks the modlet's network; the polls still under way run out
        waitFor(() -> {
            tick(5500);
            return true;
        });
        settleRealTime();
        wifi("\"modletBN-A0B1C2\"");
        ModletApClient.modletApBaseUrl = ProjectSettings.WIFI_MODLET_AP_URL;
        connectScreen.restart().resume();
        Activity list = openNext();
        waitTicking(() -> ((ListView) list.findViewById(R.id.ap_list_view)).getAdapter().getCount() > 0);
        return list;
    }

    /** The modlet was set up before: it joined the home network, reported to the server and is on the account. */
    static void modletSetUpBefore() throws Exception {
        com.selvevo.shared.communication.ModletApClient ap = new com.selvevo.shared.communication.ModletApClient();
        org.junit.Assert.assertTrue(ap.postConfigNetwork("<network><client><wireless><ssid>HomeNet</ssid><password>home-secret</password>"
                + "<channel>6</channel><security>WPA2-PERSONAL</security><wepauth></wepauth></wireless></client></network>"));
        org.junit.Assert.assertTrue(ap.postSwitchMode());
        account(SETUP_EMAIL, SETUP_PASSWORD).addDefaultWifiModlet(AP_MODLET_MAC);
    }

    /** A client of the app signed in to the stand-in, to read back what it holds. */
    static com.selvevo.shared.communication.SelveVoClient account(String email, String password) throws Exception {
        com.selvevo.shared.communication.SelveVoClient c = new com.selvevo.shared.communication.SelveVoClient(
                RuntimeEnvironment.getApplication(), "key", "secret",
                com.selvevo.shared.communication.SelveVoClient.apiBaseURL + "/oauth/tAuthAccessToken/Retrieve", "standin-check");
        if (!c.login(email, password)) {
            throw new AssertionError("sign-in failed");
        }
        return c;
    }

    /** The appliance on the stand-in's modlet with the given MAC, or null. */
    static com.selvevo.shared.model.Appliance applianceOn(com.selvevo.shared.communication.SelveVoClient c, String mac) throws Exception {
        for (com.selvevo.shared.model.Appliance a : c.getAllAppliances().appliances) {
            com.selvevo.shared.model.Modlet[] m = c.getModlets(new Integer[]{a.modletId});
            if (m != null && m.length > 0 && mac.equalsIgnoreCase(m[0].macAddress)) {
                return a;
            }
        }
        return null;
    }

    /** Lets requests already sent finish (their replies come on real threads). */
    static void settleRealTime() {
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        tick(5500);
    }
}
