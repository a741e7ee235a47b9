/*
 * Fetches thermostats, appliances and modlets through the activity's client, caches them in one
 * shared loader, and fills a list adapter with rows built from the cached appliances. A display
 * call renders from the cache when it is loaded and not forced. Otherwise it stores the request
 * and starts load, which clears the caches and chains three background tasks: thermostats, then
 * appliances merged with thermostat readings and sorted, then modlets. The modlet callback marks
 * the cache loaded and posts a DisplayRunnable to the main thread, which replays the stored
 * request through the cached path. The volatile loading flag keeps a second chain from starting
 * while one runs.
 */
package com.selvevo.shared.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.selvevo.shared.SelveVoApp;
import com.selvevo.shared.model.Appliance;
import com.selvevo.shared.model.ApplianceList;
import com.selvevo.shared.model.Modlet;
import com.selvevo.shared.model.Thermostat;
import com.selvevo.shared.model.ThermostatList;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Dashboard.adapter.ListViewAdapter;
import com.selvevo.shared.view.Dashboard.row.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import timber.log.Timber;

/**
 * Lombok generates accessors for these fields; the hand-written isLoading and setLoading stand in
 * place of the generated pair.
 */
@Data
public class DevicesLoader {

    /**
     * Kept in the order sortAppliances returns; display adds rows in exactly this order, and the
     * list object is refilled in place rather than replaced.
     */
    List<Appliance> appliances = new ArrayList<>();
    /**
     * Keyed by thermostat id, while lookups from appliances scan the values for a matching
     * applianceId.
     */
    Map<Integer, Thermostat> thermostats = new HashMap<>();
    ListViewAdapter adapter;
    BaseActivity activity;
    /**
     * Set only by the modlet callback at the end of a chain and reset by init, so it means all
     * three fetches finished.
     */
    boolean loaded;
    /**
     * Tells the modlet callback to post a redraw rather than only clearing loading.
     */
    boolean needDisplay;
    /**
     * The view arguments of a request that is waiting for a fetch, replayed by the no-argument
     * display and cleared after a cached render.
     */
    private Display display;
    Map<Integer, Modlet> modlets = new HashMap<>();
    /**
     * Volatile because background tasks and the main thread both read and write it.
     */
    volatile boolean loading = false;

    private static DevicesLoader instance;

    public void updateThermostat(Integer id, Thermostat thermostat) {
        thermostats.put(id, thermostat);
    }

    /**
     * Lazily creates the single shared loader; the second check inside the class lock keeps two
     * racing callers from each creating one.
     */
    public static DevicesLoader getInstance() {
        DevicesLoader localInstance = instance;
        if (localInstance == null) {
            synchronized (DevicesLoader.class) {
                localInstance = instance;
                if (localInstance == null)
                    instance = localInstance = new DevicesLoader();
            }
        }
        return localInstance;
    }

    public Thermostat getThermostat(Integer thermostatId) {
        if (thermostatId == null) {
            return null;
        }

        return thermostats.get(thermostatId);
    }

    /**
     * Names come out in the current sorted order; before a load completes the array is empty.
     */
    public String[] getAppliances() {
        String[] result = new String[appliances.size()];
        for (int i = 0; i < appliances.size(); i++) result[i] = appliances.get(i).name;

        return result;
    }

    /**
     * Called at the start of every load, so between the start of a fetch and its end the caches
     * are empty and loaded is false.
     */
    public void init(BaseActivity activity) {
        this.activity = activity;
        appliances.clear();
        thermostats.clear();
        modlets.clear();
        loaded = false;
    }


    /**
     * Needs activity to be set; counts a connection that is still being established as connected.
     */
    public boolean checkConnection() {
        ConnectivityManager cm = (ConnectivityManager) activity.
            getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static class ApplianceHolder {
        public Integer aId;
        public Integer tId;
        public Integer mId;
        public Object tag;
    }

    /**
     * Used by DisplayRunnable after loaded is set, so forceLoad false sends it down the cached
     * branch; with no stored request it does nothing.
     */
    final void display(BaseActivity activity, boolean seamless) {

        if (display != null) {
            display(activity, display.pg, display.lvAd, display.lv, display.factory, display.limit, false, seamless);
        }

    }

    /**
     * All overloads forward to the eight-argument display; the Seamless ones leave the refresh
     * spinner alone, limit caps the row count and forceLoad refetches even when cached.
     */
    public void display(BaseActivity activity, SwipeRefreshLayout pg, ListViewAdapter lvAd, ListView lv, Row.Factory factory) {
        display(activity, pg, lvAd, lv, factory, null, false, false);
    }

    public void displaySeamless(BaseActivity activity, SwipeRefreshLayout pg, ListViewAdapter lvAd, ListView lv, Row.Factory factory) {
        display(activity, pg, lvAd, lv, factory, null, false, true);
    }

    public void display(BaseActivity activity, SwipeRefreshLayout pg, ListViewAdapter lvAd, ListView lv, Row.Factory factory, Integer limit) {
        display(activity, pg, lvAd, lv, factory, limit, false, false);
    }

    public void displaySeamless(BaseActivity activity, SwipeRefreshLayout pg, ListViewAdapter lvAd, ListView lv, Row.Factory factory, Integer limit) {
        display(activity, pg, lvAd, lv, factory, limit, false, true);
    }

    public void display(BaseActivity activity, SwipeRefreshLayout pg, ListViewAdapter lvAd, ListView lv, Row.Factory factory, boolean forceLoad) {
        display(activity, pg, lvAd, lv, factory, null, forceLoad, false);
    }

    public void displaySeamless(BaseActivity activity, SwipeRefreshLayout pg, ListViewAdapter lvAd, ListView lv, Row.Factory factory, boolean forceLoad) {
        display(activity, pg, lvAd, lv, factory, null, forceLoad, true);
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * With a limit, the row count is the smaller of limit and the cache size: limit 3 over 5
     * appliances draws rows 0 to 2, limit 10 over 5 draws all 5.
     */
    public synchronized void display(BaseActivity activity, final SwipeRefreshLayout progressBar, final ListViewAdapter lvAd, ListView lv,
                                     Row.Factory factory, Integer limit, boolean forceLoad, boolean seamless) {
        this.activity = activity;

        if (!seamless) {
            progressBar.setRefreshing(true);
        }

        if (!forceLoad && loaded) {
            // Emptied first so repeated displays of the same adapter do not duplicate rows.
            lvAd.clearAdapter();

            lv.setVisibility(View.VISIBLE);

            if (limit != null) {
                int min = Math.min(limit, appliances.size());
                for (int i = 0; i < min; i++) {
                    Appliance a = appliances.get(i);
                    addRow(a, lvAd, factory);
                }
            } else {
                for (Appliance a : appliances) {
                    addRow(a, lvAd, factory);
                }
            }

            lvAd.notifyDataSetChanged();

            // Remembered so setTemperature can refresh the visible list after changing a target.
            this.adapter = lvAd;

            if (!seamless) {
                progressBar.setRefreshing(false);
            }

            // Ends the chain started by load, and dropping the stored request makes a late
            // DisplayRunnable a no-op.
            loading = false;
            display = null;
        } else {
            // Saved so the modlet callback can replay this request with the same views once the
            // data arrives.
            display = new Display(progressBar, lvAd, lv, factory, limit);
            needDisplay = true;

            progressBar.setEnabled(true);
            // If a chain is already running, load returns at once; the stored request is still
            // drawn when that chain finishes because needDisplay is set.
            load(progressBar, seamless);
        }
    }

    private void addRow(Appliance a, ListViewAdapter lvAd, Row.Factory factory) {
        // Thermostatted rows also get the current and target temperatures copied from the
        // thermostat in updateAppliances.
        if (a.isThermostatted) {
            lvAd.addRow(factory.newRow(activity, a, lvAd, a.temperature, a.targetTemperature));
        } else {
            lvAd.addRow(factory.newRow(activity, a, lvAd));
        }
    }

    public void load(final SwipeRefreshLayout progressBar, boolean seamless) {
        // Only one fetch chain runs at a time; the flag is cleared by whichever step ends the
        // chain.
        if (loading) {
            return;
        }
        loading = true;

        if (activity != null) {
            init(activity);

            updateThermostats(progressBar, seamless);

        } else {
            Log.e("DeviceLoader", "activity null");
        }
    }

    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    private class Display {
        private SwipeRefreshLayout pg;
        private ListViewAdapter lvAd;
        private ListView lv;
        private Row.Factory factory;
        Integer limit;
    }

    // Thermostatted appliances first, then by how many of their components report OK.
    final List<Appliance> sortAppliances(final List<Appliance> list) {
        // Returns the same list unchanged when it is null or empty.
        if (list == null || list.size() == 0) {
            return list;
        }

        final List<Appliance> sortedAppliances = new ArrayList<>(list.size());

        ArrayList<Appliance> thermostatted = new ArrayList<>();
        ArrayList<Appliance> allOk = new ArrayList<>();
        ArrayList<Appliance> modletAndDongleOk = new ArrayList<>();
        ArrayList<Appliance> dongleOk = new ArrayList<>();
        ArrayList<Appliance> other = new ArrayList<>();

        // Each appliance lands in the first bucket it matches and keeps its input order there;
        // modlet and dongle OK with remote not OK goes third, dongle OK with modlet not OK goes
        // fourth, and modlet OK with dongle not OK falls to other.
        for (Appliance a : list)
            if (a.isThermostatted) {
                thermostatted.add(a);
            } else if (a.modletIsOK && a.dongleIsOK && a.remoteIsOK) {
                allOk.add(a);
            } else if (a.modletIsOK && a.dongleIsOK && !a.remoteIsOK) {
                modletAndDongleOk.add(a);
            } else if (a.dongleIsOK && !a.modletIsOK) {
                dongleOk.add(a);
            } else {
                other.add(a);
            }

        sortedAppliances.addAll(thermostatted);
        sortedAppliances.addAll(allOk);
        sortedAppliances.addAll(modletAndDongleOk);
        sortedAppliances.addAll(dongleOk);
        sortedAppliances.addAll(other);

        return sortedAppliances;
    }


    /**
     * Second step of the chain; it reads the thermostats map, so updateThermostats must have
     * filled it first.
     */
    final void updateAppliances(final SwipeRefreshLayout progressBar, final boolean seamless) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A logged-out client ends the chain here and stops the spinner on the main
                    // thread, since views may only be touched there.
                    if (!activity.getClient().isLoggedIn()) {
                        loading = false;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setRefreshing(false);
                            }
                        });
                        return null;
                    }

                    ApplianceList applianceList = activity.getClient().getAllAppliances();


                    int cnt = applianceList.appliances.length;

                    // Holds each appliance's modlet id in server order, including nulls, and is
                    // sent as one request to getModlets.
                    Integer[] mIds = new Integer[cnt];

                    for (int i = 0; i < cnt; i++) {
                        Appliance a = applianceList.appliances[i];

                        mIds[i] = a.modletId;

                        // A negative thermostatId marks an appliance without one: -1 gives false,
                        // 0 gives true.
                        a.isThermostatted = a.thermostatId >= 0;

                        if (a.isThermostatted) {
                            Thermostat thermostat = null;
                            try {
                                // Iterables.find throws when nothing matches; the error is logged,
                                // thermostat stays null and the appliance keeps its server values.
                                thermostat = Iterables.find(thermostats.values(), new Predicate<Thermostat>() {
                                    @Override
                                    public boolean apply(Thermostat t) {
                                        return t.applianceId == a.id;
                                    }
                                });

                            } catch (NoSuchElementException nse) {
                                Timber.e(nse.getMessage());
                            }

                            if (thermostat != null) {
                                a.temperature = thermostat.currentT;
                                a.targetTemperature = thermostat.targetT;
                                a.remoteIsOK = thermostat.remoteIsOK;
                                a.dongleIsOK = thermostat.dongleIsOK;
                            }
                        }
                    }

                    // Sorting must follow the merge above, because the buckets read
                    // isThermostatted and the OK flags set there.
                    final List<Appliance> sorted = sortAppliances(Arrays.asList(applianceList.appliances));

                    appliances.clear();
                    appliances.addAll(sorted);

                    // The callback runs on the loadModlets background thread, not the main thread.
                    loadModlets(mIds, new ModletsLoadingListener() {
                        @Override
                        public void onLoaded(final Modlet[] ms) {
                            modlets.clear();
                            // getModlets gives null, not an empty array, for an account without modlets.
                            for (Modlet m : ms != null ? ms : new Modlet[0]) {

                                modlets.put(m.id, m);

                                Appliance appliance = null;

                                try {
                                    // Takes the first appliance whose modlet id equals this
                                    // modlet's; appliances with no modlet id are skipped.
                                    appliance =
                                        Iterables.find(appliances, a -> a.modletId != null && a.modletId.equals(m.id));
                                } catch (NoSuchElementException nse) {
                                    Timber.e(nse.getMessage());
                                }

                                if (appliance != null) {
                                    appliance.isModletBN = m.isModletBN;
                                    appliance.modletMacAddress = m.macAddress;
                                }
                            }

                            // Set before the redraw is posted so the replayed display takes the
                            // cached branch instead of loading again.
                            loaded = true;

                            if (needDisplay) {
                                // Posted because display touches views, which must happen on the
                                // main thread.
                                new Handler(Looper.getMainLooper()).post(new DisplayRunnable(DevicesLoader.this, seamless));
                            } else {
                                // With no waiting display request, the chain ends here.
                                loading = false;
                            }
                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in this step ends the chain and stops the spinner, leaving
                    // loaded false.
                    loading = false;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setRefreshing(false);
                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        };

        task.execute();
    }

    /**
     * First step of the chain: refills the thermostats map, then starts updateAppliances from this
     * background thread.
     */
    private void updateThermostats(final SwipeRefreshLayout progressBar, final boolean seamless) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (!activity.getClient().isLoggedIn()) {
                        loading = false;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setRefreshing(false);
                            }
                        });
                        return null;
                    }

                    ThermostatList thermostatList = activity.getClient().getAllAirConditioners();

                    // With no thermostats returned, the chain goes on: plug-only accounts have appliances.
                    thermostats.clear();
                    if (thermostatList.thermostats != null) {
                        for (Thermostat thermostat : thermostatList.thermostats) {
                            // A later thermostat with the same id replaces an earlier one.
                            thermostats.put(thermostat.id, thermostat);
                        }
                    }

                    updateAppliances(progressBar, seamless);

                } catch (Exception e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setRefreshing(false);
                        }
                    });
                    // A failure here ends the chain before appliances are fetched.
                    loading = false;
                }
                return null;
            }
        };

        task.execute();
    }


    public interface ModletsLoadingListener {
        void onLoaded(Modlet[] modlets);
    }

    /**
     * Runs getModlets off the UI thread and calls the callback on that background thread. If the
     * call throws, the callback never runs; the loading flag is cleared and the spinner stopped.
     */
    public void loadModlets(final Integer[] ids, final ModletsLoadingListener callback) {
        AsyncTask<Integer[], Void, Boolean> task = new AsyncTask<Integer[], Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Integer[]... params) {
                try {
                    // The same array that was passed in, received through the task's parameters.
                    Integer[] ids = params[0];
                    Modlet[] modlets = activity.getClient().getModlets(ids);

                    callback.onLoaded(modlets);

                } catch (Exception e) {
                    e.printStackTrace();
                    loading = false;
                    // As in the earlier steps, a failure stops the spinner of the waiting display request.
                    final Display pending = display;
                    if (pending != null) {
                        new Handler(Looper.getMainLooper()).post(() -> pending.pg.setRefreshing(false));
                    }
                }
                return null;
            }
        };
        task.execute(new Integer[][]{ids});
    }

    private boolean checkForNull() {
        if (activity != null) {
            init(activity);
        } else {
            Log.e("DeviceLoader", "activity null");
            return false;
        }
        return true;
    }

    /**
     * Changes the cached target first so the list shows the new value at once, then sends it to
     * the server.
     */
    public void setTemperature(final int applianceId, final int degrees) throws Exception {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                Thermostat thermostat = null;

                // Only the first thermostat linked to the appliance is changed; with none, no
                // server call is made.
                for (Thermostat t : thermostats.values()) {
                    if (t.applianceId != applianceId) {
                        continue;
                    }

                    thermostat = t;
                    thermostat.targetT = degrees;

                    // The default of null keeps a missing appliance from throwing.
                    Appliance appliance = Iterables.find(appliances, a -> a.id == applianceId, null);

                    if(appliance != null) {
                        appliance.targetTemperature = degrees;
                    }

                    // The list may only be told on the UI thread, and only once a display has set it.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (adapter != null) adapter.notifyDataSetChanged();
                    });
                    break;
                }

                // A failed server call is shown through the app's error message; the cached target
                // keeps the new value.
                if (thermostat != null) {
                    try {
                        activity.getClient().setTargetTemperature(thermostat, degrees);
                    }catch (Exception e) {
                        e.printStackTrace();
                        ((SelveVoApp) activity.getApplication()).showErrorMessage(e.getMessage(), "setTargetTemperature");
                    }

                }

                return null;
            }
        };
        task.execute();

    }

    public void release() {
    }
}
