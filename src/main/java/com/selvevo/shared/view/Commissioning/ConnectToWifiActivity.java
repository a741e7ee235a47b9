package com.selvevo.shared.view.Commissioning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.ApListAdapter;
import com.selvevo.shared.controller.ApListAdapter.ApTask;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.LoginActivity;
import com.selvevo.shared.view.Onboarding.SetupOnboardActivityWifi;
import com.selvevo.shared.view.WifiModletAp.ModletApListActivity;

/*
    Menu "Connect To Wifi" activity
 */

public class ConnectToWifiActivity extends BaseActivity {
    private View _rootView;
    /**
     * Delay in milliseconds between a failed or empty result and the next MAC request, so the
     * modlet is polled every 5 seconds.
     */
    private final int GET_MAC_INTERVAL = 5000; // 5 seconds

    private View goToSettingsButton;
    private View showMeHowButton;
    private View cancelButton;
    private View backButton;

    private ApListAdapter _apAdapter;

    // For safely running GetMacTasks in a loop and discontinuing gracefully from onPause()
    private boolean macLoopInProgress;
    // Runs the delayed MAC requests, so onPause can drop the one still pending
    private final Handler macHandler = new Handler(); // must be in UI thread

    /**
     * Static so the value outlives this activity instance and can be read through getGlobalSSID().
     */
    private static String globalSSID = null;
    /**
     * Starts this activity
     */
    public static void StartConnectToWifiActivity(Activity context) {
        Intent launchIntent = new Intent(context, ConnectToWifiActivity.class);
        // If this activity is already in the task, the activities above it are cleared and that
        // instance is brought back instead of a second copy being stacked.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(launchIntent);
    }

    /**
     * Stores whether the onboarding flow should return to this screen
     */
    private void setReturnHere(boolean returnHere) {
        // We need an Editor object to make preference changes.
        SharedPreferences settings = getSharedPreferences("onboardViewed", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("goToOnboard", returnHere);
        // commit() writes synchronously, so the flag is stored before onCreate continues.
        editor.commit();
    }


    /* (non-Javadoc)
     * @see com.selvevo.shared.view.BaseActivity#doOnCreate(android.os.Bundle)
     */
    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.connect_to_wifi);
        // Set on every create so the onboarding flow comes back to this screen.
        setReturnHere(true);
        _rootView = findViewById(R.id.connect_root);
        goToSettingsButton = findViewById(R.id.go_to_settings_button);
        showMeHowButton = findViewById(R.id.show_me_how_button);
        cancelButton = findViewById(R.id.cancel_rl);
        backButton = findViewById(R.id.back_button);

        _apAdapter = new ApListAdapter(this);

        // The polling loop stays off until onResume starts it.
        macLoopInProgress = false;
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Ensures the GetMacTask loop will not continue
        macLoopInProgress = false;
        macHandler.removeCallbacksAndMessages(null);
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Go to settings to join available wifi network button
        goToSettingsButton.setOnClickListener(v -> {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Saves the network the phone is joined to before leaving for system settings, as
            // WifiInfo reports it (possibly wrapped in quotes).
            globalSSID = wifiInfo.getSSID();

            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        });

        // Show me how button
        showMeHowButton.setOnClickListener(v -> SetupOnboardActivityWifi.startOnboardActivityWifi(ConnectToWifiActivity.this, _apAdapter));


        // Back button
        backButton.setOnClickListener(v -> finish());

        // Touch the cancel button to exit the setup flow.
        cancelButton.setOnClickListener(v -> {
            // Avoids showing the exit dialog from an activity that is already closing.
            if (!isFinishing()) {
                ReadyToSetUpActivity.exitSetupFlowDialog(ConnectToWifiActivity.this);
            }
        });

        // Listener for task results
        _apAdapter.setListener(new SelveVoTaskLauncherListener() {
            @Override
            public void notifyTaskStarted(SelveVoTaskLauncher taskLauncher,
                                          SelveVoTaskType taskType, Object... taskParams) {}

            @Override
            public void notifyTaskComplete(SelveVoTaskLauncher taskLauncher,
                                           SelveVoTaskType taskType, Object taskResultObj,
                                           Object... taskParams) {
                // On GetMacTask completed, checks for non-null mac address
                if (taskType == ApTask.GET_MAC) {
                    // GetMacTask will execute again until it returns a non-null mac address,
                    // indicating the modlet has connected to the wifi network
                    String mac = (String) taskResultObj;
                    // A null or empty MAC means the modlet has not joined the network yet, so
                    // polling continues. Any non-empty value ends the loop by moving on.
                    if (mac != null && mac.length() > 0) {
                        Intent launchIntent = new Intent(ConnectToWifiActivity.this, ModletApListActivity.class);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        ConnectToWifiActivity.this.startActivity(launchIntent);
                    } else {
                        // Does not reschedule once onPause has cleared the flag.
                        handleMacTask();
                    }
                }
            }

            @Override
            public void notifyTaskProgressUpdate(SelveVoTaskLauncher taskLauncher,
                                                 SelveVoTaskType taskType, Object... taskParams) {}

            @Override
            public void notifyTaskError(SelveVoTaskLauncher taskLauncher,
                                        SelveVoTaskType taskType, String errorMessage, Object... taskParams) {
                // On Task error, retrying request for GetMacTask
                if (taskType == ApTask.GET_MAC) {
                    // Errors are retried on the same interval as empty results, so a failing
                    // request never stops the loop by itself.
                    handleMacTask();
                }
            }


            @Override
            public void notifyTaskCanceled(SelveVoTaskLauncher taskLauncher,
                                           SelveVoTaskType taskType, Object... taskParams) {}
        });

        // Initially launching GetMacTask
        macLoopInProgress = true;
        // Each resume restarts polling with an immediate request. Later requests come only through
        // the completion and error callbacks.
        _apAdapter.requestTask(ApTask.GET_MAC);

    }

    /**
     * If more requests for mac address are still necessary,
     * requests another mac address after a set interval from when launched.
     */
    private void handleMacTask() {
        if (macLoopInProgress) {
            requestMacTaskAfterDelay();
        }
    }

    /**
     * If loop of requests for mac address is in progress (determined by onPause),
     * requests another mac address after a set interval from when launched.
     */
    private void requestMacTaskAfterDelay() {
        if (macLoopInProgress) {
            // macHandler is bound to the UI thread's Looper, so the delayed request runs there.
            macHandler.postDelayed(
                    () -> _apAdapter.requestTask(ApTask.GET_MAC), GET_MAC_INTERVAL);
        }
    }


    /* (non-Javadoc)
     * @see com.selvevo.shared.view.BaseActivity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    /* (non-Javadoc)
     * @see com.selvevo.shared.view.BaseActivity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.update_readings).setVisible(false);
        menu.findItem(R.id.item_refresh_page).setVisible(false);
        menu.findItem(R.id.temp_in_c).setVisible(false);
        menu.findItem(R.id.temp_in_f).setVisible(false);
        menu.findItem(R.id.add_modlet).setVisible(false);

        // Items are hidden first, then the base class handles the rest of the menu.
        return super.onPrepareOptionsMenu(menu);
    }

    /* (non-Javadoc)
     * @see com.selvevo.shared.view.BaseActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        int itemId = item.getItemId();
        if (itemId == R.id.item_logout) {
            LoginActivity.logout(this);
        } else {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /* (non-Javadoc)
     * @see com.selvevo.shared.view.BaseActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(_rootView);
    }

    /**
     * Clean up views
     *
     * @param view
     */
    private void unbindDrawables(View view) {
        // Clearing drawable callbacks stops backgrounds from keeping references to views after
        // destroy.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            // Children are visited before removeAllViews, because removing first would leave
            // nothing to unbind.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    public static String getGlobalSSID() {
        return globalSSID;
    }
}
