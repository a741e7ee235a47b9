package com.selvevo.shared.view.Commissioning;

import android.app.Activity;
import android.content.Intent;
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
import android.view.WindowManager;

import com.selvevo.shared.R;
import com.selvevo.shared.SelveVoApp;
import com.selvevo.shared.controller.CommissioningAdapter;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.model.Commissioning.CheckThermostatJoinedResponse;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.view.Fragments.ThermInstructionsFragment;
import com.selvevo.shared.view.LoginActivity;
import com.selvevo.shared.view.WifiModletAp.ApErrorActivity;

public class WaitForThermostatActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    // Commissioning adapter handed over by the launching Activity
    private static CommissioningAdapter _commissioningAdapter;
    private static final String SILENT = "SILENT";

    private final int CONFIG_TEXT_UPDATE_INTERVAL = 300;
    private final int THERM_PAGE_COUNT = 4;
    private final int SCROLL_DURATION = 10000;
    // Number of attempts to check if thermostat has joined
    private final int COMMISSIONING_ATTEMPT_LIMIT = 18;
    private final int COMMISSIONING_CHECK_INTERVAL = 5000;

    // How many times the user changes the page
    private int userScrollChangeCount;
    // How many times the host Activity is paused
    private int activityPausedCount;
    private NonSwipeableViewPager _pager;
    private PagerAdapter _pagerAdapter;
    private int previousState;

    // State variables for commissioning search loop
    private boolean commLoopInProgress;
    // Runs the delayed checks and the dot ticks, so onPause can drop those still pending
    private final Handler commLoopHandler = new Handler();
    // The listener this screen set on the shared adapter
    private SelveVoTaskLauncherListener _taskListener;
    /**
     * Starting at 3 makes the first tick hide all dots. Then one, two and three dots show, at 300
     * ms each, for a 1.2 s cycle.
     */
    private int configuringTextState = 3;
    private int commissioningAttemptCounter = 0;

    // UI element references
    private View mBack;
    private View mCancel;
    private CustomTextView _dot1;
    private CustomTextView _dot2;
    private CustomTextView _dot3;
    private CustomTextView _searchingText;

    // When set, a joined thermostat does not open CongratulationsActivity and a failed search does not open ApErrorActivity.
    private Boolean silentMode;

    /**
     * Use to launch WaitForThermostatActivity, which polls until the Thermostat has joined.
     * @param context Calling Activity.
     */
    public static void startWaitForThermActivity(Activity context, CommissioningAdapter commissioningAdapter, boolean silentMode) {
        // The adapter is passed through this static field, not the Intent, so it must be set here
        // before the Activity starts. onResume closes the screen when it is null.
        _commissioningAdapter = commissioningAdapter;
        Intent intent = new Intent(context, WaitForThermostatActivity.class);
        intent.putExtra(SILENT, silentMode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This keeps the screen awake while polling, which can take well over a minute.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.waiting_for_thermostat);

        // Set up non-swipeable view pager
        _pager = findViewById(R.id.pager);
        _pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        _pager.setAdapter(_pagerAdapter);
        _pager.setOnPageChangeListener(this);

        // Set up other views
        mBack = findViewById(R.id.back_imv);
        mBack.setOnClickListener(v -> finish());
        mCancel = findViewById(R.id.cancel_imv);
        mCancel.setOnClickListener(v -> ReadyToSetUpActivity.exitSetupFlowDialog(this));

        _searchingText = findViewById(R.id.configuring_ctv);

        _dot1 = findViewById(R.id.dot1_ctv);
        _dot2 = findViewById(R.id.dot2_ctv);
        _dot3 = findViewById(R.id.dot3_ctv);

        commLoopInProgress = false;
        silentMode = getIntent().getBooleanExtra(SILENT, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_commissioningAdapter == null) {
            // Restored after the process was killed: the adapter handed over by the launching
            // screen is gone, so there is no search to wait for.
            finish();
            return;
        }

        _commissioningAdapter.setListener(_taskListener = new SelveVoTaskLauncherListener() {
            @Override
            public void notifyTaskStarted(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
            }

            @Override
            public void notifyTaskProgressUpdate(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... values) {
            }

            @Override
            public void notifyTaskComplete(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object resultObj, Object... params) {
                if (task == CommissioningAdapter.CommissioningTask.CHECK_FOR_JOINED_THERMOSTAT) {
                    // The result of this task is assumed to be a CheckThermostatJoinedResponse.
                    CheckThermostatJoinedResponse result = (CheckThermostatJoinedResponse)resultObj;

                    // If thermostat joined successfully and this activity is not in 'silent mode' launch CongratulationsActivity
                    if (result.ThermostatJoined && !silentMode) {
                        CongratulationsActivity.startCongratsActivity(WaitForThermostatActivity.this, true);
                    } else {
                        handleCommissioningTask();
                    }
                }
            }

            @Override
            public void notifyTaskCanceled(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
            }

            @Override
            public void notifyTaskError(SelveVoTaskLauncher launcher, SelveVoTaskType task, String errMess, Object... params) {
                if (task == CommissioningAdapter.CommissioningTask.CHECK_FOR_JOINED_THERMOSTAT) {
                    // A failed check uses an attempt just like a result that reports the
                    // thermostat has not joined.
                    handleCommissioningTask();
                }
            }
        });

        // Start the cycle of changing pages on a delayed interval
        requestPageChangeAfterDelay();

        // Start search for Thermostat commissioning loop
        // Attempts ApErrorActivity request if Thermostat search fails on all attempts.
        commissioningAttemptCounter = 0;
        // The attempt count restarts on every resume, so each return to the screen gets the full
        // 18 attempts.
        commLoopInProgress = true;

        // Start search for Thermostat processes
        cycleConfiguringText();
        _commissioningAdapter.requestTask(CommissioningAdapter.CommissioningTask.CHECK_FOR_JOINED_THERMOSTAT);
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        commLoopInProgress = false;
        // A check or dot tick still pending would run on beside the loop onResume starts.
        commLoopHandler.removeCallbacksAndMessages(null);
        // Each pause leaves the page-advance callback already posted still pending, and onResume
        // posts another. This count lets one stale callback per pause be skipped so pages do not
        // advance twice.
        activityPausedCount++;
    }

    private void handleCommissioningTask() {
        // A result that arrives after onPause stopped the loop ends it quietly; onResume starts
        // a new one.
        if (!commLoopInProgress) {
            return;
        }
        commissioningAttemptCounter++;
        // Each result or error counts as one attempt. The first check is sent at once from
        // onResume and each later one after 5000 ms, so 18 attempts span roughly 17 × 5 s = 85 s
        // plus request time. The else branch runs when the limit is reached.
        if (commissioningAttemptCounter < COMMISSIONING_ATTEMPT_LIMIT && commLoopInProgress) {
            requestCheckThermTaskAfterDelay();
        } // If number of commissioning attempts has exceeded maximum:
        else {
            // In 'silent mode' no error screen is shown
            if ((!silentMode) && ((SelveVoApp)getApplication()).getSharedPreferences().getBoolean(AddThermostatActivity.SEARCHING_THERMOSTAT, false)) {
            ApErrorActivity.startApErrorActivity(this, ApErrorActivity.CommissioningErrorState.THERMOSTAT_ERROR, _commissioningAdapter);
        }
    }
    }

    private void requestCheckThermTaskAfterDelay() {
        // onPause removes a check still posted; onResume sends a new one at once.
        commLoopHandler.postDelayed(() -> _commissioningAdapter.requestTask(CommissioningAdapter.CommissioningTask.CHECK_FOR_JOINED_THERMOSTAT), COMMISSIONING_CHECK_INTERVAL);
    }

    private void cycleConfiguringText() {
        // Label with changing dots
        commLoopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (configuringTextState == 0) {
                    _dot1.setVisibility(View.VISIBLE);
                    _dot2.setVisibility(View.INVISIBLE);
                    _dot3.setVisibility(View.INVISIBLE);
                    configuringTextState += 1;
                } else if (configuringTextState == 1) {
                    _dot1.setVisibility(View.VISIBLE);
                    _dot2.setVisibility(View.VISIBLE);
                    _dot3.setVisibility(View.INVISIBLE);
                    configuringTextState += 1;
                } else if (configuringTextState == 2) {
                    _dot1.setVisibility(View.VISIBLE);
                    _dot2.setVisibility(View.VISIBLE);
                    _dot3.setVisibility(View.VISIBLE);
                    configuringTextState += 1;
                } else {
                    _dot1.setVisibility(View.INVISIBLE);
                    _dot2.setVisibility(View.INVISIBLE);
                    _dot3.setVisibility(View.INVISIBLE);
                    configuringTextState = 0;
                }
                // The dot animation reschedules itself only while the loop runs. onPause stops it
                // and onResume starts it again.
                if (commLoopInProgress)
                    cycleConfiguringText();
            }
        }, CONFIG_TEXT_UPDATE_INTERVAL);
    }


    private void stepToNextScreen() {
        int currentPage = _pager.getCurrentItem();
        // The last of the THERM_PAGE_COUNT pages wraps back to the first.
        if (currentPage == THERM_PAGE_COUNT - 1)
            _pager.setCurrentItem(0, true);
        else
            _pager.setCurrentItem(currentPage + 1, true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only a drag followed by settling counts as a user page change. Programmatic
        // setCurrentItem calls never pass through DRAGGING.
        if (previousState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING) {
            userScrollChangeCount++;
        }
        previousState = state;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Every selection, automatic or by the user, schedules the next advance 10000 ms later.
        requestPageChangeAfterDelay();
    }

    private void requestPageChangeAfterDelay() {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            // If user scrolls during page advancement timing, cancel next page
            // advancement to avoid running ahead of user.
            if (userScrollChangeCount > 0) {
                userScrollChangeCount--;
            }
            else if (activityPausedCount > 0) {
                activityPausedCount--;
            }
            else {
                stepToNextScreen();
            }
        }, SCROLL_DURATION);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.update_readings).setVisible(false);
        menu.findItem(R.id.item_refresh_page).setVisible(false);
        menu.findItem(R.id.temp_in_c).setVisible(false);
        menu.findItem(R.id.temp_in_f).setVisible(false);
        menu.findItem(R.id.add_modlet).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId = item.getItemId();

        if (itemId == R.id.item_logout) {
            LoginActivity.logout(this);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static adapter outlives this screen: its listener is dropped so it no longer holds
        // this activity, unless a later screen has set its own.
        if (_commissioningAdapter != null && _commissioningAdapter.getListener() == _taskListener) {
            _commissioningAdapter.setListener(null);
        }

        // Dereference any bound drawables from this activity to avoid memory leaks
        unbindDrawables(findViewById(R.id.wait_for_therm_root));
    }

    /**
     * Method to nullify bound drawables to avoid memory leaks
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        if (view instanceof ViewGroup) {
            // Children are unbound first, then removed from their parent, so every drawable in the
            // tree loses its callback.
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup)view).getChildAt(i));
            }
            ((ViewGroup)view).removeAllViews();
        }
    }

    /**
     * A simple pager adapter that represents 4 ThermInstructionsFragment objects, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ThermInstructionsFragment fragment = new ThermInstructionsFragment();
            Bundle args = new Bundle();
            // ThermInstructionsFragment reads its page index from the "position" argument.
            args.putInt("position", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return THERM_PAGE_COUNT;
        }
    }
}
