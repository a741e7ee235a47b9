package com.selvevo.shared.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.AlertListAdapter;

public class AlertActivity extends BaseActivity {

	public ExpandableListView alertList;
	/**
	 * Static so viewAlerts can hand over the adapter before the activity exists. doOnCreate makes
	 * one when none was handed over, as after the process was killed.
	 */
	private static AlertListAdapter alertListAdapter;
	public static AlertActivity instance;

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		setContentView(R.layout.alerts_list);
		// Points at the most recently created alert screen.
		instance = this;

		alertList = findViewById(R.id.alert_expandable_list);
		if (alertListAdapter == null) {
			// restored after the process was killed: no adapter was handed over, so load the alerts here
			alertListAdapter = new AlertListAdapter(this);
			alertListAdapter.requestTask(AlertListAdapter.AlertTask.GET_ALERTS);
		}
		alertList.setAdapter(alertListAdapter);
		alertList.setOnGroupExpandListener(alertListAdapter);
		alertList.setOnGroupCollapseListener(alertListAdapter);


		RelativeLayout alertsCloseButton = findViewById(R.id.alerts_back_button);
		alertsCloseButton.setOnClickListener(view -> finish());
	}

	public static void viewAlerts(Activity context, AlertListAdapter alertAdapter) {
		alertListAdapter = alertAdapter;
		context.startActivity(new Intent(context, AlertActivity.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to this screen starts with all groups collapsed.
		alertListAdapter.collapseAll();
	}
}
