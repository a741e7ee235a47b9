/*
 * Drives the plan screens of the signed-in main activity as a user would, then checks both what
 * the screens show and what the server holds afterwards. plans() shows the plans tab and
 * openPlan() opens one of its rows in EditPlanActivity. table() reads that editor's week as a list
 * of day captions, ranges and "+" controls, and addRange() edits it. saveAndConfirm() presses done
 * and accepts the "plan saved." dialog, after which serverPlan() and events() read the stored plan
 * back through main's client. Because the helpers use main, the tests that call them call open()
 * first.
 */
package com.selvevo.shared.maincontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.PlanListAdapter;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskManager;
import com.selvevo.shared.model.Plan;
import com.selvevo.shared.model.ScheduleEvent;
import com.selvevo.shared.view.EditPlanActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PlansTest extends MainControlTestBase {

    /**
     * Shows the plans tab and lets runFor(50) pass so the list's rows exist; callers run it again
     * to find the list anew after a reload.
     */
    private ListView plans() {
        main.findViewById(R.id.nav_plans).performClick();
        runFor(50);
        return page(R.id.nav_plans).findViewById(R.id.plan_list);
    }

    /**
     * Passes pos as both the position and the id, then takes the EditPlanActivity that main
     * started; runFor(100) gives the editor time to fill its fields and table before callers read
     * them.
     */
    private EditPlanActivity openPlan(int pos) {
        ListView list = plans();
        list.performItemClick(list.getChildAt(pos), pos, pos);
        EditPlanActivity edit = started(main, EditPlanActivity.class);
        runFor(100);
        return edit;
    }

    /** The table's rows as the user reads them: day captions, "on-off" rows, "+" for each add control. */
    private static List<String> table(EditPlanActivity edit) {
        TableLayout t = edit.findViewById(R.id.schedule_table);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < t.getChildCount(); i++) {
            View row = t.getChildAt(i);
            Spinner on = row.findViewById(R.id.on_time_spinner);
            // A bare TextView is a day caption and a row holding an on-time spinner is a range;
            // any other row reads as "+", so a new kind of row would read as "+" too.
            if (row instanceof TextView) out.add(((TextView) row).getText().toString());
            else if (on != null) out.add(on.getSelectedItem() + "-" + ((Spinner) row.findViewById(R.id.off_time_spinner)).getSelectedItem());
            else out.add("+");
        }
        return out;
    }

    /** Adds a row under the day's caption and picks its times, as the user does in the spinners. */
    private static void addRange(EditPlanActivity edit, String day, int onPos, int offPos) {
        List<String> rows = table(edit);
        // Walks from just past the caption over the day's ranges to its "+": for "Tuesday" in an
        // empty week, indexOf gives 4 and row 5 is already "+". A day not in the table gives -1,
        // so the walk starts at row 0 and ends under Sunday.
        int add = rows.indexOf(day) + 1;
        while (!rows.get(add).equals("+")) add++;
        TableLayout t = edit.findViewById(R.id.schedule_table);
        t.getChildAt(add).findViewById(R.id.add_schedule_btn).performClick();
        runFor(50);
        // Reads the row again at the same index: the new range is expected where the add control
        // stood, and its spinners are set below.
        View row = t.getChildAt(add);
        ((Spinner) row.findViewById(R.id.on_time_spinner)).setSelection(onPos);
        runFor(50);
        ((Spinner) row.findViewById(R.id.off_time_spinner)).setSelection(offPos);
        runFor(50);
    }

    private static void saveAndConfirm(EditPlanActivity edit) {
        edit.findViewById(R.id.done_btn).performClick();
        // Waits for this exact message, so an earlier dialog, such as an error, is not taken for a
        // successful save.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "plan saved.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(10);
        assertTrue(edit.isFinishing());
    }

    private static List<String> events(Plan p) {
        List<String> out = new ArrayList<>();
        // Keeps the events in their stored order, so comparisons with this list also check that
        // order.
        for (ScheduleEvent e : p.scheduleEvents) out.add((e.isPoweredOn ? "on " : "off ") + e.dayOfWeek + " " + e.timeOfDay);
        return out;
    }

    private Plan serverPlan(String name) throws Exception {
        // Fetches the plans anew on every call and returns the first exact name match.
        for (Plan p : main.getClient().getPlans()) {
            if (p.name.equals(name)) return p;
        }
        throw new AssertionError("no plan " + name);
    }

    @Test
    public void aPlanOpensWithItsWeekAndSavesScheduleEdits() throws Exception {
        open(EMAIL, PASSWORD);
        assertEquals("(2)", text(page(R.id.nav_plans), R.id.plan_count));
        EditPlanActivity edit = openPlan(0);
        assertEquals("Weekday cooling", ((TextView) edit.findViewById(R.id.plan_name)).getText().toString());
        assertEquals("05/01/2024", ((TextView) edit.findViewById(R.id.plan_start_date)).getText().toString());
        // every day has its caption and its add control; the plan's ranges sit under their days
        assertEquals(List.of("Sunday", "+", "Monday", "1600-2300", "+", "Tuesday", "+", "Wednesday", "1600-2300", "+",
                "Thursday", "+", "Friday", "1530-2400", "+", "Saturday", "+"), table(edit));

        // drop Wednesday, add Sunday 08:00-09:00, rename, save
        TableLayout t = edit.findViewById(R.id.schedule_table);
        // The row after the Wednesday caption is that day's only range.
        t.getChildAt(table(edit).indexOf("Wednesday") + 1).findViewById(R.id.remove_shedule_row_btn).performClick();
        // Spinner positions 33 and 37, which the saved plan below shows as 0800 and 0900.
        addRange(edit, "Sunday", 33, 37);
        ((TextView) edit.findViewById(R.id.plan_name)).setText("Cooling");
        saveAndConfirm(edit);

        // The description, never touched in the editor, survives the save, and the new Sunday
        // range is stored after the existing days rather than in week order.
        Plan saved = serverPlan("Cooling");
        assertEquals("Cool the living room before we get home", saved.description);
        assertEquals(List.of("on Monday 1600", "off Monday 2300", "on Friday 1530", "off Friday 2400",
                "on Sunday 0800", "off Sunday 0900"), events(saved));
        // the list reloads, and the plan opens again with the saved week
        waitFor(() -> plans().getChildCount() > 0 && text(plans().getChildAt(0), R.id.list_item_text1).equals("Cooling"));
        EditPlanActivity again = openPlan(0);
        // Sunday comes first although it was saved last, because the table lays ranges out by day.
        assertEquals(List.of("Sunday", "0800-0900", "+", "Monday", "1600-2300", "+", "Tuesday", "+", "Wednesday", "+",
                "Thursday", "+", "Friday", "1530-2400", "+", "Saturday", "+"), table(again));
    }

    @Test
    public void aNewPlanIsCreatedWithItsAppliancesAndSchedule() throws Exception {
        open(EMAIL, PASSWORD);
        plans();
        page(R.id.nav_plans).findViewById(R.id.new_plan).performClick();
        EditPlanActivity edit = started(main, EditPlanActivity.class);
        runFor(100);
        assertEquals(List.of("Sunday", "+", "Monday", "+", "Tuesday", "+", "Wednesday", "+", "Thursday", "+",
                "Friday", "+", "Saturday", "+"), table(edit));

        // no name: refused
        edit.findViewById(R.id.done_btn).performClick();
        // An empty name brings up this message instead of saving, and the same editor stays in use
        // for the retry below.
        assertEquals(edit.getString(R.string.empty_plan_name_err),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        ((TextView) edit.findViewById(R.id.plan_name)).setText("Evenings");
        // Positions 73 and 89, stored below as 1800 and 2200.
        addRange(edit, "Tuesday", 73, 89);
        edit.findViewById(R.id.apps_btn).performClick();
        AlertDialog apps = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = apps.findViewById(R.id.appliance_for_schedule_list);
        // The third appliance in the list, which the saved plan shows as its only appliance, the
        // desk lamp.
        choices.setItemChecked(2, true);
        apps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(10);
        saveAndConfirm(edit);

        Plan created = serverPlan("Evenings");
        assertEquals(3, main.getClient().getPlans().length);
        assertEquals(1, created.appliances.length);
        assertEquals("Desk lamp", created.appliances[0].name);
        assertEquals(List.of("on Tuesday 1800", "off Tuesday 2200"), events(created));
        waitFor(() -> text(page(R.id.nav_plans), R.id.plan_count).equals("(3)"));
    }

    private static void back(EditPlanActivity edit) {
        // Sends the down event and then the up event, which together make one full back press.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backWarnsOnlyWhenThePlanWasChangedWhateverTheOrderOfItsEvents() throws Exception {
        open(EMAIL, PASSWORD);
        Plan office = serverPlan("Office hours");
        Collections.rotate(Arrays.asList(office.scheduleEvents), 2); // Thursday first
        // Stores the rotated events on the server, so this plan now differs from its first load
        // only in the order of its events.
        main.getClient().editPlan(office);
        plans();
        page(R.id.nav_plans).findViewById(R.id.update_plans).performClick();
        // Waits until the refreshed adapter holds the reordered copy, so that openPlan(1) edits
        // that copy.
        waitFor(() -> main.plansListAdapter.getCount() == 2 && main.plansListAdapter.getItem(1).scheduleEvents[0].dayOfWeek.equals("Thursday"));

        EditPlanActivity edit = openPlan(1);
        back(edit);
        // Left without edits, the editor finishes and shows no warning, even though its events
        // arrived in another order.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(edit.isFinishing());

        edit = openPlan(1);
        ((TextView) edit.findViewById(R.id.plan_name)).setText("Office");
        back(edit);
        assertEquals(edit.getString(R.string.plan_updates_warn),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void aFailedSaveShowsTheServersMessageUnderAnErrorTitle() {
        open(EMAIL, PASSWORD);
        plans();
        // Changes only the adapter's copy of the plan, so the save sends an id the server does not
        // have.
        main.plansListAdapter.getItem(1).id = 99; // gone from the server meanwhile
        EditPlanActivity edit = openPlan(1);
        edit.findViewById(R.id.done_btn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("Unknown plan: 99", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void aFailedTaskReachesItsLauncherWithoutAListener() {
        Throwable[] told = new Throwable[1];
        SelveVoTaskLauncher launcher = new SelveVoTaskLauncher() {
            @Override
            public void requestTask(Object... params) {
            }

            @Override
            public Object doTask(Object... params) throws Exception {
                throw new Exception("server down");
            }

            @Override
            public void onTaskError(Throwable e, Object... params) {
                told[0] = e;
            }

            @Override
            public void setListener(SelveVoTaskLauncherListener listener) {
            }

            // With no listener set, the error can reach only the launcher's own onTaskError.
            @Override
            public SelveVoTaskLauncherListener getListener() {
                return null;
            }
        };
        // doTask ignores its arguments and throws, and the wait ends once onTaskError has stored
        // the exception it received.
        new SelveVoTaskManager(launcher).requestTask(PlanListAdapter.PlansTask.GET_ALL_PLANS);
        waitFor(() -> told[0] != null);
        assertEquals("server down", told[0].getMessage());
    }
}
