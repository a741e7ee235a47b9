/*
 * Shows a time-based event as a row with a title, a date and an icon whose visibility comes from a
 * stored int. The title and date text colors are chosen by the row's EventType. The activity is
 * used only to read color resources. A ViewHolder kept in the row's tag caches the child views, so
 * recycled rows skip findViewById. showIcon changes only the stored value, which applies on the
 * next getView call.
 */
package com.selvevo.shared.view.Dashboard.row;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.selvevo.shared.R;
import com.selvevo.shared.model.CustomTextView;

public class EventsTimeRow implements Row {
    private String title;
    private String date;
    private int visibility;
    private Activity activity;
    /**
     * Must be non-null, because switching on a null enum in getView throws NullPointerException.
     */
    private EventType eventType;

    public EventsTimeRow(Activity activity, String title, String date, int visibility, EventType eventType) {
        this.activity = activity;
        this.title = title;
        this.date = date;
        this.visibility = visibility;
        this.eventType = eventType;
    }

    @Override
    public RowType getRowType() {
        return RowType.EVENT_TIME;
    }

    @Override
    public View getView(LayoutInflater layoutInflater, View convertView) {
        View row = convertView;
        ViewHolder holder = null;

        // A recycled view is assumed to carry this class's ViewHolder in its tag.
        if (row != null) {
            holder = (ViewHolder) row.getTag();
        } else {
            row = layoutInflater.inflate(R.layout.row_events_time, null);

            holder = new ViewHolder();
            holder.mTitle = row.findViewById(R.id.event_title);
            holder.mDate = row.findViewById(R.id.event_date);
            holder.mIcon = row.findViewById(R.id.event_icon);

            row.setTag(holder);
        }

        holder.mIcon.setVisibility(visibility);
        holder.mTitle.setText(title);
        holder.mDate.setText(date);

        // Each of the three constants sets both colors explicitly, so a recycled row never keeps
        // the color of a row with a different type. Title and date always share one color: red for
        // CONSERVATION, black for ACTIVE and gray for INACTIVE.
        switch (eventType) {
            case CONSERVATION:
                holder.mTitle.setTextColor(activity.getResources().getColor(R.color.log_out_btn_red));
                holder.mDate.setTextColor(activity.getResources().getColor(R.color.log_out_btn_red));
                break;
            case ACTIVE:
                holder.mTitle.setTextColor(activity.getResources().getColor(R.color.black));
                holder.mDate.setTextColor(activity.getResources().getColor(R.color.black));
                break;
            case INACTIVE:
                holder.mTitle.setTextColor(activity.getResources().getColor(R.color.gray_cb));
                holder.mDate.setTextColor(activity.getResources().getColor(R.color.gray_cb));
                break;
        }

        return row;
    }

    /**
     * Takes effect only when getView next runs for this row.
     */
    public void showIcon(int visibility){
        this.visibility = visibility;
    }

    /**
     * Selects the text color of the title and date in getView.
     */
    public static enum EventType {
        CONSERVATION, ACTIVE, INACTIVE
    }

    static class ViewHolder {
        CustomTextView mTitle;
        CustomTextView mDate;
        ImageView mIcon;
    }
}
