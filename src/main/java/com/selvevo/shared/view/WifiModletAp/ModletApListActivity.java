/*
 * Shows a progress screen while it asks the adapter for the device's MAC, then fetches the
 * access-point list and shows it for the user to pick a network. doOnCreate sets up the views and
 * the loading animation. onResume installs the adapter listener and sends the first GET_MAC. A
 * non-empty MAC leads to GET_AP_LIST. A failed MAC request is retried on a timer up to a limit,
 * after which a dialog offers the system settings. The flags configuring, macLoopInProgress and
 * isExitEnable, the attempt counter and the handler tie these steps together across lifecycle
 * calls.
 */
package com.selvevo.shared.view.WifiModletAp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.ApListAdapter;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Commissioning.ReadyToSetUpActivity;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;
import com.selvevo.shared.view.GifViews.GifDecoderView;
import com.selvevo.shared.view.LogoActivity;

import java.io.InputStream;

public class ModletApListActivity extends BaseActivity {

    private ApListAdapter _apAdapter;
    private View _backBtn;
    private View _cancelButton;
    private ListView _apListview;
    private CustomTextView _apListSubtitle;
    private CustomTextView _apListSuperTitle;

    /**
     * Delay in milliseconds between MAC retries. With MAC_ATTEMPT_LIMIT at 6, failures 1 to 5 each
     * schedule a retry and the 6th shows the dialog, so there is about 5 × 2500 = 12.5 s of
     * waiting on top of the request times.
     */
    private final int GET_MAC_INTERVAL = 2500;
    private final int MAC_ATTEMPT_LIMIT = 6;
    /**
     * Guards startConfiguring so the raw resource is opened and the GIF started once per cycle;
     * stopConfiguring clears it.
     */
    boolean configuring = false;

    private GifDecoderView loadingDotsView;
    private View _loadingGifCont;

    private InputStream stream;
    private int macAttemptCounter = 0;
    /**
     * Set in onResume and cleared by stopConfiguring. While it is false, handleMacTask neither
     * retries nor shows the dialog, so a late MAC failure does nothing.
     */
    private boolean macLoopInProgress;
    // Holds the delayed MAC retries; onPause drops those still queued, since onResume starts a new loop.
    private final Handler handler = new Handler();

    /**
     * Becomes true only when the access-point list arrives; until then a back press does nothing.
     */
    private boolean isExitEnable = false;

    /**
     * Set through setIsReturnedFromSettings and read once by the next onResume.
     */
    private boolean isReturnedFromSettings = false;

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {

        setContentView(R.layout.wifi_modlet_ap_list_layout);
        // Keeps the screen awake during the retry loop, which can run for several seconds.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        macLoopInProgress = false;

        _loadingGifCont = findViewById(R.id.ap_list_loading_cont);
        _loadingGifCont.setVisibility(View.VISIBLE);

        _apListSuperTitle = findViewById(R.id.ap_super_title);
        _apListSubtitle = findViewById(R.id.list_view_subtitle);
        _apListview = findViewById(R.id.ap_list_view);
        _cancelButton = findViewById(R.id.ap_list_cancel_button);
        _backBtn = findViewById(R.id.back);
        // Both buttons are hidden below; only cancel is shown again, once the list has loaded.
        _cancelButton.setOnClickListener(v -> cancel());
        _backBtn.setOnClickListener(v -> {
            stopConfiguring();
            finish();
        });
        _apAdapter = new ApListAdapter(this);
        _apListview.setVisibility(View.VISIBLE);
        _apListview.setAdapter(_apAdapter);
        _apListSuperTitle.setText(R.string.connecting_no_dots);
        _apListSubtitle.setText(R.string.connecting_to_modlet);
        _backBtn.setVisibility(View.GONE);
        _cancelButton.setVisibility(View.GONE);

        // onStart calls this again on first launch, and the configuring flag turns that second
        // call into a no-op.
        startConfiguring();

    }

    @Override
    public void onBackPressed() {
        // super is never called, so the system back action cannot close the screen; it can only
        // open the exit dialog.
        if (isExitEnable) {
            ReadyToSetUpActivity.exitSetupFlowDialog(this);
        }
    }

    private void cancel() {
        ReadyToSetUpActivity.exitSetupFlowDialog(this);
    }

    private void startConfiguring() {
        if (!configuring) {
            configuring = true;
            try {
                // Any failure here is swallowed and stream stays null, so the GIF is skipped but
                // the loading container is still shown.
                stream = getResources().openRawResource(R.raw.dots);
            } catch (Exception e) {
            }
            loadingDotsView = findViewById(R.id.loading_dots_gif_view);
            _loadingGifCont.setVisibility(View.VISIBLE);
            _apListview.setVisibility(View.GONE);
            loadingDotsView.setVisibility(View.VISIBLE);
            if (stream != null)  loadingDotsView.playGif(stream);
        }
    }

    private void stopConfiguring() {
        // Clearing macLoopInProgress here stops further MAC retries and the limit dialog.
        configuring = false;
        macLoopInProgress = false;
        if (loadingDotsView != null) {
            loadingDotsView.setVisibility(View.GONE);
            // Releases the GIF before the view and stream references are dropped, so the next
            // startConfiguring opens a fresh stream.
            loadingDotsView.release();
        }
        loadingDotsView = null;
        stream = null;
        _loadingGifCont.setVisibility(View.GONE);
        _apListview.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts the animation after onStop has torn it down.
        startConfiguring();
    }

    @Override
    protected void onResume() {

        super.onResume();

        if(isReturnedFromSettings){
            // Clears the flag so onResult runs only once per return. It runs before the new
            // GET_MAC request below is sent.
            isReturnedFromSettings = !isReturnedFromSettings;
            onResult();
        }

        // A new listener replaces the old one on every resume.
        _apAdapter.setListener(new SelveVoTaskLauncherListener() {
            @Override
            public void notifyTaskStarted(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {}

            @Override
            public void notifyTaskComplete(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object resultObj, Object... params) {
                if (task == ApListAdapter.ApTask.GET_MAC) {
                    String mac = (String) resultObj;
                    // A null or empty MAC counts as a failure and follows the same retry path as a
                    // task error.
                    if (mac != null && mac.length() > 0) {
                        // Does nothing if the animation is still running from an earlier start.
                        startConfiguring();
                        _apListSuperTitle.setText(R.string.refreshing);
                        _apListSubtitle.setText(R.string.refreshing_netlist);
                        _apAdapter.requestTask(ApListAdapter.ApTask.GET_AP_LIST);
                    } else {
                        handleMacTask();
                        _apListview.setVisibility(View.GONE);
                    }

                } else if (task == ApListAdapter.ApTask.GET_AP_LIST) {
                    // stopConfiguring also ends the MAC loop, so no retry from this cycle can show
                    // the dialog afterwards.
                    isExitEnable = true;
                    _cancelButton.setVisibility(View.VISIBLE);
                    stopConfiguring();
                    _apListview.setVisibility(View.VISIBLE);
                    _apListSuperTitle.setText(R.string.choose_network);
                    _apListSubtitle.setText(R.string.choose_network_explanation);
                }
            }

            @Override
            public void notifyTaskCanceled(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {}

            @Override
            public void notifyTaskError(SelveVoTaskLauncher launcher, SelveVoTaskType task, String errMess, Object... params) {
                _apListview.setVisibility(View.GONE);
                if (task == ApListAdapter.ApTask.GET_MAC) {
                    handleMacTask();
                } else if (task == ApListAdapter.ApTask.GET_AP_LIST) {
                    // The MAC step is retried, but a failed list request goes straight to the
                    // error screen.
                    ApErrorActivity.startApErrorActivity(ModletApListActivity.this, getResources().getString(R.string.unable_to_connect_to_modlet_ap_error));
                }
            }

            @Override
            public void notifyTaskProgressUpdate(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... values) {}

        });

        // The counter restarts at zero on each resume, so coming back to the screen gives a fresh
        // set of 6 attempts.
        macLoopInProgress = true;
        macAttemptCounter = 0;
        _apListSuperTitle.setText(R.string.connecting);
        _apListSubtitle.setText(R.string.connecting_to_modlet);
        _apAdapter.requestTask(ApListAdapter.ApTask.GET_MAC);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopConfiguring();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops drawable callbacks and child views of the root layout so they are not kept alive
        // after the activity is gone.
        unbindDrawables(findViewById(R.id.wifi_root_view));

    }

    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterView children are skipped because AdapterView does not support removeAllViews and
        // throws on it.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    // Retries the MAC request until the attempt limit, then offers to open the system settings
    private void handleMacTask() {
        // The counter goes up even when the loop has been stopped, but then it has no effect until
        // onResume resets it.
        macAttemptCounter++;
        if (macLoopInProgress) {
            if (macAttemptCounter < MAC_ATTEMPT_LIMIT) {
                requestMacTaskAfterDelay();
            } else {
                // No dialog is built once the activity is closing.
                if (isFinishing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(ModletApListActivity.this);
                builder.setMessage(getResources().getString(R.string.unable_to_connect_to_modlet_ap_error))
                        .setTitle(getResources().getString(R.string.info))
                        .setPositiveButton(R.string.open_settings, (dialog, id) -> {
                            // Opens the general settings screen.
                            startActivity(new Intent(Settings.ACTION_SETTINGS));
                            dialog.dismiss();
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    private void requestMacTaskAfterDelay() {
        // The request runs on the main looper after GET_MAC_INTERVAL ms.
        handler.postDelayed(() -> _apAdapter.requestTask(ApListAdapter.ApTask.GET_MAC), GET_MAC_INTERVAL);
    }

    /**
     * Lets outside code mark that the user came back from settings, which sends the next onResume
     * through onResult.
     */
    public void setIsReturnedFromSettings(boolean isReturnedFromSettings) {
        this.isReturnedFromSettings = isReturnedFromSettings;
    }

    private void onResult() {


        // If the service is unavailable, nothing happens here and the MAC loop started by onResume
        // goes on.
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // An active Wi-Fi connection leads to the dashboard and any other state leads back to
            // the logo screen. Both use CLEAR_TOP, so a matching activity already in the back
            // stack is brought forward and the ones above it are closed.
            if (mWifi.isConnected()) {
                Intent intent = new Intent(this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else {
                Intent intent = new Intent(this, LogoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }

    }
}
