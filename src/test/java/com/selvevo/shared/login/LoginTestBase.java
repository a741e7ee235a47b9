package com.selvevo.shared.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.selvevo.shared.AppTestBase;
import com.selvevo.shared.view.LoginActivity;
import com.selvevo.shared.view.LogoActivity;
import com.selvevo.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;

/** Steps a user takes on the sign-in and sign-up screens, and what they then see. */
abstract class LoginTestBase extends AppTestBase {

    /** The message of the dialog shown last, or null when none was shown. */
    static String dialogText() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Waits for the activity to start the next screen and returns its intent. */
    static Intent next(Activity a) {
        Intent[] n = new Intent[1];
        waitFor(() -> (n[0] = shadowOf(a).getNextStartedActivity()) != null);
        return n[0];
    }

    /** Waits until any screen starts one of the given class (dropping the others started meanwhile). */
    static Intent nextOf(Class<?> cls) {
        Intent[] n = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    n[0] = i;
                }
            }
            return n[0] != null;
        });
        return n[0];
    }

    static String className(Intent i) {
        return i.getComponent().getClassName();
    }

    /** The app as the launcher opens it: the logo screen, then the sign-in screen it starts. */
    static ActivityController<LoginActivity> launch() {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(logo).getNextStartedActivity()).setup();
    }

    /** The server forgets every session (its state starts again from the seed). */
    static void expireSessions() throws Exception {
        StandInServer.startOrReset(Integer.getInteger("selvevo.standin.port"), System.getProperty("selvevo.standin.seed"));
    }

    /** Whether the session file the client keeps between runs holds a token. */
    static boolean tokenStored() throws Exception {
        java.io.File f = RuntimeEnvironment.getApplication().getFileStreamPath("properties");
        return f.exists() && new String(Files.readAllBytes(f.toPath())).contains("oauth_token=");
    }
}
