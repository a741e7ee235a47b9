/*
 * Walks the setup's failure paths on the screen stack and clock helpers of SetupTestBase. A MAC
 * that never reports drives the configuring screen into the spinning-light questions and the
 * screens after them. The error screen is also opened directly for a thermostat failure and for an
 * access-point failure. The ready screen's leave-setup dialog is checked against the SSID of the
 * shadow Wi-Fi. The Wi-Fi connect screen and the fact pager are paused, resumed and recreated to
 * check they start one chain of work and keep their pictures. tick() and settleRealTime() advance
 * the looper clock, while replies() lets answers arrive on real threads and leaves that clock
 * still.
 */
package com.selvevo.shared.commissioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.selvevo.shared.R;
import com.selvevo.shared.communication.ModletApClient;
import com.selvevo.shared.controller.ProjectSettings;
import com.selvevo.shared.controller.CommissioningAdapter;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Commissioning.AddThermostatActivity;
import com.selvevo.shared.view.Commissioning.ConnectToWifiActivity;
import com.selvevo.shared.view.Commissioning.ReadyToSetUpActivity;
import com.selvevo.shared.view.Commissioning.WaitForModletFactsActivity;
import com.selvevo.shared.view.Dashboard.activity.ConfiguringModletActivity;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;
import com.selvevo.shared.view.GifViews.GifDecoderView;
import com.selvevo.shared.view.WifiModletAp.ApErrorActivity;
import com.selvevo.shared.view.WifiModletAp.ApErrorActivity.CommissioningErrorState;
import com.selvevo.shared.view.WifiModletAp.ModletApListActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Set;
import java.util.TreeSet;

/** Job 4: the setup's error screens and its leave-setup and reconnect dialogs. */
public class SetupErrorsTest extends SetupTestBase {

    /**
     * No modlet ever reports for this MAC, so the wait for it always runs out.
     */
    private static final String NEVER_REPORTS = "001DC9000000";

    /**
     * Checks each of the seven button ids in the fixed order of ids and packs the visible ones to
     * the front. For example, if only support, yes-spinning and no-spinning are visible, the
     * result is those three in that order, whatever the layout order.
     */
    private int[] shownButtons(Activity error) {
        int[] ids = {R.id.start_again_button, R.id.contact_support_btn, R.id.yes_spinning, R.id.no_spinning,
                R.id.yes_slow, R.id.no_slow, R.id.fast_keep_waiting};
        int n = 0;
        int[] shown = new int[ids.length];
        for (int id : ids) {
            if (error.findViewById(id).getVisibility() == View.VISIBLE) {
                shown[n++] = id;
            }
        }
        // Trims the array to the n entries that were filled.
        return java.util.Arrays.copyOf(shown, n);
    }

    @Test
    public void aModletThatNeverReportsLeadsThroughTheSpinningQuestions() throws Exception {
        BaseActivity signedIn = open(signIn(SETUP_EMAIL, SETUP_PASSWORD));
        ConfiguringModletActivity.startConfiguringModletActivity(signedIn, new CommissioningAdapter(signedIn, NEVER_REPORTS));
        openNext();
        // reachable, then four discovery checks five seconds apart before giving up
        for (int i = 0; i < 4; i++) {
            // Each settleRealTime() sleeps 800 ms of real time and then ticks 5500 ms, so four
            // calls cover four check intervals and the give-up.
            settleRealTime();
        }
        Activity spinning = openNext();
        assertEquals(spinning.getString(R.string.is_light_spinning), text(spinning, R.id.ap_error_title));
        assertEquals(View.GONE, spinning.findViewById(R.id.ap_error_subtitle).getVisibility());
        // Arrays.equals also compares order, so this relies on the fixed order used by
        // shownButtons.
        assertTrue(java.util.Arrays.equals(new int[]{R.id.contact_support_btn, R.id.yes_spinning, R.id.no_spinning}, shownButtons(spinning)));

        spinning.findViewById(R.id.yes_spinning).performClick();
        Activity slow = openNext();
        assertEquals(slow.getString(R.string.slow_spin), text(slow, R.id.ap_error_title));
        // A non-null drawable shows that the slow-spin animation was loaded into the view.
        assertNotNull(((GifDecoderView) slow.findViewById(R.id.gif_movie)).getDrawable());
        slow.findViewById(R.id.yes_slow).performClick();
        Activity wrong = openNext();
        assertEquals(wrong.getString(R.string.wrong_password), text(wrong, R.id.ap_error_title));
        wrong.findViewById(R.id.start_again_button).performClick();
        assertEquals(ReadyToSetUpActivity.class.getName(), next().getComponent().getClassName());

        // Pops the wrong-password screen and resumes the slow-spin screen, so its other answer is
        // tried from the same screen.
        back();
        slow.findViewById(R.id.no_slow).performClick();
        Activity stillTrying = openNext();
        assertEquals(stillTrying.getString(R.string.modlet_still_trying_to_join), text(stillTrying, R.id.ap_error_title));
        stillTrying.findViewById(R.id.fast_keep_waiting).performClick();
        assertEquals(ConfiguringModletActivity.class.getName(), next().getComponent().getClassName());

        stillTrying.findViewById(R.id.contact_support_btn).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Help setting up my WiFi modlet with my Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        stillTrying.findViewById(R.id.ap_error_cancel_button).performClick();
        // Cancel on the error screen leads to the dashboard.
        assertEquals(DashboardActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aPausedWaitForTheModletOpensNoErrorScreen() throws Exception {
        BaseActivity signedIn = open(signIn(SETUP_EMAIL, SETUP_PASSWORD));
        ConfiguringModletActivity.startConfiguringModletActivity(signedIn, new CommissioningAdapter(signedIn, NEVER_REPORTS));
        openNext();
        // One check runs while the screen is in front; the screen is then paused and stopped.
        settleRealTime();
        screens.get(screens.size() - 1).pause().stop();
        // Five more settles run well past the point where the running screen gave up in the test
        // above.
        for (int i = 0; i < 5; i++) {
            settleRealTime();
        }
        // getNextStartedActivity() removes what it returns, so null means nothing was started
        // after the last openNext().
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theThermostatErrorTriesAgainAndTheApErrorStartsAgain() {
        BaseActivity signedIn = open(signIn(SETUP_EMAIL, SETUP_PASSWORD));
        // Opens the error screen directly in the thermostat state, with an adapter for the
        // access-point modlet.
        ApErrorActivity.startApErrorActivity(signedIn, CommissioningErrorState.THERMOSTAT_ERROR, new CommissioningAdapter(signedIn, AP_MODLET_MAC));
        Activity therm = openNext();
        assertEquals(therm.getString(R.string.unable_to_locate_thermostat), text(therm, R.id.ap_error_title));
        therm.findViewById(R.id.start_again_button).performClick();
        assertEquals(AddThermostatActivity.class.getName(), next().getComponent().getClassName());

        // This overload takes only a message, which is shown as the subtitle of the access-point
        // error.
        ApErrorActivity.startApErrorActivity(therm, "No answer.\nTry again.");
        Activity ap = openNext();
        assertEquals("No answer.\nTry again.", text(ap, R.id.ap_error_subtitle));
        ap.findViewById(R.id.start_again_button).performClick();
        assertEquals(ReadyToSetUpActivity.class.getName(), next().getComponent().getClassName());
    }

    /** On the modlet's network, the user leaves setup from the ready screen and says yes. */
    private ReadyToSetUpActivity leaveSetupOnTheModletsNetwork() {
        // The ready screen is opened on its own, without signing in first.
        ReadyToSetUpActivity ready = open(new Intent(RuntimeEnvironment.getApplication(), ReadyToSetUpActivity.class));
        // The phone is put on a network other than the home one before leave-setup is pressed.
        wifi("\"modletBN-A0B1C2\"");
        ready.findViewById(R.id.cancel_rl).performClick();
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ready.getString(R.string.cancel_add_modlet_title), shadowOf(leave).getTitle().toString());
        // Pressing yes asks for the reconnect, which the next line lets run.
        leave.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();                // the reconnect is asked for
        return ready;
    }

    @Test
    public void leavingSetupOnTheModletsNetworkAsksForTheWifiSettingsOnce() {
        ReadyToSetUpActivity ready = leaveSetupOnTheModletsNetwork();
        // 5.5 s covers the time given to the reconnect; the phone is still on the modlet's
        // network, so the reconnect fails.
        tick(5500);                                             // the reconnect is given its time
        // The default passed in is true, so reading false shows that the app wrote the flag.
        assertFalse(ready.getSharedPreferences("onboardViewed", 0).getBoolean("goToOnboard", true));

        AlertDialog reconnect = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ready.getString(R.string.somth_went_wrong), shadowOf(reconnect).getTitle().toString());
        assertEquals(ready.getString(R.string.cannot_connect_to_wifi), shadowOf(reconnect).getMessage().toString());
        // The dialog's positive button must dismiss it within the next 500 ms tick.
        reconnect.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tick(500);
        assertFalse(reconnect.isShowing());

        // a later failed reconnect asks again
        ReadyToSetUpActivity.showDialog(ready);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != reconnect && again.isShowing());
    }

    @Test
    public void leavingSetupJudgesTheReconnectOnceThePhoneHasSwitchedNetworks() {
        leaveSetupOnTheModletsNetwork();
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        // The phone is back on the home network before the 5.5 s run out, so the reconnect is
        // judged a success.
        wifi("\"HomeNet\"");                                    // the switch ends a moment later
        tick(5500);
        // No dialog after the leave dialog and dialogShown still false together show that no
        // reconnect warning came up.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == leave && !ReadyToSetUpActivity.dialogShown);
        assertEquals(DashboardActivity.class.getName(), next().getComponent().getClassName());
    }

    /** Lets the replies to requests already sent arrive (on real threads), the clock standing. */
    private static void replies() throws InterruptedException {
        // Sleeps so that HTTP replies arrive on their threads; idle() then runs only the tasks
        // already due, without moving the clock as tick() does.
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backFromTheWifiSettingsWithinFiveSecondsTheMacIsAskedOnce() throws Exception {
        // The first MAC request goes to an address where nothing listens, so it fails.
        ModletApClient.modletApBaseUrl = AP_OUT_OF_REACH;
        open(new Intent(RuntimeEnvironment.getApplication(), ConnectToWifiActivity.class));
        replies();                                              // no answer: asks again in 5 s
        // A pause and resume inside the five-second wait must not start a second chain of polls.
        screens.get(screens.size() - 1).pause().resume();
        replies();
        // The reachable URL is restored before the pending poll fires.
        ModletApClient.modletApBaseUrl = ProjectSettings.WIFI_MODLET_AP_URL;
        // One 5.5 s tick lets that single poll run and succeed.
        tick(5500);
        replies();
        assertEquals(ModletApListActivity.class.getName(), next().getComponent().getClassName());
        // One chain of polls opens the list screen once, so there is no second start to read.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theReconnectDialogsSettingsOpensTheWifiSettingsFromASetupScreen() {
        ReadyToSetUpActivity ready = open(new Intent(RuntimeEnvironment.getApplication(), ReadyToSetUpActivity.class));
        // The reconnect dialog is shown directly, without going through leave-setup.
        ReadyToSetUpActivity.showDialog(ready);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next().getAction());
    }

    /**
     * Records the resource id of each loaded page's step image, or 0 for a page without one. The
     * TreeSet ignores page order and duplicates, and the pager holds only the pages it has
     * created.
     */
    private static Set<Integer> factPictures(Activity facts) {
        android.view.ViewGroup pager = facts.findViewById(R.id.pager);
        Set<Integer> shown = new TreeSet<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.step_image);
            shown.add(image == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        return shown;
    }

    @Test
    public void theFactPagesKeepTheirPicturesWhenLeftAndTurned() {
        BaseActivity signedIn = open(signIn(SETUP_EMAIL, SETUP_PASSWORD));
        WaitForModletFactsActivity.startFactsPagerActivity(signedIn, new CommissioningAdapter(signedIn, NEVER_REPORTS));
        openNext();
        ActivityController<? extends Activity> facts = screens.get(screens.size() - 1);
        // The pictures of the first two fact pages, the ones created when the pager first opens.
        Set<Integer> first = new TreeSet<>(java.util.Arrays.asList(R.drawable.facts01, R.drawable.facts02));
        assertEquals(first, factPictures(facts.get()));
        facts.pause().stop().restart().resume();                // left for another app and back
        assertEquals(first, factPictures(facts.get()));
        facts.recreate();                                       // the phone turned
        assertEquals(first, factPictures(facts.get()));
    }
}
