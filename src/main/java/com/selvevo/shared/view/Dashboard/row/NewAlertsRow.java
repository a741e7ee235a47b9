/*
 * Renders one AlertsItem as a new-alert line in its own layout. The line is the date, a space,
 * then the message, all in one text view. On first inflation the text view is found once and kept
 * in a ViewHolder in the tag, and later calls with a recycled view read that holder back. The
 * styled text is rebuilt on every call.
 */
package com.selvevo.shared.view.Dashboard.row;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;

import com.selvevo.shared.R;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.view.Dashboard.item.AlertsItem;

public class NewAlertsRow implements Row {
    private AlertsItem item;

    public NewAlertsRow(AlertsItem item) {
        this.item = item;
    }

    @Override
    public RowType getRowType() {
        return RowType.NEW_ALERTS;
    }

    @Override
    public View getView(LayoutInflater layoutInflater, View convertView) {
        // A non-null convertView must hold this class's ViewHolder in its tag.
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            row = layoutInflater.inflate(R.layout.row_new_alerts, null);

            holder = new ViewHolder();
            holder.message = row.findViewById(R.id.new_alerts_message);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Rebuilt on each call so a reused view shows this row's alert.
        holder.message.setText(formatText(item));

        return row;
    }

    private SpannableStringBuilder formatText(AlertsItem alertsItem) {
        // getDate() must be non-null because its length sets the span bounds.
        final String txt = alertsItem.getDate() + " " + alertsItem.getMessage();

        SpannableStringBuilder sb = new SpannableStringBuilder(txt);
        final StyleSpan bss = new StyleSpan(Typeface.BOLD);
        final StyleSpan nss = new StyleSpan(Typeface.NORMAL);
        final ForegroundColorSpan fcs = new ForegroundColorSpan(Color.BLACK);

        // For a date of length 5 and a message of length 3, the text has length 9. Black covers
        // the date at 0 to 5, the normal style covers 6 to 9, and the space at index 5 falls in
        // neither span.
        sb.setSpan(fcs, 0, alertsItem.getDate().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(nss, alertsItem.getDate().length() + 1, txt.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return sb;
    }

    private static class ViewHolder {
        CustomTextView message;
    }

}
