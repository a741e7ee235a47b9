/*
 * Checks the summary, usage and alerts screens of the signed-in main activity against the
 * account's data, and also checks the options menu. Most tests get the activity through main(),
 * which opens it only once. They then click tabs or period buttons and use waitFor to wait out the
 * reloads before asserting. The period buttons are linked: picking a period on either the summary
 * page or the usage page checks it on the other as well. One test draws a bare GraphView into a
 * bitmap and finds each label by its colour with box(). Another rebuilds AlertActivity from a
 * saved state, with no adapter handed over.
 */
package com.selvevo.shared.maincontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gartevia.customui.GraphView;
import com.selvevo.shared.R;
import com.selvevo.shared.communication.SelveVoClient.TimePeriod;
import com.selvevo.shared.model.Reading;
import com.selvevo.shared.view.AlertActivity;
import com.selvevo.shared.view.Commissioning.ReadyToSetUpActivity;
import com.selvevo.shared.view.LoginActivity;
import com.selvevo.shared.view._2048.GameHomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

public class SummaryUsageAlertsTest extends MainControlTestBase {

    @Test
    public void launcherEntryOpensTheSummaryPerPeriodWithAlertsAndGameTeaser() {
        ActivityInfo entry = launcherEntry();
        // Calling main() here also signs in, so the page() calls below find an open activity.
        assertEquals("SelveVo Control", entry.loadLabel(main().getPackageManager()).toString());
        int handled = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE;
        // The mask keeps any other configChanges bits out of the check; both the orientation bit
        // and the screen-size bit must be set.
        assertEquals(handled, entry.configChanges & handled);

        View summary = page(R.id.nav_summary);
        assertTrue(summary.getParent() != null);
        assertEquals("64.2 kWh used", text(summary, R.id.energyUsedData));
        assertEquals("9.6 kWh saved", text(summary, R.id.energySavedData));
        assertEquals("$10.59", text(summary, R.id.costToDateData));
        assertEquals("$1.58", text(summary, R.id.moneySavedData));

        summary.findViewById(R.id.day_button).performClick();
        // The figures reload after the click, so the test waits for the new energy figure before
        // it reads the rest.
        waitFor(() -> text(summary, R.id.energyUsedData).equals("9.8 kWh used"));
        assertEquals("1.4 kWh saved", text(summary, R.id.energySavedData));
        assertEquals("$1.62", text(summary, R.id.costToDateData));
        assertEquals("$0.23", text(summary, R.id.moneySavedData));
        // one decimal for the metrics
        assertEquals("0.0 trees planted", text(summary, R.id.x_trees_planted));
        assertEquals("0.1 gal of gasoline saved", text(summary, R.id.x_gasoline_saved));
        assertEquals("2.1 lbs of CO2 removed", text(summary, R.id.x_lbs_COs_removed));
        // the period follows onto the usage tab
        assertTrue(((ToggleButton) page(R.id.nav_usage).findViewById(R.id.day_button)).isChecked());
        assertFalse(((ToggleButton) summary.findViewById(R.id.week_button)).isChecked());

        // the alerts, once loaded, win the bottom panel over the plan figures
        summary.findViewById(R.id.update_summary).performClick();
        waitFor(() -> summary.findViewById(R.id.summary_alerts_linear_layout).getVisibility() == View.VISIBLE);
        // Three alerts, the same three that AlertActivity lists in
        // seeAllAlertsOpensTheExpandableAlerts.
        assertEquals("3", text(summary, R.id.summary_number_alerts));
        assertEquals(View.GONE, summary.findViewById(R.id.see_more_devices_linear_layout).getVisibility());

        // the game teaser replaces the icon row; its button opens the game
        waitFor(() -> summary.findViewById(R.id.game_summary_include).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, summary.findViewById(R.id.summary_icons_ll).getVisibility());
        assertTrue(text(summary, R.id.summary_game_message).startsWith("Participate in conservation events"));
        summary.findViewById(R.id.play_game_button).performClick();
        // getNextStartedActivity also removes the intent it returns, so later checks see only
        // activities started after this one.
        assertEquals(GameHomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private com.selvevo.shared.view.MainControlPageActivity main() {
        // Reuses the activity if this test has already opened one, so a test may call main() more
        // than once.
        return main != null ? main : open(EMAIL, PASSWORD);
    }

    @Test
    public void usageChartsReadingsPerPeriodAndShowsNoReadingsWhenNoneAreChecked() throws Exception {
        main();
        main.findViewById(R.id.nav_usage).performClick();
        View usage = page(R.id.nav_usage);
        GraphView graph = usage.findViewById(R.id.energy_usage_chart);
        LinearLayout rows = usage.findViewById(R.id.usage_tab_device_list);

        // the devices with readings, each checked with its total; the unplugged fan has no modlet
        assertEquals(4, rows.getChildCount());
        assertEquals("Living room AC", text(rows.getChildAt(0), R.id.device_item_name));
        for (int i = 0; i < 4; i++) {
            assertTrue(((CheckBox) rows.getChildAt(i).findViewById(R.id.includeDeviceCheckbox)).isChecked());
            // Each total is digits, a point and exactly one decimal.
            assertTrue(text(rows.getChildAt(i), R.id.totalEnergyValue).matches("\\d+\\.\\d"));
        }
        visible(graph);
        assertEquals(View.GONE, usage.findViewById(R.id.no_readings_found).getVisibility());

        // week: seven days back from the coming midnight
        Calendar midnight = Calendar.getInstance();
        // Adds the hours left in the day, then clears the minutes and everything below them. At
        // 14:35, adding 10 hours gives 00:35 the next day, and clearing gives the coming midnight.
        // In the hour after midnight, it adds 24 and lands on the following midnight.
        midnight.add(Calendar.HOUR_OF_DAY, 24 - midnight.get(Calendar.HOUR_OF_DAY));
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // In seconds, the unit the graph's axis values are compared in here; the tolerance of 1000
        // allows for the app working out its own midnight at a slightly different moment.
        long end = midnight.getTimeInMillis() / 1000;
        assertEquals(end, graph.getMaxXAxisValue(), 1000);
        // 7 × 86400 = 604800 seconds, one week.
        assertEquals(7 * 86400, graph.getxAxisLength(), 0);

        // day: the summed watts of all devices, the y axis 10% over the peak
        usage.findViewById(R.id.day_button).performClick();
        waitFor(() -> graph.getxAxisLength() == 86400 && graph.getVisibility() == View.VISIBLE);
        // The day window ends at the same midnight, so it starts 86400 seconds earlier.
        assertEquals(end - 86400, graph.getMinXAxisValue(), 1000);
        long peak = 0;
        // The peak comes from the client's "all" readings for the day; a 2000 W peak would require
        // a y maximum of 2200, give or take 22.
        for (Reading r : main.getClient().getReadings(TimePeriod.DAY, "all").readings) {
            peak = Math.max(peak, r.power);
        }
        assertEquals(1.1 * peak, graph.getMaxYAxisValue(), 1.1 * peak * 0.01);
        // and the summary follows onto the same period
        assertTrue(((ToggleButton) page(R.id.nav_summary).findViewById(R.id.day_button)).isChecked());

        usage.findViewById(R.id.month_button).performClick();
        // 30 × 86400 = 2592000 seconds.
        waitFor(() -> graph.getxAxisLength() == 30 * 86400);

        // the refresh stores and shows the readings of the checked devices, leaving the unchecked one be
        CheckBox last = rows.getChildAt(3).findViewById(R.id.includeDeviceCheckbox);
        // Unchecks the fourth device, then blanks the first row's total, so that its refill proves
        // the refresh rewrote the checked rows.
        last.performClick();
        ((TextView) rows.getChildAt(0).findViewById(R.id.totalEnergyValue)).setText("");
        usage.findViewById(R.id.update_readings).performClick();
        waitFor(() -> text(rows.getChildAt(0), R.id.totalEnergyValue).matches("\\d+\\.\\d"));
        assertTrue(last.isEnabled() && !last.isChecked());

        // nothing checked: the refresh asks for no device, and the graph gives way to the hint
        for (int i = 0; i < 3; i++) {
            // Unchecks the first three devices; the fourth is already unchecked.
            rows.getChildAt(i).findViewById(R.id.includeDeviceCheckbox).performClick();
        }
        usage.findViewById(R.id.update_readings).performClick();
        waitFor(() -> usage.findViewById(R.id.no_readings_found).getVisibility() == View.VISIBLE);
        // Invisible rather than gone, so the graph still takes up its space in the layout while
        // the hint shows.
        assertEquals(View.INVISIBLE, graph.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chartLabelsSitBesideTheirFrameWhereverTheChartIsPlaced() {
        // Native graphics mode makes draw() paint real pixels, which box() then reads back.
        GraphView graph = new GraphView(RuntimeEnvironment.getApplication(), null);
        graph.setPadding(20, 70, 20, 10);
        graph.setLeftLabel("Watts", Typeface.DEFAULT, 20, Color.BLACK, 4);
        graph.setRightLabel("kWh", Typeface.DEFAULT, 20, Color.RED, 4);
        graph.setTopCountLabels(new String[]{"T"}, Typeface.DEFAULT, 16, Color.BLUE, 4, true, new float[]{0}, 10);
        graph.setBottomCountLabels(new String[]{"B"}, Typeface.DEFAULT, 16, Color.GREEN, 4, true, new float[]{5}, 10);
        // 100 px from its parent's left edge; the frame is x 44..255, y 90..229
        graph.layout(100, 0, 400, 260);
        // The bitmap is the view's own size, 300 by 260, so every pixel drawn lands inside it.
        Bitmap shown = Bitmap.createBitmap(300, 260, Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(shown));

        int[] left = box(shown, Color.BLACK);
        // The black label must sit between the left padding at 20 and the frame's left edge at 44,
        // centred on the frame's height: (90 + 229) / 2 is about 160.
        assertTrue(left[0] >= 20 && left[2] < 44);
        assertEquals(160, (left[1] + left[3]) / 2f, 3);
        int[] right = box(shown, Color.RED);
        // The red label must sit right of the frame's edge at 255 and stop before the right
        // padding, which starts at 300 − 20 = 280.
        assertTrue(right[0] > 255 && right[2] < 280);
        // The top label, at position 0, is centred on the frame's left edge at 44.
        assertEquals(44, (box(shown, Color.BLUE)[0] + box(shown, Color.BLUE)[2]) / 2f, 3);
        // 150 is the middle of the frame, (44 + 255) / 2 = 149.5.
        assertEquals(150, (box(shown, Color.GREEN)[0] + box(shown, Color.GREEN)[2]) / 2f, 3);
    }

    /** The bounds {left, top, right, bottom} of the pixels drawn mostly in the given colour. */
    private static int[] box(Bitmap b, int color) {
        int[] r = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                // A pixel counts when it is more than half opaque and each of its channels is
                // within 64 of the colour, which leaves out faint anti-aliased edges.
                if (Color.alpha(p) > 128 && Math.abs(Color.red(p) - Color.red(color)) < 64
                        && Math.abs(Color.green(p) - Color.green(color)) < 64 && Math.abs(Color.blue(p) - Color.blue(color)) < 64) {
                    r = new int[]{Math.min(r[0], x), Math.min(r[1], y), Math.max(r[2], x), Math.max(r[3], y)};
                }
            }
        }
        // r[2] stays at -1 only if no pixel matched.
        assertTrue("nothing drawn in " + Integer.toHexString(color), r[2] >= 0);
        return r;
    }

    @Test
    public void turningTheScreenRearrangesTheUsagePageWithoutRecreatingIt() {
        main();
        main.findViewById(R.id.nav_usage).performClick();
        View list = page(R.id.nav_usage).findViewById(R.id.usage_tab_device_list_cont);
        Configuration land = new Configuration(main.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        // The same instance as before, which holds only while the activity handles orientation
        // changes itself, as the launcher test checks.
        assertTrue(controller.get() == main);
        // The same list view is moved between containers, not inflated again: in landscape it sits
        // in usage_content_view, and in portrait it goes back to usage_dev_list_scroll.
        assertEquals(R.id.usage_content_view, ((View) list.getParent()).getId());
        visible(page(R.id.nav_usage).findViewById(R.id.usage_landscape_scroll));

        // Copied from land, so that only the orientation changes.
        Configuration port = new Configuration(land);
        port.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(port);
        assertEquals(R.id.usage_dev_list_scroll, ((View) list.getParent()).getId());
    }

    @Test
    public void seeAllAlertsOpensTheExpandableAlerts() {
        main();
        View summary = page(R.id.nav_summary);
        summary.findViewById(R.id.update_summary).performClick();
        waitFor(() -> summary.findViewById(R.id.summary_alerts_linear_layout).getVisibility() == View.VISIBLE);
        summary.findViewById(R.id.see_all_alerts).performClick();
        AlertActivity alerts = started(main, AlertActivity.class);

        ExpandableListView list = alerts.findViewById(R.id.alert_expandable_list);
        runFor(100);
        // One group per alert, matching the three that the summary counted.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Demand response event tomorrow", text(list.getChildAt(0), R.id.subject));
        assertFalse(list.isGroupExpanded(0));
        list.expandGroup(0);
        runFor(100);
        assertTrue(list.isGroupExpanded(0));
        // Expanding group 0 puts its message row at index 1, just under the group.
        assertTrue(text(list.getChildAt(1), R.id.mess_text).startsWith("Your living room AC"));
        list.collapseGroup(0);
        assertFalse(list.isGroupExpanded(0));

        alerts.findViewById(R.id.alerts_back_button).performClick();
        assertTrue(alerts.isFinishing());
    }

    @Test
    public void alertsRestoredAfterTheProcessWasKilledLoadThemselves() {
        signIn(EMAIL, PASSWORD);
        // a new process: the adapter handed over by the page is gone, the saved state is there
        ReflectionHelpers.setStaticField(AlertActivity.class, "alertListAdapter", null);
        // A non-null saved state sends the activity down its restore path, where it must load the
        // alerts itself.
        AlertActivity alerts = Robolectric.buildActivity(AlertActivity.class).setup(new Bundle()).get();
        ExpandableListView list = alerts.findViewById(R.id.alert_expandable_list);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 3);
    }

    @Test
    public void optionsMenuAddsAModletAndLogsOut() {
        main();
        shadowOf(main).clickMenuItem(R.id.add_modlet);
        assertEquals(ReadyToSetUpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.item_logout);
        // Logging out completes asynchronously, so the test waits for the started activity before
        // taking it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(main.getClient().isLoggedIn());
    }
}
