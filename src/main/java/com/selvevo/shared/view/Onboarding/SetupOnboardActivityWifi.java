package com.selvevo.shared.view.Onboarding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.ApListAdapter;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.view.Fragments.ScreenSlidePageFragment;
import com.selvevo.shared.view.LoginActivity;
import com.selvevo.shared.view.WifiModletAp.ModletApListActivity;

/**
 * This class hosts a set of pages / screens that will be presented to
 * new users to make sure that their phone/tablet is set to connect with
 * the new AirPrefer modlet
 *
 */
public class SetupOnboardActivityWifi extends FragmentActivity
                                        implements ViewPager.OnPageChangeListener {

    /** static ref in class */
    private static ApListAdapter _apAdapter;
    private SelveVoTaskLauncherListener _macListener;

    /**
     * Delay between MAC checks.
     */
    private final int GET_MAC_INTERVAL = 5000;
    /**
     * Sizes both the indicator dots and the pager count; another page also needs a circle view, a
     * findViewById line and a getItem case.
     */
    private final int NUM_PAGES = 5;

    /**
     * The pager widget, which handles animation and allows swiping horizontally
     * to access previous and next wizard steps.
     */
    private ViewPager _pager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter _pagerAdapter;
    private View[] circles = new View[NUM_PAGES];
    private View _xButton;

    /**
     * Allow starting onboarding this activity multiple ways
     * @param context
     */
    public static void startOnboardActivityWifi(Activity context, ApListAdapter apAdapter) {
        // onCreate replaces this with a new adapter built for the activity, so the adapter passed
        // in is only held until then.
        SetupOnboardActivityWifi._apAdapter = apAdapter;
        // launch me!
        Intent intent = new Intent(context, SetupOnboardActivityWifi.class);
        // If an instance is already in the task, the activities above it are cleared and that
        // instance is reused.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // turn off the window's title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setup_onboard_base);

        // Instantiate a ViewPager and a PagerAdapter.
        this._pager = findViewById(R.id.pager);
        // Keeps one page on each side built, so a swipe to a neighbouring step shows a ready page.
        this._pager.setOffscreenPageLimit(1);

        this._pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        this._pager.setAdapter(this._pagerAdapter);
        this._pager.setOnPageChangeListener(this);

        this.circles = new View[NUM_PAGES];
        this.circles[0] = findViewById(R.id.circle1);
        this.circles[1] = findViewById(R.id.circle2);
        this.circles[2] = findViewById(R.id.circle3);
        this.circles[3] = findViewById(R.id.circle4);
        this.circles[4] = findViewById(R.id.circle5);

        _xButton = findViewById(R.id.set_up_cancel);
        _apAdapter = new ApListAdapter(this);
        macLoopInProgress = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With the flag cleared, the next GET_MAC result or error no longer schedules another
        // check, and a check already scheduled is dropped: onResume starts the loop again.
        macLoopInProgress = false;
        _macHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // add click on X to exit this activity
        _xButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // set up the task listener
        _apAdapter.setListener(_macListener = new SelveVoTaskLauncherListener() {

            @Override
            public void notifyTaskStarted(SelveVoTaskLauncher task_launcher,
                    SelveVoTaskType task_type, Object... params) { }

            @Override
            public void notifyTaskProgressUpdate(
                    SelveVoTaskLauncher task_launcher,
                    SelveVoTaskType task_type, Object... progress) { }

            @Override
            public void notifyTaskComplete(
                    SelveVoTaskLauncher task_launcher,
                    SelveVoTaskType task_type, Object result_object,
                    Object... params) {

                // Only GET_MAC outcomes drive the loop; other task types are ignored.
                if (task_type == ApListAdapter.ApTask.GET_MAC) {

                    // Check to see if we have a mac address
                    String mac_add = (String) result_object;
                    // Any non-empty result moves on to the access point list; null or empty keeps
                    // polling every GET_MAC_INTERVAL.
                    if (null != mac_add && mac_add.length() > 0) {
                        // move on!
                        Intent intent = new Intent(SetupOnboardActivityWifi.this,
                                                    ModletApListActivity.class);
                        // Clears activities above an existing ModletApListActivity in the task
                        // rather than stacking a second one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    }
                    else {
                        // handle next steps
                        handleMacTask();
                    }
                }
            }

            @Override
            public void notifyTaskError(SelveVoTaskLauncher task_launcher,
                    SelveVoTaskType task_type, String error_description,
                    Object... params) {

                // just make sure that we get the MAC check started
                if (task_type == ApListAdapter.ApTask.GET_MAC) {
                    // handle next steps
                    handleMacTask();
                }
            }

            @Override
            public void notifyTaskCanceled(
                    SelveVoTaskLauncher task_launcher,
                    SelveVoTaskType task_type, Object... params) { }
        });

        // Start the mac kicker off when we are set
        // up to get results
        macLoopInProgress = true;
        // The flag is set first, or the result of this first request would end the loop instead of
        // scheduling the next check.
        _apAdapter.requestTask(ApListAdapter.ApTask.GET_MAC);
    }

    /**
     * This flag is needed to keep the thing from looping after the user leaves these setups
     */
    private boolean macLoopInProgress;

    /** Schedules the delayed MAC checks; bound to the main thread's Looper. */
    private final Handler _macHandler = new Handler();

    /**
     * We returned from the get mac loops...decide what to do
     */
    private void handleMacTask() {
        // The same path serves results and errors, so a failed check retries instead of ending the
        // loop.
        if (macLoopInProgress)
            requestMacTaskAfterDelay();
    }

    /**
     * Request a mac task after a delay to catch any changes to the user's
     * network and redirect if appropriate
     */
    private void requestMacTaskAfterDelay() {
        if (macLoopInProgress) {
            // Checks are spaced 5000 ms apart, plus however long each request takes.
            _macHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SetupOnboardActivityWifi._apAdapter.requestTask(ApListAdapter.ApTask.GET_MAC);
                }
            }, GET_MAC_INTERVAL);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Left intentionally blank
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Called continuously during a swipe, so the dots follow the page being dragged rather
        // than waiting for it to settle.
        updateCircles(position);
    }

    @Override
    public void onPageSelected(int position) {
        // Left intentionally blank
    }

    @SuppressLint("NewApi")
    private void updateCircles(int position) {
        // Negative positions leave the dots unchanged.
        if (position >= 0) {
            for(int i = 0; i < this.circles.length; i++) {
                Drawable d;
                int version = Build.VERSION.SDK_INT;
                if (i == position) {
                    // On pages 1 and 2 every dot uses the gray set, otherwise white; the current
                    // page's dot is filled and the rest are hollow.
                    if (position == 1 || position == 2) {
                        d = this.getResources().getDrawable(R.drawable.gray_circle);
                    }
                    else {
                        d = this.getResources().getDrawable(R.drawable.white_circle);
                    }
                }
                else {
                    if (position == 1 || position == 2) {
                        d = this.getResources().getDrawable(R.drawable.hollow_gray_circle);
                    }
                    else {
                        d = this.getResources().getDrawable(R.drawable.hollow_white_circle);
                    }
                }

                // setBackground exists only from API 16, which is why NewApi is suppressed on this
                // method.
                if (version < 16)
                    this.circles[i].setBackgroundDrawable(d);
                else
                    this.circles[i].setBackground(d);
            }
        }
    }

    /**
     * Off-screen pages beyond the limit are destroyed and rebuilt from getItem when revisited.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Constructor that takes a FragmentManager
         * @param fm
         */
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns a new ScreenSlidePageFragment to represent a given position.
         *
         * {@inheritDoc}
         */
        @Override
        public Fragment getItem(int position) {
            ScreenSlidePageFragment.PAGE_SLIDER_STEP step;
            // Positions 0 to 3 map to steps 1 to 4; 4 and anything larger get step 5.
            if (0 == position)
                step = ScreenSlidePageFragment.PAGE_SLIDER_STEP.STEP_1_OPEN_SETTINGS;
            else if (1 == position)
                step = ScreenSlidePageFragment.PAGE_SLIDER_STEP.STEP_2_TAP_WIFI;
            else if (2 == position)
                step = ScreenSlidePageFragment.PAGE_SLIDER_STEP.STEP_3_JOIN_MOD_NWK;
            else if (3 == position)
                step = ScreenSlidePageFragment.PAGE_SLIDER_STEP.STEP_4_REOPEN_APP;
            else
                step = ScreenSlidePageFragment.PAGE_SLIDER_STEP.STEP_5_OK_GO;

            return ScreenSlidePageFragment.newInstance(step);
        }

        /**
         * Get the number of pages in this class
         *
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            // Must match the length of circles, or updateCircles and the pager disagree on page
            // count.
            return NUM_PAGES;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // turn off unused menu items
        menu.findItem(R.id.update_readings).setVisible(false);
        // Each id must exist in main_menu, since findItem returns null for a missing id and
        // setVisible would then throw.
        menu.findItem(R.id.item_refresh_page).setVisible(false);
        menu.findItem(R.id.temp_in_c).setVisible(false);
        menu.findItem(R.id.temp_in_f).setVisible(false);
        menu.findItem(R.id.add_modlet).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();
        if (id == R.id.item_logout) {
            LoginActivity.logout(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static adapter, built with this screen, lets it go, unless a newer screen has put its own there
        if (_apAdapter != null && _apAdapter.getListener() == _macListener) {
            _apAdapter = null;
        }
        // Detaches drawable callbacks and empties the tree so backgrounds no longer reference
        // views of this activity.
        unbindDrawables(findViewById(R.id.signup_final_cont));
    }

    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            // Children are unbound before removeAllViews detaches them from this group.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
}
