/*
 * Supplies one list row that shows a type label above a description, reports itself as an event
 * row, and reuses a recycled view's cached text widgets when one is passed in.
 */
package com.selvevo.shared.view.Rewards.row;

import android.view.LayoutInflater;
import android.view.View;

import com.selvevo.shared.R;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.view.Dashboard.row.Row;
import com.selvevo.shared.view.Dashboard.row.RowType;

public class RecentItem implements Row {
    private String type;
    private String desc;

    public RecentItem(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    @Override
    public RowType getRowType() {
        return RowType.EVENT_ROW;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        ViewHolder holder;

        // With no recycled view, the layout is inflated and both text views are stored in a holder
        // set as the view's tag, so later reuse skips the lookups.
        if (convertView == null) {
            view = inflater.inflate(R.layout.row_recent_activity, null);
            holder = new ViewHolder();

            holder.type = view.findViewById(R.id.type);
            holder.desc = view.findViewById(R.id.desc);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // If either string is null, neither text is set, so a recycled view keeps the previous
        // row's text.
        if (type != null && desc != null) {
            holder.type.setText(type);
            holder.desc.setText(desc);
        }

        return view;
    }

    private class ViewHolder {
        CustomTextView type;
        CustomTextView desc;
    }
}
