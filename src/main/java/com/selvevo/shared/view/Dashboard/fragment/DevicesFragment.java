/*
 * Shows the dashboard's device list in a pull-to-refresh ListView and keeps it current. Both
 * update and forceUpdate go through tryNetOp, which runs a DevicesLoader display call at once when
 * ReadyToSetUpActivity.tryReconnectResult returns true. When it returns false, tryNetOp checks
 * again after five seconds and shows a dialog if the check still fails. Loads start from
 * onViewCreated, from each onResume, from a swipe, from onStart after a failed delayed check, and
 * from the auto-update broadcast, which is registered in onResume and unregistered in onPause. The
 * host activity is cast to Interaction, DashboardActivity and BaseActivity, so it must be all
 * three.
 */
package com.selvevo.shared.view.Dashboard.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.ApplianceListAdapter;
import com.selvevo.shared.controller.DevicesLoader;
import com.selvevo.shared.model.CustomSwipeRefreshLayout;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Commissioning.ReadyToSetUpActivity;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;
import com.selvevo.shared.view.Dashboard.adapter.ListViewAdapter;
import com.selvevo.shared.view.Dashboard.row.DeviceRow;

import java.util.ArrayList;
import java.util.List;

public class DevicesFragment
        extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener
{
    public ApplianceListAdapter applianceListAdapter;
    /**
     * Marker interface the host activity must implement; onAttach throws ClassCastException
     * otherwise, and the receiver treats a non-null reference as proof the fragment is still
     * attached.
     */
    public interface Interaction{ }
    /**
     * Set only when the delayed connection check fails and the dashboard is not killed; onStart
     * then forces a reload.
     */
    boolean retry = false;
    private Interaction interaction;
    private ListView list;
    public ApplianceListAdapter deviceListAdapter;
    private List<DeviceRow> data;
    private ListViewAdapter adapter;
    private CustomSwipeRefreshLayout swipeRefreshLayout;
    private View pg;

    public static DevicesFragment newInstance()
    {
        return new DevicesFragment();
    }

    public DevicesFragment()
    {

    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_devices, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((DashboardActivity) getActivity()).setTopBar(DashboardActivity.TopBarSetup.DEVICES_LIST);

        list = view.findViewById(R.id.all_devices_listview);

        data = new ArrayList<>();
        // The adapter is built over data, but DevicesLoader is given the adapter and the list, not
        // data itself.
        adapter = new ListViewAdapter<>(getActivity(), data);
        list.setAdapter(adapter);

        pg = view.findViewById(R.id.pg);
        swipeRefreshLayout = view.findViewById(R.id.swiperefresh_devices);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorScheme(
                R.color.devices_bg_btn_on,
                R.color.devices_bg_btn_off,
                R.color.devices_bg_btn_on,
                R.color.devices_bg_btn_off);

        list.setVisibility(View.VISIBLE);

        // First load takes the non-seamless path; onResume follows and, because firstLoad is still
        // true, also calls the non-seamless display.
        update();
    }

    @Override
    public void onRefresh()
    {
        forceUpdate();
    }

    private void forceUpdate() {
        forceUpdate(false);
    }

    /**
     * seamless picks displaySeamless instead of display; both receive the same activity, views,
     * adapter, a new DevicesRowFactory and true.
     */
    private void forceUpdate(boolean seamless) {
        tryNetOp(new Op() {
            @Override
            public void call() {
                if (seamless)
                    DevicesLoader.getInstance().displaySeamless(
                            (BaseActivity)getActivity(),
                            swipeRefreshLayout,
                            adapter,list,
                            new DeviceRow.DevicesRowFactory(),true);
                else
                    DevicesLoader.getInstance().display(
                            (BaseActivity)getActivity(),
                            swipeRefreshLayout,
                            adapter,
                            list,
                            new DeviceRow.DevicesRowFactory(),true);
            }
        });
    }

    // Runs the operation now if connected, otherwise retries once after 5 seconds
    private void tryNetOp(final Op op) {
        // Captured before the delay because getActivity() can return null once the fragment is
        // detached; the delayed check and the dialog use this reference.
        final Activity myActivity = getActivity();

        // Example: offline at swipe time, so nothing loads now; five seconds later a second check
        // either runs op or stops the spinner and shows the dialog.
        if (!ReadyToSetUpActivity.tryReconnectResult(getActivity()))
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (ReadyToSetUpActivity.tryReconnectResult(myActivity)) {
                    // Skips the work if the fragment was removed during the wait.
                    if (isAdded()) {
                        op.call();
                        // The spinner is switched on after the load has been started.
                        swipeRefreshLayout.setRefreshing(true);
                    }
                }
                else
                    if (!DashboardActivity.killed)
                    {
                        swipeRefreshLayout.setRefreshing(false);
                        retry = true;
                        ReadyToSetUpActivity.showDialog(myActivity);
                    }
            }, 5000);
        else
            op.call();
    }

    public void update() {

        tryNetOp(new Op() {
            @Override
            public void call() {
                DevicesLoader.getInstance().display((BaseActivity)getActivity(),
                        swipeRefreshLayout,
                        adapter, list,
                        new DeviceRow.DevicesRowFactory(),true);
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Retries the load that failed while the connection dialog was showing.
        if (retry)
            forceUpdate();
    }

    public interface Op
    {
        public void call();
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
    public void onResume()
    {
        super.onResume();
        // The receiver only listens while the fragment is resumed; onPause unregisters it.
        getActivity().registerReceiver(updateReceiver, new IntentFilter(DashboardActivity.ACTION_AUTO_UPDATE));
        // First resume passes seamless false (display); every later resume passes true
        // (displaySeamless).
        forceUpdate(!firstLoad);
        firstLoad = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getActivity().unregisterReceiver(updateReceiver);
    }
    /**
     * True until the first onResume has run.
     */
    private boolean firstLoad = true;
    private Receiver updateReceiver = new Receiver();
    /**
     * Broadcast reloads always use the seamless path and are skipped when interaction is null,
     * that is after onDetach.
     */
    class Receiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (interaction != null)
            {
                forceUpdate(true);
            }
        }
    }
}
