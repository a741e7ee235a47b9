/*
 * Shows a fixed title row for the rewards event list. It inflates its layout once and binds no
 * data, and the empty ViewHolder only marks the tag so later calls recognize a recycled view.
 */
package com.selvevo.shared.view.Dashboard.row;

import android.view.LayoutInflater;
import android.view.View;

import com.selvevo.shared.R;

public class RewardsEventTitleRow implements Row {

    @Override
    public RowType getRowType() {
        return RowType.EVENT_TITLE_ROW;
    }

    @Override
    public View getView(LayoutInflater layoutInflater, View convertView) {
        View row = convertView;
        ViewHolder holder = null;

        if (row != null) {
            holder = (ViewHolder) row.getTag();
        } else {
            row = layoutInflater.inflate(R.layout.row_rewards_event_title, null);

            holder = new ViewHolder();

            row.setTag(holder);
        }

        return row;
    }

    private static class ViewHolder {

    }

}
