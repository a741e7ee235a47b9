/*
 * Shows one rewards activity entry with date, message and points texts. The child views are cached
 * in a ViewHolder in the row's tag and reused with recycled views. The no-argument constructor
 * leaves all three values null, which makes getView leave the texts as they were.
 */
package com.selvevo.shared.view.Dashboard.row;

import android.view.LayoutInflater;
import android.view.View;

import com.selvevo.shared.R;
import com.selvevo.shared.model.CustomTextView;

public class RewardsEventRow implements Row {
    private String date;
    private String message;
    private String points;

    public RewardsEventRow() {
    }

    public RewardsEventRow(String date, String message, String points) {
        this.date = date;
        this.message = message;
        this.points = points;
    }

    @Override
    public RowType getRowType() {
        return RowType.EVENT_LIST_ROW;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View row = convertView;
        ViewHolder holder = null;

        // A recycled view must hold this class's ViewHolder in its tag.
        if (row != null) {
            holder = (ViewHolder) row.getTag();
        } else {
            row = inflater.inflate(R.layout.row_rewards_event, null);

            holder = new ViewHolder();
            holder.dateTv = row.findViewById(R.id.latest_activity_date);
            holder.messageTv = row.findViewById(R.id.event_tv);
            holder.pointsTv = row.findViewById(R.id.latest_activity_points);

            row.setTag(holder);
        }

        // Texts are written only when all three values are present. Otherwise a fresh row shows
        // its layout's own text and a recycled row keeps what it last showed.
        if (date != null && message != null && points != null) {
            holder.dateTv.setText(date);
            holder.messageTv.setText(message);
            holder.pointsTv.setText(points);
        }

        return row;
    }

    /**
     * Caches the three text views found on first inflation.
     */
    private static class ViewHolder {
        CustomTextView dateTv;
        CustomTextView messageTv;
        CustomTextView pointsTv;
    }

}
