package com.selvevo.shared;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.selvevo.shared.communication.SelveVoClient;
import com.selvevo.shared.controller.AirConditionerListAdapter;
import com.selvevo.shared.controller.ProjectSettings;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.LoginActivity;
import com.selvevo.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * Tests of the app against the stand-in server (stubs/), which runs in this JVM on a free local
 * port and starts each test from its seed file. The app's static state (the shared client,
 * the relogin and update flags, the API base) is put back as a fresh start leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String EMAIL = "DEMO@SELVEVO.EXAMPLE";
    public static final String PASSWORD = "demo-pass-1";

    static {
        // Once a JVM, before the app's settings are read: point them at this JVM's stand-in.
        if (System.getProperty("selvevo.standin.port") == null) {
            try (ServerSocket probe = new ServerSocket(0)) {
                String base = "http://localhost:" + probe.getLocalPort();
                System.setProperty("selvevo.standin.port", String.valueOf(probe.getLocalPort()));
                System.setProperty("selvevo.server.url2012", base + "/restapi2012");
                System.setProperty("selvevo.server.url", base + "/restapi");
                System.setProperty("selvevo.modletap.url", base + "/ap");
                System.setProperty("selvevo.rewards.url", base + "/rewards");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Before
    public void freshAppAndStandIn() throws Exception {
        StandInServer.startOrReset(Integer.getInteger("selvevo.standin.port"), System.getProperty("selvevo.standin.seed"));
        BaseActivity.release();
        BaseActivity.logoutGracefully = false;
        BaseActivity.isRestartRequired = false;
        BaseActivity.isReloginRequired = false;
        BaseActivity.isUpdateRequired = false;
        BaseActivity.isLoginScreenCreated = false;
        BaseActivity.stayLoggedIn = false;
        SelveVoClient.apiBaseURL = ProjectSettings.SERVER_URL_2012;
    }

    @After
    public void stopDelayedAppWork() throws InterruptedException {
        // the smart AC list's one-shot timer thread would refresh after the test has ended
        AirConditionerListAdapter.isAutoUpdate = false;
        // Requests still under way end before the stand-in starts afresh: a late 401 would sign
        // out the next test's session, which all clients share.
        Thread.sleep(500);
        AirConditionerListAdapter.isAutoUpdate = false;
    }

    /**
     * Signs in through the app's own sign-in screen, as a user types it, and returns the intent of
     * the screen it goes on to (the dashboard or the ZigBee setup).
     */
    public static Intent signIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the main looper, where tasks post their results, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }
}
