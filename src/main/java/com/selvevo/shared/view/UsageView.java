/*
 * Runs the usage tab: it binds the usage page layout, sets up a power graph and day, week and
 * month toggle buttons, and sizes and rearranges the page for the current orientation. A period
 * click goes through performClickAction and selectTimePeriodButton, which store the period on the
 * shared appliance list adapter and request readings. The adapter then reports back through the
 * listener registered in _init, which shows loading state, errors or a redrawn graph. State is
 * shared through the static s_instance and the static toggle buttons, so init must run before
 * performClickAction or onConfigurationChanged is used.
 */
package com.selvevo.shared.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.gartevia.customui.GraphView;
import com.gartevia.customui.LinearListView;
import com.selvevo.shared.R;
import com.selvevo.shared.communication.SelveVoClient.TimePeriod;
import com.selvevo.shared.controller.ApplianceListAdapter.ApplianceTask;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.model.CustomFonts;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.model.CustomToggleButton;
import com.selvevo.shared.model.Reading;
import com.selvevo.shared.model.ReadingList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Used as a single instance held in s_instance; it also serves as the click listener for the
 * refresh button.
 */
public class UsageView implements View.OnClickListener {

	/**
	 * Style and font index passed to CustomFonts.getCustomFont to build the graph typeface.
	 */
	private static final int regular = Typeface.NORMAL;
	private static final int PT_SANS = 0;
	
	private View loadingBar;
	private CustomTextView loadingText;
	private View usagePage;
	private View graphCont;
	private final int graphTextSz = 16;
	private final float lineWidth = 2;
	/**
	 * Kept as a float so max/yAxisLabelCount divides without truncation; the label loop runs from
	 * 0 to 4 inclusive, which gives five labels.
	 */
	private final float yAxisLabelCount = 4;
	private final int graphLeftAxisLabelPadding = 10;
	private final int graphBottomAxisLabelPadding = 20;
	private final int graphLeftAxisTitlePadding = 10;
	private Context _context;
	private Typeface graphTypeFace;
	
	private LinearLayout usagePageParent;
	private ScrollView usageLandscapeScroll;
	private LinearLayout usageContentView;
	private ScrollView usageDevListScroll;
	private RelativeLayout usageTabDeviceListCont;
	
	
	/**
	 * Static so the static performClickAction can reach them; they are assigned in _init and read
	 * again when readings are requested after appliances load.
	 */
	private static CustomToggleButton dayButton, weekButton, monthButton;
	/**
	 * Number of equal bottom-axis intervals for the period being drawn; the bottom label array
	 * holds one more entry than this, one per interval boundary.
	 */
	private int hGridLabels;
	
	/**
	 * Created lazily by init; the static orientation methods do nothing while it is null.
	 */
	static UsageView s_instance = null;
	View usageTab;
	
	/**
	 * Maps the period to its toggle and the two toggles that must be unchecked, then applies the
	 * selection; triggerSummaryChange is only forwarded.
	 */
	public static void performClickAction(TimePeriod period, boolean triggerSummaryChange) {
		final CustomToggleButton selectedButton;
		final ArrayList<CustomToggleButton> otherbuttons = new ArrayList<CustomToggleButton>();
		
		switch (period) {
		case DAY:
			selectedButton = dayButton;
			otherbuttons.add(weekButton);
			otherbuttons.add(monthButton);
			break;

		case WEEK:
			selectedButton = weekButton;
			otherbuttons.add(dayButton);
			otherbuttons.add(monthButton);
			break;

		case MONTH:
			selectedButton = monthButton;
			otherbuttons.add(dayButton);
			otherbuttons.add(weekButton);
			break;

		default:
			selectedButton = null;
			break;
		}
		selectTimePeriodButton(selectedButton, period, otherbuttons, triggerSummaryChange);
	}

	/**
	 * Every call issues a fresh readings request, even when the period is already selected. When
	 * triggerSummaryChange is true it also calls the main page's performClickAction for the same
	 * period with false.
	 */
	private static void selectTimePeriodButton(CustomToggleButton activeButton, TimePeriod period,
												final ArrayList<CustomToggleButton> otherButtons, boolean triggerSummaryChange)
	{
		// store the selected period, reload its readings and update the button states.
		MainControlPageActivity mainPage=MainControlPageActivity.getInstance();
		mainPage.applianceListAdapter.setTimePeriod(period);
		mainPage.applianceListAdapter.requestTask(ApplianceTask.GET_CHECKED_APPLIANCE_READINGS, period, false);
		activeButton.setChecked(true);
		activeButton.setTextColor(mainPage.getResources().getColor(R.color.greenDataText));
		for (CustomToggleButton otherButton : otherButtons) {
			otherButton.setChecked(false);
			otherButton.setTextColor(mainPage.getResources().getColor(R.color.time_period_text_unchecked));
		}
		if (triggerSummaryChange)
			mainPage.performClickAction(period, false);
	}
		
	/**
	 * Records which view arrangement is in place; it starts as portrait, the arrangement the
	 * layout is inflated with, and _init corrects it if the app starts in landscape.
	 */
	private int currentConfig=Configuration.ORIENTATION_PORTRAIT;
	/**
	 * The graph height listener removes itself after one layout, so it is registered again here to
	 * recompute the height from the page height after rotation.
	 */
	public static void onConfigurationChanged(Configuration newConfig) {
		if (s_instance!=null) {
			s_instance.graphCont.getViewTreeObserver().
				addOnGlobalLayoutListener(s_instance.graphContLayoutListener);
		}
		handleConfiguration(newConfig.orientation);
	}

	/**
	 * Does nothing when the orientation matches currentConfig. Each view is removed from its old
	 * parent before addView, because Android throws if a child that still has a parent is added.
	 * In landscape the device list leaves its own scroll view, and the whole content view moves
	 * into the landscape scroll so the page scrolls as one. Any orientation other than landscape
	 * takes the portrait branch.
	 */
	private static void handleConfiguration(int newConfig) {
		if (s_instance!=null && newConfig!=s_instance.currentConfig) {
			if (newConfig == Configuration.ORIENTATION_LANDSCAPE) {
				s_instance.usageContentView.removeView(s_instance.usageDevListScroll);
				s_instance.usageDevListScroll.removeView(s_instance.usageTabDeviceListCont);
				s_instance.usageContentView.addView(s_instance.usageTabDeviceListCont);
				s_instance.usagePageParent.removeView(s_instance.usageContentView);
				s_instance.usageLandscapeScroll.addView(s_instance.usageContentView);
				s_instance.usageLandscapeScroll.setVisibility(View.VISIBLE);
	            s_instance.currentConfig = Configuration.ORIENTATION_LANDSCAPE;
			} else {
				s_instance.usageLandscapeScroll.setVisibility(View.GONE);
				s_instance.usageLandscapeScroll.removeView(s_instance.usageContentView);
				s_instance.usagePageParent.addView(s_instance.usageContentView);
				s_instance.usageContentView.removeView(s_instance.usageTabDeviceListCont);
				s_instance.usageDevListScroll.addView(s_instance.usageTabDeviceListCont);
				s_instance.usageContentView.addView(s_instance.usageDevListScroll);
	            s_instance.currentConfig = Configuration.ORIENTATION_PORTRAIT;
			}				
		}
	}
	
	/**
	 * Sets the graph height to the larger of 25% of the page height and 150dp. For example, a
	 * 1600px page at 320 ydpi gives max(400, 300) = 400px, and an 800px page gives max(200, 300) =
	 * 300px.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener graphContLayoutListener = 
		new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
		        // Removed first so the height change it makes does not trigger it again.
		        graphCont.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        int dynamicH = (int) (0.25 * usagePage.getHeight());
		        // minimum graph height: 150dp in pixels.
		        final int staticH = (int) (150 * (MainControlPageActivity.getInstance().dm.ydpi / 160.0f));
		        ViewGroup.LayoutParams lp = graphCont.getLayoutParams();
		        lp.height = Math.max(dynamicH, staticH);
		        graphCont.setLayoutParams(lp);
		    }
	};

	/**
	 * Binds the tab, looks up the views, styles the graph and wires the buttons. It then registers
	 * the adapter listener and starts the appliance load, and it ends by applying the startup
	 * orientation.
	 */
	private void _init(View.OnClickListener tabListener, Context context)
	{
		MainControlPageActivity mainPage=MainControlPageActivity.getInstance();  
		usageTab = mainPage.bindTabToContent(R.id.nav_usage, R.layout.usage_page, tabListener);
		usagePage = (View)usageTab.getTag();
		graphCont = usagePage.findViewById(R.id.graph_cont);
		graphCont.getViewTreeObserver().addOnGlobalLayoutListener(graphContLayoutListener);
		_context = context;
		
		usagePageParent = usagePage.findViewById(R.id.usage_page_parent);
		usageLandscapeScroll = usagePage.findViewById(R.id.usage_landscape_scroll);
		usageContentView = usagePage.findViewById(R.id.usage_content_view);
		usageDevListScroll = usagePage.findViewById(R.id.usage_dev_list_scroll);
		usageTabDeviceListCont  = usagePage.findViewById(R.id.usage_tab_device_list_cont);		
		loadingBar = usagePage.findViewById(R.id.loading_bar);
		loadingText = usagePage.findViewById(R.id.loading_bar_text);
		
		graphTypeFace = CustomFonts.getCustomFont(context, PT_SANS, regular); 
		
		ImageView refreshButton = usagePage.findViewById(R.id.update_readings);
		// init always calls _init on s_instance, so this is the same object as this.
		refreshButton.setOnClickListener(s_instance);
		
		LinearListView deviceList = usagePage.findViewById(R.id.usage_tab_device_list);
		deviceList.setAdapter(mainPage.applianceListAdapter);
		

		final GraphView graphView = usagePage.findViewById(R.id.energy_usage_chart);
		graphView.setMaxDynValCoef(1.1f);
		graphView.setDrawingCacheEnabled(true);
		// Starts at one day in seconds; each readings result replaces it with the length of its
		// own period.
		graphView.setXAxisLength(86400);
		graphView.setGridColor(mainPage.getResources().getColor(R.color.graph_axes_light_gray));
		graphView.setAxisColor(mainPage.getResources().getColor(R.color.graph_axes_light_gray));
        graphView.setBottomCountLabelStyle(
    		graphTypeFace, 
    		graphTextSz, 
    		mainPage.getResources().getColor(R.color.graph_axis_label_text),
    		graphBottomAxisLabelPadding, true);

        graphView.setLineColor(mainPage.getResources().getColor(R.color.energy_use_graph));
        graphView.setLineStrokeWidth(lineWidth);
        graphView.setShiftGrid(false);
		graphView.setLeftLabel(
			mainPage.getString(R.string.power_watts),
			graphTypeFace, 
			graphTextSz,
			mainPage.getResources().getColor(R.color.graph_axis_name_text),
			graphLeftAxisTitlePadding);
        
		dayButton = usagePage.findViewById(R.id.day_button);
		weekButton = usagePage.findViewById(R.id.week_button);
		monthButton = usagePage.findViewById(R.id.month_button);
		dayButton.setOnClickListener(new View.OnClickListener() {   
			@Override
			public void onClick(View v) {
				performClickAction(TimePeriod.DAY, true);
			}
		});
		
		weekButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performClickAction(TimePeriod.WEEK, true);
			}
		});
		
		monthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performClickAction(TimePeriod.MONTH, true);
			}
		});
		// Selects week as the starting period without triggering the summary change.
		performClickAction(TimePeriod.WEEK, false);
		
		mainPage.applianceListAdapter.setListener(
			new SelveVoTaskLauncherListener() {

				@Override
				public void notifyTaskStarted(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
					switch(((ApplianceTask)task)) {
					case GET_ALL_APPLIANCES:
						mainPage.applianceListAdapter.clear();
						loadingBar.setVisibility(View.VISIBLE);
						loadingText.setText("Loading devices");
						usagePage.findViewById(R.id.empty_list_hint).setVisibility(View.INVISIBLE);
						break;
					case GET_CHECKED_APPLIANCE_READINGS:
						loadingBar.setVisibility(View.VISIBLE);
						loadingText.setText("Loading readings");
						usagePage.findViewById(R.id.no_readings_found).setVisibility(View.GONE);
						graphView.setVisibility(View.INVISIBLE);
						break;
					}
				}

				@Override
				public void notifyTaskProgressUpdate(SelveVoTaskLauncher launcher, SelveVoTaskType task,
						Object... values)
				{
					// no-op.
				}

				@Override
				public void notifyTaskError(SelveVoTaskLauncher launcher, SelveVoTaskType task, String errMess, Object... params)
				{
					switch((ApplianceTask)task) {
					case GET_ALL_APPLIANCES:
						break;
					case GET_CHECKED_APPLIANCE_READINGS:
						break;
					}
					mainPage.showSharedErrorDialog(errMess);
					usagePage.findViewById(R.id.empty_list_hint).setVisibility(
						mainPage.applianceListAdapter.isEmpty()? View.VISIBLE : View.INVISIBLE);
					loadingBar.setVisibility(View.INVISIBLE);
					if (graphView.isEmpty()) {
						graphView.setVisibility(View.INVISIBLE);
						usagePage.findViewById(R.id.no_readings_found).setVisibility(View.VISIBLE);
					} else {
						graphView.setVisibility(View.VISIBLE);
						usagePage.findViewById(R.id.no_readings_found).setVisibility(View.GONE);
					}
				}

				@Override
				public void notifyTaskComplete(SelveVoTaskLauncher launcher, SelveVoTaskType task,
						Object resultObj, Object... params)
				{
					switch ((ApplianceTask)task) {
					// Once appliances have loaded, readings are requested for the checked toggle;
					// month is the fallback when neither day nor week is checked.
					case GET_ALL_APPLIANCES:
						loadingBar.setVisibility(View.INVISIBLE);
						if (dayButton.isChecked()) {
							mainPage.applianceListAdapter.requestTask(
								ApplianceTask.GET_CHECKED_APPLIANCE_READINGS, TimePeriod.DAY, false);
						} else if (weekButton.isChecked()) {
							mainPage.applianceListAdapter.requestTask(
								ApplianceTask.GET_CHECKED_APPLIANCE_READINGS, TimePeriod.WEEK, false);
						} else {
							mainPage.applianceListAdapter.requestTask(
								ApplianceTask.GET_CHECKED_APPLIANCE_READINGS, TimePeriod.MONTH, false);
						}
						usagePage.findViewById(R.id.empty_list_hint).setVisibility(
							mainPage.applianceListAdapter.isEmpty()? View.VISIBLE : View.INVISIBLE);
						break;
					case GET_CHECKED_APPLIANCE_READINGS:
						loadingBar.setVisibility(View.INVISIBLE);
						// The x axis is then rebuilt to end at the next midnight and start one
						// period earlier.
						ReadingList list=(ReadingList)resultObj;
						
						// clear out the graph data.
						graphView.clear();
						
						// set the current data.
						Reading[] readings=list.readings;
						if (readings!=null && readings.length>0) {
						
							final Calendar cal=Calendar.getInstance();
							// advance the calendar to the next midnight.
							cal.add(Calendar.HOUR_OF_DAY, 24-cal.get(Calendar.HOUR_OF_DAY));
							// The hour step alone keeps the current minutes and seconds. For
							// example, at 14:35:20.500 adding 10 hours gives 00:35:20.500 on the
							// next day, and zeroing the smaller fields gives exactly the next
							// midnight.
							cal.set(Calendar.MILLISECOND, 0);
							cal.set(Calendar.SECOND, 0);
							cal.set(Calendar.MINUTE, 0);
							final long graphEnd = cal.getTimeInMillis();
							
							// The graph's x values are epoch seconds, so milliseconds are divided
							// by 1000 here and for the minimum.
							graphView.setMaxXAxisValue(graphEnd/1000);

							final String formatString;
							// Each case moves cal back from graphEnd by the period length, so cal
							// becomes the axis start: 24 hours, 7 days or 30×24 hours.
							switch(list.timePeriod) {
							case DAY:
								formatString="h a";
								// one day in seconds
								graphView.setXAxisLength(1*60*60*24);
								cal.add(Calendar.HOUR_OF_DAY, -24);
								hGridLabels = 6;
								break;
							case WEEK:
								formatString="M/d";
								// one week in seconds
								graphView.setXAxisLength((1*60*60*24) * 7);
								cal.add(Calendar.DAY_OF_YEAR, -7);
								hGridLabels = 7;
								break;
							case MONTH:
							default:
								formatString="M/d";
								// 30 days in seconds
								graphView.setXAxisLength((1*60*60*24) * 30);
								cal.add(Calendar.HOUR, -30*24);
								hGridLabels = 5;
								break;									
							}
	
							// One label per interval boundary. For DAY, 6 intervals give 7 labels
							// 4 hours apart, such as "12 AM", "4 AM" … "8 PM", and the last one,
							// at the end midnight, is set blank.
							final String[] graphBottomCountLabels=new String[hGridLabels+1];
							
							long timeOff = cal.getTimeInMillis();
							// Integer division of the millisecond span; for WEEK the step is
							// normally one day.
							final long timeLineStep = (graphEnd - timeOff)/hGridLabels;
							// the x axis values are in seconds.
							graphView.setMinXAxisValue(timeOff/1000L);
							// SimpleDateFormat.format(Object) accepts the autoboxed Long as epoch
							// milliseconds and uses the default locale.
							final SimpleDateFormat dateFormat=new SimpleDateFormat(formatString);
							for (int i = 0; i < graphBottomCountLabels.length; i++ ) {
								graphBottomCountLabels[i]=dateFormat.format(timeOff);
								timeOff += timeLineStep;
							}
							graphBottomCountLabels[graphBottomCountLabels.length-1] = "";
							for (Reading r : readings) {
								// Readings are plotted by their epoch seconds, which matches the
								// seconds used for the axis bounds.
								graphView.pushRealTimeValue(r.power, r.epochSeconds, null, true);
							}
	
							// The cast truncates, so a maximum below 1 gives 0 and takes the
							// single "0" label branch.
							final int max=(int)graphView.getMaxYAxisValue();
							
							final String[] yAxisLabels;
							
							// Labels are evenly spaced from 0 to max. For example, max 200 gives
							// step 50 and labels 0, 50, 100, 150, 200, while max 2 gives step 0.5
							// and labels 0.0, 0.5, 1.0, 1.5, 2.0.
							if (max !=0) {
								float countValueStep = max/yAxisLabelCount;
								// Five slots, matching the loop from 0 to yAxisLabelCount
								// inclusive.
								yAxisLabels = new String[5];
								for (int i = 0; i <= yAxisLabelCount; i++ ) {
								     // handle the fractional watts problem.
								     if ((countValueStep)<1.0F) {
								          yAxisLabels[i] = String.format("%.1f", i*countValueStep);
								     } else { // no fractional watts.
								          yAxisLabels[i] = String.format("%d", (int)(i*countValueStep));
								     }
								}
								graphView.setLeftCountLabels(yAxisLabels, 
									graphTypeFace,
									graphTextSz, 
									mainPage.getResources().getColor(R.color.graph_axis_label_text),
									graphLeftAxisLabelPadding, 3, GraphView.LRCountLabelVertAlign.BOTTOM, 
									true, null, max);
							} else {
								yAxisLabels=new String[1];
								yAxisLabels[0]="0";
								graphView.setLeftCountLabels(
									yAxisLabels, 
									graphTypeFace,
									graphTextSz, 
									mainPage.getResources().getColor(R.color.graph_axis_label_text),
									graphLeftAxisLabelPadding, 3, GraphView.LRCountLabelVertAlign.BOTTOM, 
									true, null, 0F);
							}
	
							graphView.setBottomCountLabels( 
								graphBottomCountLabels, 
								graphTypeFace, 
								graphTextSz, 
								mainPage.getResources().getColor(R.color.graph_axis_label_text), 
								graphBottomAxisLabelPadding, true, null, 
								0F);								
							graphView.setVisibility(View.VISIBLE);
						} else {
							// no readings found.
							graphView.setBottomCountLabels( 
								null,
								graphTypeFace, graphTextSz, 
								mainPage.getResources().getColor(R.color.graph_axis_label_text), 
								graphBottomAxisLabelPadding, true, null,
								0F);
							
							graphView.setLeftCountLabels( 
								null,
								graphTypeFace, graphTextSz, 
								mainPage.getResources().getColor(R.color.graph_axis_label_text),
								graphLeftAxisLabelPadding, 3, GraphView.LRCountLabelVertAlign.BOTTOM, 
								false, null, 0F);
							
							graphView.setVisibility(View.INVISIBLE);
							usagePage.findViewById(R.id.no_readings_found).setVisibility(View.VISIBLE);
						}
						break;
					}
				}

				@Override
				public void notifyTaskCanceled(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params)
				{
					loadingBar.setVisibility(View.INVISIBLE);
				}
			}
		);
		// The completion of this load is what requests readings for the checked period.
		mainPage.applianceListAdapter.requestTask(ApplianceTask.GET_ALL_APPLIANCES);
		
		// handle the configuration on startup, in case we started in landscape mode.
		handleConfiguration(context.getResources().getConfiguration().orientation);
	}
	
	/**
	 * Repeated calls reuse the existing instance but run _init again, which rebinds views and
	 * registers a new adapter listener.
	 */
	public static void init(View.OnClickListener tabListener, Context context) {
		if (s_instance==null)
			s_instance=new UsageView();
		s_instance._init(tabListener, context);
	}

	@Override
	public void onClick(View view) {
		MainControlPageActivity mainPage = MainControlPageActivity.getInstance();
		usagePage = (View)usageTab.getTag();
		CustomToggleButton dayToggle = usagePage.findViewById(R.id.day_button);  
		if  (dayToggle.isChecked()) {  
		   mainPage.applianceListAdapter.requestTask(ApplianceTask.GET_CHECKED_APPLIANCE_READINGS, TimePeriod.DAY, true);
		} else {
		    CustomToggleButton weekToggle = this.usagePage.findViewById(R.id.week_button);  
		    if  (weekToggle.isChecked())  
		       mainPage.applianceListAdapter.requestTask(ApplianceTask.GET_CHECKED_APPLIANCE_READINGS, TimePeriod.WEEK, true);
		    else
		       mainPage.applianceListAdapter.requestTask(ApplianceTask.GET_CHECKED_APPLIANCE_READINGS, TimePeriod.MONTH, true);
		}
	}
}
