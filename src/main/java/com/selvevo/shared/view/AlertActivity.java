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
	 * Static so viewAlerts can hand over the adapter before the activity exists. It must be set
	 * before launch, because doOnCreate and onResume use it.
	 */
	private static AlertListAdapter alertListAdapter;
	public static AlertActivity instance;

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		setContentView(R.layout.alerts_list);
		// Points at the most recently created alert screen.
		instance = this;

		alertList = (ExpandableListView) findViewById(R.id.alert_expandable_list);
		alertList.setAdapter(alertListAdapter);
		alertList.setOnGroupExpandListener(alertListAdapter);
		alertList.setOnGroupCollapseListener(alertListAdapter);


		RelativeLayout alertsCloseButton = (RelativeLayout) findViewById(R.id.alerts_back_button);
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
