/*
 * Logs out from the menu of each of six screens and checks the sign-in screen that follows. That
 * screen starts nothing further, shows its form, and leaves no session, no stored token and no
 * graceful-logout flag. A relaunch after the client is released also asks for a sign-in. The
 * second test follows show-me-how from the Wi-Fi screen into the onboarding pager and on to the
 * network list.
 */
package com.selvevo.shared.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.selvevo.shared.R;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Commissioning.ConnectToWifiActivity;
import com.selvevo.shared.view.Commissioning.PlugInActivity;
import com.selvevo.shared.view.Commissioning.ReadyToSetUpActivity;
import com.selvevo.shared.view.LoginActivity;
import com.selvevo.shared.view.MainControlPageActivity;
import com.selvevo.shared.view.Onboarding.SetupOnboardActivityWifi;
import com.selvevo.shared.view.Onboarding.SetupOnboardActivityZigBee;
import com.selvevo.shared.view.WifiModletAp.ModletApListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Logging out from the screens' menus, and the onboarding screens. */
public class LogoutAndOnboardingTest extends LoginTestBase {

    @Test
    public void logoutFromEveryScreenSignsOut() throws Exception {
        Class<?>[] screens = {SetupOnboardActivityZigBee.class, SetupOnboardActivityWifi.class, ReadyToSetUpActivity.class,
                ConnectToWifiActivity.class, PlugInActivity.class, MainControlPageActivity.class};
        for (Class<?> screen : screens) {
            signIn("SETUP@SELVEVO.EXAMPLE", "setup-pass-2");
            // Each screen is built directly after a fresh sign-in, without the screens that
            // normally lead to it.
            Activity a = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
            // the screen's start-up requests come back before the user opens its menu
            for (int i = 0; i < 3; i++) {
                // Real time passes so replies from other threads can arrive, then idling the main
                // looper runs the callbacks they posted.
                Thread.sleep(300);
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            assertTrue(screen.getSimpleName(), shadowOf(a).clickMenuItem(R.id.item_logout));

            // The logout's sign-in intent may be started by the application rather than the
            // screen, so nextOf searches every started activity.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextOf(LoginActivity.class)).setup().get();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Nothing started means the sign-in screen stayed open to ask for credentials.
            assertNull(screen.getSimpleName(), shadowOf(login).getNextStartedActivity());
            assertEquals(View.VISIBLE, login.findViewById(R.id.login_normal).getVisibility());
            assertFalse(login.getClient().isLoggedIn());
            assertFalse(screen.getSimpleName(), tokenStored());
            assertFalse(BaseActivity.logoutGracefully);
        }
        // opened again later, the app asks for a sign-in
        BaseActivity.release();
        LoginActivity again = launch().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void showMeHowWaitsForTheModletNetworkThenListsItsNetworks() {
        signIn("SETUP@SELVEVO.EXAMPLE", "setup-pass-2");
        ConnectToWifiActivity connect = Robolectric.buildActivity(ConnectToWifiActivity.class).setup().get();
        connect.findViewById(R.id.show_me_how_button).performClick();
        Intent pager = nextOf(SetupOnboardActivityWifi.class);
        Robolectric.buildActivity(SetupOnboardActivityWifi.class, pager).setup();
        // Building the pager leads straight on to the network list, which is started with
        // CLEAR_TOP.
        assertTrue((nextOf(ModletApListActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
