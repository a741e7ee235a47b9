/*
 * Builds the app's tabbed main screen. Tab buttons are bound to inflated pages, and the selected
 * page is swapped into one container. Each page is fed by an adapter whose background tasks report
 * back through SelveVoTaskLauncherListener callbacks, which toggle loading bars, fill text views
 * and open one shared error dialog. doOnCreate must run before anything else: it publishes the
 * static instance, creates the adapters and button references the other methods use, starts the
 * first summary, alert, game and plan fetches, and opens on the summary tab. The options menu and
 * results from the plan editor then trigger refetches through the same adapters.
 */
package com.selvevo.shared.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.selvevo.shared.R;
import com.selvevo.shared.communication.SelveVoClient.TimePeriod;
import com.selvevo.shared.controller.AirConditionerListAdapter;
import com.selvevo.shared.controller.AirConditionerListAdapter.AirCondTask;
import com.selvevo.shared.controller.AlertListAdapter;
import com.selvevo.shared.controller.AlertListAdapter.AlertTask;
import com.selvevo.shared.controller.ApplianceListAdapter;
import com.selvevo.shared.controller.ApplianceListAdapter.ApplianceTask;
import com.selvevo.shared.controller.PlanListAdapter;
import com.selvevo.shared.controller.PlanListAdapter.PlansTask;
import com.selvevo.shared.controller.ProjectSettings;
import com.selvevo.shared.controller.SavingsSummaryAdapter;
import com.selvevo.shared.controller.SavingsSummaryAdapter.SummaryTask;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.controller._2048.GameAdapter;
import com.selvevo.shared.controller._2048.GameAdapter.GameTask;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.model.CustomToggleButton;
import com.selvevo.shared.model.SavingsSummary;
import com.selvevo.shared.view.Commissioning.ReadyToSetUpActivity;
import com.selvevo.shared.view.Onboarding.SetupOnboardActivityZigBee;
import com.selvevo.shared.view._2048.GameHomeActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MainControlPageActivity extends BaseActivity {
	/**
	 * Static handle to the most recently created instance; it is assigned in doOnCreate and stays
	 * null until then.
	 */
	static MainControlPageActivity s_instance = null;
	
	/**
	 * Adapter for the devices tab; it is flagged with isDevicesTab and refetched from the refresh
	 * menu item when the devices tab is current.
	 */
	public ApplianceListAdapter deviceListAdapter;
	/**
	 * Second appliance adapter, limited to devices with readings; it is passed to
	 * EditPlanActivity, refetched for the usage tab and used for the update-readings request.
	 */
	public ApplianceListAdapter applianceListAdapter;
	public AlertListAdapter alertListAdapter;
	private SavingsSummaryAdapter savingsSumAdapter;
	private GameAdapter gameAdapter;
	public PlanListAdapter plansListAdapter;
	/**
	 * Metrics captured once in doOnCreate, unlike getDisplayMetrics, which measures again on each
	 * call.
	 */
	public DisplayMetrics dm;
	public AirConditionerListAdapter airCondListAdapter;
	public View schedulesPage;
	
	private OnClickListener tabListener;
	
	/**
	 * Position of the plan last tapped in the plans list; it is -1 until a row is tapped.
	 */
	private int curEditedPlanPos = -1;
	
	/**
	 * Summary-page period toggles, looked up in doOnCreate; performClickAction leaves exactly one
	 * of them checked.
	 */
	private CustomToggleButton dayButton, weekButton, monthButton;
	/**
	 * A single dialog reused by showSharedErrorDialog, so repeated errors update one window
	 * instead of stacking new ones.
	 */
	private AlertDialog errDialog;
	/**
	 * Both flags change only through the two setters below, called from outside this class.
	 */
	private boolean IsDevicesTabShowing = false;
	private boolean IsSmartACTabShowing = false;
	/**
	 * Number of alert groups counted when the last savings summary arrived; it decides which
	 * summary panel is shown.
	 */
	private int alertCount;
	
	public static MainControlPageActivity getInstance(){
        return s_instance;
    }
	
	/**
	 * Reads from the stored instance's window, so it needs doOnCreate to have run.
	 */
	public static DisplayMetrics getDisplayMetrics() {
		DisplayMetrics ret = new DisplayMetrics();
		getInstance().getWindowManager().getDefaultDisplay().getMetrics(ret);
		return ret;
	}

	public void setIsDevicesTabShowing(boolean isShowing) {
		IsDevicesTabShowing = isShowing;
	}
	
	public void setIsSmartAcTabShowing(boolean isShowing) {
		IsSmartACTabShowing = isShowing;
	}
	
	/**
	 * Requests alerts, then requests the savings summary again for whichever toggle is checked on
	 * the current tab's page, falling back to MONTH when neither day nor week is checked. It reads
	 * curTab's page, and both of its callers run it only while the summary tab is current.
	 */
	private void refreshSummary() {
		alertListAdapter.requestTask(AlertTask.GET_ALERTS);
		
		View summaryPage = (View)curTab.getTag();
		CustomToggleButton dayButton = summaryPage.findViewById(R.id.day_button);
		if(dayButton.isChecked()) { 
			savingsSumAdapter.requestTask(SummaryTask.GET_SAVINGS_SUM, TimePeriod.DAY);
		}else if(((CustomToggleButton)summaryPage.findViewById(R.id.week_button)).isChecked()){
			savingsSumAdapter.requestTask(SummaryTask.GET_SAVINGS_SUM, TimePeriod.WEEK);
		}else{
			savingsSumAdapter.requestTask(SummaryTask.GET_SAVINGS_SUM, TimePeriod.MONTH);	
		}
	}
	
	/**
	 * Maps the period to its toggle and the two others, e.g. WEEK makes weekButton active and
	 * leaves day and month inactive, then hands off to selectTimePeriodButton. The buttons call it
	 * with true; doOnCreate calls it with false for the first WEEK load.
	 */
	public void performClickAction(TimePeriod time, boolean updateForUsageChange){

		CustomToggleButton activeButton = null;
 		ArrayList<CustomToggleButton> otherbuttons = new ArrayList<CustomToggleButton>();
		switch(time){
			case DAY:
				activeButton = dayButton;
				otherbuttons.add(weekButton);
				otherbuttons.add(monthButton);
				break;
			case WEEK:
				activeButton = weekButton;
				otherbuttons.add(dayButton);
				otherbuttons.add(monthButton);
				break;
			case MONTH:
				activeButton = monthButton;
				otherbuttons.add(dayButton);
				otherbuttons.add(weekButton);
				break;
		}
		
		selectTimePeriodButton(activeButton, time, otherbuttons, updateForUsageChange);
		
	}
	
	/**
	 * The summary fetch is requested before the buttons change; its loading state arrives through
	 * the savings listener set in doOnCreate. The active button becomes checked and green, and the
	 * other two are unchecked with the unchecked colour. With updateForUsageChange, the same
	 * period is passed to UsageView with false as its flag.
	 */
	private void selectTimePeriodButton(CustomToggleButton activeButton, TimePeriod time, ArrayList<CustomToggleButton> otherButtons, boolean updateForUsageChange){
		savingsSumAdapter.requestTask(SummaryTask.GET_SAVINGS_SUM, time);
		activeButton.setChecked(true);
		activeButton.setTextColor(getResources().getColor(R.color.greenDataText));
		
		for(CustomToggleButton otherButton : otherButtons){
			otherButton.setChecked(false);
			otherButton.setTextColor(getResources().getColor(R.color.time_period_text_unchecked));	
		}
		
		if(updateForUsageChange){
			UsageView.performClickAction(time, false);
		}
		
	}

	/**
	 * Brings the device home screen to the front instead of running the default Back handling, so
	 * Back does not finish this activity.
	 */
	@Override
    public void onBackPressed()
    {
        Intent backIntent = new Intent(Intent.ACTION_MAIN);
        backIntent.addCategory(Intent.CATEGORY_HOME);
        backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(backIntent);
        return;
    }

	@Override protected void doOnCreate(Bundle savedInstanceState) {
		
		// Published first, so getInstance and getDisplayMetrics return this activity during the
		// rest of setup.
		s_instance = this;
		isReloginRequired = false;
		isRestartRequired = false;

		setContentView(R.layout.main);
		
		dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
		
    	// Shared by every tab button: a click makes that button the current tab.
    	tabListener = new OnClickListener() {
    		@Override public void onClick(View v) { setCurrentTab(v); }
    	};
    	
    	// bind all the tabs to UI and create different adapters
    	
    	// Plan Tab
    	final View plansTab = bindTabToContent(R.id.nav_plans, R.layout.plans_page, tabListener);
    	
    	// bindTabToContent stored the inflated plans page as the tab's tag.
    	final View plansPage = (View)plansTab.getTag();
    	ImageView planRefresh = plansPage.findViewById(R.id.update_plans);
		// The refresh icon refetches every plan; the plans listener set further down handles the
		// loading bar and hint.
		planRefresh.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				plansListAdapter.requestTask(PlansTask.GET_ALL_PLANS);
			}
		});
		// Opens the plan editor with a null plan; when the editor reports a change,
		// onActivityResult reloads the list.
		plansPage.findViewById(R.id.new_plan).setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				EditPlanActivity.editPlan(MainControlPageActivity.this, null, applianceListAdapter);
			}
		});
    	
    	// Both plan click handlers pass this adapter to EditPlanActivity, so it must exist before
    	// any click can happen.
    	applianceListAdapter = new ApplianceListAdapter(this);
    	applianceListAdapter.setShowDevicesWithReadingOnly(true);
    	
    	// Usage Tab
    	UsageView.init(tabListener, context);
    	
		// Device Tab
    	deviceListAdapter = new ApplianceListAdapter(this);
		// Marks this adapter as backing the devices tab, unlike applianceListAdapter.
		deviceListAdapter.isDevicesTab = true;
		DeviceView.init(tabListener);
		
		this.alertListAdapter = new AlertListAdapter(this);
		
		// Smart A/C Tab
		this.airCondListAdapter = new AirConditionerListAdapter(this);
		SmartACView.init(tabListener, context);
		
		// Summary Tab
		final View summaryTab = bindTabToContent(R.id.nav_summary, R.layout.summary_page, tabListener);
		// Views are looked up inside the inflated summary page rather than the activity layout,
		// because the page joins the window only when its tab is selected.
		final View summaryPage = (View)summaryTab.getTag();
		this.savingsSumAdapter = new SavingsSummaryAdapter(this);
		this.gameAdapter = new GameAdapter(this);
		
		dayButton = ((View)summaryTab.getTag()).findViewById(R.id.day_button);
        weekButton = ((View)summaryTab.getTag()).findViewById(R.id.week_button);
        monthButton = ((View)summaryTab.getTag()).findViewById(R.id.month_button);
        final ImageView summaryRefresh = ((View)summaryTab.getTag()).findViewById(R.id.update_summary);
		
		// Register the onClick listeners.
        dayButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				performClickAction(TimePeriod.DAY, true);
			}
        });
        
        weekButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				performClickAction(TimePeriod.WEEK, true);
			}
        });
        
        monthButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				performClickAction(TimePeriod.MONTH, true);
			}
        });
		
        summaryRefresh.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				refreshSummary();
			}
		});
		
		final CustomTextView treesPlantedView = summaryPage.findViewById(R.id.x_trees_planted);
		final CustomTextView gasolineSavedView = summaryPage.findViewById(R.id.x_gasoline_saved);
		final CustomTextView coRemovedView = summaryPage.findViewById(R.id.x_lbs_COs_removed);
		final CustomTextView energyUsedDataView = summaryPage.findViewById(R.id.energyUsedData);
		final CustomTextView energySavedDataView = summaryPage.findViewById(R.id.energySavedData);
		final CustomTextView costToDateDataView = summaryPage.findViewById(R.id.costToDateData);
		final CustomTextView moneySavedDataView = summaryPage.findViewById(R.id.moneySavedData);


		final LinearLayout loadingBar = summaryPage.findViewById(R.id.loading_bar);
		final CustomTextView loadingText = summaryPage.findViewById(R.id.loading_bar_text);
		
		final CustomTextView devicesScheduledText = summaryPage.findViewById(R.id.devices_scheduled_text);	
		final RelativeLayout seeMoreButton = summaryPage.findViewById(R.id.see_more_devices);
		final LinearLayout seeMoreLinear = summaryPage.findViewById(R.id.see_more_devices_linear_layout);
		final CustomTextView createPlanText = summaryPage.findViewById(R.id.create_schedule_text);
		final LinearLayout summaryAlertsLinear = summaryPage.findViewById(R.id.summary_alerts_linear_layout);
		final CustomTextView summaryAlertCountText = summaryPage.findViewById(R.id.summary_number_alerts);
		final RelativeLayout seeAllAlertsButton = summaryPage.findViewById(R.id.see_all_alerts);
		final LinearLayout summaryIconContainer = summaryPage.findViewById(R.id.summary_icons_ll);
		final FrameLayout summaryIconBottomLine = summaryPage.findViewById(R.id.summary_icons_bottom_line);
		final View summaryGameContainer = summaryPage.findViewById(R.id.game_summary_include);
		final View playGameButton = summaryPage.findViewById(R.id.play_game_button);
		final CustomTextView summaryGameMsg = summaryPage.findViewById(R.id.summary_game_message);
				
		// With neither flag set, the see-more button opens the plans tab; the devices flag is
		// checked before the smart A/C flag.
		seeMoreButton.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				if(IsDevicesTabShowing) {
					setCurrentTab(DeviceView.getDevicesTab());
				}
				else if(IsSmartACTabShowing) {
					setCurrentTab(SmartACView.getSmartAcTab());
				}
				else {
					setCurrentTab(plansTab);
				}
			}
		});
		
		seeAllAlertsButton.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				AlertActivity.viewAlerts(MainControlPageActivity.this,alertListAdapter);
			}
		});
		
		playGameButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GameHomeActivity.startGameHomeActivity(MainControlPageActivity.this, gameAdapter);				
			}
		});
        
        // On start, every figure is blanked and the loading bar shown; error and cancel hide the
        // bar; completion fills the figures and picks one of three panels.
        savingsSumAdapter.setListener(new SelveVoTaskLauncherListener() {
			@Override public void notifyTaskStarted(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
				// turn on the loading indicator.
				loadingBar.setVisibility(View.VISIBLE);
				// Dashes replace the old values so figures from the previous period are not left
				// on screen while the new period loads.
				loadingText.setText("Loading summary");
				
				// Clean up the summary.
				treesPlantedView.setText("-");
				gasolineSavedView.setText("- " + getString(R.string.x_gasoline_saved));
				coRemovedView.setText("-" + getString(R.string.x_lbs_COs_removed));
				energySavedDataView.setText("- " + getString(R.string.energy_saved_unit));
				energyUsedDataView.setText("- " + getString(R.string.energy_used_unit));
				costToDateDataView.setText(getString(R.string.cost_to_date_unit) + " -");
				moneySavedDataView.setText(getString(R.string.money_saved_unit) + " -");
			}
			@Override public void notifyTaskProgressUpdate(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... values) {
				// not used.
			}
			@Override public void notifyTaskError(SelveVoTaskLauncher launcher, SelveVoTaskType task, String errMess, Object... params) {
				// Turn off the loading indicator.
				loadingBar.setVisibility(View.INVISIBLE);
				
				// Summary errors go to the same dialog that the game and plan listeners use.
				showSharedErrorDialog(errMess);
			}
			@Override public void notifyTaskCanceled(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
				// Turn off the loading indicator.
				loadingBar.setVisibility(View.INVISIBLE);
			}
			@Override public void notifyTaskComplete(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object resultObj, Object... params) {
				// Update the savings summary.
				SavingsSummary.Metrics metrics = ((SavingsSummary)resultObj).metrics;
				SavingsSummary savingsSummary = (SavingsSummary)resultObj;				

				// A summary without metrics shows a fixed error and leaves the dash placeholders
				// in place.
				if(metrics == null) {
					showErrorDialog(R.string.empty_metrics_err);
					loadingBar.setVisibility(View.INVISIBLE);
				}
				else {
					// One decimal place, e.g. 3.46 becomes "3.5" and 0 becomes "0.0"; each number
					// is followed by its unit string.
					DecimalFormat decFormat = new DecimalFormat("0.0");
					treesPlantedView.setText(decFormat.format(metrics.treesPlanted) + " " + getString(R.string.x_trees_planted));
					gasolineSavedView.setText(decFormat.format(metrics.gasolineSaved) + " " + getString(R.string.x_gasoline_saved));
					coRemovedView.setText(decFormat.format(metrics.CO2Removed) + " " + getString(R.string.x_lbs_COs_removed));
					energySavedDataView.setText(decFormat.format(savingsSummary.energySaved) + " " + getString(R.string.energy_saved_unit));
					energyUsedDataView.setText(decFormat.format(savingsSummary.energyUsed) + " " + getString(R.string.energy_used_unit));
					// Currency fields use the default locale's currency format instead of the
					// one-decimal pattern.
					costToDateDataView.setText(DecimalFormat.getCurrencyInstance().format(savingsSummary.energyCost));
					moneySavedDataView.setText(DecimalFormat.getCurrencyInstance().format(savingsSummary.energyCostSaved));
					// The count comes from the alert adapter's contents when the summary arrives,
					// so it reflects whichever alert fetch has finished by then.
					alertCount = alertListAdapter.getGroupCount();
					// Exactly one of the three panels ends up visible. Alerts take priority over
					// savings: with 2 alerts, only the alert panel with "2" shows, whatever
					// energySaved is.
					if (alertCount > 0){// Check if there are alerts (device unreachable, no activity)
						createPlanText.setVisibility(View.GONE);
						seeMoreLinear.setVisibility(View.GONE);
						summaryAlertsLinear.setVisibility(View.VISIBLE);
						summaryAlertCountText.setText("" + alertCount);
					}
					else if(savingsSummary.energySaved > 0.2){// Check if there are plans scheduled
						summaryAlertsLinear.setVisibility(View.GONE);
						createPlanText.setVisibility(View.GONE);
						seeMoreLinear.setVisibility(View.VISIBLE);
						devicesScheduledText.setText(savingsSummary.devicesScheduled + " out of " + savingsSummary.totalDevices + " devices scheduled");
					}
					else{// There are neither alerts nor scheduled plans
						summaryAlertsLinear.setVisibility(View.GONE);
						seeMoreLinear.setVisibility(View.GONE);
						createPlanText.setVisibility(View.VISIBLE);
						
						String serverURL = ProjectSettings.SERVER_URL;
						int urlStart = serverURL.indexOf("://") + 3;
						String afterProto = serverURL.substring(urlStart);
						int urlEnd = afterProto.indexOf("/");
						String urlDomain = serverURL.substring(urlStart, urlStart+urlEnd);
						createPlanText.setText(getString(R.string.create_savings_plan)+" " + urlDomain + "!");
					}
					// Turn off the loading indicator.
				
					loadingBar.setVisibility(View.INVISIBLE);
				}
			}
		});
        
        // The game callbacks form a chain, started near the end of doOnCreate: GET_IS_GAMER, then
        // GET_NEXT_RAFFLE only for a gamer, then GET_MY_PRIZES only for a non-empty raffle, then
        // GET_MY_BOOST_POINTS, whose completion fills the game message. If the chain stops early,
        // the icon row stays on screen.
        gameAdapter.setListener(new SelveVoTaskLauncherListener() {
			@Override
			public void notifyTaskStarted(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
				
			}
			@Override
			public void notifyTaskComplete(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object resultObj, Object... params) {
                // This if stands apart from the else-if chain below, because GET_IS_GAMER matches
                // none of those tasks.
                if (task == GameTask.GET_IS_GAMER){
                	boolean isGamer = (Boolean) resultObj;
                    if(isGamer){
                    	gameAdapter.requestTask(GameTask.GET_NEXT_RAFFLE);
                    }                   
                }
                
				if (task == GameTask.GET_NEXT_RAFFLE) {
                    String nextRaffle = (String)resultObj;
                    if (nextRaffle != null && !nextRaffle.equalsIgnoreCase("")) {
                    	gameAdapter.requestTask(GameTask.GET_MY_PRIZES);
                    }
                }
				else
	                if (task == GameTask.GET_MY_PRIZES){
	                	gameAdapter.requestTask(GameTask.GET_MY_BOOST_POINTS);
	                    
	                }
	                else
	                    if (task == GameTask.GET_MY_BOOST_POINTS)
	                    {
	                		// The top tier count is passed to getPrizeAmount, and a zero amount
	                		// drops the prize text, e.g. 50 gives "$50" while 0 gives "".
	                		int prizeTierCount = gameAdapter.getPrizeTierCount();
	                		int maxPrize = gameAdapter.getPrizeAmount(prizeTierCount);
	                		String maxPrizeText = (maxPrize != 0 ? "$" + maxPrize : "");
	                        String raffleDateString = gameAdapter.getNextRaffleShortDateString();
	                        
	                        String messageString = "Participate in conservation events & play for a chance to win " + maxPrizeText;
	                        // The date is added only when present, e.g. "... win $50 on <date>!";
	                        // without a date, the sentence has no closing "!".
	                        if (raffleDateString != null && !raffleDateString.equalsIgnoreCase("")) {
	                        	messageString += " on " + raffleDateString + "!";
	                        }
	        		
	                        summaryGameMsg.setText(messageString);
	                    
	                        // Hiding the icon row and its divider lets the game panel take their
	                        // place on the summary page.
	                        summaryIconContainer.setVisibility(View.GONE);
	                        summaryIconBottomLine.setVisibility(View.GONE);
	                        summaryGameContainer.setVisibility(View.VISIBLE);
	                        
	                    }
				
			}
			@Override
			public void notifyTaskError(SelveVoTaskLauncher launcher, SelveVoTaskType task, String errMess, Object... params) {
				// Game errors share the dialog with summary and plan errors.
				showSharedErrorDialog(errMess);
			}
			@Override
			public void notifyTaskProgressUpdate(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... values) {
				
			}
			@Override
			public void notifyTaskCanceled(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
				
			}
		});
        // These startup requests are the game chain, the first summary for WEEK without touching
        // UsageView, and the alerts; their results arrive later through the listeners above.
        gameAdapter.requestTask(GameTask.GET_IS_GAMER);
        performClickAction(TimePeriod.WEEK, false);
		alertListAdapter.requestTask(AlertTask.GET_ALERTS);
		
		// End of summary page
		
		// Plans tab
		this.plansListAdapter = new PlanListAdapter(this);
		// Each row opens EditPlanActivity for that row's plan, passing applianceListAdapter as
		// well.
		ListView plansList = plansPage.findViewById(R.id.plan_list);
		plansList.setAdapter(this.plansListAdapter);
		plansList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				// The tapped position is recorded before the editor opens.
				curEditedPlanPos = pos;
				EditPlanActivity.editPlan(MainControlPageActivity.this, plansListAdapter.getItem(pos), applianceListAdapter);
			}
		});
		
		// The switches react only to GET_ALL_PLANS, so other PlansTask values change nothing on
		// the page. Errors for any task still open the shared dialog, and a cancel for any task
		// hides the loading bar.
		plansListAdapter.setListener(new SelveVoTaskLauncherListener() {
			@Override
			public void notifyTaskStarted(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
				PlansTask plansTask = (PlansTask)task;
				// Handle different types of tasks.
				switch(plansTask) {
				case GET_ALL_PLANS:
					// Clearing first keeps the list empty while loading, and the empty hint is
					// hidden so it does not appear during the fetch.
					plansListAdapter.clear();
					plansPage.findViewById(R.id.plans_loading_bar).setVisibility(View.VISIBLE);
					
					((CustomTextView)plansPage.findViewById(R.id.loading_bar_text)).setText("Loading plans");
					plansPage.findViewById(R.id.plans_empty_list_hint).setVisibility(View.INVISIBLE);
					break;
				}
			}
			@Override
			public void notifyTaskProgressUpdate(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... values) {
				// Not used.
			}
			@Override
			public void notifyTaskError(SelveVoTaskLauncher launcher, SelveVoTaskType task, String errMess, Object... params) {
				// Handle different types of tasks.
				PlansTask plansTask = (PlansTask)task;
				// Handle different types of tasks.
				switch(plansTask) {
				case GET_ALL_PLANS:
					plansPage.findViewById(R.id.plans_loading_bar).setVisibility(View.INVISIBLE);
					// After a failed load, the hint shows only if the list is still empty.
					plansPage.findViewById(R.id.plans_empty_list_hint).setVisibility(plansListAdapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
					break;
				}
				
				showSharedErrorDialog(errMess);
			}
			@Override
			public void notifyTaskComplete(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object resultObj, Object... params) {
				// Handle different types of tasks.
				PlansTask plansTask = (PlansTask)task;
				// Handle different types of tasks.
				switch(plansTask) {
				case GET_ALL_PLANS:
					plansPage.findViewById(R.id.plans_loading_bar).setVisibility(View.INVISIBLE);
					plansPage.findViewById(R.id.plans_empty_list_hint)
						.setVisibility(plansListAdapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
					((CustomTextView)plansPage.findViewById(R.id.plan_count)).setText("(" + plansListAdapter.getCount() + ")");
					break;
				}
			}
			@Override
			public void notifyTaskCanceled(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
				// Turn off the loading indicator.
				plansPage.findViewById(R.id.plans_loading_bar).setVisibility(View.INVISIBLE);
			}
    	});
    	
    	// Request plans list.
    	plansListAdapter.requestTask(PlansTask.GET_ALL_PLANS);
    	
    	// Opens on the summary tab, which also attaches the summary page; until now it was only
    	// inflated.
    	setCurrentTab(summaryTab);
	}
    
    /**
     * A null or empty message becomes a fixed connection hint. The first call creates the dialog
     * through showErrorDialog; later calls only change its text, and the dialog is shown only when
     * not already visible. The null check covers showErrorDialog returning no dialog.
     */
    public void showSharedErrorDialog(String message){
    	
    	if(message == null || message.length()<=0)
    		message = "Unable to connect.  Please check your data connection.";
    	
    	if (errDialog == null){
    		errDialog = showErrorDialog(message);
    	}
    	else {
    		errDialog.setMessage(message);
    	}
    	
    	if (errDialog != null && !errDialog.isShowing()) errDialog.show();

    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// UsageView is notified before the base class handles the change.
    	UsageView.onConfigurationChanged(newConfig);

    	super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
	}
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {

    	// Which items appear depends on the current tab, read from curTab, which doOnCreate set to
    	// the summary tab.
    	int curTabId = curTab.getId();

		MenuItem tempc, tempf, update_readings, item_refresh_page, add_modlet;

		tempc = menu.findItem(R.id.temp_in_c);
		tempf = menu.findItem(R.id.temp_in_f);
		update_readings = menu.findItem(R.id.update_readings);
		item_refresh_page = menu.findItem(R.id.item_refresh_page);
		add_modlet = menu.findItem(R.id.add_modlet);
		
		update_readings.setVisible(false);
		// update_readings and both temperature items start hidden; refresh is hidden only on the
		// plans tab.
		item_refresh_page.setVisible(curTabId != R.id.nav_plans);
		tempc.setVisible(false);
		tempf.setVisible(false);
		if (curTab.getId() == R.id.nav_smartAC){
			// A temperature item appears only on the smart A/C tab, and it offers the other scale:
			// in Fahrenheit the Celsius item shows, otherwise the Fahrenheit item.
			if (SmartACView.temperatureFormat == SmartACView.E_TemperatureScale_Fahrenheit){
				tempc.setVisible(true);
				tempf.setVisible(false);
			} else {
				tempc.setVisible(false);
				tempf.setVisible(true);	
			}
    	}
		add_modlet.setVisible(true);
	     
		return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	int id = item.getItemId();
    	// Handled items return true; anything unmatched goes to the base class.
    	boolean result = true;
    	// The scale is stored in SmartACView's static field, and the air conditioners are
    	// refetched after the change.
    	if(id == R.id.temp_in_c){
    		SmartACView.temperatureFormat = SmartACView.E_TemperatureScale_Celsius;
    		airCondListAdapter.requestTask(AirCondTask.GET_ALL_AIR_CONDITIONERS);
    	} else
	    	if(id == R.id.temp_in_f){
	    		SmartACView.temperatureFormat = SmartACView.E_TemperatureScale_Fahrenheit;
	    		airCondListAdapter.requestTask(AirCondTask.GET_ALL_AIR_CONDITIONERS);
	    	} else
	    		if (id == R.id.add_modlet){ // Add modlet icon on the action bar
	    			// The stored onboarding preference picks the setup flow. True or missing (the
	    			// default is true) starts ReadyToSetUpActivity; false opens
	    			// SetupOnboardActivityZigBee with CLEAR_TOP.
	    			SharedPreferences connectionViewed = getSharedPreferences("onboardViewed", Context.MODE_PRIVATE);
			        boolean onboardIsWifi = connectionViewed.getBoolean("onboardIsWifi", true);
			        connectionViewed.getInt("onboardModletCount", 1);
			        if(onboardIsWifi){
			        	ReadyToSetUpActivity.startReadyToSetUpActivity(this);
			        }else{
				        Intent cont = new Intent(this, SetupOnboardActivityZigBee.class);
						cont.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(cont);
			        }
	    		} else
	    			if(id == R.id.item_logout){
	    				// The client logout runs before LoginActivity.logout.
	    				getClient().logout();
	    				LoginActivity.logout(this);
	    			} else
	    				if (id == R.id.update_readings){ // Update icon on the action bar
	    					// Reads the toggles on the current tab's page and requests
	    					// checked-appliance readings for the checked period, using MONTH when
	    					// neither day nor week is checked. The last argument is true in all
	    					// three cases.
	    					View usagePage = (View)curTab.getTag();
	    		    		CustomToggleButton dayButton = usagePage.findViewById(R.id.day_button);
	    					if(dayButton.isChecked()) { 
	    						applianceListAdapter.requestTask(ApplianceTask.GET_CHECKED_APPLIANCE_READINGS, TimePeriod.DAY, true);
	    					}else if(((CustomToggleButton)usagePage.findViewById(R.id.week_button)).isChecked()){
	    						applianceListAdapter.requestTask(ApplianceTask.GET_CHECKED_APPLIANCE_READINGS, TimePeriod.WEEK, true);
	    					}else{
	    						applianceListAdapter.requestTask(ApplianceTask.GET_CHECKED_APPLIANCE_READINGS, TimePeriod.MONTH, true);	
	    					}
	    										
	    				} else
	    			if(id == R.id.item_refresh_page){
	
	    				// This static flag on AirConditionerListAdapter is cleared before any tab
	    				// is refreshed.
	    				AirConditionerListAdapter.isAutoUpdate = false;
	    				int curTabId = curTab.getId();
	    				
	    				// One refetch per tab, matched by the current tab button's id: the usage
	    				// tab refreshes applianceListAdapter, while the devices tab refreshes
	    				// deviceListAdapter.
	    				if (curTabId == R.id.nav_summary){// Refresh summary page	    					
	    					refreshSummary();
	    				} // Refresh device page
	    				else if (curTabId == R.id.nav_devices) {
	    					deviceListAdapter.requestTask(ApplianceTask.GET_ALL_APPLIANCES);
	    				} // Refresh usage page
	    				else if(curTabId == R.id.nav_usage){
	    					applianceListAdapter.requestTask(ApplianceTask.GET_ALL_APPLIANCES);
	    				} // Refresh smart A/C page
	    				else if (curTabId == R.id.nav_smartAC){
	    		    		airCondListAdapter.requestTask(AirCondTask.GET_ALL_AIR_CONDITIONERS);
	    		    	} // Refresh plans page
	    				else if(curTabId == R.id.nav_plans) {
	    					plansListAdapter.requestTask(PlansTask.GET_ALL_PLANS);
	    				}		    				
	    			}
	    	else {
	    		result = super.onOptionsItemSelected(item);
	    	}
    	return result;
	}
    
	/**
	 * Finds the tab button, attaches the listener and stores the inflated page as its tag. The
	 * page is inflated without a parent, so setCurrentTab can attach it later. The returned
	 * button's tag is what later code casts back to View.
	 */
	public View bindTabToContent(int tabId, int contId, OnClickListener tabListener) {
		View returnView = findViewById(tabId);
		returnView.setOnClickListener(tabListener);
		returnView.setTag(LayoutInflater.from(this).inflate(contId, null));
		
		return returnView;
	}
	
    /** Current active tab. */
	private View curTab = null;
    /** Sets to the tab current tab being accessed.
     * @param v The tab.
     */
    private void setCurrentTab( View v ) {
    	// Emptying the container first keeps only one page attached, because a page view cannot be
    	// added while it still has a parent.
    	ViewGroup tabCont = findViewById(R.id.tab_cont);
    	
    	// replace the content of the tab.
    	tabCont.removeAllViews();
    	
    	// Deselects the previous tab, which is null on the first call, so only one tab button
    	// shows as selected.
    	if(curTab!= null) curTab.setSelected(false);

    	curTab = v;

    	curTab.setSelected(true);

		// The page's own tag supplies the title and is cast to String; a tab without a page shows
		// the app name.
		if(curTab.getTag() != null) {
			View tabPageCont = ((View)curTab.getTag());
	    	
			tabCont.addView(tabPageCont);
		
			// change title.
        	setTitle((String)tabPageCont.getTag());
		}
		else {
			setTitle(R.string.app_name);
		}
	
    	// The plans list redraws on every visit to the plans tab.
    	if(curTab.getId() == R.id.nav_plans) {
    		// Update the plan page.
    		plansListAdapter.notifyDataSetChanged();
    	}
	}

	/**
	 * Any request code qualifies; only RESULT_PLAN_CHANGED triggers a reload, and any other result
	 * leaves the plans unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 2 means the plans were changed.
		if(resultCode == EditPlanActivity.RESULT_PLAN_CHANGED) {
			plansListAdapter.requestTask(PlansTask.GET_ALL_PLANS);
		}
	}
	
	
}
