/*
 * Offers the step that starts a thermostat search through a commissioning adapter, or lets the
 * user skip it. The launch methods store the adapter in a static field, start the screen with a
 * silent flag in the intent and set the SEARCHING_THERMOSTAT preference to true. On resume, Next
 * requests one search at a time, guarded by a static flag, and a listener goes on the adapter. A
 * started search moves on to WaitForThermostatActivity, while a failed one shows an error unless
 * silent mode is on or the preference is false. On destroy the listener is detached and the view
 * tree is stripped.
 */
package com.selvevo.shared.view.Commissioning;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.selvevo.shared.R;
import com.selvevo.shared.SelveVoApp;
import com.selvevo.shared.controller.CommissioningAdapter;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.model.Commissioning.StartThermSearchResponse;
import com.selvevo.shared.view.BaseActivity;

public class AddThermostatActivity extends BaseActivity {
    private View _loadingBar;

    private View _rootView;

    /**
     * Static so the adapter passed to a launch method reaches the instance the system builds;
     * after a process restart it is null, which onResume checks.
     */
    private static CommissioningAdapter _commissioningAdapter;
    // The listener this screen set on the shared adapter
    private SelveVoTaskLauncherListener _taskListener;
    private View nextButton;
    private View skipButton;

    /**
     * Read from the intent; when true no error dialog is shown, and the flag is passed on to
     * WaitForThermostatActivity.
     */
    private boolean silentMode;
    public static final String SEARCHING_THERMOSTAT = "SEARCHING_THERMOSTAT";
    private static final String SILENT = "SILENT";

    /**
     * Static guard so repeated taps on Next do not queue a second search while one is pending.
     * Every completion, error or cancel clears it, whatever the task type, and so does onDestroy.
     */
    private static boolean searchRunning = false;

    public static void startAddThermActivity(Activity activity, CommissioningAdapter commissioningAdapter) {
        // A null silent value reads back as false in doOnCreate, since getBooleanExtra returns its
        // default for a null extra; the preference write after it repeats the one the overload
        // already made.
        startAddThermActivity(activity, commissioningAdapter, null);
        ((SelveVoApp)activity.getApplication()).getSharedPreferences().edit().putBoolean(SEARCHING_THERMOSTAT, true).apply();
    }

    public static void startAddThermActivity(Activity activity, CommissioningAdapter commissioningAdapter, Boolean silent) {
        _commissioningAdapter = commissioningAdapter;

        Intent intent = new Intent(activity, AddThermostatActivity.class);
        // With CLEAR_TOP, if this screen is already in the task, the activities above it are
        // closed first rather than a second copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(SILENT, silent);
        activity.startActivity(intent);
        ((SelveVoApp)activity.getApplication()).getSharedPreferences().edit().putBoolean(SEARCHING_THERMOSTAT, true).apply();
    }

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.add_thermostat);

        _rootView = findViewById(R.id.add_therm_root_view);

        nextButton = findViewById(R.id.next_button);
        skipButton = findViewById(R.id.skip_text);
        silentMode = getIntent().getBooleanExtra(SILENT, false);
        _loadingBar = findViewById(R.id.add_therm_loading_bar);
        _loadingBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_commissioningAdapter == null) {
            // Restored after the process was killed: the adapter handed over by the launching
            // screen is gone, so no search can start from here.
            finish();
            return;
        }

        nextButton.setOnClickListener(view -> {
            if (!searchRunning) {
                searchRunning = true;
                // The result does not come back here but through the listener registered below,
                // which clears searchRunning.
                _commissioningAdapter.requestTask(CommissioningAdapter.CommissioningTask.START_THERMOSTAT_SEARCH);
            }
        });

        skipButton.setOnClickListener(view -> {
            if (!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.skip_therm_warning)
                        .setTitle(R.string.warning)
                        .setIcon(R.drawable.icon_warn)
                        .setPositiveButton(R.string.skip_therm_yes,
                                (dialog, which) -> {
                                    // Confirming skips the search: the congratulations screen
                                    // opens with false and this screen closes.
                                    CongratulationsActivity.startCongratsActivity(AddThermostatActivity.this, false);
                                    AddThermostatActivity.this.finish();
                                })
                        .setNegativeButton(R.string.skip_therm_no,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Kept in _taskListener so onDestroy can tell whether the adapter still points at this
        // screen's listener. Setting it replaces whatever listener the adapter held, so on each
        // resume this screen takes the callbacks over.
        _commissioningAdapter.setListener(_taskListener = new SelveVoTaskLauncherListener() {
            @Override
            public void notifyTaskStarted(SelveVoTaskLauncher taskLauncher, SelveVoTaskType taskType, Object... objects) {

            }

            @Override
            public void notifyTaskComplete(SelveVoTaskLauncher taskLauncher, SelveVoTaskType taskType, Object resObj, Object... objects) {
                // Cleared before the type check, so the completion of any task the adapter runs
                // frees the Next button.
                searchRunning = false;

                if (taskType == CommissioningAdapter.CommissioningTask.START_THERMOSTAT_SEARCH) {
                    // The cast relies on the adapter returning a StartThermSearchResponse for this
                    // task type; any other object would throw ClassCastException.
                    StartThermSearchResponse result = (StartThermSearchResponse)resObj;
                    if (result.SearchStarted) {
                        WaitForThermostatActivity.startWaitForThermActivity(AddThermostatActivity.this, _commissioningAdapter, silentMode);
                    }
                    else {
                        // An error shows only when not silent and the preference is still true. A
                        // null or empty ErrorMessage falls back to the generic unable-to-locate
                        // string, so "" yields that resource text.
                        if (!silentMode && ((SelveVoApp) AddThermostatActivity.this.getApplication()).getSharedPreferences().getBoolean(SEARCHING_THERMOSTAT, false)) {
                            showErrorDialog(result.ErrorMessage == null || result.ErrorMessage.length() <= 0 ?
                                    AddThermostatActivity.this.getResources().getString(R.string.unable_to_locate_thermostat) :
                                    result.ErrorMessage);
                        }
                    }
                }
            }

            @Override
            public void notifyTaskError(SelveVoTaskLauncher taskLauncher, SelveVoTaskType taskType, String errMess, Object... objects) {
                searchRunning = false;
                if (taskType == CommissioningAdapter.CommissioningTask.START_THERMOSTAT_SEARCH) {
                    // Same conditions as a failed completion, but errMess is not shown; the
                    // generic unable-to-locate text is used instead.
                    if (!silentMode && ((SelveVoApp) AddThermostatActivity.this.getApplication()).getSharedPreferences().getBoolean(SEARCHING_THERMOSTAT, false))
                        showErrorDialog(getResources().getString(R.string.unable_to_locate_thermostat));
                }
            }

            @Override
            public void notifyTaskProgressUpdate(SelveVoTaskLauncher taskLauncher, SelveVoTaskType taskType, Object... objects) {

            }

            @Override
            public void notifyTaskCanceled(SelveVoTaskLauncher taskLauncher, SelveVoTaskType taskType, Object... objects) {
                searchRunning = false;
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; the exit-setup dialog handles it.
        ReadyToSetUpActivity.exitSetupFlowDialog(AddThermostatActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static adapter outlives this screen: its listener is dropped so it no longer holds
        // this activity, unless a later screen has set its own. A search still under way can no
        // longer report here, so the guard is cleared for the next screen's Next.
        if (_commissioningAdapter != null && _commissioningAdapter.getListener() == _taskListener) {
            _commissioningAdapter.setListener(null);
            searchRunning = false;
        }
        // Runs even when onResume finished early, since doOnCreate has already set _rootView.
        unbindDrawables(_rootView);
    }

    /**
     * Walks the tree depth first. Each background drawable loses its callback so it no longer
     * refers to its view, and children are visited before removeAllViews, which would otherwise
     * leave the loop nothing to visit.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
}
