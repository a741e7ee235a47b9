/*
 * Base for the main control page tests. open signs in and starts MainControlPageActivity through
 * the intent its manifest launcher entry resolves to. It then waits until each tab has finished
 * its first load and sets the controller and main fields that the other helpers read. Small
 * helpers let subclasses read a tab's page view and a view's text, run the main looper clock, and
 * build the activity a screen started.
 */
package com.selvevo.shared.maincontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selvevo.shared.AppTestBase;
import com.selvevo.shared.R;
import com.selvevo.shared.view.MainControlPageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Opens the main control page from its own launcher entry, signed in, and waits for its loads. */
abstract class MainControlTestBase extends AppTestBase {

    /**
     * Set only by open; both are null until open runs, so page and the tests must call open first.
     */
    ActivityController<MainControlPageActivity> controller;
    MainControlPageActivity main;

    /** The launcher's view of the page's entry: MAIN/LAUNCHER, resolved through the manifest. */
    static ActivityInfo launcherEntry() {
        // Asks the package manager for the app's MAIN/LAUNCHER activities and returns the entry
        // for the main control page. If the manifest does not list it there, the method fails with
        // AssertionError.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo ri : pm.queryIntentActivities(query, 0)) {
            if (ri.activityInfo.name.equals(MainControlPageActivity.class.getName())) {
                return ri.activityInfo;
            }
        }
        throw new AssertionError("no launcher entry for the main control page");
    }

    MainControlPageActivity open(String email, String password) {
        signIn(email, password);
        ActivityInfo entry = launcherEntry();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(entry.packageName, entry.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        controller = Robolectric.buildActivity(MainControlPageActivity.class, launch).setup();
        main = controller.get();
        // the start-up loads: summary, plans, usage devices and readings, devices, smart AC
        waitFor(() -> !text(page(R.id.nav_summary), R.id.energyUsedData).startsWith("-")
                && !text(page(R.id.nav_plans), R.id.plan_count).isEmpty()
                && !text(page(R.id.nav_devices), R.id.device_count).isEmpty()
                && page(R.id.nav_usage).findViewById(R.id.loading_bar).getVisibility() != View.VISIBLE
                && page(R.id.nav_smartAC).findViewById(R.id.air_cond_loading_bar).getVisibility() != View.VISIBLE);
        return main;
    }

    View page(int tabId) {
        // Each tab view keeps its page view in its tag.
        return (View) main.findViewById(tabId).getTag();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void visible(View v) {
        assertEquals(View.VISIBLE, v.getVisibility());
    }

    /** Lets the main looper's clock run, for animations and delayed posts. */
    static void runFor(long ms) {
        // Only the main looper's clock advances, so work on other threads is not waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The screen the given activity started last, created and shown. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        // Fails if nothing was started or if the started class differs from the one asked for,
        // then builds and sets up the new screen from that intent.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", next != null);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
