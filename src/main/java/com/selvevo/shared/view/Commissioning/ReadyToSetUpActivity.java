/*
 * Shows the first screen for adding a modlet. "Get started" moves on to PlugInActivity, and cancel
 * asks for confirmation before leaving to DashboardActivity. The static helpers are also called
 * from other screens: reconnectToWiFi moves the phone off a modlet access point and checks the
 * result five seconds later, tryReconnectResult checks the current link at once, and showDialog
 * raises the shared error dialog. The public static dialogShown flag is shared by every caller of
 * showDialog, so all screens show at most one such dialog at a time.
 */
package com.selvevo.shared.view.Commissioning;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Strings;
import com.selvevo.shared.R;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;
import com.selvevo.shared.view.GifViews.GifDecoderView;
import com.selvevo.shared.view.LoginActivity;
import com.selvevo.shared.view.WifiModletAp.ModletApListActivity;

import java.io.InputStream;
import java.util.List;

public class ReadyToSetUpActivity extends BaseActivity {

    private InputStream stream;
    private GifDecoderView gifMovieView;
    /**
     * Matched as a prefix or substring of SSIDs to tell modlet access points from home networks.
     */
    static final String MODLET_SSID = "modletBN";

    private View getStartedButton;
    private View cancelButton;
    private View _rootView;

    /**
     * Set when the error dialog opens and cleared by either of its buttons.
     */
    public static boolean dialogShown = false;

    /**
     * Start activity.
     *
     * @param context The parent activity.
     */
    public static void startReadyToSetUpActivity(final Activity context) {
        // CLEAR_TOP reuses an existing instance of this screen in the task and removes the
        // activities stacked above it.
        Intent intent = new Intent(context, ReadyToSetUpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void exitSetupFlowDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Confirming clears the onboarding flag, starts a reconnect and opens DashboardActivity
        // right away, whatever the reconnect later finds. Declining only closes the dialog.
        builder.setMessage(R.string.cancel_add_modlet_warning)
                .setTitle(R.string.cancel_add_modlet_title)
                .setPositiveButton(R.string.cancel_add_modlet_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // commit writes synchronously, so the flag is saved before the screen
                        // changes.
                        SharedPreferences settings = activity.getSharedPreferences("onboardViewed", MODE_PRIVATE);
                        final SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("goToOnboard", false);
                        editor.commit();
                        reconnectToWiFi(activity);
                        final Intent intent = new Intent(activity, DashboardActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel_add_modlet_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Tries to move the device off the modlet access point and back onto a home network. It
     * returns true only when the calling activity is DashboardActivity and it is already on the
     * saved home network.
     */
    public static boolean reconnectToWiFi(Activity activity) {
        // Stays false on every path except the early return for a DashboardActivity caller.
        boolean result = false;
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Activity.WIFI_SERVICE);
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a connectivity service, nothing can be checked, so the error dialog shows at
        // once.
        if (connManager == null) {
            showDialog(activity);
            return result;
        }

        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Passes only when Wi-Fi is connected, the stored SSID is non-empty, the current SSID
        // equals it exactly and it does not start with "modletBN" in any case. A caller other than
        // DashboardActivity is sent to the dashboard, and execution still goes on to re-select a
        // network below.
        if (mWifi.isConnected() && !Strings.isNullOrEmpty(ConnectToWifiActivity.getGlobalSSID()) && wifiManager.getConnectionInfo().getSSID().equals(ConnectToWifiActivity.getGlobalSSID()) && !ConnectToWifiActivity.getGlobalSSID().toLowerCase().startsWith(MODLET_SSID.toLowerCase())) {
            if (!activity.getClass().equals(DashboardActivity.class)) {
                final Intent intent = new Intent(activity, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            } else {
                result = true;
                return result;
            }
        }


        // Null while the Wi-Fi radio is off; then there is no saved network to enable.
        final List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        WifiConfiguration found = null;
        // Takes the first saved network whose SSID equals the stored one, skipping any that start
        // with the modlet prefix.
        if (list != null && !Strings.isNullOrEmpty(ConnectToWifiActivity.getGlobalSSID())) {
            for (final WifiConfiguration network : list) {
                if (network.SSID.equals(ConnectToWifiActivity.getGlobalSSID()) && !network.SSID.toLowerCase().startsWith(MODLET_SSID.toLowerCase())) {
                    found = network;
                    break;
                }
            }
        }
        if (found != null) {
            wifiManager.disconnect();
            wifiManager.enableNetwork(found.networkId, true);
            wifiManager.reconnect();
        } else if (list != null) {
            for (final WifiConfiguration network : list) {
                if (network.SSID != null && !network.SSID.contains(MODLET_SSID)) {
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(network.networkId, true);
                    wifiManager.reconnect();
                }
            }
        }
        // The reconnect goes on after these calls return, so the outcome is judged 5 seconds
        // later, unless the activity has closed by then. It shows the error dialog unless Wi-Fi
        // is connected to an SSID without "modletBN" in it (any case).
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Skips the check when the caller has finished, so no dialog or intent is raised from
            // a closing activity.
            if (activity.isFinishing()) {
                return;
            }
            final NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (!(wifi.isConnected() && !wifiManager.getConnectionInfo().getSSID().toLowerCase().contains(MODLET_SSID.toLowerCase()))) {
                showDialog(activity);
            } else {
                if (!activity.getClass().equals(DashboardActivity.class)) {
                    final Intent intent = new Intent(activity, DashboardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
            }
        }, 5000);
        return result;
    }

    /**
     * Returns true only when an active network is connected or connecting and the current Wi-Fi
     * SSID does not contain "modletBN" in any case. With no Wi-Fi info, the SSID test counts as
     * failed, so the result is false.
     */
    public static boolean tryReconnectResult(Context context) {
        boolean result = true;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Activity.WIFI_SERVICE);
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        boolean matchedWifiInfo = false;
        if (wifiInfo != null) {
            matchedWifiInfo = !wifiInfo.getSSID().toLowerCase().contains(MODLET_SSID.toLowerCase());
        }
        NetworkInfo ni = connManager.getActiveNetworkInfo();
        // The active network need not be Wi-Fi, so a connected mobile network plus a non-modlet
        // Wi-Fi SSID also passes.
        if (ni == null || !ni.isConnectedOrConnecting() || !matchedWifiInfo) {
            result = false;
        }
        return result;
    }

    public static void showDialog(final Context context) {
        // The static flag keeps a second dialog from stacking on the first. Either button clears
        // it again.
        if (!dialogShown) {
            dialogShown = true;
            AlertDialog.Builder adb = new AlertDialog.Builder(context);
            adb.setTitle(R.string.somth_went_wrong);
            adb.setMessage(R.string.cannot_connect_to_wifi);
            // Lets ModletApListActivity know it is coming back from the system Wi-Fi settings
            // before they open.
            adb.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialogShown = false;
                    if (context instanceof ModletApListActivity) {
                        ((ModletApListActivity) context).setIsReturnedFromSettings(true);
                    }
                    context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    dialog.dismiss();
                }
            });
            // Not cancelable, so only the two buttons can close it, and each one resets
            // dialogShown.
            adb.setCancelable(false);
            adb.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // From the dashboard, the session is logged out, a "kill" broadcast
                            // goes out and the dashboard finishes before the login screen opens.
                            if (context instanceof DashboardActivity) {
                                DashboardActivity da = (DashboardActivity) context;
                                DashboardActivity.activity.getClient().logout();
                                LoginActivity.logout(DashboardActivity.activity);
                                da.sendBroadcast(new Intent("kill"));
                                da.finish();
                            }
                            dialog.dismiss();
                            dialogShown = false;
                            // Every caller ends on LoginActivity, and CLEAR_TOP drops any
                            // activities above an existing login screen.
                            final Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                        }
                    });
            adb.create().show();
        }
    }

    @Override
    protected void doOnCreate(final Bundle savedInstanceState) {
        setContentView(R.layout.ready_to_setup);
        // The root view is kept so onDestroy can release its drawables. The two buttons get their
        // listeners in onPostResume.
        this._rootView = findViewById(R.id.ready_root);
        this.cancelButton = findViewById(R.id.cancel_rl);
        this.getStartedButton = findViewById(R.id.lets_begin);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.gifMovieView = null;
        this.stream = null;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Listeners are set again on each resume, and each new one replaces the last.
        this.getStartedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PlugInActivity.StartPlugInActivity(ReadyToSetUpActivity.this);
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                exitSetupFlowDialog(ReadyToSetUpActivity.this);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Do nothing. You cannot navigate backwards ever.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // These five entries do not apply during setup. Any other entries of main_menu keep the
        // visibility they were inflated with.
        final MenuItem updateReadings = menu.findItem(R.id.update_readings);
        final MenuItem refreshPage = menu.findItem(R.id.item_refresh_page);
        final MenuItem tempInC = menu.findItem(R.id.temp_in_c);
        final MenuItem tempInF = menu.findItem(R.id.temp_in_f);
        final MenuItem addModlet = menu.findItem(R.id.add_modlet);

        updateReadings.setVisible(false);
        refreshPage.setVisible(false);
        tempInC.setVisible(false);
        tempInF.setVisible(false);
        addModlet.setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        // Logout is handled here, and every other item goes to the base class.
        if (item.getItemId() == R.id.item_logout) {
            LoginActivity.logout(ReadyToSetUpActivity.this);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the base teardown to release the view tree built in doOnCreate.
        unbindDrawables(_rootView);
    }

    /**
     * Walks the tree depth-first. It clears each background's callback so drawables no longer
     * refer to their views, then empties every group after its children have been visited.
     */
    private void unbindDrawables(final View view) {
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
