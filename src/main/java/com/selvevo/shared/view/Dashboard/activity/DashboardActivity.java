/*
 * Runs the main screen shown after login: one fragment container whose content openFragment swaps,
 * a top bar that setTopBar restyles, a bottom menu that setBottomMenuColor highlights, and a left
 * side drawer. Two fields carry the navigation state: mOuterState holds the menu screen last
 * opened and mInnerState the top-bar layout, and onBackPressed reads both to pick where back
 * leads. Each resume registers a receiver that finishes the activity on a "kill" broadcast and
 * schedules a repeating alarm broadcast. Each pause undoes both and releases DevicesLoader, so
 * resume and pause must stay paired.
 */
package com.selvevo.shared.view.Dashboard.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.selvevo.shared.R;
import com.selvevo.shared.SelveVoApp;
import com.selvevo.shared.communication.SelveVoClient;
import com.selvevo.shared.communication.SelveVoClient2;
import com.selvevo.shared.controller.DevicesLoader;
import com.selvevo.shared.model.Appliance;
import com.selvevo.shared.model.AppliancePowerState;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Commissioning.ReadyToSetUpActivity;
import com.selvevo.shared.view.Dashboard.SimpleSideDrawer;
import com.selvevo.shared.view.Dashboard.fragment.AddNewEventFragment;
import com.selvevo.shared.view.Dashboard.fragment.DashboardFragment;
import com.selvevo.shared.view.Dashboard.fragment.DeviceDetailsFragment;
import com.selvevo.shared.view.Dashboard.fragment.DevicesFragment;
import com.selvevo.shared.view.Dashboard.fragment.EventsListFragment;
import com.selvevo.shared.view.Dashboard.fragment.OnSavedPressedCallback;
import com.selvevo.shared.view.Dashboard.fragment.RewardsFragment;
import com.selvevo.shared.view.Dashboard.fragment.SupportFragment;
import com.selvevo.shared.view.LoginActivity;
import com.selvevo.shared.view.Onboarding.SetupOnboardActivityZigBee;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Implements the callback interfaces of the five dashboard fragments; enableRewards and goHome are
 * among the methods they declare.
 */
public class DashboardActivity extends BaseActivity implements DashboardFragment.Interaction, RewardsFragment.Interaction, DevicesFragment.Interaction, EventsListFragment.Interaction, DeviceDetailsFragment.Interaction {
    private static final int REQUEST_CODE_LOGOUT = 1;
    /**
     * Holds the most recently created instance; doOnCreate assigns it.
     */
    public static DashboardActivity activity;
    /**
     * Becomes true when the kill broadcast finishes this activity; doOnCreate resets it for a
     * fresh instance.
     */
    public static boolean killed = false;
    private CustomTextView mTitle;

    /**
     * Action the receiver is registered for; any broadcast with it finishes the activity while it
     * is resumed.
     */
    public static final String ACTIVITY_KILL = "kill";
    private boolean loaded;
    private View progress;

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * 1 * 60 * 1000 = 60000 ms, so the first auto-update alarm fires about one minute after it is
     * scheduled.
     */
    private static final long FIRST_SHOT = 1 * 60 * 1000;

    /**
     * Starts the dashboard from another activity; with CLEAR_TOP, any activities above an existing
     * dashboard in the task are removed.
     */
    public static void startDashboardActivity(Activity context) {
        Intent dashboard = new Intent(context, DashboardActivity.class);
        dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        dashboard.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(dashboard);
    }
    /**
     * Top-bar layouts kept in mInnerState; each one fixes the button icon, title, background,
     * whether add or save shows, and whether back exits.
     */
    public enum TopBarSetup {
        REWARDS_MAIN,
        REWARDS_LIST,
        DEVICES_LIST,
        EXPANDED_DEVICE,
        DASHBOARD,
        SUPPORT,
        EVENTS,
        ADD_EVENT
    }

    /**
     * Content screens kept in mOuterState; SUPPORT and ADD_EVENT have no bottom-menu tab, so all
     * four tabs stay inactive for them.
     */
    public enum MenuScreen {
        HOME,
        DEVICES,
        SUPPORT,
        REWARDS,
        ADD_EVENT,
        EVENTS
    }

    /**
     * True on top-level screens, where the top-bar button toggles the drawer and back goes to the
     * home screen; false on nested screens, where both step back through onBackPressed.
     */
    private boolean isBackCanExit = true;

    /**
     * The first HOME open in onPostResume replaces this start value with DASHBOARD.
     */
    private TopBarSetup mInnerState = TopBarSetup.EXPANDED_DEVICE;
    private MenuScreen mOuterState = MenuScreen.HOME;
    private View mBottomBar;
    private View mHome;
    private View mRewards;
    private View mDevices;
    private View mEvents;
    private View mAddButton;
    private View mSaveButton;
    private View mTopBar;
    private ImageView mTopBarButton;
    private SimpleSideDrawer mNav;
    private View mClose;
    private View mLogOut;
    private View mAlerts;
    private View mMessages;
    /**
     * Overlay over the rewards tab, shown while enableRewards has disabled it.
     */
    private View rewardsDisabler;

    private CustomTextView mNavNotifications;

    public final static String RELOAD = "RL";

    /**
     * Appliance that togglePower acts on; selectApp sets it.
     */
    private Appliance selectedApp;

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        killed = false;
        // Must run before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dashboard);
        ((SelveVoApp) getApplication()).getSharedPreferences().edit().putBoolean("SEARCHING_THERMOSTAT", false).apply();
        activity = this;
        mBottomBar = findViewById(R.id.bottom_bar);
        mHome = findViewById(R.id.home_ll);
        mDevices = findViewById(R.id.devices_ll);
        mEvents = findViewById(R.id.events_ll);
        mRewards = findViewById(R.id.rewards_ll);
        rewardsDisabler = findViewById(R.id.rewards_disabler);
        // Rewards starts enabled; enableRewards can show the overlay later.
        rewardsDisabler.setVisibility(View.GONE);
        progress = findViewById(R.id.pg);
        mTopBarButton = findViewById(R.id.rewards_top_bar_btn);
        mTitle = findViewById(R.id.rewards_top_bar_title);
        mTopBar = findViewById(R.id.top_bar);

        mNav = new SimpleSideDrawer(this);
        mNav.setLeftBehindContentView(R.layout.activity_behind_left_simple);

        mClose = findViewById(R.id.close);
        mAlerts = findViewById(R.id.alerts);
        mNavNotifications = findViewById(R.id.nav_notifications);
        mMessages = findViewById(R.id.messages);
        mLogOut = findViewById(R.id.log_out);

        mAddButton = findViewById(R.id.add_button);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding a device is only possible from the devices list
                if (mInnerState == TopBarSetup.DEVICES_LIST) {
                    // The onboarding preferences decide the setup flow; onboardIsWifi defaults to
                    // true when absent, so Wi-Fi setup is the default.
                    SharedPreferences sharedPref = getSharedPreferences("onboardViewed", Context.MODE_PRIVATE);
                    boolean isWiFi = sharedPref.getBoolean("onboardIsWifi", true);
                    sharedPref.getInt("onboardModletCount", 1);
                    if (isWiFi) {
                        ReadyToSetUpActivity.startReadyToSetUpActivity(DashboardActivity.this);
                    } else {
                        // ZigBee setup opens with CLEAR_TOP, so if it is already in the task, the
                        // activities above it are removed.
                        Intent onboard = new Intent(DashboardActivity.this, SetupOnboardActivityZigBee.class);
                        onboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(onboard);
                    }
                }
            }
        });
        mSaveButton = findViewById(R.id.save_button);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save is visible only on the ADD_EVENT top bar; mCallback is a public field that
                // the code showing that screen has to assign first, or this call throws a
                // NullPointerException.
                mCallback.onSavePressed();
            }
        });
        // Binds the loader to this activity; onPause releases it and onPostResume sets the
        // activity again.
        DevicesLoader.getInstance().init(this);

        initListeners();
        // Highlights Home before the first fragment opens in onPostResume.
        setBottomMenuColor(MenuScreen.HOME);
    }

    @Override
    protected void onPause() {
        // Mirrors onPostResume step for step: the alarm is cancelled, the loader released and the
        // receiver unregistered. unregisterReceiver throws if the receiver is not registered, so
        // this relies on a resume having come first.
        stopAutoUpdate();
        DevicesLoader.getInstance().release();
        unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * Makes only the first resume open the dashboard; later resumes keep whatever fragment is
     * showing.
     */
    private boolean openDefault = true;
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if(openDefault) {
            openFragment(MenuScreen.HOME);
            openDefault = false;
        }
        // The receiver lives only between resume and pause, so a kill broadcast sent while paused
        // is not received.
        registerReceiver(receiver, new IntentFilter(ACTIVITY_KILL));
        // Only the activity is set again: the caches stay, as the details screen saves through them.
        DevicesLoader.getInstance().setActivity(this);
        // stopAutoUpdate nulls updatePendingIntent, so every resume after a pause schedules the
        // alarm again, and a non-null value stops it from being scheduled twice.
        if(updatePendingIntent == null) {
            startAutoupdate();
        }
    }

    public void showDevices() {
        openFragment(MenuScreen.DEVICES);
    }

    public void showRewards() {
        openFragment(MenuScreen.REWARDS);
    }

    private void initListeners() {
        mHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(MenuScreen.HOME);
            }
        });
        mDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(MenuScreen.DEVICES);
            }
        });
        mEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(MenuScreen.EVENTS);
            }
        });
        mRewards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(MenuScreen.REWARDS);
            }
        });
        // On top-level screens the button opens or closes the drawer; on nested screens it behaves
        // like back.
        mTopBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBackCanExit) {
                    mNav.toggleLeftDrawer();
                } else {
                    onBackPressed();
                }

            }
        });
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNav.closeLeftSide();
            }
        });
        // Alerts in the drawer opens the events list, then closes the drawer over it.
        mAlerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(MenuScreen.EVENTS);
                mNav.closeLeftSide();
            }
        });
        mMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(MenuScreen.SUPPORT);
                mNav.closeLeftSide();
            }
        });
        mLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LogoutActivity confirms the logout; onActivityResult carries it out.
                Intent logout = new Intent(DashboardActivity.this, LogoutActivity.class);
                startActivityForResult(logout, REQUEST_CODE_LOGOUT);
            }
        });
    }

    /**
     * On a top-level screen back calls closeApp, which shows the launcher instead of finishing.
     * Otherwise mInnerState picks the parent screen. openFragment re-applies the current nested
     * top bar, so the setTopBar call after it is needed. For example, on REWARDS_LIST,
     * openFragment(REWARDS) sets REWARDS_LIST again and setTopBar then changes it to REWARDS_MAIN.
     */
    @Override
    public void onBackPressed() {
        if (isBackCanExit) {
            closeApp();
        }
        else if (!isBackCanExit) {
            if (mNavNotifications.getVisibility() == View.VISIBLE){
            }
            switch (mInnerState) {
                case REWARDS_LIST:
                    openFragment(MenuScreen.REWARDS);
                    setTopBar(TopBarSetup.REWARDS_MAIN);
                    break;
                // Trace from a device opened in the devices list: mOuterState is DEVICES.
                // openFragment(DEVICES) keeps EXPANDED_DEVICE, then setTopBar(DEVICES_LIST)
                // restores the list bar and its add button. If mOuterState is neither HOME nor
                // DEVICES, nothing happens.
                case EXPANDED_DEVICE:
                    if(mOuterState == MenuScreen.HOME) {
                        openFragment(MenuScreen.HOME);
                        setTopBar(TopBarSetup.DASHBOARD);
                        setBottomBarVisible(true);
                    } else if(mOuterState == MenuScreen.DEVICES) {
                        openFragment(MenuScreen.DEVICES);
                        setTopBar(TopBarSetup.DEVICES_LIST);
                        setBottomBarVisible(true);
                    }
                    break;
                // openFragment(EVENTS) already sets the EVENTS bar; this case then falls into
                // default, which only breaks.
                case ADD_EVENT:
                    openFragment(MenuScreen.EVENTS);
                    setTopBar(TopBarSetup.EVENTS);
                default:
                    break;
            }
        }

    }

    /**
     * GONE takes the bar out of the layout rather than just hiding it.
     */
    public void setBottomBarVisible(boolean state) {
        if(state) {
            mBottomBar.setVisibility(View.VISIBLE);
        } else {
            mBottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void enableRewards(boolean isEnabled) {
        mRewards.setEnabled(isEnabled);
        if(!isEnabled) {
            mRewards.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
        }
        rewardsDisabler.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
    }



    /**
     * Sends the user to the launcher's home screen; this activity stays in its task and is not
     * finished.
     */
    public void closeApp(){

        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * Paints exactly one tab active for HOME, DEVICES, EVENTS or REWARDS. SUPPORT and every other
     * screen, ADD_EVENT included, leave all four inactive.
     */
    private void setBottomMenuColor(MenuScreen screen) {
        switch (screen) {
            case HOME:
                mHome.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_active));
                mDevices.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
                mEvents.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
                mRewards.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
                break;
            case DEVICES:
                mHome.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
                mDevices.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_active));
                mEvents.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
                mRewards.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
                break;
            case EVENTS:
                mHome.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
                mDevices.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
                mEvents.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_active));
                mRewards.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
                break;
            case REWARDS:
                mHome.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
                mDevices.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
                mEvents.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
                mRewards.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_active));
                break;
            case SUPPORT:
                mHome.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
                mDevices.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
                mEvents.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
                mRewards.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
                break;
            default:
                mHome.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
                mDevices.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
                mEvents.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
                mRewards.setBackgroundColor(getResources().getColor(R.color.rwd_btm_menu_inactive));
                break;
        }
    }

    /**
     * Records the screen in mOuterState, repaints the menu, and replaces the container with a new
     * fragment instance on every call, so fragment state is not reused. It then sets the matching
     * top bar. HOME and any unlisted screen fall to the dashboard.
     */
    public void openFragment(MenuScreen screen) {
        FragmentManager fragmentManager = getFragmentManager();
        mOuterState = screen;
        setBottomMenuColor(screen);
        switch (screen) {
            case DEVICES:
                final DevicesFragment devicesFragment = DevicesFragment.newInstance();
                // If a device was expanded, for example when back is pressed from the details
                // screen, the EXPANDED_DEVICE bar is kept and the caller corrects it; otherwise
                // the devices list bar is shown.
                if (mInnerState.equals(TopBarSetup.EXPANDED_DEVICE)) {
                    fragmentManager.beginTransaction()
                            .replace(R.id.fragment_container, devicesFragment)
                            .commit();
                    setTopBar(TopBarSetup.EXPANDED_DEVICE);
                } else {
                    fragmentManager.beginTransaction()
                            .replace(R.id.fragment_container, devicesFragment)
                            .commit();
                    setTopBar(TopBarSetup.DEVICES_LIST);
                }
                break;
            case EVENTS:
                EventsListFragment eventsListFragment = EventsListFragment.newInstance();
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, eventsListFragment)
                        .commit();
                setTopBar(TopBarSetup.EVENTS);
                break;
            case REWARDS:
                final RewardsFragment rewardsFragment = RewardsFragment.newInstance();
                // The same rule as for devices: a current REWARDS_LIST bar survives, and otherwise
                // the main rewards bar is shown.
                if (mInnerState.equals(TopBarSetup.REWARDS_LIST)) {
                    fragmentManager.beginTransaction()
                            .replace(R.id.fragment_container, rewardsFragment)
                            .commit();
                    setTopBar(TopBarSetup.REWARDS_LIST);
                } else {
                    fragmentManager.beginTransaction()
                            .replace(R.id.fragment_container, rewardsFragment)
                            .commit();
                    setTopBar(TopBarSetup.REWARDS_MAIN);
                }
                break;
            case SUPPORT:
                final SupportFragment supportFragment = SupportFragment.newInstance();
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, supportFragment)
                        .commit();
                setTopBar(TopBarSetup.SUPPORT);
                break;
            case ADD_EVENT:
                AddNewEventFragment addNewEventFragment = AddNewEventFragment.newInstance();
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, addNewEventFragment)
                        .commit();
                setTopBar(TopBarSetup.ADD_EVENT);
                break;
            default:
                DashboardFragment dashboardFragment = DashboardFragment.newInstance();
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, dashboardFragment)
                        .commit();
                setTopBar(TopBarSetup.DASHBOARD);
                break;
        }
    }

    /**
     * Passes a fixed web address to whichever app handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException if no app does.
     */
    public void openUrl() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://points.rewards.example"));
        startActivity(browserIntent);
    }
    /**
     * Hides add and save first, then only ADD_EVENT shows save again and only DEVICES_LIST shows
     * add again. This is why the add click handler finds mInnerState equal to DEVICES_LIST. The
     * two rewards layouts clear the top-bar background; the others set the support background.
     */
    public void setTopBar(TopBarSetup screen) {
        mInnerState = screen;
        enableAddButton(false);
        enableSaveButton(false);
        switch (screen) {
            case REWARDS_LIST:
                isBackCanExit = false;
                mTopBar.setBackground(null);
                mTopBarButton.setImageResource(R.drawable.back);
                mTitle.setText(getResources().getString(R.string.all_rewards));
                break;
            case EXPANDED_DEVICE:
                isBackCanExit = false;
                mTopBarButton.setImageResource(R.drawable.back);
                mTopBar.setBackground(getResources().getDrawable(R.drawable.bg_support_top_bar));
                mTitle.setText(getResources().getString(R.string.devices));
                break;
            case ADD_EVENT:
                isBackCanExit = false;
                mTopBarButton.setImageResource(R.drawable.back);
                mTopBar.setBackground(getResources().getDrawable(R.drawable.bg_support_top_bar));
                mTitle.setText(getResources().getString(R.string.add_event));
                enableSaveButton(true);
                break;
            case DASHBOARD:
                isBackCanExit = true;
                mTopBarButton.setImageResource(R.drawable.rwd_menu);
                mTitle.setText(getResources().getString(R.string.dashboard));
                mTopBar.setBackground(getResources().getDrawable(R.drawable.bg_support_top_bar));
                break;
            case REWARDS_MAIN:
                isBackCanExit = true;
                mTopBarButton.setImageResource(R.drawable.rwd_menu);
                mTopBar.setBackground(null);
                mTitle.setText(getResources().getString(R.string.rewards));
                break;
            case DEVICES_LIST:
                isBackCanExit = true;
                mTopBar.setBackground(getResources().getDrawable(R.drawable.bg_support_top_bar));
                mTopBarButton.setImageResource(R.drawable.rwd_menu);
                mTitle.setText(getResources().getString(R.string.devices));
                enableAddButton(true);
                break;
            case SUPPORT:
                isBackCanExit = true;
                mTopBarButton.setImageResource(R.drawable.rwd_menu);
                mTitle.setText(getResources().getString(R.string.call_support));
                mTopBar.setBackground(getResources().getDrawable(R.drawable.bg_support_top_bar));
                break;
            case EVENTS:
                isBackCanExit = true;
                mTopBarButton.setImageResource(R.drawable.rwd_menu);
                mTitle.setText(getResources().getString(R.string.alerts_title));
                mTopBar.setBackground(getResources().getDrawable(R.drawable.bg_support_top_bar));
        }
    }

    /**
     * Zero hides the badge but keeps its space (INVISIBLE); a positive count such as 3 shows the
     * text "3"; a negative count leaves the badge as it was.
     */
    public void setNotifications(int notifications) {
        if (notifications == 0) {
            mNavNotifications.setVisibility(View.INVISIBLE);
        } else if (notifications > 0){
            mNavNotifications.setText(Integer.toString(notifications));
            mNavNotifications.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Guarded because setTopBar calls this, and it tolerates mAddButton not being found yet.
     */
    public void enableAddButton(boolean state) {
        if(mAddButton != null) {
            mAddButton.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void enableSaveButton(boolean state) {
        mSaveButton.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Receives save presses; public so the screen with the save button can assign it.
     */
    public OnSavedPressedCallback mCallback;

    /**
     * The OK button only dismisses the dialog; nothing runs after it.
     */
    public void showErDialog(final String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create()
                .show();
    }

    public void selectApp(Appliance app) {
        selectedApp = app;
    }

    /**
     * Needs selectApp first. Asks the client to toggle selectedApp and returns isPoweredOn from
     * the state it gives back; any exception from the client passes to the caller.
     */
    public boolean togglePower() throws Exception {
        AppliancePowerState powerState = getClient().toggleAppliancePower(selectedApp);
        return powerState.isPoweredOn;
    }



    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for ACTIVITY_KILL, so this check matches each intent
            // it gets.
            if (intent.getAction().equals(ACTIVITY_KILL)) {
                killed = true;
                finish();
            }
        }
    };

    /**
     * An overload taking String, separate from Activity's setTitle; it writes into the custom
     * top-bar title, not the window title.
     */
    public void setTitle(String title) {
        mTitle.setText(title);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_FIRST_USER from the logout request logs out: both clients, then
        // LoginActivity.logout, then finish. Every other result goes to the superclass.
        if (requestCode == REQUEST_CODE_LOGOUT && resultCode == RESULT_FIRST_USER) {
            getClient().logout();
            SelveVoClient2.getInstance().logout();
            LoginActivity.logout(this);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void goHome() {
        openFragment(MenuScreen.HOME);
    }

    /**
     * Repeat interval of 60000 ms; setInexactRepeating lets the system shift deliveries to batch
     * them.
     */
    private static final long INEXACT_INTERVAL = 1 * 60 * 1000;
    /**
     * Request code of the PendingIntent; together with the same intent it identifies the same
     * PendingIntent again.
     */
    private static final int RC = 1;
    /**
     * Action of the broadcast the alarm sends on each tick.
     */
    public static final String ACTION_AUTO_UPDATE = "A";

    AlarmManager alarmManager;
    PendingIntent updatePendingIntent;

    /**
     * RTC uses wall-clock time and does not wake a sleeping device. Resumed at time T, the first
     * broadcast comes at about T + 60000 ms, then about once a minute until stopAutoUpdate cancels
     * it.
     */
    private void startAutoupdate()
    {
        alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ACTION_AUTO_UPDATE);
        updatePendingIntent = PendingIntent.getBroadcast(this, RC, i, 0);
        alarmManager.setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + FIRST_SHOT,
                INEXACT_INTERVAL,
                updatePendingIntent);

        //or you can use alarm manager method, setRepeating()
    }
    private Handler handler;

    /**
     * Cancels the alarm and nulls the PendingIntent so the next resume schedules a new one; before
     * the first start, alarmManager is null and nothing happens.
     */
    private void stopAutoUpdate()
    {
        if(alarmManager != null) {
            alarmManager.cancel(updatePendingIntent);
            updatePendingIntent = null;
        }
    }

    @Override
    public SelveVoClient getClient() {
        return super.getClient();
    }
}
