/*
 * Shows alerts as an expandable list with one header per alert and a single message row under it,
 * loaded and marked read through background tasks. GET_ALERTS fetches an AlertList, and
 * onTaskPostExecute builds four parallel lists in alert order: headers in topViews, message views,
 * separator lines and carets, so index i in each list belongs to alerts[i]. Expanding a group
 * requests MARK_AS_READ for that position and restyles its header; collapsing a group, or calling
 * collapseAll, restores the striped look. The listener methods index these lists directly, so they
 * rely on a completed load.
 */
package com.selvevo.shared.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.selvevo.shared.R;
import com.selvevo.shared.infrastructure.DateStringParser;
import com.selvevo.shared.model.Alert;
import com.selvevo.shared.model.AlertList;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.view.BaseActivity;

import java.util.ArrayList;

public class AlertListAdapter extends SelveVoBaseDataExpandableListAdapter implements
        ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener {
    // keep messages here
    private ArrayList<View> messageViews = new ArrayList<View>();

    /**
     * Separator and caret views found inside each header, kept so expand and collapse can restyle
     * them without searching again.
     */
    private ArrayList<View> alertLineSeparators = new ArrayList<View>();
    private ArrayList<ImageView> alertsCarets = new ArrayList<ImageView>();

    /**
     * Null until the first GET_ALERTS result; getGroupCount treats null as no groups.
     */
    private Alert[] alerts;

    public AlertListAdapter(BaseActivity activity) {
        super(activity);
    }

    @Override
    public Alert getGroup(int pos) {
        return alerts[pos];
    }

    @Override
    public int getGroupCount() {
        return alerts != null ? alerts.length : 0;
    }

    @Override
    public int getChildrenCount(int pos) {
        // Every alert has exactly one child, its message view.
        return 1;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        // childPosition is not used because each group has only one child.
        return messageViews.get(groupPosition);
    }

    public enum AlertTask implements SelveVoTaskType {
        GET_ALERTS, MARK_AS_READ
    }

    @Override
    public void onTaskPreExecute(Object... params) {

    }

    @Override
    public Object doTask(Object... params) throws Exception {
        // For MARK_AS_READ, params[1] is a group position that getGroup turns into the Alert, so
        // the alerts array held when the task runs decides which alert is marked. Failures are not
        // caught here.
        AlertTask task = (AlertTask) params[0];
        Object result = null;
        switch (task) {
            case GET_ALERTS:
                result = context.getClient().getAlerts();
                break;
            case MARK_AS_READ:
                result = context.getClient().markAsRead(getGroup((Integer) params[1]));
                break;
        }
        return result;
    }

    @Override
    public void onTaskPostExecute(Object result, Object... params) {
        AlertTask task = (AlertTask) params[0];
        switch (task) {
            case GET_ALERTS:
                AlertList alertList = (AlertList) result;
                alerts = alertList.alerts;
                // A reload replaces the views of the previous load. A null or empty array builds none.
                topViews.clear(); messageViews.clear(); alertLineSeparators.clear(); alertsCarets.clear();
                if (alerts != null && alerts.length > 0) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    int i = 0;
                    for (Alert alert : alerts) {
                        View top = inflater.inflate(R.layout.alert_list_item, null);

                        CustomTextView subjTop = top.findViewById(R.id.subject);
                        subjTop.setText(alert.subject);

                        CustomTextView date = top.findViewById(R.id.date);
                        date.setText(DateStringParser.alertDateToShortDateString(alert.publishDate, true));

                        // Stripes: even headers get listGrayEven and odd ones listGrayOdd;
                        // onGroupCollapse and collapseAll use the same rule.
                        if (i % 2 == 0) {
                            top.setBackgroundResource(R.color.listGrayEven);
                        } else {
                            top.setBackgroundResource(R.color.listGrayOdd);
                        }

                        topViews.add(top);

                        View messView = inflater.inflate(R.layout.alert_message, null);
                        CustomTextView mess = messView.findViewById(R.id.mess_text);
                        mess.setText(alert.message);
                        messageViews.add(messView);

                        // The separator and caret are looked up inside this header, so each stays
                        // tied to its own alert.
                        View sep = top.findViewById(R.id.alert_list_sep_line);
                        alertLineSeparators.add(sep);

                        ImageView caret = top.findViewById(R.id.alerts_caret);
                        alertsCarets.add(caret);

                        i++;
                    }
                }
                notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onTaskError(Throwable e, Object... params) {

    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // The request is sent on every expand, including for alerts that were already read.
        requestTask(AlertTask.MARK_AS_READ, groupPosition);
        // An expanded header turns white, hides its separator and shows the caret pointing up.
        topViews.get(groupPosition).setBackgroundResource(R.color.white);
        alertLineSeparators.get(groupPosition).setVisibility(View.GONE);
        alertsCarets.get(groupPosition).setBackgroundResource(R.drawable.caret_up);
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        if (groupPosition % 2 == 0) {
            topViews.get(groupPosition).setBackgroundResource(R.color.listGrayEven);
        } else {
            topViews.get(groupPosition).setBackgroundResource(R.color.listGrayOdd);
        }
        alertLineSeparators.get(groupPosition).setVisibility(View.VISIBLE);
        alertsCarets.get(groupPosition).setBackgroundResource(R.drawable.caret);

    }

    public void collapseAll() {
        // Resets the look of every header but does not change which groups the list view has
        // expanded.
        for (int i = 0; i < topViews.size(); i++) {

            if (i % 2 == 0) {
                topViews.get(i).setBackgroundResource(R.color.listGrayEven);
            } else {
                topViews.get(i).setBackgroundResource(R.color.listGrayOdd);
            }
            alertLineSeparators.get(i).setVisibility(View.VISIBLE);
            alertsCarets.get(i).setBackgroundResource(R.drawable.caret);

        }
    }
}
