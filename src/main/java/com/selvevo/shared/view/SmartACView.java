/*
 * Builds and drives the smart air-conditioner tab of the main control page through one shared
 * instance. init creates that instance, and _init binds the tab, finds its views, attaches the
 * shared list adapter, registers a task listener and requests the full list. The listener's
 * callbacks set the loading bar, status text and empty hint by task type, and count pending save
 * tasks so the list is fetched again once the last one ends. A finished list fetch shows the tab
 * when the list is non-empty, and it may schedule one delayed re-fetch through a Timer, gated by
 * the adapter's static isAutoUpdate flag.
 */
package com.selvevo.shared.view;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.AirConditionerListAdapter;
import com.selvevo.shared.controller.AirConditionerListAdapter.AirCondTask;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.model.Thermostat;

import java.util.Timer;
import java.util.TimerTask;

public class SmartACView implements OnClickListener {
	/**
	 * Created lazily by init; getInstance returns null until init has run.
	 */
	static SmartACView s_instance = null;

	// Fahrenheit or celsius
	public static final int E_TemperatureScale_Fahrenheit = 0;
	public static final int E_TemperatureScale_Celsius = 1;
	/**
	 * Static and shared by all users; every call to init resets it to Fahrenheit.
	 */
	public static int temperatureFormat;

	private View airCondLoading;
	private CustomTextView airCondLoadingText;
	private View airCondEmptyText;
	/**
	 * Number of save tasks (power, target temperature, DR flag) started but not yet completed,
	 * failed or canceled. Example: two saves start, giving 2; the first completes, giving 1 and no
	 * request; the second fails, giving 0 and one list request.
	 */
	private int tasksInProgress;
	public ListView airCondList;

	private static View smartAcTab;

	Timer timer;
	/**
	 * Delay in milliseconds before the automatic list request, here seven seconds.
	 */
	int autoRefreshTime = 7000;

	/**
	 * Called only after a list fetch that returns items, so the tab stays hidden while no air
	 * conditioners are listed.
	 */
	private static void showTab() {
		MainControlPageActivity mainPage = MainControlPageActivity.getInstance();
		mainPage.findViewById(R.id.relativeLayout_smartac).setVisibility(View.VISIBLE);
		mainPage.setIsSmartAcTabShowing(true);
	}

	public static View getSmartAcTab() {
		return smartAcTab;
	}

	/**
	 * _init runs on every call, even when the instance already exists, so a second call binds the
	 * tab again and registers a new listener.
	 */
	public static void init(OnClickListener tabListener, Context context) {
		if (s_instance == null) {
			s_instance = new SmartACView();
		}

		temperatureFormat = E_TemperatureScale_Fahrenheit;

		s_instance._init(tabListener, context);
	}

	public static SmartACView getInstance() {
		return s_instance;
	}

	static void refreshView() {

	}

	/**
	 * Schedules a single run on the Timer's own thread, not the UI thread. That run clears
	 * isAutoUpdate, so no further run is scheduled unless the flag is set again.
	 */
	void startAutoUpdate() {
		if (AirConditionerListAdapter.isAutoUpdate) {
			if (timer == null) {
				timer = new Timer();
			}

			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (AirConditionerListAdapter.isAutoUpdate) {
						MainControlPageActivity mainPage = MainControlPageActivity.getInstance();
						mainPage.airCondListAdapter
								.requestTask(AirConditionerListAdapter.AirCondTask.GET_ALL_AIR_CONDITIONERS);
					}
					// Cleared whether or not a request was made, so each scheduled run yields at
					// most one request.
					AirConditionerListAdapter.isAutoUpdate = false;
				}
			}, autoRefreshTime);
		}

	}

	void _init(OnClickListener tabListener, Context context) {
		final MainControlPageActivity mainPage = MainControlPageActivity.getInstance();
		smartAcTab = mainPage.bindTabToContent(R.id.nav_smartAC, R.layout.smartac_page, tabListener);
		// The page view comes from the tab's tag, and every view lookup below searches within it.
		final View smartAcPage = (View) smartAcTab.getTag();
		ImageView update = smartAcPage.findViewById(R.id.update_smartAC);
		update.setOnClickListener(s_instance);
		airCondList = smartAcPage.findViewById(R.id.air_cond_list);
		airCondList.setAdapter(mainPage.airCondListAdapter);
		airCondLoading = smartAcPage.findViewById(R.id.air_cond_loading_bar);
		airCondLoadingText = smartAcPage.findViewById(R.id.loading_bar_text);
		airCondEmptyText = smartAcPage.findViewById(R.id.air_cond_empty_list_hint);

		mainPage.airCondListAdapter.setListener(new SelveVoTaskLauncherListener() {
			@Override
			public void notifyTaskStarted(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
				try {
					// If the cast or a view call throws, the catch below discards it and the
					// display is left as it was.
					AirCondTask airCondTask = (AirCondTask) task;
					switch (airCondTask) {
					// List fetches are not counted in tasksInProgress; only save tasks are.
					case GET_ALL_AIR_CONDITIONERS:
						airCondLoadingText.setText("Refreshing");
						airCondEmptyText.setVisibility(View.INVISIBLE);
						break;
					case TOGGLE_AIR_COND_POWER:
						airCondLoadingText.setText("Saving thermostat state");
						SmartACView.this.tasksInProgress++;
						break;
					case SET_TAR_TEMPERATURE:
						airCondLoadingText.setText("Saving target temperature");
						SmartACView.this.tasksInProgress++;
						break;
					case SET_DEMAND_RESPONSE_FLAG:
						airCondLoadingText.setText("Saving DR State");
						SmartACView.this.tasksInProgress++;
						break;
					default:
						airCondLoadingText.setText("Loading");
					}
					// Shown for every task type, but hidden only when a list fetch ends.
					airCondLoading.setVisibility(View.VISIBLE);
				} catch (Throwable e) {

				}
			}

			@Override
			public void notifyTaskProgressUpdate(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... values) {

			}

			@Override
			public void notifyTaskError(SelveVoTaskLauncher launcher, SelveVoTaskType task, String errMess,
					Object... params) {
				try {
					AirCondTask airCondTask = (AirCondTask) task;
					if (airCondTask == AirCondTask.GET_ALL_AIR_CONDITIONERS) {
						airCondLoading.setVisibility(View.INVISIBLE);
						airCondEmptyText
								.setVisibility(mainPage.airCondListAdapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
					} else {
						// A failed save decrements the counter just as a completed one does, so
						// one failure does not stop the final list refresh.
						tasksInProgress--;
						if (tasksInProgress == 0) {
							mainPage.airCondListAdapter.requestTask(AirCondTask.GET_ALL_AIR_CONDITIONERS);
						}
					}
				} catch (Throwable e) {

				}
				// Outside the try block, so the error dialog appears even when the cast fails.
				mainPage.showSharedErrorDialog(errMess);
			}

			@Override
			public void notifyTaskComplete(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object resultObj,
					Object... params) {
				try {
					AirCondTask airCondTask = (AirCondTask) task;
					if (airCondTask == AirCondTask.GET_ALL_AIR_CONDITIONERS) {
						airCondLoading.setVisibility(View.INVISIBLE);
						airCondEmptyText
								.setVisibility(mainPage.airCondListAdapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
						// When the list is empty, the count and heading texts keep their previous
						// values.
						if (!mainPage.airCondListAdapter.isEmpty()) {
							showTab();
							((CustomTextView) smartAcPage.findViewById(R.id.ac_count))
									.setText("(" + mainPage.airCondListAdapter.getCount() + ")");
							int count = mainPage.airCondListAdapter.getCount();
							boolean heaterIsPresent = false;
							// Stops at the first thermostat with heating enabled. Example: with 3
							// items where the second heats, the loop ends at i = 1 and the heading
							// becomes the heaters text.
							for (int i = 0; i < count; ++i) {
								Thermostat item = mainPage.airCondListAdapter.getItem(i);
								if (item.heatingEnabled) {
									heaterIsPresent = true;
									break;
								}
							}

							if (heaterIsPresent) {
								((CustomTextView) smartAcPage.findViewById(R.id.ac_number_text))
										.setText(R.string.air_conditioners_and_heaters);
							} else {
								((CustomTextView) smartAcPage.findViewById(R.id.ac_number_text))
										.setText(R.string.air_conditioners);
							}
						}

						// Runs after every completed list fetch, empty or not; it schedules a run
						// only while isAutoUpdate is set.
						startAutoUpdate();
					} else {
						tasksInProgress--;
						if (tasksInProgress == 0) {
							mainPage.airCondListAdapter.requestTask(AirCondTask.GET_ALL_AIR_CONDITIONERS);
						}
					}
				} catch (Throwable e) {
				}
			}

			@Override
			public void notifyTaskCanceled(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
				try {
					AirCondTask airCondTask = (AirCondTask) task;
					if (airCondTask == AirCondTask.GET_ALL_AIR_CONDITIONERS) {
						SmartACView.this.airCondLoading.setVisibility(View.INVISIBLE);
						airCondEmptyText
								.setVisibility(mainPage.airCondListAdapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
					} else {
						tasksInProgress--;
						if (tasksInProgress == 0) {
							mainPage.airCondListAdapter.requestTask(AirCondTask.GET_ALL_AIR_CONDITIONERS);
						}
					}
				} catch (Throwable e) {

				}
			}
		});

		mainPage.airCondListAdapter.requestTask(AirConditionerListAdapter.AirCondTask.GET_ALL_AIR_CONDITIONERS);
	}

	@Override
	public void onClick(View view) {
		MainControlPageActivity mainPage = MainControlPageActivity.getInstance();
		mainPage.airCondListAdapter.requestTask(AirConditionerListAdapter.AirCondTask.GET_ALL_AIR_CONDITIONERS);
	}
}
