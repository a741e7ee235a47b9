package com.selvevo.shared.controller;

import com.selvevo.shared.R;
import com.selvevo.shared.communication.SelveVoClient.TimePeriod;
import com.selvevo.shared.view.BaseActivity;

/**
 * Loads the savings summary for a period. It builds no rows: the listener fills the summary page
 * from the SavingsSummary result.
 */
public class SavingsSummaryAdapter extends SelveVoBaseDataListAdapter {

	public enum SummaryTask implements SelveVoTaskType {
		GET_SAVINGS_SUM
	}

	public SavingsSummaryAdapter(BaseActivity context) {
		super(context);
	}

	@Override
	public int getItemViewLayoutId() {
		return R.layout.summary_page;
	}

	/**
	 * params[0] is the task and params[1] the TimePeriod.
	 */
	public Object doTask(Object... params) throws Exception {
		SummaryTask task = (SummaryTask) params[0];
		switch (task) {
		case GET_SAVINGS_SUM:
			return context.getClient().getSavingsSummary((TimePeriod) params[1]);
		}
		return null;
	}
}
