/*
 * Renders one AlertsItem as a single history line. The line is the item's date, a space, then the
 * message, all placed in one text view. getView either inflates a new row and caches its text view
 * in a ViewHolder stored in the view's tag, or reuses a recycled row and reads the holder back.
 * The text is rebuilt by formatText on every call.
 */
package com.selvevo.shared.view.Dashboard.row;

import android.app.Activity;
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

public class AlertsHistoryRow implements Row {
    private AlertsItem item;
    private Activity activity;
    private Typeface typeface;

    public AlertsHistoryRow(AlertsItem item) {
        this.item = item;
    }

    @Override
    public RowType getRowType() {
        return RowType.ALERTS_HISTORY;
    }

    @Override
    public View getView(LayoutInflater layoutInflater, View convertView) {
        // A non-null convertView is assumed to carry this class's ViewHolder in its tag, because
        // the cast below relies on it.
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            row = layoutInflater.inflate(R.layout.row_alerts_history, null);

            holder = new ViewHolder();
            holder.message = row.findViewById(R.id.alerts_history_message);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Runs on every call, so a recycled view always shows this row's item instead of a
        // previous one.
        holder.message.setText(formatText(item));

        return row;
    }

    private SpannableStringBuilder formatText(AlertsItem alertsItem) {
        // getDate() must be non-null because its length is taken below. A null message appears as
        // the text "null".
        final String txt = alertsItem.getDate() + " " + alertsItem.getMessage();

        SpannableStringBuilder sb = new SpannableStringBuilder(txt);
        final StyleSpan bss = new StyleSpan(Typeface.BOLD);
        final StyleSpan nss = new StyleSpan(Typeface.NORMAL);
        final ForegroundColorSpan fcs = new ForegroundColorSpan(Color.BLACK);

        // Example: for a five-character date and the message "Hi", the text has length 8. Black
        // covers indices 0 to 5 (the date), and the normal style covers 6 to 8 (the message). The
        // space at index 5 falls in neither span.
        sb.setSpan(fcs, 0, alertsItem.getDate().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(nss, alertsItem.getDate().length() + 1, txt.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return sb;
    }

    /**
     * Caches the text view so findViewById runs only when the row is first inflated.
     */
    private static class ViewHolder {
        CustomTextView message;
    }

}
