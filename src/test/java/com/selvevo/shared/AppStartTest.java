/*
 * Checks the app's cold start and its error popup under Robolectric. The launcher intent must
 * resolve to the logo screen, which starts the sign-in screen and finishes itself, and the sign-in
 * form's fields must show. A second test rebuilds the error screen once and counts the dialog
 * fragments left after the main looper has run.
 */
package com.selvevo.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;

import com.selvevo.shared.view.LoginActivity;
import com.selvevo.shared.view.LogoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestBase {

    @Test
    public void launcherOpensTheSignInForm() {
        // the manifest's application class is the one Robolectric started
        assertTrue(RuntimeEnvironment.getApplication() instanceof SelveVoApp);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.selvevo.shared");
        assertNotNull(launch);
        assertEquals(LogoActivity.class.getName(), launch.getComponent().getClassName());

        // setup() drives the logo screen through create, start and resume, so whatever it starts
        // on launch is already recorded by its shadow.
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, launch).setup().get();
        Intent next = shadowOf(logo).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing() is true only once the logo screen has called finish() on itself.
        assertTrue(logo.isFinishing());

        // The sign-in screen is built from the very intent the logo screen started, so any extras
        // that intent carried reach it.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, next).setup();
        LoginActivity activity = login.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_normal).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.username).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
    }

    @Test
    public void theErrorPopupShowsOneDialogAfterARotation() {
        Intent popup = new Intent().putExtra(ErrorActivity.MESSAGE, "No answer").putExtra(ErrorActivity.TITLE, "Rewards");
        ActivityController<ErrorActivity> c = Robolectric.buildActivity(ErrorActivity.class, popup).setup();
        // recreate() destroys and rebuilds the activity as a rotation does, and a dialog fragment
        // added before comes back from the saved state. A second dialog shown by the new instance
        // would make the count two.
        c.recreate();
        // Idling the main looper runs pending fragment transactions, so a dialog shown with a
        // deferred commit is counted too.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Exactly one DialogFragment must remain: zero would mean the popup was lost in the
        // rebuild.
        assertEquals(1, c.get().getFragmentManager().getFragments().stream().filter(f -> f instanceof DialogFragment).count());
    }
}
