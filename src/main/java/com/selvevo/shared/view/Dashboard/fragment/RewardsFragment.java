/*
 * Shows the user's reward summary: total points and, when present, the latest activity, with a
 * see-all link and a redeem button. showRewards checks the SelveVoClient2 token first; if it is
 * invalid and the fragment is attached, it sends the host home and shows an error. Otherwise it
 * subscribes to the rewards summary on the io scheduler and fills the views on the main thread.
 * points comes from the summary and is passed to RewardsListFragment on see-all, so see-all stays
 * disabled until a summary arrives; onDetach drops the subscription.
 */
package com.selvevo.shared.view.Dashboard.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvevo.shared.R;
import com.selvevo.shared.SelveVoApp;
import com.selvevo.shared.communication.SelveVoClient2;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.ReplaySubject;

public class RewardsFragment
        extends Fragment
{
    public interface Interaction
    {
        void goHome();
    }

    private Interaction interaction;
    private TextView totalPoints, latestActivityDate, latestActivityDesc, latestActivityPoints, latestActivityT;
    /**
     * Null until the first summary sets it.
     */
    private Integer points;
    private View seeAll,pg,redeem,upcomingEvents;
    /**
     * Kept so onDetach can stop updates arriving after the views are gone.
     */
    private Subscription summarySubscription;

    public static RewardsFragment newInstance()
    {
        return new RewardsFragment();
    }

    public RewardsFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_rewards, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        pg = view.findViewById(R.id.pg);
        // The progress view stays up until a summary or an error arrives.
        pg.setVisibility(View.VISIBLE);
        upcomingEvents = view.findViewById(R.id.upcoming_events);
        // Hidden here and not shown again anywhere in this class.
        upcomingEvents.setVisibility(View.GONE);
        seeAll = view.findViewById(R.id.see_all);
        redeem = view.findViewById(R.id.redeem);
        totalPoints = view.findViewById(R.id.total_points);
        latestActivityT = view.findViewById(R.id.latest_act_t);
        latestActivityDate = view.findViewById(R.id.latest_activity_date);
        latestActivityDesc = view.findViewById(R.id.latest_activity_descr);
        latestActivityPoints = view.findViewById(R.id.latest_activity_points);
        // Switches the top bar first, then replaces the whole fragment_container content with the
        // list, handing it the current points.
        seeAll.setOnClickListener((v) -> {
            ((DashboardActivity)getActivity()).setTopBar(DashboardActivity.TopBarSetup.REWARDS_MAIN);
            getActivity().getFragmentManager().beginTransaction().replace(R.id.fragment_container,
                    RewardsListFragment.newInstance(points)).commit();
        });
        // Enabled only in the success callback, once points holds a value.
        seeAll.setEnabled(false);
        redeem.setOnClickListener((v) -> {
            ((DashboardActivity)getActivity()).openUrl();
        });
        showRewards();
    }

    private void showRewards()
    {
        // With an invalid token and a null interaction, nothing happens and the progress view
        // keeps showing.
        if(!SelveVoClient2.getInstance().isTokenValid())
        {
            if(interaction != null)
            {
                interaction.goHome();
                ((SelveVoApp) getActivity().getApplication()).showErrorMessage(
                        getString(R.string.t_inv),getString(R.string.r_mt));
            }
        }
        else
        {
            // A ReplaySubject hands already emitted values to late subscribers, so a summary
            // fetched before this subscription is still delivered.
            ReplaySubject<SelveVoClient2.Summary> summarySubject = SelveVoClient2.getInstance().getRewardsSummary();

            summarySubscription = summarySubject.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((summary) -> {
                        // Results that arrive after onDetach are ignored.
                        if(interaction != null)
                        {
                            // Locks on the host activity object.
                            synchronized(interaction)
                            {
                                points = summary.getTotalPoints();
                                totalPoints.setText(points.toString());
                                SelveVoClient2.Activity activity = summary.getLatestActivity();
                                // A null latest activity hides its three value views, its title
                                // view and see-all.
                                boolean showActivity = activity != null;
                                latestActivityDate.setVisibility(showActivity ?View.VISIBLE:View.GONE);
                                latestActivityDesc.setVisibility(showActivity ? View.VISIBLE : View.GONE);
                                latestActivityPoints.setVisibility(showActivity ? View.VISIBLE : View.GONE);
                                latestActivityT.setVisibility(showActivity ? View.VISIBLE : View.GONE);
                                seeAll.setVisibility(showActivity ? View.VISIBLE : View.GONE);
                                if(showActivity)
                                {
                                    latestActivityDate.setText(activity.getDate());
                                    latestActivityDesc.setText(activity.getActivityDescription());
                                    // Example: 25 points becomes "25 " followed by the points
                                    // string resource.
                                    latestActivityPoints.setText(activity.getPoints().toString() + " " + getString(R.string.points));
                                }
                                pg.setVisibility(View.GONE);
                                seeAll.setEnabled(true);
                            }
                        }
                    }, (e) -> {

                        // On error, see-all stays disabled. AuthError hides the progress view
                        // without showing a message, and so does any error after detach.
                        pg.setVisibility(View.GONE);
                        if (interaction != null && !(e instanceof SelveVoClient2.AuthError))
                        {
                            ((SelveVoApp) getActivity().getApplication()).showErrorMessage(e.getMessage(), getString(R.string.r_mt));
                        }
                    });
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Host activities must implement goHome, or attaching fails with ClassCastException.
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
        // Null if the token was invalid, since no subscription was made then.
        if (summarySubscription != null)
        {
            summarySubscription.unsubscribe();
        }
        super.onDetach();
    }

}
