/*
 * Runs the dashboard screen, which shows a device list, a recent list and a rewards summary. Each
 * device refresh goes through tryNetOp, which checks the connection with
 * ReadyToSetUpActivity.tryReconnectResult before running a DevicesLoader display call. If that
 * check fails, it checks once more after 5000 ms, and if that also fails it shows a dialog and
 * sets retry so that onStart refreshes again. Refreshes start on view creation, on resume, on
 * pull-to-refresh and on ACTION_AUTO_UPDATE broadcasts. The host activity must implement
 * Interaction and is also cast to DashboardActivity and BaseActivity. Rewards are fetched with
 * RxJava on the io scheduler and applied on the main thread only while the fragment is attached.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevo.shared.R;
import com.selvevo.shared.SelveVoApp;
import com.selvevo.shared.communication.SelveVoClient2;
import com.selvevo.shared.controller.DevicesLoader;
import com.selvevo.shared.model.CustomSwipeRefreshLayout;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Commissioning.ReadyToSetUpActivity;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;
import com.selvevo.shared.view.Dashboard.adapter.ListViewAdapter;
import com.selvevo.shared.view.Dashboard.row.DeviceRow;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DashboardFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Only half of this value is used: tryNetOp waits 10000 / 2 = 5000 ms before its second
     * reconnect check.
     */
    private static final int NETWORK_DELAY = 10000;
    private ListViewAdapter mDevicesAdapter;
    private CustomSwipeRefreshLayout swipeRefreshLayout;
    private ListView mDevicesListView;
    private ListViewAdapter mRecentAdapter;
    private ListView mRecentListView;
    private Interaction interaction;
    private TextView rewardsPoints;
    private View rewardsGroup;
    private View rewardsDetails;
    private View rewardsHeader;
    /**
     * Set to true only after both reconnect checks fail; nothing here resets it, so from then on
     * every onStart forces a refresh.
     */
    boolean retry = false;
    private Subscription rewardsSubscription;
    /**
     * Lets a list scroll inside a scrolling parent: ACTION_DOWN stops the parent from taking the
     * gesture and ACTION_UP hands control back.
     */
    private View.OnTouchListener scrollInterceptor = (v, event) -> {
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Disallow ScrollView to intercept touch events.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                // Allow ScrollView to intercept touch events.
                v.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }

        // Handle ListView touch events.
        v.onTouchEvent(event);
        // Returning true consumes the event, so the onTouchEvent call just above is the list's
        // only handling of the touch.
        return true;
    };

    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so retry and rewardsSubscription
        // survive while the views are rebuilt in onCreateView and onViewCreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDevicesListView = view.findViewById(R.id.devices);
        mDevicesAdapter = new ListViewAdapter<>(getActivity());

        mRecentListView = view.findViewById(R.id.recent);
        mRecentAdapter = new ListViewAdapter<>(getActivity());

        swipeRefreshLayout = view.findViewById(R.id.swiperefresh_devices);

        rewardsHeader = view.findViewById(R.id.rewards_header);
        // The rewards views stay hidden until showRewardsBrief gets a summary.
        rewardsHeader.setVisibility(View.GONE);

        rewardsGroup = view.findViewById(R.id.rewards_group);
        rewardsGroup.setVisibility(View.GONE);
        rewardsPoints = view.findViewById(R.id.points);

        rewardsDetails = view.findViewById(R.id.rewards_details);
        rewardsDetails.setOnClickListener(v -> {
            ((DashboardActivity) getActivity()).openFragment(DashboardActivity.MenuScreen.REWARDS);
        });

        view.findViewById(R.id.all_devices).setOnClickListener(v -> {
            DashboardActivity activity = ((DashboardActivity) getActivity());
            activity.showDevices();
        });

        view.findViewById(R.id.rewards_details).setOnClickListener(v -> {
            DashboardActivity activity = ((DashboardActivity) getActivity());
            activity.showRewards();
        });

        // Part of pull to refresh code
        swipeRefreshLayout = view.findViewById(R.id.swiperefresh_devices);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorScheme(R.color.devices_bg_btn_on,
                R.color.devices_bg_btn_off,
                R.color.devices_bg_btn_on,
                R.color.devices_bg_btn_off);

        mDevicesListView.setAdapter(mDevicesAdapter);
        mRecentListView.setAdapter(mRecentAdapter);

        mDevicesListView.setOnTouchListener(scrollInterceptor);
        mRecentListView.setOnTouchListener(scrollInterceptor);
        mDevicesListView.setVisibility(View.VISIBLE);
        // Refresh devices
        update();

        // interaction is already set here, because onAttach runs before the view is created; the
        // invalid-token branch relies on that.
        showRewardsBrief();
    }

    /**
     * With no valid token, rewards are hidden and disabled at once. Otherwise the summary request
     * runs on Schedulers.io(), and its result or error is delivered on the main thread to show or
     * hide the views.
     */
    private void showRewardsBrief() {
        if (!SelveVoClient2.getInstance().isTokenValid()) {
            rewardsHeader.setVisibility(View.GONE);
            rewardsGroup.setVisibility(View.GONE);
            interaction.enableRewards(false);
        } else {
            rewardsSubscription = SelveVoClient2.getInstance().getRewardsSummary()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(summary -> {
                        // interaction is null after onDetach, so a result that arrives late does
                        // not touch the views of a detached fragment.
                        if (interaction != null) {
                            synchronized (interaction) {
                                rewardsPoints.setText(summary.getTotalPoints().toString());
                                rewardsHeader.setVisibility(View.VISIBLE);
                                rewardsGroup.setVisibility(View.VISIBLE);
                                interaction.enableRewards(true);
                            }
                        }
                    }, throwable -> {
                        if (interaction != null) {
                            synchronized (interaction) {
                                rewardsHeader.setVisibility(View.GONE);
                                rewardsGroup.setVisibility(View.GONE);
                                interaction.enableRewards(false);
                                // Auth errors only hide the rewards; other failures also show
                                // their message through SelveVoApp.
                                if (!(throwable instanceof SelveVoClient2.AuthError)) {
                                    ((SelveVoApp) getActivity().getApplication()).showErrorMessage(throwable.getMessage(), getString(R.string.r_mt));
                                }

                            }
                        }
                    });
        }
    }

    @Override
    public void onRefresh() {
        forceUpdate();
    }

    private void forceUpdate() {
        forceUpdate(false);
    }

    /**
     * With seamless true the spinner is not started, and true is passed as the last argument to
     * DevicesLoader.display; the forced path also passes true just before it.
     */
    private void forceUpdate(boolean seamless) {
        if (!seamless) {
            swipeRefreshLayout.setRefreshing(true);
        }
        tryNetOp(() -> DevicesLoader.getInstance().display((BaseActivity) getActivity(), swipeRefreshLayout, mDevicesAdapter, mDevicesListView, new DeviceRow.DevicesRowFactory(), 2, true, seamless));
    }

    public void update() {
        // Uses the shorter display overload without the extra true and seamless arguments, and
        // does not start the spinner itself.
        tryNetOp(() -> DevicesLoader.getInstance().display((BaseActivity) getActivity(), swipeRefreshLayout, mDevicesAdapter, mDevicesListView, new DeviceRow.DevicesRowFactory(), 2));
    }

    private void tryNetOp(DevicesFragment.Op op) {
        // Captured before the delay so the second reconnect check uses the activity from the time
        // of the call, not whatever getActivity() returns later.
        Activity activity = getActivity();
        if (!ReadyToSetUpActivity.tryReconnectResult(getActivity())) {
            // Posts to the main looper, so op and the view updates inside the delayed block run on
            // the UI thread.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // let's try again
                if (ReadyToSetUpActivity.tryReconnectResult(activity)) {
                    // Skips the work if the fragment was removed during the wait.
                    if (this.isAdded()) {
                        op.call();
                    }
                } else {
                    // we tried twice, let's give the user a dialog
                    if (this.isAdded()) {
                        // need a flag for being called on loop
                        swipeRefreshLayout.setRefreshing(false);
                        // The spinner is stopped before the dialog opens, and onStart uses this
                        // flag to force a refresh later.
                        retry = true;
                        ReadyToSetUpActivity.showDialog(getActivity());
                    }
                }
            }, NETWORK_DELAY / 2);
        } else {
            // When the first check passes, op runs at once on the calling thread.
            op.call();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Triggers the refresh for a dialog that tryNetOp showed earlier.
        if (retry) {
            forceUpdate();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time rather than at the first enableRewards call.
        if (!(activity instanceof Interaction))
            throw new ClassCastException(activity.getClass().getName() + " must implement " + Interaction.class.getName());

        this.interaction = (Interaction) activity;
    }

    @Override
    public void onDetach() {
        // Cleared before unsubscribing, so any callback that still runs sees null and skips its
        // work.
        this.interaction = null;
        if (rewardsSubscription != null) {
            rewardsSubscription.unsubscribe();
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(updateReceiver);
    }

    private Receiver updateReceiver = new Receiver();

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(updateReceiver, new IntentFilter(DashboardActivity.ACTION_AUTO_UPDATE));
        // Each resume forces a refresh with the spinner; on the first show this comes after the
        // update() call in onViewCreated.
        forceUpdate();
    }

    class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcast refreshes are seamless, so no spinner appears, and they are skipped while
            // detached.
            if (interaction != null)
                forceUpdate(true);
        }
    }

    /**
     * Implemented by the host activity so the fragment can turn the rewards entry on or off from
     * the summary result.
     */
    public interface Interaction {
        void enableRewards(boolean enable);
    }
}
