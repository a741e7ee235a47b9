package com.selvevo.shared.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvevo.shared.AppTestBase;
import com.selvevo.shared.R;
import com.selvevo.shared.communication.SelveVoClient2;
import com.selvevo.shared.controller.DevicesLoader;
import com.selvevo.shared.controller.ProjectSettings;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Signs in through the sign-in screen and opens the dashboard it leads to. */
abstract class DashboardTestBase extends AppTestBase {

    /**
     * Set by open(); tests use controller to drive the activity's lifecycle and dash to find its
     * views.
     */
    ActivityController<DashboardActivity> controller;
    DashboardActivity dash;
    /**
     * Token of the second session, fetched on the first server() call and reused for the rest of
     * the test.
     */
    private String serverToken;
    /**
     * The handler that was in place before keepCrashes, put back after the test; it is null when
     * keepCrashes was never called.
     */
    private Thread.UncaughtExceptionHandler system;
    Throwable crash;

    @Before
    public void freshDashboardStatics() throws Exception {
        // Nulling the loader's static instance by reflection makes getInstance build a fresh
        // loader, so no loaded or loading state leaks from an earlier test.
        java.lang.reflect.Field loader = DevicesLoader.class.getDeclaredField("instance");
        loader.setAccessible(true);
        loader.set(null, null);
        SelveVoClient2.getInstance().setToken(null);
    }

    /** From here on, what no one catches on the main thread (on a device, the app ends) is kept in crash. */
    void keepCrashes() {
        system = Thread.currentThread().getUncaughtExceptionHandler();
        // Replacing the handler keeps the test alive and lets it assert on crash afterwards.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crash = e);
    }

    @After
    public void systemCrashHandler() {
        // Restores the handler only when keepCrashes replaced it, so tests that never called it
        // leave the thread's handler as it was.
        if (system != null) {
            Thread.currentThread().setUncaughtExceptionHandler(system);
        }
    }

    DashboardActivity open(String email, String password) {
        Intent next = signIn(email, password);
        // the rewards sign-in runs alongside the API one
        waitFor(() -> SelveVoClient2.getInstance().isTokenValid());
        // setup() takes the activity through create, start and resume, so its fragment is in place
        // once this returns.
        controller = Robolectric.buildActivity(DashboardActivity.class, next).setup();
        return dash = controller.get();
    }

    DashboardActivity open() {
        return open(EMAIL, PASSWORD);
    }

    Fragment fragment() {
        return dash.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    View screen() {
        return fragment().getView();
    }

    String title() {
        return ((TextView) dash.findViewById(R.id.rewards_top_bar_title)).getText().toString();
    }

    void layout() {
        // Measuring and laying out the decor view at exactly 480 by 800 makes ListViews create
        // their child rows, which getChildAt in row() and the tests need.
        View v = dash.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    /** The screen's list once it holds the given number of rows, laid out. */
    ListView rows(int listId, int count) {
        // Matches only an exact row count, so a list that fills past the expected count keeps the
        // wait going; layout then makes the rows exist as child views.
        waitFor(() -> fragment() != null && screen() != null && screen().findViewById(listId) != null
                && ((ListView) screen().findViewById(listId)).getAdapter().getCount() == count);
        layout();
        return screen().findViewById(listId);
    }

    /** What a device row shows: name|temperature|set to|status|button, "-" for a hidden view. */
    String row(ListView list, int i) {
        layout();
        View row = list.getChildAt(i);
        java.util.StringJoiner b = new java.util.StringJoiner("|");
        for (int id : new int[]{R.id.devices_name, R.id.devices_degree, R.id.setto_val, R.id.dr_state, R.id.devices_btn_on_off}) {
            b.add(shown(row, id));
        }
        return b.toString();
    }

    static String shown(View root, int id) {
        TextView t = root.findViewById(id);
        // Both INVISIBLE and GONE count as hidden and give "-".
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "-";
    }

    static void runFor(long ms) {
        // Moves the main looper's clock forward by ms and runs every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A call to the stand-in API as a second session of the demo account, to read what it holds. */
    JsonObject server(String path, String form) throws Exception {
        // The token is fetched once with the demo account's credentials and then kept in
        // serverToken. The regex keeps whatever follows "oauth_token=" up to the next '&'.
        if (serverToken == null) {
            String reply = post("/oauth/tAuthAccessToken/Retrieve", "username=" + URLEncoder.encode(EMAIL, "UTF-8")
                    + "&password=" + PASSWORD);
            serverToken = reply.replaceAll(".*oauth_token=([^&]*).*", "$1");
        }
        // The token is appended to the caller's form, so form holds only the other fields.
        return JsonParser.parseString(post(path, form + "&oauth_token=" + serverToken)).getAsJsonObject();
    }

    private static String post(String path, String form) throws Exception {
        // Sends form-encoded fields as the POST body to the app's own server URL. getInputStream
        // throws an IOException when the server answers with an error status.
        HttpURLConnection c = (HttpURLConnection) new URL(ProjectSettings.SERVER_URL + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    JsonObject thermostat(int id) throws Exception {
        // Reads the first entry of the server's thermostats array for this id.
        return server("/thermostat/retrieve", "thermostat_ids=" + id).getAsJsonArray("thermostats").get(0).getAsJsonObject();
    }

    boolean poweredOn(int applianceId) throws Exception {
        // Reads isPoweredOn from the first entry of the server's power states for this appliance.
        return server("/appliance/powerstate/retrieve", "appliance_ids=" + applianceId)
                .getAsJsonArray("appliancePowerStates").get(0).getAsJsonObject().get("isPoweredOn").getAsBoolean();
    }
}
