/*
 * Each init call binds the devices tab to its page and attaches the main page's shared
 * deviceListAdapter to the page's list. It then installs a listener on that adapter, which drives
 * the loading bar, the empty hint and the tab's visibility. Last, it asks the adapter to load all
 * appliances. The tab view is static, while the page's views belong to the single instance.
 */
package com.selvevo.shared.view;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.ApplianceListAdapter.ApplianceTask;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.model.CustomTextView;

/**
 * Drives the devices tab: the list of non-thermostatted appliances with their on/off switches,
 * bound to the main page's deviceListAdapter. One instance is kept, created by the first init.
 * The tab stays hidden until a load returns at least one device.
 */
public class DeviceView {
	/**
	 * Holds the one instance; every later init reuses it.
	 */
	static DeviceView s_instance = null;

	/**
	 * Static, so getDevicesTab works without the instance; it is replaced on every _init.
	 */
	private static View devicesTab;

	private View loadingBar;
	private CustomTextView loadingText;
	private View emptyHint;

	public static View getDevicesTab() {
		return devicesTab;
	}

	/**
	 * Also records on the main page that the tab is showing. Nothing in this class hides the tab
	 * again.
	 */
	private static void showTab() {
		devicesTab.setVisibility(View.VISIBLE);
		MainControlPageActivity.getInstance().setIsDevicesTabShowing(true);
	}

	/**
	 * Must run before any GET_ALL_APPLIANCES on deviceListAdapter completes, because the adapter
	 * writes the device count into this tab's page.
	 */
	public static void init(OnClickListener tabListener) {
		if (s_instance == null) {
			s_instance = new DeviceView();
		}
		// Runs on every call, not just the first, so each init rebinds the views, replaces the
		// adapter's listener and starts a new load.
		s_instance._init(tabListener);
	}

	void _init(OnClickListener tabListener) {
		final MainControlPageActivity mainPage = MainControlPageActivity.getInstance();
		devicesTab = mainPage.bindTabToContent(R.id.nav_devices, R.layout.devices_page, tabListener);
		// The tab's tag carries the page view created by bindTabToContent; the page's child views
		// are looked up from it.
		final View devicesPage = (View) devicesTab.getTag();
		ListView deviceList = devicesPage.findViewById(R.id.device_list);
		deviceList.setAdapter(mainPage.deviceListAdapter);
		loadingBar = devicesPage.findViewById(R.id.loading_bar);
		loadingText = devicesPage.findViewById(R.id.loading_bar_text);
		emptyHint = devicesPage.findViewById(R.id.empty_list_hint);

		// setListener replaces whatever listener the adapter had, so only the latest init's views
		// receive task events.
		mainPage.deviceListAdapter.setListener(new SelveVoTaskLauncherListener() {
			@Override
			public void notifyTaskStarted(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
				// Only the full load touches the loading bar; other appliance tasks leave it
				// unchanged.
				if (task == ApplianceTask.GET_ALL_APPLIANCES) {
					loadingText.setText("Loading devices");
					loadingBar.setVisibility(View.VISIBLE);
					emptyHint.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void notifyTaskProgressUpdate(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... values) {
				// not used.
			}

			@Override
			public void notifyTaskError(SelveVoTaskLauncher launcher, SelveVoTaskType task, String errMess, Object... params) {
				if (task == ApplianceTask.GET_ALL_APPLIANCES) {
					loadingBar.setVisibility(View.INVISIBLE);
					// The hint reflects what the adapter already holds, so a failed reload after
					// an earlier success keeps the old list and hides the hint.
					emptyHint.setVisibility(mainPage.deviceListAdapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
				}
				// Shown for a failure of any task, not just the load.
				mainPage.showSharedErrorDialog(errMess);
			}

			@Override
			public void notifyTaskComplete(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object resultObj, Object... params) {
				if (task == ApplianceTask.GET_ALL_APPLIANCES) {
					loadingBar.setVisibility(View.INVISIBLE);
					emptyHint.setVisibility(mainPage.deviceListAdapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
					// The tab is revealed only once a load finishes with at least one device; an
					// empty result keeps it hidden.
					if (!mainPage.deviceListAdapter.isEmpty()) {
						showTab();
					}
				}
			}

			@Override
			public void notifyTaskCanceled(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
				// Hides the bar for a cancel of any task; the empty hint is left as it was.
				loadingBar.setVisibility(View.INVISIBLE);
			}
		});

		// Requested after the listener is set, so the listener also receives the task's start
		// notification.
		mainPage.deviceListAdapter.requestTask(ApplianceTask.GET_ALL_APPLIANCES);
	}
}
