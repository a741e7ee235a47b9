/*
 * Shows two alert lists, history and new, each backed by its own ListViewAdapter that is filled
 * with fixed sample AlertsItem rows when the activity is created. onCreate inflates the layout,
 * looks up the views, fills both adapters, attaches them and then wires the back control. Each
 * list section is made of a title, a divider and a list, which the two visibility helpers switch
 * together.
 */
package com.selvevo.shared.view.Dashboard.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.selvevo.shared.R;
import com.selvevo.shared.view.Dashboard.adapter.ListViewAdapter;
import com.selvevo.shared.view.Dashboard.item.AlertsItem;
import com.selvevo.shared.view.Dashboard.row.AlertsHistoryRow;
import com.selvevo.shared.view.Dashboard.row.NewAlertsRow;

public class AlertsActivity extends Activity {

    private View mBack;
    private View mAlertsHistoryTitle;
    private View mNewAlertsTitle;
    private View mAlertsHistoryDivider;
    private View mNewAlertsDivider;
    private ListView mAlertsHistoryList;
    private ListView mNewAlertsList;
    /**
     * One adapter per list, typed by its row class; both row types wrap the same AlertsItem data.
     */
    private ListViewAdapter<AlertsHistoryRow> alertsHistoryRowListViewAdapter;
    private ListViewAdapter<NewAlertsRow> newAlertsRowListViewAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, otherwise the lookups return null.
        setContentView(R.layout.activity_alerts);
        mBack = findViewById(R.id.alerts_back);
        mAlertsHistoryTitle = findViewById(R.id.alerts_history_title);
        mNewAlertsTitle = findViewById(R.id.new_alerts_title);
        mAlertsHistoryDivider = findViewById(R.id.divider_alerts_history);
        mNewAlertsDivider = findViewById(R.id.divider_new_alerts);
        mAlertsHistoryList = findViewById(R.id.alerts_history_lv);
        mNewAlertsList = findViewById(R.id.new_alerts_lv);
        alertsHistoryRowListViewAdapter = new ListViewAdapter<AlertsHistoryRow>(this);
        newAlertsRowListViewAdapter = new ListViewAdapter<NewAlertsRow>(this);
        // Rows are added before setAdapter, so each list has its full contents when it is first
        // attached.
        addDataToHistory(alertsHistoryRowListViewAdapter);
        addNewData(newAlertsRowListViewAdapter);
        mAlertsHistoryList.setAdapter(alertsHistoryRowListViewAdapter);
        mNewAlertsList.setAdapter(newAlertsRowListViewAdapter);
        // Listeners are wired last, after mBack has been looked up.
        initListeners();

    }

    private void initListeners() {
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands off to the standard back handling, so the on-screen back control acts like
                // the device back button.
                onBackPressed();
            }
        });
    }

    /**
     * visibility is one of the View visibility constants. The title, divider and list all get the
     * same value, so the history section shows or hides as a unit; for example, View.GONE hides
     * all three and frees their space.
     */
    private void setAlertsHistoryVisibility(int visibility) {
        mAlertsHistoryDivider.setVisibility(visibility);
        mAlertsHistoryList.setVisibility(visibility);
        mAlertsHistoryTitle.setVisibility(visibility);
    }

    private void setNewAlertsVisibility(int visibility) {
        mNewAlertsDivider.setVisibility(visibility);
        mNewAlertsList.setVisibility(visibility);
        mNewAlertsTitle.setVisibility(visibility);
    }

    /**
     * The parameter shadows the field of the same name, so rows go to whichever adapter is passed
     * in. Entries are added in the order written, and their timestamps are not sorted.
     */
    private void addDataToHistory(ListViewAdapter<AlertsHistoryRow> alertsHistoryRowListViewAdapter) {
        alertsHistoryRowListViewAdapter.addRow(new AlertsHistoryRow(new AlertsItem("2013-02-27 06:06:30", "You have some alert here")));
        alertsHistoryRowListViewAdapter.addRow(new AlertsHistoryRow(new AlertsItem("2013-02-27 06:06:45", "Another alert")));
        alertsHistoryRowListViewAdapter.addRow(new AlertsHistoryRow(new AlertsItem("2013-02-27 06:06:15", "Your device produced alert in Los Angeles")));
        alertsHistoryRowListViewAdapter.addRow(new AlertsHistoryRow(new AlertsItem("2013-02-27 06:06:10", "Yet another alert")));
        alertsHistoryRowListViewAdapter.addRow(new AlertsHistoryRow(new AlertsItem("2013-02-27 06:15:30", "A lot of data here 012345678901234567890123456789")));
        alertsHistoryRowListViewAdapter.addRow(new AlertsHistoryRow(new AlertsItem("2013-02-27 06:20:30", "A lot of data here 012345678901234567890123456789")));
        alertsHistoryRowListViewAdapter.addRow(new AlertsHistoryRow(new AlertsItem("2013-02-27 06:06:30", "A lot of data here 012345678901234567890123456789")));
        alertsHistoryRowListViewAdapter.addRow(new AlertsHistoryRow(new AlertsItem("2013-02-27 06:06:30", "A lot of data here 012345678901234567890123456789")));
        alertsHistoryRowListViewAdapter.addRow(new AlertsHistoryRow(new AlertsItem("2013-02-27 06:06:30", "A lot of data here 012345678901234567890123456789")));
    }

    /**
     * Follows the same pattern for the new-alerts list: four fixed rows are appended in order to
     * the given adapter.
     */
    private void addNewData(ListViewAdapter<NewAlertsRow> NewAlertsListViewAdapter) {
        NewAlertsListViewAdapter.addRow(new NewAlertsRow(new AlertsItem("2013-02-27 06:06:30", "Alert appeared just now")));
        NewAlertsListViewAdapter.addRow(new NewAlertsRow(new AlertsItem("2013-02-27 06:06:30", "Another new alert")));
        NewAlertsListViewAdapter.addRow(new NewAlertsRow(new AlertsItem("2013-02-27 06:06:30", "Look here!")));
        NewAlertsListViewAdapter.addRow(new NewAlertsRow(new AlertsItem("2013-02-27 06:06:30", "Megapolis power alert")));
    }
}
