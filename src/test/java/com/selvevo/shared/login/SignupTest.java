/*
 * Drives the sign-up flow end to end in Robolectric, starting from the sign-in screen. Each screen
 * is built by hand from the intent that the screen before it started, and is then filled in and
 * submitted. The chain runs from the welcome screen's quick-key or full-key pane to the password
 * and question screen, then to the information screen with its pickers. The tests check each
 * refusal dialog along the way. At the end they check where the flow lands and that the new
 * account, or the old one, can sign in through a fresh client.
 */
package com.selvevo.shared.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevo.shared.R;
import com.selvevo.shared.communication.SelveVoClient;
import com.selvevo.shared.view.Commissioning.ReadyToSetUpActivity;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;
import com.selvevo.shared.view.Fragments.TermsWebViewActivity;
import com.selvevo.shared.view.LoginActivity;
import com.selvevo.shared.view.Onboarding.SetupOnboardActivityZigBee;
import com.selvevo.shared.view.Pickers.AddressPickerActivity;
import com.selvevo.shared.view.Pickers.SecQuestionPickerActivity;
import com.selvevo.shared.view.Pickers.StatePickerActivity;
import com.selvevo.shared.view.Pickers.TimeZonePickerActivity;
import com.selvevo.shared.view.Registration.SignupInfoActivity;
import com.selvevo.shared.view.Registration.SignupPasswordActivity;
import com.selvevo.shared.view.Registration.SignupWelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-up from the sign-in screen: key, password and question, your information, terms, account. */
public class SignupTest extends LoginTestBase {

    /**
     * Containers for the five registration-key groups. Each holds an input with the same inner id,
     * so an input is only found by searching inside its own container.
     */
    private static final int[] KEY_GROUPS = {R.id.reg1_ll, R.id.reg2_ll, R.id.reg3_ll, R.id.reg4_ll, R.id.reg5_ll};

    /**
     * Passes the hardware check, so the returned welcome screen shows its quick-key pane.
     * keyChecks relies on this when it counts the steps back with the close button.
     */
    private static SignupWelcomeActivity openSignUp() {
        LoginActivity login = launch().get();
        login.findViewById(R.id.sign_up_button).performClick();
        // The welcome screen is not started by the click itself; it is built from the intent that
        // next(login) returns.
        SignupWelcomeActivity w = Robolectric.buildActivity(SignupWelcomeActivity.class, next(login)).setup().get();
        w.findViewById(R.id.have_modlet).performClick();
        return w;
    }

    /**
     * Reuses the same welcome screen, so the tests can retry on the screen that raised the last
     * dialog.
     */
    private static void quickKey(SignupWelcomeActivity w, String email, String key) {
        type(w, R.id.username, email);
        type(w, R.id.quickKey, key);
        w.findViewById(R.id.quick_key_next).performClick();
    }

    private static EditText group(SignupWelcomeActivity w, int i) {
        return w.findViewById(KEY_GROUPS[i]).findViewById(R.id.reg_key_edit_text_input);
    }

    /**
     * The key must have at least five dash-separated groups, or the loop throws
     * ArrayIndexOutOfBoundsException, and any extra groups are ignored. For example,
     * "5E6F7-08192-A3B4C-5D6E7-F8091" puts "5E6F7" in group 0 and "F8091" in group 4.
     */
    private static void fullKey(SignupWelcomeActivity w, String key) {
        String[] g = key.split("-");
        for (int i = 0; i < 5; i++) {
            group(w, i).setText(g[i]);
        }
        w.findViewById(R.id.full_reg_key_next).performClick();
    }

    /** Picks a question in its picker and types the rest; returns the screen with the fields filled. */
    private static ActivityController<SignupPasswordActivity> passwordScreen(Intent i, String pw, String pw2, String answer) {
        // The intent must be the one the welcome screen started after an accepted key, so that the
        // screen knows the user.
        ActivityController<SignupPasswordActivity> c = Robolectric.buildActivity(SignupPasswordActivity.class, i).setup();
        SignupPasswordActivity p = c.get();
        p.findViewById(R.id.sec_question_ll).performClick();
        // The picker is built from what the password screen started, and the tap at position 1 is
        // expected to finish it.
        SecQuestionPickerActivity q = Robolectric.buildActivity(SecQuestionPickerActivity.class, next(p)).setup().get();
        ((ListView) q.findViewById(R.id.full_page_list_view)).performItemClick(null, 1, 1);
        assertTrue(q.isFinishing());
        // No activity result is delivered here; the pause and resume let the screen update its
        // question label, which the next assertion depends on.
        c.pause().resume();
        // Position 1 of the question list is shown as sec_question2_nick in upper case.
        assertEquals(text(R.string.sec_question2_nick).toUpperCase(), ((TextView) p.findViewById(R.id.sec_question)).getText().toString());
        type(p, R.id.password, pw);
        type(p, R.id.password2, pw2);
        type(p, R.id.answer, answer);
        p.findViewById(R.id.next_button).performClick();
        // The controller is returned so callers can read the dialog the click raised or build the
        // next screen from what it started.
        return c;
    }

    /**
     * Builds the picker from the intent the information screen started and taps the given row. No
     * result is passed back, so callers pause and resume the screen before reading the chosen
     * value.
     */
    private static void pick(SignupInfoActivity info, Class<?> picker, int position) {
        ListView list = Robolectric.buildActivity((Class<android.app.Activity>) picker, next(info)).setup().get()
                .findViewById(R.id.full_page_list_view);
        list.performItemClick(null, position, position);
    }

    /**
     * Depth-first search of the view tree by visible label. It returns the first match in child
     * order, or null if no Button has that exact text.
     */
    private static Button button(View v, String label) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(label)) {
            return (Button) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), label);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /**
     * Deleting the app file named "other", the same name given as the client's last argument,
     * means each check starts without what an earlier call left under that name.
     */
    private static boolean canSignIn(String email, String password) throws Exception {
        RuntimeEnvironment.getApplication().deleteFile("other");
        return new SelveVoClient(RuntimeEnvironment.getApplication(), "k", "s",
                SelveVoClient.apiBaseURL + "/oauth/tAuthAccessToken/Retrieve", "other").login(email, password);
    }

    @Test
    public void quickKeyWifiSignUpWithAddressAndTimeZonePickersEndsReadyToSetUp() throws Exception {
        // Quick-key path: the key is refused once and then accepted. The flow goes through a
        // password mismatch and a required address, picks from the address and time-zone pickers,
        // agrees to the terms, and lands on ReadyToSetUpActivity.
        SignupWelcomeActivity w = openSignUp();
        quickKey(w, "newbie@selvevo.example", "A1B2G");
        assertEquals(text(R.string.invalid_quickKey), dialogText());
        // The lower-case key is accepted; the email then shows upper case on the next screen.
        quickKey(w, "newbie@selvevo.example", "a1b2c");

        ActivityController<SignupPasswordActivity> pc = passwordScreen(next(w), "Secret12", "Secret13", "fluffy");
        assertEquals(text(R.string.passwords_dont_match), dialogText());
        SignupPasswordActivity p = pc.get();
        assertEquals("NEWBIE@SELVEVO.EXAMPLE", ((TextView) p.findViewById(R.id.username)).getText().toString());
        // Only the confirmation is retyped; the question and answer chosen in passwordScreen stay
        // in place.
        type(p, R.id.password2, "Secret12");
        p.findViewById(R.id.next_button).performClick();

        ActivityController<SignupInfoActivity> ic = Robolectric.buildActivity(SignupInfoActivity.class, next(p)).setup();
        SignupInfoActivity info = ic.get();
        assertEquals("NORA", ((EditText) info.findViewById(R.id.first_name)).getText().toString());
        // On this path the company field and the typed-address fields are hidden, so an address
        // has to come from the picker, which is why the first submit is refused.
        assertEquals(View.GONE, info.findViewById(R.id.company_cont).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.address_input_fields_cont).getVisibility());
        info.findViewById(R.id.submit_button).performClick();
        assertEquals(text(R.string.choose_address_required), dialogText());

        info.findViewById(R.id.address_picker_cont).performClick();
        pick(info, AddressPickerActivity.class, 0);
        ic.pause().resume();
        assertEquals("Elm Street home", ((EditText) info.findViewById(R.id.address_picker_edit_text)).getText().toString());

        info.findViewById(R.id.tz_picker_cont).performClick();
        Intent tzPick = next(info);
        TimeZonePickerActivity tz = Robolectric.buildActivity(TimeZonePickerActivity.class, tzPick).setup().get();
        ((ListView) tz.findViewById(R.id.full_page_list_view)).performItemClick(null, 0, 0);
        // Unlike the other pickers, the time zone reaches the screen as an activity result, using
        // the picker's own result code and intent.
        shadowOf(info).receiveResult(tzPick, shadowOf(tz).getResultCode(), shadowOf(tz).getResultIntent());
        ic.pause().resume();
        assertEquals("Eastern Standard Time", ((EditText) info.findViewById(R.id.tz_picker_edit_text)).getText().toString());

        // the terms are read and agreed to on their own page
        info.findViewById(R.id.submit_button).performClick();
        AlertDialog terms = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        terms.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the dialog click posted, so the terms page has been started before
        // next(info) is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TermsWebViewActivity t = Robolectric.buildActivity(TermsWebViewActivity.class, next(info)).setup().get();
        // The information screen is paused while the terms page is in front and resumed after
        // agreeing; the flow only continues to the next screen after that resume.
        ic.pause();
        button(t.getWindow().getDecorView(), text(R.string.agree)).performClick();
        assertTrue(t.isFinishing());
        ic.resume();

        assertEquals(ReadyToSetUpActivity.class.getName(), className(next(info)));
        // The client is signed in as the new user, a token is saved, and the password set on the
        // password screen works for a fresh sign-in.
        assertEquals("NEWBIE@SELVEVO.EXAMPLE", info.getClient().getUsername());
        assertTrue(tokenStored());
        assertTrue(canSignIn("NEWBIE@SELVEVO.EXAMPLE", "Secret12"));
    }

    /**
     * Loops over the screens that hold the sign-up in a static _signupAdapter field. Each class
     * must declare that field, or getDeclaredField throws and the test fails.
     */
    @Test
    public void screensRestoredWithoutTheirSignUpClose() throws Exception {
        // the process died in the background: the system restores the screens, the sign-up is gone
        for (Class<?> screen : new Class<?>[] {SignupPasswordActivity.class, TimeZonePickerActivity.class,
                com.selvevo.shared.view.Pickers.AddressPickerActivity.class, com.selvevo.shared.view.Pickers.StatePickerActivity.class,
                com.selvevo.shared.view.Pickers.SecQuestionPickerActivity.class}) {
            java.lang.reflect.Field adapter = screen.getDeclaredField("_signupAdapter");
            adapter.setAccessible(true);
            // Setting the static field to null stands in for the process being killed; creating
            // with a non-null Bundle makes it a restore.
            adapter.set(null, null);
            // a screen that finishes in onCreate goes on to onDestroy, with no onStart or onResume
            assertTrue(Robolectric.buildActivity((Class<android.app.Activity>) screen).create(new Bundle()).get().isFinishing());
        }
    }

    @Test
    public void unknownUserGivesTheFullKeyThenTypedAddressAndZigBeeSetup() throws Exception {
        // Full-key path: the quick key is not enough for this email, so the full-key pane opens
        // with the quick key already in group 0.
        SignupWelcomeActivity w = openSignUp();
        quickKey(w, "owner@greenfield.example", "5E6F7");
        waitFor(() -> w.findViewById(R.id.full_reg_key_view).getVisibility() == View.VISIBLE);
        assertEquals("5E6F7", group(w, 0).getText().toString());
        fullKey(w, "5E6F7-08192-A3B4C-5D6E7-F809G");
        // Only the last group differs from the key accepted on the next line, and the whole key is
        // refused.
        assertEquals(text(R.string.invalid_reg_key), dialogText());
        fullKey(w, "5E6F7-08192-A3B4C-5D6E7-F8091");

        SignupPasswordActivity p = passwordScreen(next(w), "Offic3s!", "Offic3s!", "rover").get();
        assertEquals("OWNER@GREENFIELD.EXAMPLE", ((TextView) p.findViewById(R.id.username)).getText().toString());

        ActivityController<SignupInfoActivity> ic = Robolectric.buildActivity(SignupInfoActivity.class, next(p)).setup();
        SignupInfoActivity info = ic.get();
        // This path shows the company field and hides the time-zone picker, the reverse of the
        // quick-key test.
        assertEquals(View.VISIBLE, info.findViewById(R.id.company_cont).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.tz_picker_cont).getVisibility());
        type(info, R.id.first_name, "Owen");
        type(info, R.id.last_name, "Owner");
        type(info, R.id.company, "Greenfield Labs");
        type(info, R.id.address_edit_text, "1 Lab Way");
        type(info, R.id.city_edit_text, "Austin");
        info.findViewById(R.id.state_edit_text).performClick();
        // State row 3 comes back as "TX" after the resume.
        pick(info, StatePickerActivity.class, 3);
        ic.pause().resume();
        assertEquals("TX", ((TextView) info.findViewById(R.id.state_edit_text)).getText().toString());
        type(info, R.id.zip_edit_text, "7330");
        info.findViewById(R.id.submit_button).performClick();
        assertEquals(text(R.string.invalid_zip), dialogText());
        type(info, R.id.zip_edit_text, "73301");
        info.findViewById(R.id.submit_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent setup = next(info);
        assertEquals(SetupOnboardActivityZigBee.class.getName(), className(setup));
        assertTrue(canSignIn("OWNER@GREENFIELD.EXAMPLE", "Offic3s!"));

        // the ZigBee final screen: Back goes to the dashboard
        SetupOnboardActivityZigBee z = Robolectric.buildActivity(SetupOnboardActivityZigBee.class, setup).setup().get();
        // Back on the final setup screen starts DashboardActivity instead of returning along the
        // sign-up screens.
        z.onBackPressed();
        assertEquals(DashboardActivity.class.getName(), className(shadowOf(z).getNextStartedActivity()));
    }

    @Test
    public void keyChecks() {
        // Covers the welcome screen's refusals in order: a bad email, an empty quick key, a
        // malformed full key and a well-formed unknown key. It then walks the close button back
        // through the panes.
        SignupWelcomeActivity w = openSignUp();
        quickKey(w, "newbie@selvevo", "A1B2C");
        assertEquals(text(R.string.invalid_email), dialogText());
        quickKey(w, "newbie@selvevo.example", "");
        assertEquals(text(R.string.invalid_quickKey), dialogText());
        quickKey(w, "who@selvevo.example", "A1B2C");
        waitFor(() -> w.findViewById(R.id.full_reg_key_view).getVisibility() == View.VISIBLE);
        // The second group has four characters, and the key is refused before any lookup.
        fullKey(w, "A1B2C-3D4E-F6071-82930-ABCDE");
        assertEquals(text(R.string.invalid_reg_key), dialogText());
        fullKey(w, "A1B2C-3D4E5-F6071-82930-ABCDF");
        // The well-formed key is looked up and not found, so the check waits for that dialog and
        // nothing is started.
        waitFor(() -> text(R.string.reg_key_not_found).equals(dialogText()));
        assertNull(shadowOf(w).getNextStartedActivity());

        // the close button steps back one pane at a time, then leaves
        w.findViewById(R.id.signup_welcome_cancel_button).performClick();
        assertEquals(View.VISIBLE, w.findViewById(R.id.quick_key_view).getVisibility());
        w.findViewById(R.id.signup_welcome_cancel_button).performClick();
        assertEquals(View.VISIBLE, w.findViewById(R.id.hardware_check_view).getVisibility());
        w.findViewById(R.id.signup_welcome_cancel_button).performClick();
        assertTrue(w.isFinishing());
    }

    @Test
    public void passwordAndAnswerRules() {
        // The password screen is built straight from the welcome screen without the question
        // picker, so no question is chosen. That is why the last row, which passes the password
        // and answer checks, gets invalid_sec_question.
        SignupWelcomeActivity w = openSignUp();
        quickKey(w, "newbie@selvevo.example", "A1B2C");
        ActivityController<SignupPasswordActivity> c = Robolectric.buildActivity(SignupPasswordActivity.class, next(w)).setup();
        SignupPasswordActivity p = c.get();
        // Each row holds the password, the confirmation, the answer and the name of the string
        // resource for the expected dialog. The rows are typed over one screen in order.
        String[][] cases = {
                {"", "", "FLUFFY", "password_empty"},
                {"Secret12", "", "FLUFFY", "password_conf_empty"},
                {"secret12", "secret12", "FLUFFY", "invalid_password"},
                {"Secret", "Secret", "FLUFFY", "invalid_password"},
                {"Secret 12", "Secret 12", "FLUFFY", "invalid_password"},
                {"Secret12", "Secret12", "FLU", "invalid_sec_answer"},
                {"Secret!x", "Secret!x", "FLUFFY", "invalid_sec_question"},
        };
        for (String[] k : cases) {
            type(p, R.id.password, k[0]);
            type(p, R.id.password2, k[1]);
            type(p, R.id.answer, k[2]);
            p.findViewById(R.id.next_button).performClick();
            // The resource name is looked up to its id at run time and doubles as the assertion
            // message, so a failure names its row.
            assertEquals(k[3], text(p.getResources().getIdentifier(k[3], "string", p.getPackageName())), dialogText());
        }
        assertNull(shadowOf(p).getNextStartedActivity());
    }

    @Test
    public void anEmailThatHasAnAccountIsRefused() throws Exception {
        // Uses the same full key as the ZigBee test but with an email that already has an account.
        // The flow gets through the info screen before the server refuses.
        SignupWelcomeActivity w = openSignUp();
        quickKey(w, "setup@selvevo.example", "5E6F7");
        waitFor(() -> w.findViewById(R.id.full_reg_key_view).getVisibility() == View.VISIBLE);
        fullKey(w, "5E6F7-08192-A3B4C-5D6E7-F8091");
        SignupPasswordActivity p = passwordScreen(next(w), "Offic3s!", "Offic3s!", "rover").get();
        ActivityController<SignupInfoActivity> ic = Robolectric.buildActivity(SignupInfoActivity.class, next(p)).setup();
        SignupInfoActivity info = ic.get();
        type(info, R.id.first_name, "Sam");
        type(info, R.id.last_name, "Setup");
        type(info, R.id.company, "Setup Co");
        type(info, R.id.address_edit_text, "2 Main St");
        type(info, R.id.city_edit_text, "Toronto");
        info.findViewById(R.id.state_edit_text).performClick();
        pick(info, StatePickerActivity.class, 4);
        ic.pause().resume();
        // The state at row 4 with a postal code in this form passes the zip check, since the flow
        // goes on to the confirm dialog.
        type(info, R.id.zip_edit_text, "M5V 2T6");
        info.findViewById(R.id.submit_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(R.string.user_already_exists).equals(dialogText()));
        // The refused sign-up leaves the existing account's password working.
        assertTrue(canSignIn("SETUP@SELVEVO.EXAMPLE", "setup-pass-2")); // the account is as it was
    }
}
