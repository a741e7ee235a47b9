/*
 * Steps the edit screen's target temperature by one degree roughly every 150 ms on a background
 * thread while a plus or minus button is held. It stops when cancelled or at the converted 50 or
 * 86 °F limit. Each step is shown on the UI thread and marks the target changed when it differs
 * from the thermostat's stored target.
 */
package com.selvevo.shared.view;

import android.os.AsyncTask;

import com.selvevo.shared.controller.AirConditionerListAdapter;

class TemperatureSetTask extends AsyncTask<Integer, Integer, Integer> {

	public final static int INCREASE = 0;
	public final static int DECREASE = 1;
	final EditSmartAcActivity activity;
	private boolean isRunning;

	TemperatureSetTask(EditSmartAcActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		isRunning = true;
		int temp = AirConditionerListAdapter.getTempIntFromString(activity.target, false);
		final int dt = params[0] == INCREASE ? 1 : -1;
		// limits are given in Fahrenheit
		int threshold = (dt < 0) ? AirConditionerListAdapter
                .fTempToCorrectUnit(50) : AirConditionerListAdapter
                    .fTempToCorrectUnit(86);
		// step one degree every 150 ms until cancelled or the limit is reached
		while(!isCancelled() && (dt > 0 ? temp < threshold : temp > threshold)) {
			temp += dt;
			publishProgress(temp);
			synchronized(this) {
				try {
					// cancel(true) interrupts the worker, so this wait ends early and the loop
					// then sees isCancelled.
					wait(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return temp;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		AirConditionerListAdapter.setUiTemperatureTextFromInt(activity.target, values[0], false);
		activity.targChanged = EditSmartAcActivity.thermToEdit.targetT != values[0];
        activity.toggleEditSmartAcTitleButtons();
	}

	@Override
	protected synchronized void onCancelled() {
		isRunning = false;
		this.notifyAll();
	}
}
