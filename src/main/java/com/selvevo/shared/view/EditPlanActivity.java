/*
 * Screen for creating or editing a plan: a name, a start and end date, a set of chosen appliances
 * and weekly on/off time ranges. Each weekday gets a ScheduleTimeAdapter of 15-minute time slots.
 * Each schedule row pairs an on spinner and an off spinner on that adapter through a
 * TimeSelectListener, which claims slots with occupyRange and frees them with releaseRange.
 * Claimed ranges become ScheduleBars, kept in scheduleBars and scheduleBarMap, drawn on the
 * GraphView and later turned into on/off ScheduleEvents by inflatePlanFromUI. Done sends the plan
 * through the task manager; the task callbacks show progress, copy an edited result back into
 * planToEdit, and close the screen while the main page reloads its plan list.
 */
package com.selvevo.shared.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevia.customui.DialogUtils;
import com.gartevia.customui.GraphView;
import com.selvevo.shared.R;
import com.selvevo.shared.controller.ApplianceListAdapter;
import com.selvevo.shared.controller.PlanListAdapter;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskManager;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.model.Appliance;
import com.selvevo.shared.model.Plan;
import com.selvevo.shared.model.ScheduleEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;

public class EditPlanActivity extends BaseActivity implements SelveVoTaskLauncher, GraphView.GraphViewListener {

	/**
	 * Task kinds passed as the first parameter to requestTask and read back in doTask and
	 * onTaskPostExecute to pick the client call and how the result is handled.
	 */
	public static enum PlanTask implements SelveVoTaskType {
		EDIT_PLAN, CREATE_PLAN;
	}

	/**
	 * Static, so they keep the values from the last editPlan call; planToEdit null means the
	 * screen creates a new plan instead of editing one.
	 */
	private static ApplianceListAdapter applianceListAdapter;
	private static Plan planToEdit;
	
	public static EditPlanActivity instance;
	/**
	 * True from onTaskPreExecute until the task ends in success, error or cancel.
	 */
	public static boolean isProgressDialogVisible;
	/**
	 * Result code given to the launching activity only after a successful edit; creating a plan
	 * sets no result.
	 */
	public final static int RESULT_PLAN_CHANGED = 2;
	
	private SelveVoTaskManager taskManager = new SelveVoTaskManager(this);
	/**
	 * Handle of the last requested task, used by the progress dialog's Cancel button.
	 */
	private SelveVoTaskManager.SelveVoTask curTask;
	private EditText planNameField;
	private EditText planStartDateField;
	private EditText planEndDateField;
	private GraphView graphView;
	private Drawable planBarOnDrawable;
	private ProgressDialog progressDialog;

	private SimpleDateFormat simpleHHmmFormat = new SimpleDateFormat("HH:mm");
	private SimpleDateFormat planDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat planViewDateFormat = new SimpleDateFormat("MM/dd/yyyy");
	/**
	 * Only year, month and day of these are compared and saved; compare ignores the time of day.
	 */
	private Calendar startCalendar = new GregorianCalendar();
	private Calendar endCalendar = new GregorianCalendar();
	private SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEEE");
	/**
	 * Every ScheduleTimeAdapter adds itself here in its constructor, one per weekday section.
	 */
	private ArrayList<ScheduleTimeAdapter> timeAdapters = new ArrayList<ScheduleTimeAdapter>();
	private ArrayList<Appliance> chosenAppliances = new ArrayList<Appliance>();

	/**
	 * Bars for all claimed ranges, in claim order, and inflatePlanFromUI emits events in that same
	 * order; scheduleBarMap finds a bar by createScheduleBarKey so releaseRange can drop it.
	 */
	private ArrayList<ScheduleBar> scheduleBars;
	private HashMap<String, ScheduleBar> scheduleBarMap;
	
	/**
	 * The key is the day index followed by both HHmm strings, e.g. day 2 from 0800 to 1000 gives
	 * 208001000. With a one-digit day and four-digit times, two different ranges never share a
	 * key.
	 */
	private static String createScheduleBarKey(int dayOfWeek, String timeHHmmOn, String timeHHmmOff) {
		return new StringBuilder().append(dayOfWeek).append(timeHHmmOn).append(timeHHmmOff)
			.toString();
	}

	/**
	 * Stores the plan and adapter in static fields before starting, because doOnCreate reads them
	 * from there and not from the Intent; request code 0 lets the caller receive
	 * RESULT_PLAN_CHANGED.
	 */
	public static void editPlan(Activity context, Plan planToEdit, ApplianceListAdapter applianceAdapter) {
		EditPlanActivity.planToEdit = planToEdit;
		EditPlanActivity.applianceListAdapter = applianceAdapter;
		context.startActivityForResult(new Intent(context, EditPlanActivity.class), 0);
	}

	/**
	 * Applies a chosen start date: a past day is clamped to today, and the end date is pulled
	 * forward so start never passes end.
	 */
	private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			startCalendar.set(Calendar.YEAR, year);
			startCalendar.set(Calendar.MONTH, monthOfYear);
			startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			Calendar curCalendar = new GregorianCalendar();
			// On a past day the field itself is replaced by the curCalendar object; the identity
			// check below relies on this to skip a second warning after the error.
			if (compare(startCalendar, curCalendar) < 0) {
				startCalendar = curCalendar;
				showErrorDialog(R.string.past_date_sel_err);
			}
			String dateStr = planViewDateFormat.format(startCalendar.getTime());
			planStartDateField.setText(dateStr);
			// Example: choosing the 10th as start while end is the 5th shows a warning, moves end
			// to the 10th and shows it with the same text.
			if (compare(startCalendar, endCalendar) > 0) {
				if (startCalendar != curCalendar) {
					showWarningDialog(R.string.start_plan_date_err);
				}
				endCalendar.set(Calendar.YEAR, startCalendar.get(Calendar.YEAR));
				endCalendar.set(Calendar.MONTH, startCalendar.get(Calendar.MONTH));
				endCalendar.set(Calendar.DAY_OF_MONTH, startCalendar.get(Calendar.DAY_OF_MONTH));
				planEndDateField.setText(dateStr);
			}
		}
	};

	/**
	 * Mirror of startDateSetListener: a past end date becomes today, and an end before start drags
	 * start back to it.
	 */
	private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			endCalendar.set(Calendar.YEAR, year);
			endCalendar.set(Calendar.MONTH, monthOfYear);
			endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			Calendar curCalendar = new GregorianCalendar();
			if (compare(endCalendar, curCalendar) < 0) {
				endCalendar = curCalendar;
				showErrorDialog(R.string.past_date_sel_err);
			}
			String dateStr = planViewDateFormat.format(endCalendar.getTime());
			planEndDateField.setText(dateStr);
			if (compare(endCalendar, startCalendar) < 0) {
				if (endCalendar != curCalendar) {
					showWarningDialog(R.string.end_plan_date_err);
				}
				startCalendar.set(Calendar.YEAR, endCalendar.get(Calendar.YEAR));
				startCalendar.set(Calendar.MONTH, endCalendar.get(Calendar.MONTH));
				startCalendar.set(Calendar.DAY_OF_MONTH, endCalendar.get(Calendar.DAY_OF_MONTH));
				planStartDateField.setText(dateStr);
			}
		}
	};
	
	/**
	 * Spinner tags, compared by identity. INIT marks a new spinner whose first selection callback
	 * must be skipped. RESET marks a spinner without an accepted value, so the listener judges the
	 * other spinner on its own.
	 */
	private static Integer RESET_TIME_SPINNER_FLAG = new Integer(0);
	private static Integer INIT_TIME_SPINNER_FLAG = new Integer(1);
	
	/**
	 * Listener shared by the on and off spinners of one schedule row. It tracks the row's accepted
	 * positions and keeps the row in the adapter's incompleteRangeRows until a full range is
	 * claimed.
	 */
	private class TimeSelectListener implements 
		AdapterView.OnItemSelectedListener {
		
		/**
		 * -1 means no accepted position; releaseRange ignores any pair containing -1, so nothing
		 * is freed for a side that was never accepted.
		 */
		private int onTimeCurPos = -1;
		private int offTimeCurPos = 1;
			
		private Spinner onTimeSpinner;
		private Spinner offTimeSpinner;
		private ScheduleTimeAdapter timeAdapter;
		private Button addButton;
		
		public TimeSelectListener(
				Spinner onTimeSpinner, Spinner offTimeSpinner, 
				ScheduleTimeAdapter timeAdapter, Button addButton) {
			
			super();
			
			this.onTimeSpinner = onTimeSpinner;
			this.offTimeSpinner = offTimeSpinner;
			this.timeAdapter = timeAdapter;
			this.addButton = addButton;
			
			// A new row starts incomplete, which keeps the day's add button disabled until the row
			// is filled.
			timeAdapter.incompleteRangeRows.add(this);
		}
		
		public void onItemSelected(AdapterView<?> av, View v, int pos,
				long id) {
			
			// Swallows the callback fired when a new row's adapter is attached, turning INIT into
			// RESET so the next pick is checked.
			if (av.getTag() == INIT_TIME_SPINNER_FLAG) {
				av.setTag(RESET_TIME_SPINNER_FLAG);
				return;
			}
			else if (av == onTimeSpinner) {
				// The off side is not yet accepted, so this only checks that this slot and the
				// next one are free, without claiming anything.
				if (offTimeSpinner.getTag() == RESET_TIME_SPINNER_FLAG) {
					if (!timeAdapter.isValidForOnTime(pos)) {
						onTimeSpinner.setTag(RESET_TIME_SPINNER_FLAG);
						onTimeSpinner.setSelection(0);
						timeAdapter.notifyDataSetChanged();
						onTimeCurPos = -1;
						showInvalidOnTimeErr();
					}
					else {
						onTimeSpinner.setTag(null);
						timeAdapter.notifyDataSetChanged();
						onTimeCurPos = pos;
					}
				}
				else {
					// Both sides are set, so occupyRange first frees the row's old range and then
					// claims the new one. On failure the old range is already freed, so the on
					// side falls back to the placeholder and the row counts as incomplete again.
					if (!timeAdapter.occupyRange(pos, offTimeCurPos, onTimeCurPos, offTimeCurPos)) {
						onTimeSpinner.setTag(RESET_TIME_SPINNER_FLAG);
						onTimeSpinner.setSelection(0);
						timeAdapter.notifyDataSetChanged();
						onTimeCurPos = -1;
						showInvalidOnOffRangeErr();
						timeAdapter.incompleteRangeRows.add(this);
					}
					else {
						onTimeSpinner.setTag(null);
						timeAdapter.notifyDataSetChanged();
						onTimeCurPos = pos;
						timeAdapter.incompleteRangeRows.remove(this);
					}
				}
			}
			else if (av == offTimeSpinner) {
				// Mirror of the on branch, for the off spinner.
				if (onTimeSpinner.getTag() == RESET_TIME_SPINNER_FLAG) {
					if (!timeAdapter.isValidForOffTime(pos)) {
						offTimeSpinner.setTag(RESET_TIME_SPINNER_FLAG);
						offTimeSpinner.setSelection(0);
						timeAdapter.notifyDataSetChanged();
						offTimeCurPos = -1;
						showInvalidOffTimeErr();
					}
					else {
						offTimeSpinner.setTag(null);
						timeAdapter.notifyDataSetChanged();
						offTimeCurPos = pos;
					}
				}
				else {
					if (!timeAdapter.occupyRange(onTimeCurPos, pos, onTimeCurPos, offTimeCurPos)) {
						offTimeSpinner.setTag(RESET_TIME_SPINNER_FLAG);
						offTimeSpinner.setSelection(0);
						timeAdapter.notifyDataSetChanged();
						offTimeCurPos = -1;
						showInvalidOnOffRangeErr();
						timeAdapter.incompleteRangeRows.add(this);
					}
					else {
						offTimeSpinner.setTag(null);
						timeAdapter.notifyDataSetChanged();
						offTimeCurPos = pos;
						timeAdapter.incompleteRangeRows.remove(this);
					}
				}
			}
			
			// Add stays disabled while any row of this day is incomplete.
			addButton.setEnabled(timeAdapter.incompleteRangeRows.isEmpty());
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	
	/**
	 * Per-weekday model of selectable times. Position 0 is an unavailable placeholder; positions 1
	 * to 97 are 00:00 to 24:00 in 15-minute steps, so position k means (k-1)*15 minutes, e.g.
	 * position 33 is 08:00. timeAvFlags marks which positions are still free across all rows of
	 * the day.
	 */
	private class ScheduleTimeAdapter extends BaseAdapter {
		
		/**
		 * Row listeners that have no claimed range yet; since this is a set, adding the same row
		 * twice keeps one entry.
		 */
		public HashSet<Object> incompleteRangeRows = new HashSet<Object>();
		
		private TextView emptyView = new TextView(EditPlanActivity.this);
		private ArrayList<String> timeScheduleItems;
		private ArrayList<TextView> views;
		private ArrayList<View> ddViews;
		private ArrayList<Boolean> timeAvFlags = new ArrayList<Boolean>();
		private Drawable divider = getResources().getDrawable(android.R.color.transparent);
		
		private int dayOfWeek;
		
		public ScheduleTimeAdapter(int dayOfWeek) {
			
			super();
			
			timeAdapters.add(this);
			this.dayOfWeek = dayOfWeek;
			Calendar cal = new GregorianCalendar();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			// The loop runs to maxTimePoints inclusive, which gives 97 time items plus the
			// placeholder, 98 positions in all.
			final int maxTimePoints = 24*4;
			views = new ArrayList<TextView>(maxTimePoints);
			ddViews = new ArrayList<View>(views.size());
			timeScheduleItems = new ArrayList<String>(views.size());
			timeAvFlags = new ArrayList<Boolean>(views.size());
			LayoutInflater inflater = LayoutInflater.from(EditPlanActivity.this);
			SimpleDateFormat timeViewFormat = new SimpleDateFormat("h:mm a");
			SimpleDateFormat timeItemFormat = new SimpleDateFormat("HHmm");
			
			// first item is an empty, unavailable placeholder
			View dummy = inflater.inflate(R.layout.dummy, null);
			dummy.setVisibility(View.GONE);
			ddViews.add(dummy);

			views.add(emptyView);
			timeAvFlags.add(false);
			timeScheduleItems.add(null);
			
			for (int i=0; i<=maxTimePoints; i++) {
				TextView itemView = new TextView(EditPlanActivity.this);
				itemView.setSingleLine();
				View ddView = inflater.inflate(R.layout.time_schedule_item, null);
				// The last item is stored as 2400 rather than as a formatted time, and its
				// dropdown row hides the separator.
				if (i == maxTimePoints) {
					itemView.setText(R.string.end_of_day);
					timeScheduleItems.add("2400");
					ddView.findViewById(R.id.separator).setVisibility(View.GONE);
				}
				else {
					itemView.setText(timeViewFormat.format(cal.getTime()));
					timeScheduleItems.add(timeItemFormat.format(cal.getTime()));
				}
				((TextView)ddView.findViewById(R.id.time_label)).setText(itemView.getText());
				views.add(itemView);
				ddViews.add(ddView);	
				timeAvFlags.add(true);
				cal.add(Calendar.MINUTE, 15);
			}
		}
		
		/**
		 * HHmm string for a position; null for the placeholder.
		 */
		public String getItem(int position) {
			return timeScheduleItems.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Returns the prebuilt view for the position and ignores convertView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			return views.get(position);
		}

		public int getCount() {
			return views.size();
		}
		
		/**
		 * Gives the dropdown list a transparent divider, replacing it only when a different
		 * drawable object is set.
		 */
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			
			if (parent instanceof ListView) {
				ListView lv = (ListView)parent;
				if (lv.getDivider() != divider) {
					lv.setDivider(divider);
				}
			}
			return ddViews.get(position);
		}
		
		/**
		 * An on time needs its own slot and the following one free, so at least one 15-minute step
		 * remains; the last position (2400) and the placeholder never qualify.
		 */
		public boolean isValidForOnTime(int onPos) {
			return timeAvFlags.get(onPos) && (onPos < getCount()-1) && timeAvFlags.get(onPos+1);
		}
		
		/**
		 * An off time needs its own slot and the previous one free; position 0 never qualifies.
		 */
		public boolean isValidForOffTime(int offPos) {
			return timeAvFlags.get(offPos) && (offPos > 0) && timeAvFlags.get(offPos-1);
		}
		
		/**
		 * Frees curOnPos..curOffPos, then claims onPos..offPos inclusive if on comes before off
		 * and every slot in between is free. Claimed slots turn green in the dropdown, and a bar
		 * is added to the graph and to scheduleBarMap.
		 */
		public boolean occupyRange(int onPos, int offPos, int curOnPos, int curOffPos) {
			
			releaseRange(curOnPos, curOffPos);
			
			if (onPos >= offPos) {
				return false;
			}
			
			// i stops at the first taken slot, so reaching offPos+1 means the whole range was
			// free. Both ends are inclusive, so a row ending at 10:00 and another starting at
			// 10:00 conflict.
			int i = onPos;
			while (i <= offPos && timeAvFlags.get(i)) i++;
			if (i != offPos+1) {
				return false;
			}
			
			for (i=onPos; i<=offPos; i++) {
				timeAvFlags.set(i, false);
				ddViews.get(i).setBackgroundColor(0xff008800);
			}
			
			Calendar cal = new GregorianCalendar();
			
			SimpleDateFormat scheduleEventTimeFormat = new SimpleDateFormat("HHmm");
			Date dateOn = null;
			Date dateOff = null;
			try {
				dateOn = scheduleEventTimeFormat.parse(getItem(onPos));
				dateOff = scheduleEventTimeFormat.parse(getItem(offPos));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// Times become minutes since midnight for the graph's x axis, e.g. 0815 gives 495.
			cal.setTime(dateOn);
			int tOn = cal.get(Calendar.HOUR_OF_DAY)*60+cal.get(Calendar.MINUTE);
			cal.setTime(dateOff);
			// The last position is forced to 1440 instead of being read from the parsed 2400.
			int tOff = (offPos != (getCount()-1)) ? cal.get(Calendar.HOUR_OF_DAY)*60+cal.get(Calendar.MINUTE) : 24*60;

			// SUNDAY plus the day index gives the weekday whose full name is stored in the bar;
			// index 0 is Sunday.
			cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY+dayOfWeek);
			// Day index 0 is drawn in the top band: dayPos 6 gives a bar from 6.2 to 6.8 around
			// the 6.5 label.
			int dayPos = 6-dayOfWeek;
			ScheduleBar bar = new ScheduleBar(tOn, dayPos+0.8f, tOff, dayPos+0.2f, 
					dayOfWeekFormat.format(cal.getTime()), getItem(onPos), getItem(offPos));
			scheduleBars.add(bar);
			scheduleBarMap.put(createScheduleBarKey(this.dayOfWeek, getItem(onPos), getItem(offPos)), bar);
			graphView.setBarValues(scheduleBars.toArray(new GraphView.BarValue[scheduleBars.size()]), 
					planBarOnDrawable, true);
			return true;
		}
		
		/**
		 * Returns -1 for a time that is not on the 15-minute grid.
		 */
		public int getItemPos(String timeHHmm) {
			return timeScheduleItems.indexOf(timeHHmm);
		}
		
		/**
		 * Marks the range free, turns its dropdown rows white, removes the bar registered for
		 * exactly these positions and redraws the graph.
		 */
		public void releaseRange(int onPos, int offPos) {
			
			if (onPos == -1 || offPos == -1) {
				return;
			}
			
			for (int i=onPos; i<=offPos; i++) {
				timeAvFlags.set(i, true);
				ddViews.get(i).setBackgroundColor(0xffffffff);
			}
			
			scheduleBars.remove(scheduleBarMap.remove(createScheduleBarKey(this.dayOfWeek, getItem(onPos), getItem(offPos))));
			graphView.setBarValues(scheduleBars.toArray(new GraphView.BarValue[scheduleBars.size()]), 
					planBarOnDrawable, true);
		}
		
	}

	/**
	 * Sets up the graph and the date fields. In edit mode it loads the plan's dates and groups its
	 * events by weekday. It then adds one section per weekday to the schedule table, with a row
	 * for each loaded on/off pair and an add button.
	 */
	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		setContentView(R.layout.edit_plan);
		
		instance = this;
		isProgressDialogVisible = false;
		
		graphView = findViewById(R.id.schedules_graph);
		graphView.setDrawingCacheEnabled(true);
		// The x axis spans the 1440 minutes of a day and the y axis the 7 days. Left labels sit at
		// band centers from 6.5 down to 0.5, so the first entry of the week array is drawn at the
		// top.
		graphView.setXAxisLength(24*60);
		graphView.setGridColor(Color.LTGRAY);
		graphView.setAxisColor(Color.GRAY);
		graphView.setBottomCountLabelStyle(Typeface.DEFAULT, 12, Color.DKGRAY, 4, true);
		graphView.setGridVLineCount(6);
		graphView.setGridHLineCount(7);
		graphView.setYAxisLength(7);
		graphView.setLeftCountLabels(getResources().getStringArray(R.array.week), Typeface.DEFAULT_BOLD, 10, Color.DKGRAY, 3, 0, GraphView.LRCountLabelVertAlign.CENTER, true, 
				new float[] {6.5f, 5.5f, 4.5f, 3.5f, 2.5f, 1.5f, 0.5f}, 7);
		graphView.setListener(this);
		
		// Seven labels cover 0 to 24 hours in 4-hour steps, matching the 6 vertical grid lines.
		String[] dayTimeLabels = {"12am", "4am", "8am", "12pm", "4pm", "8pm", "12am"};
		graphView.setBottomCountLabels(dayTimeLabels, Typeface.DEFAULT, 10, Color.DKGRAY, 3, true, null, 0);
		graphView.setTopCountLabels(dayTimeLabels, Typeface.DEFAULT, 10, Color.DKGRAY, 3, true, null, 0);
		
		planBarOnDrawable = getResources().getDrawable(R.drawable.schedule_bar_on);

		SparseArray<ArrayList<ScheduleEvent>> dayOfWeekToEventMap = null;
		
		planNameField = findViewById(R.id.plan_name);
		planStartDateField = findViewById(R.id.plan_start_date);
		planStartDateField.requestFocus();
		planEndDateField = findViewById(R.id.plan_end_date);
		planStartDateField.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DatePickerDialog(EditPlanActivity.this,
						startDateSetListener, 
						startCalendar.get(Calendar.YEAR), 
						startCalendar.get(Calendar.MONTH), 
						startCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		planEndDateField.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DatePickerDialog(EditPlanActivity.this,
						endDateSetListener, 
						endCalendar.get(Calendar.YEAR), 
						endCalendar.get(Calendar.MONTH), 
						endCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		scheduleBars = new ArrayList<ScheduleBar>();
		scheduleBarMap = new HashMap<String, ScheduleBar>();
		// Edit mode copies the plan's appliances and dates; in create mode both calendars keep
		// today's date.
		if (planToEdit != null) {
			for (Appliance app : planToEdit.appliances) {
				chosenAppliances.add(app);
			}
			try {
				startCalendar.setTime(planDateFormat.parse(planToEdit.startDate));
				endCalendar.setTime(planDateFormat.parse(planToEdit.endDate));
			} catch (Exception e) {
				e.printStackTrace();
			}
			Calendar cal = new GregorianCalendar();
			ScheduleEvent[] events = planToEdit.scheduleEvents;
			dayOfWeekToEventMap = new SparseArray<ArrayList<ScheduleEvent>>();
			int j = 0;
			try {
				// group events by day as on/off pairs; a missing off event ends the day
				while (j < events.length) {
					try {
						cal.setTime(dayOfWeekFormat.parse(events[j].dayOfWeek));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Day key 0 is Sunday, matching the ScheduleTimeAdapter index used below; if
					// the day name fails to parse, cal keeps its earlier value.
					int dayOfWeekKey = cal.get(Calendar.DAY_OF_WEEK)-Calendar.SUNDAY; 
					if (dayOfWeekToEventMap.indexOfKey(dayOfWeekKey) < 0) {
						dayOfWeekToEventMap.put(dayOfWeekKey, new ArrayList<ScheduleEvent>());
					}
					ArrayList<ScheduleEvent> eventsForDay = dayOfWeekToEventMap.get(dayOfWeekKey);
					eventsForDay.add(events[j]);
					// Example: on Mon 0800, off Mon 1000, on Tue 0900 gives Monday 0800 and 1000,
					// and Tuesday 0900 with an added off at 2400.
					if (j+1 == events.length || events[j+1].isPoweredOn) {
						eventsForDay.add(new ScheduleEvent(false, events[j].dayOfWeek, "2400"));
						j++;
					}
					else {
						eventsForDay.add(events[j+1]);
						j+=2;
					}
				}
			}
			catch (Exception ex) {
				// Any failure while grouping, such as a null event array, aborts loading: the
				// table is not built, and the alert's OK closes the screen.
				DialogUtils.createAlertDialog(this, R.string.invalid_plan_schedule_event_list, R.drawable.icon_err, R.string.error, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}, R.string.ok, null, 0, null, 0).show();
				return;
			}
			planNameField.setText(planToEdit.name);
			planStartDateField.setText(planViewDateFormat.format(startCalendar.getTime()));
			planEndDateField.setText(planViewDateFormat.format(endCalendar.getTime()));
		}
		
		// Opens a multi-choice list over the shared appliance adapter with chosenAppliances
		// pre-checked; OK replaces the choice with the checked items, and Cancel keeps it.
		findViewById(R.id.apps_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				final AlertDialog.Builder builder = new AlertDialog.Builder(EditPlanActivity.this);
				final ListView applianceList = (ListView)LayoutInflater.from(EditPlanActivity.this).inflate(R.layout.appliance_for_schedule_list, null);
				applianceList.setAdapter(applianceListAdapter);
				applianceList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				for (Appliance app : chosenAppliances) {
					applianceList.setItemChecked(applianceListAdapter.getTablePositionByApplianceId(app.id), true);
				}
				
				builder
					.setTitle(R.string.check_appliances)
				   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   chosenAppliances.clear();
	            		   for (int i=0; i<applianceList.getCount(); i++) {
	            			   if (applianceList.isItemChecked(i)) {
	            				   chosenAppliances.add(applianceListAdapter.getItem(i));
	            			   }
	            		   }
		               }
		           })
		           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		                }
		           });
				AlertDialog alertDialog = builder.create();
				alertDialog.setView(applianceList, 0, 0, 0, 0);
				alertDialog.show();
			}
		});
		
		findViewById(R.id.done_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only an empty name blocks saving; whether planToEdit is set decides between edit
				// and create.
				if (planNameField.length() == 0) {
					showErrorDialog(R.string.empty_plan_name_err);
					return;
				}
				
				Plan tmpPlan = inflatePlanFromUI();
				
				if (planToEdit != null) {
					requestTask(PlanTask.EDIT_PLAN, tmpPlan);
				}
				else {
					requestTask(PlanTask.CREATE_PLAN, tmpPlan);
				}
			}

		});
		
		final LayoutInflater layoutInflater = LayoutInflater.from(this);
		final TableLayout scheduleTable = findViewById(R.id.schedule_table);
		final String[] weekDays = getResources().getStringArray(R.array.week); 
		// For each weekday the table receives a label, then the rows of any loaded ranges, then
		// the add controls; day index i keys both the adapter and the loaded events.
		for (int i=0; i<weekDays.length; i++) {
			
			View addRowCtrls =  layoutInflater.inflate(R.layout.schedule_row_add_ctrl, null);
			TextView dayOfWeekLabel = (TextView)layoutInflater.inflate(R.layout.day_of_week_label, null);
			dayOfWeekLabel.setText(weekDays[i]);
			scheduleTable.addView(dayOfWeekLabel);
			
			final ScheduleTimeAdapter timeAdapter = new ScheduleTimeAdapter(i);
			final Button addScheduleBtn = addRowCtrls.findViewById(R.id.add_schedule_btn);
			
			if (dayOfWeekToEventMap != null) {
				
				ArrayList<ScheduleEvent> initEvents = dayOfWeekToEventMap.get(i); 
				if (initEvents != null) {
				
					// Events come in on/off pairs, so j steps by two.
					for (int j=0; j<initEvents.size(); j+=2) {

						int onPos = timeAdapter.getItemPos(initEvents.get(j).timeOfDay);
						int offPos = timeAdapter.getItemPos(initEvents.get(j+1).timeOfDay);
						
						final TableRow scheduleRow = (TableRow)layoutInflater.inflate(R.layout.schedule_row, null);
						Spinner onTimeSpinner = scheduleRow.findViewById(R.id.on_time_spinner);
						// Both spinners start as RESET, so the callbacks from these selections run
						// through the listener's checks instead of being skipped, letting it
						// accept and claim the loaded range.
						onTimeSpinner.setTag(RESET_TIME_SPINNER_FLAG);
						onTimeSpinner.setAdapter(timeAdapter);
						onTimeSpinner.setSelection(onPos);
						Spinner offTimeSpinner = scheduleRow.findViewById(R.id.off_time_spinner);
						offTimeSpinner.setTag(RESET_TIME_SPINNER_FLAG);
						offTimeSpinner.setAdapter(timeAdapter);
						offTimeSpinner.setSelection(offPos);
						
						final TimeSelectListener timeSelectListener = new TimeSelectListener(onTimeSpinner, offTimeSpinner, timeAdapter, addScheduleBtn);
						onTimeSpinner.setOnItemSelectedListener(timeSelectListener);
						offTimeSpinner.setOnItemSelectedListener(timeSelectListener);
						
						scheduleTable.addView(scheduleRow);
						
						ImageButton removeScheduleRowBtn = scheduleRow.findViewById(R.id.remove_shedule_row_btn);
						// Removing a row frees its claimed range and bar and drops it from the
						// incomplete set, which may re-enable the add button.
						removeScheduleRowBtn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								scheduleTable.removeView(scheduleRow);
								timeAdapter.releaseRange(timeSelectListener.onTimeCurPos, timeSelectListener.offTimeCurPos);
								timeAdapter.incompleteRangeRows.remove(timeSelectListener);
								addScheduleBtn.setEnabled(timeAdapter.incompleteRangeRows.isEmpty());
							}
						});
						
					}
				}
			}
			scheduleTable.addView(addRowCtrls);
			
			addScheduleBtn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// Inserts a new empty row just above the add controls row (the button's
					// parent) and keeps the button disabled until that row holds a claimed range.
					addScheduleBtn.setEnabled(false);
					int insertIdx = scheduleTable.indexOfChild((View)(v.getParent()));
					final TableRow addScheduleRow = (TableRow)layoutInflater.inflate(R.layout.schedule_row, null);
					scheduleTable.addView(addScheduleRow, insertIdx);
					Spinner onTimeSpinner = addScheduleRow.findViewById(R.id.on_time_spinner);
					// INIT makes the listener ignore the callback fired by setAdapter.
					onTimeSpinner.setTag(INIT_TIME_SPINNER_FLAG);
					onTimeSpinner.setAdapter(timeAdapter);
					Spinner offTimeSpinner = addScheduleRow.findViewById(R.id.off_time_spinner);
					offTimeSpinner.setTag(INIT_TIME_SPINNER_FLAG);
					offTimeSpinner.setAdapter(timeAdapter);
					
					final TimeSelectListener timeSelectListener = new TimeSelectListener(onTimeSpinner, offTimeSpinner, timeAdapter, addScheduleBtn);
					onTimeSpinner.setOnItemSelectedListener(timeSelectListener);
					offTimeSpinner.setOnItemSelectedListener(timeSelectListener);
					
					ImageButton removeScheduleRowBtn = addScheduleRow.findViewById(R.id.remove_shedule_row_btn);
					removeScheduleRowBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							scheduleTable.removeView(addScheduleRow);
							timeAdapter.releaseRange(timeSelectListener.onTimeCurPos, timeSelectListener.offTimeCurPos);
							timeAdapter.incompleteRangeRows.remove(timeSelectListener);
							addScheduleBtn.setEnabled(timeAdapter.incompleteRangeRows.isEmpty());
						}
					});
				}
			});
		}
	}
	
	/**
	 * Builds a new Plan from the fields. Schedule events are one on/off pair per claimed row
	 * range, taken from the rows' bars. No appliances gives an empty array, not null.
	 */
	private Plan inflatePlanFromUI() {
		
		Plan tmpPlan = new Plan();
		if (planToEdit != null) {
			// In edit mode id, priority and description carry over, since the screen has no fields
			// for them.
			tmpPlan.id = planToEdit.id;
			tmpPlan.priority = planToEdit.priority;
			tmpPlan.description = planToEdit.description;
		}
		tmpPlan.name = planNameField.getText().toString(); 
		tmpPlan.startDate = planDateFormat.format(startCalendar.getTime());
		tmpPlan.endDate = planDateFormat.format(endCalendar.getTime());
		// Each bar yields an on event followed by its off event, using the weekday name and HHmm
		// strings stored in the bar.
		tmpPlan.scheduleEvents = new ScheduleEvent[scheduleBars.size()*2];
		for (int i=0; i<scheduleBars.size(); i++) {
			ScheduleBar bar = scheduleBars.get(i);
			tmpPlan.scheduleEvents[2*i] = new ScheduleEvent(true, bar.dayOfWeek, bar.onTime);
			tmpPlan.scheduleEvents[2*i+1] = new ScheduleEvent(false, bar.dayOfWeek, bar.offTime);
		}
		if (!chosenAppliances.isEmpty()) {
			tmpPlan.appliances = new Appliance[chosenAppliances.size()];
			chosenAppliances.toArray(tmpPlan.appliances);
		}
		else {
			tmpPlan.appliances = new Appliance[0];
		}
		return tmpPlan;
	}
	
	/**
	 * Graph bar that also keeps the weekday name and HHmm strings needed to rebuild schedule
	 * events.
	 */
	private class ScheduleBar extends GraphView.BarValue {
		
		String dayOfWeek;
		String onTime;
		String offTime;
		
		public ScheduleBar(float left, float top, float right, float bottom, String dayOfWeek, String onTime, String offTime) {
			super(left, top, right, bottom);
			this.dayOfWeek = dayOfWeek;
			this.onTime = onTime;
			this.offTime = offTime;
		}
	}

	/**
	 * Shows the clicked bar's time range as a toast.
	 */
	public void barClicked(GraphView.BarValue bar) {
		
		// bar.left and bar.right are minutes since midnight; e.g. left 495 gives 8 hours and 15
		// minutes.
		int tOnH = (int) bar.left/60;
		int tOnM = (int) bar.left-tOnH*60;
		int tOffH = (int)bar.right/60;
		int tOffM = (int)bar.right-tOnH*60;
	
		Date dateOn = new Date();
		dateOn.setMinutes(tOnM);
		dateOn.setHours(tOnH);
		Date dateOff = new Date();
		dateOff.setMinutes(tOffM);
		dateOff.setHours(tOffH);
		
		// A bar ending at 1440 minutes is shown as 24:00 instead of formatting hour 24.
		Toast.makeText(this, 
				new StringBuilder().append(simpleHHmmFormat.format(dateOn))
					.append("-").append((tOffH == 24) ? "24:00" : simpleHHmmFormat.format(dateOff))
				.toString(), 
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Orders two calendars by year, then month, then day of month, ignoring the time of day. Only
	 * the sign matters to callers, e.g. March 5 against March 9 gives -4.
	 */
	public int compare(Calendar c1, Calendar c2) {
		return c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR) ? c1.get(Calendar.YEAR)-c2.get(Calendar.YEAR) : 
			(c1.get(Calendar.MONTH) != c2.get(Calendar.MONTH) ? c1.get(Calendar.MONTH)-c2.get(Calendar.MONTH) :
			(c1.get(Calendar.DAY_OF_MONTH)-c2.get(Calendar.DAY_OF_MONTH)));  
	}
	
	private void showInvalidOnTimeErr() {
	}
	
	private void showInvalidOnOffRangeErr() {
	}
	
	private void showInvalidOffTimeErr() {
	}
	
	private boolean containsIncompleteSchedules() {
		if (timeAdapters.isEmpty()) {
			return false;
		}
		for (ScheduleTimeAdapter ta : timeAdapters) {
			if (!ta.incompleteRangeRows.isEmpty()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation when the plan built from the fields is not equal, by
		// Plan.equals, to planToEdit; Yes closes without saving and No keeps editing. Any other
		// key gets the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (!inflatePlanFromUI().equals(planToEdit))) {
			DialogUtils.createAlertDialog(this, 
					R.string.plan_updates_warn, 
					R.drawable.icon_warn, 
					R.string.warning, 
					0, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}, 
					R.string.yes, 
					null, 
					R.string.no, 
					null, 
					0).show();

		    return true;
		}
		else {
		    return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * params[0] is the PlanTask and params[1] the Plan given to requestTask; the return value of
	 * the matching client call becomes the result.
	 */
	public Object doTask(Object... params) throws Exception {
		Plan result = null;
		PlanTask task = ((PlanTask)params[0]);
		switch (task) {
		case EDIT_PLAN: 
			result = getClient().editPlan((Plan)params[1]);
			break;
		case CREATE_PLAN: 
			result = getClient().createPlan((Plan)params[1]);
			break;
		}
		return result;
	}

	public SelveVoTaskLauncherListener getListener() {
		return null;
	}

	public void setListener(SelveVoTaskLauncherListener listener) {
	}

	/**
	 * Cancel closes the screen and reloads the main plan list, the same as after success.
	 */
	public void onTaskCanceled() {
		isProgressDialogVisible = false;
		closeAndRefreshGrid();
	}
	
	/**
	 * Closes this screen and asks the main page's plan list adapter to fetch all plans again.
	 */
	public void closeAndRefreshGrid(){
		finish();
		MainControlPageActivity.getInstance().plansListAdapter.requestTask(PlanListAdapter.PlansTask.GET_ALL_PLANS);
	}

	/**
	 * Shows the error's message in a dialog whose OK also closes the screen and refreshes the
	 * list.
	 */
	public void onTaskError(Throwable e, Object... params) {
		progressDialog.hide();
		isProgressDialogVisible = false;
		showPlanDialog(e.getMessage(), "Error", R.drawable.icon_err);
	}
	
	/**
	 * Returns null without showing anything when the screen is already finishing; otherwise the OK
	 * button dismisses the dialog and calls closeAndRefreshGrid.
	 */
	public AlertDialog showPlanDialog(String mess,String title, int iconID) {
		AlertDialog dialog = null;
		if(!this.isFinishing()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(mess)
					   .setTitle(title)
					   .setIcon(iconID)
					   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									closeAndRefreshGrid();
									
								}
					   });
			dialog = builder.create();
			dialog.show();
		}
		return dialog;
	}
	
	public void onTaskPostExecute(Object result, Object... params) {
		
		// For an edit, the response fields are copied into the shared planToEdit object, so the
		// caller holding that object sees the saved values.
		PlanTask task = (PlanTask)params[0];
		switch (task) {
		case EDIT_PLAN: 
			Plan respPlan = (Plan)result;
			planToEdit.startDate = respPlan.startDate;
			planToEdit.endDate = respPlan.endDate;
			planToEdit.appliances = respPlan.appliances;
			planToEdit.description = respPlan.description;
			planToEdit.scheduleEvents = respPlan.scheduleEvents;
			planToEdit.id = respPlan.id;
			planToEdit.name = respPlan.name;
			planToEdit.priority = respPlan.priority;
			setResult(RESULT_PLAN_CHANGED);
			break;
		}
	
		progressDialog.hide();
		isProgressDialogVisible = false;
		showPlanDialog("plan saved.", "Plan Edit", R.drawable.icon_ok);
	}

	/**
	 * Builds a fresh progress dialog for each task that back does not dismiss; its Cancel button
	 * cancels curTask, the task recorded by requestTask.
	 */
	public void onTaskPreExecute(Object... params) {
		isProgressDialogVisible = true;
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(R.string.please_wait));

	    progressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface d, int which) {
	        	if(curTask != null)
	        		curTask.cancel();
	        }
	    });
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public void onTaskProgressUpdate(Object... values) {
		
	}

	public void requestTask(Object... params) {
		// Keeps the returned task so the progress dialog can cancel it.
		curTask = taskManager.requestTask(params);
	}

}
