/*
 * Shows a fixed header row for rewards. It inflates its layout on first use and binds no data. The
 * stored activity is needed by openUrl, which launches a browser view.
 */
package com.selvevo.shared.view.Dashboard.row;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.selvevo.shared.R;

public class RewardsHeaderRow implements Row {

    private Activity activity;

    /**
     * The activity is kept so openUrl can start an intent from it.
     */
    public RewardsHeaderRow(Activity activity) {
        this.activity = activity;
    }

    @Override
    public RowType getRowType() {
        return RowType.HEADER_ROW;
    }

    @Override
    public View getView(LayoutInflater layoutInflater, View convertView) {
        View row = convertView;
        ViewHolder holder = null;

        if (row != null) {
            holder = (ViewHolder) row.getTag();
        } else {
            row = layoutInflater.inflate(R.layout.row_rewards_header_row, null);

            holder = new ViewHolder();
            row.setTag(holder);
        }

        return row;
    }

    /**
     * Builds an ACTION_VIEW intent for a fixed web address and starts it from the stored activity,
     * letting the system choose which app handles it.
     */
    private void openUrl() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
        activity.startActivity(browserIntent);
    }

    private static class ViewHolder {

    }

}
