/*
 * Shows the reward point balance handed in at creation, with a list of reward activities and a
 * redeem button. newInstance stores the balance in the fragment arguments, and onViewCreated reads
 * it back to fill the points label. It also subscribes to the shared client's reward-activity
 * stream, adds one adapter row per activity on the main thread and then hides the progress
 * indicator. Errors other than AuthError are shown in the host's error dialog.
 */
package com.selvevo.shared.view.Dashboard.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevo.shared.R;
import com.selvevo.shared.communication.SelveVoClient2;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;
import com.selvevo.shared.view.Dashboard.adapter.ListViewAdapter;
import com.selvevo.shared.view.Dashboard.row.RewardsEventRow;

import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.ReplaySubject;

public class RewardsListFragment extends Fragment {

    /**
     * Argument key that newInstance writes and onViewCreated reads. Both sides must use this same
     * key.
     */
    private static final String POINTS = "POINTS";

    private View mRedeem;
    private ListViewAdapter adapter;
    private ListView mListView;
    private View progressBar;


    /**
     * The balance is kept in the arguments Bundle so it survives recreation of the fragment.
     * putInt unboxes points, so a null Integer throws NullPointerException here.
     */
    public static Fragment newInstance(Integer points) {
        Fragment f = new RewardsListFragment();
        Bundle b = new Bundle();
        b.putInt(POINTS, points);
        f.setArguments(b);
        return f;
    }

    /**
     * The host must be a DashboardActivity, otherwise the cast throws ClassCastException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DashboardActivity) getActivity()).setTopBar(DashboardActivity.TopBarSetup.REWARDS_LIST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rewards_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRedeem = view.findViewById(R.id.redeem);
        mListView = view.findViewById(R.id.rewards_list);
        adapter = new ListViewAdapter(getActivity());
        progressBar = view.findViewById(R.id.pg);
        progressBar.setVisibility(View.VISIBLE);

        TextView points = view.findViewById(R.id.points);
        points.setText(Integer.toString(getArguments().getInt(POINTS)));

        // A ReplaySubject replays earlier emissions to a new subscriber, so the list still fills
        // if the fetch finished before this view existed. observeOn moves delivery to the main
        // thread because the adapter and views are touched.
        final ReplaySubject<SelveVoClient2.Activity[]> activitiesSubject = SelveVoClient2.getInstance().getRewardsAllActivity();
        activitiesSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(activities -> {
            for (SelveVoClient2.Activity activity : activities) {
                adapter.addRow(new RewardsEventRow(activity.getShortDate(), activity.getActivityDescription(), activity.getPoints().toString()));
            }
            progressBar.setVisibility(View.GONE);

        }, throwable -> {
            // AuthError is passed over silently. On this path the progress indicator is left
            // visible.
            if (!(throwable instanceof SelveVoClient2.AuthError)) {
                ((BaseActivity) getActivity()).showErrorDialogFragment(throwable.getMessage());
            }
        });

        mListView.setAdapter(adapter);
        // Redeem is handled entirely by the host activity's openUrl.
        mRedeem.setOnClickListener(v -> ((DashboardActivity) getActivity()).openUrl());

    }
}
