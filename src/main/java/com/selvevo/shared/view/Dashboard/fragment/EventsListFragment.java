/*
 * Shows alerts in an expandable list with pull to refresh. AlertListAdapter does the loading:
 * updateAlerts asks it for GET_ALERTS, and the listener set in onViewCreated turns the refresh
 * spinner on when the task starts and off when it completes, fails or is canceled. Reloads come
 * from view creation, a swipe and the auto-update broadcast, which is registered in onResume and
 * unregistered in onPause. The host activity must implement Interaction and be a BaseActivity.
 */
package com.selvevo.shared.view.Dashboard.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.AlertListAdapter;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.model.CustomSwipeRefreshLayout;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;

public class EventsListFragment
        extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener
{

    public static interface Interaction
    {

    }

    /**
     * Non-null only between onAttach and onDetach; the receiver uses it as an attached check.
     */
    private Interaction interaction;
    private AlertListAdapter alertListAdapter;
    private ExpandableListView alertList;
    private CustomSwipeRefreshLayout mSwipeRefresh;

    public EventsListFragment() {}

    public static EventsListFragment newInstance()
    {
        EventsListFragment fragment = new EventsListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null root, so layout parameters on the layout's root element get no
        // parent to be resolved against.
        View view = inflater.inflate(R.layout.fragment_events_list, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The listener reads mSwipeRefresh and alertList, which are assigned further down; it is
        // safe only because the first task is requested after both are set.
        alertListAdapter = new AlertListAdapter((BaseActivity) getActivity());
        alertListAdapter.setListener(new SelveVoTaskLauncherListener()
        {
            @Override
            public void notifyTaskStarted(SelveVoTaskLauncher src, SelveVoTaskType type, Object... orig)
            {
                mSwipeRefresh.setRefreshing(true);
            }

            @Override
            public void notifyTaskProgressUpdate(SelveVoTaskLauncher src, SelveVoTaskType type, Object... vals)
            {

            }

            @Override
            public void notifyTaskComplete(SelveVoTaskLauncher src, SelveVoTaskType type, Object result, Object... orig)
            {
                mSwipeRefresh.setRefreshing(false);
                // The list is made visible only on success; error and cancel leave its visibility
                // as it was.
                alertList.setVisibility(View.VISIBLE);
            }

            @Override
            public void notifyTaskError(SelveVoTaskLauncher src, SelveVoTaskType type, String error, Object... orig)
            {
                mSwipeRefresh.setRefreshing(false);
            }

            @Override
            public void notifyTaskCanceled(SelveVoTaskLauncher src, SelveVoTaskType type, Object... orig)
            {
                mSwipeRefresh.setRefreshing(false);
            }
        });

        alertList = view.findViewById(R.id.alert_expandable_list);
        alertList.setAdapter(alertListAdapter);
        // The adapter itself reacts to groups being expanded and collapsed.
        alertList.setOnGroupExpandListener(alertListAdapter);
        alertList.setOnGroupCollapseListener(alertListAdapter);
        mSwipeRefresh = view.findViewById(R.id.swiperefresh_events);
        mSwipeRefresh.setOnRefreshListener(this);

        // Called last so the listener's views exist when the task reports its start.
        updateAlerts();
    }

    private void updateAlerts()
    {
        alertListAdapter.requestTask(AlertListAdapter.AlertTask.GET_ALERTS);
    }

    @Override
    public void onRefresh()
    {
        updateAlerts();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Every return to the screen starts with all groups closed.
        alertListAdapter.collapseAll();
        getActivity().registerReceiver(updateReceiver, new IntentFilter(DashboardActivity.ACTION_AUTO_UPDATE));
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (!(activity instanceof Interaction))
        {
            throw new ClassCastException(activity.getClass().getName() + " must implement " + Interaction.class.getName());
        }

        interaction = (Interaction) activity;
    }

    @Override
    public void onDetach()
    {
        interaction = null;
        super.onDetach();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getActivity().unregisterReceiver(updateReceiver);
    }

    private Receiver updateReceiver = new Receiver();
    /**
     * Broadcast reloads run only while interaction is non-null, i.e. while attached.
     */
    class Receiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (interaction != null)
            {
                updateAlerts();
            }
        }
    }

}
