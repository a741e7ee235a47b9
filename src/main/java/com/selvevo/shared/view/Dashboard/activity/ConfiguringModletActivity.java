/*
 * Runs the wait screen while a Wi-Fi modlet is commissioned, using the static CommissioningAdapter
 * that startConfiguringModletActivity must store before launch. Each onResume attaches a listener
 * and asks the adapter whether the web app is reachable. Each reply or error goes to
 * handleCommissioningTask, which posts the next check on the handler: web app checks every second,
 * then, once reachable, checks every five seconds for a discovered device. A found device triggers
 * ADD_DEFAULT_WIFI_MODLET, whose result picks the next screen. onPause stops the loop and drops
 * queued checks.
 */
package com.selvevo.shared.view.Dashboard.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.CommissioningAdapter;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.model.Commissioning.DefaultModletResponse;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Commissioning.AddThermostatActivity;
import com.selvevo.shared.view.Commissioning.ConfigureModletActivity;
import com.selvevo.shared.view.Commissioning.CongratulationsActivity;
import com.selvevo.shared.view.GifViews.GifDecoderView;
import com.selvevo.shared.view.WifiModletAp.ApErrorActivity;

import java.io.InputStream;

public class ConfiguringModletActivity extends BaseActivity {
    /**
     * Attempt limits are compared against commissioningAttemptCounter after it is incremented, so
     * each phase gets one fewer scheduled retry than its limit.
     */
    private final int COMMISSIONING_ATTEMPT_LIMIT = 5;
    private final int CONNECTION_ATTEMPT_LIMIT = 10;
    private final int COMMISSIONING_CHECK_INTERVAL = 5000; //5 seconds
    private final int CONNECTION_CHECK_INTERVAL = 1000; //1 second
    /**
     * Static so the launcher can hand it over without an Intent; onResume starts nothing while it
     * is null.
     */
    static CommissioningAdapter _commissioningAdapter;

    /**
     * Selects the loop phase: false polls web app reachability, true polls for a discovered
     * device.
     */
    boolean haveReachedWebApp;
    private View _loadingGifCont;
    private InputStream stream;
    private GifDecoderView loadingDotsView;
    private boolean commLoopInProgress;
    int commissioningAttemptCounter = 0;
    // Holds the delayed checks; onPause drops those still queued, since onResume starts a new loop.
    private final Handler handler = new Handler();

    /**
     * Storing the adapter before startActivity ensures onResume of the new instance sees it.
     */
    public static void startConfiguringModletActivity(Activity context, CommissioningAdapter commissioningAdapter) {
        _commissioningAdapter = commissioningAdapter;
        Intent intent = new Intent(context, ConfiguringModletActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, which comes later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Clears the goToOnboard flag in the onboardViewed preferences.
        SharedPreferences settings = getSharedPreferences("onboardViewed", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("goToOnboard", false);
        editor.apply();

        setContentView(R.layout.wifi_modlet_configuring_layout);
        _loadingGifCont = findViewById(R.id.ap_list_loading_cont);
        commLoopInProgress = false;
        haveReachedWebApp = false;
    }

    @Override
    public void onBackPressed() {
        //do nothing - back is disabled during this workflow
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_commissioningAdapter != null) {
            _commissioningAdapter.setListener(new SelveVoTaskLauncherListener() {
                @Override
                public void notifyTaskStarted(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
                }

                @Override
                public void notifyTaskComplete(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object result, Object... params) {
                    // A true result resets the counter, so the device phase starts from 0;
                    // handleCommissioningTask then raises it to 1, below the limit of 5, and the
                    // first device check is scheduled.
                    if (task == CommissioningAdapter.CommissioningTask.CHECK_IF_WEB_APP_IS_REACHABLE) {
                        haveReachedWebApp = (boolean) result;
                        if (haveReachedWebApp)
                            commissioningAttemptCounter = 0;
                        handleCommissioningTask();
                    } else if (task == CommissioningAdapter.CommissioningTask.CHECK_IF_DISC_WIFI_DEV_EXISTS) {
                        // No device yet counts as one failed attempt in the device phase.
                        boolean modletFound = (boolean) result;
                        if (modletFound)
                            _commissioningAdapter.requestTask(CommissioningAdapter.CommissioningTask.ADD_DEFAULT_WIFI_MODLET);
                        else
                            handleCommissioningTask();

                    } else if (task == CommissioningAdapter.CommissioningTask.ADD_DEFAULT_WIFI_MODLET) {
                        DefaultModletResponse response = (DefaultModletResponse) result;
                        // A rejoined modlet skips configuration: once the info dialog is
                        // dismissed, a modlet for which modletIsBn returns true goes to adding a
                        // thermostat, and any other modlet goes to the congratulations screen. A
                        // null dialog means the activity was finishing, so nothing follows.
                        if (response != null && response.IsRejoin) {
                            AlertDialog dialog = showInfoDialog(R.string.modlet_rejoined, R.string.ok);
                            if (dialog != null) dialog.setOnDismissListener(dialogInterface -> {
                                if (_commissioningAdapter.modletIsBn()) {
                                    AddThermostatActivity.startAddThermActivity(ConfiguringModletActivity.this, _commissioningAdapter);
                                } else {
                                    CongratulationsActivity.startCongratsActivity(ConfiguringModletActivity.this, false);
                                }
                            });
                        } else {
                            ConfigureModletActivity.configureModlet(ConfiguringModletActivity.this, _commissioningAdapter);
                        }
                    }
                }

                @Override
                public void notifyTaskError(SelveVoTaskLauncher launcher, SelveVoTaskType task, String errMess, Object... params) {
                    // Errors from either check count as failed attempts, just like a negative
                    // result.
                    if (task == CommissioningAdapter.CommissioningTask.CHECK_IF_WEB_APP_IS_REACHABLE) {
                        handleCommissioningTask();
                    } else if (task == CommissioningAdapter.CommissioningTask.CHECK_IF_DISC_WIFI_DEV_EXISTS) {
                        handleCommissioningTask();
                    } else if (task == CommissioningAdapter.CommissioningTask.ADD_DEFAULT_WIFI_MODLET) {
                        // The adapter's message is appended only when it is non-empty.
                        String mess = errMess != null && errMess.length() > 0 ? " Error Message: " + errMess : "";
                        ApErrorActivity.startApErrorActivity(ConfiguringModletActivity.this, getResources().getString(R.string.error_adding_modlet) + mess);
                    }
                }

                @Override
                public void notifyTaskProgressUpdate(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... values) {
                }

                @Override
                public void notifyTaskCanceled(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
                }
            });

            // Each resume restarts counting, and the first check runs at once rather than after a
            // delay.
            commissioningAttemptCounter = 0;
            commLoopInProgress = true;
            _commissioningAdapter.requestTask(CommissioningAdapter.CommissioningTask.CHECK_IF_WEB_APP_IS_REACHABLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        commLoopInProgress = false;
        // A null token removes every pending delayed check from this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            stream = getResources().openRawResource(R.raw.dots);
        } catch (Exception e) {
        }

        loadingDotsView = findViewById(R.id.loading_dots_gif_view);

        // The animation plays only when the raw resource opened.
        if (stream != null) {
            loadingDotsView.playGif(stream);
        }
    }

    final void handleCommissioningTask() {
        // A result that arrives after onPause stopped the loop ends it quietly; onResume starts
        // a new one.
        if (!commLoopInProgress) {
            return;
        }
        // Example: in the web app phase the counter reaches 1 through 9 and each schedules another
        // check; the tenth failure reaches 10, which is not below the limit, and the dialog is
        // shown.
        ++commissioningAttemptCounter;

        //once we have successfully reached the web app, we start to go looking for a modlet to commission
        if (haveReachedWebApp) {
            if ((commissioningAttemptCounter < COMMISSIONING_ATTEMPT_LIMIT) && commLoopInProgress)
                requestCheckDiscDeviceTaskAfterDelay();
            else
                ApErrorActivity.startApErrorActivity(this, ApErrorActivity.CommissioningErrorState.IS_IT_SPINNING, _commissioningAdapter);
        } else { //first step is to connect to the web app
            if ((commissioningAttemptCounter < CONNECTION_ATTEMPT_LIMIT) && commLoopInProgress)
                requestCheckWebAppReachableTaskAfterDelay();
            else {
                // Once the dialog is dismissed, the system Settings screen opens, and no further
                // checks are scheduled.
                AlertDialog dialog = showInfoDialog(R.string.unable_to_reach_webapp, R.string.open_settings);
                if (dialog != null) dialog.setOnDismissListener(dialogInterface -> startActivity(new Intent(Settings.ACTION_SETTINGS)));
            }
        }
    }

    private void requestCheckDiscDeviceTaskAfterDelay() {
        // The delay spaces device checks five seconds apart; the adapter's reply re-enters
        // handleCommissioningTask through the listener.
        handler.postDelayed(() -> _commissioningAdapter.requestTask(CommissioningAdapter.CommissioningTask.CHECK_IF_DISC_WIFI_DEV_EXISTS), COMMISSIONING_CHECK_INTERVAL);
    }

    private void requestCheckWebAppReachableTaskAfterDelay() {
        handler.postDelayed(() -> _commissioningAdapter.requestTask(CommissioningAdapter.CommissioningTask.CHECK_IF_WEB_APP_IS_REACHABLE), CONNECTION_CHECK_INTERVAL);
    }

    public AlertDialog showDialog(String mess, String title, int iconID, int buttonTextId) {
        AlertDialog dialog = null;
        // Returns null when the activity is finishing, so callers must check before attaching a
        // dismiss listener.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(mess)
                    .setTitle(title)
                    .setIcon(iconID)
                    .setPositiveButton(buttonTextId, (dialog1, id) -> dialog1.dismiss());
            dialog = builder.create();
            dialog.show();
        }

        return dialog;
    }

    public AlertDialog showInfoDialog(String mess, int buttonTextId) {
        return showDialog(mess, getString(R.string.info), R.drawable.icon_ok, buttonTextId);
    }

    public AlertDialog showErrorDialog(String mess, int buttonTextId) {
        return showDialog(mess, getString(R.string.error), R.drawable.icon_err, buttonTextId);
    }

    public AlertDialog showInfoDialog(int messID, int buttonTextId) {
        return showInfoDialog(getString(messID), buttonTextId);
    }

    public AlertDialog showErrorDialog(int messId, int buttonTextId) {
        return showErrorDialog(getString(messId), buttonTextId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Walks the layout from its root to release view and drawable references.
        unbindDrawables(findViewById(R.id.wait_for_modlet_root));
    }

    private void unbindDrawables(View view) {
        // Clearing the background callback detaches the drawable from its view before the views
        // are removed.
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
