/*
 * Each test opens the sign-in screen as the launcher does, through the logo screen. It then types
 * and clicks, and watches which screen starts next, which dialog shows, and what the client and
 * stored session hold. The account decides the route after sign-in, and bad input is stopped with
 * a dialog before anything starts. A stored session skips the form, while expired sessions or an
 * outdated app come back as a sign-in intent carrying the reason. Static state on BaseActivity and
 * EngineerView outlives a single screen, so the tests reset or check it explicitly.
 */
package com.selvevo.shared.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevo.shared.R;
import com.selvevo.shared.communication.SelveVoClient;
import com.selvevo.shared.model.NewUserObject;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;
import com.selvevo.shared.view.EngineerView;
import com.selvevo.shared.view.LoginActivity;
import com.selvevo.shared.view.Onboarding.SetupOnboardActivityZigBee;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** The sign-in screen's jobs: sign in, saved session, password reset, support, engineering menu, notices. */
public class SignInTest extends LoginTestBase {

    @Before
    public void forgetEngineerDialog() throws Exception {
        // the menu keeps its first screen in a static
        Field f = EngineerView.class.getDeclaredField("s_instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Returns the screen so callers can wait for what it starts or read its dialog.
     */
    private static LoginActivity typeAndSignIn(ActivityController<LoginActivity> c, String email, String password) {
        LoginActivity a = c.get();
        type(a, R.id.username, email);
        type(a, R.id.password, password);
        a.findViewById(R.id.sign_in_button).performClick();
        return a;
    }

    /** Another phone: no client and no stored session. */
    private static void freshPhone() {
        BaseActivity.release();
        // Deleting the properties file drops the token that tokenStored and a relaunch would
        // otherwise find.
        RuntimeEnvironment.getApplication().deleteFile("properties");
    }

    @Test
    public void signInWithModletsOpensTheDashboardAndKeepsTheRewardsToken() throws Exception {
        LoginActivity a = typeAndSignIn(launch(), EMAIL, PASSWORD);
        assertEquals(DashboardActivity.class.getName(), className(next(a)));
        // With modlets the sign-in screen finishes, and the session token is written to the
        // properties file.
        assertTrue(a.isFinishing());
        assertTrue(tokenStored());
        // The TOKEN preference may be written after the screen change, so the test waits for it.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("TOKEN", null) != null);
    }

    @Test
    public void withoutModletsWifiGoesToTheDashboardAndZigBeeToItsSetup() throws Exception {
        LoginActivity a = typeAndSignIn(launch(), "SETUP@SELVEVO.EXAMPLE", "setup-pass-2");
        assertEquals(DashboardActivity.class.getName(), className(next(a)));
        // Unlike the account with modlets, this one leaves the sign-in screen open behind the
        // dashboard.
        assertFalse(a.isFinishing());

        NewUserObject zigbee = new NewUserObject();
        zigbee.Email = "ZIG@SELVEVO.EXAMPLE";
        zigbee.Password = "Zigbee-9";
        zigbee.CompanyKey = "0F1E2-D3C4B-5A697-88776-65544";
        // A new account is made through the client so the test can sign in with it as on another
        // phone.
        assertTrue(a.getClient().createNewUser(zigbee));
        freshPhone();
        LoginActivity b = typeAndSignIn(launch(), zigbee.Email, zigbee.Password);
        Intent next = next(b);
        assertEquals(SetupOnboardActivityZigBee.class.getName(), className(next));
        // The ZigBee setup screen is started with CLEAR_TOP.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void mistakesAreShownAndNothingGoesOn() throws Exception {
        ActivityController<LoginActivity> c = launch();
        LoginActivity a = typeAndSignIn(c, EMAIL, "wrong-pass");
        // The wrong password is rejected by the server, so the dialog appears only after its
        // reply.
        waitFor(() -> dialogText() != null);
        assertEquals(text(R.string.auth_err), dialogText());
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_normal).getVisibility());
        assertFalse(tokenStored());

        // Empty fields and malformed addresses are refused on the spot, so each dialog is checked
        // right after its click. An address with no dot after the @, or one that ends in a dot,
        // counts as invalid.
        typeAndSignIn(c, "", "pw");
        assertEquals(text(R.string.invalid_usr_pwd), dialogText());
        typeAndSignIn(c, EMAIL, "");
        assertEquals(text(R.string.invalid_usr_pwd), dialogText());
        typeAndSignIn(c, "DEMO@SELVEVO", PASSWORD);
        assertEquals(text(R.string.invalid_email), dialogText());
        typeAndSignIn(c, "A@B.", PASSWORD);
        assertEquals(text(R.string.invalid_email), dialogText());
        // None of these attempts started a screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aSavedSessionGoesStraightOn() {
        signIn("SETUP@SELVEVO.EXAMPLE", "setup-pass-2");
        BaseActivity.release(); // the app is closed and its process ends

        // The launch finds the token stored by the earlier sign-in and goes on to the dashboard,
        // leaving the password field empty.
        LoginActivity again = launch().get();
        assertEquals(DashboardActivity.class.getName(), className(next(again)));
        assertEquals("", ((EditText) again.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void forgotPasswordSendsTheLinkAndTheBackButtonsReturn() {
        LoginActivity a = launch().get();
        type(a, R.id.username, "setup@selvevo.example");
        a.findViewById(R.id.forgot_pw_ll).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.forgot_pw_form).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.sign_in_button).getVisibility());
        // The reset form takes the address typed on the sign-in form, shown in capitals.
        assertEquals("SETUP@SELVEVO.EXAMPLE", ((EditText) a.findViewById(R.id.forgot_username)).getText().toString());
        a.findViewById(R.id.back_to_login_button).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_normal).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.sign_in_button).getVisibility());

        a.findViewById(R.id.forgot_pw_ll).performClick();
        // Sending for the copied address shows the sent message; its own back button then returns
        // to the form.
        a.findViewById(R.id.send_reset_email_button).performClick();
        waitFor(() -> a.findViewById(R.id.forgot_pw_result).getVisibility() == View.VISIBLE);
        assertEquals(text(R.string.email_sent), ((TextView) a.findViewById(R.id.forgot_pw_result_msg)).getText().toString());
        a.findViewById(R.id.back_to_login_button2).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_normal).getVisibility());

        a.findViewById(R.id.forgot_pw_ll).performClick();
        type(a, R.id.forgot_username, "nobody@selvevo.example");
        a.findViewById(R.id.send_reset_email_button).performClick();
        waitFor(() -> a.findViewById(R.id.forgot_pw_result).getVisibility() == View.VISIBLE);
        // An unknown address gets the not-sent message, and the system back button also returns to
        // the form.
        assertEquals(text(R.string.email_not_sent), ((TextView) a.findViewById(R.id.forgot_pw_result_msg)).getText().toString());
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_normal).getVisibility());

        a.findViewById(R.id.forgot_pw_ll).performClick();
        // The reset form's top back button returns too, and the screen stays open.
        a.findViewById(R.id.btn_back).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_normal).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void havingTroubleOpensTheSupportMailChooser() {
        LoginActivity a = launch().get();
        a.findViewById(R.id.contact_support_ll).performClick();
        // Support opens a chooser that wraps a mail-type send intent addressed to support.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void engineeringMenuFillsTheFieldsAndChangesTheApiBase() {
        // These credentials open the engineering menu instead of signing in.
        LoginActivity a = typeAndSignIn(launch(), "<ENG_USERNAME>", "<ENG_PASSWORD>");
        Dialog menu = ShadowAlertDialog.getLatestDialog();
        assertTrue(menu instanceof EngineerView && menu.isShowing());

        // a server given by name; nothing is sent to it
        ListView servers = menu.findViewById(R.id.server_list);
        assertEquals("staging 2012", servers.getAdapter().getItem(1));
        // Choosing the second server fills the account list with four entries. Choosing the first
        // account closes the menu once the main looper runs.
        servers.performItemClick(null, 1, 1);
        ListView accounts = menu.findViewById(R.id.login_list);
        assertEquals(4, accounts.getAdapter().getCount());
        accounts.performItemClick(null, 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(menu.isShowing());
        // The chosen account fills both fields, and the chosen server becomes the API base.
        assertEquals("USER7@MAIL.EXAMPLE", ((EditText) a.findViewById(R.id.username)).getText().toString());
        assertEquals("<PASSWORD>", ((EditText) a.findViewById(R.id.password)).getText().toString());
        assertEquals("http://staging.example/restapi2012", SelveVoClient.apiBaseURL);
        // Getting the client after the change makes its access-token URL follow the new base.
        a.getClient();
        assertEquals("http://staging.example/restapi2012/oauth/tAuthAccessToken/Retrieve",
                SelveVoClient.properties.getProperty(SelveVoClient.PROP_ACCESS_URL));
    }

    @Test
    public void anExpiredSessionOpensANewSignInScreenWithTheReason() throws Exception {
        Intent dashboard = signIn(EMAIL, PASSWORD); // the sign-in screen finishes
        // Resetting the server forgets the token the dashboard is about to use.
        expireSessions();
        Robolectric.buildActivity(DashboardActivity.class, dashboard).setup();

        Intent notice = nextOf(LoginActivity.class);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, notice).setup().get();
        // The new sign-in screen shows the app's reason text followed by the server's message. It
        // clears isReloginRequired, keeps the email, and leaves no session or token.
        assertEquals(text(R.string.relogin_required_reason) + " Your session has expired; please sign in again", dialogText());
        assertFalse(BaseActivity.isReloginRequired);
        assertEquals(EMAIL, ((EditText) a.findViewById(R.id.username)).getText().toString());
        assertFalse(a.getClient().isLoggedIn());
        assertFalse(tokenStored());
    }

    @Test
    public void anExpiredSavedSessionShowsTheReasonOnTheOpenSignInScreen() throws Exception {
        signIn(EMAIL, PASSWORD);
        BaseActivity.release();
        expireSessions();
        ActivityController<LoginActivity> c = launch(); // goes on with the stored token
        // The sign-in intent from the failed saved session is delivered to the open sign-in screen
        // as a new intent, not as a second screen.
        c.newIntent(nextOf(LoginActivity.class));
        assertEquals(text(R.string.relogin_required_reason) + " Your session has expired; please sign in again", dialogText());
        assertFalse(BaseActivity.isReloginRequired);
    }

    @Test
    public void anOutdatedAppIsAskedToUpdate() {
        ActivityController<LoginActivity> c = launch();
        LoginActivity a = typeAndSignIn(c, "OLDAPP@SELVEVO.EXAMPLE", "old-pass-3");
        // This account's sign-in comes back as an intent to the same screen, which shows the
        // update dialog. isUpdateRequired stays set, unlike the relogin flag.
        c.newIntent(nextOf(LoginActivity.class));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(text(R.string.update_required), String.valueOf(shadowOf(d).getTitle()));
        assertEquals(text(R.string.update_required_warn), String.valueOf(shadowOf(d).getMessage()));
        assertTrue(BaseActivity.isUpdateRequired);

        // The update button starts the market details intent for the app and finishes the screen.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent market = shadowOf(a).getNextStartedActivity();
        assertNotNull(market);
        assertEquals("market://details?id=com.selvevo", market.getDataString());
        assertTrue(a.isFinishing());
    }
}
