/*
 * Shows a location-based event as a row with title, action and place texts and an icon. The icon's
 * visibility comes from a stored int. Views are cached in a ViewHolder kept in the row's tag and
 * reused when a recycled view is passed in. showIcon only changes the stored value, which takes
 * effect the next time getView runs.
 */
package com.selvevo.shared.view.Dashboard.row;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.selvevo.shared.R;
import com.selvevo.shared.model.CustomTextView;

public class EventsLocationRow implements Row {
    private String title;
    private String action;
    private String place;
    /**
     * Passed straight to View.setVisibility, so it is expected to be VISIBLE, INVISIBLE or GONE.
     */
    private int visibility;

    public EventsLocationRow(String title, String action, String place, int visibility) {
        this.title = title;
        this.action = action;
        this.place = place;
        this.visibility = visibility;
    }

    @Override
    public RowType getRowType() {
        return RowType.EVENT_LOCATION;
    }

    @Override
    public View getView(LayoutInflater layoutInflater, View convertView) {
        View row = convertView;
        ViewHolder holder = null;

        // A recycled view must come from this row's layout, because its tag is cast to this
        // class's ViewHolder.
        if (row != null) {
            holder = (ViewHolder) row.getTag();
        } else {
            row = layoutInflater.inflate(R.layout.row_events_location, null);

            holder = new ViewHolder();
            holder.mTitle = row.findViewById(R.id.event_title);
            holder.mAction = row.findViewById(R.id.event_action);
            holder.mPlace = row.findViewById(R.id.event_place);
            holder.mIcon = row.findViewById(R.id.event_icon);

            row.setTag(holder);
        }

        // Every value is applied on each call, so a recycled view never keeps another row's icon
        // state or text.
        holder.mIcon.setVisibility(visibility);
        holder.mTitle.setText(title);
        holder.mAction.setText(action);
        holder.mPlace.setText(place);

        return row;
    }

    /**
     * The visible icon does not change until the list asks for this row's view again.
     */
    public void showIcon(int visibility){
        this.visibility = visibility;
    }

    static class ViewHolder {
        CustomTextView mTitle;
        CustomTextView mAction;
        CustomTextView mPlace;
        ImageView mIcon;
    }
}
