package com.selvevo.shared.controller;

import android.view.View;

import com.selvevo.shared.R;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.model.Plan;
import com.selvevo.shared.view.BaseActivity;

/**
 * Adapter over the user's plans. Each row shows the plan name and its date range; row i belongs
 * to plans[i].
 */
public class PlanListAdapter extends SelveVoBaseDataListAdapter {

	public enum PlansTask implements SelveVoTaskType {
		GET_ALL_PLANS
	}

	private Plan[] plans = null;

	public PlanListAdapter(BaseActivity context) {
		super(context);
	}

	/**
	 * Drops the plans and rows and tells the list, so it never holds rows the adapter no longer has.
	 */
	@Override
	public void clear() {
		super.clear();
		plans = null;
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewLayoutId() {
		return R.layout.full_page_list_item_with_italic_subitem_layout;
	}

	@Override
	public Plan getItem(int pos) {
		return plans[pos];
	}

	@Override
	public long getItemId(int pos) {
		return plans[pos].id;
	}

	public Object doTask(Object... params) throws Exception {
		PlansTask task = (PlansTask) params[0];
		switch (task) {
		case GET_ALL_PLANS:
			return context.getClient().getPlans();
		}
		return null;
	}

	@Override
	public void onTaskPostExecute(Object result, Object... params) {
		PlansTask task = (PlansTask) params[0];
		switch (task) {
		case GET_ALL_PLANS:
			clear();
			plans = (Plan[]) result;
			for (Plan plan : plans) {
				View row = inflateItemView();
				((CustomTextView) row.findViewById(R.id.list_item_text1)).setText(plan.name);
				((CustomTextView) row.findViewById(R.id.list_item_text2)).setText(plan.startDate + " - " + plan.endDate);
				views.add(row);
			}
			notifyDataSetChanged();
			break;
		}
	}
}
